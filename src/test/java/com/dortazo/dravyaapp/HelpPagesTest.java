/*
 * Checks that each help row and each on-boarding link starts WebViewActivity with the right
 * heading and URL, and that the shop and blog pages open. The URL constants come from
 * WebConstants, which the class implements so it can use them unqualified. assertPage builds the
 * started intent into a WebViewActivity, then compares the heading with the string resource and
 * the URL with the last one its WebView loaded.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortazo.dravyaapp.core.WebConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

/** HelpActivity's and OnBoardingActivity's pages in WebViewActivity, ShopWebViewActivity, BlogDetailsActivity. */
public class HelpPagesTest extends AppTestCase implements WebConstants {

    private static void assertPage(Intent started, int heading, String url) {
        assertStarted(WebViewActivity.class, started);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals(page.getString(heading), ((TextView) page.findViewById(R.id.activityWebViewHeadingTV)).getText().toString());
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.activityWebView)).getLastLoadedUrl());
    }

    @Test
    public void helpRowsAndOnBoardingLinksOpenTheirPages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Each row holds a help row's id, its heading string and its URL, in the order the casts
        // in the loop expect.
        Object[][] rows = {{R.id.activityHelpSearchRL, R.string.how_to_search_dravya, SEARCH_DRAVYA_URL},
                {R.id.activityHelpFAQRL, R.string.faqs, FAQ_URL},
                {R.id.activityHelpTutorialsRL, R.string.watch_tutorials, TUTORIAL_URL},
                {R.id.activityHelpAboutUsRL, R.string.about_us, ABOUT_US_URL},
                {R.id.activityHelpPPRL, R.string.privacy_policy, PP_URL},
                {R.id.activityHelpTOURL, R.string.terms_of_use, TOU_URL},
                {R.id.activityHelpDisclaimerRL, R.string.disclaimer, DISCLAIMER_URL},
                {R.id.activityHelpTransliterationRL, R.string.transliteration, TRANSLITERATION_URL}};
        for (Object[] row : rows) {
            tap(help.findViewById((Integer) row[0]));
            assertPage(nextStarted(), (Integer) row[1], (String) row[2]);
        }

        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // The on-boarding terms and privacy links lead to the same pages as the matching help
        // rows.
        tap(onBoarding.findViewById(R.id.activityOnBoardTOUTV));
        assertPage(nextStarted(), R.string.terms_of_use, TOU_URL);
        tap(onBoarding.findViewById(R.id.activityOnBoardPPTV));
        assertPage(nextStarted(), R.string.privacy_policy, PP_URL);
    }

    @Test
    public void shopPageLoadsItsUrlAndBackIconClosesItAndBlogDetailsShowsItsLayout() {
        String url = "https://greenvalley.example/shop/triphala-churna";
        ShopWebViewActivity shop = Robolectric.buildActivity(ShopWebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) shop.findViewById(R.id.activityShopWebView)).getLastLoadedUrl());
        // The back icon finishes the shop page.
        tap(word(shop.findViewById(R.id.activityShopWebViewBackIV)));
        assertTrue(shop.isFinishing());

        Activity blog = Robolectric.buildActivity(BlogDetailsActivity.class).setup().get();
        assertFalse(blog.isFinishing());
        // The blog screen needs no extras: it stays open and puts one root view into the content
        // frame.
        assertEquals(1, ((ViewGroup) blog.findViewById(android.R.id.content)).getChildCount());
    }
}
