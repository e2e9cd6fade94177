/*
 * Checks that a query on the agent's content provider for its id path returns ConfigManager's
 * device id in column val. Before the query, Robolectric's package manager gives the app's own
 * package a signature, installs a second package with a different signature, and maps the calling
 * uid to the app.
 */
package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The agent's content provider answers the device id to an app of its own signature.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    @Test
    public void idQueryAnswersTheDeviceId() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        // the host: the agent is signed, and the device has a system UI package
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String own = RuntimeEnvironment.getApplication().getPackageName();
        pm.getInternalMutablePackageInfo(own).signatures = new Signature[]{new Signature("0a0b0c")};
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = "com.android.systemui";
        systemUi.signatures = new Signature[]{new Signature("0d0e0f")};
        pm.installPackage(systemUi);
        // Binder.getCallingUid gives the test process's own uid here, so a uid-to-package lookup
        // made by the provider finds this app's package.
        pm.setPackagesForUid(Binder.getCallingUid(), own);
        // The provider is registered under the same authority that the query URI uses; under any
        // other authority the resolver would find no provider and query would return null.
        Robolectric.setupContentProvider(VisoContentProvider.class, "com.belrorel.contentprovider");
        // Try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.belrorel.contentprovider/id"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(ConfigManager.get().getID(), cursor.getString(cursor.getColumnIndexOrThrow("val")));
        }
    }
}
