/*
 * Binder interface through which another process pushes MCU data frames to this one, split into
 * the usual Stub and Proxy. A Stub subclass receives transaction 1, reads an int, two bytes and a
 * byte array in that order, and calls onGetMcuData; Proxy writes the same fields in the same
 * order. asInterface returns the object itself when it lives in this process and wraps remote
 * binders in a Proxy.
 */
package com.renvivex.sdk.mcu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcuDataCallback extends IInterface {
    /**
     * The parameter order is also the wire order that Stub and Proxy both depend on.
     */
    void onGetMcuData(int device, byte dataType, byte function, byte[] dataContent) throws RemoteException;

    public static abstract class Stub extends Binder implements IMcuDataCallback {
        private static final String DESCRIPTOR = "com.renvivex.sdk.mcu.IMcuDataCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it in-process
            // and asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMcuDataCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof IMcuDataCallback)) {
                return new Proxy(binder);
            }
            return (IMcuDataCallback) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onGetMcuData(data.readInt(), data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Fallback that Proxy uses when the remote side does not handle a transaction; it is null
         * unless something assigns Proxy.sDefaultImpl.
         */
        public static IMcuDataCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMcuDataCallback {
            public static IMcuDataCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onGetMcuData(int device, byte dataType, byte function, byte[] dataContent) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(device);
                    obtain.writeByte(dataType);
                    obtain.writeByte(function);
                    obtain.writeByteArray(dataContent);
                    // If transact returns false and a default implementation exists, the call is
                    // made on that implementation instead. Otherwise readException rethrows any
                    // exception the remote side wrote. Both parcels are recycled in finally, even
                    // on failure.
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onGetMcuData(device, dataType, function, dataContent);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
