/*
 * Receives JPush callbacks: each override runs the base handler first, then command results and
 * custom messages are printed to standard output, while notification arrival adds nothing beyond
 * the base behaviour.
 */
package com.cn.zenvalio.ntzy.service;

import android.content.Context;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class MyPushReceiver extends JPushMessageReceiver {
    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        super.onCommandResult(context, cmdMessage);
        // Prints only the msg text of the command result.
        System.out.println(String.format("===push onCommandResult======%s", cmdMessage.msg));
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        System.out.println(String.format("===push onMessage======%s", customMessage));
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
    }
}
