/*
 * Keeps the signed-in user's record as one JSON row in the user table, with access and refresh
 * tokens at the top level and a nested user object. That nested object carries profile, language,
 * notification, subscription and version fields. insertUserData must create the row first, because
 * each update method reads it through getUserData, edits the JSON and writes it back with an
 * update that has no where clause. Such an update changes every row, and changes nothing on an
 * empty table. Getters read the row again on each call and fall back to an empty string, false,
 * null or 2.0 when a key or the nested user object is missing.
 */
package com.dortazo.dravyaapp.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dortazo.dravyaapp.core.WebConstants;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSource implements WebConstants
{

    private static DravyaDB dravyaDB;

    private static UserDataSource userDataSource;

    private static Context context;

    private String[] allColumns;

    private SQLiteDatabase sqLiteDatabase;

    /**
     * Stores the context exactly as passed, not its application context; only the first call
     * builds the helper and the shared instance.
     */
    public static UserDataSource sharedInstance(Context mContext) {
        context = mContext;
        if (userDataSource == null) {
            dravyaDB = new DravyaDB(mContext);
            userDataSource = new UserDataSource();
            userDataSource.allColumns = new String[1];
            userDataSource.allColumns[0] = "data";
            userDataSource.open();
        }
        return userDataSource;
    }

    /**
     * getWritableDatabase returns the helper's open database, reopening it if it has been closed,
     * so each method starts from a usable handle.
     */
    private void open() throws SQLiteException {
        sqLiteDatabase = dravyaDB.getWritableDatabase();
    }

    /**
     * Adds a row on every call, but getUserData reads only the first row the query returns. A
     * second insert without deleteUserData therefore leaves the table with two records.
     */
    public void insertUserData(String json) {
        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", json);
        try {
            sqLiteDatabase.insert("user", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the record; after this the update methods find no row and the getters fall back to
     * their defaults.
     */
    public void deleteUserData() {
        open();
        sqLiteDatabase.delete("user", null, null);
    }

    /**
     * Replaces the whole nested user object, while the tokens at the top level are kept.
     */
    public void updateUserData(JSONObject jsonObject) {
        open();
        try {
            JSONObject userData = getUserData();
            userData.remove("user");
            userData.put("user", jsonObject);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", userData.toString());
            sqLiteDatabase.update("user", contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tokens sit at the top level of the record beside the user object, so this works even
     * before updateUserData has set a user.
     */
    public void updateTokens(String accessToken, String refreshToken) {
        open();
        try {
            JSONObject userData = getUserData();
            userData.remove("access_token");
            userData.remove("refresh_token");
            userData.put("access_token", accessToken);
            userData.put("refresh_token", refreshToken);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", userData.toString());
            sqLiteDatabase.update("user", contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserLanguage(String language) {
        open();
        try {
            JSONObject userData = getUserData();
            // getJSONObject returns the nested object itself, so editing it changes userData
            // before it is written. Without a user object the call throws and nothing is saved.
            userData.getJSONObject("user").remove("language");
            userData.getJSONObject("user").put("language", language);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", userData.toString());
            sqLiteDatabase.update("user", contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the language update, this needs the nested user object and otherwise writes nothing.
     */
    public void updateNotificationSettings(boolean notificationEnabled) {
        open();
        try {
            JSONObject userData = getUserData();
            userData.getJSONObject("user").remove("notification_enabled");
            userData.getJSONObject("user").put("notification_enabled", notificationEnabled);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", userData.toString());
            sqLiteDatabase.update("user", contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The subscriptions object is stored as given and read back by getSubscriptionData,
     * isPremiumUser and isInFreeTrial.
     */
    public void updateSubscriptionInfo(JSONObject subscriptionInfo) {
        open();
        try {
            JSONObject userData = getUserData();
            userData.getJSONObject("user").remove("subscriptions");
            userData.getJSONObject("user").put("subscriptions", subscriptionInfo);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", userData.toString());
            sqLiteDatabase.update("user", contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the first row's data column. An empty table or text that is not valid JSON gives an
     * empty object, so callers never receive null.
     */
    private JSONObject getUserData() {
        open();
        try (Cursor cursor = sqLiteDatabase.query("user", allColumns, null, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    JSONObject object = new JSONObject(cursor.getString(0));
                    cursor.close();
                    return object;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getAccessToken() {
        try {
            return getUserData().getString("access_token");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getRefreshToken() {
        try {
            return getUserData().getString("refresh_token");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getUserFullName() {
        try {
            String firstName = "";
            // A name part is used only when the key exists, is not JSON null and is not empty.
            if (getUserData().getJSONObject("user").has("first_name")) {
                if (!getUserData().getJSONObject("user").isNull("first_name")) {
                    if (!getUserData().getJSONObject("user").getString("first_name").isEmpty()) {
                        firstName = Objects.requireNonNull(getUserData()).getJSONObject("user").getString("first_name");
                    }
                }
            }
            String lastName = "";
            if (getUserData().getJSONObject("user").has("last_name")) {
                if (!getUserData().getJSONObject("user").isNull("last_name")) {
                    if (!getUserData().getJSONObject("user").getString("last_name").isEmpty()) {
                        lastName = Objects.requireNonNull(getUserData()).getJSONObject("user").getString("last_name");
                    }
                }
            }
            // The space is always added. First name "Ana" with no last name gives "Ana ", and
            // neither name gives a single space. A missing user object throws and returns an empty
            // string instead.
            return firstName + " " + lastName;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getUserFirstName() {
        try {
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getString("first_name");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getUserLastName() {
        try {
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getString("last_name");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    //Fetches Initials of First and Last Name
    public String getUserInitial() {
        try {
            String initial = "";
            JSONObject user = getUserData().getJSONObject("user");
            // Takes the first character of each name: "Mara" and "Lee" give "ML", and only a last
            // name "Lee" gives "L". A name that is absent, null or empty adds nothing.
            if (!user.isNull("first_name") && user.getString("first_name").length() > 0) {
                if (user.getString("first_name").length() == 1) {
                    initial = user.getString("first_name");
                }
                else {
                    initial = user.getString("first_name").substring(0, 1);
                }
            }
            if (!user.isNull("last_name")) {
                if (!user.getString("last_name").isEmpty()) {
                    if (user.getString("last_name").length() == 1) {
                        initial += user.getString("last_name");
                    }
                    else {
                        initial += user.getString("last_name").charAt(0);
                    }
                }
            }
            return initial;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getUserEmail() {
        try {
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getString("email");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getUserLanguage() {
        try {
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getString("language");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getCopyRightYear() {
        try {
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getString("copyright_year");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public boolean isNotificationEnabled() {
        try {
            // A missing key counts as notifications off.
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getBoolean("notification_enabled");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public String getUserImage() {
        try {
            // Returns null, not an empty string, when the image key is absent, JSON null or empty,
            // and also on any JSON error.
            if (getUserData().getJSONObject("user").has("image_url")) {
                if (!getUserData().getJSONObject("user").isNull("image_url")) {
                    if (!getUserData().getJSONObject("user").getString("image_url").isEmpty()) {
                        return getUserData().getJSONObject("user").getString("image_url");
                    }
                }
            }
            return null;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public double getLatestVersion() {
        try {
            // Without app_versions the result is 2.0. With app_versions but no
            // android_max_version, getDouble throws and the catch also returns 2.0.
            if (getUserData().getJSONObject("user").has("app_versions")) {
                return getUserData().getJSONObject("user").getJSONObject("app_versions").getDouble("android_max_version");
            }
            else {
                return 2.0;
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            return 2.0;
        }
    }

    public JSONObject getSubscriptionData() {
        try {
            // Returns null when the user object or its subscriptions object is missing, and the
            // two checks below rely on that null.
            return Objects.requireNonNull(getUserData()).getJSONObject("user").getJSONObject("subscriptions");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public boolean isPremiumUser() {
        try {
            JSONObject subscriptionData = getSubscriptionData();
            if (subscriptionData == null) {
                return false;
            }
            // A subscriptions object without is_premium throws and is treated as not premium.
            return subscriptionData.getBoolean("is_premium");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public boolean isInFreeTrial() {
        try {
            JSONObject subscriptionData = getSubscriptionData();
            if (subscriptionData == null) {
                return false;
            }
            // The plan must equal "Trial" exactly, including case; a missing plan throws and gives
            // false.
            return subscriptionData.getString("plan").equals("Trial");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

}
