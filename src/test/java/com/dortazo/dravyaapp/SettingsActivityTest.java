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
        assertEquals(View.GONE, settings.findViewById(R.id.activitySettingsAppVersionUpdateTV).getVisibility());

        user().updateUserData(new JSONObject().put("language", "English").put("notification_enabled", true)
                .put("app_versions", new JSONObject().put("android_max_version", 2.2)));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View update = settings.findViewById(R.id.activitySettingsAppVersionUpdateTV);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        assertEquals("market://details?id=com.dortazo.dravyaapp", nextStarted().getDataString());

        settings.findViewById(R.id.activitySettingsLogOutRL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogLogOutOkTV).performClick();
        assertStarted(SplashActivity.class, nextStarted());
        assertFalse(SettingsDataSource.sharedInstance(settings).isUserLoggedIn());
    }

    @Test
    public void switchAndLanguagePickAreStoredHereAndOnTheBackend() throws Exception {
        signIn(R.id.activityLoginGoogleCV);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notifications = settings.findViewById(R.id.activitySettingsNotificationSwitch);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        waitFor(() -> !user().isNotificationEnabled());

        waitFor(() -> settings.languageArray.length() > 0);
        settings.findViewById(R.id.activitySettingsSetLanguageRL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogLanguageTV).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView languages = picker.findViewById(R.id.dialogSelectLanguageRV);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, languages.getAdapter().getItemCount());
        View hindi = languages.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hindi", text(hindi.findViewById(R.id.itemListBookmarkOptionsTV)));
        hindi.findViewById(R.id.itemListBookmarkOptionsMainLL).performClick();
        waitFor(() -> user().getUserLanguage().equals("Hindi"));
        assertEquals("Set Language : Hindi", text(settings.findViewById(R.id.activitySettingsSetLanguageTV)));
        assertEquals("Hindi", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialogLanguageTV)));

        // Signing in again brings both back from the backend.
        settleRequests();
        user().deleteUserData();
        SettingsDataSource.sharedInstance(settings).deleteSettingsData();
        signIn(R.id.activityLoginFacebookCV);
        assertFalse(user().isNotificationEnabled());
        assertEquals("Hindi", user().getUserLanguage());
    }
}
