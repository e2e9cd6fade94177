/*
 * Binder callback contract for update-engine progress, carrying status updates with a percentage
 * and a completion error code. Stub is the receiving side: it decodes incoming transactions and
 * dispatches them to the abstract methods. Proxy is the sending side: it writes the arguments into
 * a Parcel and transacts over the remote binder. Both sides must agree on the transaction codes
 * and on the order and types of arguments, so a new method needs a matching code, write order and
 * read order in both places. A process-wide default implementation can stand in when the remote
 * side does not handle a code.
 */
package com.bellalia.scmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateEngineRemoteServiceCallback extends IInterface {

    static abstract class Stub extends Binder implements IUpdateEngineRemoteServiceCallback {

        private static final String DESCRIPTOR = "com.bellalia.scmanager.IUpdateEngineRemoteServiceCallback";
        /**
         * Transaction codes are shared by Proxy and onTransact, so changing one side alone routes
         * calls to the wrong method.
         */
        static final int TRANSACTION_onPayloadApplicationComplete = 2;
        static final int TRANSACTION_onStatusUpdate = 1;

        private static class Proxy implements IUpdateEngineRemoteServiceCallback {

            /**
             * Process-wide fallback that both Proxy methods use when the remote binder reports a
             * code as unhandled; it is set once through Stub.setDefaultImpl.
             */
            public static IUpdateEngineRemoteServiceCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, which enforceInterface checks on the
                    // receiving side before any argument is read.
                    _data.writeInterfaceToken("com.bellalia.scmanager.IUpdateEngineRemoteServiceCallback");
                    _data.writeInt(errorCode);
                    // Flags 0 makes this a blocking two-way call, and a false result means the
                    // remote did not handle code 2.
                    boolean isMethodImplemented = mRemote.transact(2, _data, _reply, 0);
                    if (!isMethodImplemented) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onPayloadApplicationComplete(errorCode);
                            return;
                        }
                    }
                    // Rethrows on this side any exception the remote wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned here on every path, including
                    // the early fallback return.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStatusUpdate(int status, float percent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.bellalia.scmanager.IUpdateEngineRemoteServiceCallback");
                    _data.writeInt(status);
                    // The write order must match onTransact case 1, which reads the int before the
                    // float.
                    _data.writeFloat(percent);
                    boolean isMethodImplemented = mRemote.transact(1, _data, _reply, 0);
                    if (!isMethodImplemented) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onStatusUpdate(status,percent);
                            return;
                        }
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;

            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub object itself when the binder lives in this process, so calls
         * skip marshalling; otherwise it wraps the binder in a Proxy.
         */
        public static IUpdateEngineRemoteServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IUpdateEngineRemoteServiceCallback)) {
                return new Proxy(iBinder);
            }

            return (IUpdateEngineRemoteServiceCallback) iInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without enforcing the interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch(code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them, int then float.
                    onStatusUpdate(data.readInt(), data.readFloat());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onPayloadApplicationComplete(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        /**
         * Accepts one non-null implementation per process. A second call after a success throws
         * IllegalStateException, while null returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IUpdateEngineRemoteServiceCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IUpdateEngineRemoteServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }

    /**
     * No-op implementation that has no binder, usable as a base class or as the fallback passed to
     * setDefaultImpl.
     */
    class Default implements IUpdateEngineRemoteServiceCallback {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onStatusUpdate(int status, float percent) throws RemoteException {

        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) throws RemoteException {

        }

    }

    void onPayloadApplicationComplete(int errorCode) throws RemoteException;

    void onStatusUpdate(int status, float percent) throws RemoteException;

}
