package app.store;

import android.os.Build;

/**
 * Stand-in for the support library's API level check (shortened name, not served as a jar here).
 */
public final class wp {

    /** True from API 33 on. */
    public static boolean n() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
