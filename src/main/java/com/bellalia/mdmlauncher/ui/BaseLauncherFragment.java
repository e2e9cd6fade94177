/*
 * Callbacks a launcher host passes to its fragment: back press, home button with its intent, and
 * policy change.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Intent;

public interface BaseLauncherFragment {
    public void handleOnBackPressed();

    public void handleHomeButtonPress(Intent intent);

    public void handleChangePolicy();
}
