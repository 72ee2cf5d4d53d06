/*
 * Runs the launch sequence. It shows the version, stores the FCM token and ANDROID_ID when no
 * token is saved, then checks login. Logged-out users go to onboarding. Logged-in users have their
 * details fetched and stored before initHome picks the first screen. initHome uses a push payload
 * in the "data" extra or a deep-link URI to open a detail screen above MainActivity, and falls
 * back to MainActivity alone. Apart from a failed user request that ends without a response or a
 * failed refresh, each path finishes the splash so it leaves the back stack.
 */
package com.dortazo.dravyaapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

//    UI
    TextView activitySplashVersionTV;

//    LOCAL
    SettingsDataSource settingsDataSource;
    UserDataSource userDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

//        LOCAL

        settingsDataSource = SettingsDataSource.sharedInstance(this);
        userDataSource = UserDataSource.sharedInstance(this);

//        UI

        activitySplashVersionTV = findViewById(R.id.activitySplashVersionTV);

        activitySplashVersionTV.setText(BuildConfig.VERSION_NAME);
        initSplash();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume so the flags are applied again each time the activity returns to the
        // foreground.
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);
    }

    private void initSplash()
    {
        // The token is only requested when none is stored. On later launches the flow goes
        // straight to the login check.
        if (settingsDataSource.isFcmTokenNotAvailable())
        {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override 
                public void onComplete(@NonNull Task<String> task) {
                    try {
                        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        // getResult throws when the task failed. The catch then skips saving, and
                        // the login check still runs below, so launch goes on either way.
                        String fcm_token = task.getResult();
                        settingsDataSource.updateUserSettings(fcm_token, androidId);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkUserLoggedIn();
                }
            });
        }
        else
        {
            checkUserLoggedIn();
        }
    }

    private void checkUserLoggedIn()
    {
        // Posted with a 10 ms delay on the current thread's looper, so routing runs after the
        // current callback returns.
        new Handler(Looper.myLooper()).postDelayed(() -> {
            if (settingsDataSource.isUserLoggedIn()) {
                getUserDetailsApi();
            } else {
                startActivity(new Intent(SplashActivity.this, OnBoardingActivity.class));
                finish();
            }
        }, 10);
    }

    private void getUserDetailsApi()
    {
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        // The device id is appended to the path, so the request is per device.
        apiHandler.get(GET_USER_API+settingsDataSource.getDeviceId(),true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if(response!=null && !response.equals("")){
                    try {
                        JSONObject resp_ob = new JSONObject(decodeUTFString(response));
                        // The whole response is stored with no status check. Parse errors and
                        // empty responses still reach initHome, so every success path opens a
                        // screen.
                        userDataSource.updateUserData(resp_ob);
                        initHome();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        initHome();
                    }
                } else initHome();
            }
            // With a response, only 401/403 act: tokens are refreshed and the request repeats, or
            // home opens when the refresh fails. Other status codes start nothing. With no
            // response at all, home opens without finishing the splash.
            @Override
            public void onFailure(VolleyError e) {
                e.printStackTrace();
                if(e.networkResponse!=null)
                {
                    if (e.networkResponse.statusCode == 401||e.networkResponse.statusCode == 403)
                    {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean b) {
                                // A successful refresh repeats the request, which can loop again
                                // on repeated 401/403 answers.
                                if (b) getUserDetailsApi();
                                else startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            }
                        });
                    }
                }
                else
                {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
            }
        });
    }

    private void initHome()
    {
        try {

            // "data" holds a push payload as a JSON string. Only pushType "201" routes to an item;
            // other types, and an item type it does not know, open home.
            if (getIntent().hasExtra("data"))
            {
                // The payload is a JSON string. A malformed string throws, and the catch below
                // opens home.
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("data"));

                if (jsonObject.getString("pushType").equals("201"))
                {
                    JSONObject body_ob = new JSONObject();


                    if (jsonObject.has("type"))
                    {
                        if (jsonObject.getString("type").equals("Ingredient")) {
                            // name and native_script are read before any activity starts. If
                            // either is missing, getString throws before any launch, and the catch
                            // opens home.
                            body_ob.put("name", jsonObject.getString("name"));
                            body_ob.put("native_script", jsonObject.getString("native_script"));
                            // MainActivity starts first so the detail screen opened next sits
                            // above it and back lands on home. Each detail screen gets the id and
                            // the whole payload string.
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            startActivity(new Intent(SplashActivity.this, IngredientDetailsActivity.class)
                                    .putExtra("id", jsonObject.getString("id"))
                                    .putExtra("data", jsonObject.toString()));

                        } else if (jsonObject.getString("type").equals("Product")) {
                            body_ob.put("name", jsonObject.getString("name"));
                            body_ob.put("native_script", jsonObject.getString("native_script"));
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            startActivity(new Intent(SplashActivity.this, ProductDetailsActivity.class)
                                    .putExtra("id", jsonObject.getString("id"))
                                    .putExtra("data", jsonObject.toString()));
                        } else if (jsonObject.getString("type").equals("Grouping")) {
                            body_ob.put("name", jsonObject.getString("name"));
                            body_ob.put("native_script", jsonObject.getString("native_script"));
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            startActivity(new Intent(SplashActivity.this, GroupingDetailsActivity.class)
                                    .putExtra("id", jsonObject.getString("id"))
                                    .putExtra("data", jsonObject.toString()));
                        } else if (jsonObject.getString("type").equals("Provider")) {
                            body_ob.put("name", jsonObject.getString("name"));
                            body_ob.put("native_script", jsonObject.getString("native_script"));
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            startActivity(new Intent(SplashActivity.this, ProviderDetailsActivity.class)
                                    .putExtra("id", jsonObject.getString("id"))
                                    .putExtra("data", jsonObject.toString()));
                        } else {
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        }
                    }else {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }



            } else {
                // Without push data, a launch URI is treated as a deep link and routed by its
                // query parameters.
                if (getIntent().getData() != null) {
                    redirectToDetailScreen(getIntent().getData());
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
            }
            // Reached by every path that did not throw, so the splash never stays in the back
            // stack after routing.
            finish();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any exception in routing, JSON or otherwise, falls back to home alone.
            startActivity(new Intent(SplashActivity.this,MainActivity.class));
            finish();

        }

    }

    private void redirectToDetailScreen(Uri data) {
        // A missing type parameter gives null, and a switch on a null String throws
        // NullPointerException, which initHome's catch turns into a plain home launch.
        switch (data.getQueryParameter("type")) {
            case "1":
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // For example, ?type=1&id=42 opens MainActivity and then IngredientDetailsActivity
                // with id "42". A missing id passes a null extra.
                startActivity(new Intent(SplashActivity.this, IngredientDetailsActivity.class).putExtra("id", data.getQueryParameter("id")));
                break;
            case "2":
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                startActivity(new Intent(SplashActivity.this, ProductDetailsActivity.class).putExtra("id", data.getQueryParameter("id")));
                break;
            case "3":
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                startActivity(new Intent(SplashActivity.this, GroupingDetailsActivity.class).putExtra("id", data.getQueryParameter("id")));
                break;
            case "4":
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                startActivity(new Intent(SplashActivity.this, ProviderDetailsActivity.class).putExtra("id", data.getQueryParameter("id")));
                break;
            default:
                // Any type other than "1" to "4" opens home with no detail screen.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
        }

    }

}
