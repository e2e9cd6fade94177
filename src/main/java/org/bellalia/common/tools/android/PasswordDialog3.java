/*
 * Shows a dialog that either checks a typed password against a stored SHA-256 hex hash or, in
 * change mode, stores the hash of a new password typed twice. The store is chosen once per process
 * by getPrefs and held in a static field, so every instance and the static setNewPwd share it.
 * show returns as soon as the dialog is up; the OK handler sets confirmed later, so isConfirmed
 * only reflects the answer once OK has been pressed. A wrong password or a mismatch shows a toast,
 * and the dialog still closes.
 */
package org.bellalia.common.tools.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bellalia.commons.tools.R;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for the local admin password, or (changePassword) for a new one typed twice.
 * The password is kept as a SHA-256 hash under "passwordhash", in the secure store when there is one.
 * No stored hash means the empty password.
 */
public class PasswordDialog3 {
    static Logger log = LoggerFactory.getLogger(PasswordDialog3.class);
    static final String PASSWORD_HASH = "passwordhash";
    /**
     * Set on the first getPrefs call and never replaced, so the secure-or-default choice made then
     * holds for the rest of the process.
     */
    private static SharedPreferences prefs;

    private final Context context;
    private final String title;
    private final boolean changePassword;
    private final boolean showKeyboard;
    /**
     * Changes only when OK is pressed; Cancel leaves it as it was.
     */
    private boolean confirmed = false;

    public PasswordDialog3(Context context, String title, boolean changePassword) {
        this(context, title, changePassword, false);
    }

    public PasswordDialog3(Context context, String title, boolean changePassword, boolean showKeyboard) {
        this.context = context;
        this.title = title;
        this.changePassword = changePassword;
        this.showKeyboard = showKeyboard;
        getPrefs(context);
    }

    /**
     * Synchronized so two first calls on different threads cannot each pick a store; the default
     * prefs are used only when SecurePrefsProvider returns null.
     */
    private static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            SharedPreferences secure = SecurePrefsProvider.getOrNull(context);
            prefs = secure != null ? secure : PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return prefs;
    }

    public static void setNewPwd(String pwd, boolean silent, Context context) {
        // commit writes synchronously, so a checkPwd right after this already sees the new hash.
        getPrefs(context).edit().putString(PASSWORD_HASH, DigestUtils.sha256Hex(pwd)).commit();
        if (!silent)
            Toast.makeText(context, R.string.pwd_dialog_changed, Toast.LENGTH_SHORT).show();
    }

    private static boolean checkPwd(String pwd, Context context) {
        String hash = getPrefs(context).getString(PASSWORD_HASH, null);
        // With no hash stored only the empty string is accepted: "" passes and "abc" fails.
        if (hash == null)
            return pwd.isEmpty();
        return hash.equals(DigestUtils.sha256Hex(pwd));
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public AlertDialog show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText pwdText = newPasswordField(R.string.pwd_dialog_password);
        layout.addView(pwdText);
        // Always created so the OK handler can read it, but added to the layout only in change
        // mode.
        final EditText confirmText = newPasswordField(R.string.pwd_dialog_confirm);
        if (changePassword)
            layout.addView(confirmText);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            String pwd = pwdText.getText().toString();
                            if (changePassword) {
                                // On a mismatch nothing is stored and confirmed keeps its previous
                                // value.
                                if (pwd.equals(confirmText.getText().toString())) {
                                    setNewPwd(pwd, false, context);
                                    confirmed = true;
                                } else {
                                    Toast.makeText(context, R.string.pwd_dialog_mismatch, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Overwritten on each OK in check mode, so a wrong attempt after a
                                // right one sets it back to false.
                                confirmed = checkPwd(pwd, context);
                                if (!confirmed)
                                    Toast.makeText(context, R.string.pwd_dialog_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A failure while reading or storing is only logged; confirmed keeps
                            // whatever value it had before the exception.
                            log.error("", e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (showKeyboard)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        return dialog;
    }

    private EditText newPasswordField(int hintId) {
        EditText editText = new EditText(context);
        editText.setHint(hintId);
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return editText;
    }
}
