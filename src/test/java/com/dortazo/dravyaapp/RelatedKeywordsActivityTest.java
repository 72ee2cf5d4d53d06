/*
 * Covers the related-keywords screen reached from the search page once an ingredient keyword
 * arrives over the "searchKey" local broadcast. openRelated signs in, optionally stores a
 * subscription, and opens the page. It then waits for the related row and a product count of (2),
 * taps the row, and builds RelatedKeywordsActivity from the started intent. The tests check the
 * list content and that a pick closes the screen and adds a second keyword chip with narrowed
 * counts. They also cover the support mail and, for a free user, the subscription dialog on a
 * premium-only row. The main field is set by openRelated and read by count, so count may only run
 * after it.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The related-keywords row of the search page and the screen it opens; the support link. */
public class RelatedKeywordsActivityTest extends AppTestCase {

    /**
     * Assigned in openRelated; the count helper and the search-page assertions read it.
     */
    private MainActivity main;

    @Before
    public void freshReceivers() throws Exception {
        // Runs before each test so broadcast receiving starts fresh for the "searchKey" message
        // sent below.
        freshBroadcasts();
    }

    /** The search page holding Ashwagandha, as a pick on the search screen leaves it; returns the opened related screen. */
    private RelatedKeywordsActivity openRelated(boolean premium) throws Exception {
        Intent intent = signIn(R.id.activityLoginGoogleCV);
        // The subscription is stored before MainActivity is built from the sign-in intent.
        if (premium) storeSubscription("Monthly", 10);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        SearchFragmentTest.openSearchPage(main);
        // The payload has the shape a search-screen pick sends: name, numeric id 101 and type
        // Ingredient.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("searchKey")
                .putExtra("data", "{\"name\":\"Ashwagandha\",\"id\":101,\"type\":\"Ingredient\"}"));
        // All three must hold together: the related row shown, the product count at (2), and no
        // progress dialog showing, so the tap lands on settled results.
        waitFor(() -> main.findViewById(R.id.fragmentSearchRelatedKeywordsRL).isShown() && count(R.id.fragmentSearchProductsCountTV).equals("(2)") && idle());
        tap(main.findViewById(R.id.fragmentSearchRelatedKeywordsRL));
        Intent related = nextStarted();
        assertStarted(RelatedKeywordsActivity.class, related);
        // The related screen receives a JSON array whose first entry is the picked keyword, id
        // 101.
        assertEquals(101, new JSONArray(related.getStringExtra("data")).getJSONObject(0).getInt("id"));
        RelatedKeywordsActivity screen = Robolectric.buildActivity(RelatedKeywordsActivity.class, related).setup().get();
        // The related list loads asynchronously; a provider name appearing plus idle means its
        // request has finished.
        waitFor(() -> texts(list(screen)).contains("Northern Hills Pharmacy") && idle());
        return screen;
    }

    private static RecyclerView list(RelatedKeywordsActivity screen) {
        return screen.findViewById(R.id.activityRelatedKeywordsRV);
    }

    /** No request holds a progress dialog (none is left running into the next test). */
    private static boolean idle() {
        // Scans every dialog shown so far, not just the latest, so any earlier progress dialog
        // still on screen counts as busy.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    private String count(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void relatedItemsListedAndPickAddsKeywordAndSupportLinkOpensMail() throws Exception {
        RelatedKeywordsActivity screen = openRelated(true);
        String shown = texts(list(screen));
        for (String name : new String[]{"Ashwagandha Churna", "Vital Rasayana Tablets", "Rasayana Dravya", "Green Valley Herbals"})
            assertTrue(shown, shown.contains(name));
        // The keyword already picked is not offered again among the related items.
        assertFalse(shown, shown.contains("Ashwagandha (अश्वगन्धा)"));
        assertFalse(screen.findViewById(R.id.activityRelatedKeywordsEmptyTV).isShown());

        tap(row(list(screen), "Ashwagandha Churna").findViewById(R.id.itemListSearchResultMainLL));
        // The pick finishes the related screen at once; the chip and new counts reach the search
        // page afterwards, hence the waits.
        assertTrue(screen.isFinishing());
        waitFor(() -> texts(main.findViewById(R.id.fragmentSearchSelectedKeywordRV)).equals("Ashwagandha\nRemove\nAshwagandha Churna\nRemove\n"));
        waitFor(() -> count(R.id.fragmentSearchProductsCountTV).equals("(1)") && idle());
        // With both keywords, ingredients, groupings and providers read (1), (1) and (2), joined
        // with spaces so one assertion shows all three.
        assertEquals("(1) (1) (2)", count(R.id.fragmentSearchIngredientCountTV) + " " + count(R.id.fragmentSearchGroupingCountTV)
                + " " + count(R.id.fragmentSearchProvidersCountTV));

        tap(main.findViewById(R.id.fragmentSearchSendEmailTV));
        Intent mail = nextMail();
        assertArrayEquals(new String[]{"support@herb-index.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void premiumOnlyRelatedItemGivesFreeUserTheSubscriptionDialog() throws Exception {
        RelatedKeywordsActivity screen = openRelated(false);
        // This row is premium only, so for a free user the tap opens the subscription dialog and
        // the screen stays open.
        tap(row(list(screen), "Rasayana Dravya").findViewById(R.id.itemListSearchResultMainLL));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
        // Choosing later closes the dialog without adding anything: the page still holds only the
        // Ashwagandha chip.
        tap(dialog.findViewById(R.id.dialogSubscriptionLaterTV));
        assertFalse(dialog.isShowing());
        assertEquals("Ashwagandha\nRemove\n", texts(main.findViewById(R.id.fragmentSearchSelectedKeywordRV)));

        // The screen is rebuilt from the same intent inside the action given to
        // refreshFailsAndStops.
        refreshFailsAndStops(() -> Robolectric.buildActivity(RelatedKeywordsActivity.class, screen.getIntent()).setup());
    }
}
