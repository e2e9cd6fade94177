/*
 * Delivers touch-point data as a string key and two ints across Binder to an ITouchSocketCallback.
 * The Proxy writes the interface token, the key, point and count in that order and sends
 * transaction 1; the Stub's onTransact checks the token, reads the three values back in the same
 * order and calls the subclass's onGetTouchData.
 */
package com.renvivex.sdk.touch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITouchSocketCallback extends IInterface {

    /**
     * 回调触控点数据
     *
     * @param key   key
     * @param point point对象数据
     * @param count 触控点总数
     * @throws RemoteException e
     */
    void onGetTouchData(String key, int point, int count) throws RemoteException;

    abstract class Stub extends Binder implements ITouchSocketCallback {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITouchSocketCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // Returns the caller's own object when it lives in this process, otherwise a Proxy
                // that marshals each call.
                IInterface iInterface = obj.queryLocalInterface(Stub.DESCRIPTOR);
                return (iInterface != null && iInterface instanceof ITouchSocketCallback) ? (ITouchSocketCallback) iInterface :
                        new Stub.Proxy(obj);
            }
        }

        public static ITouchSocketCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Order is key, point, count, matching the Proxy; for example a key "a" with
                    // point 2 and count 5 only arrives intact if both sides keep this sequence.
                    String key = data.readString();
                    int point = data.readInt();
                    int count = data.readInt();
                    this.onGetTouchData(key, point, count);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answers a descriptor query with DESCRIPTOR.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITouchSocketCallback {
            /**
             * Fallback target used only when transact returns false.
             */
            public static ITouchSocketCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onGetTouchData(String key, int point, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(point);
                    data.writeInt(count);
                    // Flags 0 wait for the reply; a false result with a default implementation set
                    // sends the data there and skips readException.
                    boolean status = this.mRemote.transact(1, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGetTouchData(key, point, count);
                        return;
                    }
                    // Rethrows any exception the receiver recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Checked by enforceInterface against the token each Proxy call writes first; both sides
         * must hold the same string.
         */
        private static final String DESCRIPTOR = "com.renvivex.sdk.touch.ITouchSocketCallback";
    }
}
