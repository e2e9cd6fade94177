package com.android.bthsrv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandCollectFiles;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.commands.CommandOTAFirmwareUpdate;
import com.belrorel.entities.commands.CommandRemoteExec;
import com.belrorel.stubserver.MdmServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A firmware OTA command with the companion app present goes from the server's offer through the
 * download to its install step; a high-privilege remote exec runs through the companion; a
 * collected file is uploaded to the URL the server presigns.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareAndFilesTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        assertNotNull(server.await("GET", "/device/command/getdevicecommands/", 30000)); // the start's own fetch goes first
    }

    /** One test per class: the agent's managers are process-wide singletons bound to the first Application. */
    @Test
    public void firmwareUpdateAndFileCollection() throws Exception {
        otaCommandWithTheCompanionRunsToItsInstallStep();
        highPrivilegeRemoteExecRunsThroughTheCompanion();
        collectedFileReachesThePresignedUploadUrl();
    }

    MdmServerStub.Request push(String id, CommandData data) throws Exception {
        Command command = new Command(data);
        command.setId(id);
        server.queueCommand(id, command);
        new Thread(() -> Manager.get().onGCMMessage("command:{\"commandid\":\"" + id + "\",\"devicecommandid\":\"d" + id + "\"}")).start();
        return server.await("POST", "/device2/command/updatedevicecommandstatus/d" + id, 20000);
    }

    void otaCommandWithTheCompanionRunsToItsInstallStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServerApplication.installCompanion(context);
        ConfigManager.get().putString("oem_name", "promethean");
        ShadowBuild.setVersionIncremental("1.0"); // the installed firmware
        byte[] firmware = "firmware image".getBytes(StandardCharsets.UTF_8);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(firmware))
            md5.append(String.format("%02x", b));
        HashMap<String, Object> ota = new HashMap<>();
        ota.put("version", "2.0");
        ota.put("url", server.getBaseUri() + "fw/update.zip");
        ota.put("md5", md5.toString());
        server.setFirmwareOta(ota);

        assertNotNull(push("o1", new CommandOTAFirmwareUpdate()));
        // the host's download manager: the file lands and the download completes
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        long id = 0;
        for (int i = 0; i < 200 && downloads.getRequest(id) == null; i++) {
            id = i % 4;
            Thread.sleep(50);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), firmware);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        MdmServerStub.Request failure = null;
        for (int i = 0; i < 800 && failure == null; i++) {
            for (MdmServerStub.Request r : server.requests("POST", "/device2/command/updatedevicecommandstatus/do1"))
                if ("FAILURE".equals(r.json().get("status").asText()))
                    failure = r;
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("the install step reported nothing", failure);
        assertTrue(server.requests("POST", "/device2/command/updatedevicecommandstatus/do1").stream()
                .anyMatch(r -> r.body.contains("Installing")));
        assertTrue(failure.body.contains("no SCManager service to install"));
        assertEquals("", ConfigManager.get().getString("pending_firmware_update", ""));
    }

    static CommandRemoteExec systemExec(String command, String... args) {
        RemoteExecItem item = new RemoteExecItem();
        item.setCommand(command);
        item.setArgs(new ArrayList<>(Arrays.asList(args)));
        item.setAuthority(RemoteExecItem.AUTHORITY_SYSTEM);
        CommandRemoteExec exec = new CommandRemoteExec();
        exec.setRemoteExecItem(item);
        return exec;
    }

    void highPrivilegeRemoteExecRunsThroughTheCompanion() throws Exception {
        File touched = new File(RuntimeEnvironment.getApplication().getFilesDir(), "touched");

        assertEquals("EXECUTED", push("x1", systemExec("touch", touched.getAbsolutePath())).json().get("status").asText());
        assertTrue(touched.exists());
        MdmServerStub.Request missing = push("x2", systemExec("no-such-program"));
        assertEquals("FAILURE", missing.json().get("status").asText());
        assertTrue(missing.body, missing.body.contains("could not run [no-such-program]"));
    }

    void collectedFileReachesThePresignedUploadUrl() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.txt");
        Files.write(file.toPath(), "collected".getBytes(StandardCharsets.UTF_8));
        CommandCollectFiles collect = new CommandCollectFiles();
        collect.setPath(file.getAbsolutePath());

        assertEquals("EXECUTED", push("f1", collect).json().get("status").asText());
        assertTrue(server.uploads().values().stream().anyMatch(b -> Arrays.equals(b, "collected".getBytes(StandardCharsets.UTF_8))));
    }
}
