/*
 * Shows an alert dialog with a custom header and body layout and two buttons, Approve and Decline,
 * wired to the caller's listeners. The dialog is shown at once, and no handle to it is returned.
 */
package com.android.bthsrv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrorel.lib.R;

public class ApproveDeclineDialog {

    /**
     * The context must be able to host a dialog, such as an Activity. A null listener makes its
     * button simply dismiss the dialog.
     */
    public static void showApproveDeclineDialog(Context context, String title, String content, DialogInterface.OnClickListener approveEventListener, DialogInterface.OnClickListener declineEventListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.approve_decline_dialog, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.approve_decline_dialog_header);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.approve_decline_dialog_body);
        dialogTitle.setText(title);
        dialogContent.setText(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        // Add action buttons
        builder.setPositiveButton(context.getString(R.string.approve_button), approveEventListener);
        builder.setNegativeButton(context.getString(R.string.decline_button), declineEventListener);
        AlertDialog dialogButtons = builder.create();
        dialogButtons.show();
    }
}
