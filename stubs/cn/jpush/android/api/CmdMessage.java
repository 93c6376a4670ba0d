// Stand-in for the JPush SDK's CmdMessage (a push service, not served here): the result of a
// command, filled by JPushMessageReceiver from the broadcast's extras.
package cn.jpush.android.api;

public class CmdMessage {
    public int cmd;
    public int errorCode;
    public String msg;
}
