/*
 * Shows the user's notifications in a vertical list, fetched from GET_NOTIFICATION_LIST_API each
 * time the screen resumes, with an empty-state view when the returned "results" array is empty.
 * Tapping a row passes the first entry of its "items" array to onItemClick. That method opens a
 * details screen chosen by the entry's "type" and hands it the entry's "id". A 401 or 403 failure
 * refreshes the auth tokens and repeats the request once the refresh reports success.
 */
package com.dortazo.dravyaapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.NotificationsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListActivity extends AppCompatActivity implements WebConstants {

    AppCompatImageView activityNotificationListBackIV;
    RecyclerView activityNotificationListRV;
    LinearLayout activityNotificationListEmptyLL;
    ProgressDialog progressDialog;
    NotificationsListAdapter notificationsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        progressDialog = new ProgressDialog(this);
        activityNotificationListBackIV = findViewById(R.id.activityNotificationListBackIV);
        activityNotificationListRV = findViewById(R.id.activityNotificationListRV);
        activityNotificationListEmptyLL = findViewById(R.id.activityNotificationListEmptyLL);
        activityNotificationListBackIV.setOnClickListener(view -> finish());

        // The adapter starts with an empty array and is refilled later through notifyList, so the
        // RecyclerView is wired only once, here.
        notificationsListAdapter = new NotificationsListAdapter(this, new JSONArray());
        activityNotificationListRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityNotificationListRV.setAdapter(notificationsListAdapter);
        notificationsListAdapter.setOnSelectListener(new NotificationsListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject jsonObject) {
                try {
                    // Only the first entry of "items" is used, and an empty array makes the tap do
                    // nothing. A missing key throws JSONException, which is logged.
                    if (jsonObject.getJSONArray("items").length() > 0) {
                        onItemClick(jsonObject.getJSONArray("items").getJSONObject(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume rebuilds the list whenever the user comes back from a details
        // screen.
        getNotificationListApi();
    }

    private void getNotificationListApi() {
        // The progress dialog is shown before the request and dismissed in both the success and
        // failure callbacks.
        progressDialog.show();
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.get(GET_NOTIFICATION_LIST_API, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                // A null or empty body leaves the current list as it is. The text goes through
                // decodeUTFString before JSON parsing.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        // Both branches hand "results" to the adapter, so an older list is
                        // replaced even when the new one is empty; only the empty view's
                        // visibility differs.
                        if (jsonObject.getJSONArray("results").length() > 0) {
                            activityNotificationListEmptyLL.setVisibility(View.GONE);
                            notificationsListAdapter.notifyList(jsonObject.getJSONArray("results"));
                        } else {
                            activityNotificationListEmptyLL.setVisibility(View.VISIBLE);
                            notificationsListAdapter.notifyList(jsonObject.getJSONArray("results"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if(error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        // Only 401 and 403 trigger a token refresh; the retry calls this method
                        // again, which shows the progress dialog again. Other errors just show the
                        // toast.
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), success -> { if (success) getNotificationListApi(); });
                    }
                }
            }
        });
    }

    private void onItemClick(JSONObject jsonObject) {
        try {
            // "Ingredient", "Product" and "Grouping" open their own screens; any other type goes
            // to ProviderDetailsActivity. A missing "type" or "id" throws JSONException, which is
            // logged, and nothing opens.
            if (jsonObject.getString("type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class).putExtra("id", jsonObject.getString("id")));
            } else if (jsonObject.getString("type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class).putExtra("id", jsonObject.getString("id")));
            } else if(jsonObject.getString("type").equals("Grouping")){
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class).putExtra("id", jsonObject.getString("id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class).putExtra("id", jsonObject.getString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
