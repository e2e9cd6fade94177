/*
 * Carries one named integer encoder setting across Binder. A leading byte size lets the reader
 * stop early or skip data beyond the two fields.
 */
package vendor.amlogic.hardware.screencontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class EncoderConfigParcel implements Parcelable {
    public String key;
    public int value;

    public static final Parcelable.Creator<EncoderConfigParcel> CREATOR =
            new Parcelable.Creator<EncoderConfigParcel>() {
                @Override
                public EncoderConfigParcel createFromParcel(Parcel in) {
                    EncoderConfigParcel config = new EncoderConfigParcel();
                    config.readFromParcel(in);
                    return config;
                }

                @Override
                public EncoderConfigParcel[] newArray(int size) {
                    return new EncoderConfigParcel[size];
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

        // A null key is written as a null string and reads back as null.
        out.writeString(this.key);
        out.writeInt(this.value);

        int endPos = out.dataPosition();
        out.setDataPosition(startPos);
        // The size covers the header, the encoded string and the trailing int.
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition();
        int parcelableSize = in.readInt();
        if (parcelableSize < 0) return;

        try {
            this.key = in.readString();
            // A block that ends after the key leaves value at 0 on a fresh object.
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.value = in.readInt();
        } finally {
            // Always lands at the end of the declared block, whether or not value was read.
            in.setDataPosition(startPos + parcelableSize);
        }
    }
}
