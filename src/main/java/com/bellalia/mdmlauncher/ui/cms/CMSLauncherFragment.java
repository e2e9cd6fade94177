/*
 * Hosts the kiosk's web page as a fragment. It inflates a layout holding a CMSWebView, an overlay
 * navigation bar, an offline message strip and a touch overlay, then applies the current
 * LauncherManager policy to the web view and to the bar. Policy changes arrive through
 * handleChangePolicy, which re-applies both settings groups on the UI thread and then calls
 * handleNetworkChange. Network callbacks feed that same method, with losses held back by a
 * debounce and followed by a background recheck. handleNetworkChange chooses between reloading,
 * loading the trusted URL and showing the offline page, and it remembers the last URL and
 * connection state so that repeated calls do nothing.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bellalia.kiosk.commons.entities.policies.NavigationData;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryKioskGeneral;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.tools.NavigationTools;
import com.bellalia.mdmlauncher.ui.BaseLauncherFragment;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

/**
 * Implements BaseLauncherFragment so the host activity can forward home-key, back-key and
 * policy-change events. Listeners are registered in onCreateView and onAttach and removed in
 * onDestroy and onDetach.
 */
public class CMSLauncherFragment extends Fragment implements BaseLauncherFragment {

	static Logger log = LoggerFactory.getLogger(CMSLauncherFragment.class);
	private CMSWebView mCmsWebView;
	private NavigationView navigationView;
	private FrameLayout navigationContainer;
	
	/**
	 * Starts true and is re-read from the pref or system property when the view is created and
	 * when onPrefChange reports this key. It decides whether touches on the overlay are forwarded
	 * to the activity.
	 */
	private boolean enableTapToShowMenu = true;

    // Debounce delay for network lost events (ms) — ignores transient drops < this
    private static final long NETWORK_LOST_DEBOUNCE_MS = 3000;
    /**
     * Bound to the main looper, so the delayed loss action runs on the UI thread like the
     * callbacks that post and cancel it. onDestroy clears it.
     */
    private final Handler networkDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a network loss is waiting out the debounce. onAvailable checks it to tell a
     * brief drop from a real restore.
     */
    private Runnable pendingNetworkLostAction = null;

	private LinearLayout offlineMessageLayout;
	private TextView offlineMessageView;
	/**
	 * Together with lastConnectionState, this is what handleNetworkChange compares against to skip
	 * duplicate calls. lastConnectionState starts false.
	 */
	private String lastLoadedUrl;
	private boolean lastConnectionState;
	/**
	 * Set in initWebView. The web view's touch listener reads it before passing events to
	 * gestureDetector.
	 */
	private boolean iqnoreDoubleTapZoom = true;
	private GestureDetector gestureDetector;

	/**
	 * Listens to LauncherManager's onPrefChanged and treats the argument as the changed preference
	 * key. It acts only on "enable_tap_to_show_menu".
	 */
	private Observer onPrefChange = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
		if(getActivity()!=null){
			// The flag is updated on the UI thread, which is where the overlay touch listener
			// reads it.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The argument is cast to String. A non-String argument throws
						// ClassCastException, which the catch below logs.
						if(StringUtils.equalsIgnoreCase("enable_tap_to_show_menu", (String)arg)){
							enableTapToShowMenu = OEMHelper.get().getPrefOrPropBool(requireContext(), "enable_tap_to_show_menu", true);
							log.debug("enableTapToShowMenu = " + enableTapToShowMenu);
						}
					} catch (Exception e) {
						log.error("" , e);
					}
				}
			});
		}
		}
	};

	/**
	 * Installed on the navigation container only in the "showWhenTouch" state. Each finger-down
	 * asks the bar to show itself for a while. It returns false so the touch still reaches other
	 * views.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (navigationView != null) {
					navigationView.showNavigationTemporarily();
				}
			}
			return false;
		}
	};

	/**
	 * Sends the bar's buttons to the same handlers used by the hardware keys, so the same offline
	 * and network checks apply to both.
	 */
	private NavigationView.NavigationListener navigationListener = new NavigationView.NavigationListener() {
		@Override
		public void onBackClicked() {
			handleBackPage();
		}

		@Override
		public void onHomeClicked() {
			handleHomePage();
		}

		@Override
		public void onForwardClicked() {
			handleForwardPage();
		}
	};

	/**
	 * Registered on the activity in onAttach and removed in onDetach. On a configuration change it
	 * posts an invalidate of the web view, so the redraw runs after the current main-thread
	 * message instead of inside the callback.
	 */
	private final ComponentCallbacks configChangeListener = new ComponentCallbacks() {
		@Override
		public void onConfigurationChanged(@NonNull Configuration newConfig) {
			if (mCmsWebView != null) {
				mCmsWebView.post(new Runnable() {
					@Override
					public void run() {
						// Checked again because the runnable runs later and the field may have
						// changed by then.
						if (mCmsWebView != null) {
							mCmsWebView.invalidate();
						}
					}
				});
			}
		}

		@Override
		public void onLowMemory() {
			/* no-op */
		}
	};

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.cms_launcher_frag, container, false);
		v.setBackgroundColor(Color.BLACK);
		try {
            // Paired with deleteObserver in onDestroy. A failure is logged instead of stopping
            // view creation.
            LauncherManager.get().onPrefChanged.addObserver(onPrefChange);
        } catch (Exception e) {
            log.error("" , e);
        }

		// init navigation bar
		initNavigationBar(v);

		// init CMS webView
		initWebView(v);

		// set device id to kiosk application webview
		setDeviceIdToCmsWebView();

		// set debug mode for web view (used to debug from Chrome)
		boolean debugMode = getPrefBoolean("debug_mode", false);
		// Debugging is enabled only when both the debug_build and debug_mode prefs are true. The
		// call is static, so it applies to every WebView in the process.
		if (getPrefBoolean("debug_build", false) && debugMode) {
			log.debug("set webview for debug mode");
			CMSWebView.setWebContentsDebuggingEnabled(true);
		}

		// set settings for cms url
		handleCmsWebViewSettings();

		// set navigation bar settings
		handleNavigationSettings();


		// load last cms url
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This runs after handleCmsWebViewSettings, so a non-empty cached URL replaces the policy
		// URL as the trusted one. For example, policy URL A with cached URL B leaves B trusted,
		// while an empty cache keeps A.
		String cacheURL = sharedPreferences.getString("cache_cms_url", "");
		if (StringUtils.isNotEmpty(cacheURL)) {
			mCmsWebView.setUrlTrusted(cacheURL);
		}

		// The overlay and the network watcher are added last, after the web view is prepared, so
		// their callbacks find it configured.
		addOverlayTouch(v);
		addNetworkWatcher();

		return v;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		try {
			// The activity holds this registration, so it must be undone in onDetach to avoid
			// calls into a detached fragment.
			requireActivity().registerComponentCallbacks(configChangeListener);
		} catch (Exception e) {
			log.error("" , e);
		}
	}

	@Override
	public void onDetach() {
		try {
			requireActivity().unregisterComponentCallbacks(configChangeListener);
		} catch (Exception e) {
			log.error("" , e);
		}
		super.onDetach();
	}
	

    @Override
	public void onResume() {
		super.onResume();
        try {
            // The status-bar color is set again on every resume because another screen may have
            // changed it while this fragment was hidden.
            if (getActivity() instanceof LauncherMainActivity) {
                // Ensure status bar area has black background when CMS fragment is active
                try {
                    ((LauncherMainActivity) getActivity()).setStatusBarAreaColor(Color.BLACK);
                } catch (Exception e) {
                    log.error("Failed to set status bar color in onResume", e);
                }
            }
        } catch (Exception e) {
            log.error("" , e);
        }
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
        // Removes a pending debounced loss so that handleNetworkChange and the retry thread are
        // not started after destruction.
        networkDebounceHandler.removeCallbacksAndMessages(null);
        pendingNetworkLostAction = null;
		// Unregisters networkCallback, which addNetworkWatcher registered. Failures are logged,
		// not thrown.
		removeNetworkWatcher();
        try {
            LauncherManager.get().onPrefChanged.deleteObserver(onPrefChange);
        } catch (Exception e) {
             log.error("" , e);
        }
		
		// The web view's cleanup runs last, after every callback that could touch it has been
		// removed.
		if (mCmsWebView != null) {
			mCmsWebView.cleanup();
		}
	}

	@Override
	public void handleHomeButtonPress(Intent intent) {
		// The home key uses the same policy-selected action as the bar's home button.
		handleHomePage();
		log.debug("handleHomeButtonPress");
	}

	@Override
	public void handleChangePolicy() {
		log.debug("handleChangePolicy");
		if (getActivity() != null) {
			// This touches views, so the body is posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleCmsWebViewSettings();
					handleNavigationSettings();
					boolean connected = NetworkTools.isNetworkAvailable(getContext());
					// wasLost is false here, so a connected device loads the trusted URL instead
					// of reloading. A disconnected one follows the offline-mode rules.
					handleNetworkChange(connected, false);
				}
			});
		}
	}

	@Override
	public void handleOnBackPressed() {
		if (mCmsWebView != null) {
			// Back works only when offline mode is on or a network is available. Otherwise it does
			// nothing.
			if (mCmsWebView.isWorkOfflineMode() || NetworkTools.isNetworkAvailable(getContext())) {
				int backButtonSelect = getBackButtonSelect();
				// Value 0 moves back in the web history. Value 1 dispatches a synthetic back key
				// down to the page so its own handler can react. Any other value does nothing.
				if (backButtonSelect == 0) {
					log.debug("back to the previous page");
					mCmsWebView.goBack();
				} else if (backButtonSelect == 1) {
					log.debug("Inject a back event to navigate backward on the page");
					mCmsWebView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
		}
	}

	/**
	 * Returns 0 (history back) when there is no general kiosk policy or reading it throws.
	 */
	private int getBackButtonSelect() {
		try {
			PolicySubCatagoryKioskGeneral kioskGeneral = LauncherManager.get().currPolicyData.getKioskGeneral();
			if (kioskGeneral != null) {
				return kioskGeneral.getBackButtonSelect();
			}
		} catch (Exception e) {
			log.error("" + e);
		}
		return 0;
	}

	/**
	 * Caps the recheck loop at five polls.
	 */
	private static final int MAX_RETRIES = 5;

	/**
	 * Runs after a debounced loss has been handled. A background thread polls connectivity up to
	 * MAX_RETRIES times, sleeping one second after each failed poll. On the first success it
	 * reports a restore on the UI thread through handleNetworkChange(true, true) and stops. For
	 * example, if the network is back on the third poll, the reload happens about two seconds
	 * after the thread starts. If all five polls fail, nothing more is done here, and recovery is
	 * left to onAvailable.
	 */
	private void retryCheckNetworkLost() {
		log.debug("start check network after lost");
		Thread test = new Thread(new Runnable() {

			@Override
			public void run() {
				int count = 1;
				while (count <= MAX_RETRIES) {
					try {
						boolean connected = NetworkTools.isNetworkAvailable(getContext());
						if (connected) {
							FragmentActivity activity = getActivity();
							// The fragment may have been detached while the thread slept. In that
							// case nothing is posted.
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										handleNetworkChange(true, true);
									}
								});
							}
							break;
						}
						log.debug("retry count = " + count);
						// An interrupt is only logged. The count still advances, so the loop still
						// ends after five passes.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.error("" + e);
					}
					count += 1;
				}

			}
		});
		test.setName("RetryNetwork");
		test.start();

	}

	private boolean isLocalAssetUrl(String trustedUrl) {
		return StringUtils.startsWithIgnoreCase(trustedUrl, "file:///android_asset/");
	}

	/**
	 * Acts only when the trusted URL or the connection state differs from the last call. For
	 * example, with last URL X and state true, a call with (X, true) returns at once, while (X,
	 * false) or (Y, true) goes on.
	 */
	private void handleNetworkChange(boolean connectionState, boolean wasLost) {
		String trustedUrl =  mCmsWebView.getTrustedUrl();
		
		if (StringUtils.equalsIgnoreCase(lastLoadedUrl, trustedUrl) && lastConnectionState == connectionState) {
			log.debug("KIOSK handleNetworkChange: no change in url or connection state, skip");
			return ;
		}

		log.debug("KIOSK handleNetworkChange: is connect = " + connectionState
					+ " url: " + trustedUrl
					+ " prevurl: " + lastLoadedUrl
					+ " prev state: " + lastConnectionState
		);
		// The remembered values are updated before the early return below. So after a loss is
		// recorded, a later restore counts as a change and is not skipped.
		lastLoadedUrl = trustedUrl;
		lastConnectionState = connectionState;

		// On network LOST → do nothing, keep the current page visible.
		if (wasLost && !connectionState) {
			log.debug("KIOSK handleNetworkChange: network lost, keeping current page visible");
			return;
		}

		// The message strip is shown only when the policy enables it, offline mode is on, and
		// there is no connection.
		boolean workOfflineMode = isWorkOfflineMode();
		boolean showMessage = isShowOfflineMessage() && workOfflineMode && !connectionState; // show on work offline mode
		// Hidden in every other case, including right after a reconnect.
		setVisibleOfflineMessage(showMessage);
		if (showMessage) {
			String offlineMessage = getOfflineMessage();
			setOfflineMessageText(offlineMessage);
		}
		// Decision table: connected after a loss means reload; connected for another reason means
		// load the trusted URL; disconnected with offline mode means load the trusted URL;
		// disconnected without offline mode means show the offline page.
		if (connectionState) {
			// On network RESTORED → reload the current page
			if (wasLost) {
				reloadCMSUrl();
			} else {
				// Not triggered by a network event — load the trusted URL
				loadFromTrustUrl();
			}
		} else {
			if (workOfflineMode) {
				// Offline mode enabled — load the cached version of the URL
				loadFromTrustUrl();
			} else {
				// No offline mode — show the network offline message
				showOfflineNetwork();
			}
		}
	}

	/**
	 * Returns 1 when the policy is missing or getKioskGeneral() is null, because the resulting
	 * exception is caught.
	 */
	private int getHomeButtonSelect() {
		try {
			if (LauncherManager.get().currPolicyData != null) {
				return LauncherManager.get().currPolicyData.getKioskGeneral().getHomeButtonSelect();
			}
		} catch (Exception e) {
			log.error("" , e);
		}
		return 1;
	}

	/**
	 * Returns null on a missing policy or error. setOfflineMessageText then leaves the current
	 * text as it is.
	 */
	private String getOfflineMessage() {
		try {
			if (LauncherManager.get().currPolicyData != null) {
				return LauncherManager.get().currPolicyData.getKioskGeneral().getOfflineMessage();
			}
		} catch (Exception e) {
			log.error("" + e);
		}
		return null;
	}

	/**
	 * Defaults to true, so domain restriction stays on when no policy can be read.
	 */
	private boolean  isRestrictMode() {
		try {
			if (LauncherManager.get().currPolicyData != null) {
				return LauncherManager.get().currPolicyData.getKioskGeneral().isRestrictDomain();
			}
		} catch (Exception e) {
			log.error("" + e);
		}
		return true;
	}

	/**
	 * Defaults to false when no policy can be read, so a lost connection shows the offline page.
	 */
	private boolean isWorkOfflineMode() {
		try {
			if (LauncherManager.get().currPolicyData != null) {
				return LauncherManager.get().currPolicyData.getKioskGeneral().isWorkOffline();
			}
		} catch (Exception e) {
			log.error("" + e);
		}
		return false;
	}

	/**
	 * Defaults to false, so the message strip stays hidden when no policy can be read.
	 */
	private boolean isShowOfflineMessage() {
		try {
			if (LauncherManager.get().currPolicyData != null) {
				return LauncherManager.get().currPolicyData.getKioskGeneral().isShowOfflineMessage();
			}
		} catch (Exception e) {
			log.error("" + e);
		}
		return false;
	}

	// ============================================================================
	// Initialization Methods
	// ============================================================================

	/**
	 * Initializes navigation view and adds it to container
	 */
	private void initNavigationBar(View v) {
		// The container comes from the layout. The NavigationView is built in code, wired to
		// navigationListener, and added at wrap-content size.
		navigationContainer = v.findViewById(R.id.navigationContainer);
		navigationView = new NavigationView(requireContext());
		navigationView.setOnNavigationListener(navigationListener);
		navigationContainer.addView(navigationView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Sets the background color for all navigation buttons
	 * 
	 * @param buttonsBackgroundColor Hex color string (e.g., "#008000")
	 */
	private void setButtonsBackgroundColor(String buttonsBackgroundColor) {
		// Empty input and strings that Color.parseColor rejects both fall back to black. The
		// rejection is logged. For example, "#008000" gives green and "green!" gives black.
		if (this.navigationView == null) {
			log.warn("navigationView is not initialized");
			return;
		}

		// Validate and parse the color
		int validatedColor = Color.BLACK; // default fallback
		if (StringUtils.isNotEmpty(buttonsBackgroundColor)) {
			try {
				validatedColor = Color.parseColor(buttonsBackgroundColor);
			} catch (IllegalArgumentException e) {
				log.error("", e);
			}
		}

		this.navigationView.setButtonsBackgroundColor(validatedColor);
	}

	/**
	 * Configures visibility of navigation buttons
	 * 
	 * @param visibleButtons List of button identifiers to show
	 */
	private void setVisibilityButtons(List<String> visibleButtons) {
		if (this.navigationView == null) {
			log.warn("navigationView is not initialized");
			return;
		}
		this.navigationView.setVisibilityButtons(visibleButtons);
	}

	/**
	 * Scales navigation buttons to specified size
	 * 
	 * @param sizeRatio Size as string
	 */
	private void scaleNavigation(String sizeRatio) {
		if (this.navigationView == null) {
			log.warn("navigationView is not initialized");
			return;
		}
		// The size string is passed to the bar unparsed. Its meaning depends on
		// NavigationView.scaleButtonsBySize.
		this.navigationView.scaleButtonsBySize(sizeRatio);
	}

	/**
	 * Sets navigation visibility state and configures touch behavior
	 * 
	 * States: - "hide": Navigation completely hidden, no touch handling -
	 * "showWhenTouch": Navigation shown on demand by touch -
	 * "showAlways": Navigation always visible
	 * 
	 * @param stateNavigation Navigation state ("hide", "showWhenTouch",
	 *                        "showAlways")
	 */
	private void setNavigationState(String stateNavigation) {
		if (navigationContainer == null || navigationView == null) {
			log.warn("navigationContainer or navigationView is not initialized");
			return;
		}

		// Clear any existing touch listeners
		navigationContainer.setOnTouchListener(null);
		navigationView.setVisibility(View.VISIBLE);

		// State names are compared ignoring case. Null or any unknown value ends in the hidden
		// branch.
		if (StringUtils.equalsIgnoreCase(stateNavigation, "hide")) {
			log.debug("set navigation state to HIDE");
			navigationContainer.setVisibility(View.GONE);

		} else if (StringUtils.equalsIgnoreCase(stateNavigation, "showAlways")) {
			log.debug("set navigation state to SHOW");
			navigationContainer.setVisibility(View.VISIBLE);

		} else if (StringUtils.equalsIgnoreCase(stateNavigation, "showWhenTouch")) {
			log.debug("set navigation state to Show on demand - by touch/gesture");
			navigationContainer.setVisibility(View.VISIBLE);
			// Hide NavigationView initially, show only container
			navigationView.setVisibility(View.GONE);
			navigationContainer.setOnTouchListener(touchListener);

		} else {
			log.warn("unknown navigation state: {}, default to HIDE", stateNavigation);
			navigationContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets navigation bar position
	 * 
	 * @param position Navigation bar position
	 */
	private void setNavigationPosition(NavigationView.NavigationBarPosition position) {
		if (navigationContainer == null || navigationView == null) {
			log.warn("navigationContainer or navigationView is not initialized");
			return;
		}

		// This forces the container visible. handleNavigationSettings calls setNavigationState
		// after this, so a "hide" state still ends with the container gone.
		if (navigationContainer.getVisibility() != View.VISIBLE) {
			navigationContainer.setVisibility(View.VISIBLE);
		}

		navigationView.setNavigationBarPos(position);

	}

	/**
	 * Initialize web view
	 */
	private void initWebView(View v) {
		// set ignore double tap zoom from pref or system property
		iqnoreDoubleTapZoom = OEMHelper.get().getPrefOrPropBool(requireContext(), "ignore_double_tap_zoom", true);
		// The detector is built only when the flag is on. The touch listener checks both the flag
		// and the detector for null.
		if (iqnoreDoubleTapZoom) {
			gestureDetector = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Consume the double-tap event to prevent zoom action
					// Just block it, don't trigger anything else
					log.debug("block double tap zoom");

					// not double tap zoom
					return true;
				}
			});
		}

		// get offline message layout
		offlineMessageLayout = v.findViewById(R.id.offline_message);
		offlineMessageView = v.findViewById(R.id.messageStrip);

		// prepare webview
		mCmsWebView = v.findViewById(R.id.webView);
		// The web view is prepared before the listener, permission handler and scroll settings are
		// applied.
		mCmsWebView.prepareCmsWebView();
		mCmsWebView.setEventListener(cmsWebViewEvent);
		mCmsWebView.setHandlePermissions(requireActivity());
		mCmsWebView.setHorizontalScrollBarEnabled(true);
		mCmsWebView.setVerticalScrollBarEnabled(true);
		mCmsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Returns what the gesture detector reports. An event it handles, such as the second tap
		// of a double-tap, returns true and so is not passed on to the web view's own touch
		// handling.
		mCmsWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isZoom= false;
				if (iqnoreDoubleTapZoom && gestureDetector != null) {
					isZoom = gestureDetector.onTouchEvent(event);
				}
				// Prevent parent container from intercepting touch events
				// This allows applications to receive all touch events for double-tap, etc.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return isZoom;
			}
		});
		// Zoom support and both zoom controls are turned off, and the initial scale is fixed at
		// 100 percent.
		mCmsWebView.getSettings().setSupportZoom(false);
		mCmsWebView.getSettings().setBuiltInZoomControls(false);
		mCmsWebView.getSettings().setDisplayZoomControls(false);
		mCmsWebView.setInitialScale(100);


	}

	/**
	 * When a page finishes loading, this hides the activity's loading overlay if the host is a
	 * LauncherMainActivity. Errors are logged.
	 */
	private CMSWebView.CMSWebViewEvent cmsWebViewEvent = new CMSWebView.CMSWebViewEvent() {
		@Override
		public void onPageLoadComplete() {
			try {
				log.debug("KIOSK CMSLauncherFragment: Page load complete, hiding loading overlay");
				if (getActivity() != null && getActivity() instanceof LauncherMainActivity) {
					LauncherMainActivity launcherMainActivity = (LauncherMainActivity) getActivity();
					launcherMainActivity.hideLoadingOverlay();
				}
			} catch (Exception e) {
				log.error("" , e);
			}
		}
	};

	/**
	 * Sets device ID in CMS webview
	 */
	private void setDeviceIdToCmsWebView() {
		if (mCmsWebView != null) {
			// The device ID is read from LauncherManager once, when the view is created.
			String deviceID = LauncherManager.get().getDeviceID();
			mCmsWebView.setDeviceId(deviceID);
		}
	}

	/**
	 * Shows offline network error message in CMS webview
	 */
	private void showOfflineNetwork() {
		if (mCmsWebView != null) {
			mCmsWebView.showNetworkOfflineMessage();
		}
	}

	private HashMap<String, Intent> packageLaunchIntentCache = new HashMap<>();

	/**
	 * Attempts to launch application with given package name
	 * 
	 * @param packageName Application package name to launch
	 */
	private void handleLaunchApp(String packageName) {
		Intent launchAppIntent = null;
		if (packageLaunchIntentCache.containsKey(packageName)) {
			launchAppIntent = packageLaunchIntentCache.get(packageName);
		} else {
			launchAppIntent = ActivityTools.getLaunchIntentForPackage(getContext(), packageName, OEMHelper.get().isATV(getContext()));
			packageLaunchIntentCache.put(packageName, launchAppIntent);
		}

		if (launchAppIntent != null) {
			// Start apps with NEW_TASK flag
			launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchAppIntent);
		} else {
			// App is not installed
			log.warn("handleLaunchApp: no launchable intent for package: " + packageName);

		}
	}

	private void addOverlayTouch(View v) {
		// Just add a lightweight touch overlay that forwards events to main activity
		enableTapToShowMenu = OEMHelper.get().getPrefOrPropBool(requireContext(), "enable_tap_to_show_menu", true);
		log.debug("enableTapToShowMenu = " + enableTapToShowMenu);
		FrameLayout touchOverlay = v.findViewById(R.id.touch_overlay);
		touchOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Forward touch events to main activity - it handles all gesture logic
				LauncherMainActivity mainActivity = (LauncherMainActivity) getActivity();
				if (mainActivity != null && enableTapToShowMenu) {
					mainActivity.handleTouch(event);
				}
				// Returning false lets the touch continue down to the web page even after it has
				// been forwarded.
				return false; // Allow CMS app to receive the event
			}
		});
	}

	private void addNetworkWatcher() {
		try {
			// The callback fires only for networks that have INTERNET capability. It is removed in
			// onDestroy through removeNetworkWatcher.
			ConnectivityManager manager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkRequest networkRequest = new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

			manager.registerNetworkCallback(networkRequest, networkCallback);
		} catch (Exception e) {
			log.error("" + e);
		}

	}

	private void removeNetworkWatcher() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			manager.unregisterNetworkCallback(networkCallback);
		} catch (Exception e) {
			log.error("" + e);
		}
	}

	/**
	 * ConnectivityManager calls these methods off the main thread. onAvailable and onLost
	 * therefore post their work to the UI thread, and they do nothing when no activity is
	 * attached.
	 */
	private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(final Network network) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						log.debug("onAvailable Network");
						// Cancel any pending debounced lost action — network recovered quickly
						if (pendingNetworkLostAction != null) {
							log.debug("Cancelling pending onLost action — network recovered quickly");
							networkDebounceHandler.removeCallbacks(pendingNetworkLostAction);
							pendingNetworkLostAction = null;
							// Don't show error — just restore the connection state without UI change
							lastConnectionState = true;
							return;
						}
						// Otherwise this is treated as a restore after a handled loss. The page
						// reloads unless handleNetworkChange sees no change.
						handleNetworkChange(true, true);
					}
				});
			}
		}

		@Override
		public void onLost(final Network network) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						log.debug("onLost Network — scheduling with " + NETWORK_LOST_DEBOUNCE_MS + "ms debounce");
						// Cancel any previously pending lost action
						if (pendingNetworkLostAction != null) {
							networkDebounceHandler.removeCallbacks(pendingNetworkLostAction);
						}
						pendingNetworkLostAction = new Runnable() {
							@Override
							public void run() {
								// The field is cleared first, so an onAvailable after this point
								// takes the normal restore path.
								pendingNetworkLostAction = null;
								log.debug("onLost Network — debounce expired, handling network loss");
								handleNetworkChange(false, true);
								// The current page is kept, and the background poll starts looking
								// for the connection's return.
								retryCheckNetworkLost();
							}
						};
						networkDebounceHandler.postDelayed(pendingNetworkLostAction, NETWORK_LOST_DEBOUNCE_MS);
					}
				});
			}
		}

		// Logs the transport type only and changes no state.
		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
			super.onCapabilitiesChanged(network, capabilities);
			final boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			if (hasInternet) {
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
					log.debug("Network capabilities updated: Ethernet");
				} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					log.debug("Network capabilities updated: Wi-Fi");
				} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					log.debug("Network capabilities updated: Cellular");
				}
			}
		}
	};



	/**
	 * Reads the default shared preferences. Any exception, for example a missing context, returns
	 * dflt.
	 */
	private boolean getPrefBoolean(String key, boolean dflt) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			return prefs.getBoolean(key, dflt);
		} catch (Exception e) {
			log.error("Failed to get " + key + " from SharedPreferences.\t" + "Returning the default value: " + dflt, e);
			return dflt;
		}
	}

	/**
	 * Reloads CMS URL in webview when network is restored
	 */
	private void reloadCMSUrl() {
		if (mCmsWebView != null) {
			mCmsWebView.reload();
		}
	}

	/**
	 * Loads trusted URL in webview
	 */
	private void loadFromTrustUrl() {
		if (mCmsWebView != null) {
			// Any load in progress is stopped before the trusted URL is loaded.
			mCmsWebView.stopLoadingPage();
			mCmsWebView.loadTrustedUrl(false);
			// clear cache on next page finish
			mCmsWebView.clearOnNextFinish = true;
		}
	}

	/**
	 * Configures navigation UI settings based on current policy
	 */
	private void handleNavigationSettings() {
		NavigationData navigationData = null;
		try {
			// A missing policy or general kiosk section throws here, which is caught and treated
			// as having no navigation data. In that case the bar is left as it is.
			navigationData = LauncherManager.get().currPolicyData.getKioskGeneral().getNavigationData();
		} catch (Exception e) {
			log.error("Error getting navigation data", e);
			navigationData = null;
		}

		if (navigationData != null) {
			// Position
			NavigationView.NavigationBarPosition navigatePos = NavigationTools
					.getNavigatePositionFromStringLocation(navigationData.getLocation());
			// Position is set before state, because setNavigationPosition forces the container
			// visible and setNavigationState must get the last word.
			setNavigationPosition(navigatePos);

			// Navigation state
			setNavigationState(navigationData.getState());
			scaleNavigation(navigationData.getSize());
			setVisibilityButtons(navigationData.getVisibleButtons());
			setButtonsBackgroundColor(navigationData.getButtonBackgroundColor());
		}
	}

	/**
	 * Configures CMS web view settings including URL, caching, offline mode, and
	 * domain permissions
	 */
	private void handleCmsWebViewSettings() {
		// offline mode
		boolean workOfflineMode = isWorkOfflineMode();

		// Both policy flags are read before the null check, and each has its own default when the
		// policy is missing.
		boolean restrictDomainMode = isRestrictMode();

		if (mCmsWebView != null) {
			// clear internal cache
			mCmsWebView.clearInternalCache();

			// set cms url for webview
			String url = getCmsUrl();
			log.debug("cms url = " + url);
			// An empty policy URL leaves the trusted URL unchanged.
			if (StringUtils.isNotEmpty(url)) {
				mCmsWebView.setUrlTrusted(url);
			} else {
				log.warn("cms url is empty or cms webview is not init");
			}

			// set work offline mode
			mCmsWebView.setWorkOfflineMode(workOfflineMode);

			// set restrict domain mode
			mCmsWebView.setRestrictDomainMode(restrictDomainMode);

			// set max retry when refresh error
			int maxRetry = getRefreshMaxRetry();
			mCmsWebView.setMaxRetryCount(maxRetry);

			// set retry interval
			int retryInterval = getRetryInterval();
			mCmsWebView.setRetryInterval(retryInterval);

			// add handle error settings
			try {
				// Defaults to true when neither the pref nor the system property is set.
				boolean handleError = OEMHelper.get().getPrefOrPropBool(requireContext(),
						"ignore_handle_error_in_webview", true);
				log.debug("set ignore handle error from webview = " + handleError);
				mCmsWebView.setIgnoreHandleError(handleError);
			} catch (Exception e) {
				log.error("");
			}

			// set cache MAX
			int size = getCacheMaxSizeMb();
			// A size of zero or less is logged as "no cap" and passed on unchanged.
			log.debug("set cms offline cache max size (MB) = " + (size > 0 ? size : "no cap"));
			mCmsWebView.setCacheMaxSizeMb(size);

			// Option allow permission in a list domain
			HashMap<String, List<String>> permissionsMap = getDomainPermissionsMap();
			mCmsWebView.setDomainPermissionsMap(permissionsMap);
			// clear old permissions when launcher started
			mCmsWebView.clearPermissions();
		}
	}

	/**
	 * Gets CMS offline cache max size from pref or system property
	 * 
	 * @return Cache max size in MB (default 100)
	 */
	private int getCacheMaxSizeMb() {
		// Parses the trimmed string. For example, " 250 " gives 250. A non-number such as "abc"
		// throws NumberFormatException, which is caught, and 100 is returned. An empty string also
		// gives 100.
		String dflt = String.valueOf(100);
		try {
			String v = OEMHelper.get().getPrefOrPropString(requireContext(), "cms_cache_max_size_mb", dflt);
			if (StringUtils.isNotEmpty(v)) {
				return Integer.parseInt(v.trim());
			}
		} catch (Exception e) {
			log.error("Invalid cms_cache_max_size_mb, falling back to " + dflt + " MB", e);
		}
		return 100;
	}

	/**
	 * Gets refresh retry interval from shared preferences (milliseconds)
	 * 
	 * @return Retry interval in milliseconds
	 */
	private int getRetryInterval() {
		try {
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(requireContext());
			// Returns 2000 when the key is missing. If the stored value is not an int, the
			// exception is caught and 2000 is returned as well.
			return sf.getInt("retry_interval", 2000);
		} catch (Exception e) {
			log.error("", e);
		}
		return 2000;
	}

	/**
	 * Gets maximum refresh retry count from shared preferences
	 * 
	 * @return Max retry count (-1 by default)
	 */
	private int getRefreshMaxRetry() {
		try {
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(requireContext());
			// Same pattern as getRetryInterval, with -1 as the fallback in both paths.
			return sf.getInt("max_refresh_retry", -1);
		} catch (Exception e) {
			log.error("", e);
		}
		return -1;
	}

	/**
	 * Shows or hides offline message layout
	 * 
	 * @param visible true to show message, false to hide
	 */
	private void setVisibleOfflineMessage(boolean visible) {
		if (offlineMessageLayout != null) {
			offlineMessageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets offline message text
	 * 
	 * @param message Message text to display
	 */
	private void setOfflineMessageText(String message) {
		// A null or empty message leaves the strip's previous text in place.
		if (offlineMessageView != null && StringUtils.isNotEmpty(message)) {
			offlineMessageView.setText(message);
		}
	}

	/**
	 * Navigate webview forward to next page
	 */
	private void handleForwardPage() {
		if (mCmsWebView != null) {
			// Same rule as back: forward navigation happens only when offline mode is on or a
			// network is available.
			if (mCmsWebView.isWorkOfflineMode() || NetworkTools.isNetworkAvailable(getContext())) {
				mCmsWebView.goForward();
			}
		}
	}

	/**
	 * Navigate webview to home page based on configured action
	 */
	private void handleHomePage() {
		if (mCmsWebView != null) {
			if (mCmsWebView.isWorkOfflineMode() || NetworkTools.isNetworkAvailable(getContext())) {
				int homeBtnSelect = getHomeButtonSelect();
				// Value 0 only logs. Value 1 reloads the current page. Value 2 loads the trusted
				// URL with true. Other values only log.
				if (homeBtnSelect == 0) {
					log.debug("only display to foreground");
				} else if (homeBtnSelect == 1) {
					log.debug("display to foreground and refresh current page");
					mCmsWebView.reload();
				} else if (homeBtnSelect == 2) {
					log.debug("display to foreground and refresh home page");
					mCmsWebView.loadTrustedUrl(true);
				} else {
					log.debug("not support home button select");
				}
			}
		}
	}

	/**
	 * Navigate webview back to previous page
	 */
	private void handleBackPage() {
		log.debug("handleBackPage");
		if (mCmsWebView != null) {
			if (mCmsWebView.isWorkOfflineMode() || NetworkTools.isNetworkAvailable(getContext())) {
				mCmsWebView.goBack();
			}
		}
	}

	/**
	 * Gets CMS URL from current policy
	 * 
	 * @return CMS URL string
	 */
	private String getCmsUrl() {
		try {
			// Returns the policy URL only when a policy exists and LauncherManager reports a CMS
			// category. Otherwise, or on any exception, it returns an empty string.
			return (LauncherManager.get().currPolicyData != null && LauncherManager.get().hasCategoryCMS()) ? LauncherManager.get().currPolicyData.getPolicySubCatagoryURL().getUrl() : "";
		} catch (Exception e) {
			log.error("Failed get cms url, reason: " + e);
		}
		return "";
	}

	private HashMap<String, List<String>> getDomainPermissionsMap() {
		HashMap<String, List<String>> permissionsMap = new HashMap<>();
		try {
			// A missing policy, or an exception while reading it, gives a new empty map.
			return (LauncherManager.get().currPolicyData != null )? LauncherManager.get().currPolicyData.getPolicySubCatagoryURL().getDomainToPermissions(): permissionsMap;
		} catch (Exception e) {
			log.error("Failed to get domain permissions map, reason: " + e);
		}
		return permissionsMap;
	}
}
