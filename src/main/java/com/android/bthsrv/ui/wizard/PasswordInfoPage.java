/*
 * Wizard page model for an optional password step. The PWD_IS_SET flag decides whether a password
 * is used. Only when it is set do the password and confirmation fields matter for review,
 * completion and saving. In that case, saving passes the confirmation value to
 * PasswordDialog3.setNewPwd.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.belrorel.lib.R;

import java.util.ArrayList;

import org.bellalia.common.tools.android.PasswordDialog3;
import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class PasswordInfoPage extends Page {
    public static final String PWD_DATA_KEY = "password";
    public static final String PWD_CONF_DATA_KEY = "password_conf";
    public static final String PWD_IS_SET = "password_is_set";

    private Context context;

    public PasswordInfoPage(ModelCallbacks callbacks, String tag, Context context) {
        super(callbacks, tag);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.password_info);
    }

    @Override
    public Fragment createFragment() {
        return PasswordInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // With no password chosen, the page adds no review line at all.
        boolean isPwdSet = mData.getBoolean(PWD_IS_SET);

        if (!isPwdSet) {
            return;
        }

        String pwd = mData.getString(PWD_DATA_KEY);

        if (pwd == null) {
            pwd = "";
        }
        // Every character except the last is replaced by '*'; for example, "secret" is shown as
        // "*****t". A password of one character, or an empty one, is shown as it is.
        StringBuilder sb = new StringBuilder(pwd);
        if (pwd.length() > 1) {
            for (int i = 0; i < pwd.length() - 1; i++) {
                sb.setCharAt(i, '*');
            }
        }

        dest.add(new ReviewItem(getTitle(), sb.toString(), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // With no password chosen, the page counts as complete.
        boolean isPwdSet = mData.getBoolean(PWD_IS_SET);

        if (!isPwdSet) {
            return true;
        }

        String pwd = mData.getString(PWD_DATA_KEY);
        String pwdConf = mData.getString(PWD_CONF_DATA_KEY);

        if (pwd == null) {
            pwd = "";
        }

        if (pwdConf == null) {
            pwdConf = "";
        }

        // Null fields are treated as empty before the exact comparison, so two blank entries also
        // count as matching.
        return pwd.equals(pwdConf);
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
        boolean isPwdSet = mData.getBoolean(PWD_IS_SET);

        if (!isPwdSet) {
            return;
        }

        // Saves the confirmation entry, which isCompleted requires to equal the password entry. A
        // null value is stored as an empty string.
        String pwd = mData.getString(PWD_CONF_DATA_KEY);

        if (pwd == null) {
            pwd = "";
        }
        PasswordDialog3.setNewPwd(pwd, true, context);
    }
}
