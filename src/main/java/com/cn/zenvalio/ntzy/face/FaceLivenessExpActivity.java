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

/**
 * Liveness screen that picks the best captured image and hands it to CollectVerifyActivity. On
 * detection timeout it shows a dialog offering retry or quit.
 */
public class FaceLivenessExpActivity extends FaceLivenessActivity implements TimeoutDialog.OnDialogClickListener {
    private String username;
    private String idNumber;
    private TimeoutDialog loadingDialog;
    private Context context;

    /**
     * Keys are split on "_" and the third part is read as a float. Each map is sorted on it in
     * descending order and the first entry is kept, so "a_b_0.9" wins over "a_b_0.7". A key with
     * fewer than three parts, or a non-numeric third part, throws.
     */
    private void pickBestImages(HashMap<String, ImageInfo> images, HashMap<String, ImageInfo> secImages) {

        String base64Img = null;
        String base64SecondImg = null;
        String secBase64Img = null;
        String secBase64SecondImg = null;

        // A null or empty map leaves its two images null.
        if (images != null && images.size() > 0) {
            List<Map.Entry<String, ImageInfo>> list = new ArrayList<>(images.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                    String[] obj1 = o1.getKey().split("_");
                    String order1 = obj1[2];
                    String[] obj2 = o2.getKey().split("_");
                    String order2 = obj2[2];
                    return Float.valueOf(order2).compareTo(Float.valueOf(order1));
                }
            });
            base64Img = list.get(0).getValue().getBase64();
            secBase64Img = list.get(0).getValue().getSecBase64();
        }

        if (secImages != null && secImages.size() > 0) {

            List<Map.Entry<String, ImageInfo>> list = new ArrayList<>(secImages.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                    String[] obj1 = o1.getKey().split("_");
                    String order1 = obj1[2];
                    String[] obj2 = o2.getKey().split("_");
                    String order2 = obj2[2];
                    return Float.valueOf(order2).compareTo(Float.valueOf(order1));
                }
            });
            base64SecondImg = list.get(0).getValue().getBase64();
            secBase64SecondImg = list.get(0).getValue().getSecBase64();
        }

        startCollectVerify(base64Img, secBase64Img, base64SecondImg, secBase64SecondImg);
    }


    /**
     * The dialog cannot be cancelled by touch or back. onPause is called directly, and onRetry
     * pairs it with onResume.
     */
    private void showLoadingDialog() {
        loadingDialog = new TimeoutDialog(this);
        loadingDialog.setDialogClickListener(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        onPause();
    }

    @Override
    public void onQuit() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        MyApplication.finishAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used to build the intent in startCollectVerify and cleared in onDestroy.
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
        super.onLivenessCompletion(status, message, base64ImageCropMap, base64ImageSrcMap, currentLiveness);
        // Images are passed on only when status is OK and mIsCompletion is set. A timeout shows
        // the background and the dialog. Other statuses do nothing here.
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            pickBestImages(base64ImageCropMap, base64ImageSrcMap);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            showLoadingDialog();
        }
    }

    /**
     * outputImageType 1 takes images from the crop map and 0 from the source map. secType then
     * picks the plain or sec image, and other values store nothing. Images travel through
     * IntentUtil. Only secType, name, ID number and openFlag go in the intent.
     */
    private void startCollectVerify(String img, String secImg, String secondImg, String secSecondImg) {
        Intent intent = new Intent(context, CollectVerifyActivity.class);

        int outputImageType = mFaceConfig.getOutputImageType();
        int secType = mFaceConfig.getSecType();
        if (outputImageType == 1) {
            if (secType == 0) {
                IntentUtil.getInstance().setBase64Img(img);
            } else if (secType == 1) {
                IntentUtil.getInstance().setSecBase64Img(secImg);
            }
        } else if (outputImageType == 0) {
            if (secType == 0) {
                IntentUtil.getInstance().setBase64Img(secondImg);
            } else if (secType == 1) {
                IntentUtil.getInstance().setSecBase64Img(secSecondImg);
            }
        }
        intent.putExtra("secType", secType);
        intent.putExtra("username", username);
        intent.putExtra("idNumber", idNumber);
        intent.putExtra("openFlag", getIntent().getBooleanExtra("openFlag",false));

        startActivity(intent);
    }

    /**
     * Reverses showLoadingDialog: hides the dialog and background, then calls onResume.
     */
    @Override
    public void onRetry() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (mViewBg != null) {
            mViewBg.setVisibility(View.GONE);
        }
        onResume();
    }
}
