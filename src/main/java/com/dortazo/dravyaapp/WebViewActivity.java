/*
 * Shows one informational web page inside the app, with a heading above it. onCreate inflates the
 * layout, binds the web view, heading and back icon, and enables JavaScript and DOM storage. It
 * then installs a client so that links open in this view, and picks the heading string and URL
 * from whichever boolean flag in the launching intent's extras is true. The back icon closes the
 * screen.
 */
package com.dortazo.dravyaapp;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.WebConstants;

/**
 * Implementing WebConstants lets the URL constants below be used without a qualifier.
 */
public class WebViewActivity extends BaseActivity implements WebConstants {

    /**
     * These views are bound once in onCreate, after setContentView, and are only used there.
     */
    WebView activityWebView;
    TextView activityWebViewHeadingTV;
    AppCompatImageView activityWebViewBackIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        activityWebView = findViewById(R.id.activityWebView);
        activityWebViewHeadingTV = findViewById(R.id.activityWebViewHeadingTV);
        activityWebViewBackIV = findViewById(R.id.activityWebViewBackIV);

        // JavaScript and DOM storage are switched on before any page loads, so scripts and storage
        // work from the first request.
        activityWebView.getSettings().setJavaScriptEnabled(true);
        activityWebView.getSettings().setDomStorageEnabled(true);
        activityWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Returning false lets the WebView load a tapped link itself rather than hand it to
        // another app.
        activityWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        // The flags are tested in a fixed order, so if two are true only the first one counts; for
        // example isTerms and isFaq both true shows the terms page. A missing key reads as false.
        // If no flag is set, the heading stays as the layout leaves it and nothing loads. The
        // launching intent must carry an extras bundle, since getExtras() is used directly.
        if (getIntent().getExtras().getBoolean("isTerms")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.terms_of_use));
            activityWebView.loadUrl(TOU_URL);
        } else if (getIntent().getExtras().getBoolean("isPrivacy")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.privacy_policy));
            activityWebView.loadUrl(PP_URL);
        } else if (getIntent().getExtras().getBoolean("isSearch")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.how_to_search_dravya));
            activityWebView.loadUrl(SEARCH_DRAVYA_URL);
        } else if (getIntent().getExtras().getBoolean("isFaq")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.faqs));
            activityWebView.loadUrl(FAQ_URL);
        } else if (getIntent().getExtras().getBoolean("isTutorial")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.watch_tutorials));
            activityWebView.loadUrl(TUTORIAL_URL);
        } else if (getIntent().getExtras().getBoolean("isAbout")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.about_us));
            activityWebView.loadUrl(ABOUT_US_URL);
        } else if (getIntent().getExtras().getBoolean("isDisclaimer")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.disclaimer));
            activityWebView.loadUrl(DISCLAIMER_URL);
        } else if (getIntent().getExtras().getBoolean("isTransliteration")) {
            activityWebViewHeadingTV.setText(getResources().getString(R.string.transliteration));
            activityWebView.loadUrl(TRANSLITERATION_URL);
        }

        // Finishing returns to whatever screen started this one.
        activityWebViewBackIV.setOnClickListener(view -> finish());
    }
}
