/*
 * Lets a client register and unregister an ISensorSocketCallback under a string key through
 * Binder. The Proxy writes the interface token, the key and, for registration, the callback's
 * binder, then sends transaction 1 or 2. The Stub's onTransact checks the token, reads the fields
 * in the same order, rebuilds the callback with ISensorSocketCallback.Stub.asInterface and calls
 * the subclass's method. Stub is abstract and leaves the two service methods and asBinder to its
 * subclass. Transaction numbers and DESCRIPTOR are shared by both halves, so they must change
 * together.
 */
package com.renvivex.sdk.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISensorSocketService extends IInterface {
    /**
     * The key is passed through unchanged to the implementation, which pairs it with the later
     * unRegisterCallBack call that carries the same key.
     */
    void registerCallBack(String key, ISensorSocketCallback iSensorSocketCallback) throws RemoteException;

    void unRegisterCallBack(String key) throws RemoteException;

    abstract class Stub extends Binder implements ISensorSocketService {
        /**
         * A null binder gives null; a local object already of this type is returned directly, and
         * anything else is wrapped in a Proxy.
         */
        public static ISensorSocketService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof ISensorSocketService) ? (ISensorSocketService)iInterface : new ISensorSocketService.Stub.Proxy(iBinder);
            }
        }

        public static ISensorSocketService getDefaultImpl() {
            return ISensorSocketService.Stub.Proxy.sDefaultImpl;
        }

        public Stub() {
        }

        /**
         * Code 1 handles registration and code 2 handles removal; these numbers must match the
         * literals used in Proxy.transact calls below.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // A null binder written by the Proxy comes back as null here, and asInterface
                    // then passes null on to registerCallBack.
                    ISensorSocketCallback iSensorSocketCallback = ISensorSocketCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallBack(key, iSensorSocketCallback);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Reuses the key variable declared in case 1, since all cases of a switch
                    // share one scope.
                    key = data.readString();
                    this.unRegisterCallBack(key);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISensorSocketService {
            /**
             * Delegate used only when transact returns false; with it unset, such a call goes on
             * to read whatever the reply holds.
             */
            public static ISensorSocketService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallBack(String key, ISensorSocketCallback iSensorSocketCallback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISensorSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    // The callback travels as its binder, with null written when no callback is
                    // given, so the Stub side can rebuild it.
                    data.writeStrongBinder(iSensorSocketCallback != null ? iSensorSocketCallback.asBinder() : null);
                    boolean status = this.mRemote.transact(1, data, reply, 0);
                    // A false transact result hands the call to the default implementation, if one
                    // is set, and returns without reading the reply.
                    if (!status && ISensorSocketService.Stub.getDefaultImpl() != null) {
                        ISensorSocketService.Stub.getDefaultImpl().registerCallBack(key, iSensorSocketCallback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unRegisterCallBack(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ISensorSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    boolean status = this.mRemote.transact(2, data, reply, 0);
                    if (!status && ISensorSocketService.Stub.getDefaultImpl() != null) {
                        ISensorSocketService.Stub.getDefaultImpl().unRegisterCallBack(key);
                        return;
                    }

                    // Rethrows any exception the service recorded while handling the removal.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }

    /**
     * Token written first by every Proxy call and checked by enforceInterface on the Stub side;
     * both sides must hold the same string.
     */
    private static final String DESCRIPTOR = "com.renvivex.sdk.sensor.ISensorSocketService";


    }
}
