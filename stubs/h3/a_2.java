// Stand-in for Google Play Billing's internal helpers (the billing service is not rebuilt):
// logging and reading the response code and debug message of a Play answer.
package h3;

import android.os.Bundle;
import android.util.Log;

public final class a_2 {
    /** Response code of an answer; no answer counts as an error (6) */
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            f(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    /** Debug message of an answer */
    public static String d(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }

    public static void e(String tag, String message) {
        Log.i(tag, message);
    }

    public static void f(String tag, String message) {
        Log.w(tag, message);
    }
}
