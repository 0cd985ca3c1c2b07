/*
 * Client-side binder proxy for the advertising-ID interface. Each call builds a request parcel
 * that starts with the interface token, sends it through transact with a fixed transaction code,
 * and reads one value from the reply. transact recycles the request parcel; each caller reads the
 * reply and then recycles it.
 */
package com.google.android.gms.ads.identifier.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy implements AdvertisingIdService, IInterface {

  public final IBinder binder;

  public AdvertisingIdServiceProxy(IBinder binder) {
    this.binder = binder;
  }

  @Override
  public IBinder asBinder() {
    return binder;
  }

  /**
   * Every request must begin with this interface token so the receiving side can check the
   * descriptor before it reads any arguments.
   */
  public final Parcel obtainRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    return data;
  }

  // Sends the request and recycles it; the caller recycles the returned reply.
  public final Parcel transact(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(code, data, reply, 0);
      // readException rethrows an exception that the remote side wrote into the reply, so callers
      // only read values from successful replies.
      reply.readException();
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }

  @Override
  public boolean isLimitAdTrackingEnabled(final boolean paramBoolean) throws RemoteException {
    final Parcel data = obtainRequestParcel();
    // Booleans travel as ints, 1 for true and 0 for false; the reply is decoded the same way, with
    // any non-zero value meaning true.
    data.writeInt(paramBoolean ? 1 : 0);
    Parcel res = transact(2, data);
    final boolean result;
    result = res.readInt() != 0;
    res.recycle();
    return result;
  }

  @Override
  public String getId() throws RemoteException {
    // Builds the same token header as obtainRequestParcel, but inline.
    final Parcel data = Parcel.obtain();
    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

    final Parcel reply = transact(1, data);

    final String id = reply.readString();
    reply.recycle();

    return id;
  }


  @Override
  public boolean isAdTrackingOptedOut() throws RemoteException {
    final Parcel data = obtainRequestParcel();

    final Parcel reply = transact(6, data);
    final boolean result = reply.readInt() != 0;
    reply.recycle();

    return result;
  }
}
