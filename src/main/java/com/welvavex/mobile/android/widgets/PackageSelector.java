/*
 * Fills the image views inside the activity's container with promotional box images, and wires
 * each one to open a product detail screen or a web link. showPackages first loads cached boxes
 * and featured products from the application's trip package manager. If nothing is cached or the
 * last fetch is stale, it starts a background thread that runs downloadBoxes and then
 * downloadPackages. downloadPackages makes a REST call whose success callback caches the products
 * and, on a first load, messages packHandler so setupPackages draws again. Call mapPackageToView
 * before showPackages, because setupPackages only touches boxes whose id is mapped.
 */
package com.welvavex.mobile.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class PackageSelector 
{
	private final String SERVER_URL = "http://" + ConfigurationManager.serverUrl.get() + ConfigurationManager.bpResourcePath.get();
    private final String BOXES_FILE = "pro_boxes.xml";
    /**
     * This file name is used instead of BOXES_FILE whenever the server URL contains "vdev".
     */
    private final String BOXES_FILE_VDEV = "pro_boxes.vdev.xml";
	
	//XML parsing constants
	private final String BOX = "box";	
	private final String ID = "id";		
	private final String PACK_ID = "packageId";
	private final String IMG_URL = "imgUrl";
	private final String URL = "url";
		
	private Context context;		
	private Vector<PackageBox> boxes = new Vector<PackageBox>();
	private Vector<InAppTripProduct> packages = new Vector<InAppTripProduct>();
	/**
	 * Keys are box ids read from the id tag of the boxes XML; values are the view ids looked up
	 * inside the container.
	 */
	private Hashtable<String, Integer> packageMapping = new Hashtable<String, Integer>();
	private Handler packHandler;
	/**
	 * Set when the cache holds no boxes, so the downloads replace the in-memory lists and trigger
	 * a redraw; only the package success callback clears it.
	 */
	private boolean noCachedData;   		
	/**
	 * Volatile because it is set on the calling thread and cleared in the REST callbacks, and it
	 * stops a second download from starting while one is pending.
	 */
	private volatile boolean downloadingPackages;
	private volatile boolean boxImageMissing;
	private final int MAX_NUM_FEATURED_PRODUCTS = 10;
		
	public PackageSelector(Context context)
	{
		this.context = context;
		
		// The handler binds to the Looper of the thread that builds the selector, so
		// setupPackages, which touches views, runs there when the download callback posts to it.
		packHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{						
				setupPackages();													
			}
		};
	}
	
	public void mapPackageToView(String packageName, int viewId)
	{
		packageMapping.put(packageName, viewId);
	}
		
	public void showPackages()
	{
		//check previously downloaded data
		boxes = ((OutdoorsApplication)((Activity) context).getApplication()).getTripPackageManager().getBoxesInfo();
		if (boxes.size() == 0) {
			noCachedData = true;
		} else {
			packages = ((OutdoorsApplication)((Activity) context).getApplication()).getTripPackageManager().getFeaturedPackagesInfo();
		}
		
		if(!downloadingPackages)
		{
			//if there is no data or data has expired, download the appropriate files and update them in the cache.
			if(noCachedData || ((System.currentTimeMillis() - ConfigurationManager.lastFeaturedTripPacksDateTime.get()) > (DateTime.daysToMilliseconds(1) / 2.0)))
		   	{		   					   				  				
				downloadingPackages = true;
				
	   			new Thread(new Runnable()
	        	{
	        		public void run()
	        		{
	        			downloadBoxes();
	        			downloadPackages();
	        		}
	        	 }).start();	  
		   	}
		}	
		
		// Draws at once from the cache; on a first run boxes is empty, so nothing appears until
		// packHandler receives its message.
		setupPackages();
	}
		
	private void setupPackages()
	{
		LinearLayout container = (LinearLayout)((Activity)context).findViewById(R.id.container);

		//set the boxes images					
		for(final PackageBox box : boxes)
		{
			// Boxes whose id has no mapped view are skipped.
			Integer viewId = packageMapping.get(box.getId());
			
			if(viewId != null)
			{
				ImageView v = (ImageView)container.findViewById(viewId.intValue());
				
				// A box without image data gets neither an image nor a click listener.
				if(box.getImageData() != null)
				{
					Drawable image = Drawable.createFromStream(new ByteArrayInputStream(box.getImageData()), "");				
					v.setImageDrawable(image);	
					v.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// A package id of -1 sends the click to the box's web URL instead of
							// the product screen.
							if(box.getPackageId() != -1)
							{
								// If no loaded product matches, the intent carries the fields of
								// an empty InAppTripProduct; if several match, the last one wins.
								InAppTripProduct pack = new InAppTripProduct();
								for(int i = 0; i < packages.size(); i++)
								{
									if(packages.elementAt(i).getProductId() == box.getPackageId())
										pack = packages.elementAt(i);
								}
								//Pass the appropriate package info to the view package activity
								Intent intent = new Intent(context, PackageViewActivity.class);
								intent.putExtra("productId", pack.getProductId());
								intent.putExtra("packageName", pack.getName());
								intent.putExtra("packageDescription", pack.getDescription());
								intent.putExtra("packageSku", pack.getProductSku());
								intent.putExtra("packageType", pack.getProductType());
								intent.putExtra("packageTripCount", pack.getChildCount());
								intent.putExtra("packageMediaId", pack.getMediaObjectId());
								intent.putExtra("packagePrice", pack.getUsdPrice());
								intent.putExtra("packageTag1", pack.getTag1());
								intent.putExtra("packageTag2", pack.getTag2());
								intent.putExtra("packageTag3", pack.getTag3());
								
								context.startActivity(intent);
							}
							else
							{
								// A box with neither a package nor a URL does nothing when
								// clicked.
								if(box.getUrl() != null)
								{
									Intent intent = new Intent(Intent.ACTION_VIEW);    						
									intent.setData(Uri.parse(box.getUrl()));
									context.startActivity(intent);
								}
							}    										
						}
					});
				}
			}
		}			
	}
	
	private void downloadBoxes()
    {   	    			
		InputStream in = null;
		// Reset for each download so that an image missing from an earlier run does not keep the
		// timestamp from updating.
		boxImageMissing = false;
		try
		{
			XmlPullParser  parser = Xml.newPullParser();
			URL www = null;
			if ( SERVER_URL.contains("vdev")){
				www = new URL(SERVER_URL + BOXES_FILE_VDEV);
			} else {
                www = new URL(SERVER_URL + BOXES_FILE);
			}
			in = www.openStream();
			parser.setInput(in, null);
		
		    int eventType = parser.getEventType();
		    Vector<PackageBox> latestBoxes = new Vector<PackageBox>();
		    PackageBox currentBox = null;		    
		    // For example, box, id "a", imgUrl "/x.png", packageId "5" and then a closing box tag
		    // yields one PackageBox. Its image is fetched from SERVER_URL followed by "/x.png".
		    // Child tags seen before the first box are ignored because currentBox is still null.
		    while (eventType != XmlPullParser.END_DOCUMENT)
			{									    
		        switch (eventType) 
		        {
		            case XmlPullParser.START_TAG:
		                String tagName = parser.getName();		                
		                if(tagName.equalsIgnoreCase(BOX))
		                {
		                	currentBox = new PackageBox();
		                }
		                else if(tagName.equalsIgnoreCase(ID))
		                {
		                	if(currentBox != null)
		                		currentBox.setId(parser.nextText());
		                }
		                else if(tagName.equalsIgnoreCase(IMG_URL))
		                {
		                	if(currentBox != null)
		                		currentBox.setImageData(getImageDataFromUrl(SERVER_URL + parser.nextText()));		                							
		                	if(currentBox != null && currentBox.getImageData() == null)
		                		boxImageMissing = true;
		                }
		                else if(tagName.equalsIgnoreCase(PACK_ID))
		                {
		                	if(currentBox != null)
		                		currentBox.setPackageId(parser.nextText());		                							
		                }
		                else if(tagName.equalsIgnoreCase(URL))
		                {
		                	if(currentBox != null)
		                		currentBox.setUrl(parser.nextText());
		                }		                
		                break;
		                
		            case XmlPullParser.END_TAG:                
		            	tagName = parser.getName();                
		                if(tagName.equalsIgnoreCase(BOX))
		                {
		                	latestBoxes.add(currentBox);
		                }
		                break;
		        }
		       
		        eventType = parser.next();
		    }

		    ((OutdoorsApplication)((Activity) context).getApplication()).getTripPackageManager().saveBoxesInfo(latestBoxes);						
			
			// When a cache already existed, the in-memory boxes stay as they were until the next
			// showPackages.
			if(noCachedData)
				boxes = latestBoxes;									
		}		
		catch(Exception e)
		{
			e.printStackTrace();
		}						
		finally
		{
			if(in != null)
				try { in.close(); } catch(IOException e) {}
		}
    }
	
	private void downloadPackages()
    {    		
    	Vector<String> productTypes = new Vector<String>();
    	productTypes.add("BackpackerMagazineFeaturedTripPack");
    	GetInAppTripProducts getProducts = 
    		new GetInAppTripProducts(new RestAPISuccessFailureListener()
			{
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
				{	
					// Cleared in both callbacks so that a later showPackages can start a new
					// download.
					downloadingPackages = false;
					
					Vector<InAppTripProduct> latestPackages = ((GetInAppTripProducts)successfulMethod).getProducts();
					
					//cache the data
					((OutdoorsApplication)((Activity) context).getApplication()).getTripPackageManager().saveFeaturedPackagesInfo(latestPackages);					
					// A box image that failed to download is tried again at the next showPackages().
					if(!boxImageMissing)
						ConfigurationManager.lastFeaturedTripPacksDateTime.set(System.currentTimeMillis());
					// Only the first-load case redraws, and it does so through packHandler rather
					// than calling setupPackages directly from the callback.
					if(noCachedData)
					{
						noCachedData = false;
						packages = latestPackages;
						packHandler.sendEmptyMessage(0);
					}
				}

				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception problem)
				{
					downloadingPackages = false;
					
					problem.printStackTrace();							
				}
			}, productTypes, "MostRecent", MAX_NUM_FEATURED_PRODUCTS, 0);
    	
    	getProducts.execute(false);
    }
	
	/**
	 * Reads the whole stream into memory one byte at a time; any exception, even partway through
	 * the read, makes it return null.
	 */
	private byte[] getImageDataFromUrl(String url)
	{
		byte[] data = null;
		InputStream is = null;
		
		try
		{
		    URL imgUrl = new URL(url);
			is = imgUrl.openStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			int b;
			while((b = is.read()) != -1)
			{
				os.write(b);
			}	
			data = os.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
				try { is.close(); } catch(IOException e) {}
		}
		
		return data;
	}
}
