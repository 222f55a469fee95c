package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.util.GeoPoint;
import com.welvavex.mobile.android.map.OverlayItem;

/**
 * MapActivity shows user position and create way point. you can select a way
 * point and navigate to it
 * 
 */
public class MapActivity extends ToolBaseActivity implements
		View.OnLongClickListener {

	private static final int MENU_ZOOM = Menu.FIRST + 1;
	private static final int MENU_RULER = Menu.FIRST + 2;

	protected WelvavexMapView mapView;
	protected SharedPreferences mPrefs;
	protected String showWayPointPref, activeTripPref, guideTripPref,
			showRoutesPref, showPhotoPref, showVideoPref, showAudioPref,
			showPlatPref;

	protected String additionalLayerPref;
	protected String showLabelPref;

	private boolean zoomToTrip;
	private double[] zoomExtents;
	private Trip tripToShow;
	protected boolean restoreZoomLevel;

	private final int ZOOM_LEVEL_DEFAULT = 14;
	private PopupMapInfo popupInfo = null;
	private PopupMapInfo popupRouteInfo = null;
	private String currentKmlOverlay;

	private int iLayerState = 0; // A indicator of every overlay layer is show
									// or hide
	private int packIdToShow = -1;
	protected boolean showLabels = false;
	protected boolean showClipRect = false;

	/**
	 * use for record the current moved POI related information
	 */
	protected boolean isMarkerMove = false;
	private PointOfInterest draggablePOI; // The moving POI pointer
	private double dragPOIOldLat, dragPOIOldLon;
	private OverlayItem draggableOverlayItem;

	protected boolean isNewAdd = false; // this POI is newly added?
	protected boolean isJumpClicked = false; // use to temporary mark the jump
												// request when marker is in
												// move
	protected boolean isGotoClicked = false;

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_map);
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_map);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.map_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			zoomToTrip = extras.getBoolean("extra_zoom_to_trip");
			int tripIdToShow = extras.getInt("extra_trip_id_to_show", -1);
			if (tripIdToShow != -1) {
				tripToShow = TripManager.getInstance().getFullTrip(tripIdToShow);
			}

			zoomExtents = extras.getDoubleArray("extra_zoom_extents");

			packIdToShow = extras.getInt("extra_pack_id", -1);
			if (packIdToShow != -1) {
				// The pack name goes into preferences because updateLayerConfiguration resets
				// packIdToShow to -1 when this preference is empty.
				mPrefs.edit().putString("map_pack_overlay", extras.getString("extra_pack_name")).apply();
			}

			String placeCode = extras.getString("extra_place_code");
			// Always rewritten when extras exist. A null place code removes the key, so
			// updateLayerConfiguration reads "" and clears the KML overlay.
			mPrefs.edit()
					.putString("custom_overlay",
							placeCode)
					.apply();
		}

		// register for broadcasts we are interested in
		registerForLocalBroadcast("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");

		setupViews();
		postViewSetup();
	}

	@Override
	protected void broadcastReceived(Context context, String action,
									 Intent intent) {
		super.broadcastReceived(context, action, intent);

		if ("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED".equals(action)) {
			// Missing extras default to 0, so the map animates to 0,0.
			double lat = intent.getDoubleExtra(
					"extra_next_point_lat", 0);
			double lon = intent.getDoubleExtra(
					"extra_next_point_lon", 0);
			mapView.getController().animateTo(new GeoPoint(lat, lon));
			updatedWaypoint();
		} else if ("BROADCAST_TRIP_UPDATED".equals(action)) {

			int updatedTripId = intent.getIntExtra(
					"EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra(
					"EXTRA_UPDATE_TIME", -1);
			boolean deleted = intent.getBooleanExtra(
					"EXTRA_DELETED", false);

			// If the tripToShow has updated, update our copy
			if ((tripToShow != null) && (tripToShow.getId() == updatedTripId)) {
				// Has anything changed
				if (tripToShow.getUpdateTimestamp() != updateTime) {
					// Re-read the full trip
					((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(tripToShow, updatedTripId, false);
				}
			}

			if (mapView != null) {
				// notifyTripUpdate reports whether the map needs redrawing.
				boolean needsInvalidated = mapView.notifyTripUpdate(
						updatedTripId, deleted, updateTime);
				if (needsInvalidated) {
					mapView.invalidate();
				}
			}
		}
	}

	protected MapOverlayRoute.RoutePointListener createRoutePointListener() {
		MapOverlayRoute.RoutePointListener listener = new MapOverlayRoute.RoutePointListener() {
			@Override
			public void onPointTapped(final RoutePoint routePoint, int x, int y) {
				// Tapping a route point opens a popup; clicking the popup opens the action menu
				// for that point.
				popupRouteInfo = new PopupMapInfo(MapActivity.this, routePoint.getName());
				popupRouteInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popupRouteInfo.dismiss();
						showActionMenuForTripOrNestedObject(routePoint, null, null);
					}
				});

				popupRouteInfo.show(findViewById(R.id.map_view), x, y);
			}

			@Override
			public void onSegmentTapped(RoutePoint point1, RoutePoint point2, int x, int y, Route route) {
				showTripOrNestedObjectInfoDialog(route, point1, point2);
			}
		};

		return listener;
	}

	protected MapOverlayTrip.TrackTappedHandler createTrackTappedHandler() {
		return new MapOverlayTrip.TrackTappedHandler() {
			@Override
			public void onTrackTapped(GpsPosition position, int x, int y, Track track) {
				showTripOrNestedObjectInfoDialog(track, position, null);
			}
		};
	}

	@Override
	protected void updateViews() {
		ActivityRecorder recorder = getOutdoorsApplication()
				.getActivityRecorder();
		if (recorder != null)
			registerRecordingListener(recorder);
	}

	@Override
	public void leftClicked(View v) {
		// While a marker is moving, ask to cancel first and remember the goto so case 85 can
		// resume it.
		if (isMarkerMove) {
			moveMarkerCancelConf();
			isGotoClicked = true;
		} else {
			isGotoClicked = false;
			gotoRequest();
		}
	}

	private OverlayItem getNonHideOverlay() {
		// Returns null when no POI is being dragged.
		if (draggablePOI == null) {
			return null;
		}
		return mapView.getCurrentMoveableItem(draggablePOI.getMedia());
	}

	@Override
	public void rightClicked(View v) {
		// leave marker move mode before opening the layer settings
		cancelMarkerMove();
		layerConfiguration();

	}

	@Override
	protected int defaultTrackMode() {
		return LocationManager.TRACK_MODE_LOCATION;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start and resume the map-view
		mapView.onResume();

		// check if there was any saved map settings
		restoreMapViewState();

		Button btSave = (Button) findViewById(R.id.save);
		if (null != btSave) {
			btSave.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					onMarkerEdit(true);
					boolean needsInvalidated = mapView.notifyTripUpdate(-1, false, -1);
					if (needsInvalidated) {
						mapView.invalidate();
					}
				}
			});
		}

		Button btCancel = (Button) findViewById(R.id.cancel);
		if (null != btCancel) {
			btCancel.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					restorePOI(true);
					isMarkerMove = false;

				}
			});
		}

		// If the activity was left mid-move, the move (its POI and marker) and the edit bar come
		// back.
		if (mPrefs.getBoolean("IS_MARKER_MOVABLE", false)) {
			restoreMovableMarkerStateFromPref();
			showMarkerEdit(true);
		}
	}

	/**
	 * Puts the dragged POI back at its backed-up position and ends dragging on its overlay item.
	 * Does nothing unless both the POI and its overlay item can be found.
	 */
	private void restorePOI(boolean isCancel) {

		if (draggableOverlayItem == null) {
			draggableOverlayItem = getNonHideOverlay();
		}

		// cancel the drag enable from overlay item, restore the saved position
		if ((draggableOverlayItem != null) && (draggablePOI != null)) {
			draggableOverlayItem.setDragEnable(false);
			// Convert the backed-up degrees back to the overlay's integer microdegrees (for
			// example, 47.123456 becomes 47123456). The cast through long truncates toward zero.
			draggableOverlayItem.setGeoPoint((int) (long) (dragPOIOldLat * 1e6),
					(int) (long) (dragPOIOldLon * 1e6));
			showMarkerEdit(false);
			draggablePOI.setMarkerMovePOI(false);
			// A zero dirty flag marks the restored POI as unchanged. A confirmed move sets
			// Integer.MAX_VALUE instead.
			draggablePOI.setSyncDirtyFlags(0);
			draggablePOI.setLatitude(dragPOIOldLat);
			draggablePOI.setLongitude(dragPOIOldLon);

			// In the case of add new POI, dismiss the new add way point.
			if (isNewAdd) {

				if (!isCancel) {
					activePoi.setMarkerMovePOI(true);
				}
				mapView.notifyTripUpdate(-1, false, -1);

				// Leave the move marker mode
				draggableOverlayItem = null;
				draggablePOI = null;
				isMarkerMove = false;
			}

			mapView.postInvalidate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveMapViewState();
		mapView.onPause();
	}

	public void saveMapViewState() {
		this.mapView.saveMapViewState("SCROLL_X", "SCROLL_Y", "ZOOM_LEVEL_TRIP");
	}

	public void restoreMapViewState() {
		// Priority order: explicit extents, then a map pack, then a one-time trip zoom, then the
		// saved scroll and zoom. The extents need at least four values.
		if (zoomExtents != null) {
			this.mapView.restoreMapViewState();
			GeoRegion extents = new GeoRegion(zoomExtents[0], zoomExtents[1],
					zoomExtents[2], zoomExtents[3]);
			this.mapView.zoomToExtents(extents);
		} else if (packIdToShow != -1) {
			// Clearing zoomToTrip keeps a later resume from zooming to the trip again.
			zoomToTrip = false;
			this.mapView.restoreMapViewState();
			this.mapView.setupClipRectOverlay(true, packIdToShow, null);
		} else if (zoomToTrip == true) {
			zoomToTrip = false;
			this.mapView.restoreMapViewState();
			this.mapView.zoomToTripExtent(tripToShow);
		} else {
			this.mapView.restoreMapViewState("SCROLL_X", "SCROLL_Y", "ZOOM_LEVEL_TRIP", "MAP_FIRST_LAUNCH_BOOL");
		}
	}

	@Override
	protected void updatedPOIs() {
		boolean needsInvalidated = mapView.notifyTripUpdate(-1, false, -1);
		if (needsInvalidated) {
			mapView.postInvalidate();
		}
	}

	@Override
	public void updatedWaypoint() {
		mapView.updatedWaypoint();
		mapView.postInvalidate();
	}

	@Override
	protected void createdTrip() {
		super.createdTrip();

		updateLayerConfiguration();
	}

	@Override
	protected void startTracking() {
		// if markerMove status, we cancel it at the begins of startTrip.
		cancelMarkerMove();
		super.startTracking();
	}

	/**
	 * Cancel the marker move status
	 */
	protected void cancelMarkerMove() {
		if (isMarkerMove) {
			restorePOI(true);
			isMarkerMove = false;
		}
	}

	@Override
	protected void onTrackingStarted() {
		super.onTrackingStarted();

		// Refresh the POI overlay
		updatedPOIs();
	}

	@Override
	protected void onTrackingStopped() {
		super.onTrackingStopped();
	}

	@Override
	protected void registerRecordingListener(ActivityRecorder recorder) {
		recorder.setRecordingListener(new RecordingListener() {

			long lastTime = 0;

			@Override
			public void recordingUpdate() {
				// redraw the map at most once per second
				if (System.currentTimeMillis() - lastTime > 1000) {
					lastTime = System.currentTimeMillis();
					handler.sendEmptyMessage(0);
				}

			}

			// A Handler built without a Looper binds to the looper of the thread that creates this
			// listener. recordingUpdate hands the redraw over through it rather than drawing
			// directly.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					mapView.postInvalidate();
				}
			};

			@Override
			public void onNewPosition() {
			}

			@Override
			public void gpsLostUpdate() {
			}

			@Override
			public void gpsFoundUpdate() {
			}

			@Override
			public void lapUpdate() {
			}
		});
	}

	/**
	 * Setup MapView and ItemizedOverlays, configure settings, etc
	 */
	protected void setupViews() {
		// initialize preference names
		initPrefs();

		setupMapView();

		// set up overlays
		mapView.setupFollowMe();
		mapView.setupZoomExtents();
		mapView.setupRuler();
		mapView.setupOverlayButton();
		mapView.setupKmlFillButton();
		updateLayerConfiguration();
		setupLocationOverlay();
		setupMapViewListeners();
		mapView.postInvalidate();
		setupSearchMenu();
	}

	protected void setupLocationOverlay() {
		mapView.setupLocationOverlay();
	}

	protected void setupWaypointOverlay(boolean show) {
		mapView.setupWaypointOverlay(show);
	}

	protected void setupPlatDataOverlay(boolean show) {
		mapView.setupPlatDataOverlay(show);
	}

	protected void setupSearchMenu() {
		mapView.setupSearchMenu();
	}

	protected void postViewSetup() {
	}

	/**
	 * Setup the main MapView
	 */
	protected void setupMapView() {
		mapView = (WelvavexMapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setZoomControllerPadding(-1, -1, -1, getResources()
				.getDimensionPixelSize(R.dimen.map_zoom_control_bottom_padding));

		if (findViewById(R.id.first_touch) != null) {
			findViewById(R.id.first_touch).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mapView.hideSearch();
					mapView.hideOverlayKeys();
					// Returning false lets the touch continue to the views below.
					return false;
				}
			});
		}
	}

	private void setupMapViewListeners() {
		mapView.setOnLongClickListener(this);
	}

	protected void layerConfiguration() {
		Intent intent = new Intent(MapActivity.this, getOutdoorsApplication().getMapOverlayActivityClass());
		// Request code 9 must match the case in onActivityResult.
		startActivityForResult(intent, 9);
	}

	protected void initPrefs() {
		showLabelPref = getString(R.string.pref_overlay_labels);
		showWayPointPref = getString(R.string.pref_overlay_points);
		guideTripPref = getString(R.string.pref_overlay_guide_trip);
		activeTripPref = getString(R.string.pref_overlay_tracks);
		showRoutesPref = getString(R.string.pref_overlay_routes);
		showAudioPref = getString(R.string.pref_overlay_Audio);
		showVideoPref = getString(R.string.pref_overlay_Video);
		showPhotoPref = getString(R.string.pref_overlay_Photo);
		showPlatPref = getString(R.string.pref_overlay_plat);
		additionalLayerPref = getString(R.string.pref_overlay_layer);
	}

	protected void updateLayerConfiguration() {
		showLabels = mPrefs.getBoolean(showLabelPref, true);
		boolean showPOIWayPoint = mPrefs.getBoolean(showWayPointPref, true);
		boolean showPOIAudio = mPrefs.getBoolean(showAudioPref, true);
		boolean showPOIVideo = mPrefs.getBoolean(showVideoPref, true);
		boolean showPOIPhoto = mPrefs.getBoolean(showPhotoPref, true);
		boolean guideTripPrefSet = mPrefs.getBoolean(guideTripPref, true);
		boolean showPlat = mPrefs.getBoolean(showPlatPref, true);
		// process layer status of moved overlay
		int layerState = 0;
		if (showPOIWayPoint) {
			// Build the visibility mask that onMarkerEdit tests with the marker's media type: bit
			// 0 is waypoints, bit 1 audio, bit 2 photo and bit 3 video. For example, waypoints and
			// photos shown give 1 | 4 = 5.
			layerState |= 1;
		}

		if (showPOIAudio) {
			layerState |= 2;
		}

		if (showPOIPhoto) {
			layerState |= 4;
		}

		if (showPOIVideo) {
			layerState |= 8;
		}

		if (iLayerState != layerState) {
			iLayerState = layerState;
		}

		// Set again on every layer update, so the next confirmed move refreshes the moveable
		// overlay unless its layer bit is off.
		isNewAdd = true; // temporary mark here

		// if there is a map pack selected, show it
		String selectedMapPackOverlay = mPrefs.getString("map_pack_overlay", "");
		if (selectedMapPackOverlay.length() == 0) {
			packIdToShow = -1;
		}

		// Guide layers are shown if the preference is on or a specific trip was requested. Active
		// trip, routes and POIs are hidden in that second case.
		setupGuideTripOverlay(guideTripPrefSet || (tripToShow != null));
		setupGuidePoiOverlay(guideTripPrefSet || (tripToShow != null));

		// No point in showing active trip if we're displaying a specific trip
		setupTripOverlay(mPrefs.getBoolean(activeTripPref, true)
				&& (tripToShow == null));

		// No point in showing routes if we're displaying a specific trip
		setupRoutesOverlay(mPrefs.getBoolean(showRoutesPref, true)
				&& (tripToShow == null));

		setupPoiOverlay((tripToShow == null)); // Only show poi if not displaying
											// a trip

		setupClipRectOverlay(showClipRect);

		// any additional layers
		int overlayIndex = mPrefs.getInt(additionalLayerPref, 0);
		CopyOnWriteArrayList<WelvavexMapType> mapOverlays = getOutdoorsApplication().getAvailableMapOverlays();

		// An out-of-range stored index falls back to the first overlay. An empty list is skipped
		// below.
		if (overlayIndex < 0 || overlayIndex >= mapOverlays.size()) {
			overlayIndex = 0;
		}

		if (!mapOverlays.isEmpty()) {
			WelvavexMapType additionalLayerType = mapOverlays.get(overlayIndex);
			mapView.setupAdditionalLayerOverlay(additionalLayerType);
			mapView.setupOverlayButton();
		}

		setupPlatDataOverlay(showPlat);
		setupWaypointOverlay(true);
		
		mapView.setupScaleBarOverlay();

		// KML overlay
		String selectedCustomOverlay = mPrefs.getString("custom_overlay", "");
		if (selectedCustomOverlay.length() > 0) {
			// Skip reloading when this KML is already the current overlay.
			if (!selectedCustomOverlay.equals(currentKmlOverlay)) {
				showKmlOverlay(selectedCustomOverlay);
			}
		} else {
			currentKmlOverlay = "";
			mapView.setupMapOverlayKML(false, null);
		}
		mapView.setupSocialTrackingOverlay();
	}

	protected void setupClipRectOverlay(boolean showClipRect) {
		mapView.setupClipRectOverlay(showClipRect);
	}

	protected void setupPoiOverlay(boolean show) {
		mapView.setupPoiOverlay(show, null, getOutdoorsApplication().getRecordingTrip());
	}

	protected void setupTripOverlay(boolean show) {
		mapView.setupTripOverlay(show, getOutdoorsApplication().getRecordingTrip(), createTrackTappedHandler());
	}

	protected void setupRoutesOverlay(boolean show) {
		mapView.setupRouteOverlay(show, getOutdoorsApplication().getRecordingTrip(), createRoutePointListener());
	}

	protected void setupGuidePoiOverlay(boolean guideTripPrefSet) {
		mapView.setupGuidePoiOverlay(guideTripPrefSet, null, (tripToShow != null)
				? tripToShow : getOutdoorsApplication().guideTrip());
	}

	protected void setupGuideTripOverlay(boolean guideTripPrefSet) {
		mapView.setupGuideTripOverlay(guideTripPrefSet, (tripToShow != null)
				? tripToShow : getOutdoorsApplication().guideTrip(), createTrackTappedHandler());
	}

	protected void markHere() {
		// Uses the menu touch coordinates of the long click; microdegrees are divided by 1e6 to
		// get degrees.
		GeoPoint touchPoint = mapView.getMenuTouchCoordinates();
		if (touchPoint != null) {

			// create a POI wayPoint from this coordinate
			currentEditPosition = new PointOfInterest(touchPoint
					.getLatitudeE6() / 1e6, touchPoint.getLongitudeE6() / 1e6, 0);

			// Any move in progress is rolled back before the new waypoint is created.
			cancelMarkerMove();

			createWaypoint();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case MENU_ZOOM:
			// With an active trip, zoom to its extent; otherwise zoom to the user's location at
			// level 14.
			if (getOutdoorsApplication().tripActive()) {
				mapView.zoomToTripExtent();
			} else {
				mapView.zoomToMyLocation(ZOOM_LEVEL_DEFAULT);
			}
			handled = true;
			break;
		case MENU_RULER:
			mapView.toggleRuler();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ZOOM, Menu.NONE, R.string.map_menu_zoom);
		menu.add(Menu.NONE, MENU_RULER, Menu.NONE, "Show Ruler");

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes the zoom and ruler items are the first two items of the menu.
		menu.getItem(0).setTitle(
				getOutdoorsApplication().tripActive() ? R.string.map_menu_zoom
						: R.string.my_location);
		menu.getItem(1).setTitle(
					mapView.isRulerShown() ? "Hide Ruler" : "Show Ruler");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		mapView.toggleSearch();
		return true;
	}

	@Override
	public void jumpClicked(View v) {
		// if the marker move mode, and jump icon was clicked, cancel this
		// mode(by keep a mark and then confirm iff ensure the exit)
		if (isMarkerMove) {
			// The jump is remembered and resumed in onActivityResult case 85 after the user
			// confirms.
			moveMarkerCancelConf();
			isJumpClicked = true;
		} else {
			isJumpClicked = false;
			super.jumpClicked(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Set for every result, including codes handled by super.
		restoreZoomLevel = true;
		switch (requestCode) {

		// Coming back from the overlay activity
		case 9:
			updateLayerConfiguration();
			break;

		case 59:
			if (data != null && data.getExtras() != null) {
				zoomExtents = data.getExtras().getDoubleArray(
						"extra_zoom_extents");
			}
			updatedWaypoint();
			break;

		case 85:
			// Result code 2 means the user confirmed leaving move mode. The jump or goto that
			// triggered the dialog then runs. Any other result returns without calling super.
			if (resultCode == 2) {
				// The marker move was confirmed to be cancelled
				restorePOI(true);
				isMarkerMove = false;

				// continue with the jump or goto request that was pending
				// while the marker was being moved
				if (isJumpClicked) {
					isJumpClicked = false;
					super.jumpClicked(null);
				} else if (isGotoClicked) {
					isGotoClicked = false;
					gotoRequest();
				}
			} else {
				return;
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected PointOfInterest getCurrentPOI() {

		return popupPOI;
	}

	@Override
	protected void onMarkerEdit(boolean isOK) {
		// false starts a move of the active POI; true confirms it. Starting requires activePoi and
		// popupOverlayItem to be set.
		if (isOK == false) {
			// Recover the status if the app was closed during the marker move
			// mode(for a confirm)
			restoreMovableMarkerStateFromPref();

			// A move already in progress is rolled back before the new POI becomes draggable.
			if (isMarkerMove) {
				restorePOI(false);
			}

			isMarkerMove = true;
			draggableOverlayItem = popupOverlayItem;
			draggablePOI = activePoi;
			// backup data for restore
			dragPOIOldLat = draggablePOI.getLatitude();
			dragPOIOldLon = draggablePOI.getLongitude();

			draggablePOI.setMarkerMovePOI(true);
			showMarkerEdit(true);
			draggableOverlayItem.setDragEnable(true);

			// dismiss the popup menu or popup balloon
			if (popupInfo != null) {
				popupInfo.dismiss();
			}

			if (popupRouteInfo != null) {
				popupRouteInfo.dismiss();
			}

			mapView.invalidate();
		} else {
			getOutdoorsApplication().getRecordingTrip();

			int iCurrentHideMarkerLayerInd = draggableOverlayItem.getMediaType();

			// Skip the overlay refresh if the marker's layer is hidden
			if ((iLayerState & (1 << iCurrentHideMarkerLayerInd)) == 0)
				isNewAdd = false;

			if (isNewAdd) {
				// update current moveableOverlay when it is added(this single
				// operation only needed in add situation)
				updateCurrentMoveOverlay();

				// avoid the update POI triggered again
				isNewAdd = false;
			}

			isMarkerMove = false;
			draggableOverlayItem.setDragEnable(false);
			draggablePOI.setSyncDirtyFlags(Integer.MAX_VALUE);

			// hid the mark move UI here
			showMarkerEdit(false);
			draggablePOI.setMarkerMovePOI(false);

			// reset the marker hotspot
			draggableOverlayItem
					.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

			// Check if we are moving the way point, and if so update the way
			// point location.
			boolean isCurrentWaypointLocation = false;
			UserLocation gotoWayPoint = getCurrentWaypoint();
			// Exact double comparison against the position saved before dragging. Only a user
			// waypoint (null type) at exactly that spot is treated as the current goto target, so
			// navigation follows the moved POI.
			if (gotoWayPoint != null
					&& gotoWayPoint.getLatitude() == dragPOIOldLat
					&& gotoWayPoint.getLongitude() == dragPOIOldLon
					&& (gotoWayPoint.getType() == null)) // A user way point
				isCurrentWaypointLocation = true;

			// Update the dragPOI position coordinate
			GeoPoint geoPoint = draggableOverlayItem.getGeoPoint();
			// The overlay stores integer microdegrees; dividing by 1e6 gives degrees.
			draggablePOI.setLatitude(geoPoint.getLatitudeE6() / 1e6, true);
			draggablePOI.setLongitude(geoPoint.getLongitudeE6() / 1e6, true);

			if (isCurrentWaypointLocation) {
				setCurrentWaypointLocation(draggablePOI);
			}

			// store the moved POI in case that onClicked the HOME/Power key and
			// return to continue the operation
			currentMovablePoi = draggablePOI;

			// save for editing
			super.onMarkerEdit(true);

			// Release it
			draggablePOI = null;
			draggableOverlayItem = null;

			// persist that the marker move mode has ended
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			// Persist that move mode has ended, so onResume does not show the marker bar again.
			editor.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
			editor.apply();

			// reset the values of move marker mode
			restorePOI(true);
		}
	}

	private void updateCurrentMoveOverlay() {
		draggableOverlayItem = mapView.getCurrentMoveableItem();
	}

	protected void showMarkerEdit(boolean isShow) {
		ViewGroup marker_action = (RelativeLayout) findViewById(R.id.marker_action);

		if (null != marker_action) {
			marker_action.setVisibility(isShow ? View.VISIBLE : View.GONE);
			marker_action.bringToFront();
		}
	}

	/*
	 * loads a KML overlay for the place code, or a user KML file with that name
	 */
	private void showKmlOverlay(final String placeCode) {

		// The KML lookup runs on a worker thread, not the UI thread. The map view and
		// currentKmlOverlay are touched on the UI thread only.
		new Thread(new Runnable() {
			public void run() {
				KmlPlace kmlPlace = getDigitalMapBundlesManager()
						.getKmlForPlace(placeCode);

				if (kmlPlace == null) { // Check user uploaded KMLs
					// Every user file whose name equals the place code is loaded in turn, so the
					// last match is the one shown.
					for (File kmlFile : getDigitalMapBundlesManager()
							.getUserKmlFiles()) {
						if (kmlFile.getName().equals(placeCode)) {
							kmlPlace = KmlPlace.from(kmlFile);
						}
					}
				}

				final KmlPlace shownPlace = kmlPlace;
				runOnUiThread(new Runnable() {
					public void run() {
						if (shownPlace != null) {
							mapView.setupMapOverlayKML(true, shownPlace);
							if (!placeCode.equals(currentKmlOverlay)) {
								currentKmlOverlay = placeCode;
							}

							mapView.zoomToExtents(shownPlace.getExtents());
						} else {
							showToast(R.string.error_no_overlay);
						}
					}
				});
			}
		})
		.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeated key events from a held Back key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// clear the currentMarker before it really exit the application
			if (isMarkerMove) {
				moveMarkerCancelConf();
				return true;
			}

			finish();
		}

		return false;
	}

	private void moveMarkerCancelConf() {
		// Request code 85 must match the case in onActivityResult that finishes the cancel.
		showAlertDialog(85,
				R.string.exit_movemarker_title, R.string.exit_message_movemarker,
				R.string.yes, R.string.no);
	}

	@Override
	protected void onSaveMovableMarkerState() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// When isMarkerMove is set, draggablePOI must be non-null here.
		if (isMarkerMove) {
			editor.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
			// X holds the longitude and Y the latitude. Values are stored as float, which keeps
			// about 7 significant digits, so the restored backup can differ slightly from the
			// original double.
			editor.putInt("POI_INDEX", draggablePOI.getOrderInTrip());
			editor.putFloat("MOVE_MARKER_X", (float) dragPOIOldLon);
			editor.putFloat("MOVE_MARKER_Y", (float) dragPOIOldLat);
		} else {
			editor.putBoolean("IS_MARKER_MOVABLE", isMarkerMove);
		}

		editor.apply();
	}

	/**
	 * Brings back a move that was interrupted and persisted by onSaveMovableMarkerState. The flag
	 * is cleared only after the POI is found. With an order of -1 or one that no point of the trip
	 * has, the method returns early and leaves the flag set.
	 */
	private void restoreMovableMarkerStateFromPref() {
		boolean isTempMarkerMove = mPrefs.getBoolean("IS_MARKER_MOVABLE",
				false);

		if ((isTempMarkerMove)) {
			isMarkerMove = isTempMarkerMove;
			dragPOIOldLat = mPrefs.getFloat("MOVE_MARKER_Y", 0);
			dragPOIOldLon = mPrefs.getFloat("MOVE_MARKER_X", 0);

			int iOrderInTrip = mPrefs.getInt("POI_INDEX", 0);
			Trip trip = getOutdoorsApplication().getRecordingTrip();
			// Hold the trip's read lock while indexing its points. The finally block releases it
			// on the early return as well.
			int readHolds = trip.readLock();
			try {
				// POI_INDEX holds the POI's order in the trip, not its list index (they differ once
				// an earlier point was deleted).
				PointOfInterest found = null;
				for (PointOfInterest poi : trip.getPoints()) {
					if (poi.getOrderInTrip() == iOrderInTrip) {
						found = poi;
					}
				}
				if ((iOrderInTrip != -1) && (found != null)) {
					draggablePOI = found;
				} else {
					return;
				}
			}
			finally {
				trip.readUnlock(readHolds);
			}
			updateCurrentMoveOverlay();
			// clear the canceled status of move marker
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("IS_MARKER_MOVABLE", false);
			// commit() writes synchronously, so the flag is cleared before any later read of it.
			editor.commit();
		}
	}
	
	/****************************
	 * Button clicked
	 ****************************/

	public void buttonSearchClicked(View view) {
		mapView.buttonSearchClicked(view);
	}

	@Override
	public boolean onLongClick(View view) {
		// Mark the point under the users touch point
		markHere();
		// Returning true consumes the long click.
		return true;
	}
}
