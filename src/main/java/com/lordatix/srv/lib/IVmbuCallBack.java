/*
 * Binder interface the location service uses to push location updates and missing-permission
 * reports to a client. Stub is the receiving side: onTransact checks the interface token, reads
 * the arguments from the parcel and calls the abstract methods. Proxy is the sending side: it
 * writes the same arguments in the same order and transacts them synchronously. asInterface
 * returns the local object when caller and receiver share a process, and a Proxy around the binder
 * otherwise.
 */
package com.lordatix.srv.lib;

/**
 * This Interface provide the callback inerfaces used by the client to update location changes
 * onLocationChanged - called when location has changed
 * missingPermission - called when the vmbu app have missing permission
 * to request permission run this command
 * adb shell pm grant com.lordatix.srv android.permission.ACCESS_COARSE_LOCATION
 * adb shell pm grant com.lordatix.srv android.permission.ACCESS_FINE_LOCATION
 */
public interface IVmbuCallBack extends android.os.IInterface
{
  /**
   * Written as the interface token by Proxy and checked by enforceInterface in Stub, so both sides
   * must use the same string.
   */
  String DESCRIPTOR = "com.lordatix.srv.lib.IVmbuCallBack";

  void onLocationChanged(double lat, double lon, String time, float radius, String addrStr, int locationtype)
      throws android.os.RemoteException;
  void missingPermission(String[] permissions)
      throws android.os.RemoteException;

  /** Default implementation that does nothing. */
  class Default implements IVmbuCallBack
  {
    @Override
    public android.os.IBinder asBinder()
    {
      return null;
    }

    @Override
    public void missingPermission(String[] permissions) throws android.os.RemoteException
    {
    }

    @Override
    public void onLocationChanged(double lat, double lon, String time, float radius, String addrStr, int loctype) throws android.os.RemoteException
    {
    }
  }

  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements IVmbuCallBack
  {

    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
      // returns it directly.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.lordatix.srv.lib.IVmbuCallBack interface,
     * generating a proxy if needed.
     */
    public static IVmbuCallBack asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Non-null only inside the owning process. In that case calls go straight to the Stub with
      // no parceling, while a remote binder gets a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IVmbuCallBack))) {
        return ((IVmbuCallBack)iin);
      }
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder()
    {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code) {
        case INTERFACE_TRANSACTION:
        {
          // Answers the framework's descriptor query with the interface name.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onLocationChanged:
        {
          // Throws if the caller's token is not DESCRIPTOR, so a parcel meant for another
          // interface is never decoded here.
          data.enforceInterface(descriptor);
          // The read order must match Proxy.onLocationChanged: double, double, string, float,
          // string, int.
          double lat = data.readDouble();
          double lon = data.readDouble();
          String time = data.readString();
          float radius = data.readFloat();
          String addrStr = data.readString();
          int loctype = data.readInt();
          this.onLocationChanged(lat, lon, time, radius, addrStr, loctype);
          // Lets the caller's readException return normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_missingPermission: {
          data.enforceInterface(descriptor);
          String[] permissions = data.createStringArray();
          this.missingPermission(permissions);
          reply.writeNoException();
          return true;
        }

        default:
        {
          // Hands unknown codes to Binder, which handles its built-in codes and reports the rest
          // as not handled.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    /**
     * Codes are fixed offsets from FIRST_CALL_TRANSACTION, so sender and receiver must agree on
     * this numbering.
     */
    static final int TRANSACTION_onLocationChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_missingPermission = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

    /** Proxy implementation stub class. */
    private static class Proxy implements IVmbuCallBack
    {
      /**
       * The remote binder that every call is transacted on.
       */
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder()
      {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override
      public void onLocationChanged(double lat, double lng, String time, float radius, String addrStr, int loctype) throws android.os.RemoteException
      {
        // Both parcels come from Android's pool and are recycled in the finally block, even when
        // the transaction throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeDouble(lat);
          _data.writeDouble(lng);
          _data.writeString(time);
          _data.writeFloat(radius);
          _data.writeString(addrStr);
          _data.writeInt(loctype);
          // Flags 0 make this a blocking two-way call that waits until the receiver's onTransact
          // returns.
          mRemote.transact(Stub.TRANSACTION_onLocationChanged, _data, _reply, 0);
          // Rethrows on this side any exception the receiver wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void missingPermission(String[] permissions) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null array is written as a null marker, and createStringArray on the receiving side
          // returns null for it.
          _data.writeStringArray(permissions);
          mRemote.transact(Stub.TRANSACTION_missingPermission, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
