/*
 * Builds and updates a row of note items inside a container view taken from the activity. Each
 * item is inflated from a layout and has flat and sharp modifier views plus a note-index text
 * view, and these are kept in parallel lists. The constructor must succeed first, and buildItems
 * must then run before any per-note setter, because it fills the lists those setters index. Note
 * indexes are 1-based throughout. A single splitter view is inflated once and reinserted at a
 * chosen position among the items.
 */
package com.quasatia.pianoquiz;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.util.ArrayList;

// Handles the formula items shown on screen
public final class FormulaView extends Object {

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Set only after every lookup in the constructor has succeeded; the setters check it.
     */
    public boolean initialized = false;

    public Activity activity = null;
    public boolean isTablet = false;
    public View formulaContainer = null;
    public LinearLayout itemsContainer = null;
    /**
     * Parallel lists filled by buildItems; entry i holds the views of note i+1.
     */
    public ArrayList<View> itemLayouts = null;
    public ArrayList<View> flatModifierViews = null;
    public ArrayList<View> sharpModifierViews = null;
    public ArrayList<TextView> noteIndexViews = null;
    /**
     * Inflated once and not attached; setSplitterPosition moves this same view among the items.
     */
    public View splitterView = null;

    public FormulaView(Activity sourceActivity, int containerResouceId) {
        // Initialize layout
        this.activity = sourceActivity;
        this.formulaContainer = this.activity.findViewById(containerResouceId);
        if (this.formulaContainer == null)
            throw new RuntimeException("mFormulaContainer is null");
        // The items container is found by tag inside the container, so the layout must tag a child
        // "#items_container".
        this.itemsContainer = this.formulaContainer.findViewWithTag("#items_container");
        if (this.itemsContainer == null)
            throw new RuntimeException("mFormulaItemsContainer is null");
        // With attachToRoot false, the splitter is not added yet but still gets layout parameters
        // suited to itemsContainer.
        this.splitterView = this.activity.getLayoutInflater().inflate(R.layout.formula_splitter, this.itemsContainer, false);
        if (this.splitterView == null)
            throw new RuntimeException("mSplitterView is null");
        // Read from a boolean resource, so the value follows the resource qualifiers matched by
        // the device.
        this.isTablet = this.activity.getResources().getBoolean(R.bool.isTablet);
        // Done
        this.initialized = true;
    }

    /**
     * Each of these hooks throws, so any attempt to serialize or deserialize this object fails.
     */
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

    // Adds formula items into the formula container
    public final void buildItems(int itemsCount) {
        // Up to 8 items keep full size; beyond that they shrink in proportion, e.g. 10 items give
        // 0.8 and 16 give 0.5. On tablets the factor is multiplied by 1.25 and capped at 1, so 10
        // items stay at 1.0 and 16 become 0.625.
        float itemsScale = 1.0f;
        if (itemsCount > 8) {
            itemsScale = 8.0f / (float)itemsCount;
            // Scale bigger for tablet layout
            if (this.isTablet) {
                itemsScale = (float)(itemsScale * 1.25);
                itemsScale = Math.min(1.0f, itemsScale);
            }
        }
        // Clears old items and any inserted splitter, and replaces all four lists, so per-note
        // indexes refer only to the current build.
        this.itemsContainer.removeAllViews();
        this.itemLayouts = new ArrayList<View>();
        this.noteIndexViews = new ArrayList<TextView>();
        this.flatModifierViews = new ArrayList<View>();
        this.sharpModifierViews = new ArrayList<View>();
        for (int i = 0; i < itemsCount; i++) {
            LinearLayout layout = (LinearLayout)(this.activity.getLayoutInflater().inflate(R.layout.formula_item, this.itemsContainer, false));
            // Added before the tag lookups, so if a tagged child is missing the exception comes
            // after the layout is already in the container.
            this.itemsContainer.addView(layout);
            View flatModifier = layout.findViewWithTag("#modifier_flat");
            View sharpModifier = layout.findViewWithTag("#modifier_sharp");
            TextView indexTextView = layout.findViewWithTag("#note_index");
            if (flatModifier == null) throw new RuntimeException("modifierFlat is null");
            if (sharpModifier == null) throw new RuntimeException("modifierSharp is null");
            if (indexTextView == null) throw new RuntimeException("indexTextView is null");
            this.itemLayouts.add(layout);
            this.flatModifierViews.add(flatModifier);
            this.sharpModifierViews.add(sharpModifier);
            this.noteIndexViews.add(indexTextView);
            // Scale controls
            if (itemsScale != 1.0f) {
                DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
                LinearLayout.LayoutParams scaledParams;
                scaledParams = (LinearLayout.LayoutParams)(flatModifier.getLayoutParams());
                // Width and height are multiplied by the factor and truncated to whole pixels.
                scaledParams.width = (int)((float)(scaledParams.width) * itemsScale);
                scaledParams.height = (int)((float)(scaledParams.height) * itemsScale);
                flatModifier.setLayoutParams(scaledParams);
                scaledParams = (LinearLayout.LayoutParams)(sharpModifier.getLayoutParams());
                scaledParams.width = (int)((float)(scaledParams.width) * itemsScale);
                scaledParams.height = (int)((float)(scaledParams.height) * itemsScale);
                sharpModifier.setLayoutParams(scaledParams);
                scaledParams = (LinearLayout.LayoutParams)(indexTextView.getLayoutParams());
                scaledParams.width = (int)((float)(scaledParams.width) * itemsScale);
                scaledParams.height = (int)((float)(scaledParams.height) * itemsScale);
                indexTextView.setLayoutParams(scaledParams);
                // Scale font size
                float fontSize = indexTextView.getTextSize();
                // getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the
                // scaled size is divided by density; e.g. 48 px at density 2 and scale 0.5 gives
                // 12.
                fontSize = fontSize * itemsScale / displayMetrics.density;
                indexTextView.setTextSize(fontSize);
            }
        }
    }

    // Highlights a note in the formula
    public final void highlightNote(int noteIndex) {
        // noteIndex is 1-based: 1 maps to the first item, and 0 or a value past the built count
        // throws IndexOutOfBoundsException.
        this.noteIndexViews.get(noteIndex - 1).setBackgroundResource(R.drawable.background_formula_note_green);
    }

    // Sets note view background style
    // 1 = stroke, 2 = solid color
    public final void setNoteStyle(int noteIndex, int noteStyle) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        if (noteStyle != 1 && noteStyle != 2) {
            throw new RuntimeException("Unexpected style value");
        }
        if (noteStyle == 1) {
            this.noteIndexViews.get(noteIndex - 1).setBackgroundResource(R.drawable.background_formula_note_stroke);
        }
        if (noteStyle == 2) {
            this.noteIndexViews.get(noteIndex - 1).setBackgroundResource(R.drawable.background_formula_note_solid);
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    // Sets item text visibility
    // 0 = visible, 4 = transparent
    public final void setNoteTextVisibility(int noteIndex, int textVisibility) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // 0 and 4 match View.VISIBLE and View.INVISIBLE, but only the text alpha changes, so the
        // item keeps its space and background.
        if (textVisibility != 0 && textVisibility != 4) {
            throw new RuntimeException("Unexpected visibility value");
        }
        TextView textView = this.noteIndexViews.get(noteIndex - 1);
        if (textVisibility == 0) {
            // Visible text is always set to the white color resource, not to whatever color it had
            // before.
            textView.setTextColor(this.activity.getResources().getColor(R.color.white, null));
        } else {
            // Keeps the current color list with alpha set to 0.
            textView.setTextColor(textView.getTextColors().withAlpha(0));
        }
    }

    // Sets note text
    public final void setNoteText(int noteIndex, String noteText) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        this.noteIndexViews.get(noteIndex - 1).setText(noteText);
    }

    // Sets modifier visibility
    // 0 = none, 1 = sharp, 2 = flat
    public final void setNoteModifier(int noteIndex, int noteModifier) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        if (noteModifier != 0 && noteModifier != 1 && noteModifier != 2) {
            throw new RuntimeException("Unexpected noteModifier value");
        }
        View flatModifier = this.flatModifierViews.get(noteIndex - 1);
        View sharpModifier = this.sharpModifierViews.get(noteIndex - 1);
        // Both modifiers are hidden first, so at most one is visible afterwards, and 0 leaves
        // none.
        flatModifier.setVisibility(View.GONE);
        sharpModifier.setVisibility(View.GONE);
        if (noteModifier == 2) {
            flatModifier.setVisibility(View.VISIBLE);
        }
        if (noteModifier == 1) {
            sharpModifier.setVisibility(View.VISIBLE);
        }
    }

    // Sets item visibility
    public final void setItemVisibility(int noteIndex, int visibility) {
        if (!this.initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }
        // Accepted values are those of View.VISIBLE, View.INVISIBLE and View.GONE; 8 takes the
        // item out of the layout.
        if (visibility != 0 && visibility != 4 && visibility != 8) {
            throw new RuntimeException("Unexpected visibility value");
        }
        // Set view visibility
        this.itemLayouts.get(noteIndex - 1).setVisibility(visibility);
    }

    // Sets position of splitter view
    public final void setSplitterPosition(int position) {
        // Cleanup existing
        View existingView = this.itemsContainer.findViewWithTag("#splitter");
        // addView below throws if the splitter still has a parent. The position is 1-based among
        // the container's children: 1 inserts before the first item and 3 after the second, and an
        // index past the child count throws.
        if (existingView != null) {
            this.itemsContainer.removeView(existingView);
        }
        // Move to new position
        this.itemsContainer.addView(this.splitterView, position - 1);
    }
}
