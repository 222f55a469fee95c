/*
 * A base activity for map pack detail screens. onCreate reads the pack id and name from the intent
 * extras, then starts a load. updateValues(boolean) runs updateTilesCount and updateValues() on a
 * worker thread, and then setupToolbarButtons and setupViews on the UI thread, with both phases
 * locked on the activity. A broadcast receiver is registered from onStart to onStop, and it
 * reloads the screen when this pack is reported as updated. onActivityResult runs the confirmed
 * purge (49), delete (50) and update (51) actions on background threads behind a progress dialog,
 * then closes the screen.
 */
package com.welvavex.mobile.android.map.packs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;

public abstract class MapPackCommon extends UtilBarMultiButtonActivity {
    /**
     * Binary units: MB_IN_BYTES is 1048576, and TEN_MB_IN_BYTES is 10485760.
     */
    protected static final long KB_IN_BYTES = 1024;
    protected static final long MB_IN_BYTES = KB_IN_BYTES * KB_IN_BYTES;
    protected static final long TEN_MB_IN_BYTES = MB_IN_BYTES * 10;

    protected MapPackManager mpManager;
    /**
     * The pack size in bytes. updateTilesCount sets it, and subclasses may overwrite it in their
     * updateValues().
     */
    protected long currentSize;

    protected int packId;
    protected String mapSetName;

    /**
     * Read from columns 0 and 1 of the pack details cursor.
     */
    protected int mapTilesDownloaded;
    protected long mapTilesCount;

    protected EditText nameTxt;

    /**
     * Each show flag and its zoom pair is set by a matching spec row in updateValues(). No code
     * shown here sets a flag back to false, so a type stays shown for the life of the activity.
     */
    protected boolean showStreets = false;
    protected int streetsZoomMin;
    protected int streetsZoomMax;

    protected boolean showAerial = false;
    protected int aerialZoomMin;
    protected int aerialZoomMax;

    protected boolean showAerialn = false;
    protected int aerialnZoomMin;
    protected int aerialnZoomMax;

    protected boolean showHybrid = false;
    protected int hybridZoomMin;
    protected int hybridZoomMax;

    protected boolean showTopo = false;
    protected int topoZoomMin;
    protected int topoZoomMax;

    protected boolean showTerrain = false;
    protected int terrainZoomMin;
    protected int terrainZoomMax;

    protected boolean showOcycle = false;
    protected int ocycleZoomMin;
    protected int ocycleZoomMax;

    protected boolean showOstreet = false;
    protected int ostreetZoomMin;
    protected int ostreetZoomMax;

    /**
     * Set by spec rows of type 'p' or 'b'. Overlays carry no zoom range.
     */
    protected boolean showPublic = false;

    protected boolean showLakeContours = false;

    /**
     * Created on the first onStart and re-registered on each later onStart.
     */
    private BroadcastReceiver mapPackUpdatedBCReceiver;

    protected ProgressDialog progressDialog;

    @Override
    protected String getViewTitle() {
        return getString(R.string.map_cache);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Stop the keyboard from displaying automatically upon entering this
        // screen
        this.getWindow().setSoftInputMode(
                LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Without extras there is no pack to show. super.onCreate is still called before finish,
        // because Android requires every Activity.onCreate to call through to super.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // Cancelling the loading dialog closes the whole screen.
            progressDialog = new ProgressDialog(this,
                    R.style.DefaultProgressDialogTheme);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    finish();
                }
            });
            progressDialog.setMessage(getString(R.string.loading));
            // Runs before super.onCreate, so packId and mapSetName are already set while the base
            // class sets up.
            getExtras(extras);
            super.onCreate(savedInstanceState);
            View jumpButton = findViewById(R.id.jump_button);
            if (jumpButton != null) {
                jumpButton.setVisibility(View.GONE);
            }
            // true shows the progress dialog and zeroes the counts before the first read.
            updateValues(true);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    protected void getExtras(Bundle extras) {
        mapSetName = extras.getString("extra_pack_name");
        packId = extras.getInt("extra_pack_id");
    }

    protected abstract void setupViews();

    @Override
    protected void onStart() {
        super.onStart();
        if (mapPackUpdatedBCReceiver == null) {
            mapPackUpdatedBCReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The id is sent as a long and narrowed to int. A missing extra defaults to
                    // -1.
                    int updatedPackId = (int) intent.getExtras().getLong(
                            "extra_pack_id", -1);
                    if (updatedPackId == packId) {
                        // false skips the progress dialog and keeps the current counts, so the
                        // screen refreshes in place.
                        updateValues(false);
                    }
                }
            };
        }
        registerReceiver(
                mapPackUpdatedBCReceiver,
                new IntentFilter(
                        "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED"));
    }

    @Override
    protected void onStop() {
        if (mapPackUpdatedBCReceiver != null) {
            // Pairs with the registration in onStart, so updates are only received while the
            // screen is started.
            unregisterReceiver(mapPackUpdatedBCReceiver);
        }
        super.onStop();
    }

    protected void updateValues(final boolean showProgressDialog) {
        // The manager is fetched again on every load. If it is null, nothing loads and no dialog
        // is shown.
        mpManager = ((OutdoorsApplication) getApplication()).getMapPackManager();
        if (mpManager != null) {
            if (showProgressDialog) {
                progressDialog.show();
            }
            new Thread() {
                @Override
                public void run() {

                    // Must run before updateValues(), because a subclass may overwrite currentSize
                    // there. One load at a time writes the fields, and the views read them whole.
                    synchronized (MapPackCommon.this) {
                        updateTilesCount(showProgressDialog);
                        updateValues();
                    }
                    // Run in UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (MapPackCommon.this) {
                                // setupViews is skipped if the manager has gone null since the
                                // load started.
                                if (mpManager != null) {
                                    setupToolbarButtons();
                                    setupViews();
                                }
                            }
                            // Dismiss progress dialog when view is
                            // populated
                            if (showProgressDialog
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    protected void setupToolbarButtons() {
        button1.setVisibility(View.VISIBLE);
        button1.setBackgroundResource(R.drawable.button_help);
    }

    /**
     * Zeroing first means an empty details cursor leaves 0 rather than the previous pack's
     * numbers. Broadcast reloads pass false, so they keep the old values if no row comes back.
     */
    protected void updateTilesCount(boolean clearCurrentValues) {
        if (clearCurrentValues) {
            mapTilesDownloaded = 0;
            mapTilesCount = 0;
            currentSize = 0;
        }

        Cursor c = mpManager.getPackDetailsCursor(packId);
        // Only the first row is read. Column 0 is the downloaded count, column 1 the total count,
        // and column 2 the size in bytes.
        if (c.moveToFirst()) {
            mapTilesDownloaded = c.getInt(0);
            mapTilesCount = c.getInt(1);
            currentSize = c.getLong(2);
        }

        c.close();
    }

    /**
     * Reads one row per map type from the specs cursor. If two rows have the same type, the later
     * one sets that type's zoom range.
     */
    protected void updateValues() {
        Cursor c = mpManager.getSpecsCursor(packId);
        int minCol = c.getColumnIndex("min_zoom");
        int maxCol = c.getColumnIndex("max_zoom");
        int typeCol = c.getColumnIndex("type");

        char t;

        while (c.moveToNext()) {
            // Only the first character of the type decides the case, and unknown letters are
            // ignored. An empty type string makes charAt(0) throw.
            t = c.getString(typeCol).charAt(0);

            switch (t) {
            case 's': // Street maps
                showStreets = true;
                streetsZoomMin = c.getInt(minCol);
                streetsZoomMax = c.getInt(maxCol);
                break;
            case 'a': // Aerial tiles
                showAerial = true;
                aerialZoomMin = c.getInt(minCol);
                aerialZoomMax = c.getInt(maxCol);
                break;
            case 'i': // Aerial-N tiles
                showAerialn = true;
                aerialnZoomMin = c.getInt(minCol);
                aerialnZoomMax = c.getInt(maxCol);
                break;
            case 'h': // Hybrid tiles
                showHybrid = true;
                hybridZoomMin = c.getInt(minCol);
                hybridZoomMax = c.getInt(maxCol);
                break;
            case 't': // Topo maps
                showTopo = true;
                topoZoomMin = c.getInt(minCol);
                topoZoomMax = c.getInt(maxCol);
                break;
            case 'r': // Terrain maps
                showTerrain = true;
                terrainZoomMin = c.getInt(minCol);
                terrainZoomMax = c.getInt(maxCol);
                break;
            case 'c': // Open Cycle Map
                showOcycle = true;
                ocycleZoomMin = c.getInt(minCol);
                ocycleZoomMax = c.getInt(maxCol);
                break;
            case 'o': // Open Street map
                showOstreet = true;
                ostreetZoomMin = c.getInt(minCol);
                ostreetZoomMax = c.getInt(maxCol);
                break;
            case 'p': // Public overlay
            case 'b':
                showPublic = true;
                break;
            case 'l': // Lake Contours overlay
                showLakeContours = true;
                break;
            }
        }
        c.close();
    }

    /**
     * Always returns true. It acts only when the new name is non-null and differs from the current
     * one, and it persists the name only when a manager is present.
     */
    protected boolean updateName(String newMapSetName) {
        if (newMapSetName != null && !newMapSetName.equals(mapSetName)) {
            mapSetName = newMapSetName;
            nameTxt.setText(mapSetName);
            updateViews();
            if (mpManager != null) {
                mpManager.updateMapPack(packId, mapSetName);
            }
        }
        return true;
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        customUpdateView();
    }

    protected void customUpdateView() {
        // do nothing in common general implementation
    };

    /**
     * The size is truncated to a long before formatting, so fractional bytes are dropped.
     */
    protected String getDisplaySizeForBytes(double byteSize) {
        return Formatter.formatShortFileSize(this, (long) byteSize);
    }

    /**
     * Builds a "name" line and a zoom heading, then one tab-indented "label: min - max" line per
     * shown type, then the overlay names. For example, topo with zooms 10 and 15 adds "\t<topo
     * label>: 10 - 15\n". The lake overlay line has no trailing newline.
     */
    protected String getCommonSummaryText() {
        return getString(R.string.name)

        + ": "
                + mapSetName
                + "\n"
                + getString(R.string.min_max_zoom)
                + ":\n"
                + (showStreets ? "\t" + getString(R.string.map_type_street)
                        + ": " + streetsZoomMin + " - " + streetsZoomMax + "\n"
                        : "")
                + (showAerial ? "\t" + getString(R.string.map_type_aerial)
                        + ": " + aerialZoomMin + " - " + aerialZoomMax + "\n"
                        : "")
                + (showAerialn ? "\t" + getString(R.string.map_type_aerialn)
                        + ": " + aerialnZoomMin + " - " + aerialnZoomMax + "\n"
                        : "")
                + (showHybrid ? "\t" + getString(R.string.map_type_hybrid)
                        + ": " + hybridZoomMin + " - " + hybridZoomMax + "\n"
                        : "")
                + (showTopo ? "\t" + getString(R.string.map_type_topo) + ": "
                        + topoZoomMin + " - " + topoZoomMax + "\n" : "")
                + (showTerrain ? "\t" + getString(R.string.map_type_terrain)
                        + ": " + terrainZoomMin + " - " + terrainZoomMax + "\n"
                        : "")
                + (showOcycle ? "\t" + getString(R.string.map_type_ocycle)
                        + ": " + ocycleZoomMin + " - " + ocycleZoomMax + "\n"
                        : "")
                + (showOstreet ? "\t" + getString(R.string.map_type_ostreet)
                        + ": " + ostreetZoomMin + " - " + ostreetZoomMax + "\n"
                        : "") + (showPublic ? getString(R.string.public_land_overlay)
                        + "\n"
                        : "") + (showLakeContours ? getString(R.string.lake_contours_overlay) : "");
    }

    @Override
    public void button1Clicked(View v) {
        // An intent supplied by the application takes precedence over the built-in help page.
        if (getBaseApplication().getMapPackHelpIntent() == null) {
            // Spaces are removed from the tool name, so "Map Cache" would become "MapCache".
            String tempToolName = getString(R.string.tool_map_cache).replace(
                    " ", "");
            Intent showHelpPage = new Intent(this, HelpActivity.class);
            if (null != tempToolName) {
                showHelpPage.putExtra("toolName", tempToolName);
            }
            startActivity(showHelpPage);
        } else {
            startActivity(getBaseApplication().getMapPackHelpIntent());

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For each confirmation code, result code 2 means "yes". The finally blocks dismiss the
        // dialog and close the screen even if the action throws.
        switch (requestCode) {
        case 49:
            if (resultCode == 2) {
                showProgressDialog(R.string.progress_purge,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface paramDialogInterface) {
                                finish();
                            }
                        });
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            purgeAction();
                        } finally {
                            dismissProgressDialog();
                            finish();
                        }
                    }
                }.start();
            }
            break;
        case 50:
            if (resultCode == 2) {
                showProgressDialog(R.string.progress_delete,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface paramDialogInterface) {
                                finish();
                            }
                        });
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            mpManager.deleteMapPack(packId);
                        } finally {
                            dismissProgressDialog();
                            finish();
                        }
                    }
                }.start();
            }
            break;
        case 51:
            if (resultCode == 2) {
                showProgressDialog(R.string.progress_purge_old,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface paramDialogInterface) {
                                finish();
                            }
                        });
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The second argument is passed as true. When this call throws, the
                            // getMapPack request below is skipped.
                            mpManager.deleteTileFilesFromPack(packId, true);
                        } finally {
                            dismissProgressDialog();
                            finish();
                        }

                        // If no subclass set nameTxt, the edited text stays empty. The
                        // name-changed flag is then true whenever mapSetName is non-empty.
                        String editedText = "";
                        if (nameTxt != null) {
                            editedText = nameTxt.getText().toString().trim();
                        }

                        // Runs after finish() has been requested, on this same worker thread. The
                        // third argument is true when the trimmed field differs from the stored
                        // name. For example, "Trail " against "Trail" gives false.
                        mpManager
                                .getMapPack(
                                        packId,
                                        editedText,
                                        mapSetName == null
                                                || !mapSetName
                                                        .equals(editedText),
                                        true);
                    }
                }.start();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Called on a worker thread after the user confirms code 49, followed by closing the screen.
     */
    protected abstract void purgeAction();
}
