/*
 * Drives InfoDetailFragment in two modes: information, fetched by id and able to be favourited,
 * and notice, marked by the notify argument with the title and time passed in. openDetail builds
 * those arguments, opens the fragment, keeps the root in view and waits for a text. all,
 * topButtons and header read the top bar's buttons and the first two texts under the coordinator.
 * The tests check how each mode shows its body, that a failure or empty reply offers a retry, that
 * notices skip the favourite check, and that failed favourite calls leave the button as it was.
 */
package com.cn.zenvalio.ntzy.fragment.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopWebView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** Information and notice detail (InfoDetailFragment). */
public class InfoDetailTest extends AppTest {
    /**
     * Root of the fragment last opened; each openDetail replaces it.
     */
    private View view;

    @Before
    public void backend() {
        answerByPath();
    }

    /** Opens the detail of id (a notice with title and time when given) and waits for the text. */
    private void openDetail(String id, String noticeTitle, String noticeTime, String wait) throws Exception {
        Bundle args = new Bundle();
        args.putString("id", id);
        // The title and time go in only with notify, so a null noticeTitle selects information
        // mode and noticeTime is then ignored.
        if (noticeTitle != null) {
            args.putBoolean("notify", true);
            args.putString("title", noticeTitle);
            args.putString("time", noticeTime);
        }
        InfoDetailFragment fragment = new InfoDetailFragment();
        fragment.setArguments(args);
        view = open(fragment).getView();
        waitUntil(() -> texts(view).contains(wait));
    }

    /**
     * Pre-order collection of every view of the type under root, root included. Matches are
     * appended to out, which is returned so calls can be chained.
     */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * The information screen shows two such buttons, with the favourite second; a notice shows
     * one.
     */
    private List<QMUIAlphaImageButton> topButtons() {
        return all(view.findViewById(R.id.topbar), QMUIAlphaImageButton.class, new ArrayList<>());
    }

    /**
     * Title then date, taken as the first two texts in the coordinator. subList throws if fewer
     * than two exist.
     */
    private List<String> header() {
        return texts(view.findViewById(R.id.coordinator)).subList(0, 2);
    }

    /** Title, date and HTML body; logged in, isExist reads the state and the button adds the news (type 3). */
    @Test
    public void informationShowsTitleDateBodyAndFavourite() throws Exception {
        login("u402", "1");
        answers.put("informationInfo/queryDetail", "{\"id\":\"n3\",\"infoTitle\":\"流感防护\",\"createTime\":\"2024-01-05 08:00\","
                + "\"infoContentStr\":\"<p>勤洗手</p>\"}");
        answers.put("collect/isExist", "false");
        answers.put("collect/addCollect", "null");
        openDetail("n3", null, null, "流感防护");
        assertTrue(lastSent("informationInfo/queryDetail").contains("\"informationInfoId\":\"n3\""));
        // createTime 2024-01-05 08:00 is shown as 2024.01.05: the date only, with dots.
        assertEquals(Arrays.asList("流感防护", "2024.01.05"), header());
        WebView web = all(view, QMUIContinuousNestedTopWebView.class, new ArrayList<>()).get(0);
        // The HTML body is loaded as data, inside a body element, into the nested top web view,
        // while the separate webview stays hidden.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<body><p>勤洗手</p></body>"));
        assertEquals(View.GONE, view.findViewById(R.id.webview).getVisibility());

        QMUIAlphaImageButton fav = topButtons().get(1);
        waitUntil(fav::isEnabled);
        assertFalse(fav.isSelected());
        // isExist false leaves the button unselected, and a tap then adds the item with type 3.
        assertTrue(lastSent("collect/isExist").contains("\"id\":\"n3\""));
        fav.performClick();
        waitUntil(fav::isSelected);
        assertTrue(lastSent("collect/addCollect").contains("\"id\":\"n3\"") && lastSent("collect/addCollect").contains("\"type\":\"3\""));
    }

    /** Notice: a refusal offers a retry; getNoticeContent; the arguments' title and time; a link body opens in the bridge view. */
    @Test
    public void noticeRetriesShowsArgumentsAndLinkWithoutFavourite() throws Exception {
        login("u403", "1");
        openDetail("m9", "停诊通知", "2024-02-01", "获取详情失败");
        // The notice body arrives as a JSON string. Its paragraph holds only a URL, which the
        // bridge view loads.
        answers.put("sysNotice/getNoticeContent", "\"<p>https://news.example/a.html</p>\"");
        withText(view, "重新获取").performClick();
        WebView bridge = view.findViewById(R.id.webview);
        waitUntil(() -> bridge.getVisibility() == View.VISIBLE);
        assertEquals("https://news.example/a.html", shadowOf(bridge).getLastLoadedUrl());
        assertTrue(lastSent("sysNotice/getNoticeContent").contains("\"noticeId\":\"m9\""));
        // A notice shows the title and time from its arguments without the date reformatting seen
        // above.
        assertEquals(Arrays.asList("停诊通知", "2024-02-01"), header());
        assertEquals(1, topButtons().size());
        // Exactly two requests are made, the failed one and the retry; there is no isExist check
        // even though the user is logged in.
        assertEquals(2, server.getRequestCount());
    }

    /** An HTTP error or a reply without data offers the retry, for notices and information; a login (10001)
     * while a notice, which has no favourite, is open queries nothing. */
    @Test
    public void errorOrEmptyDetailOffersRetry() throws Exception {
        login("u404", "1");
        answers.put("sysNotice/getNoticeContent", ERROR);
        openDetail("m9", "停诊通知", "2024-02-01", "获取详情失败");
        QMUIEmptyView notice = view.findViewById(R.id.empty);
        EventModel login = new EventModel();
        login.code = EventModel.LOGIN_SUCCESS;
        // A LOGIN_SUCCESS event while a notice is open must not send an isExist request, which the
        // check below confirms.
        EventBus.getDefault().post(login);
        answers.put("sysNotice/getNoticeContent", "\"<p>停诊</p>\"");
        withText(view, "重新获取").performClick();
        waitUntil(() -> !notice.isLoading());
        assertEquals(Arrays.asList("停诊通知", "2024-02-01"), header());
        assertEquals(null, lastSent("collect/isExist"));

        answers.put("informationInfo/queryDetail", ERROR);
        openDetail("n3", null, null, "获取详情失败");
        QMUIEmptyView info = view.findViewById(R.id.empty);
        // A null body counts as having no data, so the retry fails again and shows the same text.
        answers.put("informationInfo/queryDetail", "null");
        withText(view, "重新获取").performClick();
        waitUntil(() -> !info.isLoading());
        assertTrue(texts(info).contains("获取详情失败"));
    }

    /** An HTTP error when removing or adding the favourite tips "网络不佳" and keeps the state. */
    @Test
    public void favouriteErrorsKeepState() throws Exception {
        login("u405", "1");
        answers.put("informationInfo/queryDetail", "{\"infoTitle\":\"流感防护\",\"infoContentStr\":\"<p>勤洗手</p>\"}");
        // isExist is true, so the first tap removes. With delCollect failing, the button must stay
        // selected.
        answers.put("collect/isExist", "true");
        answers.put("collect/delCollect", ERROR);
        answers.put("collect/addCollect", ERROR);
        openDetail("n3", null, null, "流感防护");
        QMUIAlphaImageButton fav = topButtons().get(1);
        QMUIEmptyView empty = view.findViewById(R.id.empty);
        waitUntil(() -> fav.isSelected() && fav.isEnabled());
        fav.performClick();
        waitUntil(() -> !empty.isLoading());
        assertEquals("网络不佳", ShadowToast.getTextOfLatestToast());
        assertTrue(fav.isSelected());
        // Once delCollect succeeds the button clears. The next tap is an add that fails, and it
        // must leave the button cleared.
        answers.put("collect/delCollect", "null");
        fav.performClick();
        waitUntil(() -> !fav.isSelected());
        fav.performClick();
        waitUntil(() -> !empty.isLoading());
        assertEquals("网络不佳", ShadowToast.getTextOfLatestToast());
        assertFalse(fav.isSelected());
    }
}
