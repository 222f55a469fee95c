/*
 * Extends osmdroid's own-location overlay so that tapping the user's own marker opens a popup with
 * their details from the team being tracked. onSingleTapUp projects the tap and the last fix into
 * pixels and stores the fix's position in myPosOnScreen. onMyIconTouch reads that field to place
 * the popup, so it must run after that projection. If there is no fix, the tap misses the marker,
 * or no popup is shown, the tap passes to the superclass.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.util.platlib.NameValue;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapOverlayMyLocation extends MyLocationNewOverlay {
	
	private Context mContext;
	
	/**
	 * Pixel position of the last fix; onSingleTapUp writes it and onMyIconTouch reads it as the
	 * popup anchor.
	 */
	private final Point myPosOnScreen = new Point();

	
    public MapOverlayMyLocation(Context context, IMyLocationProvider myLocationProvider, MapView mapView, ResourceProxy resourceProxy) {
    	super(context, myLocationProvider, mapView, resourceProxy);
    	this.mContext = context;
    }
    
    @Override
    public boolean onSingleTapUp(final MotionEvent e, final MapView mapView)
    {
    	if(getLastFix() != null) {
            MapView.Projection pj = mapView.getProjection();

            final int myTouchScreenX = (int) e.getX();
            final int myTouchScreenY = (int) e.getY();
            
            // Project the touch point
            Point myTouchPoint = new Point(); 
            final Point myTouchMapCoords = pj.fromMapPixels(myTouchScreenX, myTouchScreenY, myTouchPoint);
            
            // Participant 
            GeoPoint participantGeoPoint = new GeoPoint(getLastFix().getLatitude(), getLastFix().getLongitude());
	        Point participantMapPos = pj.toPixels(participantGeoPoint, myPosOnScreen);
	        // The tap is taken relative to the fix, so the box in hitTest is centred on the
	        // marker.
	        if(hitTest(myTouchMapCoords.x - participantMapPos.x, myTouchMapCoords.y - participantMapPos.y))
	        {
	        	boolean handled = onMyIconTouch();
	        	
	        	// Hit test site 
	        	if (handled) 
	        	{
	        		return true;
	        	}
	        }
    	}
    	
		return super.onSingleTapUp(e, mapView);
    }
    
    /**
     * Each half-size is the person bitmap's dimension plus mDirectionArrowCenterY, halved: a 40 by
     * 40 bitmap with 20 gives 30, so the box spans -30 to 30 on each axis.
     */
    protected boolean hitTest(final int relX, final int relY) {
            final int h_2 = (int) (mPersonBitmap.getHeight() + mDirectionArrowCenterY) / 2; 
            final int w_2 = (int) (mPersonBitmap.getWidth() + mDirectionArrowCenterY) / 2;
            final Rect bound=new Rect(-w_2, -h_2, w_2, h_2);
            return bound.contains(relX,relY);
    }
    
    private boolean onMyIconTouch() {
    	boolean infoMessageShown = false;
    	Team team = TeamTrackingService.getCurrentlyTrackingTeam();
    	if (team != null) {
    		for (User participant : team.getMembers()) 
    		{
				// Only the first member who has tracking info and whose server id matches the
				// configured user id gets a popup; the loop stops after that member.
				if(participant.isTrackingInfoAvailable() == true && participant.getServerId() == ConfigurationManager.userId.get())
    			{
					// The location shown is the device's last fix, while the elapsed time comes
					// from the member's last server update.
					GeodeticCoordinate currentLocation = new GeodeticCoordinate(getLastFix().getLatitude(), getLastFix().getLongitude());

					String location = currentLocation.formatLocationWithCurrentLocationFormat();
					long lastUpdateTimeInterval = System.currentTimeMillis()-participant.getLastUpdateUTCTimestamp();

    				String lastUpdateDateTime = DateTime.getDaysHoursMinutesString( lastUpdateTimeInterval );

    				//display the dialog box with participant information
    				NameValue[] nameValueTable = new NameValue[]{
    						new NameValue(mContext.getString(R.string.name), ConfigurationManager.username.get()),
    						new NameValue(mContext.getString(R.string.location), location),
    						new NameValue(mContext.getString(R.string.last_update), lastUpdateDateTime + " ago"),
    						new NameValue(mContext.getString(R.string.message), participant.getLastKnowMessage()),
    						new NameValue(mContext.getString(R.string.email), participant.getEmail()),
    						new NameValue(mContext.getString(R.string.phone), participant.getPhoneNumber()),
    				};
    				
    				//build info popup table
    				MapPopupTable popupMapInfo = new MapPopupTable(mContext, ConfigurationManager.username.get(), nameValueTable);
    				
    				//show the popup at the icon's position
    				final int offsetX = mMapView.getLeft() + myPosOnScreen.x - mMapView.getScrollX() + mMapView.getWidth() / 2;
    				// Each offset adds the map view's edge and half its size to the marker
    				// position and subtracts the scroll.
    				final int offsetY = mMapView.getTop() + myPosOnScreen.y - mMapView.getScrollY() + mMapView.getHeight() / 2;
        	        popupMapInfo.show(mMapView, offsetX, offsetY);
    				infoMessageShown = true;
    				break;
    			}
    		}
    	}
    	
    	// Returns false when there is no tracked team or no matching member, which lets
    	// onSingleTapUp fall through to the superclass.
    	return infoMessageShown;
	}
    
}
