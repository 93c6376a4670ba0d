// Stand-in for the Baidu face liveness SDK's FaceSDKManager (a licensed SDK with a camera engine,
// not served here). initialize() is the SDK's licence check: this build has no licensed SDK, so it
// always answers initFailure(-1, ...) for any licence id and file. getZid() has no risk-control
// engine behind it and gives "".
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {
    private static final int ERROR_LICENSE = -1;
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();
    private FaceConfig faceConfig = new FaceConfig();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }

    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        callback.initFailure(ERROR_LICENSE, "授权校验失败：未集成人脸识别授权");
    }

    public String getZid(Context context, int type) {
        return "";
    }
}
