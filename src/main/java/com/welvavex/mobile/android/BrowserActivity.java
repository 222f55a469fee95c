/*
 * Reads the URI that started this activity, copies each query parameter into the GetIt shared
 * preferences and then starts the main activity supplied by the application class.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class BrowserActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("GetIt", 0);
        SharedPreferences.Editor editor = settings.edit();

        Intent intent = getIntent();
        Uri data = intent.getData();
        String query = data.getEncodedQuery();
        // A URI with no query gives an empty array, so nothing is stored, but the commit and
        // launch still run.
        String[] arr = query == null ? new String[0] : query.split("&");
        for (String item : arr){
            // The limit of 2 splits only at the first '=', so "a=b=c" stores key "a" with value
            // "b=c"; a repeated name keeps its last value.
            String[] parameter = item.split("=", 2);
            String paramName = Uri.decode(parameter[0]);
            // A parameter with no '=' is stored with an empty value rather than skipped.
            String paramValue = "";
            if (parameter.length > 1){
                paramValue = Uri.decode(parameter[1]);
            }
            editor.putString(paramName, paramValue);
        }
        // commit writes synchronously, so the values are saved before the main activity is
        // started.
        editor.commit(); 
        startActivity(new Intent(this, ((OutdoorsApplication)getApplication()).getMainActivityClass()));
    }
}
