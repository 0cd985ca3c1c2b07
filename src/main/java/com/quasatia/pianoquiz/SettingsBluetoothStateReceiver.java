/*
 * On each broadcast it receives, reads the Bluetooth adapter state of the settings screen. Only
 * STATE_ON enables the MIDI controls and hides the powered-off alert. Any other state disables the
 * controls and shows the alert.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class SettingsBluetoothStateReceiver extends BroadcastReceiver {

    public final xActivityLessonSettings settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean stateEnabled;
        // Transitional states such as turning on or turning off count as off, because only
        // STATE_ON passes.
        if (settings.bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            stateEnabled = false;
            // The alert view may be null. Its visibility is changed only when it exists, but the
            // MIDI controls are updated in either case.
            if (settings.bluetoothPoweredOffAlert != null) {
                settings.bluetoothPoweredOffAlert.setVisibility(View.VISIBLE);
            }
        } else {
            stateEnabled = true;
            if (settings.bluetoothPoweredOffAlert != null) {
                settings.bluetoothPoweredOffAlert.setVisibility(View.GONE);
            }
        }
        settings.setMidiControlsEnabled(stateEnabled);
    }

    public SettingsBluetoothStateReceiver(xActivityLessonSettings parentActivity) {
        super();
        settings = parentActivity;
    }
}
