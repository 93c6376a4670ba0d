package com.cn.zenvalio.ntzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.models.PersonModel;
import com.qmuiteam.qmui.arch.QMUIFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the app's tests: the backend is a MockWebServer on the port of ApiClient's
 * "api.base.url" setting (the pom points it at 127.0.0.1), screens are started in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MockWebServer server;
    protected MainActivity activity;
    private ActivityController<MainActivity> controller;
    /**
     * MockWebServer's thread reads answers and writes sent while the test thread reads them too,
     * hence the concurrent collections.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected final List<String> sent = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // api.base.url must hold a full URL, or HttpUrl.get fails before any test runs.
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(System.getProperty("api.base.url")).port());
        // On a device Retrofit calls back on the main thread; on the JVM it needs telling.
        ApiClient.retrofit = ApiClient.getApiClient().newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
    }

    @After
    public void stopServer() throws Exception {
        // Destroyed screens leave EventBus, so no test sees another's fragments.
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    /** Queues a backend answer: {"success":true,"code":"0","data":data}, or a refusal with msg. */
    protected void answer(String dataJson) {
        // dataJson goes in raw, so it must already be JSON, such as "null", an array or an object.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"code\":\"0\",\"message\":\"\",\"data\":" + dataJson + "}"));
    }

    protected void refuse(String message) {
        // The message is inserted unescaped and must hold no quote or backslash.
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"code\":\"1\",\"message\":\"" + message + "\"}"));
    }

    /** Queues an HTTP error (500) with no body: Retrofit's body() is then null. */
    protected void error() {
        server.enqueue(new MockResponse().setResponseCode(500));
    }

    /** An answer by path that is an HTTP error (500) with no body. */
    protected static final String ERROR = "HTTP 500";

    /** Answers by path from {@link #answers} (the data of a success, or {@link #ERROR}; other paths
     * are refused), for screens that send several requests at once; each request is kept in {@link #sent}. */
    protected void answerByPath() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Keys of answers are the path after "/api/", query string included.
                String path = r.getPath().substring("/api/".length());
                // Each request is recorded before it is answered, so lastSent also sees refused
                // ones. Its body is consumed here.
                sent.add(path + " " + r.getBody().readUtf8());
                String data = answers.get(path);
                if (ERROR.equals(data)) return new MockResponse().setResponseCode(500);
                return new MockResponse().setBody(data == null ? "{\"success\":false,\"code\":\"1\",\"message\":\"拒绝\"}"
                        : "{\"success\":true,\"code\":\"0\",\"message\":\"\",\"data\":" + data + "}");
            }
        });
    }

    /** The last request sent to path while answering by path ("path body"), or null. */
    protected String lastSent(String path) {
        // The search runs newest first. The trailing space keeps "a" from matching "ab".
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).startsWith(path + " ")) return sent.get(i);
        return null;
    }

    /** Takes the next request sent to the backend, then lets its callback run on the main thread. */
    protected RecordedRequest request() throws Exception {
        // This waits up to 10 s for the request. Then 20 rounds of 20 ms, about 400 ms, let
        // OkHttp's thread post the callback, and each round runs what has reached the main looper.
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no request sent");
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
        return r;
    }

    /**
     * This runs the main looper's due tasks, which include the Retrofit callbacks posted by the
     * executor set in startServer.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void waitUntil(BooleanSupplier done) throws Exception {
        // It polls up to 500 × 20 ms, about 10 s, idling each time so main-thread callbacks can
        // change the condition.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Starts MainActivity, the app's start (its first screen is the search). */
    protected MainActivity start() {
        // setup() takes the screen through create, start and resume. The controller is kept so
        // stopServer can destroy it.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        return activity = controller.get();
    }

    /** Opens the fragment in MainActivity, started first if need be. */
    protected <T extends Fragment> T open(T fragment) {
        if (activity == null) start();
        // The fragment must be a QMUIFragment, or the cast throws.
        activity.startFragment((QMUIFragment) fragment);
        idle();
        return fragment;
    }

    /** The screen on top (Glide adds fragments of its own, which are skipped). */
    protected Fragment current() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The walk starts from the top. With no QMUIFragment in the list the index drops below 0
        // and get throws.
        for (int i = fragments.size() - 1; ; i--) {
            if (fragments.get(i) instanceof QMUIFragment) return fragments.get(i);
        }
    }

    /**
     * The person is saved through MyApplication so screens find a logged-in user, with token "tk-"
     * plus the id.
     */
    protected static void login(String userId, String authentication) {
        PersonModel person = new PersonModel();
        person.setUserId(userId);
        person.setToken("tk-" + userId);
        person.setIdCard("110101199003074514");
        person.setIsAuthentication(authentication);
        MyApplication.getInstance().savePerson(person);
    }

    /** Every text shown under the view, in tree order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only a TextView's own visibility counts. Children of a hidden group are still visited,
        // and EditTexts and Buttons are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Texts of the latest dialog shown (tip, message or bottom sheet). */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog shown yet the result is an empty list, not null.
        if (dialog == null) return new ArrayList<>();
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first, this returns the first exact match in tree order, visible or not, or null when
     * there is none.
     */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
