/*
 * Models a point of interest: a geodetic position with name, description, category, optional media
 * and precision location, kept in step with both local storage and a server. Two flag sets drive
 * persistence: save dirty flags record fields changed since the last local save, and sync dirty
 * flags record fields still to be uploaded. Plain setters mark only the save flag and only on a
 * real change; the overloads with a setDirtyFlag argument also set or clear the matching sync
 * flag. serialize writes a fixed field sequence followed by optional media and precision location
 * objects, deserialize reads that same sequence back, and merge folds a server copy into the local
 * one field by field. Callers pair readLock with readUnlock, and writeLock with writeUnlock,
 * around access.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Every setter that can mark a field dirty compares the new value with the old one first, so
 * writing the same value twice leaves the save flags as they were.
 */
public class PointOfInterest extends GeodeticCoordinate implements Serializable{
	public static final int SUBTYPE_UNKNOWN = 0;

	public static final int UNINITIALIZED = -1;

	public static final int SUBTYPE_BLOODTRAIL_SHOT = 1;
	public static final int SUBTYPE_BLOODTRAIL_HIT = 2;
	public static final int SUBTYPE_BLOODTRAIL_KILL = 3;
	public static final int SUBTYPE_BLOODTRAIL_TRACE = 4;
	public static final int SUBTYPE_BLOODTRAIL_MOD = 5;
	public static final int SUBTYPE_BLOODTRAIL_HEAVY = 6;
	public static final int SUBTYPE_TRAIL_HEAD = 7;
	public static final int SUBTYPE_TROPHY_PHOTO = 8;
	public static final int SUBTYPE_RAMP= 9;
	public static final int SUBTYPE_DOCK= 10;
	public static final int SUBTYPE_BUOY= 11;
	public static final int SUBTYPE_OBSTACLE_OR_REEF= 12;
	public static final int SUBTYPE_HOTSPOT= 13;
	public static final int SUBTYPE_CHANNEL= 14;
	public static final int SUBTYPE_BLIND= 15;
	public static final int SUBTYPE_CAMP= 16;
	public static final int SUBTYPE_FOODPLOT= 17;
	public static final int SUBTYPE_WATER_HOLE= 18;
	public static final int SUBTYPE_TREESTAND= 19;
	public static final int SUBTYPE_VEHICLE= 20;
	public static final int SUBTYPE_TRAIL_CAMERA= 21;
	public static final int SUBTYPE_TRAP= 22;

	/**
	 * Indexed by the SUBTYPE_* values, so this order must match the constants:
	 * poiTypes[SUBTYPE_DOCK] is "Dock". These strings are the category values written by serialize
	 * and matched by setSubTypeEnum.
	 */
	public static final String[] poiTypes = new String[] { "Unknown", "BloodTrailShot", "BloodTrailHit", "BloodTrailKill",
		"BloodTrailTrace", "BloodTrailModerate",
		"BloodTrailHeavy", "TrailHead", "TrophyPhoto", "BoatRamp","Dock","Buoy", "Obstacle", "FishingHotspot", "Channel", 
		"Blind", "Camp", "FoodPlot", "WateringHole", "Stand", "Vehicle", "TrailCamera", "Trap"};

	/**
	 * @deprecated Use the SUBTYPE_* constants instead
	 */
	@Deprecated 
	public static final int TYPE_WAYPOINT = 1;
	/**
	 * @deprecated Use the SUBTYPE_BLOODTRAIL_* constants instead
	 */
	@Deprecated
	public static final int TYPE_BLOODTRAIL = 2;

	/**
	 * Bit indices shared by the save and sync flag sets. Indices 0 to 8 also set the order in
	 * which serialize steps through the sync flags, so renumbering them shifts the field each flag
	 * controls.
	 */
	public static final int FLAG_DIRTY_TIMESTAMP = 0;
	public static final int FLAG_DIRTY_LAT = 1;
	public static final int FLAG_DIRTY_LONG = 2;
	public static final int FLAG_DIRTY_ALT = 3;

	public static final int FLAG_DIRTY_ORDER = 4;
	public static final int FLAG_DIRTY_NAME = 5;
	public static final int FLAG_DIRTY_DESCRIPTION = 6;
	public static final int FLAG_DIRTY_MEDIA = 7;
	public static final int FLAG_DIRTY_SUBTYPE = 8;
	public static final int FLAG_DIRTY_SERVER_ID = 9;
	public static final int FLAG_DIRTY_TYPE = 10;
	public static final int FLAG_DIRTY_TO_DELETE = 11;
	public static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 12;
	public static final int FLAG_DIRTY_FLAGS = 13;
	public static final int FLAG_DIRTY_PREC_LOC = 14;
	public static final int FLAG_DIRTY_GUID_STRING = 15;

	public static final int FLAG_PHOTO_SHARE  	= 1;
	public static final int FLAG_PHOTO_SHARED 	= 2;  
	
	/**
	 * Local identifier; -1 means not assigned. serialize sends it to the server only on an upload
	 * that has pending sync flags.
	 */
	private int id = -1;	// Do not confuse with serverId
	/**
	 * Server identifier; a value of -1 or less means the server does not know this point yet.
	 * serialize then omits it and sends the GUID instead.
	 */
	private int serverId = -1;
	private String GUIDString;

	private int orderInTrip = -1;

	private String name;
	private String description;

	private Media media;

	private long timestamp;

	/**
	 * Kept next to subType; getPointOfInterestType looks at it only for subtypes outside 9 to 22.
	 */
	private int type = TYPE_WAYPOINT;
	private int subType = UNINITIALIZED;

	/**
	 * toDelete marks a pending deletion. deletedOnWeb records that the server copy is gone, or
	 * that no server copy ever existed.
	 */
	private boolean toDelete = false;
	private boolean deletedOnWeb = false;
	
	private boolean isGuidedTripPOI = false;
	
	private boolean isMarkerMovePOI = false;

	private boolean valid = true;

	// Synchronization dirty flags, see FLAG_...
	private Flags syncDirtyFlags;
	/**
	 * Starts from Integer.MAX_VALUE in both constructors, so a newly built point reports
	 * needsSavingToLocalStorage until onSavedToLocalStorage or onInflatedFromLocalStorage resets
	 * it to 0.
	 */
	private Flags saveDirtyFlags;
	private Flags flags;

	private PrecisionLocation precLoc;

	/**
	 * Fair mode hands the lock to waiting threads in arrival order, so a stream of readers cannot
	 * starve a writer.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

	/**
	 * deserialize uses this constructor and then fills every field through the setters.
	 */
	public PointOfInterest() {
		super();

		syncDirtyFlags = new Flags();
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		flags = new Flags();
	}

	/**
	 * Both flag sets start from Integer.MAX_VALUE, so a point built from a position is treated as
	 * unsaved and not yet uploaded.
	 */
	public PointOfInterest(double lat, double lon, int alt) {
		super(lat, lon, alt);

		syncDirtyFlags = new Flags(Integer.MAX_VALUE);
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		flags = new Flags(0);
	}
	
	public boolean needsSavingGUIDString() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_GUID_STRING);
	}
	
	/**
	 * A different, non-null GUID replacing an existing one is reported but still applied. Setting
	 * the first GUID, which serialize does on its own, is silent.
	 */
	public void setGUIDString(String GUIDString) {
		
		if(this.GUIDString != null && !(this.GUIDString.equals(GUIDString))) {
			//This should never happen!
			Log.e("POI", "WARNING!!!!! GUID got changed in poi " + this.name);
	        Log.e("POI", "Old GUID: " + this.GUIDString);
	        Log.e("POI", "New GUID: " + GUIDString);
	        new Exception().printStackTrace(); 
			Debug.notifyDeveloperIssue("POI", "WARNING!!!!! GUID got changed in poi " + this.name, true);
		}
		// Compares references first, then uses equals. null to "a", "a" to "b" and "a" to null all
		// count as changes; null to null and "a" to an equal "a" do not.
		if((this.GUIDString != GUIDString) && ((this.GUIDString == null) || !(this.GUIDString.equals(GUIDString)))) {
			this.GUIDString = GUIDString;
			saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);
		}
	}
	
	public String getGUIDString() {
		return GUIDString;
	}
	/**
	 * Call this function on a PoI that needs to be saved as a new PoI
	 */
	public void makeThisNewPoi(){
		// Fresh full flag sets together with cleared ids make the next save and upload treat this
		// point as a new record.
		syncDirtyFlags =  new Flags(Integer.MAX_VALUE);
		saveDirtyFlags =  new Flags(Integer.MAX_VALUE);

		id = -1;
		serverId = -1;

		// A point that was pending deletion is now marked as already gone on the server, and its
		// delete request is dropped.
		deletedOnWeb = toDelete;
		if(toDelete)
			toDelete = false;
		
		valid = true;

		if(media!=null) {
			media.makeThisNewMedia();
		}
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean validPOI) {
		valid = validPOI;
	}
	/**
	 * Get a write lock on this point of interest.
	 * Any read holds of the current thread are released first, so that
	 * waiting for the write lock cannot deadlock on our own read lock.
	 */
	public void writeLock(){
		if(lock == null){
			Log.d("PointOfInterest", "writeLock: lock is null!");
			return;
		}
		// ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so every read hold of
		// this thread is released first. Callers' readUnlock tokens then find a count of 0 and
		// only log.
		while(lock.getReadHoldCount() > 0){
			lock.readLock().unlock();
		}
		lock.writeLock().lock();
	}
	/**
	 * Unlocks a write lock.
	 */
	public void writeUnlock(){
		if(lock == null){
			Log.d("PointOfInterest", "writeUnlock: lock is null!");
			return;
		}
		lock.writeLock().unlock();
	}
	/**
	 * Acquires a read lock, may be performed multiple times back to back.
	 */
	public int readLock(){
		if(lock == null){
			Log.d("PointOfInterest", "readLock: lock is null!");
			return -1;
		} 
		// A thread that holds the write lock takes no read hold and gets -1, which readUnlock
		// treats as nothing to release.
		if(lock.getWriteHoldCount() == 0 ){
			//If we have a write lock, no need for a read lock
			lock.readLock().lock();
			return lock.getReadHoldCount();
		}else{
			return -1;
		}
	}
	/**
	 * Call this to release *one* pairing readLock()
	 * @param pairingReadHoldCount the int returned by readLock()
	 */
	public void readUnlock(int pairingReadHoldCount) {
		if(lock == null){
			Log.d("PointOfInterest", "readUnlock: lock is null!");
			return;
		}
		if(pairingReadHoldCount != -1){
			//We have acquired a read lock, and had no write lock
			int currentReadHoldCount = lock.getReadHoldCount();
			if(currentReadHoldCount > 0){
				// Only the innermost hold may be released. If readLock returned 1 and then 2, the
				// calls must be readUnlock(2) and then readUnlock(1). Calling readUnlock(1) while
				// the count is 2 unlocks nothing and reports the issue.
				if( pairingReadHoldCount == currentReadHoldCount ){
					lock.readLock().unlock();
				}else if( pairingReadHoldCount < currentReadHoldCount ){
					Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
				}else{
					Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
				}
			}else{
				// The count is 0 when writeLock has already dropped this thread's read holds
				// between the pairing calls.
				Log.i("PointOfInterest", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
			}
		}
	}

	/**
	 * The save flag changes only when the value changes, but the deletedOnWeb rule and the media
	 * update below run on every call.
	 */
	public void setToDelete(boolean toDelete) {
		if (this.toDelete != toDelete) {
			this.toDelete = toDelete;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}

		//If deleted flag set and POI is not yet in backend, requesting deletion should automatically set deletedOnWeb
		if( toDelete == true && serverId == -1)
			deletedOnWeb = true;
		
		// Media shares the deletion state of its point.
		if(media != null){
			media.setToDelete(toDelete);
		}
	}

	public boolean needsSavingToDeleteFlag() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
	}


	public boolean isToDelete() {
		return toDelete;
	}

	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}

	public void setDeletedOnWeb(boolean deletedOnWebServer) {
		deletedOnWeb = deletedOnWebServer;
	}
	
	@Deprecated
	public boolean needsSavingType(){
		return saveDirtyFlags.getFlag(FLAG_DIRTY_TYPE);
	}

	/**
	 * @deprecated Actually redundant for our purposes
	 */
	@Deprecated
	public int getType() {
		return type;
	}
	
	/**
	 * @deprecated Actually redundant for our purposes
	 */
	@Deprecated
	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TYPE, true);
		}
	}

	public boolean needsSavingSubtype() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE);
	}

	public int getSubType() {
		return subType;
	}

	/**
	 * SUBTYPE_* values are stored as given, with no range check. Out-of-range values map to
	 * "Unknown" in getPointOfInterestType.
	 */
	public void setSubType(int subType) {
		if (this.subType != subType) {
			this.subType = subType;
			saveDirtyFlags.setFlag(FLAG_DIRTY_SUBTYPE, true);
		}
	}

	/**
	 * @see #setSubType(int)
	 */
	public void setSubType(int subType, boolean setDirtyFlag) {
		// The sync flag is set or cleared as asked, even when the subtype itself did not change.
		this.setSubType(subType);
		this.setSyncDirtyFlag(FLAG_DIRTY_SUBTYPE, setDirtyFlag);
	}

	public boolean needsSavingName() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);	
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Uses the same reference-then-equals test as setGUIDString, so switching between null and
		// a value counts as a change.
		if ((this.name != name) && ((this.name == null) || !(this.name.equals(name)))) {
			this.name = name;
			saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
		}
	}

	/**
	 * @see #setName(String)
	 */
	public void setName(String name, boolean setDirtyFlag) {
		this.setName(name);
		this.setSyncDirtyFlag(FLAG_DIRTY_NAME, setDirtyFlag);
	}

	public boolean needsSavingDescription(){
		return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// A literal "null" text is treated as no description
		if((description != null) && description.trim().equals("null")){
			// The save flag is set here even when the description was already null, so a "null"
			// text always marks a change. For example, " null " gives null.
			this.description = null;
			saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
		} else if ((this.description != description) && ((this.description == null) || !(this.description.equals(description)))) {

			this.description = description;
			saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
		}

	}

	/**
	 * @see #setDescription(String)
	 */
	public void setDescription(String description, boolean setDirtyFlag) {
		this.setDescription(description);
		this.setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, setDirtyFlag);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @see #setTimestamp(long)
	 */
	public void setTimestamp(long timestamp, boolean setDirtyFlag) {
		this.setTimestamp(timestamp);
		this.setSyncDirtyFlag(FLAG_DIRTY_TIMESTAMP, setDirtyFlag);
	}

	public boolean needsSavingLatitude(){
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LAT);
	}

	@Override
	public void setLatitude(double latitude) {
		// The fields inherited from GeodeticCoordinate are written directly, with an exact double
		// comparison, so only a bit-for-bit equal value is skipped.
		if (this.latitude != latitude) {
			this.latitude = latitude;
			saveDirtyFlags.setFlag(FLAG_DIRTY_LAT, true);
		}
	}

	/**
	 * @see #setLatitude(double)
	 */
	public void setLatitude(double latitude, boolean setDirtyFlag) {
		this.setLatitude(latitude);
		this.setSyncDirtyFlag(FLAG_DIRTY_LAT, setDirtyFlag);
	}

	public boolean needsSavingLongitude() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LONG);
	}

	@Override
	public void setLongitude(double longitude) {
		if (this.longitude != longitude) {
			this.longitude = longitude;
			saveDirtyFlags.setFlag(FLAG_DIRTY_LONG, true);
		}
	}

	/**
	 * @see #setLongitude(double)
	 */
	public void setLongitude(double longitude, boolean setDirtyFlag) {
		this.setLongitude(longitude);
		this.setSyncDirtyFlag(FLAG_DIRTY_LONG, setDirtyFlag);
	}

	public boolean needsSavingAltitude(){
		return saveDirtyFlags.getFlag(FLAG_DIRTY_ALT);
	}

	@Override
	public void setAltitude(int altitude) {
		if (this.altitude != altitude) {
			this.altitude = altitude;
			saveDirtyFlags.setFlag(FLAG_DIRTY_ALT, true);
		}
	}

	/**
	 * @see #setAltitude(int)
	 */
	public void setAltitude(int altitude, boolean setDirtyFlag) {
		this.setAltitude(altitude);
		this.setSyncDirtyFlag(FLAG_DIRTY_ALT, setDirtyFlag);
	}

	public final int getId() {
		return this.id;
	}

	public final void setId(int pid) {
		this.id = pid;
	}

	public int getServerId() {
		return serverId;
	}

	public boolean needsSavingServerId() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
	}

	public void setServerId(int serverId) {
		
		if (this.serverId != serverId) {
			this.serverId = serverId;
			saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
		}
	}

	/**
	 * True when any field has changed since the last local save, including a change to the sync
	 * flags.
	 */
	public boolean needsSavingToLocalStorage() {
		return (saveDirtyFlags.getIntegerValue() != 0);
	}

	/**
	 * DO NOT USE UNLESS YOU KNOW WHAT YOU ARE DOING!
	 * Replaces the local save dirty flags with the given value.
	 */
	public void setSaveDirtyFlags(int newFlags){
		saveDirtyFlags = new Flags(newFlags);
	}
	
	/**
	 * Clears only this point's save flags and those of its precision location. needsSavingMedia
	 * still reports pending media changes on its own.
	 */
	public void onSavedToLocalStorage() {
		saveDirtyFlags = new Flags(0);
		if(precLoc!=null){
			precLoc.onSavedToLocalStorage();
		}
	}
	
	public void onInflatedFromLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}

	public boolean needsSavingSyncDirtyFlags() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
	}

	public int getSaveDirtyFlags() {
		return saveDirtyFlags.getIntegerValue();
	}

	public boolean getSyncDirtyFlag(int index){
		return syncDirtyFlags.getFlag(index);
	}

	/**
	 * Persisting the sync flags is itself a change, so FLAG_DIRTY_SYNC_DIRTY_FLAGS is marked, but
	 * only when the combined value actually changed.
	 */
	public void setSyncDirtyFlag(int index, boolean enabled){
		int oldVal = syncDirtyFlags.getIntegerValue();
		syncDirtyFlags.setFlag(index, enabled);
		if (oldVal != syncDirtyFlags.getIntegerValue()) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}
	
	/**
	 * Replaces the whole set; the save flag is marked when the old set is absent or its value
	 * differs.
	 */
	public void setSyncDirtyFlags(int flags){
		Flags oldSyncDirtyFlags = syncDirtyFlags;
		syncDirtyFlags = new Flags(flags);
		if (oldSyncDirtyFlags == null || (oldSyncDirtyFlags.getIntegerValue() != flags)) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}
	
	public int getSyncDirtyFlags(){
		return syncDirtyFlags.getIntegerValue();
	}
	
	public boolean needsSavingFlags() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
	}
	
	public boolean getFlag(int flag){
		return flags.getFlag(flag);
	}
	
	/**
	 * Works like setSyncDirtyFlag on the general flags, marking FLAG_DIRTY_FLAGS only when the
	 * value changed.
	 */
	public void setFlag(int flag, boolean enabled){
		int oldVal = flags.getIntegerValue();
		flags.setFlag(flag, enabled);
		if (oldVal != flags.getIntegerValue()) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
		}
	}
	
	public void setFlags(int newFlags){
		Flags oldFlags = flags;
		flags = new Flags(newFlags);
		if (oldFlags == null || (oldFlags.getIntegerValue() != newFlags)) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
		}
	}
	
	public int getFlags(){
		return flags.getIntegerValue();
	}
	
	public void setOrderInTrip(int poiOrderInTrip) {
		if (orderInTrip != poiOrderInTrip) {
			orderInTrip = poiOrderInTrip;
			saveDirtyFlags.setFlag(FLAG_DIRTY_ORDER, true);
		}
	}

	/**
	 * @see #setOrderInTrip(int)
	 */
	public void setOrderInTrip(int poiOrderInTrip, boolean setDirtyFlag) {
		this.setOrderInTrip(poiOrderInTrip);
		this.setSyncDirtyFlag(FLAG_DIRTY_ORDER, setDirtyFlag);
	}

	public boolean needsSavingOrderInTrip() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_ORDER);
	}

	public int getOrderInTrip() {
		return orderInTrip;
	}

	/**
	 * Set specific prec loc object for this POI.
	 * @param precLoc
	 */
	public void setPrecisionLocation(PrecisionLocation precLoc) {
		// Compares references only; an equal but separate PrecisionLocation still counts as a
		// change.
		if(this.precLoc != precLoc){
			this.precLoc = precLoc;
			saveDirtyFlags.setFlag(FLAG_DIRTY_PREC_LOC, true);
			// Removing the precision location must be uploaded, so null sets the flag. Otherwise
			// the flag follows whether the new location has pending sync flags of its own: 0
			// clears it, and anything else sets it.
			setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC,  precLoc == null ? true : (precLoc.getSyncDirtyFlags() == 0 ? false : true));
		}
	}
	
	/**
	 * Call this after changing the attached location's own sync flags so this point's
	 * FLAG_DIRTY_PREC_LOC keeps up with them.
	 */
	public void updatePrecisionLocationSyncFlag(){
		if(precLoc!=null){
			setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, (precLoc.getSyncDirtyFlags() == 0) ? false : true);
		}
	}

	/**
	 * Get specific prec loc object for this POI.
	 * This may return null!!!
	 * @return a specific PrecisionLocation object
	 */
	public PrecisionLocation getPrecisionLocation(){
		return precLoc;
	}

	/**
	 * Nothing is pending upload afterwards. A point sent as a deletion becomes deletedOnWeb with
	 * toDelete cleared, and that change is flagged for the next local save.
	 */
	public void onUploadComplete() {
		setSyncDirtyFlags(0);
		deletedOnWeb = toDelete;
		if(toDelete)
		{
			toDelete = false;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}

		if (media != null) {
			media.onUploadComplete();
		}
	}

	/**
	 * Unlike onUploadComplete, this leaves the deletion state as it is.
	 */
	public void onDownloadComplete() {
		setSyncDirtyFlags(0);
		
		if (media != null) {
			media.onDownloadComplete();
		}
	}

	/**
	 * The server copy wins for each field whose local sync flag is clear. A set flag means an edit
	 * that is not yet uploaded, so the local value is kept. These setters mark only save flags and
	 * leave sync flags untouched.
	 */
	public void merge(PointOfInterest fromServer) {
		Debug.debugWrite("POI:: merging local version with server version sid " + serverId);
		
		// Always accept the new server ID.
		setServerId(fromServer.getServerId());
		// Always pick the GUID sent from the server. This one should match if they are the same POI.
		if(fromServer.getGUIDString() != null) {
			setGUIDString(fromServer.getGUIDString());
		}
		
		// Example: a renamed point with FLAG_DIRTY_NAME set keeps its local name, while a server
		// change to its latitude, with FLAG_DIRTY_LAT clear, replaces the local latitude.
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP))
			setTimestamp(fromServer.getTimestamp());

		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_LAT))
			setLatitude(fromServer.getLatitude());

		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_LONG))
			setLongitude(fromServer.getLongitude());

		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_ALT))
			setAltitude(fromServer.getAltitude());

		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME))
			setName(fromServer.getName());

		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION))
			setDescription(fromServer.getDescription());
		
		// Media is merged only when both sides have one; a missing media object on either side
		// leaves the local field as it is.
		if (media != null && fromServer.media!=null)
			media.merge(fromServer.media);
		
		// Type and subtype are taken together under the single subtype flag.
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE))
		{
			setSubType(fromServer.getSubType());
			setType(fromServer.getType());
		}
		
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC))
		{
			// With both locations present, the local one merges in place. Otherwise the server's
			// location, possibly null, replaces the local one through setPrecisionLocation, which
			// also updates the sync flag.
			if(fromServer.precLoc != null && precLoc != null){
				precLoc.merge(fromServer.precLoc);
			}else{
				setPrecisionLocation(fromServer.precLoc);
			}
		}
	}

	/**
	 * Writes one point object whose fields come in a fixed order, each announced present or absent
	 * with addField. Media and precision location objects follow the point object when they apply.
	 * For the server, each field from timestamp to subtype goes out only when its sync flag is set
	 * and the point is not being deleted; for local storage, every field goes out.
	 */
	@Override
	public byte[] serialize(boolean isLocalStorage) throws IOException {
		Debug.debugWrite("POI" + this.id + "-" + this.serverId + ".serialize > syncflags = " + getSyncDirtyFlags());
		Debug.debugWrite("POI" + this.id + "-" + this.serverId + ".serialize > toDelete = " + toDelete);
		byte[] bytes;
		boolean serializeItem = true;
		// With no pending sync flags, no local-storage target and no deletion, the result is an
		// empty array.
		if ((getSyncDirtyFlags() != 0 || isLocalStorage || toDelete)) {
			ObjectOutputStream oos = new ObjectOutputStream();
			DataOutputStream dos = new DataOutputStream(oos);

			try {
				// POI object
				oos.startObject((byte) Serialization.TYPE_POINT_OF_INTEREST);
				
				// A point known to the server sends its id, negated for a delete request that is
				// not going to local storage. For example, serverId 42 with toDelete becomes -42.
				// Otherwise the field is absent.
				if (serverId > 0)
				{
					// A negative server id requests deletion on the server
					if((toDelete && !isLocalStorage)){
						Debug.debugWrite("Poi.serialize > serverId=" + (-serverId));
						oos.addField();
						dos.writeInt(-serverId);
					} else {
						Debug.debugWrite("Poi.serialize > serverId=" + (serverId));
						oos.addField();
						dos.writeInt(serverId);
					}
				}
				else
				{
					oos.addField(false);
				}

				// Each getNextFlag call reads the next sync flag in turn, so the nine calls follow
				// FLAG_DIRTY_TIMESTAMP (0) through FLAG_DIRTY_SUBTYPE (8). For local storage,
				// short-circuiting skips the calls entirely.
				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem){
					Debug.debugWrite("Poi.serialize > timestamp=" + timestamp);
					oos.addField();
					dos.writeInt(Serialization.serializeTime(timestamp));
				} else {
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > latitude=" + latitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(latitude));
				} else {
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > longitude=" + longitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(longitude));
				} else {
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > altitude=" + altitude);
					oos.addField();
					dos.writeInt(Serialization.serializeDistance(altitude));
				} else {
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > orderInTrip=" + orderInTrip);
					oos.addField();
					dos.writeInt(orderInTrip);
				} else {
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				// A null name or description is written as absent even when its flag is set.
				if((serializeItem) && name != null) 
				{
					Debug.debugWrite("Poi.serialize > name=" + name);
					oos.addField();
					dos.writeUTF(name);
				} 
				else
				{
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if((serializeItem) && description != null) {
					Debug.debugWrite("Poi.serialize > description=" + description);
					oos.addField();
					dos.writeUTF(description);
				} 
				else
				{
					oos.addField(false);
				}	

				serializeItem = ( (isLocalStorage) || (syncDirtyFlags.getNextFlag() && !toDelete) );

				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > hasmedia=" + (media != null) );
					oos.addField();
					dos.writeBoolean(media != null);
				} else {
					oos.addField(false);
				}


				// The local id goes only into server uploads with pending changes, never into
				// local storage and never into deletions.
				if (( id != -1 && !toDelete && !isLocalStorage && (getSyncDirtyFlags() != 0) )) {
					Debug.debugWrite("Poi.serialize > id=" + id );

					oos.addField();
					dos.writeInt(id);
				}
				else
				{
					oos.addField(false);
				}

				serializeItem = (isLocalStorage || (syncDirtyFlags.getNextFlag() && !toDelete));
				if(serializeItem) {
					Debug.debugWrite("Poi.serialize > pointOfInterestType=" + getPointOfInterestType());
					oos.addField();
					dos.writeUTF(getPointOfInterestType());
				} else {
					oos.addField(false);
				}
				
				// The GUID identifies points the server has not assigned an id to yet. Local
				// storage always keeps it, and when none exists a random one is created, which
				// marks the GUID save flag.
				if((isLocalStorage) || (!toDelete && getSyncDirtyFlags() != 0 && serverId <= 0) )
				{
					oos.addField();
					if(GUIDString == null) {
						// Assign a GUID if none was set yet
						UUID u = UUID.randomUUID();
						setGUIDString(u.toString());
					}
					dos.writeUTF(GUIDString);
				}
				else {
					oos.addField(false);
				}

				oos.endObject();

				// Trailing objects are written after endObject so that deserialize can read them
				// in its peek loop.
				if (media != null && !toDelete ) {
					dos.write(media.serialize(isLocalStorage));
				}

				// The precision location is written only if its mode is known, and for the server
				// only if its sync flag is set; local storage always keeps it.
				if( !toDelete && precLoc != null && precLoc.getMode()!=PrecisionLocation.Mode.UNKNOWN.getIntValue() && (isLocalStorage || getSyncDirtyFlag(PointOfInterest.FLAG_DIRTY_PREC_LOC))){
					dos.write(precLoc.serialize(isLocalStorage));
				}
			}
			finally {
				// Resets the getNextFlag position even on failure, so the next serialize starts
				// again at flag 0.
				syncDirtyFlags.resetFlagIndex();
				dos.close();
				oos.close();
			}

			bytes = oos.toByteArray();
		}
		else {
			bytes = new byte[0];
		}

		return bytes;
	}

	/**
	 * Reads fields in the exact order serialize writes them; adding or moving a field needs the
	 * same change in both places. The setters used here mark save dirty flags, and
	 * onInflatedFromLocalStorage resets them to 0.
	 */
	public static PointOfInterest deserialize(ObjectInputStream ois, boolean isLocalStorage) throws IOException {
		PointOfInterest poi = new PointOfInterest();

		ois.startReadingObject();

		if (ois.nextFieldPresent())
			poi.setServerId(ois.readInt());

		if (ois.nextFieldPresent())
			poi.setTimestamp(Serialization.deserializeTime(ois
					.readInt()));

		if (ois.nextFieldPresent())
			poi.setLatitude(Serialization.deserializeCoordinate(ois.readInt()));

		if (ois.nextFieldPresent())
			poi.setLongitude(Serialization.deserializeCoordinate(ois.readInt()));

		if (ois.nextFieldPresent())
			poi.setAltitude((int) Serialization.deserializeDistance(ois
					.readInt()));

		if (ois.nextFieldPresent())
			poi.setOrderInTrip(ois.readInt());

		if (ois.nextFieldPresent())
			poi.setName(ois.readUTF());

		if (ois.nextFieldPresent())
			poi.setDescription(ois.readUTF());

		// The has-media value is read only to move past it; media is attached from the trailing
		// objects instead.
		if (ois.nextFieldPresent())
			ois.readBoolean();

		// Only the fields present in the stream are set; the others keep their constructor
		// defaults, such as id -1.
		if (ois.nextFieldPresent())
			poi.setId(ois.readInt());

		if (ois.nextFieldPresent())
		{
			poi.setSubTypeEnum( ois.readUTF() );
		}

		if (ois.nextFieldPresent())
			poi.setGUIDString(ois.readUTF());

		ois.doneReadingObject();

		// Read trailing media and precision location objects, skipping unknown ones
		boolean finished = false;
		// Consumes media and precision location objects that follow the point. Unknown object
		// types are skipped, and the loop stops at the first other known type, leaving that object
		// for the caller.
		while (!finished)
		{
			int nextObjectType = ois.peek();

			if (nextObjectType == Serialization.TYPE_MEDIA)
			{
				// media object
				ois.read();
				Media m = Media.deserialize(ois, isLocalStorage);
				// Media without a type is read off the stream but not attached.
				if (m.getType() != null)
					poi.setMedia(m);
			}
			else if (nextObjectType == Serialization.TYPE_PRECISION_LOCATION)
			{
				// precision location object
				ois.read();
				// The precision location's coordinates replace the latitude and longitude read
				// above.
				poi.precLoc = PrecisionLocation.deserialize(ois);
				poi.setLatitude(poi.precLoc.latitude);
				poi.setLongitude(poi.precLoc.longitude);
			}
			else
			{
				if(Serialization.isKnownType(nextObjectType))
					finished = true;
				else
					ois.skipObject();
			}
			Util.checkForLowMemory();
		}

		return poi;
	}

	@Override
	public String toString() {
		String info = "POI:";
		info += "Name:" + this.getName() + ", Desc: " + this.getDescription() + ", InOrder:" + this.getOrderInTrip()
				+ ", Lat:" + this.getLatitude() + ", Lon:" + this.getLongitude() + ", Time:" + this.getTimestamp()  + ", ServerID:" + this.serverId;
		return info;
	}

	public void setMedia(Media media) {
		if (this.media != media) {
			this.media = media;
			saveDirtyFlags.setFlag(FLAG_DIRTY_MEDIA, true);
		}
	}

	public boolean needsSavingMedia() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_MEDIA) || 
				(media != null && media.needsSavingToLocalStorage());
	}
	
	public boolean needsSavingPrecLoc() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC) || 
				(precLoc != null && precLoc.needsSavingToLocalStorage());
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * A latitude or longitude of exactly 0 counts as no location.
	 */
	public boolean hasLocation() {
		return (this.getLatitude() != 0 && this.getLongitude() != 0);
	}

	/**
	 * Subtypes 9 to 22 map directly, whatever the type. For a waypoint, only trail head and trophy
	 * photo have names; other values give "Unknown". Any other type indexes poiTypes by subtype.
	 * Example: TYPE_BLOODTRAIL with subtype 3 gives "BloodTrailKill", while TYPE_WAYPOINT with
	 * subtype 3 gives "Unknown".
	 */
	public String getPointOfInterestType() {

		String poiString = poiTypes[SUBTYPE_UNKNOWN];
		if ( getSubType() == SUBTYPE_RAMP ){
			poiString	= poiTypes[SUBTYPE_RAMP];
		} else if ( getSubType() == SUBTYPE_DOCK ){
			poiString	= poiTypes[SUBTYPE_DOCK];
		} else if ( getSubType() == SUBTYPE_BUOY ){
			poiString	= poiTypes[SUBTYPE_BUOY];
		} else if ( getSubType() == SUBTYPE_OBSTACLE_OR_REEF ){
			poiString	= poiTypes[SUBTYPE_OBSTACLE_OR_REEF];
		} else if ( getSubType() == SUBTYPE_HOTSPOT ){
			poiString	= poiTypes[SUBTYPE_HOTSPOT];
		} else if ( getSubType() == SUBTYPE_CHANNEL ){
			poiString	= poiTypes[SUBTYPE_CHANNEL];
		} else if ( getSubType() == SUBTYPE_BLIND ){
			poiString	= poiTypes[SUBTYPE_BLIND];
		} else if ( getSubType() == SUBTYPE_CAMP ){
			poiString	= poiTypes[SUBTYPE_CAMP];
		} else if ( getSubType() == SUBTYPE_FOODPLOT ){
			poiString	= poiTypes[SUBTYPE_FOODPLOT];
		} else if ( getSubType() == SUBTYPE_WATER_HOLE ){
			poiString	= poiTypes[SUBTYPE_WATER_HOLE];
		} else if ( getSubType() == SUBTYPE_TREESTAND ){
			poiString	= poiTypes[SUBTYPE_TREESTAND];
		} else if ( getSubType() == SUBTYPE_VEHICLE ){
			poiString	= poiTypes[SUBTYPE_VEHICLE];
		} else if ( getSubType() == SUBTYPE_TRAIL_CAMERA ){
			poiString	= poiTypes[SUBTYPE_TRAIL_CAMERA];
		} else if ( getSubType() == SUBTYPE_TRAP ){
			poiString	= poiTypes[SUBTYPE_TRAP];
		} else if(getType() == TYPE_WAYPOINT) {
			if (getSubType() == SUBTYPE_TRAIL_HEAD)
				poiString = poiTypes[SUBTYPE_TRAIL_HEAD];
			else if (getSubType() == SUBTYPE_TROPHY_PHOTO)
				poiString = poiTypes[SUBTYPE_TROPHY_PHOTO];
		}
		else {
			// A subtype outside the array, such as UNINITIALIZED (-1), throws
			// ArrayIndexOutOfBoundsException, which is caught here, and the result stays
			// "Unknown".
			try {
				poiString = poiTypes[getSubType()];
			} catch (IndexOutOfBoundsException e) {
				// keep "Unknown" for out-of-range subtypes
			}
		}
		return poiString;

	}

	/**
	 * Reverses getPointOfInterestType. "Unknown", "TrailHead" and "TrophyPhoto" set TYPE_WAYPOINT,
	 * and names for subtypes 9 to 22 leave the type unchanged. Any other string, null included,
	 * sets TYPE_BLOODTRAIL, and the subtype changes only if one of the six blood trail names
	 * matches.
	 */
	private void setSubTypeEnum(String poiType) {
		//Extra care here must be taken not to mistake trophy photo or trail head data for bloodtrail data

		if (poiTypes[SUBTYPE_UNKNOWN].equals(poiType)) {
			setType(TYPE_WAYPOINT);
			setSubType(UNINITIALIZED);
		}
		else if ( poiTypes[SUBTYPE_TRAIL_HEAD] .equals( poiType ) ){
			setType( TYPE_WAYPOINT );
			setSubType( SUBTYPE_TRAIL_HEAD );
		} else if ( poiTypes[SUBTYPE_TROPHY_PHOTO].equals( poiType ) ) {
			setType( TYPE_WAYPOINT );
			setSubType( SUBTYPE_TROPHY_PHOTO );
		} else if ( poiTypes[SUBTYPE_RAMP].equals( poiType ) ) {
			setSubType(SUBTYPE_RAMP);
		} else if ( poiTypes[SUBTYPE_DOCK].equals( poiType ) ) {
			setSubType(SUBTYPE_DOCK);
		} else if ( poiTypes[SUBTYPE_BUOY].equals( poiType ) ) {
			setSubType(SUBTYPE_BUOY);
		} else if ( poiTypes[SUBTYPE_OBSTACLE_OR_REEF].equals( poiType ) ) {
			setSubType(SUBTYPE_OBSTACLE_OR_REEF);
		} else if ( poiTypes[SUBTYPE_HOTSPOT].equals( poiType ) ) {
			setSubType(SUBTYPE_HOTSPOT);
		} else if ( poiTypes[SUBTYPE_CHANNEL].equals( poiType ) ) {
			setSubType(SUBTYPE_CHANNEL);
		} else if ( poiTypes[SUBTYPE_BLIND].equals( poiType ) ) {
			setSubType(SUBTYPE_BLIND);
		} else if ( poiTypes[SUBTYPE_CAMP].equals( poiType ) ) {
			setSubType(SUBTYPE_CAMP);
		} else if ( poiTypes[SUBTYPE_FOODPLOT].equals( poiType ) ) {
			setSubType(SUBTYPE_FOODPLOT);
		} else if ( poiTypes[SUBTYPE_WATER_HOLE].equals( poiType ) ) {
			setSubType(SUBTYPE_WATER_HOLE);
		} else if ( poiTypes[SUBTYPE_TREESTAND].equals( poiType ) ) {
			setSubType(SUBTYPE_TREESTAND);
		} else if ( poiTypes[SUBTYPE_VEHICLE].equals( poiType ) ) {
			setSubType(SUBTYPE_VEHICLE);
		} else if ( poiTypes[SUBTYPE_TRAIL_CAMERA].equals( poiType ) ) {
			setSubType(SUBTYPE_TRAIL_CAMERA);
		} else if ( poiTypes[SUBTYPE_TRAP].equals( poiType ) ) {
			setSubType(SUBTYPE_TRAP);
		} else {
			// it is a Blood trail type
			setType(TYPE_BLOODTRAIL);
			if (poiTypes[SUBTYPE_BLOODTRAIL_SHOT].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_SHOT);
			}
			else if(poiTypes[SUBTYPE_BLOODTRAIL_HIT].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_HIT);
			}
			else if(poiTypes[SUBTYPE_BLOODTRAIL_KILL].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_KILL);
			}
			else if(poiTypes[SUBTYPE_BLOODTRAIL_TRACE].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_TRACE);
			}
			else if(poiTypes[SUBTYPE_BLOODTRAIL_MOD].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_MOD);
			}
			else if(poiTypes[SUBTYPE_BLOODTRAIL_HEAVY].equals(poiType)) {
				setSubType(SUBTYPE_BLOODTRAIL_HEAVY);
			}

		}
	}

	/**
	 * Neither this marker nor the marker-move one below touches any dirty flag, so it is neither
	 * saved nor serialized by this class.
	 */
	public void setGuidedTripPOI(boolean isGuideTripPOI) {
		this.isGuidedTripPOI = isGuideTripPOI;
	}

	public boolean isGuidedTripPOI() {
		return isGuidedTripPOI;
	}

	public void setMarkerMovePOI(boolean isMarkerMovePOI) {
		this.isMarkerMovePOI = isMarkerMovePOI;
	}

	public boolean isMarkerMovePOI() {
		return isMarkerMovePOI;
	}
}
