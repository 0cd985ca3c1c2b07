/*
 * Holds one found Bluetooth device and, when run, passes it to the discovery activity's addDevice.
 * Being a Runnable, the call can be posted to a handler as a task.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;

public final class DeviceFoundTask implements Runnable
{
    public final xActivityMIDIDeviceDiscovery callback;
    public final BluetoothDevice device;

    public DeviceFoundTask(xActivityMIDIDeviceDiscovery callback, BluetoothDevice device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        callback.addDevice(device);
    }
}
