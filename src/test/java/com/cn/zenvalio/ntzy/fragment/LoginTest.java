/*
 * Tests the login screens against the mock server set up by AppTest. openLogin opens LoginFragment
 * and switches to OtherFragment, whose fields are then filled by type and submitted by tap. Each
 * test queues a server reply (answer, refuse or error) before the tap that sends. It then reads
 * the recorded request's path and JSON body and checks dialogs, toasts, the saved person and the
 * current fragment. The view field is shared by the helpers and must be set by openLogin before
 * type or tap are used.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

public class LoginTest extends AppTest {
    /**
     * Successful login reply: its userId and token are what the tests later expect to be saved,
     * read back after a restart, and sent as the Authorization header.
     */
    private static final String PERSON = "{\"idCard\":\"110101199003074514\",\"headImg\":\"\",\"sex\":\"1\","
            + "\"phone\":\"13800000001\",\"adress\":\"\",\"userId\":\"u301\",\"name\":\"张三\","
            + "\"isAuthentication\":\"1\",\"token\":\"tk301\"}";

    /**
     * Root view of the current screen; type and tap look ids up in it, so it is stale once another
     * fragment replaces the screen.
     */
    private View view;

    /** Opens the login as the app does, then its "其他方式登录" (OtherFragment). */
    private void openLogin() {
        // button2 on LoginFragment leads to OtherFragment; idle lets the transaction run before
        // current() is read.
        open(new LoginFragment()).getView().findViewById(R.id.button2).performClick();
        idle();
        view = current().getView();
    }

    private void type(int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        view.findViewById(id).performClick();
        idle();
    }

    private JSONObject body(RecordedRequest r) throws Exception {
        // Reading the buffer consumes it, so each recorded request is parsed at most once.
        return new JSONObject(r.getBody().readUtf8());
    }

    private void loginWithPassword() throws Exception {
        openLogin();
        // The surrounding spaces check trimming: the phone must arrive as "13800000001".
        type(R.id.phone, " 13800000001 ");
        type(R.id.pass, " abc ");
        // R.id.text ticks the agreement; without it the submit only shows "请点击同意".
        tap(R.id.text);
        // The reply is queued before the submit tap because the request is sent during that tap.
        answer(PERSON);
        tap(R.id.button1);
    }

    /** Phone + SM3 of the trimmed password -> POST login at the setting's URL; person saved, "登录成功", event 10001 closes the screen. */
    @Test
    public void passwordLoginSavesPersonAndClosesScreen() throws Exception {
        loginWithPassword();
        assertTrue(current() instanceof OtherFragment);
        RecordedRequest r = request();
        assertEquals("/api/login", r.getPath());
        JSONObject sent = body(r);
        assertEquals("13800000001", sent.getString("mobile"));
        // The password goes out as a fixed 64-hex-digit digest, never as the typed text.
        assertEquals("66cd98555a29914d357efd6b254016d0357f5cb19ac2e02bde862d619ae48fc2", sent.getString("password"));
        assertEquals("android", sent.getString("platform"));
        // Password mode sends no code field; code mode sends no password field.
        assertFalse(sent.has("code"));
        assertEquals("u301", MyApplication.getInstance().getPerson().getUserId());
        assertEquals("张三", MyApplication.getInstance().getPerson().getName());
        assertTrue(dialogTexts().contains("登录成功"));
        // Moves the clock past the delay after the success dialog, after which the login screen
        // closes and SearchFragment is on top.
        advance(1500);
        assertTrue(current() instanceof SearchFragment);
    }

    /** Login's error paths: a rejection shows the server's message and allows a retry; an HTTP error or a failed call shows "登录失败". */
    @Test
    public void rejectedThenFailedLoginStayOnScreen() throws Exception {
        openLogin();
        type(R.id.phone, "13800000002");
        type(R.id.pass, "wrong");
        tap(R.id.text);
        // A rejection carrying a message: the screen shows that message in a dialog and stays
        // usable for another try.
        refuse("密码错误");
        tap(R.id.button1);
        request();
        assertTrue(dialogTexts().contains("密码错误"));
        // An HTTP error reply with no usable body, which is shown as the toast "登录失败".
        error();
        tap(R.id.button1);
        request();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // With the server shut down, the call fails at connection, and that failure arrives
        // asynchronously; hence the wait for a second toast rather than an immediate assert.
        server.shutdown();
        tap(R.id.button1);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertTrue(current() instanceof OtherFragment);
    }

    /** SMS code: getCode with types 0, a 60..1 countdown ignoring taps, then login with mobile + code. */
    @Test
    public void smsCodeCountdownThenCodeLogin() throws Exception {
        openLogin();
        // R.id.button switches the form from password to SMS-code mode.
        tap(R.id.button);
        TextView codeBtn = view.findViewById(R.id.codeBtn);
        type(R.id.phone, "13800000003");
        // getCode's reply body is the JSON literal null.
        answer("null");
        tap(R.id.codeBtn);
        JSONObject sent = body(request());
        assertEquals("13800000003", sent.getString("mobile"));
        assertEquals("0", sent.getString("types"));
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        // Expected sequence: "60", "59" … "1", then the label "验证码" back.
        for (int i = 60; i > 0; i--) expected.add(String.valueOf(i));
        expected.add("验证码");
        shown.add(codeBtn.getText().toString());
        // Each round taps the button and advances one second, recording the text only when it
        // changes. A repeated text therefore means the tap changed nothing, and the 70-round bound
        // ends a countdown that never finishes.
        for (int i = 0; i < 70 && !"验证码".equals(shown.get(shown.size() - 1)); i++) {
            tap(R.id.codeBtn);
            advance(1000);
            if (!codeBtn.getText().toString().equals(shown.get(shown.size() - 1))) shown.add(codeBtn.getText().toString());
        }
        assertEquals(expected, shown);
        // All taps during the countdown sent nothing: the getCode call is the only request.
        assertEquals(1, server.getRequestCount());

        type(R.id.code, "123456");
        tap(R.id.text);
        answer(PERSON);
        tap(R.id.button1);
        sent = body(request());
        assertEquals("13800000003", sent.getString("mobile"));
        assertEquals("123456", sent.getString("code"));
        assertFalse(sent.has("password"));
    }

    /** After login the session is kept, later requests carry the token, a restart reads the person back. */
    @Test
    public void sessionKeptAndRequestsSigned() throws Exception {
        loginWithPassword();
        // The login call itself carries no Authorization header, since there is no token yet.
        assertNull(request().getHeader("Authorization"));
        advance(1500);
        assertTrue(MyApplication.getInstance().isLoggedIn());

        EditText input = current().getView().findViewById(R.id.input);
        input.setText("医院");
        refuse("无");
        // A search from SearchFragment after login; the reply is refused because only its headers
        // matter here.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("tk301", request().getHeader("Authorization"));

        // A fresh MyApplication attached to the same base context reads the stored person back,
        // which stands for a restart.
        MyApplication restarted = new MyApplication();
        shadowOf(restarted).callAttach(MyApplication.getInstance().getBaseContext());
        assertEquals("u301", restarted.getPerson().getUserId());
        assertEquals("tk301", restarted.getPerson().getToken());
        assertTrue(restarted.isLoggedIn());
    }

    /** Empty phone, empty password or code, agreement not ticked: each shows its tip, nothing is sent. */
    @Test
    public void inputChecksShowTipsAndSendNothing() throws Exception {
        openLogin();
        // The phone is checked first, so an empty form shows only the phone tip.
        tap(R.id.button1);
        assertTrue(dialogTexts().contains("请输入手机号"));
        type(R.id.phone, "13800000004");
        // A whitespace-only password counts as empty after trimming.
        type(R.id.pass, "  ");
        tap(R.id.button1);
        assertTrue(dialogTexts().contains("请输入密码"));
        type(R.id.pass, "abc");
        tap(R.id.button1);
        assertTrue(dialogTexts().contains("请点击同意"));
        // In code mode the empty code field triggers its own tip.
        tap(R.id.button);
        tap(R.id.button1);
        assertTrue(dialogTexts().contains("请输入验证码"));
        type(R.id.phone, "");
        tap(R.id.codeBtn);
        assertTrue(dialogTexts().contains("请输入手机号"));
        // Gives any stray background call time to reach the server before asserting that none
        // arrived.
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());
    }

    /** The one-click screen stays open; its token goes to login, and an HTTP error there shows "登录失败" and frees the button. */
    @Test
    public void oneClickLoginSendsTokenAndRecoversFromError() throws Exception {
        View login = open(new LoginFragment()).getView();
        assertTrue(current() instanceof LoginFragment);
        assertTrue(texts(login).contains("一键登录"));
        login.findViewById(R.id.text).performClick();
        // Makes the one-click auth report code 6000 with token "jv-token"; the finally block
        // resets it to the 6001 failure so other tests get no token.
        JVerificationInterface.setAuthResult(6000, "jv-token", "CM");
        try {
            error();
            login.findViewById(R.id.button1).performClick();
            assertEquals("jv-token", new JSONObject(request().getBody().readUtf8()).getString("loginToken"));
        } finally {
            JVerificationInterface.setAuthResult(6001, "fetch loginToken failed", "");
        }
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // After the error the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.button1).isEnabled());
        assertFalse(MyApplication.getInstance().isLoggedIn());
    }
}
