package radix.android.activationlib;

import android.content.Context;

import com.radix.activation.Activate;

/**
 * The activation library built with this device's server, file, MAC and device-info parts.
 */
public class AndroidActivate extends Activate {
    public AndroidActivate(Context context) {
        super(new AndroidAskServer(context), new AndroidFileRW(context, ""), new AndroidMacAddresser(context), new AndroidDeviceInfoProducer());
    }
}
