package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** HomeFragment: the three featured lists, their cards, the floating menu, the bell and the footer. */
public class HomeFragmentTest extends AppTestCase {

    /** The home page of a MainActivity, once its three lists have loaded. */
    static View loadedHome(MainActivity main) {
        // A one-element array lets the loop set the view while the waitFor lambda reads it, since
        // a captured local must be effectively final. With no HomeFragment, the wait throws on the
        // null entry.
        View[] home = new View[1];
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof HomeFragment) home[0] = f.requireView();
        waitFor(() -> home[0].findViewById(R.id.fragmentHomeBottomLL).getVisibility() == View.VISIBLE);
        return home[0];
    }

    /**
     * Scrolls, then idles the main looper so the holder at that position is laid out. Otherwise
     * findViewHolderForAdapterPosition can return null for a row off screen, and the tap throws.
     */
    private static Intent tap(View home, int list, int position, int card) {
        RecyclerView rv = home.findViewById(list);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tap(rv.findViewHolderForAdapterPosition(position).itemView.findViewById(card));
        return nextStarted();
    }

    @Test
    public void listsLoadCardsOpenDetailsMenuAndBellOpenScreensFooterShowsYear() {
        View home = loadedHome(startSignedIn());
        // The progress dialog is closed once the lists have loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        int[] lists = {R.id.fragmentHomePopularPicksRV, R.id.fragmentHomeFeaturedRV, R.id.fragmentHomeTopBrandsRV};
        // Expected counts: 3 popular picks, 4 featured items and 2 top brands.
        for (int i = 0; i < 3; i++) assertEquals(new int[]{3, 4, 2}[i], ((RecyclerView) home.findViewById(lists[i])).getAdapter().getItemCount());

        // Each entry holds the list, the position, the card id, the expected screen and its id
        // extra.
        Object[][] taps = {{R.id.fragmentHomePopularPicksRV, 0, R.id.itemListPopularPicksMainCV, IngredientDetailsActivity.class, "101"},
                {R.id.fragmentHomeFeaturedRV, 2, R.id.itemListFeaturedMainCV, ProductDetailsActivity.class, "201"},
                {R.id.fragmentHomeTopBrandsRV, 1, R.id.itemGridTopBrandsLL, ProviderDetailsActivity.class, "402"}};
        for (Object[] t : taps) {
            Intent detail = tap(home, (Integer) t[0], (Integer) t[1], (Integer) t[2]);
            assertEquals(((Class<?>) t[3]).getName(), detail.getComponent().getClassName());
            assertEquals(t[4], detail.getStringExtra("id"));
        }

        tap(home.findViewById(R.id.fragmentHomeFloatingButtonCV));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragmentHomeFloatingOpenLL).getVisibility());
        tap(home.findViewById(R.id.fragmentHomeUnitConverterLL));
        assertStarted(UnitConverterActivity.class, nextStarted());
        tap(home.findViewById(R.id.fragmentHomeFloatingButtonCV));
        tap(home.findViewById(R.id.fragmentHomeChangeLanguageLL));
        assertStarted(SettingsActivity.class, nextStarted());

        // The bell with no dot showing.
        assertEquals(View.GONE, home.findViewById(R.id.fragmentHomeNotificationColorCV).getVisibility());
        tap(home.findViewById(R.id.fragmentHomeNotificationLL));
        assertStarted(NotificationListActivity.class, nextStarted());

        // The year comes from the clock, so the expected footer is built from Year.now() rather
        // than a fixed year.
        assertEquals("All rights reserved © " + java.time.Year.now().getValue(), ((TextView) home.findViewById(R.id.fragmentHomeCRYearTV)).getText().toString());

        refreshFailsAndStops(() -> Robolectric.buildActivity(MainActivity.class).setup());
    }

    @Test
    public void offlineTheListsStayEmptyButTheDialogGoesAndTheFooterShows() {
        Intent intent = signIn(R.id.activityLoginGoogleCV);
        // No network: every request goes to a proxy that refuses it and gets no answer.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        // The finally clears the proxy so that later tests in the same JVM do not go through it.
        try {
            View home = loadedHome(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The lists stay empty, yet loadedHome returned, so the bottom block shows even when
            // every request fails.
            assertEquals(0, ((RecyclerView) home.findViewById(R.id.fragmentHomePopularPicksRV)).getAdapter().getItemCount());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void turnedWhileLoadingTheListsLoadOnTheTurnedScreenOnTheAppsQueue() {
        Intent intent = signIn(R.id.activityLoginGoogleCV);
        ActivityController<MainActivity> main;
        long threads;
        // The backend answers nothing while held, so the first list's answer reaches a page the turn has taken away.
        synchronized (backend) {
            main = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // The count of Volley threads is sampled before the recreate. After loading it must
            // not exceed that count, so the turned screen's requests reuse the app's existing
            // queue.
            threads = volleyThreads();
            main.recreate();
        }
        View home = loadedHome(main.get());
        // The recreated page still receives all three popular picks.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.fragmentHomePopularPicksRV)).getAdapter().getItemCount());
        assertTrue(volleyThreads() <= threads);
    }
}
