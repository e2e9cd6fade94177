/*
 * Runs the enrollment screen: the user types an account name, ticks the terms box and presses
 * enroll to start registration. The screen also opens the create-account, learn-more and terms
 * pages, can switch to the setup wizard, and shows a label with the device ID and app version.
 * onCreate picks one of three ways to get the ID. The system-service path disables the enroll
 * button and hides the wizard link until the service client connects. The Android TV path on API
 * 29 and later first checks whether that service is present. Otherwise the ID is read directly,
 * with an OEM retry when it comes back empty. The "group" preference pre-fills the account field
 * and stores the last name entered.
 */
package com.android.bthsrv.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.atv.ATVManager;
import com.android.bthsrv.ui.wizard.RegisterAsyncTask;
import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.scmanager.SCManagerHelper;
import com.belrorel.lib.R;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple activity that allow the user to enter his account name.
 */
public class EnrollActivityOld extends RemoteFocusActivity {
    static Logger log = LoggerFactory.getLogger(EnrollActivityOld.class);
    
    /**
     * Both fields are toggled by setControlsState from background callbacks, so they are assigned
     * in onCreate before any ID lookup starts.
     */
    private Button buttonEnroll;
    private TextView textViewWizard;

    /**
     * onEnroll reads this field and saves it under the "group" preference.
     */
    private EditText editTextAccountName;

    /**
     * Enrollment is refused until this box is checked.
     */
    private CheckBox checkBoxTerms;

    
    /**
     * Lists the enroll screen's focusable views to the base class for its focus recovery.
     */
    @Override
	protected int[] getFocusRecoveryCandidates() {
		return new int[] {
				R.id.editTextAccountName,
				R.id.buttonEnroll, 
				R.id.buttonCreateAccount, 
				R.id.textViewWizard, 
				R.id.checkBoxTerms};
	}

	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before any of the findViewById calls below, or they return null.
		setContentView(R.layout.activity_enroll2);

        // The shared manager is initialised with the application context rather than the activity.
        Manager.get().init(getApplicationContext());
        
        TextView textViewLearnMore = findViewById(R.id.textViewLearn);
		// The learn-more view is the only one here looked up with a null check, so the layout may
		// leave it out.
		if (null != textViewLearnMore) {
        	textViewLearnMore.setClickable(true);
        	textViewLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	onLearnMoreClicked();
                }
            });
        }
        
        Button buttonCreateAccount = findViewById(R.id.buttonCreateAccount);
        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onButtonCreateAccountClicked();
            }
        });
        
        textViewWizard = findViewById(R.id.textViewWizard);
        textViewWizard.setClickable(true);
        textViewWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onWizard();
            }
        });
        
        TextView textViewTerms = findViewById(R.id.textViewTerms);
        textViewTerms.setClickable(true);
        textViewTerms.setPaintFlags(textViewTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onTerms();
            }
        });
        
        checkBoxTerms = findViewById(R.id.checkBoxTerms);
        // The terms checkbox takes the first focus.
        checkBoxTerms.requestFocus();
        
        buttonEnroll = findViewById(R.id.buttonEnroll);
        buttonEnroll.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		onEnroll();
        	}
		});
        
        editTextAccountName = findViewById(R.id.editTextAccountName);
        
        // With OEM pre-enroll registration the field is not filled with the last saved "group"
        // value.
        if (!ConfigManager.isOemRegistrationPreEnroll(this)) {
	        String lastUsedAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("group", "");
	        editTextAccountName.setText(lastUsedAccount);
        }
        
        // This view is optional in the layout. When present, its text is built from the app name
        // string.
        View tvViso = findViewById(R.id.textViewVisoDeviceManagement);
        if (tvViso != null) {
        	((TextView) tvViso).setText(getString(R.string.radix_viso_device_management_platform_is_making_remote_device_management, getString(R.string.viso_app_name)));
        }
        
        TextView textIfYouDontAlreadyHave = findViewById(R.id.textViewIfYouDontAlreadyHave);
        textIfYouDontAlreadyHave.setText(getString(R.string.if_you_dont_have_an_account, getString(R.string.viso_app_name)));
        
        TextView textIfYouAlreadyHave = findViewById(R.id.textViewIfYouAlreadyHave);
        textIfYouAlreadyHave.setText(getString(R.string.if_you_already_have_account2, getString(R.string.viso_app_name)));

        try {
        	// Only one ID path runs. Any exception is logged so the rest of onCreate, including
        	// fixScale, still runs.
        	if (ConfigManager.get().is10WithSystem(this) || OEMManager.get().isSystemEmbedded()) {
        		handle10WithSystem();
        	}
        	else {
        		// Android TV on API 29+ first checks for the system service and may then switch to
        		// the system path.
        		if (ATVManager.get().isATV(this) && Build.VERSION.SDK_INT >= 29) {
        			handleATV29CheckForSystem();
        		}
        		else {
        			getIDAndGenLabel();
        		}
        	}
        } catch (Exception e) {
            log.error("", e);
        }
        
        // Kept in its own try so a scaling failure cannot undo the setup above.
        try {
        	fixScale();
        }
        catch (Exception ex) {
        	log.error("fixScale failed", ex);
        }
    }
    

    
	/**
	 * Computes scale = current densityDpi / DENSITY_DEVICE_STABLE. For example, 480 / 320 gives
	 * 1.5 when the user enlarged the display size. It then shrinks the text of the main views and
	 * rescales one margin. Below API 24, or if reading the density fails, the scale stays 1 and
	 * nothing is changed.
	 */
	private void fixScale() {
    	float curScale = 1.0f;
		try {
			int dens = getResources().getDisplayMetrics().densityDpi;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				int baseDisplayDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;
				float curDens = dens;
				curScale = curDens / baseDisplayDensity;
			}
		}
		catch (Exception ex) {
			log.error("failed to get current scale, using scale 1", ex);
		}

    	// An exact 1.0 means the display size is the device default, so the layout is left as
    	// inflated.
    	if (curScale == 1.0f) {
    		return;
    	}


		TextView textViewVisoDeviceManagement = findViewById(R.id.textViewVisoDeviceManagement);
		float textSize1 = textViewVisoDeviceManagement.getTextSize();
		// Divides by the scale twice, truncating in between. A 45px size at scale 1.5 becomes
		// (int)30 = 30, then 20.0px. Every view below gets this same size, taken from the Viso
		// text view.
		int textSize1Int1 = (int)(textSize1 / curScale);
		float textSize1Int2 = textSize1Int1 / curScale;
		textViewVisoDeviceManagement.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2);
		
		// This ID is cast to Button here, so the layout must declare it as a Button; onCreate only
		// needs a TextView.
		Button button = findViewById(R.id.textViewLearn);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2);
		
		TextView textViewIfYouDontAlreadyHave = findViewById(R.id.textViewIfYouDontAlreadyHave);
		textViewIfYouDontAlreadyHave.getLayoutParams();
		textViewIfYouDontAlreadyHave.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2);
		
		
		Button buttonCreateAccount = findViewById(R.id.buttonCreateAccount);
		buttonCreateAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2); 
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonCreateAccount.getLayoutParams();
		// The margin is 80 px times the scale, e.g. 120 at 1.5. The cast requires the button's
		// parent to be a ConstraintLayout.
		params.bottomMargin = (int) (80.0f * curScale);
		buttonCreateAccount.setLayoutParams(params);
		
		TextView textViewIfYouAlreadyHave = findViewById(R.id.textViewIfYouAlreadyHave);
		textViewIfYouAlreadyHave.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2);

		Button buttonEnroll = findViewById(R.id.buttonEnroll);
		buttonEnroll.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1Int2);
    }

	/**
	 * The label is shown at once, with the "cannot detect" text when the ID is empty. Only an
	 * empty ID combined with OEM ID mode starts the slower OEM lookup.
	 */
	private void getIDAndGenLabel() {
		try {
			String id = null;
			id = ConfigManager.get().getID(this);

			genIdLabel(id);
			
	    	if (StringUtils.isEmpty(id)) {
	    		if (OEMManager.get().isUseOemID()) {
	    			handleOemCantFindID();
	    		}
	    	}
		} catch (Exception e) {
			log.error("", e);
		}
	}

    /**
     * After the SCManagerHelper check finishes, a worker thread decides the path. If the service
     * is being installed, it polls every 100 ms and stops early once the service is available. If
     * the service is still unavailable after the wait, nothing further runs and the label keeps
     * its XML text. If no install is under way, the direct ID lookup runs instead.
     */
    private void handleATV29CheckForSystem() {
    	SCManagerHelper.checkCurrentDeviceWithProgress(this, new Runnable() {
			@Override
			public void run() {
				Thread thread = new Thread(new Runnable() {
			        @Override
			        public void run() {
			        	if (SCManagerHelper.installingSCManager) {
			        		// wait up to 30 seconds for the system service to become available
							for (int i = 0; i < 300; i++) {
								if (SCManagerClient.get().isSystemAvailable(EnrollActivityOld.this)) {
									break;
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// An interrupt is only logged; polling continues with the next
									// iteration.
									log.error("", e);
								}
							}
				        
							// UI changes must go back to the main thread, since this code runs on
							// the worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (SCManagerClient.get().isSystemAvailable(EnrollActivityOld.this)) {
										handle10WithSystem();
									}
								}
							});
			        	}
			        	else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getIDAndGenLabel();
								}
							});
			        	}
			        }
				});
				thread.setName("handleATV29CheckForSystem thread");
				thread.start();
			}
    	});		
	}

    /**
     * Disables enroll, hides the wizard link and shows a placeholder label, then initialises the
     * service client. A worker thread waits for the connection and reads the ID, then re-enables
     * the controls and shows the real ID on the UI thread. The "please wait" and "ready" toasts
     * appear only if the client was not already active at the start.
     */
    private void handle10WithSystem() {
    	try {
    		setControlsState(false);
    		
    		boolean active = SCManagerClient.get().active;
    		if (!active) {
    			Toast.makeText(EnrollActivityOld.this, getString(R.string.initializing_please_wait), Toast.LENGTH_LONG).show();
    		}
    		genIdLabel(getString(R.string.retrieving_device_id));
    		SCManagerClient.get().init(this);
    		
    		// The inner classes need a final copy of the flag to decide later whether to show the
    		// "ready" toast.
    		final boolean finalWasActiveAtStart = active;
    		
    		Thread thread = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
						// The connect call runs off the main thread. Its callback reads the ID on
						// whatever thread it is called on and hands the result to the UI thread.
						SCManagerClient.get().connectToSCManagerAndDOWhenReady(EnrollActivityOld.this, new Runnable() {
					    	@Override
					    	public void run() {
					    		try {
					    			String id = ConfigManager.get().getID(EnrollActivityOld.this);
					    			
					    			runOnUiThread(new Runnable() {
					    				@Override
					    				public void run() {
					    					try {
												setControlsState(true);
								    			genIdLabel(id);
								    			if (!finalWasActiveAtStart) {
									    			Toast.makeText(EnrollActivityOld.this, getString(R.string.initializing_done_and_ready), Toast.LENGTH_LONG).show();
								    			}
											} catch (Exception e) {
												log.error("", e);
											}
					    				}
					    			});
					    		} catch (Exception e) {
					    			log.error("", e);
					    		}
					    	}
					    });
			    	} catch (Exception e) {
			    		log.error("", e);
			    	}
			    }
			});
			thread.setName("handle10WithSystem thread");
			thread.start();
    	} catch (Exception e) {
    		log.error("", e);
    	}
	}

	/**
	 * INVISIBLE hides the wizard link but keeps its space in the layout, so nothing shifts while
	 * it is disabled.
	 */
	private void setControlsState(boolean active) {
		if (buttonEnroll != null) {
			buttonEnroll.setEnabled(active);
		}
		if (textViewWizard != null) {
			if (active) {
				textViewWizard.setVisibility(View.VISIBLE);
			}
			else {
				textViewWizard.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Fetches the ID again in an AsyncTask behind a progress dialog, using the two-argument getID
	 * overload. If the result is still empty, OEMManager takes over, and its callback re-reads the
	 * ID with the plain overload to refresh the label.
	 */
	private void handleOemCantFindID() {
    	AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
        	private ProgressDialog progressDialog;
			
        	@Override
        	protected void onPreExecute() {
				progressDialog = ProgressDialog.show(EnrollActivityOld.this, "", getText(R.string.retrieving_device_id));
			}
			
			@Override
			protected Object doInBackground(Void... params) {
				return ConfigManager.get().getID(EnrollActivityOld.this, true);
			}
			
			@Override
        	protected void onPostExecute(Object result) {
				// The dialog is dismissed before either outcome, so it never stays on screen after
				// the lookup.
				progressDialog.dismiss();

				String id = (String) result;
				
				if (StringUtils.isEmpty(id)) {
					OEMManager.get().onCantFindIDInEnroll(EnrollActivityOld.this, new Runnable() {
						@Override
						public void run() {
			    			try {
								String id2 = ConfigManager.get().getID(EnrollActivityOld.this);
								genIdLabel(id2);
							} catch (Exception e) {
								log.error("", e);
							}
						}
					});
				}
				else {
					try {
						genIdLabel(id);
					} catch (Exception e) {
						log.error("", e);
					}
				}
			}
			
		};
		
		task.execute();
	}

	/**
	 * Builds "ID: <id> [Version: <versionName>]", e.g. "ID: abc [Version: x.y]". An empty or null
	 * ID is replaced by the "cannot detect device ID" string. Callers catch the package-lookup
	 * exception.
	 */
	private void genIdLabel(String idex) throws PackageManager.NameNotFoundException {
		String id = idex;
		if (StringUtils.isEmpty(id)) {
			id = getString(R.string.cannot_detect_device_id);
		}
		PackageInfo packageInfo = getPackageManager().getPackageInfo(
				getPackageName(), 0);
		String version = packageInfo.versionName;
		String text = "ID: " + id + " [Version: " + version + "]";
		TextView textViewVersion = findViewById(R.id.textViewVersion);
		textViewVersion.setText(text);
	}

    /**
     * The checks run in order: non-empty name, then save the name, then the terms box, then clear
     * "show_wizard" and register. Because of this order, the name is saved even when the terms box
     * is unticked.
     */
    private void onEnroll() {
    	if (StringUtils.isEmpty(editTextAccountName.getText().toString())) {
    		Toast.makeText(EnrollActivityOld.this, getString(R.string.account_name_cannot_be_empty), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
        // commit() writes synchronously, so the value is on disk before the terms check can
        // return.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("group", editTextAccountName.getText().toString()).commit();
        
        if (!checkBoxTerms.isChecked()) {
        	Toast.makeText(EnrollActivityOld.this, R.string.please_agree_to_the_terms_and_conditions, Toast.LENGTH_LONG).show();
        	return;
        }
        
        // Registration only starts after the flag is cleared, so the wizard is not offered again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_wizard", false).commit();

    	RegisterAsyncTask.registerAsync(this);
    }
    
    private void onWizard() {
		Intent intent = new Intent(getApplicationContext(), WizardMainActivityImpl.class);
	    // The flags reuse an existing wizard instance instead of stacking a new one. The enroll
	    // screen then finishes.
	    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
    }
    
    private void onTerms() {
    	// On Android TV the terms page is shown in a WebView dialog from the string resource, and
    	// the "landing_terms" preference is not consulted. Elsewhere the preference can override
    	// the URL opened in a browser.
    	if (ATVManager.get().isATV(this)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		WebView wv = new WebView(this);
    		wv.loadUrl(getString(R.string.landing_terms));
          
    		LinearLayout layout = new LinearLayout(this);
    		layout.setOrientation(LinearLayout.VERTICAL);
          
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(30, 20, 30, 0);
    		layout.addView(wv,params);

    		builder.setView(layout);
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});

    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
        	
        	String landingTerms = getString(R.string.landing_terms);
        	landingTerms = PreferenceManager.getDefaultSharedPreferences(this).getString("landing_terms", landingTerms);
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingTerms));
            startActivity(browserIntent);
    	}
    }
    
    private void onButtonCreateAccountClicked() {
    	String landingCreateAccount = getString(R.string.landing_createaccount);
    	// The "landing_create_account" preference overrides the resource URL. The resource value
    	// is only the default.
    	landingCreateAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("landing_create_account", landingCreateAccount);
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingCreateAccount));
        startActivity(browserIntent);	
     }
    
    private void onLearnMoreClicked() {
    	String landingLearnMore = getString(R.string.landing_learn_more_html);
    	// Same override pattern as the create-account link, using the "landing_learn_more_html"
    	// key.
    	landingLearnMore = PreferenceManager.getDefaultSharedPreferences(this).getString("landing_learn_more_html", landingLearnMore);
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingLearnMore));
        startActivity(browserIntent);	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.debug("onCreateOptionsMenu");
    	// Menu inflation and handling are delegated to ActionMenuHelper with the wizard action-bar
    	// menu.
    	return ActionMenuHelper.get().onCreateOptionsMenu(this, menu, R.menu.wizard_action_bar_menu);
    }

  
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem tokenMenu = menu.findItem(R.id.menu_token_session);
        if (tokenMenu != null) {
           // The token item is made visible only when OEM registration is enabled. It is never
           // hidden here, so its default comes from the menu resource.
           boolean doOem = PreferenceManager.getDefaultSharedPreferences(EnrollActivityOld.this).getBoolean("do_oem_registration", false);
           if (doOem) {
              tokenMenu.setVisible(true);
           }
        }
        // If the privacy-policy item is absent, findItem returns null and the resulting exception
        // is logged rather than breaking menu preparation.
        try {
				MenuItem privacyPolicyMenu = menu.findItem(R.id.menu_privacy_policy);
				if (StringUtils.equalsIgnoreCase("mdm", "mdmplay")) {
					privacyPolicyMenu.setVisible(true);
				}
				else {
					privacyPolicyMenu.setVisible(false);
				}
  		} catch (Exception e) {
			log.error("", e);
		}

        // Returning true keeps the menu displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		return ActionMenuHelper.get().onOptionsItemSelected(this, item);
    }
}
