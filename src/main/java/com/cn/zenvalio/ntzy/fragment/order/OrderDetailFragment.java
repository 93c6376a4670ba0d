/*
 * Shows the detail screen for one order, identified by the "id" argument. It fetches the order
 * over HTTP, then builds the screen from the result: a status header, an optional tip box, info
 * sections and bottom action buttons. Cancelling goes through a confirm dialog, then an MQTT
 * connection from the base fragment, then an HTTP cancel request. The final cancel result arrives
 * later as an EventBus ORDER_CANCEL event, guarded by a 20-second timeout. The empty view's
 * loading state is shared by the load and cancel requests, and each refuses to start while the
 * other is pending.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.fragment.EvaluateFragment;
import com.cn.zenvalio.ntzy.fragment.hos.RegisterFragment;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.cn.zenvalio.ntzy.models.OrderData;
import com.cn.zenvalio.ntzy.models.SimpleItem;
import com.qmuiteam.qmui.span.QMUIAlignMiddleImageSpan;
import com.qmuiteam.qmui.span.QMUIMarginImageSpan;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailFragment extends BaseFragment {
    /**
     * Holds the status header, tip container and spacer first; the refresh handler depends on that
     * order when it clears the rest.
     */
    LinearLayout rootView;
    /**
     * Receives the action buttons; it is cleared and refilled on every refresh.
     */
    LinearLayout bottomLayout;
    TextView statusView;
    /**
     * Stays "" when no arguments are given, but becomes null if the arguments lack an "id" key.
     */
    private String orderId = "";
    /**
     * Works as a busy flag as well as a loading and error display, since isLoading() blocks new
     * requests.
     */
    QMUIEmptyView emptyView;
    /**
     * Created in onCreate on the main thread, so the timeout runnable runs on the UI thread.
     */
    private Handler handler;
    /**
     * Remembers the order type chosen in the confirm dialog, so onMqttSucceeded can send the
     * cancel after the connection comes up.
     */
    private String pendingCancelType;
    /**
     * Set only by the MQTT callbacks and the timeout; the confirm dialog reads it to decide
     * whether to connect first or cancel right away.
     */
    private boolean mqttConnected;
    TextView tipView;

    /**
     * Passes the same order id to the evaluation screen under the "id" key.
     */
    private void openEvaluate() {
        EvaluateFragment fragment = new EvaluateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", orderId);
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    /**
     * Returns at once if a request is already showing the loader, which prevents duplicate loads
     * and loads during a cancel. On success the loader is hidden before binding, and any exception
     * thrown while binding is turned into the retryable error view.
     */
    private void loadOrderDetail() {
        if (emptyView.isLoading()) return;
        emptyView.show(true);
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);

        Call<Repo<OrderData>> call = ApiClient.getApiClient().create(ApiInterface.class).orderDetail(ApiClient.makeParam(params));
        call.enqueue(new Callback<Repo<OrderData>>() {

            @Override
            public void onFailure(Call<Repo<OrderData>> call, Throwable e) {
                // A network failure and an unsuccessful body both lead to the same retry screen.
                showLoadError();
            }

            @Override
            public void onResponse(Call<Repo<OrderData>> call, Response<Repo<OrderData>> response) {
                if (response.body() == null || !response.body().success()) {
                    showLoadError();
                    return;
                }
                emptyView.hide();
                try {
                    bindOrderData(response.body().data);
                } catch (Exception e) {
                    showLoadError();
                }
            }

        });
    }

    /**
     * Shows a "failed to get order info" message with a retry button that simply calls
     * loadOrderDetail again.
     */
    private void showLoadError() {
        String msg = "获取订单信息失败";
        emptyView.show(false, "", msg, "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOrderDetail();
            }
        });
    }

    // Runs when no cancel result has arrived in time
    private final Runnable timeoutTask = () -> {
        // Reached only if neither startTimeout was cancelled nor an ORDER_CANCEL event arrived
        // within the delay. It clears the loader, reports a submit failure and drops the MQTT
        // connection, so the next cancel attempt reconnects first.
        emptyView.hide();
        UiHelper.showTipOrToast(getContext(), "提交失败");
        mqttConnected = false;
        disconnectMqtt();
    };

    private void startTimeout() {
        // Removing any earlier posting first keeps at most one timeout pending, so a repeated
        // success cannot stack timers.
        handler.removeCallbacks(timeoutTask);
        // 20 * 1000 = 20000 ms, which is 20 seconds.
        handler.postDelayed(timeoutTask, 20 * 1000);
    }


    @Override
    protected void onMqttFailed() {
        super.onMqttFailed();
        // Leaves pendingCancelType set but sends nothing; the user must confirm again.
        mqttConnected = false;
        UiHelper.showTipOrToast(getActivity(), "EMQ连接失败，请稍后再试");
    }

    @Override
    protected void onMqttSucceeded() {
        super.onMqttSucceeded();
        mqttConnected = true;
        // Continues the cancel that the confirm dialog started before the connection existed.
        cancelOrder(pendingCancelType);
    }

    @Override
    protected void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();
        if (params != null) {
            // Bundle.getString returns null for a missing key, which would then be sent as the
            // orderId parameter.
            this.orderId = params.getString("id");
        }
        // Registered for the whole fragment lifetime, not just while visible, so events still
        // arrive when another fragment is on top.
        EventBus.getDefault().register(this);
        handler = new Handler();
    }

    @Override
    protected View onCreateView() {
        // The refresh handler's index arithmetic assumes the inflated rootView starts with no
        // children.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.scroll_view, null);
        QMUITopBarLayout topBar = root.findViewById(R.id.topbar);
        topBar.addLeftBackImageButton().setOnClickListener(view -> popBackStack());
        topBar.setTitle("详情");
        emptyView = root.findViewById(R.id.empty);
        emptyView.hide();
        rootView = root.findViewById(R.id.rootView);
        statusView = new TextView(getContext());
        statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp20 = QMUIDisplayHelper.dp2px(getContext(), 20);
        // dp20 is 20 dp converted to pixels for this screen's density; the same value pads the
        // header and the tip box.
        layoutParams.setMargins(0, dp20, 0, 0);
        // The status header is child 0 of rootView.
        rootView.addView(statusView, layoutParams);

        {
            tipView = new TextView(getContext());
            tipView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tipView.setTextSize(14);
            tipView.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_50_pure_black));
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout container = new LinearLayout(getContext());
            container.setBackgroundColor(Color.WHITE);
            container.setLayoutParams(containerParams);
            container.setPadding(dp20, dp20, dp20, dp20);
            container.addView(tipView);
            tipView.setBackgroundResource(R.drawable.tip_group);
            tipView.setLineSpacing(1.0f, 1.2f);
            tipView.setPadding(dp20 / 2, dp20 / 2, dp20 / 2, dp20 / 2);
            // Hidden until a successful appointment is bound; the refresh handler hides it again
            // before reloading.
            container.setVisibility(View.GONE);
            // The tip container is child 1; the spacer added below is child 2.
            rootView.addView(container);
        }

        statusView.setBackgroundColor(Color.WHITE);
        statusView.setCompoundDrawablePadding(dp20 / 3);
        statusView.setPadding(dp20, dp20, dp20, dp20);
        statusView.setTextSize(22);
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_black));
        UiHelper.addSpacer(rootView, 20, -1);
        bottomLayout = root.findViewById(R.id.bottom);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a pending timeout from touching views and context after the fragment is gone.
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel e) {
        if (e.code == EventModel.ORDER_CANCEL) {
            // Any cancel result, even one that is not understood, ends the wait and hides the
            // loader.
            handler.removeCallbacks(timeoutTask);
            emptyView.hide();
            try {
                // The payload is a JSON string under "data". Code "0" means failure with a message
                // to show, and "1" means success. Other codes, or JSON that cannot be parsed,
                // leave the screen unchanged apart from the hidden loader.
                JSONObject jsonObject = new JSONObject(e.bundle.getString("data"));
                if ("0".equals(jsonObject.optString("code"))) {
                    showMessage(jsonObject.optString("msg"));
                } else if ("1".equals(jsonObject.optString("code"))) {
                    EventModel reloadEvent = new EventModel();
                    reloadEvent.code = EventModel.ORDER_REFERSH;
                    // This fragment is still registered, so it also receives this refresh before
                    // it leaves, along with any other registered order screens.
                    EventBus.getDefault().post(reloadEvent);
                    UiHelper.showTipOrToast(getContext(), "取消成功");
                    // Goes through the base class back handling to leave the now-cancelled order.
                    onBackPressed();
                }
            } catch (Exception ignored) {
            }
        } else if (e.code == EventModel.ORDER_REFERSH) {
            // Keep the status, tip and spacer views, hiding the tip until the reload shows it again;
            // drop everything added after them
            for (int i = rootView.getChildCount() - 1; i >= 3; i--) {
                // Counts down from the end so each removal does not shift the indices still to be
                // visited.
                rootView.removeViewAt(i);
            }
            ((View) tipView.getParent()).setVisibility(View.GONE);
            bottomLayout.removeAllViews();
            // The rebuilt screen is appended after the three kept views.
            loadOrderDetail();
        }
    }

    @Override
    protected void onViewCreated(View root) {
        super.onViewCreated(root);
        // The first load starts only once the view exists, because both the loader and the binding
        // need emptyView and rootView.
        loadOrderDetail();
    }

    private void showMessage(String msg) {
        UiHelper.showTipOrToast(getContext(), msg);
    }

    /**
     * The dialog's "取消" button only dismisses it; "确定" records the type and either connects to
     * MQTT first or cancels at once.
     */
    private void showCancelConfirm(String type) {
        new QMUIDialog.MessageDialogBuilder(getContext())
                .setTitle("提示").setMessage("确定取消吗？")
                .addAction(0, "取消", QMUIDialogAction.ACTION_PROP_POSITIVE,
                        new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        }).addAction(0, "确定", QMUIDialogAction.ACTION_PROP_NEGATIVE,
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Must be set before connectMqtt, because the success callback reads it.
                        pendingCancelType = type;
                        if (!mqttConnected) {
                            connectMqtt();
                        } else {
                            cancelOrder(type);
                        }
                    }
                }).create().show();
    }

    /**
     * Branches on order type and status to set the header, then appends sections to rootView and
     * buttons to bottomLayout. It runs on a cleared layout after each load, so it never removes
     * anything itself. For example, an appointment (type "0") with status "2" gets the "预约成功"
     * header, the visible tip, a patient-card barcode and a cancel button.
     */
    private void bindOrderData(OrderData orderData) {
        if ("0".equals(orderData.orderInfo.getOrderType())) {
            //0预约 1挂号
            if ("3".equals(orderData.orderInfo.getOrderStatus())) {
                //3已取消 1未支付
                statusView.setText("已取消");
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_state_blue, 0, 0);
            } else if ("1".equals(orderData.orderInfo.getOrderStatus())) {
                statusView.setText("已确认，待支付");
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_state_green, 0, 0);
            } else {
                // Every appointment status other than "3" and "1" falls here, including "2", which
                // is the one that offers cancellation below.
                statusView.setText("预约成功");
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_state_green, 0, 0);
                ((View) tipView.getParent()).setVisibility(View.VISIBLE);
                // Span ranges for this text: 0–2 covers the two leading spaces, which the icon
                // replaces. 2–6 covers the four-character heading. 6–20 covers the
                // thirteen-character parenthesised note plus the newline at index 19. The rule
                // lines keep the default color.
                SpannableString text = new SpannableString("  预约须知(预约即代表同意以下规则)\n" +
                        "1.医事服务费由医院设定本平台不收取任何额外费用\n" +
                        "2.停诊将短信通知，请保持手机畅通");
                Drawable drawable = getResources().getDrawable(R.mipmap.icon_warning);
                // ImageSpan needs explicit bounds; here it uses the drawable's own size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                QMUIAlignMiddleImageSpan iconSpan = new QMUIMarginImageSpan(drawable, -100, 0, 0, 0);
                iconSpan.setAvoidSuperChangeFontMetrics(true);
                text.setSpan(iconSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.google_yellow)), 2, 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                                R.color.qmui_config_color_25_pure_black)), 6, 20,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tipView.setText(text);
                // The barcode reads the card number from tPatientInfo, while the patient section
                // below uses getPatient().
                UiHelper.addBarcodeItem(rootView, orderData.tPatientInfo.getPatientCardNo());
            }
        } else {
            if ("1".equals(orderData.orderInfo.getOrderStatus())) {
                statusView.setText("已确认，待支付");
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_state_green, 0, 0);
            } else {
                statusView.setText("已完成");
                statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.mipmap.icon_state_blue, 0, 0);
            }
        }

        {
            List<SimpleItem> list = new ArrayList<>();
            SimpleItem nameItem = new SimpleItem();
            nameItem.title = "患者姓名";
            nameItem.text = orderData.getPatient().getPatientName();
            list.add(nameItem);
            SimpleItem idNoItem = new SimpleItem();
            idNoItem.title = "身份证号";
            idNoItem.text = orderData.getPatient().getPatientIdNo();
            list.add(idNoItem);
            SimpleItem phoneItem = new SimpleItem();
            phoneItem.title = "手机号码";
            phoneItem.text = orderData.getPatient().getPatientPhone();
            list.add(phoneItem);
            UiHelper.addInfoSection(rootView, list, "患者信息");
        }
        UiHelper.addSpacer(rootView, 20, -1);
        {
            List<SimpleItem> list = new ArrayList<>();
            SimpleItem numberItem = new SimpleItem();
            numberItem.title = "门诊号码";
            numberItem.text = orderData.getAppointInfo().getSourceNumberId();
            list.add(numberItem);
            SimpleItem timeItem = new SimpleItem();
            timeItem.title = "就诊时段";
            timeItem.text = orderData.getAppointInfo().dateFormat();
            list.add(timeItem);
            SimpleItem hospitalItem = new SimpleItem();
            hospitalItem.title = "医院名称";
            hospitalItem.text = orderData.getAppointInfo().getHospitalName();
            list.add(hospitalItem);
            SimpleItem deptItem = new SimpleItem();
            deptItem.title = "就诊科室";
            deptItem.text = orderData.getAppointInfo().getDeptName();
            list.add(deptItem);
            SimpleItem doctorItem = new SimpleItem();
            doctorItem.title = "医生姓名";
            doctorItem.text = orderData.getAppointInfo().getDoctorName();
            list.add(doctorItem);
            UiHelper.addInfoSection(rootView, list, "就诊信息");
        }
        UiHelper.addSpacer(rootView, 20, -1);
        {
            List<SimpleItem> list = new ArrayList<>();
            SimpleItem amountItem = new SimpleItem();
            amountItem.title = "交易金额";
            // The amount is shown as a yuan sign followed by the raw string from the order, with
            // no formatting.
            amountItem.text = "¥" + orderData.orderInfo.getOrderAmount();
            amountItem.color = R.color.price_color;
            amountItem.size = 24;
            list.add(amountItem);
            // Only registration orders get the payment section with hospital name and order
            // number.
            if ("1".equals(orderData.orderInfo.getOrderType())) {
                SimpleItem hospitalItem = new SimpleItem();
                hospitalItem.title = "医院名称";
                hospitalItem.text = orderData.orderInfo.getHospitalName();
                list.add(hospitalItem);
                SimpleItem orderNoItem = new SimpleItem();
                orderNoItem.title = "医院单号";
                orderNoItem.text = orderData.orderInfo.getHospitalOrderNo();
                list.add(orderNoItem);
                UiHelper.addInfoSection(rootView, list, "缴费信息");
            }
        }

        // Registration orders that are unpaid (status "1") get a pay button. Appointments with
        // status "2" get a cancel button. Both kinds always get evaluate and follow-up buttons.
        if ("1".equals(orderData.orderInfo.getOrderType())) {
            if ("1".equals(orderData.orderInfo.getOrderStatus())) {
                UiHelper.addTextCell(bottomLayout, "去支付", R.drawable.btn_green,
                        R.color.white).setOnClickListener((v) -> {
                    Bundle arguments = new Bundle();
                    arguments.putString("id", orderId);
                    PayFragment f = new PayFragment();
                    f.setArguments(arguments);
                    startFragment(f);
                });
            }
            UiHelper.addTextCell(bottomLayout, "评价", R.drawable.btn_blue,
                    R.color.white).setOnClickListener((view) -> {
                openEvaluate();
            });
        } else {
            if ("2".equals(orderData.orderInfo.getOrderStatus())) {
                UiHelper.addTextCell(bottomLayout, "取消预约", R.drawable.btn_green,
                        R.color.white).setOnClickListener((v) -> {
                    // Passes the order type so cancelOrder can pick the appointment or
                    // registration cancel endpoint.
                    showCancelConfirm(orderData.orderInfo.getOrderType());
                });
            }
            UiHelper.addTextCell(bottomLayout, "评价", R.drawable.btn_blue,
                    R.color.white).setOnClickListener((view) -> {
                openEvaluate();
            });
        }

        UiHelper.addTextCell(bottomLayout, "复诊", R.drawable.btn_blue,
                R.color.white).setOnClickListener((view) -> {
            // The follow-up visit books again with the same doctor.
            openRevisit(orderData.getAppointInfo().getDoctorId());
        });
    }

    private void openRevisit(String doctorId) {
        Bundle data = new Bundle();
        data.putString("id", doctorId);
        // Starts the registration screen on today's date for that doctor.
        data.putString("date", DateUtil.today());
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(data);
        startFragment(fragment);
    }


    /**
     * Uses the same loading guard as loadOrderDetail. Type "0" calls the appointment cancel
     * endpoint and any other value calls the registration one. A successful HTTP reply only means
     * the request was accepted: the loader stays up and the real result arrives through onEvent or
     * the timeout.
     */
    private void cancelOrder(String type) {
        if (emptyView.isLoading()) return;
        emptyView.show(true);
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        Call<Repo> call;
        if ("0".equals(type)) {
            call = ApiClient.getApiClient().create(ApiInterface.class).appointmentCancel(ApiClient.makeParam(params));
        } else {
            call = ApiClient.getApiClient().create(ApiInterface.class).registeredCancel(ApiClient.makeParam(params));
        }
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable e) {
                emptyView.hide();
                // Shows a "poor network" toast.
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                try {
                    // A null body throws here and is reported through the catch as a poor network.
                    if (response.body().success()) {
                        startTimeout();
                    } else {
                        emptyView.hide();
                        // The server's rejection message is shown in a dialog, and the order stays
                        // as it was.
                        UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                    }
                } catch (Exception e) {
                    emptyView.hide();
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                }
            }
        });
    }


}
