/*
 * Drives the settings screen. It shows the app version, with an update link when a newer version
 * is stored, a notification switch, a language chooser built from two chained dialogs, and a
 * logout entry. At start it fetches the language list into languageArray, which the selection
 * dialog reads later, and it fills the language label from stored user data. Each network helper
 * repeats its own request with the same input once a token refresh after a 401 or 403 succeeds.
 * The languageDialog field lets the set-language callback close the dialog that started it.
 */
package com.dortazo.dravyaapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.LanguageListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements WebConstants {

//    UI
    AppCompatImageView activitySettingsBackIV;
    RelativeLayout activitySettingsSetLanguageRL,activitySettingsLogOutRL;
    TextView activitySettingsSetLanguageTV,activitySettingsAppVersionTV,activitySettingsAppVersionUpdateTV;
    SwitchCompat activitySettingsNotificationSwitch;

//    LOCAL
    UserDataSource userDataSource;
    SettingsDataSource settingsDataSource;
    /**
     * Starts empty. It is replaced, not appended to, when the language list request succeeds.
     * showSelectLanguageDialog hands whatever array is here at that moment to its adapter.
     */
    JSONArray languageArray= new JSONArray();
    /**
     * Kept as a field, unlike the summary dialog, because setLanguageApi's success callback runs
     * outside showSelectLanguageDialog and must dismiss it.
     */
    Dialog languageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

//        LOCAL INIT
        userDataSource = UserDataSource.sharedInstance(this);
        // The user store gives the language, the notification flag and the latest version. The
        // settings store gives the device id sent with the notification request.
        settingsDataSource = SettingsDataSource.sharedInstance(this);

//        UI INIT
        activitySettingsSetLanguageRL = findViewById(R.id.activitySettingsSetLanguageRL);
        activitySettingsLogOutRL = findViewById(R.id.activitySettingsLogOutRL);
        activitySettingsSetLanguageTV = findViewById(R.id.activitySettingsSetLanguageTV);
        activitySettingsAppVersionTV = findViewById(R.id.activitySettingsAppVersionTV);
        activitySettingsAppVersionUpdateTV = findViewById(R.id.activitySettingsAppVersionUpdateTV);
        activitySettingsBackIV = findViewById(R.id.activitySettingsBackIV);
        activitySettingsNotificationSwitch = findViewById(R.id.activitySettingsNotificationSwitch);


        // The label text and the threshold below both use the version name (2.1).
        activitySettingsAppVersionTV.setText("App Version : " + BuildConfig.VERSION_NAME);
        // Both sides compare as doubles, so VERSION_NAME must parse as a plain number. For
        // example, a stored latest of 3.0 against a parsed 2.5 shows the update link, while equal
        // values hide it.
        if (userDataSource.getLatestVersion()> Double.parseDouble(BuildConfig.VERSION_NAME))
        {
            activitySettingsAppVersionUpdateTV.setVisibility(View.VISIBLE);
        }
        else
        {
            activitySettingsAppVersionUpdateTV.setVisibility(View.GONE);
        }
        activitySettingsAppVersionUpdateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The market: scheme opens the store app. When no activity handles it, the
                    // catch opens the same package's web listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        activitySettingsLogOutRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogOutDialog(SettingsActivity.this);
            }
        });

        activitySettingsSetLanguageRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageDialog();
            }
        });

        activitySettingsBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The state is set before the listener is attached, so restoring the stored value fires no
        // request. After that, every user toggle posts the new value.
        activitySettingsNotificationSwitch.setChecked(userDataSource.isNotificationEnabled());
        activitySettingsNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setNotificationApi(b);

            }
        });

        // The list is requested now so it is likely ready when the selection dialog opens. The
        // label is filled from the stored language without waiting for any network call.
        languageListApi();
        initSettingsDetails();

    }

    /**
     * Sends the switch state with this device's id. On 401/403 it refreshes tokens and resends the
     * same flag once the refresh succeeds.
     */
    private void setNotificationApi(boolean flag)
    {
        JSONObject body_ob = new JSONObject();
        try {
            body_ob.put("notification_enable", flag);
            body_ob.put("device_id",settingsDataSource.getDeviceId());
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever keys
            // were put.
            e.printStackTrace();
        }

        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(NOTIFICATION_API,body_ob,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if(response!=null && !response.equals("")){
                    try {
                        JSONObject resp_ob = new JSONObject(decodeUTFString(response));
                        // Only a true status is acted on, and it stores the value the server
                        // echoes in notification_enabled rather than the argument.
                        if(resp_ob.getBoolean("status"))
                        {

                            userDataSource.updateNotificationSettings(resp_ob.getBoolean("notification_enabled"));

                            // This refreshes the language label only; the switch already shows the
                            // user's choice.
                            initSettingsDetails();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError e) {
                // The toast shows on every failure, including a 401/403 that then retries after a
                // refresh.
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                if(e.networkResponse!=null)
                {
                    if (e.networkResponse.statusCode == 401||e.networkResponse.statusCode == 403)
                    {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean b) {
                                if (b) setNotificationApi(flag);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Rebuilds the label from stored data. It is called at start and after each successful server
     * update.
     */
    private void initSettingsDetails()
    {
        activitySettingsSetLanguageTV.setText("Set Language : "+userDataSource.getUserLanguage());
    }

    private void showLanguageDialog()
    {
        // A new dialog is made on each call and kept only in this local, so only its own listeners
        // can dismiss it.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_language);
        // The transparent window background lets the layout's own shape show in place of the
        // default dialog frame. requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView dialogLanguageTV = dialog.findViewById(R.id.dialogLanguageTV);
        AppCompatImageView dialogLanguageBackIV = dialog.findViewById(R.id.dialogLanguageBackIV);

        dialogLanguageTV.setText(userDataSource.getUserLanguage());

        dialogLanguageBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
            }
        });

        dialogLanguageTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the selection dialog and then dismissing this one swaps one dialog for
                // the other.
                showSelectLanguageDialog();
                dialog.dismiss();
            }
        });

    }

    private void showSelectLanguageDialog()
    {
        // Overwrites any earlier reference, so setLanguageApi and the back button dismiss
        // whichever selection dialog was created last.
        languageDialog = new Dialog(this);
        languageDialog.setContentView(R.layout.dialog_select_language);
        Objects.requireNonNull(languageDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        languageDialog.setCancelable(true);
        languageDialog.show();

        RecyclerView dialogSelectLanguageRV = languageDialog.findViewById(R.id.dialogSelectLanguageRV);
        EditText dialogSelectLanguageET = languageDialog.findViewById(R.id.dialogSelectLanguageET);
        AppCompatImageView dialogLanguageBackIV = languageDialog.findViewById(R.id.dialogLanguageBackIV);

        // The adapter gets the array reference current now. If languageListApi has not succeeded
        // yet, this is the empty initial array, and a later reassignment of the field does not
        // reach this adapter.
        LanguageListAdapter languageListAdapter = new LanguageListAdapter(this,languageArray);
        dialogSelectLanguageRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL,false));
        dialogSelectLanguageRV.setAdapter(languageListAdapter);

        languageListAdapter.setOnSelectListener(new LanguageListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject jsonObject) {

                try {
                    JSONObject body_ob = new JSONObject();
                    // Only the chosen entry's name is sent. A missing name key throws and no
                    // request is made.
                    body_ob.put("language",jsonObject.getString("name"));
                    setLanguageApi(body_ob);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialogLanguageBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back reopens the summary dialog rather than just closing, the reverse of the
                // swap in showLanguageDialog.
                showLanguageDialog();
                languageDialog.dismiss();
            }
        });

    }

    private void languageListApi()
    {

        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.get(LANGUAGE_LIST_API,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if(response!=null && !response.equals("")){
                    try {
                        JSONObject resp_ob = new JSONObject(decodeUTFString(response));
                        if(resp_ob.getBoolean("status"))
                        {
                            // Replaces the field with the server's results array. A false status
                            // or a parse error leaves the earlier array in place.
                            languageArray = resp_ob.getJSONArray("results");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError e) {
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                if(e.networkResponse!=null)
                {
                    if (e.networkResponse.statusCode == 401||e.networkResponse.statusCode == 403)
                    {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean b) {
                                if (b) languageListApi();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * The body is captured by the closures so a token refresh can resend the identical request.
     */
    private void setLanguageApi(JSONObject body_object)
    {
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(SET_LANGUAGE_API,body_object,true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if(response!=null && !response.equals("")){
                    try {
                        JSONObject resp_ob = new JSONObject(decodeUTFString(response));
                        if(resp_ob.getBoolean("status"))
                        {
                            // Stores the language the server reports, not the one sent. It then
                            // updates the label, closes the selection dialog and reopens the
                            // summary dialog so it shows the new value.
                            userDataSource.updateUserLanguage(resp_ob.getString("language"));
                            initSettingsDetails();
                            languageDialog.dismiss();
                            showLanguageDialog();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError e) {
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                if(e.networkResponse!=null)
                {
                    if (e.networkResponse.statusCode == 401||e.networkResponse.statusCode == 403)
                    {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean b) {
                                if (b) setLanguageApi(body_object);
                            }
                        });
                    }
                }
            }
        });


    }

}
