package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.model.Playlist;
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
        Playlist.setInstance(null);
    }

    /** The host clears the main looper between tests: a cover still loading would stay pending for good. */
    @After
    public void finishCoverLoads() {
        Map<?, ?> pending = ReflectionHelpers.getStaticField(UrlImageViewHelper.class, "mPendingDownloads");
        waitUntil("covers loaded", pending::isEmpty);
    }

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
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("latest tracks", () -> {
            ListView list = (ListView) activity.findViewById(R.id.mainListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return activity;
    }

    protected static void clickMenu(MainActivity activity, int wrapperId) {
        activity.showSlidingMenu();
        activity.findViewById(wrapperId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MusicService startedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, intent).create();
        controller.startCommand(0, 1);
        return controller.get();
    }
}
