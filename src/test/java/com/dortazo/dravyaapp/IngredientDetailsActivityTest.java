/*
 * Robolectric tests for the ingredient details screen. Each test opens the screen for a fixed
 * ingredient id through openDetails. open also waits until the products-containing list and the
 * featured list both have laid-out rows. Text checks go through texts, whose output, as the
 * expected strings show, ends each text with a newline. Sections are toggled through tapHeader,
 * and link taps are checked with assertOpened against the id the next screen receives. Id 101 is
 * used for the full screen, 104 for a sparse one, and 999 for one that ends in an error toast.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the ingredient screen, its sections, lists, links and floating menu. */
public class IngredientDetailsActivityTest extends AppTestCase {

    /**
     * The wait is on laid-out children rather than adapter counts, because later steps reach rows
     * through getChildAt, which returns null until the list has laid them out. Since both lists
     * must have rows, this helper suits only ingredients with rows in both lists.
     */
    private IngredientDetailsActivity open(int id) {
        IngredientDetailsActivity a = openDetails(IngredientDetailsActivity.class, id);
        RecyclerView products = a.findViewById(R.id.activityIngredientProductContainsRV);
        RecyclerView featured = a.findViewById(R.id.activityIngredientDetailsFeaturedRV);
        waitFor(() -> products.getChildCount() > 0 && featured.getChildCount() > 0);
        return a;
    }

    /**
     * isShown is true only when the view and each of its ancestors are visible. So a view inside a
     * collapsed section counts as hidden even though its own visibility was never changed.
     */
    private static boolean shown(IngredientDetailsActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** Taps a section's header where its title words are: the first row of its header container. */
    static void tapHeader(android.app.Activity a, int id) {
        // The id must name a ViewGroup, or the cast throws ClassCastException. getChildAt(0) gives
        // null for an empty container.
        tap(((ViewGroup) a.findViewById(id)).getChildAt(0));
    }

    @Test
    public void detailsFillTitleBasicInfoEverySectionFeaturedAndProductsContaining() {
        IngredientDetailsActivity a = open(101);
        // trim drops the trailing newline that texts appends, so the comparison is on the title
        // alone.
        assertEquals("A\u015bvagandh\u0101 (\u0905\u0936\u094d\u0935\u0917\u0928\u094d\u0927\u093e)", texts(a, R.id.activityIngredientDetailsTitleTV).trim());
        assertEquals("Withania somnifera (L.) Dunal", texts(a, R.id.activityIngredientSNTV).trim());
        // Family and part used are read as one string: each view gives its text plus a newline,
        // which is why the expected value ends in "\n".
        assertEquals("Solanaceae\nRoot\n", texts(a, R.id.activityIngredientFamilyTV) + texts(a, R.id.activityIngredientPartUsedTV));
        assertEquals("India", texts(a, R.id.activityIngredientDistOriginTV).trim());
        // Each common-name row puts the language on one line and the name on the next, so the
        // check looks for the two lines together.
        assertTrue(texts(a, R.id.activityIngredientCommonNamesRV).contains("Hindi\nAsgandh (\u0905\u0938\u0917\u0902\u0927)"));
        // Each section's header is shown in the same step that fills its list.
        assertTrue(shown(a, R.id.activityIngredientMarketInfoProvidersLL) && shown(a, R.id.activityIngredientSpecialActionLL));
        // All text in the scroll view is gathered once, and each expected entry from the sections
        // is checked as a substring. Passing the entry as the assertion message names the one that
        // is missing.
        String all = texts(a, R.id.activityIngredientNSV);
        for (String row : ("Sandy loam, well drained|Dried root pieces|Supports the response to stress|Dry regions of central and western India|250 to 320|Green Valley Herbals"
                + "|Withaferin A|Rejuvenative| Weakness |Root powder boiled in milk|Large doses may upset the stomach|1. Cultivated|Vidari - Sanskrit|Use with care in Pregnancy"
                + "|Similar action|May add to drowsiness|Boiled in milk and dried|Tikta|Held by later texts|Snigdha|Ushna|Vajikarana").split("\\|"))
            assertTrue(row, all.contains(row));
        // Both of these blocks must stay hidden for this record, in contrast to the sections
        // checked above.
        assertFalse(shown(a, R.id.activityIngredientAntidoteLL) || shown(a, R.id.activityIngredientDetailsAPOtherOpinionRV));
        // endsWith checks only the last two nutrient rows. Protein has three lines because it
        // carries a daily-value figure; Fibre has two because it has none.
        assertTrue(texts(a, R.id.activityIngredientNutritionalRV).endsWith("Protein\n3.9 g\n8%DV\nFibre\n32 g\n"));
        assertEquals("Products Containing \"A\u015bvagandh\u0101-Sanskrit\"", texts(a, R.id.activityIngredientProductContainsTV).trim());
        // Each product row shows its position, the product name and its system on separate lines,
        // numbered 1 and 2 here.
        assertEquals("1.  \nAshwagandha Churna\nAyurveda\n2.  \nVital Rasayana Tablets\nAyurveda\n", texts(a, R.id.activityIngredientProductContainsRV));
        assertTrue(shown(a, R.id.activityIngredientDetailsFeaturedTV));
        RecyclerView featured = a.findViewById(R.id.activityIngredientDetailsFeaturedRV);
        // The count is read from the adapter, not from getChildCount, so it covers every card even
        // if fewer are laid out.
        assertEquals(3, featured.getAdapter().getItemCount());
        // Amalaki's context and provider come as JSON null: its card shows neither line.
        assertEquals("Amalaki - Sanskrit (\u0906\u092e\u0932\u0915\u0940)\n", texts(featured.getChildAt(0)));

        // Row index 1 is the second product, Vital Rasayana Tablets, so the screen it starts must
        // carry id 203.
        tap(((RecyclerView) a.findViewById(R.id.activityIngredientProductContainsRV)).getChildAt(1).findViewById(R.id.itemListProductContainMainLL));
        assertOpened(ProductDetailsActivity.class, "203");
        // The first featured card is Amalaki, which opens ingredient 102.
        tap(featured.getChildAt(0).findViewById(R.id.itemListEndPageFeaturedMainCV));
        assertOpened(IngredientDetailsActivity.class, "102");
    }

    @Test
    public void sparseIngredientHidesEmptySectionsWithTheirLabelsAndShowsItsWarnings() {
        // The loop passes each view's resource entry name as the failure message, so a view left
        // visible is reported by name.
        IngredientDetailsActivity a = open(104);
        // A section without data goes with its field labels and its inner blocks.
        for (int id : new int[]{R.id.activityIngredientCultivationLL, R.id.activityIngredientDistributionLL, R.id.activityIngredientMarketInfoPriceLL,
                R.id.activityIngredientChemConstLL, R.id.activityIngredientNutritionalLL,
                R.id.activityIngredientAcceptedTasteTV, R.id.activityIngredientOtherOpinionTasteTV, R.id.activityIngredientDetailsAPTV,
                R.id.activityIngredientDetailsOtherOpinionsAPTV, R.id.activityIngredientAcceptedPotencyTV, R.id.activityIngredientPotencyOtherOpinionTV,
                R.id.activityIngredientAcceptedMBTV, R.id.activityIngredientOtherOpinionMBTV, R.id.activityIngredientAcceptedSpecialActionTV,
                R.id.activityIngredientOtherOpinionSpecialActionTV})
            assertFalse(a.getResources().getResourceEntryName(id), shown(a, id));
        // The Toxicity block's label and text are read together, so the warning must show with its
        // heading.
        assertEquals("Toxicity\nUse only after purification\n", texts(a, R.id.activityIngredientToxicityLL));
        // These sections do have data for 104 and stay visible, showing that only the empty
        // sections were dropped.
        assertTrue(shown(a, R.id.activityIngredientActionsLL) && shown(a, R.id.activityIngredientProcessingRV) && shown(a, R.id.activityIngredientMarketInfoProvidersLL));
        // Only one product contains this ingredient, so its row is numbered 1.
        assertEquals("1.  \nVital Rasayana Tablets\nAyurveda\n", texts(a, R.id.activityIngredientProductContainsRV));
    }

    @Test
    public void sectionHeadersCollapseAndExpandByTouch() {
        // The array below holds 60 ids, walked as 30 pairs: sections[i] is a header, and
        // sections[i + 1] is a view it hides or shows, so the length must stay even. Some pairs
        // take an inner header as their content, such as Market Info with its price header, so
        // nested sections are checked as well. An id may appear in several pairs.
        IngredientDetailsActivity a = open(101);
        // Each header with data, and a view of its section: a tap on the header hides it, the next shows it.
        int[] sections = {R.id.activityIngredientBasicInfoLL, R.id.activityIngredientSNTV, R.id.activityIngredientCommonNameLL, R.id.activityIngredientCommonNamesRV,
                R.id.activityIngredientCultivationLL, R.id.activityIngredientCultivationRV, R.id.activityIngredientMarketSampleLL, R.id.activityIngredientMarketSampleRV,
                R.id.activityIngredientModernHerbLL, R.id.activityIngredientModernHerbRV, R.id.activityIngredientDistributionLL, R.id.activityIngredientDistOriginTV,
                R.id.activityIngredientMarketInfoPriceLL, R.id.activityIngredientMarketInfoPriceRV, R.id.activityIngredientMarketInfoProvidersLL, R.id.activityIngredientMarketInfoProvidersRV,
                R.id.activityIngredientMarketInfoLL, R.id.activityIngredientMarketInfoPriceLL, R.id.activityIngredientChemConstLL, R.id.activityIngredientChemConstRV,
                R.id.activityIngredientNutritionalLL, R.id.activityIngredientNutritionalRV, R.id.activityIngredientModernConceptsLL, R.id.activityIngredientChemConstLL,
                R.id.activityIngredientActionsLL, R.id.activityIngredientActionsRV, R.id.activityIngredientBeneficialInLL, R.id.activityIngredientBeneficialInRV,
                R.id.activityIngredientPrimeRemedyLL, R.id.activityIngredientPrimeRemedyRV, R.id.activityIngredientAdverseEffectsLL, R.id.activityIngredientAdverseEffectsRV,
                R.id.activityIngredientVarietiesLL, R.id.activityIngredientVarietiesRV, R.id.activityIngredientAvoidInLL, R.id.activityIngredientAvoidInRV,
                R.id.activityIngredientSubstitutesLL, R.id.activityIngredientSubstitutesRV, R.id.activityIngredientRelationsLL, R.id.activityIngredientRelationsRV,
                R.id.activityIngredientIncompatibilitiesLL, R.id.activityIngredientIncompatibilitiesRV, R.id.activityIngredientProcessingLL, R.id.activityIngredientProcessingRV,
                R.id.activityIngredientTasteLL, R.id.activityIngredientOtherOpinionTasteTV, R.id.activityIngredientPropertiesLL, R.id.activityIngredientDetailsAPTV,
                R.id.activityIngredientPotencyLL, R.id.activityIngredientAcceptedPotencyRV, R.id.activityIngredientMBLL, R.id.activityIngredientAcceptedMBRV,
                R.id.activityIngredientSpecialActionLL, R.id.activityIngredientAcceptedSpecialActionRV, R.id.activityIngredientAyurvedaPharmaLL, R.id.activityIngredientTasteLL,
                R.id.activityIngredientAyurvedaLL, R.id.activityIngredientActionsLL, R.id.activityIngredientProductContainsLL, R.id.activityIngredientProductContainsRV};
        for (int i = 0; i < sections.length; i += 2) {
            // The header's resource entry name labels each assertion, so a failing pair is named.
            String name = a.getResources().getResourceEntryName(sections[i]);
            assertTrue(name, shown(a, sections[i + 1]));
            tapHeader(a, sections[i]);
            assertFalse(name, shown(a, sections[i + 1]));
            // Each pair ends open again, so later pairs, including those nested in it, start from
            // a fully open screen.
            tapHeader(a, sections[i]);
            assertTrue(name, shown(a, sections[i + 1]));
        }
        // Closing Full Info closes the sections inside it; reopening it leaves them closed.
        tapHeader(a, R.id.activityIngredientFullInfoLL);
        assertFalse(shown(a, R.id.activityIngredientFullInfoDetailsLL));
        // Inner sections and the Basic Info details also report hidden.
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        assertFalse(shown(a, R.id.activityIngredientBasicInfoDetailsLL));
        tapHeader(a, R.id.activityIngredientFullInfoLL);
        assertTrue(shown(a, R.id.activityIngredientFullInfoDetailsLL));
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        // One tap opens Cultivation, since it was left closed.
        tapHeader(a, R.id.activityIngredientCultivationLL);
        assertTrue(shown(a, R.id.activityIngredientCultivationRV));
        // The arrow's rotation follows the section's state: -90 degrees while open, 90 while
        // closed. A delta of 0 demands the exact value.
        assertEquals(-90f, a.findViewById(R.id.activityIngredientCultivationIV).getRotation(), 0);
        tapHeader(a, R.id.activityIngredientCultivationLL);
        assertFalse(shown(a, R.id.activityIngredientCultivationRV));
        assertEquals(90f, a.findViewById(R.id.activityIngredientCultivationIV).getRotation(), 0);
    }

    @Test
    public void floatingMenuOpensUnitConverterAndSettingsAndScrollsToTop() {
        IngredientDetailsActivity a = open(101);
        View button = a.findViewById(R.id.activityIngredientFloatingButtonCV), menu = a.findViewById(R.id.activityIngredientFloatingOpenLL);
        // Opening the menu swaps the floating button for the menu panel.
        tap(button);
        assertTrue(menu.isShown());
        assertFalse(button.isShown());
        tap(a.findViewById(R.id.activityIngredientFloatingCloseCV));
        assertFalse(menu.isShown());
        tap(button);
        // Choosing an item starts its screen, and the asserts below show it also closes the menu
        // and brings the button back.
        tap(a.findViewById(R.id.activityIngredientUnitConverterLL));
        assertStarted(UnitConverterActivity.class, nextStarted());
        assertFalse(menu.isShown());
        assertTrue(button.isShown());

        tap(button);
        tap(a.findViewById(R.id.activityIngredientChangeLanguageLL));
        assertStarted(SettingsActivity.class, nextStarted());

        NestedScrollView scroll = a.findViewById(R.id.activityIngredientNSV);
        // A scroll of 800 pixels gives Go Top something to undo.
        scroll.scrollTo(0, 800);
        // The button lies over the scrolled content: a tap on it scrolls nothing.
        tap(button);
        assertEquals(800, scroll.getScrollY());
        tap(a.findViewById(R.id.activityIngredientGoTopLL));
        // The position is read only after settleScrolls has run on the scroll view.
        settleScrolls(scroll);
        assertEquals(0, scroll.getScrollY());
        // Go Top also leaves the menu closed.
        assertFalse(menu.isShown());
    }

    @Test
    public void unknownIngredientShowsErrorAndKeepsEmptyScreen() {
        // openDetails is called directly because open would wait for list rows that this unknown
        // id never fills.
        IngredientDetailsActivity a = openDetails(IngredientDetailsActivity.class, 999);
        // The wait ends once the latest toast reads the error text, so the asserts below run after
        // the failed load has been handled.
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", texts(a, R.id.activityIngredientDetailsTitleTV).trim());
        // The adapter is set but holds no items.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.activityIngredientProductContainsRV)).getAdapter().getItemCount());
    }
}
