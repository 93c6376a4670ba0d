/*
 * Calls the face cloud service over OkHttp. init must run first to build the client and set the
 * base URL. getAccessToken then fetches a token, stores it in the singleton and appends it to each
 * later verify request. Both requests go through enqueue, which reads the body on the OkHttp
 * thread, turns failures into FaceException and posts the result or error to the main looper.
 */
package com.cn.zenvalio.ntzy.face;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 人脸识别云接口（百度 AIP）：取 access token，人证核验.
 * The base URL comes from the system property "face.api.url" (it must end with '/'), default
 * https://aip.baidubce.com/. Paths under it:
 * - token: POST oauth/2.0/token?grant_type=client_credentials&client_id=..&client_secret=..
 * - verify, type 0 (plain image): POST rest/2.0/face/v3/person/verify?access_token=..
 * - verify, type 1 (sec image):   POST rest/2.0/face/v4/mingjing/verify?access_token=..
 * Callbacks run on the main thread. A failed connection is FaceException 10000, an HTTP error
 * status is a FaceException with that status.
 */
public class FaceApiService {
    public static final String BASE_URL_PROPERTY = "face.api.url";
    private static final String DEFAULT_BASE_URL = "https://aip.baidubce.com/";

    private static FaceApiService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private String baseUrl;
    /**
     * Written inside the token parser, on the OkHttp callback thread; verify sends whatever value
     * is here when it is called.
     */
    private String accessToken;

    public static synchronized FaceApiService getInstance() {
        if (instance == null) {
            instance = new FaceApiService();
        }
        return instance;
    }

    /**
     * Builds the HTTP client once and reads the base URL again on each call.
     */
    public void init() {
        baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (client == null) {
            // Timeouts are 15 s to connect and 30 s for each read and each write. Exceeding one
            // reaches onFailure and so becomes error 10000.
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * The token is also kept for the verify calls that follow.
     */
    public void getAccessToken(OnResultListener<AccessToken> listener, String apiKey, String secret) {
        // HttpUrl.parse returns null for a base that is not a valid http or https URL, so the
        // chained newBuilder needs init to have set a valid base. The builder percent-encodes the
        // credentials.
        HttpUrl url = HttpUrl.parse(baseUrl + "oauth/2.0/token").newBuilder()
                .addQueryParameter("grant_type", "client_credentials")
                .addQueryParameter("client_id", apiKey)
                .addQueryParameter("client_secret", secret)
                .build();
        // An empty body with no media type, since every input travels in the query string.
        Request request = new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build();
        enqueue(request, new ResponseParser<AccessToken>() {
            @Override
            public AccessToken parse(String json) throws FaceException {
                AccessToken token = new TokenParser().parse(json);
                // Stored before the listener is posted, so a verify started from onResult already
                // uses the new token.
                accessToken = token.getAccessToken();
                return token;
            }
        }, listener);
    }

    public void verify(RequestParams params, int type, OnResultListener<VerifyResult> listener) {
        // Any type other than 1 uses the v3 path; for example, 0 and 2 both go to person/verify.
        String path = type == 1 ? "rest/2.0/face/v4/mingjing/verify" : "rest/2.0/face/v3/person/verify";
        HttpUrl url = HttpUrl.parse(baseUrl + path).newBuilder()
                .addQueryParameter("access_token", accessToken)
                .build();
        // The multipart body carries the params and files from RequestParams, with each file sent
        // under the form field image.
        MultipartRequestBody body = new MultipartRequestBody();
        body.setParams(params.getParams());
        body.setFiles(params.getFiles());
        body.setFileFieldName("image");
        Request request = new Request.Builder().url(url).post(body).build();
        enqueue(request, new VerifyResultParser(), listener);
    }

    private <T> void enqueue(Request request, final ResponseParser<T> parser, final OnResultListener<T> listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, new FaceException(10000, "network error", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check, so an HTTP error carries the
                    // server text as its message; for example, a 401 becomes FaceException(401,
                    // body).
                    String json = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new FaceException(response.code(), json);
                    }
                    // Parsing runs here on the OkHttp thread; only the listener call moves to the
                    // main thread.
                    final T result = parser.parse(json);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                } catch (IOException e) {
                    deliverError(listener, new FaceException(10000, "network error", e));
                } catch (FaceException e) {
                    deliverError(listener, e);
                } finally {
                    // Closed on every path, including errors, so the connection is released.
                    response.close();
                }
            }
        });
    }

    /**
     * Errors, like results, are posted to the main looper, so listeners can touch views.
     */
    private void deliverError(final OnResultListener<?> listener, final FaceException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }
}
