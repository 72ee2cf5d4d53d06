/*
 * Presents the help menu. Each of the eight rows opens WebViewActivity with a single boolean extra
 * set to true, and the back icon closes the screen. The extra key is the only thing that differs
 * between destinations, so WebViewActivity must recognise each key.
 */
package com.dortazo.dravyaapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

public class HelpActivity extends AppCompatActivity {
    RelativeLayout activityHelpSearchRL, activityHelpFAQRL, activityHelpTutorialsRL, activityHelpAboutUsRL,
            activityHelpPPRL, activityHelpTOURL, activityHelpDisclaimerRL, activityHelpTransliterationRL;
    AppCompatImageView activityHelpBackIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        activityHelpBackIV = findViewById(R.id.activityHelpBackIV);
        activityHelpSearchRL = findViewById(R.id.activityHelpSearchRL);
        activityHelpFAQRL = findViewById(R.id.activityHelpFAQRL);
        activityHelpTutorialsRL = findViewById(R.id.activityHelpTutorialsRL);
        activityHelpAboutUsRL = findViewById(R.id.activityHelpAboutUsRL);
        activityHelpPPRL = findViewById(R.id.activityHelpPPRL);
        activityHelpTOURL = findViewById(R.id.activityHelpTOURL);
        activityHelpDisclaimerRL = findViewById(R.id.activityHelpDisclaimerRL);
        activityHelpTransliterationRL = findViewById(R.id.activityHelpTransliterationRL);

        // finish() returns to whichever screen started this one, with no result set.
        activityHelpBackIV.setOnClickListener(v -> finish());

        // Each row builds a new Intent; the extra keys (isSearch, isFaq, isTutorial, isAbout,
        // isPrivacy, isTerms, isDisclaimer, isTransliteration) must match the names
        // WebViewActivity reads. Renaming one here without changing it there would silently open
        // the wrong content.
        activityHelpSearchRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isSearch", true)));

        activityHelpFAQRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isFaq", true)));

        activityHelpTutorialsRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isTutorial", true)));

        activityHelpAboutUsRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isAbout", true)));

        activityHelpPPRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isPrivacy", true)));

        activityHelpTOURL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isTerms", true)));

        activityHelpDisclaimerRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isDisclaimer", true)));

        activityHelpTransliterationRL.setOnClickListener(v -> startActivity(new Intent(HelpActivity.this, WebViewActivity.class).putExtra("isTransliteration", true)));
    }
}
