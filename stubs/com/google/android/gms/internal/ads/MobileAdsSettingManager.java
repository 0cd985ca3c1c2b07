// Stand-in for Google Mobile Ads' settings manager (the ad service is not rebuilt): holds the
// start state that xActivityLauncher's ads start reads and sets. It has no start functionality,
// so the launcher takes its fallback branch and its listener completes from there.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;

import com.google.android.gms.ads.initialization.InitCompleteListener;
import com.google.android.gms.ads.initialization.InitStatus;

public final class MobileAdsSettingManager {
    private static MobileAdsSettingManager instance = null;

    /** Listeners waiting for the start to complete */
    public final ArrayList<InitCompleteListener> initListeners = new ArrayList<InitCompleteListener>();
    /** Lock of the start state */
    public final Object lock = new Object();
    /** Service connection, set by connect(Context) */
    public Manager manager = null;
    /** Start in progress */
    public boolean initializing = false;
    /** Start done */
    public boolean initialized = false;
    /** Status given to the listeners */
    public InitStatus initStatus = null;

    /** The one instance */
    public static MobileAdsSettingManager getInstance() {
        if (instance == null) {
            instance = new MobileAdsSettingManager();
        }
        return instance;
    }

    /** Version of the stand-in */
    public String getVersionString() {
        return "stand-in-1";
    }

    /** Status of a completed start */
    public InitStatus getInitializationStatus() {
        return initStatus;
    }

    /** Connects to the (absent) service */
    public void connect(Context context) {
        manager = new Manager();
    }

    /** Service connection: accepts the calls and does nothing */
    public static final class Manager {
        public void setInitCallback(SettingsInitCallback callback) throws RemoteException { }

        public void setAdapterCreator(AdapterCreator creator) throws RemoteException { }

        public void b() throws RemoteException { }

        public void w0(String adUnitId, WrappedObject<?> context) throws RemoteException { }
    }
}
