package com.welvavex.mobile.exceptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Create the UncaughtExceptionHandler with a default handler.
	 * @param pDefaultExceptionHandler Store this for rethrow for default exception handling
	 */
	public UncaughtExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler)
	{
		mUncaughtExceptionHandler = pDefaultExceptionHandler;
	}
	
	/** The default handler that exceptions are passed on to */
	private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
	
	/**
	 * We set this at first page and out of memory can show an alert.
	 * @param context context used to show the out of memory alert
	 */
	public void setContext(Context context) { this.context = context; }
	private Context context;
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		
		/**
		 * Write the stack trace of the exception into the log
		 */
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Debug.e(result.toString());
		
		/**
		 * Write a heap info file when we crash during development
		 */
		Application app = Application.getInstance();
				
		if (app != null && !app.isProduction() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String root = Environment.getExternalStorageDirectory() + "/.Welvavex";
			if(root.charAt(root.length() - 1) == '/')
				root = root.substring(0, root.length() - 1);
				
	
			String fileName = new DateTime().getDateStringForFileNameUse() + ".hprof";
			try {
				File f = new File(root);
				boolean existOrCreated = f.exists();
				if(!existOrCreated)
					existOrCreated = f.mkdirs();
				
				if(existOrCreated) {
					File saveHprof = new File(root, fileName);
					saveHprof.createNewFile();
					System.gc();
					android.os.Debug.dumpHprofData(root + "/" + fileName);
					System.out.println("Heap dump file " + fileName + " has been saved to sdcard.");
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			} catch(UnsupportedOperationException uoe) {
				
			}
		}
		
		if(e instanceof OutOfMemoryError && context != null) {
			showOutOfMemoryDialog();
		} else {		
			mUncaughtExceptionHandler.uncaughtException(t, e);
		}
	}
	
	/**
	 * If we have an out of memory error, show an alert and exit the app
	 */
	private void showOutOfMemoryDialog() {
		final Dialog alert = new AlertDialog.Builder(context).setMessage(ResourceManager.getString("error_outOfMemory_fatal")).create();
		Thread t = new Thread()
		{
			public void run()
			{
				Looper.prepare();
				alert.show();
			    Looper.loop();
			}
		};
		
		t.start();
		
		/**
		 * Sleep for 6 seconds
		 */
		try {
			Thread.sleep(6000);
		} catch (InterruptedException e) {
			
		}
		
		System.exit(10);		
	}

}
