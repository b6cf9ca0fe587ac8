/*
 * Drives the latest-videos screen and the video player under Robolectric and checks what they show
 * against the catalogue answers served at tracksite.example. The screen tests open MainActivity,
 * switch to the videos list and read song ids from its LatestVideosListViewAdapter. The player
 * tests build VideoViewActivity straight from an Intent carrying a Song and optional picture
 * bytes. The media, song and views helpers fetch one item from api/media?id= on each call, so a
 * counter read before and after a tap shows changes made by the app's own requests. Results that
 * arrive later, such as pages, view counts and the stream URL, are polled with waitUntil.
 */
package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.eldavel.digital.digitaldripped.lists.EndlessListView;
import com.eldavel.digital.digitaldripped.lists.LatestVideosListViewAdapter;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnGetYoutubeUrlFinished;
import com.eldavel.digital.digitaldripped.utils.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class VideosTest extends AppTest {

    // --- the screens, driven as a user would ---

    @Test
    public void latestVideosNewestFirstThenOlderOnesAtTheEnd() {
        MainActivity activity = openVideos();
        // catalogue: 301..305 are the videos of the last ten days, 306..309 older
        assertEquals(Arrays.asList("301", "302", "303", "304", "305"), ids(activity));
        // Selecting the last row moves the list to its end, after which the list must grow from 5
        // to 7 ids and then to 9, two older videos per page.
        scrollToEnd(activity);
        waitUntil("second page", () -> ids(activity).size() == 7);
        scrollToEnd(activity);
        waitUntil("third page", () -> ids(activity).size() == 9);
        assertEquals(Arrays.asList("301", "302", "303", "304", "305", "306", "307", "308", "309"), ids(activity));
    }

    @Test
    public void tapPlaysTheYoutubeStream() throws Exception {
        MainActivity activity = openVideos();
        // Read before the tap so the wait below can look for exactly one more view, e.g. 120
        // before means 121 after.
        int views = views("301");
        EndlessListView list = list(activity);
        // The first row holds 301, the newest video.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("video screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        waitUntil("view counted", () -> views("301") == views + 1);
        boolean paused = false;
        Intent service;
        // Every started service intent is drained, since the pause request need not be the first
        // or only one; any intent with the pause action sets paused.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            paused |= "org.npr.android.news.PAUSE".equals(service.getAction());
        }
        assertTrue("music paused", paused);

        // Unlike peekNextStartedActivity above, this consumes the intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        // The player is built from the very Intent the list sent, so it gets the same extras.
        VideoView video = (VideoView) Robolectric.buildActivity(VideoViewActivity.class, started).setup().get()
                .findViewById(R.id.videoView);
        // getYouTubeResult keeps the streams MimeTypeMap knows: under SDK 35 it knows video/mp4 unaided, no mapping added
        waitUntil("stream playing", () -> shadowOf(video).getVideoURIString() != null);
        String url = shadowOf(video).getVideoURIString();
        // Only the prefix is checked, so any signature value passes.
        assertTrue(url, url.startsWith("http://tracksite.example/files/Nv7MidRun01.mp4?itag=18&signature="));
        // Opening the URL checks that the server really serves it as video/mp4, not only that the
        // URL looks right.
        assertEquals("video/mp4", new URL(url).openConnection().getContentType());
    }

    // --- rules ---

    @Test
    public void noStreamShowsMessageAndCloses() {
        // With no picture, the player must toast and finish for 303.
        VideoViewActivity player = player(song("303"), null);
        waitUntil("screen closing", player::isFinishing);
        assertEquals("This video can not be played", ShadowToast.getTextOfLatestToast());
        // No URI was ever set on the VideoView, so the player closed without trying to play.
        assertEquals(null, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void failedVideoPageGivesNoStreamUrl() {
        // A one-element array lets the callback write the result, and the sentinel tells "no
        // answer yet" apart from a null answer.
        String[] got = {"not answered"};
        NetworkSource.getYoutubeUrl(RuntimeEnvironment.getApplication(), "https://www.youtube.com/no_such_page", new OnGetYoutubeUrlFinished() {
            @Override
            public void onComplete(String result) {
                got[0] = result;
            }
        });
        // Any answer ends the wait, and the answer must then be null.
        waitUntil("answer", () -> !"not answered".equals(got[0]));
        assertEquals(null, got[0]);
    }

    @Test
    public void plainVideoPlaysItsUrlWithThePictureUntilReady() {
        // A 4x4 PNG sent as the shared bitmap extra, to be shown until the video is ready.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        VideoViewActivity player = player(song("302"), png.toByteArray());

        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        ImageView image = (ImageView) player.findViewById(R.id.videoImageView);
        // 302 is a plain video, so its download_url, FILES + id + ".mp4", is played as it is.
        assertEquals("http://tracksite.example/files/302.mp4", shadowOf(video).getVideoURIString());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // Firing the prepared callback by hand, with a null player, makes the video ready; the
        // picture must then be hidden.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, image.getVisibility());
        assertFalse(player.isFinishing());
    }

    // --- helpers ---

    private static MainActivity openVideos() {
        MainActivity activity = startMain();
        clickMenu(activity, R.id.latestVideoMenuItemWrapper);
        // The adapter must be the videos one, and at least one row must be laid out before the ids
        // are read.
        waitUntil("videos listed", () -> list(activity).getAdapter() instanceof LatestVideosListViewAdapter
                && list(activity).getChildCount() > 0);
        return activity;
    }

    private static EndlessListView list(MainActivity activity) {
        return (EndlessListView) activity.findViewById(R.id.mainListView);
    }

    private static void scrollToEnd(MainActivity activity) {
        list(activity).setSelection(list(activity).getAdapter().getCount() - 1);
    }

    private static List<String> ids(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        // Ids are read from the adapter's items, not the visible child views, so rows scrolled off
        // screen still count.
        for (Song song : ((LatestVideosListViewAdapter) list(activity).getAdapter()).getItems()) {
            ids.add(song.getSongId());
        }
        return ids;
    }

    private static VideoViewActivity player(Song song, byte[] picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class);
        intent.putExtra("Song", song);
        intent.putExtra(Tools.SHARE_BITMAP, picture);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    private static JSONObject media(String id) {
        // The \A delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(new URL("http://tracksite.example/api/media?id=" + id).openStream(), "UTF-8")) {
            // The answer is {"return":[...]}; an unknown id gives an empty array, so
            // getJSONObject(0) throws and the error is rethrown unchecked.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("return").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Song song(String id) {
        return Song.getFromJSON(media(id));
    }

    private static int views(String id) {
        // optInt gives 0 when views is absent instead of throwing.
        return media(id).optInt("views");
    }
}
