/*
 * Shared constants and helpers: request keys, field labels, server endpoint templates and page
 * links, plus default methods that any implementing class inherits. Most endpoints are built by
 * appending a path to BASE_URL. Some carry placeholder tokens that callers swap for real values
 * before sending. The default methods decode server text, turn UTC server timestamps into display
 * dates or Date objects, show a log-out confirmation that wipes local settings and user data, and
 * save a QR bitmap into shared images with a vibration as confirmation.
 */
package com.dortazo.dravyaapp.core;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.dortazo.dravyaapp.R;
import com.dortazo.dravyaapp.SplashActivity;
import com.dortazo.dravyaapp.databases.SettingsDataSource;
import com.dortazo.dravyaapp.databases.UserDataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implementing this interface brings every constant into scope unqualified and adds the default
 * helpers to the implementing class, such as an activity or adapter.
 */
public interface WebConstants {
    String BASE_URL = "https://core.herbindex.example";

    String TABLE_SEARCH = "search";
    String TABLE_SETTINGS = "settings";
    String TABLE_USER = "user";

    String CALL = "call";
    String ORIGIN = "origin";
    String TYPE = "type";
    String ACTION = "Action";
    String DOSIC_EFFECT = "Dosic effect";
    String CHEMICAL_CONSTITUENT = "Chemical Constituent";
    String BENEFICIAL_IN = "Beneficial in";
    String POTENCY = "Potency";
    String INGREDIENT = "Ingredient";
    String SOURCE = "Source";
    String METABOLIC_EFFECT = "Metabolic Effect";
    String PART_USED = "Part Used";
    String FAMILY = "Family";
    String REFERENCE = "Reference";
    String SCIENTIFIC_NAME = "Scientific Name";
    String PHARMACEUTICAL_FORM = "Pharmaceutical Form";
    String CONSERVATION_STATUS = "Conservation status";
    String GROUPING = "Grouping";
    String NATIVE_SCRIPT = "native_script";
    String PHYSICAL_PROPERTY = "Physical Property";
    String TASTE = "Taste";
    String VIEW_LIST = "View List";
    String RESULTS = "results";
    String CONSERVATION = "conservation";
    String ID = "id";
    String NAME = "name";
    String UNIT_ID = "unit_id";
    String CURRENCY = "currency";
    String USER = "user";
    String USER_EMAIL_ID = "email";
    String USER_FIRST_NAME = "first_name";
    String USER_LAST_NAME = "last_name";
    String USER_IMAGE_URL = "image_url";
    String ACCESS_TOKEN = "access_token";
    String REFRESH_TOKEN = "refresh_token";
    /**
     * Each *_API constant below is BASE_URL plus a path, so changing BASE_URL moves all of them
     * together.
     */
    String IMAGE_LIST_API = BASE_URL + "/api/images/";
    String ITEM_TYPE = "item_type";
    String ITEM_ID = "item_id";
    String SCHEME = "http";
    String AUTHORITY = "herbindex.example";
    String NAME_IN_REFERENCE = "name_in_reference";
    String SL_NO = "sl_no";
    String DATA = "data";
    String COMPONENT_FOR = "component_for";
    String LANGUAGE = "language";
    String CHEMICAL_FORMULA = "Chemical Formula";
    String LANGUAGE_C = "Language";
    String STATUS = "status";
    /**
     * Output pattern of getTime: day, month and four-digit year, separated by dashes.
     */
    String DATE_FORMAT = "dd-MM-yyyy";
    String UNIT = "unit";
    String IS_PREMIUM = "is_premium";
    String QUANTITY = "quantity";
    String EMAIL = "email";
    String NAME_WITH_TRANSLITERATION = "names_with_transliteration";
    String NAME_NATIVE_SCRIPT = "name_native_script";
    String SYNONYMS_LIST = "synonyms_list";
    String NOTES = "notes";
    String CONTROVERSIES = "controversies";
    String SHORT_DESCRIPTION = "short_description";
    String INGREDIENTS = "ingredients";
    /**
     * Same pattern as the next constant; getTime and getDate repeat it inline rather than reading
     * either one.
     */
    String DATE_TIME_FORMAT_TSX = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    String DATE_TIME_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    String COPY_RIGHT_YEAR = "copyright_year";
    String IS_FEATURED = "is_featured";
    String ADDRESS = "address";
    String WEBSITE = "website";
    String PROPERTY = "Property";
    String PROCESS = "Process";
    String PROVIDER = "Provider";
    String TOXICITY_CLASSIFICATION = "toxicity_classification";
    /**
     * Literal tokens inside the URL templates below; callers replace them (for example with
     * String.replace) with an id, unit type or search word before requesting.
     */
    String REPLACE_ID = "<ID>";
    String REPLACE_UNIT = "<UNIT>";
    String REPLACE_KEYWORD = "<KEYWORD>";
    /**
     * Both UNIT_API placeholders must be replaced; the server is asked for at most 100 units.
     */
    String UNIT_API = BASE_URL + "/api/units/?type=<UNIT>&search=<KEYWORD>&limit=100";
    String UNIT_CONVERTER_API = BASE_URL + "/api/unit_converter/";
    String LANGUAGE_LIST_API = BASE_URL + "/api/languages/";
    String PRODUCT_DETAILS_API = BASE_URL + "/api/v2/products/<ID>/";
    String PROVIDER_DETAILS_API = BASE_URL + "/api/providers/<ID>/";
    String GROUPING_DETAILS_API = BASE_URL + "/api/v2/groupings/<ID>/";
    String INGREDIENT_DETAILS_API = BASE_URL + "/api/v2/ingredients/<ID>/";
    String SET_LANGUAGE_API = BASE_URL + "/api/set_language/";
    String GET_NOTIFICATION_LIST_API = BASE_URL + "/api/notifications/?limit=200&page=1";
    /**
     * Ends with an open query parameter, so the device id is appended directly to this string.
     */
    String GET_USER_API = BASE_URL + "/api/user/?device_id=";
    String FEATURED_LIST_API = BASE_URL + "/api/featuring/?featuring_type=home_page_slot";
    String END_PAGE_FEATURED_LIS_API = BASE_URL + "/api/featuring/?id=<ID>&featuring_type=end_page_slot";
    String POPULAR_PICKS_API = BASE_URL + "/api/featuring/?featuring_type=popular_picks_slot";
    String TOP_BRANDS_API = BASE_URL + "/api/featuring/?featuring_type=top_brands_slot";
    String NOTIFICATION_API = BASE_URL + "/api/user/notification_enable/";
    String BOOKMARK_API = BASE_URL + "/api/bookmarks/";
    String SEARCH_LIST_API = BASE_URL + "/api/search_list/";
    /**
     * Like SEARCH_API, this ends with an open search parameter for the query text; only_items=1 is
     * an extra filter sent to the server.
     */
    String SELECT_BOOKMARK_ITEM_API = BASE_URL + "/api/search/?only_items=1&search=";
    String SEARCH_API = BASE_URL + "/api/search/?search=";
    String SUBSCRIPTION_API = BASE_URL + "/api/subscriptions/";
    String REFRESH_TOKEN_API = BASE_URL + "/api/token/refresh/";
    String RELATED_KEYWORDS_API = BASE_URL + "/api/related_keywords/";
    String GOOGLE_LOGIN_API = BASE_URL + "/api/token/google/";
    String FACEBOOK_LOGIN_API = BASE_URL + "/api/token/facebook/";
    String TOU_URL = "https://herbindex.example/terms-of-use.html";
    String PP_URL = "https://herbindex.example/privacy-policy.html";
    String DISCLAIMER_URL = "https://herbindex.example/disclaimer.html";
    String FULL_PROFILE = "full_profile";
    String ORDER_ID = "order_id";
    String PRODUCT = "Product";
    String SUBSCRIPTIONS = "subscriptions";
    String IS_FROM_BOOKMARK = "isFromBookmark";
    String RAZORPAY_TEST_KEY = "YOUR_RAZORPAY_TEST_KEY";
    String RAZORPAY_LIVE_KEY = "YOUR_RAZORPAY_LIVE_KEY";
    String ABOUT_US_URL = "https://herbindex.example/index.html";
    String USER_DEVICE_ID = "userDeviceId";
    String USER_LOGGED_IN = "userLoggedIn";
    String BROADCAST_PUSH = "push";
    String BROADCAST_SEARCH_KEY = "searchKey";
    String PUSH_TITLE = "pushTitle";
    String PUSH_BODY = "pushBody";
    String PUSH_TYPE = "pushType";
    String NEW_USER = "newUser";
    String USER_FCM_TOKEN = "userFcmToken";
    String SEARCH_DRAVYA_URL = "http://blog.herbindex.example/search-herbs";
    String FAQ_URL = "https://herbindex.example/faq.html";
    String TRANSLITERATION_URL = "https://herbindex.example/transliteration.html";
    String TUTORIAL_URL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";

    /**
     * Returns the decoded string, or "" when decoding throws; a null argument throws at the first
     * replaceAll, outside the try.
     */
    default String decodeUTFString(String urlString) {
        // A literal plus would otherwise decode to a space; escaping it first keeps it. Example:
        // "a+b" becomes "a%2Bb", which decodes back to "a+b".
        urlString = urlString.replaceAll("\\+", "%2B");
        // A percent sign not followed by two hex digits would make URLDecoder throw, so it is
        // escaped as "%25". Example: "50%" becomes "50%25" and decodes to "50%". Existing escapes,
        // including the "%2B" just added, are left alone.
        urlString = urlString.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        try {
            // The ISO-8859-1 to UTF-8 round trip turns UTF-8 bytes that were read as Latin-1
            // characters back into proper characters before percent-decoding.
            urlString = URLDecoder.decode(new String(urlString.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            urlString = "";
        }
        return urlString;
    }

    /**
     * Builds and shows the dialog right away. Only the OK button changes state; cancel and back
     * just close it, and so does tapping outside, since the dialog is cancelable.
     */
    default void showLogOutDialog(Context context) {
        Dialog mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.dialog_log_out);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        Objects.requireNonNull(mDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(true);
        mDialog.show();
        AppCompatImageView mBackIv = mDialog.findViewById(R.id.dialogLogOutBackIV);
        TextView mCancelTv = mDialog.findViewById(R.id.dialogLogOutCancelTV);
        TextView mOkTv = mDialog.findViewById(R.id.dialogLogOutOkTV);

        mCancelTv.setOnClickListener(v -> mDialog.dismiss());
        mBackIv.setOnClickListener(v -> mDialog.dismiss());
        mOkTv.setOnClickListener(v -> {
            // Local settings and user rows are cleared before the restart, so the splash screen
            // starts with no stored user.
            SettingsDataSource.sharedInstance(context).deleteSettingsData();
            UserDataSource.sharedInstance(context).deleteUserData();
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
            // Back cannot return to logged-in screens. NEW_TASK also lets this start from a
            // context that is not an activity.
            context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK));
            mDialog.dismiss();
        });
    }

    /**
     * Converts a server timestamp to a dd-MM-yyyy string. Any failure, including null or a
     * mismatched format, yields "-" instead of an exception.
     */
    default String getTime(String serverTime) {
        String time = "";
        try {
            // The 'Z' is quoted, so it is matched as a literal letter and not read as an offset.
            // Setting UTC below is what makes the parsed time count as UTC.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(serverTime);
            // The new formatter has no zone set, so the device's default zone applies: a timestamp
            // late in the UTC day can show the following day in a zone ahead of UTC.
            simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            time = simpleDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            time = "-";
        }
        return time;
    }

    /**
     * Parses the same UTC pattern as getTime but returns the Date itself. Only ParseException is
     * caught, and it yields null, so callers must check for null.
     */
    default Date getDate(String serverTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = simpleDateFormat.parse(serverTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Saves the bitmap as a JPEG at full quality through the MediaStore images collection. Any
     * exception, including a null Uri from insert, is only logged, and neither the toast nor the
     * vibration happens.
     */
    default void saveQrCodeImage(Context context, Bitmap bitmap, String title) {
        try {
            // The millisecond timestamp keeps repeated saves of the same title from sharing a file
            // name.
            final String fileName = title + "_Dravya_QR_" + System.currentTimeMillis() + ".jpg";
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File myPath = new File(dir, fileName);
            // Suggests a file path under the public DCIM folder. The toast below shows this path.
            contentValues.put(MediaStore.MediaColumns.DATA, myPath.getAbsolutePath());
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // try-with-resources closes the stream even when compress fails, so the written entry
            // is complete before the success toast.
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            Toast.makeText(context, "QR code downloaded successfully" + "\n" + myPath.toString(), Toast.LENGTH_LONG).show();
            hapticFeedback(context);
        } catch (Exception e) {
            Log.d("onBtnSavePng", e.toString());
        }
    }
    /**
     * Vibrates for 200 milliseconds as confirmation; it does nothing when the device returns no
     * vibrator service.
     */
    default void hapticFeedback(Context context){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

}
