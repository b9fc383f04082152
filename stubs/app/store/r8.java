package app.store;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's context helpers (shortened name, not served as a jar here).
 */
public final class r8 {

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int m(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** The permission that keeps a dynamically registered receiver private to this app. */
    public static String y(Context context) {
        // This returns the name without checking that it is granted; the library's helper throws
        // when it is not.
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
