/*
 * Shows the kiosk control panel behind a password: the layout appears at once, but its buttons are
 * wired by _onCreate only after the password dialog is confirmed or the launching intent carries a
 * true "confirmed" extra. Starting and stopping the kiosk go through LauncherManager on
 * short-lived background threads. For kiosks that are not TYPE_LOCAL, the stop path first asks
 * whether the kiosk should resume after the next boot and stores that answer in ConfigManager.
 * Loading policies goes through the system document picker, and onActivityResult parses the picked
 * file into LauncherManager's shared policy state and saves a copy in app storage. Explicit
 * up/down focus links, plus a touch handler that moves focus, keep D-pad and touch input on the
 * same button.
 */
package com.bellalia.mdmlauncher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.bellalia.kiosk.commons.entities.policies.MultiPolicyData;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.ConfigManager;
import com.bellalia.mdmlauncher.KioskDeviceAdmin;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.smartkiosk.SmartKioskPrefsActivity;
import com.bellalia.samsung.scmanager.KnoxManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.PasswordDialog3;
import org.bellalia.common.tools.android.ProcessTools;

public class KioskMainButtonsDialog extends FragmentActivity {

    static Logger log = LoggerFactory.getLogger(KioskMainButtonsDialog.class);

    @Override
    protected void onDestroy() {
        // Runs on every way out of this activity, including the finish() after a cancelled
        // password, so the boot lock app pause flag is cleared whenever the panel closes while the
        // persistent boot launcher is on.
        if (LauncherManager.get().isPersistBootLauncher()) {
            LauncherManager.get().setPausePersistBootLockApp(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised first because _onCreate and the click handlers read kioskType and other
        // LauncherManager state.
        LauncherManager.get().init(getApplicationContext());

        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.kiosk_main_buttons);

        Bundle extras = getIntent().getExtras();
        // Missing extras count as not confirmed, so a launch without them asks for the password.
        boolean confirmed = extras != null ? extras.getBoolean("confirmed", false) : false;

        try {
            // The layout is already visible, but its buttons get no listeners until _onCreate
            // runs, so nothing on it responds while the password dialog is up.
            if (!confirmed) {
                final PasswordDialog3 passwordDialog3 = new PasswordDialog3(this, getString(R.string.enter_password), false, true);
                // The dismiss listener fires however the dialog closes, so isConfirmed decides
                // between wiring the panel and closing the activity.
                passwordDialog3.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface arg0) {
                        try {
                            if (passwordDialog3.isConfirmed()) {
                                _onCreate();
                            } else {
                                finish();
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                });
            } else
                _onCreate();

        } catch (Exception e) {
            log.error("", e);
        }

    }


    private void _onCreate() {
        // Start launches the kiosk off the UI thread and closes the panel right away, without
        // waiting for startKiosk to finish or report an error.
        final Button buttonStartKisok = (Button) findViewById(R.id.buttonStartKiosk);
        setFocusNavigation(buttonStartKisok, -1, R.id.buttonStopKiosk);
        setOnTouchHandler(buttonStartKisok);
        buttonStartKisok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Thread(() -> {
                    try {
                        LauncherManager.get().startKiosk();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }).start();

                finish();
            }
        });

        final Button buttonStopKiosk = (Button) findViewById(R.id.buttonStopKiosk);

        // In the local kiosk type the kiosk settings button is hidden (see the end of this
        // method), so down-navigation from Stop skips to Change password.
        int targetFocusId = StringUtils.equalsIgnoreCase(LauncherManager.get().kioskType, "TYPE_LOCAL") ? R.id.buttonChangePwd : R.id.buttonKioskSettings;
        setFocusNavigation(buttonStopKiosk, R.id.buttonStartKiosk, targetFocusId);
        setOnTouchHandler(buttonStopKiosk);
        buttonStopKiosk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Local kiosks stop at once with no resume question, and the panel stays open.
                if (StringUtils.equalsIgnoreCase(LauncherManager.get().kioskType, "TYPE_LOCAL")) {
                    new Thread(() -> {
                        try {
                            LauncherManager.get().stopKiosk(true);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }).start();
                    return;
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(KioskMainButtonsDialog.this);
                alertDialog.setTitle(getString(R.string.title_stop_kiosk_dialog));
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                // "Next restart" stores true under resume_kiosk_after_boot and "permanently"
                // stores false; both then stop the kiosk the same way through doAfterDialog.
                alertDialog.setPositiveButton(getString(R.string.next_restart_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ConfigManager.get().putBoolean(KioskMainButtonsDialog.this, "resume_kiosk_after_boot", true);
                                doAfterDialog(dialog);
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.permanently_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ConfigManager.get().putBoolean(KioskMainButtonsDialog.this, "resume_kiosk_after_boot", false);
                                doAfterDialog(dialog);
                            }
                        });
                alertDialog.setNeutralButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog shutdownTabletDialog = alertDialog.create();
                shutdownTabletDialog.show();
                // Called after show() because AlertDialog creates its buttons only when the dialog
                // is shown, so getButton has nothing to return before that.
                disablePositiveButtonIfNeed(shutdownTabletDialog);
            }

            // The "permanently" button is disabled while a profile id/version is set in the current policy
            void disablePositiveButtonIfNeed(AlertDialog shutdownTabletDialog) {
                try {
                    String idAndVersionProfileFromPolicy = getIdAndVersionProfileFromPolicyIfExist();
                    if (StringUtils.isEmpty(idAndVersionProfileFromPolicy)) {
                        // BUTTON_NEGATIVE is the slot holding the "permanently" choice set above;
                        // both branches set alpha and enabled together so the button looks exactly
                        // as usable as it is.
                        Button positiveButton = shutdownTabletDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positiveButton.setAlpha(1.0f);
                        positiveButton.setEnabled(true);
                    } else {
                        Button positiveButton = shutdownTabletDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positiveButton.setAlpha(0.3f);
                        positiveButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }

            // Dismisses first, then stops the kiosk on a background thread; the panel itself is
            // not finished here.
            void doAfterDialog(DialogInterface dialog) {
                dialog.dismiss();
                new Thread(() -> {
                    try {
                        LauncherManager.get().stopKiosk(true);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }).start();
            }
        });


        final Button buttonKioskSettings = (Button) findViewById(R.id.buttonKioskSettings);
        setFocusNavigation(buttonKioskSettings, R.id.buttonStopKiosk, R.id.buttonChangePwd);
        setOnTouchHandler(buttonKioskSettings);
        buttonKioskSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(KioskMainButtonsDialog.this, LocalKioskSettingsMainActivity.class));
            }
        });

        final Button buttonChangePwd = (Button) findViewById(R.id.buttonChangePwd);


        // Up/down targets follow the visible order: in the local type Change password sits between
        // Stop and Load policies, otherwise it sits below Kiosk settings with no down target,
        // where -1 leaves the default.
        targetFocusId = StringUtils.equalsIgnoreCase(LauncherManager.get().kioskType, "TYPE_LOCAL") ? R.id.buttonLoadPolicies : -1;
        setFocusNavigation(buttonChangePwd, StringUtils.equalsIgnoreCase(LauncherManager.get().kioskType, "TYPE_LOCAL") ? R.id.buttonStopKiosk : R.id.buttonKioskSettings, targetFocusId);
        setOnTouchHandler(buttonChangePwd);
        buttonChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PasswordDialog3(KioskMainButtonsDialog.this, getString(R.string.change_password), true).show();
            }
        });

        final Button buttonSettings = (Button) findViewById(R.id.buttonSettings);
        setFocusNavigation(buttonSettings, R.id.buttonChangePwd, R.id.buttonLoadPolicies);
        setOnTouchHandler(buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KioskMainButtonsDialog.this, SmartKioskPrefsActivity.class);
                startActivity(intent);
            }
        });

        final Button buttonLoadPolicies = (Button) findViewById(R.id.buttonLoadPolicies);
        setFocusNavigation(buttonLoadPolicies, R.id.buttonSettings, -1);
        setOnTouchHandler(buttonLoadPolicies);
        buttonLoadPolicies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any MIME type with CATEGORY_OPENABLE lets the user pick any file that can be
                // opened as a stream; the result comes back to onActivityResult under
                // READ_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, READ_REQUEST_CODE);
            }
        });

        // Only the local kiosk type shows Load policies and Settings and hides Kiosk settings,
        // which is why the focus links above skip Kiosk settings in that case.
        if (StringUtils.equalsIgnoreCase(LauncherManager.get().kioskType, "TYPE_LOCAL")) {
            findViewById(R.id.buttonLoadPoliciesLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonSettingsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonKioskSettingsLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Matched in onActivityResult to tell the picker's result apart from other activity results.
     */
    private static final int READ_REQUEST_CODE = 43;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled picks and other request codes fall through with no change.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            if (resultData != null) {
                try {
                    Uri uri = resultData.getData();
                    log.info("Uri: " + uri.toString());


                    String result;
                    // Both streams are closed by try-with-resources even if reading fails;
                    // readLine drops line endings and they are not put back, so the lines are
                    // joined with no separator.
                    try (InputStream is = this.getContentResolver().openInputStream(uri);
                         BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is))) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        while ((line = bufferReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        result = stringBuilder.toString();
                    }
                    // Parsing comes before the file write and the LauncherManager updates, so a
                    // parse that throws leaves both the saved policies.json and the in-memory
                    // policies untouched.
                    MultiPolicyData o = JsonTools.get().StrToObj(result, MultiPolicyData.class);
                    // Stores the raw picked text rather than a re-serialised copy of o; append
                    // false replaces any earlier file.
                    FileUtils.writeStringToFile(new File(getFilesDir(), "policies.json"), result, false);
                    LauncherManager.get().multiPolicyData = o;
                    LauncherManager.get().defPoliciesChanged = true;

                    log.debug(result);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Only on Knox devices; a failed check is logged and the panel still opens.
            if (ProcessTools.knox) {
                KnoxManager.get().checkOrActivate(this.getApplicationContext(), KioskDeviceAdmin.class.getCanonicalName());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Returns the profileIdAndVersion property as text, or null when there is no current policy,
     * it has no properties, the key is absent, or reading it throws.
     */
    private String getIdAndVersionProfileFromPolicyIfExist() {
        try {
            Policy currPolicyData = LauncherManager.get().currPolicyData;
            if (currPolicyData != null && currPolicyData.getProperties() != null && currPolicyData.getProperties().containsKey("profileIdAndVersion")) {
                return currPolicyData.getProperties().get("profileIdAndVersion").toString();
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    private void setOnTouchHandler(final View v) {
        if (v != null) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Moves focus to the touched button on finger down so touch and D-pad share
                    // one focused item; returning false leaves the event unconsumed, so the normal
                    // click still fires.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v != null) {
                            if (!v.isFocused())
                                v.requestFocus();
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * -1 means leave that direction as the layout defines it, so callers pass -1 at the ends of a
     * chain.
     */
    private void setFocusNavigation(View v, int targetFocusIdUp, int targetFocusIdDown) {
        if (v != null) {
            if (targetFocusIdUp != -1)
                v.setNextFocusUpId(targetFocusIdUp);
            if (targetFocusIdDown != -1)
                v.setNextFocusDownId(targetFocusIdDown);
        }
    }
}
