package radix.android.activationlib;

import com.radix.activation.IDeviceInfoProducer;

/**
 * The device details the activation library sends with a request.
 */
public class AndroidDeviceInfoProducer implements IDeviceInfoProducer {
}
