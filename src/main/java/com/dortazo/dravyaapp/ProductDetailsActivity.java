/*
 * Shows one product's full record from the server and lets the user act on it. onResume sends the
 * details request, and its success handler stores the parsed JSON in detailsObject.
 * setProductDetails and setProperties then fill the collapsible sections from it, and only after
 * that is the featured list requested. The handlers for sharing, QR export, bookmarks, video and
 * image all read detailsObject, so they depend on a finished load. Bookmark changes patch
 * detailsObject in place, and the quantity field rescales ingredient amounts through a shared
 * debounce Handler that onStop clears.
 */
package com.dortazo.dravyaapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dortazo.dravyaapp.adapters.ActionsListAdapter;
import com.dortazo.dravyaapp.adapters.AvoidInListAdapter;
import com.dortazo.dravyaapp.adapters.BeneficialInListAdapter;
import com.dortazo.dravyaapp.adapters.DetailsIngredientListAdapter;
import com.dortazo.dravyaapp.adapters.EndPageFeaturedListAdapter;
import com.dortazo.dravyaapp.adapters.FeaturedProviderListAdapter;
import com.dortazo.dravyaapp.adapters.MarketSampleListAdapter;
import com.dortazo.dravyaapp.adapters.MarketedProviderListAdapter;
import com.dortazo.dravyaapp.adapters.ReferenceListAdapter;
import com.dortazo.dravyaapp.adapters.RelatedProductsListAdapter;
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

/**
 * Activity opened with an "id" extra that names the product. Implementing WebConstants lets the
 * endpoint and URI constants below be used without a qualifier. Every request goes through an
 * ApiHandler on the shared request queue. Each failure with status 401 or 403 refreshes the tokens
 * and sends the same call again.
 */
public class ProductDetailsActivity extends AppCompatActivity implements WebConstants {

    /**
     * Empty array given to the ingredient adapter at creation so the list can be bound before any
     * data exists; setProductDetails later passes the server's ingredients in through notifyList.
     */
    JSONArray ingredientsArray = new JSONArray();
    /**
     * Holds the last parsed product response and is the one source every handler reads. It starts
     * empty, so any getString or getBoolean on it before the first load throws JSONException. Each
     * handler catches and prints that, and the click has no other effect. The bookmark callbacks
     * rewrite is_bookmarked and bookmark_id here, so later clicks see the new state without a
     * reload.
     */
    JSONObject detailsObject = new JSONObject();

    ProgressDialog progressDialog;
    UserDataSource userDataSource;

    LinearLayout activityProductDetailsFeaturedProviderLL;
    LinearLayout activityProductFullInfoLL, activityProductFullInfoDetailsLL;
    LinearLayout activityProductBasicInfoLL, activityProductBasicInfoDetailsLL;
    LinearLayout activityProductIngredientsLL, activityProductIngredientsDetailsLL;
    LinearLayout activityProductPropertiesLL, activityProductPropertiesDetailsLL;
    LinearLayout activityProductUsageLL, activityProductUsageDetailsLL;
    LinearLayout activityProductRelatedProductsLL;
    LinearLayout activityProductMarketInfoLL;
    LinearLayout activityProductNotesLL, activityProductNotesDetailsLL;
    LinearLayout activityProductReferencesLL, activityProductReferencesDetailsLL;
    LinearLayout activityProductFeaturedProviderDetailsLL;
    LinearLayout activityProductDetailsDownloadQRLL;
    LinearLayout activityProductMarketInfoDetailsLL;
    LinearLayout activityProductPropertiesDosicLL, activityProductPropertiesActionsL;
    LinearLayout activityProductPropertiesBeneficialLL, activityProductPropertiesAvoidLL;
    LinearLayout activityProductDetailsTQLL, activityProductFloatingOpenLL;
    LinearLayout activityProductUnitConverterLL, activityProductChangeLanguageLL;
    LinearLayout activityProductGoTopLL, activityProductExpandCollapseLL;

    AppCompatImageView activityProductDetailsBackIV, activityProductDetailsFPArrowIV;
    AppCompatImageView activityProductBasicInfoArrowIV;
    AppCompatImageView activityProductIngredientsArrowIV;
    AppCompatImageView activityProductPropertiesArrowIV;
    AppCompatImageView activityProductPropertiesDosicArrowIV, activityProductPropertiesActionsArrowIV;
    AppCompatImageView activityProductPropertiesBeneficialArrowIV;
    AppCompatImageView activityProductPropertiesAvoidArrowIV;
    AppCompatImageView activityProductUsageArrowIV;
    AppCompatImageView activityProductRelatedProductsIV;
    AppCompatImageView activityProductMarketInfoIV;
    AppCompatImageView activityProductNotesIV;
    AppCompatImageView activityProductReferencesIV;
    AppCompatImageView activityProductFullInfoArrowIV;
    AppCompatImageView activityProductDetailsBookmarkIV;
    AppCompatImageView activityProductDetailsVideoIV;
    AppCompatImageView activityProductDetailsShareIV;
    AppCompatImageView activityProductPremiumIV;

    TextView activityProductDetailsTitleTV;
    TextView activityProductSystemTV;
    TextView activityProductNameTV;
    TextView activityProductOtherNameTV;
    TextView activityProductContextTV;
    TextView activityProductPharmaceuticalFormTV;
    TextView activityProductCategoryTV;
    TextView activityProductToxicityAlertsTV;
    TextView activityProductRiskGroupsTV;
    TextView activityProductSpecificPrecautionsTV;
    TextView activityProductInteractionsTV;
    TextView activityProductAdverseReactionsTV;
    TextView activityProductSpecialNotesTV;
    TextView activityProductDescriptionTV;
    TextView activityProductNotesTV;
    TextView activityProductPDBodyHumorTV;
    TextView activityProductPDBodyHumorDescTV;
    TextView activityProductOtherOpinionBodyHumorTV;
    TextView activityProductOtherOpinionBodyHumorDescTV;
    TextView activityProductOtherOpinionRefNoTV;
    TextView activityProductDetailsFeaturedTV;
    TextView activityProductIngredientsCountTV;

    TextView activityProductSystemTitleTV;
    TextView activityProductNameTitleTV;
    TextView activityProductOtherNameTitleTV;
    TextView activityProductContextTitleTV;
    TextView activityProductPharmaceuticalFormTitleTV;
    TextView activityProductCategoryTitleTV;
    TextView activityProductToxicityAlertsTitleTV;
    TextView activityProductRiskGroupsTitleTV;
    TextView activityProductSpecificPrecautionsTitleTV;
    TextView activityProductInteractionsTitleTV;
    TextView activityProductAdverseReactionsTitleTV;
    TextView activityProductSpecialNotesTitleTV;
    TextView activityProductDescriptionTitleTV;
    TextView activityProductDetailsUnitTV;

    EditText activityProductDetailsQuantityET;

    RecyclerView activityProductIngredientsRV;
    RecyclerView activityProductReferencesRV;
    RecyclerView activityProductUsageRV;
    RecyclerView activityProductAvoidInRV;
    RecyclerView activityProductFeaturedProviderRV, activityProductDetailsFeaturedRV;
    RecyclerView activityProductPropertiesBeneficialRV, activityProductPropertiesActionsRV;
    RecyclerView activityProductMarketInfoRV;
    RecyclerView activityProductRelatedProductsRV;

    NestedScrollView activityProductDetailsNSV;

    CardView activityProductImageCV, activityProductFloatingButtonCV, activityProductFloatingCloseCV;
    SimpleDraweeView activityProductImageSDV;

    /**
     * Product key from the launching intent, reused by each reload in onResume and by the
     * featured-list request.
     */
    String productId;

    DetailsIngredientListAdapter detailsIngredientListAdapter;
    FeaturedProviderListAdapter featuredProviderListAdapter;
    BeneficialInListAdapter beneficialInListAdapter;
    ReferenceListAdapter referenceListAdapter;
    MarketSampleListAdapter marketSampleListAdapter;
    MarketedProviderListAdapter marketedProviderListAdapter;
    RelatedProductsListAdapter relatedProductsListAdapter;
    AvoidInListAdapter avoidInListAdapter;
    EndPageFeaturedListAdapter endPageFeaturedListAdapter;

    ActionsListAdapter actionsListAdapter;

    /**
     * Kept as fields rather than locals because the bookmark request callbacks dismiss them once
     * the server confirms the change.
     */
    Dialog addDialog, removeDialog;

    /**
     * Shared by the quantity watcher and onStop. The watcher cancels the old pending Runnable and
     * posts a new one on each edit, and onStop cancels whatever is still pending.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Hold the latest QR encoder and bitmap built by generateQrCode; each export replaces both.
     */
    QRGEncoder qrgEncoder;
    Bitmap bitmap;

    /**
     * Binds every view, wires all click handlers and creates each list adapter with an empty
     * array. No data is requested here; the first load happens in onResume, which follows
     * creation. The adapters must be attached before setProductDetails calls notifyList on them,
     * and creating them here guarantees that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        // The progress dialog is shown only around the details request; the bookmark and
        // featured-list requests run without it.
        progressDialog = new ProgressDialog(this);
        userDataSource = UserDataSource.sharedInstance(this);

        activityProductDetailsFeaturedProviderLL = findViewById(R.id.activityProductDetailsFeaturedProviderLL);
        activityProductFullInfoLL = findViewById(R.id.activityProductFullInfoLL);
        activityProductFullInfoDetailsLL = findViewById(R.id.activityProductFullInfoDetailsLL);
        activityProductBasicInfoLL = findViewById(R.id.activityProductBasicInfoLL);
        activityProductBasicInfoDetailsLL = findViewById(R.id.activityProductBasicInfoDetailsLL);
        activityProductIngredientsLL = findViewById(R.id.activityProductIngredientsLL);
        activityProductIngredientsDetailsLL = findViewById(R.id.activityProductIngredientsDetailsLL);
        activityProductPropertiesLL = findViewById(R.id.activityProductPropertiesLL);
        activityProductPropertiesDetailsLL = findViewById(R.id.activityProductPropertiesDetailsLL);
        activityProductUsageLL = findViewById(R.id.activityProductUsageLL);
        activityProductUsageDetailsLL = findViewById(R.id.activityProductUsageDetailsLL);
        activityProductRelatedProductsLL = findViewById(R.id.activityProductRelatedProductsLL);
        activityProductMarketInfoLL = findViewById(R.id.activityProductMarketInfoLL);
        activityProductNotesLL = findViewById(R.id.activityProductNotesLL);
        activityProductNotesDetailsLL = findViewById(R.id.activityProductNotesDetailsLL);
        activityProductReferencesLL = findViewById(R.id.activityProductReferencesLL);
        activityProductReferencesDetailsLL = findViewById(R.id.activityProductReferencesDetailsLL);
        activityProductFeaturedProviderDetailsLL = findViewById(R.id.activityProductFeaturedProviderDetailsLL);
        activityProductDetailsDownloadQRLL = findViewById(R.id.activityProductDetailsDownloadQRLL);
        activityProductMarketInfoDetailsLL = findViewById(R.id.activityProductMarketInfoDetailsLL);
        activityProductPropertiesDosicLL = findViewById(R.id.activityProductPropertiesDosicLL);
        activityProductPropertiesActionsL = findViewById(R.id.activityProductPropertiesActionsL);
        activityProductPropertiesBeneficialLL = findViewById(R.id.activityProductPropertiesBeneficialLL);
        activityProductPropertiesAvoidLL = findViewById(R.id.activityProductPropertiesAvoidLL);
        activityProductDetailsTQLL = findViewById(R.id.activityProductDetailsTQLL);
        activityProductFloatingOpenLL = findViewById(R.id.activityProductFloatingOpenLL);
        activityProductUnitConverterLL = findViewById(R.id.activityProductUnitConverterLL);
        activityProductChangeLanguageLL = findViewById(R.id.activityProductChangeLanguageLL);
        activityProductGoTopLL = findViewById(R.id.activityProductGoTopLL);
        activityProductExpandCollapseLL = findViewById(R.id.activityProductExpandCollapseLL);

        activityProductDetailsBackIV = findViewById(R.id.activityProductDetailsBackIV);
        activityProductDetailsFPArrowIV = findViewById(R.id.activityProductDetailsFPArrowIV);
        activityProductBasicInfoArrowIV = findViewById(R.id.activityProductBasicInfoArrowIV);
        activityProductIngredientsArrowIV = findViewById(R.id.activityProductIngredientsArrowIV);
        activityProductPropertiesArrowIV = findViewById(R.id.activityProductPropertiesArrowIV);
        activityProductPropertiesDosicArrowIV = findViewById(R.id.activityProductPropertiesDosicArrowIV);
        activityProductPropertiesActionsArrowIV = findViewById(R.id.activityProductPropertiesActionsArrowIV);
        activityProductPropertiesBeneficialArrowIV = findViewById(R.id.activityProductPropertiesBeneficialArrowIV);
        activityProductPropertiesAvoidArrowIV = findViewById(R.id.activityProductPropertiesAvoidArrowIV);
        activityProductUsageArrowIV = findViewById(R.id.activityProductUsageArrowIV);
        activityProductRelatedProductsIV = findViewById(R.id.activityProductRelatedProductsIV);
        activityProductMarketInfoIV = findViewById(R.id.activityProductMarketInfoIV);
        activityProductNotesIV = findViewById(R.id.activityProductNotesIV);
        activityProductReferencesIV = findViewById(R.id.activityProductReferencesIV);
        activityProductFullInfoArrowIV = findViewById(R.id.activityProductFullInfoArrowIV);
        activityProductDetailsBookmarkIV = findViewById(R.id.activityProductDetailsBookmarkIV);
        activityProductDetailsVideoIV = findViewById(R.id.activityProductDetailsVideoIV);
        activityProductDetailsShareIV = findViewById(R.id.activityProductDetailsShareIV);
        activityProductPremiumIV = findViewById(R.id.activityProductPremiumIV);

        activityProductDetailsTitleTV = findViewById(R.id.activityProductDetailsTitleTV);
        activityProductSystemTV = findViewById(R.id.activityProductSystemTV);
        activityProductNameTV = findViewById(R.id.activityProductNameTV);
        activityProductOtherNameTV = findViewById(R.id.activityProductOtherNameTV);
        activityProductContextTV = findViewById(R.id.activityProductContextTV);
        activityProductPharmaceuticalFormTV = findViewById(R.id.activityProductPharmaceuticalFormTV);
        activityProductCategoryTV = findViewById(R.id.activityProductCategoryTV);
        activityProductToxicityAlertsTV = findViewById(R.id.activityProductToxicityAlertsTV);
        activityProductRiskGroupsTV = findViewById(R.id.activityProductRiskGroupsTV);
        activityProductSpecificPrecautionsTV = findViewById(R.id.activityProductSpecificPrecautionsTV);
        activityProductInteractionsTV = findViewById(R.id.activityProductInteractionsTV);
        activityProductAdverseReactionsTV = findViewById(R.id.activityProductAdverseReactionsTV);
        activityProductSpecialNotesTV = findViewById(R.id.activityProductSpecialNotesTV);
        activityProductDescriptionTV = findViewById(R.id.activityProductDescriptionTV);
        activityProductNotesTV = findViewById(R.id.activityProductNotesTV);
        activityProductPDBodyHumorTV = findViewById(R.id.activityProductPDBodyHumorTV);
        activityProductPDBodyHumorDescTV = findViewById(R.id.activityProductPDBodyHumorDescTV);
        activityProductOtherOpinionBodyHumorTV = findViewById(R.id.activityProductOtherOpinionBodyHumorTV);
        activityProductOtherOpinionBodyHumorDescTV = findViewById(R.id.activityProductOtherOpinionBodyHumorDescTV);
        activityProductOtherOpinionRefNoTV = findViewById(R.id.activityProductOtherOpinionRefNoTV);
        activityProductDetailsFeaturedTV = findViewById(R.id.activityProductDetailsFeaturedTV);
        activityProductIngredientsCountTV = findViewById(R.id.activityProductIngredientsCountTV);

        activityProductSystemTitleTV = findViewById(R.id.activityProductSystemTitleTV);
        activityProductNameTitleTV = findViewById(R.id.activityProductNameTitleTV);
        activityProductOtherNameTitleTV = findViewById(R.id.activityProductOtherNameTitleTV);
        activityProductContextTitleTV = findViewById(R.id.activityProductContextTitleTV);
        activityProductPharmaceuticalFormTitleTV = findViewById(R.id.activityProductPharmaceuticalFormTitleTV);
        activityProductCategoryTitleTV = findViewById(R.id.activityProductCategoryTitleTV);
        activityProductToxicityAlertsTitleTV = findViewById(R.id.activityProductToxicityAlertsTitleTV);
        activityProductRiskGroupsTitleTV = findViewById(R.id.activityProductRiskGroupsTitleTV);
        activityProductSpecificPrecautionsTitleTV = findViewById(R.id.activityProductSpecificPrecautionsTitleTV);
        activityProductInteractionsTitleTV = findViewById(R.id.activityProductInteractionsTitleTV);
        activityProductAdverseReactionsTitleTV = findViewById(R.id.activityProductAdverseReactionsTitleTV);
        activityProductSpecialNotesTitleTV = findViewById(R.id.activityProductSpecialNotesTitleTV);
        activityProductDescriptionTitleTV = findViewById(R.id.activityProductDescriptionTitleTV);
        activityProductDetailsUnitTV = findViewById(R.id.activityProductDetailsUnitTV);

        activityProductDetailsQuantityET = findViewById(R.id.activityProductDetailsQuantityET);

        activityProductIngredientsRV = findViewById(R.id.activityProductIngredientsRV);
        activityProductReferencesRV = findViewById(R.id.activityProductReferencesRV);
        activityProductUsageRV = findViewById(R.id.activityProductUsageRV);
        activityProductAvoidInRV = findViewById(R.id.activityProductAvoidInRV);
        activityProductFeaturedProviderRV = findViewById(R.id.activityProductFeaturedProviderRV);
        activityProductDetailsFeaturedRV = findViewById(R.id.activityProductDetailsFeaturedRV);
        activityProductPropertiesBeneficialRV = findViewById(R.id.activityProductPropertiesBeneficialRV);
        activityProductPropertiesActionsRV = findViewById(R.id.activityProductPropertiesActionsRV);
        activityProductMarketInfoRV = findViewById(R.id.activityProductMarketInfoRV);
        activityProductRelatedProductsRV = findViewById(R.id.activityProductRelatedProductsRV);

        activityProductImageCV = findViewById(R.id.activityProductImageCV);
        activityProductFloatingButtonCV = findViewById(R.id.activityProductFloatingButtonCV);
        activityProductFloatingCloseCV = findViewById(R.id.activityProductFloatingCloseCV);
        activityProductImageSDV = findViewById(R.id.activityProductImageSDV);

        activityProductDetailsNSV = findViewById(R.id.activityProductDetailsNSV);

        // requireNonNull makes the activity fail at once with a NullPointerException if it was
        // started with no extras at all.
        productId = Objects.requireNonNull(getIntent().getExtras()).getString("id");

        // Back closes only this screen, so a chain of related products opened from each other
        // unwinds one step at a time.
        activityProductDetailsBackIV.setOnClickListener(v -> finish());

        // The floating button and its open menu swap visibility, so exactly one of them shows at a
        // time; the close button swaps them back.
        activityProductFloatingButtonCV.setOnClickListener(view -> {
            activityProductFloatingButtonCV.setVisibility(View.GONE);
            activityProductFloatingOpenLL.setVisibility(View.VISIBLE);
        });

        activityProductFloatingCloseCV.setOnClickListener(view -> {
            activityProductFloatingOpenLL.setVisibility(View.GONE);
            activityProductFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        activityProductUnitConverterLL.setOnClickListener(view -> {
            // Each menu entry first simulates a tap on close so the menu is folded before the
            // action runs, and it stays folded when the user returns from the opened screen.
            activityProductFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), UnitConverterActivity.class));
        });

        activityProductChangeLanguageLL.setOnClickListener(view -> {
            activityProductFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        });

        // Scrolls the nested scroll view back to its top-left corner with animation.
        activityProductGoTopLL.setOnClickListener(view -> {
            activityProductFloatingCloseCV.performClick();
            activityProductDetailsNSV.smoothScrollTo(0, 0);
        });

        // Collapses or expands the whole detail block. The arrow sits at 90 degrees when collapsed
        // and at -90 when expanded, the same convention every section toggle below uses.
        activityProductFullInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductFullInfoDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductFullInfoDetailsLL.setVisibility(View.GONE);
                    activityProductFullInfoArrowIV.setRotation(90);

                    // Collapsing the outer block also hides each inner section's body, so
                    // reopening it shows those sections folded. The featured-provider, market-info
                    // and related-products bodies are not in this list and keep their current
                    // state.
                    activityProductBasicInfoDetailsLL.setVisibility(View.GONE);
                    activityProductIngredientsDetailsLL.setVisibility(View.GONE);
                    activityProductPropertiesDetailsLL.setVisibility(View.GONE);
                    activityProductUsageDetailsLL.setVisibility(View.GONE);
                    activityProductReferencesDetailsLL.setVisibility(View.GONE);
                    activityProductNotesDetailsLL.setVisibility(View.GONE);
                } else {
                    activityProductFullInfoDetailsLL.setVisibility(View.VISIBLE);
                    activityProductFullInfoArrowIV.setRotation(-90);
                }
            }
        });

        // Each section toggle reads the current visibility of its body and flips it, so the open
        // or closed state lives only in the view, not in a field.
        activityProductBasicInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductBasicInfoDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductBasicInfoDetailsLL.setVisibility(View.GONE);
                    activityProductBasicInfoArrowIV.setRotation(90);
                } else {
                    activityProductBasicInfoDetailsLL.setVisibility(View.VISIBLE);
                    activityProductBasicInfoArrowIV.setRotation(-90);
                }
            }
        });

        activityProductPropertiesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductPropertiesDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductPropertiesDetailsLL.setVisibility(View.GONE);
                    activityProductPropertiesArrowIV.setRotation(90);
                } else {
                    activityProductPropertiesDetailsLL.setVisibility(View.VISIBLE);
                    activityProductPropertiesArrowIV.setRotation(-90);
                }
            }
        });

        activityProductUsageLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductUsageDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductUsageDetailsLL.setVisibility(View.GONE);
                    activityProductUsageArrowIV.setRotation(90);
                } else {
                    activityProductUsageDetailsLL.setVisibility(View.VISIBLE);
                    activityProductUsageArrowIV.setRotation(-90);
                }
            }
        });

        activityProductDetailsFeaturedProviderLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductFeaturedProviderDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductFeaturedProviderDetailsLL.setVisibility(View.GONE);
                    activityProductDetailsFPArrowIV.setRotation(90);
                } else {
                    activityProductFeaturedProviderDetailsLL.setVisibility(View.VISIBLE);
                    activityProductDetailsFPArrowIV.setRotation(-90);
                }
            }
        });

        activityProductIngredientsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductIngredientsDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductIngredientsDetailsLL.setVisibility(View.GONE);
                    activityProductIngredientsArrowIV.setRotation(90);
                } else {
                    activityProductIngredientsDetailsLL.setVisibility(View.VISIBLE);
                    activityProductIngredientsArrowIV.setRotation(-90);
                }
            }
        });

        activityProductNotesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductNotesDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductNotesDetailsLL.setVisibility(View.GONE);
                    activityProductNotesIV.setRotation(90);
                } else {
                    activityProductNotesDetailsLL.setVisibility(View.VISIBLE);
                    activityProductNotesIV.setRotation(-90);
                }
            }
        });

        // Unlike the other sections, references open only for users that UserDataSource reports as
        // premium. Anyone else gets the subscription dialog, and the section stays as it was.
        activityProductReferencesLL.setOnClickListener(view -> {

            if (userDataSource.isPremiumUser()) {

                if (activityProductReferencesDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductReferencesDetailsLL.setVisibility(View.GONE);
                    activityProductReferencesIV.setRotation(90);
                } else {
                    activityProductReferencesDetailsLL.setVisibility(View.VISIBLE);
                    activityProductReferencesIV.setRotation(-90);
                }

            } else {
                showSubscriptionDialog();
            }
        });

        // For actions, beneficial-in, avoid-in and related products, the toggle shows or hides the
        // RecyclerView itself rather than a wrapping container.
        activityProductPropertiesActionsL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductPropertiesActionsRV.getVisibility() == View.VISIBLE) {
                    activityProductPropertiesActionsRV.setVisibility(View.GONE);
                    activityProductPropertiesActionsArrowIV.setRotation(90);
                } else {
                    activityProductPropertiesActionsRV.setVisibility(View.VISIBLE);
                    activityProductPropertiesActionsArrowIV.setRotation(-90);
                }
            }
        });

        activityProductPropertiesBeneficialLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductPropertiesBeneficialRV.getVisibility() == View.VISIBLE) {
                    activityProductPropertiesBeneficialRV.setVisibility(View.GONE);
                    activityProductPropertiesBeneficialArrowIV.setRotation(90);
                } else {
                    activityProductPropertiesBeneficialRV.setVisibility(View.VISIBLE);
                    activityProductPropertiesBeneficialArrowIV.setRotation(-90);
                }
            }
        });

        activityProductPropertiesAvoidLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductAvoidInRV.getVisibility() == View.VISIBLE) {
                    activityProductAvoidInRV.setVisibility(View.GONE);
                    activityProductPropertiesAvoidArrowIV.setRotation(90);
                } else {
                    activityProductAvoidInRV.setVisibility(View.VISIBLE);
                    activityProductPropertiesAvoidArrowIV.setRotation(-90);
                }
            }
        });

        activityProductMarketInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductMarketInfoDetailsLL.getVisibility() == View.VISIBLE) {
                    activityProductMarketInfoDetailsLL.setVisibility(View.GONE);
                    activityProductMarketInfoIV.setRotation(90);
                } else {
                    activityProductMarketInfoDetailsLL.setVisibility(View.VISIBLE);
                    activityProductMarketInfoIV.setRotation(-90);
                }
            }
        });

        activityProductRelatedProductsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityProductRelatedProductsRV.getVisibility() == View.VISIBLE) {
                    activityProductRelatedProductsRV.setVisibility(View.GONE);
                    activityProductRelatedProductsIV.setRotation(90);
                } else {
                    activityProductRelatedProductsRV.setVisibility(View.VISIBLE);
                    activityProductRelatedProductsIV.setRotation(-90);
                }
            }
        });

        // Opens the product's video_link in the in-app web view. The icon is visible only when
        // setProductDetails found a non-empty link.
        activityProductDetailsVideoIV.setOnClickListener(view -> {
            try {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url", detailsObject.getString("video_link")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Passes the header title text, the fixed type "Product" and the product id to the
        // full-screen image screen; the title is whatever setProductDetails last wrote there.
        activityProductImageCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    startActivity(new Intent(getApplicationContext(), FullScreenImageActivity.class)
                            .putExtra("name", activityProductDetailsTitleTV.getText().toString())
                            .putExtra("type", "Product")
                            .putExtra("id", detailsObject.getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Builds a share payload from detailsObject and hands it to ShareHelper.productShare.
        activityProductDetailsShareIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This handler and the QR handler both do their work only inside the API 23 check,
                // the level where runtime permissions begin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // A permission request goes out only when both storage permissions are
                    // missing; if either one is already granted, the share proceeds.
                    if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    } else {

                        ShareHelper shareHelper = new ShareHelper(getApplicationContext());

                        try {

                            // Each field defaults to an empty string and is filled only when its
                            // source is present. The image is the first entry of images. Context
                            // and provider get a "Context : " or "Provider : " prefix, and the
                            // provider comes from the first element of providers, so a first
                            // provider named P yields "Provider : P".
                            String image = "", name = "", context = "", provider = "";
                            boolean isProprietary = false;
                            if (detailsObject.getJSONArray("images").length() > 0) {
                                image = detailsObject.getJSONArray("images").getString(0);
                            }

                            if (!detailsObject.isNull("product_name") && !detailsObject.getString("product_name").isEmpty()) {
                                name = detailsObject.getString("product_name");
                            }

                            if (!detailsObject.isNull("context") && !detailsObject.getString("context").isEmpty()) {
                                context = "Context : " + detailsObject.getString("context");
                            }

                            if (detailsObject.getJSONArray("providers").length() > 0) {
                                provider = "Provider : " + detailsObject.getJSONArray("providers").getJSONObject(0).getString("provider");
                            }

                            // isProprietary is true only on an exact, case-sensitive match of
                            // product_category with "Proprietary".
                            if (detailsObject.getString("product_category").equals("Proprietary")) {
                                isProprietary = true;
                            }

                            shareHelper.productShare(image, name, provider, context, detailsObject.getString("id"), isProprietary);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Uses the same permission gate as sharing; once it passes, generateQrCode builds and
        // saves the image.
        activityProductDetailsDownloadQRLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    } else {

                        generateQrCode();
                    }
                }

            }
        });

        // Bookmarking is premium-only. For premium users the cached is_bookmarked flag picks the
        // dialog: true opens the remove prompt and false the add prompt. Before details load, the
        // flag is absent and the JSONException path is taken, so no dialog opens.
        activityProductDetailsBookmarkIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (userDataSource.isPremiumUser()) {

                        if (detailsObject.getBoolean("is_bookmarked")) {
                            showRemoveDialog();
                        } else {
                            showAddBookmarkDialog();
                        }

                    } else {
                        showSubscriptionDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Every adapter starts with an empty array and is filled later through notifyList, so each
        // RecyclerView is attached before any data arrives.
        actionsListAdapter = new ActionsListAdapter(this, new JSONArray());
        activityProductPropertiesActionsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductPropertiesActionsRV.setAdapter(actionsListAdapter);

        beneficialInListAdapter = new BeneficialInListAdapter(this, new JSONArray());
        activityProductPropertiesBeneficialRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductPropertiesBeneficialRV.setAdapter(beneficialInListAdapter);

        marketSampleListAdapter = new MarketSampleListAdapter(this, new JSONArray());
        activityProductUsageRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductUsageRV.setAdapter(marketSampleListAdapter);

        avoidInListAdapter = new AvoidInListAdapter(this, new JSONArray());
        activityProductAvoidInRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductAvoidInRV.setAdapter(avoidInListAdapter);

        // Ingredient taps route through onIngredientListClick, which reads item_type and item_id
        // rather than the type and id keys used for featured items.
        detailsIngredientListAdapter = new DetailsIngredientListAdapter(this, ingredientsArray);
        activityProductIngredientsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductIngredientsRV.setAdapter(detailsIngredientListAdapter);
        detailsIngredientListAdapter.setOnSelectListener(new DetailsIngredientListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {
                onIngredientListClick(object);
            }
        });

        referenceListAdapter = new ReferenceListAdapter(this, new JSONArray());
        activityProductReferencesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductReferencesRV.setAdapter(referenceListAdapter);
        // Reference, featured-provider and marketed-provider rows all report a URL, and each
        // handler opens it in ShopWebViewActivity.
        referenceListAdapter.setOnSelectListener(new ReferenceListAdapter.OnSelectListener() {
            @Override
            public void onClick(String url) {

                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url", url));
            }
        });

        featuredProviderListAdapter = new FeaturedProviderListAdapter(this, new JSONArray());
        activityProductFeaturedProviderRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductFeaturedProviderRV.setAdapter(featuredProviderListAdapter);
        featuredProviderListAdapter.setOnSelectListener(new FeaturedProviderListAdapter.OnSelectListener() {
            @Override
            public void onClick(String url) {

                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url", url));
            }
        });

        // The end-page featured list scrolls sideways, unlike the vertical lists around it. Its
        // taps go to onItemClick, which picks the target screen from the item's type.
        endPageFeaturedListAdapter = new EndPageFeaturedListAdapter(this, new JSONArray());
        activityProductDetailsFeaturedRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        activityProductDetailsFeaturedRV.setAdapter(endPageFeaturedListAdapter);
        endPageFeaturedListAdapter.setOnSelectListener(new EndPageFeaturedListAdapter.OnSelectListener() {
            @Override
            public void onClick(JSONObject object) {

                onItemClick(object);
            }
        });

        marketedProviderListAdapter = new MarketedProviderListAdapter(this, new JSONArray());
        activityProductMarketInfoRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductMarketInfoRV.setAdapter(marketedProviderListAdapter);
        marketedProviderListAdapter.setOnSelectListener(new MarketedProviderListAdapter.OnSelectListener() {
            @Override
            public void onClick(String url) {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class).putExtra("url", url));
            }
        });

        relatedProductsListAdapter = new RelatedProductsListAdapter(this, new JSONArray());
        activityProductRelatedProductsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityProductRelatedProductsRV.setAdapter(relatedProductsListAdapter);
        // A related product opens a new instance of this same activity on top of the current one,
        // carrying its own id.
        relatedProductsListAdapter.setOnSelectListener(new RelatedProductsListAdapter.OnSelectListener() {
            @Override
            public void onItemClick(JSONObject object) {

                try {
                    startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                            .putExtra("id", object.getString("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Rescales the ingredient quantities whenever the user edits the total amount in the
        // quantity field.
        activityProductDetailsQuantityET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                try {

                    // Only non-blank text is parsed; trim makes a field holding only spaces count
                    // as empty.
                    if (charSequence.toString().trim().length() > 0) {

                        // debounce: rescale ingredient quantities 500 ms after the last edit
                        if (handler != null && runnable != null) {
                            handler.removeCallbacks(runnable);
                        }

                        // A new Handler on the current thread's looper replaces the old one each
                        // time. The previous pending Runnable was removed just above, so only the
                        // last edit within 500 ms is applied. For example, typing "2", "25" and
                        // "250" in quick succession runs a single rescale for 250.
                        handler = new Handler(Looper.myLooper());
                        runnable = () -> {

                            // Text that does not parse as a number, or a product with no quantity
                            // in ingredient_detail, throws here and is caught, so the factor
                            // applied last stays in effect.
                            try {
                                // The factor is the typed amount (a decimal comma is read as a
                                // point) divided by the product's base quantity, so every
                                // ingredient scales by the same ratio. For
                                // example, a base of 10.0 and an entry of 25 give 2.5, and each
                                // ingredient amount is multiplied by that.
                                double res = Double.parseDouble(charSequence.toString().replace(',', '.')) /
                                        detailsObject.getJSONObject("ingredient_detail").getDouble("quantity");

                                detailsIngredientListAdapter.notifyQuantityChange(res);
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        };

                        handler.postDelayed(runnable, 500);
                    } else {
                        // Clearing the field resets the factor to 1 at once, without the delay, so
                        // the ingredients show their base amounts.
                        detailsIngredientListAdapter.notifyQuantityChange(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Reloads the details on every resume, so coming back from another screen, such as the
     * subscription screen or a nested product, refreshes the sections and the bookmark state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        productDetailsApi(productId);
    }

    /**
     * Cancels any rescale still pending from the quantity field so it does not run while the
     * activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Requests one product through apiHandler.get, with the id put in place of REPLACE_ID in
     * PRODUCT_DETAILS_API. The progress dialog shown first is dismissed on both success and
     * failure.
     */
    private void productDetailsApi(String id) {

        progressDialog.show();
        String url = PRODUCT_DETAILS_API.replace(REPLACE_ID, id);

        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {

                progressDialog.dismiss();

                // A null or empty body leaves the previous detailsObject and the views untouched.
                if (response != null && !response.equals("")) {
                    try {

                        // The body passes through decodeUTFString before parsing. If parsing
                        // fails, the old state also stays in place.
                        detailsObject = new JSONObject(decodeUTFString(response));

                        setProductDetails();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The featured list is requested after each successful response, even an empty one
                // or one that failed to parse, so it loads only after the details reply has
                // arrived.
                featuredListApi(id);
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null) {
                    // A 401 or 403 triggers a token refresh, then the same request is sent again.
                    // The retry runs only when tokensUpdated is true, and any other status only
                    // shows the toast.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean tokensUpdated) {
                                if (tokensUpdated) productDetailsApi(id);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Encodes a link to this product as a QR bitmap of dimension 300 and saves it through
     * saveQrCodeImage, named after the product's first common name.
     */
    private void generateQrCode() {
        try {
            Uri.Builder builder = new Uri.Builder();
            // The link is a URI built from SCHEME and AUTHORITY with the query parameters type=2
            // and the product id. Its string form becomes the QR text.
            builder.scheme(SCHEME).authority(AUTHORITY)
                    .appendQueryParameter("type", "2")
                    .appendQueryParameter("id", detailsObject.getString("id"));

            String qrCode = builder.build().toString();

            // A null bundle with the TEXT type makes the encoder treat the URI string as plain
            // text.
            qrgEncoder = new QRGEncoder(
                    qrCode, null,
                    QRGContents.Type.TEXT,
                    300);

            bitmap = qrgEncoder.encodeAsBitmap();
            String commonName = "";

            // A missing common name is caught here, so the image is still saved, with an empty
            // name.
            try {
                commonName = detailsObject.getJSONArray("common_names").getJSONObject(0)
                        .getString("names_with_transliteration");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            saveQrCodeImage(getApplicationContext(), bitmap, commonName);
        } catch (WriterException | JSONException e) {
            Log.e("Tag", e.toString());
        }
    }

    /**
     * Copies detailsObject into the header, the collapsible sections and the lists. Each text
     * field shows its title and value only when the key is non-null and non-empty; otherwise both
     * are hidden. Array keys are read with getJSONArray, so a single missing key throws, the whole
     * try exits, and every later section keeps the state it had before this call.
     */
    private void setProductDetails() {

        try {

            // The header title is the first common name. When that name also has a native script,
            // the script is added in parentheses, so names_with_transliteration "Abc" with
            // native_script "Xyz" shows "Abc (Xyz)". If the array is empty, the title keeps its
            // previous text.
            if (detailsObject.getJSONArray("common_names").length() > 0) {
                JSONObject object = detailsObject.getJSONArray("common_names").getJSONObject(0);

                if (!object.isNull("native_script") && !object.getString("native_script").isEmpty()) {
                    activityProductDetailsTitleTV.setText(object.getString("names_with_transliteration") + " (" + object.getString("native_script") + ")");
                } else {
                    activityProductDetailsTitleTV.setText(object.getString("names_with_transliteration"));
                }
            }

            // The count label is set even when the list is empty, though the section is hidden in
            // that case.
            activityProductIngredientsCountTV.setText(String.valueOf(detailsObject.getJSONArray("ingredients").length()));

            if (detailsObject.getJSONArray("ingredients").length() > 0) {
                activityProductIngredientsLL.setVisibility(View.VISIBLE);
                detailsIngredientListAdapter.notifyList(detailsObject.getJSONArray("ingredients"));
            } else {
                activityProductIngredientsLL.setVisibility(View.GONE);
            }

            // The amount row appears only when ingredient_detail and its quantity are both
            // present; the unit label comes from the same object.
            if (!detailsObject.isNull("ingredient_detail")) {

                if (!detailsObject.getJSONObject("ingredient_detail").isNull("quantity")) {

                    activityProductDetailsTQLL.setVisibility(View.VISIBLE);
                    // Writing the base quantity fires the text watcher, so each load ends with a
                    // factor of 1. For example, a quantity of 10 is written as "10.0", or as
                    // "10,0" in a locale with a decimal comma, which the watcher turns back into a
                    // point. 10.0 divided by 10.0 gives 1.0 after the 500 ms delay.
                    activityProductDetailsQuantityET.setText(String.format("%.1f",
                            detailsObject.getJSONObject("ingredient_detail").getDouble("quantity")));
                    activityProductDetailsUnitTV.setText(detailsObject.getJSONObject("ingredient_detail").getString("unit"));
                } else {
                    activityProductDetailsTQLL.setVisibility(View.GONE);
                }

            } else {
                activityProductDetailsTQLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("images").length() > 0) {
                activityProductImageCV.setVisibility(View.VISIBLE);

                // Backslashes are removed from the first image URL before it goes to the Fresco
                // view.
                activityProductImageSDV.setImageURI(Uri.parse(detailsObject.getJSONArray("images").getString(0).replace("\\", "")));
            } else {
                activityProductImageCV.setVisibility(View.GONE);
            }

            // Featured providers open already expanded, with the arrow set to -90. The other
            // sections keep whatever open state they already had.
            if (detailsObject.getJSONArray("featured_providers").length() > 0) {
                activityProductDetailsFeaturedProviderLL.setVisibility(View.VISIBLE);
                activityProductFeaturedProviderDetailsLL.setVisibility(View.VISIBLE);
                activityProductDetailsFPArrowIV.setRotation(-90);
                featuredProviderListAdapter.notifyList(detailsObject.getJSONArray("featured_providers"));
            } else {
                activityProductFeaturedProviderDetailsLL.setVisibility(View.GONE);
                activityProductDetailsFeaturedProviderLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("providers").length() > 0) {
                activityProductMarketInfoLL.setVisibility(View.VISIBLE);
                marketedProviderListAdapter.notifyList(detailsObject.getJSONArray("providers"));
            } else {
                activityProductMarketInfoLL.setVisibility(View.GONE);
            }

            // The video icon is shown only for a non-null, non-empty link, which is the value the
            // video handler then opens.
            if (!detailsObject.isNull("video_link") && !detailsObject.getString("video_link").isEmpty()) {
                activityProductDetailsVideoIV.setVisibility(View.VISIBLE);
            } else {
                activityProductDetailsVideoIV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("system") && !detailsObject.getString("system").isEmpty()) {
                activityProductSystemTitleTV.setVisibility(View.VISIBLE);
                activityProductSystemTV.setVisibility(View.VISIBLE);
                activityProductSystemTV.setText(detailsObject.getString("system"));
            } else {
                activityProductSystemTitleTV.setVisibility(View.GONE);
                activityProductSystemTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("product_name") && !detailsObject.getString("product_name").isEmpty()) {
                activityProductNameTitleTV.setVisibility(View.VISIBLE);
                activityProductNameTV.setVisibility(View.VISIBLE);
                activityProductNameTV.setText(detailsObject.getString("product_name"));
            } else {
                activityProductNameTitleTV.setVisibility(View.GONE);
                activityProductNameTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("other_names") && !detailsObject.getString("other_names").isEmpty()) {
                activityProductOtherNameTitleTV.setVisibility(View.VISIBLE);
                activityProductOtherNameTV.setVisibility(View.VISIBLE);
                activityProductOtherNameTV.setText(detailsObject.getString("other_names"));
            } else {
                activityProductOtherNameTitleTV.setVisibility(View.GONE);
                activityProductOtherNameTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("context") && !detailsObject.getString("context").isEmpty()) {
                activityProductContextTitleTV.setVisibility(View.VISIBLE);
                activityProductContextTV.setVisibility(View.VISIBLE);
                activityProductContextTV.setText(detailsObject.getString("context"));
            } else {
                activityProductContextTitleTV.setVisibility(View.GONE);
                activityProductContextTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("pharmaceutical_form") && !detailsObject.getString("pharmaceutical_form").isEmpty()) {
                activityProductPharmaceuticalFormTitleTV.setVisibility(View.VISIBLE);
                activityProductPharmaceuticalFormTV.setVisibility(View.VISIBLE);
                activityProductPharmaceuticalFormTV.setText(detailsObject.getString("pharmaceutical_form"));
            } else {
                activityProductPharmaceuticalFormTitleTV.setVisibility(View.GONE);
                activityProductPharmaceuticalFormTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("product_category") && !detailsObject.getString("product_category").isEmpty()) {
                activityProductCategoryTitleTV.setVisibility(View.VISIBLE);
                activityProductCategoryTV.setVisibility(View.VISIBLE);
                activityProductCategoryTV.setText(detailsObject.getString("product_category"));
            } else {
                activityProductCategoryTitleTV.setVisibility(View.GONE);
                activityProductCategoryTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("toxicity_alerts") && !detailsObject.getString("toxicity_alerts").isEmpty()) {
                activityProductToxicityAlertsTitleTV.setVisibility(View.VISIBLE);
                activityProductToxicityAlertsTV.setVisibility(View.VISIBLE);
                activityProductToxicityAlertsTV.setText(detailsObject.getString("toxicity_alerts"));
            } else {
                activityProductToxicityAlertsTitleTV.setVisibility(View.GONE);
                activityProductToxicityAlertsTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("risk_groups") && !detailsObject.getString("risk_groups").isEmpty()) {
                activityProductRiskGroupsTitleTV.setVisibility(View.VISIBLE);
                activityProductRiskGroupsTV.setVisibility(View.VISIBLE);
                activityProductRiskGroupsTV.setText(detailsObject.getString("risk_groups"));
            } else {
                activityProductRiskGroupsTitleTV.setVisibility(View.GONE);
                activityProductRiskGroupsTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("specific_precautions") && !detailsObject.getString("specific_precautions").isEmpty()) {
                activityProductSpecificPrecautionsTitleTV.setVisibility(View.VISIBLE);
                activityProductSpecificPrecautionsTV.setVisibility(View.VISIBLE);
                activityProductSpecificPrecautionsTV.setText(detailsObject.getString("specific_precautions"));
            } else {
                activityProductSpecificPrecautionsTitleTV.setVisibility(View.GONE);
                activityProductSpecificPrecautionsTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("interactions") && !detailsObject.getString("interactions").isEmpty()) {
                activityProductInteractionsTitleTV.setVisibility(View.VISIBLE);
                activityProductInteractionsTV.setVisibility(View.VISIBLE);
                activityProductInteractionsTV.setText(detailsObject.getString("interactions"));
            } else {
                activityProductInteractionsTitleTV.setVisibility(View.GONE);
                activityProductInteractionsTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("adverse_reactions") && !detailsObject.getString("adverse_reactions").isEmpty()) {
                activityProductAdverseReactionsTitleTV.setVisibility(View.VISIBLE);
                activityProductAdverseReactionsTV.setVisibility(View.VISIBLE);
                activityProductAdverseReactionsTV.setText(detailsObject.getString("adverse_reactions"));
            } else {
                activityProductAdverseReactionsTitleTV.setVisibility(View.GONE);
                activityProductAdverseReactionsTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("special_notes") && !detailsObject.getString("special_notes").isEmpty()) {
                activityProductSpecialNotesTitleTV.setVisibility(View.VISIBLE);
                activityProductSpecialNotesTV.setVisibility(View.VISIBLE);
                activityProductSpecialNotesTV.setText(detailsObject.getString("special_notes"));
            } else {
                activityProductSpecialNotesTitleTV.setVisibility(View.GONE);
                activityProductSpecialNotesTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("description") && !detailsObject.getString("description").isEmpty()) {
                activityProductDescriptionTitleTV.setVisibility(View.VISIBLE);
                activityProductDescriptionTV.setVisibility(View.VISIBLE);
                activityProductDescriptionTV.setText(detailsObject.getString("description"));
            } else {
                activityProductDescriptionTitleTV.setVisibility(View.GONE);
                activityProductDescriptionTV.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("usage").length() > 0) {
                activityProductUsageLL.setVisibility(View.VISIBLE);
                marketSampleListAdapter.notifyList(detailsObject.getJSONArray("usage"));
            } else {
                activityProductUsageLL.setVisibility(View.GONE);
            }

            // With no references, the whole section header is hidden, so a non-premium user gets
            // no subscription prompt from it either.
            if (detailsObject.getJSONArray("references").length() > 0) {
                activityProductReferencesLL.setVisibility(View.VISIBLE);
                referenceListAdapter.notifyList(detailsObject.getJSONArray("references"));
            } else {
                activityProductReferencesLL.setVisibility(View.GONE);
            }

            // Notes are shown whenever the key is non-null, and the text comes from the nested
            // notes object. A missing note key throws and skips the remaining steps of this
            // method.
            if (!detailsObject.isNull("notes")) {
                activityProductNotesLL.setVisibility(View.VISIBLE);
                activityProductNotesTV.setText(detailsObject.getJSONObject("notes").getString("note"));
            } else {
                activityProductNotesLL.setVisibility(View.GONE);
            }

            // setting properties
            setProperties();

            // Related products follow the same rule as the other lists: the header appears only
            // when the array has at least one entry.
            if (detailsObject.getJSONArray("related_products").length() > 0) {
                activityProductRelatedProductsLL.setVisibility(View.VISIBLE);
                relatedProductsListAdapter.notifyList(detailsObject.getJSONArray("related_products"));
            } else {
                activityProductRelatedProductsLL.setVisibility(View.GONE);
            }

            // The bookmark icon is tinted green when bookmarked and dark grey otherwise; the add
            // and delete callbacks apply the same two tints.
            if (detailsObject.getBoolean("is_bookmarked")) {
                activityProductDetailsBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                activityProductDetailsBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the actions, beneficial-in and avoid-in lists, hiding the header row of any list whose
     * array is empty. A missing key here is caught inside this method, so the related-products and
     * bookmark steps that follow in setProductDetails still run.
     */
    private void setProperties() {

        try {

            if (detailsObject.getJSONArray("actions").length() > 0) {

                activityProductPropertiesActionsL.setVisibility(View.VISIBLE);
                actionsListAdapter.notifyList(detailsObject.getJSONArray("actions"));
            } else {
                activityProductPropertiesActionsL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("beneficial_in").length() > 0) {

                activityProductPropertiesBeneficialLL.setVisibility(View.VISIBLE);
                beneficialInListAdapter.notifyList(detailsObject.getJSONArray("beneficial_in"));
            } else {
                activityProductPropertiesBeneficialLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("avoid_in").length() > 0) {

                activityProductPropertiesAvoidLL.setVisibility(View.VISIBLE);
                avoidInListAdapter.notifyList(detailsObject.getJSONArray("avoid_in"));
            } else {
                activityProductPropertiesAvoidLL.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a confirmation that names the product. OK sends a bookmark request with type "Product"
     * and the product id, and the dialog stays open until the server confirms.
     */
    private void showAddBookmarkDialog() {
        addDialog = new Dialog(ProductDetailsActivity.this);
        addDialog.setContentView(R.layout.dialog_add_bookmarks);
        Objects.requireNonNull(addDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addDialog.setCancelable(true);
        addDialog.show();

        TextView bookmarkTV = addDialog.findViewById(R.id.dialogAddBookmarkTV);
        TextView okTV = addDialog.findViewById(R.id.dialogAddBookmarkOkTV);
        TextView cancelTV = addDialog.findViewById(R.id.dialogAddBookmarkCancelTV);

        // The current header title is placed inside bold tags and rendered as HTML.
        bookmarkTV.setText(Html.fromHtml("Add <b>" + activityProductDetailsTitleTV.getText().toString() + "</b>  to Bookmarks?"));

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });

        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The body carries only type and id; the server's reply supplies the bookmark_id
                // that a later removal needs.
                JSONObject object = new JSONObject();

                try {

                    object.put("type", "Product");
                    object.put("id", detailsObject.getString("id"));

                    addToBookmarkApi(object);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removal confirmation. OK deletes by the bookmark_id cached in detailsObject, which comes
     * either from the details response or from a successful add in this session.
     */
    private void showRemoveDialog() {
        removeDialog = new Dialog(ProductDetailsActivity.this);
        removeDialog.setContentView(R.layout.dialog_remove_bookmarks);
        Objects.requireNonNull(removeDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeDialog.setCancelable(true);
        removeDialog.show();

        TextView bookmarkTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkTV);
        TextView okTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkOkTV);
        TextView cancelTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkCancelTV);

        bookmarkTV.setText(Html.fromHtml("Remove <b>" + activityProductDetailsTitleTV.getText().toString() + "</b>  from Bookmarks?"));

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialog.dismiss();
            }
        });

        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // If bookmark_id is absent, the JSONException is caught, no request is sent,
                    // and the dialog stays open.
                    deleteBookmarkApi(detailsObject.getString("bookmark_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * POSTs the bookmark body to BOOKMARK_API. Only a reply whose status is true changes anything:
     * it closes the add dialog, records is_bookmarked as true and stores the new bookmark_id,
     * shows a toast and tints the icon green. A false status leaves the dialog open and the state
     * unchanged. On 401 or 403 the same body is sent again after a successful token refresh.
     */
    private void addToBookmarkApi(JSONObject bodyObject) {

        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.post(BOOKMARK_API, bodyObject, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {

                    try {
                        JSONObject object = new JSONObject(decodeUTFString(response));

                        if (object.getBoolean("status")) {
                            addDialog.dismiss();

                            // Patching detailsObject lets the next bookmark tap choose the remove
                            // dialog and find the id without waiting for a reload.
                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", true);

                            detailsObject.remove("bookmark_id");
                            detailsObject.put("bookmark_id", object.getString("bookmark_id"));

                            Toast.makeText(getApplicationContext(), "Bookmark Added", Toast.LENGTH_SHORT).show();

                            activityProductDetailsBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), android.graphics.PorterDuff.Mode.SRC_IN);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {

                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean tokensUpdated) {
                                if (tokensUpdated) addToBookmarkApi(bodyObject);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends a DELETE for one bookmark. A true status records is_bookmarked as false, closes the
     * remove dialog, shows a toast and tints the icon grey, and bookmark_id stays in
     * detailsObject. Token refresh and retry follow the same 401 and 403 rule as the other
     * requests.
     */
    private void deleteBookmarkApi(String id) {

        // The id is added as a path segment with a trailing slash, so id 42 gives BOOKMARK_API
        // followed by "42/".
        String url = BOOKMARK_API + id + "/";
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.delete(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {

                    try {
                        JSONObject object = new JSONObject(decodeUTFString(response));

                        if (object.getBoolean("status")) {

                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", false);

                            removeDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Bookmark Removed", Toast.LENGTH_SHORT).show();

                            activityProductDetailsBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), android.graphics.PorterDuff.Mode.SRC_IN);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {

                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean tokensUpdated) {
                                if (tokensUpdated) deleteBookmarkApi(id);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Loads the end-page featured list for this product id. The label and the horizontal list are
     * shown only when status is true and data is non-empty. An empty data array hides them, and a
     * false status leaves them as they were.
     */
    private void featuredListApi(String id) {

        String url = END_PAGE_FEATURED_LIS_API.replace(REPLACE_ID, id);
        ApiHandler apiHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        apiHandler.get(url, true);
        apiHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {

                if (response != null && !response.equals("")) {
                    try {

                        JSONObject object = new JSONObject(decodeUTFString(response));

                        if (object.getBoolean("status")) {

                            if (object.getJSONArray("data").length() > 0) {
                                activityProductDetailsFeaturedTV.setVisibility(View.VISIBLE);
                                activityProductDetailsFeaturedRV.setVisibility(View.VISIBLE);
                                endPageFeaturedListAdapter.notifyList(object.getJSONArray("data"));
                            } else {
                                activityProductDetailsFeaturedTV.setVisibility(View.GONE);
                                activityProductDetailsFeaturedRV.setVisibility(View.GONE);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Unlike the other requests, a failure here shows no toast. It only prints the error
            // and, on 401 or 403, refreshes the tokens and retries.
            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        RefreshAuthTokens.UpdateTokens(getApplicationContext(), new RefreshAuthTokens.AccessTokenUpdate() {
                            @Override
                            public void isTokenUpdated(boolean tokensUpdated) {
                                if (tokensUpdated) featuredListApi(id);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Routes a featured item by its type. "Ingredient", "Product" and "Grouping" open their own
     * detail screens, and any other value opens the provider screen. Each target receives the
     * item's id under the "id" extra.
     */
    private void onItemClick(JSONObject object) {

        try {

            if (object.getString("type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class)
                        .putExtra("id", object.getString("id")));
            } else if (object.getString("type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", object.getString("id")));
            } else if (object.getString("type").equals("Grouping")) {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", object.getString("id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class)
                        .putExtra("id", object.getString("id")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as onItemClick, but keyed on item_type and item_id, the fields that ingredient
     * rows carry.
     */
    private void onIngredientListClick(JSONObject object) {

        try {

            if (object.getString("item_type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class)
                        .putExtra("id", object.getString("item_id")));
            } else if (object.getString("item_type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", object.getString("item_id")));
            } else if (object.getString("item_type").equals("Grouping")) {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", object.getString("item_id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class)
                        .putExtra("id", object.getString("item_id")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prompt shown when a non-premium user taps references or the bookmark icon. Back and Later
     * just close it. The dialog is a local variable, so only its own buttons or a cancel can
     * dismiss it.
     */
    private void showSubscriptionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        TextView laterTV = dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView okTV = dialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        backIV.setOnClickListener(view -> dialog.dismiss());

        laterTV.setOnClickListener(view -> dialog.dismiss());

        // OK starts SubscriptionActivity before dismissing. Because onResume reloads the details,
        // coming back refreshes the product data.
        okTV.setOnClickListener(view -> {

            startActivity(new Intent(ProductDetailsActivity.this, SubscriptionActivity.class));
            dialog.dismiss();
        });
    }
}
