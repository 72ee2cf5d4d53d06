/*
 * Robolectric test for the notification list. After a Google sign-in, the list loads three
 * notifications, and a tap on the first row opens the product it names. Once notifications are
 * turned off in Settings, a newly built list shows only the empty view. The test ends with
 * refreshFailsAndStops run on a fresh list.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.databases.UserDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;

/** NotificationListActivity: the user's notifications, the empty view, and a tap on a row. */
public class NotificationListActivityTest extends AppTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNotificationsNewestFirstTapOpensFirstItemAndNoneShowsTheEmptyView() {
        signIn(R.id.activityLoginGoogleCV);
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.activityNotificationListRV);
        // After the adapter count reaches 3, the main looper is idled so rows get laid out.
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Featured product", text(row, R.id.itemListNotificationsTitleTV));
        assertEquals("Triphala Churna is featured this week", text(row, R.id.itemListNotificationsBodyTV));
        assertEquals("09-05-2024", text(row, R.id.itemListNotificationsDateTV));
        // The first two rows' dates show the newest-first order.
        assertEquals("02-05-2024", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.itemListNotificationsDateTV));
        assertEquals(View.GONE, list.findViewById(R.id.activityNotificationListEmptyLL).getVisibility());
        // The first notification names product 201, so its tap opens that product.
        tap(row.findViewById(R.id.itemListNotificationMainLL));
        assertOpened(ProductDetailsActivity.class, "201");

        // A user who switched notifications off has none.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings.findViewById(R.id.activitySettingsNotificationSwitch));
        // The wait is on the stored flag, so the list built next sees notifications off.
        waitFor(() -> !UserDataSource.sharedInstance(settings).isNotificationEnabled());
        list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        View empty = list.findViewById(R.id.activityNotificationListEmptyLL);
        // The wait is on the empty view becoming visible, since the list's load ends after setup.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No notifications\n", texts(empty));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.activityNotificationListRV)).getAdapter().getItemCount());

        refreshFailsAndStops(() -> Robolectric.buildActivity(NotificationListActivity.class).setup());
    }
}
