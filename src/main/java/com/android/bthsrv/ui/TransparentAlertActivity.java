/*
 * Shows one of three alert dialogs chosen by the "code" intent extra, and in the missing-token
 * case lets an admin reset the device's authentication token. onCreate builds the dialog, and most
 * buttons and cancels call finish. The reset path runs resetAuthToken, then doResetAuthToken,
 * which sends the credentials to the server on Manager's thread executor and parses the JSON
 * reply. On a "SUCCESS" result it clears the stored token and cancels the notification.
 * showAuthRes reports the outcome as a toast posted to the anti-theft service's handler with the
 * application context, since this activity is finished right after the request is queued.
 */
package com.android.bthsrv.ui;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.SecurityTools;
import com.belrorel.lib.R;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransparentAlertActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(TransparentAlertActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // When there is no intent, or the code matches no branch, onCreate neither shows a
            // dialog nor calls finish.
            if (getIntent() != null) {
                // 777 shows the missing auth token dialog, 778 the compliance dialog and 779 the
                // app-not-allowed dialog. Any other value, including a missing extra (0), shows no
                // dialog.
                int showType = getIntent().getIntExtra("code", 0);
                String msg;
                if (showType == 777) {//auth token missing
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.missing_authentication_token));
                    // The message is HTML rendered through spannedMessage, with the device ID
                    // wrapped in strong tags; the more-info text is appended only when the
                    // show_more_info_url boolean resource is true.
                    msg = getString(R.string.viso_app_name) + " " + getString(R.string.auth_token_missing_long_message) + " <strong>" + ConfigManager.get().getID() + "</strong>";
                    if(getResources().getBoolean(R.bool.show_more_info_url)){
                        msg += getString(R.string.auth_token_more_info);
                    }
                    builder.setMessage(spannedMessage(msg));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    // This button does not finish the activity; it swaps this dialog for the
                    // credentials prompt from resetAuthToken, whose own buttons and cancel finish
                    // it.
                    builder.setPositiveButton(getString(R.string.reset_auth_token), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            resetAuthToken();
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // The message view can only be found after show(). LinkMovementMethod makes
                    // links in the HTML message clickable. If the lookup returns null, the text
                    // still shows, just without working links.
                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }else if(showType == 778){//device not compliant
                    msg = getString(R.string.failed_to_meet_compliance_body);
                    // quality is 0 when the extra is missing. A value matching none of the six
                    // DevicePolicyManager constants adds an empty string, so the body ends with
                    // two blank lines. For example, PASSWORD_QUALITY_NUMERIC adds the
                    // numeric-characters sentence.
                    int quality = getIntent().getIntExtra("quality",0);
                    msg += "\n\n" + (quality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING? "The policy requires some kind of password or pattern":
                            quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC? "The policy requires a password containing at least numeric characters":
                                    quality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX? "The policy requires a password containing at least numeric characters with no repeating (4444) or ordered (1234, 4321, 2468) sequences":
                                            quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC? "The policy requires a password containing at least alphabetic (or other symbol) characters":
                                                    quality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC? "The policy requires a password containing password containing at least both numeric and alphabetic (or other symbol) characters":
                                                            quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX? "The policy requires a password containing at least a letter, a numerical digit and a special symbol":"");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.failed_to_meet_compliance));
                    // Unlike the auth-token dialog, this message is set as plain text, so no HTML
                    // is interpreted.
                    builder.setMessage(msg);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }else if(showType == 779){//app not allowed in kiosk
                    String appName = getIntent().getStringExtra("app_name");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_not_allowed_in_kiosk_title));
                    // The app name fills the format argument of the body string; when the extra is
                    // missing, "Unknown" is used instead.
                    builder.setMessage(getString(R.string.app_not_allowed_in_kiosk_body, appName != null ? appName : "Unknown"));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
                        finish();
                        dialog.dismiss();
                    });
                    builder.setOnCancelListener(dialog -> {
                        finish();
                        dialog.dismiss();
                    });
                    builder.create().show();
                }
            }
        } catch (Exception e) {
            // Any failure while building a dialog is logged and the activity is finished, so it
            // does not stay open with nothing shown.
            log.error("",e);
            finish();
        }
    }

    /**
     * Builds a prompt with user and password fields stacked vertically and passes the entered text
     * to doResetAuthToken. Cancel, back and submit all finish the activity.
     */
    public void resetAuthToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        LinearLayout credentialsLayout = new LinearLayout(this);
        credentialsLayout.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation
        final EditText userBox = new EditText(this);
        userBox.setHint("User");
        credentialsLayout.addView(userBox);

        final EditText passwordBox = new EditText(this);
        passwordBox.setInputType(129);
        passwordBox.setHint("Password");
        credentialsLayout.addView(passwordBox);

        builder.setView(credentialsLayout);//layout

        builder.setTitle(getString(R.string.reset_auth_token));
        builder.setMessage(getString(R.string.enter_admin_user_and_password));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.reset_auth_token), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The request is only queued here and finish runs at once, before the server
                // answers, so the result is reported through showAuthRes rather than this
                // activity's views.
                doResetAuthToken(userBox.getText().toString(), passwordBox.getText().toString());
                finish();

                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The toast runs on the anti-theft service's handler thread and uses the application context,
     * while getString still reads this activity's resources. isSuccess is unboxed inside the
     * runnable, so a null would throw there and only be logged; the callers here pass true or
     * false.
     */
    void showAuthRes(
            final Boolean isSuccess){
        try {
            Manager.get().antiTheftService.handler.post(new Runnable() {
                public void run() {
                    try {
                        if (isSuccess) {
                            Toast.makeText(Manager.get().appContext, getString(R.string.reset_auth_token_success), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Manager.get().appContext, getString(R.string.reset_auth_token_failed), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        log.error("",e);
                    }
                }});
        }catch(Exception e){
            log.error("",e);
        }
    }
    /**
     * Uses the two-argument fromHtml on API 24 (N) and newer and the one-argument form before
     * that. FROM_HTML_MODE_LEGACY renders markup the way the older call does, so both paths look
     * alike.
     */
    private Spanned spannedMessage(String msg) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(msg,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(msg);
        }
    }
    private void doResetAuthToken(final String user, final String pwd) {

        // The reset does network I/O, so it runs on Manager's shared executor instead of the UI
        // thread.
        Manager.get().threadExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The user and password go to SendStringToServer with an empty body. The URL
                    // is the configured base URI plus the reset path and the device ID. The raw
                    // reply is logged at debug level and sanitized before it is parsed into a map.
                    String ret = RestClient.get().SendStringToServer("", ConfigManager.get().getBaseUri() + "manager/reset_device_authtoken/" + ConfigManager.get().getID(), user, pwd);
                    log.debug("ret: " + ret);
                    ret = SecurityTools.sanitizeJSON(ret);
                    HashMap m = JsonTools.get().StrToObj(ret, HashMap.class);
                    // Only a "result" value equal to "SUCCESS", in any letter case, counts as
                    // success. A missing key, another value, a non-string result (the cast
                    // throws), a null map or any network or parse exception all report failure.
                    if (m.containsKey("result")) {
                        //Authentication token successfully replaced
                        if (StringUtils.equalsIgnoreCase((String) m.get("result"), "SUCCESS")) {
                            //clear the token and remove the auth notification
                            Manager.get().clearAuthToken();
                            // The stored token is cleared first, then the notification is
                            // cancelled and the success toast is posted.
                            removeNotification();
                            showAuthRes(true);
                        } else {
                            showAuthRes(false);
                        }
                    } else {
                        showAuthRes(false);
                    }
                } catch(Exception e) {
                    showAuthRes(false);
                }
            }
        });
    }

    private void removeNotification() {
        try {
            // Uses the application context from Manager, so it still works after this activity has
            // finished; a failure here is only logged and does not change the reported result.
            NotificationManager notificationManager = (NotificationManager) Manager.get().appContext.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(8665);
        }catch (Exception e){
            log.error("",e);
        }
    }

}
