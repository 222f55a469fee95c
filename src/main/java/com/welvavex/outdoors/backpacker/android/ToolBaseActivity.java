package com.welvavex.outdoors.backpacker.android;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/**
 * Base screen for tools: the subclass's layout is inflated into a shared frame with a header, a
 * jump button, a mark button, a track toggle and mid-toolbar left and right buttons.
 */
public abstract class ToolBaseActivity extends BackpackerBaseActivity
{
	/** Help menu item index value. */
	private static final int MENU_HELP = Menu.FIRST;
	/** Maximum amount of menu items. */
	protected static final int MENU_MAX = MENU_HELP;

	/**
	 * Return the tool's name, passed to the help screen.
	 * 
	 * @return Tool's name.
	 */
	protected abstract String getToolName();
	
	/**
	 * Returns the title shown in the header view.
	 * 
	 * @return View title.
	 */
	protected abstract String getViewTitle();
	
	/** Jump Button. */
	protected ImageButton jumpButton;
	
	/** Tool view layout. */
	protected LinearLayout toolViewLayout;
	/** Tool view (the layout within tool view layout). */
	protected ViewGroup toolView;
	
	/** Left button to be used by the view extending ToolBaseActivity. */
	protected ImageButton leftButton;
	/** Right button to be used by the view extending ToolBaseActivity. */
	protected ImageButton rightButton;
	
	/** Mark Button. */
	protected ImageButton markButton;
	/** Toggle Track Button. */
	protected ToggleButton toggleTrackButton;
	
	
	/**
	 * Returns the layout ID for the tool subclass view.
	 * 
	 * @return Layout ID of the view.
	 */
	protected abstract int toolViewLayout();
	
	/**
	 * Returns the layout XML for the bottom tool base.
	 * 
	 * @return Resource ID of layout view XML file.
	 */
	protected int baseLayout()
	{
		return R.layout.tool_base;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        super.onCreate(savedInstanceState);

        updateGPSIndicator();
        
        setContentView(baseLayout());

        // LayoutTransition needs API 11, and the CHANGING type needs API 16.
        if(Build.VERSION.SDK_INT >= 11)
		{
        	// Use a layout transition so that showing/hiding is animated.
    		LayoutTransition transition = new LayoutTransition();
    		if(Build.VERSION.SDK_INT >= 16)
    		{
    			transition.enableTransitionType(LayoutTransition.CHANGING);
    		}
    
    		ViewGroup toolBaseLayout = (ViewGroup) findViewById(R.id.tool_base);
    		// Null when the base layout has no tool_base view; the animation is then skipped.
    		if (toolBaseLayout != null)
    		{
    			toolBaseLayout.setLayoutTransition(transition);
			}
		}
       
        // Get the view where the header name is displayed.
        TextView headerText = (TextView) findViewById(R.id.header_view);
        headerText.setText(getViewTitle());

        // Get the jump button. Will need this for the tool pages.
        jumpButton = (ImageButton) findViewById(R.id.jump_button);
        
        // Add the tool view to the layout below the mid toolbar (to be added by this method).
		toolViewLayout = (LinearLayout) findViewById(R.id.tool_view);
		// Needs toolViewLayout assigned just above.
		setupToolView();
        
		// Content buttons aligned with the mid toolbar.
		markButton = (ImageButton) findViewById(R.id.mark_button);
		// These lookups run after the tool view is added, so buttons inside the subclass layout
		// are found too. Any of them may be null if the layout lacks it.
		toggleTrackButton = (ToggleButton) findViewById(R.id.toggle_track_button);
		leftButton = (ImageButton) findViewById(R.id.mid_left_button);
		rightButton = (ImageButton) findViewById(R.id.mid_right_button);
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
        
   		updateToggleTrackButton();
	}
	
	/**
	 * Attach the tool view from the subclass to
	 * the ToolBase View class.
	 */
	protected void setupToolView()
	{
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are not applied; the
        // FILL_PARENT params below take their place.
        toolView = (ViewGroup)inflater.inflate(toolViewLayout(), null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        toolViewLayout.addView(toolView, params);
	}

	/**
	 * Update the toggle track button.
	 */
	protected void updateToggleTrackButton()
	{
		// The toggle is null on layouts without the track button.
		if(toggleTrackButton != null)
		{
			toggleTrackButton.setChecked(getOutdoorsApplication().isRecording());
		}
    }
	
	@Override
	protected void onTrackingStarted()
	{
		super.onTrackingStarted();
		
		updateToggleTrackButton();
	}
	
	@Override
	protected void onTrackingPaused()
	{
		super.onTrackingPaused();
		
		updateToggleTrackButton();
	}
	
	@Override
	protected void onTrackingStopped()
	{
		super.onTrackingStopped();
		
		updateToggleTrackButton();
	}
	
	/**
	 * OnClick event for the start track button.
	 * 
	 * @param sender View that sent the click event.
	 */
	public void toggleTrackClicked(View sender)
	{
		// Tracking cannot be toggled while the active trip is being synced.
		if(isTNPApp() && AndroidOnlineTripManager.getInstance().isActiveTripBeingSynced())
		{
			Toast.makeText(this, R.string.trip_being_synced_wait, Toast.LENGTH_SHORT).show();
		}
		else
		{
			toggleTracking();
		}
		
		// Keep the button state in line with the recording state.
		updateToggleTrackButton();
	}
	
	/**
	 * Launch "Goto" dialog to get the waypoint/position to go
	 * to.
	 */
	protected void gotoRequest()
	{
		Intent dialog = new Intent(this, DialogGotoPoint.class);
		// Request code 59 identifies this result in onActivityResult.
		startActivityForResult(dialog, 59);
	}
	
	/**
	 * OnClick event for the jump button.
	 * 
	 * @param sender View that sent the click event.
	 */
	@Override
	public void jumpClicked(View sender)
	{
		// Id 6 is built by the matching case in onCreateDialog.
		showDialog(6);
		
		// Send event to tracker.
		tracker.send(new HitBuilders.EventBuilder().setLabel("Jump Dialog").build());
	}
	
	/**
	 * Marks a waypoint at the current location.
	 * Included here to allow for override for customized behavior.
	 * 
	 * @param sender View that sent the click event.
	 */
	public void markClicked(View sender)
	{
		markWaypoint();
	}
	
	/**
	 * Middle left button click event. Blank by default, to be
	 * overridden by each tool.
	 * 
	 * @param sender View that sent the click event.
	 */
	public void leftClicked(View sender)
	{
		/* Blank placeholder event. */
	}
	
	/**
	 * Middle right button click event. Blank by default, to be
	 * overridden by each tool.
	 * 
	 * @param sender View that sent the click event.
	 */
	public void rightClicked(View sender)
	{
		/* Blank placeholder event. */
	}
	
	public void upgradeClicked(View sender)
	{
		getBaseApplication().showUpgradeActivity(this);
	}
	
	/**
	 * Return the POI object related to the view extending this.
	 * May return a null value, as such be sure to handle accordingly.
	 * 
	 * @return Associated POI value, or a null value if not applicable.
	 */
	protected PointOfInterest getCurrentPOI()
	{
		return null;
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{		
			case 6:
			{
				final ToolJumpDialog jump = new ToolJumpDialog(this);
				dialog = jump;
				jump.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						final int precondition;

						precondition = jump.getPrecondition();
						// Precondition 1 means the target needs a logged-in user.
						if((precondition == PRECONDITION_LOGIN)
								&& (!getLoginManager().isUserLoggedIn()))
						{
							Toast.makeText(ToolBaseActivity.this, R.string.feature_not_available_in_demo,
									Toast.LENGTH_SHORT)
									.show();
						}
						else
						{
							final String name;
							Class<?> activityClass;

							// Jump to the selected activity.
							try
							{
								name = jump.getActivityName();
								// A null name means nothing was chosen, so the dialog simply
								// closes.
								if(name == null)
								{
									return;
								}

								// The target screen is loaded by class name; an unknown name is
								// logged and ignored.
								activityClass = Class.forName(name);
							}
							catch(ClassNotFoundException e)
							{
								e.printStackTrace();
								return;
							}

							startActivity(new Intent(ToolBaseActivity.this, activityClass));
							// Closes this tool so jumping replaces it instead of stacking screens.
							finish();
						}
					}
				});

				break;
			}

			default:
				// Ids not handled here go to the parent.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Ordered after the tool's own items, which keep their places from 0.
		menu.add(Menu.NONE, MENU_HELP, Menu.CATEGORY_SECONDARY, R.string.help_title);
		
		// Returns true so the menu is displayed.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		
		switch (item.getItemId())
		{
		case MENU_HELP:
			
			Intent intent = new Intent(this, HelpActivity.class);
			
			String activityName = getToolName();			
			
			// Remove whitespace from the tool name.
			activityName = activityName.replace(" ", "");

			if(activityName != null) 
			{
				intent.putExtra("toolName", activityName);
			}

			startActivity(intent);
			break;
		
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		
		return returnValue;
	}
}
