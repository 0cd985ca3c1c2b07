/*
 * Click listener that calls startScan on the discovery activity passed to its constructor, so each
 * click starts another scan; it keeps no other state.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public final class ScanAgainClickListener implements View.OnClickListener {

    public final xActivityMIDIDeviceDiscovery discoveryActivity;

    public ScanAgainClickListener(final xActivityMIDIDeviceDiscovery activity) {
        super();
        this.discoveryActivity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.discoveryActivity.startScan();
    }
}
