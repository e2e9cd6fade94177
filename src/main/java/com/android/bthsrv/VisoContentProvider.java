package com.android.bthsrv;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.bthsrv.model.TelemetryDBEntry;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.GeneralCommandsManager;
import com.android.bthsrv.services.TelemetryManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.scmanager.SCManagerClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class VisoContentProvider extends ContentProvider {
    static Logger log = LoggerFactory.getLogger(VisoContentProvider.class);
    public final static String AUTHORITY = "com.belrorel.contentprovider";

    private static final int PREFS_ONE = 1;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "prefs/#", PREFS_ONE);
    }

    private Signature myCert;
    private Signature systemCert;
    private Signature uscSignature = new Signature(new byte[] {
            (byte)0x30,(byte)0x82,(byte)0x01,(byte)0xc9,
            (byte)0x30,(byte)0x82,(byte)0x01,(byte)0x32,
            (byte)0xa0,(byte)0x03,(byte)0x02,(byte)0x01,
            (byte)0x02,(byte)0x02,(byte)0x04,(byte)0x50,
            (byte)0xf2,(byte)0x6f,(byte)0x8a,(byte)0x30,
            (byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x2a,
            (byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,
            (byte)0x0d,(byte)0x01,(byte)0x01,(byte)0x05,
            (byte)0x05,(byte)0x00,(byte)0x30,(byte)0x28,
            (byte)0x31,(byte)0x0c,(byte)0x30,(byte)0x0a,
            (byte)0x06,(byte)0x03,(byte)0x55,(byte)0x04,
            (byte)0x0a,(byte)0x13,(byte)0x03,(byte)0x75,
            (byte)0x73,(byte)0x63,(byte)0x31,(byte)0x18,
            (byte)0x30,(byte)0x16,(byte)0x06,(byte)0x03,
            (byte)0x55,(byte)0x04,(byte)0x03,(byte)0x13,
            (byte)0x0f,(byte)0x75,(byte)0x73,(byte)0x63,
            (byte)0x20,(byte)0x73,(byte)0x6d,(byte)0x61,
            (byte)0x72,(byte)0x74,(byte)0x20,(byte)0x63,
            (byte)0x6c,(byte)0x61,(byte)0x73,(byte)0x73,
            (byte)0x30,(byte)0x20,(byte)0x17,(byte)0x0d,
            (byte)0x31,(byte)0x33,(byte)0x30,(byte)0x31,
            (byte)0x31,(byte)0x33,(byte)0x30,(byte)0x38,
            (byte)0x32,(byte)0x35,(byte)0x34,(byte)0x36,
            (byte)0x5a,(byte)0x18,(byte)0x0f,(byte)0x32,
            (byte)0x30,(byte)0x36,(byte)0x34,(byte)0x30,
            (byte)0x31,(byte)0x30,(byte)0x31,(byte)0x30,
            (byte)0x38,(byte)0x32,(byte)0x35,(byte)0x34,
            (byte)0x36,(byte)0x5a,(byte)0x30,(byte)0x28,
            (byte)0x31,(byte)0x0c,(byte)0x30,(byte)0x0a,
            (byte)0x06,(byte)0x03,(byte)0x55,(byte)0x04,
            (byte)0x0a,(byte)0x13,(byte)0x03,(byte)0x75,
            (byte)0x73,(byte)0x63,(byte)0x31,(byte)0x18,
            (byte)0x30,(byte)0x16,(byte)0x06,(byte)0x03,
            (byte)0x55,(byte)0x04,(byte)0x03,(byte)0x13,
            (byte)0x0f,(byte)0x75,(byte)0x73,(byte)0x63,
            (byte)0x20,(byte)0x73,(byte)0x6d,(byte)0x61,
            (byte)0x72,(byte)0x74,(byte)0x20,(byte)0x63,
            (byte)0x6c,(byte)0x61,(byte)0x73,(byte)0x73,
            (byte)0x30,(byte)0x81,(byte)0x9f,(byte)0x30,
            (byte)0x0d,(byte)0x06,(byte)0x09,(byte)0x2a,
            (byte)0x86,(byte)0x48,(byte)0x86,(byte)0xf7,
            (byte)0x0d,(byte)0x01,(byte)0x01,(byte)0x01,
            (byte)0x05,(byte)0x00,(byte)0x03,(byte)0x81,
            (byte)0x8d,(byte)0x00,(byte)0x30,(byte)0x81,
            (byte)0x89,(byte)0x02,(byte)0x81,(byte)0x81,
            (byte)0x00,(byte)0xb3,(byte)0x9f,(byte)0x66,
            (byte)0xfd,(byte)0xb7,(byte)0x88,(byte)0x5b,
            (byte)0xaf,(byte)0x46,(byte)0x55,(byte)0xb9,
            (byte)0xab,(byte)0x4f,(byte)0xfb,(byte)0x97,
            (byte)0x33,(byte)0x2a,(byte)0x50,(byte)0x23,
            (byte)0x20,(byte)0x4f,(byte)0x95,(byte)0x05,
            (byte)0xfd,(byte)0x96,(byte)0xa2,(byte)0x4e,
            (byte)0xbf,(byte)0xa7,(byte)0x2a,(byte)0x7b,
            (byte)0x8a,(byte)0xb9,(byte)0x61,(byte)0x2e,
            (byte)0xda,(byte)0xb6,(byte)0x76,(byte)0xea,
            (byte)0x5a,(byte)0x7f,(byte)0xfe,(byte)0x14,
            (byte)0x4f,(byte)0x45,(byte)0x93,(byte)0x47,
            (byte)0x72,(byte)0x75,(byte)0x37,(byte)0x43,
            (byte)0x7c,(byte)0xac,(byte)0x5a,(byte)0x29,
            (byte)0xcb,(byte)0xe5,(byte)0x2c,(byte)0x44,
            (byte)0x88,(byte)0x9c,(byte)0x79,(byte)0xb9,
            (byte)0x01,(byte)0x92,(byte)0xd9,(byte)0xb0,
            (byte)0x50,(byte)0xdd,(byte)0xc0,(byte)0xeb,
            (byte)0x00,(byte)0x54,(byte)0x79,(byte)0x63,
            (byte)0x9a,(byte)0xbe,(byte)0x24,(byte)0x98,
            (byte)0xe2,(byte)0x07,(byte)0x78,(byte)0x46,
            (byte)0x1d,(byte)0xb0,(byte)0xc6,(byte)0xf0,
            (byte)0xb9,(byte)0xda,(byte)0x83,(byte)0x06,
            (byte)0x05,(byte)0x2d,(byte)0xcf,(byte)0x73,
            (byte)0x65,(byte)0xd0,(byte)0x08,(byte)0x19,
            (byte)0x11,(byte)0x52,(byte)0xbf,(byte)0x3a,
            (byte)0x1f,(byte)0xde,(byte)0xe1,(byte)0x72,
            (byte)0x4a,(byte)0x9f,(byte)0xa2,(byte)0x95,
            (byte)0x10,(byte)0x4f,(byte)0x8b,(byte)0x47,
            (byte)0x4d,(byte)0x05,(byte)0xa1,(byte)0xc8,
            (byte)0xe8,(byte)0x79,(byte)0xfd,(byte)0x6c,
            (byte)0xa6,(byte)0xb1,(byte)0xfb,(byte)0xe7,
            (byte)0x0b,(byte)0x02,(byte)0x03,(byte)0x01,
            (byte)0x00,(byte)0x01,(byte)0x30,(byte)0x0d,
            (byte)0x06,(byte)0x09,(byte)0x2a,(byte)0x86,
            (byte)0x48,(byte)0x86,(byte)0xf7,(byte)0x0d,
            (byte)0x01,(byte)0x01,(byte)0x05,(byte)0x05,
            (byte)0x00,(byte)0x03,(byte)0x81,(byte)0x81,
            (byte)0x00,(byte)0x39,(byte)0x4e,(byte)0x6b,
            (byte)0x1b,(byte)0xd5,(byte)0x93,(byte)0x32,
            (byte)0x3c,(byte)0x0a,(byte)0x93,(byte)0x3d,
            (byte)0x51,(byte)0xf4,(byte)0x1d,(byte)0xa1,
            (byte)0x91,(byte)0x42,(byte)0xb8,(byte)0x65,
            (byte)0xc4,(byte)0x55,(byte)0xfc,(byte)0xc5,
            (byte)0x1c,(byte)0xe5,(byte)0xa2,(byte)0x4d,
            (byte)0x51,(byte)0xaf,(byte)0x1e,(byte)0x33,
            (byte)0xb2,(byte)0x73,(byte)0x78,(byte)0x0f,
            (byte)0x9f,(byte)0xb1,(byte)0x5f,(byte)0x74,
            (byte)0x56,(byte)0x64,(byte)0x01,(byte)0x27,
            (byte)0x9b,(byte)0x61,(byte)0x4a,(byte)0x83,
            (byte)0x74,(byte)0x4a,(byte)0xfd,(byte)0x3a,
            (byte)0x6e,(byte)0xa8,(byte)0xac,(byte)0x48,
            (byte)0x6c,(byte)0xed,(byte)0x8c,(byte)0x84,
            (byte)0x47,(byte)0x86,(byte)0x81,(byte)0x83,
            (byte)0x81,(byte)0xe1,(byte)0x55,(byte)0x77,
            (byte)0xfe,(byte)0x4a,(byte)0xf9,(byte)0x11,
            (byte)0x27,(byte)0xa5,(byte)0x84,(byte)0xac,
            (byte)0x24,(byte)0xdb,(byte)0x1e,(byte)0xae,
            (byte)0x47,(byte)0x77,(byte)0xdc,(byte)0xa0,
            (byte)0x30,(byte)0x81,(byte)0x3a,(byte)0x3d,
            (byte)0x5b,(byte)0x66,(byte)0xa2,(byte)0x8e,
            (byte)0x5a,(byte)0x24,(byte)0xc7,(byte)0xab,
            (byte)0x7c,(byte)0xbd,(byte)0x16,(byte)0xbe,
            (byte)0xc5,(byte)0xd4,(byte)0x7d,(byte)0x34,
            (byte)0xc6,(byte)0x43,(byte)0x8d,(byte)0x7b,
            (byte)0xc5,(byte)0x0d,(byte)0x3a,(byte)0x40,
            (byte)0xe7,(byte)0xc2,(byte)0xe1,(byte)0xe2,
            (byte)0x72,(byte)0x8e,(byte)0xb8,(byte)0xac,
            (byte)0x67,(byte)0x05,(byte)0x76,(byte)0x18,
            (byte)0x43,(byte)0xa4,(byte)0x70,(byte)0xc0,
            (byte)0xb3
    });

    // Accepted for shell callers when debug mode is on
    Signature shellSignature = new Signature("308204a830820390a003020102020900b3998086d056cffa300d06092a864886f70d0101040500308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d301e170d3038303431353232343035305a170d3335303930313232343035305a308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d30820120300d06092a864886f70d01010105000382010d003082010802820101009c780592ac0d5d381cdeaa65ecc8a6006e36480c6d7207b12011be50863aabe2b55d009adf7146d6f2202280c7cd4d7bdb26243b8a806c26b34b137523a49268224904dc01493e7c0acf1a05c874f69b037b60309d9074d24280e16bad2a8734361951eaf72a482d09b204b1875e12ac98c1aa773d6800b9eafde56d58bed8e8da16f9a360099c37a834a6dfedb7b6b44a049e07a269fccf2c5496f2cf36d64df90a3b8d8f34a3baab4cf53371ab27719b3ba58754ad0c53fc14e1db45d51e234fbbe93c9ba4edf9ce54261350ec535607bf69a2ff4aa07db5f7ea200d09a6c1b49e21402f89ed1190893aab5a9180f152e82f85a45753cf5fc19071c5eec827020103a381fc3081f9301d0603551d0e041604144fe4a0b3dd9cba29f71d7287c4e7c38f2086c2993081c90603551d230481c13081be80144fe4a0b3dd9cba29f71d7287c4e7c38f2086c299a1819aa48197308194310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e20566965773110300e060355040a1307416e64726f69643110300e060355040b1307416e64726f69643110300e06035504031307416e64726f69643122302006092a864886f70d0109011613616e64726f696440616e64726f69642e636f6d820900b3998086d056cffa300c0603551d13040530030101ff300d06092a864886f70d01010405000382010100572551b8d93a1f73de0f6d469f86dad6701400293c88a0cd7cd778b73dafcc197fab76e6212e56c1c761cfc42fd733de52c50ae08814cefc0a3b5a1a4346054d829f1d82b42b2048bf88b5d14929ef85f60edd12d72d55657e22e3e85d04c831d613d19938bb8982247fa321256ba12d1d6a8f92ea1db1c373317ba0c037f0d1aff645aef224979fba6e7a14bc025c71b98138cef3ddfc059617cf24845cf7b40d6382f7275ed738495ab6e5931b9421765c491b72fb68e080dbdb58c2029d347c8b328ce43ef6a8b15533edfbe989bd6a48dd4b202eda94c6ab8dd5b8399203daae2ed446232e4fe9bd961394c6300e5138e3cfd285e6e4e483538cb8b1b357");

    private void checkCaller (Context context, boolean allowProviderApps, boolean allowSystemUi, boolean allowSelf, boolean allowUsc, boolean allowShell) throws RuntimeException {
        int uid = Binder.getCallingUid();

        if (allowShell && ConfigManager.get().isDebugMode()) {
            // uid 2000 = shell, uid 0 = root
            if (uid == 2000 || uid == 0) {
                log.info("allowing shell");
                return;
            }
        }

        if (allowSelf) {
            if (myCert == null) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    myCert = pInfo.signatures[0];
                }
                catch (PackageManager.NameNotFoundException e) {
                    throw new SecurityException("caller not authenticated");
                }
            }
        }

        if (allowSystemUi) {
            if (systemCert == null) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.android.systemui", PackageManager.GET_SIGNATURES);
                    systemCert = pInfo.signatures[0];
                }
                catch (PackageManager.NameNotFoundException e) {
                    throw new SecurityException("caller not authenticated");
                }
            }
        }

        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            throw new SecurityException("caller not authenticated");
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
            if (pInfo.signatures == null || pInfo.signatures.length == 0) {
                throw new SecurityException("caller not authenticated");
            }

            Signature cert = pInfo.signatures[0];

            if (allowUsc && cert.equals(uscSignature)) {
                return;
            }

            if (allowShell && ConfigManager.get().isDebugMode() && cert.equals(shellSignature)) {
                return;
            }

            if (allowSelf && cert.equals(myCert)) {
                return;
            }

            if (allowSystemUi && cert.equals(systemCert)) {
                return;
            }

            if (allowProviderApps) {
                Signature[] whitelist = OEMManager.get().getProviderAllowedApps();
                for (Signature w : whitelist) {
                    if (cert.equals(w)) {
                        return;
                    }
                }
            }

            throw new SecurityException("caller not authenticated");
        }
        catch (Exception e) {
            log.error("", e);
        }

        throw new SecurityException("caller not authenticated");
    }

    private void checkCaller(Context context, boolean allowProviderApps) throws RuntimeException {
        checkCaller(context, allowProviderApps, true, true, true, true);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            // only apps on the OEM provider allow list may call this api
            checkCaller(getContext(), true, false, false, false, false);

            if (StringUtils.equalsIgnoreCase(method, "command") ||
                StringUtils.equalsIgnoreCase(method, "commandKioskIsActive") ||
                StringUtils.equalsIgnoreCase(method, "commandLaunchActivity")) {

                if(!OEMManager.get().isAllowCommandIntent()){
                    throw new Exception("not allow use internal command");
                }

                if (StringUtils.equalsIgnoreCase(method, "CommandLaunchActivity")) {
                    if (extras == null) {
                        log.debug("launchActivityCommand: extras is null");
                        return null;
                    }

                    HashMap result = handleLaunchActivityCommand(getContext(), extras);
                    if (result != null) {
                        return resultBundleFrom(result);
                    } else {
                        log.warn("launchActivityCommand: result not exist");
                    }
                }

                if (StringUtils.equalsIgnoreCase(method, "commandKioskIsActive")) {
                    HashMap result = handleKioskIsActiveCommand();
                    if (result != null) {
                        return resultBundleFrom(result);
                    } else {
                        log.warn("commandKioskIsActive: result not exist");
                        return null;
                    }
                }

                HashMap results = CommandsManager.get().handleInternalCommandIntentSync(extras);

                if (results != null) {
                    return resultBundleFrom(results);
                } else {
                    log.warn("commandIntent: result not exist");
                }
            }

            if (StringUtils.equalsIgnoreCase(method, "commandBroadcastReceiverResponse")) {
                Intent intent = new Intent();
                intent.putExtras(extras);
                GeneralCommandsManager.commandBroadcastReceiverHandler(getContext(), intent, false);
            }
        } catch (Exception e) {
            log.error(String.format("Failed method: %s, reason: %s", method, e));
        }

        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor oemCursorResult = handleOemQuery(uri, projection, selection, selectionArgs, sortOrder);
        if (oemCursorResult != null) return oemCursorResult;

        checkCaller(getContext(), false);

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "datastore")) {
            return handleDataStoreQuery(uri, projection, selection, selectionArgs, sortOrder);
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "queryevents")) {
            return handleQueryEvents(uri, projection, selection, selectionArgs, sortOrder, getContext());
        }

        MatrixCursor cursor = null;

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "pushMessages")) {
            try {
                cursor = new MatrixCursor(new String[]{ "key", "val" });

                String pushIDsJson = OEMHelper.get().getPushIDSJson();
                cursor.addRow(new Object[] { "pushMessages", pushIDsJson });
            }
            catch (Exception e) {
                log.error("", e);
            }
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "prefs")) {
            cursor = new MatrixCursor(new String[]{ "key", "val", "type" });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                try {
                    if (entry.getValue() instanceof Set) {
                        String val = StringUtils.join((Set<String>)entry.getValue(), ',');
                        cursor.addRow(new Object[] { entry.getKey(), val, "set" });
                    }
                    else {
                        cursor.addRow(new Object[]{entry.getKey(), entry.getValue(), entry.getValue().getClass().getCanonicalName()});
                    }
                }
                catch (Exception e) {
                    log.error("", e);
                }
            }
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "test")) {
            cursor = new MatrixCursor(new String[]{ "key", "val", "type" });
            cursor.addRow(new Object[] { "test1key", "test1val", "string" } );
        }

        return cursor;
    }

    private Cursor handleOemQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "id") ||
            StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "tags") ||
            OEMManager.get().hasContentProviderQueries()) {

            checkCaller(getContext(), true);
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "id")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ "key", "val" });
            cursor.addRow(new Object[] { "id", ConfigManager.get().getID() });
            return cursor;
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "tags")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ "tags" });

            Set<String> tags = ConfigManager.get().getStringSet("tags", new HashSet<String>());

            if (tags != null && tags.isEmpty() == false) {
                for (String s : tags) {
                    cursor.addRow(new Object[]{ s });
                }
            }

            return cursor;
        }

        if (OEMManager.get().hasContentProviderQueries()) {
            Cursor cursor = OEMManager.get().handleContentProviderQuery(getContext(), uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                return cursor;
            }
        }

        return null;
    }

    private Cursor handleQueryEvents(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Context context) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ "eventType", "packageName", "className", "timeStamp" });

        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        UsageEvents.Event event;

        // projection holds the begin and end time of the queried range
        UsageEvents usageEvents = mUsageStatsManager.queryEvents(Long.parseLong(projection[0]), Long.parseLong(projection[1]));

        while (usageEvents.hasNextEvent()) {
            event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            int eventType = event.getEventType();
            String packageName = event.getPackageName();
            String className = event.getClassName();
            long timeStamp = event.getTimeStamp();

            cursor.addRow(new Object[] { eventType, packageName, className, timeStamp });
        }

        return cursor;
    }

    public static Cursor handleDataStoreQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (StringUtils.equalsIgnoreCase(projection[0], "telemetry")) {
            List<TelemetryDBEntry> data = TelemetryManager.get().telemetryDB.getAllByType(projection[1]);
            MatrixCursor cursor = new MatrixCursor(new String[]{ "id", "time", "data", "data2", "data3", "data4", "data5" });

            for (TelemetryDBEntry entry : data) {
                cursor.addRow(new Object[] { entry.getId(), entry.getTime(), entry.getData(), entry.getData2(), entry.getData3(), entry.getData4(), entry.getData5() });
            }

            return cursor;
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, Bundle extras) {
        return handleUpdate(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return handleUpdate(uri, values);
    }

    private Bundle resultBundleFrom(HashMap data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", data);
        return bundle;
    }

    private  HashMap handleLaunchActivityCommand(Context context, Bundle extras) {
        HashMap result = new HashMap();

        try {
            String packageName = extras.getString("packageName");
            String fullClassName = extras.getString("fullClassName");

            if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(fullClassName)) {
              String message = "packageName or fullClassName is empty";

              log.debug("launchActivityCommand: {}", message);
              result.put("status", "failed");
              result.put("messageError", message);

              return result;
            }

            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, fullClassName));

            ComponentName resolvedActivity = intent.resolveActivity(pm);
            // check if activity exists
            if (resolvedActivity != null) {
                if (ProcessTools.system && SCManagerClient.get().active == true) {
                    if (LauncherManager.get().isKioskActive()) {
                        LauncherManager.get().setFullClassNameToSearchCollection(packageName, fullClassName);
                    }

                    result = startActivity(context, packageName, fullClassName);
                    if (result.containsKey("thrown_exception")) {
                       String message = String.format("Failed to launch activity %s/%s, reason: %s", packageName, fullClassName, result.get("thrown_exception"));

                       result.put("status", "failed");
                       result.put("messageError", message);
                    } else {
                       result.put("status", "success");
                    }
                } else {
                    result.put("status", "failed");
                    result.put("messageError", "not system or system is not active");
                }
            } else {
                String message = "Activity not found: " + packageName + "/" + fullClassName;

                result.put("status", "failed");
                result.put("messageError", message);

            }
        } catch (Exception e) {
          String message = String.format("Failed to launch activity, reason: %s", e.getMessage());

          log.error(message);

          result.put("status", "failed");
          result.put("messageError", message);
        }

        return result;
    }

    private HashMap startActivity(Context context, String packageName, String fullClassName) {
        HashMap result = new HashMap();

        try {
            Intent i;

            i = new Intent();
            i.setComponent(new ComponentName(packageName, fullClassName));

            ActivityTools.startActivityFromService(true, Manager.get().appContext, fullClassName, i, true);

            return result;
        } catch (Exception e) {
            String message = String.format("Failed to launch activity, reason: %s", e.getMessage());

            log.error(message);

            result.put("thrown_exception", message);

            return result;
        }
    }

    private HashMap handleKioskIsActiveCommand() {
        HashMap result = new HashMap();

        result.put("isActive", LauncherManager.get().isKioskActive());

        return result;
    }

    private int handleUpdate(Uri uri, ContentValues values) {
        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "device_metadata")) {
            checkCaller(getContext(), true);
            handleDeviceMetadataUpdate(values);
            return 0;
        }

        checkCaller(getContext(), false);

        Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "datastore")) {
            handleDataStoreUpdate(values);
            return 0;
        }

        if (StringUtils.equalsIgnoreCase(uri.getLastPathSegment(), "test") && iter.hasNext()) {
            Map.Entry<String, Object> pair = iter.next();
            String key = pair.getKey().toString();
            Object val = pair.getValue();

            return 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();

        // keys are prefixed with the value type, e.g. "boolean:name"
        while (iter.hasNext()) {
            try {
                Map.Entry<String, Object> pair = iter.next();
                String key = pair.getKey().toString();
                Object val = pair.getValue();

                if (StringUtils.startsWith(key, "string:" + "pushMessages")) {
                    try {
                        OEMHelper.get().setPushIDS((String) val);
                    } catch (Exception ex) {
                        log.error("", ex);
                    }

                    return 0;
                }
                else if (val == null) {
                    // remove key from prefs
                    log.debug("removing key: " + key);
                    editor.remove(key);
                }
                else if (StringUtils.startsWith(key, "boolean")) {
                    key = key.substring(8);
                    editor.putBoolean(key, (Boolean) val);
                }
                else if (StringUtils.startsWith(key, "float")) {
                    key = key.substring(6);
                    editor.putFloat(key, (Float) val);
                }
                else if (StringUtils.startsWith(key, "int")) {
                    key = key.substring(4);
                    editor.putInt(key, (Integer) val);
                }
                else if (StringUtils.startsWith(key, "long")) {
                    key = key.substring(5);
                    editor.putLong(key, (Long) val);
                }
                else if (StringUtils.startsWith(key, "string")) {
                    key = key.substring(7);

                    if (StringUtils.equalsIgnoreCase((CharSequence) val, "#REMOVE_THIS_KEY#")) {
                        editor.remove(key);
                    }
                    else {
                        editor.putString(key, (String) val);
                    }
                }
                else if (StringUtils.startsWith(key, "set")) {
                    key = key.substring(4);
                    String[] list = StringUtils.split((String) val, ",");
                    editor.putStringSet(key, new HashSet<>(Arrays.asList(list)));
                }
            }
            catch (Exception e) {
                log.error("", e);
            }
        }

        editor.commit();

        return 0;
    }

    private void handleDeviceMetadataUpdate(ContentValues values) {
        Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> pair = iter.next();
            String key = pair.getKey().toString();
            Object val = pair.getValue();

            log.debug("handleDeviceMetadataUpdate: " + key + " : " + val.toString());
            key = "device_metadata_" + key;

            if (val instanceof String) {
                PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putString(key, val.toString()).commit();
            }
            else if (val instanceof Integer) {
                PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putInt(key, (Integer)val).commit();
            }

            if (val instanceof Float) {
                PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putFloat(key, (Float)val).commit();
            }

            if (val instanceof Boolean) {
                PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putBoolean(key, (Boolean)val).commit();
            }
        }
    }

    public static void handleDataStoreUpdate(ContentValues vals) {
        String storeType = vals.getAsString("store_type");
        String op = vals.getAsString("op");

        if (StringUtils.equalsIgnoreCase(storeType, "telemetry")) {
                handleTelemetryStoreUpdate(vals, op);
        }
    }

    private static void handleTelemetryStoreUpdate(ContentValues vals, String op) {
        if (StringUtils.equalsIgnoreCase(op, "upsert")) {
            TelemetryManager.get().telemetryDB.insert(
                vals.getAsString("data"),
                vals.getAsString("type"),
                vals.getAsLong("time").longValue(),
                vals.getAsString("data2"),
                vals.getAsString("data3"),
                vals.getAsString("data4"),
                vals.getAsString("data5"),
                vals.getAsString("id")
            );
            return;
        }

        if (StringUtils.equalsIgnoreCase(op, "sql")) {
            TelemetryManager.get().telemetryDB.runSQL(vals.getAsString("sql"));
            return;
        }

        if (StringUtils.equalsIgnoreCase(op, "clear")) {
            String type = vals.getAsString("type");
            TelemetryManager.get().telemetryDB.removeAllByType(type);
        }
    }
}
