package radix.android.activationlib;

import android.content.Context;

import com.radix.activation.IMacAddresser;

import org.bellalia.common.tools.android.NetworkTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's MAC address, from which the machine ID is derived; empty when none can be read.
 */
public class AndroidMacAddresser implements IMacAddresser {
    static Logger log = LoggerFactory.getLogger(AndroidMacAddresser.class);
    final Context context;

    public AndroidMacAddresser(Context context) {
        this.context = context;
    }

    @Override
    public String getMacAddress() {
        try {
            String mac = NetworkTools.get().tryGetMac(context);
            return mac == null ? "" : mac;
        } catch (Exception e) {
            log.error("", e);
            return "";
        }
    }
}
