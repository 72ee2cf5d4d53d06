/*
 * Sells and shows the app's paid subscription on one screen. Users who are not premium, or are in
 * a free trial, see monthly and yearly prices loaded from the server, with an optional coupon.
 * Premium users see how many days they have left. Buying goes through four steps: tapping a price
 * card posts the plan and coupon to create an order, the response opens the Razorpay checkout, the
 * checkout's success callback sends the payment proof back with a PUT, and a confirmed
 * subscription is stored and the screen redrawn. Each server call is repeated with the same
 * arguments when a 401 or 403 leads to a successful token refresh.
 */
package com.dortazo.dravyaapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes SUBSCRIPTION_API from WebConstants and receives checkout results through
 * PaymentResultWithDataListener, so Razorpay reports success or failure back to this activity.
 */
public class SubscriptionActivity extends AppCompatActivity implements WebConstants, PaymentResultWithDataListener {

    EditText activitySubscriptionCodeET;
    AppCompatImageView activitySubscriptionBackIV, activitySubscriptionProfPackIV,activitySubscriptionCM1IV,
            activitySubscriptionCM2IV,activitySubscriptionCM3IV,activitySubscriptionCM4IV,activitySubscriptionCM5IV,activitySubscriptionCM6IV;
    CardView activitySubscriptionMonthPriceCV, activitySubscriptionYearPriceCV, activitySubscriptionPromoCodeCV;
    TextView activitySubscriptionMonthPriceTV, activitySubscriptionYearPriceTV, activitySubscriptionTitleTV,
            activitySubscriptionDescriptionTV, activitySubscriptionRedeemTV;
    LinearLayout activitySubscriptionPlanLL;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    /**
     * Both start as empty objects until setPackDetails fills them. Tapping a price card before the
     * plans load makes getInt("id") throw a JSONException, which the click handler catches, so
     * nothing is sent.
     */
    JSONObject monthlyObject = new JSONObject(), yearlyObject = new JSONObject();
    /**
     * Empty means no coupon. It is set only from the coupon_code the server returns, not from the
     * text field, so a purchase sends the code the server last accepted.
     */
    String appliedCode = "";
    /**
     * Set in startPayment just before the checkout opens, then read by onPaymentSuccess and
     * verifyPaymentApi. Both always refer to the most recent order opened.
     */
    String orderId;
    int subscriptionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Preloads the checkout so that opening it later in startPayment is quicker.
        Checkout.preload(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        // The views must be bound before the listeners and the subscription details use them, or
        // those calls would act on null fields.
        initComponentReferences();
        initEventListeners();
        initSubscriptionDetails();
    }

    private void initComponentReferences() {
        activitySubscriptionMonthPriceCV = findViewById(R.id.activitySubscriptionMonthPriceCV);
        activitySubscriptionYearPriceCV = findViewById(R.id.activitySubscriptionYearPriceCV);
        activitySubscriptionPromoCodeCV = findViewById(R.id.activitySubscriptionPromoCodeCV);
        activitySubscriptionMonthPriceTV = findViewById(R.id.activitySubscriptionMonthPriceTV);
        activitySubscriptionYearPriceTV = findViewById(R.id.activitySubscriptionYearPriceTV);
        activitySubscriptionTitleTV = findViewById(R.id.activitySubscriptionTitleTV);
        activitySubscriptionDescriptionTV = findViewById(R.id.activitySubscriptionDescriptionTV);
        activitySubscriptionRedeemTV = findViewById(R.id.activitySubscriptionRedeemTV);
        activitySubscriptionCodeET = findViewById(R.id.activitySubscriptionCodeET);
        activitySubscriptionBackIV = findViewById(R.id.activitySubscriptionBackIV);
        activitySubscriptionProfPackIV = findViewById(R.id.activitySubscriptionProfPackIV);
        activitySubscriptionCM1IV = findViewById(R.id.activitySubscriptionCM1IV);
        activitySubscriptionCM2IV = findViewById(R.id.activitySubscriptionCM2IV);
        activitySubscriptionCM3IV = findViewById(R.id.activitySubscriptionCM3IV);
        activitySubscriptionCM4IV = findViewById(R.id.activitySubscriptionCM4IV);
        activitySubscriptionCM5IV = findViewById(R.id.activitySubscriptionCM5IV);
        activitySubscriptionCM6IV = findViewById(R.id.activitySubscriptionCM6IV);
        activitySubscriptionPlanLL = findViewById(R.id.activitySubscriptionPlanLL);
    }

    private void initEventListeners() {
        activitySubscriptionBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activitySubscriptionMonthPriceCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the create-order body from the monthly plan's server id and the current
                // coupon, which is an empty string when none is applied.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("plan_id", monthlyObject.getInt("id"));
                    jsonObject.put("coupon_code", appliedCode);
                    createSubscriptionApi(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activitySubscriptionYearPriceCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Same as the monthly card but uses the yearly plan's id.
                    jsonObject.put("plan_id", yearlyObject.getInt("id"));
                    jsonObject.put("coupon_code", appliedCode);
                    createSubscriptionApi(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activitySubscriptionRedeemTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed length only blocks blank input. The text is sent as typed, with
                // progress shown because the user started this request.
                if (activitySubscriptionCodeET.getText().toString().trim().length() > 0) {
                    getSubscriptionListApi(activitySubscriptionCodeET.getText().toString(), true);
                }
            }
        });
    }

    private void initSubscriptionDetails() {

        // Users in a free trial count as not premium here, so they get the purchase layout with
        // grey check marks.
        if (!userDataSource.isPremiumUser() || userDataSource.isInFreeTrial()) {

            activitySubscriptionProfPackIV.setImageResource(R.drawable.image_not_prof_pack);
            activitySubscriptionCM1IV.setImageResource(R.drawable.image_checked_grey);
            activitySubscriptionCM2IV.setImageResource(R.drawable.image_checked_grey);
            activitySubscriptionCM3IV.setImageResource(R.drawable.image_checked_grey);
            activitySubscriptionCM4IV.setImageResource(R.drawable.image_checked_grey);
            activitySubscriptionCM5IV.setImageResource(R.drawable.image_checked_grey);
            activitySubscriptionCM6IV.setImageResource(R.drawable.image_checked_grey);

            activitySubscriptionPlanLL.setVisibility(View.VISIBLE);
            activitySubscriptionPromoCodeCV.setVisibility(View.VISIBLE);

            activitySubscriptionTitleTV.setText(getResources().getString(R.string.the_dravya_professional_pack));
            activitySubscriptionDescriptionTV.setText(getResources().getString(R.string.dravya_professional_pack_description));

            // The first load sends an empty coupon and shows no progress dialog.
            getSubscriptionListApi("", false);
        } else {
            activitySubscriptionProfPackIV.setImageResource(R.drawable.image_prof_pack);
            activitySubscriptionCM1IV.setImageResource(R.drawable.image_checked_geen);
            activitySubscriptionCM2IV.setImageResource(R.drawable.image_checked_geen);
            activitySubscriptionCM3IV.setImageResource(R.drawable.image_checked_geen);
            activitySubscriptionCM4IV.setImageResource(R.drawable.image_checked_geen);
            activitySubscriptionCM5IV.setImageResource(R.drawable.image_checked_geen);
            activitySubscriptionCM6IV.setImageResource(R.drawable.image_checked_geen);

            activitySubscriptionPlanLL.setVisibility(View.GONE);
            activitySubscriptionPromoCodeCV.setVisibility(View.GONE);

            activitySubscriptionTitleTV.setText(getResources().getString(R.string.you_are_a_dravya_professional_pack_user));
            // The current time is formatted and parsed back with the same pattern, so both dates
            // go through identical rules before they are compared; valid_till is UTC, so both are read in UTC.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                String currentDate = isoFormat.format(new Date());
                // If the stored subscription has no valid_till, or either string fails to parse,
                // the exception is caught and the description keeps whatever text it already had.
                String validTillDate = userDataSource.getSubscriptionData().getString("valid_till");
                Date currentServerDate = isoFormat.parse(currentDate);
                Date validDate = isoFormat.parse(validTillDate);

                // This is the time left in milliseconds. TimeUnit truncates it to whole days:
                // valid_till 10 days and 5 hours ahead gives 10.
                long diff = validDate.getTime() - currentServerDate.getTime();
                String desc = "Enjoy the following power-packed content and features for <b>" + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + "</b> more days.";
                activitySubscriptionDescriptionTV.setText(Html.fromHtml(desc));
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void createSubscriptionApi(JSONObject jsonObject) {
        // Shown here and dismissed in both callbacks, so the user cannot start a second order
        // while one is pending.
        progressDialog.show();
        String createSubscriptionApi = SUBSCRIPTION_API;
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(createSubscriptionApi, jsonObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {

            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();
                // An empty or null body only dismisses the dialog. When status is false, no
                // checkout opens and no message is shown.
                if (result != null && !result.equals("")) {
                    try {
                        // The body is passed through decodeUTFString before being parsed. The
                        // parsed object must carry status, and for checkout also order_id and id.
                        JSONObject jsonObject = new JSONObject(decodeUTFString(result));

                        if (jsonObject.getBoolean("status")) {
                            startPayment(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // On 401 or 403 the tokens are refreshed and the same request body is posted
                    // again when the refresh succeeds. Other
                    // errors, and errors with no network response, are only logged.
                    if (statusCode == 401 || statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), success -> {
                            // The retry reuses this request's body, so the plan and coupon stay
                            // the same.
                            if (success) createSubscriptionApi(jsonObject);
                        });
                    }
                }
            }
        });
    }

    /**
     * Configures a checkout and opens it with the server's order. Any missing field or checkout
     * error is logged, and no payment starts.
     */
    private void startPayment(JSONObject jsonObject) {
        final Activity activity = this;
        final Checkout checkout = new Checkout();
        String key = "YOUR_RAZORPAY_KEY_ID";
        checkout.setKeyID(key);
        checkout.setImage(R.drawable.image_ekavaidya);
        try {
            // Stored before open() so that the success callback can build its verification body.
            // If order_id or id is absent, the exception skips open() entirely.
            orderId = jsonObject.getString("order_id");
            subscriptionId = jsonObject.getInt("id");
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.ekavaidya_knowledge_services_private_limited));
            // Passes the server-created order id so the checkout charges against that order.
            options.put("order_id", jsonObject.getString("order_id"));
            options.put("currency", "INR");
            checkout.open(activity, options);
        } catch (Exception e) {
            Log.e("TAG", "Error in starting Razorpay checkout", e);
        }
    }

    /**
     * Fetches the plans, priced with the given coupon. showProgress is true only for a redeem tap,
     * and it decides whether the dialog is shown and dismissed.
     */
    private void getSubscriptionListApi(String couponCode, boolean showProgress) {
        if (showProgress) {
            progressDialog.show();
        }
        // Uri.encode escapes characters such as spaces or '&' in the code. An empty code still
        // sends the parameter, as "?coupon_code=".
        String subscriptionApi = SUBSCRIPTION_API + "?coupon_code=" + Uri.encode(couponCode);
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.get(subscriptionApi, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {

            @Override
            public void onSuccess(String result) {
                if (showProgress) {
                    progressDialog.dismiss();
                }
                if (result == null || result.equals("")) return;
                try {
                    JSONObject jsonObject = new JSONObject(decodeUTFString(result));

                    // Both branches refresh the prices from the returned plans. Only success keeps
                    // the coupon; a toast appears only when the server echoes back a non-empty
                    // code.
                    if (jsonObject.getBoolean("status")) {
                        setPackDetails(jsonObject.getJSONArray("plans"));
                        appliedCode = jsonObject.getString("coupon_code");
                        if(!appliedCode.isEmpty()){
                            Toast.makeText(getApplicationContext(), "Coupon code applied successfully", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        setPackDetails(jsonObject.getJSONArray("plans"));
                        // A rejected code is cleared from both appliedCode and the field, so the
                        // next purchase goes without a coupon. The failure dialog then follows.
                        appliedCode = "";
                        activitySubscriptionCodeET.setText("");
                        showRedeemFailDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                if (showProgress) {
                    progressDialog.dismiss();
                }
                error.printStackTrace();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), success -> {
                            // Repeats with the same coupon and progress flag once the tokens are
                            // refreshed.
                            if (success) getSubscriptionListApi(couponCode, showProgress);
                        });
                    }
                }
            }
        });
    }

    /**
     * Tells the user the coupon was rejected. Both of its buttons only close it, and re-entry
     * happens in the activity's own field.
     */
    private void showRedeemFailDialog() {
        Dialog invalidDialog = new Dialog(this);
        invalidDialog.setContentView(R.layout.dialog_redeem_fail);
        // A transparent window background lets the layout's own shape show. requireNonNull throws
        // if the dialog has no window.
        Objects.requireNonNull(invalidDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        invalidDialog.setCancelable(true);
        invalidDialog.show();

        AppCompatImageView dialogRedeemFailBackIV = invalidDialog.findViewById(R.id.dialogRedeemFailBackIV);
        TextView dialogRedeemFailReEnterTV = invalidDialog.findViewById(R.id.dialogRedeemFailReEnterTV);

        dialogRedeemFailBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidDialog.dismiss();
            }
        });

        dialogRedeemFailReEnterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidDialog.dismiss();
            }
        });
    }

    private void verifyPaymentApi(JSONObject jsonObject) {
        // The subscription id saved in startPayment is appended, followed by a slash, so the
        // update targets that created subscription.
        String updateSubscriptionApi = SUBSCRIPTION_API + subscriptionId + "/";
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.put(updateSubscriptionApi, jsonObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {

            @Override
            public void onSuccess(String result) {
                // This call shows no progress dialog. An empty body or a false status leaves the
                // screen unchanged.
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(result));
                        if (jsonObject.getBoolean("status")) {
                            // Storing the returned subscription first lets initSubscriptionDetails
                            // read the new premium state and valid_till, switching the screen to
                            // the days-left view.
                            userDataSource.updateSubscriptionInfo(jsonObject.getJSONObject("subscription"));
                            initSubscriptionDetails();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401 || statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), success -> {
                            // Resends the same order id, payment id and signature after the tokens
                            // are refreshed.
                            if (success) verifyPaymentApi(jsonObject);
                        });
                    }
                }
            }
        });
    }
    /**
     * Picks the plans by their period field. Any other period is ignored, and a later duplicate
     * overwrites an earlier one. A period absent from the array keeps the object from an earlier
     * load, or stays empty on the first load.
     */
    private void setPackDetails(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.getString("period").equals("yearly")) {
                    yearlyObject = jsonObject;
                } else if (jsonObject.getString("period").equals("monthly")) {
                    monthlyObject = jsonObject;
                }
            }
            // Amounts are shown as doubles, so 499 becomes "499.0/Month". If the monthly object
            // has no amount, the exception stops both labels from updating. If only the yearly one
            // lacks it, the monthly label still updates.
            activitySubscriptionMonthPriceTV.setText(monthlyObject.getDouble("amount") + "/Month");
            activitySubscriptionYearPriceTV.setText(yearlyObject.getDouble("amount") + "/Year");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData) {
        try {
            Log.e("Payment Success", "Payment successful: " + razorpayPaymentID);
            Log.e("Payment Success", "Payment successful: " + paymentData.getSignature());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", orderId);
            jsonObject.put("razorpay_payment_id", razorpayPaymentID);
            jsonObject.put("razorpay_signature", paymentData.getSignature());
            verifyPaymentApi(jsonObject);

        } catch (Exception e) {
            Log.e("TAG", "Exception in payment success", e);
        }
    }

    @Override
    public void onPaymentError(int i, String response, PaymentData paymentData) {
        try {
            Log.e("Payment Failure", "Payment failed: " + i + " " + response);
            showPaymentFailedDialog(response);
        } catch (Exception e) {
            Log.e("TAG", "Exception in payment", e);
        }
    }

    private void showPaymentFailedDialog(String response) {
        Dialog paymentFailDialog = new Dialog(this);
        paymentFailDialog.setContentView(R.layout.dialog_transaction_failed);
        Objects.requireNonNull(paymentFailDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        paymentFailDialog.setCancelable(true);
        paymentFailDialog.show();

        TextView dialogTransactionFailedRetryTV = paymentFailDialog.findViewById(R.id.dialogTransactionFailedRetryTV);
        TextView dialogTransactionFailedGetHelpTV = paymentFailDialog.findViewById(R.id.dialogTransactionFailedGetHelpTV);
        TextView dialogTransactionFailedErrorTV = paymentFailDialog.findViewById(R.id.dialogTransactionFailedErrorTV);
        AppCompatImageView dialogTransactionFailedBackIV = paymentFailDialog.findViewById(R.id.dialogTransactionFailedBackIV);
        try {
            // Expects a JSON body with an error object holding code and description. If it is not
            // JSON, or those keys are missing, the error text keeps the layout's default.
            JSONObject jsonObject = new JSONObject(response);
            dialogTransactionFailedErrorTV.setText("Error Code : " + jsonObject.getJSONObject("error").getString("code") +
                    "\n\nDescription : " + jsonObject.getJSONObject("error").getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialogTransactionFailedBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentFailDialog.dismiss();
            }
        });

        // Retry only closes the dialog. Paying again means tapping a price card, which creates a
        // new order.
        dialogTransactionFailedRetryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentFailDialog.dismiss();
            }
        });

        dialogTransactionFailedGetHelpTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                // recipient and subject are prefilled as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Dravya Subscription");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
    }
}
