/*
 * Shows the operator's real-time data page in a WebView, with a loading panel, an error panel
 * holding a retry button, and the WebView itself taking turns on screen. onCreateView binds the
 * views, installs the WebViewClient and then calls loadPage, whose address comes from the stored
 * op number and the app language. Page-start, page-finish and main-frame-error callbacks move
 * between the panels, and onDestroyView stops and destroys the WebView.
 */
package com.lorlevo.app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixrevia.app5512.R;
import com.lorlevo.app.util.LocaleHelper;
import com.lorlevo.app.util.PreferenceUtils;

/**
 * OP 即時資料頁面 Fragment
 * 透過 WebView 載入網頁版頁面
 */
public class OpRealtimeFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;
    /**
     * The three show methods keep exactly one of this panel, errorLayout and the WebView visible.
     */
    private LinearLayout errorLayout;

    private void retryLoad() {
        this.loadPage();
    }

    private void loadPage() {
        // Nothing loads while the fragment is detached, since the language lookup needs a context.
        if (this.getContext() == null) return;

        String opNumber = PreferenceUtils.getString("op_number");
        // An empty or null stored op number shows the error panel and never reaches the WebView.
        if (TextUtils.isEmpty(opNumber)) {
            this.showError();
            return;
        }

        String lang = LocaleHelper.getLanguage(this.getContext());

        // Values pass through the URI builder so they are encoded; a stored "  B7" becomes
        // op_number=B7, followed by embedded=1 and lang.
        String url = Uri.parse("https://portal.example/op/realtime").buildUpon()
                .appendQueryParameter("op_number", opNumber.trim())
                .appendQueryParameter("embedded", "1")
                .appendQueryParameter("lang", lang)
                .build()
                .toString();

        // The loading panel appears right away, before the WebView reports the page start.
        this.showLoading();
        this.webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = this.webView.getSettings();
        // The embedded page depends on script and DOM storage being enabled; the viewport settings
        // scale it to the screen width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed main frame still finishes; its error view stays until the next start.
                if (errorLayout.getVisibility() != View.VISIBLE) {
                    showContent();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources leave the panels unchanged; only a failed main document
                // shows the error panel.
                if (request != null && request.isForMainFrame()) {
                    showError();
                }
            }
        });
    }

    private void showContent() {
        this.loadingLayout.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
    }

    private void showError() {
        this.loadingLayout.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.GONE);
    }

    private void showLoading() {
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.errorLayout.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mView = inflater.inflate(R.layout.fragment_op_realtime, container, false);
        this.webView = this.mView.findViewById(R.id.webview);
        this.progressBar = this.mView.findViewById(R.id.progress_bar);
        this.loadingLayout = this.mView.findViewById(R.id.loading_layout);
        this.errorLayout = this.mView.findViewById(R.id.error_layout);

        // Retry rebuilds the address, so a newly stored op number or language takes effect.
        this.mView.findViewById(R.id.btn_retry).setOnClickListener(v -> this.retryLoad());

        this.setupWebView();
        this.loadPage();

        return this.mView;
    }

    @Override
    public void onDestroyView() {
        if (this.webView != null) {
            // Stopping and destroying here frees the WebView along with the view; the null
            // assignment makes the check skip it on a later call.
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }
}
