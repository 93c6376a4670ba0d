/*
 * Drives RegisterFragment for doctor d6 with replies looked up by request path. Bookings get their
 * result over MQTT from the broker named by the mqtt.url system property. showDoctor seeds default
 * replies with putIfAbsent, so any answers.put a test makes earlier wins, and openDoctor then
 * waits for the slot row. pickPatient chains the whole booking setup: login, binding Paho's
 * MqttService, patient and submit replies, opening the doctor, tapping the slot and choosing the
 * patient, keeping that dialog in picker. Picking a slot today submits to registered/submitOrder,
 * a later day to appointment/submitOrder, and the message published on order_userId decides the
 * outcome.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.fragment.LoginFragment;
import com.cn.zenvalio.ntzy.fragment.WebFragment;
import com.cn.zenvalio.ntzy.fragment.order.OrderDetailFragment;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.layout.QMUIButton;
import com.qmuiteam.qmui.widget.QMUIEmptyView;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;


/** Doctor detail (RegisterFragment) and booking a slot, the result arriving over MQTT. */
public class RegisterTest extends AppTest {
    /** Three lines: cut at the third line's start less 9, then "...". */
    private String skill = "擅长冠心病介入治疗\n高血压\n心律失常与心力衰竭";
    /**
     * The fragment last opened by showDoctor. Reopening replaces it, so later checks read the new
     * one.
     */
    private RegisterFragment fragment;
    /**
     * Patient dialog from pickPatient, kept so later taps can choose the patient again after other
     * dialogs have appeared.
     */
    private View picker;

    @Before
    public void backend() {
        answerByPath();
    }

    /**
     * Today plus the given number of days, in DateUtil.DATE_FORMAT, the same form the request
     * bodies are checked against; day(0) is today.
     */
    private static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return DateUtil.DATE_FORMAT.format(c.getTime());
    }

    /**
     * One slot, s1, from 08:00 to 09:00 with 3 left and a fee of 12 on the given date. Tests swap
     * "3" for another count to tell a fresh reply from the first one.
     */
    private static String slots(String date) {
        return "[{\"data\":[{\"sourceNumber\":[{\"id\":\"s1\",\"sourceTime\":\"08:00-09:00\",\"surplusTotal\":\"3\","
                + "\"refFee\":\"12\",\"sourceDate\":\"" + date + "\"}]}]}]";
    }

    /** Opens the doctor d6 from the date, with five bookable days and one slot on the chosen one. */
    private void openDoctor(String date) throws Exception {
        showDoctor(date);
        waitUntil(() -> texts(fragment.getView()).contains("余号：3"));
    }

    /** Opens the doctor without waiting; a path already answered keeps its answer. */
    private void showDoctor(String date) {
        // The doctor reply carries hospitalId h1 and deptId p1, and skill is spliced into
        // doctorSkill as it stands.
        answers.putIfAbsent("doctorInfo/queryDetail", "{\"doctorName\":\"王医生\",\"doctorTitle\":\"主任医师\",\"hospitalLevel\":\"三甲\","
                + "\"hospitalName\":\"市一院\",\"doctorSkill\":\"" + skill + "\",\"hospitalId\":\"h1\",\"deptId\":\"p1\"}");
        String dates = "";
        // Builds five bookable dates, today through day(4), each starting with a comma;
        // substring(1) drops the first comma. The grid then holds five cells and the request ends
        // at day(4).
        for (int i = 0; i < 5; i++) dates += ",{\"date\":\"" + day(i) + "\",\"weekDay\":\"周" + i + "\",\"status\":true}";
        answers.putIfAbsent("SourceNumber/simpleInfo", "[" + dates.substring(1) + "]");
        // Slots default to the opened date, so the date shown in the picker matches the argument.
        answers.putIfAbsent("SourceNumber/detail", slots(date));
        Bundle args = new Bundle();
        args.putString("date", date);
        args.putString("id", "d6");
        fragment = new RegisterFragment();
        fragment.setArguments(args);
        open(fragment);
    }

    /**
     * Taps the holder at a position in the list with the given id, then lets the main looper run.
     * Tests book through position 1 of can_content_view.
     */
    private void tapRow(int listId, int position) {
        RecyclerView list = fragment.getView().findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Climbs from the view showing the text to the nearest ancestor with a click listener, since
     * the label itself may not be clickable.
     */
    private static void tap(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Clicks the dialog's action button (its label is one of the hidden strings). */
    private static void act(View v) {
        // Clicks every QMUIButton under v, depth first.
        if (v instanceof QMUIButton) v.performClick();
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) act(((ViewGroup) v).getChildAt(i));
    }

    /** Runs the tap, then waits for the toast "网络不佳". */
    private static void poorNetwork(Runnable tap) throws Exception {
        // Clearing toasts first keeps an earlier 网络不佳 from satisfying the wait.
        ShadowToast.reset();
        tap.run();
        waitUntil(() -> "网络不佳".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Plays the system's part for Paho's MqttService: MqttAndroidClient starts and binds it with an
     * intent naming the class; the service is created and every bind gets its binder.
     */
    private static void bindMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().startCommand(0, 0).get();
        Intent intent = new Intent().setClassName(app, MqttService.class.getName());
        // Registered on the application's shadow, so a bindService call naming MqttService
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), service.onBind(intent));
    }

    /** Publishes the server's answer on order_userId to the broker the app uses. */
    private static void publish(String userId, String json) throws Exception {
        // Each publish uses a fresh client id built from nanoTime and null persistence. QoS is 1
        // and the message is not retained, so only a subscriber already connected receives it.
        MqttClient client = new MqttClient(System.getProperty("mqtt.url"), "t6-test-" + System.nanoTime(), null);
        client.connect();
        client.publish("order_" + userId, json.getBytes("UTF-8"), 1, false);
        client.disconnect();
        client.close();
    }

    /** Logged in: opens the doctor, taps the slot (MQTT, then the picker), picks; returns the clock then. */
    private long pickPatient(String userId, String authentication, String date) throws Exception {
        login(userId, authentication);
        bindMqttService();
        answers.put("patientInfo/queryList", "[{\"id\":\"pt1\",\"patientName\":\"李四\"}]");
        // putIfAbsent keeps any ERROR replies a test set for the submit endpoints before calling.
        answers.putIfAbsent("registered/submitOrder", "null");
        answers.putIfAbsent("appointment/submitOrder", "null");
        openDoctor(date);
        tapRow(R.id.can_content_view, 1);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && withText(dialogView(), "李四") != null);
        picker = dialogView();
        assertTrue(texts(picker).containsAll(List.of(date + " 08:00-09:00", "¥ 12")));
        // The clock is read just before the pick, so the timeout test can measure the 20 s from
        // this moment.
        long now = SystemClock.uptimeMillis();
        tap(picker, "李四");
        return now;
    }

    @Test
    public void headerFiveDaysAndSlotsOfChosenDate() throws Exception {
        openDoctor(day(0));
        TextView title = fragment.getView().findViewById(R.id.title);
        assertEquals("王医生  主任医师", title.getText().toString());
        Spanned spans = (Spanned) title.getText();
        // 王医生 (3 characters) is enlarged: the RelativeSizeSpan ends at 3, and the grey span runs
        // from 3 to the end, over the two spaces and the title.
        assertEquals(3, spans.getSpanEnd(spans.getSpans(0, title.length(), RelativeSizeSpan.class)[0]));
        ForegroundColorSpan grey = spans.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(List.of(3, title.length()), List.of(spans.getSpanStart(grey), spans.getSpanEnd(grey)));
        // The third skill line starts at index 14; 14 less 9 keeps 5 characters, which gives 擅长冠心病
        // followed by "...".
        assertTrue(texts(fragment.getView()).containsAll(List.of("三甲", "市一院", "擅长冠心病...", "08:00-09:00", "余号：3", "¥ 12")));
        assertEquals(5, ((RecyclerView) fragment.getView().findViewById(R.id.grid)).getAdapter().getItemCount());
        assertTrue(lastSent("SourceNumber/simpleInfo").contains("\"endDate\":\"" + day(4) + "\""));

        // An empty slot list for day(2) shows the empty text, and the detail request for that tap
        // begins on day(2).
        answers.put("SourceNumber/detail", "[]");
        tapRow(R.id.grid, 2);
        waitUntil(() -> texts(fragment.getView()).contains("暂无号源信息"));
        assertTrue(lastSent("SourceNumber/detail").contains("\"beginDate\":\"" + day(2) + "\""));

        // The more button opens the doctor page in a WebFragment, with the skill in the URL.
        fragment.getView().findViewById(R.id.more).performClick();
        idle();
        String url = current().getArguments().getString("url");
        assertTrue(url, current() instanceof WebFragment && url.contains("/docInfo?") && url.contains("skill="));
    }

    /** A skill whose third line starts before index 9 keeps only "...". */
    @Test
    public void shortSkillLinesCutToDots() throws Exception {
        skill = "心内\n高血压\n心衰";
        openDoctor(day(0));
        // Here the third line starts at index 7, and 7 less 9 is negative, so only the dots
        // remain.
        assertTrue(texts(fragment.getView()).contains("..."));
    }

    /** HTTP errors (no body): favourites and the calendar toast "网络不佳", the dates offer the retry, the doctor its dialog. */
    @Test
    public void httpErrorsShowTheirFailure() throws Exception {
        login("t6err", "1");
        answers.put("collect/isExist", "true");
        answers.put("collect/delCollect", ERROR);
        answers.put("collect/addCollect", ERROR);
        openDoctor(day(0));
        QMUIAlphaImageButton fav = HosDetailTest.last(fragment.getView().findViewById(R.id.topbar), QMUIAlphaImageButton.class);
        waitUntil(() -> fav.isSelected() && fav.isEnabled());
        // isExist is true, so the first tap is a removal and fails. Once delCollect succeeds the
        // button clears, and the following add fails.
        poorNetwork(fav::performClick);
        answers.put("collect/delCollect", "null");
        fav.performClick();
        waitUntil(() -> !fav.isSelected());
        poorNetwork(fav::performClick);
        // The calendar button (right) needs simpleInfo, so it toasts. Reopening the page hits the
        // same failure in the date grid, shown as retry text.
        answers.put("SourceNumber/simpleInfo", ERROR);
        poorNetwork(fragment.getView().findViewById(R.id.right)::performClick);
        showDoctor(day(0));
        waitUntil(() -> texts(fragment.getView()).contains("获取号源信息失败"));
        // A failing doctor detail is reported in a dialog rather than in the page.
        answers.put("doctorInfo/queryDetail", ERROR);
        showDoctor(day(0));
        waitUntil(() -> dialogTexts().contains("获取医生信息失败"));
    }

    @Test
    public void calendarDayShowsItsSlotsInBottomSheet() throws Exception {
        openDoctor(day(0));
        // Only today is bookable in the calendar. The slot count becomes 7 so that the sheet's
        // slot can be told apart from the page's 3.
        answers.put("SourceNumber/simpleInfo", "[{\"date\":\"" + day(0) + "\",\"status\":true}]");
        answers.put("SourceNumber/detail", slots(day(0)).replace("\"3\"", "\"7\""));
        fragment.getView().findViewById(R.id.right).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The calendar requests dates up to the last day of next month, computed here with
        // getActualMaximum.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertTrue(lastSent("SourceNumber/simpleInfo").contains("\"endDate\":\"" + DateUtil.DATE_FORMAT.format(end.getTime()) + "\""));
        // A bookable calendar cell reads the day number, a line break, then 有号.
        tap(dialogView(), Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "\n有号");
        waitUntil(() -> texts(dialogView()).containsAll(List.of(day(0), "余号：7")));
    }

    @Test
    public void slotTapWhenLoggedOutOpensLogin() throws Exception {
        openDoctor(day(0));
        // While logged out, tapping the slot opens login before any patient list is fetched.
        tapRow(R.id.can_content_view, 1);
        assertTrue(current() instanceof LoginFragment);
        assertEquals(null, lastSent("patientInfo/queryList"));
    }

    @Test
    public void todaySlotRegistersAndMqttAnswerOpensOrder() throws Exception {
        pickPatient("t6today", "1", day(0));
        // The chosen patient's cell, rebound to "+" as a recycled cell is, turns blue on the outline again.
        RecyclerView grid = picker.findViewById(R.id.grid);
        RecyclerView.ViewHolder cell = grid.getChildViewHolder(grid.getChildAt(0));
        grid.getAdapter().onBindViewHolder(cell, 0);
        grid.getAdapter().onBindViewHolder(cell, 1);
        assertEquals(grid.getResources().getColor(R.color.blue, null), ((TextView) cell.itemView.findViewById(R.id.title)).getCurrentTextColor());
        // Picking for today submits a registration with patient pt1 and slot s1.
        waitUntil(() -> lastSent("registered/submitOrder") != null);
        String submit = lastSent("registered/submitOrder");
        assertTrue(submit, submit.contains("\"patientId\":\"pt1\"") && submit.contains("\"sourceNumberId\":\"s1\""));
        // Requests sent so far are counted, so the reload check only looks at requests made after
        // the MQTT answer.
        int before = sent.size();
        // code 1 with data o66 counts as success and opens that order; afterwards the page reloads
        // its dates.
        publish("t6today", "{\"type\":\"appointment\",\"code\":\"1\",\"data\":\"o66\"}");
        waitUntil(() -> current() instanceof OrderDetailFragment);
        assertEquals("o66", current().getArguments().getString("id"));
        waitUntil(() -> sent.stream().skip(before).anyMatch(s -> s.startsWith("SourceNumber/simpleInfo")));
    }

    @Test
    public void laterDaySlotMakesAppointmentAndRefusalShowsMessage() throws Exception {
        pickPatient("t6later", "1", day(1));
        waitUntil(() -> lastSent("appointment/submitOrder") != null);
        assertTrue(lastSent("appointment/submitOrder").contains("\"sourceNumberId\":\"s1\""));
        // code 0 carries msg, which is shown as the toast.
        publish("t6later", "{\"type\":\"appointment\",\"code\":\"0\",\"msg\":\"号源已被约满\"}");
        waitUntil(() -> "号源已被约满".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** HTTP errors (no body) while booking: registering, the patients and an appointment end in "网络不佳"; so does a failed 10002 refresh, its spinner gone. */
    @Test
    public void bookingFailuresShowPoorNetwork() throws Exception {
        answers.put("registered/submitOrder", ERROR);
        answers.put("appointment/submitOrder", ERROR);
        // Both submit endpoints fail, so the pick ends with 网络不佳 in a dialog.
        pickPatient("t6fail", "1", day(0));
        waitUntil(() -> dialogTexts().contains("网络不佳"));
        answers.put("patientInfo/queryList", ERROR);
        Thread.sleep(800);
        poorNetwork(() -> tapRow(R.id.can_content_view, 1));
        answers.put("patientInfo/queryList", "[{\"id\":\"pt1\",\"patientName\":\"李四\"}]");
        // Switches to day(1), where a count of 5 proves the new reply was loaded. Picking then
        // goes to appointment/submitOrder, which fails.
        answers.put("SourceNumber/detail", slots(day(1)).replace("\"3\"", "\"5\""));
        tapRow(R.id.grid, 1);
        waitUntil(() -> texts(fragment.getView()).contains("余号：5"));
        Thread.sleep(800);
        tapRow(R.id.can_content_view, 1);
        waitUntil(() -> withText(dialogView(), "李四") != null);
        poorNetwork(() -> tap(dialogView(), "李四"));
        // With the server shut down, the reload triggered by event 10002 fails and must also stop
        // the empty view's spinner.
        server.shutdown();
        EventModel refresh = new EventModel();
        refresh.code = 10002;
        poorNetwork(() -> EventBus.getDefault().post(refresh));
        assertFalse(((QMUIEmptyView) fragment.getView().findViewById(R.id.empty)).isLoading());
    }

    @Test
    public void noAnswerWithin20sShowsSubmitFailed() throws Exception {
        long picked = pickPatient("t6silent", "1", day(0));
        waitUntil(() -> lastSent("registered/submitOrder") != null);
        // Twenty short real-time sleeps with idling let the submit finish before the clock is
        // moved.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
        long answered = SystemClock.uptimeMillis();
        // Moves the clock to picked + 19 900 ms. For example, picked 1000 and answered 1400 gives
        // advance(19 500), which lands on 20 900, so no toast yet.
        advance(picked + 19_900 - answered);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Then advances to answered + 20 000; since answered is at least picked, this passes
        // picked + 20 000 and the timeout fires.
        advance(answered + 20_000 - SystemClock.uptimeMillis());
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedMqttConnectionShowsEmqFailure() throws Exception {
        login("t6refused", "1");
        // the token is the MQTT client id; the client refuses one longer than MQTT's 65535
        MyApplication.getInstance().getPerson().setToken("t".repeat(65536));
        bindMqttService();
        openDoctor(day(0));
        tapRow(R.id.can_content_view, 1);
        waitUntil(() -> "EMQ连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The connection failure stops the flow before any patients are fetched.
        assertEquals(null, lastSent("patientInfo/queryList"));
    }

    @Test
    public void unauthenticatedPersonIsCheckedThenOfferedFaceOrIdPage() throws Exception {
        // getInfo reports the person as not authenticated, so the pick first asks whether to start
        // real-name verification.
        answers.put("userInfo/getInfo", "{\"isAuthentication\":\"0\"}");
        pickPatient("t6gate", "0", day(0));
        waitUntil(() -> withText(dialogView(), "尚未实名认证，开始实名认证吗？") != null);
        act(dialogView());
        // face verification starts: its SDK's licence check refuses here
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("初始化失败"));

        // With the ID card emptied, the next pick asks for it to be completed. Its button opens
        // the appuser page with needFace=true, and nothing is submitted.
        MyApplication.getInstance().getPerson().setIdCard("");
        tap(picker, "李四");
        waitUntil(() -> withText(dialogView(), "尚未完善身份证信息，请先完善") != null);
        act(dialogView());
        idle();
        String url = current().getArguments().getString("url");
        assertTrue(url, url.contains("/appuser?") && url.contains("needFace=true"));
        assertEquals(null, lastSent("registered/submitOrder"));

        // A full, authenticated profile lets the third pick submit, and the stored person is then
        // marked authenticated.
        answers.put("userInfo/getInfo", "{\"idCard\":\"110101199003074514\",\"headImg\":\"\",\"sex\":\"1\",\"phone\":\"1\","
                + "\"adress\":\"\",\"userId\":\"t6gate\",\"isAuthentication\":\"1\"}");
        tap(picker, "李四");
        waitUntil(() -> lastSent("registered/submitOrder") != null);
        assertTrue(MyApplication.getInstance().getPerson().getIsAuthentication());
    }
}
