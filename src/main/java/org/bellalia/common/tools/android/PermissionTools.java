/*
 * Helpers for runtime permissions and location: checking and requesting permissions, reading the
 * permissions the app's manifest declares, and testing whether location is switched on.
 */
package org.bellalia.common.tools.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionTools {
    /**
     * Passed with every request so the activity can recognize the answer in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1001;

    /**
     * Returns true when every permission is granted. Otherwise the missing ones are requested
     * from the user and false is returned; the answer arrives in onRequestPermissionsResult.
     */
    public static boolean checkAndRequest(Activity activity, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        // Only the permissions not yet granted are requested, all in one system prompt.
        activity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        return false;
    }

    public static boolean isDeclaredInManifest(Context context, String permission) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        // A package that declares no permissions has a null requestedPermissions array, which is
        // read as false.
        return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
    }

    public static boolean isLocationServiceEnabled(Context context) {
        // From Android P LocationManager reports this directly; older versions read the
        // LOCATION_MODE setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
