/*
 * Binder interface for an MCU data service: clients send commands, register a callback filtered by
 * type and function arrays under a package name, and unregister by package name. Stub maps
 * transaction code 1 to sendMcuCommand, 2 to registerCallBack and 3 to unRegisterCallBack, which
 * is not the declaration order; Proxy must send the same codes with the same field order.
 * asInterface returns a same-process implementation directly and wraps any other binder in Proxy.
 */
package com.renvivex.sdk.mcu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcuDataService extends IInterface {
    /**
     * The callback travels as a strong binder and is rebuilt on the receiving side through
     * IMcuDataCallback.Stub.asInterface, so a null binder arrives as a null callback.
     */
    void registerCallBack(String pkgName, int[] type, byte[] mainType, IMcuDataCallback mcuDataCallback) throws RemoteException;

    void sendMcuCommand(int device, byte dataType, byte function, byte[] dataContent) throws RemoteException;

    void unRegisterCallBack(String pkgName) throws RemoteException;

    public static abstract class Stub extends Binder implements IMcuDataService {

        public static IMcuDataService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns a local instance only if one was attached under this descriptor and
            // implements the interface; any other binder, remote or not, is wrapped in Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.renvivex.sdk.mcu.IMcuDataService");
            if (localInterface == null || !(localInterface instanceof IMcuDataService)) {
                return new Proxy(binder);
            }
            return (IMcuDataService) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read fields in exactly the order Proxy wrote them, because parcels
            // carry no field names and reading out of order misreads every later value.
            switch (code) {
                case 1:
                    data.enforceInterface("com.renvivex.sdk.mcu.IMcuDataService");
                    sendMcuCommand(data.readInt(), data.readByte(), data.readByte(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.renvivex.sdk.mcu.IMcuDataService");
                    // Reads the package string, the int array, the byte array and the callback
                    // binder, matching the write order in Proxy.registerCallBack.
                    registerCallBack(data.readString(), data.createIntArray(), data.createByteArray(),
                            IMcuDataCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.renvivex.sdk.mcu.IMcuDataService");
                    unRegisterCallBack(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renvivex.sdk.mcu.IMcuDataService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Shared fallback for all three proxy methods; it is null unless Proxy.sDefaultImpl is
         * assigned.
         */
        public static IMcuDataService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IMcuDataService {
            public static IMcuDataService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * For an int, two bytes and a 3-byte array, the parcel holds the token, the int, each
             * byte, then the array length 3 followed by its bytes. Case 1 reads these back with
             * readInt, two readByte calls and createByteArray.
             */
            public void sendMcuCommand(int device, byte dataType, byte function, byte[] dataContent) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.renvivex.sdk.mcu.IMcuDataService");
                    obtain.writeInt(device);
                    obtain.writeByte(dataType);
                    obtain.writeByte(function);
                    obtain.writeByteArray(dataContent);
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().sendMcuCommand(device, dataType, function, dataContent);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void registerCallBack(String pkgName, int[] type, byte[] mainType, IMcuDataCallback mcuDataCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.renvivex.sdk.mcu.IMcuDataService");
                    obtain.writeString(pkgName);
                    obtain.writeIntArray(type);
                    obtain.writeByteArray(mainType);
                    // A null callback is sent as a null binder instead of throwing here.
                    obtain.writeStrongBinder(mcuDataCallback != null ? mcuDataCallback.asBinder() : null);
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().registerCallBack(pkgName, type, mainType, mcuDataCallback);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void unRegisterCallBack(String pkgName) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.renvivex.sdk.mcu.IMcuDataService");
                    obtain.writeString(pkgName);
                    // Flags 0 make this a synchronous call, so the caller blocks until the service
                    // replies or the call fails.
                    if (this.mRemote.transact(3, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().unRegisterCallBack(pkgName);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
