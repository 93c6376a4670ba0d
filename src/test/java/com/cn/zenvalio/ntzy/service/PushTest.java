/*
 * Checks push handling under Robolectric in two parts. push() broadcasts the JPush receive action
 * with a "type" extra and idles the looper, so the manifest's receiver runs, and the receiver's
 * printed lines are caught in out. The second test posts a notification, then checks that
 * UiHelper.clearAllNotifications leaves none.
 */
package com.cn.zenvalio.ntzy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.hash.UiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import cn.jpush.android.service.JPushMessageReceiver;

public class PushTest extends AppTest {
    /**
     * Holds everything printed during one test. The stream in captureOut flushes on each println.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Swaps System.out before each test, and restoreOut puts it back after, so other tests print
     * normally.
     */
    @Before
    public void captureOut() {
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    /**
     * The value goes under "message" for a message and under "msg" for a command result, the field
     * CmdMessage carries.
     */
    private void push(String type, String key, String value) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.putExtra("type", type);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
        idle();
    }

    /** The manifest's MyPushReceiver prints a custom message and a command result it receives. */
    @Test
    public void receiverPrintsMessageAndCommand() {
        push("message", "message", "order paid");
        push("command", "msg", "bind ok");
        String printed = out.toString();
        assertTrue(printed, printed.contains("===push onMessage======") && printed.contains("message='order paid'"));
        assertTrue(printed, printed.contains("===push onCommandResult======bind ok"));
    }

    /** clearAllNotifications cancels the notifications the app has posted. */
    @Test
    public void clearAllNotificationsCancelsPosted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs an existing channel, so the channel is created
        // before notify.
        manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new Notification.Builder(context, "push").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("t").build());
        // This proves the post worked, so the empty list afterwards shows that
        // clearAllNotifications cancelled it.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        UiHelper.clearAllNotifications(context);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
