/*
 * Base activity shared by the quiz screens. onCreate picks the orientation from the screen size,
 * binds the xApplication, opens the app_shared_prefs store and styles the window, and only then
 * sets initialized. Later helpers read keyed labels and an ad-request timestamp from those
 * preferences, keep boolean flags as small files in internal storage, or launch other screens with
 * extras and transition animations. The flag-file and navigation methods throw until onCreate has
 * finished. The final finish and startActivity overrides add a fade, which some open methods avoid
 * by calling super.startActivity and setting their own animation.
 */
package com.quasatia.pianoquiz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.ObjectStreamField;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppBaseActivity extends androidx.appcompat.app.AppCompatActivity {
    private static ObjectStreamField[] serialPersistentFields;
    /**
     * These three are set in onCreate and stay null until then, so no preference helper may run
     * before onCreate.
     */
    public xApplication app = null;
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor prefsEditor = null;

    /**
     * Becomes true at the end of onCreate; the flag-file and navigation methods check it and throw
     * a RuntimeException while it is false.
     */
    public boolean initialized = false;

    /**
     * These are the same prefixes as the literals the chord, interval and scale getters
     * concatenate; for example, getScaleTitle("major") reads the key scale_title_major.
     */
    public String scaleTitlePrefix = "scale_title_";
    public String scaleAbbrPrefix = "scale_abbr_";
    public String intervalTitlePrefix = "interval_title_";
    public String intervalAbbrPrefix = "interval_abbr_";
    public String chordTitlePrefix = "chord_title_";
    public String chordAbbrPrefix = "chord_abbr_";

    /**
     * Returns 0 when no launch count has been stored yet.
     */
    public final int getLaunchCount() {
        return prefs.getInt("applnchcnt", 0);
    }

    /**
     * Reports whether at least 15 minutes have passed since the time recorded by
     * recordAdRequestTime. With no stored value the request is due. A stored value that cannot be
     * parsed is removed and this call returns false, so the next call finds no value and returns
     * true. Example: stored 10:00:00 and now 10:14:59 gives 899 seconds, not due; at 10:15:00 it
     * gives 900, due.
     */
    public final boolean isAdRequestDue() {
        String adsRequestTime = prefs.getString("adsreqcd", "<undefinad>");
        if (adsRequestTime.equals("<undefinad>")) {
            return true;
        }
        // This pattern must match the one in recordAdRequestTime, or parsing fails and the stored
        // time is dropped.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        Date date = new Date();
        Date adsRequestDate = null;
        try {
            adsRequestDate = formatter.parse(adsRequestTime);
        } catch (ParseException p) {
        }

        if (adsRequestDate != null) {
            long dateDiff = new Date().getTime() - adsRequestDate.getTime();
            // Dividing whole milliseconds by 1000 in long arithmetic truncates to whole seconds
            // before the comparison.
            long diffSeconds = Math.round((dateDiff) / (1000));
            return (diffSeconds >= (60 * 15));
        } else {
            // An unreadable timestamp is dropped
            prefsEditor.remove("adsreqcd");
            // commit writes synchronously, while recordAdRequestTime uses apply.
            prefsEditor.commit();
        }

        return false;
    }

    /**
     * Stores the current local time in the text format that isAdRequestDue parses. apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public final void recordAdRequestTime() {
        prefsEditor.putString("adsreqcd", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new Date()));
        prefsEditor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computes the smaller screen side in dp. For example, 1080x2340 pixels at density 2.625
        // gives about 411x891 dp; the smallest width, 411, is below 600, so the device counts as a
        // phone.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float actualHeight = dm.heightPixels;
        float actualWidth = dm.widthPixels;
        float heightDp = actualHeight / dm.density;
        float widthDp = actualWidth / dm.density;
        float smallestWidth = Math.min(widthDp, heightDp);

        boolean isTablet = smallestWidth >= 600.0F;

        // Tablets follow the sensor, phones stay in portrait
        setRequestedOrientation(
                isTablet ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        );

        // getApplicationContext() requires the application class to be xApplication.
        app = getApplicationContext();

        int versionCode;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // getLongVersionCode exists only from API 28; older releases expose the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                long l = pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException p) {
            // getPackageInfo throws NameNotFoundException when the package is not found; here it
            // is rethrown unchecked, which aborts onCreate.
            throw new RuntimeException();
        }

        // Every preference helper depends on these two values being set here, and all writes reuse
        // this single editor.
        prefs = this.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Window window = this.getWindow();
        // An alpha of 127 out of 255 makes the status bar roughly half-transparent black.
        window.setStatusBarColor(Color.argb(127, 0, 0, 0));

        // Display cutout modes exist only from API 28; SHORT_EDGES lets the window extend into a
        // cutout on the short edges of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // This is set last, so the guarded methods stay unusable if any earlier step throws.
        initialized = true;
    }

    /**
     * Returns the label stored under chord_abbr_ plus the argument, or null when none is stored;
     * the interval and scale getters use the same prefix scheme.
     */
    public final String getChordAbbr(String abbr) {
        return prefs.getString("chord_abbr_" + abbr, null);
    }

    public final String getChordTitle(String title) {
        return prefs.getString("chord_title_" + title, null);
    }

    /**
     * Returns true only when the named file in internal storage is a readable regular file. In
     * every other case, including a missing file, the caller's flagValue is returned as the
     * default. setFlagFile creates or deletes the file that this reads.
     */
    public final boolean hasFlagFile(String fileName, boolean flagValue) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        java.io.File f = new java.io.File(getApplicationContext().getFilesDir(), fileName);
        
        boolean fileExists = f.exists();
        if (fileExists) {
            if (f.isFile() && f.canRead()) {
                return true;
            } else {
                return flagValue;
            }
        }

        return flagValue;
    }

    public final String getIntervalAbbr(String abbr) {
        return prefs.getString("interval_abbr_" + abbr, null);
    }

    public final String getIntervalTitle(String title) {
        return prefs.getString("interval_title_" + title, null);
    }

    public final String getScaleAbbr(String abbr) {
        return prefs.getString("scale_abbr_" + abbr, null);
    }

    public final String getScaleTitle(String title) {
        return prefs.getString("scale_title_" + title, null);
    }

    /**
     * Stores a boolean as the presence of a file. True writes a small marker file, overwriting any
     * earlier one in private mode; false deletes it. Any failure while writing becomes a
     * RuntimeException that names the file.
     */
    public final void setFlagFile(String fileName, boolean flagValue) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        if (flagValue) {
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream outputStream = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                outputStream.write("valflag: true".getBytes(StandardCharsets.UTF_8));
            } catch (Throwable th) {
                throw new RuntimeException(String.format("Unable to save the flag file: %s", fileName));
            }
        } else {
            java.io.File f = new java.io.File(getApplicationContext().getFilesDir(), fileName);
            f.delete();
        }
    }

    /**
     * Uses the same marker scheme as setFlagFile with the fixed name licv.f, so
     * hasFlagFile("licv.f", ...) reads the value back.
     */
    public final void setLicenseValidFlag(boolean value) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        if (value) {
            try {
                FileOutputStream outputStream = getApplicationContext().openFileOutput("licv.f", Context.MODE_PRIVATE);
                outputStream.write("valflag: true".getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            } catch (Throwable th) {
                throw new RuntimeException("Unable to save the license validation flag file");
            }
        } else {
            java.io.File f = new java.io.File(getApplicationContext().getFilesDir(), "licv.f");
            f.delete();
        }
    }

    @Override
    public final xApplication getApplicationContext() {
        return ((xApplication) super.getApplicationContext());
    }

    /**
     * Puts the key in the contentKey extra. super.startActivity skips this class's fade, so the
     * slide-in from the bottom applies; AboutCloseClickListener slides the screen back out.
     */
    public final void openAboutActivity(String contentKey) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent aboutActivityIntent = new Intent(this, xActivityAbout.class);
        aboutActivityIntent.putExtra("contentKey", contentKey);
        super.startActivity(aboutActivityIntent);
        overridePendingTransition(R.anim.activity_slide_bottom_in, 0);
    }
    
    /**
     * Goes through the overridden startActivity, so the error screen fades in.
     */
    public final void openErrorActivity(String title) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent errIntent = new Intent(this, xActivityApplicationError.class);
        errIntent.putExtra("title", title);
        startActivity(errIntent);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if home is already in the task, the activities above it are
     * closed and it comes to the top instead of stacking a new copy.
     */
    public final void openHomeActivity() {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent lessonHomeActivityIntent = new Intent(this, xActivityHome.class);
        lessonHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(lessonHomeActivityIntent);
    }

    public final void openLessonHome(String lessonKey) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent lessonHomeActivityIntent = new Intent(this, xActivityLessonHome.class);
        lessonHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        lessonHomeActivityIntent.putExtra(
                "lessonKey",
                lessonKey
        );
        startActivity(lessonHomeActivityIntent);
    }

    /**
     * Works like openLessonHome, but calls super.startActivity so the caller's enter and exit
     * animations replace the fade.
     */
    public final void openLessonHomeWithAnim(String lessonKey, int startEnterAnim, int startExitAnim) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent lessonHomeActivityIntent = new Intent(this, xActivityLessonHome.class);
        lessonHomeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        lessonHomeActivityIntent.putExtra("lessonKey", lessonKey);
        super.startActivity(lessonHomeActivityIntent);
        overridePendingTransition(startEnterAnim, startExitAnim);
    }

    public final void openLicenseError(boolean shownDuringAppLaunch) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent licenseIntent = new Intent(this, xActivityLicenseValidationError.class);
        licenseIntent.putExtra("shownDuringAppLaunch", shownDuringAppLaunch);
        startActivity(licenseIntent);
    }

    /**
     * The product id goes under the extra key lesson_id, the same key that openPurchaseRestore and
     * openTrialNotify use for a lesson key.
     */
    public final void openPurchase(String productId) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent purchaseIntent = new Intent(this, xActivityPurchase.class);
        purchaseIntent.putExtra("lesson_id", productId);
        super.startActivity(purchaseIntent);
        overridePendingTransition(R.anim.activity_slide_right_in, 0);
    }

    public final void openPurchaseRestore(String lessonKey) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent purchaseRestoreIntent = new Intent(this, xActivityPurchaseRestore.class);
        purchaseRestoreIntent.putExtra("lesson_id", lessonKey);
        super.startActivity(purchaseRestoreIntent);
        overridePendingTransition(R.anim.activity_slide_right_in, 0);
    }

    /**
     * putExtra(String, byte) stores the source as a byte extra under mode, so the receiving screen
     * must read it as a byte.
     */
    public final void openTrialNotify(byte source, String lessonKey) {
        if (! initialized) {
            throw new RuntimeException("Class or instance is not initialized");
        }

        Intent trialNotifyIntent = new Intent(this, xActivityTrialNotify.class);
        trialNotifyIntent.putExtra("mode", source);
        trialNotifyIntent.putExtra("lesson_id", lessonKey);
        super.startActivity(trialNotifyIntent);
        overridePendingTransition(
                R.anim.activity_slide_right_in,
                R.anim.activity_no_x_slide_anim
        );
    }

    /**
     * finish and the plain startActivity overrides are final, so every subclass call gets the
     * fade; methods that want another animation call super.startActivity and set their own.
     */
    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_fade_in, R.anim.alpha_fade_out);
    }

    @Override
    public final void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.alpha_fade_in, R.anim.alpha_fade_out);
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.alpha_fade_in, R.anim.alpha_fade_out);
    }
}
