/*
 * Scans for nearby Bluetooth LE devices that advertise a given MIDI service UUID and lists them,
 * marking those already attached through the system MIDI manager as connected. onResume runs its
 * checks in order: location permission, location services, then Bluetooth LE support and power.
 * Only when all of them pass does it seed midiDevices from MidiManager and call startScan. Scan
 * results are posted to the UI thread as DeviceFoundTask, while addDevice keeps bleDevices and the
 * deviceList views in step. onPause empties the list and stops scanning, and the scanning flag
 * keeps startScan and stopScan from acting twice.
 */
package com.quasatia.pianoquiz;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class xActivityMIDIDeviceDiscovery extends AppBaseActivity {

    // --------------------------------
    /* Static */

    public static final int DEFAULT_FLAG = 0x0000;

    private static ObjectStreamField[] serialPersistentFields;

    // --------------------------------
    /* Instance */

    /**
     * Permission flag.
     */
    public boolean permissionGranted = false;

    /**
     * Reference to the device list.
     */
    public LinearLayout deviceList = null;

    /**
     * Replaces device list when no devices are nearby.
     */
    public View noDevicesView = null;

    /**
     * Reference to the Bluetooth LE not supported view.
     */
    public View bluetoothNotSupportedView = null;

    /**
     * Reference to the Bluetooth LE powered off view.
     */
    public View bluetoothPoweredOffView = null;

    /**
     * Reference to the scan error view.
     */
    public View scanErrorView = null;

    /**
     * Reference to the scanning spinner.
     */
    public View scanningSpinner = null;

    /**
     * Default adapter for the default Bluetooth device in the system.
     */
    public BluetoothAdapter bluetoothAdapter = null;

    /**
     * Handle to the system level Bluetooth manager.
     */
    public BluetoothManager bluetoothManager = null;

    /**
     * Handle to the system level scanner for BLE devices.
     */
    public BluetoothLeScanner bleScanner = null;

    /**
     * Bluetooth BTLE MIDI service UUID filter settings.
     */
    public ArrayList<ScanFilter> scanFilters = null;

    /**
     * Bluetooth BTLE MIDI scan settings.
     */
    public ScanSettings scanSettings = null;

    /**
     * System level MIDI manager.
     */
    public MidiManager midiManager = null;

    /**
     * Set of discovered BLE and connected MIDI devices.
     */
    public ArrayList<BluetoothDevice> bleDevices = new ArrayList<>();
    /**
     * Devices in midiDevices get the connected status in addDevice; the list is refilled from
     * MidiManager on each onResume that passes all checks.
     */
    public ArrayList<BluetoothDevice> midiDevices = new ArrayList<>();

    /**
     * Handler for posting delayed tasks.
     */
    public Handler handler;

    /**
     * Flag for whether LE scan is active.
     */
    public boolean scanning;

    /**
     * String representation for connected and not connected devices in the UI.
     */
    public String connectedStatus = null;
    public String notConnectedStatus = null;

    /**
     * Text colours for the two statuses, read from resources in onCreate and 0 until then.
     */
    public int notConnectedColor = 0;
    public int connectedColor = 0;

    // ========================================
    /* Scan Task */

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are ignored; devices are taken one at a time in onScanResult.
            super.onBatchScanResults(results);
            // Do nothing
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The scan is stopped first, which also hides the spinner. Then a registration failure
            // gets its own message and every other code gets the generic one.
            stopScan();
            if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                ((TextView)findViewById(R.id.textViewScanErrorInfo)).setText(R.string.page_lesson_settings_common_MIDI_scan_error_app_registration);
            }
            else { ((TextView)findViewById(R.id.textViewScanErrorInfo)).setText(R.string.page_lesson_settings_common_MIDI_scan_error_unexpected); }
            scanErrorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            // runOnUiThread makes DeviceFoundTask run on the UI thread, where view changes are
            // allowed.
            runOnUiThread(new DeviceFoundTask(xActivityMIDIDeviceDiscovery.this, device));
        }
    };

    // ----------------------------------
    /* Member */

    /*
     * Add or update new MIDI device.
     */
    public final void addDevice(BluetoothDevice device) {
        // A device already in bleDevices is ignored, so repeated advertisements from the same
        // device neither add a row nor update the existing one.
        if (!bleDevices.contains(device)) {
            // Insert device into list
            bleDevices.add(device);
            // After each new device the list is sorted with DeviceComparator and every row is
            // rebuilt from scratch, so the rows on screen follow the order of bleDevices.
            Collections.sort(bleDevices, new DeviceComparator(this));

            // Clear and populate views
            deviceList.removeAllViews();
            for (BluetoothDevice d : bleDevices) {
                LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_ble_device_list_item, deviceList, false);
                deviceList.addView(layout);
                final DeviceViewHolder holder = new DeviceViewHolder(this, layout);

                String name = d.getName();
                // Null or blank names fall back to the unknown-device string.
                if (name == null || name.trim().isEmpty()) { name = getString(R.string.page_lesson_settings_common_MIDI_device_unknown); }
                holder.nameView.setText(name);
                final String address = d.getAddress();
                holder.addressView.setText(address);
                // Status comes from membership in midiDevices, so a device has to be added there
                // before addDevice runs for it to show as connected.
                if (midiDevices.contains(d)) holder.setStatus(connectedStatus, connectedColor);
                else holder.setStatus(notConnectedStatus, notConnectedColor);
                holder.setProgressVisible(false);

                // Each row gets its own listener bound to its holder and device.
                layout.setOnClickListener(new DeviceClickListener(this, holder, d));
            }
        }
    }

    // -----------------------------------------------
    /* Activity */

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_btle_midi_device_scan);

        // Created in onCreate, on the UI thread; startScan posts its timeout task to this handler.
        handler = new Handler();
        scanning = false;

        scanFilters = new ArrayList<>();
        // Only advertisements that carry this service UUID pass the filter.
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700"))).build());
        // Every matching advertisement is reported, in low-power scan mode, with sticky matching
        // and the largest match count per filter.
        scanSettings = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT).setMatchMode(ScanSettings.MATCH_MODE_STICKY).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        deviceList = (LinearLayout)findViewById(R.id.bleDeviceList);
        noDevicesView = findViewById(R.id.noDevices);
        bluetoothNotSupportedView = findViewById(R.id.alertBluetoothNotSupported);
        bluetoothPoweredOffView = findViewById(R.id.alertBluetoothPoweredOff);
        scanErrorView = findViewById(R.id.alertScanError);
        scanningSpinner = findViewById(R.id.scanningSpinner);

        // All status views start hidden; onResume decides which one to show.
        bluetoothNotSupportedView.setVisibility(View.GONE);
        bluetoothPoweredOffView.setVisibility(View.GONE);
        scanErrorView.setVisibility(View.GONE);
        scanningSpinner.setVisibility(View.GONE);

        connectedStatus = getString(R.string.page_lesson_settings_common_MIDI_device_status_connected);
        notConnectedStatus = getString(R.string.page_lesson_settings_common_MIDI_device_status_not_connected);

        notConnectedColor = getResources().getColor(R.color.gray_500, null);
        connectedColor = getResources().getColor(R.color.black, null);

        findViewById(R.id.linkClose).setOnClickListener(
        new FinishActivityClickListener(this));

        findViewById(R.id.linkScanAgain).setOnClickListener(
        new ScanAgainClickListener(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Emptying the list here makes onResume rebuild it from nothing, and the scan is stopped
        // while the screen is not in front.
        bleDevices.clear();
        deviceList.removeAllViews();
        stopScan();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume starts with the alert views hidden, so a problem that has been resolved
        // stops showing.
        noDevicesView.setVisibility(View.GONE);
        bluetoothNotSupportedView.setVisibility(View.GONE);
        bluetoothPoweredOffView.setVisibility(View.GONE);
        scanErrorView.setVisibility(View.GONE);

        // Request location permission unless it was already requested
        int perm = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid());
        // The request is made only once: after any result arrives, permissionGranted is true and
        // this branch is skipped even if permission was denied.
        if(perm != PackageManager.PERMISSION_GRANTED && !permissionGranted)
        {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            for (String permission : permissions) {
                if (TextUtils.isEmpty(permission)) {
                    throw new IllegalArgumentException("Permission request for permissions "
                            + Arrays.toString(permissions) + " must not contain null or empty values");
                }
            }
            // Request code 1000000 is matched in onRequestPermissionsResult. Returning here leaves
            // the rest of onResume to the call made from that callback.
            requestPermissions(permissions, 1000000);
            return;
        }

        // Check that location is enabled through the LocationManager
        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        // Any exception from the location service is treated as location being off.
        try { enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) { }
        if(!enabled)
        {
            ((TextView)findViewById(R.id.textViewScanErrorInfo)).setText(R.string.page_lesson_settings_common_MIDI_scan_error_location_services);
            scanErrorView.setVisibility(View.VISIBLE);
            return;
        }

        // Determine if MIDI & Bluetooth are supported on this device
        boolean midiSupported = false;
        // midiSupported becomes true only when the device has Bluetooth LE, an adapter exists, and
        // the adapter is both enabled and in STATE_ON. Each failing case shows its own alert view
        // instead.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // Ensure Bluetooth is enabled & on.
                if (!bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    if(bluetoothPoweredOffView != null) { bluetoothPoweredOffView.setVisibility(View.VISIBLE); }
                }
                else {
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                    midiSupported = true;
                }
            }
            else {
                bluetoothNotSupportedView.setVisibility(View.VISIBLE);
            }
        }
        else {
            bluetoothNotSupportedView.setVisibility(View.VISIBLE);
        }

        // Continue on if supported
        if (midiSupported) {
            // The spinner is shown before MIDI devices are read; startScan sets it visible again.
            scanningSpinner.setVisibility(View.VISIBLE);

            // Obtain MIDI manager
            midiManager = (MidiManager)getSystemService(Context.MIDI_SERVICE);

            // Insert connected devices as already paired first!
            midiDevices.clear();
            // Each system MIDI device whose properties hold a Bluetooth device is recorded once in
            // midiDevices and listed.
            for (MidiDeviceInfo d : midiManager.getDevices()) {
                Bundle properties = d.getProperties();
                BluetoothDevice device = (BluetoothDevice)properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                if (device != null && !midiDevices.contains(device)) {
                    // Adding to midiDevices before calling addDevice is what gives the row the
                    // connected status.
                    midiDevices.add(device); // List of connected devices
                    addDevice(device);
                }
            }

            // Start scan
            startScan();
        }
    }

    /**
     * Java serialization of this activity always fails: writeObject and readObject throw
     * IOException, and writeReplace and readResolve throw RuntimeException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    // ----------------------------------
    /* Bluetooth Scanner */

    /**
     * Start Bluetooth scanner.
     */
    public final void startScan() {
        // A call while a scan is running returns at once. This method needs bluetoothManager and
        // bleScanner, which are set only in onResume's supported branch.
        if(scanning == true) { return; }

        // Start scanner
        scanning = true;
        scanningSpinner.setVisibility(View.VISIBLE);
        noDevicesView.setVisibility(View.GONE);
        bleDevices.clear();

        // Read connected devices
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
        // Devices the system reports as connected over GATT are listed before any scan result
        // arrives.
        for (int index = 0; index < devices.size(); index++) {
            addDevice(devices.get(index));
        }

        // Post delayed task (10 seconds)
        handler.postDelayed(new ScanTimeoutTask(this), 10000L);

        // Start scan
        bleScanner.flushPendingScanResults(scanCallback);
        // By this point ScanTimeoutTask has been posted to run after 10 000 ms and pending results
        // for this callback have been flushed. The scan then starts with the filters and settings
        // built in onCreate.
        bleScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Stop Bluetooth scanner.
     */
    public final void stopScan() {
        // Does nothing before a scanner exists or when no scan is running, so onPause and
        // onScanFailed can call it at any point.
        if(bleScanner != null && scanning == true)
        {
            scanning = false;
            scanningSpinner.setVisibility(View.GONE);
            bleScanner.stopScan(scanCallback);
        }
    }

    // ------------------------------
    /* Checker */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result with code 1000000 marks the request as made, whatever grantResults holds, and
        // reruns onResume to go on with the remaining checks.
        if(requestCode == 1000000) // Location
        {
            permissionGranted = true;
            onResume();
        }
    }

}
