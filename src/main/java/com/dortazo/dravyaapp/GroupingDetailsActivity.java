/*
 * Shows the detail page for one grouping, fetched from the server by the id passed in the starting
 * intent. onCreate binds every view, wires the collapsible sections, the floating menu and the
 * list adapters, and starts no network work. onResume calls groupingDetailsApi, which fills
 * detailsObject and then fetches the featured list. setGroupingDetails and setAyurvedaDetails
 * spread that object over the text views and adapters. The share, QR, video and bookmark handlers
 * all read detailsObject later, so they depend on a finished load. The bookmark calls write their
 * result back into detailsObject, and the next tap reads it to pick the add or the remove dialog.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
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
import com.dortazo.dravyaapp.adapters.ReferenceListAdapter;
import com.dortazo.dravyaapp.adapters.RelatedProductsListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.ShareHelper;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.google.zxing.WriterException;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets the code use the endpoint and URI constants
 * (GROUPING_DETAILS_API, REPLACE_ID, BOOKMARK_API, SCHEME, AUTHORITY) without qualifying them.
 */
public class GroupingDetailsActivity extends AppCompatActivity implements WebConstants {

    /**
     * Each section has a header layout whose click toggles a matching details layout. The names
     * ending in LL without "Details" are the tappable headers, and those ending in DetailsLL are
     * the bodies they show and hide.
     */
    LinearLayout activityGroupingFullInfoLL, activityGroupingFullInfoDetailsLL, activityGroupingIngredientsDetailsLL,
            activityGroupingIngredientsLL, activityGroupingPropertiesDetailsLL, activityGroupingPropertiesLL,
            activityGroupingRelatedGropingLL, activityGroupingReferencesDetailsLL, activityGroupingReferencesLL,
            activityGroupingNotesDetailsLL, activityGroupingNotesLL, activityGroupingBasicInfoDetailsLL,
            activityGroupingDownloadQRLL, activityGroupingBasicInfoLL, activityGroupingPropertiesDosicLL,
            activityGroupingPropertiesActionsL, activityGroupingPropertiesBeneficialLL, activityGroupingPropertiesAvoidLL,
            activityGroupingFloatingOpenLL, activityGroupingUnitConverterLL, activityGroupingChangeLanguageLL,
            activityGroupingGoTopLL, activityGroupingExpandCollapseLL;
    /**
     * Each list starts with an empty JSONArray adapter in onCreate and is refilled through
     * notifyList once the server responds.
     */
    RecyclerView activityGroupingIngredientsRV, activityGroupingReferencesRV, activityGroupingPropertiesActionsRV,
            activityGroupingPropertiesBeneficialRV, activityGroupingFeaturedRV, activityGroupingPropertiesAvoidInRV,
            activityGroupingRelatedGropingRV;
    /**
     * The arrow images carry no state of their own. Their rotation is set to 90 when a section is
     * collapsed and to -90 when it is expanded, mirroring the visibility of the section body.
     */
    AppCompatImageView activityGroupingBackIV, activityGroupingBasicInfoArrowIV, activityGroupingIngredientsArrowIV,
            activityGroupingPropertiesArrowIV, activityGroupingPropertiesDosicArrowIV, activityGroupingPropertiesActionsArrowIV,
            activityGroupingPropertiesBeneficialArrowIV, activityGroupingPropertiesAvoidArrowIV,
            activityGroupingRelatedGropingArrowIV, activityGroupingNotesIV, activityGroupingReferencesIV,
            activityGroupingFullInfoArrowIV, activityGroupingBookmarkIV, activityGroupingShareIV, activityGroupingVideoIV;
    /**
     * The floating button and its close card are never both shown. One click hides the button and
     * opens the menu, and the close card reverses that.
     */
    CardView activityGroupingFloatingButtonCV, activityGroupingFloatingCloseCV;
    NestedScrollView activityGroupingDetailsNSV;

    /**
     * Read once in onCreate and reused by every reload in onResume and by the featured-list
     * request.
     */
    String groupingId;

    /**
     * This array is only handed to the ingredient adapter at creation. Later data arrives as a
     * fresh array through notifyList, so this instance is not refilled.
     */
    JSONArray ingredientsArray = new JSONArray();
    /**
     * Starts as an empty object, so any handler that reads a key before the first successful load
     * gets a JSONException, which its own catch block prints and ignores. It is replaced whole on
     * each successful load and edited in place by the bookmark calls.
     */
    JSONObject detailsObject = new JSONObject();

    TextView activityGroupingTitleTV, activityGroupingSystemTV, activityGroupingNameTV, activityGroupingOtherNameTV,
            activityGroupingToxicityAlertsTV, activityGroupingRiskGroupsTV, activityGroupingSpecificPrecautionsTV,
            activityGroupingInteractionsTV, activityGroupingAdverseReactionsTV, activityGroupingSpecialNotesTV,
            activityGroupingDescriptionTitleTV, activityGroupingDescriptionTV, activityGroupingNotesTV,
            activityGroupingPDBodyHumorTV, activityGroupingPDBodyHumorDescTV, activityGroupingOtherOpinionBodyHumorTV,
            activityGroupingOtherOpinionBodyHumorDescTV, activityGroupingOtherOpinionRefNoTV;

    TextView activityGroupingSystemTitleTV, activityGroupingNameTitleTV, activityGroupingOtherNameTitleTV,
            activityGroupingToxicityAlertsTitleTV, activityGroupingRiskGroupsTitleTV, activityGroupingSpecificPrecautionsTitleTV,
            activityGroupingInteractionsTitleTV, activityGroupingAdverseReactionsTitleTV, activityGroupingSpecialNotesTitleTV,
            activityGroupingFeaturedTV, activityGroupingIngredientsCountTV;

    DetailsIngredientListAdapter detailsIngredientListAdapter;
    ReferenceListAdapter referenceListAdapter;
    ActionsListAdapter actionsListAdapter;
    BeneficialInListAdapter beneficialInListAdapter;
    AvoidInListAdapter avoidInListAdapter;
    EndPageFeaturedListAdapter endPageFeaturedListAdapter;
    RelatedProductsListAdapter relatedProductsListAdapter;

    /**
     * This is the app's own ProgressDialog from the core package. Only the details request shows
     * and dismisses it.
     */
    ProgressDialog progressDialog;
    UserDataSource userDataSource;
    /**
     * Both dialogs are kept in fields rather than locals because the bookmark API callbacks must
     * dismiss them after the server answers. Each new dialog overwrites the previous reference.
     */
    Dialog addDialog, removeDialog;

    /**
     * Hold the encoder and bitmap from the last QR generation; each tap on the download row
     * replaces both.
     */
    QRGEncoder qrgEncoder;
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, otherwise each lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouping);
        progressDialog = new ProgressDialog(this);
        // Used here only for the premium check that gates the references section and bookmarking.
        userDataSource = UserDataSource.sharedInstance(this);

        activityGroupingFullInfoLL = findViewById(R.id.activityGroupingFullInfoLL);
        activityGroupingFullInfoDetailsLL = findViewById(R.id.activityGroupingFullInfoDetailsLL);
        activityGroupingBasicInfoLL = findViewById(R.id.activityGroupingBasicInfoLL);
        activityGroupingBasicInfoDetailsLL = findViewById(R.id.activityGroupingBasicInfoDetailsLL);
        activityGroupingIngredientsLL = findViewById(R.id.activityGroupingIngredientsLL);
        activityGroupingIngredientsDetailsLL = findViewById(R.id.activityGroupingIngredientsDetailsLL);
        activityGroupingPropertiesLL = findViewById(R.id.activityGroupingPropertiesLL);
        activityGroupingPropertiesDetailsLL = findViewById(R.id.activityGroupingPropertiesDetailsLL);
        activityGroupingRelatedGropingLL = findViewById(R.id.activityGroupingRelatedGropingLL);
        activityGroupingNotesLL = findViewById(R.id.activityGroupingNotesLL);
        activityGroupingNotesDetailsLL = findViewById(R.id.activityGroupingNotesDetailsLL);
        activityGroupingReferencesLL = findViewById(R.id.activityGroupingReferencesLL);
        activityGroupingReferencesDetailsLL = findViewById(R.id.activityGroupingReferencesDetailsLL);
        activityGroupingDownloadQRLL = findViewById(R.id.activityGroupingDownloadQRLL);
        activityGroupingPropertiesDosicLL = findViewById(R.id.activityGroupingPropertiesDosicLL);
        activityGroupingPropertiesActionsL = findViewById(R.id.activityGroupingPropertiesActionsL);
        activityGroupingPropertiesBeneficialLL = findViewById(R.id.activityGroupingPropertiesBeneficialLL);
        activityGroupingPropertiesAvoidLL = findViewById(R.id.activityGroupingPropertiesAvoidLL);
        activityGroupingFloatingOpenLL = findViewById(R.id.activityGroupingFloatingOpenLL);
        activityGroupingUnitConverterLL = findViewById(R.id.activityGroupingUnitConverterLL);
        activityGroupingChangeLanguageLL = findViewById(R.id.activityGroupingChangeLanguageLL);
        activityGroupingGoTopLL = findViewById(R.id.activityGroupingGoTopLL);
        activityGroupingExpandCollapseLL = findViewById(R.id.activityGroupingExpandCollapseLL);

        activityGroupingBackIV = findViewById(R.id.activityGroupingBackIV);
        activityGroupingBasicInfoArrowIV = findViewById(R.id.activityGroupingBasicInfoArrowIV);
        activityGroupingIngredientsArrowIV = findViewById(R.id.activityGroupingIngredientsArrowIV);
        activityGroupingPropertiesArrowIV = findViewById(R.id.activityGroupingPropertiesArrowIV);
        activityGroupingPropertiesDosicArrowIV = findViewById(R.id.activityGroupingPropertiesDosicArrowIV);
        activityGroupingPropertiesActionsArrowIV = findViewById(R.id.activityGroupingPropertiesActionsArrowIV);
        activityGroupingPropertiesBeneficialArrowIV = findViewById(R.id.activityGroupingPropertiesBeneficialArrowIV);
        activityGroupingPropertiesAvoidArrowIV = findViewById(R.id.activityGroupingPropertiesAvoidArrowIV);
        activityGroupingRelatedGropingArrowIV = findViewById(R.id.activityGroupingRelatedGropingArrowIV);
        activityGroupingNotesIV = findViewById(R.id.activityGroupingNotesIV);
        activityGroupingReferencesIV = findViewById(R.id.activityGroupingReferencesIV);
        activityGroupingFullInfoArrowIV = findViewById(R.id.activityGroupingFullInfoArrowIV);
        activityGroupingBookmarkIV = findViewById(R.id.activityGroupingBookmarkIV);
        activityGroupingShareIV = findViewById(R.id.activityGroupingShareIV);
        activityGroupingVideoIV = findViewById(R.id.activityGroupingVideoIV);

        activityGroupingTitleTV = findViewById(R.id.activityGroupingTitleTV);
        activityGroupingSystemTV = findViewById(R.id.activityGroupingSystemTV);
        activityGroupingNameTV = findViewById(R.id.activityGroupingNameTV);
        activityGroupingOtherNameTV = findViewById(R.id.activityGroupingOtherNameTV);
        activityGroupingToxicityAlertsTV = findViewById(R.id.activityGroupingToxicityAlertsTV);
        activityGroupingRiskGroupsTV = findViewById(R.id.activityGroupingRiskGroupsTV);
        activityGroupingSpecificPrecautionsTV = findViewById(R.id.activityGroupingSpecificPrecautionsTV);
        activityGroupingInteractionsTV = findViewById(R.id.activityGroupingInteractionsTV);
        activityGroupingAdverseReactionsTV = findViewById(R.id.activityGroupingAdverseReactionsTV);
        activityGroupingSpecialNotesTV = findViewById(R.id.activityGroupingSpecialNotesTV);
        activityGroupingDescriptionTitleTV = findViewById(R.id.activityGroupingDescriptionTitleTV);
        activityGroupingDescriptionTV = findViewById(R.id.activityGroupingDescriptionTV);
        activityGroupingNotesTV = findViewById(R.id.activityGroupingNotesTV);
        activityGroupingPDBodyHumorTV = findViewById(R.id.activityGroupingPDBodyHumorTV);
        activityGroupingPDBodyHumorDescTV = findViewById(R.id.activityGroupingPDBodyHumorDescTV);
        activityGroupingOtherOpinionBodyHumorTV = findViewById(R.id.activityGroupingOtherOpinionBodyHumorTV);
        activityGroupingOtherOpinionBodyHumorDescTV = findViewById(R.id.activityGroupingOtherOpinionBodyHumorDescTV);
        activityGroupingOtherOpinionRefNoTV = findViewById(R.id.activityGroupingOtherOpinionRefNoTV);

        activityGroupingSystemTitleTV = findViewById(R.id.activityGroupingSystemTitleTV);
        activityGroupingNameTitleTV = findViewById(R.id.activityGroupingNameTitleTV);
        activityGroupingOtherNameTitleTV = findViewById(R.id.activityGroupingOtherNameTitleTV);
        activityGroupingToxicityAlertsTitleTV = findViewById(R.id.activityGroupingToxicityAlertsTitleTV);
        activityGroupingRiskGroupsTitleTV = findViewById(R.id.activityGroupingRiskGroupsTitleTV);
        activityGroupingSpecificPrecautionsTitleTV = findViewById(R.id.activityGroupingSpecificPrecautionsTitleTV);
        activityGroupingInteractionsTitleTV = findViewById(R.id.activityGroupingInteractionsTitleTV);
        activityGroupingAdverseReactionsTitleTV = findViewById(R.id.activityGroupingAdverseReactionsTitleTV);
        activityGroupingSpecialNotesTitleTV = findViewById(R.id.activityGroupingSpecialNotesTitleTV);
        activityGroupingFeaturedTV = findViewById(R.id.activityGroupingFeaturedTV);
        activityGroupingIngredientsCountTV = findViewById(R.id.activityGroupingIngredientsCountTV);

        activityGroupingIngredientsRV = findViewById(R.id.activityGroupingIngredientsRV);
        activityGroupingReferencesRV = findViewById(R.id.activityGroupingReferencesRV);
        activityGroupingPropertiesActionsRV = findViewById(R.id.activityGroupingPropertiesActionsRV);
        activityGroupingPropertiesBeneficialRV = findViewById(R.id.activityGroupingPropertiesBeneficialRV);
        activityGroupingFeaturedRV = findViewById(R.id.activityGroupingFeaturedRV);
        activityGroupingPropertiesAvoidInRV = findViewById(R.id.activityGroupingPropertiesAvoidInRV);
        activityGroupingRelatedGropingRV = findViewById(R.id.activityGroupingRelatedGropingRV);

        activityGroupingFloatingButtonCV = findViewById(R.id.activityGroupingFloatingButtonCV);
        activityGroupingFloatingCloseCV = findViewById(R.id.activityGroupingFloatingCloseCV);
        activityGroupingDetailsNSV = findViewById(R.id.activityGroupingDetailsNSV);

        // The activity requires a string extra "id" in its starting intent. getExtras() is
        // dereferenced directly, so an intent with no extras at all fails here.
        groupingId = getIntent().getExtras().getString("id");


        // The adapter is created with the empty field array and receives the real ingredients
        // through notifyList in setGroupingDetails.
        detailsIngredientListAdapter = new DetailsIngredientListAdapter(this, ingredientsArray);
        activityGroupingIngredientsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingIngredientsRV.setAdapter(detailsIngredientListAdapter);
        // Ingredient rows route through onIngredientListClick, which reads item_type and item_id
        // rather than the type and id keys used by the featured list.
        detailsIngredientListAdapter.setOnSelectListener(jsonObject -> {
            onIngredientListClick(jsonObject);
        });

        activityGroupingBackIV.setOnClickListener(v -> finish());
        // Opening the menu hides the floating button, so only one of the two is visible at a time.
        activityGroupingFloatingButtonCV.setOnClickListener(v -> {
            activityGroupingFloatingButtonCV.setVisibility(View.GONE);
            activityGroupingFloatingOpenLL.setVisibility(View.VISIBLE);
        });
        activityGroupingFloatingCloseCV.setOnClickListener(v -> {
            activityGroupingFloatingOpenLL.setVisibility(View.GONE);
            activityGroupingFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        // Each menu action first simulates a tap on the close card so the menu is folded back
        // before leaving or scrolling.
        activityGroupingUnitConverterLL.setOnClickListener(v -> {
            activityGroupingFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), UnitConverterActivity.class));
        });
        activityGroupingChangeLanguageLL.setOnClickListener(v -> {
            activityGroupingFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        });
        // Scrolls the nested scroll view back to its top-left corner.
        activityGroupingGoTopLL.setOnClickListener(v -> {
            activityGroupingFloatingCloseCV.performClick();
            activityGroupingDetailsNSV.smoothScrollTo(0, 0);
        });

        // Collapsing the outer full-info section also hides the five section bodies inside it.
        // After reopening, the user sees only the section headers until each one is tapped.
        // Expanding restores only the outer body and leaves the inner bodies as they were.
        activityGroupingFullInfoLL.setOnClickListener(v -> {
            if (activityGroupingFullInfoDetailsLL.getVisibility() == View.VISIBLE) {
                activityGroupingFullInfoDetailsLL.setVisibility(View.GONE);
                activityGroupingFullInfoArrowIV.setRotation(90);

                // The property sub-lists (actions, beneficial, avoid) are not touched here. Only
                // the five top-level bodies are hidden.
                activityGroupingBasicInfoDetailsLL.setVisibility(View.GONE);
                activityGroupingIngredientsDetailsLL.setVisibility(View.GONE);
                activityGroupingPropertiesDetailsLL.setVisibility(View.GONE);
                activityGroupingNotesDetailsLL.setVisibility(View.GONE);
                activityGroupingReferencesDetailsLL.setVisibility(View.GONE);
            } else {
                activityGroupingFullInfoDetailsLL.setVisibility(View.VISIBLE);
                activityGroupingFullInfoArrowIV.setRotation(-90);
            }
        });

        // The same toggle pattern is repeated for each section below. A body that is VISIBLE
        // becomes GONE with the arrow at 90; any other state (GONE or INVISIBLE) becomes VISIBLE
        // with the arrow at -90.
        activityGroupingBasicInfoLL.setOnClickListener(v -> {
            if (activityGroupingBasicInfoDetailsLL.getVisibility() == View.VISIBLE) {
                activityGroupingBasicInfoDetailsLL.setVisibility(View.GONE);
                activityGroupingBasicInfoArrowIV.setRotation(90);
            } else {
                activityGroupingBasicInfoDetailsLL.setVisibility(View.VISIBLE);
                activityGroupingBasicInfoArrowIV.setRotation(-90);
            }
        });

        activityGroupingPropertiesLL.setOnClickListener(v -> {
            if (activityGroupingPropertiesDetailsLL.getVisibility() == View.VISIBLE) {
                activityGroupingPropertiesDetailsLL.setVisibility(View.GONE);
                activityGroupingPropertiesArrowIV.setRotation(90);
            } else {
                activityGroupingPropertiesDetailsLL.setVisibility(View.VISIBLE);
                activityGroupingPropertiesArrowIV.setRotation(-90);
            }
        });

        activityGroupingIngredientsLL.setOnClickListener(v -> {
            if (activityGroupingIngredientsDetailsLL.getVisibility() == View.VISIBLE) {
                activityGroupingIngredientsDetailsLL.setVisibility(View.GONE);
                activityGroupingIngredientsArrowIV.setRotation(90);
            } else {
                activityGroupingIngredientsDetailsLL.setVisibility(View.VISIBLE);
                activityGroupingIngredientsArrowIV.setRotation(-90);
            }
        });

        activityGroupingNotesLL.setOnClickListener(v -> {
            if (activityGroupingNotesDetailsLL.getVisibility() == View.VISIBLE) {
                activityGroupingNotesDetailsLL.setVisibility(View.GONE);
                activityGroupingNotesIV.setRotation(90);
            } else {
                activityGroupingNotesDetailsLL.setVisibility(View.VISIBLE);
                activityGroupingNotesIV.setRotation(-90);
            }
        });

        // References are gated: non-premium users get the subscription dialog instead of the
        // toggle, whatever the current state of the section.
        activityGroupingReferencesLL.setOnClickListener(v -> {
            if (userDataSource.isPremiumUser()) {
                if (activityGroupingReferencesDetailsLL.getVisibility() == View.VISIBLE) {
                    activityGroupingReferencesDetailsLL.setVisibility(View.GONE);
                    activityGroupingReferencesIV.setRotation(90);
                } else {
                    activityGroupingReferencesDetailsLL.setVisibility(View.VISIBLE);
                    activityGroupingReferencesIV.setRotation(-90);
                }
            } else {
                showSubscriptionDialog();
            }
        });

        // The three property sub-sections toggle their RecyclerView directly rather than a wrapper
        // details layout.
        activityGroupingPropertiesActionsL.setOnClickListener(v -> {
            if (activityGroupingPropertiesActionsRV.getVisibility() == View.VISIBLE) {
                activityGroupingPropertiesActionsRV.setVisibility(View.GONE);
                activityGroupingPropertiesActionsArrowIV.setRotation(90);
            } else {
                activityGroupingPropertiesActionsRV.setVisibility(View.VISIBLE);
                activityGroupingPropertiesActionsArrowIV.setRotation(-90);
            }
        });

        activityGroupingPropertiesBeneficialLL.setOnClickListener(v -> {
            if (activityGroupingPropertiesBeneficialRV.getVisibility() == View.VISIBLE) {
                activityGroupingPropertiesBeneficialRV.setVisibility(View.GONE);
                activityGroupingPropertiesBeneficialArrowIV.setRotation(90);
            } else {
                activityGroupingPropertiesBeneficialRV.setVisibility(View.VISIBLE);
                activityGroupingPropertiesBeneficialArrowIV.setRotation(-90);
            }
        });

        activityGroupingPropertiesAvoidLL.setOnClickListener(v -> {
            if (activityGroupingPropertiesAvoidInRV.getVisibility() == View.VISIBLE) {
                activityGroupingPropertiesAvoidInRV.setVisibility(View.GONE);
                activityGroupingPropertiesAvoidArrowIV.setRotation(90);
            } else {
                activityGroupingPropertiesAvoidInRV.setVisibility(View.VISIBLE);
                activityGroupingPropertiesAvoidArrowIV.setRotation(-90);
            }
        });

        activityGroupingRelatedGropingLL.setOnClickListener(v -> {
            if (activityGroupingRelatedGropingRV.getVisibility() == View.VISIBLE) {
                activityGroupingRelatedGropingRV.setVisibility(View.GONE);
                activityGroupingRelatedGropingArrowIV.setRotation(90);
            } else {
                activityGroupingRelatedGropingRV.setVisibility(View.VISIBLE);
                activityGroupingRelatedGropingArrowIV.setRotation(-90);
            }
        });

        // ShareHelper gets a blank name when grouping_name is null or empty. "context" and "id"
        // are read without a fallback, so if either is missing the JSONException is caught and
        // nothing is shared.
        activityGroupingShareIV.setOnClickListener(v -> {
            ShareHelper shareHelper = new ShareHelper(getApplicationContext());
            try {
                shareHelper.groupingShare(detailsObject.isNull("grouping_name") || detailsObject.getString("grouping_name").isEmpty() ? "" : detailsObject.getString("grouping_name"),
                        detailsObject.getString("context"), detailsObject.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Does nothing on API levels below M. On M and above it requests both storage permissions,
        // with request code 1, only when neither read nor write is granted. If either one is
        // already granted, it generates the QR code at once.
        activityGroupingDownloadQRLL.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // In this tap handler a permission request does not also generate the code. The
                // user has to tap again after granting.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    generateQrCode();
                }
            }
        });

        // Opens the video_link in the app's web view activity. The icon is hidden by
        // setGroupingDetails when that key is null or empty, so this normally runs only with a
        // real link.
        activityGroupingVideoIV.setOnClickListener(v -> {
            try {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class)
                        .putExtra("url", detailsObject.getString("video_link")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Non-premium users always see the subscription dialog. Premium users see the remove
        // dialog when is_bookmarked is true and the add dialog otherwise. Before the first load
        // the getBoolean call throws and the tap is ignored.
        activityGroupingBookmarkIV.setOnClickListener(v -> {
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
        });


        // These adapters start empty and are filled in setAyurvedaDetails, which also hides each
        // section whose array is empty.
        actionsListAdapter = new ActionsListAdapter(this, new JSONArray());
        activityGroupingPropertiesActionsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingPropertiesActionsRV.setAdapter(actionsListAdapter);

        beneficialInListAdapter = new BeneficialInListAdapter(this, new JSONArray());
        activityGroupingPropertiesBeneficialRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingPropertiesBeneficialRV.setAdapter(beneficialInListAdapter);

        avoidInListAdapter = new AvoidInListAdapter(this, new JSONArray());
        activityGroupingPropertiesAvoidInRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingPropertiesAvoidInRV.setAdapter(avoidInListAdapter);

        // Each reference row hands back a URL string, which opens in the same web view activity
        // used for videos.
        referenceListAdapter = new ReferenceListAdapter(this, new JSONArray());
        activityGroupingReferencesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingReferencesRV.setAdapter(referenceListAdapter);
        referenceListAdapter.setOnSelectListener(string -> {
            startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class)
                    .putExtra("url", string));
        });

        endPageFeaturedListAdapter = new EndPageFeaturedListAdapter(this, new JSONArray());
        // Unlike the other lists, the featured row scrolls horizontally and is given the activity
        // as its context rather than the application context.
        activityGroupingFeaturedRV.setLayoutManager(new LinearLayoutManager(GroupingDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false));
        activityGroupingFeaturedRV.setAdapter(endPageFeaturedListAdapter);
        endPageFeaturedListAdapter.setOnSelectListener(jsonObject -> {
            onItemClick(jsonObject);
        });

        // The related list reuses the products adapter but is fed related_groupings. Selecting an
        // item opens another instance of this activity on top of the current one, so Back returns
        // here.
        relatedProductsListAdapter = new RelatedProductsListAdapter(this, new JSONArray());
        activityGroupingRelatedGropingRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        activityGroupingRelatedGropingRV.setAdapter(relatedProductsListAdapter);
        relatedProductsListAdapter.setOnSelectListener(jsonObject -> {
            try {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * The details are fetched on every resume, not only the first one. Returning from another
     * screen therefore refreshes every field, the lists and the bookmark state, and shows the
     * progress dialog again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        groupingDetailsApi(groupingId);
    }

    private void generateQrCode() {
        try {
            Uri.Builder builder = new Uri.Builder();
            // The id comes from detailsObject. Before a successful load, getString("id") throws
            // and the outer catch only logs the error, so no image is made.
            builder.scheme(SCHEME)
                    .authority(AUTHORITY)
                    .appendQueryParameter("type", "3")
                    .appendQueryParameter("id", detailsObject.getString("id"));

            String qrData = builder.build().toString();

            // The second argument (the data bundle) is null because the payload is plain TEXT. 300
            // is the bitmap dimension in pixels.
            qrgEncoder = new QRGEncoder(qrData, null, QRGContents.Type.TEXT, 300);
            bitmap = qrgEncoder.encodeAsBitmap();

            // A failure to read the name is caught separately so that the QR image is still saved,
            // just with an empty name. This covers a missing common_names array or an empty one,
            // where getJSONObject(0) throws.
            String name = "";
            try {
                name = detailsObject.getJSONArray("common_names").getJSONObject(0).getString("names_with_transliteration");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            saveQrCodeImage(getApplicationContext(), bitmap, name);
        } catch (WriterException | JSONException e) {
            Log.e("Tag", e.toString());
        }
    }

    /**
     * Picks the target screen from the item's "type". "Ingredient", "Product" and "Grouping" match
     * exactly and case-sensitively. Any other value, including an unexpected one, opens the
     * provider screen. A missing "type" or "id" is caught and the tap does nothing.
     */
    private void onItemClick(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("id")));
            } else if (jsonObject.getString("type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("id")));
            } else if (jsonObject.getString("type").equals("Grouping")) {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one grouping. It shows the progress dialog, issues an authenticated GET, and on
     * success replaces detailsObject and redraws the page. Only after that does it chain to
     * featuredListApi, so the featured request always follows a successful details response.
     */
    private void groupingDetailsApi(String groupingId) {
        progressDialog.show();
        // String.replace swaps every occurrence of the REPLACE_ID placeholder for the grouping id.
        String DataUrl = GROUPING_DETAILS_API.replace(REPLACE_ID, groupingId);
        ApiHandler jsonHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        jsonHandler.get(DataUrl, true);
        jsonHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                // A null or empty body skips parsing but still falls through to the featured
                // request below.
                if (response != null && !response.equals("")) {
                    try {
                        // The body passes through decodeUTFString before parsing. A parse failure
                        // leaves detailsObject as it was, which is the empty object on the first
                        // load, and skips setGroupingDetails.
                        detailsObject = new JSONObject(decodeUTFString(response));
                        setGroupingDetails();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Runs even when the body was empty or failed to parse, because the featured list
                // depends only on the id.
                featuredListApi(groupingId);
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                // On 401 or 403 the tokens are refreshed and the whole request is repeated, which
                // shows the progress dialog again. A failed refresh stops there, and the
                // toast appears even when a retry follows.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403))
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), aBoolean -> { if (aBoolean) groupingDetailsApi(groupingId); });
            }
        });

    }

    /**
     * Fetches the featured items for the end of the page. The title and the horizontal list are
     * shown only when status is true and data is non-empty. A false status leaves both views as
     * they were. It has no progress dialog and no toast on failure, and retries once through the
     * token refresh on 401 or 403.
     */
    private void featuredListApi(String groupId) {
        String DataUrl = END_PAGE_FEATURED_LIS_API.replace(REPLACE_ID, groupId);
        ApiHandler jsonHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        jsonHandler.get(DataUrl, true);
        jsonHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {
                            // An empty data array hides the title and the list together, so a
                            // header is never shown above an empty row.
                            if (jsonObject.getJSONArray("data").length() > 0) {
                                activityGroupingFeaturedTV.setVisibility(View.VISIBLE);
                                activityGroupingFeaturedRV.setVisibility(View.VISIBLE);
                                endPageFeaturedListAdapter.notifyList(jsonObject.getJSONArray("data"));
                            } else {
                                activityGroupingFeaturedTV.setVisibility(View.GONE);
                                activityGroupingFeaturedRV.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), aBoolean -> { if (aBoolean) featuredListApi(groupId); });
                }
            }
        });
    }

    /**
     * Fills the page from detailsObject in a fixed order inside one try block. A missing key, or a
     * value of the wrong type, throws and stops every later step. For example, a missing
     * "references" array leaves notes, related groupings, the property lists and the bookmark tint
     * untouched. Text fields follow one rule: a null or empty value hides both the title label and
     * the value view, and any other value shows both and sets the text.
     */
    private void setGroupingDetails() {
        try {
            if (detailsObject.getJSONArray("common_names").length() > 0) {
                JSONObject object = detailsObject.getJSONArray("common_names").getJSONObject(0);
                // The title is the transliterated name alone, or with the native script in
                // brackets when that is present. For example, "Abc" and "Xyz" give "Abc (Xyz)". If
                // common_names is empty the title keeps its previous text.
                if (object.isNull("native_script") || object.getString("native_script").isEmpty())
                    activityGroupingTitleTV.setText(object.getString("names_with_transliteration"));
                else
                    activityGroupingTitleTV.setText(object.getString("names_with_transliteration") + " (" + object.getString("native_script") + ")");

            }
            // The count label and the adapter read the same array, so the number shown always
            // matches the rows listed.
            activityGroupingIngredientsCountTV.setText(String.valueOf(detailsObject.getJSONArray("ingredients").length()));
            detailsIngredientListAdapter.notifyList(detailsObject.getJSONArray("ingredients"));

            // isNull is tested first because getString on a JSON null returns the text "null"
            // rather than throwing, which would otherwise be shown.
            if (detailsObject.isNull("system") || detailsObject.getString("system").isEmpty()) {
                activityGroupingSystemTitleTV.setVisibility(View.GONE);
                activityGroupingSystemTV.setVisibility(View.GONE);
            } else {
                activityGroupingSystemTitleTV.setVisibility(View.VISIBLE);
                activityGroupingSystemTV.setVisibility(View.VISIBLE);
                activityGroupingSystemTV.setText(detailsObject.getString("system"));
            }

            if (detailsObject.isNull("grouping_name") || detailsObject.getString("grouping_name").isEmpty()) {
                activityGroupingNameTitleTV.setVisibility(View.GONE);
                activityGroupingNameTV.setVisibility(View.GONE);
            } else {
                activityGroupingNameTitleTV.setVisibility(View.VISIBLE);
                activityGroupingNameTV.setVisibility(View.VISIBLE);
                activityGroupingNameTV.setText(detailsObject.getString("grouping_name"));
            }


            if (detailsObject.isNull("other_names") || detailsObject.getString("other_names").isEmpty()) {
                activityGroupingOtherNameTV.setVisibility(View.GONE);
                activityGroupingOtherNameTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingOtherNameTitleTV.setVisibility(View.VISIBLE);
                activityGroupingOtherNameTV.setVisibility(View.VISIBLE);
                activityGroupingOtherNameTV.setText(detailsObject.getString("other_names"));
            }

            if (detailsObject.isNull("toxicity_alerts") || detailsObject.getString("toxicity_alerts").isEmpty()) {
                activityGroupingToxicityAlertsTV.setVisibility(View.GONE);
                activityGroupingToxicityAlertsTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingToxicityAlertsTitleTV.setVisibility(View.VISIBLE);
                activityGroupingToxicityAlertsTV.setVisibility(View.VISIBLE);
                activityGroupingToxicityAlertsTV.setText(detailsObject.getString("toxicity_alerts"));
            }

            if (detailsObject.isNull("risk_groups") || detailsObject.getString("risk_groups").isEmpty()) {
                activityGroupingRiskGroupsTV.setVisibility(View.GONE);
                activityGroupingRiskGroupsTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingRiskGroupsTitleTV.setVisibility(View.VISIBLE);
                activityGroupingRiskGroupsTV.setVisibility(View.VISIBLE);
                activityGroupingRiskGroupsTV.setText(detailsObject.getString("risk_groups"));
            }

            if (detailsObject.isNull("specific_precautions") || detailsObject.getString("specific_precautions").isEmpty()) {
                activityGroupingSpecificPrecautionsTitleTV.setVisibility(View.GONE);
                activityGroupingSpecificPrecautionsTV.setVisibility(View.GONE);
            } else {
                activityGroupingSpecificPrecautionsTitleTV.setVisibility(View.VISIBLE);
                activityGroupingSpecificPrecautionsTV.setVisibility(View.VISIBLE);
                activityGroupingSpecificPrecautionsTV.setText(detailsObject.getString("specific_precautions"));
            }

            if (detailsObject.isNull("interactions") || detailsObject.getString("interactions").isEmpty()) {
                activityGroupingInteractionsTitleTV.setVisibility(View.GONE);
                activityGroupingInteractionsTV.setVisibility(View.GONE);
            } else {
                activityGroupingInteractionsTitleTV.setVisibility(View.VISIBLE);
                activityGroupingInteractionsTV.setVisibility(View.VISIBLE);
                activityGroupingInteractionsTV.setText(detailsObject.getString("interactions"));
            }

            if (detailsObject.isNull("adverse_reactions") || detailsObject.getString("adverse_reactions").isEmpty()) {
                activityGroupingAdverseReactionsTV.setVisibility(View.GONE);
                activityGroupingAdverseReactionsTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingAdverseReactionsTV.setVisibility(View.VISIBLE);
                activityGroupingAdverseReactionsTitleTV.setVisibility(View.VISIBLE);
                activityGroupingAdverseReactionsTV.setText(detailsObject.getString("adverse_reactions"));
            }

            if (detailsObject.isNull("special_notes") || detailsObject.getString("special_notes").isEmpty()) {
                activityGroupingSpecialNotesTV.setVisibility(View.GONE);
                activityGroupingSpecialNotesTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingSpecialNotesTV.setVisibility(View.VISIBLE);
                activityGroupingSpecialNotesTitleTV.setVisibility(View.VISIBLE);
                activityGroupingSpecialNotesTV.setText(detailsObject.getString("special_notes"));
            }

            if (detailsObject.isNull("description") || detailsObject.getString("description").isEmpty()) {
                activityGroupingDescriptionTV.setVisibility(View.GONE);
                activityGroupingDescriptionTitleTV.setVisibility(View.GONE);
            } else {
                activityGroupingDescriptionTV.setVisibility(View.VISIBLE);
                activityGroupingDescriptionTitleTV.setVisibility(View.VISIBLE);
                activityGroupingDescriptionTV.setText(detailsObject.getString("description"));
            }

            // Only the icon's visibility depends on video_link. The click handler reads the link
            // again when tapped.
            if (detailsObject.isNull("video_link") || detailsObject.getString("video_link").isEmpty()) {
                activityGroupingVideoIV.setVisibility(View.GONE);
            } else {
                activityGroupingVideoIV.setVisibility(View.VISIBLE);
            }

            // The whole references section is hidden when the array is empty, so the premium check
            // on its header is never reached in that case.
            if (detailsObject.getJSONArray("references").length() > 0) {
                activityGroupingReferencesLL.setVisibility(View.VISIBLE);
                referenceListAdapter.notifyList(detailsObject.getJSONArray("references"));
            } else {
                activityGroupingReferencesLL.setVisibility(View.GONE);
            }

            // Here the emptiness test reads "notes" as a string, but the text comes from a nested
            // "note" field of "notes" read as an object. If "notes" is not an object,
            // getJSONObject throws and the later steps are skipped.
            if (detailsObject.isNull("notes") || detailsObject.getString("notes").isEmpty()) {
                activityGroupingNotesLL.setVisibility(View.GONE);
            } else {
                activityGroupingNotesLL.setVisibility(View.VISIBLE);
                activityGroupingNotesTV.setText(detailsObject.getJSONObject("notes").getString("note"));
            }

            // Related groupings use the same visibility rule as references: the section header is
            // shown only when the array has at least one entry.
            if (detailsObject.getJSONArray("related_groupings").length() > 0) {
                activityGroupingRelatedGropingLL.setVisibility(View.VISIBLE);
                relatedProductsListAdapter.notifyList(detailsObject.getJSONArray("related_groupings"));
            } else {
                activityGroupingRelatedGropingLL.setVisibility(View.GONE);
            }

            // Called before the bookmark tint is set, so a missing property array also leaves the
            // tint unchanged: setAyurvedaDetails catches its own exception and returns here
            // normally.
            setAyurvedaDetails();

            // The tint marks the state, green for bookmarked and dark grey otherwise. The same two
            // colours are applied again by the bookmark API callbacks, so all three places must
            // stay in step.
            if (detailsObject.getBoolean("is_bookmarked")) {
                activityGroupingBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                activityGroupingBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each of the three property sub-sections only when its array is non-empty. A missing
     * key throws, skipping the remaining sub-sections, and the exception is caught here rather
     * than in the caller.
     */
    private void setAyurvedaDetails() {
        try {
            if (detailsObject.getJSONArray("actions").length() > 0) {
                activityGroupingPropertiesActionsL.setVisibility(View.VISIBLE);
                actionsListAdapter.notifyList(detailsObject.getJSONArray("actions"));
            } else {
                activityGroupingPropertiesActionsL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("beneficial_in").length() > 0) {
                activityGroupingPropertiesBeneficialLL.setVisibility(View.VISIBLE);
                beneficialInListAdapter.notifyList(detailsObject.getJSONArray("beneficial_in"));
            } else {
                activityGroupingPropertiesBeneficialLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("avoid_in").length() > 0) {
                activityGroupingPropertiesAvoidLL.setVisibility(View.VISIBLE);
                avoidInListAdapter.notifyList(detailsObject.getJSONArray("avoid_in"));
            } else {
                activityGroupingPropertiesAvoidLL.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks to confirm adding the current grouping. The dialog stays open until the server confirms
     * success, when addToBookmarkApi dismisses it. Cancel or a tap outside closes it without a
     * request.
     */
    private void showAddBookmarkDialog() {
        addDialog = new Dialog(this);
        addDialog.setContentView(R.layout.dialog_add_bookmarks);
        // The window background is made transparent so the layout's own shape shows.
        // requireNonNull fails fast if the dialog has no window.
        Objects.requireNonNull(addDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addDialog.setCancelable(true);
        addDialog.show();

        TextView dialogAddBookmarkTV = addDialog.findViewById(R.id.dialogAddBookmarkTV);
        TextView dialogAddBookmarkOkTV = addDialog.findViewById(R.id.dialogAddBookmarkOkTV);
        TextView dialogAddBookmarkCancelTV = addDialog.findViewById(R.id.dialogAddBookmarkCancelTV);

        // The prompt embeds whatever the title view currently shows, so it depends on
        // setGroupingDetails having run.
        dialogAddBookmarkTV.setText(Html.fromHtml("Add <b>" + activityGroupingTitleTV.getText().toString() + "</b>  to Bookmarks?"));
        dialogAddBookmarkCancelTV.setOnClickListener(v -> addDialog.dismiss());
        // The request body carries the fixed type "Grouping" and the grouping id. Each tap on OK
        // sends a new request while the dialog remains open.
        dialogAddBookmarkOkTV.setOnClickListener(v -> {
            JSONObject postObject = new JSONObject();
            try {
                postObject.put("type", "Grouping");
                postObject.put("id", detailsObject.getString("id"));
                addToBookmarkApi(postObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Asks to confirm removal. Removal needs the bookmark_id that the details response or a
     * successful add stored in detailsObject; without it the JSONException is caught and no
     * request is sent.
     */
    private void showRemoveDialog() {
        removeDialog = new Dialog(this);
        removeDialog.setContentView(R.layout.dialog_remove_bookmarks);
        Objects.requireNonNull(removeDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeDialog.setCancelable(true);
        removeDialog.show();

        TextView dialogRemoveBookmarkTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkTV);
        TextView dialogRemoveBookmarkOkTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkOkTV);
        TextView dialogRemoveBookmarkCancelTV = removeDialog.findViewById(R.id.dialogRemoveBookmarkCancelTV);

        dialogRemoveBookmarkTV.setText(Html.fromHtml("Remove <b>" + activityGroupingTitleTV.getText().toString() + "</b>  from Bookmarks?"));
        dialogRemoveBookmarkCancelTV.setOnClickListener(v -> removeDialog.dismiss());
        dialogRemoveBookmarkOkTV.setOnClickListener(v -> {
            try {
                deleteBookmarkApi(detailsObject.getString("bookmark_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * POSTs the bookmark. On a true status it records is_bookmarked and the returned bookmark_id
     * in detailsObject, so the next tap offers removal and knows which id to delete. It then
     * dismisses the dialog and turns the icon green. A false status leaves the dialog open with no
     * message.
     */
    private void addToBookmarkApi(JSONObject postObject) {
        ApiHandler jsonHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        jsonHandler.post(BOOKMARK_API, postObject, true);
        jsonHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        if (jsonObject.getBoolean("status")) {
                            addDialog.dismiss();
                            // Updating detailsObject in place keeps the local state correct until
                            // the next onResume reload replaces it with the server copy.
                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", true);
                            detailsObject.remove("bookmark_id");
                            detailsObject.put("bookmark_id", jsonObject.getString("bookmark_id"));
                            Toast.makeText(getApplicationContext(), "Bookmark Added", Toast.LENGTH_SHORT).show();
                            activityGroupingBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // On 401 or 403 it repeats the same post with the same body after a successful token
            // refresh. The failure toast is shown first in every case.
            @Override
            public void onFailure(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403))
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), aBoolean -> { if (aBoolean) addToBookmarkApi(postObject); });
            }
        });
    }

    /**
     * Deletes by id with the URL built as BOOKMARK_API, then the id, then a trailing slash. For an
     * id of "17" this is BOOKMARK_API followed by "17/". On a true status it clears is_bookmarked,
     * closes the remove dialog and turns the icon grey.
     */
    private void deleteBookmarkApi(String bookmarkId) {
        String baseUrl = BOOKMARK_API + bookmarkId + "/";
        ApiHandler jsonHandler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        jsonHandler.delete(baseUrl, true);
        jsonHandler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(decodeUTFString(response));
                        // A false status leaves the dialog open and the state unchanged, with no
                        // message shown.
                        if (jsonObject.getBoolean("status")) {
                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", false);
                            removeDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Bookmark Removed", Toast.LENGTH_SHORT).show();
                            activityGroupingBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), android.graphics.PorterDuff.Mode.SRC_IN);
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
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403))
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), aBoolean -> { if (aBoolean) deleteBookmarkApi(bookmarkId); });
            }
        });
    }

    /**
     * Mirrors onItemClick but for ingredient rows, whose objects use the item_type and item_id
     * keys. Any type that is not one of the three exact names opens the provider screen.
     */
    private void onIngredientListClick(JSONObject jsonObject) {
        try {
            if (jsonObject.getString("item_type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else if (jsonObject.getString("item_type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else if (jsonObject.getString("item_type").equals("Grouping")) {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class)
                        .putExtra("id", jsonObject.getString("item_id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a local dialog, since only its own buttons dismiss it. The back icon and "later" both
     * just close it. OK starts the subscription screen and then closes the dialog.
     */
    private void showSubscriptionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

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

        // The explicit GroupingDetailsActivity.this context is needed here because inside an
        // anonymous listener plain "this" is the listener itself.
        dialogSubscriptionOkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GroupingDetailsActivity.this, SubscriptionActivity.class));
                dialog.dismiss();
            }
        });

    }
}
