/*
 * Lets the user pick one of four measurement categories, loads that category's units from a
 * server, and shows the server's conversions of a typed quantity in a list. Startup simulates a
 * tap on the weight tile. Each tile tap restyles the tiles, clears the search keyword and calls
 * unitListingApi; its non-search response fills unitsArray, selects the first unit and, if a
 * quantity is typed, calls unitConverterApi. Quantity typing and unit-search typing are debounced
 * through one handler and runnable pair that onStop also clears. Both network calls run again
 * after a successful token refresh following a 401 or 403.
 */
package com.dortazo.dravyaapp;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.ConvertedUnitListAdapter;
import com.dortazo.dravyaapp.adapters.UnitsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//UnitConverterActivity
public class UnitConverterActivity extends AppCompatActivity implements WebConstants {
    LinearLayout activityUnitConverterWeightLL, activityUnitConverterVolumeLL,
            activityUnitConverterLengthLL, activityUnitConverterTimeLL;

    AppCompatImageView activityUnitConverterBackIV, activityUnitConverterWeightIV,
            activityUnitConverterVolumeIV, activityUnitConverterLengthIV, activityUnitConverterTimeIV;

    CardView activityUnitConverterWeightSelectedCV, activityUnitConverterVolumeSelectedCV,
            activityUnitConverterLengthSelectedCV, activityUnitConverterTimeSelectedCV;

    EditText activityUnitConverterQuantityET;

    TextView activityUnitConverterUnitTV, activityUnitConverterNameTV, activityUnitConverterSubNameTV,
            activityUnitConverterWeightTV, activityUnitConverterVolumeTV, activityUnitConverterLengthTV,
            activityUnitConverterTimeTV;

    RecyclerView activityUnitConverterRV;

    ProgressDialog progressDialog;

    /**
     * defaultMainUnit is the category key put into the listing URL, set only by the four tile
     * listeners; searchKeyWord is the filter text, reset to empty on every tile tap.
     */
    String defaultMainUnit, searchKeyWord;

    UnitsListAdapter unitsListAdapter;

    /**
     * Holds the latest unfiltered listing; searches never reassign it, so each newly opened units
     * dialog starts from the full category list.
     */
    JSONArray unitsArray = new JSONArray();

    ConvertedUnitListAdapter convertedUnitListAdapter;

    /**
     * Replaced by each conversion response's "data" array before being handed to the adapter.
     */
    JSONArray convertedUnitsArray = new JSONArray();

    /**
     * Starts empty, so a conversion attempted before any listing arrives fails on getInt("id") and
     * returns early.
     */
    JSONObject selectedUnitObject = new JSONObject();

    //Handler performing settimeout work
    Handler handler;
    /**
     * Shared by the quantity watcher, the unit-search watcher and onStop, so cancelling through it
     * drops whichever task was queued last, whether conversion or search.
     */
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_converter);
        progressDialog = new ProgressDialog(UnitConverterActivity.this);

        activityUnitConverterWeightLL = findViewById(R.id.activityUnitConverterWeightLL);
        activityUnitConverterVolumeLL = findViewById(R.id.activityUnitConverterVolumeLL);
        activityUnitConverterLengthLL = findViewById(R.id.activityUnitConverterLengthLL);
        activityUnitConverterTimeLL = findViewById(R.id.activityUnitConverterTimeLL);

        activityUnitConverterBackIV = findViewById(R.id.activityUnitConverterBackIV);
        activityUnitConverterWeightIV = findViewById(R.id.activityUnitConverterWeightIV);
        activityUnitConverterVolumeIV = findViewById(R.id.activityUnitConverterVolumeIV);
        activityUnitConverterLengthIV = findViewById(R.id.activityUnitConverterLengthIV);
        activityUnitConverterTimeIV = findViewById(R.id.activityUnitConverterTimeIV);

        activityUnitConverterWeightSelectedCV = findViewById(R.id.activityUnitConverterWeightSelectedCV);
        activityUnitConverterVolumeSelectedCV = findViewById(R.id.activityUnitConverterVolumeSelectedCV);
        activityUnitConverterLengthSelectedCV = findViewById(R.id.activityUnitConverterLengthSelectedCV);
        activityUnitConverterTimeSelectedCV = findViewById(R.id.activityUnitConverterTimeSelectedCV);

        activityUnitConverterQuantityET = findViewById(R.id.activityUnitConverterQuantityET);
        activityUnitConverterUnitTV = findViewById(R.id.activityUnitConverterUnitTV);
        activityUnitConverterNameTV = findViewById(R.id.activityUnitConverterNameTV);
        activityUnitConverterSubNameTV = findViewById(R.id.activityUnitConverterSubNameTV);
        activityUnitConverterWeightTV = findViewById(R.id.activityUnitConverterWeightTV);
        activityUnitConverterVolumeTV = findViewById(R.id.activityUnitConverterVolumeTV);
        activityUnitConverterLengthTV = findViewById(R.id.activityUnitConverterLengthTV);
        activityUnitConverterTimeTV = findViewById(R.id.activityUnitConverterTimeTV);

        activityUnitConverterRV = findViewById(R.id.activityUnitConverterRV);

        //setting converted units adapter
        convertedUnitListAdapter = new ConvertedUnitListAdapter(UnitConverterActivity.this, convertedUnitsArray);
        // The adapter was built over the initial empty array; later results reach it only through
        // notifyList.
        activityUnitConverterRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityUnitConverterRV.setAdapter(convertedUnitListAdapter);
        convertedUnitListAdapter.setOnSelectListener(new ConvertedUnitListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject data) {
                //show synonyms dialog
                showSynonymsDialog(data);
            }
        });

        //setOnClickListener for activityUnitConverterWeightLL
        activityUnitConverterWeightLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tile listener makes only its own selected card visible, darkens only its
                // own label and swaps only its own icon to the selected drawable, resetting the
                // other three.
                activityUnitConverterWeightSelectedCV.setVisibility(View.VISIBLE);
                activityUnitConverterVolumeSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterLengthSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterTimeSelectedCV.setVisibility(View.INVISIBLE);

                activityUnitConverterWeightTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey2));
                activityUnitConverterVolumeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterLengthTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterTimeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));

                activityUnitConverterWeightIV.setImageResource(R.drawable.image_weight_selected);
                activityUnitConverterVolumeIV.setImageResource(R.drawable.image_volume);
                activityUnitConverterLengthIV.setImageResource(R.drawable.image_length);
                activityUnitConverterTimeIV.setImageResource(R.drawable.image_time);

                activityUnitConverterNameTV.setText("Weight ");
                activityUnitConverterSubNameTV.setText("(pautava māna)");

                // This string replaces REPLACE_UNIT in the listing URL template.
                defaultMainUnit = "weight";

                //hit api
                searchKeyWord = "";
                // Passing false makes the response replace unitsArray and reset the selected unit
                // to the category's first entry.
                unitListingApi(false);
            }
        });

        //setOnClickListener for activityUnitConverterVolumeLL
        activityUnitConverterVolumeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same restyling as the weight tile, with volume as the active category.
                activityUnitConverterWeightSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterVolumeSelectedCV.setVisibility(View.VISIBLE);
                activityUnitConverterLengthSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterTimeSelectedCV.setVisibility(View.INVISIBLE);

                activityUnitConverterWeightTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterVolumeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey2));
                activityUnitConverterLengthTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterTimeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));

                activityUnitConverterWeightIV.setImageResource(R.drawable.image_weight);
                activityUnitConverterVolumeIV.setImageResource(R.drawable.image_volume_selected);
                activityUnitConverterLengthIV.setImageResource(R.drawable.image_length);
                activityUnitConverterTimeIV.setImageResource(R.drawable.image_time);

                activityUnitConverterNameTV.setText("Volume ");
                activityUnitConverterSubNameTV.setText("(druvaya māna)");

                // Switching category invalidates the old unit, which the following non-search
                // listing replaces.
                defaultMainUnit = "volume";

                //hit api
                searchKeyWord = "";
                unitListingApi(false);
            }
        });

        //setOnClickListener for activityUnitConverterLengthLL
        activityUnitConverterLengthLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same restyling pattern, with length as the active category.
                activityUnitConverterWeightSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterVolumeSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterLengthSelectedCV.setVisibility(View.VISIBLE);
                activityUnitConverterTimeSelectedCV.setVisibility(View.INVISIBLE);

                activityUnitConverterWeightTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterVolumeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterLengthTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey2));
                activityUnitConverterTimeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));

                activityUnitConverterWeightIV.setImageResource(R.drawable.image_weight);
                activityUnitConverterVolumeIV.setImageResource(R.drawable.image_volume);
                activityUnitConverterLengthIV.setImageResource(R.drawable.image_length_selected);
                activityUnitConverterTimeIV.setImageResource(R.drawable.image_time);

                activityUnitConverterNameTV.setText("Length ");
                activityUnitConverterSubNameTV.setText("(pāyya māna)");

                defaultMainUnit = "length";

                //hit api
                searchKeyWord = "";
                unitListingApi(false);
            }
        });

        //setOnClickListener for activityUnitConverterTimeLL
        activityUnitConverterTimeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same restyling pattern, with time as the active category.
                activityUnitConverterWeightSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterVolumeSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterLengthSelectedCV.setVisibility(View.INVISIBLE);
                activityUnitConverterTimeSelectedCV.setVisibility(View.VISIBLE);

                activityUnitConverterWeightTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterVolumeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterLengthTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.lightGrey3));
                activityUnitConverterTimeTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey2));

                activityUnitConverterWeightIV.setImageResource(R.drawable.image_weight);
                activityUnitConverterVolumeIV.setImageResource(R.drawable.image_volume);
                activityUnitConverterLengthIV.setImageResource(R.drawable.image_length);
                activityUnitConverterTimeIV.setImageResource(R.drawable.image_time_selected);

                activityUnitConverterNameTV.setText("Time ");
                activityUnitConverterSubNameTV.setText("(samaya māna)");

                defaultMainUnit = "time";

                //hit api
                searchKeyWord = "";
                unitListingApi(false);
            }
        });

        //call unit listing api
        activityUnitConverterWeightLL.performClick();

        //setOnClickListener for activityUnitConverterUnitTV
        activityUnitConverterUnitTV.setOnClickListener(new View.OnClickListener() {
            // Opens a dialog listing the current category's units; choosing one sets
            // selectedUnitObject.
            @Override
            public void onClick(View view) {
                //show dialog of unit listing
                showUnitsListingDialog();
            }
        });

        //addTextChangeListener to activityUnitConverterQuantityET
        activityUnitConverterQuantityET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // Whitespace-only text counts as empty, so typing only spaces clears the results
                // instead of converting.
                if (sequence.toString().trim().length() > 0) {
                    // Cancelling the queued run is what debounces: typing "1" then "2" within 500
                    // ms leaves only the run scheduled by "2", so one request is sent.
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // onTextChanged runs on the UI thread, so the posted runnable also runs there
                    // and may touch views directly.
                    handler = new Handler(Looper.myLooper());
                    runnable = () -> {
                        //converting
                        unitConverterApi();
                    };
                    // The conversion fires only after 500 ms without another edit.
                    handler.postDelayed(runnable, 500L);
                } else {
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // Clearing the box empties the visible list with no network call.
                    convertedUnitListAdapter.notifyList(new JSONArray());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //setOnClickListener for activityUnitConverterBackIV
        activityUnitConverterBackIV.setOnClickListener(view -> {
            // Closes this screen and returns to the previous one.
            finish();
        });

    }

    //show synonyms dialog
    private void showSynonymsDialog(JSONObject data) {
        // Built fresh on each tap and shown before its views are looked up.
        Dialog dialog = new Dialog(UnitConverterActivity.this);
        dialog.setContentView(R.layout.dialog_synonyms);
        // requireNonNull throws NullPointerException if the dialog has no window; the transparent
        // background leaves only the layout's own drawing visible.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        //init
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogSynonymsBackIV);
        TextView synonymsTV = dialog.findViewById(R.id.dialogSynonymsTV);

        //setting data
        try {
            // A row without "synonyms_list" throws JSONException, which is printed, leaving the
            // layout's default text.
            synonymsTV.setText(data.getString("synonyms_list"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //setOnClickListener for backIV
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A conversion or search queued within its delay before the screen stops never runs.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    //show units listing dialog
    private void showUnitsListingDialog() {
        // Each open builds a new dialog, adapter and search box; nothing from a previous open
        // survives except unitsArray.
        Dialog dialog = new Dialog(UnitConverterActivity.this);
        dialog.setContentView(R.layout.dialog_units);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        //init
        AppCompatImageView unitsSearchIV = dialog.findViewById(R.id.dialogUnitsSearchIV);
        AppCompatImageView unitsBackIV = dialog.findViewById(R.id.dialogUnitsBackIV);
        EditText unitsET = dialog.findViewById(R.id.dialogUnitsET);
        RecyclerView unitsRV = dialog.findViewById(R.id.dialogUnitsRV);

        //setOnClickListener for unitsBackIV
        unitsBackIV.setOnClickListener(view -> {
            // Dismissing keeps the current selection and label unchanged.
            dialog.dismiss();
        });

        //setting units adapter
        unitsListAdapter = new UnitsListAdapter(UnitConverterActivity.this, unitsArray);
        unitsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        unitsRV.setAdapter(unitsListAdapter);
        // The lambda parameter shadows the field, hence the explicit this when storing it.
        unitsListAdapter.setOnSelectListener(selectedUnitObject -> {
            try {
                // If "name" is missing, the exception stops the rest of this block, so the
                // selection is unchanged and the dialog stays open.
                activityUnitConverterUnitTV.setText(selectedUnitObject.getString("name"));

                //converting
                this.selectedUnitObject = selectedUnitObject;
                // A new unit triggers a fresh conversion only when a quantity is already entered.
                if (activityUnitConverterQuantityET.getText().toString().trim().length() > 0) {
                    unitConverterApi();
                }

                // Dismissed only after a successful selection.
                dialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        //addTextChangeListener for searching units
        unitsET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // i2 is the number of characters just inserted, so deletions schedule no search;
                // clearing the box with backspace leaves the last filtered list showing.
                if (i2 > 0) {
                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    handler = new Handler(Looper.myLooper());
                    // The keyword is read when the task fires, not when it was scheduled, so it
                    // reflects the last edit.
                    runnable = () -> {
                        //search operation
                        searchKeyWord = unitsET.getText().toString();
                        unitListingApi(true);
                    };
                    // Searches wait 900 ms of quiet, longer than the 500 ms used for conversions.
                    handler.postDelayed(runnable, 900L);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //setOnClickListener for unitsSearchIV
        unitsSearchIV.setOnClickListener(view -> {
            //search operation
            searchKeyWord = unitsET.getText().toString();
            // The icon searches at once, without cancelling any debounced search still queued.
            unitListingApi(true);
        });
    }

    //unit listing
    private void unitListingApi(boolean isSearch) {
        // UNIT_API is a URL template whose placeholders are filled by plain string replacement.
        String url = UNIT_API;
        url = url.replace(REPLACE_UNIT, defaultMainUnit);
        // The keyword is percent-encoded, so "kg g" becomes "kg%20g"; an empty keyword gives an
        // unfiltered listing.
        url = url.replace(REPLACE_KEYWORD, Uri.encode(searchKeyWord));
        ApiHandler apiHandler = new ApiHandler(UnitConverterActivity.this, BaseActivity.getRequestQueue(UnitConverterActivity.this));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // A null or empty body is ignored, leaving the current list and selection as they
                // were.
                if (response != null && !response.equals("")) {
                    try {
                        // The body passes through decodeUTFString before JSON parsing; malformed
                        // JSON is caught and printed below.
                        JSONObject responseObject = new JSONObject(decodeUTFString(response));

                        if (!isSearch) {
                            // unitsArray is replaced before the first element is read, so an empty
                            // "results" array throws here while the label and selectedUnitObject
                            // keep their previous values.
                            unitsArray = responseObject.getJSONArray("results");
                            JSONObject defaultUnitObject = unitsArray.getJSONObject(0);
                            activityUnitConverterUnitTV.setText(defaultUnitObject.getString("name"));

                            // The first listed unit becomes the default selection for conversions.
                            selectedUnitObject = unitsArray.getJSONObject(0);

                            // Lets a quantity typed earlier be converted into the new category's
                            // default unit.
                            if (activityUnitConverterQuantityET.getText().toString().trim().length() > 0) {
                                unitConverterApi();
                            }
                        } else {
                            // Search results refresh only the open dialog's list; unitsArray and
                            // the current selection stay unchanged.
                            unitsListAdapter.notifyList(responseObject.getJSONArray("results"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                // Only 401 and 403 trigger a token refresh; after a successful refresh the same
                // call repeats with the same isSearch flag, while other failures are only printed.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    //update access token
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) unitListingApi(isSearch); });
                }
            }
        });
    }

    //unit converter
    private void unitConverterApi() {
        // Shown before the body is built, so every exit path below dismisses it.
        progressDialog.show();

        JSONObject postData = new JSONObject();
        try {
            // Needs an "id" on the selected unit; the empty initial object throws JSONException
            // here.
            postData.put("unit_id", selectedUnitObject.getInt("id"));
            // Text "2.5" is sent as 2.5f; text such as "." or "-" throws NumberFormatException,
            // which is caught and stops the request.
            postData.put("quantity", Float.parseFloat(activityUnitConverterQuantityET.getText().toString()));
        } catch (NumberFormatException | JSONException e) {
            e.printStackTrace();
            progressDialog.dismiss();
            return;
        }

        ApiHandler apiHandler = new ApiHandler(UnitConverterActivity.this, BaseActivity.getRequestQueue(UnitConverterActivity.this));
        // The conversion is a POST to a fixed endpoint with the unit id and quantity as a JSON
        // body.
        apiHandler.post(UNIT_CONVERTER_API, postData, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                if (response != null && !response.equals("")) {
                    try {
                        JSONObject responseObject = new JSONObject(decodeUTFString(response));
                        // Conversion results are read from "data", while unit listings use
                        // "results".
                        convertedUnitsArray = responseObject.getJSONArray("data");
                        convertedUnitListAdapter.notifyList(convertedUnitsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                // A retry after refresh rebuilds the body from the quantity and unit current at
                // that moment.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    //update access token
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) unitConverterApi(); });
                }
            }
        });
    }
}
