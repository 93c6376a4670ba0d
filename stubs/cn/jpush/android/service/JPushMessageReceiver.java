// Stand-in for the JPush SDK's JPushMessageReceiver (a push service, not served here). There is no
// push connection; a broadcast with action "cn.jpush.android.intent.RECEIVE_MESSAGE" is turned into
// one callback by its String extra "type":
//   "message"      -> onMessage(CustomMessage): extras "messageId", "message", "contentType",
//                     "title", "extra" (Strings)
//   "command"      -> onCommandResult(CmdMessage): extras "cmd", "errorCode" (ints), "msg" (String)
//   "notification" -> onNotifyMessageArrived(NotificationMessage): extras "msgId" (String),
//                     "notificationId" (int), "notificationTitle", "notificationContent",
//                     "notificationExtras" (Strings)
// Any other action or type is ignored. The callbacks here do nothing; subclasses override them.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra("type");
        if ("message".equals(type)) {
            CustomMessage message = new CustomMessage();
            message.messageId = intent.getStringExtra("messageId");
            message.message = intent.getStringExtra("message");
            message.contentType = intent.getStringExtra("contentType");
            message.title = intent.getStringExtra("title");
            message.extra = intent.getStringExtra("extra");
            onMessage(context, message);
        } else if ("command".equals(type)) {
            CmdMessage message = new CmdMessage();
            message.cmd = intent.getIntExtra("cmd", 0);
            message.errorCode = intent.getIntExtra("errorCode", 0);
            message.msg = intent.getStringExtra("msg");
            onCommandResult(context, message);
        } else if ("notification".equals(type)) {
            NotificationMessage message = new NotificationMessage();
            message.msgId = intent.getStringExtra("msgId");
            message.notificationId = intent.getIntExtra("notificationId", 0);
            message.notificationTitle = intent.getStringExtra("notificationTitle");
            message.notificationContent = intent.getStringExtra("notificationContent");
            message.notificationExtras = intent.getStringExtra("notificationExtras");
            onNotifyMessageArrived(context, message);
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
    }
}
