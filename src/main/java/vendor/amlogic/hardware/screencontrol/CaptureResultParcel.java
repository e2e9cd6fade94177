/*
 * Returns a capture outcome across Binder: an optional file descriptor and an int result. It uses
 * the same size-prefixed layout as the other parcels in this package.
 */
package vendor.amlogic.hardware.screencontrol;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class CaptureResultParcel implements Parcelable {
    public ParcelFileDescriptor fd;
    public int result;

    public static final Parcelable.Creator<CaptureResultParcel> CREATOR =
            new Parcelable.Creator<CaptureResultParcel>() {
                @Override
                public CaptureResultParcel createFromParcel(Parcel in) {
                    CaptureResultParcel result = new CaptureResultParcel();
                    result.readFromParcel(in);
                    return result;
                }

                @Override
                public CaptureResultParcel[] newArray(int size) {
                    return new CaptureResultParcel[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int startPos = out.dataPosition();
        out.writeInt(0);

        if (fd != null) {
            // A 1 or 0 marker tells the reader whether a descriptor follows, so a null fd costs
            // one int.
            out.writeInt(1);
            fd.writeToParcel(out, 0);
        } else {
            out.writeInt(0);
        }
        out.writeInt(this.result);

        int endPos = out.dataPosition();
        out.setDataPosition(startPos);
        // With a null fd the block is three ints, 12 bytes including the header.
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition();
        int parcelableSize = in.readInt();
        if (parcelableSize < 0) return;

        try {
            if (in.readInt() != 0) {
                this.fd = ParcelFileDescriptor.CREATOR.createFromParcel(in);
            } else {
                this.fd = null;
            }
            // If the declared size ends after the descriptor, result keeps its current value,
            // which is 0 on a fresh object.
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.result = in.readInt();
        } finally {
            // Moves to the end of the declared block even after an early return, so the next
            // reader starts at the right offset.
            in.setDataPosition(startPos + parcelableSize);
        }
    }
}
