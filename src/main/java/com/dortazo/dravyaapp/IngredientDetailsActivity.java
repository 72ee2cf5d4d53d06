/*
 * Displays one ingredient's record as a long page of collapsible sections, fetched as JSON using
 * the id passed in the launching intent. onCreate binds the views, wires every expand/collapse
 * header and action button, and installs empty RecyclerView adapters; it requests no data.
 * onResume then starts a chain of requests: details, then featured items, then products containing
 * the ingredient, each step started from the previous step's success handler. The parsed details
 * live in detailsObject, which the click handlers, QR, share and bookmark code all read and which
 * the bookmark calls update in place. Premium status from UserDataSource gates the references
 * list, the sharp image, the full-screen viewer and bookmarks.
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
import com.dortazo.dravyaapp.adapters.AdverseEffectListAdapter;
import com.dortazo.dravyaapp.adapters.AntidoteListAdapter;
import com.dortazo.dravyaapp.adapters.AvoidInListAdapter;
import com.dortazo.dravyaapp.adapters.BeneficialInListAdapter;
import com.dortazo.dravyaapp.adapters.ChemicalConstituentListAdapter;
import com.dortazo.dravyaapp.adapters.CommonNameListAdapter;
import com.dortazo.dravyaapp.adapters.CultivationListAdapter;
import com.dortazo.dravyaapp.adapters.DistributionListAdapter;
import com.dortazo.dravyaapp.adapters.EndPageFeaturedListAdapter;
import com.dortazo.dravyaapp.adapters.InCompatibilityListAdapter;
import com.dortazo.dravyaapp.adapters.MarketPriceListAdapter;
import com.dortazo.dravyaapp.adapters.MarketSampleListAdapter;
import com.dortazo.dravyaapp.adapters.MarketedProviderListAdapter;
import com.dortazo.dravyaapp.adapters.MetabolicEffectListAdapter;
import com.dortazo.dravyaapp.adapters.ModernHerbologyListAdapter;
import com.dortazo.dravyaapp.adapters.NutritionalInfoListAdapter;
import com.dortazo.dravyaapp.adapters.OtherOpinionMAListAdapter;
import com.dortazo.dravyaapp.adapters.OtherOpinionPotencyListAdapter;
import com.dortazo.dravyaapp.adapters.OtherOpinionPropertyListAdapter;
import com.dortazo.dravyaapp.adapters.OtherOpinionSAListAdapter;
import com.dortazo.dravyaapp.adapters.OtherOpinionTasteListAdapter;
import com.dortazo.dravyaapp.adapters.PotencyListAdapter;
import com.dortazo.dravyaapp.adapters.PrimeRemedyListAdapter;
import com.dortazo.dravyaapp.adapters.ProcessingListAdapter;
import com.dortazo.dravyaapp.adapters.ProductContainsListAdapter;
import com.dortazo.dravyaapp.adapters.PropertyListAdapter;
import com.dortazo.dravyaapp.adapters.ReferenceListAdapter;
import com.dortazo.dravyaapp.adapters.ReferenceMiniListAdapter;
import com.dortazo.dravyaapp.adapters.RelationsListAdapter;
import com.dortazo.dravyaapp.adapters.SpecialActionListAdapter;
import com.dortazo.dravyaapp.adapters.SubstituteListAdapter;
import com.dortazo.dravyaapp.adapters.TasteListAdapter;
import com.dortazo.dravyaapp.adapters.VarietiesListAdapter;
import com.dortazo.dravyaapp.core.ApiHandler;
import com.dortazo.dravyaapp.core.BaseActivity;
import com.dortazo.dravyaapp.core.ProgressDialog;
import com.dortazo.dravyaapp.core.RefreshAuthTokens;
import com.dortazo.dravyaapp.core.ShareHelper;
import com.dortazo.dravyaapp.core.WebConstants;
import com.dortazo.dravyaapp.databases.UserDataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.zxing.WriterException;

import java.util.Objects;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing WebConstants lets the code below use INGREDIENT_DETAILS_API,
 * END_PAGE_FEATURED_LIS_API, SEARCH_LIST_API, BOOKMARK_API, REPLACE_ID, SCHEME and AUTHORITY
 * without qualification. decodeUTFString and saveQrCodeImage are likewise called here without a
 * receiver.
 */
public class IngredientDetailsActivity extends AppCompatActivity implements WebConstants {
    /**
     * Views come in header/body pairs. Tapping a header layout such as activityIngredientTasteLL
     * flips the visibility of its body, which is a …DetailsLL or a RecyclerView, and rotates the
     * matching arrow. Several of these headers are also whole sections that setIngredientDetails
     * or setAyurvedaDetails hide outright when their JSON is empty. The final group holds the QR
     * download row and the floating quick-action menu with its entries.
     */
    LinearLayout activityIngredientFullInfoLL, activityIngredientFullInfoDetailsLL, activityIngredientBasicInfoLL, activityIngredientBasicInfoDetailsLL, activityIngredientCommonNameLL, activityIngredientCNDetailsLL, activityIngredientReferencesLL, activityIngredientReferencesDetailsLL, activityIngredientDistributionLL, activityIngredientDistributionDetailsLL, activityIngredientCultivationLL, activityIngredientMarketSampleLL, activityIngredientModernConceptsLL, activityIngredientModernConceptsDetailsLL, activityIngredientMarketInfoLL, activityIngredientMarketInfoDetailsLL,
            activityIngredientNutritionalDetailsLL, activityIngredientChemConstLL, activityIngredientNutritionalLL, activityIngredientModernHerbLL, activityIngredientDistributionDetailsSubLL,
            activityIngredientAyurvedaLL, activityIngredientAyurvedaDetailsLL, activityIngredientActionsLL, activityIngredientBeneficialInLL, activityIngredientPrimeRemedyLL, activityIngredientSimpleRemediesLL, activityIngredientAdverseEffectsLL, activityIngredientVarietiesLL, activityIngredientSubstitutesLL,
            activityIngredientAntidoteLL, activityIngredientAvoidInLL, activityIngredientProcessingLL, activityIngredientIncompatibilitiesLL, activityIngredientRelationsLL, activityIngredientDescriptionLL, activityIngredientAbsoluteContraLL, activityIngredientConservationLL, activityIngredientToxicityLL,
            activityIngredientControversiesLL, activityIngredientMarketInfoPriceLL, activityIngredientMarketInfoProvidersLL, activityIngredientProductContainsLL, activityIngredientAyurvedaPharmaLL, activityIngredientAyurvedaPharmaDetailsLL, activityIngredientTasteLL, activityIngredientTasteDetailsLL,
            activityIngredientPropertiesLL, activityIngredientPropertiesDetailsLL, activityIngredientPotencyLL, activityIngredientPotencyDetailsLL, activityIngredientMBLL, activityIngredientMBDetailsLL, activityIngredientSpecialActionLL, activityIngredientSpecialActionDetailsLL,
            activityIngredientDetailsDownloadQRLL, activityIngredientFloatingOpenLL, activityIngredientUnitConverterLL, activityIngredientChangeLanguageLL, activityIngredientGoTopLL, activityIngredientExpandCollapseLL;
    /**
     * Most values sit under a …TitleTV label, and the render code shows or hides label and value
     * together so a label never appears without text. The Accepted/OtherOpinion labels head the
     * two lists of each Ayurveda property section. activityIngredientDetailsTitleTV also supplies
     * the name to the full-screen viewer and the bookmark dialogs. activityIngredientSNTV supplies
     * the scientific name used by sharing.
     */
    TextView activityIngredientDetailsTitleTV, activityIngredientSNTitleTV, activityIngredientSNTV, activityIngredientSNDescTV, activityIngredientFamilyTitleTV, activityIngredientChemicalFormulaTitleTV, activityIngredientFamilyTV, activityIngredientChemicalFormulaTV, activityIngredientOresTitleTV, activityIngredientOresTV, activityIngredientSourceTitleTV,
            activityIngredientSourceTV, activityIngredientPrimaryUseTitleTV, activityIngredientPrimaryUseTV, activityIngredientPartUsedTitleTV, activityIngredientPartUsedTV, activityIngredientControversiesTV, activityIngredientToxicityTV, activityIngredientConservationTV, activityIngredientDescriptionTV,
            activityIngredientAbsoluteContraTV, activityIngredientDistOriginTV, activityIngredientNutritionalSFTV, activityIngredientNutritionalNGNSTV, activityIngredientNutritionalEGLTV, activityIngredientProductContainsTV, activityIngredientDetailsFeaturedTV, activityIngredientAcceptedTasteTV,
            activityIngredientOtherOpinionTasteTV, activityIngredientDetailsAPTV, activityIngredientDetailsOtherOpinionsAPTV, activityIngredientAcceptedPotencyTV, activityIngredientPotencyOtherOpinionTV, activityIngredientAcceptedMBTV, activityIngredientOtherOpinionMBTV,
            activityIngredientAcceptedSpecialActionTV, activityIngredientOtherOpinionSpecialActionTV;
    /**
     * Arrow icons carry section state through rotation only: 90 degrees when the body is
     * collapsed, -90 when expanded. The other icons are actions (back, bookmark, video, share) and
     * the premium badge shown over a blurred image. The bookmark icon's tint mirrors the
     * is_bookmarked flag.
     */
    AppCompatImageView activityIngredientDetailsBackIV, activityIngredientFullInfoArrowIV, activityIngredientBasicInfoArrowIV, activityIngredientCommonNameArrowIV, activityIngredientReferencesArrowIV, activityIngredientBookmarkIV, activityIngredientDistributionIV,
            activityIngredientCultivationIV, activityIngredientMarketSampleIV, activityIngredientModernConceptsIV, activityIngredientMarketInfoIV, activityIngredientAyurvedaIV, activityIngredientChemConstIV, activityIngredientNutritionalIV, activityIngredientModernHerbIV, activityIngredientActionsIV,
            activityIngredientBeneficialInIV, activityIngredientPrimeRemedyIV, activityIngredientSimpleRemediesIV, activityIngredientAdverseEffectsIV, activityIngredientVarietiesIV, activityIngredientSubstitutesIV, activityIngredientAntidoteIV, activityIngredientAvoidInIV, activityIngredientProcessingIV,
            activityIngredientIncompatibilitiesIV, activityIngredientRelationsIV, activityIngredientDetailsPremiumIV, activityIngredientDetailsVideoIV, activityIngredientProductContainsIV, activityIngredientAyurvedaPharmaIV, activityIngredientTasteIV, activityIngredientPropertiesIV,
            activityIngredientPotencyIV, activityIngredientMBIV, activityIngredientSpecialActionIV, activityIngredientMarketInfoPriceIV, activityIngredientMarketInfoProvidersIV, activityIngredientDetailsShareIV;
    /**
     * Each list below is given its layout manager and adapter once in onCreate and keeps them for
     * the activity's life. Rows reach the lists only through notifyList calls made after a
     * response has been parsed.
     */
    RecyclerView activityIngredientCommonNamesRV, activityIngredientReferencesRV, activityIngredientDetailsFeaturedRV, activityIngredientCultivationRV, activityIngredientDistributionRV, activityIngredientMarketSampleRV, activityIngredientActionsRV, activityIngredientBeneficialInRV,
            activityIngredientPrimeRemedyRV, activityIngredientSimpleRemediesRV, activityIngredientAdverseEffectsRV, activityIngredientVarietiesRV, activityIngredientSubstitutesRV, activityIngredientAntidoteRV, activityIngredientAvoidInRV, activityIngredientProcessingRV,
            activityIngredientIncompatibilitiesRV, activityIngredientRelationsRV, activityIngredientProductContainsRV, activityIngredientAcceptedTasteRV, activityIngredientOtherOpinionTasteRV, activityIngredientDetailsAPRV, activityIngredientDetailsAPOtherOpinionRV, activityIngredientAcceptedPotencyRV,
            activityIngredientPotencyOtherOpinionRV, activityIngredientAcceptedMBRV, activityIngredientOtherOpinionMBRV, activityIngredientAcceptedSpecialActionRV, activityIngredientOtherOpinionSpecialActionRV, activityIngredientDistReferenceRV, activityIngredientChemConstRV,
            activityIngredientNutritionalRV, activityIngredientModernHerbRV, activityIngredientMarketInfoPriceRV, activityIngredientMarketInfoProvidersRV;
    /**
     * Shows the first entry of the "images" array, loaded sharp for premium users and through a
     * blur postprocessor for everyone else.
     */
    SimpleDraweeView activityIngredientDetailsImageSDV;
    /**
     * The image card opens the full-screen viewer. The two floating cards swap the round
     * quick-action button with the expanded menu held in activityIngredientFloatingOpenLL, so only
     * one of them is visible at a time.
     */
    CardView activityIngredientDetailsImageCV, activityIngredientFloatingButtonCV, activityIngredientFloatingCloseCV;
    /**
     * Scroll container for the whole page; the Go-to-top menu entry scrolls it back to the origin.
     */
    NestedScrollView activityIngredientNSV;
    /**
     * Each adapter is created once with an empty JSONArray and never replaced. Every load pushes
     * new arrays in through notifyList, so a reload triggered by onResume reuses the same adapter
     * objects and their select listeners.
     */
    CommonNameListAdapter commonNameListAdapter;
    ReferenceListAdapter referenceListAdapter;
    DistributionListAdapter distributionListAdapter;
    ModernHerbologyListAdapter modernHerbologyListAdapter;
    CultivationListAdapter cultivationListAdapter;
    MarketSampleListAdapter marketSampleListAdapter;
    MarketPriceListAdapter marketPriceListAdapter;
    ChemicalConstituentListAdapter chemicalConstituentListAdapter;
    NutritionalInfoListAdapter nutritionalInfoListAdapter;
    EndPageFeaturedListAdapter endPageFeaturedListAdapter;
    ActionsListAdapter actionsListAdapter;
    BeneficialInListAdapter beneficialInListAdapter;
    PrimeRemedyListAdapter primeRemedyListAdapter;
    AdverseEffectListAdapter adverseEffectListAdapter;
    VarietiesListAdapter varietiesListAdapter;
    SubstituteListAdapter substituteListAdapter;
    AntidoteListAdapter antidoteListAdapter;
    AvoidInListAdapter avoidInListAdapter;
    ProcessingListAdapter processingListAdapter;
    InCompatibilityListAdapter inCompatibilityListAdapter;
    RelationsListAdapter relationsListAdapter;
    ProductContainsListAdapter productContainsListAdapter;
    TasteListAdapter tasteListAdapter;
    OtherOpinionTasteListAdapter otherOpinionTasteListAdapter;
    PropertyListAdapter propertyListAdapter;
    OtherOpinionPropertyListAdapter otherOpinionPropertyListAdapter;
    PotencyListAdapter potencyListAdapter;
    OtherOpinionPotencyListAdapter otherOpinionPotencyListAdapter;
    MetabolicEffectListAdapter metabolicEffectListAdapter;
    OtherOpinionMAListAdapter otherOpinionMAListAdapter;
    SpecialActionListAdapter specialActionListAdapter;
    OtherOpinionSAListAdapter otherOpinionSAListAdapter;
    ReferenceMiniListAdapter referenceMiniListAdapter;
    MarketedProviderListAdapter marketedProviderListAdapter;
    /**
     * Blocks the screen only while the main details request runs. The featured and products
     * requests that follow it load in the background without a spinner.
     */
    ProgressDialog progressDialog;
    /**
     * Premium status is asked for at the moment of each check: a tap on references, the image or
     * the bookmark, and each image render. No copy of it is kept in this activity.
     */
    UserDataSource userDataSource;
    /**
     * Holds the last parsed details response. It starts as an empty object rather than null, so a
     * handler tapped before the first load fails with a caught JSONException (for example
     * getString("id") on a missing key) instead of a NullPointerException. The bookmark callbacks
     * edit it in place, so later taps see the new state without a reload.
     */
    JSONObject detailsObject = new JSONObject();
    /**
     * Id taken from the launching intent. It builds the details and featured URLs on every resume.
     */
    String ingredientId;

    /**
     * Encoder and bitmap of the most recent QR code; each call to generateQrCode overwrites both.
     */
    QRGEncoder qrgEncoder;
    Bitmap bitmap;
    /**
     * Kept as fields because the bookmark API callbacks, not the dialogs' own buttons, dismiss
     * these dialogs once the server confirms the change.
     */
    Dialog addDialog, removeDialog;

    /**
     * Builds the page: binds every view, attaches all click handlers and installs empty adapters.
     * No data is requested here. The first fetch happens in onResume, which Android calls after
     * onCreate and onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which all search this layout.
        setContentView(R.layout.activity_ingredient_details);

        // Created here because onResume shows it at the start of every details request, including
        // the first.
        progressDialog = new ProgressDialog(this);

        // Shared instance used for every premium check in this activity.
        userDataSource = UserDataSource.sharedInstance(this);

        // Binding block. Each lookup depends on the id existing in activity_ingredient_details.
        // findViewById returns null for an id it cannot find, and the first listener or visibility
        // call on that view would then throw.
        activityIngredientFullInfoLL = (LinearLayout) findViewById(R.id.activityIngredientFullInfoLL);
        activityIngredientFullInfoDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientFullInfoDetailsLL);
        activityIngredientBasicInfoLL = (LinearLayout) findViewById(R.id.activityIngredientBasicInfoLL);
        activityIngredientBasicInfoDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientBasicInfoDetailsLL);
        activityIngredientCommonNameLL = (LinearLayout) findViewById(R.id.activityIngredientCommonNameLL);
        activityIngredientCNDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientCNDetailsLL);
        activityIngredientReferencesLL = (LinearLayout) findViewById(R.id.activityIngredientReferencesLL);
        activityIngredientReferencesDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientReferencesDetailsLL);
        activityIngredientDistributionLL = (LinearLayout) findViewById(R.id.activityIngredientDistributionLL);
        activityIngredientDistributionDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientDistributionDetailsLL);
        activityIngredientCultivationLL = (LinearLayout) findViewById(R.id.activityIngredientCultivationLL);
        activityIngredientMarketSampleLL = (LinearLayout) findViewById(R.id.activityIngredientMarketSampleLL);
        activityIngredientModernConceptsLL = (LinearLayout) findViewById(R.id.activityIngredientModernConceptsLL);
        activityIngredientModernConceptsDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientModernConceptsDetailsLL);
        activityIngredientMarketInfoLL = (LinearLayout) findViewById(R.id.activityIngredientMarketInfoLL);
        activityIngredientMarketInfoDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientMarketInfoDetailsLL);
        activityIngredientNutritionalDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientNutritionalDetailsLL);
        activityIngredientChemConstLL = (LinearLayout) findViewById(R.id.activityIngredientChemConstLL);
        activityIngredientNutritionalLL = (LinearLayout) findViewById(R.id.activityIngredientNutritionalLL);
        activityIngredientModernHerbLL = (LinearLayout) findViewById(R.id.activityIngredientModernHerbLL);
        activityIngredientDistributionDetailsSubLL = (LinearLayout) findViewById(R.id.activityIngredientDistributionDetailsSubLL);
        activityIngredientAyurvedaLL = (LinearLayout) findViewById(R.id.activityIngredientAyurvedaLL);
        activityIngredientAyurvedaDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientAyurvedaDetailsLL);
        activityIngredientActionsLL = (LinearLayout) findViewById(R.id.activityIngredientActionsLL);
        activityIngredientBeneficialInLL = (LinearLayout) findViewById(R.id.activityIngredientBeneficialInLL);
        activityIngredientPrimeRemedyLL = (LinearLayout) findViewById(R.id.activityIngredientPrimeRemedyLL);
        activityIngredientSimpleRemediesLL = (LinearLayout) findViewById(R.id.activityIngredientSimpleRemediesLL);
        activityIngredientAdverseEffectsLL = (LinearLayout) findViewById(R.id.activityIngredientAdverseEffectsLL);
        activityIngredientVarietiesLL = (LinearLayout) findViewById(R.id.activityIngredientVarietiesLL);
        activityIngredientSubstitutesLL = (LinearLayout) findViewById(R.id.activityIngredientSubstitutesLL);
        activityIngredientAntidoteLL = (LinearLayout) findViewById(R.id.activityIngredientAntidoteLL);
        activityIngredientAvoidInLL = (LinearLayout) findViewById(R.id.activityIngredientAvoidInLL);
        activityIngredientProcessingLL = (LinearLayout) findViewById(R.id.activityIngredientProcessingLL);
        activityIngredientIncompatibilitiesLL = (LinearLayout) findViewById(R.id.activityIngredientIncompatibilitiesLL);
        activityIngredientRelationsLL = (LinearLayout) findViewById(R.id.activityIngredientRelationsLL);
        activityIngredientDescriptionLL = (LinearLayout) findViewById(R.id.activityIngredientDescriptionLL);
        activityIngredientAbsoluteContraLL = (LinearLayout) findViewById(R.id.activityIngredientAbsoluteContraLL);
        activityIngredientConservationLL = (LinearLayout) findViewById(R.id.activityIngredientConservationLL);
        activityIngredientToxicityLL = (LinearLayout) findViewById(R.id.activityIngredientToxicityLL);
        activityIngredientControversiesLL = (LinearLayout) findViewById(R.id.activityIngredientControversiesLL);
        activityIngredientMarketInfoPriceLL = (LinearLayout) findViewById(R.id.activityIngredientMarketInfoPriceLL);
        activityIngredientMarketInfoProvidersLL = (LinearLayout) findViewById(R.id.activityIngredientMarketInfoProvidersLL);
        activityIngredientProductContainsLL = (LinearLayout) findViewById(R.id.activityIngredientProductContainsLL);
        activityIngredientAyurvedaPharmaLL = (LinearLayout) findViewById(R.id.activityIngredientAyurvedaPharmaLL);
        activityIngredientAyurvedaPharmaDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientAyurvedaPharmaDetailsLL);
        activityIngredientTasteLL = (LinearLayout) findViewById(R.id.activityIngredientTasteLL);
        activityIngredientTasteDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientTasteDetailsLL);
        activityIngredientPropertiesLL = (LinearLayout) findViewById(R.id.activityIngredientPropertiesLL);
        activityIngredientPropertiesDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientPropertiesDetailsLL);
        activityIngredientPotencyLL = (LinearLayout) findViewById(R.id.activityIngredientPotencyLL);
        activityIngredientPotencyDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientPotencyDetailsLL);
        activityIngredientMBLL = (LinearLayout) findViewById(R.id.activityIngredientMBLL);
        activityIngredientMBDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientMBDetailsLL);
        activityIngredientSpecialActionLL = (LinearLayout) findViewById(R.id.activityIngredientSpecialActionLL);
        activityIngredientSpecialActionDetailsLL = (LinearLayout) findViewById(R.id.activityIngredientSpecialActionDetailsLL);
        activityIngredientDetailsDownloadQRLL = (LinearLayout) findViewById(R.id.activityIngredientDetailsDownloadQRLL);
        activityIngredientFloatingOpenLL = (LinearLayout) findViewById(R.id.activityIngredientFloatingOpenLL);
        activityIngredientUnitConverterLL = (LinearLayout) findViewById(R.id.activityIngredientUnitConverterLL);
        activityIngredientChangeLanguageLL = (LinearLayout) findViewById(R.id.activityIngredientChangeLanguageLL);
        activityIngredientGoTopLL = (LinearLayout) findViewById(R.id.activityIngredientGoTopLL);
        activityIngredientExpandCollapseLL = (LinearLayout) findViewById(R.id.activityIngredientExpandCollapseLL);


        activityIngredientDetailsTitleTV = (TextView) findViewById(R.id.activityIngredientDetailsTitleTV);
        activityIngredientSNTitleTV = (TextView) findViewById(R.id.activityIngredientSNTitleTV);
        activityIngredientSNTV = (TextView) findViewById(R.id.activityIngredientSNTV);
        activityIngredientSNDescTV = (TextView) findViewById(R.id.activityIngredientSNDescTV);
        activityIngredientFamilyTitleTV = (TextView) findViewById(R.id.activityIngredientFamilyTitleTV);
        activityIngredientChemicalFormulaTitleTV = (TextView) findViewById(R.id.activityIngredientChemicalFormulaTitleTV);
        activityIngredientFamilyTV = (TextView) findViewById(R.id.activityIngredientFamilyTV);
        activityIngredientChemicalFormulaTV = (TextView) findViewById(R.id.activityIngredientChemicalFormulaTV);
        activityIngredientOresTitleTV = (TextView) findViewById(R.id.activityIngredientOresTitleTV);
        activityIngredientOresTV = (TextView) findViewById(R.id.activityIngredientOresTV);
        activityIngredientSourceTitleTV = (TextView) findViewById(R.id.activityIngredientSourceTitleTV);
        activityIngredientSourceTV = (TextView) findViewById(R.id.activityIngredientSourceTV);
        activityIngredientPrimaryUseTitleTV = (TextView) findViewById(R.id.activityIngredientPrimaryUseTitleTV);
        activityIngredientPrimaryUseTV = (TextView) findViewById(R.id.activityIngredientPrimaryUseTV);
        activityIngredientPartUsedTitleTV = (TextView) findViewById(R.id.activityIngredientPartUsedTitleTV);
        activityIngredientPartUsedTV = (TextView) findViewById(R.id.activityIngredientPartUsedTV);
        activityIngredientControversiesTV = (TextView) findViewById(R.id.activityIngredientControversiesTV);
        activityIngredientToxicityTV = (TextView) findViewById(R.id.activityIngredientToxicityTV);
        activityIngredientConservationTV = (TextView) findViewById(R.id.activityIngredientConservationTV);
        activityIngredientDescriptionTV = (TextView) findViewById(R.id.activityIngredientDescriptionTV);
        activityIngredientAbsoluteContraTV = (TextView) findViewById(R.id.activityIngredientAbsoluteContraTV);
        activityIngredientDistOriginTV = (TextView) findViewById(R.id.activityIngredientDistOriginTV);
        activityIngredientNutritionalSFTV = (TextView) findViewById(R.id.activityIngredientNutritionalSFTV);
        activityIngredientNutritionalNGNSTV = (TextView) findViewById(R.id.activityIngredientNutritionalNGNSTV);
        activityIngredientNutritionalEGLTV = (TextView) findViewById(R.id.activityIngredientNutritionalEGLTV);
        activityIngredientProductContainsTV = (TextView) findViewById(R.id.activityIngredientProductContainsTV);
        activityIngredientDetailsFeaturedTV = (TextView) findViewById(R.id.activityIngredientDetailsFeaturedTV);
        activityIngredientAcceptedTasteTV = (TextView) findViewById(R.id.activityIngredientAcceptedTasteTV);
        activityIngredientOtherOpinionTasteTV = (TextView) findViewById(R.id.activityIngredientOtherOpinionTasteTV);
        activityIngredientDetailsAPTV = (TextView) findViewById(R.id.activityIngredientDetailsAPTV);
        activityIngredientDetailsOtherOpinionsAPTV = (TextView) findViewById(R.id.activityIngredientDetailsOtherOpinionsAPTV);
        activityIngredientAcceptedPotencyTV = (TextView) findViewById(R.id.activityIngredientAcceptedPotencyTV);
        activityIngredientPotencyOtherOpinionTV = (TextView) findViewById(R.id.activityIngredientPotencyOtherOpinionTV);
        activityIngredientAcceptedMBTV = (TextView) findViewById(R.id.activityIngredientAcceptedMBTV);
        activityIngredientOtherOpinionMBTV = (TextView) findViewById(R.id.activityIngredientOtherOpinionMBTV);
        activityIngredientAcceptedSpecialActionTV = (TextView) findViewById(R.id.activityIngredientAcceptedSpecialActionTV);
        activityIngredientOtherOpinionSpecialActionTV = (TextView) findViewById(R.id.activityIngredientOtherOpinionSpecialActionTV);

        activityIngredientDetailsBackIV = (AppCompatImageView) findViewById(R.id.activityIngredientDetailsBackIV);
        activityIngredientFullInfoArrowIV = (AppCompatImageView) findViewById(R.id.activityIngredientFullInfoArrowIV);
        activityIngredientBasicInfoArrowIV = (AppCompatImageView) findViewById(R.id.activityIngredientBasicInfoArrowIV);
        activityIngredientCommonNameArrowIV = (AppCompatImageView) findViewById(R.id.activityIngredientCommonNameArrowIV);
        activityIngredientReferencesArrowIV = (AppCompatImageView) findViewById(R.id.activityIngredientReferencesArrowIV);
        activityIngredientBookmarkIV = (AppCompatImageView) findViewById(R.id.activityIngredientBookmarkIV);
        activityIngredientDistributionIV = (AppCompatImageView) findViewById(R.id.activityIngredientDistributionIV);
        activityIngredientCultivationIV = (AppCompatImageView) findViewById(R.id.activityIngredientCultivationIV);
        activityIngredientMarketSampleIV = (AppCompatImageView) findViewById(R.id.activityIngredientMarketSampleIV);
        activityIngredientModernConceptsIV = (AppCompatImageView) findViewById(R.id.activityIngredientModernConceptsIV);
        activityIngredientMarketInfoIV = (AppCompatImageView) findViewById(R.id.activityIngredientMarketInfoIV);
        activityIngredientAyurvedaIV = (AppCompatImageView) findViewById(R.id.activityIngredientAyurvedaIV);
        activityIngredientChemConstIV = (AppCompatImageView) findViewById(R.id.activityIngredientChemConstIV);
        activityIngredientNutritionalIV = (AppCompatImageView) findViewById(R.id.activityIngredientNutritionalIV);
        activityIngredientModernHerbIV = (AppCompatImageView) findViewById(R.id.activityIngredientModernHerbIV);
        activityIngredientActionsIV = (AppCompatImageView) findViewById(R.id.activityIngredientActionsIV);
        activityIngredientBeneficialInIV = (AppCompatImageView) findViewById(R.id.activityIngredientBeneficialInIV);
        activityIngredientPrimeRemedyIV = (AppCompatImageView) findViewById(R.id.activityIngredientPrimeRemedyIV);
        activityIngredientSimpleRemediesIV = (AppCompatImageView) findViewById(R.id.activityIngredientSimpleRemediesIV);
        activityIngredientAdverseEffectsIV = (AppCompatImageView) findViewById(R.id.activityIngredientAdverseEffectsIV);
        activityIngredientVarietiesIV = (AppCompatImageView) findViewById(R.id.activityIngredientVarietiesIV);
        activityIngredientSubstitutesIV = (AppCompatImageView) findViewById(R.id.activityIngredientSubstitutesIV);
        activityIngredientAntidoteIV = (AppCompatImageView) findViewById(R.id.activityIngredientAntidoteIV);
        activityIngredientAvoidInIV = (AppCompatImageView) findViewById(R.id.activityIngredientAvoidInIV);
        activityIngredientProcessingIV = (AppCompatImageView) findViewById(R.id.activityIngredientProcessingIV);
        activityIngredientIncompatibilitiesIV = (AppCompatImageView) findViewById(R.id.activityIngredientIncompatibilitiesIV);
        activityIngredientRelationsIV = (AppCompatImageView) findViewById(R.id.activityIngredientRelationsIV);
        activityIngredientDetailsPremiumIV = (AppCompatImageView) findViewById(R.id.activityIngredientDetailsPremiumIV);
        activityIngredientDetailsVideoIV = (AppCompatImageView) findViewById(R.id.activityIngredientDetailsVideoIV);
        activityIngredientProductContainsIV = (AppCompatImageView) findViewById(R.id.activityIngredientProductContainsIV);
        activityIngredientAyurvedaPharmaIV = (AppCompatImageView) findViewById(R.id.activityIngredientAyurvedaPharmaIV);
        activityIngredientTasteIV = (AppCompatImageView) findViewById(R.id.activityIngredientTasteIV);
        activityIngredientPropertiesIV = (AppCompatImageView) findViewById(R.id.activityIngredientPropertiesIV);
        activityIngredientPotencyIV = (AppCompatImageView) findViewById(R.id.activityIngredientPotencyIV);
        activityIngredientMBIV = (AppCompatImageView) findViewById(R.id.activityIngredientMBIV);
        activityIngredientSpecialActionIV = (AppCompatImageView) findViewById(R.id.activityIngredientSpecialActionIV);
        activityIngredientMarketInfoPriceIV = (AppCompatImageView) findViewById(R.id.activityIngredientMarketInfoPriceIV);
        activityIngredientMarketInfoProvidersIV = (AppCompatImageView) findViewById(R.id.activityIngredientMarketInfoProvidersIV);
        activityIngredientDetailsShareIV = (AppCompatImageView) findViewById(R.id.activityIngredientDetailsShareIV);

        activityIngredientCommonNamesRV = (RecyclerView) findViewById(R.id.activityIngredientCommonNamesRV);
        activityIngredientReferencesRV = (RecyclerView) findViewById(R.id.activityIngredientReferencesRV);
        activityIngredientDetailsFeaturedRV = (RecyclerView) findViewById(R.id.activityIngredientDetailsFeaturedRV);
        activityIngredientCultivationRV = (RecyclerView) findViewById(R.id.activityIngredientCultivationRV);
        activityIngredientDistributionRV = (RecyclerView) findViewById(R.id.activityIngredientDistributionRV);
        activityIngredientMarketSampleRV = (RecyclerView) findViewById(R.id.activityIngredientMarketSampleRV);
        activityIngredientActionsRV = (RecyclerView) findViewById(R.id.activityIngredientActionsRV);
        activityIngredientBeneficialInRV = (RecyclerView) findViewById(R.id.activityIngredientBeneficialInRV);
        activityIngredientPrimeRemedyRV = (RecyclerView) findViewById(R.id.activityIngredientPrimeRemedyRV);
        activityIngredientSimpleRemediesRV = (RecyclerView) findViewById(R.id.activityIngredientSimpleRemediesRV);
        activityIngredientAdverseEffectsRV = (RecyclerView) findViewById(R.id.activityIngredientAdverseEffectsRV);
        activityIngredientVarietiesRV = (RecyclerView) findViewById(R.id.activityIngredientVarietiesRV);
        activityIngredientSubstitutesRV = (RecyclerView) findViewById(R.id.activityIngredientSubstitutesRV);
        activityIngredientAntidoteRV = (RecyclerView) findViewById(R.id.activityIngredientAntidoteRV);
        activityIngredientAvoidInRV = (RecyclerView) findViewById(R.id.activityIngredientAvoidInRV);
        activityIngredientProcessingRV = (RecyclerView) findViewById(R.id.activityIngredientProcessingRV);
        activityIngredientIncompatibilitiesRV = (RecyclerView) findViewById(R.id.activityIngredientIncompatibilitiesRV);
        activityIngredientRelationsRV = (RecyclerView) findViewById(R.id.activityIngredientRelationsRV);
        activityIngredientProductContainsRV = (RecyclerView) findViewById(R.id.activityIngredientProductContainsRV);
        activityIngredientAcceptedTasteRV = (RecyclerView) findViewById(R.id.activityIngredientAcceptedTasteRV);
        activityIngredientOtherOpinionTasteRV = (RecyclerView) findViewById(R.id.activityIngredientOtherOpinionTasteRV);
        activityIngredientDetailsAPRV = (RecyclerView) findViewById(R.id.activityIngredientDetailsAPRV);
        activityIngredientDetailsAPOtherOpinionRV = (RecyclerView) findViewById(R.id.activityIngredientDetailsAPOtherOpinionRV);
        activityIngredientAcceptedPotencyRV = (RecyclerView) findViewById(R.id.activityIngredientAcceptedPotencyRV);
        activityIngredientPotencyOtherOpinionRV = (RecyclerView) findViewById(R.id.activityIngredientPotencyOtherOpinionRV);
        activityIngredientAcceptedMBRV = (RecyclerView) findViewById(R.id.activityIngredientAcceptedMBRV);
        activityIngredientOtherOpinionMBRV = (RecyclerView) findViewById(R.id.activityIngredientOtherOpinionMBRV);
        activityIngredientAcceptedSpecialActionRV = (RecyclerView) findViewById(R.id.activityIngredientAcceptedSpecialActionRV);
        activityIngredientOtherOpinionSpecialActionRV = (RecyclerView) findViewById(R.id.activityIngredientOtherOpinionSpecialActionRV);
        activityIngredientDistReferenceRV = (RecyclerView) findViewById(R.id.activityIngredientDistReferenceRV);
        activityIngredientChemConstRV = (RecyclerView) findViewById(R.id.activityIngredientChemConstRV);
        activityIngredientNutritionalRV = (RecyclerView) findViewById(R.id.activityIngredientNutritionalRV);
        activityIngredientModernHerbRV = (RecyclerView) findViewById(R.id.activityIngredientModernHerbRV);
        activityIngredientMarketInfoPriceRV = (RecyclerView) findViewById(R.id.activityIngredientMarketInfoPriceRV);
        activityIngredientMarketInfoProvidersRV = (RecyclerView) findViewById(R.id.activityIngredientMarketInfoProvidersRV);

        activityIngredientDetailsImageSDV = (SimpleDraweeView) findViewById(R.id.activityIngredientDetailsImageSDV);
        activityIngredientDetailsImageCV = (CardView) findViewById(R.id.activityIngredientDetailsImageCV);
        activityIngredientFloatingButtonCV = (CardView) findViewById(R.id.activityIngredientFloatingButtonCV);
        activityIngredientFloatingCloseCV = (CardView) findViewById(R.id.activityIngredientFloatingCloseCV);
        activityIngredientNSV = (NestedScrollView) findViewById(R.id.activityIngredientNSV);

        // The launching intent must carry extras with an "id" string. Without extras getExtras()
        // returns null and this line throws. With extras but no "id", ingredientId is null, and
        // String.replace throws in ingredientDetailsApi when onResume builds the URL.
        ingredientId = getIntent().getExtras().getString("id");

        // The back arrow closes only this screen and returns to whatever launched it.
        activityIngredientDetailsBackIV.setOnClickListener(view -> {
            finish();
        });

        // Opening the quick-action menu hides the round button, so exactly one of the two is
        // shown.
        activityIngredientFloatingButtonCV.setOnClickListener(view -> {
            activityIngredientFloatingButtonCV.setVisibility(View.GONE);
            activityIngredientFloatingOpenLL.setVisibility(View.VISIBLE);
        });

        // Reverses the open handler. The menu entries below call performClick on this card so that
        // they share the same closing logic.
        activityIngredientFloatingCloseCV.setOnClickListener(view -> {
            activityIngredientFloatingOpenLL.setVisibility(View.GONE);
            activityIngredientFloatingButtonCV.setVisibility(View.VISIBLE);
        });

        // Closes the menu first, so it is already collapsed when the user comes back from the
        // converter.
        activityIngredientUnitConverterLL.setOnClickListener(view -> {
            activityIngredientFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), UnitConverterActivity.class));
        });

        // The change-language entry opens SettingsActivity. Coming back triggers onResume, which
        // fetches the details again.
        activityIngredientChangeLanguageLL.setOnClickListener(view -> {
            activityIngredientFloatingCloseCV.performClick();
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        });

        // Collapses the menu, then scrolls the NestedScrollView smoothly to its top-left point (0,
        // 0).
        activityIngredientGoTopLL.setOnClickListener(view -> {
            activityIngredientFloatingCloseCV.performClick();
            activityIngredientNSV.smoothScrollTo(0, 0);
        });

        // Master toggle for the full-info block. Collapsing it also forces a set of nested bodies
        // to GONE, so the next expand shows those subsections closed instead of restoring the
        // state they had before.
        activityIngredientFullInfoLL.setOnClickListener(view -> {
            if (activityIngredientFullInfoDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientFullInfoDetailsLL.setVisibility(View.GONE);
                activityIngredientFullInfoArrowIV.setRotation(90);

                // Only the bodies listed here are reset. A new subsection that should close
                // together with its parent must be added to this list.
                activityIngredientBasicInfoDetailsLL.setVisibility(View.GONE);
                activityIngredientCNDetailsLL.setVisibility(View.GONE);
                activityIngredientReferencesDetailsLL.setVisibility(View.GONE);
                activityIngredientModernConceptsDetailsLL.setVisibility(View.GONE);
                activityIngredientChemConstRV.setVisibility(View.GONE);
                activityIngredientNutritionalDetailsLL.setVisibility(View.GONE);
                activityIngredientMarketInfoDetailsLL.setVisibility(View.GONE);
                activityIngredientModernHerbRV.setVisibility(View.GONE);
                activityIngredientMarketInfoProvidersRV.setVisibility(View.GONE);
                activityIngredientCultivationRV.setVisibility(View.GONE);
                activityIngredientDistributionDetailsLL.setVisibility(View.GONE);
            } else {
                activityIngredientFullInfoDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientFullInfoArrowIV.setRotation(-90);
            }
        });

        // Template for every header below. The body's current visibility is the only state kept.
        // If the body is VISIBLE it becomes GONE and the arrow turns to 90. Any other value,
        // including INVISIBLE, counts as closed, so the body becomes VISIBLE and the arrow turns
        // to -90.
        activityIngredientBasicInfoLL.setOnClickListener(view -> {
            if (activityIngredientBasicInfoDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientBasicInfoDetailsLL.setVisibility(View.GONE);
                activityIngredientBasicInfoArrowIV.setRotation(90);
            } else {
                activityIngredientBasicInfoDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientBasicInfoArrowIV.setRotation(-90);
            }
        });

        // The body lists every entry of "common_names". This header is never hidden by
        // setIngredientDetails, so it can open onto an empty list.
        activityIngredientCommonNameLL.setOnClickListener(view -> {
            if (activityIngredientCNDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientCNDetailsLL.setVisibility(View.GONE);
                activityIngredientCommonNameArrowIV.setRotation(90);
            } else {
                activityIngredientCNDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientCommonNameArrowIV.setRotation(-90);
            }
        });

        // Parent of the chemical-constituent and nutritional subsections. setIngredientDetails
        // shows this header only when at least one of them has data.
        activityIngredientModernConceptsLL.setOnClickListener(view -> {
            if (activityIngredientModernConceptsDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientModernConceptsDetailsLL.setVisibility(View.GONE);
                activityIngredientModernConceptsIV.setRotation(90);
            } else {
                activityIngredientModernConceptsDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientModernConceptsIV.setRotation(-90);
            }
        });

        // Toggles the RecyclerView itself, because this subsection has no separate details layout.
        // Its rows come from "chemical_constituent".
        activityIngredientChemConstLL.setOnClickListener(view -> {
            if (activityIngredientChemConstRV.getVisibility() == View.VISIBLE) {
                activityIngredientChemConstRV.setVisibility(View.GONE);
                activityIngredientChemConstIV.setRotation(90);
            } else {
                activityIngredientChemConstRV.setVisibility(View.VISIBLE);
                activityIngredientChemConstIV.setRotation(-90);
            }
        });

        // The body holds the three nutritional text values and the properties list, all read from
        // the "nutritional_information" object.
        activityIngredientNutritionalLL.setOnClickListener(view -> {
            if (activityIngredientNutritionalDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientNutritionalDetailsLL.setVisibility(View.GONE);
                activityIngredientNutritionalIV.setRotation(90);
            } else {
                activityIngredientNutritionalDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientNutritionalIV.setRotation(-90);
            }
        });

        // Rows come from "modern_herbology". The header is hidden whenever that array is empty.
        activityIngredientModernHerbLL.setOnClickListener(view -> {
            if (activityIngredientModernHerbRV.getVisibility() == View.VISIBLE) {
                activityIngredientModernHerbRV.setVisibility(View.GONE);
                activityIngredientModernHerbIV.setRotation(90);
            } else {
                activityIngredientModernHerbRV.setVisibility(View.VISIBLE);
                activityIngredientModernHerbIV.setRotation(-90);
            }
        });

        // Parent of the price and provider lists. It is visible when either "market_price" or
        // "provider" has entries.
        activityIngredientMarketInfoLL.setOnClickListener(view -> {
            if (activityIngredientMarketInfoDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientMarketInfoDetailsLL.setVisibility(View.GONE);
                activityIngredientMarketInfoIV.setRotation(90);
            } else {
                activityIngredientMarketInfoDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientMarketInfoIV.setRotation(-90);
            }
        });

        // Rows come from "market_price". This header is hidden on its own when that array is
        // empty.
        activityIngredientMarketInfoPriceLL.setOnClickListener(view -> {
            if (activityIngredientMarketInfoPriceRV.getVisibility() == View.VISIBLE) {
                activityIngredientMarketInfoPriceRV.setVisibility(View.GONE);
                activityIngredientMarketInfoPriceIV.setRotation(90);
            } else {
                activityIngredientMarketInfoPriceRV.setVisibility(View.VISIBLE);
                activityIngredientMarketInfoPriceIV.setRotation(-90);
            }
        });

        // Rows come from "provider". Tapping a row opens its URL in ShopWebViewActivity.
        activityIngredientMarketInfoProvidersLL.setOnClickListener(view -> {
            if (activityIngredientMarketInfoProvidersRV.getVisibility() == View.VISIBLE) {
                activityIngredientMarketInfoProvidersRV.setVisibility(View.GONE);
                activityIngredientMarketInfoProvidersIV.setRotation(90);
            } else {
                activityIngredientMarketInfoProvidersRV.setVisibility(View.VISIBLE);
                activityIngredientMarketInfoProvidersIV.setRotation(-90);
            }
        });

        // The only toggle with a premium gate. Non-premium users get the subscription dialog, and
        // the references body stays as it was. Rows come from "references".
        activityIngredientReferencesLL.setOnClickListener(view -> {
            if (userDataSource.isPremiumUser()) {
                if (activityIngredientReferencesDetailsLL.getVisibility() == View.VISIBLE) {
                    activityIngredientReferencesDetailsLL.setVisibility(View.GONE);
                    activityIngredientReferencesArrowIV.setRotation(90);
                } else {
                    activityIngredientReferencesDetailsLL.setVisibility(View.VISIBLE);
                    activityIngredientReferencesArrowIV.setRotation(-90);
                }
            } else {
                showSubscriptionDialog();
            }
        });

        // Rows come from "cultivation". The header is hidden when that array is empty, so the
        // toggle only opens a filled list.
        activityIngredientCultivationLL.setOnClickListener(view -> {
            if (activityIngredientCultivationRV.getVisibility() == View.VISIBLE) {
                activityIngredientCultivationRV.setVisibility(View.GONE);
                activityIngredientCultivationIV.setRotation(90);
            } else {
                activityIngredientCultivationRV.setVisibility(View.VISIBLE);
                activityIngredientCultivationIV.setRotation(-90);
            }
        });

        // Rows come from "market_sample". The header is hidden when that array is empty.
        activityIngredientMarketSampleLL.setOnClickListener(view -> {
            if (activityIngredientMarketSampleRV.getVisibility() == View.VISIBLE) {
                activityIngredientMarketSampleRV.setVisibility(View.GONE);
                activityIngredientMarketSampleIV.setRotation(90);
            } else {
                activityIngredientMarketSampleRV.setVisibility(View.VISIBLE);
                activityIngredientMarketSampleIV.setRotation(-90);
            }
        });

        // The body combines the native-habitat block (origin text plus reference chips) with the
        // "distribution_habitat" list. The header shows when either part has data.
        activityIngredientDistributionLL.setOnClickListener(view -> {
            if (activityIngredientDistributionDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientDistributionDetailsLL.setVisibility(View.GONE);
                activityIngredientDistributionIV.setRotation(90);
            } else {
                activityIngredientDistributionDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientDistributionIV.setRotation(-90);
            }
        });

        // Plain toggle for the Ayurveda block. No code in this activity sets this header's own
        // visibility from data.
        activityIngredientAyurvedaLL.setOnClickListener(view -> {
            if (activityIngredientAyurvedaDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientAyurvedaDetailsLL.setVisibility(View.GONE);
                activityIngredientAyurvedaIV.setRotation(90);
            } else {
                activityIngredientAyurvedaDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientAyurvedaIV.setRotation(-90);
            }
        });

        // Rows come from "actions". setAyurvedaDetails hides this header when the array is empty.
        activityIngredientActionsLL.setOnClickListener(view -> {
            if (activityIngredientActionsRV.getVisibility() == View.VISIBLE) {
                activityIngredientActionsRV.setVisibility(View.GONE);
                activityIngredientActionsIV.setRotation(90);
            } else {
                activityIngredientActionsRV.setVisibility(View.VISIBLE);
                activityIngredientActionsIV.setRotation(-90);
            }
        });

        // Rows come from "beneficialin". The header is hidden when the array is empty.
        activityIngredientBeneficialInLL.setOnClickListener(view -> {
            if (activityIngredientBeneficialInRV.getVisibility() == View.VISIBLE) {
                activityIngredientBeneficialInRV.setVisibility(View.GONE);
                activityIngredientBeneficialInIV.setRotation(90);
            } else {
                activityIngredientBeneficialInRV.setVisibility(View.VISIBLE);
                activityIngredientBeneficialInIV.setRotation(-90);
            }
        });

        // Rows come from "prime_remedy". The header is hidden when the array is empty.
        activityIngredientPrimeRemedyLL.setOnClickListener(view -> {
            if (activityIngredientPrimeRemedyRV.getVisibility() == View.VISIBLE) {
                activityIngredientPrimeRemedyRV.setVisibility(View.GONE);
                activityIngredientPrimeRemedyIV.setRotation(90);
            } else {
                activityIngredientPrimeRemedyRV.setVisibility(View.VISIBLE);
                activityIngredientPrimeRemedyIV.setRotation(-90);
            }
        });

        activityIngredientSimpleRemediesLL.setOnClickListener(view -> {
            if (activityIngredientSimpleRemediesRV.getVisibility() == View.VISIBLE) {
                activityIngredientSimpleRemediesRV.setVisibility(View.GONE);
                activityIngredientSimpleRemediesIV.setRotation(90);
            } else {
                activityIngredientSimpleRemediesRV.setVisibility(View.VISIBLE);
                activityIngredientSimpleRemediesIV.setRotation(-90);
            }
        });

        // Rows come from "adverse_effects". The header is hidden when the array is empty.
        activityIngredientAdverseEffectsLL.setOnClickListener(view -> {
            if (activityIngredientAdverseEffectsRV.getVisibility() == View.VISIBLE) {
                activityIngredientAdverseEffectsRV.setVisibility(View.GONE);
                activityIngredientAdverseEffectsIV.setRotation(90);
            } else {
                activityIngredientAdverseEffectsRV.setVisibility(View.VISIBLE);
                activityIngredientAdverseEffectsIV.setRotation(-90);
            }
        });

        // Rows come from "variety". The header is hidden when the array is empty.
        activityIngredientVarietiesLL.setOnClickListener(view -> {
            if (activityIngredientVarietiesRV.getVisibility() == View.VISIBLE) {
                activityIngredientVarietiesRV.setVisibility(View.GONE);
                activityIngredientVarietiesIV.setRotation(90);
            } else {
                activityIngredientVarietiesRV.setVisibility(View.VISIBLE);
                activityIngredientVarietiesIV.setRotation(-90);
            }
        });

        // Rows come from "antidote". The header is hidden when the array is empty.
        activityIngredientAntidoteLL.setOnClickListener(view -> {
            if (activityIngredientAntidoteRV.getVisibility() == View.VISIBLE) {
                activityIngredientAntidoteRV.setVisibility(View.GONE);
                activityIngredientAntidoteIV.setRotation(90);
            } else {
                activityIngredientAntidoteRV.setVisibility(View.VISIBLE);
                activityIngredientAntidoteIV.setRotation(-90);
            }
        });

        // Rows come from "substitute". The header is hidden when the array is empty.
        activityIngredientSubstitutesLL.setOnClickListener(view -> {
            if (activityIngredientSubstitutesRV.getVisibility() == View.VISIBLE) {
                activityIngredientSubstitutesRV.setVisibility(View.GONE);
                activityIngredientSubstitutesIV.setRotation(90);
            } else {
                activityIngredientSubstitutesRV.setVisibility(View.VISIBLE);
                activityIngredientSubstitutesIV.setRotation(-90);
            }
        });

        // Rows come from "avoid_in". The header is hidden when the array is empty.
        activityIngredientAvoidInLL.setOnClickListener(view -> {
            if (activityIngredientAvoidInRV.getVisibility() == View.VISIBLE) {
                activityIngredientAvoidInRV.setVisibility(View.GONE);
                activityIngredientAvoidInIV.setRotation(90);
            } else {
                activityIngredientAvoidInRV.setVisibility(View.VISIBLE);
                activityIngredientAvoidInIV.setRotation(-90);
            }
        });

        // Rows come from "processing". The header is hidden when the array is empty.
        activityIngredientProcessingLL.setOnClickListener(view -> {
            if (activityIngredientProcessingRV.getVisibility() == View.VISIBLE) {
                activityIngredientProcessingRV.setVisibility(View.GONE);
                activityIngredientProcessingIV.setRotation(90);
            } else {
                activityIngredientProcessingRV.setVisibility(View.VISIBLE);
                activityIngredientProcessingIV.setRotation(-90);
            }
        });

        // Rows come from "incompatibilities". The header is hidden when the array is empty.
        activityIngredientIncompatibilitiesLL.setOnClickListener(view -> {
            if (activityIngredientIncompatibilitiesRV.getVisibility() == View.VISIBLE) {
                activityIngredientIncompatibilitiesRV.setVisibility(View.GONE);
                activityIngredientIncompatibilitiesIV.setRotation(90);
            } else {
                activityIngredientIncompatibilitiesRV.setVisibility(View.VISIBLE);
                activityIngredientIncompatibilitiesIV.setRotation(-90);
            }
        });

        // Rows come from "relations". The header is hidden when the array is empty.
        activityIngredientRelationsLL.setOnClickListener(view -> {
            if (activityIngredientRelationsRV.getVisibility() == View.VISIBLE) {
                activityIngredientRelationsRV.setVisibility(View.GONE);
                activityIngredientRelationsIV.setRotation(90);
            } else {
                activityIngredientRelationsRV.setVisibility(View.VISIBLE);
                activityIngredientRelationsIV.setRotation(-90);
            }
        });

        // These rows are the products returned by productContainsApi, not part of the details
        // response. Tapping one opens ProductDetailsActivity.
        activityIngredientProductContainsLL.setOnClickListener(view -> {
            if (activityIngredientProductContainsRV.getVisibility() == View.VISIBLE) {
                activityIngredientProductContainsRV.setVisibility(View.GONE);
                activityIngredientProductContainsIV.setRotation(90);
            } else {
                activityIngredientProductContainsRV.setVisibility(View.VISIBLE);
                activityIngredientProductContainsIV.setRotation(-90);
            }
        });

        // Plain toggle. As with the Ayurveda block, no code in this activity sets this header's
        // visibility from data.
        activityIngredientAyurvedaPharmaLL.setOnClickListener(view -> {
            if (activityIngredientAyurvedaPharmaDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientAyurvedaPharmaDetailsLL.setVisibility(View.GONE);
                activityIngredientAyurvedaPharmaIV.setRotation(90);
            } else {
                activityIngredientAyurvedaPharmaDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientAyurvedaPharmaIV.setRotation(-90);
            }
        });

        // The body holds two labelled lists, accepted "taste" and "other_opinion_taste".
        // setAyurvedaDetails can hide either list on its own.
        activityIngredientTasteLL.setOnClickListener(view -> {
            if (activityIngredientTasteDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientTasteDetailsLL.setVisibility(View.GONE);
                activityIngredientTasteIV.setRotation(90);
            } else {
                activityIngredientTasteDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientTasteIV.setRotation(-90);
            }
        });

        // Same two-list body, filled from "property" and "other_opinion_property".
        activityIngredientPropertiesLL.setOnClickListener(view -> {
            if (activityIngredientPropertiesDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientPropertiesDetailsLL.setVisibility(View.GONE);
                activityIngredientPropertiesIV.setRotation(90);
            } else {
                activityIngredientPropertiesDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientPropertiesIV.setRotation(-90);
            }
        });

        // Same two-list body, filled from "potency" and "other_opinion_potency".
        activityIngredientPotencyLL.setOnClickListener(view -> {
            if (activityIngredientPotencyDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientPotencyDetailsLL.setVisibility(View.GONE);
                activityIngredientPotencyIV.setRotation(90);
            } else {
                activityIngredientPotencyDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientPotencyIV.setRotation(-90);
            }
        });

        // Same two-list body, filled from "metabolic_effect" and "other_opinion_metabolic_effect".
        activityIngredientMBLL.setOnClickListener(view -> {
            if (activityIngredientMBDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientMBDetailsLL.setVisibility(View.GONE);
                activityIngredientMBIV.setRotation(90);
            } else {
                activityIngredientMBDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientMBIV.setRotation(-90);
            }
        });

        // Same two-list body, filled from "special_action" and "other_opinion_special_action".
        activityIngredientSpecialActionLL.setOnClickListener(view -> {
            if (activityIngredientSpecialActionDetailsLL.getVisibility() == View.VISIBLE) {
                activityIngredientSpecialActionDetailsLL.setVisibility(View.GONE);
                activityIngredientSpecialActionIV.setRotation(90);
            } else {
                activityIngredientSpecialActionDetailsLL.setVisibility(View.VISIBLE);
                activityIngredientSpecialActionIV.setRotation(-90);
            }
        });

        // Premium users open the full-screen viewer with the displayed title, a fixed "Ingredient"
        // type and the record id. Others see the subscription offer. Before the first load
        // detailsObject has no "id", so the JSONException is caught and nothing opens.
        activityIngredientDetailsImageCV.setOnClickListener(view -> {
            try {
                if (userDataSource.isPremiumUser()) {
                    startActivity(new Intent(getApplicationContext(), FullScreenImageActivity.class)
                            .putExtra("name", activityIngredientDetailsTitleTV.getText().toString())
                            .putExtra("type", "Ingredient")
                            .putExtra("id", detailsObject.getString("id")));
                } else {
                    showSubscriptionDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Opens the record's video_link in the in-app web view. The icon is made visible only when
        // video_link is present and non-empty. The handler does not check the link again.
        activityIngredientDetailsVideoIV.setOnClickListener(view -> {
            try {
                startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class)
                        .putExtra("url", detailsObject.getString("video_link")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Sharing checks storage permission at run time on API 23 and later.
        activityIngredientDetailsShareIV.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A permission request is made only when both READ and WRITE are denied. If either
                // one is granted, the share goes ahead. The request uses request code 1.
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    ShareHelper shareHelper = new ShareHelper(getApplicationContext());
                    try {
                        // Both names default to empty strings, so ShareHelper always receives
                        // non-null values.
                        String englishName = "";
                        String sanskritName = "";
                        // The names are filled only when both keys are non-null. For example,
                        // english_name "Holy basil" with sanskrit_name null leaves both empty, so
                        // neither name is shared.
                        if (!detailsObject.isNull("english_name") && !detailsObject.isNull("sanskrit_name")) {
                            englishName = detailsObject.getString("english_name");
                            sanskritName = detailsObject.getString("sanskrit_name");
                        }
                        // The scientific name comes from the on-screen text, not the JSON, so it
                        // is whatever setIngredientDetails last wrote there. part_used and id are
                        // read from the JSON, and a missing key aborts the share through the catch
                        // below.
                        shareHelper.ingredientShare(activityIngredientSNTV.getText().toString(), sanskritName, englishName, detailsObject.getString("part_used"), detailsObject.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Premium only. The cached is_bookmarked flag picks the dialog: true opens the remove
        // dialog, false opens the add dialog. Before the first load the key is missing, getBoolean
        // throws, and the tap is ignored.
        activityIngredientBookmarkIV.setOnClickListener(view -> {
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

        // Same permission check as sharing, then builds and saves a QR code for this ingredient.
        activityIngredientDetailsDownloadQRLL.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    generateQrCode();
                }
            }
        });

        // Adapters start empty so the lists can be laid out before any response arrives.
        // setIngredientDetails, setAyurvedaDetails and the two follow-up requests fill them later.
        commonNameListAdapter = new CommonNameListAdapter(this, new JSONArray());
        activityIngredientCommonNamesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientCommonNamesRV.setAdapter(commonNameListAdapter);

        distributionListAdapter = new DistributionListAdapter(this, new JSONArray());
        activityIngredientDistributionRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientDistributionRV.setAdapter(distributionListAdapter);

        modernHerbologyListAdapter = new ModernHerbologyListAdapter(this, new JSONArray());
        activityIngredientModernHerbRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientModernHerbRV.setAdapter(modernHerbologyListAdapter);

        cultivationListAdapter = new CultivationListAdapter(this, new JSONArray());
        activityIngredientCultivationRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientCultivationRV.setAdapter(cultivationListAdapter);

        chemicalConstituentListAdapter = new ChemicalConstituentListAdapter(this, new JSONArray());
        activityIngredientChemConstRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientChemConstRV.setAdapter(chemicalConstituentListAdapter);

        marketSampleListAdapter = new MarketSampleListAdapter(this, new JSONArray());
        activityIngredientMarketSampleRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientMarketSampleRV.setAdapter(marketSampleListAdapter);

        marketPriceListAdapter = new MarketPriceListAdapter(this, new JSONArray());
        activityIngredientMarketInfoPriceRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientMarketInfoPriceRV.setAdapter(marketPriceListAdapter);

        nutritionalInfoListAdapter = new NutritionalInfoListAdapter(this, new JSONArray());
        activityIngredientNutritionalRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientNutritionalRV.setAdapter(nutritionalInfoListAdapter);

        referenceListAdapter = new ReferenceListAdapter(this, new JSONArray());
        activityIngredientReferencesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientReferencesRV.setAdapter(referenceListAdapter);
        // Reference rows report a URL, which opens in the in-app web view.
        referenceListAdapter.setOnSelectListener(url -> {
            startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class)
                    .putExtra("url", url));
        });

        endPageFeaturedListAdapter = new EndPageFeaturedListAdapter(this, new JSONArray());
        // Featured items scroll horizontally. This list uses the activity as context, while the
        // vertical lists use the application context.
        activityIngredientDetailsFeaturedRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        activityIngredientDetailsFeaturedRV.setAdapter(endPageFeaturedListAdapter);
        // Featured rows carry a type and an id. onItemClick picks the target screen from them.
        endPageFeaturedListAdapter.setOnSelectListener(object -> {
            onItemClick(object);
        });

        actionsListAdapter = new ActionsListAdapter(this, new JSONArray());
        activityIngredientActionsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientActionsRV.setAdapter(actionsListAdapter);

        beneficialInListAdapter = new BeneficialInListAdapter(this, new JSONArray());
        activityIngredientBeneficialInRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientBeneficialInRV.setAdapter(beneficialInListAdapter);

        marketedProviderListAdapter = new MarketedProviderListAdapter(this, new JSONArray());
        activityIngredientMarketInfoProvidersRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientMarketInfoProvidersRV.setAdapter(marketedProviderListAdapter);
        // Provider rows also report a URL, opened in ShopWebViewActivity.
        marketedProviderListAdapter.setOnSelectListener(url -> {
            startActivity(new Intent(getApplicationContext(), ShopWebViewActivity.class)
                    .putExtra("url", url));
        });

        varietiesListAdapter = new VarietiesListAdapter(this, new JSONArray());
        activityIngredientVarietiesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientVarietiesRV.setAdapter(varietiesListAdapter);

        primeRemedyListAdapter = new PrimeRemedyListAdapter(this, new JSONArray());
        activityIngredientPrimeRemedyRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientPrimeRemedyRV.setAdapter(primeRemedyListAdapter);

        avoidInListAdapter = new AvoidInListAdapter(this, new JSONArray());
        activityIngredientAvoidInRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAvoidInRV.setAdapter(avoidInListAdapter);

        antidoteListAdapter = new AntidoteListAdapter(this, new JSONArray());
        activityIngredientAntidoteRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAntidoteRV.setAdapter(antidoteListAdapter);

        substituteListAdapter = new SubstituteListAdapter(this, new JSONArray());
        activityIngredientSubstitutesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientSubstitutesRV.setAdapter(substituteListAdapter);

        adverseEffectListAdapter = new AdverseEffectListAdapter(this, new JSONArray());
        activityIngredientAdverseEffectsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAdverseEffectsRV.setAdapter(adverseEffectListAdapter);

        relationsListAdapter = new RelationsListAdapter(this, new JSONArray());
        activityIngredientRelationsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientRelationsRV.setAdapter(relationsListAdapter);

        processingListAdapter = new ProcessingListAdapter(this, new JSONArray());
        activityIngredientProcessingRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientProcessingRV.setAdapter(processingListAdapter);

        inCompatibilityListAdapter = new InCompatibilityListAdapter(this, new JSONArray());
        activityIngredientIncompatibilitiesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientIncompatibilitiesRV.setAdapter(inCompatibilityListAdapter);

        productContainsListAdapter = new ProductContainsListAdapter(this, new JSONArray());
        activityIngredientProductContainsRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientProductContainsRV.setAdapter(productContainsListAdapter);
        // Product rows open ProductDetailsActivity using their "id". A row without one is logged
        // and ignored.
        productContainsListAdapter.setOnSelectListener(object -> {
            try {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", object.getString("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        referenceMiniListAdapter = new ReferenceMiniListAdapter(this, new JSONArray());
        // The native-habitat reference chips flow in rows and wrap onto the next line. That is why
        // this list uses a FlexboxLayoutManager and not a LinearLayoutManager.
        activityIngredientDistReferenceRV.setLayoutManager(new FlexboxLayoutManager(getApplicationContext(), FlexDirection.ROW, FlexWrap.WRAP));
        activityIngredientDistReferenceRV.setAdapter(referenceMiniListAdapter);

        tasteListAdapter = new TasteListAdapter(this, new JSONArray());
        activityIngredientAcceptedTasteRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAcceptedTasteRV.setAdapter(tasteListAdapter);

        otherOpinionTasteListAdapter = new OtherOpinionTasteListAdapter(this, new JSONArray());
        activityIngredientOtherOpinionTasteRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientOtherOpinionTasteRV.setAdapter(otherOpinionTasteListAdapter);

        propertyListAdapter = new PropertyListAdapter(this, new JSONArray());
        activityIngredientDetailsAPRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientDetailsAPRV.setAdapter(propertyListAdapter);

        otherOpinionPropertyListAdapter = new OtherOpinionPropertyListAdapter(this, new JSONArray());
        activityIngredientDetailsAPOtherOpinionRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientDetailsAPOtherOpinionRV.setAdapter(otherOpinionPropertyListAdapter);

        potencyListAdapter = new PotencyListAdapter(this, new JSONArray());
        activityIngredientAcceptedPotencyRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAcceptedPotencyRV.setAdapter(potencyListAdapter);

        otherOpinionPotencyListAdapter = new OtherOpinionPotencyListAdapter(this, new JSONArray());
        activityIngredientPotencyOtherOpinionRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientPotencyOtherOpinionRV.setAdapter(otherOpinionPotencyListAdapter);

        metabolicEffectListAdapter = new MetabolicEffectListAdapter(this, new JSONArray());
        activityIngredientAcceptedMBRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAcceptedMBRV.setAdapter(metabolicEffectListAdapter);

        otherOpinionMAListAdapter = new OtherOpinionMAListAdapter(this, new JSONArray());
        activityIngredientOtherOpinionMBRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientOtherOpinionMBRV.setAdapter(otherOpinionMAListAdapter);

        specialActionListAdapter = new SpecialActionListAdapter(this, new JSONArray());
        activityIngredientAcceptedSpecialActionRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientAcceptedSpecialActionRV.setAdapter(specialActionListAdapter);

        otherOpinionSAListAdapter = new OtherOpinionSAListAdapter(this, new JSONArray());
        activityIngredientOtherOpinionSpecialActionRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        activityIngredientOtherOpinionSpecialActionRV.setAdapter(otherOpinionSAListAdapter);
    }

    /**
     * Fetches the details again each time the screen returns to the foreground. A subscription
     * bought or a setting changed on another screen is therefore reflected; for example, the image
     * is drawn unblurred once isPremiumUser returns true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ingredientDetailsApi(ingredientId);
    }

    /**
     * Builds a new cancelable dialog on every call. Only the listeners below reference it, so
     * nothing outlives its dismissal.
     */
    private void showSubscriptionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subscription);
        // The window background is made transparent so that only the layout's own drawing shows.
        // requireNonNull turns a missing window into an immediate NullPointerException.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        // The views are looked up after show(), inside the dialog's own content rather than the
        // activity's.
        TextView laterTV = (TextView) dialog.findViewById(R.id.dialogSubscriptionLaterTV);
        TextView okTV = (TextView) dialog.findViewById(R.id.dialogSubscriptionOkTV);
        AppCompatImageView backIV = dialog.findViewById(R.id.dialogSubscriptionBackIV);

        // Back and Later only dismiss. OK opens SubscriptionActivity and then dismisses, and
        // onResume refreshes this page when the user comes back.
        backIV.setOnClickListener(clickedView -> {
            dialog.dismiss();
        });

        laterTV.setOnClickListener(clickedView -> {
            dialog.dismiss();
        });

        okTV.setOnClickListener(clickedView -> {
            startActivity(new Intent(this, SubscriptionActivity.class));
            dialog.dismiss();
        });
    }

    /**
     * Encodes a deep-link URI for this ingredient as a 300 by 300 QR bitmap. It passes the bitmap
     * to saveQrCodeImage together with the first common name, using the application context.
     */
    private void generateQrCode() {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(SCHEME)
                    .authority(AUTHORITY)
                    .appendQueryParameter("type", "1")
                    .appendQueryParameter("id", detailsObject.getString("id"));
            String qrData = builder.build().toString();

            // Width and height in pixels, passed to QRGEncoder as its single dimension.
            int qrCodeDimension = 300;

            // TEXT content needs no extra Bundle, hence the null. encodeAsBitmap throws
            // WriterException if encoding fails.
            qrgEncoder = new QRGEncoder(qrData, null, QRGContents.Type.TEXT, qrCodeDimension);
            bitmap = qrgEncoder.encodeAsBitmap();
            String commonName = "";
            // Inner try, so a missing or empty common_names array still saves the code, only with
            // an empty name.
            try {
                commonName = detailsObject.getJSONArray("common_names").getJSONObject(0).getString("names_with_transliteration");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveQrCodeImage(getApplicationContext(), bitmap, commonName);
        } catch (WriterException | JSONException e) {
            // A missing id or an encoding failure is only logged under the tag "Tag". No image is
            // saved and the user sees no message.
            Log.e("Tag", e.toString());
        }
    }

    /**
     * Routes a featured item by its "type". "Ingredient" opens another copy of this screen on top
     * of the current one. "Product" and "Grouping" open their detail screens, and any other value
     * falls through to ProviderDetailsActivity. Matches are exact and case-sensitive. A missing
     * type or id is caught and the tap is ignored.
     */
    private void onItemClick(JSONObject selectedObject) {
        try {
            if (selectedObject.getString("type").equals("Ingredient")) {
                startActivity(new Intent(getApplicationContext(), IngredientDetailsActivity.class)
                        .putExtra("id", selectedObject.getString("id")));
            } else if (selectedObject.getString("type").equals("Product")) {
                startActivity(new Intent(getApplicationContext(), ProductDetailsActivity.class)
                        .putExtra("id", selectedObject.getString("id")));
            } else if (selectedObject.getString("type").equals("Grouping")) {
                startActivity(new Intent(getApplicationContext(), GroupingDetailsActivity.class)
                        .putExtra("id", selectedObject.getString("id")));
            } else {
                startActivity(new Intent(getApplicationContext(), ProviderDetailsActivity.class)
                        .putExtra("id", selectedObject.getString("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the load chain. On success it parses the body into detailsObject, renders it,
     * then calls featuredListApi, which in turn calls productContainsApi.
     */
    private void ingredientDetailsApi(String id) {
        progressDialog.show();
        // Puts the id into the endpoint template. The id must be non-null, or String.replace
        // throws.
        String url = INGREDIENT_DETAILS_API.replace(REPLACE_ID, id);
        // A new ApiHandler is made for each request; all of them share the request queue from
        // BaseActivity.
        ApiHandler handler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        handler.get(url, true);
        handler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                // Dismissed before parsing, so a JSONException cannot leave the spinner on screen.
                progressDialog.dismiss();
                // A null or empty body leaves the previous detailsObject and views untouched, but
                // the chain still goes on to the featured request.
                if (response != null && !response.equals("")) {
                    try {
                        // Replaces detailsObject completely, so any local bookmark edits give way
                        // to the server's values. A parse failure keeps the old object.
                        detailsObject = new JSONObject(decodeUTFString(response));
                        setIngredientDetails();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when the body was empty or failed to parse, so the featured list still
                // loads.
                featuredListApi(id);
            }

            @Override
            public void onFailure(VolleyError error) {
                progressDialog.dismiss();
                // Every failure shows the toast. Only a 401 or 403 that carries a network response
                // also tries a token refresh.
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    // After a successful refresh the same id is requested again. Errors without a
                    // networkResponse, such as timeouts, are not retried.
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) ingredientDetailsApi(id); });
                }
            }
        });
    }

    /**
     * Second step. It loads featured items related to the same id and, once a non-empty body
     * arrives, starts the products request.
     */
    private void featuredListApi(String id) {
        String url = END_PAGE_FEATURED_LIS_API.replace(REPLACE_ID, id);
        ApiHandler handler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        handler.get(url, true);
        handler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject dataObject = new JSONObject(decodeUTFString(response));
                        // When status is false, the featured label and list keep whatever
                        // visibility they had before.
                        if (dataObject.getBoolean("status")) {
                            // An empty data array hides both the label and the list. Otherwise
                            // both are shown and the adapter gets the new rows.
                            if (dataObject.getJSONArray("data").length() > 0) {
                                activityIngredientDetailsFeaturedTV.setVisibility(View.VISIBLE);
                                activityIngredientDetailsFeaturedRV.setVisibility(View.VISIBLE);
                                endPageFeaturedListAdapter.notifyList(dataObject.getJSONArray("data"));
                            } else {
                                activityIngredientDetailsFeaturedTV.setVisibility(View.GONE);
                                activityIngredientDetailsFeaturedRV.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try, so it runs even if this body failed to parse. It does
                    // not run when the body is empty or the request failed.
                    productContainsApi();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    // Same refresh-and-retry rule as the details request. A retried success also
                    // continues the chain to the products request.
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) featuredListApi(id); });
                }
            }
        });
    }

    /**
     * Third step. It searches for products whose keywords include this ingredient and fills the
     * products-containing section. The posted body has the form
     * {"keywords":[{"type":"Ingredient","id":<id>}]}.
     */
    private void productContainsApi() {
        JSONObject bodyObject = new JSONObject();
        JSONObject keyWordObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            keyWordObject.put("type", "Ingredient");
            keyWordObject.put("id", detailsObject.getString("id"));
            jsonArray.put(keyWordObject);
            bodyObject.put("keywords", jsonArray);
        } catch (JSONException e) {
            // If detailsObject has no id, the exception is thrown before the keyword is added.
            // bodyObject then stays {}, and that empty body is still posted.
            e.printStackTrace();
        }
        ApiHandler handler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        handler.post(SEARCH_LIST_API, bodyObject, true);
        handler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject dataObject = new JSONObject(decodeUTFString(response).replace("\\", ""));
                        if (dataObject.getBoolean("status")) {
                            // The section appears only when status is true and at least one
                            // product is returned. Every other outcome hides it.
                            if (dataObject.getJSONObject("data").getJSONArray("products").length() > 0) {
                                activityIngredientProductContainsLL.setVisibility(View.VISIBLE);
                                // The heading is built from the first common name and its
                                // language. With names_with_transliteration "Tulasi" and language
                                // "Hindi" it reads Products Containing "Tulasi-Hindi". It needs
                                // common_names to have at least one entry.
                                activityIngredientProductContainsTV.setText("Products Containing \"" + detailsObject.getJSONArray("common_names").getJSONObject(0).getString("names_with_transliteration") + "-" + detailsObject.getJSONArray("common_names").getJSONObject(0).getString("language") + "\"");
                                productContainsListAdapter.notifyList(dataObject.getJSONObject("data").getJSONArray("products"));
                            } else {
                                activityIngredientProductContainsLL.setVisibility(View.GONE);
                            }
                        } else {
                            activityIngredientProductContainsLL.setVisibility(View.GONE);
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
                    // Retries with no arguments, so the id is read again from detailsObject at
                    // that moment.
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) productContainsApi(); });
                }
            }
        });
    }

    /**
     * Renders detailsObject into the page: the top sections first, then setAyurvedaDetails, then
     * the bookmark tint. Everything runs inside one try, so a key that is missing or of the wrong
     * type stops rendering there and leaves every later section as it was.
     */
    private void setIngredientDetails() {
        try {
            // The title uses the first common name. With names_with_transliteration "Tulasi" and
            // native_script "T" it reads "Tulasi (T)"; with a null or empty native_script it reads
            // just "Tulasi". An empty array leaves the title unchanged.
            if (detailsObject.getJSONArray("common_names").length() > 0) {
                JSONObject commonNameObject = detailsObject.getJSONArray("common_names").getJSONObject(0);
                if (!commonNameObject.isNull("native_script") && !commonNameObject.getString("native_script").isEmpty()) {
                    activityIngredientDetailsTitleTV.setText(commonNameObject.getString("names_with_transliteration") + " (" + commonNameObject.getString("native_script") + ")");
                } else {
                    activityIngredientDetailsTitleTV.setText(commonNameObject.getString("names_with_transliteration"));
                }
            }

            // Only the first image is ever used. With no images the card is hidden, so it cannot
            // be tapped.
            if (detailsObject.getJSONArray("images").length() > 0) {
                activityIngredientDetailsImageCV.setVisibility(View.VISIBLE);
                if (userDataSource.isPremiumUser()) {
                    activityIngredientDetailsImageSDV.setImageURI(Uri.parse(detailsObject.getJSONArray("images").getString(0).replace("\\", "")));
                    activityIngredientDetailsPremiumIV.setVisibility(View.GONE);
                } else {
                    // Non-premium path. The same image goes through a Fresco BlurPostprocessor
                    // created with 50, so it is fetched but shown blurred, and the premium badge
                    // is shown over it.
                    BlurPostprocessor blurPostprocessor = new BlurPostprocessor(this, 50);
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(detailsObject.getJSONArray("images").getString(0).replace("\\", ""))).setPostprocessor(blurPostprocessor).build();

                    // Passing the old controller lets Fresco reuse it instead of building a new
                    // one on every reload.
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(activityIngredientDetailsImageSDV.getController())
                            .build();

                    activityIngredientDetailsImageSDV.setController(controller);
                    activityIngredientDetailsPremiumIV.setVisibility(View.VISIBLE);
                }
            } else {
                activityIngredientDetailsImageCV.setVisibility(View.GONE);
            }

            // The video icon appears only for a present, non-empty video_link. The video click
            // handler relies on this.
            if (!detailsObject.isNull("video_link") && !detailsObject.getString("video_link").isEmpty()) {
                activityIngredientDetailsVideoIV.setVisibility(View.VISIBLE);
            } else {
                activityIngredientDetailsVideoIV.setVisibility(View.GONE);
            }

            // The scientific name needs both genus and species. extensions is appended without a
            // check, so genus "Ocimum", species "sanctum" and extensions "L." give "Ocimum sanctum
            // L.".
            if (!detailsObject.isNull("genus") && !detailsObject.getString("genus").isEmpty() && !detailsObject.isNull("species") && !detailsObject.getString("species").isEmpty()) {
                activityIngredientSNTitleTV.setVisibility(View.VISIBLE);
                activityIngredientSNTV.setVisibility(View.VISIBLE);
                activityIngredientSNTV.setText(detailsObject.getString("genus") + " " + detailsObject.getString("species") + " " + detailsObject.getString("extensions"));
            } else {
                activityIngredientSNTV.setVisibility(View.GONE);
                activityIngredientSNTitleTV.setVisibility(View.GONE);
            }

            // Description line under the scientific name. It is shown or hidden independently of
            // the name.
            if (!detailsObject.isNull("scientific_name_description") && !detailsObject.getString("scientific_name_description").isEmpty()) {
                activityIngredientSNDescTV.setVisibility(View.VISIBLE);
                activityIngredientSNDescTV.setText(detailsObject.getString("scientific_name_description"));
            } else {
                activityIngredientSNDescTV.setVisibility(View.GONE);
            }

            // Family, chemical formula, ores, source, primary use and part used all follow one
            // rule. Label and value are shown when the key is non-null and non-empty; otherwise
            // both are hidden.
            if (!detailsObject.isNull("family") && !detailsObject.getString("family").isEmpty()) {
                activityIngredientFamilyTitleTV.setVisibility(View.VISIBLE);
                activityIngredientFamilyTV.setVisibility(View.VISIBLE);
                activityIngredientFamilyTV.setText(detailsObject.getString("family"));
            } else {
                activityIngredientFamilyTV.setVisibility(View.GONE);
                activityIngredientFamilyTitleTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("chemical_formula") && !detailsObject.getString("chemical_formula").isEmpty()) {
                activityIngredientChemicalFormulaTV.setVisibility(View.VISIBLE);
                activityIngredientChemicalFormulaTitleTV.setVisibility(View.VISIBLE);
                activityIngredientChemicalFormulaTV.setText(detailsObject.getString("chemical_formula"));
            } else {
                activityIngredientChemicalFormulaTV.setVisibility(View.GONE);
                activityIngredientChemicalFormulaTitleTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("ores") && !detailsObject.getString("ores").isEmpty()) {
                activityIngredientOresTV.setVisibility(View.VISIBLE);
                activityIngredientOresTitleTV.setVisibility(View.VISIBLE);
                activityIngredientOresTV.setText(detailsObject.getString("ores"));
            } else {
                activityIngredientOresTV.setVisibility(View.GONE);
                activityIngredientOresTitleTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("source") && !detailsObject.getString("source").isEmpty()) {
                activityIngredientSourceTV.setVisibility(View.VISIBLE);
                activityIngredientSourceTitleTV.setVisibility(View.VISIBLE);
                activityIngredientSourceTV.setText(detailsObject.getString("source"));
            } else {
                activityIngredientSourceTitleTV.setVisibility(View.GONE);
                activityIngredientSourceTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("primary_use") && !detailsObject.getString("primary_use").isEmpty()) {
                activityIngredientPrimaryUseTV.setVisibility(View.VISIBLE);
                activityIngredientPrimaryUseTitleTV.setVisibility(View.VISIBLE);
                activityIngredientPrimaryUseTV.setText(detailsObject.getString("primary_use"));
            } else {
                activityIngredientPrimaryUseTitleTV.setVisibility(View.GONE);
                activityIngredientPrimaryUseTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("part_used") && !detailsObject.getString("part_used").isEmpty()) {
                activityIngredientPartUsedTV.setVisibility(View.VISIBLE);
                activityIngredientPartUsedTitleTV.setVisibility(View.VISIBLE);
                activityIngredientPartUsedTV.setText(detailsObject.getString("part_used"));
            } else {
                activityIngredientPartUsedTV.setVisibility(View.GONE);
                activityIngredientPartUsedTitleTV.setVisibility(View.GONE);
            }

            // Controversies, toxicity, contraindication and description use the same rule, but
            // they toggle a whole section layout along with the text.
            if (!detailsObject.isNull("controversies") && !detailsObject.getString("controversies").isEmpty()) {
                activityIngredientControversiesTV.setVisibility(View.VISIBLE);
                activityIngredientControversiesLL.setVisibility(View.VISIBLE);
                activityIngredientControversiesTV.setText(detailsObject.getString("controversies"));
            } else {
                activityIngredientControversiesLL.setVisibility(View.GONE);
                activityIngredientControversiesTV.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("toxicity_classification") && !detailsObject.getString("toxicity_classification").isEmpty()) {
                activityIngredientToxicityTV.setVisibility(View.VISIBLE);
                activityIngredientToxicityLL.setVisibility(View.VISIBLE);
                activityIngredientToxicityTV.setText(detailsObject.getString("toxicity_classification"));
            } else {
                activityIngredientToxicityTV.setVisibility(View.GONE);
                activityIngredientToxicityLL.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("absolute_contra_indication") && !detailsObject.getString("absolute_contra_indication").isEmpty()) {
                activityIngredientAbsoluteContraTV.setVisibility(View.VISIBLE);
                activityIngredientAbsoluteContraLL.setVisibility(View.VISIBLE);
                activityIngredientAbsoluteContraTV.setText(detailsObject.getString("absolute_contra_indication"));
            } else {
                activityIngredientAbsoluteContraTV.setVisibility(View.GONE);
                activityIngredientAbsoluteContraLL.setVisibility(View.GONE);
            }

            if (!detailsObject.isNull("description") && !detailsObject.getString("description").isEmpty()) {
                activityIngredientDescriptionTV.setVisibility(View.VISIBLE);
                activityIngredientDescriptionLL.setVisibility(View.VISIBLE);
                activityIngredientDescriptionTV.setText(detailsObject.getString("description"));
            } else {
                activityIngredientDescriptionTV.setVisibility(View.GONE);
                activityIngredientDescriptionLL.setVisibility(View.GONE);
            }

            // Conservation is hidden in every case; no JSON key feeds it.
            activityIngredientConservationLL.setVisibility(View.GONE);
            activityIngredientConservationTV.setVisibility(View.GONE);

            // Common names are always pushed, even an empty array, and their header is never
            // hidden.
            commonNameListAdapter.notifyList(detailsObject.getJSONArray("common_names"));

            // From here on, each array-backed section shows its header and fills its adapter only
            // when the array has entries. An empty array hides the header and leaves the adapter
            // holding its previous rows.
            if (detailsObject.getJSONArray("cultivation").length() > 0) {
                activityIngredientCultivationLL.setVisibility(View.VISIBLE);
                cultivationListAdapter.notifyList(detailsObject.getJSONArray("cultivation"));
            } else {
                activityIngredientCultivationLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("market_sample").length() > 0) {
                activityIngredientMarketSampleLL.setVisibility(View.VISIBLE);
                marketSampleListAdapter.notifyList(detailsObject.getJSONArray("market_sample"));
            } else {
                activityIngredientMarketSampleLL.setVisibility(View.GONE);
            }

            // The references header is visible to every user. The premium check happens only when
            // it is tapped.
            if (detailsObject.getJSONArray("references").length() > 0) {
                activityIngredientReferencesLL.setVisibility(View.VISIBLE);
                referenceListAdapter.notifyList(detailsObject.getJSONArray("references"));
            } else {
                activityIngredientReferencesLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("modern_herbology").length() > 0) {
                activityIngredientModernHerbLL.setVisibility(View.VISIBLE);
                modernHerbologyListAdapter.notifyList(detailsObject.getJSONArray("modern_herbology"));
            } else {
                activityIngredientModernHerbLL.setVisibility(View.GONE);
            }

            // Distribution combines an object and an array, and either one being non-empty shows
            // the section. An object with any key counts as non-empty, even when origin is null.
            if (detailsObject.getJSONObject("distribution_habitat_native").length() > 0 || detailsObject.getJSONArray("distribution_habitat").length() > 0) {
                activityIngredientDistributionLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONObject("distribution_habitat_native").length() > 0) {
                    activityIngredientDistributionDetailsSubLL.setVisibility(View.VISIBLE);
                    // A null origin leaves the origin text as it was rather than clearing it.
                    if (!detailsObject.getJSONObject("distribution_habitat_native").isNull("origin")) {
                        activityIngredientDistOriginTV.setText(detailsObject.getJSONObject("distribution_habitat_native").getString("origin"));
                    }
                    if (detailsObject.getJSONObject("distribution_habitat_native").length() > 0) {
                        // Whenever the native object has any keys, it must also hold a "reference"
                        // array. Otherwise the JSONException ends rendering here and skips
                        // everything after it.
                        if (detailsObject.getJSONObject("distribution_habitat_native").getJSONArray("reference").length() > 0) {
                            activityIngredientDistReferenceRV.setVisibility(View.VISIBLE);
                            referenceMiniListAdapter.notifyList(detailsObject.getJSONObject("distribution_habitat_native").getJSONArray("reference"));
                        } else {
                            activityIngredientDistReferenceRV.setVisibility(View.GONE);
                        }
                    }
                } else {
                    activityIngredientDistributionDetailsSubLL.setVisibility(View.GONE);
                }
                // The habitat list is updated only when it has entries. Its own visibility is
                // never changed by this method.
                if (detailsObject.getJSONArray("distribution_habitat").length() > 0) {
                    distributionListAdapter.notifyList(detailsObject.getJSONArray("distribution_habitat"));
                }
            } else {
                activityIngredientDistributionLL.setVisibility(View.GONE);
            }

            // Market info shows when price rows or provider rows exist. Each subsection is then
            // hidden on its own when its array is empty.
            if (detailsObject.getJSONArray("market_price").length() > 0 || detailsObject.getJSONArray("provider").length() > 0) {
                activityIngredientMarketInfoLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("market_price").length() > 0) {
                    activityIngredientMarketInfoPriceLL.setVisibility(View.VISIBLE);
                    marketPriceListAdapter.notifyList(detailsObject.getJSONArray("market_price"));
                } else {
                    activityIngredientMarketInfoPriceLL.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("provider").length() > 0) {
                    activityIngredientMarketInfoProvidersLL.setVisibility(View.VISIBLE);
                    marketedProviderListAdapter.notifyList(detailsObject.getJSONArray("provider"));
                } else {
                    activityIngredientMarketInfoProvidersLL.setVisibility(View.GONE);
                }
            } else {
                activityIngredientMarketInfoLL.setVisibility(View.GONE);
            }

            // Modern concepts follow the same either/or rule, using chemical_constituent and the
            // nutritional_information object.
            if (detailsObject.getJSONArray("chemical_constituent").length() > 0 || detailsObject.getJSONObject("nutritional_information").length() > 0) {
                activityIngredientModernConceptsLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("chemical_constituent").length() > 0) {
                    activityIngredientChemConstLL.setVisibility(View.VISIBLE);
                    chemicalConstituentListAdapter.notifyList(detailsObject.getJSONArray("chemical_constituent"));
                } else {
                    activityIngredientChemConstLL.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONObject("nutritional_information").length() > 0) {
                    activityIngredientNutritionalLL.setVisibility(View.VISIBLE);
                    // Once nutritional_information has any key, specific_form,
                    // general_nutritional_status, estimated_glycemic_load and properties must all
                    // be present. Each of the three texts is hidden on its own when empty.
                    if (!detailsObject.getJSONObject("nutritional_information").getString("specific_form").isEmpty()) {
                        activityIngredientNutritionalSFTV.setVisibility(View.VISIBLE);
                        activityIngredientNutritionalSFTV.setText(detailsObject.getJSONObject("nutritional_information").getString("specific_form"));
                    } else {
                        activityIngredientNutritionalSFTV.setVisibility(View.GONE);
                    }
                    if (!detailsObject.getJSONObject("nutritional_information").getString("general_nutritional_status").isEmpty()) {
                        activityIngredientNutritionalNGNSTV.setVisibility(View.VISIBLE);
                        activityIngredientNutritionalNGNSTV.setText(detailsObject.getJSONObject("nutritional_information").getString("general_nutritional_status"));
                    } else {
                        activityIngredientNutritionalNGNSTV.setVisibility(View.GONE);
                    }
                    if (!detailsObject.getJSONObject("nutritional_information").getString("estimated_glycemic_load").isEmpty()) {
                        activityIngredientNutritionalEGLTV.setVisibility(View.VISIBLE);
                        activityIngredientNutritionalEGLTV.setText(detailsObject.getJSONObject("nutritional_information").getString("estimated_glycemic_load"));
                    } else {
                        activityIngredientNutritionalEGLTV.setVisibility(View.GONE);
                    }
                    // The properties list is updated only when it has entries.
                    if (detailsObject.getJSONObject("nutritional_information").getJSONArray("properties").length() > 0) {
                        nutritionalInfoListAdapter.notifyList(detailsObject.getJSONObject("nutritional_information").getJSONArray("properties"));
                    }
                } else {
                    activityIngredientNutritionalLL.setVisibility(View.GONE);
                }
            } else {
                activityIngredientModernConceptsLL.setVisibility(View.GONE);
            }

            // Called inside the same try, so a missing key above means the Ayurveda sections and
            // the bookmark tint are not refreshed.
            setAyurvedaDetails();

            // SRC_IN replaces the icon's colour: mainGreen for a bookmarked record, darkGrey
            // otherwise. The bookmark calls below set the same two colours after a change.
            if (detailsObject.getBoolean("is_bookmarked")) {
                activityIngredientBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), PorterDuff.Mode.SRC_IN);
            } else {
                activityIngredientBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), PorterDuff.Mode.SRC_IN);
            }

        } catch (JSONException e) {
            // Parse errors are only printed. Whatever was rendered before the failing key stays on
            // screen.
            e.printStackTrace();
        }
    }

    /**
     * Fills the Ayurveda sections from detailsObject. Every key read here is required, because
     * getJSONArray throws on a missing key and the rest of the method is then skipped.
     */
    private void setAyurvedaDetails() {
        try {
            // Single-list sections: a non-empty array shows the header and fills its adapter, and
            // an empty one hides the header.
            if (detailsObject.getJSONArray("actions").length() > 0) {
                activityIngredientActionsLL.setVisibility(View.VISIBLE);
                actionsListAdapter.notifyList(detailsObject.getJSONArray("actions"));
            } else {
                activityIngredientActionsLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("beneficialin").length() > 0) {
                activityIngredientBeneficialInLL.setVisibility(View.VISIBLE);
                beneficialInListAdapter.notifyList(detailsObject.getJSONArray("beneficialin"));
            } else {
                activityIngredientBeneficialInLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("prime_remedy").length() > 0) {
                activityIngredientPrimeRemedyLL.setVisibility(View.VISIBLE);
                primeRemedyListAdapter.notifyList(detailsObject.getJSONArray("prime_remedy"));
            } else {
                activityIngredientPrimeRemedyLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("adverse_effects").length() > 0) {
                activityIngredientAdverseEffectsLL.setVisibility(View.VISIBLE);
                adverseEffectListAdapter.notifyList(detailsObject.getJSONArray("adverse_effects"));
            } else {
                activityIngredientAdverseEffectsLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("variety").length() > 0) {
                activityIngredientVarietiesLL.setVisibility(View.VISIBLE);
                varietiesListAdapter.notifyList(detailsObject.getJSONArray("variety"));
            } else {
                activityIngredientVarietiesLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("avoid_in").length() > 0) {
                activityIngredientAvoidInLL.setVisibility(View.VISIBLE);
                avoidInListAdapter.notifyList(detailsObject.getJSONArray("avoid_in"));
            } else {
                activityIngredientAvoidInLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("substitute").length() > 0) {
                activityIngredientSubstitutesLL.setVisibility(View.VISIBLE);
                substituteListAdapter.notifyList(detailsObject.getJSONArray("substitute"));
            } else {
                activityIngredientSubstitutesLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("antidote").length() > 0) {
                activityIngredientAntidoteLL.setVisibility(View.VISIBLE);
                antidoteListAdapter.notifyList(detailsObject.getJSONArray("antidote"));
            } else {
                activityIngredientAntidoteLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("relations").length() > 0) {
                activityIngredientRelationsLL.setVisibility(View.VISIBLE);
                relationsListAdapter.notifyList(detailsObject.getJSONArray("relations"));
            } else {
                activityIngredientRelationsLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("incompatibilities").length() > 0) {
                activityIngredientIncompatibilitiesLL.setVisibility(View.VISIBLE);
                inCompatibilityListAdapter.notifyList(detailsObject.getJSONArray("incompatibilities"));
            } else {
                activityIngredientIncompatibilitiesLL.setVisibility(View.GONE);
            }

            if (detailsObject.getJSONArray("processing").length() > 0) {
                activityIngredientProcessingLL.setVisibility(View.VISIBLE);
                processingListAdapter.notifyList(detailsObject.getJSONArray("processing"));
            } else {
                activityIngredientProcessingLL.setVisibility(View.GONE);
            }

            // Two-list sections. The header shows when either the accepted array or the
            // other-opinion array has entries, and each list then shows or hides with its label on
            // its own. For example, taste with 2 entries and an empty other_opinion_taste shows
            // the header and the accepted list only.
            if (detailsObject.getJSONArray("taste").length() > 0 || detailsObject.getJSONArray("other_opinion_taste").length() > 0) {
                activityIngredientTasteLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("taste").length() > 0) {
                    activityIngredientAcceptedTasteTV.setVisibility(View.VISIBLE);
                    activityIngredientAcceptedTasteRV.setVisibility(View.VISIBLE);
                    tasteListAdapter.notifyList(detailsObject.getJSONArray("taste"));
                } else {
                    activityIngredientAcceptedTasteTV.setVisibility(View.GONE);
                    activityIngredientAcceptedTasteRV.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("other_opinion_taste").length() > 0) {
                    activityIngredientOtherOpinionTasteTV.setVisibility(View.VISIBLE);
                    activityIngredientOtherOpinionTasteRV.setVisibility(View.VISIBLE);
                    otherOpinionTasteListAdapter.notifyList(detailsObject.getJSONArray("other_opinion_taste"));
                } else {
                    activityIngredientOtherOpinionTasteTV.setVisibility(View.GONE);
                    activityIngredientOtherOpinionTasteRV.setVisibility(View.GONE);
                }
            } else {
                activityIngredientTasteLL.setVisibility(View.GONE);
            }

            // Same two-list rule for property and other_opinion_property.
            if (detailsObject.getJSONArray("property").length() > 0 || detailsObject.getJSONArray("other_opinion_property").length() > 0) {
                activityIngredientPropertiesLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("property").length() > 0) {
                    activityIngredientDetailsAPTV.setVisibility(View.VISIBLE);
                    activityIngredientDetailsAPRV.setVisibility(View.VISIBLE);
                    propertyListAdapter.notifyList(detailsObject.getJSONArray("property"));
                } else {
                    activityIngredientDetailsAPTV.setVisibility(View.GONE);
                    activityIngredientDetailsAPRV.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("other_opinion_property").length() > 0) {
                    activityIngredientDetailsOtherOpinionsAPTV.setVisibility(View.VISIBLE);
                    activityIngredientDetailsAPOtherOpinionRV.setVisibility(View.VISIBLE);
                    otherOpinionPropertyListAdapter.notifyList(detailsObject.getJSONArray("other_opinion_property"));
                } else {
                    activityIngredientDetailsOtherOpinionsAPTV.setVisibility(View.GONE);
                    activityIngredientDetailsAPOtherOpinionRV.setVisibility(View.GONE);
                }
            } else {
                activityIngredientPropertiesLL.setVisibility(View.GONE);
            }

            // Same two-list rule for potency and other_opinion_potency.
            if (detailsObject.getJSONArray("potency").length() > 0 || detailsObject.getJSONArray("other_opinion_potency").length() > 0) {
                activityIngredientPotencyLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("potency").length() > 0) {
                    activityIngredientAcceptedPotencyTV.setVisibility(View.VISIBLE);
                    activityIngredientAcceptedPotencyRV.setVisibility(View.VISIBLE);
                    potencyListAdapter.notifyList(detailsObject.getJSONArray("potency"));
                } else {
                    activityIngredientAcceptedPotencyTV.setVisibility(View.GONE);
                    activityIngredientAcceptedPotencyRV.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("other_opinion_potency").length() > 0) {
                    activityIngredientPotencyOtherOpinionTV.setVisibility(View.VISIBLE);
                    activityIngredientPotencyOtherOpinionRV.setVisibility(View.VISIBLE);
                    otherOpinionPotencyListAdapter.notifyList(detailsObject.getJSONArray("other_opinion_potency"));
                } else {
                    activityIngredientPotencyOtherOpinionTV.setVisibility(View.GONE);
                    activityIngredientPotencyOtherOpinionRV.setVisibility(View.GONE);
                }
            } else {
                activityIngredientPotencyLL.setVisibility(View.GONE);
            }

            // Same two-list rule for metabolic_effect, whose other-opinion list uses
            // OtherOpinionMAListAdapter.
            if (detailsObject.getJSONArray("metabolic_effect").length() > 0 || detailsObject.getJSONArray("other_opinion_metabolic_effect").length() > 0) {
                activityIngredientMBLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("metabolic_effect").length() > 0) {
                    activityIngredientAcceptedMBTV.setVisibility(View.VISIBLE);
                    activityIngredientAcceptedMBRV.setVisibility(View.VISIBLE);
                    metabolicEffectListAdapter.notifyList(detailsObject.getJSONArray("metabolic_effect"));
                } else {
                    activityIngredientAcceptedMBTV.setVisibility(View.GONE);
                    activityIngredientAcceptedMBRV.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("other_opinion_metabolic_effect").length() > 0) {
                    activityIngredientOtherOpinionMBTV.setVisibility(View.VISIBLE);
                    activityIngredientOtherOpinionMBRV.setVisibility(View.VISIBLE);
                    otherOpinionMAListAdapter.notifyList(detailsObject.getJSONArray("other_opinion_metabolic_effect"));
                } else {
                    activityIngredientOtherOpinionMBTV.setVisibility(View.GONE);
                    activityIngredientOtherOpinionMBRV.setVisibility(View.GONE);
                }
            } else {
                activityIngredientMBLL.setVisibility(View.GONE);
            }

            // Same two-list rule for special_action and other_opinion_special_action.
            if (detailsObject.getJSONArray("special_action").length() > 0 || detailsObject.getJSONArray("other_opinion_special_action").length() > 0) {
                activityIngredientSpecialActionLL.setVisibility(View.VISIBLE);
                if (detailsObject.getJSONArray("special_action").length() > 0) {
                    activityIngredientAcceptedSpecialActionTV.setVisibility(View.VISIBLE);
                    activityIngredientAcceptedSpecialActionRV.setVisibility(View.VISIBLE);
                    specialActionListAdapter.notifyList(detailsObject.getJSONArray("special_action"));
                } else {
                    activityIngredientAcceptedSpecialActionTV.setVisibility(View.GONE);
                    activityIngredientAcceptedSpecialActionRV.setVisibility(View.GONE);
                }
                if (detailsObject.getJSONArray("other_opinion_special_action").length() > 0) {
                    activityIngredientOtherOpinionSpecialActionTV.setVisibility(View.VISIBLE);
                    activityIngredientOtherOpinionSpecialActionRV.setVisibility(View.VISIBLE);
                    otherOpinionSAListAdapter.notifyList(detailsObject.getJSONArray("other_opinion_special_action"));
                } else {
                    activityIngredientOtherOpinionSpecialActionTV.setVisibility(View.GONE);
                    activityIngredientOtherOpinionSpecialActionRV.setVisibility(View.GONE);
                }
            } else {
                activityIngredientSpecialActionLL.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Failures are only printed. Sections handled before the failing key keep their new
            // state.
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm adding the bookmark. The dialog stays open after OK until
     * addToBookmarkApi reports status true and dismisses it.
     */
    private void showAddBookmarkDialog() {
        addDialog = new Dialog(this);
        addDialog.setContentView(R.layout.dialog_add_bookmarks);
        Objects.requireNonNull(addDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addDialog.setCancelable(true);
        addDialog.show();

        TextView messageTV = (TextView) addDialog.findViewById(R.id.dialogAddBookmarkTV);
        TextView okTV = (TextView) addDialog.findViewById(R.id.dialogAddBookmarkOkTV);
        TextView cancelTV = (TextView) addDialog.findViewById(R.id.dialogAddBookmarkCancelTV);

        // The message shows the current title text in bold inside the prompt.
        messageTV.setText(Html.fromHtml("Add <b>" + activityIngredientDetailsTitleTV.getText().toString() + "</b>  to Bookmarks?"));

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });

        // Sends {"type":"Ingredient","id":<id>}. A missing id is caught, and nothing is sent.
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject bodyObject = new JSONObject();
                try {
                    bodyObject.put("type", "Ingredient");
                    bodyObject.put("id", detailsObject.getString("id"));
                    addToBookmarkApi(bodyObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the user to confirm removal. deleteBookmarkApi dismisses the dialog only after the
     * server reports success.
     */
    private void showRemoveDialog() {
        removeDialog = new Dialog(this);
        removeDialog.setContentView(R.layout.dialog_remove_bookmarks);
        Objects.requireNonNull(removeDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        removeDialog.setCancelable(true);
        removeDialog.show();

        TextView messageTV = (TextView) removeDialog.findViewById(R.id.dialogRemoveBookmarkTV);
        TextView okTV = (TextView) removeDialog.findViewById(R.id.dialogRemoveBookmarkOkTV);
        TextView cancelTV = (TextView) removeDialog.findViewById(R.id.dialogRemoveBookmarkCancelTV);

        messageTV.setText(Html.fromHtml("Remove <b>" + activityIngredientDetailsTitleTV.getText().toString() + "</b>  from Bookmarks?"));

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
                    // Uses the bookmark_id from the details response, or the one stored by the
                    // last successful add.
                    deleteBookmarkApi(detailsObject.getString("bookmark_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a new bookmark. On status true it updates detailsObject and the icon in place instead
     * of reloading the page.
     */
    private void addToBookmarkApi(JSONObject bodyObject) {
        ApiHandler handler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        handler.post(BOOKMARK_API, bodyObject, true);
        handler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject dataObject = new JSONObject(decodeUTFString(response));
                        // When status is false, the dialog stays open and nothing is shown.
                        if (dataObject.getBoolean("status")) {
                            addDialog.dismiss();
                            // Marks the record as bookmarked and stores the returned bookmark_id,
                            // so a later removal can address it without a reload.
                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", true);
                            detailsObject.remove("bookmark_id");
                            detailsObject.put("bookmark_id", dataObject.getString("bookmark_id"));
                            Toast.makeText(getApplicationContext(), "Bookmark Added", Toast.LENGTH_SHORT).show();
                            // This tint matches what setIngredientDetails draws when is_bookmarked
                            // is true.
                            activityIngredientBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.mainGreen), PorterDuff.Mode.SRC_IN);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                // A failure leaves the add dialog open. A 401 or 403 with a response refreshes the
                // tokens and resends the same body.
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) addToBookmarkApi(bodyObject); });
                }
            }
        });
    }

    /**
     * Deletes a bookmark by its id. On status true it clears is_bookmarked and greys the icon.
     */
    private void deleteBookmarkApi(String bookmarkId) {
        // The id is appended as a path segment with a trailing slash: bookmarkId "42" gives
        // BOOKMARK_API followed by "42/".
        String url = BOOKMARK_API + bookmarkId + "/";
        ApiHandler handler = new ApiHandler(this, BaseActivity.getRequestQueue(this));
        handler.delete(url, true);
        handler.setOnResponseListener(new ApiHandler.OnResponse() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject dataObject = new JSONObject(decodeUTFString(response));
                        if (dataObject.getBoolean("status")) {
                            // Only is_bookmarked is reset, so the next tap on the icon opens the
                            // add dialog.
                            detailsObject.remove("is_bookmarked");
                            detailsObject.put("is_bookmarked", false);
                            removeDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Bookmark Removed", Toast.LENGTH_SHORT).show();
                            activityIngredientBookmarkIV.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey), PorterDuff.Mode.SRC_IN);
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
                // Retries with the same bookmark id after a successful token refresh. The remove
                // dialog stays open until a success arrives.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                    RefreshAuthTokens.UpdateTokens(getApplicationContext(), result -> { if (result) deleteBookmarkApi(bookmarkId); });
                }
            }
        });
    }

}
