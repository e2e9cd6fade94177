/*
 * Carries a capture rectangle, an output size and a source type across Binder. Each write puts a
 * total byte size in front of the fields. Readers use it to stop early on a shorter payload and to
 * skip trailing fields they do not read.
 */
package vendor.amlogic.hardware.screencontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class CaptureInfoParcel implements Parcelable {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
    public int sourceType;

    public static final Parcelable.Creator<CaptureInfoParcel> CREATOR = new Parcelable.Creator<CaptureInfoParcel>() {
        @Override
        public CaptureInfoParcel createFromParcel(Parcel in) {
            CaptureInfoParcel info = new CaptureInfoParcel();
            info.readFromParcel(in);
            return info;
        }

        @Override
        public CaptureInfoParcel[] newArray(int size) {
            return new CaptureInfoParcel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int startPos = out.dataPosition();
        // Placeholder for the size header, which is written over once the fields are in place.
        out.writeInt(0);

        out.writeInt(this.left);
        out.writeInt(this.top);
        out.writeInt(this.right);
        out.writeInt(this.bottom);
        out.writeInt(this.width);
        out.writeInt(this.height);
        out.writeInt(this.sourceType);

        int endPos = out.dataPosition();
        out.setDataPosition(startPos);
        // The size counts the header itself: seven ints plus the header give 32 bytes.
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    public final void readFromParcel(Parcel in) {
        int startPos = in.dataPosition();
        int parcelableSize = in.readInt();
        // A negative size leaves the parcel just after the header, and every field keeps its
        // current value.
        if (parcelableSize < 0) return;

        try {
            this.left = in.readInt();
            // Each check stops reading once the declared size is used up. For example, a block of
            // size 8 holds only the header and left, so top and later fields stay 0 on a fresh
            // object.
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.top = in.readInt();
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.right = in.readInt();
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.bottom = in.readInt();
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.width = in.readInt();
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.height = in.readInt();
            if (in.dataPosition() - startPos >= parcelableSize) return;
            this.sourceType = in.readInt();
        } finally {
            // Runs even on an early return and jumps to the end of the declared block, so any
            // bytes beyond the fields read here are skipped.
            in.setDataPosition(startPos + parcelableSize);
        }
    }
}
