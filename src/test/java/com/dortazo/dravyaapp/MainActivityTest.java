/*
 * Robolectric tests for the main screen: bottom-bar paging with its premium gate and the two-press
 * exit, the drawer header's name, photo and subscription days, and the drawer items. Each test
 * starts signed in through startSignedIn. Tests that change the stored user or subscription build
 * a fresh MainActivity, so the new data is read at setup. settle closes the first two tests, so
 * the pages' requests end inside the test.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

/** MainActivity: the bottom bar and Back, the drawer header, and the drawer items. */
public class MainActivityTest extends AppTestCase {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets the pages' requests (their progress dialogs are the only uncancelable ones) end inside the test. */
    private static void settle() {
        // A cancelable dialog, such as a subscription prompt, does not hold up the wait; only a
        // dialog that is still showing and not cancelable does.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !shadowOf(d).isCancelable()));
    }

    /**
     * getVisibility reads only the view's own flag, unlike isShown, which also needs every
     * ancestor visible. The result is compared with View.GONE or View.VISIBLE.
     */
    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void bottomBarMovesPagesBookmarksNeedPremiumBackGoesHomeThenExits() {
        MainActivity main = startSignedIn();
        ViewPager pager = main.findViewById(R.id.activityMainViewPager);
        tap(word(main.findViewById(R.id.activityMainSearchRL)));
        // Tapping a bottom-bar word moves the pager: Search goes to page 1, Scan to page 3.
        assertEquals(1, pager.getCurrentItem());
        tap(word(main.findViewById(R.id.activityMainScanRL)));
        assertEquals(3, pager.getCurrentItem());

        tap(word(main.findViewById(R.id.activityMainUpgradeRL)));
        // Without a subscription, Upgrade keeps the current page and shows a dialog whose OK opens
        // the subscription screen.
        assertEquals(3, pager.getCurrentItem());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogSubscriptionOkTV));
        assertStarted(SubscriptionActivity.class, nextStarted());

        main.onBackPressed();
        // Back on page 3 returns to page 0 instead of leaving.
        assertEquals(0, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        // Waiting 3.1 seconds lets the first exit press lapse. The next Back then does not finish
        // the activity; only the one after it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        storeSubscription("Yearly", 30);
        // A new activity is built so it reads the stored yearly plan; with that plan, Upgrade goes
        // to page 2.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(word(main.findViewById(R.id.activityMainUpgradeRL)));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.activityMainViewPager)).getCurrentItem());
        settle();
    }

    @Test
    public void drawerHeaderShowsInitialsOrPhotoAndSubscriptionDays() throws Exception {
        MainActivity main = startSignedIn();
        // With no photo stored, the header shows initials and hides the image view. With no
        // subscription, the subscription row is gone.
        assertEquals("AV", text(main, R.id.menuHeaderInitialTV));
        assertEquals(View.GONE, shown(main, R.id.menuHeaderImageSDV));
        assertEquals(View.GONE, shown(main, R.id.menuHeaderSubscriptionLL));

        // last_name is JSON null, and the name line later reads "Asha " with a trailing space. The
        // image_url string holds a backslash before each slash.
        UserDataSource.sharedInstance(main).updateUserData(new JSONObject().put("first_name", "Asha").put("last_name", JSONObject.NULL)
                .put("email", email).put("image_url", "https:\\/\\/core.herbindex.example\\/media\\/asha.jpg"));
        storeSubscription("Yearly", 30);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown(main, R.id.menuHeaderImageSDV));
        assertEquals(View.GONE, shown(main, R.id.menuHeaderInitialTV));
        assertEquals("Asha ", text(main, R.id.menuHeaderNameTV));
        assertEquals(View.VISIBLE, shown(main, R.id.menuHeaderSubscriptionLL));
        // A yearly plan shows as Premium with its 30 days.
        assertEquals("Premium", text(main, R.id.menuHeaderSubscriptionTypeTV));
        assertEquals("30 days", text(main, R.id.menuHeaderSubscriptionDaysTV));

        // A trial stored as the backend sends it (UTC), read on a phone in India.
        storeSubscription("Trial", 5);
        // The default zone is saved and then restored in finally, so later tests keep the JVM's
        // zone even if setup throws.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Free", text(main, R.id.menuHeaderSubscriptionTypeTV));
        // From the same trial stored with 5 days, the header reads 5 days while the trial dialog
        // shown at setup reads 6.
        assertEquals("5 days", text(main, R.id.menuHeaderSubscriptionDaysTV));
        TextView trial = null;
        // The trial dialog is found among all shown dialogs by the view it holds, not taken as the
        // latest dialog.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.dialogSubscriptionFreeTrialTV) != null) trial = d.findViewById(R.id.dialogSubscriptionFreeTrialTV);
        assertEquals("6 days of Free Trial remaining!", trial.getText().toString());
        settle();
    }

    @Test
    public void drawerItemsOpenScreensShareRateFeedbackAndLogOut() {
        MainActivity main = startSignedIn();
        HomeFragmentTest.loadedHome(main); // else home's requests after the log-out would log the next test out
        android.view.Menu drawer = ((NavigationView) main.findViewById(R.id.activityMainNavView)).getMenu();
        // Each entry pairs a drawer item id with the activity class it must start.
        // performIdentifierAction runs the item's action without a tap.
        Object[][] screens = {{R.id.drawerMenuNotification, NotificationListActivity.class}, {R.id.drawerMenuUnit, UnitConverterActivity.class},
                {R.id.drawerMenuProfessionalPack, SubscriptionActivity.class}, {R.id.drawerMenuSettings, SettingsActivity.class},
                {R.id.drawerMenuHelp, HelpActivity.class}};
        for (Object[] screen : screens) {
            drawer.performIdentifierAction((Integer) screen[0], 0);
            assertEquals(((Class<?>) screen[1]).getName(), nextStarted().getComponent().getClassName());
        }

        drawer.performIdentifierAction(R.id.drawerMenuShare, 0);
        // Share starts a chooser. Its wrapped intent, read from EXTRA_INTENT, carries text that
        // ends in the app's store page link.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.dortazo.dravyaapp"));
        drawer.performIdentifierAction(R.id.drawerMenuReview, 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogReviewOkTV));
        // Rating goes through a confirm dialog whose OK opens the app's market page.
        assertEquals("market://details?id=com.dortazo.dravyaapp", nextStarted().getDataString());
        drawer.performIdentifierAction(R.id.drawerMenuFeedback, 0);
        // Feedback is also wrapped in a chooser, around a mailto intent.
        assertEquals("mailto:", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        drawer.performIdentifierAction(R.id.drawerMenuLogOut, 0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogLogOutOkTV));
        Intent restart = nextStarted();
        assertStarted(SplashActivity.class, restart);
        // Log out restarts at the splash screen with FLAG_ACTIVITY_CLEAR_TASK set. Afterwards the
        // stored login flag is false and the access token is empty.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(SettingsDataSource.sharedInstance(main).isUserLoggedIn());
        assertEquals("", UserDataSource.sharedInstance(RuntimeEnvironment.getApplication()).getAccessToken());
    }
}
