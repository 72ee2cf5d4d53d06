package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the ingredient screen, its sections, lists, links and floating menu. */
public class IngredientDetailsActivityTest extends AppTestCase {

    private IngredientDetailsActivity open(int id) {
        IngredientDetailsActivity a = openDetails(IngredientDetailsActivity.class, id);
        RecyclerView products = a.findViewById(R.id.activityIngredientProductContainsRV);
        RecyclerView featured = a.findViewById(R.id.activityIngredientDetailsFeaturedRV);
        waitFor(() -> products.getChildCount() > 0 && featured.getChildCount() > 0);
        return a;
    }

    private static boolean shown(IngredientDetailsActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void detailsFillTitleBasicInfoEverySectionFeaturedAndProductsContaining() {
        IngredientDetailsActivity a = open(101);
        assertEquals("A\u015bvagandh\u0101 (\u0905\u0936\u094d\u0935\u0917\u0928\u094d\u0927\u093e)", texts(a, R.id.activityIngredientDetailsTitleTV).trim());
        assertEquals("Withania somnifera (L.) Dunal", texts(a, R.id.activityIngredientSNTV).trim());
        assertEquals("Solanaceae\nRoot\n", texts(a, R.id.activityIngredientFamilyTV) + texts(a, R.id.activityIngredientPartUsedTV));
        assertEquals("India", texts(a, R.id.activityIngredientDistOriginTV).trim());
        assertTrue(texts(a, R.id.activityIngredientCommonNamesRV).contains("Hindi\nAsgandh (\u0905\u0938\u0917\u0902\u0927)"));
        // Each section's header is shown in the same step that fills its list.
        assertTrue(shown(a, R.id.activityIngredientMarketInfoProvidersLL) && shown(a, R.id.activityIngredientSpecialActionLL));
        String all = texts(a, R.id.activityIngredientNSV);
        for (String row : ("Sandy loam, well drained|Dried root pieces|Supports the response to stress|Dry regions of central and western India|250 to 320|Green Valley Herbals"
                + "|Withaferin A|Rejuvenative| Weakness |Root powder boiled in milk|Large doses may upset the stomach|1. Cultivated|Vidari - Sanskrit|Use with care in Pregnancy"
                + "|Similar action|May add to drowsiness|Boiled in milk and dried|Tikta|Held by later texts|Snigdha|Ushna|Vajikarana").split("\\|"))
            assertTrue(row, all.contains(row));
        assertFalse(shown(a, R.id.activityIngredientAntidoteLL) || shown(a, R.id.activityIngredientDetailsAPOtherOpinionRV));
        assertTrue(texts(a, R.id.activityIngredientNutritionalRV).endsWith("Protein\n3.9 g\n8%DV\nFibre\n32 g\n"));
        assertEquals("Products Containing \"A\u015bvagandh\u0101-Sanskrit\"", texts(a, R.id.activityIngredientProductContainsTV).trim());
        assertEquals("1.  \nAshwagandha Churna\nAyurveda\n2.  \nVital Rasayana Tablets\nAyurveda\n", texts(a, R.id.activityIngredientProductContainsRV));
        assertTrue(shown(a, R.id.activityIngredientDetailsFeaturedTV));
        RecyclerView featured = a.findViewById(R.id.activityIngredientDetailsFeaturedRV);
        assertEquals(3, featured.getAdapter().getItemCount());

        ((RecyclerView) a.findViewById(R.id.activityIngredientProductContainsRV)).getChildAt(1).findViewById(R.id.itemListProductContainMainLL).performClick();
        assertOpened(ProductDetailsActivity.class, "203");
        featured.getChildAt(0).findViewById(R.id.itemListEndPageFeaturedMainCV).performClick();
        assertOpened(IngredientDetailsActivity.class, "102");
    }

    @Test
    public void sparseIngredientHidesEmptySectionsAndShowsItsWarnings() {
        IngredientDetailsActivity a = open(103);
        assertEquals("Seven varieties are named in the texts", texts(a, R.id.activityIngredientControversiesTV).trim());
        for (int id : new int[]{R.id.activityIngredientCultivationLL, R.id.activityIngredientDistributionLL, R.id.activityIngredientMarketInfoPriceLL,
                R.id.activityIngredientModernConceptsLL, R.id.activityIngredientDescriptionLL, R.id.activityIngredientPotencyLL, R.id.activityIngredientOtherOpinionTasteTV})
            assertFalse(a.getResources().getResourceEntryName(id), shown(a, id));
        assertTrue(shown(a, R.id.activityIngredientActionsLL) && shown(a, R.id.activityIngredientAcceptedTasteRV) && shown(a, R.id.activityIngredientMarketInfoProvidersLL));
        assertEquals("1.  \nTriphala Churna\nAyurveda\n", texts(a, R.id.activityIngredientProductContainsRV));
    }

    @Test
    public void sectionHeadersCollapseAndExpand() {
        IngredientDetailsActivity a = open(101);
        // Closing Full Info closes the sections inside it; reopening it leaves them closed.
        a.findViewById(R.id.activityIngredientFullInfoLL).performClick();
        assertFalse(shown(a, R.id.activityIngredientFullInfoDetailsLL));
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        assertFalse(shown(a, R.id.activityIngredientBasicInfoDetailsLL));
        a.findViewById(R.id.activityIngredientFullInfoLL).performClick();
        assertTrue(shown(a, R.id.activityIngredientFullInfoDetailsLL));
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        a.findViewById(R.id.activityIngredientCultivationLL).performClick();
        assertTrue(shown(a, R.id.activityIngredientCultivationRV));
        assertEquals(-90f, a.findViewById(R.id.activityIngredientCultivationIV).getRotation(), 0);
        a.findViewById(R.id.activityIngredientCultivationLL).performClick();
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        assertEquals(90f, a.findViewById(R.id.activityIngredientCultivationIV).getRotation(), 0);
    }

    @Test
    public void floatingMenuOpensUnitConverterAndSettingsAndScrollsToTop() {
        IngredientDetailsActivity a = open(101);
        View button = a.findViewById(R.id.activityIngredientFloatingButtonCV), menu = a.findViewById(R.id.activityIngredientFloatingOpenLL);
        button.performClick();
        assertTrue(menu.isShown());
        assertFalse(button.isShown());
        a.findViewById(R.id.activityIngredientUnitConverterLL).performClick();
        assertStarted(UnitConverterActivity.class, nextStarted());
        assertFalse(menu.isShown());
        assertTrue(button.isShown());

        button.performClick();
        a.findViewById(R.id.activityIngredientChangeLanguageLL).performClick();
        assertStarted(SettingsActivity.class, nextStarted());

        NestedScrollView scroll = a.findViewById(R.id.activityIngredientNSV);
        scroll.scrollTo(0, 800);
        assertTrue(scroll.getScrollY() > 0);
        button.performClick();
        assertTrue(a.findViewById(R.id.activityIngredientFloatingCloseCV).isShown());
        a.findViewById(R.id.activityIngredientGoTopLL).performClick();
        // The smooth scroll runs as the scroller is asked for each frame, as a drawn view would.
        waitFor(() -> {
            scroll.computeScroll();
            return scroll.getScrollY() == 0;
        });
        assertFalse(menu.isShown());
    }

    @Test
    public void unknownIngredientShowsErrorAndKeepsEmptyScreen() {
        IngredientDetailsActivity a = openDetails(IngredientDetailsActivity.class, 999);
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", texts(a, R.id.activityIngredientDetailsTitleTV).trim());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.activityIngredientProductContainsRV)).getAdapter().getItemCount());
    }
}
