package com.quasatia.pianoquiz;

import android.view.View;

/**
 * Posted by the MIDI discovery screen 10 s after a scan starts: stops the scan and shows the
 * "no devices" view when none was found.
 */
public final class ScanTimeoutTask implements Runnable {
    public final xActivityMIDIDeviceDiscovery discovery;

    public ScanTimeoutTask(xActivityMIDIDeviceDiscovery discovery) {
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
