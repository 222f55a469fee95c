/*
 * A map view that stacks layers on osmdroid's overlay list. The base tiles come from the map type
 * chosen in the settings, the extra and plat tile layers go in at index 0 beneath everything, and
 * most other layers go in through replace() just below the Buttons overlay so the buttons are
 * drawn over them. The shared preferences hold the saved centre and zoom, the map type, the goto
 * waypoint and the POI layer switches, and several layers read them while drawing. One
 * AppLocationProvider feeds both the own-position layer and zoomToMyLocation. The host calls the
 * setup methods before the matching toggles and buttons, and calls onResume and onPause from its
 * own life cycle.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.overlays.GraticuleOverlay;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayCrosshair;
import com.welvavex.mobile.android.map.overlays.MapOverlayMyLocation;
import com.welvavex.mobile.android.map.overlays.MapOverlayRoute;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

/**
 * The app's map: tiles of the chosen map type from WelvavexMapTileProvider, the layers the map
 * screens switch on (trips, routes, POIs, waypoint, own position, team, KML outline, pack frame,
 * extra tile layer, grid), and a row of buttons drawn over the map's bottom right corner.
 */
public class WelvavexMapView extends org.osmdroid.views.MapView {

	/**
	 * Used when no zoom was saved and for the first-launch jump to the own position.
	 */
	private static final int DEFAULT_ZOOM = 14;

	/**
	 * Read again on every draw of the waypoint layer and on every POI reload, so changed settings
	 * show without rebuilding the layers.
	 */
	private final SharedPreferences prefs;
	private final ResourceProxy resourceProxy;
	/**
	 * Added to the overlay list in the constructor before any other layer; replace() inserts new
	 * layers at its index, which keeps it above them.
	 */
	private final Buttons buttons = new Buttons();

	private PoiOverlay poiOverlay, guidePoiOverlay;
	private MapOverlayTrip tripOverlay, guideTripOverlay;
	private MapOverlayRoute routeOverlay;
	private MapOverlayClipRect clipRectOverlay;
	private MapOverlayMyLocation locationOverlay;
	/**
	 * One instance for the view's lifetime, so the own-position layer and zoomToMyLocation see the
	 * same last fix.
	 */
	private final AppLocationProvider locationProvider = new AppLocationProvider();
	private TilesOverlay additionalLayerOverlay, platOverlay;
	private WelvavexMapType additionalLayerType;
	private Overlay waypointOverlay, scaleBarOverlay, socialTrackingOverlay;
	private KmlOverlay kmlOverlay;
	private GraticuleOverlay graticuleOverlay;
	private MapOverlayCrosshair crosshairOverlay;
	private boolean rulerShown;
	/**
	 * A region asked for before layout; onLayout replays it once the view has a size.
	 */
	private GeoRegion pendingExtents;
	/**
	 * The last touch in view pixels, recorded for every event before it is dispatched.
	 */
	private float touchX, touchY;
	private PopupWindow searchBox;
	/**
	 * Set by setupSearchMenu; until then toggleSearch opens nothing.
	 */
	private boolean searchEnabled;
	private Button followMeButton, overlayButton, kmlFillButton;
	/**
	 * Whether Buttons draws the extra layer's name above the button row.
	 */
	private boolean overlayKeyShown;

	public WelvavexMapView(Context context, AttributeSet attrs) {
		// Builds the resource proxy here so the private constructor can both hand it to super and
		// keep it in a field.
		this(context, attrs, new DefaultResourceProxyImpl(context));
	}

	private WelvavexMapView(Context context, AttributeSet attrs, ResourceProxy resourceProxy) {
		// The base provider starts on the default type (Topo); restoreMapViewState swaps in the
		// saved type later.
		super(context, 256, resourceProxy, new WelvavexMapTileProvider(context,
				new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), context), true), null, attrs);
		this.resourceProxy = resourceProxy;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Added first, so at this point the buttons are the only overlay.
		getOverlays().add(buttons);
	}

	// ---- life cycle and saved state

	public void onResume() {
		// locationOverlay stays null until setupLocationOverlay, so a map without the own position
		// does nothing here.
		if (locationOverlay != null) {
			locationOverlay.enableMyLocation(locationProvider);
		}
	}

	public void onPause() {
		if (locationOverlay != null) {
			locationOverlay.disableMyLocation();
		}
		// Any open search box is dismissed, and its typed text is dropped with it.
		hideSearch();
	}

	/** Keeps the map's centre (longitude and latitude in millionths of a degree) and zoom. */
	public void saveMapViewState(String xKey, String yKey, String zoomKey) {
		// The centre is stored as E6 integers, so a longitude of 13.4 is saved as 13400000.
		GeoPoint center = (GeoPoint) getMapCenter();
		prefs.edit().putInt(xKey, center.getLongitudeE6()).putInt(yKey, center.getLatitudeE6())
				.putInt(zoomKey, getZoomLevel()).apply();
	}

	/** Shows the map type chosen in the settings. */
	public void restoreMapViewState() {
		// With no saved choice the index is 0, the first available type; setMapType ignores an
		// index out of range.
		setMapType(prefs.getInt(getContext().getString(R.string.pref_map_type), 0));
	}

	/** As restoreMapViewState(), then the saved centre and zoom; the first time, the own position. */
	public void restoreMapViewState(String xKey, String yKey, String zoomKey, String firstLaunchKey) {
		restoreMapViewState();
		// The centre is restored only together with a saved zoom; a missing x or y key falls back
		// to 0.
		if (prefs.contains(zoomKey)) {
			getController().setZoom(prefs.getInt(zoomKey, DEFAULT_ZOOM));
			getController().setCenter(new GeoPoint(prefs.getInt(yKey, 0), prefs.getInt(xKey, 0)));
		}
		// The flag is cleared before the jump, so the jump is tried only once even when there is
		// no fix and zoomToMyLocation does nothing.
		if (prefs.getBoolean(firstLaunchKey, true)) {
			prefs.edit().putBoolean(firstLaunchKey, false).apply();
			zoomToMyLocation(DEFAULT_ZOOM);
		}
	}

	// ---- map type and tiles

	/** Shows the map type at this index of the app's map types (an index out of range is ignored). */
	public void setMapType(int index) {
		List<WelvavexMapType> types = availableMapTypes();
		if (index >= 0 && index < types.size()) {
			// A new tile source for each call; the base provider then fetches that type's tiles.
			setTileSource(new WelvavexMapTileSource(types.get(index), getContext()));
		}
	}

	/** Draws only the tiles already on the device, as for reviewing a map pack. */
	public void setMapSetToUse(long packId) {
		setUseDataConnection(false);
	}

	private List<WelvavexMapType> availableMapTypes() {
		return ((OutdoorsApplication) getContext().getApplicationContext()).getAvailableMapTypes();
	}

	public void setupAdditionalLayerOverlay(WelvavexMapType type) {
		// The same id as the current layer returns at once, so repeated calls keep the existing
		// overlay and its provider.
		if (additionalLayerType != null && type.getId() == additionalLayerType.getId()) {
			return;
		}
		getOverlays().remove(additionalLayerOverlay);
		additionalLayerOverlay = null;
		// The id 'n' means no extra layer: the type is cleared, so no key is drawn and
		// setupOverlayButton hides its button.
		additionalLayerType = type.getId() == 'n' ? null : type;
		if (additionalLayerType != null) {
			additionalLayerOverlay = tilesOverlay(type);
			// Index 0 puts the layer under all other overlays but still over the base tiles.
			getOverlays().add(0, additionalLayerOverlay);
		}
	}

	/** The land ownership (plat) layer. */
	public void setupPlatDataOverlay(boolean show) {
		// Showing while a plat layer exists does nothing; hiding removes it and clears the field.
		if (show && platOverlay == null) {
			// Through the five-argument constructor this type's maxServerZoom is its max zoom, 18.
			platOverlay = tilesOverlay(new WelvavexMapType("Plat", "Plat", 'u', 9, 18));
			getOverlays().add(0, platOverlay);
		} else if (!show) {
			getOverlays().remove(platOverlay);
			platOverlay = null;
		}
	}

	private TilesOverlay tilesOverlay(WelvavexMapType type) {
		// Each tile layer gets its own provider; the handler makes tiles that arrive for it redraw
		// this view.
		WelvavexMapTileProvider provider = new WelvavexMapTileProvider(getContext(), new WelvavexMapTileSource(type, getContext()), true);
		provider.setTileRequestCompleteHandler(getTileRequestCompleteHandler());
		TilesOverlay overlay = new TilesOverlay(provider, resourceProxy);
		// Transparent loading colours let the map underneath show where this layer's tiles have
		// not loaded yet.
		overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		overlay.setLoadingLineColor(Color.TRANSPARENT);
		return overlay;
	}

	// ---- zooming

	/** Centres the region and takes the highest zoom that shows all of it (after layout, if need be). */
	public void zoomToExtents(GeoRegion region) {
		// A null region, which zoomToTripExtent passes for a trip with no points, leaves the map
		// as it is.
		if (region == null) {
			return;
		}
		// Before layout the size is 0 and no fit can be measured, so the region waits for
		// onLayout.
		if (getWidth() == 0 || getHeight() == 0) {
			pendingExtents = region;
			return;
		}
		// Searches from the highest zoom downward, so the first zoom that fits is the highest one.
		int zoom = getMaxZoomLevel();
		Point nw = null, se = null;
		for (; zoom >= getMinZoomLevel(); zoom--) {
			nw = TileSystem.LatLongToPixelXY(region.getNorth(), region.getWest(), zoom, null);
			se = TileSystem.LatLongToPixelXY(region.getSouth(), region.getEast(), zoom, null);
			// Pixel sizes halve with each zoom step: a region 600 px wide at zoom 15 fails on a
			// 480 px view, is 300 px at zoom 14 and fits there.
			if (se.x - nw.x <= getWidth() && se.y - nw.y <= getHeight()) {
				break;
			}
		}
		// When no zoom fits, the loop ends one below the minimum; nw and se were last computed at
		// the minimum, so clamping back to it keeps them consistent.
		zoom = Math.max(zoom, getMinZoomLevel());
		getController().setZoom(zoom);
		// The centre is the midpoint of the projected pixel corners, converted back at the chosen
		// zoom.
		getController().setCenter(TileSystem.PixelXYToLatLong((nw.x + se.x) / 2, (nw.y + se.y) / 2, zoom, null));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// pendingExtents is cleared before the call, so a height that is still 0 stores the region
		// again instead of looping.
		if (pendingExtents != null && getWidth() > 0) {
			GeoRegion region = pendingExtents;
			pendingExtents = null;
			zoomToExtents(region);
		}
	}

	/** Zooms to the trip of the trip layer. */
	public void zoomToTripExtent() {
		if (tripOverlay != null) {
			zoomToTripExtent(tripOverlay.getTrip());
		}
	}

	public void zoomToTripExtent(Trip trip) {
		zoomToTripExtent(trip, false);
	}

	/** With insideClipRect, the trip fills only the map pack frame, the middle two thirds. */
	public void zoomToTripExtent(Trip trip, boolean insideClipRect) {
		// A trip with no positions gives no region.
		GeoRegion r = trip == null ? null : tripExtents(trip);
		if (r != null && insideClipRect) {
			// A quarter of the span on each side makes the box 1.5 times as large: a latitude span
			// of 0.6 gets 0.15 added on each side, giving 0.9, and the trip fills the middle two
			// thirds.
			double dLat = (r.getNorth() - r.getSouth()) / 4, dLon = (r.getEast() - r.getWest()) / 4;
			r = new GeoRegion(r.getNorth() + dLat, r.getWest() - dLon, r.getSouth() - dLat, r.getEast() + dLon);
		}
		zoomToExtents(r);
	}

	/**
	 * Collects the trip's POIs, the track fixes that carry a position, and the route points, all
	 * under the trip's read lock; the bounds are computed from the copied list after the lock is
	 * released.
	 */
	static GeoRegion tripExtents(Trip trip) {
		List<GeodeticCoordinate> all = new ArrayList<GeodeticCoordinate>();
		// The count that readLock returns goes back to readUnlock in the finally block, so the
		// lock is released even if a getter throws.
		int holds = trip.readLock();
		try {
			all.addAll(trip.getPoints());
			for (Track track : trip.getTracks()) {
				for (GpsPosition position : track.getPositions()) {
					if (position.hasPositionData()) {
						all.add(position.getGpsFixData());
					}
				}
			}
			for (Route route : trip.getRoutes()) {
				all.addAll(route.getRoutePoints());
			}
		} finally {
			trip.readUnlock(holds);
		}
		if (all.isEmpty()) {
			return null;
		}
		// The start values are the opposite extremes, so the first coordinate sets all four sides.
		double north = -90, south = 90, west = 180, east = -180;
		for (GeodeticCoordinate c : all) {
			north = Math.max(north, c.getLatitude());
			south = Math.min(south, c.getLatitude());
			west = Math.min(west, c.getLongitude());
			east = Math.max(east, c.getLongitude());
		}
		return new GeoRegion(north, west, south, east);
	}

	/** Centres the own position at this zoom; does nothing without a fix. */
	public void zoomToMyLocation(int zoom) {
		// Falls back to LocationManager's last good position when no fix has arrived through the
		// listener.
		Location fix = locationProvider.getLastKnownLocation();
		if (fix != null) {
			getController().setZoom(zoom);
			getController().setCenter(new GeoPoint(fix.getLatitude(), fix.getLongitude()));
		}
	}

	// ---- trips, routes, POIs and waypoint

	/** Refreshes the layers showing this trip (-1: every trip); true when the map must be redrawn. */
	public boolean notifyTripUpdate(int tripId, boolean deleted, long updateTime) {
		boolean changed = false;
		// A fixed set of the five trip-based layers; a null layer is skipped because its trip
		// stays null.
		for (Overlay overlay : new Overlay[] { poiOverlay, guidePoiOverlay, tripOverlay, guideTripOverlay, routeOverlay }) {
			// A non-null layer that is neither a PoiOverlay nor a MapOverlayTrip can only be the
			// route layer.
			Trip trip = overlay instanceof PoiOverlay ? ((PoiOverlay) overlay).trip
					: overlay instanceof MapOverlayTrip ? ((MapOverlayTrip) overlay).getTrip()
					: overlay != null ? ((MapOverlayRoute) overlay).getTrip() : null;
			if (trip != null && (tripId == -1 || trip.getId() == tripId)) {
				changed = true;
				// A deleted trip's layer is disabled but stays in the list; otherwise only the POI
				// layers reload, and the others only need the redraw.
				if (deleted) {
					overlay.setEnabled(false);
				} else if (overlay instanceof PoiOverlay) {
					((PoiOverlay) overlay).reload();
				}
			}
		}
		// True whenever a layer shows the trip, even if nothing was reloaded.
		return changed;
	}

	public void setupPoiOverlay(boolean show, Drawable marker, Trip trip) {
		// The new layer is built only when it is shown and has a trip; otherwise the old layer is
		// removed and the field becomes null.
		poiOverlay = (PoiOverlay) replace(poiOverlay, show && trip != null ? new PoiOverlay(trip, marker) : null);
	}

	public void setupGuidePoiOverlay(boolean show, Drawable marker, Trip trip) {
		guidePoiOverlay = (PoiOverlay) replace(guidePoiOverlay, show && trip != null ? new PoiOverlay(trip, marker) : null);
	}

	public void setupTripOverlay(boolean show, Trip trip, MapOverlayTrip.TrackTappedHandler handler) {
		// The own trip is drawn red and the guide trip, below, blue.
		tripOverlay = (MapOverlayTrip) replace(tripOverlay,
				show && trip != null ? new MapOverlayTrip(getContext(), trip, Color.RED, handler) : null);
	}

	public void setupGuideTripOverlay(boolean show, Trip trip, MapOverlayTrip.TrackTappedHandler handler) {
		guideTripOverlay = (MapOverlayTrip) replace(guideTripOverlay,
				show && trip != null ? new MapOverlayTrip(getContext(), trip, Color.BLUE, handler) : null);
	}

	public void setupRouteOverlay(boolean show, Trip trip, MapOverlayRoute.RoutePointListener listener) {
		routeOverlay = (MapOverlayRoute) replace(routeOverlay,
				show && trip != null ? new MapOverlayRoute(getContext(), trip, listener) : null);
	}

	/** The marker of the POI being moved, or null. */
	public OverlayItem getCurrentMoveableItem() {
		return moveableItem(false, null);
	}

	/** The marker of the POI with this media (null: a plain waypoint) being moved, or null. */
	public OverlayItem getCurrentMoveableItem(Media media) {
		return moveableItem(true, media);
	}

	/**
	 * Without byMedia this returns the first moving marker, checking the own POIs before the
	 * guide's; with byMedia the media is compared by identity, so null matches a POI without
	 * media.
	 */
	private OverlayItem moveableItem(boolean byMedia, Media media) {
		for (PoiOverlay overlay : new PoiOverlay[] { poiOverlay, guidePoiOverlay }) {
			for (int i = 0; overlay != null && i < overlay.size(); i++) {
				OverlayItem item = overlay.getItem(i);
				if (item.getPoi().isMarkerMovePOI() && (!byMedia || item.getPoi().getMedia() == media)) {
					return item;
				}
			}
		}
		return null;
	}

	/** The current goto waypoint, kept in the pref_cwp_* settings. */
	public void setupWaypointOverlay(boolean show) {
		// The layer reads the waypoint from prefs on every draw, so updatedWaypoint only has to
		// trigger a redraw.
		waypointOverlay = replace(waypointOverlay, show ? new Overlay(getContext()) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			protected void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
				String latKey = getContext().getString(R.string.pref_cwp_lat);
				// Without a stored latitude there is no waypoint; the coordinates are stored as
				// long E6 values and cast to int for GeoPoint.
				if (shadow || !prefs.contains(latKey)) {
					return;
				}
				GeoPoint waypoint = new GeoPoint((int) prefs.getLong(latKey, 0),
						(int) prefs.getLong(getContext().getString(R.string.pref_cwp_long), 0));
				Point p = mapView.getProjection().toMapPixels(waypoint, null);
				paint.setColor(Color.rgb(0, 128, 0));
				canvas.drawCircle(p.x, p.y, 10, paint);
				// The name is drawn 12 px right of the centre, just beyond the 10 px circle.
				canvas.drawText(prefs.getString(getContext().getString(R.string.pref_cwp_name), ""), p.x + 12, p.y, paint);
			}
		} : null);
	}

	/** Call when the goto waypoint changed; the waypoint layer reads it when drawn. */
	public void updatedWaypoint() {
		postInvalidate();
	}

	/** The markers of a trip's POIs; a marker whose drag is enabled follows the finger. */
	private class PoiOverlay extends ItemizedIconOverlay<OverlayItem> {
		/**
		 * Read by notifyTripUpdate to match this layer with a trip id.
		 */
		final Trip trip;
		/**
		 * Set on ACTION_DOWN near the movable marker, cleared on ACTION_UP.
		 */
		private boolean dragging;

		PoiOverlay(Trip trip, Drawable marker) {
			super(new ArrayList<OverlayItem>(), marker != null ? marker : resourceProxy.getDrawable(ResourceProxy.bitmap.marker_default),
					new OnItemGestureListener<OverlayItem>() {
						public boolean onItemSingleTapUp(int index, OverlayItem item) {
							// Only a TrackingBaseActivity host handles POI taps; returning false
							// lets the tap go on.
							if (!(getContext() instanceof TrackingBaseActivity)) {
								return false;
							}
							// The projected point is shifted by half the view size minus the
							// scroll before it is passed to poiTapped as the tap position.
							Point p = getProjection().toPixels(item.getPoint(), null);
							p.offset(getWidth() / 2 - getScrollX(), getHeight() / 2 - getScrollY());
							((TrackingBaseActivity) getContext()).poiTapped(item, trip, WelvavexMapView.this, p.x, p.y);
							return true;
						}

						public boolean onItemLongPress(int index, OverlayItem item) {
							return false;
						}
					}, resourceProxy);
			this.trip = trip;
			// Loaded at construction, so the layer has its markers before it is first drawn.
			reload();
		}

		/** The trip's POIs whose layer (waypoints, audio, photos, video) is switched on. */
		void reload() {
			List<OverlayItem> items = new ArrayList<OverlayItem>();
			// Indexed by item.getMediaType(), so 0 to 3 are points, audio, photo and video; a
			// missing setting counts as switched on.
			int[] layerPrefs = { R.string.pref_overlay_points, R.string.pref_overlay_Audio, R.string.pref_overlay_Photo, R.string.pref_overlay_Video };
			int holds = trip.readLock();
			try {
				for (PointOfInterest poi : trip.getPoints()) {
					OverlayItem item = new OverlayItem(poi);
					if (prefs.getBoolean(getContext().getString(layerPrefs[item.getMediaType()]), true)) {
						items.add(item);
					}
				}
			} finally {
				trip.readUnlock(holds);
			}
			removeAllItems(false);
			addItems(items);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, org.osmdroid.views.MapView mapView) {
			OverlayItem dragged = null;
			// If several markers have drag enabled, the last one wins.
			for (int i = 0; i < size(); i++) {
				if (getItem(i).isDragEnabled()) {
					dragged = getItem(i);
				}
			}
			// With no movable marker the touch goes on to the map.
			if (dragged == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Point p = mapView.getProjection().toPixels(dragged.getGeoPoint(), null);
				Point touched = mapView.getProjection().fromMapPixels((int) event.getX(), (int) event.getY(), null);
				// A drag starts only when the press lands within 60 pixels of the marker; farther
				// away the map scrolls as usual.
				dragging = Math.hypot(p.x - touched.x, p.y - touched.y) < 60;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
				// Each move puts the marker at the geo point under the finger and redraws.
				GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels(event.getX(), event.getY());
				dragged.setGeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
				mapView.invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The up event that ends a drag is consumed, so it is not also taken as a tap.
				boolean was = dragging;
				dragging = false;
				return was;
			}
			// While dragging, down and move events are consumed, which keeps the map from
			// scrolling under the finger.
			return dragging;
		}
	}

	// ---- own position and team

	public void setupLocationOverlay() {
		// Only the first call creates and starts the layer; later calls do nothing, so it is added
		// once.
		if (locationOverlay == null) {
			locationOverlay = new MapOverlayMyLocation(getContext(), locationProvider, this, resourceProxy);
			getOverlays().add(locationOverlay);
			locationOverlay.enableMyLocation(locationProvider);
		}
	}

	public void disableFollowMe() {
		if (locationOverlay != null) {
			// Clears both the layer's follow mode and the button's highlight; either may not exist
			// yet.
			locationOverlay.disableFollowLocation();
		}
		if (followMeButton != null) {
			followMeButton.on = false;
		}
	}

	/** The members of the tracked team with known positions. */
	public void setupSocialTrackingOverlay() {
		// Each call replaces the team layer; the team is fetched from TeamTrackingService on every
		// draw, so no refresh is needed.
		socialTrackingOverlay = replace(socialTrackingOverlay, new Overlay(getContext()) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@Override
			protected void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
				Team team = TeamTrackingService.getCurrentlyTrackingTeam();
				if (shadow || team == null) {
					return;
				}
				paint.setColor(Color.rgb(255, 128, 0));
				for (User member : team.getMembers()) {
					// Skips members without tracking data and the signed-in user, matched by
					// server id against ConfigurationManager.userId.
					if (member.isTrackingInfoAvailable() && member.getServerId() != ConfigurationManager.userId.get()) {
						// at[0] is taken as the latitude and at[1] as the longitude, in GeoPoint's
						// order.
						double[] at = member.getLastKnownLocation();
						Point p = mapView.getProjection().toMapPixels(new GeoPoint(at[0], at[1]), null);
						canvas.drawCircle(p.x, p.y, 8, paint);
						canvas.drawText(member.getName(), p.x + 10, p.y, paint);
					}
				}
			}
		});
	}

	/** Hands the app's fixes (LocationManager) to the own-position layer. */
	private class AppLocationProvider implements IMyLocationProvider, LocationListener {
		private IMyLocationConsumer consumer;
		private Location last;

		/**
		 * Registers with the app's LocationManager and keeps the consumer that fixes are forwarded
		 * to.
		 */
		public boolean startLocationProvider(IMyLocationConsumer consumer) {
			this.consumer = consumer;
			LocationManager.addListener(this);
			return true;
		}

		public void stopLocationProvider() {
			LocationManager.removeListener(this);
			// After the consumer is cleared, later fixes still update last but are no longer
			// forwarded.
			consumer = null;
		}

		public Location getLastKnownLocation() {
			LocationManager manager = LocationManager.getActiveLocationManager();
			// Fills last only when no fix has arrived yet; after that, positionChanged keeps it
			// current.
			if (last == null && manager != null && manager.getLastGoodPosition() != null) {
				last = toLocation(manager.getLastGoodPosition());
			}
			return last;
		}

		public void positionChanged(GpsFixData fix) {
			// Bad and not-updated fixes are ignored, so last keeps the previous good location.
			if (fix == null || fix == GpsFixData.BAD_FIX || fix == GpsFixData.FIX_NOT_UPDATED) {
				return;
			}
			last = toLocation(fix);
			// The consumer is copied so the posted task still has it if stopLocationProvider
			// clears the field; post runs the task on the UI thread, and it reads last when it
			// runs.
			final IMyLocationConsumer to = consumer;
			if (to != null) {
				post(new Runnable() {
					public void run() {
						to.onLocationChanged(last, AppLocationProvider.this);
					}
				});
			}
		}

		public void gpsStatusChange(int gpsStatus, long time) {
		}

		private Location toLocation(GpsFixData fix) {
			Location location = new Location("gps");
			location.setLatitude(fix.getLatitude());
			location.setLongitude(fix.getLongitude());
			location.setAltitude(fix.getAltitude());
			location.setTime(fix.getTime());
			if (fix.hasBearing()) {
				location.setBearing(fix.getHeading());
			}
			if (fix.hasSpeed()) {
				// Speed is divided by 3.6, turning km/h into the metres per second that Location
				// expects: 36 becomes 10.
				location.setSpeed((float) (fix.getSpeed() / 3.6));
			}
			return location;
		}
	}

	// ---- pack frame, KML, scale bar, ruler

	public void setupClipRectOverlay(boolean show) {
		// Removing first keeps repeated calls from adding the frame twice; getOverlayClipRect
		// creates it, so the field is set before the add.
		getOverlays().remove(getOverlayClipRect());
		if (show) {
			getOverlays().add(clipRectOverlay);
		}
	}

	/**
	 * The frame fixed to a map pack's region, whose middle goes into centre (may be null); the map
	 * then draws only tiles on the device.
	 */
	public void setupClipRectOverlay(boolean show, long packId, GeoPoint centre) {
		setupClipRectOverlay(show);
		setMapSetToUse(packId);
		// The pack's row holds the region's north, west, south and east in columns 3 to 6, in
		// GeoRegion's constructor order; the column count guards against shorter rows.
		android.database.Cursor c = new MapPackManager(getContext()).getPackDetailsCursor((int) packId);
		if (c.moveToFirst() && c.getColumnCount() > 6) {
			GeoRegion r = new GeoRegion(c.getDouble(3), c.getDouble(4), c.getDouble(5), c.getDouble(6));
			getOverlayClipRect().setRegion(r);
			if (centre != null) {
				// The caller's point is changed in place to the region's midpoint in E6: north
				// 47.2 and south 46.8 give 47.0, stored as 47000000.
				centre.setCoordsE6((int) ((r.getNorth() + r.getSouth()) / 2 * 1E6), (int) ((r.getWest() + r.getEast()) / 2 * 1E6));
			}
		}
		// Closed whether or not a row was found.
		c.close();
	}

	public MapOverlayClipRect getOverlayClipRect() {
		if (clipRectOverlay == null) {
			clipRectOverlay = new MapOverlayClipRect(getContext());
		}
		return clipRectOverlay;
	}

	/** The outline of a KML place (may be called off the UI thread). */
	public void setupMapOverlayKML(boolean show, KmlPlace place) {
		// The fill button is shown only while an outline exists; postInvalidate works from any
		// thread.
		kmlOverlay = (KmlOverlay) replace(kmlOverlay, show && place != null ? new KmlOverlay(place) : null);
		if (kmlFillButton != null) {
			kmlFillButton.visible = kmlOverlay != null;
		}
		postInvalidate();
	}

	private class KmlOverlay extends Overlay {
		private final KmlPlace place;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Flipped by the KML fill button and read on every draw.
		 */
		boolean fill;

		KmlOverlay(KmlPlace place) {
			super(getContext());
			this.place = place;
			paint.setStrokeWidth(3);
		}

		@Override
		protected void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
			if (shadow) {
				return;
			}
			// Filled shapes use translucent orange (alpha 0x40) with the outline; otherwise only
			// an opaque orange line is drawn.
			paint.setColor(fill ? 0x40FF8000 : 0xFFFF8000);
			paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
			for (Vector<GeodeticCoordinate> shape : place.getShapes()) {
				Path path = new Path();
				for (GeodeticCoordinate c : shape) {
					Point p = mapView.getProjection().toMapPixels(new GeoPoint(c.getLatitude(), c.getLongitude()), null);
					// The first point of each shape starts a path and the following points extend
					// it; each shape gets its own path.
					if (path.isEmpty()) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
				}
				canvas.drawPath(path, paint);
			}
		}
	}

	public void setupScaleBarOverlay() {
		// Created once; the unit system is read only here, and any value other than "metric" gives
		// imperial.
		if (scaleBarOverlay == null) {
			ScaleBarOverlay scaleBar = new ScaleBarOverlay(getContext(), resourceProxy);
			if ("metric".equals(ConfigurationManager.unitSystem.get())) {
				scaleBar.setMetric();
			} else {
				scaleBar.setImperial();
			}
			// Through replace(), so the scale bar goes below the buttons.
			scaleBarOverlay = replace(null, scaleBar);
		}
	}

	/** The ruler: the coordinate grid and the centre crosshair with its coordinate. */
	public void setupRuler() {
		// toggleRuler adds and removes these instances, so it needs setupRuler to have run first.
		graticuleOverlay = new GraticuleOverlay(getContext());
		crosshairOverlay = new MapOverlayCrosshair(getContext());
	}

	public void toggleRuler() {
		rulerShown = !rulerShown;
		if (rulerShown) {
			// Appended at the end of the list, above every other overlay, the buttons included.
			getOverlays().add(graticuleOverlay);
			getOverlays().add(crosshairOverlay);
		} else {
			getOverlays().remove(graticuleOverlay);
			getOverlays().remove(crosshairOverlay);
		}
		invalidate();
	}

	public boolean isRulerShown() {
		return rulerShown;
	}

	/** Puts the new layer in the old one's place (under the buttons); either may be null. */
	private Overlay replace(Overlay old, Overlay overlay) {
		// The new layer takes the buttons' index, which pushes the buttons one place up; when the
		// buttons are not in the list, indexOf gives -1 and the layer goes to index 0.
		getOverlays().remove(old);
		if (overlay != null) {
			getOverlays().add(Math.max(0, getOverlays().indexOf(buttons)), overlay);
		}
		return overlay;
	}

	// ---- buttons

	public void setupFollowMe() {
		// A tap switches follow mode off, or switches it on when the own-position layer exists.
		followMeButton = buttons.add(android.R.drawable.ic_menu_mylocation, new Runnable() {
			public void run() {
				if (followMeButton.on) {
					disableFollowMe();
				} else if (locationOverlay != null) {
					locationOverlay.enableFollowLocation();
					followMeButton.on = true;
				}
			}
		});
	}

	public void setupZoomExtents() {
		// Zooms to the trip layer's trip; does nothing without a trip layer.
		buttons.add(android.R.drawable.ic_menu_zoom, new Runnable() {
			public void run() {
				zoomToTripExtent();
			}
		});
	}

	/** The button showing the key of the extra layer; shown while an extra layer is. */
	public void setupOverlayButton() {
		if (overlayButton == null) {
			overlayButton = buttons.add(android.R.drawable.ic_menu_info_details, new Runnable() {
				public void run() {
					// Only flips the flag; Buttons redraws after any button's action, which shows
					// or hides the key.
					overlayKeyShown = !overlayKeyShown;
				}
			});
		}
		// Visibility is worked out only on this call, from the extra layer set at that time.
		overlayButton.visible = additionalLayerType != null;
	}

	public void hideOverlayKeys() {
		overlayKeyShown = false;
		postInvalidate();
	}

	/** The button switching the KML outline between line and filled; shown with a KML outline. */
	public void setupKmlFillButton() {
		kmlFillButton = buttons.add(android.R.drawable.ic_menu_edit, new Runnable() {
			public void run() {
				// Hidden buttons get empty bounds when drawn and so cannot be tapped; this runs
				// only while the button is visible, which it is only with an outline set.
				kmlOverlay.fill = !kmlOverlay.fill;
			}
		});
		kmlFillButton.visible = kmlOverlay != null;
	}

	/** Keeps the buttons this far from the map's edges; -1 keeps a side as it is. */
	public void setZoomControllerPadding(int left, int top, int right, int bottom) {
		// Buttons.draw uses the right and bottom padding to place the row and the left padding for
		// the key.
		setPadding(left < 0 ? getPaddingLeft() : left, top < 0 ? getPaddingTop() : top,
				right < 0 ? getPaddingRight() : right, bottom < 0 ? getPaddingBottom() : bottom);
	}

	private static class Button {
		Drawable icon;
		Runnable action;
		boolean visible = true, on;
		/**
		 * Where the button was drawn in the last frame; taps are tested against it.
		 */
		final Rect bounds = new Rect();
	}

	/** The map's buttons, a row at the bottom right, drawn over the map (and the extra layer's key). */
	private class Buttons extends Overlay {
		private final List<Button> list = new ArrayList<Button>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Buttons() {
			super(WelvavexMapView.this.getContext());
		}

		/**
		 * The row grows leftward, so the first button added is drawn rightmost.
		 */
		Button add(int icon, Runnable action) {
			Button button = new Button();
			button.icon = getResources().getDrawable(icon);
			button.action = action;
			list.add(button);
			return button;
		}

		@Override
		protected void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
			if (shadow) {
				return;
			}
			canvas.save();
			// The identity matrix draws the buttons in view pixels, so they stay put while the map
			// scrolls.
			canvas.setMatrix(new Matrix());
			// Buttons are 48 px square with 8 px gaps: on a 480 px view without padding the first
			// spans 432 to 480 and the second 376 to 424.
			int size = 48, right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
			for (Button button : list) {
				// Cleared every frame, so a hidden button keeps empty bounds and takes no taps.
				button.bounds.setEmpty();
				if (button.visible) {
					button.bounds.set(right - size, bottom - size, right, bottom);
					paint.setColor(button.on ? 0xC0FFD000 : 0xC0FFFFFF);
					canvas.drawRect(button.bounds, paint);
					button.icon.setBounds(button.bounds);
					button.icon.draw(canvas);
					right -= size + 8;
				}
			}
			if (overlayKeyShown && additionalLayerType != null) {
				paint.setColor(Color.BLACK);
				paint.setTextSize(16);
				// The key is drawn at the left, 8 px above the top of the button row.
				canvas.drawText(additionalLayerType.getName(), getPaddingLeft() + 8, bottom - size - 8, paint);
			}
			canvas.restore();
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e, org.osmdroid.views.MapView mapView) {
			for (Button button : list) {
				if (button.bounds.contains((int) e.getX(), (int) e.getY())) {
					// The first button hit runs and the tap is consumed, so the layers below do
					// not get it.
					button.action.run();
					invalidate();
					return true;
				}
			}
			return false;
		}
	}

	// ---- search

	public void setupSearchMenu() {
		searchEnabled = true;
	}

	/** Opens or closes the search box at the top of the map. */
	public void toggleSearch() {
		if (searchBox != null) {
			hideSearch();
		} else if (searchEnabled) {
			EditText text = new EditText(getContext());
			text.setSingleLine();
			text.setHint(android.R.string.search_go);
			// A focusable popup as wide as the map, so its text field can receive the keyboard.
			searchBox = new PopupWindow(text, getWidth(), LayoutParams.WRAP_CONTENT, true);
			searchBox.showAtLocation(this, Gravity.TOP, 0, 0);
		}
	}

	public void hideSearch() {
		if (searchBox != null) {
			searchBox.dismiss();
			searchBox = null;
		}
	}

	/** With the search box open, looks its place up and moves the map there; otherwise opens it. */
	public void buttonSearchClicked(View view) {
		if (searchBox == null) {
			toggleSearch();
			return;
		}
		// The text is read before hideSearch drops the box.
		final String place = ((EditText) searchBox.getContentView()).getText().toString();
		hideSearch();
		// The geocoder lookup runs on its own thread, and its result is posted back to the UI
		// thread.
		new Thread(new Runnable() {
			public void run() {
				List<Address> found = null;
				try {
					// At most one result is asked for; any exception is treated as no result,
					// which shows the error toast.
					found = new Geocoder(getContext()).getFromLocationName(place, 1);
				} catch (Exception e) {
				}
				final Address address = found == null || found.isEmpty() ? null : found.get(0);
				post(new Runnable() {
					public void run() {
						if (address == null) {
							Toast.makeText(getContext(), R.string.error_search, Toast.LENGTH_SHORT).show();
						} else {
							getController().animateTo(new GeoPoint(address.getLatitude(), address.getLongitude()));
						}
					}
				});
			}
		}).start();
	}

	// ---- touches

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Recorded before dispatch, so a long press handler reading getMenuTouchCoordinates gets
		// this press's position.
		touchX = event.getX();
		touchY = event.getY();
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The view's own handling (the long click MapActivity listens for) without taking the touch,
	 * which then goes on to the map's gestures: taps on its layers, scrolling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return false;
	}

	/** Where the map was last touched (as for a long press). */
	public GeoPoint getMenuTouchCoordinates() {
		// Converts the stored view position with the current projection, so it points at whatever
		// is now under that spot.
		return (GeoPoint) getProjection().fromPixels(touchX, touchY);
	}
}
