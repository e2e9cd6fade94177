package oemsrc;

import android.content.ComponentName;
import android.content.Context;

import com.android.bthsrv.RestClient;
import com.android.bthsrv.UscDeviceAdminBase;
import com.belrorel.entities.ClientResponseMetaData;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.IAFWHelper;
import org.bellalia.common.tools.android.JsonTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android for Work (managed Google Play) enrolment. The managed Google Play sign-in is a service
 * this project cannot reach, so the work-profile token is the one the management server hands out
 * in the reply of an AFW provisioning registration (register1 with afwprovision=true); Play is then
 * made the manager of the apps' managed configurations.
 */
public class AFWHelper implements IAFWHelper {
    static Logger log = LoggerFactory.getLogger(AFWHelper.class);

    @Override
    public String initAndGetToken(Context context, ComponentName admin) throws Exception {
        ClientResponseMetaData reply = UscDeviceAdminBase.clientResponseMetaDataFromRegister;
        if (reply == null) {
            HashMap result = RestClient.get().register(false, true, true);
            reply = JsonTools.get().StrToObj((String) result.get("responseFromServer"), ClientResponseMetaData.class);
        }
        String token = reply == null || reply.getData() == null ? null : (String) reply.getData().get("afwToken");
        if (StringUtils.isEmpty(token))
            throw new Exception("the server gave no AFW token");
        enableManagedConfigurations(context, admin);
        return token;
    }

    @Override
    public void enableManagedConfigurations(Context context, ComponentName admin) {
        try {
            DeviceAdminTools.setApplicationRestrictionsManagingPackage(context, admin, "com.android.vending");
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
