/*
 * Tests the web screen: how it is reached from the login screen's agreement link and from
 * MapNavigator.navigate, and how its "faceAuth" bridge handler answers. web() asserts that a
 * WebFragment is on top and returns its BridgeWebView. callFaceAuth simulates a page call and
 * parses the code from the reply. The faceAuth test changes the app's stored person between calls
 * to move through each answer.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.models.PersonModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.smallbuer.jsbridge.core.BridgeWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebFragmentTest extends AppTest {

    private BridgeWebView web() {
        assertTrue(current() instanceof WebFragment);
        return current().getView().findViewById(R.id.web);
    }

    /** The page's call of "faceAuth"; returns the reply's code. */
    private int callFaceAuth() throws Exception {
        String[] reply = new String[1];
        // Invokes the native handler as the page would, with data "{}"; the callback stores the
        // reply so it can be parsed after idle.
        web().handlePageCall("faceAuth", "{}", data -> reply[0] = data);
        idle();
        // The reply is JSON whose "code" field carries the answer.
        return new JSONObject(reply[0]).getInt("code");
    }

    /** The login screen's "用户协议" opens the web screen with that title, loading the URL. */
    @Test
    public void openWebShowsUrlUnderTitle() {
        // The "desc" view on OtherFragment is the agreement link.
        open(new OtherFragment()).getView().findViewById(R.id.desc).performClick();
        idle();
        assertEquals("https://portal.example/h5/protocol.html", shadowOf(web()).getLastLoadedUrl());
        QMUITopBarLayout topbar = current().getView().findViewById(R.id.topbar);
        assertEquals("用户协议", topbar.getTitleView().getText().toString());
    }

    /** Navigate opens the H5 page under CHAT_URL (a hash route) with the params as query (non-strings as JSON). */
    @Test
    public void navigateOpensH5PageWithParams() {
        start();
        Map<String, Object> params = new LinkedHashMap<>();
        // A value containing a space and a non-string list check URL encoding: the space decodes
        // back, and the list arrives as a JSON array.
        params.put("hosId", "h 1");
        params.put("type", Arrays.asList("A", "B"));
        MapNavigator.navigate(activity, "hosdepart", params);
        idle();
        String loaded = shadowOf(web()).getLastLoadedUrl();
        assertTrue(loaded.startsWith(ApiClient.CHAT_URL + "/hosdepart?"));
        // Removing the CHAT_URL prefix leaves "/hosdepart?…", so Uri parses the query even though
        // the full route sits behind a hash.
        Uri url = Uri.parse(loaded.substring(ApiClient.CHAT_URL.length()));
        assertEquals("h 1", url.getQueryParameter("hosId"));
        assertEquals("[\"A\",\"B\"]", url.getQueryParameter("type"));
    }

    /** The registered faceAuth handler answers 401 (no login), 201 (no ID card), else 200 and starts face verification. */
    @Test
    public void faceAuthAnswersByLoginAndIdCard() throws Exception {
        MapNavigator.openWeb(start(), "实名认证", "https://portal.example/h5/face.html");
        idle();
        // No person is saved, so the answer is 401.
        assertEquals(401, callFaceAuth());

        PersonModel person = new PersonModel();
        person.setUserId("u901");
        // A person with a userId but no ID card gives 201 and starts nothing, so no toast appears.
        MyApplication.getInstance().savePerson(person);
        assertEquals(201, callFaceAuth());
        assertNull(ShadowToast.getTextOfLatestToast());

        login("u901", "0");
        assertEquals(200, callFaceAuth());
        // With login done, face verification is started; its initialisation fails in the test
        // environment, which shows as this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("初始化失败 = "));
    }
}
