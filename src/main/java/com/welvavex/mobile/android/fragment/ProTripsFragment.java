/*
 * Shows in-app trip products as two paged lists, most recent and most popular, and switches
 * between them with radio buttons. getProducts starts a REST request. Its callbacks store the
 * page, the total count and the offset in fields, then post RECENT, POPULAR or ERROR to a Handler
 * bound to the thread that ran onActivityCreated. The handler creates or extends the matching
 * adapter, enables that list's button and hides the loading box once both lists have answered. A
 * scroll listener asks for the next page at the end of the list, and searchInProgress blocks a new
 * page request while one is pending.
 */
package com.welvavex.mobile.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts;

import java.util.Vector;

public class ProTripsFragment extends OutdoorsFragment {
	private View rootView = null;
	private OutdoorsBaseActivity mActivity;
	private LinearLayout loadingBox;
	private TripProductListFragment proTripsList;
	private Vector<InAppTripProduct> recentTrips;
	private Vector<InAppTripProduct> popularTrips;
	private TripProductListFragment.TripProductListAdapter recentTripsAdapter = null;
	private TripProductListFragment.TripProductListAdapter popularTripsAdapter = null;
	/**
	 * Page size: both the number of products requested per call and the step added to the offset.
	 */
	private final int MAX_PRO_TRIPS_DISPLAYED = 30;
	private Handler tripHandler;
	/**
	 * Codes for tripHandler messages; only ERROR carries data, the text to show, in obj.
	 */
	private static final int ERROR = -1;
	private static final int RECENT = 1;
	private static final int POPULAR = 2;
	private RadioButton latestButton = null;
	private RadioButton popularButton = null;
	
	/**
	 * Offset sent with the next request. hasMoreResults loads it from the chosen list's saved
	 * offset plus one page, and each success saves it back into that list's offset.
	 */
	private int iOffsetPages=0;
	private int iRecentoffset=0;
	private int iPopularoffset=0;
	/**
	 * Set by every successful response from either list, so whichever list answered last decides
	 * the paging limit for both.
	 */
	private int iTotalResults=0;
	/** indicates whether request to get in-app product had failed **/
    private boolean errorOccured=false;
    /** indicates whether there is a request to get list of in-app products in progress **/
    private boolean searchInProgress=false;    
    /** these variables track whether the most recent and most popular request have been completed **/
	volatile private boolean recentLoaded;
	volatile private boolean popularLoaded;
	/**
	 * Created once and kept on the list for both adapters, since only the adapter changes between
	 * lists.
	 */
	private ScrollListener scrollListener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pro_trips_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onDestroy(){
		// Each adapter that was created has its cursor closed; one whose first page never arrived
		// is still null and is skipped.
		if (recentTripsAdapter != null){
			recentTripsAdapter.closeCursor();
		}
		if (popularTripsAdapter != null){
			popularTripsAdapter.closeCursor();
		}
		super.onDestroy();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        mActivity = (OutdoorsBaseActivity) getActivity();
        
        loadingBox = (LinearLayout)rootView.findViewById(R.id.loadingBox);
        latestButton = (RadioButton) rootView.findViewById(R.id.latest_button);
        popularButton = (RadioButton) rootView.findViewById(R.id.popular_button);
        
        // Each button stays disabled until its list's first page arrives and its adapter exists.
        latestButton.setEnabled(false);
        popularButton.setEnabled(false);
        
        // Only the latest button has a listener: checked shows the recent adapter and unchecked
        // shows the popular one.
        latestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setScrollListener();
				if (isChecked) {
					proTripsList.setAdapter(recentTripsAdapter);	
				} else {
					proTripsList.setAdapter(popularTripsAdapter);
				}
			}
		});
        
        tripHandler = new Handler() {
        	@Override
               public void handleMessage(Message thandlerMessage) 
        	   {
        		// An answer that comes after the screen was left has no views or lists to fill
        		if (!isAdded()) return;
        		//Message is an error message (not of the RECENT, or POPULAR type)
        		if (thandlerMessage.what == ERROR) {  
        			//Hide loading bar and show error message	                    
        			loadingBox.setVisibility(View.GONE);	                    
        			// The loading box is hidden at once on error, whatever the other list's state.
        			mActivity.showToast((String) thandlerMessage.obj);
        		}
        		else if(thandlerMessage.what == RECENT) {
        			recentLoaded = true;
        			latestButton.setEnabled(true);
        			// The first page creates the adapter over its own pagination table and shows
        			// it only if its button is checked; later pages are appended to the existing
        			// adapter.
        			if(recentTripsAdapter == null){
	        			//Instantiate the recent list adapater
						recentTripsAdapter = proTripsList.createAdapter(recentTrips, "TRIP_DB_PAGINATION_RECENT_TABLE");
						if(latestButton.isChecked()){
							setRecentList();
						}
        			} else {
        				recentTripsAdapter.addAllItem(recentTrips);
        			}
        		} else if(thandlerMessage.what == POPULAR) {
        			popularLoaded = true;
        			popularButton.setEnabled(true);
        			if(popularTripsAdapter == null){
        				//Instantiate the popular list adapater
        				popularTripsAdapter = proTripsList.createAdapter(popularTrips, "TRIP_DB_PAGINATION_POPULAR_TABLE");
        				if(popularButton.isChecked()){
        					setPopularList();
        				}
        			} else {
        				popularTripsAdapter.addAllItem(popularTrips);
        			}
        		}
        		// On success, the loading box hides only after both lists have delivered at least
        		// one page.
        		if(recentLoaded && popularLoaded){
        			loadingBox.setVisibility(View.GONE);
        		}
        		proTripsList.showLoadingBar(false);
        		// Cleared after every answer, errors included, so the next scroll can request
        		// another page.
        		searchInProgress=false;
        		   
        		
        	}
       };
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Must be set before the requests below, because the handler's RECENT and POPULAR branches
		// use it.
		proTripsList = (TripProductListFragment) fragmentManager.findFragmentById(R.id.proTripsList);
		
		//Make request to get in-app products
		getProducts(true);
		// Both first pages are requested together, each at offset 0 because iOffsetPages has not
		// moved yet.
		getProducts(false);
	}
    
    private void setRecentList(){
    	if(scrollListener == null){
    		setScrollListener();
    	}
    	proTripsList.setAdapter(recentTripsAdapter);
    }
    
    private void setPopularList(){
    	if(scrollListener == null){
    		setScrollListener();
    	}
    	proTripsList.setAdapter(popularTripsAdapter);
    }
    
    private void setScrollListener(){
    	if(scrollListener == null){
    		scrollListener = new ScrollListener();
        	proTripsList.setOnScrollListener(scrollListener);
    	}
    }
    
    /**
     * Also moves iOffsetPages one page past the chosen list's saved offset, so the next
     * getProducts asks for that page. Example with 75 results: saved 30 gives 60 and true, and
     * saved 60 gives 90 and false.
     */
    public boolean hasMoreResults(boolean isRecent){
    	iOffsetPages = isRecent ? iRecentoffset : iPopularoffset;
    	boolean bReturn=false;
    	
    	iOffsetPages+=MAX_PRO_TRIPS_DISPLAYED;
    	
        if(iOffsetPages < iTotalResults){
       		bReturn=true;
       	}
    	return bReturn;
    }
    
    /** Returns whether the last request to get in-app products failed **/
    public boolean errorOccured()
    {
        return errorOccured;
    }
	
	public void getMoreProducts(boolean isRecent)
	{		
		// Drops the call while any request is pending, so a burst of scroll events sends one
		// request.
		if(!searchInProgress)
		{			
			getProducts(isRecent);
		}
	}
	
	private void getProducts(final boolean recent) {
		Vector<String> productTypes = ((OutdoorsApplication)getBaseApplication()).getProductTypes();
		//Start request to get list of in app products
		searchInProgress = true;
		
		// The request carries the application's product types, the sort order for the chosen list,
		// the page size and the current offset.
		GetInAppTripProducts getProducts = new GetInAppTripProducts(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(
					RestAPIMethod successfulMethod) {
				//Get total number of results returned
				iTotalResults=((GetInAppTripProducts)successfulMethod).
    			getTotalResultsAvailable();
				
				errorOccured = false;
				if(recent ) {
					recentTrips = ((GetInAppTripProducts)successfulMethod).
		            	    	getProducts();
					// Saves the offset of the page just loaded so the next hasMoreResults
					// continues from it.
					iRecentoffset = iOffsetPages;
					tripHandler.sendEmptyMessage(RECENT);
				} else {
					popularTrips = ((GetInAppTripProducts)successfulMethod).
			    	    	getProducts();
					iPopularoffset = iOffsetPages;
					tripHandler.sendEmptyMessage(POPULAR);
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(
					RestAPIMethod failedMethod, Exception e) {
				//set offset to end of data on error so no more scolling
				iOffsetPages=iTotalResults + MAX_PRO_TRIPS_DISPLAYED;
				// While set, the scroll listener asks for no more pages; the next success clears
				// it.
				errorOccured=true;
                String error;
                // The app's own exception type supplies its message as-is; any other exception
                // gets the generic search error string.
                if (e instanceof WelvavexException) {
                        error = (e.getMessage());
                }
                else {
                        error = mActivity.getString(R.string.error_search);
                }
                
                // The text travels in obj, so the handler can show it as a toast.
                Message error_msg = new Message();
                error_msg.obj=error;
                error_msg.what = ERROR;
                tripHandler.sendMessage(error_msg);
			}
		}, productTypes, recent ? "MostRecent" : "MostPopular", MAX_PRO_TRIPS_DISPLAYED, iOffsetPages);
		
		getProducts.execute(true);
	}
	
	/**
	 * 
	 * loads the next page of products when the list is scrolled to its end
	 *
	 */
	private class ScrollListener implements AbsListView.OnScrollListener 
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
	    {
	        //nothing in onScrollStateChanged method required for implemented functionality
	    }    
		
		//check to see if list is at the end on scroll and load more products accordingly
		@Override
	    public void onScroll(AbsListView view,final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
	    {       	 
	    	// Acts only when the list has visible rows, the last row is on screen and no error is
	    	// pending; for example, first 20, visible 10 and total 30 gives 30 >= 30.
	    	if((!errorOccured()) && (visibleItemCount > 0) && (firstVisibleItem +visibleItemCount >= totalItemCount))
	    	{
	    	  // The checked button picks which list to page, matching the adapter shown.
	    	  boolean isRecent = latestButton.isChecked();
	    	  if(hasMoreResults(isRecent))
	    	  {
		    	// The handler hides this bar again when the answer arrives.
		    	proTripsList.showLoadingBar(true);
	            getMoreProducts(isRecent);
	    	  }
	    	}
	    }
	};
}
