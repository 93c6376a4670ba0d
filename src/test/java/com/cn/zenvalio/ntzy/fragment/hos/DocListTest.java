/*
 * Drives DocListFragment for the day two days ahead. openDay puts that date on top of
 * AppointmentTest.args, sets either an error or the given doctor JSON as the reply, opens the
 * fragment and checks that the SourceNumber/detail request both starts and ends on that day. The
 * three tests then look in the returned view for the listed doctor, the failure text or the empty
 * text. The first test also taps a row to reach the registration screen.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import static com.cn.zenvalio.ntzy.fragment.hos.AppointmentTest.DOCTOR;
import static com.cn.zenvalio.ntzy.fragment.hos.AppointmentTest.assertAsked;
import static com.cn.zenvalio.ntzy.fragment.hos.AppointmentTest.day;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;

import org.junit.Test;

import java.util.List;

public class DocListTest extends AppTest {
    /**
     * Passing null takes the error() branch instead of answer(doctors). The reply must be chosen
     * before open(f), because opening the fragment is what sends the request that assertAsked then
     * inspects.
     */
    private View openDay(String doctors) throws Exception {
        Bundle b = AppointmentTest.args();
        b.putString("date", day(2));
        DocListFragment f = new DocListFragment();
        f.setArguments(b);
        if (doctors == null) error();
        else answer(doctors);
        open(f);
        assertAsked(request(), "SourceNumber/detail", day(2), day(2));
        return f.getView();
    }

    /** The day's doctors are listed; a doctor opens RegisterFragment for that day. */
    @Test
    public void listsDayDoctorsAndRegisters() throws Exception {
        View view = openDay("[{\"doctor\":" + DOCTOR + ",\"data\":[]}]");
        assertTrue(texts(view).containsAll(List.of("王医生 主任医师", "心内科")));
        RecyclerView doctors = view.findViewById(R.id.can_content_view);
        AppointmentTest.row(doctors, 0).performClick();
        idle();
        AppointmentTest.assertRegister(current(), day(2));
    }

    /** An HTTP error (no body) offers the retry. */
    @Test
    public void httpErrorOffersRetry() throws Exception {
        assertTrue(texts(openDay(null)).contains("获取医生信息失败"));
    }

    /** No doctors that day shows "暂无医生信息". */
    @Test
    public void emptyDayShowsNoDoctors() throws Exception {
        View view = openDay("[]");
        assertTrue(texts(view).contains("暂无医生信息"));
    }
}
