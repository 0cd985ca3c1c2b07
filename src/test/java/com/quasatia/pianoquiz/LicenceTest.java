/*
 * Walks the licence screens under Robolectric: the launcher with licv.f present and a full
 * licence, the licence validation error screen in its launch and non-launch forms, purchase
 * restore with no purchase, and the trial notice. start idles the main looper after setup so work
 * posted during creation has run, and click returns the intent the click recorded, which the next
 * start consumes. The tests check which activity each button starts, the extras it passes, and how
 * the stored licence type and the licv.f file change.
 */
package com.quasatia.pianoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Cast to the app's application class for the licence type getter and setter.
     */
    private final xApplication app = (xApplication) RuntimeEnvironment.getApplication();

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithLicenceFlagEndsOnLicenceErrorAsTrial() throws Exception {
        // The launch path is entered with licv.f holding this text and the stored type set to
        // full.
        AppFiles.write("licv.f", "valflag: true");
        app.setLicenseType("full");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        xActivityLauncher launcher = Robolectric.buildActivity(xActivityLauncher.class, launch).setup().get();

        Intent next = null;
        // Sleeps first, then idles and checks, up to 200 rounds of 25 ms, about 5 seconds, because
        // the next screen is recorded only after the launcher's work off the main thread.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(xActivityLicenseValidationError.class.getName(), next.getComponent().getClassName());
        // The error screen is told it was shown during launch, the licence has fallen back to
        // trial and licv.f is gone.
        assertTrue(next.getBooleanExtra("shownDuringAppLaunch", false));
        assertEquals("trial", app.getLicenseType());
        assertFalse(new File(app.getFilesDir(), "licv.f").exists());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void restoreWithoutPurchaseEndsOnRestoreErrorAsTrial() {
        // Starting from validation_error, a restore that finds no purchase must end as trial.
        app.setLicenseType("validation_error");
        xActivityLicenseValidationError error = start(xActivityLicenseValidationError.class,
                new Intent(app, xActivityLicenseValidationError.class).putExtra("shownDuringAppLaunch", false));
        xActivityPurchaseRestore restore = start(xActivityPurchaseRestore.class, click(error, R.id.buttonRestore));

        // Failure is reported through the restore screen's alert container and its title.
        assertEquals(View.VISIBLE, restore.findViewById(R.id.alertPageContainer).getVisibility());
        assertEquals(app.getString(R.string.purchase_activity_purchase_restore_error), text(restore, R.id.textViewAlertTitle));
        assertEquals("trial", app.getLicenseType());
        assertFalse(new File(app.getFilesDir(), "licv.f").exists());

        // The alert's back link closes the restore screen.
        restore.findViewById(R.id.textLinkBack2).performClick();
        assertTrue(restore.isFinishing());
    }

    @Test
    public void trialNoticeButtonsOpenPurchaseRestoreAndClose() {
        xActivityHome home = start(xActivityHome.class, new Intent(app, xActivityHome.class));
        // The byte 1 and the lesson key are passed as given; the checks below show this call shows
        // the premium text, hides the trial text and labels the close button Back.
        home.openTrialNotify((byte) 1, "scales");
        xActivityTrialNotify notice = start(xActivityTrialNotify.class, shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.textViewInfo_premiumNotify).getVisibility());
        assertEquals(View.GONE, notice.findViewById(R.id.textViewInfo_trialNotify).getVisibility());
        assertEquals(app.getString(R.string.back), text(notice, R.id.buttonSkipClose));

        Intent purchase = click(notice, R.id.buttonPurchase);
        assertEquals(xActivityPurchase.class.getName(), purchase.getComponent().getClassName());
        // Purchase and restore both carry the lesson key as lesson_id.
        assertEquals("scales", purchase.getStringExtra("lesson_id"));
        Intent restore = click(notice, R.id.buttonRestore);
        assertEquals(xActivityPurchaseRestore.class.getName(), restore.getComponent().getClassName());
        assertEquals("scales", restore.getStringExtra("lesson_id"));
        click(notice, R.id.buttonSkipClose);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void licenceErrorAtLaunchRestoresOrSkipsHome() {
        xActivityLicenseValidationError error = start(xActivityLicenseValidationError.class,
                new Intent(app, xActivityLicenseValidationError.class).putExtra("shownDuringAppLaunch", true));
        // Shown during launch, the dismiss button reads Skip.
        assertEquals(app.getString(R.string.skip), ((Button) error.findViewById(R.id.buttonSkip)).getText().toString());

        Intent restore = click(error, R.id.buttonRestore);
        assertEquals(xActivityPurchaseRestore.class.getName(), restore.getComponent().getClassName());
        // Opened from the launch form, restore gets no lesson_id.
        assertNull(restore.getStringExtra("lesson_id"));
        Intent home = click(error, R.id.buttonSkip);
        assertEquals(xActivityHome.class.getName(), home.getComponent().getClassName());
        // Skip starts home and finishes the error screen.
        assertTrue(error.isFinishing());
    }
}
