// Stand-in for smallbuer's JsBridge (com.smallbuer:jsbridge, not served here): a Java handler a
// page calls by name through BridgeWebView.
package com.smallbuer.jsbridge.core;

import android.content.Context;

public abstract class BridgeHandler {

    public abstract void handler(Context context, String data, CallBackFunction function);
}
