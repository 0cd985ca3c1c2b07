package com.quasatia.pianoquiz;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.ProgressBar;

import com.google.android.gms.ads.initialization.InitCompleteListener;
import com.google.android.gms.ads.initialization.InitStatus;
import com.google.android.gms.internal.ads.AdapterCreator;
import com.google.android.gms.internal.ads.AdsFlags;
import com.google.android.gms.internal.ads.AdsInitializer;
import com.google.android.gms.internal.ads.AdsLog;
import com.google.android.gms.internal.ads.AdsMainThread;
import com.google.android.gms.internal.ads.AdsRegistry;
import com.google.android.gms.internal.ads.ConfigFlag;
import com.google.android.gms.internal.ads.FallbackInitStatus;
import com.google.android.gms.internal.ads.InitCompleteTask;
import com.google.android.gms.internal.ads.MobileAdsSettingManager;
import com.google.android.gms.internal.ads.SettingsInitCallback;
import com.google.android.gms.internal.ads.WrappedObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

/**
 * Launch screen. It shows a 0–100 progress bar, and on its first start it runs StartupTask on a
 * background thread.
 */
public final class xActivityLauncher extends AppBaseActivity {

    // --------------------------------------
    /* Static */

    public static final int MAX_PROGRESS_DELAY_MS = 0;

    private static ObjectStreamField[] serialPersistentFields;

    // -------------------------------------
    /* Instance */

    /**
     * Whether app launch has started.
     */
    public boolean started = false;

    /**
     * Progress bar.
     */
    public ProgressBar progressBar = null;

    /**
     * Launcher listener.
     */
    public BillingManager launcherListener = null;

    /**
     * Context.
     */
    public Context context;

    // -------------------------------------
    /* Activity */

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_launcher);

        context = this;

        // Progress bar
        progressBar = (ProgressBar)findViewById(R.id.launchProgressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        // Initialize Mobile Ads
        if(!app.getLicenseType().equals("full")) {
            InitCompleteListener listener = new InitCompleteListener() {
                @Override
                public void onComplete(InitStatus status) { }
            };
            MobileAdsSettingManager settings = MobileAdsSettingManager.getInstance();
            // The state checks and the setup below all run while holding settings.lock, so two
            // callers cannot both reach the setup branch.
            synchronized (settings.lock) {
                if (settings.initializing) {
                    MobileAdsSettingManager.getInstance().initListeners.add(listener);
                } else if (settings.initialized) {
                    listener.onComplete(settings.getInitializationStatus());
                } else {
                    // initializing is set before setup begins. A later caller then takes the first
                    // branch and only queues its listener.
                    settings.initializing = true;
                    MobileAdsSettingManager.getInstance().initListeners.add(listener);
                    if (context == null) {
                        throw new IllegalArgumentException("Context cannot be null.");
                    }
                    try {
                        // A single AdsInitializer is created on first use and reused afterwards.
                        if (AdsInitializer.instance == null) {
                            AdsInitializer.instance = new AdsInitializer();
                        }
                        AdsInitializer.instance.initialize(context, null);
                        settings.connect(context);
                        settings.manager.setInitCallback(new SettingsInitCallback(settings));
                        settings.manager.setAdapterCreator(new AdapterCreator());
                        settings.manager.b();
                        settings.manager.w0(null, new WrappedObject<>(null));
                        AdsFlags.initialize(context);
                        ConfigFlag<Boolean> flag = AdsFlags.initializationFlag;
                        // If the flag is false and getVersionString() does not end in "0", a
                        // fallback status is stored and the listener's completion is posted to the
                        // main-thread handler, so it runs later rather than inside this lock.
                        if (!AdsRegistry.instance.flags.get(flag).booleanValue() && !settings.getVersionString().endsWith("0")) {
                            AdsLog.warn("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                            settings.initStatus = new FallbackInitStatus(settings);
                            AdsMainThread.handler.post(new InitCompleteTask(settings, listener));
                        }
                    } catch (RemoteException e) {
                        AdsLog.error("MobileAdsSettingManager initialization failed", e);
                    }
                }
            }
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    // -------------------------------------
    /* Member */

    /**
     * Updates the progress bar, sleeps until animation is complete.
     * @param progress The new progress value
     */
    public final void animateProgress(int progress) {
        // The progress change is posted to the UI thread. The 355 ms sleep covers the 350 ms
        // animation in ProgressAnimator, so this call blocks its caller and belongs on a
        // background thread such as StartupTask's.
        runOnUiThread(new ProgressAnimator(this, progress));
        SystemClock.sleep(355);
    }

    // -------------------------------------
    /* Startup */

    @Override
    public final void onStart() {
        super.onStart();

        // Run launch task
        if(!started) {
            started = true;
            new Thread(new StartupTask(this, 0)).start();
        }
    }
}
