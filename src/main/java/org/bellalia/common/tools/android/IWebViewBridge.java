package org.bellalia.common.tools.android;

import android.content.Context;
import android.location.Location;

/** The JavaScript interface object an OEM adapter attaches to the CMS web view. */
public interface IWebViewBridge {

    Location getLastKnownLocationMap(Context context);

    void destroy();
}
