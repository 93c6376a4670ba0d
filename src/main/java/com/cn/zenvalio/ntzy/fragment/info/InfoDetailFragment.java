/*
 * Shows the detail of one item fetched by id, in one of two modes chosen by the "notify" argument:
 * notice content from getNoticeContent, or an information record from infoDetail with a favourite
 * toggle in the top bar. onCreateView builds the views, then starts loadDetail and, outside notice
 * mode and when UiHelper.checkLoginRequired returns false, loadFavState. The request callbacks
 * fill the header text and pass the body to showContent. showContent sends a body that is a bare
 * link to bridgeWebView and any other HTML to the nested-scroll webView under the header. The
 * shared emptyView shows loading and errors, and its loading state blocks overlapping favourite
 * requests, while EventBus login events refresh the favourite state.
 */
package com.cn.zenvalio.ntzy.fragment.info;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.cn.zenvalio.ntzy.models.InfoData;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedScrollLayout;
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopAreaBehavior;
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopDelegateLayout;
import com.qmuiteam.qmui.nestedScroll.QMUIContinuousNestedTopWebView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;
import com.smallbuer.jsbridge.core.BridgeWebView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class InfoDetailFragment extends BaseFragment {

    /**
     * Covers the page during requests; show(true) is the loading state that isLoading() checks,
     * and showLoadError reuses it for the retry button.
     */
    private QMUIEmptyView emptyView;

    private QMUIContinuousNestedScrollLayout scrollLayout;

    private QMUIContinuousNestedTopDelegateLayout headerDelegateLayout;
    /**
     * Title and time header inflated in onCreateView; the load callbacks write R.id.title and
     * R.id.desc inside it.
     */
    View headerView;

    /**
     * Renders HTML bodies below the header; it is created in code rather than taken from the
     * layout, and onDestroy destroys it and sets it to null.
     */
    private QMUIContinuousNestedTopWebView webView;
    /**
     * Layout WebView used only when the content is a bare link; showContent hides it otherwise.
     */
    private BridgeWebView bridgeWebView;
    /**
     * Created only when notify is false, so every use sits behind a !notify check; its selected
     * state is the local record of whether the item is a favourite.
     */
    private QMUIAlphaImageButton favButton;

    /**
     * Stays empty when there are no arguments, which makes loadDetail return before any request.
     */
    private String infoId = "";
    /**
     * True selects the notice branch: notice request, header text taken from the arguments, and no
     * favourite button.
     */
    private boolean notify;

    /**
     * 取消收藏当前内容
     */
    private void removeFavorite() {
        // While an earlier favourite request shows the loading view, a second tap returns here, so
        // add and remove requests never overlap.
        if (emptyView.isLoading()) {
            return;
        }
        emptyView.show(true);
        Map<String, String> data = new HashMap<>();
        data.put("id", infoId);

        // The same "type" value is sent by addFavorite and loadFavState too.
        data.put("type", "3");
        ApiClient.getApiClient().create(ApiInterface.class).delCollect(ApiClient.makeParam(data)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable throwable) {
                // The callback can arrive after the fragment has detached; without a context the
                // views are left untouched.
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (response.body() == null) {
                    // A reply without a parsed body reuses the failure path, so the user sees the
                    // same network tip as on a transport error.
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();

                if (response.body().success()) {
                    UiHelper.showTipOrToast(getActivity(), "取消收藏成功");

                    favButton.setSelected(false);
                    favButton.setImageResource(R.mipmap.icon_fav);
                    // Only removal posts FAV_SUCCESS on EventBus; this fragment's own onEvent
                    // ignores that code.
                    EventModel eventModel = new EventModel();
                    eventModel.code = EventModel.FAV_SUCCESS;
                    EventBus.getDefault().post(eventModel);
                } else {
                    // A refusal from the server shows its message in a dialog and leaves the
                    // button state unchanged.
                    UiHelper.showTipDialog(getActivity(), response.body().message, emptyView);
                }

            }
        });
    }


    /**
     * Mirrors removeFavorite but calls addCollect; on success it marks the button selected so the
     * next tap removes, and it posts no event.
     */
    private void addFavorite() {
        if (emptyView.isLoading()) {
            return;
        }
        emptyView.show(true);
        Map<String, String> data = new HashMap<>();
        data.put("id", infoId);

        data.put("type", "3");
        ApiClient.getApiClient().create(ApiInterface.class).addCollect(ApiClient.makeParam(data)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable throwable) {
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();

                if (response.body().success()) {
                    UiHelper.showTipOrToast(getActivity(), "收藏成功");

                    favButton.setImageResource(R.mipmap.icon_faved);
                    favButton.setSelected(true);
                } else {
                    UiHelper.showTipDialog(getActivity(), response.body().message, emptyView);
                }

            }
        });
    }


    /**
     * Asks whether infoId is already a favourite; the caller disables favButton first and both
     * callbacks enable it again. Only a true result changes the button, so false, null data or a
     * failure never clears an existing selection.
     */
    private void loadFavState() {
        Map<String, String> data = new HashMap<>();
        data.put("id", infoId);
        data.put("type", "3");
        ApiClient.getApiClient().create(ApiInterface.class).favState(ApiClient.makeParam(data)).enqueue(new Callback<Repo<Boolean>>() {
            @Override
            public void onFailure(Call<Repo<Boolean>> call, Throwable throwable) {
                favButton.setEnabled(true);
                if (getContext() == null) {
                    return;
                }
            }

            @Override
            public void onResponse(Call<Repo<Boolean>> call, Response<Repo<Boolean>> response) {
                if (getContext() == null) {
                    return;
                }
                favButton.setEnabled(true);
                if (response.body() == null) {
                    return;
                }
                if (!response.body().success()) {
                    return;
                }
                // data is a boxed Boolean; a successful reply with null data counts as false.
                if (Boolean.TRUE.equals(response.body().data)) {
                    favButton.setImageResource(R.mipmap.icon_faved);
                    favButton.setSelected(true);
                }

            }
        });
    }

    /**
     * Configures bridgeWebView, the view that opens link-only content.
     */
    private void initWebView() {
        // Removes these named JavaScript interfaces from the view, where present, so page script
        // cannot call them.
        bridgeWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        bridgeWebView.removeJavascriptInterface("accessibility");
        bridgeWebView.removeJavascriptInterface("accessibilityTraversal");
        bridgeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // The older four-argument callback; the toast shows the error description for the
            // failing load.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                //发生加载错误时提示错误描述
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on a certificate error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                //在当前的webview中跳转到新的url

                String scheme = Uri.parse(url).getScheme();
                // Only http and https links load in this same view; because true is returned for
                // every URL, any other scheme, such as tel: or mailto:, is dropped rather than
                // passed to the system.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        WebSettings webSettings = bridgeWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        //设置是否启用DOM存储
        webSettings.setDomStorageEnabled(true);
        //设置是否使用宽视口
        webSettings.setUseWideViewPort(false);
        //设置是否支持JavaScript

        webSettings.setJavaScriptEnabled(true);

        //是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setAllowFileAccess(false);
        //设置是否启用应用缓存
        webSettings.setAppCacheEnabled(true);

        // 设置是否开启数据库存储API权限
        webSettings.setDatabaseEnabled(true);

        // 是否允许在WebView中访问内容URL
        webSettings.setAllowContentAccess(false);
        //是否支持多窗口
        webSettings.setSupportMultipleWindows(false);
        //开启无缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 是否允许WebView混合内容加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Fetches the body for infoId through one of two endpoints chosen by notify; every failure or
     * unsuccessful reply ends in showLoadError, whose retry button calls this method again.
     */
    private void loadDetail() {
        // TextUtils.isEmpty also covers a null id from a missing "id" argument.
        if (TextUtils.isEmpty(infoId)) {
            return;
        }
        emptyView.show(true);

        Map<String, String> data = new HashMap<>();
        if (notify) {
            data.put("noticeId", infoId);

            ApiClient.getApiClient().create(ApiInterface.class).getNoticeContent(ApiClient.makeParam(data)).enqueue(new Callback<Repo>() {
                @Override
                public void onFailure(Call<Repo> call, Throwable throwable) {
                    if (getContext() == null) {
                        return;
                    }
                    showLoadError();
                }

                @Override
                public void onResponse(Call<Repo> call, Response<Repo> response) {
                    if (getContext() == null) {
                        return;
                    }

                    // In notice mode the header text comes from the "title" and "time" arguments,
                    // not from the reply, and the body is data.toString(); a null data hides the
                    // loading view but loads no content.
                    if (response.body() != null && response.body().success()) {
                        emptyView.hide();

                        ((TextView) headerView.findViewById(R.id.title)).setText(getArguments().getString("title"));

                        ((TextView) headerView.findViewById(R.id.desc)).setText(getArguments().getString("time"));
                        if (response.body().data != null)
                            showContent(response.body().data.toString());
                    } else {
                        showLoadError();
                    }

                }
            });
        } else {
            data.put("informationInfoId", infoId);

            ApiClient.getApiClient().create(ApiInterface.class).infoDetail(ApiClient.makeParam(data)).enqueue(new Callback<Repo<InfoData>>() {
                @Override
                public void onFailure(Call<Repo<InfoData>> call, Throwable throwable) {
                    if (getContext() == null) {
                        return;
                    }
                    showLoadError();
                }

                @Override
                public void onResponse(Call<Repo<InfoData>> call, Response<Repo<InfoData>> response) {
                    if (getContext() == null) {
                        return;
                    }

                    // Here data must be non-null because its getters supply the title, time and
                    // body.
                    if (response.body() != null && response.body().success() && response.body().data != null) {
                        emptyView.hide();

                        ((TextView) headerView.findViewById(R.id.title)).setText(response.body().data.getInfoTitle());

                        ((TextView) headerView.findViewById(R.id.desc)).setText(response.body().data.getCreateTime());


                        showContent(response.body().data.getInfoContent());
                    } else {
                        showLoadError();
                    }

                }
            });
        }

    }

    private void showLoadError() {

        // show(false, ...) replaces the spinner with the error text and a retry button that reruns
        // the whole loadDetail.
        emptyView.show(false, "获取详情失败", "", "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getString returns null when "id" is absent, which loadDetail treats as empty.
            infoId = getArguments().getString("id");
            notify = getArguments().getBoolean("notify", false);
        }
        // Registered here and unregistered in onDestroy, which bounds how long onEvent can receive
        // events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.info_detail, null);
        bridgeWebView = root.findViewById(R.id.webview);
        // initWebView needs bridgeWebView assigned first, so this order must stay.
        initWebView();
        QMUITopBarLayout topBar = root.findViewById(R.id.topbar);
        topBar.addLeftBackImageButton().setOnClickListener(v -> popBackStack());

        topBar.setTitle("详情");
        if (!notify)
            favButton = topBar.addRightImageButton(R.mipmap.icon_fav, 0);
        if (!notify)
            favButton.setOnClickListener(v -> {
                // When UiHelper.checkLoginRequired returns true the tap stops here; otherwise the
                // selected state picks removal or addition.
                if (UiHelper.checkLoginRequired(getActivity(), true)) {
                    return;
                }
                if (favButton.isSelected()) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
            });
        emptyView = root.findViewById(R.id.empty);
        // Hidden until loadDetail switches it to the loading state.
        emptyView.hide();
        scrollLayout = root.findViewById(R.id.coordinator);
        scrollLayout.setDraggableScrollBarEnabled(true);

        // The header view and the code-built webView share one delegate layout, set as the top
        // area of the nested scroll layout, so the header and page body scroll as one column.
        headerDelegateLayout = new QMUIContinuousNestedTopDelegateLayout(getContext());
        headerDelegateLayout.setBackgroundColor(Color.WHITE);
        webView = new QMUIContinuousNestedTopWebView(getContext());
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.info_header, null);
        headerDelegateLayout.setHeaderView(headerView);
        headerDelegateLayout.setDelegateView(webView);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setBehavior(new QMUIContinuousNestedTopAreaBehavior(getContext()));
        scrollLayout.setTopAreaView(headerDelegateLayout, lp);

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 是否允许WebView混合内容加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike the compatibility mode of bridgeWebView, this view loads all mixed content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new QMUIWebViewClient(true, true) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView itself follow every link inside this view.
                return false;
            }
        });

        // The detail request starts before the favourite query, and the two run independently.
        loadDetail();
        // favButton stays disabled from here until loadFavState answers, and it is queried only
        // outside notice mode when checkLoginRequired with false returns false.
        if (!UiHelper.checkLoginRequired(getContext(), false)) {
            if (!notify) {
                favButton.setEnabled(false);
                loadFavState();
            }
        }
        return root;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            scrollLayout.removeView(webView);
            // Destroying releases the view's resources; setting the field to null makes the null
            // check skip this block on any later call.
            webView.destroy();
            webView = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel eventModel) {
        // A login (LOGIN_SUCCESS) triggers a fresh favourite-state query, except on a notice
        // screen, which has no favButton.
        if (eventModel.code == EventModel.LOGIN_SUCCESS && !notify) {
            loadFavState();
        }

    }

    private void showContent(String content) {
        try {
            // 内容本身是一个链接时，直接在 bridgeWebView 中打开
            if (content.startsWith("<p>http")) {

                bridgeWebView.setVisibility(View.VISIBLE);

                // replace removes every <p> and </p> in the string, not just the outer pair.
                bridgeWebView.loadUrl(content.replace("<p>", "").replace("</p>", ""));
                return;
            } else {
                bridgeWebView.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.desc).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
            webView.loadData(UiHelper.wrapHtml(content), "text/html;charset=UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
