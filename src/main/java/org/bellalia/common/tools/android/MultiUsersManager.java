/*
 * Keeps an app's default SharedPreferences and its push message ids in step across Android users
 * on one device, as a process-wide singleton reached through get(). initOnce must run first: it
 * sets the context, the key used for the file copy, the keys never synced, the file paths, the
 * user background and foreground receivers and a preference change listener. Each sync step picks
 * one of two channels through useContentProvider(): SCManagerClient calls that read or write the
 * prefs of user 0, or the files prefs.dat and pushm.dat under the shared obb folder. Going to
 * background or changing a pref pushes data out, while going to foreground or starting up pulls it
 * back in, and observers are told at each stage.
 */
package org.bellalia.common.tools.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.bellalia.scmanager.SCManagerClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class MultiUsersManager {

    static Logger log = LoggerFactory.getLogger(MultiUsersManager.class);
    /**
     * Set by initOnce and null until then; every prefs access below goes through it.
     */
    private Context context;
    /**
     * Path of the prefs file copy, normally under the obb folder but moved to the temp folder when
     * initOnce cannot touch it on SDK 30 or later.
     */
    private File obbPrefsFile;
    /**
     * Push ids file, kept in the same folder as obbPrefsFile because initOnce builds its path
     * after any fallback.
     */
    private File obbPushMessagesFile;
    /**
     * Key given to EncryptTools both when writing and when reading prefs.dat, so reading back
     * expects the same myid used for writing.
     */
    private String myid;

    /**
     * Fired when the user leaves the foreground, and also by loadFromObb when the
     * DISALLOW_RECORD_AUDIO restriction is set.
     */
    public UscCommonObservable onGoingToBackground = new UscCommonObservable();
    public UscCommonObservable onGoingToForeground = new UscCommonObservable();
    /**
     * Fired after prefs are pulled in, including when there is no file to load, so listeners can
     * re-read them.
     */
    public UscCommonObservable prefsLoadedFromObb = new UscCommonObservable();
    public UscCommonObservable multiUserManagerInitDone= new UscCommonObservable();


    /**
     * Lazy holder: INSTANCE is built when get() first touches this class, and class initialization
     * makes that happen once.
     */
    public static class Holder {
        static final MultiUsersManager INSTANCE = new MultiUsersManager();
    }

    /**
     * Keys that stay local to each user: removed before pushing to user 0, skipped when loading,
     * and ignored by onPrefChanged. Null until initOnce fills it.
     */
    private HashSet<String> prefsToIgnore;

    /**
     * Registered for ACTION_USER_BACKGROUND in initOnce; the foreground receiver below is
     * registered for ACTION_USER_FOREGROUND the same way.
     */
    public BroadcastReceiver actionUserBackgroundReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onactionUserBackgroundReceiver();
                }
            };

    public BroadcastReceiver actionUserForegroundReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onactionUserForegroundReceiver(c);
                }
            };
    /**
     * Guard for initOnce; cleared on the first call even when that call returns early on a student
     * device.
     */
    public volatile boolean firstTime=true;


    /**
     * Runs three steps, each in its own try so a failure in one does not stop the next: notify
     * observers, push prefs, push the push ids. In content provider mode user 0 pushes nothing,
     * since it is the target.
     */
    public void onactionUserBackgroundReceiver() {
        log.debug("#############MULTIUSER#################### user is going to background");
        try {
            onGoingToBackground.notifyObservers();
        } catch (Exception e) {
            log.error("",e);
        }
        try {
            if(useContentProvider())
            {
                if (ProcessTools.currentUserID != 0) {
                    Map<String, ?> data = PreferenceManager.getDefaultSharedPreferences(context).getAll();
                    // Copies the map so keys can be removed, because the map returned by getAll
                    // must not be modified.
                    HashMap<String, Object> dataSafe = new HashMap<>(data);
                    for(String pref : prefsToIgnore)
                    {
                        dataSafe.remove(pref);
                    }
                    SCManagerClient.get().setPrefsForUser(0, dataSafe);
                }
            }
            else {
                // Writes every pref including ignored keys; loadFromObb filters them on the way
                // back.
                writePrefsToObb();
            }
        } catch (Exception e) {
            log.error("",e);
        }
        try {
            writePushMessagesToOBB();
        }catch (Exception e)
        {
            log.error("",e);
        }
    }

    /**
     * Sends the push ids JSON from OEMHelper either as a "pushMessages" pref of user 0 or into
     * pushm.dat; errors are logged, not thrown.
     */
    private void writePushMessagesToOBB() {


        try {
            String pushIDS = OEMHelper.get().getPushIDSJson();

            if(useContentProvider())
            {
                if (ProcessTools.currentUserID != 0) {
                    HashMap<String,Object> hm = new HashMap<>();
                    hm.put("pushMessages",pushIDS);
                    SCManagerClient.get().setPrefsForUser(0, hm);

                }
            }else
            {
                FileUtils.writeStringToFile(obbPushMessagesFile, pushIDS);
            }
        }catch (Exception e)
        {
            log.error("",e);
        }


    }

    /**
     * Prefs and push ids are loaded before observers are told, so listeners see the updated
     * values; OEM multi-user apps are checked last.
     */
    public void onactionUserForegroundReceiver(Context context) {
        log.debug("#############MULTIUSER#################### user is going to foreground");

        try {
            loadFromObb();
        } catch (Exception e) {
            log.error("",e);
        }



        try {
           loadpushMessagesFromDB();
        }catch (Exception e)
        {
            log.error("",e);
        }

        try {
            onGoingToForeground.notifyObservers();
        } catch (Exception e) {
            log.error("",e);
        }

        checkMultiUserApps(context);

    }

    /**
     * Throws on failure so each caller decides what to log. In content provider mode user 0
     * returns and keeps its own ids, while other users read those of user 0.
     */
    private void loadpushMessagesFromDB() throws Exception {
        String ids = "";
        if(useContentProvider())
        {
            if (ProcessTools.currentUserID != 0) {
               ids = SCManagerClient.get().readPushMessagesUser(0);
            }else {
                return;
            }
        }
        else
        {
            ids = FileUtils.readFileToString(obbPushMessagesFile);
        }
        OEMHelper.get().setPushIDS(ids);

    }

    /**
     * Returns an argument fragment padded with spaces, for example " --user 10 " for user 10, or a
     * single space on ATV; if isATV throws, the user form is returned.
     */
    public static String multiUserCommandLine() {
        try {
            if(OEMHelper.get().isATV(null))
                return " ";
        }catch (Exception e)
        {
            log.error("",e);
        }
        return " --user " + ProcessTools.currentUserID + " ";
    }

    public static MultiUsersManager get() {
        return Holder.INSTANCE;
    }


    /**
     * Runs once per process. On SDK 30 or later, if touching the obb prefs.dat throws IOException,
     * both files move to the temp folder instead.
     */
    public void initOnce(Context context, String myid) {
        if(!firstTime) return;
        firstTime = false;
        this.context = context;
        // Student devices stop here: no ignore list, file paths, receivers or listener are set up.
        if (OEMHelper.get().isStudent()) return;
        log.debug("multi user config init");


        {

            String[] arr = {
                    "packages_hidden_by_policy",
                    "use_secondary_deviceowner_policy",
                    "compliance_lockdown",
                    "saved_default_launcher_package",
                    "saved_default_launcher_class",
                    "launchers",
                    "backup_launcher",
                    "resume_kiosk_after_boot",
                    "multi_kiosk",
                    "disable_power_button_on_policy",
                    "disable_screenshot_on_policy",
                    "disable_os_updates_on_policy",
                    "allow_killing_systemui",
                    "policy_always_allowed_list",
                    "policy_always_allowed_list_from_prefs",
                    "def_launcher",
                    "oem_default_launcher_package_to_ignore",
                    "oem_default_launcher_package",
                    "oem_default_launcher_class",
                    "is_disable_launchers",
                    "use_knox_web_filtering",
                    "is_show_browser",
                    "is_kiosk_on",
                    "prefs_ver",
                    "pending_firmware_update",
                    "secondary_user_first_init_done",

            };

            prefsToIgnore = new HashSet<String>(Arrays.asList(arr));
        }

        boolean first_run;
        this.myid = myid;

        log.debug("starting multiuser init");
        String folderName = ProcessTools.getSdcardPath(context) + "/Android/obb";
        File f = new File(folderName);
        f.mkdirs();
        obbPrefsFile = new File(folderName + "/prefs.dat");
        if(Build.VERSION.SDK_INT >= 30)
        {
            try {
                FileUtils.touch(obbPrefsFile);
            } catch (IOException e) {
                folderName = ProcessTools.getTempFolder(context);
                f = new File(folderName);
                f.mkdirs();
                obbPrefsFile = new File(folderName + "/prefs.dat");
            }
        }
        obbPushMessagesFile = new File(folderName + "/pushm.dat");

        ContextTools.registerReceiver(context, actionUserBackgroundReceiver, new IntentFilter(Intent.ACTION_USER_BACKGROUND));
        ContextTools.registerReceiver(context, actionUserForegroundReceiver, new IntentFilter(Intent.ACTION_USER_FOREGROUND));

        int userid = ProcessTools.getCurrentUserHandleID();

        // First run is checked only for user 0 and only when the OEM asks for it; a stored
        // first_run_time of 0 means none was ever recorded.
        if (OEMHelper.get().deleteOBBFileInFirstOwnerUserRun() && userid == 0) {
            log.debug("checking if first run");
            long firstRunTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("first_run_time", 0);
            first_run = firstRunTime == 0;
        } else {
            first_run = false;
        }
        log.debug("checking if first run : " + first_run);
        // On first run an existing prefs.dat is deleted rather than loaded, and the time is stored
        // with commit so it is on disk before continuing; later runs load prefs and push ids.
        if (first_run) {
            try {

                if (obbPrefsFile.exists()) {
                    obbPrefsFile.delete();
                }

            } catch (Exception e) {
                log.error("",e);
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("first_run_time", System.currentTimeMillis()).commit();
        } else {
            loadFromObb();


                try {
                    loadpushMessagesFromDB();
                }catch (Exception e)
                {
                    // An absent pushm.dat is expected before any background switch has written it,
                    // so that case is not logged.
                    if(!(e instanceof FileNotFoundException)) {
                        log.error("", e);
                    }
                }



        }

        checkMultiUserApps(context);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        try {
            multiUserManagerInitDone.notifyObservers();
        } catch (Exception e) {
            log.error("",e);
        }

    }

    /**
     * True when DISALLOW_RECORD_AUDIO is set for this user, false when it is not or when the check
     * throws.
     */
    public boolean isBackgroundUser() {
        try {

            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return um.hasUserRestriction(UserManager.DISALLOW_RECORD_AUDIO);
        } catch (Exception e) {
            log.error("",e);
            return false;
        }
    }
    /**
     * In content provider mode only non-zero users pull from user 0, and user 0 returns at once
     * without notifying observers.
     */
    public void loadFromObb() {
        try {


            if(useContentProvider())
            {
                if (ProcessTools.currentUserID != 0) {
                    log.debug("not user 0; syncing prefs from user 0");
                    loadPrefsFromContentProvider();
                    try {
                        prefsLoadedFromObb.notifyObservers();
                    } catch (Exception e) {
                        log.error("",e);
                    }
                }
                return;
            }

            // Background observers are also told here when the restriction is set, before any file
            // is read.
            try {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (um.hasUserRestriction(UserManager.DISALLOW_RECORD_AUDIO)) {
                    onGoingToBackground.notifyObservers();
                }
            } catch (Exception e) {
                log.error("",e);
            }


            if(OEMHelper.get().getBool("skip_obb",false))
            {
                log.debug("\"skip_obb\" detected; skipping loading from obb");
                return;
            }

            // An absent file still counts as loaded, so observers are notified before returning.
            if (!obbPrefsFile.exists()) {
                log.debug("no obb to load");
                try {
                    prefsLoadedFromObb.notifyObservers();
                } catch (Exception e) {
                    log.error("",e);
                }
                return;
            }

            log.debug("loading from obb");

            byte[] cypherdData = FileUtils.readFileToByteArray(obbPrefsFile);
            byte[] data = EncryptTools.decodeBytes(myid, cypherdData);
            String s = new String(data);
            HashMap<String, Object> obbData = JsonTools.get().StrToObj(s, HashMap.class);

            // Local prefs win only when strictly newer: local 1000 against file 900 skips the
            // file, equal values load it. A file without prefs_ver counts as 0, so any stamped
            // local prefs win.
            Long obbver = (Long) obbData.get("prefs_ver");
            if(obbver==null)
            {
                obbver = 0L;
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getLong("prefs_ver",0)>obbver)
            {
                log.debug("my prefs ver is newer, will not use obb");
                return;
            }


            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // first_run_time, is_kiosk_on and the prefixes persist_package_fail_ and
            // current_version are matched case-insensitively, while prefsToIgnore is matched
            // exactly.
            for (Map.Entry<String, Object> set :
                    obbData.entrySet()) {
                String key = set.getKey();

                if(StringUtils.equalsIgnoreCase(key, "first_run_time"))
                    continue;
                if(StringUtils.equalsIgnoreCase(key, "is_kiosk_on"))
                    continue;
                if(prefsToIgnore.contains(key))
                    continue;
                if(StringUtils.startsWithIgnoreCase(key, "persist_package_fail_"))
                    continue;
                if (StringUtils.startsWithIgnoreCase(key, "current_version")) continue;



                Object value = set.getValue();
                // Values of other types, such as a Double from JSON, write nothing but still reach
                // the debug log below.
                if( key == null || value == null) continue;
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(key, (Set<String>) value);
                }
                log.debug("from obb: " + set.getKey() + " = " + set.getValue());
            }
            // commit is synchronous, so the prefs are stored before observers run; once the
            // listener is registered, each changed key also passes through onPrefChanged.
            editor.commit();

            prefsLoadedFromObb.notifyObservers();

        } catch (Exception e) {
            log.error("",e);
        }
    }


    /**
     * Pulls user 0's prefs through SCManagerClient; a null or empty result changes nothing.
     * Ignored keys are removed from the returned map itself before writing.
     */
    private void loadPrefsFromContentProvider()  throws RemoteException {
        try {
            Map<String, ?> data = null;
            data = SCManagerClient.get().readPrefsFromUser(0);
            if(data!=null&&data.size()>0)
            {
                log.debug("found " + data.size() + " prefs from user 0");

            }else
            {
                log.debug("didn't find prefs from user 0");
                return;
            }

            for(String pref : prefsToIgnore)
            {
                data.remove(pref);
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            for (Object set : data.keySet()) {
                // Each key has its own try, so one bad cast skips only that key.
                try {

                    Object value = data.get(set);

                    if (value instanceof Boolean) {
                        editor.putBoolean((String) set, (Boolean) value);
                    } else if (value instanceof Float) {
                        editor.putFloat((String) set, (Float) value);
                    } else if (value instanceof Integer) {
                        editor.putInt((String) set, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong((String) set, (Long) value);
                    } else if (value instanceof String) {
                        editor.putString((String) set, (String) value);
                    } else if (value instanceof Set) {
                        editor.putStringSet((String) set, (Set<String>) value);
                    }
                } catch (Exception ex) {
                    log.error("",ex);
                }
            }
            editor.commit();
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Serializes all prefs to JSON, passes the bytes through EncryptTools with myid and overwrites
     * prefs.dat; getBytes uses the default charset, as does new String in loadFromObb.
     */
    public void writePrefsToObb() {
        try {
            Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            String s = JsonTools.get().ObjToString(prefs);
            byte[] data = s.getBytes();
            data = EncryptTools.encodeBytes(myid, data);
            FileUtils.writeByteArrayToFile(obbPrefsFile, data);

        } catch (Exception e) {
            log.error("",e);
        }
    }




    /**
     * Forwards every change to onPrefChanged; registered at the end of initOnce.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            try {
                onPrefChanged(key);
            } catch (Exception e) {
                log.error("",e);
            }
        }
    };


    /**
     * Stamps prefs_ver with the current time in milliseconds, then pushes only this key to user 0
     * in content provider mode or rewrites the whole file otherwise. Writing prefs_ver calls this
     * method again, but prefs_ver is in prefsToIgnore so that call returns at once.
     */
    public void onPrefChanged(String key)  {
        try {
            log.debug("#############MULTIUSER#################### prefs changed: " + key);
            if (prefsToIgnore.contains(key))
                return;
            long ver = new Date().getTime();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("prefs_ver", ver).apply();
            if(useContentProvider())
            {
                if (ProcessTools.currentUserID != 0) {
                    Object val = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
                    if(val==null)
                    {
                        // tells user 0 to drop the key
                        val = "#REMOVE_THIS_KEY#";
                    }
                    HashMap<String,Object> hm = new HashMap<>();
                    hm.put(key , val);
                    SCManagerClient.get().setPrefsForUser(0, hm);
                }
            }
            else {
                writePrefsToObb();
            }
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Forced on by an OEM flag; otherwise needs SDK 30 or later, a system process or an active
     * SCManagerClient, and an SCManager version of at least 120400187. If the version lookup
     * throws, ver stays 0 and files are used.
     */
    private boolean useContentProvider() {

        if(OEMHelper.get().getBool("force_contentprovider_multiuser",false))
        {
            return true;
        }


        if(Build.VERSION.SDK_INT < 30)
            return false;

        if(!ProcessTools.system) {
            if (!SCManagerClient.get().active) {
                log.debug("not system, will not use content provider");
                return false;
            }
        }

        int ver = 0;
        try {
            ver = SCManagerClient.get().getSCManagerVersion(context);
        } catch (Exception e) {
            log.error("",e);
        }
        if(ver>=120400187){
            return true;
        }else
        {
            log.debug("scmanager version too low, will not use content provider " + ver);
            return false;
        }
    }

    /**
     * Returns the user list straight from SCManagerClient; exceptions reach the caller.
     */
    public static List<UserInfo> getUserList() throws  Exception {

        return SCManagerClient.get().pmListUsers();

    }

    /**
     * Wraps the OEM call so its failure is logged instead of breaking initOnce or the foreground
     * handler.
     */
    private void checkMultiUserApps(final Context context ) {
        try {
            log.debug("checkMultiUserApps");
            OEMHelper.get().oEMManager.checkMultiUserApps(context);
        } catch (Exception e) {
            log.error("",e);
        }
    }
}
