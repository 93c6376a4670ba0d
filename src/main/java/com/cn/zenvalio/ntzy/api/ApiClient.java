/*
 * Builds one shared OkHttpClient and lazily creates a single Retrofit instance on top of it, plus
 * helpers that turn parameters into JSON request bodies and constants for server and H5 page URLs.
 * Every request passes through one interceptor. It first calls isConnected, and when offline it
 * posts a NET_ERROR event and throws NoNetworkException; otherwise it attaches the logged-in
 * person's token as the Authorization header. getApiClient keeps its Retrofit in a static field
 * until clear() nulls it, and every Retrofit it builds reuses the same OkHttpClient.
 */
package com.cn.zenvalio.ntzy.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.models.EventModel;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit requires a base URL ending in "/", so relative paths like "login" resolve under
     * GENERAL-HOSPITAL-API/. The system property "api.base.url" points it elsewhere (tests, runs).
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://portal.clinic.example/GENERAL-HOSPITAL-API/");
    public static final String BASE_H5="https://portal.clinic.example/";
    public static final String BASE="https://portal.clinic.example/";
    public static final String UPDATE="";
    public static final String AUTH_URL = "https://portal.clinic.example/jknt-auth";//认证
    public static final String WEB_PREFERENCE="";
    public static final boolean DEBUG=false;
    public static final boolean SIMPLE_FLAG=true;

    /**
     * The page URLs are plain concatenations, so BASE_H5 must end in "/"; LOW_URL, for example,
     * becomes BASE_H5 followed by "jknt-h5/low.html".
     */
    public static final String LOW_URL=BASE_H5+"jknt-h5/low.html";
    public static final String PRIVACY_URL=BASE_H5+"jknt-h5/privacy.html";
    public static final String PROTOCAL_URL=BASE_H5+"jknt-h5/protocol.html";
    public static final String ABOUT_URL=BASE_H5+"jknt-h5/about.html";
    public static final String FUNCTION_URL=BASE_H5+"jknt-h5/function.html";
    /**
     * Like BASE_URL, this can be overridden with a system property, here "mqtt.url", before the
     * class is loaded.
     */
    public static final String MQTT_URL=System.getProperty("mqtt.url", "tcp://203.0.113.10:1883");
    /// ->h5 chat
    public static final String CHAT_URL=BASE_H5+"jknt-h5/h5/index.html#";


    public static final String HEALTH_URL=BASE_H5+ "jknt-h5/h5/#/pages/healthrecord/healthrecord";

    public final static String BANNER_TYPE = "1";

    /**
     * Cached by getApiClient and reset only by clear().
     */
    public static Retrofit retrofit;


    /**
     * Connect, read and write each get a 60-second timeout.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .proxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Returning NO_PROXY for every URI makes every connection go directly to the
                    // host, whatever proxy the device has configured.
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                // No proxy is ever returned, so there is nothing to record or retry here.
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            })
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Request customization: add request headers
                    if (!isConnected()) {
                        // NET_ERROR tells EventBus subscribers that there is no network. It is
                        // posted before the throw so the UI can react even though the call fails.
                        EventModel event = new EventModel();
                        event.code = EventModel.NET_ERROR;
                        EventBus.getDefault().post(event);
                        throw new NoNetworkException();
                    }
                    Request request = chain.request();
                    // The header is added only when the user is logged in and the token is
                    // non-empty; otherwise the request goes out unchanged. header() replaces any
                    // existing Authorization value rather than adding a second one.
                    if (MyApplication.getInstance().isLoggedIn()
                            && !TextUtils.isEmpty(MyApplication.getInstance().getPerson().getToken())) {
                        request = request.newBuilder()
                                .header("Authorization", MyApplication.getInstance().getPerson().getToken())
                                .method(request.method(), request.body())
                                .build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    /**
     * Only the Retrofit is dropped; the next getApiClient() call builds a new one on the same
     * OkHttpClient and interceptor.
     */
    public static void clear() {
        retrofit = null;
    }


    public static Retrofit getApiClient() {
        if(retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }


    /**
     * A network that is still connecting counts as connected, so the interceptor lets the request
     * through. A null active network counts as offline.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Sends an empty JSON object, "{}", for endpoints that take no parameters.
     */
    public static RequestBody makeNoParam()  {
        Map<String, String> map = new HashMap<>();
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(map).toString());
    }

    /**
     * Sends the object as the JSON body.
     */
    public static RequestBody makeParam(JSONObject jo) throws Exception {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jo.toString());
    }

    /**
     * Serializes the map exactly as given, without the fields that makeParam(Map) adds.
     */
    public static RequestBody param(Map<String, String> p){
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(p).toString());
    }

    /**
     * Writes into the caller's map, overwriting any existing keys of the same names. For example,
     * {"id":"5"} is sent with platform "android", version "1.0.0", channel "App" and time set to
     * the current epoch milliseconds as a string.
     */
    public static RequestBody makeParam(Map<String, String> p) {
        p.put("platform", "android");
        p.put("version", "1.0.0");
        p.put("channel", "App");
        p.put("time", new Date().getTime() + "");
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(p).toString());
    }


}
