package com.quasatia.pianoquiz;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for Android's MIDI service and a Bluetooth MIDI keyboard, which this machine lacks
 * and Robolectric does not shadow. MidiManager opens any Bluetooth device as a MIDI device with one
 * output port (or hands on null when {@link #failOpen} is set) and lists the devices it opened;
 * {@link #send} hands bytes to the receivers connected to the open output ports, as a key press
 * on the keyboard would, and {@link #unplug} removes the devices and tells the registered device
 * callbacks. With {@link #failPort} set, an output port will not open (null), as when another app
 * holds it.
 */
@Implements(MidiManager.class)
public class MidiStandIn {
    static final ArrayList<MidiDeviceInfo> devices = new ArrayList<>();
    static final ArrayList<Port> ports = new ArrayList<>();
    static final ArrayList<MidiManager.DeviceCallback> callbacks = new ArrayList<>();
    static boolean failOpen;
    static boolean failPort;

    /** Makes getSystemService(MIDI_SERVICE) answer with a MidiManager; call before the app asks. */
    static void install() {
        devices.clear();
        ports.clear();
        callbacks.clear();
        failOpen = false;
        failPort = false;
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    /** The keyboard sends these bytes from every open output port. */
    static void send(int... message) throws IOException {
        byte[] data = new byte[message.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) message[i];
        for (Port port : ports) {
            if (port.receiver != null) port.receiver.send(data, 0, data.length);
        }
    }

    /** The keyboard is switched off: MidiManager lists no device any more and tells its callbacks. */
    static void unplug() {
        ArrayList<MidiDeviceInfo> gone = new ArrayList<>(devices);
        devices.clear();
        for (MidiDeviceInfo info : gone) {
            for (MidiManager.DeviceCallback callback : new ArrayList<>(callbacks)) callback.onDeviceRemoved(info);
        }
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return devices.toArray(new MidiDeviceInfo[0]);
    }

    @Implementation
    protected void openBluetoothDevice(BluetoothDevice device, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        MidiDevice opened = null;
        if (!failOpen) {
            Bundle properties = new Bundle();
            properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
            MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, devices.size() + 1, 0, 1,
                    new String[0], new String[] {"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            devices.add(info);
            opened = ReflectionHelpers.callConstructor(MidiDevice.class,
                    ClassParameter.from(MidiDeviceInfo.class, info),
                    ClassParameter.from(IMidiDeviceServer.class, ReflectionHelpers.createNullProxy(IMidiDeviceServer.class)),
                    ClassParameter.from(IMidiManager.class, null),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(IBinder.class, null));
        }
        final MidiDevice result = opened;
        handler.post(() -> listener.onDeviceOpened(result));
    }

    /** An opened device: each output port it opens is a new {@link Port}. */
    @Implements(MidiDevice.class)
    public static class Device {
        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            if (failPort) return null;
            return Shadow.newInstance(MidiOutputPort.class,
                    new Class<?>[] {IMidiDeviceServer.class, IBinder.class, FileDescriptor.class, int.class},
                    new Object[] {null, null, null, portNumber});
        }
    }

    /** An output port: passes the keyboard's bytes to its receiver until it is closed. */
    @Implements(MidiOutputPort.class)
    public static class Port {
        MidiReceiver receiver;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
            ports.add(this);
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            this.receiver = receiver;
        }

        @Implementation
        protected void close() {
            receiver = null;
        }
    }
}
