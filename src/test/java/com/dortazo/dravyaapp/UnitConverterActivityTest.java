/*
 * Drives UnitConverterActivity: opening it signs in and waits for the weight category's default
 * unit, Gram. The unit and result lists are RecyclerViews, read through column and row, which
 * match on a text view's content. One test picks a unit through the searchable dialog, converts a
 * quantity and opens the synonyms dialog. The other test switches category tabs and converts a
 * number of seconds. It then switches category again after the access token has expired.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The unit converter: categories, the unit dialog and its search, conversion and synonyms. */
public class UnitConverterActivityTest extends AppTestCase {

    private UnitConverterActivity open() {
        signIn(R.id.activityLoginGoogleCV);
        UnitConverterActivity activity = Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.activityUnitConverterUnitTV).equals("Gram"));
        return activity;
    }

    private static String text(UnitConverterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with the given id in each shown row. */
    private static List<String> column(RecyclerView list, int id) {
        // Reads only the rows laid out as children, not every adapter item, so the counts in the
        // tests are counts of those children.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /** The row whose view with the given id shows the text. */
    private static View row(RecyclerView list, int id, String text) {
        int at = column(list, id).indexOf(text);
        // Fails with the missing text when no row matches; if texts repeat, the first match is
        // returned.
        assertTrue(text + " not listed", at >= 0);
        return list.getChildAt(at);
    }

    @Test
    public void picksUnitFromDialogConvertsQuantityAndShowsSynonyms() {
        UnitConverterActivity activity = open();
        assertEquals("Weight ", text(activity, R.id.activityUnitConverterNameTV));

        tap(activity.findViewById(R.id.activityUnitConverterUnitTV));
        Dialog units = ShadowDialog.getLatestDialog();
        RecyclerView unitsRV = units.findViewById(R.id.dialogUnitsRV);
        // The weight category lists six units; Tola shows its synonyms under its name.
        waitFor(() -> unitsRV.getChildCount() == 6);
        assertTrue(column(unitsRV, R.id.itemListUnitsTV).contains("Tola ( तोला )"));
        assertEquals("Tolaka, Karsha", ((TextView) row(unitsRV, R.id.itemListUnitsTV, "Tola ( तोला )")
                .findViewById(R.id.itemListUnitsSynonymsTV)).getText().toString());
        ((EditText) units.findViewById(R.id.dialogUnitsET)).setText("kilo");
        waitFor(() -> unitsRV.getChildCount() == 1);
        tap(row(unitsRV, R.id.itemListUnitsTV, "Kilogram").findViewById(R.id.itemListUnitsMainLL));
        assertEquals("Kilogram", text(activity, R.id.activityUnitConverterUnitTV));
        assertFalse(units.isShowing());

        EditText quantity = activity.findViewById(R.id.activityUnitConverterQuantityET);
        quantity.setText("1");
        RecyclerView converted = activity.findViewById(R.id.activityUnitConverterRV);
        waitFor(() -> converted.getChildCount() == 6);
        // With Kilogram and a quantity of 1: 1 kg = 1000.00 g = 1000000.00 mg, each shown with two
        // decimals.
        assertEquals("1000.00", ((TextView) row(converted, R.id.itemListConvertedUnitsNameTV, "Gram")
                .findViewById(R.id.itemListConvertedUnitsQuantityTV)).getText().toString());
        assertEquals("1000000.00", ((TextView) row(converted, R.id.itemListConvertedUnitsNameTV, "Milligram")
                .findViewById(R.id.itemListConvertedUnitsQuantityTV)).getText().toString());

        // Tapping a converted row that has synonyms opens a dialog listing them.
        tap(row(converted, R.id.itemListConvertedUnitsNameTV, "Tola").findViewById(R.id.itemListConvertedUnitMainLL));
        Dialog synonyms = ShadowDialog.getLatestDialog();
        TextView names = synonyms.findViewById(R.id.dialogSynonymsTV);
        assertEquals("Tolaka, Karsha", names.getText().toString());
        assertTrue(names.getRootView().getWidth() >= 280); // a readable card (280dp), not 24 px with a letter or two a line
        tap(word(synonyms.findViewById(R.id.dialogSynonymsBackIV)));
        assertFalse(synonyms.isShowing());

        // Clearing the quantity empties the result list.
        quantity.setText("");
        waitFor(() -> converted.getChildCount() == 0);
    }

    @Test
    public void categoryTabLoadsItsUnitsAndReconvertsEvenAfterTokenExpiry() {
        UnitConverterActivity activity = open();
        // Each tab's name, with its trailing space, and its default unit.
        String[][] tabs = {{"Volume ", "Litre"}, {"Length ", "Metre"}, {"Time ", "Second"}};
        int[] tabIds = {R.id.activityUnitConverterVolumeLL, R.id.activityUnitConverterLengthLL, R.id.activityUnitConverterTimeLL};
        for (int t = 0; t < 3; t++) {
            String unit = tabs[t][1];
            tap(activity.findViewById(tabIds[t]));
            waitFor(() -> text(activity, R.id.activityUnitConverterUnitTV).equals(unit));
            assertEquals(tabs[t][0], text(activity, R.id.activityUnitConverterNameTV));
        }

        EditText quantity = activity.findViewById(R.id.activityUnitConverterQuantityET);
        quantity.setText("7200");
        RecyclerView converted = activity.findViewById(R.id.activityUnitConverterRV);
        // 7200 seconds give 2.50 Muhurta, so one Muhurta is 2880 seconds.
        waitFor(() -> column(converted, R.id.itemListConvertedUnitsNameTV).contains("Muhurta"));
        assertEquals("2.50", ((TextView) row(converted, R.id.itemListConvertedUnitsNameTV, "Muhurta")
                .findViewById(R.id.itemListConvertedUnitsQuantityTV)).getText().toString());
        View day = row(converted, R.id.itemListConvertedUnitsNameTV, "Day");
        // Day has no synonyms, so its synonyms view is hidden and a tap opens no dialog.
        assertEquals(View.GONE, day.findViewById(R.id.itemListConvertedUnitsSynonymsTV).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        tap(day.findViewById(R.id.itemListConvertedUnitMainLL));
        assertSame(before, ShadowDialog.getLatestDialog());

        // A category switch with a quantity entered lists the new category's units, after a token refresh.
        backend.expireAccessTokens();
        // With the token expired, switching to Volume keeps the quantity 7200 and converts it from
        // Litre, the new default: Litre itself reads 7200.00, among four units.
        tap(activity.findViewById(R.id.activityUnitConverterVolumeLL));
        waitFor(() -> column(converted, R.id.itemListConvertedUnitsNameTV).contains("Kudava"));
        assertEquals("Litre", text(activity, R.id.activityUnitConverterUnitTV));
        assertEquals("7200.00", ((TextView) row(converted, R.id.itemListConvertedUnitsNameTV, "Litre")
                .findViewById(R.id.itemListConvertedUnitsQuantityTV)).getText().toString());
        assertEquals(4, converted.getChildCount());
    }
}
