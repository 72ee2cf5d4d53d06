/*
 * Robolectric tests for the product details screen, and for links that start ShopWebViewActivity
 * with a url extra. open waits until the featured list and the ingredients list both have laid-out
 * rows. toggles taps a header twice and checks that its content hides and then shows again;
 * headersToggleTheirSections does the same for a run of header-content id pairs. Products 201, 202
 * and 203 carry different data, and provider 402 is opened for its video link.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Job 2: the product screen; job 9: the links that open ShopWebViewActivity. */
public class ProductDetailsActivityTest extends AppTestCase {

    private ProductDetailsActivity open(int id) {
        ProductDetailsActivity a = openDetails(ProductDetailsActivity.class, id);
        RecyclerView featured = a.findViewById(R.id.activityProductDetailsFeaturedRV);
        // The rows must be laid out, not merely counted by the adapter, because the tests reach
        // into them through getChildAt.
        waitFor(() -> featured.getChildCount() > 0 && rows(a, R.id.activityProductIngredientsRV).getChildCount() > 0);
        return a;
    }

    private static RecyclerView rows(android.app.Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void detailsIngredientsRelatedFeaturedAndMarketedProvidersShow() {
        ProductDetailsActivity a = open(201);
        assertEquals("Triphala Churna (\u0924\u094d\u0930\u093f\u092b\u0932\u093e \u091a\u0942\u0930\u094d\u0923)\n", texts(a, R.id.activityProductDetailsTitleTV));
        assertEquals("Taken with warm water.\n", texts(a, R.id.activityProductNotesTV));
        assertEquals("2\n", texts(a, R.id.activityProductIngredientsCountTV));
        String ingredients = texts(a, R.id.activityProductIngredientsRV);
        // Each ingredient row gives position, name, part and form, the amount in tola with its
        // gram equivalent, the scientific name and a link line. At the default quantity of 2.0,
        // the first ingredient reads 1.0 tola and 11.7 gram.
        assertTrue(ingredients, ingredients.startsWith("1.\nAmalaki\nFruit  Powder\n1.0  Tola\n11.7  Gram\nScientific name\nPhyllanthus emblica L.\nView full details\n"));
        assertTrue(ingredients, ingredients.contains("2.\nHaritaki\n"));
        // The quantity field starts at 2.0, the quantity the listed amounts are shown for.
        assertEquals("2.0", ((EditText) a.findViewById(R.id.activityProductDetailsQuantityET)).getText().toString());
        // A related product shows how much of this product's ingredient list it shares, 50% here.
        assertEquals("1.\nVital Rasayana Tablets\n50% Ingredients match\n", texts(a, R.id.activityProductRelatedProductsRV));
        assertEquals("Green Valley Herbals\nIn stock\nShop\n", texts(a, R.id.activityProductFeaturedProviderRV));
        // The same provider appears both as the featured provider and in the market info list.
        assertEquals("Green Valley Herbals\nIn stock\nShop\n", texts(a, R.id.activityProductMarketInfoRV));
        assertEquals(3, rows(a, R.id.activityProductDetailsFeaturedRV).getAdapter().getItemCount());

        // The second ingredient row's link opens ingredient 103, and the first related product
        // opens product 203.
        tap(rows(a, R.id.activityProductIngredientsRV).getChildAt(1).findViewById(R.id.itemListDetailsIngredientViewFullDetailsTV));
        assertOpened(IngredientDetailsActivity.class, "103");
        tap(rows(a, R.id.activityProductRelatedProductsRV).getChildAt(0).findViewById(R.id.itemListRelatedProductsMainLL));
        assertOpened(ProductDetailsActivity.class, "203");
    }

    /** Taps each header twice: its content (the view after it) is hidden, then shown again. */
    static void headersToggleTheirSections(android.app.Activity a, int... headerThenContent) {
        // Ids come in header-content pairs; an odd count would read past the end of the array on
        // the last step.
        for (int i = 0; i < headerThenContent.length; i += 2) toggles(a.findViewById(headerThenContent[i]), a.findViewById(headerThenContent[i + 1]));
    }

    static void toggles(View header, View content) {
        // getResourceEntryName needs the header to have an id; for a view without one it throws
        // Resources.NotFoundException.
        String name = header.getResources().getResourceEntryName(header.getId());
        assertTrue(name, content.isShown());
        // Each call ends with the content shown again, so a later pair can use this content as its
        // own header, as the properties actions view does.
        tap(header);
        assertFalse(name, content.isShown());
        tap(header);
        assertTrue(name, content.isShown());
    }

    @Test
    public void sectionHeadersCollapseAndExpandTheirSectionsByTouch() {
        ProductDetailsActivity a = open(201);
        // An ingredient row is itself collapsible: its main row hides and shows its full-details
        // link.
        View ingredient = rows(a, R.id.activityProductIngredientsRV).getChildAt(0);
        toggles(ingredient.findViewById(R.id.itemListDetailsIngredientMainRL), ingredient.findViewById(R.id.itemListDetailsIngredientViewFullDetailsTV));
        headersToggleTheirSections(a, R.id.activityProductBasicInfoLL, R.id.activityProductSystemTV, R.id.activityProductIngredientsLL, R.id.activityProductIngredientsRV,
                R.id.activityProductPropertiesLL, R.id.activityProductPropertiesActionsL, R.id.activityProductPropertiesActionsL, R.id.activityProductPropertiesActionsRV,
                R.id.activityProductPropertiesBeneficialLL, R.id.activityProductPropertiesBeneficialRV, R.id.activityProductPropertiesAvoidLL, R.id.activityProductAvoidInRV,
                R.id.activityProductUsageLL, R.id.activityProductUsageRV, R.id.activityProductNotesLL, R.id.activityProductNotesTV,
                R.id.activityProductDetailsFeaturedProviderLL, R.id.activityProductFeaturedProviderRV, R.id.activityProductMarketInfoLL, R.id.activityProductMarketInfoRV,
                R.id.activityProductRelatedProductsLL, R.id.activityProductRelatedProductsRV, R.id.activityProductFullInfoLL, R.id.activityProductFullInfoDetailsLL);
    }

    @Test
    public void typedQuantityRescalesIngredientAmounts() {
        ProductDetailsActivity a = open(201);
        EditText quantity = a.findViewById(R.id.activityProductDetailsQuantityET);
        // 4 is twice the default 2.0, so the amounts double: 1.0 tola becomes 2.0.
        quantity.setText("4");
        waitFor(() -> texts(a, R.id.activityProductIngredientsRV).contains("\n23.3  Gram\n"));
        assertTrue(texts(a, R.id.activityProductIngredientsRV).contains("\n2.0  Tola\n"));
        // Text that is not a number keeps the last factor; an empty field shows the amounts as stored.
        quantity.setText(".");
        // A fixed 600 ms idle stands in for waitFor, because the expected result is that nothing
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(texts(a, R.id.activityProductIngredientsRV).contains("\n2.0  Tola\n"));
        quantity.setText("");
        // An empty field goes back to the stored amounts, so 11.7 gram returns and 2.0 tola
        // disappears.
        waitFor(() -> texts(a, R.id.activityProductIngredientsRV).contains("\n11.7  Gram\n"));
        assertFalse(texts(a, R.id.activityProductIngredientsRV).contains("\n2.0  Tola\n"));
        // A decimal comma, as a phone set to German gives, is read as a point.
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is saved and restored in finally. Under GERMANY the output also uses
        // a comma, so 23.3 reads 23,3.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            quantity.setText("4,0");
            waitFor(() -> texts(a, R.id.activityProductIngredientsRV).contains("\n23,3  Gram\n"));
        } finally {
            java.util.Locale.setDefault(locale);
        }

        // The last step builds a fresh screen for product 201, passing the id as a string extra.
        refreshFailsAndStops(() -> Robolectric.buildActivity(ProductDetailsActivity.class,
                new android.content.Intent(a, ProductDetailsActivity.class).putExtra("id", "201")).setup());
    }

    @Test
    public void productWithoutNotesOrFeaturedProviderHidesThoseSections() {
        // Product 203 has no notes, featured provider, references or description, so those views
        // must be hidden.
        ProductDetailsActivity a = open(203);
        assertEquals("Vital Rasayana Tablets\n", texts(a, R.id.activityProductDetailsTitleTV));
        assertEquals("Not for children under 12\n", texts(a, R.id.activityProductToxicityAlertsTV));
        for (int id : new int[]{R.id.activityProductNotesLL, R.id.activityProductDetailsFeaturedProviderLL, R.id.activityProductReferencesLL, R.id.activityProductDescriptionTV})
            assertFalse(a.getResources().getResourceEntryName(id), a.findViewById(id).isShown());
        // The mineral's amount is given in milligrams and also shown in grams: 100.0 milligram
        // reads as 0.1 gram, followed by a common-name line.
        assertTrue(texts(a, R.id.activityProductIngredientsRV).contains("\nShilajatu\nExudate\n100.0  Milligram\n0.1  Gram\nMineral Pitch - English\n"));
        assertEquals("Northern Hills Pharmacy\nIn stock\nShop\n", texts(a, R.id.activityProductMarketInfoRV));
    }

    @Test
    public void videoIconReferenceReadCardAndProviderShopCardOpenTheirUrls() {
        ProductDetailsActivity a = open(202);
        // A monthly subscription is stored before any tap on this screen.
        storeSubscription("Monthly", 30);
        tap(a.findViewById(R.id.activityProductReferencesLL));
        // The References header is tapped before the first reference row's Read card.
        tap(rows(a, R.id.activityProductReferencesRV).getChildAt(0).findViewById(R.id.itemListReferenceReadCV));
        Intent page = nextStarted();
        assertStarted(ShopWebViewActivity.class, page);
        assertEquals("https://library.herbindex.example/texts/cs-su-4", page.getStringExtra("url"));

        RecyclerView sellers = rows(a, R.id.activityProductMarketInfoRV);
        // The second seller shows no shop card, while the first seller's card opens its shop page.
        assertFalse(sellers.getChildAt(1).findViewById(R.id.itemListMarketedProviderShopCV).isShown());
        tap(sellers.getChildAt(0).findViewById(R.id.itemListMarketedProviderShopCV));
        page = nextStarted();
        assertStarted(ShopWebViewActivity.class, page);
        assertEquals("https://greenvalley.example/shop/ashwagandha", page.getStringExtra("url"));

        ProviderDetailsActivity provider = Robolectric.buildActivity(ProviderDetailsActivity.class,
                new Intent(a, ProviderDetailsActivity.class).putExtra("id", "402")).setup().get();
        View video = provider.findViewById(R.id.activityProviderDetailsVideoIV);
        // The video link arrives with the provider's data, so the tap waits until the title has
        // loaded.
        waitFor(() -> texts(provider, R.id.activityProviderDetailsTitleTV).startsWith("Northern Hills Pharmacy"));
        tap(word(video));
        page = nextStarted();
        assertStarted(ShopWebViewActivity.class, page);
        assertEquals("https://video.example/northern-hills", page.getStringExtra("url"));
    }
}
