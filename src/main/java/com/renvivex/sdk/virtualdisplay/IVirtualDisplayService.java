/*
 * Defines a two-call Binder interface for creating and releasing virtual displays, with the
 * server-side Stub and client-side Proxy that marshal it. The Proxy writes each call into a Parcel
 * under DESCRIPTOR and a transaction code. Stub.onTransact reads the same fields back in the same
 * order, calls the implementation and writes the reply. Clients obtain an instance through
 * asInterface, which returns the local object in the same process and a Proxy otherwise.
 */
package com.renvivex.sdk.virtualdisplay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface IVirtualDisplayService extends IInterface {

	/**
	 * Local-side IPC implementation stub class.
	 */
	 abstract class Stub extends Binder implements IVirtualDisplayService {

		public static IVirtualDisplayService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
			if (iIn != null && iIn instanceof IVirtualDisplayService)
				return (IVirtualDisplayService) iIn;
			return new IVirtualDisplayService.Stub.Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_createVirtualDisplay:
					data.enforceInterface(DESCRIPTOR);
					String originToken = data.readString();
					Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
					int width = data.readInt();
					int height = data.readInt();
					String result = createVirtualDisplay(originToken, surface, width, height);
					// The no-exception header must come before the result because the Proxy calls
					// readException before readString.
					reply.writeNoException();
					reply.writeString(result);
					return true;

				case TRANSACTION_releaseVirtualDisplay:
					data.enforceInterface(DESCRIPTOR);
					String token = data.readString();
					releaseVirtualDisplay(token);
					reply.writeNoException();
					return true;
			}
			// Unknown codes are left to the Binder base class.
			return super.onTransact(code, data, reply, flag);
		}

		private static class Proxy implements IVirtualDisplayService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String createVirtualDisplay(String originToken, Surface surface, int width, int height) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(originToken);
					if (surface != null) {
						data.writeInt(1);
						surface.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(width);
					data.writeInt(height);
					// A false result from transact sends the call to the default implementation
					// when one is registered. Otherwise the reply is read as usual.
					boolean _status = mRemote.transact(Stub.TRANSACTION_createVirtualDisplay, data, reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().createVirtualDisplay(originToken, surface, width, height);
					}
					reply.readException();
					result = reply.readString();
				} finally {
					// The parcels are recycled in finally so both pooled parcels are returned even
					// when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public void releaseVirtualDisplay(String displayToken) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(displayToken);
					boolean _status = mRemote.transact(Stub.TRANSACTION_releaseVirtualDisplay, data, reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().releaseVirtualDisplay(displayToken);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public static IVirtualDisplayService sDefaultImpl;
		}

		public static IVirtualDisplayService getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}

		/**
		 * Both sides must agree on these codes: create is the first call code and release is the
		 * next one.
		 */
		static final int TRANSACTION_createVirtualDisplay = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_releaseVirtualDisplay = IBinder.FIRST_CALL_TRANSACTION + 1;

	}


	String createVirtualDisplay(String originToken, Surface surface, int width, int height) throws RemoteException;

	void releaseVirtualDisplay(String displayToken) throws RemoteException;

	static final String DESCRIPTOR = "com.renvivex.sdk.virtualdisplay.IVirtualDisplayService";
}
