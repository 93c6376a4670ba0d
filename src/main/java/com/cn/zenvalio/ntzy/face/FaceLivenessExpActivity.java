/*
 * Runs the liveness capture screen and hands its best image on to CollectVerifyActivity. When
 * capture completes with status OK, pickBestImages takes the top-scored entry from the crop and
 * source maps. startCollectVerify then stores one of them in the IntentUtil singleton according to
 * the configured output image type and secType, and launches the next screen with the user's name
 * and ID number. A timeout instead covers the preview and shows a dialog whose retry resumes
 * capture and whose quit finishes all tracked activities.
 */
package com.cn.zenvalio.ntzy.face;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.baidu.idl.face.platform.ui.utils.IntentUtil;
import com.cn.zenvalio.ntzy.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceLivenessExpActivity extends FaceLivenessActivity implements TimeoutDialog.OnDialogClickListener {
    private String username;
    private String idNumber;
    private TimeoutDialog timeoutDialog;
    /**
     * Set in onCreate for building the next screen's intent and cleared in onDestroy.
     */
    private Context context;

    /**
     * Each map key must split on "_" into at least three parts with a numeric third part; sorting
     * by that number descending puts the highest score first, e.g. a key ending "_0.92" beats one
     * ending "_0.87".
     */
    private void pickBestImages(HashMap<String, ImageInfo> cropImages, HashMap<String, ImageInfo> srcImages) {

        String base64CropImg = null;
        String base64SrcImg = null;
        String secBase64CropImg = null;
        String secBase64SrcImg = null;

        // A null or empty map leaves both of its strings null, and they are still passed on.
        if (cropImages != null && cropImages.size() > 0) {
            List<Map.Entry<String, ImageInfo>> list = new ArrayList<>(cropImages.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                    String[] parts1 = o1.getKey().split("_");
                    String score1 = parts1[2];
                    String[] parts2 = o2.getKey().split("_");
                    String score2 = parts2[2];
                    return Float.valueOf(score2).compareTo(Float.valueOf(score1));
                }
            });
            base64CropImg = list.get(0).getValue().getBase64();
            secBase64CropImg = list.get(0).getValue().getSecBase64();
        }

        if (srcImages != null && srcImages.size() > 0) {

            List<Map.Entry<String, ImageInfo>> list = new ArrayList<>(srcImages.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                    String[] parts1 = o1.getKey().split("_");
                    String score1 = parts1[2];
                    String[] parts2 = o2.getKey().split("_");
                    String score2 = parts2[2];
                    return Float.valueOf(score2).compareTo(Float.valueOf(score1));
                }
            });
            base64SrcImg = list.get(0).getValue().getBase64();
            secBase64SrcImg = list.get(0).getValue().getSecBase64();
        }

        // All four picks are forwarded, and startCollectVerify keeps at most one of them.
        startCollectVerify(base64CropImg, secBase64CropImg, base64SrcImg, secBase64SrcImg);
    }


    /**
     * The dialog cannot be cancelled by back or outside touch, so onQuit or onRetry must close it;
     * onPause is called directly to halt capture while it shows.
     */
    private void showTimeoutDialog() {
        timeoutDialog = new TimeoutDialog(this);
        timeoutDialog.setDialogClickListener(this);
        timeoutDialog.setCanceledOnTouchOutside(false);
        timeoutDialog.setCancelable(false);
        timeoutDialog.show();
        onPause();
    }

    @Override
    public void onQuit() {
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }
        // Closes every activity tracked by MyApplication, including this one registered in
        // onCreate.
        MyApplication.finishAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            username = intent.getStringExtra("username");
            idNumber = intent.getStringExtra("idNumber");
        }

        MyApplication.registerActivity(this, "FaceLivenessExpActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
    }

    @Override
    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageCropMap,
                                     HashMap<String, ImageInfo> base64ImageSrcMap, int currentLiveness) {
        // The superclass handles completion first; only an OK status with mIsCompletion set moves
        // on to verification.
        super.onLivenessCompletion(status, message, base64ImageCropMap, base64ImageSrcMap, currentLiveness);
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            pickBestImages(base64ImageCropMap, base64ImageSrcMap);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            // The background view covers the preview while the timeout dialog is up; onRetry hides
            // it again.
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            showTimeoutDialog();
        }
    }

    private void startCollectVerify(String cropImg, String secCropImg, String srcImg, String secSrcImg) {
        Intent intent = new Intent(context, CollectVerifyActivity.class);

        int outputImageType = mFaceConfig.getOutputImageType();
        int secType = mFaceConfig.getSecType();
        // Output type 1 takes the crop image and 0 the source image; secType then picks the plain
        // or sec slot that CollectVerifyActivity reads with the same secType, e.g. type 1 with
        // secType 0 stores cropImg via setBase64Img. Other values store nothing.
        if (outputImageType == 1) {
            if (secType == 0) {
                IntentUtil.getInstance().setBase64Img(cropImg);
            } else if (secType == 1) {
                IntentUtil.getInstance().setSecBase64Img(secCropImg);
            }
        } else if (outputImageType == 0) {
            if (secType == 0) {
                IntentUtil.getInstance().setBase64Img(srcImg);
            } else if (secType == 1) {
                IntentUtil.getInstance().setSecBase64Img(secSrcImg);
            }
        }
        intent.putExtra("secType", secType);
        intent.putExtra("username", username);
        intent.putExtra("idNumber", idNumber);
        // openFlag is copied from this activity's own intent, defaulting to false.
        intent.putExtra("openFlag", getIntent().getBooleanExtra("openFlag",false));

        startActivity(intent);
    }

    /**
     * Reverses showTimeoutDialog: hides the dialog and background, then calls onResume.
     */
    @Override
    public void onRetry() {
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }
        if (mViewBg != null) {
            mViewBg.setVisibility(View.GONE);
        }
        onResume();
    }
}
