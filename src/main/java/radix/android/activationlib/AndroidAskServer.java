package radix.android.activationlib;

import android.content.Context;

import com.radix.activation.IAskServer;

/**
 * The activation library's link to its licence server; an empty URI keeps the library's own.
 */
public class AndroidAskServer implements IAskServer {
    final Context context;
    final String uriStr;

    public AndroidAskServer(Context context) {
        this(context, "");
    }

    public AndroidAskServer(Context context, String uriStr) {
        this.context = context;
        this.uriStr = uriStr;
    }
}
