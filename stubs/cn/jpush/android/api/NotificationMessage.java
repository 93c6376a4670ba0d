// Stand-in for the JPush SDK's NotificationMessage (a push service, not served here): a
// notification that arrived, filled by JPushMessageReceiver from the broadcast's extras.
package cn.jpush.android.api;

public class NotificationMessage {
    public String msgId;
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    public String notificationExtras;
}
