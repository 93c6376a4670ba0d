// Stand-in for smallbuer's JsBridge BridgeWebView (com.smallbuer:jsbridge, not served here): a
// WebView keeping Java handlers by name. There is no JavaScript side; a page's call arrives through
// handlePageCall(name, data, callback), which runs the handler registered under that name (with
// this view's context) and does nothing for an unknown name.
package com.smallbuer.jsbridge.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHandlerLocal(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void handlePageCall(String handlerName, String data, CallBackFunction function) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler != null) {
            handler.handler(getContext(), data, function);
        }
    }
}
