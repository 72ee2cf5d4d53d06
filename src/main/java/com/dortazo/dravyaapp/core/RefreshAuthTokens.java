/*
 * Posts the stored refresh token to the refresh endpoint. On success it saves the returned access
 * token, and the new refresh token if one came back, into the user store. The caller hears the
 * result through AccessTokenUpdate only after the answer arrives on the main thread, so any retry
 * belongs inside the callback.
 */
package com.dortazo.dravyaapp.core;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.SplashActivity;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the stored refresh token for new tokens. A refused refresh token logs the user out and
 * never calls back; any other failure calls back false.
 */
public class RefreshAuthTokens implements WebConstants {

    /**
     * The request is sent without authorisation because the access token is the one that expired;
     * the refresh token travels in the body instead.
     */
    public static void UpdateTokens(Context context, AccessTokenUpdate accessTokenUpdate) {
        UserDataSource userDataSource = UserDataSource.sharedInstance(context);
        String refreshToken = userDataSource.getRefreshToken();
        JSONObject postObject = new JSONObject();
        try {
            // A null stored token makes put remove the key, so the body becomes {} and the server
            // decides what to do.
            postObject.put("refresh", refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHandler apiHandler = new ApiHandler(context, BaseActivity.getRequestQueue(context));
        apiHandler.post(REFRESH_TOKEN_API, postObject, false);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    // An answer without "access" throws before updateTokens is called, so nothing
                    // is stored and the callback gets false.
                    JSONObject jsonObject = new JSONObject(response);
                    // Without a new refresh token the old one stays valid and is kept.
                    String newRefreshToken = jsonObject.isNull("refresh") ? refreshToken : jsonObject.getString("refresh");
                    userDataSource.updateTokens(jsonObject.getString("access"), newRefreshToken);
                    accessTokenUpdate.isTokenUpdated(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    accessTokenUpdate.isTokenUpdated(false);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                // Only an HTTP 401 or 403 counts as a refused token. Timeouts and connection
                // errors carry no networkResponse, so they take the else branch.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    // The settings are cleared along with the user data before the splash screen
                    // opens.
                    SettingsDataSource.sharedInstance(context).deleteSettingsData();
                    userDataSource.deleteUserData();
                    // NEW_TASK is needed because context may not be an activity. CLEAR_TASK
                    // removes every screen that was waiting on the tokens.
                    context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    accessTokenUpdate.isTokenUpdated(false);
                }
            }
        });
    }

    public interface AccessTokenUpdate {
        void isTokenUpdated(boolean isUpdated);
    }
}
