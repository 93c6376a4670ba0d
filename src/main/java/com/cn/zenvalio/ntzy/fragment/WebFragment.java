/*
 * Builds a top bar and a JS-bridge web view, taking the title and url from the fragment arguments.
 * The back button pops this fragment. A face-auth handler is registered before the page loads, so
 * the page can call it.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.bridge.FaceAuthHandler;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.smallbuer.jsbridge.core.BridgeWebView;

/**
 * Shows the "url" argument under the "title" argument; its pages may call the bridge handler
 * "faceAuth" (FaceAuthHandler).
 */
public class WebFragment extends QMUIFragment {

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.web_fragment, null);
        QMUITopBarLayout topbar = root.findViewById(R.id.topbar);
        topbar.addLeftBackImageButton().setOnClickListener(v -> popBackStack());
        // getArguments must be non-null here, so the fragment has to be opened with a Bundle, as
        // MapNavigator.openWeb does.
        topbar.setTitle(getArguments().getString("title"));
        BridgeWebView webView = root.findViewById(R.id.web);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Registered before loadUrl, so the handler already exists when the page's scripts run.
        webView.addHandlerLocal("faceAuth", new FaceAuthHandler());
        webView.loadUrl(getArguments().getString("url"));
        return root;
    }
}
