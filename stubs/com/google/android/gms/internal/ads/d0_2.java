// Stand-in for Google Mobile Ads' settings manager (the ad service is not rebuilt): holds the
// start state that xActivityLauncher's ads start reads and sets. It has no start functionality,
// so the launcher takes its fallback branch and its listener completes from there.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;

import adsinit.InitCompleteListener;
import adsinit.InitStatus;
import adsinternal.AdapterCreator;
import adsinternal.SettingsInitCallback;
import wrapper.WrappedObject;

public final class d0_2 {
    private static d0_2 instance = null;

    /** Listeners waiting for the start to complete */
    public final ArrayList<InitCompleteListener> a = new ArrayList<InitCompleteListener>();
    /** Lock of the start state */
    public final Object b = new Object();
    /** Service connection, set by d(Context) */
    public Manager c = null;
    /** Start in progress */
    public boolean d = false;
    /** Start done */
    public boolean e = false;
    /** Status given to the listeners */
    public InitStatus g = null;

    /** The one instance */
    public static d0_2 a() {
        if (instance == null) {
            instance = new d0_2();
        }
        return instance;
    }

    /** Version of the stand-in */
    public String b() {
        return "stand-in-1";
    }

    /** Status of a completed start */
    public InitStatus c() {
        return g;
    }

    /** Connects to the (absent) service */
    public void d(Context context) {
        c = new Manager();
    }

    /** Service connection: accepts the calls and does nothing */
    public static final class Manager {
        public void S1(SettingsInitCallback callback) throws RemoteException { }

        public void I1(AdapterCreator creator) throws RemoteException { }

        public void b() throws RemoteException { }

        public void w0(String adUnitId, WrappedObject<?> context) throws RemoteException { }
    }
}
