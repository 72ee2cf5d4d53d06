/*
 * Runs the bookmarks tab end to end against the test backend. Each test signs in, optionally
 * stores a premium subscription, builds MainActivity and taps the control that leads to bookmarks.
 * The search helper opens the add dialog, types a keyword and waits for the suggestions. It keeps
 * that dialog in a field so later steps can check that it closed. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each one must be taken right after the tap that opens it.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookmarks tab of MainActivity (page 2): listing, opening, removing and adding bookmarks. */
public class BookmarkFragmentTest extends AppTestCase {

    /**
     * Set by openBookmarksTab and used by the helpers; a test that rebuilds the activity reassigns
     * it.
     */
    private MainActivity main;
    private Dialog searchDialog;

    private void openBookmarksTab(boolean premium) {
        Intent intent = signIn(R.id.activityLoginGoogleCV);
        // The subscription is stored after sign-in has written the user but before MainActivity is
        // built, so the screen sees a premium user from its first read.
        if (premium) storeSubscription("Yearly", 200);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Tapping the word on the control with id activityMainUpgradeRL is how these tests reach
        // page 2; a free user gets a dialog instead.
        tap(word(main.findViewById(R.id.activityMainUpgradeRL)));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the search dialog, types the keyword and waits for the given number of suggestions. */
    private RecyclerView search(String keyword, int results) {
        tap(main.findViewById(R.id.activityBookmarksAddCV));
        searchDialog = ShadowDialog.getLatestDialog();
        ((EditText) searchDialog.findViewById(R.id.dialogBookmarksET)).setText(keyword);
        RecyclerView options = searchDialog.findViewById(R.id.dialogBookmarksRV);
        // The wait counts laid-out rows, so every suggestion must fit on screen; after 15 s the
        // test fails.
        waitFor(() -> options.getChildCount() == results);
        return options;
    }

    @Test
    public void addOpenAndRemoveBookmark() {
        openBookmarksTab(true);
        RecyclerView list = main.findViewById(R.id.activityBookmarksRV);
        View empty = main.findViewById(R.id.activityBookmarkEmptyLL);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // "triphala" matches two items, listed in the backend's order; the test picks the second.
        RecyclerView options = search("triphala", 2);
        assertEquals("Triphala Churna", text(options.getChildAt(0), R.id.itemListBookmarkOptionsTV));
        assertEquals("Triphala", text(options.getChildAt(1), R.id.itemListBookmarkOptionsTV));
        tap(options.getChildAt(1).findViewById(R.id.itemListBookmarkOptionsMainLL));
        assertFalse(searchDialog.isShowing());
        Dialog add = ShadowDialog.getLatestDialog();
        TextView question = add.findViewById(R.id.dialogAddBookmarkTV);
        assertEquals("Add Triphala to Bookmarks?", question.getText().toString());
        assertTrue(question.getRootView().getWidth() >= 280); // a readable card (280dp), not 24 px with a letter or two a line
        tap(add.findViewById(R.id.dialogAddBookmarkOkTV));
        // The list fills from the server's answer, so this wait also covers the add request.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bookmark Added", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isShowing());
        assertEquals(View.GONE, empty.getVisibility());
        // Rows are numbered from 1; only the prefix is checked, since the text after the dash is
        // not fixed by this test.
        assertTrue(text(list.getChildAt(0), R.id.itemListBookmarkTV).startsWith("1. Triphala - "));

        tap(list.getChildAt(0).findViewById(R.id.itemListBookmarkMainLL));
        // Tapping the row opens the grouping screen with the bookmarked item's id.
        assertOpened(GroupingDetailsActivity.class, "301");

        tap(word(list.getChildAt(0).findViewById(R.id.itemListBookmarkRemoveIV)));
        Dialog remove = ShadowDialog.getLatestDialog();
        assertEquals("Remove Triphala from Bookmarks?", ((TextView) remove.findViewById(R.id.dialogRemoveBookmarkTV)).getText().toString());
        tap(remove.findViewById(R.id.dialogRemoveBookmarkOkTV));
        // Waiting for the empty view covers both the delete request and the reload of the list.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Bookmark Removed", ShadowToast.getTextOfLatestToast());
        assertFalse(remove.isShowing());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void clearedSearchEmptiesSuggestionsAndCancelAddsNothing() {
        openBookmarksTab(true);
        View empty = main.findViewById(R.id.activityBookmarkEmptyLL);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        RecyclerView options = search("amla", 1);
        assertEquals("Amalaki", text(options.getChildAt(0), R.id.itemListBookmarkOptionsTV));
        ((EditText) searchDialog.findViewById(R.id.dialogBookmarksET)).setText("  ");
        waitFor(() -> options.getChildCount() == 0);

        // search opens a new dialog, so from here on searchDialog refers to that one.
        tap(search("amla", 1).getChildAt(0).findViewById(R.id.itemListBookmarkOptionsMainLL));
        Dialog add = ShadowDialog.getLatestDialog();
        tap(add.findViewById(R.id.dialogAddBookmarkCancelTV));
        assertFalse(add.isShowing());

        // A fresh tab on the same account lists what the server holds: still nothing.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        tap(word(main.findViewById(R.id.activityMainUpgradeRL)));
        View emptyAgain = main.findViewById(R.id.activityBookmarkEmptyLL);
        waitFor(() -> emptyAgain.getVisibility() == View.VISIBLE);
    }

    @Test
    public void freeUserGetsSubscriptionDialogInsteadOfBookmarks() {
        openBookmarksTab(false);
        // The pager stays on home, because a free user never reaches page 2.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.activityMainViewPager)).getCurrentItem());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.dialogSubscriptionOkTV));
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(R.id.dialogSubscriptionOkTV));
        // Tapping OK opens SubscriptionActivity and closes the dialog.
        assertStarted(SubscriptionActivity.class, nextStarted());
        assertFalse(dialog.isShowing());
    }
}
