// Stand-in for the JPush SDK's CustomMessage (a push service, not served here): a custom
// (in-app) message, filled by JPushMessageReceiver from the broadcast's extras.
package cn.jpush.android.api;

public class CustomMessage {
    public String messageId;
    public String message;
    public String contentType;
    public String title;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{messageId='" + messageId + "', message='" + message + "', contentType='" + contentType
                + "', title='" + title + "', extra='" + extra + "'}";
    }
}
