/*
 * Checks the app's side features under Robolectric: the merch screen's web store and the return to
 * latest tracks with the menu highlight following along, the social buttons in the sliding menu,
 * opening the app from a tapped OneSignal notification, and the bottom banner ad. Each test except
 * the push test starts from the inherited startMain; the push test works from the Application
 * alone, since no activity exists before the tap.
 */
package com.eldavel.digital.digitaldripped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.eldavel.digital.digitaldripped.fragments.LatestTracksFragment;
import com.eldavel.digital.digitaldripped.fragments.MerchFragment;
import com.google.android.gms.ads.AdView;
import com.onesignal.NotificationOpenedReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExtrasTest extends AppTest {

    @Test
    public void merchShowsStoreAndBackReturns() {
        MainActivity main = startMain();
        clickMenu(main, R.id.merchMenuItemWrapper);
        assertTrue(main.currentFragment instanceof MerchFragment);
        WebView store = (WebView) main.findViewById(R.id.webView1);
        // The store page must be the last URL loaded into the WebView, with JavaScript enabled.
        assertEquals("http://songhub.example/store", shadowOf(store).getLastLoadedUrl());
        assertTrue(store.getSettings().getJavaScriptEnabled());
        // menuColor reads the wrapper's background, which carries the selection color for the
        // chosen menu item.
        assertEquals(ContextCompat.getColor(main, R.color.slidingMenuSelectionColor), menuColor(main, R.id.merchMenuItemWrapper));

        // Back from merch must land on latest tracks and move the highlight there.
        main.onBackPressed();
        assertTrue(main.currentFragment instanceof LatestTracksFragment);
        assertEquals(ContextCompat.getColor(main, R.color.slidingMenuSelectionColor), menuColor(main, R.id.latestTracksWrapper));
    }

    @Test
    public void socialButtonsOpenTheirPages() {
        MainActivity main = startMain();
        // The menu is opened first so the buttons are reachable as a user would reach them.
        main.showSlidingMenu();
        int[] buttons = {R.id.shareTwitter, R.id.shareInstagram};
        String[] pages = {"http://www.twitter.com/ExampleProfile", "http://www.instagram.com/ExampleArtist"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Started intents are consumed in order, so each loop pass reads the one its own click
            // started.
            Intent page = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }

    /** A tap on a OneSignal notification: the broadcast its PendingIntent sends to the SDK's receiver. */
    @Test
    public void openedPushOpensMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = new Intent(app, NotificationOpenedReceiver.class)
                .putExtra("androidNotificationId", 7)
                .putExtra("onesignalData", "{\"alert\":\"New drop\",\"custom\":\"{\\\"i\\\":\\\"0b3d1e2a-0000-4000-8000-000000000007\\\"}\"}");
        // Sending the PendingIntent delivers the broadcast as the system would; idling then runs
        // the receiver's work queued on the main looper.
        PendingIntent.getBroadcast(app, 7, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();

        // Read from the Application's shadow because the receiver, not an activity, starts
        // MainActivity; the Push extra marks the launch.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("Push", false));
    }

    @Test
    public void bannerAdAsksForAnAd() {
        MainActivity main = startMain();
        LinearLayout banner = (LinearLayout) main.findViewById(R.id.bottomAdBanner);
        AdView ad = (AdView) banner.getChildAt(0);
        assertEquals("ca-app-pub-0000000000000000/0000000000", ad.getAdUnitId());
        // The banner must already be requesting an ad right after startup.
        assertTrue(ad.isLoading());
    }

    private static int menuColor(MainActivity main, int wrapperId) {
        // Throws ClassCastException if the wrapper's background is not a plain color.
        return ((ColorDrawable) main.findViewById(wrapperId).getBackground()).getColor();
    }
}
