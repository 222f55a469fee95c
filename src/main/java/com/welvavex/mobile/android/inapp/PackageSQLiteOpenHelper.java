package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class helps open, create, and upgrade the SQLite database that caches package and box information for the
 * package store.
 */
public class PackageSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Constructor for this class.
     * 
     * @param context used to make opening and creating database possible.
     * @param name name of the DB
     * @param cursorFactory how to handle creating cursors.
     * @param version database version
     */
    public PackageSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when no database file exists yet, so both tables are always created
        // together on first open.
        createBoxesTable(db);
        createPackageTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the box table. This table will hold an image, its URL and its associated product ID.
     * 
     * @param db the database to be added to
     */
    private void createBoxesTable(SQLiteDatabase db) {
        // Column names come from the SQLitePackageManager constants that also read and write the
        // rows, so renaming a constant there changes both sides at once.
        db.execSQL("CREATE TABLE " + SQLitePackageManager.PACKAGE_DB_BOXES_TABLE
                + " (" + SQLitePackageManager.ID + " INTEGER PRIMARY KEY, "
                + " INTEGER, " + SQLitePackageManager.BOX_ID + " INTEGER, "
                + SQLitePackageManager.IMAGE + " BLOB, " + SQLitePackageManager.PRODUCT_ID
                + " INTEGER, " + SQLitePackageManager.URL + " VARCHAR );");
    }

    /**
     * Creates the package table. In this table we have the basic attributes to represent a package of trips.
     * 
     * 
     * @param db database to create the table in.
     */
    private void createPackageTable(SQLiteDatabase db) {
        // SQLite has no MONEY type, so this name gives the price column NUMERIC affinity, and
        // VARCHAR gives TEXT affinity. SQLitePackageManager reads the price back with getDouble.
        db.execSQL("CREATE TABLE " + SQLitePackageManager.PACKAGE_DB_PACKAGE_TABLE
                + " (" + SQLitePackageManager.ID + " INTEGER PRIMARY KEY, "
                + " INTEGER, " + SQLitePackageManager.PRODUCT_ID + " INTEGER, "
                + SQLitePackageManager.NAME + " VARCHAR, " + SQLitePackageManager.DESC
                + " VARCHAR, " + SQLitePackageManager.SKU + " VARCHAR, "
                + SQLitePackageManager.TYPE + " VARCHAR, " + SQLitePackageManager.TRIP_COUNT
                + " INTEGER, " + SQLitePackageManager.MEDIA_ID + " INTEGER, "
                + SQLitePackageManager.PRICE + " MONEY, " + SQLitePackageManager.TAG1
                + " VARCHAR, " + SQLitePackageManager.TAG2 + " VARCHAR, "
                + SQLitePackageManager.TAG3 + " VARCHAR );");
    }
}
