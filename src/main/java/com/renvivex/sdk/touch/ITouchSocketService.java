/*
 * Lets a client register and unregister two kinds of callback through Binder, each kept under a
 * string key: ITouchSocketCallback for touch-point data and ITouchEventCallback for MotionEvents.
 * The Proxy writes the interface token, the key and, for registrations, the callback's binder,
 * then sends codes 1 to 4. The Stub's onTransact checks the token, reads the fields in the same
 * order, rebuilds callbacks through their own asInterface methods and calls the matching subclass
 * method. Stub is abstract and leaves all four service methods and asBinder to its subclass. The
 * Proxy's literal codes must stay equal to the TRANSACTION constants at the end of Stub.
 */
package com.renvivex.sdk.touch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITouchSocketService extends IInterface {

    /**
     * Point-data and event callbacks have separate register and unregister pairs, each carrying
     * its own key.
     */
    void registerCallBack(String key, ITouchSocketCallback iTouchSocketCallback) throws RemoteException;

    void unRegisterCallBack(String key) throws RemoteException;

    void registerTouchEventCallBack(String key, ITouchEventCallback iTouchEventCallback) throws
            RemoteException;

    void unRegisterTouchEventCallBack(String key) throws RemoteException;

    abstract class Stub extends Binder implements ITouchSocketService {
        public static ITouchSocketService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // A null binder gives null; a local object of this type is returned as is, and
                // anything else is wrapped in a Proxy.
                return (iInterface != null && iInterface instanceof ITouchSocketService) ? (ITouchSocketService)iInterface : new ITouchSocketService.Stub.Proxy(iBinder);
            }
        }

        public static ITouchSocketService getDefaultImpl() {
            return ITouchSocketService.Stub.Proxy.sDefaultImpl;
        }

        public Stub() {
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Each case first checks the interface token, then reads fields in the order the
                // matching Proxy method wrote them.
                case TRANSACTION_registerCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    // A null binder from the Proxy becomes a null callback here and is passed on
                    // as null.
                    ITouchSocketCallback callback = ITouchSocketCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallBack(key, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    // Reuses the key variable declared in the first case, since all cases of the
                    // switch share one scope.
                    key = data.readString();
                    this.unRegisterCallBack(key);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerTouchEventCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    // The event callback is rebuilt through ITouchEventCallback.Stub.asInterface,
                    // so a same-process caller gets its own object back.
                    ITouchEventCallback iTouchEventCallback = ITouchEventCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerTouchEventCallBack(key, iTouchEventCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterTouchEventCallBack:
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    this.unRegisterTouchEventCallBack(key);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: replies with DESCRIPTOR.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITouchSocketService {
            /**
             * Delegate used only when transact returns false; with it unset, the call goes on to
             * read the reply.
             */
            public static ITouchSocketService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void registerCallBack(String key, ITouchSocketCallback iTouchSocketCallback) throws
                    RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ITouchSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    // The callback travels as its binder, or null if none is given.
                    data.writeStrongBinder(iTouchSocketCallback != null ? iTouchSocketCallback.asBinder() : null);
                    // The literal 1 equals TRANSACTION_registerCallBack; a false result with a
                    // default implementation set hands the call there and skips readException.
                    boolean status = this.mRemote.transact(1, data, reply, 0);
                    if (!status && ITouchSocketService.Stub.getDefaultImpl() != null) {
                        ITouchSocketService.Stub.getDefaultImpl().registerCallBack(key, iTouchSocketCallback);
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
                    data.writeInterfaceToken(ITouchSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    // The literal 2 equals TRANSACTION_unRegisterCallBack.
                    boolean status = this.mRemote.transact(2, data, reply, 0);
                    if (!status && ITouchSocketService.Stub.getDefaultImpl() != null) {
                        ITouchSocketService.Stub.getDefaultImpl().unRegisterCallBack(key);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void registerTouchEventCallBack(String key, ITouchEventCallback iTouchEventCallback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ITouchSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    data.writeStrongBinder(iTouchEventCallback != null ? iTouchEventCallback.asBinder() : null);
                    // The literal 3 equals TRANSACTION_registerTouchEventCallBack; only the key
                    // and binder are sent, in that order.
                    boolean status = this.mRemote.transact(3, data, reply, 0);
                    if (!status && ITouchSocketService.Stub.getDefaultImpl() != null) {
                        ITouchSocketService.Stub.getDefaultImpl().registerTouchEventCallBack(key, iTouchEventCallback);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void unRegisterTouchEventCallBack(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ITouchSocketService.Stub.DESCRIPTOR);
                    data.writeString(key);
                    // The literal 4 equals TRANSACTION_unRegisterTouchEventCallBack.
                    boolean status = this.mRemote.transact(4, data, reply, 0);
                    if (!status && ITouchSocketService.Stub.getDefaultImpl() != null) {
                        ITouchSocketService.Stub.getDefaultImpl().unRegisterTouchEventCallBack(key);
                        return;
                    }
                    // Rethrows any exception the service recorded while removing the event
                    // callback.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }


        /**
         * Written first by every Proxy call and checked by enforceInterface in onTransact; both
         * sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.renvivex.sdk.touch.ITouchSocketService";
        /**
         * Dispatch codes for onTransact; changing one means changing the matching literal in the
         * Proxy method as well.
         */
        static final int TRANSACTION_registerCallBack = 1;
        static final int TRANSACTION_unRegisterCallBack = 2;
        static final int TRANSACTION_registerTouchEventCallBack = 3;
        static final int TRANSACTION_unRegisterTouchEventCallBack = 4;
    }
}
