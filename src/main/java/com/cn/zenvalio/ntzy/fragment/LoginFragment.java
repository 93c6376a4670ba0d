/*
 * Shows a login screen that runs the verification SDK's one-tap phone-number login, but only after
 * the user has ticked an agreement toggle. onCreate stores the display's shorter side in
 * screenMinSide, and both dialog configs size themselves from it; it also registers with EventBus.
 * A successful SDK result hands its token to requestLoginWithToken, which sends it to the backend
 * through Retrofit and saves the returned data. After the success dialog it posts a LOGIN_SUCCESS
 * event, and onEvent answers that by leaving the screen. Every failure path, from the SDK or the
 * server, hides the loading view and re-enables the login button.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.google.gson.internal.LinkedTreeMap;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class LoginFragment extends BaseFragment {

    /**
     * Shown while an attempt is in progress and hidden again on every failure; it is also handed
     * to the tip dialogs.
     */
    QMUIEmptyView loadingView;
    /**
     * A TextView used as a checkbox: its selected state, toggled in onCreateView, is the only
     * thing startLoginAuth checks before starting login.
     */
    private TextView protocolCheckBox;

    /**
     * Disabled from the start of an attempt until a result arrives, so further taps cannot start a
     * second auth while one is pending.
     */
    private TextView loginButton;

    /**
     * Hides the logo, places the number, slogan, login button and centred privacy text, and adds a
     * bold title row and a close icon as custom views.
     */
    private JVerifyUIConfig buildLandscapeUiConfig() {
        // Landscape dialog: width is fixed at 480 and height is the screen's short side in dp
        // minus 100. For example, a 1080 px short side at density 3 gives 360 dp, so the height is
        // 260.
        int minSideDp = QMUIDisplayHelper.px2dp(getContext(), screenMinSide);
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder()
                .setDialogTheme(480, minSideDp - 100, 0, 0, false);
        //悬浮窗不显示logo图标
        builder.setLogoHidden(true);
        //悬浮窗手机号栏样式
        builder.setNumFieldOffsetY(104)//设置 号码栏 相对于授权界面 Y 偏移量.
                .setNumberColor(Color.BLACK)
                .setNumberSize(22); //设置号码字体大小

        //悬浮窗登录按钮样式
        builder.setSloganOffsetY(135)//设置 slogan 组件相对导航栏底部的 Y 偏移量。
                .setSloganTextColor(0xffd0d0d9)//设置 slogan 字体颜色
                .setLogBtnOffsetY(161)//设置悬浮窗登录按钮相对授权界面导航栏底部距离
                .setPrivacyOffsetY(15)//设置隐私条款栏 Y 偏移量
                .setCheckedImgPath("cb_chosen")
                .setUncheckedImgPath("cb_unchosen")
                .setNumberColor(0xff222328)
                .setLogBtnImgPath("selector_btn_normal")
                .setPrivacyState(true)
                .setLogBtnText("一键登录")
                .setLogBtnHeight(44)
                .setLogBtnWidth(250)
        ;
        builder.setAppPrivacyColor(0xffBBBCC5, 0xff8998FF);
        builder.setPrivacyText("登录即同意《", "", "", "》并授权极光认证Demo获取本机号码");
        builder.setPrivacyCheckboxHidden(true);
        builder.setPrivacyTextCenterGravity(true);// 文字居中
        builder.setPrivacyTextSize(10);
        LinearLayout topLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams topLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        topLayoutParam.setMargins(QMUIDisplayHelper.dp2px(getContext(), 20),
                QMUIDisplayHelper.dp2px(getContext(), 15), 0, 0);
        topLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topLayoutParam.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        topLayout.setLayoutParams(topLayoutParam);

        TextView titleTv = new TextView(getContext());
        titleTv.setText("极光认证");
        titleTv.setTextSize(19);
        titleTv.setTextColor(0xff000000);
        titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        LinearLayout.LayoutParams iconTvParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTvParam.setMargins(0, 0,
                QMUIDisplayHelper.dp2px(getContext(), 6), 0);
        LinearLayout.LayoutParams titleTvParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTvParam.setMargins(0, 0,
                QMUIDisplayHelper.dp2px(getContext(), 4), 0);
        topLayout.addView(titleTv, titleTvParam);

        // The title row is added with the flag false and no listener; only the close icon below
        // passes true.
        builder.addCustomView(topLayout, false, null);

        ImageView iv = new ImageView(getContext());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.setMargins(0, QMUIDisplayHelper.dp2px(getContext(), 10)
                , QMUIDisplayHelper.dp2px(getContext(), 10), 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iv.setLayoutParams(closeParams);
        iv.setImageResource(R.mipmap.icon_close_gray);
        builder.addCustomView(iv, true, null);
        return builder.build();
    }

    /**
     * In pixels and zero until onCreate runs, so neither config builder should be called before
     * onCreate.
     */
    private int screenMinSide;

    /**
     * Portrait dialog: height is fixed at 300 and width is the screen's short side in dp minus 60.
     * For example, a 1080 px short side at density 3 gives 360 dp, so the width is 300.
     */
    private JVerifyUIConfig buildPortraitUiConfig() {
        int minSideDp = QMUIDisplayHelper.px2dp(getContext(), screenMinSide);
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder()
                .setDialogTheme(minSideDp - 60, 300, 0, 0, false);
        //悬浮窗不显示logo图标
        builder.setLogoHidden(true);
        //悬浮窗手机号栏样式
        builder.setNumFieldOffsetY(104)//设置 号码栏 相对于授权界面 Y 偏移量.
                .setNumberColor(Color.BLACK)
        ;

        //悬浮窗登录按钮样式
        builder.setSloganOffsetY(135)//设置 slogan 组件相对导航栏底部的 Y 偏移量。
                .setSloganTextColor(0xffd0d0d9)//设置 slogan 字体颜色
                .setLogBtnOffsetY(161)//设置悬浮窗登录按钮相对授权界面导航栏底部距离
                .setPrivacyOffsetY(15)//设置隐私条款栏 Y 偏移量
                .setCheckedImgPath("cb_chosen")
                .setUncheckedImgPath("cb_unchosen")
                .setNumberColor(0xff222328)
                .setLogBtnImgPath("selector_btn_normal")
                .setPrivacyState(true)
                .setLogBtnText("一键登录")
                .setLogBtnHeight(44)
                .setLogBtnWidth(250)
        ;
        builder.setAppPrivacyColor(0xffBBBCC5, 0xff8998FF);
        builder.setPrivacyText("登录即同意《", "", "", "》并授权极光认证Demo获取本机号码");
        builder.setPrivacyCheckboxHidden(true);
        builder.setPrivacyTextCenterGravity(true);// 文字居中
        builder.setPrivacyTextSize(10);
        LinearLayout topLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams topLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Unlike the landscape layout, the title is centred horizontally and pushed 50 dp down
        // rather than pinned to the top-left corner.
        topLayoutParam.setMargins(0,
                QMUIDisplayHelper.dp2px(getContext(), 50), 0, 0);
        topLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        topLayoutParam.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        topLayout.setLayoutParams(topLayoutParam);

        TextView titleTv = new TextView(getContext());
        titleTv.setText("极光认证");
        titleTv.setTextSize(19);
        titleTv.setTextColor(0xff000000);
        titleTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        LinearLayout.LayoutParams iconTvParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTvParam.setMargins(0, 0,
                QMUIDisplayHelper.dp2px(getContext(), 6), 0);
        LinearLayout.LayoutParams titleTvParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTvParam.setMargins(0, 0,
                QMUIDisplayHelper.dp2px(getContext(), 4), 0);
        topLayout.addView(titleTv, titleTvParam);

        builder.addCustomView(topLayout, false, null);

        ImageView iv = new ImageView(getContext());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.setMargins(0, QMUIDisplayHelper.dp2px(getContext(), 10)
                , QMUIDisplayHelper.dp2px(getContext(), 10), 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iv.setLayoutParams(closeParams);
        iv.setImageResource(R.mipmap.icon_close_gray);
        builder.addCustomView(iv, true, null);
        return builder.build();
    }

    private void startLoginAuth() {
        // Without the toggle selected, only a tip is shown; the loading view and the button are
        // left untouched.
        if (!protocolCheckBox.isSelected()) {
            UiHelper.showTipDialog(getActivity(), "请点击同意", loadingView);
            return;
        }
        loadingView.show(true);
        loginButton.setEnabled(false);
        // Both configs are rebuilt on every attempt. The first is passed for portrait and the
        // second, from buildLandscapeUiConfig, for landscape.
        JVerificationInterface.setCustomUIWithConfig(buildPortraitUiConfig(), buildLandscapeUiConfig());
        JVerificationInterface.loginAuth(getContext(), new VerifyListener() {
            @Override
            public void onResult(final int code, final String msg, final String operator) {
                // The callback can arrive after the fragment has lost its activity; with no
                // activity there is no UI to update, so the result is dropped.
                if (getActivity() == null) return;
                // The SDK listener is not assumed to run on the main thread, so all view changes
                // are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On 6000, msg is passed on as the login token. The loading view stays up
                        // and the button stays disabled until the request in requestLoginWithToken
                        // finishes.
                        if (code == 6000) {
                            Log.e("LoginFragment", "onResult: loginSuccess");
                            //用拿到的 token 登录
                            requestLoginWithToken(msg);
                        } else if (code != 6002) {
                            //登录遇到错误,关闭转圈加载动画,并提示错误
                            loadingView.hide();
                            loginButton.setEnabled(true);
                            Log.e("LoginFragment", "onResult: loginError");
                            showLoginError(code, msg);
                        } else if (code == 6002) {
                            loadingView.hide();
                            loginButton.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSize gives the size in pixels. The shorter side is kept so the value is the same
        // whichever way the device is held; for example, 1080 x 2340 and 2340 x 1080 both give
        // 1080.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int winHeight = size.y;
        Log.d("LoginFragment", "winHeight px=" + winHeight);

        int winWidth = size.x;
        if (winWidth > winHeight) {
            screenMinSide = winHeight;
        } else {
            screenMinSide = winWidth;
        }
        // Registered here and unregistered in onDestroy, so the fragment receives the
        // LOGIN_SUCCESS event for as long as it exists.
        EventBus.getDefault().register(this);

    }
    @Override
    protected View onCreateView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.login, null);
    this.loadingView=v.findViewById(R.id.empty);
        this.loadingView.hide();
        this.protocolCheckBox=v.findViewById(R.id.text);


        this.loadingView.hide();

        // Selected state and drawable are switched together, so the icon always matches what
        // startLoginAuth will read.
        this.protocolCheckBox.setOnClickListener(view -> {
            if (!this.protocolCheckBox.isSelected()) {
                this.protocolCheckBox.setSelected(true);
                this.protocolCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.qmui_icon_checkbox_checked, 0, 0, 0);

            } else {

                this.protocolCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.qmui_icon_checkbox_normal, 0, 0, 0);
                this.protocolCheckBox.setSelected(false);
            }
        });

v.findViewById(R.id.desc).setOnClickListener(view -> {
    MapNavigator.openWeb(getContext(),"用户协议","https://app-portal.example/h5/protocol.html");
});
        v.findViewById(R.id.pricy).setOnClickListener(view -> {
            MapNavigator.openWeb(getContext(),"隐私政策","https://app-portal.example/h5/privacy.html");
        });
        v.findViewById(R.id.button2).setOnClickListener(view -> {

            startFragment(new OtherFragment());
        });
        v.findViewById(R.id.button3).setOnClickListener(view -> {
            onBackPressed();
        });


        loginButton=v.findViewById(R.id.button1);

        // All login logic, including the agreement check, is in startLoginAuth.
        loginButton.setOnClickListener(v1 -> {
            startLoginAuth();
        });



    return v;
}


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus no longer holds this fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode lets onBackPressed touch the UI, whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel e) {

        // Any other event code is ignored. LOGIN_SUCCESS is posted by requestLoginWithToken after
        // its success dialog, so a successful login ends by leaving this screen.
        if (e.code == EventModel.LOGIN_SUCCESS) {
            onBackPressed();
        }
    }

    /**
     * Known codes are replaced by fixed messages; for any other code the SDK's own msg is shown
     * unchanged, e.g. code 2005 shows the timeout text whatever msg says.
     */
    private void showLoginError(int code,String msg){
        String text=msg;
        if(code==2003){
            text="网络连接不通";
        }else if(code==2005){
            text="请求超时";
        }else if(code==2016){
            text="当前网络环境不支持认证";
        }else if(code==2010){
            text="未开启读取手机状态权限";
        }else if(code==6001){
            text="获取loginToken失败，请使用其他方式登录";
        }else if(code==6006){
            text="预取号结果超时，需要重新预取号";
        }
        UiHelper.showMessageDialog(getContext(),"登录失败",text);
    }
    /**
     * Sends the SDK token as loginToken, wrapped by ApiClient.makeParam, and runs the call
     * asynchronously with enqueue. Every path through the callback re-enables the login button.
     */
    private void requestLoginWithToken(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("loginToken", token);
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.login(ApiClient.makeParam(params));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                // A response without a body is passed to onFailure wrapped in an HttpException, so
                // the reset and the failure tip come from one place.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().success()) {
                    // The cast relies on data having been parsed from a JSON object, which Gson
                    // stores as a LinkedTreeMap.
                    LinkedTreeMap data = (LinkedTreeMap) response.body().data;
                    MyApplication.getInstance().saveLoginInfo(data);
                    // The event is posted from the dialog's click handler, so the screen closes
                    // only after the user answers the success dialog.
                    UiHelper.showTipDialogThen(getContext(),"登录成功",loadingView,(dialog, which)->{
                        EventModel e = new EventModel();
                        e.code = EventModel.LOGIN_SUCCESS;
                        EventBus.getDefault().post(e);
                    });

                } else {
                    // A server-reported failure shows the server's message text and hides the
                    // loading view; the button is re-enabled just below.
                    UiHelper.showMessageDialog(getContext(), "提示", response.body().message);
                    loadingView.hide();
                }
                loginButton.setEnabled(true);

            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                // Network errors and empty bodies both end here with one generic failure tip.
                loadingView.hide();
                loginButton.setEnabled(true);
                UiHelper.showTipOrToast(getContext(),"登录失败");
            }
        });
    }

}
