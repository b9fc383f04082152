package app.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Stand-in for the support library's receiver registration from API 26 on (shortened name, not
 * served as a jar here).
 */
public final class t7 {

    public static void a(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        u7.a(context, receiver, filter, permission, handler, flags);
    }
}
