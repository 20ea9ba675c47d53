/*
 * Keeps a single SQLite table, login, with a usuario and a password per row: onCreate builds it,
 * onUpgrade drops and rebuilds it, and getUser reads the first row back.
 */
package com.brivaro.smartpagos.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The app's local record of the logged-in user.
 */
public class DataBaseHandler extends SQLiteOpenHelper
{
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which deletes any stored login.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "smartpagos";
    private static final String TABLE_LOGIN = "login";

    public DataBaseHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, usuario TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The stored credentials are dropped with the table, so after an upgrade getUser returns
        // an empty map until a row is written again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
        onCreate(db);
    }

    /**
     * The user's usuario and password under those keys, or an empty map when nobody logged in.
     */
    public HashMap<String, String> getUser()
    {
        HashMap<String, String> user = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT usuario, password FROM " + TABLE_LOGIN, null);
        // Only the first row is read; the query has no ORDER BY, so with several rows which one
        // comes first is not fixed.
        if (cursor.moveToFirst())
        {
            user.put("usuario", cursor.getString(0));
            user.put("password", cursor.getString(1));
        }
        cursor.close();
        // The database is closed after each read, so every getUser call opens it again.
        db.close();
        return user;
    }
}
