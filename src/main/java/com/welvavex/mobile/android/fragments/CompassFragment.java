/*
 * Shows a compass rose turned to true or magnetic north, a declination marker, a pointer toward a
 * chosen location, and a panel with that location's name, distance, position and bearing. Heading
 * comes from the orientation sensor until a GPS fix arrives, then from fix headings, unless the
 * magnetic compass setting keeps the sensor running. The stored declination, in tenths of a
 * degree, converts between the two norths. onActivityCreated finds the views and builds both
 * listeners and must run before onResume, which resets to the no-GPS state and registers for
 * locations; onPause unregisters both listeners.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class CompassFragment extends OutdoorsFragment {
	private LocationListener locationListener;
	/**
	 * Target coordinate; the bearing pointer is shown and rotated only while this and lastFix are
	 * set.
	 */
	private GeodeticCoordinate navPoint = null;
	private GpsFixData lastFix = null;
	private TextView nameView, distanceView, positionView, bearingView;
	private View nameLayout, dataLayout, distanceLayout, positionLayout, 
		bearingLayout;
	private ImageView declinationView, roseView, 
		bearingPointerView;
	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener sensorListener;
	/**
	 * Headings in degrees. bearing is the last pointer angle relative to trueNorth and also feeds
	 * the direction text in the waypoint panel.
	 */
	private float trueNorth, magneticNorth, bearing;
	private ToggleButton northToggle;
	private RadioGroup typeSwitch;
	private Button clearButton;
	private RadioButton trueButton;
	/**
	 * False from onResume until the first non-null fix; while it is false, true north cannot be
	 * selected.
	 */
	private boolean gpsAvailable = false;
	/**
	 * Which north the rose follows; in magnetic mode the declination marker is shown as well.
	 */
	private boolean pointToTrueNorth = true;
	private UserLocation navLocation;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View compassLayout = inflater.inflate(R.layout.compass_fragment, container, false);
		return compassLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		clearButton = (Button) getActivity().findViewById(R.id.clearButton);
		roseView = (ImageView) getActivity().findViewById(R.id.rose_view);
		bearingPointerView = (ImageView) getActivity().findViewById(R.id.bearing_view);
		// The pointer stays hidden until setNavPoint gives it a target.
		if(bearingPointerView != null) {
			bearingPointerView.setVisibility(View.GONE);
		}
		declinationView = (ImageView) getActivity().findViewById(R.id.declination_view);
		setupNorthButtons();
		locationListener = new LocationListener() {
			@Override
			public void gpsStatusChange(final int status, final long satellites) {
				// Method of LocationListener.
				// The location provider changes status.

			}

			@Override
			public void positionChanged(final GpsFixData positionData) {
				// Method of LocationListener.
				// The gps position of the location provider changes.

				if (positionData != null) {
					// The first fix after a resume switches to GPS mode before the fix is used.
					if(!gpsAvailable) {
						gpsAvailable();
					}
					
					lastFix = positionData;
					updateWaypointViews(positionData);
					updateCompass(positionData);
				}
			}
    	};

		// Must precede onResume: updateCompass, reached from onResume through gpsUnavailable, uses
		// the bearingView that this sets.
		setupWaypointViews();
		setupOrUpdateTrackNavigationControl();
		
    	sensorManager = (SensorManager) (getActivity().getSystemService( Context.SENSOR_SERVICE) );
    	// Its listener passes values[0], the azimuth in degrees, to updateCompass(float); the
    	// listener is registered in gpsUnavailable, not here.
    	sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    	sensorListener = new SensorEventListener() {
    		
			@Override
			public void onSensorChanged(SensorEvent event) {
				updateCompass(event.values[0]);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
    	};    	
    }
	
	/**
	 * Shows the previous and next buttons only while a track is being navigated. Each move calls
	 * this again so the enabled states follow the new position, and the click listeners are
	 * replaced each time.
	 */
	private void setupOrUpdateTrackNavigationControl() {
		if(getOutdoorsApplication().isNavigatingTrack()) {
			final Button buttonNavigateNext = (Button) getActivity().findViewById(R.id.button_naviate_next);
			buttonNavigateNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getOutdoorsApplication().moveToNextPointInTrack();
					setupOrUpdateTrackNavigationControl();
				}
			});
			final Button buttonNavigatePrev = (Button) getActivity().findViewById(R.id.button_naviate_previous);
			buttonNavigatePrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getOutdoorsApplication().moveToPrevPointInTrack();
					setupOrUpdateTrackNavigationControl();
				}
			});
			getActivity().findViewById(R.id.navigate_control).setVisibility(View.VISIBLE);
			if(!getOutdoorsApplication().canMoveToNextPointInTrack()) {
				buttonNavigateNext.setEnabled(false);
			} else {
				buttonNavigateNext.setEnabled(true);
			}
			if(!getOutdoorsApplication().canMoveToPrevPointInTrack()) {
				buttonNavigatePrev.setEnabled(false);
			} else {
				buttonNavigatePrev.setEnabled(true);
			}
		} else {
			getActivity().findViewById(R.id.navigate_control).setVisibility(View.GONE);
		}
	}

	/**
	 * A layout has either a north toggle, handled through toggleNorthClicked, or a radio group
	 * whose changes are routed to selectedMN and selectedTrue. The group listener is attached only
	 * when no toggle exists.
	 */
	private void setupNorthButtons() {
		northToggle = (ToggleButton) getActivity().findViewById(R.id.toggle_north_button);
		if(northToggle == null) {
			typeSwitch = (RadioGroup) getActivity().findViewById(R.id.compass_type);
			trueButton = (RadioButton) getActivity().findViewById(R.id.true_button);
			if(typeSwitch != null) {
				typeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(checkedId == R.id.mn_button) {
							selectedMN(group);
						} else {
							selectedTrue(group);
						}
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume ();
		// Every resume starts as if GPS were lost: the sensor is registered and magnetic north is
		// selected until the next fix arrives.
		gpsUnavailable();
		LocationManager.addListener(locationListener);
		setupOrUpdateTrackNavigationControl();
	}

	@Override
	public void onPause() {
		// Both sources are released so that no updates reach the views while the fragment is
		// paused.
		sensorManager.unregisterListener(sensorListener);
		LocationManager.removeListener(locationListener);
		super.onPause ();
	}
	
	public void setNavPoint(GeodeticCoordinate point) {
		
		navPoint = navLocation.getLocation();
		navPoint = point;
		// The pointer is visible only while a target point is set.
		if(navPoint != null && bearingPointerView != null) {
			bearingPointerView.setVisibility(View.VISIBLE);
		} else {
			if(bearingPointerView != null) {
				bearingPointerView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Replaces the target only for a non-null location; in either case the waypoint panel is shown
	 * or hidden according to whether a location is set.
	 */
	public void setNavLocation(UserLocation loc) {
		navLocation = loc;
		if(navLocation != null) {
			setNavPoint(navLocation.getLocation());
		}
		updateWaypointViews();
	}
	
	/**
	 * Unless the magnetic compass setting is on, the sensor is stopped and headings come from
	 * fixes alone. The display resets to magnetic north with true north enabled.
	 */
	private void gpsAvailable() {
		gpsAvailable = true;
		if(!ConfigurationManager.useMagneticCompass.get()) {
			sensorManager.unregisterListener(sensorListener);
		}
		if(typeSwitch != null) {
			typeSwitch.check(R.id.mn_button);
			trueButton.setEnabled(true);
		} else {
			northToggle.setChecked(true);
		}
	}
	
	private void gpsUnavailable() {
		gpsAvailable = false;
		// Sensor headings drive the compass at the game delivery rate while no fix is available.
		sensorManager.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
		selectedMN(null);
		if(typeSwitch != null) {
			typeSwitch.check(R.id.mn_button);
		} else {
			northToggle.setChecked(true);
		}
		pointToMagneticNorth();
	}

	/**
	 * A checked toggle means magnetic north; an unchecked one means true north.
	 */
	public void toggleNorthClicked(View sender) {
		if(((ToggleButton) sender).isChecked()) {
			selectedMN(sender);
		} else {
			selectedTrue(sender);
		}
	}

	/**
	 * Without GPS the choice is refused with a message and the control is set back to magnetic.
	 * With GPS, a null sender marks a call that did not come from the radio group, so the group is
	 * updated to match.
	 */
	public void selectedTrue(View sender) {
		if(!gpsAvailable) { // Don't let them choose true :)
			Toast toast = Toast.makeText(getActivity(), R.string.true_north_unavailable, Toast.LENGTH_LONG);
			toast.show();
			if(typeSwitch != null) {
				typeSwitch.check(R.id.mn_button);
			} else {
				northToggle.setChecked(true);			
			}
		} else {
			pointToTrueNorth();
			if(typeSwitch == null) {
				northToggle.setChecked(false);
			} else if(sender == null) {
				typeSwitch.check(R.id.true_button);			
			}
		}
	}

	/**
	 * Same sender rule: the radio group is checked here only when the call did not come from it.
	 */
	public void selectedMN(View sender) {
		pointToMagneticNorth();
		if(typeSwitch == null) {
			northToggle.setChecked(true);
		} else if(sender == null) {
			typeSwitch.check (R.id.mn_button);
		}
	}
	
	public void pointToTrueNorth() {
		pointToTrueNorth = true;
		declinationView.setVisibility(View.INVISIBLE);
		updateCompass();
	}

	public void pointToMagneticNorth() {
		pointToTrueNorth = false;
		declinationView.setVisibility(View.VISIBLE);
		updateCompass();
	}
	
	/**
	 * Fix headings drive the compass only when the magnetic compass setting is off and the fix has
	 * a bearing; otherwise the fix is just kept for the pointer. Magnetic north subtracts the
	 * declination, so a heading of 92.5 with a stored 25 gives 90.
	 */
	public void updateCompass(GpsFixData newFix) {
		lastFix = newFix;
		if(!ConfigurationManager.useMagneticCompass.get() && newFix.hasBearing()) {
			trueNorth = lastFix.getHeading();
			Log.d("heading", ""+trueNorth);
			magneticNorth = lastFix.getHeading() - 
				ConfigurationManager.magneticDeclination_x10.get() / 10f;
			updateCompass();
		}
	}
	
	/**
	 * Sensor path, the reverse of the GPS one: the azimuth is magnetic, and true north adds the
	 * declination. With 90 stored, a reading of 93 is ignored, while 96 is kept and gives a true
	 * north of 98.5 for a stored 25.
	 */
	public void updateCompass (float compassAzimuth) {
        // sensor output changes of less than 5 degrees don't update the
		// compass
        if (Math.abs (magneticNorth - compassAzimuth) < 5.0F) return;
        
        magneticNorth = compassAzimuth;

		trueNorth = magneticNorth + 
			(ConfigurationManager.magneticDeclination_x10.get() / 10f);
        updateCompass();
	}
	
	/**
	 * Redraws from the stored angles: the rose turns by minus the chosen north, and in magnetic
	 * mode the declination marker turns by minus true north.
	 */
	protected void updateCompass() {
		if(pointToTrueNorth) {
			updateCompassNorth(trueNorth);
		} else { 
			updateCompassNorth(magneticNorth);
			updateDeclination(trueNorth);
		}	
		if(navPoint != null && lastFix != null) {
			bearingView.setVisibility(View.VISIBLE);
	        float gcTC = (float)GeodeticUtil.findTC(lastFix, navPoint);
	        // Course to the target minus the heading gives the pointer angle relative to the
	        // device. Adding 720 keeps the left operand positive before %, so a course of 10 and a
	        // heading of 350 give 380 % 360 = 20.
	        bearing = (gcTC - trueNorth + 720) % 360; 
	        updateBearing(bearing);
		} else {
			bearingView.setVisibility(View.GONE);
		}
	}

	protected void updateBearing(float bearing) {
		rotateViewTo(bearingPointerView, bearing);
	}
	
	protected void updateCompassNorth(float north) {
		rotateViewTo(roseView, -north);
	}

	protected void updateDeclination(float declination) {
		rotateViewTo(declinationView, -declination);
	}
	
	/**
	 * Rotates about the centre of a square as large as the view's longer side, then scales by
	 * shorter/longer so the turned image fits the shorter side. It then shifts the image by half
	 * the difference along the screen's longer axis: a 400 by 300 view pivots at 200,200, scales
	 * by 0.75 and, in landscape, shifts 50 pixels sideways.
	 */
	private void rotateViewTo(ImageView view, float degrees) {
		Matrix matrix = view.getImageMatrix();
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int size = Math.min(view.getWidth(), view.getHeight());
		int imgSize = Math.max(view.getWidth(), view.getHeight());
		float mul = 1;
		if(size < imgSize) {
			mul = ((float)size)/((float)imgSize);
		}
		int transY = imgSize/2;
		int transX = imgSize/2;
		// When the longer side is under 2 pixels, as before layout, the view is left untouched.
		if(transY != 0 && transX != 0) {
			matrix.setTranslate(-transX, -transY);
			matrix.postRotate(degrees);
			matrix.postTranslate(transX, transY);
			matrix.postScale(mul*1, mul*1);
			if(size < imgSize) {
				if(dm.widthPixels > dm.heightPixels) {
					matrix.postTranslate((imgSize-size)/2f, 0);
				} else {
					matrix.postTranslate(0, (imgSize-size)/2f);					
				}
			}
			view.setImageMatrix(matrix);
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.invalidate();
		}
	}
	
	/**
	 * Panel rows are shown only while a target location is set; this variant also covers
	 * dataLayout, which the fix variant leaves alone.
	 */
	private void updateWaypointViews() {
		final int visible = navLocation == null ? View.INVISIBLE : View.VISIBLE;
		clearButton.setVisibility(visible);
		nameLayout.setVisibility(visible);
		dataLayout.setVisibility(visible);
		distanceLayout.setVisibility(visible);
		positionLayout.setVisibility(visible);
		bearingLayout.setVisibility(visible);
	}
	
	private void updateWaypointViews(GpsFixData fix) {
		// The not-updated sentinel leaves the panel unchanged. A null fix with a target hides
		// every row except the name row, which then reports GPS as unavailable.
		if (fix != GpsFixData.FIX_NOT_UPDATED) {
			final int visible = fix == null || navLocation == null ? View.INVISIBLE : View.VISIBLE;
			clearButton.setVisibility(visible);
			nameLayout.setVisibility(visible);
			distanceLayout.setVisibility(visible);
			positionLayout.setVisibility(visible);
			bearingLayout.setVisibility(visible);
			if(navLocation == null) {
				nameLayout.setVisibility(View.INVISIBLE);
			} else if(fix == null){
				nameView.setText("GPS unavailable");
				nameLayout.setVisibility(View.VISIBLE);
			} else {
				nameView.setText(navLocation.getName());
				float distance = GeodeticUtil.getDistance(navLocation.getLocation(), fix);
				UnitFormatter formatter = new UnitFormatter();
				distanceView.setText(formatter.getDisplayDistanceValue(distance));
				positionView.setText(navLocation.getLocation().formatLocation((int)ConfigurationManager.locationFormat.get(), 
						Datum.fromName(ConfigurationManager.datum.get()), ","));
				// The direction word uses the bearing from the previous updateCompass, since
				// positionChanged calls this method first; the number is the fix's own heading.
				bearingView.setText(String.format("%s , %2.1f", 
						GeodeticUtil.getDirectionString(((int)bearing)), (float) fix.getHeading()));
			}
		}
	}

	/**
	 * The distance, position and bearing rows share the child ids label_view and value_view, so
	 * each lookup is made inside its own row. Every value reads "---" until a fix with a target
	 * fills it.
	 */
	protected void setupWaypointViews() {
		dataLayout = getActivity().findViewById(R.id.data_layout);
		nameLayout = getActivity().findViewById (R.id.name_layout);
		nameView = (TextView) getActivity().findViewById(R.id.waypoint_name);
		distanceLayout = getActivity().findViewById (R.id.distance_layout);
		((TextView) distanceLayout.findViewById(R.id.label_view)).setText(R.string.distance);
		distanceView = (TextView) distanceLayout.findViewById(R.id.value_view);
		positionLayout = getActivity().findViewById (R.id.coordinate_layout);
		((TextView) positionLayout.findViewById(R.id.label_view)).setText(R.string.position);
		positionView = (TextView) positionLayout.findViewById(R.id.value_view);
		bearingLayout = getActivity().findViewById (R.id.bearing_layout);
		((TextView) bearingLayout.findViewById(R.id.label_view)).setText(R.string.bearing);
		bearingView = (TextView) bearingLayout.findViewById(R.id.value_view);
		
		nameView.setText("---");
		distanceView.setText("---");
		positionView.setText("---");
		bearingView.setText("---");
	}

}
