/*
 * Chooses where the app opens at launch. When the GetIt preferences have no uid entry, it records
 * one, and if a network is connected or connecting, it opens a registration URL in a stock browser
 * found among the launcher activities. In every other case it starts the main activity that the
 * application class supplies. The check tests whether uid exists, not what it holds, so the
 * registration page is attempted at most once while that preference remains.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

public class LauncherActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("GetIt", 0);
        String uid = settings.getString("uid", null);
        if (uid == null){
            SharedPreferences.Editor editor = settings.edit();
            // Written before the network check, so the attempt is not repeated on a later launch
            // even when there is no connection now or no browser is found.
            editor.putString("uid", "");
            editor.commit();
            
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()){
        
	            String GetItAppCode = getApplication().getResources().getString(R.string.app_name_getit);
	            String AppSchema = getApplication().getResources().getString(R.string.app_name_internal).toLowerCase();
	            String EntryPath = "://";
	            String Delay = "0";
	            String HideURLBar = "0";
	            String BGColor = "000000";
	            String BGImageURL = "";
	            // Values are appended without URL encoding, bgurl is sent empty, and sessionid is
	            // the current time in milliseconds.
	            String url = "http://get.it/register?app=" + GetItAppCode + 
	                            "&url=" + AppSchema + EntryPath +
	                            "&delay=" + Delay +
	                            "&hideURL=" + HideURLBar + 
	                            "&bgcolor=" + BGColor +
	                            "&bgurl=" + BGImageURL +
	                            "&sessionid=" + Calendar.getInstance().getTimeInMillis();
	            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	            final PackageManager pm = getPackageManager();
	            // Only MAIN/LAUNCHER activities are listed, so a browser is matched by its
	            // launcher entry, and the first one whose package equals either name wins.
	            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent.addCategory(Intent.CATEGORY_LAUNCHER), 0);
	            ComponentName comp = null;
	            for (ResolveInfo item : pkgAppsList){
	            	if (("com.android.browser".equals(item.activityInfo.packageName)) || 
	            			("com.google.android.browser".equals(item.activityInfo.packageName))){
	            		comp = new ComponentName(item.activityInfo.packageName, item.activityInfo.name);
	            		break;
	            	}
	            }
	            if (comp != null){
	            	// Setting the component sends the URL to that browser instead of letting the
	            	// system pick a handler, and NO_HISTORY keeps the browser activity off the
	            	// back stack once left.
	            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setComponent(comp));
	            } else {
	            	// With neither browser installed, registration is skipped, and because uid is
	            	// already stored it is not retried.
	            	startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getMainActivityClass()));
	            }
	        
            } else {
                startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getMainActivityClass()));
            }
        } else {
            startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getMainActivityClass()));
        }
    }
}
