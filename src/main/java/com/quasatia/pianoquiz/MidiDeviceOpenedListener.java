/*
 * Callback for MidiManager's device-open request. It passes the opened device, together with the
 * activity, Bluetooth device and row holder captured at construction, to a runnable on the UI
 * thread.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;

public final class MidiDeviceOpenedListener implements MidiManager.OnDeviceOpenedListener {
    public final xActivityMIDIDeviceDiscovery activity;
    public final BluetoothDevice device;
    public final DeviceViewHolder viewHolder;

    public MidiDeviceOpenedListener(
            xActivityMIDIDeviceDiscovery activity,
            BluetoothDevice device, DeviceViewHolder viewHolder) {
        super();
        this.activity = activity;
        this.device = device;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onDeviceOpened(final MidiDevice openDevice) {
        // The thread this callback runs on depends on the Handler given when the device was
        // opened; runOnUiThread moves the view work onto the UI thread either way.
        activity.runOnUiThread(new MidiDeviceRunnable(activity, openDevice, device, viewHolder));
    }
}
