package com.welvavex.mobile.android;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.welvavex.mobile.android.media.BaseMediaManager;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * All state and helpers are static and shared by every activity that uses them.
 */
public class MediaManager extends BaseMediaManager {

	private static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
	/**
	 * 100 × 1024 × 1024 = 104,857,600 bytes. It is passed as a long extra to the video capture
	 * intent.
	 */
	public static final long VIDEO_MAX_SIZE_BYTES = 100 * 1024 * 1024;
	
	private static final String SAMSUNG_VOICE_RECORDER_PACKAGE_NAME = "com.sec.android.app.voicerecorder";
	private static final String SAMSUNG_VOICE_RECORDER_CLASS_NAME = "com.sec.android.app.voicerecorder.VoiceRecorder";
	
	// Key for saving deviceHasOnlySamsungVoiceRecorder in bundle
	private static final String SAMSUNG_VOICE_RECORDER = "SamsungVoiceRecorder";
	
	// If the device has Samsung Voice Recorder as the only pre-installed audio
	// recording app then set this to true and implement onAudioRecordingStopped
	// to get the Uri properly upon completion of recording.
	private static boolean deviceHasOnlySamsungVoiceRecorder = false;
	/**
	 * This list is filled only by the file observer's callbacks. It exists only after a
	 * Samsung-only recorder has been detected.
	 */
	private static ArrayList<String> mAudioFileNames;
	/**
	 * This observer is replaced on each detection and stopped when recording ends.
	 */
	private static FileObserver mFileObserver;
	
	// Hold the configured image sizes that we support
	private final static Hashtable<String, Integer> imageSizes = new Hashtable<String, Integer>();
	static {
		// Pixel size (shorter side) of each predefined image size
		imageSizes.put("Size32x32", 32);
		imageSizes.put("Size48x48", 48);
		imageSizes.put("Size69x54", 54);
		imageSizes.put("Size97x97", 97);
		imageSizes.put("Size100x80", 80);
		imageSizes.put("Size120x120", 120);
		imageSizes.put("Size265x180", 180);
		// This entry's value also sets the micro/mini thumbnail threshold in getThumbnail.
		imageSizes.put("Size640x480", 480);
	}
	
	/**
	 * Returns the pixel size of the predefined image size name for the current
	 * device screen density
	 * 
	 * @param context
	 *            the application context
	 * @param predefinedImageSizeName
	 *            the predefined image size -return: the pixel size of the image
	 *            with this predefined image size name for the current device
	 *            screen density
	 */
	public static float getPredefinedImageSizeForDisplay(Context context,
			String predefinedImageSizeName) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);

		// Unboxing throws NullPointerException when the name is not a key of imageSizes, so only
		// the names listed above are accepted.
		int usableSize = imageSizes.get(predefinedImageSizeName);
		// With density 1.5, "Size48x48" gives 72.0 pixels.
		return usableSize * metrics.density;
	}
	
	/**
	 * Retrieves the photo's Bitmap. The caller should recycle the bitmap.
	 * 
	 * @param context
	 * @param media
	 * @return
	 */
	public static Bitmap getPhotoBitmap(Context context, Media media) {
		Bitmap bitmap = null;
		if (media.getFilename() != null) {
			Uri photoUri = Uri.parse(media.getFilename());
			// Content Uris go through the resolver. Any other string is treated as a file name or
			// path.
			if (photoUri != null && ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme())) {
				try {
					bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				// It is (or _should_ be) an absolute path, so we attempt to create an 
				// absolute photo
				java.io.File photoFile = context.getFileStreamPath(media.getFilename());
				// The name is tried first inside the app's private files directory and then as a
				// path of its own.
				if (!photoFile.exists()) {
					photoFile = new java.io.File(media.getFilename());
				}
				
				if (photoFile.exists()) {
					// The result stays null when there is no filename, no file, or the data cannot
					// be decoded.
					bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Retrieves a version of the photo's Bitmap scaled with a Matrix to the given width.
	 * The caller should recycle the bitmap.
	 *
	 * @param context
	 * @param media - The {@link Media} with associated photo.
	 * @param customWidth - The custom width to size the image to.
	 * @return The Bitmap. 
	 */
	public static Bitmap getPhotoBitmap(Context context, Media media, int customWidth)
	{
		Bitmap resultBitmap = null;
		Bitmap sourceBitmap = getPhotoBitmap(context, media);
		if (sourceBitmap != null)
		{
			int width  = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();
			
			// The scale comes from the width alone and the height follows it. A 2000×1500 photo
			// with customWidth 500 gives scale 0.25, so it becomes 500×375.
			float scale = (float) customWidth / (float) width;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
	
			resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
			sourceBitmap.recycle();
		}
		return resultBitmap;
	}

	/**
	 * Fetches a thumbnail of the given media for display.  Difference between this and
	 * getThumbnail() below is that the image size will be scaled for the current device
	 * based on predefined sizes.
	 *
	 * Ensure getPredefinedImageSizeForDisplay has entered values for the given size that
	 * you intend to use!
	 *
	 * @param media - The {@link Media} to fetch a thumbnail for.
	 * @param imageSize - The predefined image size: i.e. "Size32x32", "Size48x48", etc.
	 * @return The Bitmap with automatic sized thumbnail display.
	 */
	public static Bitmap getThumbnailForDisplay(Context context, Media media, String imageSize)
	{
		float size = getPredefinedImageSizeForDisplay(context, imageSize);
	
		return getThumbnail(context, media, size);
	}
	
	/**
	 * Fetches a thumbnail of the given media with desired size. The size will only 
	 * describe the longest dimension of the media (width or height). The other dimension 
	 * will be scaled preserving the aspect ratio.
	 * Important!
	 * Caller must Bitmap.recycle() on the resulting bitmap to avoid memory leaks!
	 * 
	 * @param media - The {@link Media} to fetch a thumbnail for.
	 * @param desiredSize - The size of the largest thumbnail dimension (width or height). 
	 * @return The Bitmap.
	 */
	public static Bitmap getThumbnail(Context context, Media media, float desiredSize)	{
		if (media != null)
		{
			// kind stays 0 for types other than video and photo. The other overload never reads it
			// for audio.
			int kind = 0;
			if (Media.TYPE_VIDEO.equals(media.getType()))
			{
				// 480, the value for "Size640x480", is the threshold. Smaller requests use the
				// micro thumbnail kind and larger ones the mini kind.
				int largeSize = imageSizes.get("Size640x480");
				if (desiredSize < largeSize)
				{
					kind = MediaStore.Video.Thumbnails.MICRO_KIND;
				}
				else
				{
					kind = MediaStore.Video.Thumbnails.MINI_KIND;
				}
			}
			else if (Media.TYPE_PHOTO.equals(media.getType()))
			{
				int largeSize = imageSizes.get("Size640x480");
				if (desiredSize < largeSize)
				{
					kind = MediaStore.Images.Thumbnails.MICRO_KIND;
				}
				else
				{
					kind = MediaStore.Images.Thumbnails.MINI_KIND;
				}
			}
			Bitmap sourceBitmap = getThumbnail(context, media, kind);
			
			if (sourceBitmap != null)
			{
				int width = sourceBitmap.getWidth();
				int height = sourceBitmap.getHeight();
	
				float scale;
				// The longer side is scaled to desiredSize. A 96×128 source with desiredSize 72
				// gives scale 0.5625, which makes it 54×72.
				if (height > width)
				{
					scale = desiredSize / (float) height;
				}
				else
				{
					scale = desiredSize / (float) width;
				}
	
				Matrix matrix = new Matrix();
				// At scale 1 the matrix stays identity.
				if (scale != 1)
				{
					matrix.postScale(scale, scale);
				}
	
				return Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
			}
		}
		return null;
	}

	/**
	 * Fetches a thumbnail of the given {@link Media}.
	 * 
	 * Important! Caller must Bitmap.recycle() on the resulting bitmap to avoid memory leaks!
	 * 
	 * @param context
	 * @param media The {@link Media} to fetch a thumbnail for.
	 * @return The Bitmap.
	 */
 	public static Bitmap getThumbnail(Context context, Media media, int desiredKind)
	{
		// Null context or null media yields null.
		if (context != null && media != null)
		{
			Bitmap thumbnailBMP = null;
	
			if (Media.TYPE_AUDIO.equals(media.getType()))
			{
				thumbnailBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_audio);
			}
			else if (Media.TYPE_VIDEO.equals(media.getType()))
			{
				// YouTube videos have no local file, so they end up with the generic video
				// thumbnail below.
				if (media.getFilename() != null && (media.getContentType() == null || !media.getContentType().contains("youtube")))
				{
					Uri photoUri = Uri.parse(media.getFilename());
					if (photoUri != null && ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme())) {
						try {
							// parseId reads the id from the last path segment. Any failure is
							// caught, and the path fallback below then runs.
							thumbnailBMP = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), ContentUris.parseId(photoUri), desiredKind, null);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
	
					if (thumbnailBMP == null)
					{
						// It is (or _should_ be) an absolute path, so we create the absolute thumbnail
						thumbnailBMP = ThumbnailUtils.createVideoThumbnail(media.getFilename(), desiredKind);
					}
				}
			}
			else if (Media.TYPE_PHOTO.equals(media.getType()))
			{
				if (media.getFilename() != null)
				{
					ContentResolver cr = context.getContentResolver();
					Uri photoUri = Uri.parse(media.getFilename());
					
					if (photoUri != null)
					{
						if (ContentResolver.SCHEME_CONTENT.equals(photoUri.getScheme()))
						{
							try {
								thumbnailBMP = MediaStore.Images.Thumbnails.getThumbnail(cr, ContentUris.parseId(photoUri),	desiredKind, null);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
		
						if (thumbnailBMP == null)
						{
							// The leading % matches any stored path that ends with this Uri's
							// path. Only the first match is used.
							Cursor c = cr.query(	
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
									new String[] { MediaStore.Images.ImageColumns._ID }, 
									MediaStore.Images.ImageColumns.DATA + " LIKE ?", 
									new String[] {"%" + photoUri.getPath() }, 
									null);
							try
							{
								if (c != null && c.moveToFirst())
								{
									int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
									thumbnailBMP = MediaStore.Images.Thumbnails.getThumbnail(cr,
										id,
										desiredKind,
										null);
								}
							} finally
							{
								if (c != null) {
									c.close();
								}
							}
						}
					}
		
					if (thumbnailBMP == null)
					{
						// Decode a downsampled bitmap directly from the file
						InputStream input = null;
						try
						{
							input = new FileInputStream(media.getFilename());
	
							byte[] data = new byte[input.available()];
							input.read(data);
	
							// 196608 is the pixel budget for the last-resort decode, equal to
							// 512×384. A 2048×1536 file gives ceil(sqrt(3145728 / 196608)) = 4, so
							// it decodes at 512×384.
							thumbnailBMP = makeBitmap(data, 196608);
						} catch (IOException e) {
							e.printStackTrace();
						} finally
						{
							if (input != null)
							{
								try
								{
									input.close();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}				
				}
				
				// Photos always return some bitmap, falling back to the generic picture resource.
				if (thumbnailBMP == null)
				{
					// Fall back to the generic picture thumbnail
					thumbnailBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_photo);
				}				
			}

			if (thumbnailBMP != null && media.getFilename() != null)
			{
				try
				{
					int rotateValue = 0;
					ExifInterface exif = new ExifInterface(media.getFilename());
					int exifInterfaceOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
			
					// Only the three plain rotations are applied. Mirrored or unknown orientations
					// leave the bitmap as it is.
					switch (exifInterfaceOrientation)
					{
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotateValue = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotateValue = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotateValue = 270;
						break;
					}
						
					Log.d("RotateImage", "Exif orientation: " + exifInterfaceOrientation);
					Log.d("RotateImage", "Rotate value: " + rotateValue);
			
					if (rotateValue != 0)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(rotateValue);
						
						Bitmap oldBMP = thumbnailBMP;
						thumbnailBMP = Bitmap.createBitmap(
							oldBMP,
							0,
							0,
							oldBMP.getWidth(),
							oldBMP.getHeight(),
							matrix,
							true);
			
						oldBMP.recycle();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (Media.TYPE_VIDEO.equals(media.getType()))
			{
				//if there is a thumbnail for video and it has a thumbnail
				if (thumbnailBMP != null)
				{
					// Draw the play triangle overlay scaled over the whole thumbnail
					Bitmap triangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_video_triangle);
			
			        int w = thumbnailBMP.getWidth();
			        int h = thumbnailBMP.getHeight();
			        int w2 = triangle.getWidth();
			        int h2 = triangle.getHeight();
			        // The triangle is stretched on each axis to cover the whole thumbnail, not
			        // scaled uniformly. A 96×72 thumbnail with a 48×48 triangle gives 2.0 by 1.5.
			        float scaleX = (float)w/w2;
			        float scaleY = (float)h/h2; 
			        Matrix matrix = new Matrix();
			        matrix.postScale(scaleX, scaleY);
			        
			        Bitmap old = thumbnailBMP;
			        // Canvas needs a mutable bitmap, and decoded or derived thumbnails may be
			        // immutable. That is why a mutable copy is drawn on and the original is
			        // recycled.
			        thumbnailBMP = thumbnailBMP.copy(thumbnailBMP.getConfig(), true);
			        old.recycle();
			        
			        Canvas comboImage = new Canvas(thumbnailBMP);
			        Bitmap scaledTriangle = Bitmap.createBitmap(triangle, 0, 0, w2, h2, matrix, true);
			        triangle.recycle();
			        comboImage.drawBitmap(scaledTriangle, 0, 0, new Paint());
			        scaledTriangle.recycle();
				}
				else
				{
					// A video with no thumbnail, YouTube included, gets the generic video image
					// with no overlay.
					thumbnailBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_video);
				}
			}
			
			return thumbnailBMP;
		}
		return null;
	}

 	
 	/*
 	 * Computes the sample size: up to 8 it is rounded up to a power of 2,
 	 * above that to a multiple of 8
 	 */
 	private static int computeSampleSize(BitmapFactory.Options options,
 			int minSideLength, int maxNumOfPixels)
 	{
 		int initialSize = computeInitialSampleSize(options, minSideLength,
 				maxNumOfPixels);

 		int roundedSize;
 		// Sample sizes up to 8 round up to a power of two (3 becomes 4, 5 becomes 8). Larger ones
 		// round up to a multiple of 8 (9 becomes 16, 17 becomes 24).
 		if (initialSize <= 8)
 		{
 			roundedSize = 1;
 			while (roundedSize < initialSize)
 			{
 				roundedSize <<= 1;
 			}
 		} else
 		{
 			// Adding 7 before the integer division rounds up to the next multiple of 8.
 			roundedSize = (initialSize + 7) / 8 * 8;
 		}

 		return roundedSize;
 	}

 	/*
 	 * Returns the initial (unrounded) sample size
 	 */
 	private static int computeInitialSampleSize(BitmapFactory.Options options,
 			int minSideLength, int maxNumOfPixels)
 	{
 		double w = options.outWidth;
 		double h = options.outHeight;

 		// A value of -1 means no constraint. lowerBound is the smallest sample that fits the pixel
 		// budget. upperBound is the largest that keeps both sides at least minSideLength.
 		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
 				.ceil(Math.sqrt(w * h / maxNumOfPixels));
 		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
 				.floor(w / minSideLength), Math.floor(h / minSideLength));

 		// When the constraints cannot both be met, the pixel budget wins.
 		if (upperBound < lowerBound)
 		{
 			// return the larger one when there is no overlapping zone.
 			return lowerBound;
 		}

 		if ((maxNumOfPixels == -1) && (minSideLength == -1))
 		{
 			return 1;
 		} else if (minSideLength == -1)
 		{
 			return lowerBound;
 		} else
 		{
 			return upperBound;
 		}
 	}

 	/*
 	 * Generates image binary based on the size
 	 */
 	private static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels)
 	{
 		Bitmap bitmap = null;
 		try
 		{
 			BitmapFactory.Options options = new BitmapFactory.Options();
 			// This first pass reads only the dimensions and allocates no pixels.
 			options.inJustDecodeBounds = true;
 			BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

 			// A width or height of -1 means the data could not be decoded as an image.
 			if (options.mCancel || options.outWidth == -1
 					|| options.outHeight == -1) {
 				return null;
 			}

 			// Passing -1 as minSideLength leaves only the pixel budget in effect.
 			options.inSampleSize = computeSampleSize(options, -1,
 					maxNumOfPixels);
 			options.inJustDecodeBounds = false;

 			options.inDither = false;
 			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
 			bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
 		} catch (OutOfMemoryError ex)
 		{
 			Log.e("Test", "Got oom exception ", ex);
 			return null;
 		}
 		return bitmap;
 	}

	
	/**
	 * Writes the media data to external storage and scans the file into the media database, then modifies the
	 * photo object with the absolute file path.  This method blocks, so call from a worker thread!
	 * @throws IOException
	 */
	public static Uri saveMediaData(Context context, Media media, byte[] mediaData) throws IOException {
		// For YouTube content the bytes are read as the video id in the platform charset. No file
		// is written in that case.
		if (media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
			
			String youTubeLocation = YOUTUBE_URL + new String(mediaData);	
			
			return Uri.parse(youTubeLocation);
		} else {
			File mediaFile = createMediaOutputFile(context, media.getType());
			if (mediaFile == null) {
				throw new IOException("No external storage to save the media to");
			}
			// The filename is set before any bytes are written. If an IOException follows, it
			// still names the new file.
			media.setFilename(mediaFile.toString());
	
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = new ByteArrayInputStream(mediaData);
				os = new FileOutputStream(mediaFile);
				
				byte[] bytes = new byte[4096];
	            int read;
	            while ((read = is.read(bytes)) != -1) {
	               os.write(bytes, 0, read);
	            }
			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
	
			// The scan starts only after both streams are closed, so the scanner sees the complete
			// file.
			scanMedia(context, mediaFile.getAbsolutePath());
			
			// The scan runs asynchronously, and the returned Uri is a file Uri, not a media
			// database Uri.
			return Uri.fromFile(mediaFile);
		}
	}

	/**
	 * Deletes media data from the local cache and from external storage.
	 * 
	 * @param context Context
	 * @param media Media media object
	 * 
	 * @return boolean deleted true if the file was deleted
	 */
	public static boolean deleteMediaData(Context context, Media media) {
		boolean mediaDeleted = false;

		Uri mediaUri = getMediaInputUri(context, media);
		
		if (mediaUri != null)
		{
			// First delete the file from the media database (and external storage)
			try
			{
				// A Uri the resolver cannot delete throws, and that only moves on to the file
				// fallbacks.
				int rowsAffected = context.getContentResolver().delete(mediaUri, null, null);
				if (rowsAffected > 0)
				{
					mediaDeleted = true;
				}
				else
				{
					mediaDeleted = false;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			if (!mediaDeleted)
			{
				// No joy?  Use File delete:
				File mediaFile = new File(media.getFilename());
				mediaDeleted = mediaFile.delete();
			}

			if (!mediaDeleted)
			{
				// One more try — Context.deleteFile()
				try
				{
					// A name with path separators makes deleteFile throw, which is caught here.
					mediaDeleted = context.deleteFile(media.getFilename());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		return mediaDeleted;
	}
	
	/**
	 * @param context - The context needed for the media manager methods
	 * @param media - The {@link Media} object to check
	 * @return whether the {@link Media} object has media available.
	 */
	public static boolean hasValidMedia(Context context, Media media)
	{
		// A non-empty YouTube id counts as valid without checking anything else.
		if (media.getYouTubeMediaID() != null && media.getYouTubeMediaID().length() > 0) {
			return true;
		}
		
		if (media.getFilename() != null)
		{
			Uri mediaUri = getMediaInputUri(context, media);
			if(mediaUri != null)
			{
				// getSizeFromUri returns 0 on any error, so unreadable media also counts as
				// invalid.
				return (MediaManager.getSizeFromUri(context, mediaUri) > 0);
			}
		}
		return false;
	}

	/**
	 * Launches and intent in the platform default media viewer specific to the media type
	 *
	 * @param context Context
	 * @param media The {@link Media} object to load into the media viewer.
	 */
	public static void launchMediaViewer(Context context, Media media)
	{
		Uri mediaUri = getMediaInputUri(context, media);

		launchMediaViewer(context, media, mediaUri);
	}

	/**
	 * Launches an intent in the platform default media viewer specific to the media type.
	 * This method takes a Uri parameter in case the media file does not need to be scanned in
	 * BEFORE the recording process or the Uri is something unrelated to the {@link Media} object.
	 *
	 * @param context Context
	 * @param media The {@link Media} object to load into the media viewer.
	 * @param mediaUri The {@link Uri} to load into the viewer. Useful as an override if {@link Media#getFilename()} is not a valid URI.
	 */
	public static void launchMediaViewer(Context context, Media media, Uri mediaUri)
	{
		// ActivityNotFoundException is not caught here and reaches the caller. Types other than
		// photo, audio and video send the intent with no data.
		Intent it = new Intent(Intent.ACTION_VIEW);
		
		if (Media.TYPE_PHOTO.equals(media.getType()))
		{
			it.setDataAndType(mediaUri, "image/*");
		}
		else if (Media.TYPE_AUDIO.equals(media.getType()))
		{
			it.setDataAndType(mediaUri, "audio/*");
		}
		else if (Media.TYPE_VIDEO.equals(media.getType()))
		{
			if (media.getContentType() != null && media.getContentType().contains("youtube"))
			{
				// No MIME type is set for YouTube, so resolution relies on the Uri alone.
				it.setData(mediaUri);
			}
			else
			{
				it.setDataAndType(mediaUri, "video/*");
			}
		}
		//Go to the activity
		context.startActivity(it);		
	}
	
	/**
	 * Downloads and saves image from the specified URL.
	 * 
	 * @param imageURL
	 * 			  - The URL for the image.
	 * @param fileName
	 * 			  - The file name to save the image.
	 * @throws IOException
	 */
	public static void downloadFromUrl(Context context, String imageURL, String fileName) 
			throws IOException
	{
		URL url = new URL(imageURL);
		long startTime = System.currentTimeMillis();
		URLConnection ucon = url.openConnection();
	
		InputStream is = null;
		BufferedInputStream bis = null;
		try {	
			is = ucon.getInputStream();
			bis = new BufferedInputStream(is);
			// The whole response is held in memory before the file is opened. 50 is only the
			// starting capacity.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
		
			// TODO should check if file already exists?
			FileOutputStream fos = null;
			
			try {
				// MODE_PRIVATE replaces any existing file with the same name in the app's files
				// directory.
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(baf.toByteArray());
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
			if (is != null) {
				is.close();
			}
		}
		
		// The elapsed time is whole seconds, truncated.
		Log.d("MM", "download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
	}
	
	/**
	 * Loads a downloaded image file into the {@link Bitmap}
	 * 
	 * @param fileName
	 * 			  - The name of the file to open.
	 * @return The {@link Bitmap} loaded from the supplied file.
	 * @throws IOException
	 */
	public static Bitmap getAvatarBitmap(Context context, String fileName)
			throws IOException
	{
		Bitmap bm = null;
			
		InputStream is = null; 
		try {
			is = context.openFileInput(fileName);
			// Undecodable data gives null. A missing file throws FileNotFoundException, which is
			// an IOException.
			bm = BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return bm;
	}
	
	public static File createMediaOutputFile(Context context, String type) throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = null;
		String imageFileExtension = null;
		String state = Environment.getExternalStorageState();
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (Media.TYPE_AUDIO.equals(type))
			{
				imageFileName = "AUD_" + timeStamp + "_";
				imageFileExtension = ".mp3";
				// The folder name is the app name with its spaces removed.
				storageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
					context.getString(R.string.app_name).replace(" ", ""));
			}
			else if (Media.TYPE_VIDEO.equals(type))
			{
				imageFileName = "VID_" + timeStamp + "_";
				imageFileExtension = ".mp4";
				storageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
					context.getString(R.string.app_name).replace(" ", ""));
			}
			else
			{
				imageFileName = "IMG_" + timeStamp + "_";
				imageFileExtension = ".jpg";
				storageDir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					context.getString(R.string.app_name).replace(" ", ""));
			}
			
	        if (storageDir.exists()) {
	            return File.createTempFile(imageFileName, imageFileExtension, storageDir);
	        } else {
	            // If the directory cannot be created, the method falls through and returns null.
	            if (storageDir.mkdirs()) {
	            	return File.createTempFile(imageFileName, imageFileExtension, storageDir);
	            }
	        }			
		}
		else
		{
			Log.w("TBA", "Attempted to create a media output file but no external storage was mounted.");
		}
		
		// Null means either external storage is not mounted or the folder could not be created.
		return null;
	}
	
	/**
	 * Creates a file for media, and if the file could be created (with a valid file name), returns
	 * a Uri path to the file.
	 * 
	 * @param context The current Activity context
	 * @param type The type of file to create.  This should be Media.TYPE_AUDIO, Media.TYPE_VIDEO, or Media.TYPE_PHOTO
	 * @return The Uri of the newly-created file, or null when no file could be created
	 * @throws IOException
	 */
	public static Uri createMediaOutputUri(Context context, String type) throws IOException
	{
		File outFile = createMediaOutputFile(context, type);
		return outFile == null ? null : Uri.fromFile(outFile);
	}
	
	/**
	 * Gets the filesize of the Uri
	 * @param uri The Uri for which to determine the filesize
	 * @return The filesize in bytes, or 0 if an error occurs.
	 */
	public static int getSizeFromUri(Context context, Uri uri)
	{
		// Derive mediaSize in this conditional block
		try {
			// Any exception, including an unopenable Uri, ends in 0.
			InputStream is = context.getContentResolver().openInputStream(uri);
			
			try
			{
				return is.available();
			}
			finally
			{
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	
	public static void takeVideo(WelvavexBaseActivity activity, int activityRequestCode) {
		try {
			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_MAX_SIZE_BYTES);
			// Checking for a resolver first avoids ActivityNotFoundException when no app can
			// handle the intent.
			if (videoIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivityForResult(videoIntent, activityRequestCode);
			}
			else
			{
				activity.showToast(R.string.no_viewer_found_for_this_content_msg);
			}
		} catch (Exception e) {
			Log.w("MediaManager", "Error recording video: " + e);
			activity.showToast(R.string.errorUnexpected);
		}
	}
	
	public static void takePhoto(WelvavexBaseActivity activity, int activityRequestCode, Uri imageFileUri) {
		Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			if (imageFileUri != null) {
				pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			} else {
				Log.v("MediaManager", "Uri = null -> Default location will be used.");
			}
			if (pictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivityForResult(pictureIntent, activityRequestCode);
			}
			else
			{
				activity.showToast(R.string.no_viewer_found_for_this_content_msg);
			}
		} catch (Exception e) {
			Log.w("MediaManager", "Error taking photo: " + e);
			activity.showToast(R.string.errorUnexpected);
		}
	}
	
	public static void selectPhotoFromLibrary(WelvavexBaseActivity activity, int activityRequestCode, Uri imageFileUri) {
		Intent pictureIntent = new Intent(Intent.ACTION_PICK);
		pictureIntent.setType("image/*");
		if (imageFileUri != null) {
			pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		} else {
			Log.v("MediaManager", "Uri = null -> Default location will be used.");
		}
		if (pictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(pictureIntent, activityRequestCode);
		}
		else
		{
			activity.showToast(R.string.no_viewer_found_for_this_content_msg);
		}
	}
	
	/**
	 * Call this method to launch the platform default audio recorder app.
	 * 
	 * For devices in which the Samsung Voice Recorder is the 
	 * only pre-installed audio recording app, the deviceHasOnlySamsungVoiceRecorder
	 * flag is enabled; implement callbacks for onAudioRecordingStopped, 
	 * onSaveActivityInstanceState, and onRestoreActivityInstanceState.
	 * 
	 * @param activity
	 * 		  - The {@link WelvavexBaseActivity} from where you are launching 
	 *          the platform default audio recorder.
	 * @param activityRequestCode
	 * 		  - The request code to be returned when recording audio is done.
	 * 
	 */
	public static void recordAudio(WelvavexBaseActivity activity, int activityRequestCode)
	{
		try {
			// The output file is created empty before launch. An IOException here shows the
			// generic error toast.
			Uri newRecording = createMediaOutputUri(activity, Media.TYPE_AUDIO);
	
			Intent recordAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			recordAudioIntent.putExtra(MediaStore.EXTRA_OUTPUT, newRecording);
			
			// Detect devices whose only recorder is Samsung Voice Recorder
			samsungVoiceRecorderFix(activity, recordAudioIntent);
			
			// Samsung detection runs before launch, so the observer is already watching when the
			// recorder creates its file.
			if (recordAudioIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivityForResult(recordAudioIntent, activityRequestCode);
			}
			else
			{
				activity.showToast(R.string.no_sound_recorder_app_found);
			}
		} catch (ActivityNotFoundException e) {
			activity.showToast(R.string.no_sound_recorder_app_found);
		} catch (IOException e) {
			activity.showToast(R.string.errorUnexpected);
			e.printStackTrace();
		}
	}
	
	/**
	 * This method (along with setting the deviceHasOnlySamsungVoiceRecorder field to true)
	 * will handle devices that have Samsung Voice Recorder as the only pre-installed audio 
	 * recording app.  Since the recorder cannot be told where to save the newly created
	 * recording, a File observer catches the name of the file recorded and its Uri is
	 * looked up in the media database.
	 * 
	 * @param activity
	 * 			   - The calling activity
	 * @return The file Uri
	 */
	public static Uri onAudioRecordingStopped(WelvavexBaseActivity activity) {
		// Need to find the URI.
		Uri newRecording = null;
		if (deviceHasOnlySamsungVoiceRecorder) {
			if (mFileObserver != null) {
				// Watching stops before the lookup, so the name list no longer changes while it is
				// read.
				mFileObserver.stopWatching();
			}

			ContentResolver cr = activity.getContentResolver();
			// Every audio row is read, and the last row in the provider's default order is taken
			// as the newest recording.
			Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME }, null, null, null);
			try {
				if (cur.getCount() > 0 && mAudioFileNames != null && mAudioFileNames.size() > 0) {
					cur.moveToLast();
					String _ID = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media._ID));
					String displayName = cur.getString(cur
							.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					
					String lastCreatedRecording = mAudioFileNames.get(mAudioFileNames.size() - 1);
					// The Uri is returned only if that row's display name equals the last file
					// name the observer saw. Otherwise the result is null.
					if (displayName.equals(lastCreatedRecording)) {
						// The content Uri is built by appending the row id to the external audio
						// Uri.
						newRecording = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + _ID);
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}		
		}
		return newRecording;
	}
	
	/**
	 * Restore whether the device has only Samsung Voice Recorder and only
	 * does it while the flag deviceHasOnlySamsungVoiceRecorder is still false.
	 * @param savedInstanceState - The saved Bundle
	 */
	public static void onRestoreActivityInstanceState(Bundle savedInstanceState) {
		// A new process starts with the flag false, so the saved flag is read back only then; a
		// flag that is already true stays true.
		if (!deviceHasOnlySamsungVoiceRecorder) {
			deviceHasOnlySamsungVoiceRecorder = savedInstanceState.getBoolean(SAMSUNG_VOICE_RECORDER);
		}
	}

	/**
	 * Save whether the device has only Samsung Voice Recorder and only
	 * does it if the flag deviceHasOnlySamsungVoiceRecorder is set to true.
	 * This is a workaround for the case where Samsung Voice Recorder is the
	 * only available audio recording app.
	 * @param savedInstanceState - The Bundle to store the flag in.
	 */
	public static void onSaveActivityInstanceState(Bundle savedInstanceState) {
		if (deviceHasOnlySamsungVoiceRecorder) {
			savedInstanceState.putBoolean(SAMSUNG_VOICE_RECORDER, deviceHasOnlySamsungVoiceRecorder);
		}
	}
	
	/**
	 * Check if the device has only Samsung Voice Recorder as the device
	 * pre-installed audio recorder. However, even this deviceHasOnlySamsungVoiceRecorder flag
	 * is set to true, if the user installs another audio recorder that supports
	 * RECORD_SOUND_ACTION, then this is no longer an issue since the list resolved
	 * should be greater than 1 and the user should be able to choose which recorder
	 * to use. But if they don't, then the Samsung Voice Recorder will be the default
	 * one to pick up the slack (which is a supported scenario).
	 * @param activity - The calling activity
	 * @param i - The recording sound intent.
	 */
	private static void samsungVoiceRecorderFix(WelvavexBaseActivity activity, Intent i) {
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(i, 0);
		int size = list.size();
		
		// The workaround applies only when exactly one activity resolves the intent.
		if (size == 1) {
			ResolveInfo res = list.get(0);
			String packageName = res.activityInfo.packageName;
			String className = res.activityInfo.name;
			if (packageName != null && className != null) {
				if (packageName.equals(SAMSUNG_VOICE_RECORDER_PACKAGE_NAME)
						&& className.equals(SAMSUNG_VOICE_RECORDER_CLASS_NAME)) {
					// Nothing here sets the flag back to false. Each detection also starts a new,
					// empty name list.
					deviceHasOnlySamsungVoiceRecorder = true;
					mAudioFileNames = new ArrayList<String>();
					addObserver(activity, Media.TYPE_AUDIO);				
				}
			}
		}		
		
	}
	
	/**
	 * Add Observer to operating system to watch files created in the
	 * media output folder
	 * 
	 * @param context
	 * 				The given context.
	 * @param type The type of file to create.  This should be Media.TYPE_AUDIO, Media.TYPE_VIDEO, or Media.TYPE_PHOTO
	 */
	private static void addObserver(final Context context, String type) {
		try {
			// An empty output file is created only to find the folder to watch, and deleted again.
			File outFile = createMediaOutputFile(context, type);
			if (outFile == null) {
				return;
			}
			outFile.delete();
			if (outFile.getParentFile() != null) {
				outFile = outFile.getParentFile();
			}
		
			if (mFileObserver != null) {
				mFileObserver.stopWatching();
			}
			mFileObserver = new FileObserver(outFile.getAbsolutePath()) {
				@Override
				public void onEvent(int event, String path) {
					if (event == FileObserver.CREATE) {
						if (path != null) {
							// Only CREATE and DELETE events whose name contains "tmp" after its
							// first character are tracked. The stored name drops the character
							// before "tmp" and everything after, so "Voice 001.m4a.tmp" is stored
							// as "Voice 001.m4a".
							int index = path.indexOf("tmp");
							if (index > 0) {
								String tempFileName = (String) path.subSequence(0, index - 1);
								mAudioFileNames.add(tempFileName);
							}
						}
					} else if (event == FileObserver.DELETE) {
						if (path != null) {
							int index = path.indexOf("tmp");
							if (index > 0) {
								String tempFileName = (String) path.subSequence(0, index - 1);
								// A deleted file is dropped from the list, so the last entry is
								// the most recent file that still exists.
								if (mAudioFileNames.contains(tempFileName)) {
									mAudioFileNames.remove(tempFileName);
								}
							}
						}
					}
				}		
			};
			mFileObserver.startWatching();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forces the Android Media Scanner to rescan the given filePath.
	 * 
	 * @param context
	 * @param filePath
	 */
	public static void scanMedia(Context context, String filePath) 
	{
		// This returns before the scan finishes. The callback only logs the result.
		MediaScannerConnection.scanFile(context, new String[] {filePath}, null,
	            new MediaScannerConnection.OnScanCompletedListener() {
	        public void onScanCompleted(String path, Uri uri) {
	            Log.d("MediaManager", "Scanned path: " + path);
	            Log.d("MediaManager", "Scanned file's Uri: " + uri);
	        }
	    });
	}
	

	/**
	 * Cancels a photo capture and removes the file from storage
	 */
	public static void cancelPhotoCapture(Context context, Uri imageUri)
	{
		if (imageUri != null)
		{
			if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme()))
			{
				try
				{
					// An IllegalArgumentException from the resolver is ignored, and the file path
					// below is still tried.
					context.getContentResolver().delete(imageUri, null, null);
				} catch (IllegalArgumentException e)
				{
					// do nothing
				}
			}

			// For a content Uri this path is the Uri's path, which is tried as a file path as
			// well.
			File photo = new File(imageUri.getPath());
			
			if (photo.exists())
			{
				photo.delete();
			}
		}
	}
}
