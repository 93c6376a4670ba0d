/*
 * Runs a login screen with two modes: phone plus password, or phone plus SMS code. modeButton's
 * selected state means password mode. requestSmsCode asks the server for a code, and on success
 * startCountdown posts countdownTask on the Handler once per second, which relabels getCodeButton
 * and keeps it selected so repeat taps are ignored. doLogin validates the inputs and consent, then
 * sends the phone with either an Sm3Hash hex digest of the password or the code. On success it
 * saves the returned data and posts LOGIN_SUCCESS, which onEvent receives to close this screen.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.hash.Sm3Hash;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.google.gson.internal.LinkedTreeMap;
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

public class OtherFragment extends BaseFragment {
    private EditText phoneInput, passwordInput, codeInput;
    private TextView modeButton, loginButton, getCodeButton;
    private TextView agreeCheck;
    QMUIEmptyView emptyView;
    private ImageView clearPhoneButton;
    private ImageView eyeButton;
    private Handler handler;
    /**
     * Seconds left before another code may be requested; startCountdown resets it to 60 before
     * each run.
     */
    private int countdown = 60;
    /**
     * Reposts itself every 1000 ms. The label is set before the decrement, so a run starting at 60
     * shows 60, 59 … 1, and the following tick, about 60 s after the start, restores the label and
     * unselects the button.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                // No re-post happens in this branch, so the loop ends here; the removal also drops
                // any stray pending copy.
                handler.removeCallbacks(this);
                getCodeButton.setSelected(false);
                getCodeButton.setText("验证码");
            } else {
                getCodeButton.setText(String.format("%s", countdown));
                handler.postDelayed(this, 1000);
                countdown -= 1;
            }
        }
    };

    // 获取验证码
    private void requestSmsCode() {
        if (TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
            UiHelper.showTipDialog(getContext(), "请输入手机号", emptyView);
            return;
        }
        // isLoading doubles as an in-flight flag, so a second tap while a request is pending sends
        // nothing.
        if (emptyView.isLoading()) {
            return;
        }
        emptyView.show(true);
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phoneInput.getText().toString().trim());
        map.put("types", "0");
        ApiClient.getApiClient().create(ApiInterface.class).getCode(ApiClient.makeParam(map)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                emptyView.hide();
                UiHelper.showTipOrToast(OtherFragment.this.getContext(), "获取验证码失败");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                emptyView.hide();
                // A null body makes the success() call throw, which lands in the catch below and
                // shows the generic failure dialog.
                try {
                    if (response.body().success()) {
                        // Only a successful reply starts the countdown; on failure getCodeButton
                        // stays unselected, so the user can ask again at once.
                        startCountdown();
                    } else {
                        UiHelper.showMessageDialog(OtherFragment.this.getContext(), "提示", response.body().message);
                    }
                } catch (Exception e) {
                    UiHelper.showMessageDialog(OtherFragment.this.getContext(), "提示", "获取验证码失败");
                }
            }
        });
    }

    // 执行登录操作
    private void doLogin() {
        // Checks run in order (phone, then password or code depending on mode, then consent), and
        // the first failing check shows a tip and stops.
        if (TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
            UiHelper.showTipDialog(getActivity(), "请输入手机号", emptyView);
            return;
        }

        // 选中是手机密码登录
        if (modeButton.isSelected()) {
            if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                UiHelper.showTipDialog(getActivity(), "请输入密码", emptyView);
                return;
            }
        } else {
            if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                UiHelper.showTipDialog(getActivity(), "请输入验证码", emptyView);
                return;
            }
        }

        // agreeCheck's selected state is the consent flag toggled by its click listener.
        if (!agreeCheck.isSelected()) {
            UiHelper.showTipDialog(getActivity(), "请点击同意", emptyView);
            return;
        }
        // A selected loginButton marks a login in flight and blocks double submits; onFailure and
        // every non-null response clear it.
        if (loginButton.isSelected()) {
            return;
        }
        loginButton.setSelected(true);
        emptyView.show(true);

        Map<String, String> map = new HashMap<>();
        map.put("mobile", phoneInput.getText().toString().trim());
        if (modeButton.isSelected()) {
            // In password mode only the hex digest of the trimmed password, taken from getBytes()
            // with the platform default charset, is put in the request map.
            map.put("password", Sm3Hash.toHexDigest(passwordInput.getText().toString().trim().getBytes()));
        } else {
            map.put("code", codeInput.getText().toString().trim());
        }
        ApiClient.getApiClient().create(ApiInterface.class).login(ApiClient.makeParam(map)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                emptyView.hide();
                loginButton.setSelected(false);
                UiHelper.showTipOrToast(OtherFragment.this.getContext(), "登录失败");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                System.out.println(response);
                // A null body, as Retrofit gives for non-2xx replies, is routed through onFailure
                // wrapped in an HttpException, reusing its spinner and button reset.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Cleared first, so a rejected login allows another attempt.
                loginButton.setSelected(false);
                if (response.body().success()) {
                    // The cast expects the untyped data field to hold a LinkedTreeMap, which is
                    // what Gson produces for a JSON object; any other shape throws
                    // ClassCastException.
                    LinkedTreeMap data = (LinkedTreeMap) response.body().data;
                    MyApplication.getInstance().saveLoginInfo(data);
                    // The event is posted from the dialog's click callback, so the screen closes
                    // only after the user dismisses the success dialog.
                    UiHelper.showTipDialogThen(OtherFragment.this.getContext(), "登录成功", emptyView, (dialog, which) -> {
                        EventModel event = new EventModel();
                        event.code = EventModel.LOGIN_SUCCESS;
                        EventBus.getDefault().post(event);
                    });
                } else {
                    emptyView.hide();
                    UiHelper.showMessageDialog(OtherFragment.this.getContext(), "提示", response.body().message);
                }
            }
        });
    }

    private void startCountdown() {
        // Selecting the button first makes its click listener ignore taps for the whole countdown.
        getCodeButton.setSelected(true);
        countdown = 60;
        // post without delay makes the first number appear at once.
        handler.post(countdownTask);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy, so onEvent receives
        // LOGIN_SUCCESS for the whole fragment lifetime.
        EventBus.getDefault().register(this);
        // A Handler built with no Looper uses the current thread's; onCreate runs on the main
        // thread, so countdownTask may update views.
        handler = new Handler();
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.login_other, null);
        emptyView = view.findViewById(R.id.empty);
        emptyView.hide();
        view.findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });
        // 忘记密码
        view.findViewById(R.id.button3).setOnClickListener(v -> {
            MapNavigator.navigate(getContext(), "resetpass", new HashMap<>());
        });
        // 登录
        loginButton = view.findViewById(R.id.button1);
        loginButton.setOnClickListener(v -> {
            doLogin();
        });

        // 用户协议
        view.findViewById(R.id.desc).setOnClickListener(v -> {
            MapNavigator.openWeb(getContext(), "用户协议", "https://portal.example/h5/protocol.html");
        });
        // 隐私政策
        view.findViewById(R.id.pricy).setOnClickListener(v -> {
            MapNavigator.openWeb(getContext(), "隐私政策", "https://portal.example/h5/privacy.html");
        });
        // 验证码输入框
        codeInput = view.findViewById(R.id.code);
        // 手机密码、手机验证码登录模式切换
        modeButton = view.findViewById(R.id.button);
        // 获取验证码
        getCodeButton = view.findViewById(R.id.codeBtn);
        // 手机号后面的清除按钮
        clearPhoneButton = view.findViewById(R.id.close);
        // Kept hidden until the phone field has text; afterTextChanged below toggles it.
        clearPhoneButton.setVisibility(View.GONE);
        // 密码后面的眼睛按钮
        eyeButton = view.findViewById(R.id.eye);
        // 手机号后面清除按钮点击事件
        clearPhoneButton.setOnClickListener(v -> {

        });

        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 默认为手机密码登录
        modeButton.setSelected(true);
        // 手机密码、手机验证码登录模式切换点击事件
        modeButton.setOnClickListener(v -> {
            // The label names the mode the next tap switches to. Leaving password mode shows the
            // code row, hides the password row and sets the label to offer password login again.
            if (modeButton.isSelected()) {
                modeButton.setText("手机密码登录");
                ((View) codeInput.getParent()).setVisibility(View.VISIBLE);
                ((View) passwordInput.getParent()).setVisibility(View.GONE);
            } else {
                modeButton.setText("手机验证码登录");
                ((View) codeInput.getParent()).setVisibility(View.GONE);
                ((View) passwordInput.getParent()).setVisibility(View.VISIBLE);
            }
            // The flip happens last, so the branch above reads the state from before the tap.
            modeButton.setSelected(!modeButton.isSelected());
        });
        // 密码显示隐藏点击事件
        eyeButton.setOnClickListener(v -> {
            // Selected means the password is currently shown; this branch masks it again.
            if (eyeButton.isSelected()) {
                eyeButton.setImageResource(R.mipmap.icon_eye_close);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                eyeButton.setImageResource(R.mipmap.icon_eye_open);
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            // Moves the cursor back to the end of the text after the transformation method
            // changes.
            passwordInput.setSelection(passwordInput.getText().length());
            eyeButton.setSelected(!eyeButton.isSelected());
        });

        // 用户协议，隐私政策同意
        agreeCheck = view.findViewById(R.id.text);
        agreeCheck.setOnClickListener(v -> {
            if (!agreeCheck.isSelected()) {
                agreeCheck.setSelected(true);
                agreeCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.qmui_icon_checkbox_checked, 0, 0, 0);
            } else {
                agreeCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.qmui_icon_checkbox_normal, 0, 0, 0);
                agreeCheck.setSelected(false);
            }
        });

        phoneInput = view.findViewById(R.id.phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordInput = view.findViewById(R.id.pass);
        // 手机号变化后判断清除按钮显示不显示
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    clearPhoneButton.setVisibility(View.GONE);
                } else {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // 清除输入框输入内容
        clearPhoneButton.setOnClickListener(v -> {
            phoneInput.setText("");
        });
        // 验证
        getCodeButton.setOnClickListener(v -> {
            // Selected while the countdown runs, so taps during that time do nothing.
            if (v.isSelected()) {
                return;
            }
            requestSmsCode();
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清除定时器
        handler.removeCallbacks(countdownTask);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel event) {
        // Any other event code is ignored. LOGIN_SUCCESS closes the login screen, and
        // ThreadMode.MAIN delivers it on the main thread.
        if (event.code == EventModel.LOGIN_SUCCESS) {
            onBackPressed();
        }
    }
}
