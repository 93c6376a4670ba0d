// Stand-in for the Baidu face liveness SDK's FaceLivenessActivity (a camera device and a licensed
// SDK, not served here): the liveness screen without a camera. Its view is an empty frame with the
// hidden background view mViewBg; no detection runs, so onLivenessCompletion(...) is reached only
// when called (it is public). An OK status marks the run complete (mIsCompletion).
package com.baidu.idl.face.platform.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;

import java.util.HashMap;

public class FaceLivenessActivity extends BaseActivity {
    protected boolean mIsCompletion;
    protected View mViewBg;
    protected FaceConfig mFaceConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFaceConfig = FaceSDKManager.getInstance().getFaceConfig();
        FrameLayout root = new FrameLayout(this);
        mViewBg = new View(this);
        mViewBg.setBackgroundColor(Color.DKGRAY);
        mViewBg.setVisibility(View.GONE);
        root.addView(mViewBg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    public void onLivenessCompletion(FaceStatusNewEnum status, String message,
                                     HashMap<String, ImageInfo> base64ImageCropMap,
                                     HashMap<String, ImageInfo> base64ImageSrcMap, int currentLivenessCount) {
        if (status == FaceStatusNewEnum.OK) {
            mIsCompletion = true;
        }
    }
}
