/*
 * Keeps the app's log in one SQLite table. getInstance gives every caller the same helper, built
 * on the application context. addLog inserts a row stamped with the current time, and getLogs
 * reads all rows back as text lines in the order they were inserted. SQLiteOpenHelper calls
 * onCreate to make the table the first time the database file is created.
 */
package com.jaltemex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's log: one table of lines, each with its type (0 info, 1 error), message and time.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * TestSupport.resetSingletons clears this field by reflection, so the field must keep the name
     * sInstance.
     */
    private static MyDatabaseHelper sInstance;

    public static synchronized MyDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so a helper that outlives an
            // activity holds no reference to that activity.
            sInstance = new MyDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private MyDatabaseHelper(Context context) {
        // Opens the database file log.db at schema version 1, with no cursor factory.
        super(context, "log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each row a rising _id, and getLogs orders by it; time holds epoch
        // milliseconds.
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, message TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addLog(int type, String message) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message", message);
        // Epoch milliseconds, which getLogs turns back into a Date for formatting.
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("log", null, values);
    }

    /** Every line, oldest first, as "time INFO|ERROR message". */
    public List<String> getLogs() {
        List<String> lines = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The column order fixes the indexes read below: 0 is type, 1 is message, 2 is time.
        // Sorting by _id returns the rows in insertion order.
        Cursor cursor = getReadableDatabase().query("log", new String[]{"type", "message", "time"}, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            // Only type 1 reads as ERROR; every other value reads as INFO, not just 0. For
            // example, a row (1, "x", t) becomes "<t as yyyy-MM-dd HH:mm:ss> ERROR x".
            lines.add(format.format(new Date(cursor.getLong(2))) + (cursor.getInt(0) == 1 ? " ERROR " : " INFO ") + cursor.getString(1));
        }
        cursor.close();
        return lines;
    }
}
