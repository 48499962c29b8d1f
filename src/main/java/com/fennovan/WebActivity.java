package com.fennovan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the intent data (a note's page, from UploadQueueActivity). It is
 * started with FLAG_ACTIVITY_REORDER_TO_FRONT, so a running instance gets the next page through
 * onNewIntent.
 */
public class WebActivity extends Activity {

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        // Links open in this view, not in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        load(intent);
    }

    void load(Intent intent) {
        if (intent.getData() != null)
            mWebView.loadUrl(intent.getData().toString());
    }
}
