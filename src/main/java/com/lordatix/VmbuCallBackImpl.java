/*
 * Receives the location service's callbacks. Each location update is wrapped in a LocationData and
 * passed to the onLocationChanged observers. Missing permissions are granted through a root shell,
 * but only when the process runs as system or root.
 */
package com.lordatix;

import android.os.RemoteException;

import com.lordatix.srv.lib.IVmbuCallBack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;

public class VmbuCallBackImpl extends IVmbuCallBack.Stub {

    static Logger log = LoggerFactory.getLogger(VmbuCallBackImpl.class);
    /**
     * Observers receive one LocationData per update, on the binder thread that delivered the
     * callback.
     */
    public UscCommonObservable onLocationChanged = new UscCommonObservable();

    public VmbuCallBackImpl(){}

    @Override
    public void onLocationChanged(double lat, double lon, String time, float accuracy, String addrstr, int loctype) throws RemoteException {
        // The service's radius argument becomes the accuracy field.
        onLocationChanged.notifyObservers(new LocationData(lat, lon, time, accuracy, addrstr, loctype));
    }

    @Override
    public void missingPermission(String[] permissions){
        // Without system or root rights nothing is done, and the permissions stay missing.
        if (ProcessTools.system || ProcessTools.suRoot) {
            for (String permission : permissions) {
                // the permission name goes into a root shell command, so only plain names are accepted
                if (permission == null || !permission.matches("[\\w.]+")) {
                    // A name such as android.permission.ACCESS_FINE_LOCATION passes the check. One
                    // containing a space or ';' is logged and skipped, and the remaining names are
                    // still processed.
                    log.error("invalid permission name");
                    continue;
                }
                try {
                    // Builds "pm grant", then the multi-user arguments, the service host package
                    // and the permission. The package comes from VmbuClient.getPackageName, so
                    // VmbuClient must already hold a context from init.
                    ProcessTools.runAsRootSync("pm grant "+ MultiUsersManager.multiUserCommandLine()+ " " + VmbuClient.get().getPackageName() +" "+permission,"grant "+permission);
                } catch (Exception e) {
                    // A failed grant is only logged, and the loop goes on with the next
                    // permission.
                    log.error("", e);
                }
            }
        }
    }
}
