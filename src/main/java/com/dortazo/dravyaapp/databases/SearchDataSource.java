/*
 * Stores search entries as JSON objects in the search table, one row per id, and returns them all
 * as a JSON array. A single shared instance, created through sharedInstance, holds the column list
 * and a database handle. Every public method refreshes that handle through open() before it
 * touches the table. insertSearchKey asks isKeyAvailable whether to update or insert, so a
 * repeated id replaces the earlier row instead of adding a second one.
 */
package com.dortazo.dravyaapp.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dortazo.dravyaapp.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SearchDataSource implements WebConstants
{

    private static DravyaDB dravyaDB;

    private static SearchDataSource searchDataSource;

    private static Context context;

    private String[] allColumns;

    private SQLiteDatabase sqLiteDatabase;

    /**
     * The application context is stored on every call. The helper and instance are built only on
     * the first call, using that first context.
     */
    public static SearchDataSource sharedInstance(Context ctx) {
        context = ctx.getApplicationContext();
        if (searchDataSource == null) {
            dravyaDB = new DravyaDB(ctx);
            searchDataSource = new SearchDataSource();
            searchDataSource.allColumns = new String[] {"id", "data"};
            searchDataSource.open();
        }
        return searchDataSource;
    }

    /**
     * getWritableDatabase returns the helper's open database, reopening it if it has been closed,
     * so each method starts from a usable handle.
     */
    private void open() throws SQLiteException {
        sqLiteDatabase = dravyaDB.getWritableDatabase();
    }

    private void close() {
        sqLiteDatabase.close();
    }

    public void insertSearchKey(JSONObject object) {
        open();
        try {
            ContentValues contentValues = new ContentValues();
            // A missing id makes getString throw a JSONException, which the catch below swallows,
            // so nothing is written.
            contentValues.put("id", object.getString("id"));
            // The data column keeps the whole object, id included, and getSearchDataList rebuilds
            // entries from that text alone.
            contentValues.put("data", object.toString());
            if (isKeyAvailable(contentValues.getAsString("id"))) {
                String where = "id = ?";
                sqLiteDatabase.update("search", contentValues, where, new String[] {contentValues.getAsString("id")});
            }
            else {
                sqLiteDatabase.insert("search", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row from the search table; the user table is not touched here.
     */
    public void deleteUserData() {
        open();
        sqLiteDatabase.delete("search", null, null);
    }

    private boolean isKeyAvailable(String key) {
        open();
        final String where = "id = ?";
        try (Cursor cursor = sqLiteDatabase.query("search", allColumns, where, new String[] {key}, null, null, null)) {
            if (cursor != null) {
                return cursor.getCount() > 0;
            }
        } catch (Exception e) {
            Log.e("Error", Log.getStackTraceString(e));
        }
        return false;
    }

    public JSONArray getSearchDataList() {
        open();
        JSONArray array = new JSONArray();
        try (Cursor cursor = sqLiteDatabase.query("search", allColumns, null, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Walking from the last row back to the first puts entries in the reverse of
                    // the query's row order. A row whose text fails to parse ends the loop, and
                    // the array keeps the entries read before it.
                    cursor.moveToLast();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        array.put(new JSONObject(cursor.getString(1)));
                        cursor.moveToPrevious();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Error", Log.getStackTraceString(e));
        }
        return array;
    }

}
