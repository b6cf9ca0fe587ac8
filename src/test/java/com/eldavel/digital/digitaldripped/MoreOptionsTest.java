/*
 * Exercises MoreSongOptionsActivity, the options screen opened from the player's "more" button,
 * and what each option leads to: a download with progress notifications, the purchase page, the
 * comments thread, the share chooser, and stats and go-to-artist results handed back to the
 * player, plus the branches where options are hidden, a download fails or storage permission is
 * denied. State passes through the three fields: openMore or openMoreOnPlayer sets main,
 * optionsIntent and options, and answerPermission, returnResult and assertComments act on them, so
 * a test must open the options screen before calling those. The permission dialog and the options
 * screen's result are replayed through Robolectric shadows, because started activities are never
 * launched on their own.
 */
package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.fragments.SearchFragment;
import com.eldavel.digital.digitaldripped.model.Song;
import com.eldavel.digital.digitaldripped.utils.Tools;
import com.jess.ui.TwoWayGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class MoreOptionsTest extends AppTest {

    /**
     * The single permission that answerPermission grants and reports back.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The MainActivity whose player opened the options screen; returnResult delivers results to
     * it.
     */
    private MainActivity main;
    /**
     * The intent that started the options screen, kept so its result can be matched to it in
     * returnResult.
     */
    private Intent optionsIntent;
    private MoreSongOptionsActivity options;

    @Test
    public void downloadSavesFileWithNotifications() throws Exception {
        // a part left by an earlier download that failed
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "DigitalEldavel/101.mp3");
        file.getParentFile().mkdirs();
        // The 100 bytes of zeros differ from the served file, so the byte comparison at the end
        // fails unless the download rewrote the whole file.
        Files.write(file.toPath(), new byte[100]);
        openMore("101");
        assertEquals(View.VISIBLE, options.findViewById(R.id.downloadWrapper).getVisibility());
        options.findViewById(R.id.downloadWrapper).performClick();
        // Granted, so the download starts.
        answerPermission(PackageManager.PERMISSION_GRANTED);

        // one main-looper task at a time: each notification posted can be seen
        int progress = 0;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 15 seconds, because the download runs off the main thread and only
        // posts its updates back.
        long end = System.currentTimeMillis() + 15000;
        while (options.findViewById(R.id.downloadResultSuccess).getVisibility() != View.VISIBLE) {
            assertTrue("download done", System.currentTimeMillis() < end);
            // Runs one queued task or sleeps briefly while the download thread works, so every
            // notification update is checked before the next one replaces it.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(10);
            }
            // The download's notifications all share this id; the highest progress seen while "in
            // progress" is kept.
            Notification n = shadowOf(notifications()).getNotification(93857);
            if (n != null && "Download in progress".equals(text(n))) {
                progress = Math.max(progress, n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
        // Progress must have reached 100 before the final notification turns to "Download
        // complete".
        assertEquals(100, progress);
        assertEquals("Download complete", text(shadowOf(notifications()).getNotification(93857)));
        // The file on disk must equal, byte for byte, what the same URL serves.
        try (InputStream served = new URL("http://tracksite.example/files/101.mp3").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void purchaseOpensItunesPage() {
        // 106 is a song whose options offer a purchase page; the started intent is fed to
        // PurchaseWebViewActivity, which must load that URL.
        openMore("106");
        options.findViewById(R.id.purchaseWrapper).performClick();
        Intent intent = shadowOf(options).getNextStartedActivity();
        PurchaseWebViewActivity page = Robolectric.buildActivity(PurchaseWebViewActivity.class, intent).setup().get();
        assertEquals("https://itunes.example/album/paper-boats/id106",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void commentsOpenThreadOfSongOrMixtape() {
        openMore("101");
        // A plain song's thread is its own page URL.
        assertComments("http://songhub.example/song/101/");

        main = startMain();
        TwoWayGridView mixtapes = (TwoWayGridView) main.findViewById(R.id.latestMixtapesTwoWayGridView);
        waitUntil("mixtapes", () -> mixtapes.getAdapter() != null && mixtapes.getAdapter().getCount() > 0);
        Song mixtape = (Song) mixtapes.getAdapter().getItem(0);
        // Opens the first mixtape of the strip; the wait below skips the moment when the list
        // still shows the old playlist.
        mixtapes.performItemClick(null, 0, 0);
        ListView tracks = (ListView) main.findViewById(R.id.mainListView);
        // until its tracks come, the screen lists the playlist that was playing
        waitUntil("mixtape tracks", () -> tracks.getCount() > 0 && ((Song) tracks.getItemAtPosition(0)).getParentMixtape() != null);
        tracks.performItemClick(null, 0, 0);
        openMoreOnPlayer();
        // For a track of a mixtape, the thread is the mixtape's page URL, not the track's.
        assertComments(mixtape.getSongURL());
    }

    @Test
    public void shareOffersTextAppsWithSongAndImage() throws Exception {
        // an installed app that takes text
        ComponentName texter = new ComponentName("org.example.texter", "org.example.texter.Share");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(texter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(texter, filter);

        openMore("101");
        options.findViewById(R.id.shareWrapper).performClick();
        // Share also asks for write permission, answered here as granted.
        answerPermission(PackageManager.PERMISSION_GRANTED);

        Intent chooser = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = "Nova Reign ft. Kilo Banks - Midnight Run http://ddrip.example/101 via @DigitalEldavel";
        // The chooser's main intent carries the share text of artist, title, short link and
        // handle.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The first initial intent targets the fake app directly, with the same text plus a JPEG
        // image, and the image file must be non-empty.
        Intent toTexter = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(texter, toTexter.getComponent());
        assertEquals(text, toTexter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", toTexter.getType());
        assertTrue(new File(((Uri) toTexter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void statsAndGoToArtistReachPlayer() {
        openMore("101");
        // Five simulated seconds pass so that the stats texts are shown to stay hidden without the
        // stats option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.likeViewsTextsWrapper).getVisibility());
        options.findViewById(R.id.statsWrapper).performClick();
        returnResult();
        // The stats option's result, once delivered to main, shows the likes and views texts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.likeViewsTextsWrapper).getVisibility());

        openMoreOnPlayer();
        options.findViewById(R.id.goToArtistWrapper).performClick();
        returnResult();
        // The go-to-artist result switches main to search with the primary artist typed in, and
        // the rows that follow must start with that artist.
        assertTrue(main.currentFragment instanceof SearchFragment);
        assertEquals("Nova Reign", ((EditText) main.findViewById(R.id.searchEditText)).getText().toString());
        ListView found = (ListView) main.findViewById(R.id.mainListView);
        waitUntil("the artist's songs", () -> found.getCount() > 0 && ((Song) found.getItemAtPosition(0)).getArtist().startsWith("Nova Reign"));
    }

    // --- branches ---

    @Test
    public void blockedSongWithoutItunesHidesDownloadAndPurchase() {
        openMore("107");
        // Song 107 hides both download and purchase, with the separator after each.
        for (int id : new int[] {R.id.downloadWrapper, R.id.afterDownloadSeparator, R.id.purchaseWrapper, R.id.afterPurchaseSeparator}) {
            assertEquals(View.GONE, options.findViewById(id).getVisibility());
        }
    }

    @Test
    public void failedDownloadSaysSoInNotification() {
        // A song built directly rather than picked from a list, passed as the "Song" extra, with a
        // file URL the download fails on.
        Song song = new Song();
        song.setSongId("199");
        song.setArtist("AC/DC");
        song.setTitle("Gone");
        song.setSongURL("http://tracksite.example/files/199.mp3");
        optionsIntent = new Intent(RuntimeEnvironment.getApplication(), MoreSongOptionsActivity.class).putExtra("Song", song);
        options = Robolectric.buildActivity(MoreSongOptionsActivity.class, optionsIntent).setup().get();
        options.findViewById(R.id.downloadWrapper).performClick();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitUntil("download error", () -> options.findViewById(R.id.downloadResultError).getVisibility() == View.VISIBLE);
        Notification n = shadowOf(notifications()).getNotification(93857);
        assertEquals("Download failed", text(n));
        // A failed download's notification opens nothing when tapped.
        assertEquals(null, n.contentIntent);
        // Slashes in a name would split the path, so they become underscores: "AC/DC-Gone.mp3"
        // gives "AC_DC-Gone.mp3".
        assertEquals("AC_DC-Gone.mp3", Tools.getStorageFileName("AC/DC-Gone.mp3"));
    }

    @Test
    public void deniedPermissionShowsErrorAndToast() {
        openMore("101");
        options.findViewById(R.id.downloadWrapper).performClick();
        // Denied: the error view shows, the success view stays hidden and a toast explains why.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, options.findViewById(R.id.downloadResultError).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.downloadResultSuccess).getVisibility());
        assertEquals("Permissions for write in external storage are not granted!", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers ---

    /** Starts the app, plays the Latest Tracks song with this id and taps the player's "more". */
    private void openMore(String id) {
        main = startMain();
        ListView list = (ListView) main.findViewById(R.id.mainListView);
        // Only the first row with this id is tapped; with no match nothing is tapped and the wait
        // in openMoreOnPlayer is not met.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Song && id.equals(((Song) item).getSongId())) {
                list.performItemClick(null, i, 0);
                break;
            }
        }
        openMoreOnPlayer();
    }

    private void openMoreOnPlayer() {
        // performClick does nothing while the button has no listener, so the test waits for it and
        // for the cover bitmap before clicking.
        waitUntil("player with its cover", () -> main.findViewById(R.id.moreOptionsImageViewWrapper) != null
                && main.findViewById(R.id.moreOptionsImageViewWrapper).hasOnClickListeners()
                && ((ImageView) main.findViewById(R.id.mainImageView)).getDrawable() instanceof BitmapDrawable);
        main.findViewById(R.id.moreOptionsImageViewWrapper).performClick();
        // The player starts the options screen for a result; that intent is used to build the
        // activity by hand.
        optionsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        options = Robolectric.buildActivity(MoreSongOptionsActivity.class, optionsIntent).setup().get();
    }

    /** The user answers the permission dialog: the result comes back as the system sends it. */
    private void answerPermission(int grant) {
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the Application's shadow first makes later permission checks pass; a
            // denial adds nothing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        // The permission request appears as an activity started for a result and is answered with
        // the names and results the system would return.
        Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, WRITE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant});
        shadowOf(options).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** The options screen closed: its result goes back to whoever asked for it. */
    private void returnResult() {
        // The options screen must have finished itself before its result code and data are handed
        // to main against the intent that started it.
        assertTrue(options.isFinishing());
        shadowOf(main).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        // Idling runs the work main posts while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertComments(String thread) {
        options.findViewById(R.id.commentWrapper).performClick();
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(thread, intent.getStringExtra(SongCommentsActivity.DISQUS_THREAD_ID));
        SongCommentsActivity comments = Robolectric.buildActivity(SongCommentsActivity.class, intent).setup().get();
        WebView web = (WebView) comments.findViewById(R.id.webView1);
        assertEquals(thread, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // Inside the page data the thread is written with each slash escaped, so "a/b" appears as
        // "a\/b".
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("this.page.identifier = \"" + thread.replace("/", "\\/")));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a mismatch fails the assertion
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
