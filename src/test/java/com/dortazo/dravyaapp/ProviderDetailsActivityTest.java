/*
 * Robolectric tests for the provider details screen. They cover provider 401's profile fields, its
 * marketed products and ingredients with the taps on them, and provider 402 loaded after the
 * access tokens expire. Lists fill after setup, so each test waits for child rows before reading
 * them. Shop cards start ShopWebViewActivity with a url extra, and row taps are checked with
 * assertOpened.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 4: the provider screen with its profile, marketed ingredients and marketed products. */
public class ProviderDetailsActivityTest extends AppTestCase {

    private static RecyclerView products(ProviderDetailsActivity a) {
        return a.findViewById(R.id.activityProviderDetailsMPRV);
    }

    @Test
    public void profileAndMarketedProductsShowAndRowAndShopLinkOpen() {
        ProviderDetailsActivity a = openDetails(ProviderDetailsActivity.class, 401);
        waitFor(() -> products(a).getChildCount() > 0);
        // The fields are read in screen order and joined; the title and name views both show the
        // provider's name.
        int[] fields = {R.id.activityProviderDetailsTitleTV, R.id.activityProviderDetailsNameTV, R.id.activityProviderDetailsDescriptionTV, R.id.activityProviderDetailsFullProfileTV,
                R.id.activityProviderDetailsAddressTV, R.id.activityProviderDetailsEmailTV, R.id.activityProviderDetailsCallTV, R.id.activityProviderDetailsWebsiteTV};
        StringBuilder profile = new StringBuilder();
        for (int id : fields) profile.append(texts(a.findViewById(id)));
        assertEquals("Green Valley Herbals\nGreen Valley Herbals\nMaker of classical powders\nA family pharmacy making classical formulations since 1985.\n"
                + "12 Market Road, Kochi, Kerala\ncare@greenvalley.example\n+91 484 200 0000\nhttps://greenvalley.example\n", profile.toString());
        // Provider 401 shows no video icon.
        assertFalse(a.findViewById(R.id.activityProviderDetailsVideoIV).isShown());
        // Each product row lists its position, name, form and stock, plus a Shop line when a shop
        // card is shown.
        assertEquals("1.\nTriphala Churna\nChurna\nIn stock\nShop\n2.\nAshwagandha Churna\nChurna\nIn stock\nShop\n", texts(products(a)));

        tap(products(a).getChildAt(0).findViewById(R.id.itemListMarketedProductsMainLL));
        assertOpened(ProductDetailsActivity.class, "201");
        tap(products(a).getChildAt(1).findViewById(R.id.itemListMarketedProductsShopCV));
        Intent shop = nextStarted();
        assertStarted(ShopWebViewActivity.class, shop);
        assertEquals("https://greenvalley.example/shop/ashwagandha", shop.getStringExtra("url"));
    }

    @Test
    public void marketedIngredientsCollapseAndOpenTheirIngredientAndShop() {
        ProviderDetailsActivity a = openDetails(ProviderDetailsActivity.class, 401);
        RecyclerView herbs = a.findViewById(R.id.activityProviderDetailsMIRV);
        // Two ingredient rows are awaited. The section's text, read next, starts with its header
        // line.
        waitFor(() -> herbs.getChildCount() == 2);
        assertEquals("Marketed ingredients\n1.\nAshwagandha\nRoot\nDried root\nIn stock\nShop\n2.\nAmalaki\nFruit\nDried fruit\nLimited\n",
                texts(a, R.id.activityProviderDetailsMILL));

        // The section's header is the container's first child; the tap collapses the ingredient
        // list.
        android.view.View header = ((android.view.ViewGroup) a.findViewById(R.id.activityProviderDetailsMILL)).getChildAt(0);
        tap(header);
        assertFalse(herbs.isShown());
        // The second tap reopens the list so its rows can be tapped.
        tap(header);
        tap(herbs.getChildAt(0).findViewById(R.id.itemListMarketedIngredientsNameTV));
        assertOpened(IngredientDetailsActivity.class, "101");
        tap(herbs.getChildAt(0).findViewById(R.id.itemListMarketedIngredientsShopCV));
        Intent shop = nextStarted();
        assertStarted(ShopWebViewActivity.class, shop);
        assertEquals("https://greenvalley.example/shop/ashwagandha-root", shop.getStringExtra("url"));
    }

    @Test
    public void expiredTokenIsRefreshedAndProductWithoutLinkHasNoShopCard() {
        signIn(R.id.activityLoginGoogleCV);
        // Every access token is made expired before the screen opens, yet the asserts below still
        // find provider 402's data.
        backend.expireAccessTokens();
        ProviderDetailsActivity a = Robolectric.buildActivity(ProviderDetailsActivity.class,
                new Intent().putExtra("id", "402")).setup().get();
        assertFalse(a.findViewById(R.id.activityProviderDetailsVideoIV).isShown()); // no link yet: a tap would do nothing
        waitFor(() -> products(a).getChildCount() > 0);
        assertEquals("Northern Hills Pharmacy\n", texts(a.findViewById(R.id.activityProviderDetailsTitleTV)));
        assertEquals("1.\nAshwagandha Churna\nChurna\nLimited\n2.\nVital Rasayana Tablets\nTablet\nIn stock\nShop\n", texts(products(a)));
        // The first product has no Shop line and no shop card shown, while the second keeps one.
        assertFalse(products(a).getChildAt(0).findViewById(R.id.itemListMarketedProductsShopCV).isShown());
        // The video icon appears once the provider's data has loaded.
        assertTrue(a.findViewById(R.id.activityProviderDetailsVideoIV).isShown());
        assertFalse(a.findViewById(R.id.activityProviderDetailsMILL).isShown()); // it markets no ingredients
    }
}
