/*
 * Checks the subscription screen and the premium state a purchase leads to. openPlans opens
 * SubscriptionActivity and returns it once both plan prices show, and redeem types a coupon and
 * taps redeem. trialReminders picks the trial dialogs out of every dialog shown so far. The
 * purchase test changes the default time zone, and restoreZone puts it back after each test.
 * Purchase results are read from the stored user and from a MainActivity built with the sign-in
 * intent.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dortazo.dravyaapp.databases.UserDataSource;
import com.razorpay.Checkout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** The subscription screen: plans and coupons, buying through the checkout, and the free-trial reminder. */
public class SubscriptionActivityTest extends AppTestCase {

    /**
     * The time zone at construction, restored after each test because one test changes the
     * process-wide default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String text(Object holder, int id) {
        // Reads a TextView from a dialog or an activity; any other holder fails the cast.
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((android.app.Activity) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private SubscriptionActivity openPlans() {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Full prices are 499.0 a month and 4999.0 a year, with the plan list visible.
        waitFor(() -> text(screen, R.id.activitySubscriptionMonthPriceTV).equals("499.0/Month"));
        assertEquals("4999.0/Year", text(screen, R.id.activitySubscriptionYearPriceTV));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activitySubscriptionPlanLL).getVisibility());
        return screen;
    }

    private static void redeem(SubscriptionActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.activitySubscriptionCodeET)).setText(code);
        tap(screen.findViewById(R.id.activitySubscriptionRedeemTV));
    }

    private static java.util.List<Dialog> trialReminders() {
        java.util.List<Dialog> shown = new java.util.ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.dialogSubscriptionFreeTrialTV) != null) shown.add(d);
        return shown;
    }

    @Test
    public void freeUserSeesPricesAndRedeemsCoupons() {
        signIn(R.id.activityLoginGoogleCV);
        SubscriptionActivity screen = openPlans();

        Dialog before = ShadowDialog.getLatestDialog();
        // A blank code shows no dialog, so the latest dialog is the same object as before.
        redeem(screen, "   ");
        assertSame(before, ShadowDialog.getLatestDialog());

        redeem(screen, "HERB10");
        // HERB10 takes 10% off: 499.0 × 0.9 = 449.1 and 4999.0 × 0.9 = 4499.1.
        waitFor(() -> text(screen, R.id.activitySubscriptionMonthPriceTV).equals("449.1/Month"));
        assertEquals("4499.1/Year", text(screen, R.id.activitySubscriptionYearPriceTV));
        assertEquals("Coupon code applied successfully", ShadowToast.getTextOfLatestToast());

        // An unknown code drops the applied one: full prices again, the field cleared.
        redeem(screen, "NOSUCHCODE");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogRedeemFailReEnterTV) != null);
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals("499.0/Month", text(screen, R.id.activitySubscriptionMonthPriceTV));
        assertEquals("", text(screen, R.id.activitySubscriptionCodeET));
        tap(fail.findViewById(R.id.dialogRedeemFailReEnterTV));
        assertFalse(fail.isShowing());
    }

    @Test
    public void unpaidCheckoutFailsThenPaidPurchaseMakesPremium() {
        Intent mainIntent = signIn(R.id.activityLoginGoogleCV);
        SubscriptionActivity screen = openPlans();

        // With no success prepared, the checkout reports a cancelled payment, shown with its code
        // and description.
        tap(screen.findViewById(R.id.activitySubscriptionMonthPriceCV));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogTransactionFailedErrorTV) != null);
        Dialog fail = ShadowDialog.getLatestDialog();
        assertEquals("Error Code : PAYMENT_CANCELLED\n\nDescription : Payment not completed", text(fail, R.id.dialogTransactionFailedErrorTV));
        tap(fail.findViewById(R.id.dialogTransactionFailedGetHelpTV));
        // Get help starts a mail, consumed here; Retry only closes the dialog and leaves the user
        // unpaid.
        nextMail();
        tap(fail.findViewById(R.id.dialogTransactionFailedRetryTV));
        assertFalse(fail.isShowing());
        assertFalse(user().isPremiumUser());

        // The next checkout succeeds, and the yearly plan is bought.
        Checkout.succeedNextPayment();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles")); // west of UTC, the days left read as in UTC
        tap(screen.findViewById(R.id.activitySubscriptionYearPriceCV));
        waitFor(() -> screen.findViewById(R.id.activitySubscriptionPlanLL).getVisibility() == View.GONE);
        assertEquals("You are a Dravya Professional Pack user", text(screen, R.id.activitySubscriptionTitleTV));
        assertEquals(View.GONE, screen.findViewById(R.id.activitySubscriptionPromoCodeCV).getVisibility());
        // valid_till must fall within a minute of one year from now in UTC, and the days-left text
        // uses the whole days from now until then.
        Instant validTill = Instant.parse(user().getSubscriptionData().optString("valid_till"));
        Duration yearOff = Duration.between(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1).toInstant(), validTill);
        assertTrue(yearOff.abs().getSeconds() < 60);
        long days = Duration.between(Instant.now(), validTill).toDays();
        assertTrue(text(screen, R.id.activitySubscriptionDescriptionTV).contains("for " + days + " more days."));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals("Premium", text(main, R.id.menuHeaderSubscriptionTypeTV));
        assertEquals(days + " days", text(main, R.id.menuHeaderSubscriptionDaysTV));
        tap(word(main.findViewById(R.id.activityMainUpgradeRL)));
        // The upgrade button moves the pager to page 2, where the empty bookmarks view appears.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.activityMainViewPager)).getCurrentItem());
        View empty = main.findViewById(R.id.activityBookmarkEmptyLL);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The next start reloads the user from the backend, which now holds the purchase (the
        // scan page beside the bookmarks has asked for the camera meanwhile).
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(MainActivity.class, nextStarted());
        assertTrue(user().isPremiumUser());
        assertEquals("Yearly", user().getSubscriptionData().optString("plan"));
    }

    @Test
    public void trialReminderShowsOnceADayAndOpensPlans() {
        Intent mainIntent = signIn(R.id.activityLoginGoogleCV);
        // A seven-day trial: the reminder reads 8 days while the drawer header reads 7.
        storeSubscription("Trial", 7);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertEquals(1, trialReminders().size());
        Dialog reminder = trialReminders().get(0);
        assertEquals("8 days of Free Trial remaining!", text(reminder, R.id.dialogSubscriptionFreeTrialTV));
        assertEquals("Free", text(main, R.id.menuHeaderSubscriptionTypeTV));
        assertEquals("7 days", text(main, R.id.menuHeaderSubscriptionDaysTV));
        tap(reminder.findViewById(R.id.dialogSubscriptionOkTV));
        assertStarted(SubscriptionActivity.class, nextStarted());
        assertFalse(reminder.isShowing());
        openPlans();

        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // A second MainActivity on the same day shows no new reminder.
        assertEquals(1, trialReminders().size());
        // Moving the stored last-shown date into the past makes the next MainActivity show the
        // reminder again.
        RuntimeEnvironment.getApplication().getSharedPreferences("updateDate", Context.MODE_PRIVATE)
                .edit().putString("updateDate", "01-01-2000").commit();
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        assertEquals(2, trialReminders().size());
    }

    private static UserDataSource user() {
        return UserDataSource.sharedInstance(RuntimeEnvironment.getApplication());
    }
}
