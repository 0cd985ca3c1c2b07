/*
 * Records the outcome of opening one Bluetooth MIDI device. On success, the opened device joins
 * the shared MidiInput.connectedDevices list that MidiInput.connect later reads. The Bluetooth
 * device joins discovery.midiDevices, whose members DeviceComparator sorts first. In both cases
 * the row's progress bar is hidden and its status text and colour are set.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;
import android.media.midi.MidiDevice;

public final class MidiDeviceRunnable implements Runnable
{
    public final xActivityMIDIDeviceDiscovery discovery;
    public final MidiDevice midiDevice;
    public final BluetoothDevice bluetoothDevice;
    public final DeviceViewHolder holder;

    public MidiDeviceRunnable(xActivityMIDIDeviceDiscovery discovery, MidiDevice midiDevice, BluetoothDevice bluetoothDevice, DeviceViewHolder holder) {
        this.discovery = discovery;
        this.midiDevice = midiDevice;
        this.bluetoothDevice = bluetoothDevice;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Needs MidiInput.isReady; otherwise it throws before touching either list or the row.
        if (!MidiInput.isReady) {
            throw new RuntimeException("Class is not initialized or closed");
        }
        // A failed open hands on null: no device is added and the row stays not connected.
        if (midiDevice == null) {
            holder.setProgressVisible(false);
            holder.setStatus(discovery.notConnectedStatus, discovery.notConnectedColor);
            return;
        }
        // Both lists are checked before adding, so opening the same device twice leaves one entry
        // in each.
        if (!MidiInput.connectedDevices.contains(midiDevice)) {
            MidiInput.connectedDevices.add(midiDevice);
        }

        if (!discovery.midiDevices.contains(bluetoothDevice)) {
            discovery.midiDevices.add(bluetoothDevice);
        }

        holder.setProgressVisible(false);
        holder.setStatus(discovery.connectedStatus, discovery.connectedColor);
    }
}
