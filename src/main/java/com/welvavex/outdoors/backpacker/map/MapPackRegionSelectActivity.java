/*
 * Lets the user choose the region, map types and highest zoom level for an offline map pack, shows
 * an estimate of its download size, and starts the download. The estimate is rebuilt whenever the
 * zoom slider moves, the map-type dialog is confirmed or the on-map clip rectangle changes; the
 * size is the tile count for the rectangle at the chosen zoom times each selected type's tile
 * size. A trip can be loaded by id from the launching intent or from an activity result. Its
 * track, routes and POIs are drawn, and the map zooms to its extent once through the shared
 * zoomToTrip flag.
 */
package com.welvavex.outdoors.backpacker.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.util.GeoPoint;

/**
 * This class selects map types and estimate the map pack tile set size.
 */
public class MapPackRegionSelectActivity extends MapActivity {

    /* PROTECTED */
    protected EditText mapPackTitle;
    /**
     * Shows the formatted size estimate that updateMapPackSizeEstimate writes.
     */
    protected TextView mapPackSizeEstimateText;
    /**
     * Slider progress is the zoom level minus 2, so progress 0 means zoom 2.
     */
    protected SeekBar mapPackZoomSlider;
    protected TextView mapPackZoomLevelText;
    /**
     * Highest zoom level of the pack, recomputed from the slider and read by the estimate and the
     * download thread.
     */
    protected int mapPackZoomLevel;
    /**
     * Static, so it is shared with every instance and with subclasses. It is set when a trip is
     * loaded and cleared by restoreMapViewState once the map has zoomed to that trip.
     */
    protected static boolean zoomToTrip = false;
    /**
     * Latest full copy of the trip named by mapCacheLoadedtripId; null until refreshTrip loads it.
     */
    protected Trip mapCacheLoadedTrip;
    /* PRIVATE */
    private String[] availableMapTypesNames;
    /**
     * Kept parallel to availableMapTypesNames and availableMapTypes: index i is checked exactly
     * when availableMapTypes.get(i) is in selectedMapTypes.
     */
    private boolean[] selectedMapTypesBooleans;
    private ArrayList<WelvavexMapType> availableMapTypes;
    private ArrayList<WelvavexMapType> selectedMapTypes;
    /**
     * -1 means no trip is loaded, and refreshTrip does nothing.
     */
    private int mapCacheLoadedtripId = -1;

    @Override
    protected String getViewTitle() {
        return getString(R.string.map_cache);
    }

    /**
     * @return the title of the tool
     */
    @Override
    protected String getToolName() {
        return getString(R.string.tool_map_cache);
    }

    public MapPackRegionSelectActivity() {
        super();
        availableMapTypes = new ArrayList<WelvavexMapType>();
        selectedMapTypes = new ArrayList<WelvavexMapType>();
    }

    @Override
    protected int baseLayout() {
        return R.layout.util_base;
    }

    @Override
    protected int toolViewLayout() {
        return R.layout.map_cache_region_select;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupMapPackMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.map_menu_title);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_cache_context, menu);
        // The zoom-to-trip item only makes sense with a loaded trip, so it is removed otherwise.
        if (mapCacheLoadedTrip == null) {
            menu.removeItem(R.id.map_menu_zoom);
        }
    }

    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
        super.broadcastReceived(context, action, intent);

        if ("BROADCAST_TRIP_UPDATED".equals(action)) {
            int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
            long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);

            // Only an update to the loaded trip matters. An update whose timestamp equals the
            // loaded copy's is skipped, so the trip is not reloaded again.
            if (mapCacheLoadedTrip != null && mapCacheLoadedTrip.getId() == tripId){
                if (updateTime != mapCacheLoadedTrip.getUpdateTimestamp()) {
                    refreshTrip();
                }
            }
        }
    }

    @Override
    protected void initPrefs() {
        super.initPrefs();
        // Turns on the clip rectangle whose corner points define the pack region and feed the size
        // estimate.
        this.showClipRect = true;

    }

    @Override
    protected void setupPoiOverlay(boolean showPOIWayPoint) {
        // The loaded trip, or null, is passed so that trip's POIs are drawn.
        mapView.setupPoiOverlay(showPOIWayPoint, null, mapCacheLoadedTrip);
    }

    @Override
    protected void setupTripOverlay(boolean show) {
        mapView.setupTripOverlay(show, mapCacheLoadedTrip, createTrackTappedHandler());
    }

    @Override
    protected void setupRoutesOverlay(boolean show) {
        mapView.setupRouteOverlay(show, mapCacheLoadedTrip, createRoutePointListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 45 is the trip picker; only result code 2 with extras loads the chosen trip.
            // restoreZoomLevel and zoomToTrip are set before refreshTrip.
            case 45:
                if (resultCode == 2) {
                    restoreZoomLevel = true;
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mapCacheLoadedtripId = extras.getInt("tripId");
                        zoomToTrip = true;
                        refreshTrip();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
        Bundle extras = getIntent().getExtras();
        // -1 when the launching intent names no trip or carries no extras.
        mapCacheLoadedtripId = extras != null ? extras.getInt("tripId", -1) : -1;
        // Loads the trip the launching intent named and marks the map to zoom to it instead of
        // restoring the saved view.
        if (mapCacheLoadedtripId != -1) {
            zoomToTrip = true;
            refreshTrip();
        }
    }

    @Override
    public void restoreMapViewState() {
        // A pending trip zoom replaces the saved view once; clearing the flag lets the next
        // restore use the saved state again.
        if (zoomToTrip == false) {
            super.restoreMapViewState();
        } else {
            zoomToTripExtent();
            zoomToTrip = false;
        }
    }

    protected void refreshTrip() {
        if (mapCacheLoadedtripId != -1) {
            if (mapCacheLoadedTrip != null) {
                Trip lockedTrip = null;
                // The old trip is write-locked while the field is swapped to a freshly loaded
                // copy. The finally block unlocks the old object through lockedTrip, since the
                // field now points to the new one.
                mapCacheLoadedTrip.writeLock();
                try {
                    lockedTrip = mapCacheLoadedTrip;
                    mapCacheLoadedTrip = TripManager.getInstance().getFullTrip(mapCacheLoadedtripId);
                } finally {
                    lockedTrip.writeUnlock();
                }
            } else {
                mapCacheLoadedTrip = TripManager.getInstance().getFullTrip(mapCacheLoadedtripId);
            }
            // The review screen has no title field.
            if (mapPackTitle != null) {
                mapPackTitle.setText(mapCacheLoadedTrip.getName());
            }
            // Layers are rebuilt so the trip overlays pick up the new Trip object before zooming
            // to its extent.
            updateLayerConfiguration();
            zoomToTripExtent();
        }
    }

    public void zoomToTripExtent() {
        if (mapCacheLoadedTrip != null) {
            mapView.zoomToTripExtent(mapCacheLoadedTrip, true);
        }
    }


    /* MAP PACK MENU */
    protected void setupMapPackMenu() {
        // Sized for every available type plus one extra overlay entry. The arrays are trimmed once
        // it is known how many types can be downloaded.
        availableMapTypesNames = new String[getOutdoorsApplication().getAvailableMapTypes().size() + 1];
        selectedMapTypesBooleans = new boolean[getOutdoorsApplication().getAvailableMapTypes().size() + 1];

        int index = 0;
        for (WelvavexMapType mapType : getOutdoorsApplication().getAvailableMapTypes()) {
            if (mapType.isDownloadable()) {
                availableMapTypes.add(mapType);
                availableMapTypesNames[index] = mapType.getName();
                index++;
            }
        }

        // Overlay entry 2 is added as one more selectable type after the downloadable base types.
        WelvavexMapType publicLandsType = getOutdoorsApplication().getAvailableMapOverlays().get(2);
        availableMapTypes.add(publicLandsType);
        availableMapTypesNames[index] = publicLandsType.getName();
        // Types that can't be downloaded have no entry, so the dialog lists only the filled slots.
        availableMapTypesNames = Arrays.copyOf(availableMapTypesNames, index + 1);
        selectedMapTypesBooleans = Arrays.copyOf(selectedMapTypesBooleans, index + 1);

        // default selection
        selectedMapTypes.add(availableMapTypes.get(0));
        selectedMapTypesBooleans[0] = true;

        mapPackZoomSlider = (SeekBar) findViewById(R.id.pack_zoom_slider);
        mapPackZoomLevelText = (TextView) findViewById(R.id.pack_zoom_level);
        mapPackSizeEstimateText = (TextView) findViewById(R.id.pack_size);
        mapPackTitle = (EditText) findViewById(R.id.pack_title);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final int zoomPref = sp.getInt(getString(R.string.pref_map_cache_default_min_zoom), 14);
        // The saved zoom, default 14, becomes slider progress 12. The listener is not attached
        // yet, so updateMapPackParameters is called directly. Its setMax can clamp the progress
        // before the zoom level is read.
        mapPackZoomSlider.setProgress(zoomPref - 2);
        updateMapPackParameters();

        mapPackZoomSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateMapPackParameters();
            }
        });

        // Moving or resizing the clip rectangle changes the tile count, so the estimate is
        // recomputed.
        mapView.getOverlayClipRect().setClipRectUpdateListener(new MapOverlayClipRect.ClipRectUpdateListener() {
            public void clipRectUpdated(GeoPoint[] fourCorners) {
                updateMapPackSizeEstimate();
            }
        });
    }

    public void showMapTypeSelect() {
        AlertDialog mapTypeDialog = new AlertDialog.Builder(
                MapPackRegionSelectActivity.this)
                .setTitle(R.string.map_types)
                .setMultiChoiceItems(availableMapTypesNames, selectedMapTypesBooleans, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                if (isChecked) {
                                    selectedMapTypes.add(availableMapTypes.get(which));
                                    selectedMapTypesBooleans[which] = true;
                                } else {
                                    selectedMapTypes.remove(availableMapTypes.get(which));
                                    selectedMapTypesBooleans[which] = false;
                                }
                            }
                        }
                )
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The slider's limit depends on which types are selected, so OK recomputes
                        // the limit, the zoom level and the estimate.
                        updateMapPackParameters();
                        dialogInterface.dismiss();
                    }
                })
                .create();

        mapTypeDialog.show();
    }

    protected void updateMapPackParameters() {
        // The value 2 marks that no type has been seen yet. The first type sets the limit and
        // later types can only lower it. Example: types with server max zoom 17 and 16 give 16, so
        // the slider max is 14. With no type selected the max is 0 and the zoom level is 2.
        int packMaxZoom = 2;
        for (WelvavexMapType mapType : selectedMapTypes) {
            if (packMaxZoom == 2) {
                packMaxZoom = mapType.getMaxServerZoom();
            } else {
                packMaxZoom = Math.min(packMaxZoom, mapType.getMaxServerZoom());
            }
        }

        mapPackZoomSlider.setMax(packMaxZoom - 2);

        // zoom text
        mapPackZoomLevel = mapPackZoomSlider.getProgress() + 2;
        mapPackZoomLevelText.setText(Integer.toString(mapPackZoomLevel));

        // pack size
        updateMapPackSizeEstimate();
    }

    protected void updateMapPackSizeEstimate() {
        long mapPackSizeEstimate = 0;
        int tileCount = 0;

        // Without corner points the tile count stays 0 and the estimate shows zero bytes.
        GeoPoint[] cornerPoints = mapView.getOverlayClipRect().getCornerPoints();
        if (null != cornerPoints) {
            tileCount = TileSystem.getQuadKeysForBounds(MapPackManager.geoPointsToRegion(cornerPoints),
                    mapPackZoomLevel, null);
        }

        // The same tile count is charged to each selected type at that type's tile size. Example:
        // 1,000 tiles with sizes 15,000 and 20,000 bytes give 35,000,000 bytes.
        for (WelvavexMapType mapType : selectedMapTypes) {
            final long tileSize = MapPackManager.tileSizes.get(mapType.getId());
            mapPackSizeEstimate += (tileCount * tileSize);
        }

        mapPackSizeEstimateText.setText(Formatter.formatShortFileSize(this, mapPackSizeEstimate));
    }

    /**
     * Handles clicks on the map type and map type text view.
     *
     * @param sender View that got clicked on.
     */
    public void mapPackTypeClicked(View sender) {
        showMapTypeSelect();
    }

    /**
     * This method downloads map tiles files.
     *
     * @param sender View that got clicked on.
     */
    public void mapPackDoneClicked(View sender) {
        // A pack needs a non-empty title and at least one map type before anything is downloaded.
        if (mapPackTitle.getText().length() == 0) {
            showToast(R.string.error_map_pack_name);
        } else if (selectedMapTypes.size() == 0) {
            showToast(R.string.error_map_pack_types);
        } else {
            // The download request runs off the UI thread. For each selected type it builds
            // parallel arrays of type id, minimum zoom 2 and maximum zoom mapPackZoomLevel, and
            // passes pack id -1.
            new Thread() {
                public void run() {

                    char[] mapTypes = new char[selectedMapTypes.size()];
                    int[] minZoomLevels = new int[selectedMapTypes.size()];
                    int[] maxZoomLevels = new int[selectedMapTypes.size()];
                    int index = 0;
                    for (WelvavexMapType mapType : selectedMapTypes) {
                        mapTypes[index] = mapType.getId();
                        minZoomLevels[index] = 2;
                        maxZoomLevels[index] = mapPackZoomLevel;
                        index++;
                    }

                    getOutdoorsApplication().getMapPackManager().getMapPack(
                            mapPackTitle.getText().toString(),
                            -1,
                            mapView.getOverlayClipRect().getCornerPoints(),
                            mapTypes,
                            minZoomLevels,
                            maxZoomLevels);
                }
            }.start();


            // set the default zoom
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            // The chosen level is saved under the key that setupMapPackMenu reads, so the slider
            // starts there next time.
            editor.putInt(getString(R.string.pref_map_cache_default_min_zoom), mapPackZoomLevel);
            editor.commit();

            //Dismiss soft keyboard
            InputMethodManager inputManager =
                    (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                inputManager.hideSoftInputFromWindow(
                        focusedView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // bring up the mobile maps activity
            Intent intent = new Intent(this, getOutdoorsApplication().getMobileMapsActivityClass());
            // CLEAR_TOP with SINGLE_TOP returns to an existing maps activity instead of stacking a
            // new one, and this screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            this.finish();
        }
    }
}
