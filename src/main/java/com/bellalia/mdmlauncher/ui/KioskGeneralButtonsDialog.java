/*
 * Shows a dimmed full-screen menu of up to four kiosk buttons (admin settings, apps manager,
 * Bluetooth, Wi-Fi) and closes itself after a timeout. onCreate reads which buttons to show from
 * the current policy and preferences, then initView stacks the visible ones upward from the
 * bottom-left corner with a ConstraintSet, wires their clicks and links D-pad focus between
 * neighbours. onResume posts a delayed finish that onPause cancels, and every click handler sets
 * isRunnableStop so a queued finish does nothing. The admin button asks for a password first, and
 * onDestroy clears the persist-boot pause unless that path set ignorePersistPause.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryKioskGeneral;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.PasswordDialog3;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.commontools.ui.WifiSelectorActivity;
import org.bellalia.commontools.ui.bt.BluetoothSelectorActivity;

public class KioskGeneralButtonsDialog extends FragmentActivity {
    static Logger log = LoggerFactory.getLogger(KioskGeneralButtonsDialog.class);

    /**
     * Set to true only after the admin password is confirmed and the main buttons dialog is
     * started, so that onDestroy then skips setPausePersistBootLockApp(false).
     */
    private boolean ignorePersistPause = false;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for an
     * activity is the main thread, so finishRunnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable finishRunnable;
    /**
     * Read by finishRunnable when it fires. Each click handler sets it to true so an auto-dismiss
     * that is already queued is skipped, and each onResume resets it to false.
     */
    private boolean isRunnableStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getButtonVisibility and onDestroy read policy and persist-boot state
        // from LauncherManager.
        LauncherManager.get().init(getApplicationContext());

        // Android accepts window features only before content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kiosk_general_buttons);

        setDimWindow();
        // The extra defaults to false, so the admin button is shown unless the caller explicitly
        // hides it.
        boolean hideAdmin = getIntent().getBooleanExtra("hide_admin", false);
        boolean[] buttonVisibility = getButtonVisibility();
        // The index order must match getButtonVisibility: 0 is Wi-Fi, 1 is Bluetooth, 2 is the
        // apps manager.
        initView(buttonVisibility[0], buttonVisibility[1], buttonVisibility[2], hideAdmin);
        log.debug("create general settings, hideAdmin=" + hideAdmin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh runnable is posted on every resume. Coming back from a launched selector
        // restarts the full timeout, because onPause removed the earlier one.
        isRunnableStop = false;
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRunnableStop) return;
                log.debug("run finish activity");
                finish();
            }
        };
        // The delay is in milliseconds, for example 8000 on an ATV device with no stored
        // preference.
        handler.postDelayed(finishRunnable, getDismissTimeout());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback on this handler, so the menu never closes
        // itself while another activity is in front.
        handler.removeCallbacksAndMessages(null);
    }

    private long getDismissTimeout() {
        // The fallback is 8 s on devices OEMHelper reports as ATV and 10 s otherwise. It is used
        // when the pref is absent, or when reading fails, for example with a ClassCastException if
        // the value was stored as a non-int type.
        int defaultTimeout = OEMHelper.get().isATV(this) ? 8000 : 10_000;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            return prefs.getInt("show_menu_timeout", defaultTimeout);
        } catch (Exception e) {
            log.error("Failed to read show_menu_timeout pref", e);
            return defaultTimeout;
        }
    }

    @Override
    protected void onDestroy() {
        // The pause is cleared only when the persist-boot launcher is active; a confirmed admin
        // login leaves it alone.
        if(LauncherManager.get().isPersistBootLauncher() && !ignorePersistPause) {
            LauncherManager.get().setPausePersistBootLockApp(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = getCurrentFocus();
        if (focused != null) {
            // Both the down and up events of Enter or D-pad center are consumed, but the click
            // fires only on ACTION_UP, so one key press gives exactly one click.
            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    focused.performClick();
                }
                return true;
            }
            else {
                // Other keys go to the focused view first. If it does not handle them, the default
                // dispatch applies, which moves D-pad focus using the next-focus ids set in
                // initView.
                if (focused.onKeyDown(event.getKeyCode(), event))
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void setDimWindow() {
        if (getWindow() != null) {
            // The alpha byte AA is 170 of 255, about 67 percent opaque black over whatever lies
            // beneath.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA000000")));
        }
    }

    private boolean[] getButtonVisibility() {
        // Every entry starts as false, so a failure in either try block leaves its buttons hidden
        // rather than crashing the menu.
        boolean[] ret = new boolean[3];
        try {
            if (LauncherManager.get().currPolicyData != null) {
                PolicySubCatagoryKioskGeneral kiosk = LauncherManager.get().currPolicyData.getKioskGeneral();
                if (kiosk != null) {
                    ret[0] = kiosk.isShowWifiSelector();

                    ret[1] = kiosk.isShowBTSelector();
                }
            }
        } catch (Exception e) {
            log.error("Failed to read policy button visibility", e);
        }
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The apps button needs both the show_apps_manager pref and the Play Store whitelist
            // check to be true.
            ret[2] = prefs.getBoolean("show_apps_manager", false) && LauncherManager.get().isPlayStoreInWhitelist();
        } catch (Exception e) {
            log.error("Failed to read show_apps_manager pref", e);
        }
        return ret;
    }

    private void initView(boolean showWifiButton, boolean showBTButton, boolean showAppsButton, boolean hideAdmin) {
        ConstraintLayout layoutView = findViewById(R.id.containerSetting);
        // Tapping the dimmed background cancels the pending auto-finish and closes the menu at
        // once.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRunnableStop = true;
                finish();
            }
        });

        ImageButton buttonWifiSelector = findViewById(R.id.buttonWifiSelector);
        ImageButton buttonBTSelector = findViewById(R.id.buttonBTSelector);
        ImageButton buttonAdminSetting = findViewById(R.id.buttonAdminSetting);
        ImageButton buttonAppsManager = findViewById(R.id.buttonAppsManager);
        // The touch and click handlers are attached only when the admin button is visible.
        if(!hideAdmin) {
            setOnTouchHandler(buttonAdminSetting);
            buttonAdminSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRunnableStop = true;
                    openAdminSettings();
                }
            });
        }
        buttonAdminSetting.setVisibility(hideAdmin ? View.GONE : View.VISIBLE);
        buttonWifiSelector.setVisibility(showWifiButton ? View.VISIBLE : View.GONE);
        buttonBTSelector.setVisibility(showBTButton ? View.VISIBLE : View.GONE);
        buttonAppsManager.setVisibility(showAppsButton ? View.VISIBLE : View.GONE);
        if(!hideAdmin) {
            // Up from the admin button goes to the next visible button above it: the apps manager,
            // else Bluetooth, else Wi-Fi. A value of -1 leaves the default navigation in place.
            setFocusNavigation(buttonAdminSetting, showAppsButton ? R.id.buttonAppsManager : (showBTButton ? R.id.buttonBTSelector : (showWifiButton ? R.id.buttonWifiSelector : -1)), -1);
        }

        ConstraintSet set = new ConstraintSet();
        set.clone(layoutView);
        // An idAbove of 0 means nothing has been placed yet. Because 0 is ConstraintSet.PARENT_ID,
        // the next button then anchors to the parent's bottom edge.
        int idAbove = 0;
        if(!hideAdmin) {
            // Buttons stack from the bottom up in the order admin, apps, Bluetooth, Wi-Fi, each 16
            // above the one below it. For example, with admin and apps hidden, Bluetooth sits on
            // the parent bottom and Wi-Fi sits above Bluetooth.
            set.connect(R.id.buttonAdminSetting, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 16);
            set.connect(R.id.buttonAdminSetting, ConstraintSet.START, 0, ConstraintSet.START, 16);
            idAbove = R.id.buttonAdminSetting;
        }
        if(showAppsButton) {
            if(!hideAdmin)  {
                set.connect(R.id.buttonAppsManager, ConstraintSet.BOTTOM, idAbove, ConstraintSet.TOP, 16);
            }
            else {
                set.connect(R.id.buttonAppsManager, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 16);
            }
            set.connect(R.id.buttonAppsManager, ConstraintSet.START, 0, ConstraintSet.START, 16);
            idAbove = R.id.buttonAppsManager;
            setOnTouchHandler(buttonAppsManager);
            buttonAppsManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        isRunnableStop = true;
                        Intent intent = new Intent(KioskGeneralButtonsDialog.this, AppsManagerActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        log.error("Failed to open Apps Manager", e);
                    }
                }
            });

            // Up goes to Bluetooth, else Wi-Fi. Down goes to admin when it is shown.
            setFocusNavigation(buttonAppsManager, showBTButton ? R.id.buttonBTSelector : (showWifiButton ? R.id.buttonWifiSelector : -1), !hideAdmin ? R.id.buttonAdminSetting : -1);
            // Initial focus goes to the topmost visible button. The apps button takes it only when
            // neither button above it is shown.
            if(!showBTButton && !showWifiButton) {
                buttonAppsManager.requestFocus();
            }
        }
        if(showBTButton) {
            if(idAbove == 0) {
                set.connect(R.id.buttonBTSelector, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 16);
            }
            else {
                set.connect(R.id.buttonBTSelector, ConstraintSet.BOTTOM, idAbove, ConstraintSet.TOP, 16);
            }
            set.connect(R.id.buttonBTSelector, ConstraintSet.START, 0, ConstraintSet.START, 16);
            idAbove = R.id.buttonBTSelector;
            setOnTouchHandler(buttonBTSelector);
            buttonBTSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        isRunnableStop = true;
                        Intent intent = new Intent(KioskGeneralButtonsDialog.this, BluetoothSelectorActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        log.error("" + e);
                    }
                }
            });

            // Down from Bluetooth goes to the apps manager if shown, otherwise to admin. Up goes
            // to Wi-Fi if shown.
            setFocusNavigation(buttonBTSelector, showWifiButton ? R.id.buttonWifiSelector : -1, showAppsButton ? R.id.buttonAppsManager : (!hideAdmin ? R.id.buttonAdminSetting : -1));
            if(!showWifiButton) {
                buttonBTSelector.requestFocus();
            }
        }
        if(showWifiButton) {
            if(idAbove == 0) {
                set.connect(R.id.buttonWifiSelector, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 16);
            }
            else {
                set.connect(R.id.buttonWifiSelector, ConstraintSet.BOTTOM, idAbove, ConstraintSet.TOP, 16);
            }
            set.connect(R.id.buttonWifiSelector, ConstraintSet.START, 0, ConstraintSet.START, 16);

            setOnTouchHandler(buttonWifiSelector);
            buttonWifiSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        isRunnableStop = true;
                        Intent intent = new Intent(KioskGeneralButtonsDialog.this, WifiSelectorActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        log.error("" + e);
                    }
                }
            });

            setFocusNavigation(buttonWifiSelector, -1, showBTButton ? R.id.buttonBTSelector : (showAppsButton ? R.id.buttonAppsManager : (!hideAdmin ? R.id.buttonAdminSetting : -1)));
            // Wi-Fi is always topmost when shown, so it takes focus unconditionally.
            buttonWifiSelector.requestFocus();
        }

        // This covers the case where admin is the only visible button and no earlier block
        // requested focus.
        if(!showWifiButton && !showBTButton && !showAppsButton && !hideAdmin) {
            buttonAdminSetting.requestFocus();
        }

        // The constraints are applied once, after every connection above has been made.
        set.applyTo(layoutView);
    }

    private void setOnTouchHandler(View v) {
        if(v != null) {
            // Pressing a button moves focus to it, so touch and D-pad share one focus state.
            // Returning false lets the normal click still run.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v != null && !v.isFocused()) {
                            v.requestFocus();
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void openAdminSettings() {
        PasswordDialog3 dlg = new PasswordDialog3(this, getString(R.string.enter_password), false);
        // isRunnableStop is already true at this point, so the auto-dismiss cannot close the menu
        // while the password dialog is open.
        dlg.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On confirmation, the main buttons dialog opens with confirmed=true, and
                // ignorePersistPause is set before finish so onDestroy keeps the pause. On cancel
                // the menu closes and onDestroy may clear the pause.
                if (dlg.isConfirmed()) {
                    try {
                        Intent intent = new Intent(KioskGeneralButtonsDialog.this, KioskMainButtonsDialog.class);
                        intent.putExtra("confirmed", true);
                        startActivity(intent);
                        ignorePersistPause = true;
                        finish();
                    } catch (Exception e) {
                        log.error("" + e);
                    }
                } else {
                    ignorePersistPause = false;
                    finish();
                }
            }
        });
    }

    /**
     * Set focus navigation on buttons with given next focus down and up. Skipping the -1 cases.
     * @param btn
     * @param nextUp
     * @param nextDown
     */
    private void setFocusNavigation(View btn, int nextUp, int nextDown) {
        // A value of -1 in either direction leaves that focus link unchanged.
        if(btn != null) {
            if(nextUp != -1) btn.setNextFocusUpId(nextUp);
            if(nextDown != -1) btn.setNextFocusDownId(nextDown);
        }
    }
}
