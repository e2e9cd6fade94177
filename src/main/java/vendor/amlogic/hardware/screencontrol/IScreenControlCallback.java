/*
 * Defines a Binder callback with two one-way methods, each carrying an optional file descriptor
 * plus a few numbers. Stub is the receiving side: onTransact checks the interface token, unpacks
 * the arguments in a fixed order and calls the matching method. Proxy is the sending side: it
 * writes the same fields in the same order and sends them without waiting for a reply. asInterface
 * returns the local object when one is registered under the descriptor, and otherwise wraps the
 * binder in a Proxy. A default implementation can be set once per process and is called when a
 * proxied transaction returns false.
 */
package vendor.amlogic.hardware.screencontrol;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IScreenControlCallback extends IInterface {
    public void onAvcDataArouse(
            ParcelFileDescriptor fd, int codecId, int frameType, long pts)
            throws RemoteException;

    public void onYuvDataArouse(
            ParcelFileDescriptor fd, int metaSize)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IScreenControlCallback {
        private static final String DESCRIPTOR =
                "vendor.amlogic.hardware.screencontrol.IScreenControlCallback";
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // asInterface in the same process returns it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IScreenControlCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IScreenControlCallback)))
                return (IScreenControlCallback) iin;

            return new IScreenControlCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Both sides must agree on these codes: onAvcDataArouse is the first call code and
         * onYuvDataArouse the next, so reordering them breaks communication with peers.
         */
        static final int TRANSACTION_onAvcDataArouse = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onYuvDataArouse = IBinder.FIRST_CALL_TRANSACTION + 1;

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers descriptor queries with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onAvcDataArouse: {
                    // enforceInterface throws SecurityException when the leading token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // Mirrors the Proxy: a nonzero int means a ParcelFileDescriptor follows, and 0
                    // means null.
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    long _arg3;
                    // Reads must follow the write order exactly: fd marker, fd, codecId,
                    // frameType, then pts as a long.
                    _arg3 = data.readLong();
                    this.onAvcDataArouse(_arg0, _arg1, _arg2, _arg3);
                    // No reply is written, since the Proxy sends with FLAG_ONEWAY and passes no
                    // reply parcel.
                    return true;
                }
                case TRANSACTION_onYuvDataArouse: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onYuvDataArouse(_arg0, _arg1);
                    return true;
                }
                default: {
                    // Any other code falls through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IScreenControlCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onAvcDataArouse(
                    ParcelFileDescriptor fd, int codecId, int frameType, long pts)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first so the receiving Stub's enforceInterface accepts the
                    // data.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(codecId);
                    data.writeInt(frameType);
                    data.writeLong(pts);
                    // FLAG_ONEWAY makes transact return without waiting for the remote method, so
                    // its exceptions and results are not seen here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAvcDataArouse, data, null,
                            IBinder.FLAG_ONEWAY);
                    // When transact returns false and a default implementation is set, the same
                    // call is made on that object locally.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onAvcDataArouse(fd, codecId, frameType, pts);
                    }
                } finally {
                    // Recycling in finally returns the parcel even if writing or transact throws.
                    data.recycle();
                }
            }

            public void onYuvDataArouse(
                    ParcelFileDescriptor fd, int metaSize)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (fd != null) {
                        data.writeInt(1);
                        fd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(metaSize);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onYuvDataArouse, data, null,
                            IBinder.FLAG_ONEWAY);
                    // Same fallback as onAvcDataArouse: only a false return from transact reaches
                    // the default implementation.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onYuvDataArouse(fd, metaSize);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Shared by every proxy; it is assigned only through setDefaultImpl.
             */
            public static IScreenControlCallback sDefaultImpl;
        }

        public static boolean setDefaultImpl(IScreenControlCallback impl) {
            // Only the first non-null implementation is accepted. Later calls, and any call with
            // null, return false and leave it unchanged.
            if (IScreenControlCallback.Stub.Proxy.sDefaultImpl == null && impl != null) {
                IScreenControlCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IScreenControlCallback getDefaultImpl() {
            return IScreenControlCallback.Stub.Proxy.sDefaultImpl;
        }
    }
}
