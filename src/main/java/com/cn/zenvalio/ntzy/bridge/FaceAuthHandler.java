/*
 * Handles a web bridge request to start face liveness checking for the signed-in user. It replies
 * once through the callback with a JSON object of success, code and msg. The reply is 401 when not
 * logged in and 201 when the person has no ID card number. Otherwise it starts liveness with the
 * stored name and ID card and replies 200.
 */
package com.cn.zenvalio.ntzy.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.face.FaceVerifier;
import com.smallbuer.jsbridge.core.BridgeHandler;
import com.smallbuer.jsbridge.core.CallBackFunction;

import org.json.JSONObject;

public class FaceAuthHandler extends BridgeHandler {
    FaceVerifier faceVerifier;

    @Override
    public void handler(Context context, String data, CallBackFunction callBack) {
        try {
            JSONObject resBody = new JSONObject();
            if (!MyApplication.getInstance().isLoggedIn()) {
                resBody.put("success", false);
                resBody.put("code", 401);
                resBody.put("msg", "用户未登录或未授权");
                callBack.onCallBack(resBody.toString());
                return;
            }
            if (TextUtils.isEmpty(MyApplication.getInstance().getPerson().getIdCard())) {
                resBody.put("success", false);
                resBody.put("code", 201);
                resBody.put("msg", "用户未实名");
                callBack.onCallBack(resBody.toString());
                return;
            }
            // Created on the first call and reused afterwards, so it keeps the context passed in
            // that first call.
            if (faceVerifier == null) {
                faceVerifier = new FaceVerifier(context);
            }
            faceVerifier.startLiveness(MyApplication.getInstance().getPerson().getName(),
                    MyApplication.getInstance().getPerson().getIdCard(), true);
            resBody.put("success", true);
            resBody.put("code", 200);
            resBody.put("msg", "调用人脸识别成功");
            callBack.onCallBack(resBody.toString());
        } catch (Exception e) {

        }
    }
}
