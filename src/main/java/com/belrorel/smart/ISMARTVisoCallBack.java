/*
 * Defines a Binder IPC contract with three calls that return nothing: a boolean switch and two
 * string lists. A caller in another process gets a Proxy from Stub.asInterface, which packs the
 * descriptor and arguments into a Parcel and sends them under codes 1 to 3. The receiving
 * Stub.onTransact checks the descriptor, reads the arguments back in the same order and calls the
 * concrete subclass's method. When the remote side does not handle a code, the Proxy instead calls
 * a process-wide default set once through setDefaultImpl.
 */
package com.belrorel.smart;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISMARTVisoCallBack extends IInterface {
    void enableVisoAgent(boolean z) throws RemoteException;

    void setAllowedOpsList(List<String> list) throws RemoteException;

    void setDelegatedCommandsList(List<String> list) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTVisoCallBack {
        /**
         * Sent as the interface token on every call. The receiver's enforceInterface rejects a
         * parcel whose token does not match, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.belrorel.smart.ISMARTVisoCallBack";
        /**
         * The Proxy passes the literals 1, 2 and 3 to transact rather than these constants, so
         * renumbering means changing both places.
         */
        static final int TRANSACTION_enableVisoAgent = 1;
        static final int TRANSACTION_setAllowedOpsList = 2;
        static final int TRANSACTION_setDelegatedCommandsList = 3;

        private static class Proxy implements ISMARTVisoCallBack {
            /**
             * A static fallback shared by every Proxy in the process, written only by
             * Stub.setDefaultImpl.
             */
            public static ISMARTVisoCallBack sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void enableVisoAgent(boolean toggle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The boolean goes over the wire as an int, 1 or 0. onTransact reads any
                    // nonzero value as true.
                    _data.writeInt(toggle ? 1 : 0);
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // The call is redirected to the local default only when transact returns false
                    // (the remote did not handle the code) and a default is registered. Otherwise
                    // readException rethrows any exception the remote wrote into the reply.
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().enableVisoAgent(toggle);
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setAllowedOpsList(List<String> opsList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStringList(opsList);
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setAllowedOpsList(opsList);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setDelegatedCommandsList(List<String> cmdsList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStringList(cmdsList);
                    boolean _status = this.mRemote.transact(3, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setDelegatedCommandsList(cmdsList);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object lets queryLocalInterface in the same process return it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For an object in the same process it returns the object
         * itself, so calls skip parceling. Anything else is wrapped in a Proxy.
         */
        public static ISMARTVisoCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISMARTVisoCallBack)) {
                return new Proxy(obj);
            }
            return (ISMARTVisoCallBack) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 3 go to the matching method. INTERFACE_TRANSACTION answers with the
         * descriptor, and every other code is left to Binder.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != IBinder.INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    setDelegatedCommandsList(data.createStringArrayList());
                    // The success header lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                setAllowedOpsList(data.createStringArrayList());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the int written by Proxy.enableVisoAgent, so 2 becomes true just as 1 does.
            enableVisoAgent(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }

        /**
         * Once a default is stored, any later call throws, even one passing null. A null on the
         * first call stores nothing and returns false.
         */
        public static boolean setDefaultImpl(ISMARTVisoCallBack impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISMARTVisoCallBack getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * All three methods do nothing and asBinder returns null, so an instance can be passed to
     * setDefaultImpl to absorb calls the remote does not handle.
     */
    class Default implements ISMARTVisoCallBack {
        @Override
        public void enableVisoAgent(boolean toggle) throws RemoteException {

        }

        @Override
        public void setAllowedOpsList(List<String> opsList) throws RemoteException {

        }

        @Override
        public void setDelegatedCommandsList(List<String> cmdsList) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
