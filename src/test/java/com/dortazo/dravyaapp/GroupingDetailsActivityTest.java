/*
 * Opens groupings 301 and 302 and checks their basic info, ingredient rows, properties, related
 * groupings and section headers. open goes through openDetails and waits until both the featured
 * list and the ingredient list have laid-out children, because the tests read and tap those
 * children. The first test also follows a related grouping and a featured card to the screens they
 * start. The third test checks the name and notes that 302 has, and that its ingredients carry no
 * amounts.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** Job 3: the grouping screen, and the mend that shows the grouping's name. */
public class GroupingDetailsActivityTest extends AppTestCase {

    private GroupingDetailsActivity open(int id) {
        GroupingDetailsActivity a = openDetails(GroupingDetailsActivity.class, id);
        RecyclerView featured = a.findViewById(R.id.activityGroupingFeaturedRV);
        RecyclerView ingredients = a.findViewById(R.id.activityGroupingIngredientsRV);
        // getChildCount counts laid-out rows, so an adapter that is bound but not yet laid out
        // still keeps this wait going.
        waitFor(() -> featured.getChildCount() > 0 && ingredients.getChildCount() > 0);
        return a;
    }

    @Test
    public void detailsIngredientsAndRelatedGroupingsShowAndRelatedOneOpens() {
        GroupingDetailsActivity a = open(301);
        assertEquals("Triphala (\u0924\u094d\u0930\u093f\u092b\u0932\u093e)\n", texts(a, R.id.activityGroupingTitleTV));
        assertEquals("Ayurveda\n", texts(a, R.id.activityGroupingSystemTV));
        assertEquals("Three Fruits\n", texts(a, R.id.activityGroupingOtherNameTV));
        assertEquals("2\n", texts(a, R.id.activityGroupingIngredientsCountTV));
        // A row gives its index, name and part, then the amount in the traditional unit with its
        // gram equivalent (1.0 Tola shown as 11.7 Gram), then the scientific name and a details
        // link.
        assertTrue(texts(a, R.id.activityGroupingIngredientsRV).startsWith("1.\nAmalaki\nFruit\n1.0  Tola\n11.7  Gram\nScientific name\nPhyllanthus emblica L.\nView full details\n"));
        assertEquals("Anulomana\n", texts(a, R.id.activityGroupingPropertiesActionsRV));
        // Sections without data for 301 are hidden, while References stays shown.
        assertFalse(a.findViewById(R.id.activityGroupingPropertiesAvoidLL).isShown());
        assertFalse(a.findViewById(R.id.activityGroupingNotesLL).isShown());
        assertTrue(a.findViewById(R.id.activityGroupingReferencesLL).isShown());
        RecyclerView featured = a.findViewById(R.id.activityGroupingFeaturedRV);
        assertEquals(3, featured.getAdapter().getItemCount());
        RecyclerView related = a.findViewById(R.id.activityGroupingRelatedGropingRV);
        // There is one related grouping, 302, which the tap below opens.
        assertEquals("1.\nRasayana Dravya\n50% Ingredients match\n", texts(related));
        tap(related.getChildAt(0).findViewById(R.id.itemListRelatedProductsMainLL));
        assertOpened(GroupingDetailsActivity.class, "302");
        tap(featured.getChildAt(0).findViewById(R.id.itemListEndPageFeaturedMainCV));
        assertOpened(IngredientDetailsActivity.class, "101");
    }

    @Test
    public void sectionHeadersCollapseAndExpandTheirSectionsByTouch() {
        GroupingDetailsActivity a = open(302);
        // Header and section ids are passed in pairs, header first. The actions id appears twice:
        // as the section under Properties and as the header of the actions list.
        ProductDetailsActivityTest.headersToggleTheirSections(a, R.id.activityGroupingBasicInfoLL, R.id.activityGroupingSystemTV,
                R.id.activityGroupingIngredientsLL, R.id.activityGroupingIngredientsRV, R.id.activityGroupingPropertiesLL, R.id.activityGroupingPropertiesActionsL,
                R.id.activityGroupingPropertiesActionsL, R.id.activityGroupingPropertiesActionsRV, R.id.activityGroupingPropertiesBeneficialLL, R.id.activityGroupingPropertiesBeneficialRV,
                R.id.activityGroupingNotesLL, R.id.activityGroupingNotesTV, R.id.activityGroupingRelatedGropingLL, R.id.activityGroupingRelatedGropingRV,
                R.id.activityGroupingFullInfoLL, R.id.activityGroupingFullInfoDetailsLL);
    }

    @Test
    public void groupingNameShowsWithItsTitleAndNotesAndUnmeasuredIngredientsShowNoAmount() {
        GroupingDetailsActivity a = open(302);
        assertEquals("Rasayana Dravya (\u0930\u0938\u093e\u092f\u0928 \u0926\u094d\u0930\u0935\u094d\u092f)\n", texts(a, R.id.activityGroupingTitleTV));
        // Grouping 302 has a grouping name, so its title row shows, and unlike 301 its notes
        // section has text.
        assertTrue(a.findViewById(R.id.activityGroupingNameTitleTV).isShown());
        assertEquals("Rasayana\n", texts(a, R.id.activityGroupingNameTV));
        assertEquals("Taken after purification of the body.\n", texts(a, R.id.activityGroupingNotesTV));
        assertFalse(a.findViewById(R.id.activityGroupingDescriptionTitleTV).isShown());
        assertEquals("3\n", texts(a, R.id.activityGroupingIngredientsCountTV));
        assertTrue(texts(a, R.id.activityGroupingIngredientsRV).startsWith("1.\nAshwagandha\nRoot\nIndian Ginseng - English\n"));
        // None of 302's ingredients has an amount, so no row mentions grams.
        assertFalse(texts(a, R.id.activityGroupingIngredientsRV).contains("Gram"));
    }
}
