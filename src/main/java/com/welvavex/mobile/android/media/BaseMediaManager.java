/*
 * Resolves a stored media filename to a readable Uri by trying several locations in turn. It tries
 * the path as given, then the app's internal files directory, then a per-type folder under the
 * public external storage directories, and finally parses the string itself as a Uri. The result
 * is null when filename is null or when parsing throws, and each call logs its input and its
 * result.
 */
package com.welvavex.mobile.android.media;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.android.lib.R;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.File;

public class BaseMediaManager {

    /**
     * Takes the filename and type from the Media record, so media must not be null.
     */
    public static Uri getMediaInputUri(Context context, Media media) {
        return getMediaInputUri(context, media.getFilename(), media.getType());
    }
    
    public static Uri getMediaInputUri(Context context, String filename, String mediaType) {
        // Stays null when filename is null, so callers must handle a null result.
        Uri outputUri = null;
        
        if(filename != null) {
            File inputFile = new File(filename);
            if(inputFile.exists()) {
                // The file components match for the uri.
                outputUri = Uri.fromFile(inputFile);
            } else {
                // Only the last path segment is kept, so a record whose absolute path no longer
                // exists still resolves if a file of that name is in the internal files dir; for
                // example "/old/dir/a.jpg" is looked up as filesDir/a.jpg.
                File internalPath = new File(context.getFilesDir(), inputFile.getName());
                File externalPath;
                if(internalPath.exists()) {
                    // Oh good, its in the internal path.
                    outputUri = Uri.fromFile(internalPath);
                } else {
                        // The folder is named after the app name with its spaces removed and sits
                        // under Music, Movies or Pictures; any type other than audio or video
                        // falls through to Pictures.
                        if(Media.TYPE_AUDIO.equals(mediaType)) {
                            // Audio type
                            externalPath = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MUSIC), context.getString(R.string.app_name).replace(" ", ""));

                        } else if(Media.TYPE_VIDEO.equals(mediaType)) {
                            // Video type
                            externalPath = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), context.getString(R.string.app_name).replace(" ", ""));
                        } else {
                            // Image type
                            externalPath = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name).replace(" ", ""));
                        }
                        // The same bare filename as the internal lookup, now inside the per-type
                        // public folder.
                        File exp = new File(externalPath, internalPath.getName());

                        if(exp.exists()) {
                            outputUri = Uri.fromFile(exp);
                        } else {
                            try {
                                // Guess that we have an external URI.
                                outputUri = Uri.parse(filename);
                            } catch(Exception ex) {
                                Log.i("MediaManager", "Unable to infer uri from file " + filename);
                                ex.printStackTrace();
                            }
                        }
                }
            }
        }
        Log.d("BaseMediaManager", "getMediaInputUri: in media path: " + filename);
        Log.d("BaseMediaManager", "getMediaInputUri: out media path: " + outputUri);
        return outputUri;
    } 
}
