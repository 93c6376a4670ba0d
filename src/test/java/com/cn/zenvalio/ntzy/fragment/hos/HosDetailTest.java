/*
 * Exercises HosDetailFragment for hospital h7, with replies looked up by request path, which
 * backend turns on before each test. openHospital opens the fragment with id h7, stores its root
 * in view and blocks until a given text appears; map, fav and item all search that stored view.
 * The tests cover four things: a detail that fails and is retried, with its map marker, map-app
 * chooser, department web pages and department grid; favourite calls that fail; and a favourite
 * that first needs a login, then checks, removes and re-adds. Each step waits on visible text or
 * on the button's enabled or selected state, so replies that arrive later are not missed.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.fragment.LoginFragment;
import com.cn.zenvalio.ntzy.fragment.WebFragment;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;


/** Hospital detail (HosDetailFragment): detail and map, departments, navigation, favourites. */
public class HosDetailTest extends AppTest {
    /**
     * Reply for queryDetail. lat and lng feed the marker and the map centre. hospitalTypesList
     * appears both as chips and as the type query parameter. deptLevel becomes departLevel. The
     * two departments fill the grid in order, so p2/外科 sits at position 1.
     */
    private static final String HOSPITAL = "{\"id\":\"h7\",\"hospitalName\":\"市一院\",\"remark\":\"百年老院\","
            + "\"hospitalLevelName\":\"三甲\",\"hospitalTypesList\":[\"综合\",\"医保\"],"
            + "\"lat\":\"32.05\",\"lng\":\"118.78\",\"deptLevel\":\"2\","
            + "\"deptNameAndIdsList\":[{\"deptName\":\"内科\",\"id\":\"p1\"},{\"deptName\":\"外科\",\"id\":\"p2\"}]}";
    /**
     * Root of the HosDetailFragment now on screen. It is reassigned after the back stack pops,
     * because the fragment's view may have been recreated.
     */
    private View view;

    @Before
    public void backend() {
        // Switches the backend to answering by request path, so the answers.put entries in each
        // test decide every reply.
        answerByPath();
    }

    /** Opens hospital h7 as a search row does and waits for the text. */
    private void openHospital(String wait) throws Exception {
        Bundle args = new Bundle();
        args.putString("id", "h7");
        HosDetailFragment fragment = new HosDetailFragment();
        fragment.setArguments(args);
        view = open(fragment).getView();
        // Waiting for a visible text, rather than idling once, lets the network reply land before
        // the test reads the screen.
        waitUntil(() -> texts(view).contains(wait));
    }

    private BaiduMap map() {
        return ((MapView) view.findViewById(R.id.mapView)).getMap();
    }

    /**
     * A RecyclerView only creates view holders during a layout pass. The list is therefore
     * measured and laid out at 1000x2000 first; without that, findViewHolderForAdapterPosition
     * returns null.
     */
    private static View item(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search that keeps overwriting found, so it returns the last match in pre-order.
     * A later child's match beats an earlier one and beats root itself. It returns null when
     * nothing matches, and RegisterTest reuses it for the same button.
     */
    static <T extends View> T last(View root, Class<T> type) {
        T found = type.isInstance(root) ? type.cast(root) : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = last(((ViewGroup) root).getChildAt(i), type);
            if (v != null) found = v;
        }
        return found;
    }

    /**
     * Takes the favourite as the last QMUIAlphaImageButton under the top bar.
     */
    private QMUIAlphaImageButton fav() {
        return last(view.findViewById(R.id.topbar), QMUIAlphaImageButton.class);
    }

    /**
     * A refusal offers a retry; then name, remark, chips, marker and window at the point; the window's chooser
     * starts three map apps; both buttons open "hosdepart"; a department cell opens the appointment.
     */
    @Test
    public void detailMapNavigationAndDepartments() throws Exception {
        // No queryDetail reply is set yet, so the page shows its failure text. The request body
        // still carries hospitalId h7.
        openHospital("获取医院信息失败");
        assertTrue(lastSent("hospitalInfo/queryDetail").contains("\"hospitalId\":\"h7\""));
        // The reply is set before retry is tapped, so the second request succeeds and fills the
        // page.
        answers.put("hospitalInfo/queryDetail", HOSPITAL);
        withText(view, "重新获取").performClick();
        waitUntil(() -> texts(view).contains("市一院"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.rootView).getVisibility());
        assertTrue(texts(view).containsAll(Arrays.asList("市一院", "百年老院", "三甲", "综合", "医保")));
        // The marker and the map centre come from lat 32.05 and lng 118.78. The zoom is compared
        // exactly with 18.
        assertEquals(32.05, map().getOverlays().get(0).getPosition().latitude, 1e-9);
        assertEquals(118.78, map().getMapStatus().target.longitude, 1e-9);
        assertEquals(18.0f, map().getMapStatus().zoom, 0f);
        assertEquals(Arrays.asList("市一院"), texts(map().getAllInfoWindows().get(0).getView()));
        // Each pass reopens the chooser from the info window and taps row i. It expects a VIEW
        // intent whose scheme is the one at the same index, with the latitude in its data.
        String[] schemes = {"baidumap", "androidamap", "qqmap"};
        for (int i = 0; i < 3; i++) {
            map().getAllInfoWindows().get(0).getView().performClick();
            idle();
            item(last(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class), i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(schemes[i], intent.getData().getScheme());
            assertTrue(intent.getDataString().contains("32.05"));
        }
        // Both buttons must open a WebFragment on CHAT_URL/hosdepart with the same five
        // parameters. Popping back restores the detail, and its text is awaited before the next
        // button is tried.
        for (int id : new int[]{R.id.button1, R.id.button2}) {
            view.findViewById(id).performClick();
            idle();
            String url = current().getArguments().getString("url");
            assertTrue(current() instanceof WebFragment && url.startsWith(ApiClient.CHAT_URL + "/hosdepart?"));
            // Prefixing a dummy scheme and path gives the string "q:/?...", a hierarchical Uri, so
            // getQueryParameter can decode each value.
            Uri query = Uri.parse("q:/" + url.substring(url.indexOf('?')));
            assertEquals(Arrays.asList("h7", "市一院", "32.05", "[\"综合\",\"医保\"]", "2"), Arrays.asList(query.getQueryParameter("hosId"),
                    query.getQueryParameter("name"), query.getQueryParameter("lat"), query.getQueryParameter("type"), query.getQueryParameter("departLevel")));
            activity.getSupportFragmentManager().popBackStackImmediate();
            view = current().getView();
            waitUntil(() -> texts(view).contains("市一院"));
        }
        RecyclerView grid = view.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 is the second department, so the appointment receives p2 and 外科.
        item(grid, 1).performClick();
        idle();
        Bundle args = current().getArguments();
        assertTrue(current() instanceof AppointmentFragment);
        assertEquals(Arrays.asList("h7", "p2", "外科"), Arrays.asList(args.getString("hosId"), args.getString("deptId"), args.getString("deptName")));
    }

    /** HTTP errors (no body): the detail offers its retry; adding or removing a favourite toasts "网络不佳". */
    @Test
    public void httpErrorsShowTheirFailure() throws Exception {
        // Logging in makes a favourite tap call the collect endpoints instead of opening the login
        // page, as the next test shows for a guest.
        login("u7", "1");
        answers.put("hospitalInfo/queryDetail", ERROR);
        answers.put("collect/addCollect", ERROR);
        answers.put("collect/delCollect", ERROR);
        openHospital("获取医院信息失败");
        QMUIAlphaImageButton fav = fav();
        waitUntil(fav::isEnabled);
        fav.performClick();
        waitUntil(() -> "网络不佳".equals(ShadowToast.getTextOfLatestToast()));
        // With addCollect answering null, the add succeeds and selects the button. The next tap is
        // therefore a removal, which hits the failing delCollect.
        answers.put("collect/addCollect", "null");
        fav.performClick();
        waitUntil(fav::isSelected);
        fav.performClick();
        waitUntil(() -> "网络不佳".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A guest's tap opens the login; its success (10001) checks isExist, which sets the icon and taps remove, then add (id, type 1). */
    @Test
    public void favouriteNeedsLoginThenRemovesAndAdds() throws Exception {
        answers.put("hospitalInfo/queryDetail", HOSPITAL);
        answers.put("collect/isExist", "true");
        answers.put("collect/delCollect", "null");
        answers.put("collect/addCollect", "null");
        openHospital("市一院");
        // As a guest, the tap opens LoginFragment and sends no isExist check.
        fav().performClick();
        idle();
        assertTrue(current() instanceof LoginFragment);
        assertEquals(null, lastSent("collect/isExist"));
        // button2 moves on to another login view. That view is read again from current() and holds
        // the phone and password fields.
        current().getView().findViewById(R.id.button2).performClick();
        idle();

        View login = current().getView();
        ((EditText) login.findViewById(R.id.phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.pass)).setText("abc");
        // R.id.text is tapped before submitting. The login reply only has to be in place before
        // button1 sends the request.
        login.findViewById(R.id.text).performClick();
        answers.put("login", "{\"idCard\":\"\",\"headImg\":\"\",\"sex\":\"1\",\"phone\":\"13800000001\",\"adress\":\"\","
                + "\"userId\":\"u401\",\"isAuthentication\":\"1\",\"token\":\"tk401\"}");
        login.findViewById(R.id.button1).performClick();
        waitUntil(() -> MyApplication.getInstance().isLoggedIn());
        // The success tip closes after 1.5 s and posts 10001: the login pops, the detail checks again.
        advance(1500);
        assertTrue(current() instanceof HosDetailFragment);
        QMUIAlphaImageButton fav = fav();
        // After the second check, the button shows selected (isExist is true) and enabled, and the
        // page still shows 市一院.
        waitUntil(() -> fav.isSelected() && fav.isEnabled() && texts(view).contains("市一院"));
        assertTrue(lastSent("collect/isExist").contains("\"id\":\"h7\""));
        // Because isExist was true, the first tap removes and the second adds back. Each round
        // checks the toast, the selected state and a request body with id h7 and type 1.
        for (String call : new String[]{"delCollect", "addCollect"}) {
            fav.performClick();
            String toast = call.equals("addCollect") ? "收藏成功" : "取消收藏成功";
            waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(call.equals("addCollect"), fav.isSelected());
            assertTrue(lastSent("collect/" + call).contains("\"id\":\"h7\"") && lastSent("collect/" + call).contains("\"type\":\"1\""));
        }
    }
}
