/*
 * Drives SettingsActivity under Robolectric after a sign-in and checks the screen against what
 * UserDataSource and SettingsDataSource hold. The first test changes the stored user data and
 * builds the activity again, and the new instance shows the update line. It then logs out through
 * the confirm dialog. The second test flips the notification switch and picks a language, waiting
 * for the stored user to match each time. It then wipes both stores and signs in again to show
 * that both choices come back from the backend.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** SettingsActivity: version and update link, Log out, the notification switch and the language dialogs. */
public class SettingsActivityTest extends AppTestCase {

    /**
     * Shared store of the signed-in user's data; the tests read it to see what the screen wrote.
     */
    private UserDataSource user() {
        return UserDataSource.sharedInstance(RuntimeEnvironment.getApplication());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void updateLinkOnlyAboveTheAppVersionOpensTheStoreAndLogOutWipes() throws Exception {
        signIn(R.id.activityLoginGoogleCV);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("App Version : 2.1", text(settings.findViewById(R.id.activitySettingsAppVersionTV)));
        // With the user data stored at sign-in, the update line is hidden at version 2.1.
        assertEquals(View.GONE, settings.findViewById(R.id.activitySettingsAppVersionUpdateTV).getVisibility());

        // A maximum version of 2.2, above the app's 2.1, is stored before the activity is built
        // again, and the new instance shows the update line.
        user().updateUserData(new JSONObject().put("language", "English").put("notification_enabled", true)
                .put("app_versions", new JSONObject().put("android_max_version", 2.2)));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View update = settings.findViewById(R.id.activitySettingsAppVersionUpdateTV);
        assertEquals(View.VISIBLE, update.getVisibility());
        tap(update);
        assertEquals("market://details?id=com.dortazo.dravyaapp", nextStarted().getDataString());

        // Log out asks for confirmation first; the dialog's OK leads back to SplashActivity with
        // the logged-in flag cleared.
        tap(settings.findViewById(R.id.activitySettingsLogOutRL));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogLogOutOkTV));
        assertStarted(SplashActivity.class, nextStarted());
        assertFalse(SettingsDataSource.sharedInstance(settings).isUserLoggedIn());
    }

    @Test
    public void switchAndLanguagePickAreStoredHereAndOnTheBackend() throws Exception {
        signIn(R.id.activityLoginGoogleCV);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notifications = settings.findViewById(R.id.activitySettingsNotificationSwitch);
        // Sign-in leaves notifications on, so one tap turns them off in the stored user.
        assertTrue(notifications.isChecked());
        tap(notifications);
        waitFor(() -> !user().isNotificationEnabled());

        // The picker is opened only once the activity's language array has entries.
        waitFor(() -> settings.languageArray.length() > 0);
        tap(settings.findViewById(R.id.activitySettingsSetLanguageRL));
        // The first dialog shows the current language; tapping it opens a second dialog holding
        // the list.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogLanguageTV));
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView languages = picker.findViewById(R.id.dialogSelectLanguageRV);
        // Idling the main looper lets the RecyclerView bind its rows, so position 1 has a view
        // holder: five languages, with Hindi second.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, languages.getAdapter().getItemCount());
        View hindi = languages.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hindi", text(hindi.findViewById(R.id.itemListBookmarkOptionsTV)));
        tap(hindi.findViewById(R.id.itemListBookmarkOptionsMainLL));
        waitFor(() -> user().getUserLanguage().equals("Hindi"));
        assertEquals("Set Language : Hindi", text(settings.findViewById(R.id.activitySettingsSetLanguageTV)));
        TextView language = ShadowDialog.getLatestDialog().findViewById(R.id.dialogLanguageTV);
        assertEquals("Hindi", text(language));
        assertTrue(language.getRootView().getWidth() >= 280); // a readable card (280dp), not 24 px with a letter or two a line

        // Signing in again brings both back from the backend.
        settleRequests();
        // Both local stores are wiped so the values asserted after the Facebook sign-in can only
        // come from the backend.
        user().deleteUserData();
        SettingsDataSource.sharedInstance(settings).deleteSettingsData();
        signIn(R.id.activityLoginFacebookCV);
        assertFalse(user().isNotificationEnabled());
        assertEquals("Hindi", user().getUserLanguage());

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settleRequests();
        // The switch is tapped on a fresh screen inside refreshFailsAndStops, after the earlier
        // requests have settled.
        refreshFailsAndStops(() -> tap(again.findViewById(R.id.activitySettingsNotificationSwitch)));
    }
}
