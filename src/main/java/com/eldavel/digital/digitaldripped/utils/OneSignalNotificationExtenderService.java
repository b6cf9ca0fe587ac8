/*
 * Hooks into OneSignal notification processing and returns false for every notification, so the
 * SDK displays each one as it normally would.
 */
package com.eldavel.digital.digitaldripped.utils;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        return false;
    }
}
