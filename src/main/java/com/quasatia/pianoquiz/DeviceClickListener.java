/*
 * Handles a click on one row of the Bluetooth MIDI device list. It first stops any running scan,
 * then starts opening that row's device. The result is delivered to MidiDeviceOpenedListener on
 * the discovery's handler.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;
import android.view.View;

public final class DeviceClickListener implements View.OnClickListener
{
    public final xActivityMIDIDeviceDiscovery discovery;
    public final DeviceViewHolder holder;
    public final BluetoothDevice device;

    public DeviceClickListener(xActivityMIDIDeviceDiscovery discovery, DeviceViewHolder holder, BluetoothDevice device) {
        this.discovery = discovery;
        this.holder = holder;
        this.device = device;
    }

    @Override
    public final void onClick(View v) {
        if (discovery.scanning) {
            discovery.stopScan();
        }
        // The row's progress bar also marks an open in progress: while it is visible, more taps do
        // not start a second open of the same device.
        int progressVisibility = holder.progressBar.getVisibility();

        if (progressVisibility != View.VISIBLE) {
            holder.setProgressVisible(true);
            discovery.midiManager.openBluetoothDevice(device, new MidiDeviceOpenedListener(discovery, device, holder), discovery.handler);
        }
    }
}
