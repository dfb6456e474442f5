/*
 * Keeps display data for seasons in a local SQLite table: the season id, a background color, two
 * background URLs and a comment count. addTemporada inserts one row per call, and getContactsCount
 * counts the rows. Each method opens and closes its own database handle.
 */
package com.ralvirix.eltrecetv.cacheDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.models.TemporadaModel;

/**
 * class to put an object in the data base
 */
public class TemporadaDB extends SQLiteOpenHelper {

    private static final String TAG = "TemporadaDB";

    private static final String _ID = "_id";
    private static final String temporada_ID = "id";
    private static final String temporada_bgcolor = "background_color";
    private static final String temporada_bgurl_interactivo = "background_interactivo_url";
    private static final String temporada_bgurl = "background_url";
    private static final String temporada_comment_count = "comment_count";

    /**
     * Raising this number makes onUpgrade drop and rebuild the table, which discards every stored
     * season.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TemporadaDB";
    /**
     * Every column is NOT NULL, so a null string or a missing value makes the insert fail.
     * SQLiteDatabase.insert reports that by returning -1 rather than by throwing.
     */
    private static final String DATABASE_CREATE =
            "create table TemporadaDB( _id integer primary key," +
                    "id text not null, " +
                    "background_color text not null, " +
                    "background_interactivo_url text not null, " +
                    "background_url text not null, " +
                    "comment_count integer not null" +
                    ")";

    public TemporadaDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onUpgrade");
        Log.w(TemporadaDB.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
        onCreate(db);
    }

    /**
     * Writes one row from the given fields. Repeated calls with the same nid add further rows,
     * because only _id is unique.
     */
    public void addTemporada(String nid, String background_color, String background_interactivo, String background, int comment_count, String json) {
        Log.e(TAG, "--------- addTemporada");

        SQLiteDatabase db = this.getWritableDatabase();

        Log.e(TAG, "nid: " + nid + " json " + json);
        ContentValues values = new ContentValues();
        values.put(temporada_ID, nid);
        values.put(temporada_bgcolor, background_color);
        values.put(temporada_bgurl_interactivo, background_interactivo);
        values.put(temporada_bgurl, background);
        // comment_count is stored as an int. GetControllers narrows the model's value with a cast
        // before calling this method.
        values.put(temporada_comment_count, comment_count);

        // Inserting Row
        db.insert(DATABASE_NAME, null, values);
        db.close(); // Closing database connection
        Log.e(TAG, "--------- addTemporada");
    }


    public TemporadaModel getTemporada(long nid) {
        return null;
    }

    public void deleteDestacado(DestacadosModel contact) {
    }

    /**
     * Counts rows by loading every row into a cursor and reading its size.
     */
    public int getContactsCount() {
        String countQuery = "SELECT  * FROM " + DATABASE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close(); // Closing database connection

        return count;
    }
}
