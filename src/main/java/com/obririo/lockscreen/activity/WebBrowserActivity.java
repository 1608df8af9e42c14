/*
 * Loads one page, given as the url intent extra, into a WebView that fills the activity.
 */
package com.obririo.lockscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra in a WebView (About's links, the feedback page and the
 * related images). Links followed on the page stay in this view.
 */
public class WebBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");

        WebView webView = new WebView(this);
        // Without a WebViewClient, WebView hands followed links to an outside browser app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
