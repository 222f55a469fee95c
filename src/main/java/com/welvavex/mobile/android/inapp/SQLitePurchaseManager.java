/*
 * Stores purchases in one SQLite table where each row is tagged with a user id. The lazily made
 * singleton opens the database for writing once and shares that handle with every caller. Reads
 * come back ordered by purchase time. savePurchases swaps a user's whole set inside one
 * transaction, while moveAnonymousPurchases retags the -1 rows in place.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.Application;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases known on this device, per user; user -1 holds the purchases made while nobody was
 * logged in.
 */
public class SQLitePurchaseManager {

	private static SQLitePurchaseManager instance;

	private final SQLiteDatabase db;

	private SQLitePurchaseManager(Context context) {
		// The helper only serves to open the file. The writable handle it returns is kept for the
		// instance's lifetime and is not closed in this class.
		db = new SQLiteOpenHelper(context, "PURCHASE_DB", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id INTEGER PRIMARY KEY aliases the rowid, so inserts that leave _id out, as
				// savePurchases does, get a fresh id.
				db.execSQL("CREATE TABLE purchases (_id INTEGER PRIMARY KEY, user_id INTEGER, product_id INTEGER, "
						+ "product_type VARCHAR, product_name VARCHAR, purchase_time INTEGER, expiration_time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** The one instance, made on first use with the application's context. */
	public static synchronized SQLitePurchaseManager getInstance() {
		if (instance == null) {
			instance = new SQLitePurchaseManager(Application.getPlatformProvider().getContext());
		}
		return instance;
	}

	public boolean anonymousPurchaseExists() {
		return !getPurchasesByUserId(-1).isEmpty();
	}

	/**
	 * Builds a new list on each call, so callers may add to it, as PurchaseManager.current does.
	 * An unknown user gives an empty list rather than null.
	 */
	public ArrayList<InAppPurchase> getPurchasesByUserId(long userId) {
		ArrayList<InAppPurchase> purchases = new ArrayList<InAppPurchase>();
		// The column order here fixes the cursor indexes 0 to 4 read below. Rows come sorted by
		// purchase_time, earliest first.
		Cursor cursor = db.query("purchases", new String[] { "product_id", "product_type", "product_name", "purchase_time",
				"expiration_time" }, "user_id=?", new String[] { Long.toString(userId) }, null, null, "purchase_time");
		while (cursor.moveToNext()) {
			purchases.add(new InAppPurchase(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
					cursor.getLong(4)));
		}
		cursor.close();
		return purchases;
	}

	/** Replaces the user's purchases with these. */
	public synchronized void savePurchases(long userId, List<InAppPurchase> purchases) {
		String[] user = new String[] { Long.toString(userId) };
		db.beginTransaction();
		try {
			// The delete and the inserts only commit together once setTransactionSuccessful is
			// reached. An exception before that rolls back and leaves the user's old rows.
			db.delete("purchases", "user_id=?", user);
			for (InAppPurchase purchase : purchases) {
				ContentValues values = new ContentValues();
				values.put("user_id", userId);
				values.put("product_id", purchase.getProductId());
				values.put("product_type", purchase.getProductType());
				values.put("product_name", purchase.getProductName());
				values.put("purchase_time", purchase.getPurchaseTime());
				values.put("expiration_time", purchase.getExpirationTime());
				db.insert("purchases", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Gives the purchases made while nobody was logged in to this user. */
	public synchronized void moveAnonymousPurchases(long userId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		// Rows already owned by userId stay as they are, so the user ends up with both sets. With
		// userId -1 the rows keep their owner.
		db.update("purchases", values, "user_id=?", new String[] { "-1" });
	}
}
