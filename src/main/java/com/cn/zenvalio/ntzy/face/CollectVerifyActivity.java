/*
 * Submits a captured face image for identity verification and shows progress, network-error or
 * failure states. onCreate binds views and starts the spinner, then reads the name, ID number and
 * secType from the intent, takes the matching image from the IntentUtil singleton and fetches an
 * access token. Only a non-null token leads to submitVerification, which builds RequestParams from
 * the intent data and ConfigStore settings. A passing result finishes all activities and posts
 * FACE_SUCCESS on EventBus, a failure shows a dialog that also finishes all activities, and
 * network errors show retry and home buttons.
 */
package com.cn.zenvalio.ntzy.face;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.ui.BaseActivity;
import com.baidu.idl.face.platform.ui.utils.IntentUtil;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;

/**
 * 采集、对比界面
 */
public class CollectVerifyActivity extends BaseActivity {
    /**
     * Chosen once in readIntentExtras and reused unchanged by onRetry; stays null when secType is
     * neither 0 nor 1.
     */
    private String base64Image;
    private String username;
    private String idNumber;
    /**
     * 0 selects the plain image, 1 the sec image plus the extra risk and sec request fields;
     * defaults to 0.
     */
    private int secType;
    private ObjectAnimator rotateAnimator;
    private ImageView animImage;
    private TextView verifyingText;
    private TextView netErrorText;
    private TextView checkNetText;
    private Button retryButton;
    private Button homeButton;

    /**
     * Runs from onCreate after bindViews, because startVerification's error callbacks touch the
     * bound views.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            username = intent.getStringExtra("username");
            idNumber = intent.getStringExtra("idNumber");
            secType = intent.getIntExtra("secType", 0);
            if (secType == 0) {
                base64Image = IntentUtil.getInstance().getBase64Img();
            } else if (secType == 1) {
                base64Image = IntentUtil.getInstance().getSecBase64Img();
            }
            startVerification(secType, base64Image);
        }
    }

    private void bindViews() {
        animImage = findViewById(R.id.image_anim);
        verifyingText = findViewById(R.id.text_verify_ing);
        netErrorText = findViewById(R.id.text_net_error);
        checkNetText = findViewById(R.id.text_check_net);
        retryButton = findViewById(R.id.btn_retry);
        homeButton = findViewById(R.id.btn_return_home);
        startRotation(animImage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_verify);
        bindViews();
        readIntentExtras();
    }

    /**
     * Puts the screen back into the verifying state and repeats the whole token and verify
     * sequence with the saved secType and image.
     */
    public void onRetry(View view) {
        animImage.setImageResource(R.mipmap.icon_loading);
        verifyingText.setVisibility(View.VISIBLE);
        checkNetText.setVisibility(View.GONE);
        netErrorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        startRotation(animImage);
        startVerification(secType, base64Image);
    }

    /**
     * Closes this screen and every activity tracked by MyApplication.
     */
    public void onReturnHome(View view) {
        finish();
        MyApplication.finishAll();
    }

    @Override
    protected void onStop() {
        // Stops the spinner when the screen is hidden; onRetry starts a fresh one.
        super.onStop();
        stopRotation();
    }

    private void stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator.end();
        }
    }

    /**
     * Builds a new animator on each call and overwrites the field, so stopRotation reaches only
     * the most recent one; one full turn per 1000 ms, repeated without end.
     */
    private void startRotation(final ImageView imageView) {
        rotateAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.start();
    }

    private void startVerification(final int type, final String base64) {

        // init runs before every token request, including each retry.
        FaceApiService.getInstance().init();
        FaceApiService.getInstance().getAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken tokenData) {
                // A null result or a null token string sends no request and leaves the spinner
                // running.
                if (tokenData != null && tokenData.getAccessToken() != null) {
                    submitVerification(base64, type, getApplicationContext());
                }
            }

            @Override
            public void onError(FaceException exception) {
                if (exception == null) {
                    return;
                }
                // Only error code 10000 switches to the network-error layout; other codes leave
                // the verifying layout as it is.
                if (exception.getErrorCode() == 10000) {
                    stopRotation();
                    animImage.setImageResource(R.mipmap.icon_verify_network);
                    verifyingText.setVisibility(View.GONE);
                    checkNetText.setVisibility(View.VISIBLE);
                    netErrorText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    homeButton.setVisibility(View.VISIBLE);
                }
            }
        }, FaceLicenseConfig.apiKey, FaceLicenseConfig.apiSecret);

    }

    private void submitVerification(String base64, final int type, Context context) {
        // An empty or null image means nothing is sent.
        if (TextUtils.isEmpty(base64)) {
            return;
        }
        final FaceConfigData config = ConfigStore.getInstance(getApplicationContext()).getConfig();

        RequestParams requestParams = new RequestParams();
        requestParams.setImageType("BASE64");
        requestParams.setImage(base64);
        try {
            // The name is URL-decoded as UTF-8; if that charset were unsupported the raw value is
            // used instead.
            requestParams.setName(URLDecoder.decode(username, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            requestParams.setName(username);
            e.printStackTrace();
        }
        requestParams.setIdCardNumber(idNumber);
        requestParams.setQualityControl(config.getQualityControl());
        requestParams.setLivenessControl(config.getLivenessControl());
        requestParams.setSpoofingControl("NONE");
        // Type 1 adds the sec-image flag and fixed app and ev values; zid and IP are included only
        // when risk identification is on in the config.
        if (type == 1) {
            requestParams.setRiskIdentify(config.isRiskIdentify());
            if (config.isRiskIdentify()) {
                requestParams.setZid(FaceSDKManager.getInstance().getZid(context, 5002));
                requestParams.setIp(NetworkUtil.getIpAddress(getApplicationContext()));
            }
            requestParams.setImageSec(true);
            requestParams.setApp("Android");
            requestParams.setEv("smrz");
        }

        FaceApiService.getInstance().verify(requestParams, type, new OnResultListener<VerifyResult>() {
            @Override
            public void onResult(VerifyResult verifyResult) {
                if (verifyResult == null || config == null) {
                    return;
                }
                // With risk identification on, a risk level of "1" fails the check before the
                // result code or score is looked at, reporting the fixed code 223120.
                if (config.isRiskIdentify()) {
                    String riskResult = verifyResult.getRiskLevel();
                    if ("1".equals(riskResult)) {
                        showErrorDialog(String.format("活体验证失败，错误码：%s", 223120));
                        return;
                    }
                }

                // A non-zero result code fails only type 1 requests; type 0 goes straight to the
                // score test.
                if (type == 1 && verifyResult.getResultCode() != 0) {
                    showErrorDialog(String.format("错误码：%s", verifyResult.getResultCode()));
                    return;
                }

                // Passing needs the score to reach the threshold, e.g. threshold 80 passes a score
                // of 80 and fails 79.9.
                if (verifyResult.getScore() >= config.getScoreThreshold()) {
                    // All tracked activities are finished before the FACE_SUCCESS event is posted
                    // for listeners elsewhere in the app.
                    finish();
                    MyApplication.finishAll();
                    EventModel event = new EventModel();
                    event.code = EventModel.FACE_SUCCESS;
                    EventBus.getDefault().post(event);
                } else {
                    showErrorDialog("人脸匹配不成功");
                }
            }

            @Override
            public void onError(FaceException exception) {
                if (exception == null) {
                    return;
                }
                // These three codes lead to the retry layout; any other code ends in a dialog
                // showing that code.
                if (exception.getErrorCode() == 10000
                        || exception.getErrorCode() == 222361
                        || exception.getErrorCode() == 282105) {
                    stopRotation();
                    animImage.setImageResource(R.mipmap.icon_verify_network);
                    verifyingText.setVisibility(View.GONE);
                    checkNetText.setVisibility(View.VISIBLE);
                    netErrorText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    homeButton.setVisibility(View.VISIBLE);
                } else {
                    showErrorDialog(String.format("人证核验失败，错误码：%s", exception.getErrorCode()));
                }
            }
        });

    }

    /**
     * The dialog's one action dismisses it and finishes this and all tracked activities, so no
     * retry is offered from here.
     */
    private void showErrorDialog(String content) {
        UiHelper.showMessageDialogWithAction(this, "提示", content,
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        finish();
                        MyApplication.finishAll();
                    }
                });
    }
}
