package androidx.appcompat.widget;

import android.view.View;

import com.quasatia.pianoquiz.xActivityMIDIDeviceDiscovery;

/**
 * Posted by the MIDI discovery screen 10 s after a scan starts: stops the scan and shows the
 * "no devices" view when none was found.
 */
public final class f1_2 implements Runnable {
    public final xActivityMIDIDeviceDiscovery discovery;

    public f1_2(xActivityMIDIDeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void run() {
        discovery.stopScan();
        if (discovery.bleDevices.isEmpty()) {
            discovery.noDevicesView.setVisibility(View.VISIBLE);
        }
    }
}
