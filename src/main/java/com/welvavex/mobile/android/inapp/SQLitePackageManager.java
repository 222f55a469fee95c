package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.mobile.android.widgets.PackageBox;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Vector;

/**
 * This class is used to manage a separate SQLite database that caches box and package information for the package
 * store.
 */
public class SQLitePackageManager {
    /**
     * Name of the package database
     */
    public static final String PACKAGE_DB = "PRODUCT_DB";

    /**
     * Version of the database we are working on.
     */
    public static final int PACKAGE_DB_VERSION = 1;

    /**
     * String representing the name of the table that holds boxes
     */
    public static final String PACKAGE_DB_BOXES_TABLE = "PRODUCT_DB_BOXES_TABLE";

    /**
     * String representing the name of the table that holds packages and featured trips
     */
    public static final String PACKAGE_DB_PACKAGE_TABLE = "PRODUCT_DB_PACKAGE_TABLE";
    
    /**
     * These are product_type values bound to the two placeholders in "TYPE=? OR TYPE=?". The array
     * must hold exactly two entries to match that clause, both when reading and when deleting.
     */
    private static final String[] FEATURED_TRIPS = new String[] {
        "PremiumTrip", "BackpackerMagazinePremiumTrip"
    };
    
    /**
     * Same two-placeholder rule as FEATURED_TRIPS. Featured trips and packs share one table and
     * are told apart only by these type values.
     */
    private static final String[] FEATURED_PACKS = new String[] {
        "BackpackerMagazineTripPack", "BackpackerMagazineFeaturedTripPack"
    };
    
    /**
     * The following are the IDs of the different columns within the database.
     */
    public static final String ID = "_id";
    public static final String BOX_ID = "box_id";
    public static final String IMAGE = "image";
    public static final String PRODUCT_ID = "product_id";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String DESC = "description";
    public static final String SKU = "sku";
    public static final String TYPE = "product_type";
    public static final String TRIP_COUNT = "trip_count";
    public static final String MEDIA_ID = "media_object_id";
    public static final String PRICE = "usd_price";
    public static final String TAG1 = "tag1";
    public static final String TAG2 = "tag2";
    public static final String TAG3 = "tag3";

    /**
     * Database used to cache box and package display information
     */
    private SQLiteDatabase db;

    /**
     * Creates a new object and opens the database.
     * 
     * @param context used to re-open or make new database
     */
    public SQLitePackageManager(final Context context) {
        // The database is opened, and created on first use, as soon as the object exists. Callers
        // must call close when done, and every other method needs it open.
        openDataBase(context);
    }

    /**
     * Open the database. Must call close when done with it.
     * 
     * @param context used to create the DB if required.
     */
    private final void openDataBase(final Context context) {
        PackageSQLiteOpenHelper packageDB = new PackageSQLiteOpenHelper(context, PACKAGE_DB, null, PACKAGE_DB_VERSION);
        db = packageDB.getWritableDatabase();
    }

    /**
     * This will close the DB if the variable of DB is not null.
     */
    public final void close() {
        // Calling close twice is harmless. After close, db is null, so the query and save methods
        // would throw NullPointerException.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Get the boxes info from the database
     * 
     * @return vector of boxes
     */
    public final Vector<PackageBox> getBoxesInfo() {
        Vector<PackageBox> boxesInfo = new Vector<PackageBox>();
        // Ordering by _id gives back rows in the order the last save inserted them, because each
        // save deletes the old rows before inserting the new ones.
        Cursor queryResults = db.query(PACKAGE_DB_BOXES_TABLE, null, null, null, null, null, ID);

        while (queryResults.moveToNext()) {
            PackageBox tempBox = new PackageBox();
            tempBox.setId(queryResults.getString(queryResults.getColumnIndex(BOX_ID)));
            tempBox.setPackageId(queryResults.getString(queryResults.getColumnIndex(PRODUCT_ID)));
            tempBox.setImageData(queryResults.getBlob(queryResults.getColumnIndex(IMAGE)));
            tempBox.setUrl(queryResults.getString(queryResults.getColumnIndex(URL)));
            boxesInfo.add(tempBox);
        }

        queryResults.close();
        return boxesInfo;
    }

    /**
     * Get the information for featured trips
     * 
     * @return vector of trips
     */
    public final Vector<InAppTripProduct> getFeaturedTripsInfo() {
        // Only rows whose product_type is one of FEATURED_TRIPS are returned. A product saved with
        // a type in neither list is never returned by either getter and never deleted by a later
        // save.
        Cursor queryResults = db.query(PACKAGE_DB_PACKAGE_TABLE, null, TYPE + "=? OR " + TYPE + "=?", FEATURED_TRIPS, null, null, ID);
        Vector<InAppTripProduct> products = populateProductInfo(queryResults);
        queryResults.close();
        return products;
    }

    /**
     * Get the information for featured packages
     * 
     * @return vector of packs
     */
    public final Vector<InAppTripProduct> getFeaturedPackagesInfo() {
        Cursor queryResults = db.query(PACKAGE_DB_PACKAGE_TABLE, null, TYPE + "=? OR " + TYPE + "=?", FEATURED_PACKS, null, null, ID);
        Vector<InAppTripProduct> products = populateProductInfo(queryResults);
        queryResults.close();
        return products;
    }
    
    /**
     * Columns are looked up by name, so column order in the table does not matter. The caller owns
     * the cursor and must close it.
     */
    private Vector<InAppTripProduct> populateProductInfo(final Cursor queryResults) {
        Vector<InAppTripProduct> packageInfo = new Vector<InAppTripProduct>();
        while (queryResults.moveToNext()) {
            InAppTripProduct tempProduct = new InAppTripProduct();

            tempProduct.setProductId(queryResults.getInt(queryResults.getColumnIndex(PRODUCT_ID)));
            tempProduct.setName(queryResults.getString(queryResults.getColumnIndex(NAME)));
            tempProduct.setDescription(queryResults.getString(queryResults.getColumnIndex(DESC)));
            tempProduct.setProductType(queryResults.getString(queryResults.getColumnIndex(TYPE)));
            tempProduct.setProductSku(queryResults.getString(queryResults.getColumnIndex(SKU)));
            tempProduct.setChildCount(queryResults.getInt(queryResults.getColumnIndex(TRIP_COUNT)));
            tempProduct.setMediaObjectId(queryResults.getInt(queryResults.getColumnIndex(MEDIA_ID)));
            tempProduct.setUsdPrice(queryResults.getDouble(queryResults.getColumnIndex(PRICE)));
            tempProduct.setTag1(queryResults.getString(queryResults.getColumnIndex(TAG1)));
            tempProduct.setTag2(queryResults.getString(queryResults.getColumnIndex(TAG2)));
            tempProduct.setTag3(queryResults.getString(queryResults.getColumnIndex(TAG3)));

            packageInfo.add(tempProduct);
        }

        return packageInfo;
    }


    /**
     * Save information to the database so that it can be quickly retrieved later. We wipe the old information and put
     * in the new
     * 
     * @param boxes vector of boxes that will be saved.
     */
    public void saveBoxesInfo(final Vector<PackageBox> boxes) {
        // The delete and all inserts share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the previous boxes stay.
        db.beginTransaction();
        try {
            db.delete(PACKAGE_DB_BOXES_TABLE, null, null);
            for (PackageBox box : boxes) {
                ContentValues values = new ContentValues();
                values.put(BOX_ID, box.getId());
                values.put(IMAGE, box.getImageData());
                // A null or non-numeric package ID makes Integer.valueOf throw
                // NumberFormatException. That aborts the whole save and leaves the old rows in
                // place.
                values.put(PRODUCT_ID, Integer.valueOf(box.getPackageId()));
                values.put(URL, box.getUrl());
                // insert returns -1 on failure instead of throwing, so that row is skipped and the
                // rest still commits.
                db.insert(PACKAGE_DB_BOXES_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Save the information for the featured trips into the database, This will overwrite the current values for this
     * storage
     * 
     * @param packages vector of trip products that will be saved to the database
     */
    public void saveFeaturedTripsInfo(final Vector<InAppTripProduct> packages) {
        db.beginTransaction();
        try {
            // Only featured-trip rows are removed, so featured packs in the same table survive. An
            // empty vector just clears the trips.
            db.delete(PACKAGE_DB_PACKAGE_TABLE, TYPE + "=? OR " + TYPE + "=?", FEATURED_TRIPS);
            for (InAppTripProduct product : packages) {
                ContentValues values = new ContentValues();
                values.put(PRODUCT_ID, product.getProductId());
                values.put(NAME, product.getName());
                values.put(DESC, product.getDescription());
                values.put(SKU, product.getProductSku());
                values.put(TYPE, product.getProductType());
                values.put(TRIP_COUNT, product.getChildCount());
                values.put(MEDIA_ID, product.getMediaObjectId());
                values.put(PRICE, product.getUsdPrice());
                values.put(TAG1, product.getTag1());
                values.put(TAG2, product.getTag2());
                values.put(TAG3, product.getTag3());

                db.insert(PACKAGE_DB_PACKAGE_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Save the information for the featured packages into the database, This will overwrite the current values for
     * this storage
     * 
     * @param packages vector of trip products that will be saved to the database
     */
    public void saveFeaturedPackagesInfo(final Vector<InAppTripProduct> packages) {
        db.beginTransaction();
        try {
            // Only featured-pack rows are removed, leaving featured trips untouched. An empty
            // vector just clears the packs.
            db.delete(PACKAGE_DB_PACKAGE_TABLE, TYPE + "=? OR " + TYPE + "=?", FEATURED_PACKS);
            for (InAppTripProduct product : packages) {
                ContentValues values = new ContentValues();
                values.put(PRODUCT_ID, product.getProductId());
                values.put(NAME, product.getName());
                values.put(DESC, product.getDescription());
                values.put(SKU, product.getProductSku());
                values.put(TYPE, product.getProductType());
                values.put(TRIP_COUNT, product.getChildCount());
                values.put(MEDIA_ID, product.getMediaObjectId());
                values.put(PRICE, product.getUsdPrice());
                values.put(TAG1, product.getTag1());
                values.put(TAG2, product.getTag2());
                values.put(TAG3, product.getTag3());

                db.insert(PACKAGE_DB_PACKAGE_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
