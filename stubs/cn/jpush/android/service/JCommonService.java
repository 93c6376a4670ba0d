// Stand-in for the JPush/JCore SDK's JCommonService (a push service, not served here): the
// service the push connection runs in. There is no push connection, so it does nothing and cannot
// be bound.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
