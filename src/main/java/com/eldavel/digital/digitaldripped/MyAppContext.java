/*
 * Initializes the OneSignal push SDK when the app process starts, and keeps a static flag saying
 * whether the main activity is showing. Opening a notification starts MainActivity, or brings an
 * existing one to the front, with a "Push" extra set to true.
 */
package com.eldavel.digital.digitaldripped;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class MyAppContext extends Application {

    private String TAG  = MyAppContext.class.getSimpleName();
    /**
     * Set by mainActivityResumed and cleared by mainActivityPaused. Being static, it is shared
     * across the process and is false until the first resume.
     */
    private static boolean mainActivityVisible = false;

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.NotificationOpenedHandler notificationOpenedHandler = new OneSignal.NotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenResult result) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                // application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Push", true);
                startActivity(intent);
            }
        };

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(notificationOpenedHandler)
                .init();
    }

    public static boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    public static void mainActivityResumed() {
        mainActivityVisible = true;
    }

    public static void mainActivityPaused() {
        mainActivityVisible = false;
    }
}
