/*
 * Shows server-suggested keywords related to a set of keywords passed in as a JSON array string
 * under the "data" extra, and lets the user pick one. onCreate parses that extra, posts it to the
 * related-keywords endpoint and fills the list adapter from the response's "data" array. Tapping a
 * row sends a "searchKey" local broadcast with the row's name, id and type and closes the screen.
 * Premium rows go through only for premium users; other users get a subscription offer dialog. A
 * 401 or 403 reply refreshes tokens and, on success, sends the same request again.
 */
package com.dortazo.dravyaapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.SearchResultAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedKeywordsActivity extends AppCompatActivity implements WebConstants {

    /*XML Variable Declaration*/
    TextView activityRelatedKeywordsTitleTV;
    TextView activityRelatedKeywordsEmptyTV;
    AppCompatImageView activityRelatedKeywordsBackIV;
    RecyclerView activityRelatedKeywordsRV;

    /*Variable Declaration*/
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    /**
     * Holds the keywords from the launching intent; it is the body of every related-keywords
     * request, including retries after a token refresh.
     */
    JSONArray keyWordsArray = new JSONArray();
    SearchResultAdapter searchResultAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_keywords);

        //get Class object on Variable
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        //get XML's ID on Variable
        activityRelatedKeywordsTitleTV = findViewById(R.id.activityRelatedKeywordsTitleTV);
        activityRelatedKeywordsEmptyTV = findViewById(R.id.activityRelatedKeywordsEmptyTV);
        activityRelatedKeywordsBackIV = findViewById(R.id.activityRelatedKeywordsBackIV);
        activityRelatedKeywordsRV = findViewById(R.id.activityRelatedKeywordsRV);

        //Listener of Ui
        activityRelatedKeywordsBackIV.setOnClickListener(v -> finish());

        //initialize Utility
        activityRelatedKeywordsTitleTV.setText("Related Keywords");
        try {
            // If the extra is not a valid JSON array, the JSONException skips searchListApi, so no
            // request is made and the list stays empty.
            keyWordsArray = new JSONArray(getIntent().getExtras().getString("data"));
            // Shows the progress dialog and starts the request; only a success or failure callback
            // dismisses the dialog.
            searchListApi();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //initialize Adapters and Recyclerview
        searchResultAdapter = new SearchResultAdapter(RelatedKeywordsActivity.this, new JSONArray(), false);
        activityRelatedKeywordsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityRelatedKeywordsRV.setAdapter(searchResultAdapter);

        searchResultAdapter.setOnSelectListener(jsonObject -> {
            try {
                // A missing or null is_premium_feature counts as free, so a row like
                // {"name":"x","type":"t"} takes this branch.
                if (jsonObject.isNull("is_premium_feature") || !jsonObject.getBoolean("is_premium_feature")) {
                    Intent intent = new Intent("searchKey");
                    JSONObject keywordObject = new JSONObject();
                    keywordObject.put("name", jsonObject.getString("name"));
                    // A null or absent id is sent as an empty string so the receiver always finds
                    // an id key; a present id that is not readable as an int makes getInt throw,
                    // and nothing is sent.
                    if (!jsonObject.isNull("id")) {
                        keywordObject.put("id", jsonObject.getInt("id"));
                    } else {
                        keywordObject.put("id", "");
                    }
                    keywordObject.put("type", jsonObject.getString("type"));
                    intent.putExtra("data", keywordObject.toString());
                    // Receivers registered for the "searchKey" action get the chosen keyword;
                    // finishing afterwards returns to the screen below.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    finish();
                } else {
                    if (userDataSource.isPremiumUser()) {
                        Intent intent = new Intent("searchKey");
                        JSONObject keywordObject = new JSONObject();
                        keywordObject.put("name", jsonObject.getString("name"));
                        if (!jsonObject.isNull("id")) {
                            keywordObject.put("id", jsonObject.getInt("id"));
                        } else {
                            keywordObject.put("id", "");
                        }
                        keywordObject.put("type", jsonObject.getString("type"));
                        intent.putExtra("data", keywordObject.toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        finish();
                    } else {
                        // Non-premium users stay on this screen and nothing is broadcast.
                        showSubscriptionDialog();
                    }
                }
            } catch (JSONException e) {
                // A row missing name or type ends up here, without a broadcast and without closing
                // the screen.
                e.printStackTrace();
            }
        });
    }

    //show dialog offering a subscription
    private void showSubscriptionDialog() {
        Dialog dialog1 = new Dialog(RelatedKeywordsActivity.this);
        dialog1.setContentView(R.layout.dialog_subscription);
        // requireNonNull throws if the dialog has no window; the transparent background lets the
        // layout's own shape show instead of the default dialog frame.
        Objects.requireNonNull(dialog1.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog1.setCancelable(true);
        dialog1.show();

        //init XML's Variable
        TextView dialogSubscriptionLaterTV = dialog1.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView dialogSubscriptionOkTV = dialog1.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView dialogSubscriptionBackIV = dialog1.findViewById(R.id.dialogSubscriptionBackIV);
        dialogSubscriptionBackIV.setOnClickListener(v -> dialog1.dismiss());
        dialogSubscriptionLaterTV.setOnClickListener(v -> dialog1.dismiss());
        dialogSubscriptionOkTV.setOnClickListener(v -> {
            // Opens the subscription screen on top; only the dialog closes, this activity stays in
            // the back stack.
            startActivity(new Intent(RelatedKeywordsActivity.this, SubscriptionActivity.class));
            dialog1.dismiss();
        });
    }

    //function to get list of related keywords from api
    private void searchListApi() {
        progressDialog.show();
        JSONObject postData = new JSONObject();
        try {
            // The request body is {"keywords": [...]}, holding the array taken from the intent.
            postData.put("keywords", keyWordsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHandler apiHandler = new ApiHandler(RelatedKeywordsActivity.this, BaseActivity.getRequestQueue(RelatedKeywordsActivity.this));
        apiHandler.post(RELATED_KEYWORDS_API, postData, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(decodeUTFString(response));
                        // Only a true status updates the list; a false status leaves both the list
                        // and the empty message unchanged.
                        if (jsonObject.getBoolean("status")) {

                            if(jsonObject.getJSONArray("data").length()>0){
                                activityRelatedKeywordsEmptyTV.setVisibility(View.GONE);
                            }else{
                                activityRelatedKeywordsEmptyTV.setVisibility(View.VISIBLE);
                            }

                            searchResultAdapter.notifyList(jsonObject.getJSONArray("data"), false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The dialog is dismissed for any response, even one that is empty or not JSON.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(VolleyError error) {
                // Dismissed first so the dialog does not linger; a retry calls searchListApi,
                // which shows it again.
                progressDialog.dismiss();
                error.printStackTrace();
                // Only 401 and 403 trigger a refresh; other status codes and errors with no
                // network response just end the request.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                        @Override
                        public void isTokenUpdated(boolean status) {
                            // Retries the same request once the refresh succeeds.
                            if (status) searchListApi();
                        }
                    });
                }
            }
        });

    }
}
