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

    /** Waits for the newest activity started from anywhere in the app (the newest comes first). */
    protected static Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Signs in through LoginActivity with the given sign-in button and returns the intent of MainActivity. */
    protected Intent signIn(int buttonId) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(OnBoardingActivity.class, nextStarted());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(buttonId).performClick();
        Intent main = nextStarted();
        assertStarted(MainActivity.class, main);
        return main;
    }

    /** A signed-in user on the home screen. */
    protected MainActivity startSignedIn() {
        return Robolectric.buildActivity(MainActivity.class, signIn(R.id.activityLoginGoogleCV)).setup().get();
    }
}
