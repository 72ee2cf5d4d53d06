/*
 * Shows the sign-in screen. A provider tap gets a token from SignIn and posts it, with the device
 * id and FCM token, to that provider's login endpoint. A successful answer replaces the stored
 * user with the returned access token, refresh token and user object, and then sets the logged-in
 * flag. The shared settings and user stores are fetched once in onCreate, and the progress dialog
 * stays up for the request. MainActivity then opens in a new task, so Back cannot return here.
 */
package com.dortazo.dravyaapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.json.JSONException;
import org.json.JSONObject;

import standin.signin.SignIn;

/**
 * Login and registration share this screen; the "isLogin" extra only changes the title. A Google
 * or Facebook token is exchanged with the backend for the app's own tokens and user.
 */
public class LoginActivity extends BaseActivity {

    TextView activityLoginTitleTV;
    CardView activityLoginGoogleCV, activityLoginFacebookCV;

    ProgressDialog progressDialog;
    SettingsDataSource settingsDataSource;
    UserDataSource userDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        settingsDataSource = SettingsDataSource.sharedInstance(this);
        userDataSource = UserDataSource.sharedInstance(this);
        progressDialog = new ProgressDialog(this);

        activityLoginTitleTV = findViewById(R.id.activityLoginTitleTV);
        activityLoginGoogleCV = findViewById(R.id.activityLoginGoogleCV);
        activityLoginFacebookCV = findViewById(R.id.activityLoginFacebookCV);

        // A missing extra counts as true, so the screen reads Login unless a caller passes false.
        activityLoginTitleTV.setText(getIntent().getBooleanExtra("isLogin", true) ? "Login" : "Register");
        // Each button passes its provider name together with the matching backend endpoint; signIn
        // relies on that pairing.
        activityLoginGoogleCV.setOnClickListener(view -> signIn("google", GOOGLE_LOGIN_API));
        activityLoginFacebookCV.setOnClickListener(view -> signIn("facebook", FACEBOOK_LOGIN_API));
    }

    private void signIn(String provider, String url) {
        String token = SignIn.getToken(provider);
        // A null token stops here, before the dialog shows or a request is sent, so there is
        // nothing to dismiss.
        if (token == null) {
            Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject postObject = new JSONObject();
        try {
            // A null device id or FCM token makes put remove that key instead of failing, so the
            // body simply lacks it.
            postObject.put("token", token);
            postObject.put("device_id", settingsDataSource.getDeviceId());
            postObject.put("fcm_token", settingsDataSource.getFcmToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.show();
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(url, postObject, false);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                    // A missing status field counts as success; only an explicit false is treated
                    // as a refusal.
                    if (!jsonObject.optBoolean(STATUS, true)) {
                        Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getString and getJSONObject throw when a field is missing, which lands in
                    // the catch below before anything is stored.
                    JSONObject userData = new JSONObject();
                    userData.put(ACCESS_TOKEN, jsonObject.getString(ACCESS_TOKEN));
                    userData.put(REFRESH_TOKEN, jsonObject.getString(REFRESH_TOKEN));
                    userData.put(USER, jsonObject.getJSONObject(USER));
                    // The old user is deleted only after all three values were read, so a
                    // malformed answer leaves the previous user untouched.
                    userDataSource.deleteUserData();
                    userDataSource.insertUserData(userData.toString());
                    settingsDataSource.setUserLoggedIn();
                    // CLEAR_TASK together with NEW_TASK removes this screen and any below it, so
                    // Back from MainActivity leaves the app instead of returning to login.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // Network and HTTP errors end the same way as a refused sign-in: the dialog closes
                // and one toast shows.
                progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
