/*
 * Keeps app flags in one JSON row of the settings table: login state, new-user state, a push token
 * and a device id. Every reader and writer goes through getSettingsData, which seeds a default row
 * when the table is empty. That seeding lets the setters' updates, which have no where clause and
 * so touch every row, find a row to change. Setters read the whole object, change keys and write
 * it back as text, and getters return a fallback value when a key is missing.
 */
package com.dortazo.dravyaapp.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDataSource implements WebConstants
{

    private static DravyaDB dravyaDB;

    private static SettingsDataSource settingsDataSource;

    private String[] allColumns;

    private SQLiteDatabase sqLiteDatabase;

    /**
     * The first call builds the helper and the one instance; later calls ignore their context and
     * return that instance.
     */
    public static SettingsDataSource sharedInstance(Context context) {
        if (settingsDataSource == null) {
            dravyaDB = new DravyaDB(context);
            settingsDataSource = new SettingsDataSource();
            settingsDataSource.allColumns = new String[1];
            settingsDataSource.allColumns[0] = "data";
            settingsDataSource.open();
        }
        return settingsDataSource;
    }

    private void open() throws SQLiteException {
        sqLiteDatabase = dravyaDB.getWritableDatabase();
    }

    private void insertSettingsData(String json) {
        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put("data", json);
        try {
            sqLiteDatabase.insert("settings", null, contentValues);
        } catch (Exception e) {
            Log.e("Error", Log.getStackTraceString(e));
        }
    }

    public void deleteSettingsData() {
        open();
        sqLiteDatabase.delete("settings", null, null);
    }

    public void setUserLoggedIn() {
        open();
        try {
            // If reading fails, getSettingsData returns an empty object, and the row is then
            // overwritten with only this key.
            JSONObject settings = getSettingsData();
            settings.put("userLoggedIn", true);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", settings.toString());
            sqLiteDatabase.update("settings", contentValues, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setNotANewUser() {
        open();
        try {
            JSONObject settings = getSettingsData();
            settings.put("newUser", false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", settings.toString());
            sqLiteDatabase.update("settings", contentValues, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateUserSettings(String FCMToken, String deviceId) {
        open();
        try {
            JSONObject settings = getSettingsData();
            settings.put("userFcmToken", FCMToken);
            settings.put("userDeviceId", deviceId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", settings.toString());
            sqLiteDatabase.update("settings", contentValues, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first row's JSON. On an empty table it clears the table, stores userLoggedIn false
     * and newUser false, then calls itself to read that row back. Any exception is logged and
     * yields an empty object.
     */
    private JSONObject getSettingsData() {
        open();
        try {
            Cursor cursor = sqLiteDatabase.query("settings", allColumns, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject object = new JSONObject(cursor.getString(0));
                cursor.close();
                return object;
            }
            // No stored settings yet: write the defaults and read them back
            if (cursor != null) cursor.close();
            // Clearing first leaves the default row as the table's only row.
            deleteSettingsData();
            JSONObject object = new JSONObject();
            object.put("userLoggedIn", false);
            object.put("newUser", false);
            insertSettingsData(object.toString());
            return getSettingsData();
        } catch (Exception e) {
            Log.e("Error", Log.getStackTraceString(e));
            return new JSONObject();
        }
    }

    /**
     * isNull is true both when the key is absent and when it holds JSON null. The default row has
     * no userFcmToken, so this stays true until updateUserSettings stores one.
     */
    public boolean isFcmTokenNotAvailable() {
        return getSettingsData().isNull("userFcmToken");
    }

    public boolean isUserLoggedIn() {
        try {
            // A missing key throws, and that is reported as not logged in.
            return getSettingsData().getBoolean("userLoggedIn");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public String getFcmToken() {
        try {
            // Returns an empty string when no token has been stored, since the default row lacks
            // this key.
            return getSettingsData().getString("userFcmToken");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public String getDeviceId() {
        try {
            return getSettingsData().getString("userDeviceId");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    public boolean isNewUser() {
        try {
            return getSettingsData().getBoolean("newUser");
        } catch (JSONException exception) {
            exception.printStackTrace();
            return false;
        }
    }

}
