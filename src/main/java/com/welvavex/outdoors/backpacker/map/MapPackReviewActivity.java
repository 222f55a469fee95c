/*
 * Shows an already saved map pack on the map, restricted to that pack's tile set, with help, layer
 * and trip-loading buttons in place of the parent's region, zoom and size controls. The pack id is
 * read from the intent extra in both setupClipRectOverlay and setupMapView. reset() then chooses
 * which of the pack's map types to show, sets a zoom level inside the pack's range and centers on
 * the pack rectangle. It is called after view setup, from the context menu and whenever the view
 * would be restored. Trip loading reuses the parent: request 45 goes to its onActivityResult,
 * which sets zoomToTrip, and the restoreMapViewState override here acts on that flag.
 */
package com.welvavex.outdoors.backpacker.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.dialogs.DialogMapOverlayPack;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.dialogs.DialogPickTripList;

import org.osmdroid.util.GeoPoint;

public class MapPackReviewActivity extends MapPackRegionSelectActivity {

    /**
     * Id of the reviewed pack from the "extra_pack_id" intent extra; it selects the map set and is
     * used for all MapPackManager queries.
     */
    private long packId;
    private int defaultZoomLevel;
    /**
     * Handed to the map view's clip-rect setup, then used by reset() as the point to center on.
     */
    private GeoPoint rectCenter;

    @Override
    protected int baseLayout() {
        return R.layout.util_multi_base;
    }

    @Override
    protected int toolViewLayout() {
        return R.layout.tool_map_review;
    }

    @Override
    protected void setupClipRectOverlay(boolean show) {
        packId = getIntent().getExtras().getLong("extra_pack_id");
        rectCenter = new GeoPoint(0,0);

        mapView.setupClipRectOverlay(show, packId, rectCenter);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupToolBarButtons();
    }

    /**
     * Empty so the parent's slider, size text and title lookups, which this layout lacks, are
     * skipped. mapPackTitle therefore stays null.
     */
    @Override
    protected void setupMapPackMenu() {
    }

    @Override
    protected void setupMapView() {
        super.setupMapView();

        packId = getIntent().getExtras().getLong("extra_pack_id");
        // Limits the map view to tiles of this pack, and stops the marker from being moved.
        mapView.setMapSetToUse(packId);
        setMarkerMove(false);
    }

    @Override
    protected void postViewSetup() {
        reset();
    }

    protected void setupToolBarButtons() {
        Button button = (Button) findViewById(R.id.button1);
        button.setBackgroundResource(R.drawable.button_help);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The help screen gets the tool name with its spaces removed.
                startActivity(new Intent(MapPackReviewActivity.this, HelpActivity.class)
                        .putExtra("toolName", getToolName().replace(" ", "")));
            }
        });

        button = (Button) findViewById(R.id.button2);
        button.setBackgroundResource(R.drawable.button_layers);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request 9: the map screen's overlay result, which updates the layers.
                startActivityForResult(new Intent(MapPackReviewActivity.this, DialogMapOverlayPack.class), 9);
            }
        });

        button = (Button) findViewById(R.id.button3);
        button.setBackgroundResource(R.drawable.button_load_trip);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request 45 reaches the inherited onActivityResult, which loads the picked trip
                // and sets zoomToTrip.
                startActivityForResult(new Intent(MapPackReviewActivity.this, DialogPickTripList.class), 45);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.map_menu_title);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_cache_review_context, menu);
        if (mapCacheLoadedTrip == null) {
            menu.removeItem(R.id.map_menu_zoom);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        // The tile-set item brings the view back to the pack's type, zoom and center.
        if (R.id.map_cache_menu_tile_set == id) {
            reset();
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void restoreMapViewState() {
        // With no pending trip zoom, or no trip loaded, the view is reset to the pack instead of a
        // saved state. The flag is cleared in either case.
        if (zoomToTrip == false) {
            reset();
        }
        else {
            if (mapCacheLoadedTrip != null) {
                mapView.zoomToTripExtent(mapCacheLoadedTrip);
            } else {
                reset();
            }
            zoomToTrip = false;
        }
    }

    @Override
    public void saveMapViewState() {
        // don't store zoom info for map pack review
    }

    @Override
    protected void setupSearchMenu() {
        // we don't want search in map pack review
    }

    @Override
    protected void setupWaypointOverlay(boolean show) {
        // we don't want to show waypoints in map pack review
    }

    @Override
    protected void setupLocationOverlay() {
        // we don't show current location in map pack review
    }

    private void reset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored map type index can be stale. An index past the end of the available types
        // falls back to the app default and that default is saved.
        int prefMapTypeIndex = prefs.getInt(getResources().getString(R.string.pref_map_type), 0);

        // check to see if our pref stored index is no longer valid
        WelvavexMapType defaultMapType;
        try {
            defaultMapType = getOutdoorsApplication().getAvailableMapTypes().get(prefMapTypeIndex);        
        }
        catch (IndexOutOfBoundsException e) {
            // use the default map type index
            prefMapTypeIndex = getOutdoorsApplication().getDefaultMapTypeIndex();

            // store the preference
            mPrefs.edit().putInt(getResources().getString(R.string.pref_map_type), prefMapTypeIndex).apply();
            defaultMapType = getOutdoorsApplication().getAvailableMapTypes().get(prefMapTypeIndex);  
        }

        MapPackManager mpManager = getOutdoorsApplication().getMapPackManager();
        if (mpManager != null)
        {
            char defaultMapTypeId = defaultMapType.getId();
            char mapTypeIdToUse = defaultMapTypeId;
            char[] typesInPack = mpManager.getMapTypes(packId);

            // An empty pack keeps the default type and its index. Otherwise the default type is
            // used if the pack contains it, else the pack's first type as a start.
            if (typesInPack.length > 0) {
                mapTypeIdToUse = typesInPack[0];
                for (char mapType : typesInPack)
                {
                    if (mapType == defaultMapTypeId)
                    {
                        mapTypeIdToUse = defaultMapTypeId;
                        break;
                    }
                }

                // Check if the default map type is included in the
                // saved tile set. If it is not, pick the first map type
                // of the pack known to the app and show a message that
                // indicates this condition.
                if (mapTypeIdToUse != defaultMapTypeId)
                {
                    // The first pack type the app knows (index of 0 or more) is chosen and its
                    // index stored. Example: pack types A and B where A gives -1 and B gives 3 use
                    // B at index 3. If none is known, the index stays -1 and the activity closes
                    // below.
                    for (char mapType : typesInPack)
                    {                    	
                        prefMapTypeIndex = getOutdoorsApplication().getMapTypeIndexById(mapType);
                        if ( prefMapTypeIndex >= 0)
                        {
                        	mapTypeIdToUse = mapType;
                        	break;
                        }
                    }
                    Toast.makeText( this,
                    		R.string.selected_unavailable_map_type_in_current_map_pack_msg, 
                    		Toast.LENGTH_SHORT ).show();

                }
            }

            if ( prefMapTypeIndex != -1)
            {     
                // A mid zoom of -1 means none is recorded, so the midpoint of the pack's zoom
                // range is used. For example, range 10 to 16 gives zoom 13. If there is no range,
                // the zoom is left unchanged.
                defaultZoomLevel = mpManager.getMidZoomLevel(packId, mapTypeIdToUse);
                if (defaultZoomLevel != -1) {
                    mapView.getController().setZoom(defaultZoomLevel);
                }
                else {
                    int[] zoomRange = mpManager.getZoomLevelRange(packId, mapTypeIdToUse);
                    if (zoomRange != null)
                    {
                        defaultZoomLevel = (zoomRange[0] + zoomRange[1]) / 2;
                        mapView.getController().setZoom(defaultZoomLevel);
                    }
                }
                mapView.setMapType(prefMapTypeIndex);
                if (rectCenter != null) {
                    mapView.getController().setCenter(rectCenter);
                }
            }
            // Selected Map pack does not contain a map type that
            // has a layer configured, therefore close activity since
            // no maps may be displayed for map pack review.
            else
            {
                Toast.makeText(this, R.string.selected_map_pack_doesnt_contain_type_compatible_for_app_msg, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


}
