/*
 * Parses JSON strings with JsonTools into Command, Profile and Policy objects and checks that each
 * nested object whose @class names a type comes back as that type with its fields. The polymorphic
 * values appear directly, inside lists, and in a map keyed by sub-category name. The Policy case
 * goes through a second JsonTools class from another package.
 */
package com.belrorel.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandLock;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.ota.OTAItem;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.remotesettings.RemoteSettingsItemWifi;

import org.junit.Test;

/**
 * What the server sends arrives as JSON whose "@class" names the concrete type; JsonTools reads it
 * into the entities the managers work on.
 */
public class EntityJsonTest {

    @Test
    public void commandReadsIntoItsConcreteCommandData() throws Exception {
        // The @class property picks CommandLock for commandData; the cast below throws
        // ClassCastException if the reader built any other type, so the cast is part of the check.
        Command command = JsonTools.get().StrToObj("{\"id\":\"c1\",\"props\":{\"ttl\":1},\"commandData\":"
                + "{\"@class\":\"com.belrorel.entities.commands.CommandLock\",\"lock\":true,\"lock_message\":\"stolen\"}}", Command.class);
        assertEquals("c1", command.getId());
        CommandLock lock = (CommandLock) command.getCommandData();
        assertTrue(lock.isLock());
        assertEquals("stolen", lock.getLock_message());
    }

    @Test
    public void remoteSettingsBundleKeepsItsItemTypes() throws Exception {
        // Polymorphism applies at two depths here: commandData and each element of
        // remoteSettingsItems carry @class, while the bundle and the wifi data elements carry none
        // and take their declared types.
        Command command = JsonTools.get().StrToObj("{\"id\":\"c2\",\"commandData\":{\"@class\":\"com.belrorel.entities.commands.CommandRemoteSettings\","
                + "\"remoteSettingsBundles\":[{\"settingsBundleId\":\"b1\",\"remoteSettingsItems\":[{\"@class\":"
                + "\"com.belrorel.entities.remotesettings.RemoteSettingsItemWifi\",\"wifiSettingsDatas\":[{\"ssid\":\"office\",\"password\":\"pw\"}]}]}]}}", Command.class);
        CommandRemoteSettings settings = (CommandRemoteSettings) command.getCommandData();
        RemoteSettingsItemWifi wifi = (RemoteSettingsItemWifi) settings.getRemoteSettingsBundles().get(0).getRemoteSettingsItems().get(0);
        assertEquals("office", wifi.getWifiSettingsDatas().get(0).getSsid());
    }

    @Test
    public void profileReadsWithItsRepositoryItem() throws Exception {
        // repoItem is read as OTAItem from its @class even inside an element of profileSubItems,
        // and models becomes a list whose first element is m1.
        Profile profile = JsonTools.get().StrToObj("{\"id\":\"p1\",\"name\":\"ota\",\"profileSubItems\":[{\"id\":\"s1\",\"type\":\"ota\",\"repoItem\":"
                + "{\"@class\":\"com.belrorel.entities.ota.OTAItem\",\"url\":\"http://127.0.0.1/fw.zip\",\"models\":[\"m1\"]}}]}", Profile.class);
        OTAItem ota = (OTAItem) profile.getProfileSubItems().get(0).getRepoItem();
        assertEquals("http://127.0.0.1/fw.zip", ota.getUrl());
        assertEquals("m1", ota.getModels().get(0));
    }

    @Test
    public void kioskPolicyReadsItsSubCategories() throws Exception {
        // policySubCatagories is a JSON object keyed by sub-category name, and hasSubCatagory is
        // checked by that key; this JsonTools is written fully qualified because its simple name
        // clashes with the imported one.
        Policy policy = org.bellalia.common.tools.android.JsonTools.get().StrToObj("{\"policySubCatagories\":{\"PolicySubCatagoryURL\":"
                + "{\"@class\":\"com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryURL\",\"url\":\"http://127.0.0.1/cms\"}}}", Policy.class);
        assertTrue(policy.hasSubCatagory("PolicySubCatagoryURL"));
        assertEquals("http://127.0.0.1/cms", policy.getPolicySubCatagoryURL().getUrl());
    }
}
