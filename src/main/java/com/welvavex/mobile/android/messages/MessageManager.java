/*
 * Keeps one manager per application context, rebuilt when the platform provider returns a
 * different context, with an SQLite helper over messages.db. Each local change is wrapped in a
 * call to the matching server method on a background thread and runs inside that call's
 * processData. A fetch instead replaces the whole table with the server's XML list. The cursor and
 * the unread count read the database directly on the caller's thread.
 */
package com.welvavex.mobile.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * The messages of the app server, kept in a local table (columns _id, subject, from_name, time in
 * seconds, read 0/1, text). Server calls run on their own thread and end with a message to the
 * caller's handler: obj null on success, the exception on failure. A fetch that brings messages
 * not seen before sends the local broadcast BROADCAST_ACTION_NEW_MESSAGES.
 */
public class MessageManager {

	public static final String BROADCAST_ACTION_NEW_MESSAGES = "com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES";

	private static MessageManager instance;

	private final Context context;
	private final SQLiteOpenHelper helper;

	private MessageManager(Context context) {
		this.context = context;
		// Version 1 with an empty onUpgrade: the table is created once, by onCreate, when the
		// database file is first opened.
		helper = new SQLiteOpenHelper(context, "messages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, subject TEXT, from_name TEXT,"
						+ " time INTEGER, read INTEGER, text TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The manager of the running application's context. */
	public static synchronized MessageManager getInstance() {
		Context context = Application.getPlatformProvider().getContext();
		// Compared by reference, so any other context object replaces the instance and its
		// database helper.
		if (instance == null || instance.context != context) {
			instance = new MessageManager(context);
		}
		return instance;
	}

	/** Replaces the local messages with those on the server. */
	public void fetchMessagesFromServer(Handler handler) {
		run(handler, null, "Message.List");
	}

	public void markMessageRead(final int id, final boolean read, Handler handler) {
		run(handler, new Runnable() {
			public void run() {
				ContentValues values = new ContentValues();
				values.put("read", read ? 1 : 0);
				// Runs only from processData, so the local row changes only when the server call
				// delivers data.
				helper.getWritableDatabase().update("messages", values, "_id = ?", new String[] { Integer.toString(id) });
			}
		}, "Message.MarkRead", "id", Integer.toString(id), "read", Boolean.toString(read));
	}

	public void deleteMessage(final int id, Handler handler) {
		run(handler, new Runnable() {
			public void run() {
				helper.getWritableDatabase().delete("messages", "_id = ?", new String[] { Integer.toString(id) });
			}
		}, "Message.Delete", "id", Integer.toString(id));
	}

	/** Newest first: _id, subject, from_name, time, read, text. */
	public Cursor getMessageCursor() {
		// The caller owns the returned cursor and must close it.
		return helper.getWritableDatabase().rawQuery(
				"SELECT _id, subject, from_name, time, read, text FROM messages ORDER BY time DESC", null);
	}

	public int getUnreadMessageCount() {
		return (int) DatabaseUtils.queryNumEntries(helper.getWritableDatabase(), "messages", "read = 0");
	}

	/**
	 * Calls the server method on a new thread; on success stores its answer (the list of messages)
	 * or runs the local change, then tells the handler.
	 */
	private void run(final Handler handler, final Runnable localChange, final String method, final String... parameters) {
		new Thread() {
			public void run() {
				// A one-element array lets the anonymous listener record a failure; it stays null
				// when no failure is reported, which the handler reads as success.
				final Exception[] error = new Exception[1];
				new RestAPIMethod(new RestAPISuccessFailureListener() {
					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					}

					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
						error[0] = e;
					}
				}) {
					protected String getMethodName() {
						return method;
					}

					protected Hashtable<String, String> getParameters() {
						Hashtable<String, String> values = new Hashtable<String, String>();
						// The parameters alternate name and value: ("id", "7", "read", "true")
						// gives {id=7, read=true}. An odd count throws here.
						for (int i = 0; i < parameters.length; i += 2) {
							values.put(parameters[i], parameters[i + 1]);
						}
						return values;
					}

					protected void processData(byte[] data) throws Exception {
						if (localChange == null) {
							storeMessages(data);
						} else {
							localChange.run();
						}
					}
				}.execute(false);
				// what is 0 and obj is the recorded exception or null, as the handler expects.
				handler.sendMessage(Message.obtain(handler, 0, error[0]));
			}
		}.start();
	}

	private void storeMessages(byte[] data) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), "UTF-8");
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean newMessages = false;
		db.beginTransaction();
		try {
			// Existing ids are read before the table is wiped, so ids missing from it can be found
			// among the server's list.
			Set<Integer> known = new HashSet<Integer>();
			Cursor c = db.rawQuery("SELECT _id FROM messages", null);
			while (c.moveToNext()) {
				known.add(c.getInt(0));
			}
			c.close();
			// The delete is inside the transaction. If parsing or an insert throws, endTransaction
			// runs without success and rolls back, so the old messages stay.
			db.delete("messages", null, null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "message".equals(parser.getName())) {
					ContentValues values = new ContentValues();
					// A missing id attribute makes parseInt throw NumberFormatException, which
					// aborts the whole fetch.
					int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
					newMessages |= !known.contains(id);
					values.put("_id", id);
					values.put("time", Long.parseLong(parser.getAttributeValue(null, "time")));
					values.put("from_name", parser.getAttributeValue(null, "from"));
					values.put("subject", parser.getAttributeValue(null, "subject"));
					// Only "true" in any letter case counts as read; a missing attribute stores 0,
					// unread.
					values.put("read", Boolean.parseBoolean(parser.getAttributeValue(null, "read")) ? 1 : 0);
					values.put("text", parser.nextText());
					// insertOrThrow fails on a repeated id in the server list, which also rolls
					// back the transaction.
					db.insertOrThrow("messages", null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Sent after the commit, and only if some id was new. Example: a table of {1, 2} and a
		// server list of {2, 3} broadcasts because of 3, while a list of {1} does not, even though
		// 2 is removed.
		if (newMessages) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ACTION_NEW_MESSAGES));
		}
	}
}
