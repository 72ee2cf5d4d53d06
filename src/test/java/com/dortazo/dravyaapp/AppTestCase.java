package com.dortazo.dravyaapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.databases.SearchDataSource;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import backend.StandInBackend;
import standin.signin.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the app's tests: a fresh database for each test (the data sources are
 * process-wide singletons), the device id a phone would have, and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String DEVICE_ID = "device-0001";
    private static int accounts;

    protected StandInBackend backend;
    /** The signed-in account: a new one for each test, since the backend keeps its users. */
    protected String email;

    @Before
    public void resetSingletons() throws Exception {
        backend = StandInBackend.start();
        backend.refreshDown(false);
        backend.answerEmpty(null);
        email = "user" + (++accounts) + "." + getClass().getSimpleName().toLowerCase() + "@example.com";
        SignIn.setAccount(email, "Asha", "Verma");
        for (Class<?> c : new Class<?>[]{SettingsDataSource.class, UserDataSource.class, SearchDataSource.class, BaseActivity.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof RequestQueue) ((RequestQueue) f.get(null)).stop();
                    f.set(null, null);
                }
            }
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * Lets the requests a test left running finish inside it: their answers (a failed token refresh
     * logs out) must not reach the next test's database.
     */
    @After
    public void settleRequests() {
        int[] last = {-1};
        long[] quietSince = {0};
        waitFor(() -> {
            int now = backend.answered();
            if (now != last[0]) {
                last[0] = now;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 400;
        });
    }

    /**
     * With the access token expired and the token service down, runs the step that sends a request
     * and checks that the app refreshes and then stops: a failed refresh must not loop.
     */
    protected void refreshFailsAndStops(Runnable step) {
        backend.expireAccessTokens();
        backend.refreshDown(true);
        int before = backend.answered();
        step.run();
        settleRequests();
        assertTrue("no refresh was tried", backend.answered() - before >= 2);
        backend.refreshDown(false);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for up to 15 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Taps the view as a user does: waits until it is scrolled into view and on screen (a screen
     * may still be laying out what has arrived), then dispatches a DOWN and an UP at its middle
     * through its window, so that a view that is hidden, 0 px or covered gets no click.
     */
    protected static void tap(android.view.View view) {
        android.view.View root = view.getRootView();
        int[] at = new int[2];
        float[] xy = new float[2];
        String[] why = {""};
        try {
            waitFor(() -> {
                settleScrolls(view);
                why[0] = "not shown or 0 px";
                if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return false;
                view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
                shadowOf(Looper.getMainLooper()).idle();
                view.getLocationInWindow(at);
                xy[0] = at[0] + view.getWidth() / 2f;
                xy[1] = at[1] + view.getHeight() / 2f;
                why[0] = "off screen at " + xy[0] + "," + xy[1];
                return xy[0] >= 0 && xy[1] >= 0 && xy[0] < root.getWidth() && xy[1] < root.getHeight();
            });
        } catch (AssertionError e) {
            throw new AssertionError(why[0], e);
        }
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The word that a user reads and touches on an icon control: the text over its icon, or inside it. */
    protected static android.view.View word(android.view.View control) {
        android.view.ViewGroup box = (android.view.ViewGroup) (control instanceof android.view.ViewGroup ? control : control.getParent());
        for (int i = 0; i < box.getChildCount(); i++) if (box.getChildAt(i) instanceof android.widget.TextView) return box.getChildAt(i);
        throw new AssertionError("no word on " + control);
    }

    /**
     * Runs the smooth scrolls of the view and its parents (a pager's slide, a scroll to the top) to
     * their end, as the frames that Robolectric does not draw would: until then a pager is between
     * pages and a scroll view takes a touch as the start of a drag (even a scroll that goes nowhere
     * runs its 250 ms), so they run until nothing has moved for 320 ms.
     */
    protected static void settleScrolls(android.view.View view) {
        for (int quiet = 0; quiet < 20; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            boolean moved = false;
            for (android.view.View v = view; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
                int x = v.getScrollX(), y = v.getScrollY();
                v.computeScroll();
                moved |= x != v.getScrollX() || y != v.getScrollY();
            }
            quiet = moved ? 0 : quiet + 1;
        }
    }

    /** Waits for the newest activity started from anywhere in the app (the newest comes first). */
    protected static Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the chooser of a mail app and returns the "mailto:" intent it offers (shared by the support-mail links). */
    protected static Intent nextMail() {
        Intent chooser = nextStarted();
        org.junit.Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        org.junit.Assert.assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        org.junit.Assert.assertEquals("mailto:", mail.getDataString());
        return mail;
    }

    protected static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Asserts that the newest started activity is that screen, opened for the item with that id. */
    protected static void assertOpened(Class<? extends Activity> screen, String id) {
        Intent intent = nextStarted();
        assertStarted(screen, intent);
        org.junit.Assert.assertEquals(id, intent.getStringExtra("id"));
    }

    /** Signs in through LoginActivity with the given sign-in button and returns the intent of MainActivity. */
    protected Intent signIn(int buttonId) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(OnBoardingActivity.class, nextStarted());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(buttonId));
        Intent main = nextStarted();
        assertStarted(MainActivity.class, main);
        return main;
    }

    /**
     * Stores a subscription on the signed-in user as GET /api/user/ would bring it (the backend
     * itself makes a user premium only after a verified payment).
     */
    protected static void storeSubscription(String plan, int daysLeft) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            UserDataSource.sharedInstance(RuntimeEnvironment.getApplication()).updateSubscriptionInfo(new org.json.JSONObject()
                    .put("is_premium", true).put("plan", plan)
                    .put("valid_till", format.format(new java.util.Date(System.currentTimeMillis() + daysLeft * 86400000L + 3600000L))));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** A signed-in user on the home screen. */
    protected MainActivity startSignedIn() {
        return Robolectric.buildActivity(MainActivity.class, signIn(R.id.activityLoginGoogleCV)).setup().get();
    }

    /** Signs in and opens a detail screen with the item id as the "id" extra (shared by the detail screen tests). */
    protected <T extends Activity> T openDetails(Class<T> screen, int id) {
        signIn(R.id.activityLoginGoogleCV);
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", String.valueOf(id))).setup().get();
    }

    /** The texts of the shown TextViews under a view, one per line (shared by the detail screen tests). */
    protected static String texts(android.view.View view) {
        if (!view.isShown()) return "";
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * A new LocalBroadcastManager, so receivers of earlier tests' screens (it is process-wide) get
     * nothing (shared by the search tests).
     */
    protected static void freshBroadcasts() throws Exception {
        for (java.lang.reflect.Field f : androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
    }

    /** The texts of the shown TextViews under the view with that id. */
    protected static String texts(Activity activity, int id) {
        return texts(activity.findViewById(id));
    }

    /** The laid-out row of a list whose shown texts contain the text (shared by the search tests). */
    protected static android.view.View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in\n" + texts(list));
    }

    /** The network threads of the app's request queues (the app keeps one queue for all requests). */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }
}
