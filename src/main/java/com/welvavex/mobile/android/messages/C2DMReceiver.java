/*
 * Handles C2DM push broadcasts: registration results and incoming messages. register and
 * unregister send requests to the C2DM service, and the answers come back to onReceive, which
 * routes them to handleRegistration or handleMessage. A successful registration stores the token
 * and, when needed, reports it to the app server through RegisterForPush. An "OpenMessage" push
 * makes the message manager fetch from the server, and its Handler callback then posts a
 * status-bar notification that opens the message view activity. The static messageManager and
 * messageViewClass are shared across calls and are refreshed from the application on every push.
 */
package com.welvavex.mobile.android.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.widget.RemoteViews;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.DeregisterForPush;
import com.welvavex.outdoors.gpsapp.restapi.RegisterForPush;

import java.text.DateFormat;
import java.util.Date;

public class C2DMReceiver extends BroadcastReceiver implements RestAPISuccessFailureListener
{
    /**
     * 30*24*60*60*1000 is 2,592,000,000, which does not fit in an int, so the product is built
     * from the long literal 30L.
     */
    private static final long THIRTY_DAYS_MILLIS = 30L*24*60*60*1000;
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Set by register(), and again from the application by handleMessage, since nothing in the app
	 * calls register() (a push may also start the process).
	 */
	private static MessageManager messageManager;
	/**
	 * Activity the notification opens; it is set together with messageManager in register and
	 * handleMessage.
	 */
	private static Class messageViewClass;

	/**
	 * The empty broadcast PendingIntent passed as "app" lets the C2DM service identify this
	 * package; the result arrives later as a REGISTRATION broadcast to onReceive.
	 */
	public static void register(Context context, OutdoorsApplication app)
	{
		messageManager = app.getMessageManager();
		messageViewClass = app.getMessageViewActivityClass();
		
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SENDER_ID);
		context.startService(registrationIntent);
	}

	/**
	 * The answer to this request also arrives as a REGISTRATION broadcast, with an "unregistered"
	 * extra, which handleRegistration handles by telling the server through DeregisterForPush.
	 */
	public static void unregister(Context context) 
	{
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		Intent unregisterIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregisterIntent.putExtra("app", pendingIntent);
		context.startService(unregisterIntent);
	}

	@Override
    public void onReceive(Context context, Intent intent) 
	{
		// Actions other than REGISTRATION and RECEIVE are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) 
		{
            handleRegistration(context, intent);
        } 
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
		{
            handleMessage(context, intent);
        }
	}

	private void handleRegistration(Context context, Intent intent) 
	{
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		// The error extra is checked first, so an intent that carries an error never reaches the
		// unregister or token branches.
		if (error != null) 
		{
		    // Registration failed
			Debug.debugWrite("C2DM registration error");
		} 
		else if (intent.getStringExtra("unregistered") != null) 
		{
			// unregistration done, new messages from the authorized sender will be rejected
			new DeregisterForPush(this).execute(true);
		} 
		else if (registrationId != null)
		{
			Debug.debugWrite("C2DM registration successful: " + registrationId);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// With no stored date the default is now plus thirty days, so timeSinceRegistration is
			// about minus thirty days and timeUntilRegDue about sixty days; a first registration
			// is then sent only because the token differs.
			long timeSinceRegistration = System.currentTimeMillis() - preferences.getLong("last_push_reg_date", System.currentTimeMillis() + THIRTY_DAYS_MILLIS);
			long timeUntilRegDue = THIRTY_DAYS_MILLIS - timeSinceRegistration;
			
			// The server is contacted again only for a new token or once thirty days have passed
			// since the last stored send.
			if(!ConfigurationManager.pushMessageToken.get().equals(registrationId) || timeUntilRegDue <= 0)
			{
				// Send the registration ID to the app server
				ConfigurationManager.pushMessageToken.set(registrationId);
				preferences.edit().putLong("last_push_reg_date", System.currentTimeMillis()).commit();
				
				// The outcome comes back to this receiver's listener methods: success is logged
				// and failure is ignored.
				new RegisterForPush(this).execute(true);
			}
        }
	}

	private void handleMessage(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		// The cast requires the application class to be OutdoorsApplication.
		OutdoorsApplication app = (OutdoorsApplication) context.getApplicationContext();
		messageManager = app.getMessageManager();
		messageViewClass = app.getMessageViewActivityClass();

		// A missing or non-numeric messageId extra makes Integer.valueOf throw before any
		// notification work starts.
		final int messageId = Integer.valueOf(extras.getString("messageId"));
		final String messageType = extras.getString("type");
		final String subject = extras.getString("subject");

		// Pushes of any other type, or with no type, do nothing beyond refreshing the static
		// fields.
		if (messageType != null && messageType.equals("OpenMessage"))
		{
			// Fetch messages from the server, then show a notification for the new message
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message)
				{
					// A notification is built only when the callback message's obj is null; any
					// other value posts nothing.
					if (message.obj == null)
					{
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new Notification(R.drawable.status_mail, context.getString(R.string.new_message), System.currentTimeMillis());
						notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
						notification.contentView.setImageViewResource(R.id.icon, R.drawable.status_mail_tab);
						notification.contentView.setTextViewText(R.id.title, context.getString(R.string.app_name));
						notification.contentView.setTextViewText(R.id.text, (subject != null ? subject : context.getString(R.string.new_message_msg)));
						notification.contentView.setTextViewText(R.id.time, DateFormat.getDateInstance().format(new Date()));

						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						Intent notificationIntent = new Intent(context, messageViewClass);
					    notificationIntent.setAction(Intent.ACTION_MAIN);
					    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						notificationIntent.putExtra(BaseColumns._ID, messageId);
					    
						// The message id is the request code, so each notification keeps its own
						// PendingIntent and opens its own message.
						PendingIntent contentIntent = PendingIntent.getActivity(context, messageId, notificationIntent, 
					            PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = contentIntent;
						
						// Using messageId as the notification id means a later push for the same
						// message replaces the earlier notification instead of adding another.
						mNotificationManager.notify(messageId, notification);
					}
				}
			};
			messageManager.fetchMessagesFromServer(handler);
		}
	}
	
    /**
     * Both callbacks serve RegisterForPush and DeregisterForPush alike, since each is built with
     * this receiver as its listener.
     */
    @Override
	public void onRestAPIMethodCallSuccess(RestAPIMethod method)
	{
		Debug.debugWrite("Push registration successful");
	}
	@Override
	public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception exception){}
}
