/*
 * A base preference screen that binds preference widgets to configuration items and keeps them in
 * step. Stored distances and weight stay metric, and they are shown in the chosen unit system. It
 * also manages the account settings (app login and register, Facebook, Twitter, the YouTube
 * account), SD card activation and the map cache size. onCreate registers local receivers that
 * refresh the login and social summaries. onResume and onPause register a receiver that shows
 * alert dialogs only while the screen is visible. loadPreferences, setupLoginPrefs and
 * setupActivatePref bind the widgets, and must run after onCreate here and after the preference
 * hierarchy and the settings table exist. The display methods share the fields for the last shown
 * values and the unit suffix, and the change listeners read them back.
 */
package com.welvavex.mobile.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.ytd.Authorizer;
import com.google.ytd.GlsAuthorizer;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.outdoors.gpsapp.restapi.DisconnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * It registers itself as a shared preference listener between onResume and onPause but ignores
 * every callback. The real writes happen in the per-preference change listeners that
 * loadPreferences installs.
 */
public abstract class WelvavexPreferenceActivity extends PreferenceActivity implements BaseActivity, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. There each one only
     * refreshes the matching summary; TWITTER is used when opening the Twitter setup screen.
     */
    protected static final int YOUTUBE = 1235;
    protected static final int TWITTER = 1236;
    /**
     * Maps preference keys to configuration items. loadPreferences walks this table and skips a
     * key when its preference is not on the screen or its item is null, so the table must be
     * filled before that call.
     */
    protected Hashtable<String, ConfigurationItem> settings;
    protected EditTextPreference activatePreference;
    protected WelvavexListPreference youTubePreference;
    protected EditTextPreference mapCacheSizePreference;
    protected ListPreference locationFormatPreference;
    protected ListPreference unitSystemPreference;
    protected EditTextPreference weightPreference;
    protected EditTextPreference arrivalRadiusPreference;
    protected EditTextPreference updateDistancePreference;
    protected ListPreference datumPreference;
    protected Preference loginPreference;
    protected Preference registerPreference;
    protected CheckBoxPreference facebookCheckbox;
    protected CheckBoxPreference twitterCheckbox;   
    /**
     * Set in onCreate and read in loadPreferences to list Google accounts, so loadPreferences must
     * not run before this class's onCreate.
     */
    private AccountManager accntMnger;
    private BroadcastReceiver socialNetworkReceiver;
    private BroadcastReceiver loginReceiver;
    /**
     * Created in onCreate. The YouTube list listener uses it both to add a device account and to
     * fetch an auth token before storing an account name.
     */
    private Authorizer authorizer;
    /**
     * Arrival radius text last shown, in the current units and without a decimal part.
     * updateArrivalRadius compares a new entry against it and does nothing when they match.
     */
    private String displayedArrivalRadiusValue;
    /**
     * Summary prefixes read once from the XML summary in loadPreferences. Each later summary is
     * rebuilt as prefix plus value plus unit suffix, so these fields must keep only the original
     * prefix.
     */
    private String arrivalRadiusSummary;
    private String displayedUpdateDistanceValue;
    private String mapCacheSizeSummary;
    private String updateDistanceSummary;
    /**
     * Unit suffix of the form " (unit name)", shared by arrival radius and update distance. Every
     * update and display method rewrites it for the current unit system before building a summary,
     * so the method that ran last decides its text.
     */
    private String mUnits;
    
    protected OutdoorsApplication getOutdoorsApplication() {
        return (OutdoorsApplication)getApplication();
    }
    
    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }
    
    protected String getDisplayUsername() {
        return getOutdoorsApplication().getUserIdentification();
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // When the application is not yet initialized, a cancelable loading dialog is built here;
        // cancelling it finishes this activity.
        if (!getOutdoorsApplication().isInitialized()) {
            final ProgressDialog loadingDialog = ProgressDialog.show(WelvavexPreferenceActivity.this, "", getResources().getText(R.string.loading_please_wait));
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                              finish();
                                          }
                                      }
                );                          
            loadingDialog.dismiss();
        }     
        // Both receivers listen on the local broadcast manager only and are removed in onDestroy.
        // A completed login refreshes the login state, which in turn refreshes the social network
        // summaries.
        loginReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateLoginState();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
        socialNetworkReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // After a social sync the summaries are refreshed and any stored YouTube
                // credentials are cleared. If all three were set, a dialog with request code 57
                // offers to pick an account again.
                updateSocialNetworkSummaries();
                startConditionalYouTubeResetAndReconnection();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(socialNetworkReceiver, 
                new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
        
        accntMnger = AccountManager.get(this);
        authorizer = new GlsAuthorizer.GlsAuthorizerFactory().getAuthorizer(this,"youtube");
        // The debug preferences are appended only when the configured server URL contains "vdev".
        // loadPreferences uses the same test to add the version code to the version summary.
        if (ConfigurationManager.serverUrl.get().indexOf("vdev")!=-1) {
            addPreferencesFromResource(com.welvavex.mobile.android.R.layout.debug_prefs);
        }
    }
    
    public void onDestroy() {
        // Each receiver is unregistered only if it was created.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        }
        if (socialNetworkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(socialNetworkReceiver);
        }
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
        // Holds the occasional track mode while the activity is visible. onStop releases it with
        // the same owner, so retain and release stay balanced.
        WelvavexBaseApplication.getLocationManager().retainTrackMode(LocationManager.TRACK_MODE_OCCASIONAL, this);
        if (automaticallyTrackThisActivity()) {
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }
	
    protected void onStop() {
        super.onStop();
        if (automaticallyTrackThisActivity()) {
        	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        WelvavexBaseApplication.getLocationManager().releaseTrackMode(LocationManager.TRACK_MODE_OCCASIONAL, this);
    }
	
	/**
	 * Overriding this to return false turns off both the analytics start and stop reports. The two
	 * calls read the same method, so they stay paired.
	 */
	protected boolean automaticallyTrackThisActivity() {
		return true;
	}	
	
	/**
	 * Ids for managed dialogs, passed to showDialog and matched in onCreateDialog. The Twitter
	 * checkbox click shows the Twitter one.
	 */
	private final int CONFIRM_FB_LOGOUT_DIALOG = 1;
	private final int CONFIRM_TW_LOGOUT_DIALOG = 2;
    /**
     * Makes the auto-launched YouTube setup run at most once per activity instance, even though
     * onResume runs again after every pause.
     */
    private boolean autolauchedItemStarted = false;
	
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener is active only while the screen
        // is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);    
        if (!autolauchedItemStarted) {
        	autolauchedItemStarted = true;
        	Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		// When the activity was started with this extra set to true, the YouTube account
        		// list opens as if tapped. It is skipped when loadPreferences has not bound the
        		// preference.
        		if (extras.getBoolean("extra_auto_launched_youtube_setup", false)) {	
        			if (youTubePreference != null) {
        				youTubePreference.onClick();
        			}
        		}
        	}
        }
        // The receiver is created once per instance but registered on every resume and removed on
        // every pause. Alert broadcasts therefore become dialogs only while this screen is in the
        // foreground. A missing title leaves the dialog without one.
        if (localForegroundOnlyBroadcastReceiver == null) {
        	localForegroundOnlyBroadcastReceiver = new BroadcastReceiver() {
        		@Override
        		public void onReceive(Context context, Intent intent) {
        			String title = intent.getStringExtra("EXTRA_TITLE");
        			String message = intent.getStringExtra("EXTRA_MESSAGE");
        			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WelvavexPreferenceActivity.this);
        			if (title != null) {
        				dialogBuilder.setTitle(title);
        			}
        			dialogBuilder.setMessage(message);
        			dialogBuilder.setPositiveButton(R.string.ok,
        					new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {
        							dialog.dismiss();
        						}
        			});
        			dialogBuilder.create().show();
        		}
        	};
        }
        IntentFilter intentFilter = new IntentFilter("ACTION_SHOW_ALERT_DIALOG");
        LocalBroadcastManager.getInstance(this).registerReceiver(localForegroundOnlyBroadcastReceiver, intentFilter);
    }
    
    /**
     * Kept across pauses so that onPause unregisters the same object that onResume registered.
     */
    private BroadcastReceiver localForegroundOnlyBroadcastReceiver;
    
    protected void onPause() {
        if (localForegroundOnlyBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localForegroundOnlyBroadcastReceiver);
        }
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);      
        super.onPause();
    }

    /**
     * Required for the registration in onResume. Each bound preference persists through its own
     * change listener instead of this method.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Do nothing - just eat the call.
    }
    
    /**
     * Converts the stored metric weight, arrival radius and update distance into the newly chosen
     * units and shows them. Any preference that loadPreferences did not bind is skipped. A
     * logged-in user's account is then updated on the server.
     */
    protected void onUnitSystemChange() {
        if (weightPreference != null) {
            updateDisplayWeight(weightPreference);
        }
        if (arrivalRadiusPreference != null) {
            updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.get());
            arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
        }
        if (updateDistancePreference != null) {
            updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getDouble());
            updateDistancePreference.setText(displayedUpdateDistanceValue);
        }
        if (getLoginManager().isUserLoggedIn()) {
            new AccountUpdate(null, null).execute(true);
        }
    }
    
    /**
     * Sets the version summary first. It then binds each settings entry to its preference, picking
     * the branch by the identity of the configuration item; any other item gets a plain string
     * binding. The version tap counter is installed last.
     */
    protected void loadPreferences() {
        Preference versionInfo = findPreference("version");
        if (versionInfo != null) {
            versionInfo.setSummary(Application.getInstance().getVersion() + "   " + ConfigurationManager.serverUrl.get());
            if (ConfigurationManager.serverUrl.get().indexOf("vdev")!=-1) {
            	int versionCode;
				try {
					// A failure to read the package info shows a version code of 0.
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (Exception e) {
					versionCode = 0;
				}
               	versionInfo.setSummary(versionInfo.getSummary() + "  " + versionCode);
            }
        }
        Enumeration<String> keys = settings.keys();
        while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            final ConfigurationItem configItem = settings.get(key);
            Preference setting = findPreference(key);
            // Keys whose preference is absent are skipped, so one settings table can serve screens
            // that show different subsets.
            if (setting == null || configItem == null) {
                continue;
            }
            if (configItem == ConfigurationManager.weight) {
                weightPreference = (EditTextPreference) setting;
                weightPreference.setTitle(getString(R.string.weight));
                updateDisplayWeight(weightPreference);
                final Preference weightPref = setting;
                setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference pref, Object newValue) {
                        // Blank input is ignored. With English units the input is converted to
                        // metric before storing. The listener returns false so the preference
                        // never keeps the raw typed text; updateDisplayWeight refills the field
                        // from the stored value.
                        if (((String) newValue).trim().length() != 0) {
                            if (ConfigurationManager.unitSystem.get().equals("english")) {
                                ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", (String) newValue));
                            } else {
                                ConfigurationManager.weight.set((String) newValue);
                            }
                            updateDisplayWeight((EditTextPreference)weightPref);
                            // The new weight is sent to the server only for a logged-in user.
                            if (getLoginManager().isUserLoggedIn()) {
                                new AccountUpdate(null, null).execute(true);
                            }
                        }
                        return false;
                    }
                    
                });
            } else if (configItem == ConfigurationManager.unitSystem) {
                unitSystemPreference = (ListPreference)setting;
                unitSystemPreference.setEntries(com.welvavex.mobile.android.R.array.units);
                // The entry values are fixed to "english" and "metric", the strings every unit
                // check in this class compares against. The labels from the units array must
                // follow the same order.
                unitSystemPreference.setEntryValues(new String[] {"english", "metric"});
                unitSystemPreference.setValue(ConfigurationManager.unitSystem.get());
   
                unitSystemPreference.setSummary(getString(com.welvavex.mobile.android.R.string.unit_system_summary, unitSystemPreference.getEntry()));
                unitSystemPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ConfigurationManager.unitSystem.set((String)newValue);
                        unitSystemPreference.setValue((String)newValue);
                        // The label at the same index as the chosen value builds the summary; if
                        // no value matches, the summary stays as it was. onUnitSystemChange then
                        // redraws the dependent fields, and returning true lets the list keep the
                        // value.
                        CharSequence[] entryVals = unitSystemPreference.getEntryValues();
                        for (int i = 0; i < entryVals.length; i++)
                            if (entryVals[i].equals(newValue)) {
                                unitSystemPreference.setSummary(getString(com.welvavex.mobile.android.R.string.unit_system_summary, unitSystemPreference.getEntries()[i]));
                                break;
                            }
                        onUnitSystemChange();
                        return true;
                    }
                }); 
                
            } else if (configItem == ConfigurationManager.facebookSetup) {
                facebookCheckbox = (CheckBoxPreference)setting;
                
                facebookCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A tap acts on the session, not on the box. An open Facebook session is
                        // closed and its token cleared; with no session a Facebook login starts.
                        // Returning false keeps the new value from being applied, and
                        // updateFacebookSummary sets the checked state from the real login state.
                        Session fbSession = getOutdoorsApplication().getFacebookSession();
                        if (fbSession != null) {
                            fbSession.closeAndClearTokenInformation();
                            updateFacebookSummary();
                        } else {
                            getOutdoorsApplication().loginToFacebook(WelvavexPreferenceActivity.this);
                        }
                        return false;
                    }
                });
                updateFacebookSummary();    
            } else if (configItem == ConfigurationManager.twitterSetup) {
                twitterCheckbox = (CheckBoxPreference)setting;
                
                // Built once at load and reused on every tap. The result comes back under TWITTER
                // and refreshes the summary.
                final Intent intent = new Intent(this, EditTwitterPreference.class);
                intent.setAction(Intent.ACTION_MAIN);
                
                twitterCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // When Twitter is already set up, the tap asks to confirm the disconnect
                        // through the managed dialog. Otherwise it opens the Twitter setup screen.
                        if (ConfigurationManager.twitterSetup.get()) {
                            showDialog(CONFIRM_TW_LOGOUT_DIALOG);
                        } else {
                            startActivityForResult(intent, TWITTER);
                        }
                        return true;
                    }
                });
            } else if (configItem == ConfigurationManager.selectedYouTubeAccnt) {
            	youTubePreference = (WelvavexListPreference)setting;
            	List<String> accntNames = new ArrayList<String>();
            	final String dontPostTxt = getResources().getString(R.string.dont_post_to_youtube);
            	final String addAnotherEntry = getResources().getString(R.string.add_an_existing_youtube_accnt);
            	
            	// The entries are each Google account name, then the fixed "don't post" and "add
            	// an account" labels. Labels and values are the same strings, so the listener
            	// tells the fixed entries apart by their text. A device with two accounts gives
            	// four entries; with none, the stored selection is cleared.
            	Account[] accounts = accntMnger.getAccountsByType("com.google");
            	if (accounts.length == 0) {
            		ConfigurationManager.selectedYouTubeAccnt.set("");
            	}
            	for (int i = 0; i < accounts.length; i++) {
            		accntNames.add(accounts[i].name);
            	}
            	accntNames.add(dontPostTxt);
            	accntNames.add(addAnotherEntry);
            	youTubePreference.setEntries(accntNames.toArray(new String[0]));
            	youTubePreference.setEntryValues(accntNames.toArray(new String[0]));
            	youTubePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,final Object newValue) {
						boolean allowChange = true;
						// Adding an account takes two async steps: add the account, then fetch a
						// token for the returned name. The name is stored only once the token
						// arrives. allowChange is false, so the list never keeps the "add" label
						// as its value. A cancel or error while adding does nothing.
						if (addAnotherEntry.equals(newValue))  {
							authorizer.addAccount(WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {
								
								@Override
								public void onSuccess(final String accntName) {
									authorizer.fetchAuthToken(accntName, WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {

										@Override
										public void onSuccess(String value) {
											ConfigurationManager.selectedYouTubeAccnt.set(accntName);
											updateYouTubeSummary();
										}

										@Override
										public void onCanceled() {
											// Do nothing.
										}

										@Override
										public void onError(Exception e) {
									    	Toast.makeText(WelvavexPreferenceActivity.this, com.welvavex.mobile.android.R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
									    	Log.w("TPA","Error fetching auth token for accnt " + accntName + " : " + e);
										}

										@Override
										public void onCredentialRequired(Intent intent) {
										}
									});
								}
									
								@Override
								public void onCanceled() {}

								@Override
								public void onError(Exception e) {}

								@Override
								public void onCredentialRequired(Intent intent) {}
							});	
							allowChange = false;	
						} else if (dontPostTxt.equals(newValue)) {
							ConfigurationManager.selectedYouTubeAccnt.set("");
							updateYouTubeSummary();
						} else {
							// Any other entry is an account name, stored only after its token
							// fetch succeeds. If a credential screen is required, it is started.
							// The list accepts the change right away because allowChange stays
							// true.
							authorizer.fetchAuthToken((String)newValue, WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {
								@Override
								public void onSuccess(String value) {
									ConfigurationManager.selectedYouTubeAccnt.set((String)newValue);
									updateYouTubeSummary();
								}

								@Override
								public void onCanceled() {
									// Do nothing.									
								}

								@Override
								public void onError(Exception e) {
							    	Toast.makeText(WelvavexPreferenceActivity.this, com.welvavex.mobile.android.R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
							    	Log.w("TPA","Error fetching auth token for accnt " + newValue + " : " + e);
								}

								@Override
								public void onCredentialRequired(Intent intent) {
									startActivity(intent);
								}
							});
						}
						return allowChange;
					}});
            	updateYouTubeSummary();
            } else if (configItem == ConfigurationManager.arrivalRadius) {
                arrivalRadiusPreference = (EditTextPreference)setting;
                // The summary prefix is captured before the first display.
                // updateDisplayArrivalRadius converts the stored metric value into the displayed
                // units and sets mUnits.
                arrivalRadiusSummary = (String) arrivalRadiusPreference.getSummary();
                updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.get());
                arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + mUnits);
                arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
                arrivalRadiusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            // The input is parsed as a whole number in the displayed units, so
                            // text such as "12.5" throws and only shows a toast. The listener
                            // returns false: updateArrivalRadius stores the metric value, and the
                            // text, including the open edit field, is set back from
                            // displayedArrivalRadiusValue.
                            updateArrivalRadius(Long.parseLong((String)newValue));
                            arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + mUnits);
                            arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
                            arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);
                        } catch (NumberFormatException e) {
                            Toast.makeText(WelvavexPreferenceActivity.this,
                                           "Invalid value provided for arrival radius!",
                                           Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
              
            } else if (configItem == ConfigurationManager.updateDistance) {
                updateDistancePreference = (EditTextPreference)setting;
                updateDistanceSummary = (String) updateDistancePreference.getSummary();
                // Same pattern as the arrival radius, but the value is stored as a double, and
                // these summaries put a space between the prefix and the value.
                double updateDistance = ConfigurationManager.updateDistance.getDouble();
                updateDisplayUpdateDistance(updateDistance);
                updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + mUnits);
                updateDistancePreference.setText(displayedUpdateDistanceValue);
                updateDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            // Passing true turns on the small-distance warning. A rejected or
                            // still-pending value leaves the shown text unchanged.
                            updateUpdateDistance(Long.parseLong((String)newValue), true);
                            updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + mUnits);
                            updateDistancePreference.setText(displayedUpdateDistanceValue);
                            updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
                        } catch (NumberFormatException e) {
                            Toast.makeText(WelvavexPreferenceActivity.this,
                                           "Invalid value provided for update distance!",
                                           Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
            } else if (configItem == ConfigurationManager.Maps.mapCacheSize) {
                mapCacheSizePreference = (EditTextPreference)setting;
                mapCacheSizeSummary = (String) mapCacheSizePreference.getSummary();
                // Stored in bytes and shown in megabytes by integer division. For example,
                // 52,428,800 bytes shows 50, and any remainder under one megabyte is dropped. The
                // preference is enabled only when the purchase manager reports that map caching is
                // available.
                long mapCacheSizeInMB = ConfigurationManager.Maps.mapCacheSize.get() / 1024 /1024;
                mapCacheSizePreference.setSummary(mapCacheSizeSummary + mapCacheSizeInMB + " mb");
                mapCacheSizePreference.setText(String.valueOf(mapCacheSizeInMB));
                mapCacheSizePreference.setEnabled(PurchaseManager.getInstance().isMapCachingAvailable());
                mapCacheSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        boolean handled = false;
                        // In demo mode the edit dialog, if one exists, is dismissed and a toast
                        // explains that the feature is not available. The click then counts as
                        // handled; otherwise it returns false.
                        if (PreferenceManager.getDefaultSharedPreferences(WelvavexPreferenceActivity.this).getBoolean("DEMO_MODE", false)) {
                            Dialog dialog = mapCacheSizePreference.getDialog();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(WelvavexPreferenceActivity.this,
                                           R.string.feature_not_available_in_demo,
                                           Toast.LENGTH_SHORT).show();
                            handled = true;
                        }
                        return handled;
                    }
                    
                });
                mapCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean hasNewValue = false;
                        try {
                            // For example, "50" becomes 50 * 1024 * 1024 = 52,428,800 bytes. The
                            // listener returns true only when parsing succeeds, so the preference
                            // keeps the text only then.
                            long newCacheSizeInMB = Long.parseLong((String)newValue);
                            long newCacheSizeInBytes = newCacheSizeInMB * 1024 * 1024;
                            mapCacheSizePreference.setSummary(mapCacheSizeSummary + newCacheSizeInMB + " mb");
                            ConfigurationManager.Maps.mapCacheSize.set(newCacheSizeInBytes);
                            hasNewValue = true;
                        } catch (NumberFormatException e) {
                            Toast.makeText(WelvavexPreferenceActivity.this,
                                           "Invalid value provided for map cache size!",
                                           Toast.LENGTH_SHORT).show();
                        }
                        return hasNewValue;
                    }
                });
            } else if (configItem == ConfigurationManager.datum) {
                datumPreference = (ListPreference)setting;
                datumPreference.setValue(ConfigurationManager.datum.get());
                datumPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Whether the list keeps the new datum depends entirely on what
                        // changeDatum returns.
                        return getOutdoorsApplication().changeDatum(newValue.toString(), WelvavexPreferenceActivity.this);
                    }
                }); 
            } else if (configItem == ConfigurationManager.locationFormat) {
                locationFormatPreference = (ListPreference)setting;
                locationFormatPreference.setValue(Long.toString(ConfigurationManager.locationFormat.get()));
                locationFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// The new value is the list's entry value as text, parsed to a format id. A
                	// non-null result from changeLocationFormat is taken as a datum that the
                	// format forced.
                	int selectedLocFormatId = Integer.parseInt(newValue.toString());
                	Datum forcedDatum = GeodeticUtil.changeLocationFormat(selectedLocFormatId);
                	// format id 4 is USNG, which requires WGS84
                	if(selectedLocFormatId == GeodeticCoordinate.LOCATION_FORMAT_USNG) {
                	    datumPreference.setEnabled(false);
                	    datumPreference.setSummary(R.string.usng_requires_wsg84_msg);
                	    // The list is reset from the configuration so it shows the datum now
                	    // stored, and a long toast names the format and the forced datum.
                	    if(forcedDatum != null) {
                		datumPreference.setValue(ConfigurationManager.datum.get());   
            			Toast.makeText(WelvavexPreferenceActivity.this, 
            				getResources().getString(R.string.applied_format_requires_datum_shift_msg,
            				    GeodeticCoordinate.getFormatNameById(selectedLocFormatId), forcedDatum.getName()), 
            				    Toast.LENGTH_LONG).show();
                	    }
                	} else {
                	    // Any other format enables datum choice again and restores the normal
                	    // summary.
                	    datumPreference.setEnabled(true);
                	    datumPreference.setSummary(R.string.gps_datum_summary);
                	}
                	return true;
                    }
                
                    
                    
                });                
            } else {
                // Plain binding. The widget state comes from the item's string form, and a
                // checkbox is checked only for "true" in any letter case. The listener writes the
                // new value's string form back to the item and returns true, so the preference
                // keeps it too.
                if (setting instanceof CheckBoxPreference) {
                    try {
                        ((CheckBoxPreference)setting).setChecked(Boolean.parseBoolean(configItem.toString()));
                    } catch (Exception e) {
                    }
                } else if (setting instanceof EditTextPreference) {
                    ((EditTextPreference)setting).setText(configItem.toString());
                } else if (setting instanceof ListPreference) {
                	((ListPreference)setting).setValue(configItem.toString());
                }
                setting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        configItem.setStringValue(newValue.toString());                    
                        return true;
                    }
                    
                });
            }
        }

        // Installed after the loop; it reuses the "version" preference whose summary was set
        // above.
        setupDebugEasterEgg();        
    }
    
    protected void setupActivatePref() {
    	activatePreference = (EditTextPreference) findPreference("activate");
    	if (activatePreference != null) {
    		activatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(Preference preference, Object newValue) {
    				// The code is upper-cased before it is sent. Returning false keeps the typed
    				// code out of the stored preference text.
    				String activationCode = (String) newValue;
    				ActivateSDCard activateSdCard = new ActivateSDCard(
    						new RestAPISuccessFailureListener() {

    							// On success: a toast is shown on the UI thread, purchases are
    							// synced, the maps activity opens with EXTRA_TAB_TYPE set to 1,
    							// and this screen finishes.
    							public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
    								runOnUiThread(
    										new Runnable() {
    											public void run() {
    												Toast.makeText(WelvavexPreferenceActivity.this,
    														R.string.activation_successful,
    														Toast.LENGTH_LONG).show();
    											}});
    								PurchaseManager.getInstance().syncPurchases(null);
    								Intent i = new Intent(WelvavexPreferenceActivity.this, OffTheGridMapsActivity.class);
    								i.putExtra("EXTRA_TAB_TYPE", 1);
    								startActivity(i);
    								finish();
    							}

    							public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
    								// A WelvavexException message is shown as is; any other failure
    								// shows the generic activation message.
    								String message = e instanceof WelvavexException ? e.getMessage() : getString(R.string.activation_failed);
    								runOnUiThread(
    										new Runnable() {
    											public void run() {
    												Toast.makeText(WelvavexPreferenceActivity.this,
    														message,
    														Toast.LENGTH_LONG).show();
    											}});
    							}}
    							,
    							null);
    				activateSdCard.setSdCode(activationCode.toUpperCase());
    				activateSdCard.execute();
    				return false;
    			}
    		});
    	}
    }
    
    protected void setupLoginPrefs() {
        // updateLoginState uses both preferences, so both must be on the screen before this runs.
        // The login listener below also assumes the login preference exists.
        loginPreference = findPreference("login");
        registerPreference = findPreference("register");
        updateLoginState();
        loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // When logged in, logout is confirmed through AlertDialogActivity with request
                // code 100, handled in onActivityResult. When logged out, the login flow starts
                // with this class's name and this screen finishes.
                if (getLoginManager().isUserLoggedIn()) {
                    showAlertDialog(100,
                                    R.string.logout,
                                    R.string.logout_confirmation,
                                    R.string.yes,
                                    R.string.no);
                } else {
                    getLoginManager().login(WelvavexPreferenceActivity.this, true, WelvavexPreferenceActivity.this.getClass().getName());
                    finish();
                }
                return true;
            }
        });
        if (registerPreference != null) {
            registerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // For a logged-in user, logout runs on a background thread behind a progress
                    // dialog. register is then called on the UI thread right after that thread
                    // starts.
                    if (getLoginManager().isUserLoggedIn()) {
                        final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
                        progress.setMessage(getString(R.string.logout_wait_msg));
                        progress.show();
                        new Thread() {
                            public void run() {
                                getLoginManager().logout();
                                progress.dismiss();
                            }
                        }.start();
                    }
                    getLoginManager().register(WelvavexPreferenceActivity.this);
                    return true;
                }});
        }
    }
    
    /**
     * Switches the login title and summary and whether register can be used. It then refreshes the
     * social summaries, because whether they are enabled depends on the login state.
     */
    protected void updateLoginState() {
        registerPreference.setTitle(R.string.register_pref_title);
        if (getLoginManager().isUserLoggedIn()) {
            loginPreference.setTitle(R.string.logout_pref_title);
            loginPreference.setSummary(String.format(getString(R.string.logged_in_summary), getDisplayUsername()));
            registerPreference.setEnabled(false);
        } else {
            loginPreference.setTitle(R.string.login_pref_title);
            loginPreference.setSummary(getString(R.string.logged_out_summary));
            registerPreference.setEnabled(true);
        }
        updateSocialNetworkSummaries();
    }
    
    /**
     * Counts taps on the version preference and is never reset. From the fifth tap on, every tap
     * sets forceDebug again and shows the toast.
     */
    private int debugTouchCount = 0;
    
    protected void setupDebugEasterEgg() {
        final Preference versionPreference = findPreference("version");
        
        if (versionPreference != null) {
            versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    debugTouchCount++;
                    if (debugTouchCount >= 5) {
                        ConfigurationManager.forceDebug.set(true);
                        Toast.makeText(WelvavexPreferenceActivity.this, "Debug Enabled", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        }
    }
    
    /**
     * showDialog calls this once per id and reuses the dialog it returns. Both buttons of the
     * Facebook dialog only dismiss it. Yes in the Twitter dialog runs logoutTW. Any other id
     * returns null.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == CONFIRM_FB_LOGOUT_DIALOG) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.facebook_logout_confirm);
            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog = dialogBuilder.create();
        } else if (id == CONFIRM_TW_LOGOUT_DIALOG) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.twitter_logout_confirm);
            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    logoutTW();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog = dialogBuilder.create();            
        }
        return dialog;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OutdoorsApplication.REQUEST_CODE_FACEBOOK) {
            // The Facebook result goes to the active session so it can finish its login flow; with
            // no active session it is dropped.
            Session fbSession = Session.getActiveSession();
            if (fbSession != null) {
                fbSession.onActivityResult(this, requestCode, resultCode, data);
            }
        } else if (requestCode == YOUTUBE) {	
        	updateYouTubeSummary();
        } else if (requestCode == TWITTER) {
            updateTwitterSummary();
        } else if (requestCode == 57) {
        	if (resultCode == 2 && youTubePreference != null) {
        		youTubePreference.onClick();
        	}
        } else if (requestCode == 100) {
        	if (resultCode == 2) {
        		final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
        		progress.setMessage(getString(R.string.logout_wait_msg));
        		progress.show();
        		
        		new Thread() {
        			public void run() {
        				getLoginManager().logout();
        				progress.dismiss();
        				runOnUiThread(new Runnable() {
        					
        					public void run() {
        						updateLoginState();
        						if (weightPreference != null) {
        					        updateDisplayWeight(weightPreference);
        					    }
        					}
        				});
        			}
        		}.start();
        	}
        }
        // super runs for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void initCommonResources() {
        // For each name in the common_resource array, this looks up a static int field of that
        // name on R.string by reflection. It resolves the text and registers it in ResourceManager
        // under the same name. A name with no such field leaves resourceId at -1 and is skipped;
        // for example, "ok" resolves through R.string.ok.
        Class<R.string> stringClass = R.string.class;
        String[] resourceKeys = getResources().getStringArray(R.array.common_resource);
        for (int i = 0; i < resourceKeys.length; i++) {
            String resourceKey = resourceKeys[i];
            int resourceId = -1;
            try {
                Field f = stringClass.getField(resourceKey);
                resourceId = f.getInt(stringClass);
            } catch (Exception e) {}
            if (resourceId != -1) {
                String resourceValue = getString(resourceId);
                ResourceManager.addResource(resourceKey, resourceValue);
            }
        }        
    }
  
    /**
     * The weight is stored in metric, and the unit formatter turns it into display text. A stored
     * value of zero or below shows an empty field, so the hint appears. The dialog title shows the
     * current weight unit, and the stored string must parse as a double.
     */
    protected void updateDisplayWeight(EditTextPreference weightPreference) {
        UnitFormatter uf = new UnitFormatter();
        weightPreference.getEditText().setHint(getString(R.string.enter_weight_hint));
        weightPreference.setDialogTitle(getString(R.string.weight) + 
                " (" + uf.getWeightUnits() + ")");
        String initialWeightValue = ConfigurationManager.weight.get();
        if(Double.parseDouble(initialWeightValue) > 0) {
            initialWeightValue = uf.getFormattedWeightWithoutUnit(initialWeightValue);
            weightPreference.getEditText().setText(initialWeightValue);
            weightPreference.setText(initialWeightValue);            
        } else {
            weightPreference.getEditText().setText("");
            weightPreference.setText("");
        }
    }
    
    /**
     * Takes the distance in the displayed units. The metric limits of 0 and 1000 are converted to
     * feet and truncated by the long cast for English units. An out-of-range value shows the
     * limits and restores the old text. An in-range value stores the metric radius, also truncated
     * to a long when converted from feet.
     */
    private void updateArrivalRadius(long distance) {
        if (!String.valueOf(MathUtil.round(distance, 0)).equals(displayedArrivalRadiusValue)) { 
            String units = " " + getString(R.string.meters_lower_case);
            mUnits = " (" + getString(R.string.meters) + ")";
            long upperLimit = 1000;
            long lowerLimit = 0;
            long radiusInMetric = distance;
            if (ConfigurationManager.unitSystem.get().equals("english")) {
                units = getString(R.string.feet_lower_case);
                mUnits = " (" + getString(R.string.feet) + ")";
                radiusInMetric = (long)GeodeticUtil.convert(distance, GeodeticUtil.feet, GeodeticUtil.meters);
                upperLimit = (long)GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet);
                lowerLimit = (long)GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet);
               
            }
            if (distance > upperLimit || distance < lowerLimit) {
                    Toast.makeText(this, getString(R.string.arrival_radius_message) + " " + lowerLimit + " " + getString(R.string.and) + " " + upperLimit + " " + units, Toast.LENGTH_LONG).show();
                    arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
            } else {
                    ConfigurationManager.arrivalRadius.set(radiusInMetric);
                    displayedArrivalRadiusValue = String.valueOf(MathUtil.round(distance, 0));
                    // Drops the decimal part of the rounded text, for example "25.0" becomes "25",
                    // so it matches what the user typed and the guard above works.
                    displayedArrivalRadiusValue = displayedArrivalRadiusValue.indexOf('.') > -1 ?
                            displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
                    arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + mUnits);
            }
        }
    }
    
    /**
     * Allowed range is 1 to 1000 meters, converted and truncated for feet. The recommended minimum
     * of 3.048 meters is exactly 10 feet. For example, a metric entry of 2 is in range but under
     * 3.048, so with warnIfTooSmall the user is asked before it is stored.
     */
    private void updateUpdateDistance(long distance, boolean warnIfTooSmall) {
        if (!String.valueOf(MathUtil.round(distance, 0)).equals(displayedUpdateDistanceValue)) { 
            String units = getString(R.string.meters_lower_case);
            mUnits = " (" + getString(R.string.meters) + ")";
            long upperLimit = 1000;
            long lowerLimit = 1;
            double recommendedLimit = 3.048;
            double udInMetric = distance;
            if (ConfigurationManager.unitSystem.get().equals("english")) {
                units = " " + getString(R.string.feet_lower_case);
                mUnits = " (" + getString(R.string.feet) + ")";
                udInMetric = GeodeticUtil.convert(distance, GeodeticUtil.feet, GeodeticUtil.meters);
                upperLimit = (long)GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet);
                lowerLimit = (long)GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet);
                recommendedLimit = GeodeticUtil.convert(recommendedLimit, GeodeticUtil.meters, GeodeticUtil.feet);
            }
            if (distance > upperLimit || distance < lowerLimit) {
                Toast.makeText(this, getString(R.string.update_distance_message) + " " + lowerLimit + " " + getString(R.string.and) + " " + upperLimit + " " + units, Toast.LENGTH_LONG).show();
                updateDistancePreference.setText(displayedUpdateDistanceValue);
            } else if (warnIfTooSmall && udInMetric < 3.048) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setMessage(getString(R.string.update_distance_warning, MathUtil.round(recommendedLimit, 0) + " " + units))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set it anyways
                        updateUpdateDistance(distance, false);
                        updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + mUnits);
                        updateDistancePreference.setText(displayedUpdateDistanceValue);
                        updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            } else {
                // Unlike the arrival radius, the metric value is stored as a double without
                // truncation.
                ConfigurationManager.updateDistance.set(udInMetric);
                displayedUpdateDistanceValue = String.valueOf(MathUtil.round(distance, 0));
                displayedUpdateDistanceValue = displayedUpdateDistanceValue.indexOf('.') > -1 ?
                        displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;
                updateDistancePreference.setSummary(updateDistanceSummary + displayedUpdateDistanceValue + mUnits);
            }
        }
    }
    
    /**
     * Converts the stored meters into feet for English units, sets mUnits and drops the decimal
     * part. arrivalRadiusPreference must already be bound.
     */
    private void updateDisplayArrivalRadius(double radius) {
        if (ConfigurationManager.unitSystem.get().equals("english")) {
            mUnits = " (" + getString(R.string.feet) + ")";
            radius = GeodeticUtil.convert(radius, GeodeticUtil.meters, GeodeticUtil.feet);
        } else {
            mUnits = " (" + getString(R.string.meters) + ")";
        }
        displayedArrivalRadiusValue = String.valueOf(MathUtil.round(radius, 0));
        displayedArrivalRadiusValue = displayedArrivalRadiusValue.indexOf('.') > -1 ?
                displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
        arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + mUnits);
    }

    /**
     * Same conversion as for the arrival radius, applied to the update distance;
     * updateDistancePreference must already be bound.
     */
    private void updateDisplayUpdateDistance(double updateDistance) {
        if (ConfigurationManager.unitSystem.get().equals("english")) {
            mUnits = " (" + getString(R.string.feet) + ")";
            updateDistance = GeodeticUtil.convert(updateDistance, GeodeticUtil.meters, GeodeticUtil.feet);
        } else {
            mUnits = " (" + getString(R.string.meters) + ")";
        }
        displayedUpdateDistanceValue = String.valueOf(MathUtil.round(updateDistance, 0));
        displayedUpdateDistanceValue = displayedUpdateDistanceValue.indexOf('.') > -1 ?
                displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;
        updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + mUnits);
    }

    /**
     * Called after any login change and after each social sync, so all three reflect the current
     * state together.
     */
    private void updateSocialNetworkSummaries() {
        updateFacebookSummary();
        updateTwitterSummary();
        updateYouTubeSummary();
    }
    
    private void updateFacebookSummary() {
        if (facebookCheckbox != null) {
            // Can be changed only while logged in to the app; the checked state always follows the
            // actual Facebook login.
            facebookCheckbox.setEnabled(getLoginManager().isUserLoggedIn());
            boolean fbLoggedIn = getOutdoorsApplication().isLoggedInToFacebook();
            facebookCheckbox.setChecked(fbLoggedIn);
            facebookCheckbox.setSummary(getString(R.string.facebook) + ": "
                    + (fbLoggedIn ? getString(R.string.on)
                            : getString(R.string.off)));
        }
    }
    
    private void updateTwitterSummary() {
        if (twitterCheckbox != null) {
            twitterCheckbox.setSummary(getString(R.string.twitter) + ": " + (ConfigurationManager.twitterSetup.get() ? getString(R.string.on) : getString(R.string.off)));
            twitterCheckbox.setChecked(ConfigurationManager.twitterSetup.get());
            // Enabled only when the user is logged in and the application reports its social
            // networks as updated.
            twitterCheckbox.setEnabled(getLoginManager().isUserLoggedIn() && ((WelvavexBaseApplication)getApplication()).socialNetworksUpdated());
        }
    }
    
    private void updateYouTubeSummary() {
	if (youTubePreference != null) {
	    // The stored name is trimmed, and an empty name shows the "off" label.
	    String accnt = ConfigurationManager.selectedYouTubeAccnt.get().trim();
	    youTubePreference.setSummary(getString(R.string.youtube) + ": " + (accnt.length()>0 ? accnt : getString(R.string.off)));
	    youTubePreference.setEnabled(getLoginManager().isUserLoggedIn());
	}
    }
    
    protected void startConditionalYouTubeResetAndReconnection() {
        // Each stored YouTube setting that is set gets cleared, but the dialog appears only when
        // all three were set. For example, with a username and the upload flag set but a blank
        // password, both are cleared and no dialog is shown.
        boolean ytdUsernameSet = (ConfigurationManager.youtubeUserName.get().trim().length() > 0);
        boolean ytdPasswordSet = (ConfigurationManager.youtubePassword.get().trim().length() > 0);
        boolean ytdAccntConnected = ConfigurationManager.uploadToYoutube.get();
        Log.i("CH", "ytdUsernameSet = " + ytdUsernameSet + " - ytdPasswordSet = " + ytdPasswordSet + " - ytdAccntConnected = " + ytdAccntConnected);
        if (ytdUsernameSet) {
        	ConfigurationManager.youtubeUserName.set("");
        }
        if (ytdPasswordSet) {
        	ConfigurationManager.youtubePassword.set("");
        }
        if (ytdAccntConnected) {
        	ConfigurationManager.uploadToYoutube.set(false);
        }
        if (ytdUsernameSet && ytdPasswordSet && ytdAccntConnected) {
        	showAlertDialog(57, R.string.youtube, R.string.youtube_connection_changed_msg, R.string.yes, R.string.no);
        }
    }
    
    /**
     * Title and button texts are passed as resource ids, and the message as an already resolved
     * string. requestCode comes back to onActivityResult.
     */
    protected void showAlertDialog(int requestCode, int titleId, int messageId, int posId, int negId) {
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("title", titleId);
        intent.putExtra("messageText", getString(messageId));
        intent.putExtra("pos", posId);
        intent.putExtra("neg", negId);
        // onActivityResult handles request codes 57 and 100 from this dialog; any other code only
        // reaches super.
        startActivityForResult(intent, requestCode);
    }
    
    protected void clearMapCache() {
        final MapPackManager mapPackManager =
            ((OutdoorsApplication)getApplication()).getMapPackManager();
        // Without a map pack manager there is nothing to clear, and a no-SD-card toast is shown
        // instead. Otherwise the cache is cleared on a new thread, which dismisses the progress
        // dialog when done.
        if (mapPackManager != null) {
            final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
            progress.setMessage(getString(R.string.loading));
            progress.show();
            new Thread() {
                public void run() {
                    mapPackManager.clearAutomaticCache();
                    progress.dismiss();
                }
            }.start();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(WelvavexPreferenceActivity.this,
                                   R.string.error_no_sd_card,
                                   Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    
    public void logoutTW() {
        // Does nothing unless Twitter is set up. On success the flag, username and password are
        // cleared, and the toast and checkbox run through runOnUiThread. On failure the
        // exception's own message is shown.
        if (ConfigurationManager.twitterSetup.get()) {
            DisconnectSocialNetwork dsn = new DisconnectSocialNetwork(
                    new RestAPISuccessFailureListener() {

                        @Override
                        public void onRestAPIMethodCallSuccess(
                                RestAPIMethod successfulMethod) {
                            ConfigurationManager.twitterSetup.set(false);
                            ConfigurationManager.twitterUsername.set("");
                            ConfigurationManager.twitterPassword.set("");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(WelvavexPreferenceActivity.this,
                                                   R.string.twitter_logout_success, 
                                                   Toast.LENGTH_LONG).show();
                                    updateTwitterSummary();
                                    twitterCheckbox.setChecked(false);
                                }
                            });
                        }

                        @Override
                        public void onRestAPIMethodCallFailure(
                                RestAPIMethod failedMethod, final Exception e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(WelvavexPreferenceActivity.this,
                                                    e.getMessage(), 
                                                    Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }, "Twitter");
            dsn.execute(true);
        }
    }
}
