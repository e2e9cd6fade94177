/*
 * Asks the user whether to allow a remote control session and sends the answer over the web socket
 * session that requested it. The session is found in WSConnectionsHandlerAndroid's sessions map by
 * the "browserSessionID" extra. An intent whose "close" extra is true skips the dialog: it sends a
 * stop-remote-view payload and finishes. Otherwise the dialog's Allow button sends an allowed
 * response and its Deny button sends the stop payload; both then close the activity.
 */
package com.android.bthsrv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.android.bthsrv.ws.WSConnectionsHandlerAndroid;
import com.bellalia.mdmlauncher.LauncherManager;
import com.belrorel.agent.commons.ws.WSConnectionSession;
import com.belrorel.entities.ws.WSDevicePayloadIsRemoteAllowedResponse;
import com.belrorel.entities.ws.WSDevicePayloadStopRemoteView;
import com.belrorel.lib.R;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApproveRemoteControlSessionActivity extends FragmentActivity {
    static Logger log = LoggerFactory.getLogger(ApproveRemoteControlSessionActivity.class);
    /**
     * Stays null if the lookup fails; the sends that use it are each wrapped in their own try, so
     * a null session is only logged.
     */
    private WSConnectionSession wsConnectionSession;
    private static final String CLOSE = "close";
    private static final String UPDATE = "update";
    private static final int NOTIFICATION_ID = 123;
    private Context context;

    public ApproveRemoteControlSessionActivity() {
    }

    private void _finish() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any content is set, which the window feature
        // rule requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        context = this;

        try {
            String clientSessionID = intent.getStringExtra("browserSessionID");
            wsConnectionSession = WSConnectionsHandlerAndroid.get().sessions.get(clientSessionID);
        } catch (Exception ex) {
            log.error("", ex);
        }

        try {
            // The close path sends the stop before finishing, so no dialog appears when the intent
            // carries "close".
            if (intent.getBooleanExtra(CLOSE, false)) {
                StopRemoteView();
                removeNotification();
                _finish();
                return;
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        showDialog();

    }

    @Override
    protected void onDestroy() {
        try {
            // When the persist boot launcher is on, the pause on the boot lock app is lifted as
            // this screen goes away.
            if (LauncherManager.get().isPersistBootLauncher()) {
                LauncherManager.get().setPausePersistBootLockApp(false);
            }
        } catch (Exception e) {
            log.error("" + e);
        }
        super.onDestroy();
    }

    String supporterName;

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The message reads as the app name followed by the permission question string.
        supporterName = getString(R.string.viso_app_name);

        builder
                .setTitle(this.getString(R.string.remote_control))
                .setMessage(supporterName + " " + this.getString(R.string.supporter_ask_permission))
                .setCancelable(false)
                .setPositiveButton("Allow",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WSDevicePayloadIsRemoteAllowedResponse wsDevicePayloadIsRemoteAllowedResponse = new WSDevicePayloadIsRemoteAllowedResponse();
                                wsDevicePayloadIsRemoteAllowedResponse.setAllowed(true);
                                try {
                                    wsConnectionSession.send(wsDevicePayloadIsRemoteAllowedResponse);
                                    addNotification();
                                } catch (Exception e) {
                                    log.error("", e);
                                }
                                // Finishes even when the send failed, so the activity never stays
                                // open after a choice.
                                _finish();
                            }
                        })

                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deny uses the same stop path as the "close" intent.
                        StopRemoteView();
                        removeNotification();
                        _finish();
                    }
                }).show();


    }

    private void StopRemoteView() {
        try {
            wsConnectionSession.send(new WSDevicePayloadStopRemoteView());
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    private void addNotification(){
    }

    private void removeNotification(){
    }
}
