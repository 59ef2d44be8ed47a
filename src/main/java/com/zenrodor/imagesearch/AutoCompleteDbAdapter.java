/*
 * Keeps search phrases in a local SQLite table and returns them as prefix matches for an
 * autocomplete field. The constructor opens a writable database, so the adapter is ready at once
 * and must later be released with close(). Inserts skip a phrase already stored in any ASCII case.
 * Lookups hand their cursor's lifecycle to the owning activity.
 */
package com.zenrodor.imagesearch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AutoCompleteDbAdapter {

    private static final String DATABASE_NAME = "search";
    private static final String TABLE_NAME = "terms";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Activity mActivity;

    //database helper class
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The _id column is what Android cursor adapters look for to identify rows; phrase
            // holds the saved text.
            db.execSQL("create table " + TABLE_NAME + "(_id integer primary key autoincrement, "
                    + "phrase text not null)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //delete all phrases
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // Rebuilding the table after the drop brings it to the current schema, and every saved
            // phrase is lost.
            onCreate(db);
        }
    }

    public AutoCompleteDbAdapter(Activity activity) {
        mActivity = activity;
        mDbHelper = new DatabaseHelper(mActivity);
        // On first run, opening the database calls onCreate to build the table, and any failure to
        // open is thrown from this constructor.
        mDb = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
    }

    // Returns a cursor of matching phrases in the database
    public Cursor getMatchingPhrases(String constraint) {
        String query = "SELECT _id, phrase FROM " + TABLE_NAME;
        Cursor c = null;
        if(constraint != null) {
            // The trailing % turns LIKE into a prefix match: a constraint of " ca" becomes "ca%",
            // which matches both "cat" and "Cake" because SQLite LIKE ignores ASCII case.
            constraint = constraint.trim() + "%";
            query += " WHERE phrase LIKE ?";
        }
        String args[] = { constraint };
        // With no constraint the query has no placeholder, so there must be no bind args either,
        // and every phrase is returned.
        if(constraint == null) {
            args = null;
        }

        try {
            c = mDb.rawQuery(query, args);
            if(c != null) {
                // The activity takes over the cursor and deactivates, requeries and closes it
                // along with its own lifecycle, so callers do not close it.
                mActivity.startManagingCursor(c);
                c.moveToFirst();
            }
        } catch(SQLException e) {
            Log.e("AutoCompleteDbAdapter", e.toString());
        }
        // The result is null when the query throws an SQLException, which is only logged.
        return c;
    }

    //existsPhrase() is needed to prevent duplicate entries in the database
    private boolean existsPhrase(String newPhrase){
        String args[] = { newPhrase};
        // Compared whole, so "_" and "%" in a phrase are plain characters; NOCASE ignores ASCII
        // case as LIKE does, so "Cat" counts as a duplicate of "cat".
        String q = "SELECT _id from " + TABLE_NAME + " WHERE phrase = ? COLLATE NOCASE";
        Cursor c = mDb.rawQuery(q, args);
        int total = c.getCount();
        c.close();
        return total != 0;
    }

    public void insertNewPhrase(String newPhrase) {
        if( !existsPhrase(newPhrase) ){
            try {
                mDb.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("phrase", newPhrase);
                mDb.insert(TABLE_NAME, "phrase", values);
                // Without this mark, endTransaction rolls the insert back.
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }
}
