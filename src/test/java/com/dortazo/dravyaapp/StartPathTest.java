/*
 * Walks the app's start path under Robolectric: the login screen, the token refresh behind backend
 * calls, and how SplashActivity chooses onboarding, home, a detail screen or a restart. Each test
 * reads the result through the shared SettingsDataSource and UserDataSource and through the next
 * started intent. Signed-in tests begin with signIn, whose returned intent is used to build
 * MainActivity.
 */
package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.signin.SignIn;

/** The start path: first start, sign-in, a signed-in start with a push or a link, token refresh. */
public class StartPathTest extends AppTestCase {

    private SettingsDataSource settings() {
        return SettingsDataSource.sharedInstance(RuntimeEnvironment.getApplication());
    }

    private UserDataSource user() {
        return UserDataSource.sharedInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartStoresTokenAndOpensOnBoarding() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertStarted(OnBoardingActivity.class, next);
        // A first start stores the push token and the device id but leaves the user logged out.
        assertFalse(settings().isFcmTokenNotAvailable());
        assertEquals(DEVICE_ID, settings().getDeviceId());
        assertFalse(settings().isUserLoggedIn());

        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        tap(onBoarding.findViewById(R.id.activityOnBoardingLoginTV));
        Intent login = nextStarted();
        assertStarted(LoginActivity.class, login);
        // Both onboarding buttons open LoginActivity and are told apart by isLogin: true for log
        // in, false for register. Each default is the opposite of the expected value, so a missing
        // extra fails the check.
        assertTrue(login.getBooleanExtra("isLogin", false));
        tap(onBoarding.findViewById(R.id.activityOnBoardingRegisterCV));
        assertFalse(nextStarted().getBooleanExtra("isLogin", true));
    }

    @Test
    public void signInWithGoogleAndFacebookStoresUserAndShowsDrawerHeader() {
        // Both sign-in buttons are tried in turn; the stores are cleared at the end of each pass,
        // so the second pass starts logged out.
        for (int button : new int[]{R.id.activityLoginGoogleCV, R.id.activityLoginFacebookCV}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(button)).setup().get();
            assertTrue(settings().isUserLoggedIn());
            assertFalse(user().getAccessToken().isEmpty());
            assertFalse(user().getRefreshToken().isEmpty());
            TextView name = main.findViewById(R.id.menuHeaderNameTV);
            TextView mail = main.findViewById(R.id.menuHeaderMailTV);
            assertEquals("Asha Verma", name.getText().toString());
            assertEquals(email, mail.getText().toString());
            settleRequests(); // home's loads run one after another; logging out under them would refresh and log out again
            settings().deleteSettingsData();
            user().deleteUserData();
        }
    }

    @Test
    public void refusedSignInStaysWithToast() {
        // With no account set the sign-in is refused; the login screen stays open with a toast and
        // no session.
        SignIn.setAccount(null, null, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.activityLoginGoogleCV));
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(settings().isUserLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signedInStartLoadsUserAndOpensPushAndLinkTargets() throws Exception {
        signIn(R.id.activityLoginGoogleCV);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(MainActivity.class, nextStarted());
        assertEquals(String.valueOf(java.time.Year.now().getValue()), user().getCopyRightYear());

        // A push for an ingredient opens its detail screen with the pushed id, and MainActivity is
        // started after it.
        String push = "{\"pushType\":\"201\",\"type\":\"Ingredient\",\"id\":\"101\",\"name\":\"Ashwagandha\",\"native_script\":\"\"}";
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("data", push)).setup();
        Intent detail = nextStarted();
        assertStarted(IngredientDetailsActivity.class, detail);
        assertEquals("101", detail.getStringExtra("id"));
        assertStarted(MainActivity.class, nextStarted());

        // A link with type 2 opens the product detail screen for the linked id, followed by
        // MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://herbindex.example?type=2&id=201"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        detail = nextStarted();
        assertStarted(ProductDetailsActivity.class, detail);
        assertEquals("201", detail.getStringExtra("id"));
        assertStarted(MainActivity.class, nextStarted());

        // A push for a type the app does not know, and user details that come back empty, open home.
        push = "{\"pushType\":\"201\",\"type\":\"Article\",\"id\":\"7\",\"name\":\"News\",\"native_script\":\"\"}";
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("data", push)).setup();
        assertStarted(MainActivity.class, nextStarted());
        // With the user endpoint answering empty, the start still leads to home.
        backend.answerEmpty("/api/user/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(MainActivity.class, nextStarted());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndRefusedRefreshLogsOut() {
        signIn(R.id.activityLoginGoogleCV);
        String oldToken = user().getAccessToken();
        // With the access token expired, a start refreshes it and stores a different token.
        backend.expireAccessTokens();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertStarted(MainActivity.class, nextStarted());
        assertNotEquals(oldToken, user().getAccessToken());
        // A refresh that fails (the token service is down) opens home.
        refreshFailsAndStops(() -> Robolectric.buildActivity(SplashActivity.class).setup());
        assertStarted(MainActivity.class, nextStarted());

        // With the access token expired and the refresh token revoked, the start logs out and
        // restarts SplashActivity with a cleared task.
        backend.expireAccessTokens();
        backend.revokeRefreshTokens();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent restart = nextStarted();
        assertStarted(SplashActivity.class, restart);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(settings().isUserLoggedIn());
    }
}
