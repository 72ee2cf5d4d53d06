/*
 * Shows a web page whose address arrives in the launching intent's "url" extra, with JavaScript
 * and DOM storage on. The WebViewClient shows the progress bar when each page starts and hides it
 * when the page finishes, while the chrome client moves its progress in between. Back steps
 * through the WebView's history before leaving the screen.
 */
package com.dortazo.dravyaapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

public class ShopWebViewActivity extends AppCompatActivity {

    ProgressBar activityShopWebViewProgressBar;
    WebView activityShopWebView;
    AppCompatImageView activityShopWebViewBackIV;
    TextView activityShopWebViewHeadingTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_web_view);

        activityShopWebViewProgressBar = findViewById(R.id.activityShopWebViewProgressBar);
        activityShopWebView = findViewById(R.id.activityShopWebView);
        activityShopWebViewHeadingTV = findViewById(R.id.activityShopWebViewHeadingTV);
        activityShopWebViewBackIV = findViewById(R.id.activityShopWebViewBackIV);

        activityShopWebViewBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityShopWebView.getSettings().setJavaScriptEnabled(true);
        activityShopWebView.getSettings().setDomStorageEnabled(true);
        activityShopWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        activityShopWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                activityShopWebViewProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                activityShopWebViewProgressBar.setVisibility(View.GONE);
            }
        });
        activityShopWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                activityShopWebViewProgressBar.setProgress(newProgress);
            }
        });

        // getExtras() returns null when the intent has no extras, so callers must always pass
        // "url".
        String url = getIntent().getExtras().getString("url");
        activityShopWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Goes back within the page history while there is one, so the system back key leaves the
        // screen only from the first page.
        if (activityShopWebView != null && activityShopWebView.canGoBack()) {
            activityShopWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
