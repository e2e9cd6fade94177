/*
 * Singleton that binds to an external board service named by SmartServiceHelper and forwards every
 * ISMARTVisoService call to the bound remote interface. init must run first: it stores the context
 * and starts the bind. The connection callback then stores the remote interface, registers the
 * SMARTVisoCallBack singleton, may copy a setup name into preferences and queue a server
 * registration, and notifies onConnected. The remote reference and the active flag are set on
 * connect and cleared on disconnect.
 */
package com.belrorel.smart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;

import java.util.List;
import java.util.Map;

import oemsrc.SmartServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.UscCommonObservable;

public class SmartBoardProxyServiceImpl extends ISMARTVisoService.Stub {
    static Logger log = LoggerFactory.getLogger(SmartBoardProxyServiceImpl.class);
    /**
     * True from a successful connection until onServiceDisconnected runs.
     */
    public boolean active;
    private Context context;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartBoardProxyServiceImpl.this.smartBoardProxyService = ISMARTVisoService.Stub.asInterface(service);
            SmartBoardProxyServiceImpl.this.active = true;
            Logger logger = SmartBoardProxyServiceImpl.log;
            logger.debug("Bind to SMARTVisoService was successful");
            try {
                // On a SecurityException the callback returns at this point, skipping the
                // setup-name sync and the onConnected notification. Any other failure is logged
                // and processing continues.
                SmartBoardProxyServiceImpl.this.smartBoardProxyService.registerCallBack(SMARTVisoCallBack.get());
            } catch (Exception e) {
                if (e instanceof SecurityException) {
                    SmartBoardProxyServiceImpl.log.error("registerCallBack failed: SecurityException");
                    return;
                } else {
                    SmartBoardProxyServiceImpl.log.error("registerCallBack failed", e);
                }
            }
            try {
                String group = PreferenceManager.getDefaultSharedPreferences(SmartBoardProxyServiceImpl.this.context).getString("group", "");
                // The sync is skipped when the stored group is empty or equals "smart_default" in
                // any letter case.
                if (!StringUtils.isNotEmpty(group) || StringUtils.equalsIgnoreCase(group, "smart_default")) {
                    SmartBoardProxyServiceImpl.log.debug("group is empty or is \"smart_default\"; will not send \"setup_name\" to server");
                } else {
                    Map smartBoard = SmartBoardProxyServiceImpl.this.smartBoardProxyService.getBoardInfo();
                    if (smartBoard != null && smartBoard.containsKey("setup_name")) {
                        String setupName = (String) smartBoard.get("setup_name");
                        Logger logger2 = SmartBoardProxyServiceImpl.log;
                        logger2.debug("setup_name found: " + setupName);
                        String profileName = PreferenceManager.getDefaultSharedPreferences(SmartBoardProxyServiceImpl.this.context).getString("profile_name", "");
                        // A profile update happens only when setup_name is non-empty and differs
                        // from the stored profile_name, ignoring case. For example, a setup name
                        // of "Room2" against a stored "room2" causes no update, but against
                        // "Room1" it does.
                        if (StringUtils.isNotEmpty(setupName) && !StringUtils.equalsIgnoreCase(setupName, profileName)) {
                            SmartBoardProxyServiceImpl.log.debug("profile_name different from setup name, will update server");
                            // commit writes synchronously, so the new profile_name is persisted
                            // before the registration is queued.
                            PreferenceManager.getDefaultSharedPreferences(SmartBoardProxyServiceImpl.this.context).edit().putString("profile_name", setupName).commit();
                            try {
                                // The registration runs on Manager's thread executor rather than
                                // in this callback, and its failures are only logged.
                                Manager.get().threadExecutor.execute(new Runnable() {

                                    public void run() {
                                        try {
                                            RestClient.get().register(false, true);
                                        } catch (Exception e) {
                                            SmartBoardProxyServiceImpl.log.error("", (Throwable) e);
                                        }
                                    }
                                });
                            } catch (Exception e2) {
                                SmartBoardProxyServiceImpl.log.error("", (Throwable) e2);
                            }
                        }
                    }
                }
            } catch (Exception e3) {
                // A failure anywhere in the sync is logged and does not prevent the onConnected
                // notification below.
                SmartBoardProxyServiceImpl.log.error("", (Throwable) e3);
            }
            SmartBoardProxyServiceImpl.this.onConnected.notifyObservers();
        }

        public void onServiceDisconnected(ComponentName name) {
            // After this, the forwarding methods need a new connection before they can be used.
            SmartBoardProxyServiceImpl.this.smartBoardProxyService = null;
            SmartBoardProxyServiceImpl.this.active = false;
        }
    };
    public UscCommonObservable onConnected = new UscCommonObservable();
    public String servicePackageName;
    /**
     * Cleared only when no service name is configured. A malformed name leaves it true even though
     * no bind is attempted.
     */
    public boolean hasSmartService = true;
    private ISMARTVisoService smartBoardProxyService;

    private SmartBoardProxyServiceImpl() {
    }

    public static SmartBoardProxyServiceImpl get() {
        return Holder.INSTANCE;
    }

    /**
     * The context must be set here before any connection arrives, because the connection callback
     * reads preferences through it.
     */
    public void init(Context context) {
        this.context = context;
        Intent intent = new Intent();
        String service = SmartServiceHelper.get().smartServiceName;
        if (StringUtils.isEmpty(service)) {
            this.hasSmartService = false;
            log.debug("no smart service found");
            return;
        }
        // StringUtils.split drops empty tokens, so "a/b.C" gives package "a" and class "b.C",
        // while "a/" gives a single part and is rejected below. Any parts beyond the second are
        // ignored.
        String[] split = StringUtils.split(service, "/");
        if (split.length < 2) {
            log.error("wrong service name :" + service);
            return;
        }
        Logger logger = log;
        logger.info("smart service name : package->" + split[0] + " , class-> " + split[1]);
        this.servicePackageName = split[0];
        intent.setClassName(this.servicePackageName, split[1]);
        // Binding completes asynchronously; the outcome is delivered to mConnection.
        context.bindService(intent, this.mConnection, 1);
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public void registerCallBack(ISMARTVisoCallBack callBack) throws RemoteException {
        // Each forwarding method requires an active connection: smartBoardProxyService is null
        // before onServiceConnected runs and after onServiceDisconnected.
        this.smartBoardProxyService.registerCallBack(callBack);
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public Map getBoardInfo() throws RemoteException {
        return this.smartBoardProxyService.getBoardInfo();
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public void setBoardInfo(Map boardInfo) throws RemoteException {
        this.smartBoardProxyService.setBoardInfo(boardInfo);
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public void updateUrlBlockList(List<String> blocklist, String name) throws RemoteException {
        this.smartBoardProxyService.updateUrlBlockList(blocklist, name);
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public String handleCommand(String action, Map params) throws RemoteException {
        return this.smartBoardProxyService.handleCommand(action, params);
    }

    @Override // com.belrorel.smart.ISMARTVisoService
    public void setWallpaper(String path, boolean isUrl) throws RemoteException {
        this.smartBoardProxyService.setWallpaper(path, isUrl);
    }

    /**
     * The instance is created once, when Holder is first initialized by a call to get.
     */
    public static class Holder {
        static final SmartBoardProxyServiceImpl INSTANCE = new SmartBoardProxyServiceImpl();
    }
}
