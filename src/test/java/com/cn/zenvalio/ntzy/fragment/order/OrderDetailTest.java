/*
 * Drives OrderDetailFragment against canned JSON order answers and checks what each kind of order
 * shows. Each test builds an order body with order(type, status) and opens the screen through
 * openOrder, which also checks that the load request sent orderId "o7". The tests then read the
 * status text, its top icon, the sections and the bottom buttons. Buttons are found by their text
 * in bottomLayout and pressed through tap. The cancel test binds a real MqttService and publishes
 * the result from a second MQTT client.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.fragment.EvaluateFragment;
import com.cn.zenvalio.ntzy.fragment.hos.RegisterFragment;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.king.zxing.util.CodeUtils;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class OrderDetailTest extends AppTest {
    /**
     * A key and its object with no outer braces, so order() can splice it in. The ID number and
     * phone here are what the booked test expects masked: the ID keeps its first and last four
     * characters, and the phone keeps its first three and last four.
     */
    private static final String PATIENT = "\"tPatientInfo\":{\"patientCardNo\":\"0012345678\",\"patientName\":\"张三\","
            + "\"patientIdNo\":\"110101199003074514\",\"patientPhone\":\"13812345678\"}";
    /**
     * doctorId "d9" is what the revisit test expects as the RegisterFragment id. seeDate carries a
     * time part, yet the screen is expected to show "2024-05-06 08:00-09:00", so only its date
     * part is joined with seeTime.
     */
    private static final String VISIT = "{\"doctorId\":\"d9\",\"hospitalName\":\"市中医院\",\"deptName\":\"内科\","
            + "\"seeDate\":\"2024-05-06 00:00:00\",\"seeTime\":\"08:00-09:00\",\"doctorName\":\"李医生\",\"sourceDate\":\"2024-05-06\",\"sourceNumberId\":\"A12\"}";

    /**
     * Type "0" puts VISIT under appointmentInfo, and any other type puts it under registerInfo. As
     * these tests expect, status "1" reads "已确认，待支付", status "2" reads "预约成功" for an appointment
     * and "已完成" for a registration, and status "3" reads "已取消".
     */
    private static String order(String type, String status) {
        return "{\"orderInfo\":{\"hospitalName\":\"市中医院\",\"orderAmount\":\"12.00\",\"orderType\":\"" + type
                + "\",\"orderStatus\":\"" + status + "\",\"hospitalOrderNo\":\"H001\"}," + PATIENT + ","
                + ("0".equals(type) ? "\"appointmentInfo\":" : "\"registerInfo\":") + VISIT + "}";
    }

    /**
     * The id argument and the answer are set before open, because the fragment loads as soon as it
     * opens. The first recorded request is that load, and its JSON body must carry the id.
     */
    private OrderDetailFragment openOrder(String json) throws Exception {
        OrderDetailFragment f = new OrderDetailFragment();
        Bundle b = new Bundle();
        b.putString("id", "o7");
        f.setArguments(b);
        answer(json);
        open(f);
        assertEquals("o7", new JSONObject(request().getBody().readUtf8()).getString("orderId"));
        return f;
    }

    /**
     * Index 1 of the relative compound drawables is the top one. The Robolectric shadow reports
     * the resource id the drawable was created from.
     */
    private int topIcon(OrderDetailFragment f) {
        return shadowOf(f.statusView.getCompoundDrawablesRelative()[1]).getCreatedFromResId();
    }

    /**
     * The click's work is posted, so idle runs the main looper before the caller inspects the
     * result.
     */
    private void tap(OrderDetailFragment f, String button) {
        withText(f.bottomLayout, button).performClick();
        idle();
    }

    /** A booked appointment: status, notice, masked patient, visit, card barcode, its buttons. */
    @Test
    public void bookedAppointmentShowsDetailAndBarcode() throws Exception {
        OrderDetailFragment f = openOrder(order("0", "2"));
        List<String> shown = texts(f.getView());
        assertEquals("预约成功", f.statusView.getText().toString());
        assertEquals(R.mipmap.icon_state_green, topIcon(f));
        assertTrue(f.tipView.getText().toString().contains("预约须知"));
        assertTrue(shown.containsAll(List.of("患者信息", "1101********4514", "138****5678",
                "就诊信息", "A12", "2024-05-06 08:00-09:00", "市中医院", "内科", "李医生")));
        // An appointment has no payment section, unlike the unpaid registration below.
        assertFalse(shown.contains("缴费信息"));
        ImageView code = f.getView().findViewById(R.id.code1);
        // The barcode image must decode back to patientCardNo from PATIENT.
        assertEquals("0012345678", CodeUtils.parseCode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        assertEquals(List.of("取消预约", "评价", "复诊"), texts(f.bottomLayout));
    }

    /** A registration awaiting payment: its payment section; "去支付" opens PayFragment for the order, and after
     * paying, the order screen, reloaded once by 10005, shows each section and button once. */
    @Test
    public void unpaidRegistrationOpensPay() throws Exception {
        // Type "1" with status "1" is a registration awaiting payment. It gains the payment
        // section with the amount and hospitalOrderNo, and "去支付" replaces "取消预约".
        OrderDetailFragment f = openOrder(order("1", "1"));
        assertEquals("已确认，待支付", f.statusView.getText().toString());
        assertTrue(texts(f.getView()).containsAll(List.of("缴费信息", "¥12.00", "H001")));
        assertEquals(List.of("去支付", "评价", "复诊"), texts(f.bottomLayout));
        // PayFragment loads the order detail when it opens, so that answer is queued before the
        // tap. The request() below takes that load.
        answer(order("1", "1"));
        tap(f, "去支付");
        request();
        PayFragment pay = (PayFragment) current();
        assertEquals("o7", pay.getArguments().getString("id"));
        // The "null" answer goes to the pay call and the next one to the reload. Both reloaded
        // orders have status "2", which turns the screen to "已完成".
        answer("null");
        answer(order("1", "2"));
        answer(order("1", "2"));
        withText(pay.bottomLayout, "支付").performClick();
        request();
        request();
        // Once PayFragment closes, the order screen is on top again.
        assertEquals(f, current());
        List<String> shown = texts(f.getView());
        assertEquals("已完成", f.statusView.getText().toString());
        // Counting the headings catches a reload that adds sections without first removing the old
        // ones.
        assertEquals(1, shown.stream().filter("患者信息"::equals).count());
        assertEquals(1, shown.stream().filter("缴费信息"::equals).count());
        assertEquals(List.of("评价", "复诊"), texts(f.bottomLayout));
    }

    /** A cancelled appointment: its status and icon, no notice, no barcode, nothing to cancel. */
    @Test
    public void cancelledAppointmentShowsItsStatus() throws Exception {
        OrderDetailFragment f = openOrder(order("0", "3"));
        assertEquals("已取消", f.statusView.getText().toString());
        assertEquals(R.mipmap.icon_state_blue, topIcon(f));
        // The whole notice container is hidden, not just its text.
        assertEquals(View.GONE, ((View) f.tipView.getParent()).getVisibility());
        // The barcode view is not in the hierarchy at all, rather than just hidden.
        assertEquals(null, f.getView().findViewById(R.id.code1));
        assertEquals(List.of("评价", "复诊"), texts(f.bottomLayout));
    }

    /** "评价" opens EvaluateFragment for the order; "复诊" opens RegisterFragment for the doctor and today. */
    @Test
    public void evaluateAndRevisitOpenTheirScreens() throws Exception {
        OrderDetailFragment f = openOrder(order("1", "2"));
        tap(f, "评价");
        assertEquals("o7", ((EvaluateFragment) current()).getArguments().getString("id"));
        // Coming back from EvaluateFragment must not reload the order: the request count stays at
        // the single first load.
        activity.onBackPressed();
        idle();
        assertEquals(1, server.getRequestCount());
        tap(f, "复诊");
        RegisterFragment register = (RegisterFragment) current();
        assertEquals("d9", register.getArguments().getString("id"));
        // The revisit date is today's date, not the order's sourceDate.
        assertEquals(DateUtil.today(), register.getArguments().getString("date"));
    }

    /** A failed load (an HTTP error, then a refusal) shows the error with a retry that loads again. */
    @Test
    public void failedLoadOffersRetry() throws Exception {
        // The first load gets an HTTP error and the first retry gets a refusal. Both must show the
        // same failure text. Only the third answer succeeds.
        error();
        refuse("x");
        OrderDetailFragment f = new OrderDetailFragment();
        open(f);
        request();
        assertTrue(texts(f.getView()).contains("获取订单信息失败"));
        withText(f.getView(), "重新获取").performClick();
        request();
        assertTrue(texts(f.getView()).contains("获取订单信息失败"));
        answer(order("1", "2"));
        withText(f.getView(), "重新获取").performClick();
        request();
        assertEquals("已完成", f.statusView.getText().toString());
    }

    /** "取消预约" asks, connects MQTT, sends appointment/cancel, and the pushed result closes the screen. */
    @Test
    public void cancelWaitsForMqttResult() throws Exception {
        // The topic "order_u7" and the pushing client's id below both use this user id.
        login("u7", "1");
        // The service's binder is registered with Robolectric's bindService. This lets the app's
        // MQTT client bind to a running MqttService.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), MqttService.class)));
        OrderDetailFragment f = openOrder(order("0", "2"));
        tap(f, "取消预约");
        assertTrue(dialogTexts().contains("确定取消吗？"));
        // Answers the appointment/cancel request that the confirm button triggers.
        answer("null");
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        // The cancel request follows the MQTT connect, so the test polls until it reaches two
        // requests: the load plus the cancel.
        waitUntil(() -> server.getRequestCount() == 2);
        assertTrue(request().getPath().endsWith("appointment/cancel"));
        // A separate client on the broker named by the mqtt.url property plays the server. It
        // publishes the result at QoS 1 without retain.
        MqttClient push = new MqttClient(System.getProperty("mqtt.url"), "server-u7", new MemoryPersistence());
        push.connect();
        push.publish("order_u7", "{\"type\":\"appointment_cancle\",\"code\":\"1\"}".getBytes(), 1, false);
        push.disconnect();
        waitUntil(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // A code "1" result toasts "取消成功" and removes the fragment.
        assertFalse(f.isAdded());
    }
}
