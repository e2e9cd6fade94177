/*
 * Singleton client that binds to a remote AIDL service and relays each interface call to it. init
 * stores a context and binds with an explicit intent, and the connection callback then fills
 * vmbuInterface, notifies observers and sets activated. Each relayed method first calls
 * waitforServer, which blocks while polling for the binding and retries init partway through, then
 * throws RemoteException if no binding arrived. vmbuInterface is written by the connection
 * callbacks and read by whatever thread makes the calls.
 */
package com.lordatix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.lordatix.srv.lib.IVmbuCallBack;
import com.lordatix.srv.lib.IVmbuInterface;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.UscCommonObservable;

/**
 * Extending the stub lets this object itself be handed out as an IVmbuInterface binder, with every
 * call relayed to the bound service.
 */
public class VmbuClient extends IVmbuInterface.Stub {

    static Logger log = LoggerFactory.getLogger(VmbuClient.class);

    private Context context;
    public IVmbuInterface vmbuInterface;
    public UscCommonObservable onServiceConnected = new UscCommonObservable();
    /**
     * Set true on the first connection and not reset by the shown code, so isActive stays true
     * after a disconnect.
     */
    boolean activated;

    private VmbuClient() {
    }

    public static VmbuClient get() {
        return VmbuClient.Holder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when get first touches Holder, with class initialization
     * making that happen once.
     */
    public static class Holder {
        static final VmbuClient INSTANCE = new VmbuClient();
    }

    private void waitforServer() {
        // Polls up to 20 times at 500 ms, about 10 s in all. It returns without signalling a
        // timeout, so vmbuInterface may still be null and callers must check it.
        for (int i = 0; i < 20; i++) {
            // On the seventh pass, after about 3 s of sleeping, init is retried. It binds again
            // only while vmbuInterface is null. Before any init call, context is null, so only an
            // error is logged.
            if (i == 6) {
                if (context == null) {
                    log.error("somthing is wrong service is not connected and context is null");
                } else {
                    init(context);
                }
            }
            if (vmbuInterface != null) break;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                log.error("", e);
            }
        }
    }

    @Override
    public String getLogs() throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.getLogs();
    }

    @Override
    public String registerCallBack(IVmbuCallBack obj) throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.registerCallBack(obj);
    }

    @Override
    public String start(Map map) throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.start(map);
    }

    @Override
    public String stop() throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.stop();
    }

    @Override
    public String setOptions(Map map) throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.setOptions(map);
    }

    @Override
    public Map getOptions() throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.getOptions();
    }


    @Override
    public Map getLastKnownLocation() throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.getLastKnownLocation();
    }

    @Override
    public int requestLocation() throws RemoteException {
        waitforServer();
        if (vmbuInterface == null) throw new RemoteException("vmbu service is not connected");
        return vmbuInterface.requestLocation();
    }

    /**
     * The casts unbox straight from the map. A missing lat or lon throws NullPointerException, and
     * a value of another type throws ClassCastException. radius and loctype are boxed types, so
     * null passes through to LocationData.
     */
    public LocationData getLastKnownLocationData() throws RemoteException {
        Map<String, Object> r = getLastKnownLocation();

        return new LocationData((double) r.get("lat"),
                (double) r.get("lon"),
                (String) r.get("time"),
                (Float) r.get("radius"),
                (String) r.get("addrstr"),
                (Integer) r.get("loctype"));
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the remote binder in the AIDL interface so the service can be called.
            vmbuInterface = IVmbuInterface.Stub.asInterface(service);
            // Observers run before activated is set, so an observer that calls isActive during
            // this notification still sees false.
            onServiceConnected.notifyObservers();
            activated = true;
        }


        public void onServiceDisconnected(ComponentName className) {
            // If the connection to the service was shut down we want to set our object to null so that the client doesn't make any invalid calls to the
            // service object
            vmbuInterface = null;
        }

    };

    /**
     * The is_local_vmbu preference picks the host: this app itself or com.lordatix.srv. Needs a
     * context from init.
     */
    public String getPackageName() {
        boolean localMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_local_vmbu", false);
        if (localMode) return context.getPackageName();
        else return "com.lordatix.srv";

    }

    public void init(Context context) {
        this.context = context;

        try {
            boolean localMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_local_vmbu", false);
            // Local mode skips the installed-package check, since the service then lives in this
            // app. The null check keeps repeated init calls from binding again once connected.
            if ((localMode || PackageTools.isPackageExists(this.context, getPackageName())) && vmbuInterface == null) {
                Intent intent = new Intent();
                // use explicit intent for better security
                intent.setClassName(getPackageName(),
                        "com.lordatix.srv.lib.VmbuSrv");
                // Binding through the application context keeps the connection from depending on
                // the lifetime of the context passed in. BIND_AUTO_CREATE starts the service if it
                // is not running. A false return is only logged, so callers learn of it through
                // the null check after waitforServer.
                if (!this.context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                    log.error("bindService failed");
                }
            }
        } catch (Exception e) {
            // Any exception from the preference read, package check or bindService is logged here,
            // so init never throws to its caller.
            log.error("", e);
        }
    }

    public boolean isActive() {
        return activated;
    }
}
