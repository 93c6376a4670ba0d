// Stand-in for the Baidu face liveness SDK's ui.BaseActivity (a licensed SDK, not served here): the
// plain Activity its screens extend.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;

public class BaseActivity extends Activity {
}
