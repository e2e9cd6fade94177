package com.android.bthsrv.ui.wizard;

import android.os.Bundle;

/**
 * Wizard page wrapper of the shared user-profile screen (name and picture).
 */
public class UserProfileFragment extends org.bellalia.commontools.ui.userprofile.UserProfileFragment {
    private static final String ARG_KEY = "key";

    public static UserProfileFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
