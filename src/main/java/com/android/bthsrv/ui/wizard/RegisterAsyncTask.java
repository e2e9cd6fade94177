/*
 * Runs device registration for the setup wizard. The static registerAsync methods step through up
 * to two approve/decline consent dialogs and then start this AsyncTask. The task shows a progress
 * dialog, then blocks a background thread until Manager is ready and RestClient.register has
 * returned, and hands the result map to the UI thread. onPostExecute reads "retcode" and "message"
 * from that map. It then opens the main activity, prompts for a new pairing code, or shows failure
 * toasts. "show_wizard" is set true on each decline or failure path and false when registration is
 * about to start, so the wizard can come back after a failure.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.bthsrv.AntiTheftService;
import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.UscDeviceAdminBase;
import com.android.bthsrv.UscDeviceAdminReceiver;
import com.android.bthsrv.ui.ApproveDeclineDialog;
import com.belrorel.agent.commons.exceptions.MDMNetworkException;
import com.belrorel.agent.commons.tools.ResetEvent;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.ClientResponseMetaData;
import com.belrorel.lib.R;

import java.io.IOException;
import java.util.HashMap;

import oemsrc.OEMManager;
import oemsrc.VisoApplication;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.IAFWHelper;
import org.bellalia.common.tools.android.JsonTools;

/**
 * The raw HashMap result is keyed by strings: "retcode", "message", "exception" and
 * "responseFromServer" are the keys read in this class.
 */
public class RegisterAsyncTask extends AsyncTask<String, Integer, HashMap> {
    static Logger log = LoggerFactory.getLogger(RegisterAsyncTask.class);
    /**
     * ConfigManager keys that record the two consents; once one is true, its dialog is skipped on
     * later runs.
     */
    public static final String PLAY_REQUIREMENTS_APPROVED_PREF = "play_requirements_approved";
    public static final String GOOGLE_ACCOUNT_APPROVED_PREF = "google_account_approved";
    private Context context;
    UscObservable onDone = new UscObservable();
    /**
     * Optional request properties passed to RestClient.register and reused unchanged for the retry
     * started from the pairing-code dialog; may be null.
     */
    private HashMap props;

    ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Null when the wizard starts registration; holds the typed code when the task comes from the
     * pairing-code dialog.
     */
    String pairingCode;

    public RegisterAsyncTask(Context context, Activity activity, String pairingCode, HashMap props) {
        this.context = context;
        this.activity = activity;
        this.pairingCode = pairingCode;
        this.props = props;
    }

    @Override
    protected void onPreExecute() {
        // The dialog stays up until onWizardDoneSuccessfully, the failure branch or onErrorPairing
        // dismisses it.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.registering));
    }

    @Override
    protected HashMap doInBackground(String... params) {
        // Starts unset; the Runnable sets it in its finally block, so this thread wakes whether
        // register returned or threw.
        final ResetEvent resetEvent = new ResetEvent(false);
        Manager.get().wizardInProgress = true;
        // A one-element array lets the Runnable replace the result, because captured locals must
        // be effectively final. The default map carries retcode 500, so a throw before register
        // assigns a map still reaches onPostExecute as a failure.
        HashMap registerResult_[] = new HashMap[]{new HashMap()};
        HashMap registerResult = registerResult_[0];
        registerResult.put("retcode", 500);
        AntiTheftService.forceAllowServiceToStart = true;
        // The Runnable runs once Manager has finished initialising; this method does not return
        // until the wait below ends.
        Manager.get().initAndDoWhenReady(context.getApplicationContext(), new Runnable() {

            @Override
            public void run() {
                try {
                    // in case permissions grant was skipped earlier
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skipped_permissions_grant", false)) {
                        Manager.get().doOnLatePermissionsGrant();
                        // The flag is cleared after the late grant, so doOnLatePermissionsGrant
                        // runs once per skip.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("skipped_permissions_grant", false).commit();
                    }
                    // With afwSynchronousAuthLaunch set, register gets true as its third argument.
                    // The server's JSON response is then parsed into the static
                    // clientResponseMetaDataFromRegister. A parse failure is only logged, and the
                    // register result is still returned.
                    if (ConfigManager.get().getBoolean("afwSynchronousAuthLaunch", false)) {
                        registerResult_[0] = RestClient.get().register(false, true, true, pairingCode, props);
                        String clientResponseMetaDataStr = (String) registerResult_[0].get("responseFromServer");
                        // An empty or missing response skips parsing and leaves the static field
                        // as it was.
                        if (StringUtils.isNotEmpty(clientResponseMetaDataStr)) {
                            try {
                                log.debug("!!AFW!!: registerResult " + clientResponseMetaDataStr);
                                UscDeviceAdminBase.clientResponseMetaDataFromRegister = JsonTools.get().StrToObj(clientResponseMetaDataStr, ClientResponseMetaData.class);
                                UscDeviceAdminBase.clientResponseMetaDataFromRegister = UscDeviceAdminBase.clientResponseMetaDataFromRegister;
                            } catch (IOException e) {
                                log.error("", e);
                            }
                        }
                    } else {
                        registerResult_[0] = RestClient.get().register(false, true, false, pairingCode, props);
                    }
                } catch (Exception e) {
                    log.error("", e);
                } finally {
                    Manager.get().wizardInProgress = false;
                    resetEvent.set();
                }
            }
        });

        try {
            // Waits at most 10 * 60 * 1000 = 600000 ms. On timeout or interrupt, whatever map the
            // array holds at that moment is returned.
            resetEvent.waitOne(10 * 60 * 1000L);
        } catch (InterruptedException e) {
            log.error("", e);
        }
        return registerResult_[0];
    }

    @Override
    protected void onPostExecute(final HashMap result) {
        try {
            Integer retCode = 200;
            // A result without "retcode" is treated as success (200).
            if (result.containsKey("retcode")) {
                retCode = (Integer) result.get("retcode");
            }
            String message = "";
            if (result.containsKey("message")) {
                // The message "Error Pairing", in any case, takes priority over retcode and goes
                // to the pairing-code prompt. Any other message is appended after " : " to the
                // failure toast.
                if (StringUtils.equalsIgnoreCase((CharSequence) result.get("message"), "Error Pairing")) {
                    onErrorPairing(result);
                    return;
                }
                message = " : " + (String) result.get("message");
            }
            if (retCode == 200) {
                onWizardDoneSuccessfully();
            } else {
                try {
                    // A dismiss failure is only logged, so the flag and the toasts below still
                    // happen.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    log.error("", e);
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_wizard", true).commit();
                // Example: retcode 401 shows the ID-prefixed missing-token toast. Because 401 is
                // not 403, the generic failure toasts follow too, unless the OEM flag suppresses
                // both. Retcode 403 only logs.
                if (retCode == 401 && !OEMManager.get().dontShowBadAuthTokenMessage()) {
                    Toast.makeText(Manager.get().appContext, "(" + ConfigManager.get().getID() + ") " + context.getString(R.string.registration_failed_missing_authentication_token), Toast.LENGTH_LONG).show();
                }
                if (retCode == 403) {
                    log.debug(retCode.toString());
                } else {
                    if (!OEMManager.get().dontShowBadAuthTokenMessage()) {
                        Toast.makeText(Manager.get().appContext, context.getString(R.string.registration_failed) + message, Toast.LENGTH_LONG).show();
                        Toast.makeText(Manager.get().appContext, context.getString(R.string.registration_failed) + message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Reopens the wizard flag, dismisses progress, optionally warns about a wrong key, then asks
     * for a numeric pairing code to retry with.
     */
    private void onErrorPairing(final HashMap result) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_wizard", true).commit();
        progressDialog.dismiss();
        // The "exception" entry is cast to MDMNetworkException. The wrong-code toast appears only
        // when its response metadata data contains "WRONG_KEY".
        if (result != null && result.containsKey("exception")) {
            final MDMNetworkException mdmNetworkException = (MDMNetworkException) result.get("exception");
            if (mdmNetworkException.responseMetaData != null) {
                if(mdmNetworkException.responseMetaData.getData().containsKey("WRONG_KEY"))
                {
                    Toast.makeText(Manager.get().appContext, context.getString(R.string.wrong_pairing_code), Toast.LENGTH_LONG).show();
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.enter_pairing_code));
        builder.setIcon(R.drawable.viso_mdm_main_icon);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Set up the input
        final EditText pairingCode = new EditText(activity);
        // Specify the type of input expected;
        pairingCode.setHint(activity.getString(R.string.pairing_code));
        pairingCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels: 30 left and right, 20 top.
        lp.setMargins(30, 20, 30, 0);
        layout.addView(pairingCode, lp);

        builder.setView(layout);

        // Set up the buttons
        builder.setNegativeButton(activity.getString(R.string.dismiss), new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();

            }
        });
        // The empty listener only makes the button exist. Its real handler is set after show(),
        // replacing the default one that would close the dialog. That keeps the dialog open on an
        // empty code.
        builder.setPositiveButton(activity.getString(R.string.pair), new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the button only after show(), which is why this comes after it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pairingCodeStr = pairingCode.getText().toString();
                if (StringUtils.isEmpty(pairingCodeStr)) {
                    return;
                }
                // Restarts the whole chain with the typed code and the original props, including
                // any consent dialog not yet approved.
                registerAsync(activity, pairingCodeStr, props);
                alertDialog.dismiss();
            }
        });
    }

    private void onWizardDoneSuccessfully() {
        log.debug("onWizardDoneSuccessfully");
        // show_wizard is cleared here only when the consent dialogs apply and the first one was
        // approved; otherwise it keeps the value set before the task ran.
        boolean play_requirements_approved = ConfigManager.get().getBoolean(PLAY_REQUIREMENTS_APPROVED_PREF, false);
        if (isShowPlayRequirementDialog(activity) && play_requirements_approved) {
            ConfigManager.get().putBoolean("show_wizard", false);
        }
        ConfigManager.get().putString("last_full_sync_tick_time", "0");
        try {
            // A failure is logged, and the launch of the main activity still goes ahead.
            Manager.get().rootInitDone();
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            log.error("", e);
        }
        // The cast assumes the application is a VisoApplication, which supplies the main activity
        // class.
        Intent viewIntent = new Intent(context.getApplicationContext(), ((VisoApplication) context.getApplicationContext()).getMainActivityClass());
        viewIntent.putExtra("deviceid", ConfigManager.get().getID());
        // The flag is cleared before the token request, so the request is made once; its failure
        // is only logged and is not retried on a later success.
        if (ConfigManager.get().getBoolean("afwSynchronousAuthLaunch", false)) {
            ConfigManager.get().putBoolean("afwSynchronousAuthLaunch",false);
            try {
                log.debug("!!AFW!! doing device token register");
                IAFWHelper afwHelper = ((VisoApplication) context.getApplicationContext()).getAfwHelper();
                afwHelper.initAndGetToken(context, UscDeviceAdminReceiver.getComponentName(context));
            } catch (Exception e) {
                log.error("", e);
            }
        }
        ConfigManager.get().putBoolean("pending_refresh_tags", true);
        context.startActivity(viewIntent);
        // The wizard activity is finished after the main activity starts, so Back does not return
        // to it.
        activity.finish();
    }


    /**
     * Starts registration with no pairing code and no props.
     */
    public static void registerAsync(Activity activity) {
        registerAsync(activity, null, null);
    }

    /**
     * First gate: if the consent dialogs apply and play requirements are not yet approved, it asks
     * first. Approve stores the consent and moves to the Google account gate. Decline keeps
     * show_wizard true and starts no task.
     */
    public static void registerAsync(Activity activity, String pairingCode, HashMap props) {
        boolean play_requirements_approved = ConfigManager.get().getBoolean(PLAY_REQUIREMENTS_APPROVED_PREF, false);
        if (isShowPlayRequirementDialog(activity) && !play_requirements_approved) {
            ConfigManager.get().putBoolean("show_wizard", true);
            ApproveDeclineDialog.showApproveDeclineDialog(activity,
                activity.getString(R.string.manage_installed_applications),
                activity.getString(R.string.allow_access_to_manage_installed_applications),
                (di, i) -> {
                    ConfigManager.get().putBoolean(PLAY_REQUIREMENTS_APPROVED_PREF, true);
                    showGoogleAccountDialogAndRegister(activity, pairingCode, props);
                },
                (di, i) -> ConfigManager.get().putBoolean("show_wizard", true));
        } else {
            showGoogleAccountDialogAndRegister(activity, pairingCode, props);
        }
    }

    /**
     * Second gate, with the same pattern for the Google account consent. Approve, or a skipped
     * dialog, sets show_wizard false and executes a new task with the activity as both context and
     * activity. A new task is built each time because an AsyncTask executes only once.
     */
    private static void showGoogleAccountDialogAndRegister(Activity activity, String pairingCode, HashMap props) {
        boolean google_account_approved = ConfigManager.get().getBoolean(GOOGLE_ACCOUNT_APPROVED_PREF, false);
        if (isShowPlayRequirementDialog(activity) && !google_account_approved) {
            ConfigManager.get().putBoolean("show_wizard", true);
            ApproveDeclineDialog.showApproveDeclineDialog(activity,
                activity.getString(R.string.show_remove_google_account),
                activity.getString(R.string.allow_access_to_google_account),
                (di, i) -> {
                    ConfigManager.get().putBoolean(GOOGLE_ACCOUNT_APPROVED_PREF, true);
                    ConfigManager.get().putBoolean("show_wizard", false);
                    new RegisterAsyncTask(activity, activity, pairingCode, props).execute();
                },
                (di, i) -> ConfigManager.get().putBoolean("show_wizard", true));
        } else {
            ConfigManager.get().putBoolean("show_wizard", false);
            new RegisterAsyncTask(activity, activity, pairingCode, props).execute();
        }
    }

    /**
     * Whether the play requirements approval dialogs should be shown.
     */
    public static boolean isShowPlayRequirementDialog(Context context) {
        // The result is the OEM "show_play_requirements_dialog" preference or property, defaulting
        // to false. Any exception also gives false, which skips both consent dialogs.
        try {
            return StringUtils.equalsIgnoreCase("mdm", "mdmplay") ||
                OEMManager.get().getPrefOrPropBool(context, "show_play_requirements_dialog", false);
        } catch (Exception e) {
            return false;
        }
    }
}
