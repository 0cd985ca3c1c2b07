/*
 * Turns Note On messages from MIDI devices opened earlier into note indices for a listener.
 * connect first checks the following: Bluetooth LE exists and is on, the MIDI service is present,
 * connectedDevices is not empty, and some listed device has an output port. If any check fails,
 * the listener gets onUnavailable and nothing is opened. Otherwise connect watches device and
 * adapter changes, sends every output port of every connected device into one NoteReceiver, and
 * calls onReady. closePorts undoes those registrations and closes the opened ports.
 */
package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;

import java.io.IOException;
import java.io.ObjectStreamField;
import java.util.ArrayList;

public final class MidiInput
{
    private static ObjectStreamField[] serialPersistentFields;
    /**
     * Static, so the list is shared by every MidiInput instance; connect only reads it and never
     * removes entries.
     */
    public static ArrayList<MidiDevice> connectedDevices = new ArrayList<>();
    /**
     * Starts true; MidiDeviceRunnable checks it before adding to connectedDevices.
     */
    public static boolean isReady = true;

    public Context context;
    public BluetoothAdapter bluetoothAdapter = null;
    public MidiManager midiManager = null;
    /**
     * May be null; each place that calls it checks for null first.
     */
    public MidiConnectionListener listener;
	public NoteReceiver receiver = null;
    /**
     * Filled by connect with each port it opened; closePorts closes them.
     */
    public ArrayList<MidiOutputPort> outputPorts = new ArrayList<>();
    public BroadcastReceiver bluetoothStateReceiver = null;

    /**
     * onReady follows a successful connect and onNoteOn follows each key press. onUnavailable
     * comes when connect fails, and again each time a later device or Bluetooth change leaves
     * nothing usable, so it can arrive more than once.
     */
    public interface MidiConnectionListener {
        void onReady();

        void onNoteOn(int noteIndex);

        void onUnavailable();
    }

    /**
     * Registered only after a successful connect. On each device removal or status change it
     * rechecks all devices and reports unavailable when none has an output port.
     */
    private final MidiManager.DeviceCallback midiDeviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            if (!hasOutputDevices()) {
                notifyUnavailable(MidiInput.this);
            }
        }

        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
            if (!hasOutputDevices()) {
                notifyUnavailable(MidiInput.this);
            }
        }
    };

    public MidiInput(AppBaseActivity context, MidiConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        receiver = new NoteReceiver();
    }

    /**
     * Needs midiManager to be set, which connect does before any use. Returns true at the first
     * listed device with at least one output port, so an empty device list gives false.
     */
    public boolean hasOutputDevices() {
        for (MidiDeviceInfo device : midiManager.getDevices()) {
            if (device.getOutputPortCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public void connect() {
        boolean isAvailable = false;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                    && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
                // All three must hold. For example, with connectedDevices empty the listener gets
                // onUnavailable even if the system lists MIDI devices.
                if (midiManager != null && connectedDevices.size() > 0 && hasOutputDevices()) {
                    isAvailable = true;
                }
            }
        }

        if (!isAvailable) {
            notifyUnavailable(this);
            return;
        }

        // A removed device or Bluetooth turned off reaches the listener through these two.
        midiManager.registerDeviceCallback(midiDeviceCallback, new Handler(context.getMainLooper()));
        // Runs on every adapter state change; any state other than STATE_ON, such as turning off,
        // reports unavailable.
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    notifyUnavailable(MidiInput.this);
                }
            }
        };
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Every output port of every device is opened. For example, two devices with one and two
        // ports give up to three ports, all feeding the same receiver.
        for (int i = 0; i < connectedDevices.size(); i++) {
            MidiDevice device = connectedDevices.get(i);
            MidiOutputPort outputPort;
            int portCount = device.getInfo().getOutputPortCount();

            for (int p = 0; p < portCount; p++) {
                outputPort = device.openOutputPort(p);
                // A port that cannot be opened, for example one another app holds, is skipped.
                if (outputPort == null) {
                    continue;
                }
                outputPort.connect(receiver);
                outputPorts.add(outputPort);
            }
        }

        if (listener != null) {
            listener.onReady();
        }
    }

    public class NoteReceiver extends MidiReceiver
    {
        public NoteReceiver() {

        }

        @Override
        public final void onSend(byte[] data, int offset, int count, long timestamp) {
            // Only a call carrying exactly three bytes is read. A two-byte running-status message
            // or several messages in one call are dropped.
            if (count != 3) {
                return;
            }

            // Masked to 0..255 because Java bytes are signed; without the mask, 0x90 would read as
            // -112 and never match.
            int message = data[offset] & 0xff;

            // Note On, channel 1 only; a Note On with velocity 0 is a key release, not a press
            if (message == 0x90 && data[2 + offset] != 0) {
                // The second byte is the note number, 0..127 for a MIDI data byte.
                int noteIndex = data[1 + offset];

                if (listener != null) {
                    listener.onNoteOn(noteIndex);
                }
            }
        }
    }

    public void closePorts() {
        // This receiver is set only when connect got past its checks, so after a failed connect
        // nothing is unregistered.
        if (bluetoothStateReceiver != null) {
            midiManager.unregisterDeviceCallback(midiDeviceCallback);
            context.unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
        int ic = outputPorts.size();

        for (int i = 0; i < ic; i++) {
            // Each close is tried on its own, so one port failing to close does not stop the
            // others.
            try {
                outputPorts.get(i).close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    /**
     * Static helper used by connect, the device callback and the Bluetooth receiver; does nothing
     * when there is no listener.
     */
    public static void notifyUnavailable(MidiInput input) {
        if (input.listener != null) {
            input.listener.onUnavailable();
        }
    }
}
