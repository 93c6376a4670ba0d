/*
 * Tests PayFragment, the cashier for one order. openPay sets the id "o7", queues a registration
 * detail with amount "12.00", opens the fragment and checks that the load sent that orderId. The
 * success test subscribes the test object to the default EventBus to record the codes PayFragment
 * posts. The other two tests drive refusals and HTTP errors through the AppTest helpers.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.models.EventModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

public class PayTest extends AppTest {
    /**
     * Filled by onEvent only while the test is registered on the bus.
     */
    private final List<Integer> events = new ArrayList<>();

    /**
     * With EventBus's default POSTING mode, the event arrives on the thread that posts it.
     */
    @Subscribe
    public void onEvent(EventModel e) {
        events.add(e.code);
    }

    /** Opens the cashier for order "o7" and answers its detail. */
    private PayFragment openPay() throws Exception {
        PayFragment f = new PayFragment();
        Bundle b = new Bundle();
        b.putString("id", "o7");
        f.setArguments(b);
        answer("{\"orderInfo\":{\"orderAmount\":\"12.00\",\"orderType\":\"1\",\"orderStatus\":\"1\"},"
                + "\"tPatientInfo\":{\"patientName\":\"张三\"},\"registerInfo\":{\"hospitalName\":\"市中医院\","
                + "\"deptName\":\"内科\",\"seeDate\":\"2024-05-06\",\"seeTime\":\"08:00-09:00\"}}");
        open(f);
        assertEquals("o7", new JSONObject(request().getBody().readUtf8()).getString("orderId"));
        return f;
    }

    /** Shows amount and summary; "支付" sends registered/pay, then "支付成功", back, and event 10005. */
    @Test
    public void paySucceedsAndGoesBack() throws Exception {
        PayFragment f = openPay();
        // The label and the amount share one text, separated by a newline.
        assertEquals("支付金额（元）\n12.00", f.amountView.getText().toString());
        assertTrue(texts(f.getView()).containsAll(List.of("市中医院", "挂号费用", "内科", "2024-05-06 08:00-09:00", "张三")));
        // The test registers just around the pay click and unregisters right after the request, so
        // it does not stay on the shared default bus.
        EventBus.getDefault().register(this);
        answer("null");
        withText(f.bottomLayout, "支付").performClick();
        RecordedRequest pay = request();
        EventBus.getDefault().unregister(this);
        assertTrue(pay.getPath().endsWith("registered/pay"));
        assertEquals("o7", new JSONObject(pay.getBody().readUtf8()).getString("orderId"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // The event the order screen uses to reload.
        assertTrue(events.contains(EventModel.ORDER_REFERSH));
        assertFalse(f.isAdded());
    }

    /** A refusal shows the server's message and leaves the cashier open. */
    @Test
    public void refusalShowsServerMessage() throws Exception {
        PayFragment f = openPay();
        // The refusal is queued after open, so the detail load has already succeeded and only the
        // pay call is refused.
        refuse("订单已过期");
        withText(f.bottomLayout, "支付").performClick();
        request();
        assertTrue(dialogTexts().contains("订单已过期"));
        assertTrue(f.isAdded());
    }

    /** HTTP errors: the detail offers its retry; paying tips "网络不佳" and leaves the cashier open. */
    @Test
    public void httpErrorsOfferRetryOrTip() throws Exception {
        // Queued before open, so the detail load fails and shows the retry. The retry then takes
        // the answer that openPay queues.
        error();
        PayFragment f = openPay();
        assertTrue(texts(f.getView()).contains("获取订单信息失败"));
        withText(f.getView(), "重新获取").performClick();
        request();
        assertEquals("支付金额（元）\n12.00", f.amountView.getText().toString());
        // This error goes to the pay call. The cashier stays open and shows a network tip in a
        // dialog.
        error();
        withText(f.bottomLayout, "支付").performClick();
        request();
        assertTrue(dialogTexts().contains("网络不佳"));
        assertTrue(f.isAdded());
    }
}
