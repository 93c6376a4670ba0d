// Stand-in for the JVerification SDK's JVerifyUIClickCallback (one-click sign-in, not served
// here): called when a custom view on the sign-in screen is tapped.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {

    void onClicked(Context context, View view);
}
