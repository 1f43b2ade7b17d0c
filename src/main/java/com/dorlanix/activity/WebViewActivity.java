/*
 * Shows one URL in a WebView. Callers build the launch intent with getStartIntent, and onCreate
 * reads the URL from the KEY_URL extra and loads it with JavaScript enabled and file access
 * disabled. The back button first walks the WebView history; only when it is empty does it notify
 * the Unity object "WebView" through its "CallBack" method and close.
 */
package com.dorlanix.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlanix.R;
import com.dorlanix.utils.Utils;
import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {

    private WebView webView;
    private static final String KEY_URL = "KEY_URL";
    private static final String TAG = "WebViewActivity";
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Must run before the load check below, because it fills url from the launch intent.
        getBundleData();

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new MyWebViewClient());

        Log.e(TAG, "URL::" + url);
        // A null or empty URL leaves the page blank and logs an error; the activity stays open.
        if (!TextUtils.isEmpty(url))
            webView.loadUrl(url);
        else
            Utils.showError(TAG, "Url is empty");
    }

    /**
     * KEY_URL is private, so this is the only way for outside code to set the extra that
     * getBundleData reads.
     */
    public static Intent getStartIntent(Context context, String url1) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL, url1);
        return intent;
    }

    private void getBundleData() {
        Intent intent = getIntent();
        url = intent.getStringExtra(KEY_URL);
    }

    @Override
    public void onBackPressed() {

        if (webView.canGoBack())
            webView.goBack();

        else {

            // Sends an empty message just before the activity finishes.
            UnityPlayer.UnitySendMessage("WebView", "CallBack", "");
            super.onBackPressed();
        }
    }

    class MyWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            // Returning false keeps every link inside this WebView rather than handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }
}
