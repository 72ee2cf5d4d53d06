/*
 * Opens the full-screen image pager for an ingredient, a product and a grouping, and checks what
 * it shows for each page and type. open first acquires and closes the Picasso provider client,
 * then builds the activity with the type, id and name extras. The tests wait on the "n of m"
 * counter, which changes once the images load and again when the pager moves. headerColour reads
 * the header background as a ColorDrawable, so any other background fails the cast.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The image pager: caption, folder, "n of m", the tags sheet and the header colour of each type. */
public class FullScreenImageActivityTest extends AppTestCase {

    private FullScreenImageActivity open(String type, String id, String name) {
        // A device creates the manifest's providers (Picasso's among them) at start; Robolectric only on first use.
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.dortazo.dravyaapp.com.squareup.picasso").close();
        return Robolectric.buildActivity(FullScreenImageActivity.class,
                new Intent().putExtra("type", type).putExtra("id", id).putExtra("name", name)).setup().get();
    }

    private static String text(FullScreenImageActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int headerColour(FullScreenImageActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.activityFullScreenImageHeadingRL).getBackground()).getColor();
    }

    @Test
    public void showsImagesWithCaptionFolderCountAndTags() {
        signIn(R.id.activityLoginGoogleCV);
        FullScreenImageActivity a = open("Ingredient", "101", "Ashwagandha");
        // The counter reads "1 of 2" once both images of ingredient 101 have loaded, and every
        // later field is checked after this wait.
        waitFor(() -> text(a, R.id.activityFullScreenImageNoTV).equals("1 of 2"));
        // The heading holds the back label and the name passed in the intent, not a name from the
        // backend.
        assertEquals("Back\nAshwagandha\n", texts(a, R.id.activityFullScreenImageHeadingRL));
        assertEquals("Dried roots", text(a, R.id.activityFullScreenImageCaptionTV));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activityFullScreenImageFolderNameCV).getVisibility());
        assertEquals("Roots", text(a, R.id.activityFullScreenImageFolderNameTV));
        assertEquals(ContextCompat.getColor(a, R.color.mainGreen), headerColour(a));
        RecyclerView pager = a.findViewById(R.id.activityFullScreenImageRV);
        assertEquals(2, pager.getAdapter().getItemCount());

        // The tags sheet is a bottom sheet titled for physical properties, and each tag is shown
        // as "name: value" followed by a blank line.
        tap(a.findViewById(R.id.activityFullScreenImageViewTagsTV));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("Physical Properties Tags", ((TextView) sheet.findViewById(R.id.dialogSynonymsTitleTV)).getText().toString());
        assertEquals("Colour: pale brown\n\nOdour: strong, horse-like\n\n", ((TextView) sheet.findViewById(R.id.dialogSynonymsTV)).getText().toString());
        // Its back icon closes the sheet.
        tap(word(sheet.findViewById(R.id.dialogSynonymsBackIV)));
        assertTrue(!sheet.isShowing());

        // The second page has a caption but neither tags nor a folder.
        pager.smoothScrollToPosition(1);
        // Moving to page 2 updates the counter, the caption, and whether the tags and folder are
        // shown.
        waitFor(() -> text(a, R.id.activityFullScreenImageNoTV).equals("2 of 2"));
        assertEquals("Flowering plant", text(a, R.id.activityFullScreenImageCaptionTV));
        assertEquals(View.GONE, a.findViewById(R.id.activityFullScreenImageViewTagsTV).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.activityFullScreenImageFolderNameCV).getVisibility());

        refreshFailsAndStops(() -> open("Ingredient", "101", "Ashwagandha"));
    }

    @Test
    public void headerColourFollowsTypeAndAnItemWithoutImagesShowsNone() {
        signIn(R.id.activityLoginGoogleCV);
        FullScreenImageActivity product = open("Product", "201", "Triphala Churna");
        // Product 201 has a single image with a caption and tags but no folder, under an orange
        // header.
        waitFor(() -> text(product, R.id.activityFullScreenImageNoTV).equals("1 of 1"));
        assertEquals(ContextCompat.getColor(product, R.color.orange), headerColour(product));
        assertEquals("Coarse powder", text(product, R.id.activityFullScreenImageCaptionTV));
        assertEquals(View.GONE, product.findViewById(R.id.activityFullScreenImageFolderNameCV).getVisibility());
        assertEquals(View.VISIBLE, product.findViewById(R.id.activityFullScreenImageViewTagsTV).getVisibility());

        // A grouping has no images: the backend answers status false and the pager stays empty.
        FullScreenImageActivity grouping = open("Grouping", "301", "Triphala");
        RecyclerView pager = grouping.findViewById(R.id.activityFullScreenImageRV);
        // The latest dialog right after opening is taken as the progress dialog, and its closing
        // marks the answer as handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(0, pager.getAdapter().getItemCount());
        // With no images, the counter stays empty rather than reading "0 of 0".
        assertEquals("", text(grouping, R.id.activityFullScreenImageNoTV));
        // The header is red for a grouping even though no image loaded, so its colour is set from
        // the type.
        assertEquals(ContextCompat.getColor(grouping, R.color.red), headerColour(grouping));
    }
}
