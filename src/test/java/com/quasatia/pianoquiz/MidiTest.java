package com.quasatia.pianoquiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MidiStandIn.class, MidiStandIn.Device.class, MidiStandIn.Port.class})
public class MidiTest {

    /** An advertisement carrying the BLE-MIDI service UUID 03B80E5A-EDE8-4B33-A751-6CE34EC4C700. */
    private static final byte[] MIDI_ADVERTISEMENT = {17, 0x07, 0x00, (byte) 0xC7, (byte) 0xC4, 0x4E, (byte) 0xE3, 0x6C,
            0x51, (byte) 0xA7, 0x33, 0x4B, (byte) 0xE8, (byte) 0xED, 0x5A, 0x0E, (byte) 0xB8, 0x03};

    private final Application context = RuntimeEnvironment.getApplication();
    // Scan results and Bluetooth state changes in the tests are all set on this adapter's shadow.
    private BluetoothAdapter adapter;
    // One keyboard device, reused by every scan result that discover adds.
    private BluetoothDevice keyboard;

    @Before
    public void setUp() {
        // Static list: a keyboard connected in an earlier test would otherwise still be counted,
        // and the first test expects exactly one.
        MidiInput.connectedDevices.clear();
        MidiStandIn.install();
        // Each test starts from a device that can scan: BLE present, location permission granted,
        // GPS on, and the adapter enabled and on. missingPermissionLocationOrBluetoothStopsTheScan
        // takes these away one at a time.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BLUETOOTH_CONNECT: Robolectric's BluetoothDevice.getName asks for it on SDK 31+
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled and state are separate values on the shadow. The tests change each on its own:
        // setEnabled(false) for the powered-off alert, and setState(STATE_OFF) plus a broadcast
        // for the lesson.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // A fixed address. The nameless device in another test uses a different one, so the two
        // give separate rows.
        keyboard = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The name shown on the row; tests compare it with "Keys".
        shadowOf(keyboard).setName("Keys");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the discovery screen; the keyboard advertises once per given signal strength. */
    private xActivityMIDIDeviceDiscovery discover(int... rssis) {
        // One result per signal strength, all for the same device. For example, discover(-50, -70)
        // queues two results but the screen must show one row.
        for (int rssi : rssis) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(keyboard, ScanRecord.parseFromBytes(MIDI_ADVERTISEMENT), rssi, 0));
        }
        // The results are queued before setup, so the screen's scan finds them as soon as it
        // starts.
        return Robolectric.buildActivity(xActivityMIDIDeviceDiscovery.class).setup().get();
    }

    private static View tapRow(xActivityMIDIDeviceDiscovery discovery) {
        // Always the first row; callers have the named keyboard listed first.
        View row = discovery.deviceList.getChildAt(0);
        row.performClick();
        idle(100);
        return row;
    }

    private static String status(View row) {
        return ((TextView) row.findViewWithTag("#device_status")).getText().toString();
    }

    /** The scales lesson with "use MIDI keyboard" on and its tutorial seen, after the keyboard was connected. */
    private ActivityController<xActivityLessonActionScales> scalesWithKeyboard() throws Exception {
        // Connects first so that MidiManager already lists the keyboard when the lesson starts.
        tapRow(discover(-50));
        // Lesson settings with "use MIDI keyboard" switched on.
        AppFiles.write("settings_scales.dat", "{\"__version__\":\"16\",\"useMidiKeyboard\":true}");
        AppFiles.setTutorialSeen();
        Intent intent = new Intent(context, xActivityLessonActionScales.class).putExtra("lessonKey", "scales");
        // Returns the controller rather than the activity, so a test can drive the lifecycle
        // further.
        return Robolectric.buildActivity(xActivityLessonActionScales.class, intent).setup();
    }

    /** The key of the task's root in the octave above middle C (the lesson counts notes from 1). */
    private static int rootKey(xActivityLessonActionScales lesson) {
        // For example, expectedRoot 1 gives key 60. A press of that key is expected back in
        // answeredNotes as key + 1.
        return 59 + lesson.expectedRoot;
    }

    @Test
    public void scannedKeyboardIsListedOnceAndTapConnectsIt() {
        // Two advertisements from one device must still give a single row.
        xActivityMIDIDeviceDiscovery discovery = discover(-50, -70);
        assertEquals(1, discovery.deviceList.getChildCount());
        View row = discovery.deviceList.getChildAt(0);
        assertEquals("Keys", ((TextView) row.findViewWithTag("#device_name")).getText().toString());
        assertEquals(discovery.notConnectedStatus, status(row));

        tapRow(discovery);
        assertEquals(discovery.connectedStatus, status(row));
        assertEquals(1, MidiInput.connectedDevices.size());

        // a new screen shows the keyboard MidiManager now knows as connected
        View again = Robolectric.buildActivity(xActivityMIDIDeviceDiscovery.class).setup().get().deviceList.getChildAt(0);
        // The new screen has not connected anything itself, so this status comes from
        // MidiManager's device list.
        assertEquals(discovery.connectedStatus, status(again));
    }

    @Test
    public void deviceThatReportsNoNameYetIsListedLast() {
        // No setName call, so this device reports no name.
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // Queued before the keyboard's result, yet it must be listed after it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(nameless, ScanRecord.parseFromBytes(MIDI_ADVERTISEMENT), -60, 0));
        xActivityMIDIDeviceDiscovery discovery = discover(-50);
        assertEquals("Keys", ((TextView) discovery.deviceList.getChildAt(0).findViewWithTag("#device_name")).getText().toString());
        assertEquals(context.getString(R.string.page_lesson_settings_common_MIDI_device_unknown),
                ((TextView) discovery.deviceList.getChildAt(1).findViewWithTag("#device_name")).getText().toString());
    }

    @Test
    public void noResultWithin10SecondsShowsNoDevicesThenScanAgainAndClose() {
        // No scan results at all.
        xActivityMIDIDeviceDiscovery discovery = discover();
        assertEquals(View.GONE, discovery.noDevicesView.getVisibility());
        // After 10 seconds without a result, the empty state shows and scanning stops.
        idle(10000);
        assertEquals(View.VISIBLE, discovery.noDevicesView.getVisibility());
        assertFalse(discovery.scanning);

        discovery.findViewById(R.id.linkScanAgain).performClick();
        assertTrue(discovery.scanning);
        assertEquals(View.GONE, discovery.noDevicesView.getVisibility());

        // Close finishes the screen with the slide-to-bottom exit animation.
        discovery.findViewById(R.id.linkClose).performClick();
        assertTrue(discovery.isFinishing());
        assertEquals(R.anim.activity_slide_bottom_out, shadowOf(discovery).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void missingPermissionLocationOrBluetoothStopsTheScan() {
        // no location permission: asked for, and the scan starts once answered
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, no scan starts and only fine location is requested.
        xActivityMIDIDeviceDiscovery discovery = discover();
        assertFalse(discovery.scanning);
        String[] asked = shadowOf(discovery).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer is delivered by hand. A granted result starts the scan.
        discovery.onRequestPermissionsResult(1000000, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(discovery.scanning);

        // location off: the scan error tells so
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Permission is granted now, so only the GPS provider being off stops this scan.
        discovery = discover();
        assertFalse(discovery.scanning);
        assertEquals(View.VISIBLE, discovery.scanErrorView.getVisibility());
        assertEquals(context.getString(R.string.page_lesson_settings_common_MIDI_scan_error_location_services),
                ((TextView) discovery.findViewById(R.id.textViewScanErrorInfo)).getText().toString());

        // Bluetooth off: its alert
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only enabled is cleared here; the state stays STATE_ON from setUp.
        shadowOf(adapter).setEnabled(false);
        discovery = discover();
        assertFalse(discovery.scanning);
        assertEquals(View.VISIBLE, discovery.bluetoothPoweredOffView.getVisibility());
    }

    @Test
    public void failedOpenAddsNoDeviceAndAPortThatWillNotOpenIsSkipped() throws Exception {
        // The open listener receives null, so nothing joins the connected list and the row stays
        // not connected.
        MidiStandIn.failOpen = true;
        xActivityMIDIDeviceDiscovery discovery = discover(-50);
        View row = tapRow(discovery);
        assertTrue(MidiInput.connectedDevices.isEmpty());
        assertEquals(discovery.notConnectedStatus, status(row));

        MidiStandIn.failOpen = false;
        // The device opens this time, but openOutputPort returns null, so the lesson keeps no
        // port.
        MidiStandIn.failPort = true;
        xActivityLessonActionScales lesson = scalesWithKeyboard().get();
        assertTrue(lesson.midiInput.outputPorts.isEmpty());
    }

    @Test
    public void noteOnFromTheKeyboardReachesTheLessonOnChannel1OnlyAndItsReleaseDoesNot() throws Exception {
        xActivityLessonActionScales lesson = scalesWithKeyboard().get();
        // onReady: the MIDI panel shows the keyboard ready
        assertEquals(context.getColor(R.color.gray_400), lesson.keysHighlightView.midiPanelView.getCurrentTextColor());
        int key = rootKey(lesson);

        // Status byte 0x91 is Note On on channel 2, so the lesson must ignore it.
        MidiStandIn.send(0x91, key, 100); // Note On, channel 2
        idle(10);
        assertTrue(lesson.answeredNotes.isEmpty());

        // 0x90 is Note On on channel 1, and is recorded as key + 1.
        MidiStandIn.send(0x90, key, 100);
        idle(10);
        assertEquals(Collections.singletonList(key + 1), lesson.answeredNotes);

        // Velocity 0 counts as a key release, so nothing is added.
        MidiStandIn.send(0x90, key + 5, 0); // a wrong key let go, as Note On with velocity 0
        idle(10);
        assertEquals(Collections.singletonList(key + 1), lesson.answeredNotes);
    }

    @Test
    public void bluetoothTurnedOffOrTheKeyboardGoneMakesTheLessonsKeyboardUnavailable() throws Exception {
        xActivityLessonActionScales lesson = scalesWithKeyboard().get();
        // The adapter's state is changed first, then the broadcast announces the change.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(10);
        // White text marks the keyboard as unavailable; gray_400 marks it as ready.
        assertEquals(context.getColor(R.color.white), lesson.keysHighlightView.midiPanelView.getCurrentTextColor());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        lesson = scalesWithKeyboard().get();
        // Empties MidiManager's device list and calls onDeviceRemoved on each registered callback.
        MidiStandIn.unplug();
        idle(10);
        assertEquals(context.getColor(R.color.white), lesson.keysHighlightView.midiPanelView.getCurrentTextColor());
    }

    /** The settings page follows Bluetooth with one receiver at a time and asks once to turn it on. */
    @Test
    public void settingsPageWatchesBluetoothOnceAndAsksOnceToTurnItOn() {
        // The settings page is tested with the MIDI feature declared.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        Intent intent = new Intent(context, xActivityLessonSettings.class).putExtra("lessonKey", "scales");
        ActivityController<xActivityLessonSettings> controller = Robolectric.buildActivity(xActivityLessonSettings.class, intent).setup();
        // Two pause/resume cycles must still leave exactly one SettingsBluetoothStateReceiver
        // registered.
        controller.pause().resume().pause().resume();
        assertEquals(1, shadowOf(context).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof SettingsBluetoothStateReceiver).count());

        // Bluetooth off: the next resume must start the enable request.
        shadowOf(adapter).setEnabled(false);
        controller.pause().resume();
        xActivityLessonSettings page = controller.get();
        ShadowActivity.IntentForResult prompt = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        controller.pause();
        // The request is cancelled while the page is paused, as it would be while the system
        // prompt covers it.
        shadowOf(page).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // After the cancel, resuming does not ask again.
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    /** The lessons connect MIDI again in onStart after onStop closed the ports. */
    @Test
    public void lessonHearsTheKeyboardAgainAfterTheBackground() throws Exception {
        ActivityController<xActivityLessonActionScales> controller = scalesWithKeyboard();
        // Runs through stop and restart, so the ports are closed and then connected again.
        controller.pause().stop().restart().resume();
        xActivityLessonActionScales lesson = controller.get();
        int key = rootKey(lesson);
        // Only a port connected again in onStart can deliver this note.
        MidiStandIn.send(0x90, key, 100);
        idle(10);
        assertEquals(Collections.singletonList(key + 1), lesson.answeredNotes);
    }
}
