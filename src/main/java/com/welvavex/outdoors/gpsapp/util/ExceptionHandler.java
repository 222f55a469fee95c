/*
 * Installs a process-wide uncaught exception handler and uploads the log rows stored through a
 * LogsDBAdapter. submitAllLogs starts a background thread that takes the adapter's lock and opens
 * the database. It then turns every log row, together with app, device and user details, into one
 * XML document and passes it to a WriteLogData call. The time recorded before the rows are read
 * goes to the result listener, which deletes logs before that time once the call succeeds.
 * setContext only reaches a handler that register installed, so register has to be called first.
 */
package com.welvavex.outdoors.gpsapp.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.LogsDBAdapter;
import com.welvavex.mobile.exceptions.UncaughtExceptionHandler;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.WriteLogData;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Singleton class that registers the uncaught exception handler and submits stored logs.
 */
public class ExceptionHandler
{
	private static ExceptionHandler mInstance;
	/**
	 * Static, and set only when register installs a new handler. If the default handler was
	 * already an UncaughtExceptionHandler, it stays null and setContext does nothing.
	 */
	private static UncaughtExceptionHandler uncaughtHandler;

	LogsDBAdapter mLogDb;
	/**
	 * Recorded just before the rows are read, then copied into the listener for that upload.
	 */
	long mDeleteLogsBefore;
	private ExceptionHandler()
	{
		mLogDb = new LogsDBAdapter(Application.getPlatformProvider().getContext());
	}
	
	public static ExceptionHandler getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ExceptionHandler();
		}
		
		return mInstance;
	}
	
	/**
	 * Register for uncaught exceptions.
	 */
	public void register()
	{
		Thread.UncaughtExceptionHandler currentUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Avoids wrapping a handler that is already installed, so calling register twice does not
		// chain the handler onto itself. Otherwise the previous default is wrapped and kept.
		if (!(currentUncaughtHandler instanceof UncaughtExceptionHandler))
		{
			uncaughtHandler = new UncaughtExceptionHandler(currentUncaughtHandler);
			Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
		}
	}
	
	public void setContext(Context context)
	{
		if (uncaughtHandler != null)
		{
			uncaughtHandler.setContext(context);
		}
	}
	
	/**
	 * Submits all stored logs. This method may be called any time the logs may need to be sent.
	 * This method returns immediately as it starts a different thread to process the request.
	 */
	public void submitAllLogs(final boolean alwaysSend)
	{
		// With no network connection, no thread is started and the logs stay stored for a later
		// call.
		if (Application.getPlatformProvider().isConnectedToNetwork())
		{
			new Thread()
			{
				public void run()
				{
					// Locking on the shared adapter keeps two submissions from opening, reading
					// and closing the database at the same time.
					synchronized (mLogDb)
					{
						mDeleteLogsBefore = System.currentTimeMillis();
						Cursor cursor = null;
						try
						{
							mLogDb.open();
							// alwaysSend forces an upload even when hasLogExceptions reports no
							// exceptions.
							if (alwaysSend || mLogDb.hasLogExceptions())
							{
								cursor = mLogDb.getAllLogs();
								readSendAndDeleteAllLogs(cursor);
							}					
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							// The cursor and the database are closed even when serialization
							// throws. Only the three listed exception types are caught, and each
							// is just printed.
							if (cursor != null)
							{
								cursor.close();
							}
							mLogDb.close();
						}
					}				
				}
			}.start();
		}		
	}

	private void readSendAndDeleteAllLogs(Cursor cursor) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// An empty cursor produces no document and no request.
		if (cursor.moveToFirst())
		{
			XmlSerializer xs = Xml.newSerializer();
			StringWriter sw = new StringWriter();
			xs.setOutput(sw);
			xs.startDocument(null, null);
			xs.startTag(null, "logs");
			xs.startTag(null, "appName");
			xs.text(ConfigurationManager.applicationName.get());
			xs.endTag(null, "appName");
			xs.startTag(null, "appVersion");
			xs.text(Application.getInstance().getVersion());
			xs.endTag(null, "appVersion");
			xs.startTag(null, "device");
			xs.text(Build.MANUFACTURER + " " + Build.MODEL);
			xs.endTag(null, "device");
			xs.startTag(null, "os");
			xs.text("Android " + Build.VERSION.RELEASE);
			xs.endTag(null, "os");
			xs.startTag(null, "userId");
			xs.text(Long.toString(ConfigurationManager.userId.get()));
			xs.endTag(null, "userId");
			xs.startTag(null, "username");
			xs.text(ConfigurationManager.username.get());
			xs.endTag(null, "username");
			xs.startTag(null, "email");
			xs.text(ConfigurationManager.userEmail.get());
			xs.endTag(null, "email");

			do
			{
				xs.startTag(null, "log");
				// Starts at column 1, so column 0 is never written. Each other column becomes a
				// child tag named after it, and a column outside the four handled names gives an
				// empty tag.
				for (int i = 1; i < cursor.getColumnCount(); i++)
				{
					String columnName = cursor.getColumnName(i);
					xs.startTag(null, columnName);
					if ("date".equals(columnName))
					{
						// The column holds epoch milliseconds, shown in the device's default time
						// zone with no zone suffix. For example, 0 in UTC gives
						// 1970-01-01T00:00:00.
						Date date = new Date(cursor.getLong(i));
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						xs.text(dateFormat.format(date));
					}
					else if ("message".equals(columnName))
					{
						xs.text(cursor.getString(i));
					}
					else if ("type".equals(columnName))
					{
						xs.text(Integer.toString(cursor.getInt(i)));
					}
					else if ("version".equals(columnName))
					{
						xs.text(cursor.getString(i));
					}
					xs.endTag(null, columnName);
				}

				xs.endTag(null, "log");
			}
			while (cursor.moveToNext());
			xs.endTag(null, "logs");
			xs.endDocument();

			// The listener carries the time recorded before reading, so a successful upload
			// removes only logs before that time.
			WriteLogData sendLogsTask = new WriteLogData(new RestAPIResultListener(mDeleteLogsBefore), sw.toString());
			sendLogsTask.execute(false);
		}
	}
	
	private class RestAPIResultListener implements RestAPISuccessFailureListener
	{
		long mDate;
		public RestAPIResultListener(long date)
		{
			mDate = date;
		}
		public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
        {
	        mLogDb.deleteLogsBefore(mDate);
        }

		public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
        {
	        // On failure nothing is deleted, so the same logs are sent again on the next
	        // submission.
	        e.printStackTrace();	        
        }		
	}
}
