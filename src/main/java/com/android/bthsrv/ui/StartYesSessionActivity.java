/*
 * Once Manager reports ready, fetches pending pushes from "/device2/getpendingpush" and hands each
 * to CommonPushHandler with source "restpush", then finishes. When the response has no
 * "pendingPush" list, it shows a dialog saying no session is waiting; closing that dialog in any
 * way finishes the activity.
 */
package com.android.bthsrv.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.network.CommonPushHandler;
import com.belrorel.entities.ClientResponseMetaData;
import com.belrorel.lib.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartYesSessionActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(StartYesSessionActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Manager.get().initAndDoWhenReady(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                try {
                    ClientResponseMetaData crmd = RestClient.get().getDataFromServer("/device2/getpendingpush", ClientResponseMetaData.class, "GET");

                    // An absent key gives null and the dialog; an empty list loops over nothing
                    // and finishes without any dialog.
                    ArrayList<String> pushList = (ArrayList<String>) crmd.getData().get("pendingPush");
                    if (pushList != null) {
                        for (String item : pushList) {
                            // Each push is caught on its own, so one bad item does not stop the
                            // rest.
                            try {
                                CommonPushHandler.get().parseMsg(item, Manager.get().appContext, "restpush");
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }

                        finish();
                    } else {
                        showNoSessionDialog();
                    }
                } catch (Exception e) {
                    // Any fetch or cast failure closes the activity without telling the user.
                    log.error("", e);
                    finish();
                }
            }
        });

    }

    private void showNoSessionDialog(){
        // runOnUiThread runs the dialog on the main thread, posting it there when the caller is on
        // another thread.
        runOnUiThread(new ShowMessageRunnable());
    }

    class ShowMessageRunnable implements Runnable{

        public ShowMessageRunnable(){
        }

        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(StartYesSessionActivity.this);
                builder.setTitle(Manager.get().appContext.getString(R.string.start_session_no_session));
                builder.setIcon(R.drawable.support_session_icon);
                // The positive button only closes the activity; it starts nothing itself.
                builder.setPositiveButton(Manager.get().appContext.getString(R.string.session_start), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                });
                // Cancel also finishes, so every way out of the dialog closes the activity.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                log.error("", e);
                finish();
            }
        }
    }

}
