/*
 * Tests the appointment screen for one hospital department. On open it requests a five-day
 * availability strip and then all of the department's doctors. Choosing a day requests that day's
 * doctors, and the calendar dialog spans to the end of next month. Static helpers build dates in
 * the app's format, fixed arguments and request assertions. Replies are always queued with answer,
 * refuse or error before the action that sends, and each request is asserted in order.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.hash.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

public class AppointmentTest extends AppTest {
    /**
     * A single doctor with id d7, which is the id a tap on the row passes on to registration.
     */
    static final String DOCTOR = "{\"doctorId\":\"d7\",\"doctorName\":\"王医生\",\"doctorTitle\":\"主任医师\",\"doctorSkill\":\"心内科\"}";

    private View view;

    /** Today plus n days, as the app writes dates. */
    static String day(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, n);
        // The tests read characters 8 onward as the day of the month and the first 7 as year and
        // month, so the format keeps those positions.
        return DateUtil.DATE_FORMAT.format(c.getTime());
    }

    /**
     * Hospital h1, department p2, named 内科, which assertAsked and assertRegister expect to be
     * passed through.
     */
    static Bundle args() {
        Bundle b = new Bundle();
        b.putString("hosId", "h1");
        b.putString("deptId", "p2");
        b.putString("deptName", "内科");
        return b;
    }

    /** Asserts the request's path and its hospital, department and date range. */
    static void assertAsked(RecordedRequest r, String path, String begin, String end) throws Exception {
        JSONObject body = new JSONObject(r.getBody().readUtf8());
        assertEquals("/api/" + path, r.getPath());
        assertEquals("h1", body.getString("hospitalId"));
        assertEquals("p2", body.getString("departmentId"));
        assertEquals(begin, body.getString("beginDate"));
        assertEquals(end, body.getString("endDate"));
    }

    static View row(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Opens the screen: the five days (today+1 has no numbers), then all the department's doctors. */
    private void openScreen() throws Exception {
        // Builds days 0 to 4 with weekDay "周0" to "周4"; status is true except for i == 1, so
        // day(1) shows "无号".
        StringBuilder dates = new StringBuilder("[");
        for (int i = 0; i < 5; i++) {
            dates.append(i == 0 ? "" : ",").append("{\"date\":\"").append(day(i))
                    .append("\",\"weekDay\":\"周").append(i).append("\",\"status\":").append(i != 1).append("}");
        }
        // Queued before open because the fragment asks for the strip as it is created.
        answer(dates + "]");
        AppointmentFragment f = new AppointmentFragment();
        f.setArguments(args());
        open(f);
        view = f.getView();
        assertAsked(request(), "SourceNumber/simpleInfo", day(0), day(4));
        answer("[" + DOCTOR + "]");
        // All-doctors mode sends empty begin and end dates.
        assertAsked(request(), "doctorInfo/queryList", "", "");
    }

    private RecyclerView strip() {
        return view.findViewById(R.id.grid);
    }

    private String button() {
        RecyclerView doctors = view.findViewById(R.id.can_content_view);
        return ((TextView) row(doctors, 0).findViewById(R.id.button1)).getText().toString();
    }

    private void tapDate(int pos) {
        row(strip(), pos).performClick();
        idle();
    }

    private void tapDoctor() {
        RecyclerView doctors = view.findViewById(R.id.can_content_view);
        row(doctors, 0).performClick();
        idle();
    }

    /** RegisterFragment on top, opened for the date with the screen's arguments and doctor d7. */
    static void assertRegister(Fragment top, String date) {
        RegisterFragment register = (RegisterFragment) top;
        Bundle b = register.getArguments();
        assertEquals(date, b.getString("date"));
        assertEquals("h1", b.getString("hosId"));
        assertEquals("p2", b.getString("deptId"));
        assertEquals("内科", b.getString("deptName"));
        assertEquals("d7", b.getString("id"));
    }

    /** The strip: "全部\n医生" chosen first, then the five days (in full also in a cell rebound from it); all doctors read "挂号"; a tap registers today. */
    @Test
    public void stripStartsWithAllDoctors() throws Exception {
        openScreen();
        // One "all doctors" cell plus five day cells.
        assertEquals(6, strip().getAdapter().getItemCount());
        assertEquals(List.of("全部\n医生"), texts(row(strip(), 0)));
        assertEquals(View.VISIBLE, row(strip(), 0).findViewById(R.id.line).getVisibility());
        assertEquals(List.of("周0", day(0).substring(8), "有号"), texts(row(strip(), 1)));
        assertEquals(List.of("周1", day(1).substring(8), "无号"), texts(row(strip(), 2)));
        assertEquals(View.GONE, row(strip(), 1).findViewById(R.id.line).getVisibility());
        // Rebinding the "all" cell's holder with a day checks that a recycled cell shows the day
        // in full.
        RecyclerView.ViewHolder recycled = strip().findViewHolderForAdapterPosition(0);
        strip().getAdapter().onBindViewHolder(recycled, 1);
        assertEquals(List.of("周0", day(0).substring(8), "有号"), texts(recycled.itemView));
        assertTrue(texts(view).contains("王医生 主任医师"));
        assertEquals("挂号", button());
        tapDoctor();
        assertRegister(current(), day(0));
    }

    /** A day without numbers stays unchosen; today reads "挂号", a later day "预约" and registers that day. */
    @Test
    public void chosenDateLoadsItsDoctors() throws Exception {
        openScreen();
        // Position 2 is day(1), which has no numbers; the tap sends nothing and the "all" cell
        // stays marked.
        tapDate(2);
        assertEquals(View.GONE, row(strip(), 2).findViewById(R.id.line).getVisibility());
        assertEquals(View.VISIBLE, row(strip(), 0).findViewById(R.id.line).getVisibility());
        String result = "[{\"doctor\":" + DOCTOR + ",\"data\":[]}]";
        answer(result);
        // Position 1 is day(0), so the detail request covers just today.
        tapDate(1);
        assertAsked(request(), "SourceNumber/detail", day(0), day(0));
        assertEquals(View.GONE, row(strip(), 0).findViewById(R.id.line).getVisibility());
        assertEquals("挂号", button());
        answer(result);
        // Position 4 is day(3), a later day, so the button reads "预约".
        tapDate(4);
        assertAsked(request(), "SourceNumber/detail", day(3), day(3));
        assertEquals("预约", button());
        tapDoctor();
        assertRegister(current(), day(3));
    }

    /** A refused or failed (HTTP error) date strip, then refused doctors, each show the error; its retry asks again. */
    @Test
    public void errorsOfferRetry() throws Exception {
        // The strip request is refused before the screen opens, so the first state is the error.
        refuse("x");
        AppointmentFragment f = new AppointmentFragment();
        f.setArguments(args());
        open(f);
        view = f.getView();
        request();
        assertTrue(texts(view).contains("获取医生信息失败"));
        // The first retry sends only the strip request and fails with an HTTP error.
        error();
        withText(view, "重新获取").performClick();
        request();
        assertTrue(texts(view).contains("获取医生信息失败"));
        // The strip now loads as an empty list and the doctors request that follows is refused, so
        // one retry sends both.
        answer("[]");
        refuse("x");
        withText(view, "重新获取").performClick();
        assertAsked(request(), "SourceNumber/simpleInfo", day(0), day(4));
        assertAsked(request(), "doctorInfo/queryList", "", "");
        assertTrue(texts(view).contains("获取医生信息失败"));
        answer("[]");
        // With the strip loaded, the retry asks only for the doctors again.
        withText(view, "重新获取").performClick();
        assertAsked(request(), "doctorInfo/queryList", "", "");
        assertTrue(texts(view).contains("暂无医生信息"));
    }

    /** HTTP errors (no body): a day's and all doctors offer the retry; the calendar toasts "网络不佳". */
    @Test
    public void httpErrorsOfferRetry() throws Exception {
        openScreen();
        // Position 1 requests a day's doctors and position 0 all doctors; both fail the same way.
        for (int pos : new int[]{1, 0}) {
            error();
            tapDate(pos);
            request();
            assertTrue(texts(view).contains("获取医生信息失败"));
        }
        error();
        // R.id.right opens the calendar, whose request failing gives a toast instead of the retry.
        view.findViewById(R.id.right).performClick();
        request();
        assertEquals("网络不佳", ShadowToast.getTextOfLatestToast());
    }

    /** The calendar: two months marked "有号"/"无号", today highlighted; only a day with numbers opens its list. */
    @Test
    public void calendarOpensDayList() throws Exception {
        openScreen();
        answer("[{\"date\":\"" + day(0) + "\",\"status\":false},{\"date\":\"" + day(1) + "\",\"status\":true}]");
        view.findViewById(R.id.right).performClick();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        // Last day of next month, the end of the calendar's request range.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertAsked(request(), "SourceNumber/simpleInfo", day(0), DateUtil.DATE_FORMAT.format(end.getTime()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView months = dialog.findViewById(R.id.list);
        assertEquals(2, months.getAdapter().getItemCount());
        TextView today = dayCell(months, day(0));
        // The cell shows the day number without a leading zero, a newline, then the status.
        assertEquals(Integer.parseInt(day(0).substring(8)) + "\n无号", today.getText().toString());
        assertEquals(R.drawable.bg_today, shadowOf(today.getBackground()).getCreatedFromResId());
        // Today has no numbers, so the tap leaves the dialog open and the screen unchanged.
        today.performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(current() instanceof AppointmentFragment);
        TextView next = dayCell(months, day(1));
        assertEquals(Integer.parseInt(day(1).substring(8)) + "\n有号", next.getText().toString());
        next.performClick();
        idle();
        assertFalse(dialog.isShowing());
        DocListFragment list = (DocListFragment) current();
        assertEquals(day(1), list.getArguments().getString("date"));
        assertEquals("h1", list.getArguments().getString("hosId"));
        assertEquals("p2", list.getArguments().getString("deptId"));
        assertEquals("内科", list.getArguments().getString("deptName"));
    }

    /** The day cell of a date: its month row (this or next month) scrolled into view. */
    private static TextView dayCell(RecyclerView months, String date) {
        // Row 0 holds the current month and row 1 the next; the year-month prefix decides which
        // one.
        int month = date.substring(0, 7).equals(day(0).substring(0, 7)) ? 0 : 1;
        months.scrollToPosition(month);
        idle();
        RecyclerView grid = row(months, month).findViewById(R.id.grid);
        // Matching on the number followed by "\n" keeps day 1 from matching 10 to 19; if no cell
        // matches, null is returned.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            if (cell.getText().toString().startsWith(Integer.parseInt(date.substring(8)) + "\n")) return cell;
        }
        return null;
    }
}
