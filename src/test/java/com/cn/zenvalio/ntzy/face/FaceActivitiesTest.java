/*
 * Drives the two face screens directly: FaceLivenessExpActivity through calls to
 * onLivenessCompletion, and CollectVerifyActivity against the MockWebServer, which answers the
 * face endpoints in their own JSON rather than the app's envelope. Each CollectVerifyActivity
 * check is a token request followed by a verify request. The answers are therefore queued in that
 * order before the screen is built, and request() is called once per request so its callback runs.
 * Outcomes are read from the started intent, the latest dialog, the retry panel's visibility,
 * finishing, and the EventBus events.
 */
package com.cn.zenvalio.ntzy.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.utils.IntentUtil;
import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.models.EventModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The screens behind the licence, started directly (the licence stand-in never lets the app reach them). */
public class FaceActivitiesTest extends AppTest {
    private static final String ID = "110101199003074514";
    /**
     * Codes of the EventModel events received while this test is registered with EventBus. Only
     * the threshold test registers.
     */
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(EventModel event) {
        events.add(event.code);
    }

    private FaceLivenessExpActivity liveness() {
        FaceConfig config = new FaceConfig();
        config.setOutputImageType(1);
        config.setSecType(0);
        // The config goes onto the FaceSDKManager singleton before the build, so it is in place
        // when setup() runs the activity's lifecycle.
        FaceSDKManager.getInstance().setFaceConfig(config);
        Intent intent = new Intent().putExtra("username", "张三").putExtra("idNumber", ID).putExtra("openFlag", true);
        return Robolectric.buildActivity(FaceLivenessExpActivity.class, intent).setup().get();
    }

    private static ImageInfo image(String base64) {
        ImageInfo info = new ImageInfo();
        info.setBase64(base64);
        return info;
    }

    private CollectVerifyActivity collect() {
        // The image reaches the screen through the IntentUtil singleton, not the intent. The
        // username extra is given percent-encoded, while the verify body is expected to carry the
        // plain name.
        IntentUtil.getInstance().setBase64Img("IMG");
        Intent intent = new Intent().putExtra("username", "%E5%BC%A0%E4%B8%89").putExtra("idNumber", ID).putExtra("secType", 0);
        return Robolectric.buildActivity(CollectVerifyActivity.class, intent).setup().get();
    }

    /**
     * Queued as is, without the success/code/data wrapper that answer() adds.
     */
    private void faceAnswer(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    private void token() {
        faceAnswer("{\"access_token\":\"tok9\",\"expires_in\":2592000}");
    }

    /**
     * True when the network-error panel is up: retry and the error text are visible and the
     * in-progress text is gone.
     */
    private static boolean panelShown(CollectVerifyActivity screen) {
        return screen.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.text_net_error).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.text_verify_ing).getVisibility() == View.GONE;
    }

    /** A completed liveness hands the best-scored image ("a_b_<score>", compared as numbers) to CollectVerifyActivity. */
    @Test
    public void completionHandsBestImageToCollectVerify() {
        FaceLivenessExpActivity screen = liveness();
        HashMap<String, ImageInfo> crop = new HashMap<>();
        // As numbers, 10 is the best score. As strings, "9.5" would sort above "10", so a string
        // comparison would hand over NINE instead of TEN.
        crop.put("a_b_9.5", image("NINE"));
        crop.put("a_b_10", image("TEN"));
        crop.put("a_b_0.7", image("LOW"));
        screen.onLivenessCompletion(FaceStatusNewEnum.OK, "", crop, new HashMap<>(), 3);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CollectVerifyActivity.class.getName(), next.getComponent().getClassName());
        // The chosen image travels through the IntentUtil singleton rather than as an intent
        // extra.
        assertEquals("TEN", IntentUtil.getInstance().getBase64Img());
        assertEquals("张三", next.getStringExtra("username"));
        assertEquals(ID, next.getStringExtra("idNumber"));
        assertEquals(0, next.getIntExtra("secType", -1));
        assertTrue(next.getBooleanExtra("openFlag", false));
    }

    /** A detection timeout shows TimeoutDialog over the background; retry hides both, quit finishes all. */
    @Test
    public void timeoutDialogRetriesOrQuits() {
        FaceLivenessExpActivity screen = liveness();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The background is found by its place in the tree: the first child of the layout's root
        // view.
        View bg = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        screen.onLivenessCompletion(FaceStatusNewEnum.DetectRemindCodeTimeout, "", null, null, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TimeoutDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, bg.getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());

        withText(dialog.getWindow().getDecorView(), "重新采集").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, bg.getVisibility());
        assertFalse(screen.isFinishing());

        // A second timeout opens a new dialog, so the latest dialog is looked up again before "退出"
        // is clicked.
        screen.onLivenessCompletion(FaceStatusNewEnum.DetectRemindCodeTimeout, "", null, null, 0);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出").performClick();
        assertTrue(screen.isFinishing());
    }

    /** Token, then the verification of the image, name and ID; a score at the threshold (80) finishes and posts 10003. */
    @Test
    public void scoreAtThresholdFinishesAndPostsEvent() throws Exception {
        // Registration sits just before try, so the finally block always unregisters and this
        // instance receives no events posted by later tests.
        EventBus.getDefault().register(this);
        try {
            token();
            faceAnswer("{\"error_code\":0,\"result\":{\"score\":80}}");
            CollectVerifyActivity screen = collect();
            RecordedRequest t = request();
            assertEquals("/face/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_API_KEY&client_secret=YOUR_SECRET_KEY", t.getPath());
            RecordedRequest v = request();
            // The access token in the query is the one returned by the queued token answer.
            assertEquals("/face/rest/2.0/face/v3/person/verify?access_token=tok9", v.getPath());
            JSONObject sent = new JSONObject(v.getBody().readUtf8());
            assertEquals("IMG", sent.getString("image"));
            assertEquals("BASE64", sent.getString("image_type"));
            assertEquals("张三", sent.getString("name"));
            assertEquals(ID, sent.getString("id_card_number"));
            assertTrue(screen.isFinishing());
            assertEquals(List.of(10003), events);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** A score below the threshold, or an error other than the network ones, ends in a dialog. */
    @Test
    public void lowScoreOrOtherErrorShowsDialog() throws Exception {
        token();
        // Just under the threshold of 80, so the screen stays open.
        faceAnswer("{\"error_code\":0,\"result\":{\"score\":79.9}}");
        CollectVerifyActivity screen = collect();
        request();
        request();
        assertFalse(screen.isFinishing());
        assertTrue(dialogTexts().contains("人脸匹配不成功"));

        // Each new screen fetches its own token, so a token answer is queued again before
        // collect().
        token();
        faceAnswer("{\"error_code\":223113,\"error_msg\":\"face is covered\"}");
        collect();
        request();
        request();
        assertTrue(dialogTexts().contains("人证核验失败，错误码：223113"));
    }

    /** A lost connection (10000) or error 282105 shows the network panel; its retry sends again. */
    @Test
    public void networkErrorsShowPanelWhoseRetrySendsAgain() throws Exception {
        // The token request fails to connect, so no verify request follows and only one request()
        // is taken. waitUntil covers the failure callback arriving after request()'s idling.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        CollectVerifyActivity screen = collect();
        request();
        waitUntil(() -> panelShown(screen));

        token();
        faceAnswer("{\"error_code\":282105,\"error_msg\":\"image decode error\"}");
        screen.findViewById(R.id.btn_retry).performClick();
        // The panel is hidden as soon as retry is tapped, before any answer arrives.
        assertFalse(panelShown(screen));
        request();
        request();
        assertTrue(panelShown(screen));

        token();
        faceAnswer("{\"error_code\":0,\"result\":{\"score\":95}}");
        screen.findViewById(R.id.btn_retry).performClick();
        request();
        request();
        assertTrue(screen.isFinishing());
    }
}
