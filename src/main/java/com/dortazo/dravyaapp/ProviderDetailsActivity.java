/*
 * Shows one provider's details, fetched by the id passed in the launching intent. Every onResume
 * calls providerDetailsApi, which stores the parsed response in detailObject and calls
 * setProviderDetails to fill the text, image, the two collapsible lists of marketed ingredients
 * and products, and the video button. The share, video, image and QR handlers read detailObject at
 * tap time, so before the first successful load they meet an empty object, throw a caught
 * JSONException and do nothing. A floating menu offers unit converter, settings and scroll-to-top,
 * and list taps open ingredient, product or shop screens.
 */
package com.dortazo.dravyaapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.MarketedIngredientsListAdapter;
import com.dortazo.dravyaapp.adapters.MarketedProductsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.ShareHelper;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.WriterException;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderDetailsActivity extends AppCompatActivity implements WebConstants {

    /**
     * Read once in onCreate and reused by every reload in onResume.
     */
    String providerId;
    /**
     * Starts as an empty object rather than null, so taps before the first load fail with a caught
     * JSONException instead of a NullPointerException. It is replaced as a whole on each
     * successful response.
     */
    JSONObject detailObject = new JSONObject();

    NestedScrollView activityProviderDetailsNSV;
    LinearLayout activityProviderDetailsDownloadQRLL, activityProviderFloatingOpenLL, activityProviderDetailsMILL, activityProviderDetailsMPLL, activityProviderUnitConverterLL,
            activityProviderChangeLanguageLL, activityProviderGoTopLL, activityProviderExpandCollapseLL;
    AppCompatImageView activityProviderDetailsBackIV, activityProviderDetailsMIArrowIV, activityProviderDetailsMPArrowIV,
            activityProviderDetailsPremiumIV, activityProviderDetailsShareIV, activityProviderDetailsVideoIV;

    TextView activityProviderDetailsTitleTV, activityProviderDetailsNameTV, activityProviderDetailsDescriptionTV, activityProviderDetailsFullProfileTV,
            activityProviderDetailsAddressTV, activityProviderDetailsEmailTV, activityProviderDetailsCallTV, activityProviderDetailsWebsiteTV,
            activityProviderDetailsFullProfileHeaderTV, activityProviderDetailsAddressHeaderTV;
    SimpleDraweeView activityProviderDetailsImageSDV;
    CardView activityProviderFloatingButtonCV, activityProviderFloatingCloseCV, activityProviderDetailsImageCV;
    RecyclerView activityProviderDetailsMIRV, activityProviderDetailsMPRV;

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    MarketedIngredientsListAdapter marketedIngredientsListAdapter;
    MarketedProductsListAdapter marketedProductsListAdapter;

    /**
     * Bitmap and encoder from the most recent generateQrCode call.
     */
    Bitmap bitmap;
    QRGEncoder qrgEncoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_details);
        // Created here so the first fetch in onResume can show it.
        progressDialog = new ProgressDialog(this);

        userDataSource = UserDataSource.sharedInstance(this);

        activityProviderDetailsTitleTV = findViewById(R.id.activityProviderDetailsTitleTV);
        activityProviderDetailsNameTV = findViewById(R.id.activityProviderDetailsNameTV);
        activityProviderDetailsDescriptionTV = findViewById(R.id.activityProviderDetailsDescriptionTV);
        activityProviderDetailsFullProfileTV = findViewById(R.id.activityProviderDetailsFullProfileTV);
        activityProviderDetailsAddressTV = findViewById(R.id.activityProviderDetailsAddressTV);
        activityProviderDetailsEmailTV = findViewById(R.id.activityProviderDetailsEmailTV);
        activityProviderDetailsCallTV = findViewById(R.id.activityProviderDetailsCallTV);
        activityProviderDetailsWebsiteTV = findViewById(R.id.activityProviderDetailsWebsiteTV);
        activityProviderDetailsFullProfileHeaderTV = findViewById(R.id.activityProviderDetailsFullProfileHeaderTV);
        activityProviderDetailsAddressHeaderTV = findViewById(R.id.activityProviderDetailsAddressHeaderTV);

        activityProviderDetailsMIRV = findViewById(R.id.activityProviderDetailsMIRV);
        activityProviderDetailsMPRV = findViewById(R.id.activityProviderDetailsMPRV);

        activityProviderDetailsMILL = findViewById(R.id.activityProviderDetailsMILL);
        activityProviderDetailsMPLL = findViewById(R.id.activityProviderDetailsMPLL);
        activityProviderDetailsDownloadQRLL = findViewById(R.id.activityProviderDetailsDownloadQRLL);
        activityProviderFloatingOpenLL = findViewById(R.id.activityProviderFloatingOpenLL);
        activityProviderUnitConverterLL = findViewById(R.id.activityProviderUnitConverterLL);
        activityProviderChangeLanguageLL = findViewById(R.id.activityProviderChangeLanguageLL);
        activityProviderGoTopLL = findViewById(R.id.activityProviderGoTopLL);
        activityProviderExpandCollapseLL = findViewById(R.id.activityProviderExpandCollapseLL);

        activityProviderDetailsBackIV = findViewById(R.id.activityProviderDetailsBackIV);
        activityProviderDetailsMIArrowIV = findViewById(R.id.activityProviderDetailsMIArrowIV);
        activityProviderDetailsMPArrowIV = findViewById(R.id.activityProviderDetailsMPArrowIV);
        activityProviderDetailsPremiumIV = findViewById(R.id.activityProviderDetailsPremiumIV);
        activityProviderDetailsShareIV = findViewById(R.id.activityProviderDetailsShareIV);
        activityProviderDetailsVideoIV = findViewById(R.id.activityProviderDetailsVideoIV);
        activityProviderDetailsImageCV = findViewById(R.id.activityProviderDetailsImageCV);

        activityProviderFloatingButtonCV = findViewById(R.id.activityProviderFloatingButtonCV);
        activityProviderFloatingCloseCV = findViewById(R.id.activityProviderFloatingCloseCV);
        activityProviderDetailsImageSDV = findViewById(R.id.activityProviderDetailsImageSDV);
        activityProviderDetailsNSV = findViewById(R.id.activityProviderDetailsNSV);

        // The launching intent must carry extras holding an id; getExtras returns null when there
        // are none, and this line would then throw.
        providerId = getIntent().getExtras().getString("id");

        activityProviderDetailsBackIV.setOnClickListener(view -> finish());

        // The floating button and its opened menu swap visibility, so only one of them shows at a
        // time.
        activityProviderFloatingButtonCV.setOnClickListener(view -> {
            activityProviderFloatingButtonCV.setVisibility(View.GONE);
            activityProviderFloatingOpenLL.setVisibility(View.VISIBLE);
        });

        activityProviderFloatingCloseCV.setOnClickListener(view -> {
            activityProviderFloatingOpenLL.setVisibility(View.GONE);
            activityProviderFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        activityProviderUnitConverterLL.setOnClickListener(view -> {
            // Each menu action first clicks the close card, collapsing the menu back to the button
            // before acting.
            activityProviderFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), UnitConverterActivity.class));
        });

        activityProviderChangeLanguageLL.setOnClickListener(view -> {
            activityProviderFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        });

        activityProviderGoTopLL.setOnClickListener(view -> {
            activityProviderFloatingCloseCV.performClick();
            activityProviderDetailsNSV.smoothScrollTo(0, 0);
        });

        // Toggles the ingredient list; its arrow sits at 90 degrees when collapsed and -90 when
        // expanded. The products section below follows the same rule with its own views.
        activityProviderDetailsMILL.setOnClickListener(view -> {
            if(activityProviderDetailsMIRV.getVisibility() == View.VISIBLE){
                activityProviderDetailsMIArrowIV.setRotation(90);
                activityProviderDetailsMIRV.setVisibility(View.GONE);
            }
            else {
                activityProviderDetailsMIArrowIV.setRotation(-90);
                activityProviderDetailsMIRV.setVisibility(View.VISIBLE);
            }
        });

        activityProviderDetailsMPLL.setOnClickListener(view -> {
            if(activityProviderDetailsMPRV.getVisibility() == View.VISIBLE){
                activityProviderDetailsMPArrowIV.setRotation(90);
                activityProviderDetailsMPRV.setVisibility(View.GONE);
            }
            else {
                activityProviderDetailsMPArrowIV.setRotation(-90);
                activityProviderDetailsMPRV.setVisibility(View.VISIBLE);
            }
        });

        // Shares the first image URL, or an empty string when there is no image, together with
        // name, short description and id. A tap that triggers the permission request shares
        // nothing itself.
        activityProviderDetailsShareIV.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(ProviderDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ProviderDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(ProviderDetailsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ShareHelper shareHelper = new ShareHelper(getApplicationContext());
                    try {
                        if(detailObject.getJSONArray("images").length() > 0){
                            shareHelper.providerShare(detailObject.getJSONArray("images").getString(0), detailObject.getString("name"), detailObject.getString("short_description"), detailObject.getString("id"));
                        }else {
                            shareHelper.providerShare("", detailObject.getString("name"), detailObject.getString("short_description"), detailObject.getString("id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Opens the video_link value in ShopWebViewActivity; setProviderDetails keeps this button
        // visible only when that link is non-empty.
        activityProviderDetailsVideoIV.setOnClickListener(view -> {
            try {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url", detailObject.getString("video_link")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Passes the displayed title, the fixed type Provider and the provider id to the
        // full-screen image screen.
        activityProviderDetailsImageCV.setOnClickListener(view -> {
            try {
                startActivity(new Intent(getApplicationContext(), FullScreenImageActivity.class).putExtra("name",
                        activityProviderDetailsTitleTV.getText().toString()).putExtra("type","Provider").putExtra("id", detailObject.getString("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Same permission gate as sharing; once storage access is held, the QR image is built and
        // saved.
        activityProviderDetailsDownloadQRLL.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(ProviderDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ProviderDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(ProviderDetailsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    generateQrCode();
                }
            }
        });

        // Both adapters start with an empty array and are refilled through notifyList in
        // setProviderDetails after each load.
        marketedIngredientsListAdapter = new MarketedIngredientsListAdapter(ProviderDetailsActivity.this, new JSONArray());
        activityProviderDetailsMIRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProviderDetailsMIRV.setAdapter(marketedIngredientsListAdapter);
        marketedIngredientsListAdapter.setOnSelectListener(new MarketedIngredientsListAdapter.OnSelectListener() {
            @Override
            public void onShopClick(String url) {
                // Shop taps from either list open the given URL in ShopWebViewActivity; item taps
                // go to onIngredientClick or onProductClick.
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url",url));
            }

            @Override
            public void onItemClick(JSONObject itemObject) {
                onIngredientClick(itemObject);
            }
        });

        marketedProductsListAdapter = new MarketedProductsListAdapter(ProviderDetailsActivity.this, new JSONArray());
        activityProviderDetailsMPRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProviderDetailsMPRV.setAdapter(marketedProductsListAdapter);
        marketedProductsListAdapter.setOnSelectListener(new MarketedProductsListAdapter.OnSelectListener() {
            @Override
            public void onShopClick(String url) {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url",url));
            }

            @Override
            public void onItemClick(JSONObject itemObject) {
                onProductClick(itemObject);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the details each time the screen returns
        // to the foreground, for example after coming back from settings or a detail screen.
        providerDetailsApi(providerId);
    }

    private  void generateQrCode() {
        try {
            Uri.Builder builder = new Uri.Builder();
            // Builds an http URL whose query parameters are type=4 and the provider id; that
            // string is what the QR code encodes.
            builder
                    .scheme("http")
                    .authority("herbindex.example")
                    .appendQueryParameter("type", "4")
                    .appendQueryParameter("id",detailObject.getString("id"));

            String qrCodeValue = builder.build().toString();
            // Text-type encoding with 300 as the bitmap dimension; the bitmap is then saved under
            // the provider's name.
            qrgEncoder = new QRGEncoder(qrCodeValue, null, "TEXT_TYPE", 300);
            bitmap = qrgEncoder.encodeAsBitmap();
            saveQrCodeImage(getApplicationContext(), bitmap, detailObject.getString("name"));
        } catch (WriterException | JSONException e) {
            Log.e("Tag", e.toString());
        }
    }



    private void providerDetailsApi(String id){
        // Shown on every call, including a retry after a token refresh, and dismissed in both
        // callbacks.
        progressDialog.show();

        // PROVIDER_DETAILS_API and REPLACE_ID come from WebConstants; the placeholder is swapped
        // for the id to form the request URL.
        String url = PROVIDER_DETAILS_API.replace(REPLACE_ID, id);

        ApiHandler apiHandler = new ApiHandler(ProviderDetailsActivity.this, BaseActivity.getRequestQueue(this));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                // A null or empty body is ignored, leaving the views with whatever the previous
                // load set.
                if(response != null && !response.equals("")){
                    try {
                        // If the body is not valid JSON the constructor throws before the
                        // assignment, so detailObject keeps its previous value and the views are
                        // not refreshed.
                        detailObject = new JSONObject(decodeUTFString(response));
                        setProviderDetails();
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
                    // Only 401 and 403 trigger a token refresh; when it reports success the same
                    // request is sent again with the same id. Other errors stop at the toast.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) providerDetailsApi(id); });
                    }
                }
            }
        });
    }

    private void setProviderDetails(){
        try {
            // Headers and the QR button are revealed only once data exists to back them.
            activityProviderDetailsFullProfileHeaderTV.setVisibility(View.VISIBLE);
            activityProviderDetailsAddressHeaderTV.setVisibility(View.VISIBLE);
            activityProviderDetailsDownloadQRLL.setVisibility(View.VISIBLE);
            // Each getString throws JSONException on a missing key, which skips the rest of this
            // method, so fields after a missing one keep their earlier state.
            activityProviderDetailsTitleTV.setText(detailObject.getString("name"));
            activityProviderDetailsNameTV.setText(detailObject.getString("name"));
            activityProviderDetailsDescriptionTV.setText(detailObject.getString("short_description"));
            activityProviderDetailsFullProfileTV.setText(detailObject.getString("full_profile"));
            activityProviderDetailsAddressTV.setText(detailObject.getString("address"));
            activityProviderDetailsEmailTV.setText(detailObject.getString("email"));
            activityProviderDetailsCallTV.setText(detailObject.getString("call"));
            activityProviderDetailsWebsiteTV.setText(detailObject.getString("website"));

            if(detailObject.getJSONArray("images").length() > 0){
                activityProviderDetailsImageCV.setVisibility(View.VISIBLE);
                // Only the first image is shown; backslashes are removed so escaped slashes such
                // as \/ become plain / before parsing.
                activityProviderDetailsImageSDV.setImageURI(Uri.parse(detailObject.getJSONArray("images").getString(0).replace("\\","")));
            }else {
                activityProviderDetailsImageCV.setVisibility(View.GONE);
            }

            // The ingredients section is hidden when the array is empty. Otherwise the adapter is
            // refilled with the new array.
            if(detailObject.getJSONArray("marketed_ingredients").length() > 0){
                activityProviderDetailsMILL.setVisibility(View.VISIBLE);
                marketedIngredientsListAdapter.notifyList(detailObject.getJSONArray("marketed_ingredients"));
            }else {
                activityProviderDetailsMILL.setVisibility(View.GONE);
            }

            if(detailObject.getJSONArray("marketed_products").length() > 0){
                activityProviderDetailsMPLL.setVisibility(View.VISIBLE);
                marketedProductsListAdapter.notifyList(detailObject.getJSONArray("marketed_products"));
            }else {
                activityProviderDetailsMPLL.setVisibility(View.GONE);
            }

            // isNull is true for an absent key and for JSON null, and the check short-circuits so
            // getString is reached only when a value exists; an empty string also hides the
            // button.
            if(detailObject.isNull("video_link") || detailObject.getString("video_link").isEmpty()){
                activityProviderDetailsVideoIV.setVisibility(View.GONE);
            }else {
                activityProviderDetailsVideoIV.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter holds a list item, not the provider.
     * Any failure, including a missing "id", is caught so the tap does nothing instead of
     * crashing.
     */
    private void onIngredientClick(JSONObject itemObject) {
        try {
            startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class).putExtra("id",itemObject.getString("id")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like onIngredientClick, with the same caught failures, but opens
     * ProductDetailsActivity.
     */
    private void onProductClick(JSONObject itemObject) {
        try {
            startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class).putExtra("id",itemObject.getString("id")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable subscription prompt with a transparent window background; back and later
     * dismiss it, and ok opens SubscriptionActivity before dismissing. requireNonNull throws if
     * the dialog has no window.
     */
    private void showSubscriptionDialog() {
        final Dialog subscriptionDialog = new Dialog(ProviderDetailsActivity.this);
        subscriptionDialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(subscriptionDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subscriptionDialog.setCancelable(true);
        subscriptionDialog.show();

        TextView dialogSubscriptionLaterTV = subscriptionDialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView dialogSubscriptionOkTV = subscriptionDialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView dialogSubscriptionBackIV = subscriptionDialog.findViewById(R.id.dialogSubscriptionBackIV);

        dialogSubscriptionBackIV.setOnClickListener(view -> subscriptionDialog.dismiss());
        dialogSubscriptionLaterTV.setOnClickListener(view -> subscriptionDialog.dismiss());
        dialogSubscriptionOkTV.setOnClickListener(view -> {
            startActivity(new Intent(ProviderDetailsActivity.this, SubscriptionActivity.class));
            subscriptionDialog.dismiss();
        });
    }
}
