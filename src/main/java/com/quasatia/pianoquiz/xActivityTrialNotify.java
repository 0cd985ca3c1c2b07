/*
 * Tells the user about the trial or premium limits and offers buy, restore and close buttons. The
 * first onStart reads a mode byte, defaulting to 0, and a lesson id from the intent. Mode 0
 * reveals the trial text and mode 1 the premium text, each relabelling the close button to back;
 * other modes leave all three info texts hidden. Close and back both go through exitActivity,
 * which finishes for mode 0 or 1 and otherwise opens the lesson home.
 */
package com.quasatia.pianoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public final class xActivityTrialNotify extends AppBaseActivity {

    public static final int defaultFlag;

    private static ObjectStreamField[] serialPersistentFields;

    /**
     * Comes from the intent extra mode and decides both which text shows and how the screen exits.
     */
    public byte mode;

    /**
     * Makes onStart's setup run only once per instance.
     */
    public boolean started = false;

    public String lessonId = null;

    static {
        defaultFlag = 0;
    }

    public xActivityTrialNotify() {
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

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        this.setContentView(R.layout.activity_trial_notification);
    }

    /**
     * Reads the intent once, hides all three info texts, then reveals the one matching the mode.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.started) {
            return;
        }

        this.started = true;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.mode = intent.getByteExtra("mode", (byte) 0);
            this.lessonId = intent.getStringExtra("lesson_id");
        }

        TextView infoTrialView = (TextView)this.findViewById(R.id.textViewInfo_trialNotify);
        TextView infoPremiumView = (TextView)this.findViewById(R.id.textViewInfo_premiumNotify);
        TextView infoCountLimitView = (TextView)this.findViewById(R.id.textViewInfo_taskCountLimit);
        Button buttonSkip = (Button)this.findViewById(R.id.buttonSkipClose);
        // Hidden with GONE, so the hidden texts take no layout space.
        infoTrialView.setVisibility(View.GONE);
        infoPremiumView.setVisibility(View.GONE);
        infoCountLimitView.setVisibility(View.GONE);
        if (this.mode == 0) {
            infoTrialView.setVisibility(View.VISIBLE);
            buttonSkip.setText(this.getString(R.string.back));
        }

        if (this.mode == 1) {
            infoPremiumView.setVisibility(View.VISIBLE);
            buttonSkip.setText(this.getString(R.string.back));
        }

        ((Button)this.findViewById(R.id.buttonPurchase)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the lesson id on so the purchase screen can return to that lesson.
                xActivityTrialNotify.this.openPurchase(xActivityTrialNotify.this.lessonId);
            }
        });
        ((Button)this.findViewById(R.id.buttonRestore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also passes the lesson id, so the restore screen can return to the same lesson.
                xActivityTrialNotify.this.openPurchaseRestore(xActivityTrialNotify.this.lessonId);
            }
        });
        ((Button)this.findViewById(R.id.buttonSkipClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                xActivityTrialNotify.this.exitActivity();
            }
        });
    }

    /**
     * Modes 0 and 1 finish with slide-right-out. Any other value, for example 2, opens the lesson
     * home for lessonId instead.
     */
    public final void exitActivity() {
        byte modeFlag = this.mode;
        if (modeFlag == 0 || modeFlag == 1) {
            this.finish();
            this.overridePendingTransition(0, R.anim.activity_slide_right_out);

        } else {
            this.openLessonHome(this.lessonId);
        }
    }

    /**
     * Does not call the default handling, so back always leaves through exitActivity.
     */
    @Override
    public final void onBackPressed() {
        this.exitActivity();
    }
}
