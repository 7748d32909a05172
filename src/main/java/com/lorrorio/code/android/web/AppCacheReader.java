/*
 * Reads cached resource bytes out of an existing SQLite application-cache database at the given
 * path, serving them through the blob lookup interface. The helper opens the file at version 7.
 * Its create and upgrade hooks only log, so the tables must already exist in the file. Each
 * getResource call opens a readable database, joins two tables on the URL, and closes everything
 * before returning.
 */
package com.lorrorio.code.android.web;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorrorio.code.android.bitmap.GetABlobAlready;

import java.util.logging.Logger;

/**
 * Allows to get content from the cache used by application.
 */
public class AppCacheReader extends SQLiteOpenHelper implements GetABlobAlready {

    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(AppCacheReader.class.getName());

    /**
     * Database version.
     */
    public static final int VERSION = 7;

    /**
     * Constructor.
     *
     * @param context reference to context
     * @param dbpath  full path database
     */
    public AppCacheReader(JoulWebView webView, String dbpath) {
        // Passing null as the factory makes cursors use the platform default.
        super(webView.getContext(), dbpath, null, VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only for a file with no schema version yet, and nothing is
     * created here.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The database is not created here
        log.fine("AppCacheReader created");
    }

    /**
     * This runs when the stored version is below 7 and leaves the existing tables untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The database is not upgraded here
        log.fine("AppCacheReader upgraded");
    }

    @Override
    public byte[] getResource(String url) throws SQLiteException {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        byte[] result = null;
        try {
            database = this.getReadableDatabase();
            // Each CacheResources row points at its bytes through r.data = d.id, and the URL is
            // bound as a parameter.
            cursor = database
                    .rawQuery(
                            "select d.data from CacheResourceData d, CacheResources r where r.data = d.id and r.url = ?",
                            new String[]{url});
            // Only the first matching row is read, and no match leaves result null.
            if (cursor.moveToFirst()) {
                result = cursor.getBlob(0);

            }
            return result;
        } finally {
            if (database != null) {
                database.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
