package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

public final class DeviceComparator implements Comparator
{
    public final xActivityMIDIDeviceDiscovery discovery;

    public DeviceComparator(xActivityMIDIDeviceDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        BluetoothDevice device1 = (BluetoothDevice) o1;
        BluetoothDevice device2 = (BluetoothDevice) o2;

        boolean contains1 = discovery.midiDevices.contains(device1);
        boolean contains2 = discovery.midiDevices.contains(device2);
        // Connected devices first, then by name
        int compare = Integer.compare(contains2 ? 1 : 0, contains1 ? 1 : 0);
        if (compare == 0) {
            // Case-insensitive, so "alpha" sorts before "Beta"; a device that reports no name yet
            // sorts last.
            compare = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(device1.getName(), device2.getName());
        }

        return compare;
    }
}
