/*
 * Holds the views of one device row, found inside a container by view tags, and switches the row
 * between a status text and a progress indicator. The serialization hooks and clone all throw, so
 * a holder cannot be copied through them.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public class DeviceViewHolder {
    private static ObjectStreamField[] serialPersistentFields;
    public final TextView nameView;
    public final TextView addressView;
    public final TextView statusView;
    public final FrameLayout progressBar;
    public final ViewGroup container;

    /**
     * The container is checked before any lookup. findViewWithTag returns null for a tag it cannot
     * find, so a layout that lacks one of these tags leaves that field null.
     */
    public DeviceViewHolder(Context context, ViewGroup containerView) {
        this.container = containerView;
        if(container == null) throw new RuntimeException("mContainerView is null.");
        nameView = (TextView) container.findViewWithTag("#device_name");
        addressView = (TextView) container.findViewWithTag("#device_address");
        statusView = (TextView) container.findViewWithTag("#device_status");
        progressBar = (FrameLayout) container.findViewWithTag("#progress_bar");
    }

    private void readObject(ObjectInputStream stream) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    /**
     * color is a packed ARGB int, not a resource id, because setTextColor(int) expects that form.
     */
    public final void setStatus(String status, int color) {
        statusView.setText(status);
        statusView.setTextColor(color);
    }

    /**
     * Only one of the two views is visible at a time, and GONE also frees the hidden view's layout
     * space.
     */
    public final void setProgressVisible(boolean visible) {
        if (visible) {
            statusView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }
}
