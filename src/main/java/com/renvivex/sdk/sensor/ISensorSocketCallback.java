/*
 * Carries one sensor reading across a Binder boundary: a caller holding the Proxy flattens three
 * current axis values, three previous axis values and a timestamp into a Parcel, and the receiving
 * Stub's onTransact unpacks them in the same order and calls the subclass's onSensorChanged.
 * asInterface chooses between the caller's local object and a Proxy, so callers use one type
 * either way. Both sides must agree on DESCRIPTOR and on the field order, or enforceInterface
 * fails or the values land in the wrong parameters.
 */
package com.renvivex.sdk.sensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISensorSocketCallback extends IInterface {
    /**
     * Receives the current x, y and z readings together with the previous ones and a timestamp; a
     * Proxy call blocks until the receiving side returns or throws.
     */
    void onSensorChanged(float xAxis, float yAxis, float zAxis, float oldXAxis, float oldYAxis,
                         float oldZAxis, long timestamp) throws RemoteException;

    abstract class Stub extends Binder implements ISensorSocketCallback {

        private static final String DESCRIPTOR = "com.renvivex.sdk.sensor.ISensorSocketCallback";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface hands back this very instance in the same process instead of wrapping it
            // in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISensorSocketCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(Stub.DESCRIPTOR);
                // A local object of the right type is returned directly; any other binder,
                // including one from another process, is wrapped in a Proxy that marshals every
                // call.
                return (iInterface == null || !(iInterface instanceof ISensorSocketCallback)) ? new Stub.Proxy(obj) :
                        (ISensorSocketCallback) iInterface;
            }
        }

        public static ISensorSocketCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Rejects the parcel unless the sender wrote the same DESCRIPTOR token first,
                    // which Proxy.onSensorChanged does before any data.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order exactly: six floats, then one
                    // long; for example, readings 0.1, 9.8, 0.2 followed by old 0.0, 9.7, 0.1
                    // arrive in those parameter positions only because of this order.
                    float xAxis = data.readFloat();
                    float yAxis = data.readFloat();
                    float zAxis = data.readFloat();
                    float oldXAxis = data.readFloat();
                    float oldYAxis = data.readFloat();
                    float oldZAxis = data.readFloat();
                    long timestamp = data.readLong();
                    this.onSensorChanged(xAxis, yAxis, zAxis, oldXAxis, oldYAxis, oldZAxis, timestamp);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answers a descriptor query with this interface's
                // name.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISensorSocketCallback {
            public static ISensorSocketCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onSensorChanged(float xAxis, float yAxis, float zAxis, float oldXAxis, float oldyAxis,
                                        float oldZAxis, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeFloat(xAxis);
                    data.writeFloat(yAxis);
                    data.writeFloat(zAxis);
                    data.writeFloat(oldXAxis);
                    data.writeFloat(oldyAxis);
                    data.writeFloat(oldZAxis);
                    data.writeLong(timestamp);
                    // Flags 0 make this a two-way call that waits for the reply; a false result
                    // with a default implementation set sends the call there and skips reading the
                    // reply.
                    boolean status = this.mRemote.transact(1, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSensorChanged(xAxis, yAxis, zAxis, oldXAxis, oldyAxis, oldZAxis,
                                timestamp);
                        return;
                    }
                    // Rethrows on this side any exception the receiver recorded in the reply;
                    // writeNoException on the Stub side makes this a no-op.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
