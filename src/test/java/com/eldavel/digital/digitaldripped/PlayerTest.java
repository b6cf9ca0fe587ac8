package com.eldavel.digital.digitaldripped;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.model.OnSongGetComplete;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.player.MusicService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds a fresh MainActivity and takes the running MusicService. Robolectric only
 * records service starts, so every wait hands them on through deliverIntents.
 */
public class PlayerTest extends AppTest {

    private MainActivity activity;
    private MusicService service;

    @Before
    public void setUp() {
        // the device's decoder: every song url "plays" for 100 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
    }

    // --- the screens, driven as a user would ---

    @Test
    public void playPauseSeek() {
        play(0);
        // Idling the main looper also moves ShadowMediaPlayer's clock, so 2 s of idle time show as
        // 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", text(R.id.timeStampTextView));
        // The 100000 ms set in setUp read as 01:40.
        assertEquals("01:40", text(R.id.durationTextView));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.progressBar);
        // A user-made move to 60000 ms. The seek reaches the service only as a started intent, so
        // it must be delivered before the clock moves; one more second lands within 01:0x.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        deliverIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.timeStampTextView).startsWith("01:0"));

        activity.findViewById(R.id.centerPalyerButton).performClick();
        waitUntil("play button after pause", () -> deliverIntents() && icon() == color(R.drawable.play_song_btn_play));
        activity.findViewById(R.id.centerPalyerButton).performClick();
        waitUntil("pause button after resume", () -> deliverIntents() && icon() == color(R.drawable.play_song_btn_pause));
    }

    @Test
    public void nextPreviousWrapAndSongEnd() {
        play(0);
        List<Song> songs = Playlist.getInstance().getSongs();
        activity.findViewById(R.id.nextButtonWrapper).performClick();
        waitPlaying(songs.get(1).getTitle());
        activity.findViewById(R.id.previvousButtonWrapper).performClick();
        waitPlaying(songs.get(0).getTitle());
        // Previous on the first song wraps to the last.
        activity.findViewById(R.id.previvousButtonWrapper).performClick();
        waitPlaying(songs.get(songs.size() - 1).getTitle());
        // the last song ends: the first one follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        // 101 s is just past the 100 s every song lasts here.
        waitPlaying(songs.get(0).getTitle());
    }

    @Test
    public void radioPlaysRandomSongs() {
        start();
        clickMenu(activity, R.id.ddRadioMenuItemWrapper);
        // Radio fills the playlist one random song at a time, so size 1 and then 2 mark each
        // fetch.
        waitUntil("radio song chosen", () -> Playlist.getInstance().size() == 1);
        waitPlaying(Playlist.getInstance().getFirst().getTitle());
        assertTrue(Playlist.getInstance().getIsRandom());

        activity.findViewById(R.id.nextButtonWrapper).performClick();
        waitUntil("another random song", () -> Playlist.getInstance().size() == 2);
        waitPlaying(Playlist.getInstance().getSongs().get(1).getTitle());
    }

    @Test
    public void notificationReopensPlayer() {
        play(0);
        // The notification's tap intent. Building a new MainActivity from it acts as the user's
        // tap.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        String title = text(R.id.titleTextView);
        String artist = text(R.id.artistTextView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitPlaying(title);
        assertEquals(artist, text(R.id.artistTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The 3 s idled before the rebuild and the 1 s after must add up; a song started again
        // would show 00:01.
        assertEquals("goes on, not from the start", "00:04", text(R.id.timeStampTextView));
    }

    @Test
    public void playingCountsOneView() {
        start();
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        Song song = (Song) list.getAdapter().getItem(0);
        // Read before the click; one play must add exactly one view.
        int views = serverCount(song.getSongId(), "views");
        list.performItemClick(null, 0, 0);
        waitPlaying(song.getTitle());
        waitUntil("view counted", () -> serverCount(song.getSongId(), "views") == views + 1);
    }

    @Test
    public void likeCountsOnce() {
        play(0);
        String id = Playlist.getInstance().getFirst().getSongId();
        int serverLikes = serverCount(id, "likes");
        int likes = Integer.parseInt(text(R.id.likesCountTextView));
        String dislikes = text(R.id.dislikesCountTextView);

        // Two likes and then a dislike: only the first vote counts, on screen and on the server,
        // and the dislike count stays.
        activity.findViewById(R.id.likeButton).performClick();
        activity.findViewById(R.id.likeButton).performClick();
        activity.findViewById(R.id.dislikeButton).performClick();
        assertEquals(String.valueOf(likes + 1), text(R.id.likesCountTextView));
        assertEquals(dislikes, text(R.id.dislikesCountTextView));
        waitUntil("server like", () -> serverCount(id, "likes") == serverLikes + 1);
    }

    // --- rules ---

    @Test
    public void randomModeFetchesNewSongOnlyAtEndOfList() {
        Song a = song("a"), b = song("b");
        // A mutable list, because the fetched random song is appended to it.
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(a, b)));
        playlist.setIsRandom(true);
        Collect got = new Collect();
        // a is not last, so b comes straight from the list with no fetch.
        playlist.getNextSong(a, got, RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(b), got.songs);

        // b is last: in random mode a song is fetched, appended as the third entry and handed over
        // as that same object.
        playlist.getNextSong(b, got, RuntimeEnvironment.getApplication());
        waitUntil("random song from server", () -> got.songs.size() == 2);
        assertEquals(3, playlist.size());
        assertSame(playlist.getSongs().get(2), got.songs.get(1));
    }

    @Test
    public void playlistWrapsBothWays() {
        Song a = song("a"), b = song("b"), c = song("c");
        Playlist playlist = new Playlist(Arrays.asList(a, b, c));
        Collect got = new Collect();
        playlist.getNextSong(c, got, RuntimeEnvironment.getApplication());
        playlist.getPrevSong(a, got, RuntimeEnvironment.getApplication());
        playlist.getNextSong(a, got, RuntimeEnvironment.getApplication());
        playlist.getPrevSong(c, got, RuntimeEnvironment.getApplication());
        // next(c) wraps to a, prev(a) wraps to c, next(a) is b and prev(c) is b.
        assertEquals(Arrays.asList(a, c, b, b), got.songs);
    }

    @Test
    public void songKeepsItsFieldsThroughAParcel() {
        Song song = song("a");
        song.setLiveTime(1700000000L);
        song.setType(2);
        song.setVideoThumbURL("http://tracksite.example/thumbs/a_video.png");
        Parcel parcel = Parcel.obtain();
        song.writeToParcel(parcel, 0);
        // Reading would start where writing ended unless the position goes back to 0.
        parcel.setDataPosition(0);
        Song back = (Song) Song.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1700000000L, back.getLiveTime());
        assertEquals(2, back.getType());
        assertEquals(song.getVideoThumbURL(), back.getVideoThumbURL());
        assertTrue(back.isHasDetails());
    }

    @Test
    public void changeBroadcastReplacesOnlyShortPlaylist() {
        start();
        // An ArrayList so that one song can be removed below; Arrays.asList would throw there.
        Playlist own = new Playlist(new ArrayList<>(Arrays.asList(song("a"), song("b"))));
        Playlist sent = new Playlist(Arrays.asList(song("c"), song("d")));
        Playlist.setInstance(own);
        // own has two songs, so the broadcast leaves it in place.
        sendChange(sent);
        assertSame(own, Playlist.getInstance());

        own.getSongs().remove(1);
        // With one song left, the sent playlist takes its place.
        sendChange(sent);
        assertSame(sent, Playlist.getInstance());
    }

    // --- helpers ---

    private void start() {
        activity = startMain();
        service = startedService();
    }

    private void play(int position) {
        start();
        ListView list = (ListView) activity.findViewById(R.id.mainListView);
        Song song = (Song) list.getAdapter().getItem(position);
        list.performItemClick(null, position, 0);
        waitPlaying(song.getTitle());
    }

    /** The title is on screen and in the notification, and the button shows pause. */
    private void waitPlaying(String title) {
        waitUntil(title + " playing", () -> deliverIntents()
                && title.equals(text(R.id.titleTextView))
                && title.equals(notificationTitle())
                && icon() == color(R.drawable.play_song_btn_pause));
    }

    /** Hands the intents the app started to the service, as Android would. */
    private boolean deliverIntents() {
        Intent intent;
        // Each recorded start goes to onStartCommand, oldest first, until the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
        // Always true, so it can be chained inside a waitUntil condition.
        return true;
    }

    private void sendChange(Playlist playlist) {
        Intent intent = new Intent("org.npr.android.news.CHANGE");
        intent.putExtra(Song.PLAYABLE_TYPE, playlist.getFirst());
        intent.putExtra(Song.PLAYABLE_LIST, playlist);
        activity.sendBroadcast(intent);
        // Lets the receiver run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Play and pause are told apart by the fill colour of the button's GradientDrawable, so the
     * two drawables must keep different colours. Gives -1 when the button is not on screen.
     */
    private int icon() {
        ImageView view = (ImageView) activity.findViewById(R.id.centerPalyerButton);
        return view == null ? -1 : ((GradientDrawable) view.getDrawable()).getColor().getDefaultColor();
    }

    private int color(int drawable) {
        return ((GradientDrawable) activity.getDrawable(drawable)).getColor().getDefaultColor();
    }

    private static String notificationTitle() {
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // A notification without a title gives the text "null", and no notification gives null.
        return notifications.isEmpty() ? null : String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int serverCount(String id, String key) {
        // The \A delimiter makes next() return the whole body. Any failure, an unknown id
        // included, becomes a RuntimeException so this fits in lambdas.
        try (Scanner in = new Scanner(new URL("http://tracksite.example/api/media?id=" + id).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("return").getJSONObject(0).getInt(key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Song song(String id) {
        Song song = new Song();
        song.setSongId(id);
        // hasDetails is set so that the parcel test can check it survives.
        song.setHasDetails(true);
        return song;
    }

    /**
     * Keeps every song handed to onComplete, in call order.
     */
    private static class Collect extends OnSongGetComplete {
        final List<Song> songs = new ArrayList<>();

        @Override
        public void onComplete(Song song) {
            songs.add(song);
        }
    }
}
