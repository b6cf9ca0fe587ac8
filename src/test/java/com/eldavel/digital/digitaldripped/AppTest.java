package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.eldavel.digital.digitaldripped.model.Playlist;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.player.MusicService;
import com.eldavel.stubs.StandInServer;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the stand-in servers, the app's start and waiting for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandInServer.start();
    }

    @Before
    public void freshPlaylist() {
        // Playlist keeps a static instance that outlives a test; without this reset, a test
        // comparing the playlist with the shown rows could see an earlier test's songs.
        Playlist.setInstance(null);
    }

    /**
     * The host clears the main looper between tests, which a device never does: a request or a cover
     * still on its way would stay pending for good, and the same request or cover later waits behind it.
     */
    @After
    public void finishLoads() {
        // Private fields read by name, so they must match the library's names. A null queue means
        // no request was ever sent and there is nothing to wait for.
        RequestQueue queue = ReflectionHelpers.getStaticField(NetworkSource.class, "requestQueue");
        if (queue != null) {
            Set<?> requests = ReflectionHelpers.getField(queue, "mCurrentRequests");
            waitUntil("requests answered", requests::isEmpty);
        }
        Map<?, ?> covers = ReflectionHelpers.getStaticField(UrlImageViewHelper.class, "mPendingDownloads");
        waitUntil("covers loaded", covers::isEmpty);
    }

    /**
     * Polls cond, running main-looper tasks so posted callbacks fire, and sleeps 20 ms so network
     * threads can progress; the test fails after 15 s.
     */
    protected static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static MainActivity startMain() {
        // setup() takes the activity to resumed, but the list fills only once the network answer
        // is posted back.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("latest tracks", () -> {
            ListView list = (ListView) activity.findViewById(R.id.mainListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return activity;
    }

    protected static void clickMenu(MainActivity activity, int wrapperId) {
        // Opens the menu first, as a user would, then idles so the fragment change the click posts
        // is done on return.
        activity.showSlidingMenu();
        activity.findViewById(wrapperId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MusicService startedService() {
        // Takes the oldest service start not yet taken, so each call uses up one; the service
        // still has to be built and started by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, intent).create();
        controller.startCommand(0, 1);
        return controller.get();
    }
}
