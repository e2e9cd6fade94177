/*
 * Defines a binder interface through which a client asks a separate service to read and write
 * board information, set or clear policy lockdowns, enable packages, set a wallpaper, remove
 * accounts, install keys and CA certificates, manage Wi-Fi networks, and receive package install
 * and uninstall notices. A caller turns an IBinder into this interface with Stub.asInterface. In
 * the same process it gets the Stub subclass itself; across processes it gets a Proxy. The Proxy
 * packs each call's arguments into a Parcel and sends it with a numbered transaction.
 * Stub.onTransact on the service side reads those arguments back in the same order, calls the
 * implementation, and writes the result into the reply, which the Proxy then unpacks. A
 * process-wide default implementation can be registered once, and the Proxy uses it when a
 * transaction is not handled remotely.
 */
package com.belrorel.smart.v2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

/**
 * Every method can throw RemoteException because, through a Proxy, it runs as a binder transaction
 * in another process. Each method has a fixed transaction code in Stub and a matching pair of
 * marshalling blocks in Stub.onTransact and Proxy.
 */
public interface ISMARTVisoService extends IInterface {

    /**
     * The callback crosses the boundary as a strong binder. On the service side Stub rebuilds it
     * with ISMARTVisoCallBack.Stub.asInterface, so the service receives a proxy to the caller's
     * callback object.
     */
    void registerCallBack(ISMARTVisoCallBack cb) throws RemoteException;

    /**
     * On the wire a null result is sent as a count of -1 and arrives as null. Any other map is
     * sent as its size followed by alternating key and value strings.
     */
    Map<String, String> getBoardInfo() throws RemoteException;

    /**
     * Uses the same encoding as getBoardInfo. A null map is sent as -1 and arrives as null; an
     * empty map is sent as 0 and arrives as an empty HashMap.
     */
    void setBoardInfo(Map<String, String> info) throws RemoteException;

    void policySettingsLockdownSet(String mode, String categoryArray) throws RemoteException;

    void policySettingsLockdownClear() throws RemoteException;

    void enablePackage(String packageName, boolean enabled) throws RemoteException;

    void setWallpaper(String packageName, boolean overridePublicFile) throws RemoteException;

    void removeGoogleAccounts(List<String> googleAccounts) throws RemoteException;

    /**
     * Arguments travel in declaration order: the string, the uid, the three byte arrays, then
     * flags. Stub reads them back in exactly that order.
     */
    void installKeyPair(String pkcs8key, int uid, byte[] privkeyBytes, byte[] certBytes, byte[] certChainBytes, int flags) throws RemoteException;

    void installCaCertificate(byte[] caCertBytes) throws RemoteException;

    void policySettingsLockdownWithModeSet(String mode, String categoryArray, int uid) throws RemoteException;

    List<WifiConfigurationViso> getConfiguredNetworks() throws RemoteException;

    /**
     * The config is preceded by a presence flag (1 or 0), so a null config reaches the service as
     * null. The int result is passed back unchanged; the Default implementation returns 0.
     */
    int addNetwork(WifiConfigurationViso config) throws RemoteException;

    boolean removeNetwork(int netId) throws RemoteException;

    boolean enableNetwork(int netId, boolean disableOthers) throws RemoteException;

    boolean disableNetwork(int netId) throws RemoteException;

    boolean disconnect() throws RemoteException;

    boolean startScan() throws RemoteException;

    void notifyPackageInstalled(String packageName) throws RemoteException;

    void notifyPackagesUninstalled(List<String> packageName) throws RemoteException;

    /**
     * A null result is encoded as a 0 flag with no payload, so callers must handle a null return.
     */
    WifiInfoViso getWifiConnectionInfo() throws RemoteException;

    /**
     * Service-side base class. A concrete service extends it and implements the interface methods;
     * the binder driver delivers incoming calls to onTransact, which decodes them and calls those
     * methods.
     */
    abstract class Stub extends Binder implements ISMARTVisoService {
        /**
         * Interface token. The Proxy writes it at the start of every request and each onTransact
         * case checks it with enforceInterface, so a request written for another interface is
         * rejected before any argument is read. asInterface also uses it to look up a local
         * object.
         */
        private static final String DESCRIPTOR = "com.belrorel.smart.v2.ISMARTVisoService";
        /**
         * Transaction codes are consecutive offsets from IBinder.FIRST_CALL_TRANSACTION (1).
         * registerCallBack is therefore 1, and getWifiConnectionInfo at offset 20 is 21. Both
         * sides must number the methods identically, or a call is dispatched to the wrong method
         * with misread arguments.
         */
        static final int TRANSACTION_registerCallBack = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getBoardInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setBoardInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_policySettingsLockdownSet = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_policySettingsLockdownClear = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_enablePackage = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setWallpaper = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_removeGoogleAccounts = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_installKeyPair = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_installCaCertificate = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_policySettingsLockdownWithModeSet = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getConfiguredNetworks = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_addNetwork = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_removeNetwork = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_enableNetwork = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_disableNetwork = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_startScan = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_notifyPackageInstalled = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_notifyPackagesUninstalled = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getWifiConnectionInfo = (IBinder.FIRST_CALL_TRANSACTION + 20);

        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface return it. That lets
         * asInterface skip the Proxy for callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Casts an IBinder to ISMARTVisoService, returning the local implementation or a proxy.
         *
         * @param obj binder to wrap
         * @return the local ISMARTVisoService or a proxy for the remote one, or null if obj is null
         */
        public static ISMARTVisoService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy wrapping nothing.
            if (obj == null) {
                return null;
            }
            // If the binder lives in this process and was attached under DESCRIPTOR, the object is
            // used directly and no parceling happens.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISMARTVisoService) {
                return (ISMARTVisoService) iin;
            }
            // Otherwise the binder belongs to another process, or to an object not registered
            // under this descriptor, so every call is marshalled through a new Proxy.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The standard descriptor query is answered without a token check, because the
                // caller only wants the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallBack: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder written by the Proxy for a null callback turns into a null cb
                    // here.
                    ISMARTVisoCallBack cb = ISMARTVisoCallBack.Stub.asInterface(data.readStrongBinder());
                    this.registerCallBack(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBoardInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Raw Map is used because the lambda below writes each entry as a string pair.
                    // With entries a=1 and b=2, the reply holds 2, then a, 1, b, 2, in whatever
                    // order the map iterates.
                    Map map = this.getBoardInfo();
                    reply.writeNoException();
                    if (null == map) {
                        // -1 marks a null map. The Proxy side maps it back to null, while a real
                        // empty map is written as 0.
                        reply.writeInt(-1);
                    } else {
                        final int size = map.size();
                        reply.writeInt(size);
                        // Key and value are written back to back for each entry. The reader
                        // depends on that pairing, not on any particular entry order.
                        map.forEach((BiConsumer<String, String>) (k, v)-> {
                            reply.writeString(k);
                            reply.writeString(v);
                        });
                    }
                    return true;
                }
                case TRANSACTION_setBoardInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the entry count, or -1 for a null map sent by the Proxy.
                    final int param = data.readInt();
                    Map info = null;
                    // The map is created only for a count of 0 or more. With -1 it stays null, and
                    // IntStream.range(0, -1) yields no indices, so nothing is put into it.
                    if (param >= 0) {
                        info = new HashMap();
                    }
                    // Copied into a final local so the lambda below can capture it.
                    final Map finalInfo = info;
                    // For a count of 2 this reads four strings in the order key, value, key,
                    // value, matching the Proxy's writes.
                    IntStream.range(0, param).forEach((index)->{
                        String k = data.readString();
                        finalInfo.put(k, data.readString());
                    });
                    this.setBoardInfo(info);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_policySettingsLockdownSet: {
                    data.enforceInterface(DESCRIPTOR);
                    this.policySettingsLockdownSet(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_policySettingsLockdownClear: {
                    data.enforceInterface(DESCRIPTOR);
                    this.policySettingsLockdownClear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enablePackage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints. Any nonzero value means true, matching the Proxy's
                    // 1/0 encoding.
                    this.enablePackage(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setWallpaper: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setWallpaper(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeGoogleAccounts: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList is the reader that pairs with the Proxy's
                    // writeStringList.
                    this.removeGoogleAccounts(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installKeyPair: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads happen in the Proxy's
                    // write order: string, int, three byte arrays, int. Reordering these reads
                    // would shift every later field.
                    this.installKeyPair(data.readString(), data.readInt(), data.createByteArray(),
                            data.createByteArray(), data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_installCaCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.installCaCertificate(data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_policySettingsLockdownWithModeSet: {
                    data.enforceInterface(DESCRIPTOR);
                    this.policySettingsLockdownWithModeSet(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getConfiguredNetworks: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list goes out with writeTypedList, and the Proxy reads it back with
                    // createTypedArrayList using the same CREATOR type.
                    List<WifiConfigurationViso> result = this.getConfiguredNetworks();
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_addNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiConfigurationViso config;
                    // A nonzero presence flag means a WifiConfigurationViso body follows. 0 means
                    // the caller passed null and nothing else was written.
                    if ((0 != data.readInt())) {
                        config = WifiConfigurationViso.CREATOR.createFromParcel(data);
                    } else {
                        config = null;
                    }
                    // The implementation's int result is written after the no-exception marker,
                    // which is where the Proxy expects it.
                    int retval = this.addNetwork(config);
                    reply.writeNoException();
                    reply.writeInt(retval);
                    return true;
                }
                case TRANSACTION_removeNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.removeNetwork(data.readInt());
                    reply.writeNoException();
                    // A boolean result is encoded as 1 or 0, and the Proxy decodes it with != 0.
                    // The network methods that follow use the same encoding.
                    reply.writeInt((result)?1:0);
                    return true;
                }
                case TRANSACTION_enableNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.enableNetwork(data.readInt(), data.readInt()!=0);
                    reply.writeNoException();
                    reply.writeInt((result)?1:0);
                    return true;
                }
                case TRANSACTION_disableNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.disableNetwork(data.readInt());
                    reply.writeNoException();
                    reply.writeInt((result)?1:0);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.disconnect();
                    reply.writeNoException();
                    reply.writeInt((result)?1:0);
                    return true;
                }
                case TRANSACTION_startScan: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.startScan();
                    reply.writeNoException();
                    reply.writeInt((result)?1:0);
                    return true;
                }
                case TRANSACTION_notifyPackageInstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyPackageInstalled(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyPackagesUninstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyPackagesUninstalled(data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getWifiConnectionInfo:{
                    data.enforceInterface(DESCRIPTOR);
                    WifiInfoViso info = this.getWifiConnectionInfo();
                    reply.writeNoException();
                    // A 1 flag precedes the parcelled object and a 0 flag stands for null. The
                    // Proxy reads the flag before deciding whether to call CREATOR.
                    if(null != info){
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // method result rather than as an argument.
                        info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }else{
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not listed above go to Binder.onTransact, which handles the standard system
            // transactions and returns false for anything else.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISMARTVisoService {
            /**
             * Static, so it is shared by every Proxy in the process. It is set only through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static ISMARTVisoService sDefaultImpl;
            /**
             * Binder of the remote service. Every transaction in this class is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallBack(ISMARTVisoCallBack cb) throws RemoteException {
                // Parcels come from a pool and must be recycled after use; the finally block below
                // does that even when readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the service's enforceInterface
                    // reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder so the service side can see that no
                    // callback was given.
                    data.writeStrongBinder((null != cb)?cb.asBinder():null);
                    // If the transaction was handled, or no default implementation is registered,
                    // the reply is decoded, and readException rethrows any exception the service
                    // wrote. The default implementation is called only when transact returns false
                    // and a default exists. The other Proxy methods use the same fallback rule.
                    if(mRemote.transact(TRANSACTION_registerCallBack, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().registerCallBack(cb);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map<String, String> getBoardInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like the other Proxy methods, this decodes the reply even when transact
                    // returned false with no default registered, so the result then depends on
                    // what the reply contains.
                    if(mRemote.transact(TRANSACTION_getBoardInfo, data, reply, 0) ||  null == Stub.getDefaultImpl()) {
                        reply.readException();
                        // Count written by Stub: -1 for a null map, otherwise the number of
                        // key/value pairs that follow.
                        final int param = reply.readInt();
                        Map returnVal = null;
                        // A count of -1 leaves returnVal null and range(0, -1) reads nothing. A
                        // count of 0 returns an empty map. A count of 2 reads key, value, key,
                        // value.
                        if (param >= 0) {
                            returnVal = new HashMap();
                        }
                        final Map finalInfo = returnVal;
                        IntStream.range(0, param).forEach((index)->{
                            String k = reply.readString();
                            finalInfo.put(k, reply.readString());
                        });
                        return returnVal;
                    }
                    // Reached only when the transaction was not handled and a default
                    // implementation exists. The caller then gets that implementation's map.
                    return Stub.getDefaultImpl().getBoardInfo();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBoardInfo(Map<String, String> info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // -1 lets the service side tell a null map from an empty one, which is sent as
                    // 0.
                    if (null == info) {
                        data.writeInt(-1);
                    } else {
                        final int size = info.size();
                        data.writeInt(size);
                        // The entries are cast back to String before writing. Stub reads each pair
                        // as two strings in this order.
                        info.forEach((BiConsumer<Object, Object>) (k, v) -> {
                            data.writeString((String) k);
                            data.writeString((String) v);
                        });
                    }
                    if(mRemote.transact(TRANSACTION_setBoardInfo, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setBoardInfo(info);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void policySettingsLockdownSet(String mode, String categoryArray) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(mode);
                    data.writeString(categoryArray);
                    if(mRemote.transact(TRANSACTION_policySettingsLockdownSet, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().policySettingsLockdownSet(mode, categoryArray);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void policySettingsLockdownClear() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(mRemote.transact(TRANSACTION_policySettingsLockdownClear, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().policySettingsLockdownClear();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enablePackage(String packageName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // The boolean is sent as 1 or 0. Stub treats any nonzero value as true.
                    data.writeInt(enabled?1:0);
                    if(mRemote.transact(TRANSACTION_enablePackage, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().enablePackage(packageName, enabled);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setWallpaper(String packageName, boolean overridePublicFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(overridePublicFile?1:0);
                    if(mRemote.transact(TRANSACTION_setWallpaper, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setWallpaper(packageName, overridePublicFile);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeGoogleAccounts(List<String> googleAccounts) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Stub rebuilds this list with createStringArrayList, the reader that matches
                    // writeStringList.
                    data.writeStringList(googleAccounts);
                    if(mRemote.transact(TRANSACTION_removeGoogleAccounts, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().removeGoogleAccounts(googleAccounts);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installKeyPair(String pkcs8key, int uid, byte[] privkeyBytes, byte[] certBytes,
                                       byte[] certChainBytes, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order here must stay aligned with Stub's read order for this
                    // transaction: string, uid, private key bytes, certificate bytes, chain bytes,
                    // flags.
                    data.writeString(pkcs8key);
                    data.writeInt(uid);
                    data.writeByteArray(privkeyBytes);
                    data.writeByteArray(certBytes);
                    data.writeByteArray(certChainBytes);
                    data.writeInt(flags);
                    if(mRemote.transact(TRANSACTION_installKeyPair, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().installKeyPair(pkcs8key, uid, privkeyBytes, certBytes, certChainBytes, flags);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void installCaCertificate(byte[] caCertBytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(caCertBytes);
                    if(mRemote.transact(TRANSACTION_installCaCertificate, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().installCaCertificate(caCertBytes);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void policySettingsLockdownWithModeSet(String mode, String categoryArray, int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(mode);
                    data.writeString(categoryArray);
                    data.writeInt(uid);
                    if(mRemote.transact(TRANSACTION_policySettingsLockdownWithModeSet, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().policySettingsLockdownWithModeSet(mode, categoryArray, uid);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<WifiConfigurationViso> getConfiguredNetworks() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(mRemote.transact(TRANSACTION_getConfiguredNetworks, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        // The list is rebuilt with the same CREATOR that Stub's writeTypedList
                        // pairs with.
                        return reply.createTypedArrayList(WifiConfigurationViso.CREATOR);
                    }
                    return Stub.getDefaultImpl().getConfiguredNetworks();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int addNetwork(WifiConfigurationViso config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag precedes the body so Stub can tell a null config from one
                    // whose fields are all empty.
                    if ((null != config)) {
                        data.writeInt(1);
                        // Flag 0 marks this object as a call argument rather than a return value.
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if(mRemote.transact(TRANSACTION_addNetwork, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        // Returns the int Stub wrote after the no-exception marker.
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().addNetwork(config);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeNetwork(int netId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(netId);
                    if(mRemote.transact(TRANSACTION_removeNetwork, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        // Stub writes 1 for true and 0 for false, so any nonzero value is read as
                        // true.
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().removeNetwork(netId);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableNetwork(int netId, boolean disableOthers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(netId);
                    data.writeInt(disableOthers?1:0);
                    if(mRemote.transact(TRANSACTION_enableNetwork, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().enableNetwork(netId, disableOthers);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableNetwork(int netId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(netId);
                    if(mRemote.transact(TRANSACTION_disableNetwork, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().disableNetwork(netId);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(mRemote.transact(TRANSACTION_disconnect, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().disconnect();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(mRemote.transact(TRANSACTION_startScan, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().startScan();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyPackageInstalled(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if(mRemote.transact(TRANSACTION_notifyPackageInstalled, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyPackageInstalled(packageName);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyPackagesUninstalled(List<String> packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(packageName);
                    if(mRemote.transact(TRANSACTION_notifyPackagesUninstalled, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyPackagesUninstalled(packageName);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public WifiInfoViso getWifiConnectionInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (mRemote.transact(TRANSACTION_getWifiConnectionInfo, data, reply, 0) || null == Stub.getDefaultImpl()) {
                        reply.readException();
                        // A 0 flag means the service returned null and no object body follows, so
                        // CREATOR is not called.
                        if(0 != reply.readInt()) {
                            return WifiInfoViso.CREATOR.createFromParcel(reply);
                        }
                        return null;
                    }
                    return Stub.getDefaultImpl().getWifiConnectionInfo();
                }finally{
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        /**
         * Registers the fallback used by every Proxy when a transaction is not handled. It throws
         * IllegalStateException if a default is already set. A null impl stores nothing and
         * returns false, which leaves a later call free to register one.
         */
        public static boolean setDefaultImpl(ISMARTVisoService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        /**
         * Returns the registered fallback, or null if setDefaultImpl has not stored one. The Proxy
         * methods call it to choose between decoding the reply and delegating.
         */
        public static ISMARTVisoService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation of every method. Void methods do nothing, object results are null,
     * numbers are 0, and booleans are false. It can be passed to Stub.setDefaultImpl as a
     * fallback.
     */
    class Default implements ISMARTVisoService {
        @Override
        public void registerCallBack(ISMARTVisoCallBack cb) throws RemoteException {

        }

        @Override
        public Map<String, String> getBoardInfo() throws RemoteException {
            return null;
        }

        @Override
        public void setBoardInfo(Map<String, String> info) throws RemoteException {

        }

        @Override
        public void policySettingsLockdownSet(String mode, String categoryArray) throws RemoteException {

        }

        @Override
        public void policySettingsLockdownClear() throws RemoteException {

        }

        @Override
        public void enablePackage(String packageName, boolean enabled) throws RemoteException {

        }

        @Override
        public void setWallpaper(String packageName, boolean overridePublicFile) throws RemoteException {

        }

        @Override
        public void removeGoogleAccounts(List<String> googleAccounts) throws RemoteException {

        }

        @Override
        public void installKeyPair(String pkcs8key, int uid, byte[] privkeyBytes, byte[] certBytes, byte[] certChainBytes, int flags) throws RemoteException {

        }

        @Override
        public void installCaCertificate(byte[] caCertBytes) throws RemoteException {

        }

        @Override
        public void policySettingsLockdownWithModeSet(String mode, String categoryArray, int uid) throws RemoteException {

        }

        @Override
        public List<WifiConfigurationViso> getConfiguredNetworks() throws RemoteException {
            return null;
        }

        @Override
        public int addNetwork(WifiConfigurationViso config) throws RemoteException {
            return 0;
        }

        @Override
        public boolean removeNetwork(int netId) throws RemoteException {
            return false;
        }

        @Override
        public boolean enableNetwork(int netId, boolean disableOthers) throws RemoteException {
            return false;
        }

        @Override
        public boolean disableNetwork(int netId) throws RemoteException {
            return false;
        }

        @Override
        public boolean disconnect() throws RemoteException {
            return false;
        }

        @Override
        public boolean startScan() throws RemoteException {
            return false;
        }

        @Override
        public void notifyPackageInstalled(String packageName) throws RemoteException {

        }

        @Override
        public void notifyPackagesUninstalled(List<String> lp) throws RemoteException {

        }

        @Override
        public WifiInfoViso getWifiConnectionInfo() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            // Returns null because this implementation is not backed by any binder object.
            return null;
        }
    }
}
