// Stand-in for the Xiaomi MiPush SDK's MiPushClient (a push service, not served here): clearing
// the notifications cancels all of this app's notifications.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
