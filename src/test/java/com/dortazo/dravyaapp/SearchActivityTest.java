/*
 * Tests SearchActivity on its own, observing picks through a receiver for the "searchKey" local
 * broadcast. The receiver, registered before each test, records the "data" extra of each broadcast
 * in sent. Typing searches only after a pause, and earlier picks come back as rows on the next
 * visit. Picking a free row, or a premium row once a subscription is stored, broadcasts name, id
 * and type and finishes the screen. For a free user a premium row opens the subscription dialog
 * and sends nothing. The floating menu opens two screens and collapses back to its button.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The search screen: history, typed search after the pause, picking a result, the floating menu. */
public class SearchActivityTest extends AppTestCase {

    /**
     * One entry per "searchKey" broadcast, in arrival order; tests count picks by its size.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void signInAndListen() throws Exception {
        freshBroadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("searchKey"));
        // The intent returned by sign-in is not used; each SearchActivity here is built without an
        // intent.
        signIn(R.id.activityLoginGoogleCV);
    }

    private static RecyclerView results(SearchActivity search) {
        return search.findViewById(R.id.activitySearchResultRV);
    }

    /** Types the text and waits for the list to show a row with the expected text. */
    private static View search(SearchActivity search, String text, String expected) {
        ((EditText) search.findViewById(R.id.activitySearchET)).setText(text);
        // Polls until some row holds the expected text, then returns that row.
        waitFor(() -> texts(results(search)).contains(expected));
        return row(results(search), expected);
    }

    @Test
    public void typedSearchAfterPauseListsResultsAndPickBroadcastsStoresAndCloses() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A fresh screen lists nothing before any typing.
        assertEquals(0, results(search).getAdapter().getItemCount());

        ((EditText) search.findViewById(R.id.activitySearchET)).setText("zzqx");
        // After 700 ms idle the progress bar must be gone; the no-result text then appears once
        // the empty answer for "zzqx" is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, search.findViewById(R.id.activitySearchProgressBar).getVisibility());
        waitFor(() -> search.findViewById(R.id.activitySearchNoResultTV).isShown());

        View ashwagandha = search(search, "ashwa", "Ashwagandha (अश्वगन्धा)");
        // The row shows the part used, Root, besides the name with its script form.
        assertTrue(texts(ashwagandha).contains("Root"));
        assertTrue(texts(results(search)).contains("Ashwagandha Churna"));
        assertFalse(search.findViewById(R.id.activitySearchNoResultTV).isShown());
        // Tapping the row's main layout is the pick: the screen finishes at once and the broadcast
        // follows.
        tap(ashwagandha.findViewById(R.id.itemListSearchResultMainLL));
        assertTrue(search.isFinishing());
        waitFor(() -> sent.size() == 1);
        // The broadcast carries the plain name without the script suffix shown in the list, the
        // numeric id 101 and the type.
        JSONObject picked = new JSONObject(sent.get(0));
        assertEquals("Ashwagandha", picked.getString("name"));
        assertEquals(101, picked.getInt("id"));
        assertEquals("Ingredient", picked.getString("type"));

        // The pick is history on the next visit; clearing the text empties the list.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> texts(results(again)).contains("Ashwagandha (अश्वगन्धा)"));
        // On the row from the earlier pick, the image view itemListSearchResultIV is shown.
        assertTrue(row(results(again), "Ashwagandha").findViewById(R.id.itemListSearchResultIV).isShown());
        search(again, "Triphala", "Triphala Churna");
        ((EditText) again.findViewById(R.id.activitySearchET)).setText(" ");
        waitFor(() -> results(again).getAdapter().getItemCount() == 0);
        // Text cleared before the pause ends sends nothing.
        ((EditText) again.findViewById(R.id.activitySearchET)).setText("Triphala");
        ((EditText) again.findViewById(R.id.activitySearchET)).setText("");
        // 900 ms runs past the pause; with requests settled the list stays empty and the no-result
        // text stays hidden, so nothing was searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        settleRequests();
        assertEquals(0, results(again).getAdapter().getItemCount());
        assertFalse(again.findViewById(R.id.activitySearchNoResultTV).isShown());

        // Retyping "ashwa" and idling past the pause is the action handed to refreshFailsAndStops.
        refreshFailsAndStops(() -> {
            ((EditText) again.findViewById(R.id.activitySearchET)).setText("ashwa");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        });
    }

    @Test
    public void premiumOnlyRowGivesFreeUserTheSubscriptionDialog() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View shilajatu = search(search, "shila", "Shilajatu");
        // This premium-only row also shows its image view.
        assertTrue(shilajatu.findViewById(R.id.itemListSearchResultIV).isShown());
        tap(shilajatu.findViewById(R.id.itemListSearchResultMainLL));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(search.isFinishing());
        // OK opens SubscriptionActivity; after idling, sent must still be empty, so nothing was
        // broadcast.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogSubscriptionOkTV));
        assertStarted(SubscriptionActivity.class, nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());

        // The subscription is stored while the same screen stays open, and the same row tap is
        // then accepted without rebuilding the screen.
        storeSubscription("Yearly", 30);
        tap(shilajatu.findViewById(R.id.itemListSearchResultMainLL));
        assertTrue(search.isFinishing());
        waitFor(() -> sent.size() == 1);
        // The broadcast now carries id 104 for the row picked.
        assertEquals(104, new JSONObject(sent.get(0)).getInt("id"));
    }

    @Test
    public void floatingMenuOpensUnitConverterAndSettings() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // entries[i] is paired with screens[i].
        int[] entries = {R.id.activitySearchUnitConverterLL, R.id.activitySearchChangeLanguageLL};
        Class<?>[] screens = {UnitConverterActivity.class, SettingsActivity.class};
        for (int i = 0; i < 2; i++) {
            // Each round opens the menu again, since picking an entry closes it and shows the
            // button alone.
            tap(search.findViewById(R.id.activitySearchFloatingButtonCV));
            assertTrue(search.findViewById(R.id.activitySearchFloatingOpenLL).isShown());
            tap(search.findViewById(entries[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
            assertFalse(search.findViewById(R.id.activitySearchFloatingOpenLL).isShown());
            assertTrue(search.findViewById(R.id.activitySearchFloatingButtonCV).isShown());
        }
    }
}
