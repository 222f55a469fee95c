/*
 * Builds the trip page as a flat column of title and row views inside the items layout. setTripId
 * and the update callbacks all lead to setupTripItems, which empties the column and refills it
 * section by section from the current trip. Rows for waypoints, tracks and routes build a popup of
 * actions through overridable hooks. Only one popup is kept open at a time. The items layout must
 * exist before any rebuild, so one asked for before onCreateView waits for onActivityCreated.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.ActionBarItem.ItemAction;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * A trip's details as a list of sections: summary, media, waypoints, trail head, description,
 * tracks and routes. Tapping a waypoint, track or route opens a popup of actions; subclasses add
 * their own after the ones added here. The map tab opens the map screen on the trip.
 */
public class TripDetailsFragment extends OutdoorsFragment {

	/**
	 * The trip shown. When it is null, setupTripItems leaves the column empty.
	 */
	protected Trip trip;
	/**
	 * -1 means no trip id has been set.
	 */
	protected int tripId = -1;
	/**
	 * When false, popup action items get a null label and show only their icon.
	 */
	protected boolean showQuickActionLabels = true;
	/**
	 * Set in onCreateView; every rebuild empties it and fills it again.
	 */
	private LinearLayout items;
	/**
	 * The popup last made by newActionBar; a rebuild dismisses it.
	 */
	private PopupActionBar actionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trip_details_fragment, container, false);
		items = (LinearLayout) view.findViewById(R.id.trip_items);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view exists by now, so the column can be filled from any trip set earlier.
		setupTrip();
	}

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	/** -1 clears the trip; another id loads that trip unless it is the one already set. */
	public void setTripId(int tripId) {
		this.tripId = tripId;
		if (tripId == -1) {
			trip = null;
		} else if (trip == null || trip.getId() != tripId) {
			// The full trip is loaded only when the id changes, so setting the same id again
			// rebuilds without reloading.
			trip = TripManager.getInstance().getFullTrip(tripId);
		}
		// Before onCreateView, items is null and the rebuild is left to onActivityCreated.
		if (items != null) {
			setupTrip();
		}
	}

	@Override
	public void updatedTrip() {
		setupTrip();
	}

	@Override
	public void updatedPOIs() {
		setupTrip();
	}

	public void setupTrip() {
		setupTripItems();
	}

	/** The details are this fragment's one view; the tabs of the screen show it selected. */
	public void setViewType() {
		// The tabs are marked only when both are found in the activity's layout.
		View details = getActivity().findViewById(R.id.details_tab);
		View map = getActivity().findViewById(R.id.map_tab);
		if (details != null && map != null) {
			details.setSelected(true);
			map.setSelected(false);
		}
	}

	public void selectedDetails(View sender) {
		setViewType();
	}

	public void selectedMap(View sender) {
		// Without a trip the map tab does nothing.
		if (trip != null) {
			Intent intent = new Intent(getActivity(), getOutdoorsApplication().getMapActivityClass());
			intent.putExtra("extra_trip_id_to_show", trip.getId());
			intent.putExtra("extra_zoom_to_trip", true);
			startActivity(intent);
		}
	}

	protected void setupTripItems() {
		// Old rows and any open popup are removed first. The calls below then run in the order the
		// sections appear on screen.
		cleanupTripItems();
		if (trip != null) {
			setViewType();
			setupSummaryItem();
			setupMediaItem();
			setupWaypointsItem();
			setupTrailheadItem();
			setupDescriptionItem();
			setupTracksItem();
			setupRoutesItem();
		}
	}

	protected void cleanupTripItems() {
		if (actionBar != null) {
			actionBar.dismiss();
		}
		// items must already be set, so this can only run after onCreateView.
		items.removeAllViews();
	}

	protected void setupSummaryItem() {
		addTitle(trip.getName());
		// The distance row is formatted by UnitFormatter and has no click action.
		addRow(new UnitFormatter().getDisplayDistanceValue(trip.getTotalDistance()), null);
		addText(trip.getSummary());
	}

	protected void setupMediaItem() {
		// titled becomes true at the first point that has media. The media title is therefore
		// added once, and only if some point has media.
		boolean titled = false;
		for (final PointOfInterest poi : new Vector<PointOfInterest>(trip.getPoints())) {
			if (poi.getMedia() != null) {
				if (!titled) {
					titled = addTitle(getString(R.string.trip_details_media));
				}
				// Each row shows the point's name with its media type in brackets. A tap asks the
				// activity, which must implement IMediaViewer, to show that point's media.
				addRow(poi.getName() + " (" + poi.getMedia().getType() + ")", new View.OnClickListener() {
					public void onClick(View v) {
						((IMediaViewer) getActivity()).viewMedia(poi, trip.getId());
					}
				});
			}
		}
	}

	protected void setupWaypointsItem() {
		Vector<PointOfInterest> points = new Vector<PointOfInterest>(trip.getPoints());
		if (!points.isEmpty()) {
			addTitle(getString(R.string.trip_details_waypoints));
		}
		for (final PointOfInterest poi : points) {
			addRow(poi.getName(), new View.OnClickListener() {
				public void onClick(View v) {
					// Each tap makes a new popup anchored on the tapped row, fills it through the
					// overridable hook and shows it over the fragment's view.
					addActionItemsForPOIs(newActionBar(v), poi.getId(), poi);
					actionBar.show(getView());
				}
			});
		}
	}

	protected void setupTrailheadItem() {
		// The title and text appear only when the trail head is not empty.
		if (!TextUtils.isEmpty(trip.getTrailHead())) {
			addTitle(getString(R.string.trip_details_trail_head));
			addText(trip.getTrailHead());
		}
	}

	protected void setupDescriptionItem() {
		if (!TextUtils.isEmpty(trip.getDescription())) {
			addTitle(getString(R.string.trip_details_description));
			addText(trip.getDescription());
		}
	}

	protected void setupTracksItem() {
		Vector<Track> tracks = new Vector<Track>(trip.getTracks());
		if (!tracks.isEmpty()) {
			addTitle(getString(R.string.trip_details_tracks));
		}
		for (final Track track : tracks) {
			addRow(track.getName(), new View.OnClickListener() {
				public void onClick(View v) {
					addActionItemsForTracks(newActionBar(v), track.getId(), track);
					actionBar.show(getView());
				}
			});
		}
	}

	protected void setupRoutesItem() {
		Vector<Route> routes = new Vector<Route>(trip.getRoutes());
		if (!routes.isEmpty()) {
			addTitle(getString(R.string.trip_details_routes));
		}
		for (final Route route : routes) {
			addRow(route.getName(), new View.OnClickListener() {
				public void onClick(View v) {
					addActionItemsForRoutes(newActionBar(v), route.getId(), route);
					// only the screens that edit a trip offer actions for its routes
					if (((ViewGroup) actionBar.getContentView()).getChildCount() > 0) {
						actionBar.show(getView());
					}
				}
			});
		}
	}

	/** Go to the point: it becomes the current waypoint. */
	protected void addActionItemsForPOIs(PopupActionBar actionBar, final int poiId, final PointOfInterest poi) {
		// The action hands the point to the activity, which must be an OutdoorsBaseActivity, and
		// then closes the popup.
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_goto, showQuickActionLabels ? getString(R.string.action_goto_point) : null, new ItemAction() {
			public void action(PopupActionBar actionBar) {
				((OutdoorsBaseActivity) getActivity()).setCurrentWaypointLocation(poi);
				actionBar.dismiss();
			}
		}));
	}

	/** Follow the track from its beginning. */
	protected void addActionItemsForTracks(PopupActionBar actionBar, final int trackId, final Track track) {
		actionBar.addActionItem(new ActionBarItem(R.drawable.icon_trip_goto, showQuickActionLabels ? getString(R.string.action_goto_beginning) : null, new ItemAction() {
			public void action(PopupActionBar actionBar) {
				// Starts navigating the track in TrackNavigator.MODE_BEGINNING with the true flag,
				// then closes the popup.
				OutdoorsApplication.startNavigatingTrack(getActivity(), track, true, TrackNavigator.MODE_BEGINNING);
				actionBar.dismiss();
			}
		}));
	}

	/** The trip details offer no action of their own for a route. */
	protected void addActionItemsForRoutes(PopupActionBar actionBar, final int routeId, final Route route) {
	}

	private PopupActionBar newActionBar(View anchor) {
		// The previous popup is dismissed before the field is replaced, since the click handlers
		// show whatever the field holds.
		if (actionBar != null) {
			actionBar.dismiss();
		}
		actionBar = new PopupActionBar(anchor);
		return actionBar;
	}

	private boolean addTitle(String title) {
		// Inflated against items for its layout parameters but not attached there, so addView adds
		// it exactly once.
		TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.trip_details_title, items, false);
		view.setText(title);
		items.addView(view);
		// Always returns true so that setupMediaItem can record that its title was added.
		return true;
	}

	private void addText(String text) {
		// Null or empty text adds no row.
		if (!TextUtils.isEmpty(text)) {
			addRow(text, null);
		}
	}

	private void addRow(String text, View.OnClickListener listener) {
		TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.trip_details_row, items, false);
		view.setText(text);
		// A null listener leaves the row with no click action.
		view.setOnClickListener(listener);
		items.addView(view);
	}
}
