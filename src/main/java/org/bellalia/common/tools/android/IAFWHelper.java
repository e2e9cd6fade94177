package org.bellalia.common.tools.android;

import android.content.ComponentName;
import android.content.Context;

/** Android for Work (managed Google Play) enrolment helper, supplied by the application. */
public interface IAFWHelper {

    String initAndGetToken(Context context, ComponentName admin) throws Exception;

    void enableManagedConfigurations(Context context, ComponentName admin);
}
