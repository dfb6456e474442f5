/*
 * Keeps a local SQLite cache of featured items, storing each one's JSON text with a cache id, a
 * season id and a numeric offset. addDestacado inserts a row, and the read methods turn the stored
 * JSON back into DestacadosModel objects with Gson. getTemporadaCacheID finds a season's cache id,
 * and getAllDestacados pages through the rows of that cache and season by offset. deleteDestacados
 * and deleteAll clear rows. Each method opens its own database handle and closes it before
 * returning.
 */
package com.ralvirix.eltrecetv.cacheDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.eltrecetv.models.DestacadosModel;
import com.ralvirix.eltrecetv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * class to put an object in the data base
 */
public class DestacadosDB extends SQLiteOpenHelper {

    private static final String TAG = "DestacadosDB";

    /**
     * These column names must match DATABASE_CREATE. getAllDestacados reads the JSON by position,
     * and after _id, contenido_id and contenido_cache it sits at index 3.
     */
    private static final String _ID = "_id";
    private static final String contenido_ID = "contenido_id";
    private static final String contenido_CACHE = "contenido_cache";
    private static final String contenido_JSON = "contenido_json";
    private static final String contenido_TEMPORADA = "contenido_temporada";
    private static final String contenido_OFFSET = "contenido_offset";

    /**
     * Raising this number makes onUpgrade run on existing installs, and that drops and rebuilds
     * the table.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DestacadosDB";
    /**
     * The table name equals DATABASE_NAME, which the queries use as the table. contenido_offset is
     * INTEGER so that getAllDestacados compares offsets as numbers.
     */
    private static final String DATABASE_CREATE =
            "create table DestacadosDB( _id integer primary key," +
                    "contenido_id text not null, " +
                    "contenido_cache text not null, " +
                    "contenido_json text not null, " +
                    "contenido_temporada text not null, " +
                    "contenido_offset INTEGER" +
                    ")";

    public DestacadosDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "onUpgrade");
        Log.w(DestacadosDB.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Every cached row is lost here, and the later onCreate call leaves an empty table with
        // the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
        onCreate(db);
    }

    /**
     * @param nid
     * @param cache
     * @param json
     */
    public void addDestacado(String nid, String cache, String json, String temporada_nid, String offset) {
        Log.e(TAG, "addDestacado");

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(contenido_ID, nid);
        values.put(contenido_CACHE, cache);
        values.put(contenido_JSON, json);
        values.put(contenido_TEMPORADA, temporada_nid);
        // offset arrives as a String, but the column has INTEGER affinity, so SQLite stores
        // numeric text such as "20" as the integer 20.
        values.put(contenido_OFFSET, offset);

        // Inserting Row
        db.insert(DATABASE_NAME, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Returns the model parsed from the first row whose contenido_id equals the text form of nid.
     * With no matching row, reading the cursor throws, the catch block logs it, and the method
     * returns null.
     */
    public DestacadosModel getDestacado(long nid) {
        Log.e(TAG, "getDestacado");
        SQLiteDatabase db = this.getReadableDatabase();
        DestacadosModel DestacadosInstance = null;

        try {

            // The projection holds only contenido_id and contenido_json, so index 1 below is the
            // JSON column.
            Cursor cursor = db.query(DATABASE_NAME, new String[]{contenido_ID,
                            contenido_JSON}, contenido_ID + "=?",
                    new String[]{String.valueOf(nid)}, null, null, null, null);

            if (cursor != null)
                cursor.moveToFirst();

            Gson gson = new GsonBuilder()
                    .create();


            if (cursor != null) {
                DestacadosInstance = gson.fromJson(cursor.getString(1), DestacadosModel.class);
                cursor.close();
            }

        } catch (Exception err) {
            Logger.error(TAG, "getDestacado", err, true);
        } finally {
            // The database closes on both the success and the exception path.
            db.close();
        }

        return DestacadosInstance;
    }

    /**
     * Obtiene todos los destacados de una carsilde de destacados con offset mayor al indicado.
     *
     * @param CacheID
     * @param offset
     * @return
     */
    public List<DestacadosModel> getAllDestacados(String temporada_nid, String CacheID, int offset) {
        Log.e(TAG, "getAllDestacados");

        List<DestacadosModel> destacadosList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + DATABASE_NAME + " " +
                "where " + contenido_CACHE + "=?" + " and " + contenido_TEMPORADA + "=?" + " and " + contenido_OFFSET + " > " + offset;
        Log.e("getall", selectQuery);


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(CacheID), String.valueOf(temporada_nid)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                Gson gson = new Gson();

                // Index 3 is contenido_json in the SELECT * column order _id, contenido_id,
                // contenido_cache, contenido_json.
                DestacadosModel destacado = gson.fromJson(cursor.getString(3), DestacadosModel.class);
                destacadosList.add(destacado);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close(); // Closing database connection
        return destacadosList;
    }

    public int updateDestacado(DestacadosModel contact) {
        return 0;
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

    /**
     * Obtiene el ID del cache de temporada.
     *
     * @return
     */
    public String getTemporadaCacheID(String temporada_nid) {
        Log.e(TAG, "getTemporadaCacheID");

        String countQuery = "SELECT "+contenido_CACHE +" FROM " + DATABASE_NAME + " where " + contenido_TEMPORADA + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(temporada_nid)});

        String cacheID = "";

        if (cursor.moveToFirst()) {
            cacheID = cursor.getString(0);
        }

        cursor.close();
        db.close(); // Closing database connection

        return cacheID;
    }

    /**
     * Removes every row with this cache id, whatever its season.
     */
    public void deleteDestacados(String CacheID) {
        Log.e(TAG, "deleteDestacados");

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DATABASE_NAME, contenido_CACHE + " = ?",
                new String[]{CacheID});
        db.close();
    }

    public void deleteAll() {
        Log.e(TAG, "deleteAll");

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(DATABASE_NAME, null, null);
        db.close();
    }
}
