package com.company.project.activity;

import android.os.Bundle;

import com.company.project.CommConstants;
import com.company.project.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Shows a web page: extra "title" in the header, extra CommConstants.WEB_URL ("url") in the
 * WebView (X5, which falls back to the system WebView). It fills in the page shell of
 * PrivacyAgreementActivity and its layout; links open inside the page, back goes back in the page
 * history first.
 */
public class WebViewActivity extends PrivacyAgreementActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the PrivacyAgreementActivity layout that holds R.id.web_view.
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A WebViewClient set on the view keeps links loading inside it instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(CommConstants.WEB_URL);
        // Without a URL the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still exists.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
