package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.eldavel.digital.digitaldripped.fragments.BaseFragment;
import com.eldavel.digital.digitaldripped.fragments.LatestTracksFragment;
import com.eldavel.digital.digitaldripped.fragments.TopSongsFragment;
import com.eldavel.digital.digitaldripped.player.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void launcherSkipReachesLatestTracksAndMenu() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RegisterScreen register = Robolectric.buildActivity(RegisterScreen.class, launch).setup().get();
        register.findViewById(R.id.skipTextView).performClick();

        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.currentFragment instanceof LatestTracksFragment);
        waitUntil("latest tracks rows", () -> ((ListView) main.findViewById(R.id.mainListView)).getCount() > 0);
        assertTrue(main.findViewById(R.id.bottomAdBanner) != null);

        View row = main.findViewById(R.id.latestTracksWrapper);
        assertFalse(row.isShown());
        main.showSlidingMenu();
        assertTrue(row.isShown());
        assertTrue(startedServices().contains(MusicService.class.getName()));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return names;
    }
}
