package com.dortazo.dravyaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dortazo.dravyaapp.databases.SettingsDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void firstStartStoresTokenAndOpensOnBoarding() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        SettingsDataSource settings = SettingsDataSource.sharedInstance(RuntimeEnvironment.getApplication());
        assertFalse(settings.isFcmTokenNotAvailable());
        assertEquals(DEVICE_ID, settings.getDeviceId());
        assertFalse(settings.isUserLoggedIn());

        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        onBoarding.findViewById(R.id.activityOnBoardingLoginTV).performClick();
        Intent login = nextStarted(onBoarding);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isLogin", false));
        onBoarding.findViewById(R.id.activityOnBoardingRegisterCV).performClick();
        assertFalse(nextStarted(onBoarding).getBooleanExtra("isLogin", true));
    }
}
