// Stand-in for smallbuer's JsBridge (com.smallbuer:jsbridge, not served here): carries a handler's
// reply back to the calling page.
package com.smallbuer.jsbridge.core;

public interface CallBackFunction {

    void onCallBack(String data);
}
