/*
 * Error screen for a failed license check that acts differently depending on whether it was opened
 * during app launch. onStart reads shownDuringAppLaunch from the intent, labels the second button
 * Skip or Back to match, and wires both buttons, with restore going to openPurchaseRestore. When
 * shown at launch, Skip goes on to the home screen and Back sends the whole task to the
 * background. Otherwise both close this screen with a slide-out.
 */
package com.quasatia.pianoquiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public final class xActivityLicenseValidationError extends AppBaseActivity {

    private static ObjectStreamField[] serialPersistentFields;

    // ---------------------------------
    /* Instance */

    /**
     * Whether this dialog was invoked on launch.
     */
    public boolean shownDuringAppLaunch = true;

    // ---------------------------------
    /* Startup */

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_validation_error);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Config parameters
        Intent intent = getIntent();
        // The current field value, true by default, is the fallback when the extra is absent, and
        // a null intent leaves it unchanged.
        if(intent != null)
            shownDuringAppLaunch = intent.getBooleanExtra("shownDuringAppLaunch", shownDuringAppLaunch);

        if(!shownDuringAppLaunch)
            ((Button)findViewById(R.id.buttonSkip)).setText(R.string.back);
        else
            ((Button)findViewById(R.id.buttonSkip)).setText(R.string.skip);

        // Restore purchase
        ((Button)findViewById(R.id.buttonRestore)).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPurchaseRestore(null);
            }
        });

        ((Button)findViewById(R.id.buttonSkip)).setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At launch, Skip opens the home screen and then finishes this one, so the error
                // screen does not stay behind it.
                if(shownDuringAppLaunch)
                {
                    openHomeActivity();
                    finish();
                }
                else {
                    finish();
                    // Called right after finish: there is no enter animation, and this screen
                    // leaves with the slide-right-out animation.
                    overridePendingTransition(0, R.anim.activity_slide_right_out);
                }
            }
        });
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Object cannot be cloned");
    }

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
    public final void onBackPressed() {
        // At launch, Back moves the task to the background instead of finishing. Otherwise this
        // screen closes with the same slide as Skip.
        if(shownDuringAppLaunch)
            moveTaskToBack(true);
        else {
            if(shownDuringAppLaunch)
            {
                openHomeActivity();
                finish();
            }
            else {
                finish();
                overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        }
    }
}
