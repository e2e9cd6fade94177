package com.android.bthsrv.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsItemMisc;
import com.belrorel.stubserver.MdmServerStub;
import com.belrorel.stubserver.ScepServerStub;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

import org.bellalia.common.tools.android.ProcessTools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A remote-settings command with an SCEP Wi-Fi certificate item (user_ca_wifi) enrols the device at
 * the local SCEP server (GetCACert, then PKIOperation with the device's CSR) and installs the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScepEnrolTest {

    @Test
    public void scepCertificateItemEnrolsAtTheScepServer() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        ProcessTools.system = true; // installed as a system app, as certificate installs need
        PackageInfo scManager = new PackageInfo();
        scManager.packageName = "com.bellalia.scmanager";
        scManager.versionCode = 12030626;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scManager);
        ScepServerStub scep = new ScepServerStub().start();
        try {
            HashMap<String, Object> settings = new HashMap<>();
            settings.put("showcerts", true);
            settings.put("isUsedScep", true);
            settings.put("serverUrl", scep.getUrl());
            settings.put("certType", "user_ca_wifi");
            settings.put("certalias", "corp-wifi");
            settings.put("organizationName", "Acme");
            RemoteSettingsItemMisc misc = new RemoteSettingsItemMisc();
            misc.setSettingsMap(settings);
            RemoteSettingsBundle bundle = new RemoteSettingsBundle();
            bundle.getRemoteSettingsItems().add(misc);
            CommandRemoteSettings remoteSettings = new CommandRemoteSettings();
            remoteSettings.getRemoteSettingsBundles().add(bundle);
            Command command = new Command(remoteSettings);
            command.setId("s1");
            server.queueCommand("s1", command);

            Manager.get().onGCMMessage("command:{\"commandid\":\"s1\",\"devicecommandid\":\"ds1\"}");

            MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/ds1", 60000);
            assertNotNull("no status came back", status);
            List<X509Certificate> issued = scep.issued();
            assertEquals(1, issued.size());
            assertEquals("O=Acme,CN=" + ConfigManager.get().getID(), issued.get(0).getSubjectX500Principal().getName()); // RFC 2253: last RDN first
            assertEquals(status.body, "EXECUTED", status.json().get("status").asText());
        } finally {
            scep.stop();
        }
    }
}
