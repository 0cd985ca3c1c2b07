/*
 * Declares the three calls of a remote advertising-ID binder interface; each throws
 * RemoteException when the remote call fails.
 */
package com.google.android.gms.ads.identifier.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
  public abstract String getId() throws RemoteException;

  public abstract boolean isLimitAdTrackingEnabled(boolean b) throws RemoteException;

  public abstract boolean isAdTrackingOptedOut() throws RemoteException;
}
