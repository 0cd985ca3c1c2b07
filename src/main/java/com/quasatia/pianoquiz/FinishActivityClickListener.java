/*
 * On click, closes the device discovery activity.
 */
package com.quasatia.pianoquiz;

import android.view.View;

public final class FinishActivityClickListener implements View.OnClickListener
{
    public final xActivityMIDIDeviceDiscovery activity;

    public FinishActivityClickListener(xActivityMIDIDeviceDiscovery activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        activity.finish();
        // Must follow finish so the closing uses activity_slide_bottom_out as its exit animation;
        // the 0 means no enter animation.
        activity.overridePendingTransition(0, R.anim.activity_slide_bottom_out);
    }
}
