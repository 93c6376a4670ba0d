/*
 * Loads one order by id, shows its amount and appointment details, and lets the user pay it.
 * onCreate reads the id and registers with EventBus, onCreateView builds the top bar, empty view
 * and amount text, and onViewCreated then starts loadOrderDetail. A successful load calls
 * showOrder, which fills the amount, adds the info rows and adds the pay button that triggers
 * submitPayment. A successful payment closes the screen and posts ORDER_REFERSH. The empty view is
 * the shared loading indicator: both requests return early while it is loading, and each callback
 * hides it or replaces it.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.cn.zenvalio.ntzy.models.OrderData;
import com.cn.zenvalio.ntzy.models.SimpleItem;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class PayFragment extends BaseFragment {

    /**
     * Read from the "id" argument in onCreate; without arguments it stays null and is sent as is
     * in both requests.
     */
    private String orderId;
    private QMUIEmptyView emptyView;
    private LinearLayout rootView;
    LinearLayout bottomLayout;
    TextView amountView;

    /**
     * Time in milliseconds of the last accepted pay tap, used by the 800 ms debounce in
     * submitPayment.
     */
    private long lastClickTime = 0L;

    private void submitPayment() {
        // Rejected taps do not update lastClickTime: after an accepted tap at 1000, a tap at 1500
        // is dropped (500 < 800), and a tap at 1900 passes (900 ≥ 800).
        if (System.currentTimeMillis() - lastClickTime < 800) {
            System.out.println("太快啦");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // A request still in flight blocks a second one even after the debounce has passed.
        if (emptyView.isLoading()) {
            return;
        }
        // show(true) puts the view into the loading state that isLoading checks above.
        emptyView.show(true);

        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        Map<String, String> map = new HashMap<>();
        map.put("orderId", orderId);
        Call<Repo> call = apiService.pay(ApiClient.makeParam(map));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                // Retrofit leaves the body null for non-2xx responses, so these go through
                // onFailure, which hides the loading view and shows the network dialog.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().success()) {
                    UiHelper.showTipOrToast(getContext(), "支付成功");
                    // The loading view is not hidden here; the screen is popped instead, and the
                    // event tells subscribers to reload their orders.
                    onBackPressed();
                    EventModel event = new EventModel();
                    event.code = EventModel.ORDER_REFERSH;
                    EventBus.getDefault().post(event);
                } else {
                    // The server rejected the payment, so loading ends and the server's message is
                    // shown.
                    emptyView.hide();
                    UiHelper.showMessageDialog(getContext(), "提示", response.body().message);
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                emptyView.hide();
                UiHelper.showMessageDialog(getContext(), "提示", "网络不佳");
            }
        });
    }

    private void loadOrderDetail() {
        // Same loading guard as submitPayment, so retry taps during a load are ignored.
        if (emptyView.isLoading()) {
            return;
        }
        emptyView.show(true);

        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        Map<String, String> map = new HashMap<>();
        map.put("orderId", orderId);
        Call<Repo<OrderData>> call = apiService.orderDetail(ApiClient.makeParam(map));
        call.enqueue(new Callback<Repo<OrderData>>() {
            @Override
            public void onResponse(Call<Repo<OrderData>> call, Response<Repo<OrderData>> response) {
                // Only a non-null successful body is rendered; any exception thrown in showOrder,
                // for example from a missing nested object, falls back to the retry view.
                if (response.body() != null && response.body().success()) {
                    emptyView.hide();
                    try {
                        showOrder(response.body().data);
                    } catch (Exception e) {
                        showLoadError();
                    }
                } else {
                    showLoadError();
                }
            }

            @Override
            public void onFailure(Call<Repo<OrderData>> call, Throwable t) {
                showLoadError();
            }
        });
    }

    /**
     * Replaces loading with an error state whose button calls loadOrderDetail again; show(false,
     * ...) leaves loading off, so that call passes its guard.
     */
    private void showLoadError() {
        emptyView.show(false, "", "获取订单信息失败", "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrderDetail();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderId = getArguments().getString("id");
        }
        // Matched by unregister in onDestroy; EventBus rejects registering a class without a
        // @Subscribe method, which onEvent supplies.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.scroll_view, null);
        QMUITopBarLayout topBarLayout = root.findViewById(R.id.topbar);
        topBarLayout.addLeftBackImageButton().setOnClickListener(view -> popBackStack());
        topBarLayout.setTitle("收银台");
        emptyView = root.findViewById(R.id.empty);
        emptyView.hide();
        rootView = root.findViewById(R.id.rootView);
        bottomLayout = root.findViewById(R.id.bottom);

        // Built in code and added to rootView before the spacer, so it sits above the info section
        // that showOrder appends later.
        amountView = new TextView(getContext());
        amountView.setGravity(Gravity.CENTER);
        rootView.addView(amountView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // 30 dp of padding on every side of the amount.
        int dp30 = QMUIDisplayHelper.dp2px(getContext(), 30);
        amountView.setBackgroundColor(Color.WHITE);
        amountView.setPadding(dp30, dp30, dp30, dp30);
        amountView.setTextSize(14);
        amountView.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_gray_7));

        UiHelper.addSpacer(rootView, 20, Color.WHITE);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Events reach this fragment but are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel event) {

    }

    @Override
    protected void onViewCreated(View root) {
        super.onViewCreated(root);
        // The load starts only after the view exists, because its callbacks use emptyView,
        // amountView and rootView.
        loadOrderDetail();
    }

    private void showOrder(OrderData orderData) {
        String orderFee = orderData.orderInfo.getOrderAmount();
        String format = "%s\n%s";
        // The text is a 7-character label, a newline, then the amount. The spans start at index 7
        // and so cover the newline and the amount: for an amount "25.00" the string is 13 long,
        // and indexes 7 to 13 get the price colour at 2.5× size.
        SpannableString spannableString = new SpannableString(String.format(format, "支付金额（元）", orderFee));
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.price_color)), 7, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(2.5f), 7, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountView.setText(spannableString);

        // Five rows in fixed order; the business row is fixed text and the others come from
        // appointInfo and patient.
        List<SimpleItem> infoList = new ArrayList<>();
        SimpleItem simpleItem = new SimpleItem();
        simpleItem.title = "医院名称";
        simpleItem.text = orderData.getAppointInfo().getHospitalName();
        infoList.add(simpleItem);

        simpleItem = new SimpleItem();
        simpleItem.title = "业务名称";
        simpleItem.text = "挂号费用";
        infoList.add(simpleItem);

        simpleItem = new SimpleItem();
        simpleItem.title = "就诊科室";
        simpleItem.text = orderData.getAppointInfo().getDeptName();
        infoList.add(simpleItem);

        simpleItem = new SimpleItem();
        simpleItem.title = "就诊日期";
        simpleItem.text = orderData.getAppointInfo().dateFormat();
        infoList.add(simpleItem);

        simpleItem = new SimpleItem();
        simpleItem.title = "就诊人员";
        simpleItem.text = orderData.getPatient().getPatientName();
        infoList.add(simpleItem);

        UiHelper.addInfoSection(rootView, infoList, "");
        // The pay button is created only here, so it appears only after order details have
        // rendered.
        UiHelper.addTextCell(bottomLayout, "支付", R.drawable.btn_blue, R.color.white).setOnClickListener(view -> submitPayment());
    }
}
