package com.android.bthsrv.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.bthsrv.AntiTheftService;
import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.bellalia.mdmlauncher.ui.KioskMainButtonsDialog;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.lib.R;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.PasswordDialog3;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Stateless singleton created through the holder class on the first get(). It holds the shared
 * options-menu logic for activities.
 */
public class ActionMenuHelper {
	static Logger log = LoggerFactory.getLogger( ActionMenuHelper.class );
	
	private ActionMenuHelper() {
		
	}
	
	public boolean onCreateOptionsMenu(Activity activity, Menu menu, int menuResId) {
	    MenuInflater inflater = activity.getMenuInflater();
	    inflater.inflate(menuResId, menu);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
		MenuItem removeDeviceOwnerItem = menu.findItem(R.id.menu_remove_device_owner);
		
		boolean isDeviceOwner = ProcessTools.deviceOwner;
		
		// System builds also ask SCManagerClient, so device-owner status can come from there as
		// well. A failed query leaves the earlier value.
		if (ProcessTools.system) {
			try {
				if (SCManagerClient.get().isDeviceOwnerApp(activity.getPackageName())) { 
					isDeviceOwner = true;
				}
			}
			catch (Exception ex) {
				log.error("", ex);
			}
		}
		
		try {
			// The two literals compared here never match, so the privacy policy item is always
			// hidden.
			if(StringUtils.equalsIgnoreCase("smart", "mdmplay"))
			{
				MenuItem privacyPolicy = menu.findItem(R.id.menu_privacy_policy);
				privacyPolicy.setVisible(true);
			} else {
				MenuItem privacyPolicy = menu.findItem(R.id.menu_privacy_policy);
				privacyPolicy.setVisible(false);
			}
		} catch (Exception e) {
			log.error("", e);
		}
		
		if (isDeviceOwner) {
			removeDeviceOwnerItem.setVisible(true);
		}
		else {
			removeDeviceOwnerItem.setVisible(false);
		}
		
		// The exit item is hidden only when the OEM disallows exit. Otherwise it stays as the menu
		// resource defines it.
		if (! OEMManager.get().isAllowExit()) {
			MenuItem mi = menu.findItem(R.id.menu_exit);
			mi.setVisible(false);		
		}
		
		boolean debugMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("debug_mode", false);
		// In debug mode send_logs is forced visible. Otherwise its visibility is left as the
		// resource sets it.
		if (debugMode) {
			MenuItem mi = menu.findItem(R.id.send_logs);
			mi.setVisible(true);
		}
		
		
		
		return true;
	}
	
	public boolean onOptionsItemSelected(final Activity activity, MenuItem item) {
	    
		final int itemId = item.getItemId();
		
		if (itemId == R.id.menu_settings) {
			activity.startActivity(new Intent(activity, PrefsActivity.class));
	    }
		else if (itemId == R.id.menu_set_pwd) {
			PasswordDialog3 pwdDialog = new PasswordDialog3(activity, activity.getString(R.string.change_password), true);
			pwdDialog.show();
		}		
		else if (itemId == R.id.send_logs) {
			ConfigManager.get().sendLog(activity);
		}
		else if (itemId == R.id.menu_reregister) {
			activity.startActivity(new Intent(activity.getApplicationContext(), WizardMainActivityImpl.class));			
		}
		else if (itemId == R.id.menu_exit) {        
	        exitAgent();
		}
		else if (itemId == R.id.menu_token_session) {
			Intent intent = new Intent(activity,TokenSessionActivity.class);
			activity.startActivity(intent);
		}
		else if (itemId == R.id.menu_remove_device_owner) {
			// Clears device ownership through DevicePolicyManager first, then through
			// DeviceAdminTools.
			DevicePolicyManager mDPM = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			mDPM.clearDeviceOwnerApp(activity.getPackageName());
			DeviceAdminTools.removeDeviceOwner(activity);
			Toast.makeText(activity, "Device owner removed", Toast.LENGTH_SHORT).show();
		}
		else if (itemId == R.id.menu_privacy_policy) {
			openPrivacyPolicy(activity);
		}
		else if (itemId == R.id.menu_open_kiosk_dialog) {
			final PasswordDialog3 pwdDialog = new PasswordDialog3(activity,
					activity.getString(com.bellalia.mdmlauncher.R.string.enter_password), false);
			// The kiosk dialog opens only when the password was confirmed. Dismissing the dialog
			// without confirming does nothing.
			pwdDialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if (pwdDialog.isConfirmed()) {					
						Intent i = new Intent(activity, KioskMainButtonsDialog.class);
						i.putExtra("confirmed", true);
						activity.startActivity(i);
					}
				}
			});
		}
		else {
			// Items not handled here go back to the activity's own handler.
			return activity.onOptionsItemSelected(item);		
		}
		
		return true;
	}
	
	/**
	 * Shows the privacy policy in a dialog. Approving stores show_wizard=false. Declining stores
	 * show_wizard=true and then exits the agent.
	 */
	public void openPrivacyPolicy(final Activity activity) {
		final LinearLayout layout = new LinearLayout(activity);
		final int titleId = R.string.privacy_policy;
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(30,20,30,0);
		final WebView webView = new WebView(activity);
		final TextView loadingText = new TextView(activity);
		loadingText.setText(R.string.loading_policy_please_wait);
		
		// show the loading text until the policy page has loaded
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				// The loading text is replaced by the WebView only after the page has finished
				// loading.
				layout.removeView(loadingText);
				if (webView.getParent() == null) {
					layout.addView(webView, params);
				}
			}

			
		});

		webView.loadUrl(activity.getString(R.string.landing_terms));
		
		layout.setOrientation(LinearLayout.VERTICAL);
	    layout.addView(loadingText, params);
		
		dialog.setView(layout);
		dialog.setTitle(titleId);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton(activity.getString(R.string.approve), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				ConfigManager.get().putBoolean("show_wizard", false);
			}
		});
		dialog.setNegativeButton(activity.getString(R.string.decline), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				ConfigManager.get().putBoolean("show_wizard", true);
				exitAgent();				
			}
		});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}
	
	/**
	 * Each stop step catches its own failure so the process is still killed. Nothing runs after
	 * killProcess.
	 */
	public void exitAgent() {
		try {
			AntiTheftService.InstanceOfAntiTheftService.stopSelf();			
		}
		catch (Exception ex) {
			log.error("", ex);
		}		
		
		try {
			Manager.get().stopTasksLoop();			
		}
		catch (Exception ex) {
			log.error("", ex);
		}		
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static class Holder {
	    static final ActionMenuHelper INSTANCE = new ActionMenuHelper();
	}
	
	public static ActionMenuHelper get() {
		return Holder.INSTANCE;
	}
	
}
