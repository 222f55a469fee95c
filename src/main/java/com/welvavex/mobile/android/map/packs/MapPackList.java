/*
 * Lists the user's downloaded map packs, leaving out the automatic cache set, along with the
 * automatic-tiles size and a storage bar split into map packs, automatic tiles and free space.
 * onStart shows a loading dialog and builds the row data and sizes on a background thread. It then
 * moves to the UI thread to install the list adapter and, if the dialog is still showing, register
 * three broadcast receivers, which onStop unregisters. Each broadcast calls updateMapPackList or
 * updateAutoCacheView, which repeat the same background-then-UI pattern for one pack or for the
 * whole list. Row data lives in rowsFields, indexed by pack ID through packId2RowIdx, and
 * getAdapter writes both while holding lock.
 */
package com.welvavex.mobile.android.map.packs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * <code>MapPackList</code> is used to display the map packs which the user downloaded.
 * If the user selects to add tiles.  The NextActivity is specified in the base application
 */
public class MapPackList extends UtilBarMultiButtonActivity {

    /**
     * Taken from the application in onCreate; while it is null, getAdapter returns null and the
     * size and memory-bar helpers leave their outputs empty or zero.
     */
    private MapPackManager mapPackMgr;
    private ListView mapCacheListView;

    // Used to store packs field values in memory to improve UI performance
    private ArrayList<ItemFieldCollection> rowsFields;
    // Used to store pack IDs in memory with row indices, to improve UI update performance
    // caused by receiving frequent download progress update broadcasts
    private HashMap<Integer, Integer> packId2RowIdx;
    /**
     * Tells onStop whether the receivers were registered by a finished load, so it never
     * unregisters receivers that were never registered. Android throws in that case.
     */
    private volatile boolean receiversRegistered;

    /**
     * Request code for the per-pack summary screens. onActivityResult consumes an OK result for
     * this code without passing it to the superclass.
     */
    private final int EDIT_MAP_CACHE = 0;
    /**
     * Request code for the automatic tiles summary. Its results always go on to the superclass.
     */
    private final int CACHE_SUMMARY = 1;

    /**
     * The three receivers are created once, on first registration, and reused on each later
     * onStart/onStop cycle.
     */
    private BroadcastReceiver mapPackUpdatedBCReceiver;
    private BroadcastReceiver mapPackAddedBCReceiver;
    private BroadcastReceiver mapPackDeletedBCReceiver;

    /**
     * Shown from onStart until the first load finishes. Cancelling it finishes the activity, and
     * its showing state also acts as the flag that decides whether that load registers the
     * receivers.
     */
    private ProgressDialog progressDialog;

    /**
     * Written by setupMapPacksListView just before it swaps the adapter, then passed back to
     * setSelection.
     */
    protected int savedPosition; //Used to keep the position of the listview when its adapter is replaced
    /**
     * Byte size of the automatic cache, set by getAutomaticCacheSizeStr. getMemoryBarInfo reads
     * it, so that method must run first to get current figures.
     */
    private long automaticTilesSize;
    /**
     * Byte size of the other tile sets, set as a side effect of getMemoryBarInfo and shown by
     * updateMemoryBar.
     */
    private long manualTilesSize;

    /**
     * Pack ID of the automatic cache set, read from preferences, with -1 when absent. It is
     * excluded from the pack list, and updates for it refresh only the automatic-cache views.
     */
    private int automatic_cache_set_id;

    /**
     * Set only during a full rebuild in getAdapter; stays null until the first load has run.
     */
    private String nextMapSetName; // Used to have a pack name ready


    // Guards the in-memory row data while it is rebuilt or updated
    private final Object lock = new Object();


    @Override
    protected String getViewTitle() {
        return getString(R.string.map_cache);
    }

    @Override
    protected int utilViewLayout() {
        return R.layout.map_cache;
    }


    /**
     * Called to perform functions on activity creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so that the layout and button1/button2 exist before they are
        // looked up below.
        super.onCreate(savedInstanceState);

        View jumpButton = findViewById(R.id.jump_button);
        if (jumpButton != null) {
            jumpButton.setVisibility(View.GONE);
        }

        // Show help/add buttons
        button1.setVisibility(View.VISIBLE);
        button1.setBackgroundResource(R.drawable.button_help);
        button2.setVisibility(View.VISIBLE);
        button2.setBackgroundResource(R.drawable.button_add);

        // Must be set before onStart's background load, because getAdapter and the size helpers
        // all go through it.
        mapPackMgr = ((OutdoorsApplication) getApplication()).getMapPackManager();
        // Get reference to listview in this layout
        mapCacheListView = (ListView) findViewById(R.id.cache_map_tiles_list);

        // Get automatic cache set ID from prefs
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is read once per creation, so a changed automatic set ID is seen only
        // when the activity is recreated.
        automatic_cache_set_id = prefs.getInt("pref_automatic_cache_set_id", -1);


        // Cancelling the loading dialog closes the whole screen rather than leaving a half-built
        // list.
        progressDialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MapPackList.this.finish();
            }
        });
        progressDialog.setMessage(getString(R.string.loading));

        // A one-time flag: dialog 78 is shown, then the flag is cleared and committed so it does
        // not show again on the next creation.
        if (prefs.getBoolean("elite_membership_trial_started", false)) {
            showDialog(78);
            prefs.edit().putBoolean("elite_membership_trial_started", false).commit();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        progressDialog.show();
        // Database and file-system reads run off the UI thread. getAutomaticCacheSizeStr must run
        // before getMemoryBarInfo because it sets automaticTilesSize, which the bar percentages
        // use.
        new Thread() {
            @Override
            public void run() {
                final ArrayAdapter<ItemFieldCollection> adapter = getAdapter(-1);
                final String autoCacheSizeStr = getAutomaticCacheSizeStr();
                final double[] memBarInfo = getMemoryBarInfo();
                // All view changes happen on the UI thread. If the manager is missing, the adapter
                // and size text stay null and the bar gets three zero weights.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (adapter != null) {
                            setupMapPacksListView(adapter);
                        }
                        if (autoCacheSizeStr != null) {
                            ((TextView) findViewById(R.id.automatic_cache_size)).setText(autoCacheSizeStr);
                        }
                        setupAutomaticTilesView();
                        setupDigitalMapBundlesView();
                        updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
                        // The dialog shows only while the screen is started and no earlier load
                        // has registered the receivers (onStop, a cancel and that load dismiss it).
                        if (!progressDialog.isShowing()) {
                            return;
                        }
                        // Receivers are registered only after the first list is built, so an early
                        // broadcast cannot run a single-pack update before rowsFields and
                        // packId2RowIdx exist.
                        setupBroadcastReceivers();
                        receiversRegistered = true;
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }.start();

    }

    @Override
    protected void onStop() {
        // Unregistered here rather than on destroy, so broadcasts are received only while the
        // screen is started.
        if (receiversRegistered) {
            tearDownBroadcastReceivers();
            receiversRegistered = false;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }


    /**
     * Obtain cursor and create an adapter for a list of tiles.
     *
     * @param packIdToUpdate    This parameter has one of two possible values: -1 = get adapter for all map packs
     *                          Any other value = get updated data for corresponding pack id only
     * @return ArrayAdapter if adapter getting accomplished otherwise null
     */
    private ArrayAdapter<ItemFieldCollection> getAdapter(int packIdToUpdate) {
        // Runs on worker threads. With -1 it rebuilds rowsFields and packId2RowIdx from scratch.
        // With a pack ID it rewrites that pack's existing row in place. Either way, it returns a
        // new adapter over rowsFields.
        ArrayAdapter<ItemFieldCollection> adapter;
        if (mapPackMgr == null) {
            adapter = null;
        } else {
            // Obtain cursor object pointing to the location where map packs data is stored
            Cursor mapPackCursor;
            if (packIdToUpdate == -1) {
                // A full refresh lists every pack except the automatic cache set.
                mapPackCursor = mapPackMgr.getMapPacksCursorExcluding(automatic_cache_set_id);
            } else {
                // The manager's lookup takes a collection of IDs, so the single ID is wrapped in a
                // one-element Vector.
                Vector<Integer> id = new Vector<Integer>(1);
                id.addElement(packIdToUpdate);
                mapPackCursor = mapPackMgr.getMapPacksCursor(id);
            }
            try {
                synchronized (lock) {
                    if (packIdToUpdate == -1) {
                        // New list and map objects replace the old ones, so a previous adapter
                        // keeps its own list while the new adapter sees the rebuilt one.
                        rowsFields = new ArrayList<ItemFieldCollection>(mapPackCursor.getCount());
                        packId2RowIdx = new HashMap<Integer, Integer>(rowsFields.size());
                        // The default name for the next new pack is one past the number of listed
                        // packs. For example, 3 packs give "Map Tiles 4".
                        nextMapSetName = "Map Tiles " + (mapPackCursor.getCount() + 1);
                    }

                    while (mapPackCursor.moveToNext()) {

                        int packId = mapPackCursor.getInt(mapPackCursor.getColumnIndex("_id"));
                        ItemFieldCollection mapPackDetails;
                        // In a single-pack update this finds the existing row. A pack that has no
                        // row gets a fresh object that is filled in but not added, since only the
                        // full rebuild appends rows.
                        Integer rowIdx = packId2RowIdx.get(packId);

                        if (rowIdx == null) { // Pack not in the list yet
                            mapPackDetails = new ItemFieldCollection();
                        } else {
                            mapPackDetails = rowsFields.get(rowIdx); // Existing row, updated in place
                        }
                        mapPackDetails.name = mapPackCursor.getString(mapPackCursor.getColumnIndex("name"));
                        mapPackDetails.packId = packId;

                        Cursor mapPackDetailsCursor = mapPackMgr.getPackDetailsCursor(packId);
                        try {
                            int numOfTilesDownloaded = 0;
                            int totalNumOfTiles = 0;
                            long currentSize = 0;

                            int statusImageId;
                            double percentageDone;
                            String status;

                            // The details cursor's first row holds downloaded tile count, total
                            // tile count and byte size in columns 0 to 2. Without a row, all three
                            // stay zero.
                            if (mapPackDetailsCursor.moveToFirst()) {
                                numOfTilesDownloaded = mapPackDetailsCursor.getInt(0);
                                totalNumOfTiles = mapPackDetailsCursor.getInt(1);
                                currentSize = mapPackDetailsCursor.getLong(2);
                            }

                            mapPackDetails.size = currentSize;

                            boolean isDownloading = mapPackMgr.downloadingPack(packId);

                            // Branches are checked in order, so an active download wins over the
                            // counts. For example, 0 of 0 tiles gives cache_none, and 40 of 40
                            // gives cache_complete.
                            if (isDownloading) {
                                statusImageId = R.drawable.cache_syncing;
                            } else if (numOfTilesDownloaded == 0) {
                                statusImageId = R.drawable.cache_none;
                            } else if (numOfTilesDownloaded < totalNumOfTiles) {
                                statusImageId = R.drawable.cache_partial;
                            } else {
                                statusImageId = R.drawable.cache_complete;
                            }
                            mapPackDetails.statusImageId = statusImageId;

                            // If map pack is currently being downloaded
                            if (isDownloading) {
                                // The sum is done in double, then truncated for display. For
                                // example, 250 of 1000 gives 25.0 and the text "25% (complete) -
                                // 250 of 1000 tiles".
                                percentageDone = (double) numOfTilesDownloaded * 100 / totalNumOfTiles;
                                status = (int) percentageDone + "% (" + getString(R.string.complete)
                                        + ") - " +
                                        numOfTilesDownloaded + " " + getString(R.string.ofStr) +
                                        " " + totalNumOfTiles + " " + getString(R.string.tiles);
                            } else if (numOfTilesDownloaded == 0) {
                                percentageDone = 0.0;
                                status = numOfTilesDownloaded + " " + getString(R.string.ofStr) +
                                        " " + totalNumOfTiles + " " + "- ";
                            } else if (numOfTilesDownloaded < totalNumOfTiles) {
                                // A percentage is kept only for active downloads, because only
                                // then does getView draw the progress bar from it.
                                percentageDone = 0;
                                status = numOfTilesDownloaded + " " + getString(R.string.ofStr) +
                                        " " + totalNumOfTiles + " " + getString(R.string.tiles) +
                                        " - " + getString(R.string.partial_tiles);
                            } else {
                                percentageDone = 0;
                                status = numOfTilesDownloaded + " " + getString(R.string.ofStr) +
                                        " " + totalNumOfTiles + " " + getString(R.string.tiles) +
                                        " - " + getString(R.string.complete_tiles);
                            }
                            mapPackDetails.percentageDone = percentageDone;
                            mapPackDetails.status = status;

                            // Only a full rebuild appends. Since ItemFieldCollection does not
                            // override equals, indexOf matches this exact object, which is the
                            // last one added.
                            if (packIdToUpdate == -1) {
                                rowsFields.add(mapPackDetails);
                                packId2RowIdx.put(packId, rowsFields.indexOf(mapPackDetails));
                            }
                        } finally {
                            if (mapPackDetailsCursor != null) {
                                // Each pack's details cursor is closed inside the loop, so one
                                // cursor per pack is not left open until the end.
                                mapPackDetailsCursor.close();
                            }
                        }
                    }
                }

                // The adapter is backed by the rowsFields list itself, so in-place row edits show
                // once the adapter is set again.
                adapter = new ArrayAdapter<ItemFieldCollection>(this, R.layout.map_cache_list_item, rowsFields) {
                    private TextView nameView;
                    private ImageView downloadStatusImg;
                    private TextView summaryView;
                    private TextView sizeView;
                    private View v1;
                    private View v2;
                    private Intent intent;

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The item comes from the adapter's own list, so each row reads the values
                        // captured in ItemFieldCollection rather than querying the database.
                        final ItemFieldCollection row = getItem(position);
                        View itemView = null;
                        if (convertView == null) {

                            // If this is a new view to display data, inflate the view from the XML layout file. 
                            itemView = LayoutInflater.from(MapPackList.this).inflate(R.layout.map_cache_list_item, null);

                        } else {

                            // If the view already exists then simply update its data. 
                            itemView = convertView;
                        }

                        // Update existing data with the new values. 
                        nameView = (TextView) itemView.findViewById(R.id.cache_tile_name);
                        nameView.setText(row.name);

                        summaryView = (TextView) itemView.findViewById(R.id.cache_tile_summary);
                        summaryView.setText(row.status);
                        downloadStatusImg = (ImageView) itemView.findViewById(R.id.cache_status_image);
                        downloadStatusImg.setImageResource(row.statusImageId);

                        // Show progress bar if pack is being downloaded
                        if (mapPackMgr.downloadingPack(row.packId)) {
                            sizeView = (TextView) itemView.findViewById(R.id.cache_tile_size);
                            sizeView.setVisibility(View.GONE);

                            itemView.findViewById(R.id.progressbar_cache_item).setVisibility(View.VISIBLE);
                            v1 = itemView.findViewById(R.id.progressbar_cache_item_color1);
                            // The bar is two weighted halves: done and remaining. For example, 25%
                            // gives weights 25 and 75.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.FILL_PARENT, (int) row.percentageDone);

                            v1.setLayoutParams(params);

                            v2 = itemView.findViewById(R.id.progressbar_cache_item_color2);
                            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT,
                                    (int) (100 - row.percentageDone));
                            v2.setLayoutParams(params);
                        } else {
                            sizeView = (TextView) itemView.findViewById(R.id.cache_tile_size);
                            sizeView.setVisibility(View.VISIBLE);

                            itemView.findViewById(R.id.progressbar_cache_item).setVisibility(View.GONE);
                            // row.size is a double holding the byte count, so it is cast back to
                            // long for formatting.
                            sizeView.setText(Formatter.formatShortFileSize(MapPackList.this, (long) row.size));

                        }

                        // The extra summary line appears only for packs with no tiles downloaded.
                        if (row.statusImageId == R.drawable.cache_none) {
                            itemView.findViewById(R.id.cache_tile_summary2).setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.cache_tile_summary2).setVisibility(View.GONE);
                        }

                        /*
                         * Add onClick handlers to each item in the listView.
                         */

                        itemView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Check if this map pack is downloading or only partially downloaded
                                int mapTilesDownloaded = 0;
                                int mapTilesCount = 0;
                                // Counts are fetched again at click time so the choice of screen
                                // matches the pack's current state.
                                Cursor cursor = mapPackMgr.getPackDetailsCursor(row.packId);
                                if (cursor.moveToFirst()) {
                                    mapTilesDownloaded = cursor.getInt(0);
                                    mapTilesCount = cursor.getInt(1);
                                }
                                cursor.close();
                                // Packs that are being created or downloading, and not being
                                // cancelled, open the download summary, as do packs with fewer
                                // tiles than expected. Everything else, including 0 of 0 tiles,
                                // opens the complete summary.
                                if ((!mapPackMgr.isBeingCanceled(row.packId) &&
                                        (mapPackMgr.isBeingCreated(row.packId)
                                                || mapPackMgr.downloadingPack(row.packId)))
                                        || mapTilesDownloaded < mapTilesCount) {
                                    intent = new Intent(MapPackList.this,
                                            MapPackDownloadSummary.class);
                                } else {
                                    intent = new Intent(MapPackList.this,
                                            MapPackCompleteSummary.class);
                                }

                                intent.putExtra("extra_pack_id", row.packId);
                                intent.putExtra("extra_pack_name", row.name);
                                // Started for a result with EDIT_MAP_CACHE, which onActivityResult
                                // treats specially.
                                startActivityForResult(intent, EDIT_MAP_CACHE);
                            }
                        });
                        return itemView;
                    }
                };

            } finally {
                if (mapPackCursor != null) {
                    mapPackCursor.close();
                }
            }
        }

        return adapter;

    }

    /**
     * Display list of map cache packs
     */
    private void setupMapPacksListView(ListAdapter adapter) {
        // The first visible row is read before the adapter is replaced and restored afterwards,
        // because setting a new adapter would otherwise scroll the list back to the top.
        savedPosition = mapCacheListView.getFirstVisiblePosition();
        mapCacheListView.setAdapter(adapter);
        // Clicks are handled by each row view's own listener set in getView, so this listener does
        // nothing.
        mapCacheListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        mapCacheListView.setSelection(savedPosition);
    }


    /**
     * Display automatic cached tiles summary
     */
    private void setupAutomaticTilesView() {
        // We make the whole layout clickable (not just the image button!)
        LinearLayout autoTilesView = (LinearLayout) findViewById(R.id.automatic_tiles_layout);
        // The automatic set is not in the pack list, so this layout is its only entry point. It
        // passes automatic_cache_set_id, which is -1 when the preference is absent.
        autoTilesView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent intent = new Intent(MapPackList.this, MapPackAutomaticTilesSummary.class);
                intent.putExtra("extra_pack_id", automatic_cache_set_id);
                startActivityForResult(intent, CACHE_SUMMARY);
            }
        });
    }

    private void setupDigitalMapBundlesView() {
        // We make the whole layout clickable (not just the image button!)
        LinearLayout digitalMapBundlesLayout = (LinearLayout) findViewById(R.id.digital_bundles_layout);
        // Opens the digital map bundles screen without expecting a result.
        digitalMapBundlesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MapPackList.this, DigitalMapBundlesSummary.class);
                startActivity(intent);
            }
        });
    }


    // Listen for download progress / completion events and update the map pack lists
    private void setupBroadcastReceivers() {

        // Receive status updates related to map pack download
        if (mapPackUpdatedBCReceiver == null) {
            // The pack ID extra is read as a long and narrowed to int. A missing ID (-1) triggers
            // a full list refresh.
            mapPackUpdatedBCReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int packId = (int) intent.getExtras().getLong("extra_pack_id", -1L);
                    if (packId == -1) {
                        updateMapPackList(-1);
                    } else { // If updated pack is one of the cache packs
                        // The automatic set has no row in the list, so an update for it refreshes
                        // only the automatic size text and the memory bar.
                        if (packId == automatic_cache_set_id) {
                            updateAutoCacheView();
                        } else {
                            updateMapPackList(packId);
                        }
                    }
                }
            };
        }
        // Registered on every onStart, even when the receiver object already exists from an
        // earlier cycle, because onStop unregisters it.
        registerReceiver(mapPackUpdatedBCReceiver, new IntentFilter("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED"));


        // Receive notification that a new map pack has been added
        if (mapPackAddedBCReceiver == null) {
            mapPackAddedBCReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Additions change the row count, so a full rebuild is needed: a single-pack
                    // update never appends rows.
                    updateMapPackList(-1);
                }
            };
        }
        registerReceiver(mapPackAddedBCReceiver, new IntentFilter("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED"));

        // Receive notification that a map pack has been deleted
        if (mapPackDeletedBCReceiver == null) {
            mapPackDeletedBCReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Deletions also change row indices, so the whole list and its ID map are
                    // rebuilt.
                    updateMapPackList(-1);
                }
            };
        }
        registerReceiver(mapPackDeletedBCReceiver, new IntentFilter("com.welvavex.mobile.android.map.packs.MAPPACK_DELETED"));

    }

    /**
     * @param packIdToUpdate the pack to update in the list - if -1 then the list will be refreshed
     */
    private void updateMapPackList(final int packIdToUpdate) {
        // Runs the database work off the UI thread. The memory bar reuses the last
        // automaticTilesSize, since this path does not refresh it.
        new Thread() {
            @Override
            public void run() {
                // With a pack ID, only that pack's row is recomputed, but a fresh adapter over the
                // full list is still installed.
                final ArrayAdapter<ItemFieldCollection> adapter = getAdapter(packIdToUpdate);
                final double[] memBarInfo = getMemoryBarInfo();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (adapter != null) {
                            setupMapPacksListView(adapter);
                        }
                        updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
                    }
                });
            }
        }.start();
    }

    private void updateAutoCacheView() {
        new Thread() {
            @Override
            public void run() {
                // Computed first because it updates automaticTilesSize, which getMemoryBarInfo
                // then uses for the bar percentages.
                final String autoCacheSizeStr = getAutomaticCacheSizeStr();
                final double[] memBarInfo = getMemoryBarInfo();
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (autoCacheSizeStr != null) {
                            ((TextView) findViewById(R.id.automatic_cache_size)).setText(autoCacheSizeStr);
                        }
                        updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
                    }
                });
            }
        }.start();
    }


    private void tearDownBroadcastReceivers() {
        // Each receiver is checked for null, though they are all created together in
        // setupBroadcastReceivers.
        if (mapPackUpdatedBCReceiver != null) {
            unregisterReceiver(mapPackUpdatedBCReceiver);
        }
        if (mapPackAddedBCReceiver != null) {
            unregisterReceiver(mapPackAddedBCReceiver);
        }
        if (mapPackDeletedBCReceiver != null) {
            unregisterReceiver(mapPackDeletedBCReceiver);
        }
    }

    @Override
    protected void updateViews() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from a pack summary is consumed here. Every other result goes to the
        // superclass.
        if (requestCode != EDIT_MAP_CACHE || resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private long getTotalFreeMemory() {

        String state = android.os.Environment.getExternalStorageState();
        File path = null;
        // Free space is measured on external storage when it is mounted, otherwise on the internal
        // data directory.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
        } else {
            path = Environment.getDataDirectory();
        }

        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is taken in long because byte counts pass the int range quickly. For
        // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
        return availableBlocks * blockSize;
    }

    private void updateMemoryBar(double autoTileSize, double tileSize, double free) {
        View v1 = findViewById(R.id.multicolor_graph_color1);
        View v2 = findViewById(R.id.multicolor_graph_color2);
        View v3 = findViewById(R.id.multicolor_graph_color3);

        // The three segments are weighted by truncated percentages. Note that the first segment
        // takes the map-pack share (the second argument) and the second takes the automatic share.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.FILL_PARENT, (int) tileSize);
        v1.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.FILL_PARENT, (int) autoTileSize);
        v2.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.FILL_PARENT, (int) free);
        v3.setLayoutParams(params3);


        TextView memUsed = (TextView) findViewById(R.id.mem_used_auto_tiles);
        // The labels show the size fields in bytes, not the percentage arguments, so they reflect
        // the last size refresh.
        memUsed.setText(getString(R.string.automatic_tiles) + " "
                + Formatter.formatShortFileSize(this, automaticTilesSize));

        TextView memUsed2 = (TextView) findViewById(R.id.mem_used_map_tiles);
        memUsed2.setText(getString(R.string.map_tiles) + " "
                + Formatter.formatShortFileSize(this, manualTilesSize));


        TextView totalMem = (TextView) findViewById(R.id.mem_total);
        // Free space is read from the file system again here, so it can differ slightly from the
        // value used for the bar weights.
        totalMem.setText(getString(R.string.free_space) + " " + Formatter.formatShortFileSize(this, getTotalFreeMemory()));
    }

    /**
     * @return [0] = percentAutoTiles, [1] = percentMapPacks, [2] = percentFreespace
     */
    private double[] getMemoryBarInfo() {
        // Stays all zeros when the manager is missing, which gives every bar segment zero weight.
        double[] colorSizes = new double[3];
        if (mapPackMgr != null) {
            manualTilesSize = mapPackMgr.getUsedSpaceForOtherTileSets();
            double memoryFreeSpace = getTotalFreeMemory();
            // Shares are taken of the sum of all three amounts, so they add to 100. For example,
            // 100 MB automatic, 300 MB map packs and 600 MB free give 10, 30 and 60.
            double totalSizeOfAll = automaticTilesSize + manualTilesSize + memoryFreeSpace;

            colorSizes[0] = automaticTilesSize / totalSizeOfAll * 100.0;
            colorSizes[1] = manualTilesSize / totalSizeOfAll * 100.0;
            colorSizes[2] = memoryFreeSpace / totalSizeOfAll * 100.0;
        }
        return colorSizes;

    }

    /**
     * Also records the automatic cache size in automaticTilesSize for later bar calculations.
     * Returns null if there is no manager.
     */
    private String getAutomaticCacheSizeStr() {
        String sizeStr = null;
        if (mapPackMgr != null) {
            automaticTilesSize = mapPackMgr.getUsedSpace();
            sizeStr = Formatter.formatShortFileSize(this, automaticTilesSize);
        }
        return sizeStr;
    }

    /**
     * onClick response for help / add buttons
     */
    @Override
    public void button1Clicked(View sender) {
        // An application-supplied help intent takes priority. Otherwise the built-in help screen
        // opens with the map cache help string as toolName.
        if (getBaseApplication().getMapPackHelpIntent() == null) {
            String toolName = getString(R.string.url_map_cache);
            Intent intent = new Intent(this, HelpActivity.class);
            if (toolName != null) {
                intent.putExtra("toolName", toolName);
            }
            startActivity(intent);
        } else {
            startActivity(getBaseApplication().getMapPackHelpIntent());
        }

    }

    @Override
    public void button2Clicked(View sender) {
        // The region-selection screen comes from the application and receives the suggested name
        // for the next pack. That name is null if no full load has finished.
        Intent intent = new Intent(this, getBaseApplication().getMapPackRegionSelectClass());
        intent.putExtra("nextMapSetName", nextMapSetName);
        startActivity(intent);
    }

    /**
     * Inner use class to store all fields of list items in the memory for efficient UI update performance
     */
    private class ItemFieldCollection {
        /**
         * Holds one row's display values, computed on a worker thread so that getView needs no
         * database access.
         */
        private String name;
        /**
         * The byte size from the pack details cursor, stored as a double.
         */
        private double size;
        private String status;
        /**
         * Also drives getView's choice to show the extra summary line for packs with no tiles.
         */
        private int statusImageId;
        private int packId;
        /**
         * Set only for packs being downloaded. It is 0 otherwise and is used as the progress bar
         * weights.
         */
        private double percentageDone;
    }
}
