/*
 * Starts a face liveness check for a user, setting up the face SDK on first use. startLiveness
 * checks the initialized flag; if it is false, initAndStart copies stored thresholds from
 * ConfigStore into the SDK's FaceConfig and initializes the SDK with the license. On success the
 * callback calls startLiveness again with the same arguments. Once the SDK is ready, the ID number
 * is checked, and if liveness is enabled in the stored config, FaceLivenessExpActivity is launched
 * with username, ID number and open flag as extras. The openFlag and initialized fields are shared
 * between the public call and the init callback, and any failure is shown in a tip dialog.
 */
package com.cn.zenvalio.ntzy.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.listener.IInitCallback;
import com.cn.zenvalio.ntzy.hash.UiHelper;

import java.text.ParseException;

public class FaceVerifier {

    private Context context;
    private boolean openFlag = false;
    private FaceConfigData config;
    private boolean initialized;

    public FaceVerifier(Context context) {
        this.context = context;
    }

    /**
     * Returns false and leaves the SDK config untouched when ConfigStore holds no config;
     * otherwise it overwrites the SDK's current FaceConfig and returns true.
     */
    private boolean applyFaceConfig() {
        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();

        // Reassigned on every call, so the field always reflects the latest stored config.
        config = ConfigStore.getInstance(context).getConfig();
        if (config == null){
            return false;
        }

        faceConfig.setBlurnessValue(config.getBlurness());
        faceConfig.setBrightnessValue(config.getBrightness());
        faceConfig.setBrightnessMaxValue(config.getBrightnessMax());

        faceConfig.setOcclusionLeftEyeValue(config.getOcclusionLeftEye());
        faceConfig.setOcclusionRightEyeValue(config.getOcclusionRightEye());
        faceConfig.setOcclusionNoseValue(config.getOcclusionNose());
        faceConfig.setOcclusionMouthValue(config.getOcclusionMouth());
        faceConfig.setOcclusionLeftContourValue(config.getOcclusionLeftContour());
        faceConfig.setOcclusionRightContourValue(config.getOcclusionRightContour());
        faceConfig.setOcclusionChinValue(config.getOcclusionChin());

        faceConfig.setHeadPitchValue(config.getHeadPitch());
        faceConfig.setHeadYawValue(config.getHeadYaw());
        faceConfig.setHeadRollValue(config.getHeadRoll());
        faceConfig.setLivenessTypeList(config.getLivenessTypeList());
        faceConfig.setLivenessRandom(config.isLivenessRandom());
        faceConfig.setSecType(config.getSecType());

        // From here on the values are fixed in code and do not come from the stored config.
        faceConfig.setMinFaceSize(200);
        faceConfig.setNotFaceValue(0.6f);
        faceConfig.setEyeClosedValue(0.7f);
        faceConfig.setCacheImageNum(3);
        faceConfig.setSound(false);
        faceConfig.setScale(1.0f);
        faceConfig.setCropHeight(640);
        faceConfig.setCropWidth(480);
        faceConfig.setEnlargeRatio(1.5f);
        faceConfig.setOutputImageType(1);
        faceConfig.setTimeDetectModule(15000L);
        faceConfig.setFaceFarRatio(0.4f);
        faceConfig.setFaceClosedRatio(1.0f);

        // Writes the modified object back, so the SDK uses these values from then on.
        FaceSDKManager.getInstance().setFaceConfig(faceConfig);
        return true;
    }

    /**
     * 初始化人脸SDK
     */
    private void initAndStart(final String username, final String idNumber) {
        // Without a stored config the SDK is never initialized, so the initialized flag stays
        // false.
        if(!applyFaceConfig()){
            UiHelper.showTipDialog(this.context, "初始化失败 = json配置文件解析出错", null);
            return;
        }
        FaceSDKManager.getInstance().initialize(this.context, FaceLicenseConfig.licenseName, FaceLicenseConfig.licenseFileName, new IInitCallback() {
            @Override
            public void initSuccess() {
                // Set before re-entering startLiveness so that call skips the init branch and does
                // not loop back here.
                initialized = true;
                // Passes the field stored by the earlier startLiveness call, so the caller's flag
                // survives the init round trip.
                startLiveness(username, idNumber, openFlag);
            }

            @Override
            public void initFailure(final int errCode, final String errMsg) {
                // Leaving the flag false makes the next startLiveness call attempt initialization
                // again.
                initialized = false;
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("face TAG", "初始化失败 = " + errCode + " " + errMsg);
                        UiHelper.showTipDialog(context, "初始化失败 = " + errCode + ", " + errMsg, (View) null);
                    }
                });
            }
        });
    }

    /**
     * 开始验证
     */
    public void startLiveness(final String username, final String idNumber, boolean openFlag) {
        // Stored before the init check so the callback can replay the same value.
        this.openFlag = openFlag;
        if (!initialized){
            initAndStart(username, idNumber);
            return;
        }
        try {
            // A ParseException thrown by the validator is caught below and gives the same dialog
            // as a plain invalid result.
            if (!IdCardValidator.isValid(idNumber)){
                UiHelper.showTipDialog(this.context, "身份证号填写不合法", null);
                return;
            }

            Intent intent = new Intent();
            // When liveness is disabled, no activity is started and no message is shown.
            if (ConfigStore.getInstance(this.context).getConfig().isLivenessEnabled()) {
                intent.setClass(this.context, FaceLivenessExpActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("idNumber", idNumber);
                intent.putExtra("openFlag", this.openFlag);
                context.startActivity(intent);
            }
        } catch (ParseException e) {
            UiHelper.showTipDialog(this.context, "身份证号填写不合法", null);
        }
    }
}
