/*
 * Defines the SQLite file behind the app's local storage with three tables. The user and settings
 * tables each hold JSON text in a single data column, and the search table is keyed by a text id.
 * Each data source in this package builds its own helper on the same file name.
 */
package com.dortazo.dravyaapp.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortazo.dravyaapp.core.WebConstants;

public class DravyaDB extends SQLiteOpenHelper implements WebConstants
{

    private final String createUserTable;

    private final String createSettingsTable;

    private final String createSearchTable;

    DravyaDB(Context context) {
        super(context.getApplicationContext(), "ZEN_DB_temp_0", null, 1);
        createUserTable = "CREATE TABLE user(data TEXT);";
        createSettingsTable = "CREATE TABLE settings(data TEXT);";
        createSearchTable = "CREATE TABLE search(id TEXT PRIMARY KEY,data TEXT);";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createUserTable);
        db.execSQL(createSettingsTable);
        db.execSQL(createSearchTable);
    }

    /**
     * Any version change drops all three tables and recreates them empty, so the stored user,
     * settings and search data are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS search");
        onCreate(db);
    }

}
