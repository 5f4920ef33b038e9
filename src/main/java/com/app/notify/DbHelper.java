package com.app.notify;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public final class DbHelper extends SQLiteOpenHelper {
    private static final String[] TABLES = {"Popups", "Data", "AppStatus"};

    private DbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    public static DbHelper open(Context context, String name) {
        return new DbHelper(context, name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, data TEXT NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Table getTable(String name) {
        return new Table(name);
    }

    public final class Table {
        private final String name;

        Table(String name) {
            this.name = name;
        }

        // Returns the new row's id, or -1 when it was not stored
        public long insert(String key, JSONObject data) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("data", data.toString());
            return getWritableDatabase().insert(name, null, values);
        }
    }
}
