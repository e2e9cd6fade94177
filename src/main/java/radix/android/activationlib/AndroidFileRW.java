package radix.android.activationlib;

import android.content.Context;

import com.radix.activation.IFileRW;

/**
 * Where the activation library keeps its files: the given folder, else the app's files folder.
 */
public class AndroidFileRW implements IFileRW {
    final String storageDir;

    public AndroidFileRW(Context context, String storageDir) {
        this.storageDir = storageDir == null || storageDir.isEmpty() ? context.getFilesDir().getAbsolutePath() : storageDir;
    }
}
