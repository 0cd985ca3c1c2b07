/*
 * Drives the highlight layers drawn over an on-screen piano keyboard and a MIDI status panel. The
 * constructor resolves 36 note views in a fixed order, which defines the note index used by every
 * other method. It caches four layers from each view's layered background and fails fast with a
 * RuntimeException if any view or layer is absent. Two endlessly reversing color animators start
 * at construction and recolor whatever pulse layers are enrolled in their lists, so notes pulsing
 * in one color stay in step. setNoteState clears a note and withdraws it from both lists before
 * applying a state, so states never stack.
 */
package com.quasatia.pianoquiz;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most public methods refuse to run until initialized is set, which is the constructor's last
 * step; startNoteCooldown and addPulseLayer do not check it.
 */
public final class KeysHighlightView {
    /**
     * Initialized flag
     */
    public boolean initialized = false;
    /**
     * Container activity
     */
    public Activity activity = null;
    /**
     * Keyboard view reference
     */
    public View keyboardView = null;
    /**
     * Notes views references
     */
    public ArrayList<View> noteViews = null;
    /**
     * Note views animation layers references
     */
    public HashMap<View, Drawable> noteHighlightLayers = new HashMap<>();
    /**
     * Per note view, the layer that state 3 fades in over 500 ms with cross-fade off.
     */
    public HashMap<View, TransitionDrawable> noteGreenHighlightLayers = new HashMap<>();
    /**
     * Per note view, the solid layer shown at alpha 255 for pulse states 5 and 6; its color is
     * written by an animator, not by setNoteState.
     */
    public HashMap<View, GradientDrawable> notePulseLayers = new HashMap<>();
    /**
     * Per note view, the layer run by startNoteCooldown; any setNoteState call on the same note
     * resets and hides it.
     */
    public HashMap<View, TransitionDrawable> noteCooldownLayers = new HashMap<>();
    public TextView midiPanelView = null;
    /**
     * Panel background layer that fades from its first to its second drawable over a duration
     * given by the caller.
     */
    public TransitionDrawable midiPlaybackHighlight = null;
    /**
     * Panel background layer shown only for panel style 2.
     */
    public GradientDrawable midiErrorLayer = null;
    /**
     * Neither animator is stopped in this class; while its layer list is empty, its updates change
     * nothing.
     */
    public ValueAnimator greenPulseAnimator = null;
    public ValueAnimator bluePulseAnimator = null;
    /**
     * Pulse layers currently recolored by each animator; a layer sits in at most one list, since
     * setNoteState removes it from both before adding it to one.
     */
    public ArrayList<GradientDrawable> greenPulseLayers = new ArrayList<GradientDrawable>();
    public ArrayList<GradientDrawable> bluePulseLayers = new ArrayList<GradientDrawable>();

    /**
     * Constructor
     */
    public KeysHighlightView(Activity parentActivity, int keyboardViewId, int midiPanelViewId, boolean showPanelView) {
        // The panel is resolved before the keyboard, and its layers are resolved even when
        // showPanelView is false, so the layout must still contain it; a missing id or a
        // background that is not a LayerDrawable aborts construction.
        activity = parentActivity;
        midiPanelView = (TextView) activity.findViewById(midiPanelViewId);
        if (midiPanelView == null)
            throw new RuntimeException("MIDI panel view container ref is null");
        midiPanelView.setVisibility(showPanelView ? View.VISIBLE : View.GONE);
        midiPlaybackHighlight = (TransitionDrawable) (
                (LayerDrawable) midiPanelView.getBackground()).findDrawableByLayerId(R.id.midiPanelPlaybackHighlight);
        if (midiPlaybackHighlight == null)
            throw new RuntimeException("MIDI panel playback anim layer ref is null");
        midiErrorLayer = (GradientDrawable) (
                (LayerDrawable) midiPanelView.getBackground()).findDrawableByLayerId(R.id.midiPanelError);
        if (midiErrorLayer == null)
            throw new RuntimeException("MIDI panel error layer ref is null");
        keyboardView = activity.findViewById(keyboardViewId);
        if (keyboardView == null)
            throw new RuntimeException("Keyboard view container ref is null");
        // List order is the note index: 0–6 hold the prefix ids, 7–18 the first run of twelve,
        // 19–30 the _1 run and 31–35 the postfix ids.
        noteViews = new ArrayList<>();
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_2));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_3));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_4));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_5));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_6));
        noteViews.add(activity.findViewById(R.id.highlightNote_prefix_7));
        noteViews.add(activity.findViewById(R.id.highlightNote_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_2));
        noteViews.add(activity.findViewById(R.id.highlightNote_3));
        noteViews.add(activity.findViewById(R.id.highlightNote_4));
        noteViews.add(activity.findViewById(R.id.highlightNote_5));
        noteViews.add(activity.findViewById(R.id.highlightNote_6));
        noteViews.add(activity.findViewById(R.id.highlightNote_7));
        noteViews.add(activity.findViewById(R.id.highlightNote_8));
        noteViews.add(activity.findViewById(R.id.highlightNote_9));
        noteViews.add(activity.findViewById(R.id.highlightNote_10));
        noteViews.add(activity.findViewById(R.id.highlightNote_11));
        noteViews.add(activity.findViewById(R.id.highlightNote_12));
        noteViews.add(activity.findViewById(R.id.highlightNote_1_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_2_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_3_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_4_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_5_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_6_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_7_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_8_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_9_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_10_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_11_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_12_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_postfix_1));
        noteViews.add(activity.findViewById(R.id.highlightNote_postfix_2));
        noteViews.add(activity.findViewById(R.id.highlightNote_postfix_3));
        noteViews.add(activity.findViewById(R.id.highlightNote_postfix_4));
        noteViews.add(activity.findViewById(R.id.highlightNote_postfix_5));
        {
            // i labels the error messages and is incremented before the layer checks.
            int i = 1;
            for (View noteView : noteViews) {
                if (noteView == null)
                    throw new RuntimeException("Highlight keyboard note container #" + i + " ref is null");
                i++;
                // Each view's background must be a LayerDrawable holding all four layer ids; each
                // layer is stored keyed by its view.
                Drawable highlightLayer = ((LayerDrawable) noteView.getBackground())
                        .findDrawableByLayerId(R.id.noteHighlightLayer);
                if (highlightLayer == null)
                    throw new RuntimeException("Highlight keyboard note container #" + i + " highlight layer ref is null");
                noteHighlightLayers.put(noteView, highlightLayer);
                TransitionDrawable highlightGreenLayer = (TransitionDrawable)
                        ((LayerDrawable) noteView.getBackground()).findDrawableByLayerId(R.id.noteGreenHighlightLayer);
                if (highlightGreenLayer == null)
                    throw new RuntimeException("Highlight keyboard note container #" + i + " green highlight layer ref is null");
                noteGreenHighlightLayers.put(noteView, highlightGreenLayer);
                GradientDrawable pulseAnimLayer = (GradientDrawable)
                        ((LayerDrawable) noteView.getBackground()).findDrawableByLayerId(R.id.notePulseAnimationLayer);
                if (pulseAnimLayer == null)
                    throw new RuntimeException("Highlight keyboard note container #" + i + " pulse animation layer ref is null");
                notePulseLayers.put(noteView, pulseAnimLayer);
                TransitionDrawable cooldownLayer = (TransitionDrawable)
                        ((LayerDrawable) noteView.getBackground()).findDrawableByLayerId(R.id.noteRedCooldownLayer);
                if (cooldownLayer == null)
                    throw new RuntimeException("Highlight keyboard note container #" + i + " red cooldown layer ref is null");
                noteCooldownLayers.put(noteView, cooldownLayer);
            }
        }
        // Green goes from LightGreen_100 to LightGreen_600 in 500 ms and back, one second per full
        // cycle; blue goes from LightBlue_600 to LightBlue_200 in 250 ms and back, so blue pulses
        // twice as fast.
        greenPulseAnimator = ValueAnimator.ofArgb(
                activity.getResources().getColor(R.color.LightGreen_100, null),
                activity.getResources().getColor(R.color.LightGreen_600, null));
        greenPulseAnimator.setDuration(500);
        greenPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        greenPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        greenPulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        greenPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the interpolated ARGB int; the same value goes to every
                // enrolled layer, so those notes pulse in unison.
                int color = (int) animation.getAnimatedValue();
                for (GradientDrawable layer : greenPulseLayers) {
                    layer.setColor(color);
                }
            }
        });
        bluePulseAnimator = ValueAnimator.ofArgb(
                activity.getResources().getColor(R.color.LightBlue_600, null),
                activity.getResources().getColor(R.color.LightBlue_200, null));
        bluePulseAnimator.setDuration(250);
        bluePulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bluePulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bluePulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bluePulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                for (GradientDrawable layer : bluePulseLayers) {
                    layer.setColor(color);
                }
            }
        });
        // Both start before any layer is enrolled, so a note added later joins the running cycle
        // at its current color.
        greenPulseAnimator.start();
        bluePulseAnimator.start();
        initialized = true;
    }

    //#NOT ALLOWED START
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning and Java serialization are refused: each of these hooks throws, so an instance
        // holding views and animators cannot be copied or written out.
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    private Object writeReplace() {
        throw new RuntimeException("Object cannot be serialized");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new IOException("Object cannot be serialized");
    }

    private Object readResolve() {
        throw new RuntimeException("Object cannot be deserialized");
    }

    private void readObject(ObjectInputStream in) throws IOException {
        throw new IOException("Object cannot be deserialized");
    }

    private static ObjectStreamField[] serialPersistentFields;
    //#NOT ALLOWED END

    public final int getLastNoteIndex() {
        // With 36 views this returns 35, the highest index that setNoteState and startNoteCooldown
        // accept.
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        return noteViews.size() - 1;
    }

    /**
     * noteState 1 shows the plain highlight, 2 leaves the note cleared, 3 starts the green
     * fade-in, and 5 and 6 make the note pulse blue or green. Value 4 or any other value throws,
     * but only after the note has been cleared; an index outside 0 to getLastNoteIndex() throws
     * from the list.
     */
    public final void setNoteState(int noteIndex, int noteState) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        View noteView = noteViews.get(noteIndex);
        // Clearing every layer first keeps states exclusive and cancels a running cooldown or
        // green transition on this note.
        noteCooldownLayers.get(noteView).resetTransition();
        noteGreenHighlightLayers.get(noteView).resetTransition();
        noteHighlightLayers.get(noteView).setAlpha(0);
        noteGreenHighlightLayers.get(noteView).setAlpha(0);
        notePulseLayers.get(noteView).setAlpha(0);
        noteCooldownLayers.get(noteView).setAlpha(0);
        // The pulse layer is taken from the background again and withdrawn from both animator
        // lists, so a cleared note is no longer recolored.
        GradientDrawable pulseAnimLayer = (GradientDrawable)
                ((LayerDrawable) noteView.getBackground()).findDrawableByLayerId(R.id.notePulseAnimationLayer);
        if (greenPulseLayers.contains(pulseAnimLayer))
            greenPulseLayers.remove(pulseAnimLayer);
        if (bluePulseLayers.contains(pulseAnimLayer))
            bluePulseLayers.remove(pulseAnimLayer);
        switch (noteState) {
            case 1:
                noteHighlightLayers.get(noteView).setAlpha(255);
                break;
            case 2:
                noteHighlightLayers.get(noteView).setAlpha(0);
                break;
            case 3:
                // With cross-fade off, the transition's second drawable fades in over 500 ms while
                // the first stays drawn opaque.
                noteGreenHighlightLayers.get(noteView).setCrossFadeEnabled(false);
                noteGreenHighlightLayers.get(noteView).resetTransition();
                noteGreenHighlightLayers.get(noteView).setAlpha(255);
                noteGreenHighlightLayers.get(noteView).startTransition(500);
                break;
            case 5:
                notePulseLayers.get(noteView).setAlpha(255);
                // Example: setNoteState(10, 5) shows note 10's pulse layer and lets the 250 ms
                // blue animator recolor it until the note's state is set again.
                addPulseLayer(bluePulseLayers, noteView);
                break;
            case 6:
                notePulseLayers.get(noteView).setAlpha(255);
                addPulseLayer(greenPulseLayers, noteView);
                break;
            default:
                throw new RuntimeException("Unexpected highlight state value");
        }
    }

    /**
     * The contains check keeps a layer from being enrolled twice; the view's background must hold
     * the pulse layer id, or the cast or lookup fails.
     */
    public final void addPulseLayer(ArrayList<GradientDrawable> layersArray, View view) {
        GradientDrawable pulseAnimLayer = (GradientDrawable)
                ((LayerDrawable) view.getBackground()).findDrawableByLayerId(R.id.notePulseAnimationLayer);
        if (!layersArray.contains(pulseAnimLayer))
            layersArray.add(pulseAnimLayer);
    }

    /**
     * Fades the cooldown layer's first drawable into its second over cooldownDelay milliseconds,
     * with cross-fade on, so the first fades out as the second fades in; for example, 2000 gives a
     * two-second fade. A later setNoteState on this note cancels it.
     */
    public final void startNoteCooldown(int noteIndex, int cooldownDelay) {
        View noteView = noteViews.get(noteIndex);
        noteCooldownLayers.get(noteView).setCrossFadeEnabled(true);
        noteCooldownLayers.get(noteView).resetTransition();
        noteCooldownLayers.get(noteView).setAlpha(255);
        noteCooldownLayers.get(noteView).startTransition(cooldownDelay);
    }

    /**
     * Applies state 2 to every note, hiding all layers and emptying both pulse lists of note
     * layers.
     */
    public final void resetNoteHighlights() {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        for (View noteView : noteViews) {
            setNoteState(noteViews.indexOf(noteView), 2);
        }
    }

    /**
     * Style 1 gives the plain panel with gray_400 text, and style 2 shows the error layer with
     * white text. Both cancel the playback fade first, and an unknown style throws only after the
     * layers have been cleared.
     */
    public final void setMidiPanelStyle(int style) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        midiPlaybackHighlight.resetTransition();
        midiPlaybackHighlight.setAlpha(0);
        midiErrorLayer.setAlpha(0);
        switch (style) {
            case 1:
                midiPanelView.setTextColor(activity.getResources().getColor(R.color.gray_400, null));
                break;
            case 2:
                midiErrorLayer.setAlpha(255);
                midiPanelView.setTextColor(activity.getResources().getColor(R.color.white, null));
                break;
            default:
                throw new RuntimeException("Unexpected MIDI panel style");
        }
    }

    /**
     * duration is in milliseconds. The reset restarts the fade from its first drawable even
     * mid-fade: two calls with 800 made 300 ms apart end 800 ms after the second call.
     */
    public final void startMidiPlaybackHighlight(int duration) {
        if (!initialized)
            throw new RuntimeException("Class or instance is not initialized");
        midiPlaybackHighlight.resetTransition();
        midiPlaybackHighlight.setCrossFadeEnabled(true);
        midiPlaybackHighlight.setAlpha(255);
        midiPlaybackHighlight.startTransition(duration);
    }
}
