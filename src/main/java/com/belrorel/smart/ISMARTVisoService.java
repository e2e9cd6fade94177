/*
 * Defines a Binder IPC contract for a board service. A client-side Proxy writes each call into a
 * Parcel, and the server-side Stub's onTransact reads it back and dispatches it to the
 * implementing subclass. For every method, the order of arguments written by the Proxy must match
 * the order read in the matching onTransact case. The literal codes 1 to 6 used by the Proxy must
 * also match the TRANSACTION constants. If the remote side does not handle a transaction and a
 * process-wide default implementation has been installed, the Proxy hands the call to that default
 * instead. Default is a no-op implementation whose getters return null.
 */
package com.belrorel.smart;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface ISMARTVisoService extends IInterface {
    public void registerCallBack(ISMARTVisoCallBack callBack) throws RemoteException;

    public Map getBoardInfo() throws RemoteException;

    public void setBoardInfo(Map map) throws RemoteException;

    public void updateUrlBlockList(List<String> list, String str) throws RemoteException;

    public String handleCommand(String str, Map map) throws RemoteException;

    public void setWallpaper(String str, boolean z) throws RemoteException;

    public static abstract class Stub extends Binder implements ISMARTVisoService {
        /**
         * Every Proxy call writes this as its interface token, and every onTransact case checks it
         * with enforceInterface before reading arguments, so a caller using a different descriptor
         * is rejected.
         */
        private static final String DESCRIPTOR = "com.belrorel.smart.ISMARTVisoService";
        static final int TRANSACTION_getBoardInfo = 2;
        static final int TRANSACTION_handleCommand = 5;
        static final int TRANSACTION_registerCallBack = 1;
        static final int TRANSACTION_setBoardInfo = 3;
        static final int TRANSACTION_setWallpaper = 6;
        static final int TRANSACTION_updateUrlBlockList = 4;

        /**
         * Client-side wrapper around a remote IBinder. Callers get one from asInterface rather
         * than constructing it directly.
         */
        private static class Proxy implements ISMARTVisoService {
            /**
             * Static fallback shared by all proxies in the process. It is set at most once through
             * Stub.setDefaultImpl and used only when transact reports the code as unhandled.
             */
            public static ISMARTVisoService sDefaultImpl;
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

            @Override // com.belrorel.smart.ISMARTVisoService
            public void registerCallBack(ISMARTVisoCallBack callBack) throws RemoteException {
                // Both Parcels are taken from the system pool and recycled in the finally block on
                // every path, including exceptions and the fallback call.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null callback is sent as a null binder, which the receiving side's
                    // asInterface turns back into null.
                    IBinder iBinder = null;
                    if (callBack != null) {
                        iBinder = callBack.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    // transact returns false when the remote side did not handle the code. Only in
                    // that case, and only if a default is installed, is the call redirected;
                    // otherwise readException rethrows any exception the service recorded in the
                    // reply.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().registerCallBack(callBack);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belrorel.smart.ISMARTVisoService
            public Map getBoardInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // This is the same fallback test written in inverted form, because this method
                    // must return the default implementation's result.
                    if (!this.mRemote.transact(2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBoardInfo();
                    }
                    _reply.readException();
                    // Map entries are unmarshalled with the Proxy's class loader, so any value
                    // types must be loadable by it.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belrorel.smart.ISMARTVisoService
            public void setBoardInfo(Map boardInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The map is written generically and comes back out on the receiving side as a
                    // HashMap via readHashMap.
                    _data.writeMap(boardInfo);
                    if (this.mRemote.transact(3, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setBoardInfo(boardInfo);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belrorel.smart.ISMARTVisoService
            public void updateUrlBlockList(List<String> urlBlockList, String action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The list is written before the action string; onTransact case 4 reads them
                    // back in the same order.
                    _data.writeStringList(urlBlockList);
                    _data.writeString(action);
                    if (this.mRemote.transact(4, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().updateUrlBlockList(urlBlockList, action);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belrorel.smart.ISMARTVisoService
            public String handleCommand(String command, Map params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(command);
                    _data.writeMap(params);
                    if (!this.mRemote.transact(5, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().handleCommand(command, params);
                    }
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belrorel.smart.ISMARTVisoService
            public void setWallpaper(String url, boolean fitSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(url);
                    // The boolean travels as 1 or 0, and onTransact treats any nonzero value as
                    // true.
                    _data.writeInt(fitSize ? 1 : 0);
                    if (this.mRemote.transact(6, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setWallpaper(url, fitSize);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR, so that queryLocalInterface in the same process
         * returns it directly.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is a local Stub, the object itself is
         * returned and calls are made directly without marshalling; otherwise the binder is
         * wrapped in a new Proxy.
         */
        public static ISMARTVisoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISMARTVisoService)) {
                return new Proxy(obj);
            }
            return (ISMARTVisoService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This one special code is answered with just the descriptor string, without an
            // interface-token check. All other codes go through the switch.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Each case checks the token, reads the arguments in the Proxy's write
                        // order, and writes the no-exception header before any result, because the
                        // Proxy calls readException before reading a return value.
                        data.enforceInterface(DESCRIPTOR);
                        registerCallBack(ISMARTVisoCallBack.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        Map _result = getBoardInfo();
                        reply.writeNoException();
                        reply.writeMap(_result);
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        // Arguments are read with this Stub's class loader; as on the Proxy side,
                        // the value types must be loadable by it.
                        setBoardInfo(data.readHashMap(getClass().getClassLoader()));
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        // The list is created before the string is read, mirroring the write order
                        // in updateUrlBlockList.
                        updateUrlBlockList(data.createStringArrayList(), data.readString());
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        String _result2 = handleCommand(data.readString(), data.readHashMap(getClass().getClassLoader()));
                        reply.writeNoException();
                        reply.writeString(_result2);
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        setWallpaper(data.readString(), data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes are passed to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Can succeed only once per process. Any later call throws once a default is set, even if
         * the new argument is null. Passing null while none is set returns false and leaves the
         * slot empty.
         */
        public static boolean setDefaultImpl(ISMARTVisoService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISMARTVisoService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: methods with no return value do nothing, and getBoardInfo,
     * handleCommand and asBinder return null.
     */
    public static class Default implements ISMARTVisoService {
        @Override // android.os.IInterface, com.belrorel.smart.ISMARTVisoService
        public IBinder asBinder() {
            return null;
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public void registerCallBack(ISMARTVisoCallBack callBack) throws RemoteException {
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public Map getBoardInfo() throws RemoteException {
            return null;
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public void setBoardInfo(Map boardInfo) throws RemoteException {
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public void updateUrlBlockList(List<String> list, String action) throws RemoteException {
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public String handleCommand(String command, Map params) throws RemoteException {
            return null;
        }

        @Override // com.belrorel.smart.ISMARTVisoService
        public void setWallpaper(String url, boolean fitSize) throws RemoteException {
        }
    }
}
