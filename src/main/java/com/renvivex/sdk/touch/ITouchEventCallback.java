/*
 * Sends one Android MotionEvent, or null, across Binder to an ITouchEventCallback. The Proxy
 * writes the interface token, then an int marker and, when an event is present, the event itself;
 * the Stub's onTransact reads the marker, rebuilds the event with MotionEvent.CREATOR and calls
 * the subclass's onGetTouchEventData. asInterface returns the local object in the same process and
 * a Proxy otherwise.
 */
package com.renvivex.sdk.touch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface ITouchEventCallback extends IInterface {
    /**
     * 回调触控信息
     *
     * @param motionEvent 触控动作事件
     * @throws RemoteException e
     */
    void onGetTouchEventData(MotionEvent motionEvent) throws RemoteException;

    abstract class Stub extends Binder implements ITouchEventCallback {

        private static final String DESCRIPTOR = "com.renvivex.sdk.touch.ITouchEventCallback";
        /**
         * The only call code this interface dispatches; the Proxy sends the same value as a
         * literal 1.
         */
        static final int TRANSACTION_onGetTouchEventData = 1;

        public Stub() {
            // Makes the local instance discoverable by queryLocalInterface, so same-process
            // callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITouchEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(Stub.DESCRIPTOR);
                return (iInterface != null && iInterface instanceof ITouchEventCallback) ? (ITouchEventCallback)iInterface
                        : new Stub.Proxy(obj);
            }
        }

        public static ITouchEventCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case TRANSACTION_onGetTouchEventData:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether an event follows: 0 means null was sent and
                    // nothing else is read, any other value means a full MotionEvent comes next.
                    MotionEvent motionEvent = data.readInt() != 0 ? MotionEvent.CREATOR.createFromParcel(data) : null;
                    this.onGetTouchEventData(motionEvent);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: replies with DESCRIPTOR so callers can ask which
                // interface this binder serves.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITouchEventCallback {
            public static ITouchEventCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onGetTouchEventData(MotionEvent motionEvent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 then the event for a present MotionEvent, or just 0 for null,
                    // matching the marker check in onTransact.
                    if (motionEvent != null) {
                        data.writeInt(1);
                        motionEvent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A two-way call; if it returns false and a default implementation is set, the
                    // event goes there instead and the reply is not read.
                    boolean status = this.mRemote.transact(1, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGetTouchEventData(motionEvent);
                        return;
                    }
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
