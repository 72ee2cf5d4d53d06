/*
 * Live search screen: each change in the text field schedules a server search 800 ms later, and
 * the results replace the list, which starts out showing the locally stored search history.
 * Selecting a row sends a "searchKey" local broadcast with its name, id and type, stores the row
 * in the local search store and closes the screen. Premium rows go through only for premium users;
 * other users get a subscription offer dialog. The handler and runnable fields are shared by the
 * text watcher and onStop so that a pending search can be cancelled. A floating menu opens the
 * unit converter or settings, and a 401 or 403 search failure refreshes tokens and repeats the
 * search.
 */
package com.dortazo.dravyaapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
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
import com.dortazo.dravyaapp.databases.SearchDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements WebConstants {

    /*XML Variable Declaration*/
    RecyclerView activitySearchResultRV;
    EditText activitySearchET;
    AppCompatImageView activitySearchBackIV;
    LinearLayout activitySearchUnitConverterLL, activitySearchChangeLanguageLL;
    LinearLayout activitySearchFloatingOpenLL;
    TextView activitySearchNoResultTV;
    ProgressDialog progressDialog;
    CardView activitySearchFloatingButtonCV, activitySearchFloatingButtonCloseCV;
    ProgressBar activitySearchProgressBar;


    /*Variable Declaration*/
    String searchKeyWord;
    /**
     * Together with runnable this is the pending delayed search; both are replaced on every
     * non-blank edit and cancelled on blank text and in onStop.
     */
    Handler handler;
    Runnable runnable;
    SearchDataSource searchDataSource;
    UserDataSource userDataSource;
    SearchResultAdapter searchResultAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        //get Class object on Variable
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);
        searchDataSource = SearchDataSource.sharedInstance(this);


        //get XML's ID on Variable
        activitySearchResultRV = findViewById(R.id.activitySearchResultRV);
        activitySearchET = findViewById(R.id.activitySearchET);
        activitySearchBackIV = findViewById(R.id.activitySearchBackIV);
        activitySearchFloatingOpenLL = findViewById(R.id.activitySearchFloatingOpenLL);
        activitySearchUnitConverterLL = findViewById(R.id.activitySearchUnitConverterLL);
        activitySearchChangeLanguageLL = findViewById(R.id.activitySearchChangeLanguageLL);
        activitySearchFloatingButtonCV = findViewById(R.id.activitySearchFloatingButtonCV);
        activitySearchFloatingButtonCloseCV = findViewById(R.id.activitySearchFloatingButtonCloseCV);
        activitySearchProgressBar = findViewById(R.id.activitySearchProgressBar);
        activitySearchNoResultTV = findViewById(R.id.activitySearchNoResultTV);


        //Listener of Ui
        activitySearchFloatingButtonCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button and the expanded menu swap visibility, so only one of them
                // shows at a time.
                activitySearchFloatingButtonCV.setVisibility(View.GONE);
                activitySearchFloatingOpenLL.setVisibility(View.VISIBLE);
            }
        });
        activitySearchFloatingButtonCloseCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activitySearchFloatingOpenLL.setVisibility(View.GONE);
                activitySearchFloatingButtonCV.setVisibility(View.VISIBLE);
            }
        });
        activitySearchUnitConverterLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the floating menu before leaving, so it is closed when the user comes
                // back.
                activitySearchFloatingButtonCloseCV.performClick();
                startActivity(new Intent(getApplicationContext(), UnitConverterActivity.class));
            }
        });
        activitySearchChangeLanguageLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activitySearchFloatingButtonCloseCV.performClick();
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });
        activitySearchBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The keyboard is forced visible and the field focused so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        activitySearchET.requestFocus();
        //search after typing pauses for 800 ms
        activitySearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both indicators are hidden on every edit; the progress bar shows again only when
                // a search actually starts.
                activitySearchNoResultTV.setVisibility(View.GONE);
                activitySearchProgressBar.setVisibility(View.GONE);
                // Whitespace-only input counts as empty, so "  " cancels any pending search and
                // clears the list.
                if (s.toString().trim().length() > 0) {
                    // Cancelling the previous runnable makes this a debounce: typing "a" then "ab"
                    // within 800 ms sends one search for "ab" and none for "a".
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // Text callbacks run on the UI thread, so this handler posts to the main
                    // looper and the runnable may touch views.
                    handler = new Handler(Looper.myLooper());
                    runnable = () -> {
                        // Reads the untrimmed current text, so surrounding spaces are part of the
                        // query.
                        searchKeyWord = activitySearchET.getText().toString();
                        searchResultApi();
                    };
                    handler.postDelayed(runnable, 800);
                } else {
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // Clearing the field empties the list; it does not restore the stored history
                    // shown at start.
                    searchResultAdapter.notifyList(new JSONArray(), false);
                    activitySearchNoResultTV.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //initialize Adapters and Recyclerview
        searchResultAdapter = new SearchResultAdapter(SearchActivity.this, searchDataSource.getSearchDataList(), true);
        activitySearchResultRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activitySearchResultRV.setAdapter(searchResultAdapter);

        // Each selected row is a JSON object from the adapter; free rows are forwarded at once,
        // premium rows only for premium users.
        searchResultAdapter.setOnSelectListener(jsonObject -> {
            try {
                if (jsonObject.isNull("is_premium_feature") || !jsonObject.getBoolean("is_premium_feature")) {
                    Intent intent = new Intent("searchKey");
                    JSONObject keywordObject = new JSONObject();
                    keywordObject.put("name", jsonObject.getString("name"));
                    // A null or absent id is sent as an empty string; a present id must be
                    // readable as an int, or getInt throws and nothing is sent or stored.
                    if (!jsonObject.isNull("id")) {
                        keywordObject.put("id", jsonObject.getInt("id"));
                    } else {
                        keywordObject.put("id", "");
                    }
                    keywordObject.put("type", jsonObject.getString("type"));
                    intent.putExtra("data", keywordObject.toString());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    // The full selected row, not the reduced keywordObject, goes into the local
                    // search store before the screen closes.
                    searchDataSource.insertSearchKey(jsonObject);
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
                        searchDataSource.insertSearchKey(jsonObject);
                        finish();
                    } else {
                        // Non-premium users stay on the search screen; nothing is broadcast or
                        // stored.
                        showSubscriptionDialog();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Shows the subscription offer: back and later only dismiss it, while ok opens the
     * subscription screen and then dismisses it.
     */
    private void showSubscriptionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        //Init XML's Variable
        TextView dialogSubscriptionLaterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView dialogSubscriptionOkTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView dialogSubscriptionBackIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        dialogSubscriptionBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogSubscriptionLaterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogSubscriptionOkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchActivity.this, SubscriptionActivity.class));
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a search still waiting out its 800 ms delay so it does not fire while the screen
        // is stopped; a request already sent is not affected here.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void searchResultApi() {
        activitySearchProgressBar.setVisibility(View.VISIBLE);
        // The keyword is URL-encoded and appended to SEARCH_API, so "rice flour" is sent as
        // "rice%20flour".
        String url = SEARCH_API + Uri.encode(searchKeyWord);
        ApiHandler apiHandler = new ApiHandler(SearchActivity.this, BaseActivity.getRequestQueue(SearchActivity.this));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // Hidden before parsing, so it clears even when the body is empty or not JSON.
                activitySearchProgressBar.setVisibility(View.GONE);
                if (response != null && !response.equals("")) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(decodeUTFString(response));
                        // A false status leaves the current list and no-result message as they
                        // are.
                        if (jsonObject.getBoolean("status")) {

                            // An empty "data" array shows the no-result message instead of an
                            // empty list with no explanation.
                            if(jsonObject.getJSONArray("data").length()>0){
                                activitySearchNoResultTV.setVisibility(View.GONE);
                            }else{
                                activitySearchNoResultTV.setVisibility(View.VISIBLE);
                            }

                            // Replaces whatever the list shows, history rows included.
                            searchResultAdapter.notifyList(jsonObject.getJSONArray("data"), false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // The progress bar is hidden on every failure; a retry after a token refresh shows
                // it again.
                activitySearchProgressBar.setVisibility(View.GONE);
                error.printStackTrace();
                // Only 401 and 403 trigger a token refresh; other status codes and errors with no
                // network response just end the search.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                        @Override
                        public void isTokenUpdated(boolean status) {
                            // Repeats the search with the current searchKeyWord once the refresh
                            // succeeds.
                            if (status) searchResultApi();
                        }
                    });
                }
            }
        });
    }

}
