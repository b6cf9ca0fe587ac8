/*
 * Checks how the app starts and how MainActivity keeps its navigation state. The launcher intent
 * opens RegisterScreen, whose skip leads to MainActivity on latest tracks with the ad banner, the
 * sliding menu and MusicService started. Back moves through the fragment back stack and keeps the
 * first screen open, and a saved list position is shifted by an offset and never goes above the
 * top row.
 */
package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
        // Taken from the package manager, so the test starts wherever the launcher entry points.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RegisterScreen register = Robolectric.buildActivity(RegisterScreen.class, launch).setup().get();
        register.findViewById(R.id.skipTextView).performClick();

        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the very intent that skip started.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.currentFragment instanceof LatestTracksFragment);
        waitUntil("latest tracks rows", () -> ((ListView) main.findViewById(R.id.mainListView)).getCount() > 0);
        assertTrue(main.findViewById(R.id.bottomAdBanner) != null);

        View row = main.findViewById(R.id.latestTracksWrapper);
        // The menu row exists but is hidden until the sliding menu opens.
        assertFalse(row.isShown());
        main.showSlidingMenu();
        assertTrue(row.isShown());
        // startedServices drains the queue of started services, so it sees every start made so
        // far.
        assertTrue(startedServices().contains(MusicService.class.getName()));
        // Prints every visible text on the first screen to standard output.
        printShownTexts(main.getWindow().getDecorView());
    }

    /** What the screen shows, as text: the README's way to look at the first screen. */
    private static void printShownTexts(View view) {
        // Depth-first; only visible, non-empty TextViews are printed, and a view that is neither a
        // TextView nor a ViewGroup is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShownTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void backReturnsToTheStackedScreenAndFromTheFirstReopensIt() {
        MainActivity main = startMain();
        clickMenu(main, R.id.topSongsMenuItemWrapper);
        assertTrue(main.currentFragment instanceof TopSongsFragment);

        // The first back pops Top Songs and moves the menu highlight back to latest tracks.
        main.onBackPressed();
        assertTrue(main.currentFragment instanceof LatestTracksFragment);
        int selected = ((ColorDrawable) main.findViewById(R.id.latestTracksWrapper).getBackground()).getColor();
        assertEquals(main.getResources().getColor(R.color.slidingMenuSelectionColor), selected);

        // Back on the first screen must keep latest tracks, with one back stack entry left.
        main.onBackPressed();
        assertTrue(main.currentFragment instanceof LatestTracksFragment);
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void savedRowMovesByThePlayersShift() {
        final MainActivity main = startMain();
        BaseFragment latest = main.currentFragment;
        ListView list = (ListView) main.findViewById(R.id.mainListView);
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Saves row 3 as the position to return to.
        latest.saveScrollPosition();

        // A shift of 2 moves the saved row from 3 to 5 when the fragment shows again.
        latest.updateScrollPosition(0, 2);
        latest.onFragmentBecomeVisible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getFirstVisiblePosition());

        // A shift past the top, whether 3 - 9 or 5 - 9, must end at row 0 rather than a negative
        // row.
        latest.updateScrollPosition(0, -9);
        latest.onFragmentBecomeVisible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // An intent without a component is recorded by its action instead.
            names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return names;
    }
}
