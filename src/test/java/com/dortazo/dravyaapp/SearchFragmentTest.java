/*
 * Tests the search page inside MainActivity. Keywords come from picks made on SearchActivity, and
 * a keyword change starts a search that shows a progress dialog. andWait counts those dialogs to
 * know the search is done. Results fill four tabs, ingredients, products, groupings and providers,
 * each with a count, and only the chosen tab's list is shown; rows open details screens with the
 * row's id. Scrolling to the bottom loads the next page while rows remain. Removing a keyword or
 * clearing all searches again from page one, and a free user may hold one keyword only.
 * openSearchPage is static and is also used by RelatedKeywordsActivityTest.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.stream.Stream;

/** The search page of the home screen: keyword chips, the four tabs, paging, removing keywords. */
public class SearchFragmentTest extends AppTestCase {

    /**
     * Set by start and read by pick, list, text and scrollToBottom, so start must run first in
     * each test.
     */
    private MainActivity main;

    @Before
    public void freshReceivers() throws Exception {
        freshBroadcasts();
    }

    private void start(boolean premium) {
        Intent intent = signIn(R.id.activityLoginGoogleCV);
        if (premium) storeSubscription("Yearly", 30);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        openSearchPage(main);
        // Waits for three fragments in the manager and no progress dialog showing, so nothing from
        // opening the page is still running when the test acts.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 3 && progress().noneMatch(Dialog::isShowing));
    }

    /** Opens the search page from the bottom bar and runs the pager's slide to its end. */
    static void openSearchPage(MainActivity main) {
        tap(word(main.findViewById(R.id.activityMainSearchRL)));
        settleScrolls(main.findViewById(R.id.fragmentSearchNSV));
    }

    /** Picks a result on the search screen opened from the page, as the user does. */
    private void pick(String typed, String result) {
        // The top bar starts SearchActivity; building it from that intent makes it behave as if
        // opened from the page.
        tap(main.findViewById(R.id.fragmentSearchTopLL));
        Intent intent = nextStarted();
        assertStarted(SearchActivity.class, intent);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.activitySearchET)).setText(typed);
        RecyclerView results = search.findViewById(R.id.activitySearchResultRV);
        waitFor(() -> texts(results).contains(result));
        // The row tap broadcasts the pick, which the page takes as its new keyword.
        tap(row(results, result).findViewById(R.id.itemListSearchResultMainLL));
    }

    /** Runs the action and waits for the request it leads to: the page shows its progress dialog once for each. */
    private static void andWait(Runnable action) {
        // Counting before the action means only a dialog shown afterwards satisfies the wait; with
        // 3 shown before, it waits for a fourth and none showing.
        long before = progress().count();
        action.run();
        waitFor(() -> progress().count() > before && progress().noneMatch(Dialog::isShowing));
        // The extra 100 ms lets work posted just after the dialog closes run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Stream<Dialog> progress() {
        // Progress dialogs are told apart from the subscription dialog by lacking its OK button;
        // getShownDialogs keeps every dialog shown in the test, so the count only grows.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialogSubscriptionOkTV) == null);
    }

    private RecyclerView list(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void scrollToBottom() {
        NestedScrollView scroll = main.findViewById(R.id.fragmentSearchNSV);
        // No scroll is possible until the content is taller than the viewport; the target is the
        // last position, e.g. content 2000 and viewport 800 scroll to 1200.
        waitFor(() -> scroll.getChildAt(0).getMeasuredHeight() > scroll.getMeasuredHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    @Test
    public void keywordFillsTabsWithCountsAndRowsOpenDetails() {
        start(false);
        // The hint shows while no keyword is held.
        assertTrue(main.findViewById(R.id.fragmentSearchHintTV).isShown());
        andWait(() -> pick("ashwa", "Ashwagandha ("));
        assertEquals("Ashwagandha\nRemove\n", texts(list(R.id.fragmentSearchSelectedKeywordRV)));
        assertFalse(main.findViewById(R.id.fragmentSearchHintTV).isShown());
        // All four tab labels with their counts, joined in one string so a single assertion covers
        // them.
        assertEquals("Ingredients\n(1)\nProducts\n(2)\nGroupings\n(1)\nProviders\n(2)\n", texts(main, R.id.fragmentSearchIngredientLL)
                + texts(main, R.id.fragmentSearchProductsLL) + texts(main, R.id.fragmentSearchGroupingLL) + texts(main, R.id.fragmentSearchProvidersLL));
        // Ashwagandha's toxicity flag, and the tags of Ashwagandha Churna and Rasayana Dravya, come as
        // JSON null: those rows are bound whole and open their items below.
        assertTrue(texts(list(R.id.fragmentSearchIngredientRV)).contains("Action\nRasayana\nBalya\nBeneficial in\nWeakness\nInsomnia\n"));
        // Only the ingredient tab's list is open after the first search.
        assertFalse(list(R.id.fragmentSearchProductsRV).isShown());

        // Every tab by touch, the open one last, after the others.
        int[] tabs = {R.id.fragmentSearchProductsLL, R.id.fragmentSearchGroupingLL, R.id.fragmentSearchProvidersLL, R.id.fragmentSearchIngredientLL};
        int[] lists = {R.id.fragmentSearchProductsRV, R.id.fragmentSearchGroupingRV, R.id.fragmentSearchProvidersRV, R.id.fragmentSearchIngredientRV};
        String[] rows = {"Ashwagandha Churna", "Rasayana Dravya", "Green Valley Herbals", "Ashwagandha"};
        int[] taps = {R.id.itemListProductsMainLL, R.id.itemListGroupingMainLL, R.id.itemListProvidersLL, R.id.itemListIngredientMainLL};
        Class<?>[] screens = {ProductDetailsActivity.class, GroupingDetailsActivity.class, ProviderDetailsActivity.class, IngredientDetailsActivity.class};
        // Ids are strings because the details screens receive them as string extras.
        String[] ids = {"202", "302", "401", "101"};
        String[] shown = {"Vital Rasayana Tablets\nGeneral vitality\nNorthern Hills Pharmacy\nTablet\n",
                "Rasayana Dravya (रसायन द्रव्य) - Sanskrit\nRejuvenatives\nCharaka Samhita, Ashtanga Hridaya, \n",
                "Green Valley Herbals\nMaker of classical powders\nIndia\n",
                "Ashwagandha (अश्वगन्धा) - Sanskrit\nWithania somnifera (L.) Dunal\nRoot\n"};
        // Thread count taken before the four tab searches and compared after them.
        long threads = volleyThreads();
        for (int t = 0; t < 4; t++) {
            View tab = main.findViewById(tabs[t]);
            andWait(() -> tap(tab));
            // Exactly the tapped tab's list is shown: list l is visible only when l equals t.
            for (int l = 0; l < 4; l++) assertEquals(l == t, list(lists[l]).isShown());
            assertTrue(texts(list(lists[t])), texts(list(lists[t])).contains(shown[t]));
            tap(row(list(lists[t]), rows[t]).findViewById(taps[t]));
            Intent detail = nextStarted();
            assertEquals(screens[t].getName(), detail.getComponent().getClassName());
            assertEquals(ids[t], detail.getStringExtra("id"));
        }
        // The four searches ran on the app's one request queue.
        assertTrue(volleyThreads() <= threads);
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageWhileRowsRemain() {
        start(false);
        andWait(() -> pick("root", "Part Used"));
        // Page one holds 10 rows while the count says 11, so one row remains for the next page.
        assertEquals(10, list(R.id.fragmentSearchIngredientRV).getChildCount());
        assertEquals("(11)", text(R.id.fragmentSearchIngredientCountTV));
        andWait(this::scrollToBottom);
        assertEquals(11, list(R.id.fragmentSearchIngredientRV).getChildCount());
        assertTrue(texts(list(R.id.fragmentSearchIngredientRV)).contains("Gokshura - Sanskrit"));
        scrollToBottom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A second scroll with nothing left loads no more: after 500 ms the adapter still holds
        // 11.
        assertEquals(11, list(R.id.fragmentSearchIngredientRV).getAdapter().getItemCount());
    }

    @Test
    public void removingAKeywordOrClearingAllSearchesAgainFromPageOne() {
        // Premium, because this test holds two keywords at once.
        start(true);
        andWait(() -> pick("root", "Part Used"));
        andWait(() -> pick("tikta", "Taste"));
        assertEquals("Root\nRemove\nTikta\nRemove\n", texts(list(R.id.fragmentSearchSelectedKeywordRV)));
        assertEquals("(11)", text(R.id.fragmentSearchIngredientCountTV));
        // Page two is loaded first so the drop from 11 to 10 after the removal shows the search
        // restarted at page one.
        andWait(this::scrollToBottom);
        assertEquals(11, list(R.id.fragmentSearchIngredientRV).getChildCount());

        View remove = row(list(R.id.fragmentSearchSelectedKeywordRV), "Tikta").findViewById(R.id.itemListSearchKeywordsRemoveIV);
        // Removing Tikta searches again with Root alone.
        andWait(() -> tap(word(remove)));
        assertEquals("Root\nRemove\n", texts(list(R.id.fragmentSearchSelectedKeywordRV)));
        assertEquals(10, list(R.id.fragmentSearchIngredientRV).getAdapter().getItemCount());

        // Clearing all empties the chips and hides the list, its count and the clear button,
        // bringing back the hint.
        andWait(() -> tap(word(main.findViewById(R.id.fragmentSearchClearAllIV))));
        assertEquals("", texts(list(R.id.fragmentSearchSelectedKeywordRV)));
        assertTrue(main.findViewById(R.id.fragmentSearchHintTV).isShown());
        assertFalse(list(R.id.fragmentSearchIngredientRV).isShown());
        assertFalse(main.findViewById(R.id.fragmentSearchIngredientCountTV).isShown());
        assertFalse(main.findViewById(R.id.fragmentSearchClearAllIV).isShown());
    }

    @Test
    public void freeUserHoldingOneKeywordGetsTheSubscriptionDialog() {
        start(false);
        // Once the pager settles on the scan page (as frames are drawn), this page's view is
        // destroyed; back here, the page listens for keywords once.
        View page = main.findViewById(R.id.fragmentSearchSelectedKeywordRV);
        tap(word(main.findViewById(R.id.activityMainScanRL)));
        settleScrolls(page);
        // page still refers to the old view, which moving to the scan page has detached.
        assertFalse(page.isAttachedToWindow());
        openSearchPage(main);
        andWait(() -> pick("ashwa", "Ashwagandha ("));
        // With one keyword held, no subscription dialog has appeared yet.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.dialogSubscriptionOkTV) != null));
        // The second pick is not wrapped in andWait because it shows the subscription dialog
        // instead of starting a search; the chips stay unchanged.
        pick("amala", "Amalaki");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogSubscriptionOkTV) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.dialogSubscriptionOkTV).isShown());
        assertEquals("Ashwagandha\nRemove\n", texts(list(R.id.fragmentSearchSelectedKeywordRV)));
        tap(dialog.findViewById(R.id.dialogSubscriptionOkTV));
        assertStarted(SubscriptionActivity.class, nextStarted());
    }
}
