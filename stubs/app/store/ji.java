package app.store;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the support library's notification builder (shortened name, not served as a jar
 * here). Fields as the listener sets them: e title, f text, g content intent, h priority, j
 * category, n the notification whose icon and flags callers set; a() builds it on the channel.
 */
public final class ji {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public String j;
    public Notification n = new Notification();

    public ji(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        n.when = System.currentTimeMillis();
    }

    public static CharSequence b(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void c(int flag, boolean on) {
        if (on) {
            n.flags |= flag;
        } else {
            n.flags &= ~flag;
        }
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        // Only the title, text, content intent, icon, time, priority, category and flags reach the
        // notification; the library's builder applies its other settings too.
        Notification notification = builder
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setSmallIcon(n.icon)
                .setWhen(n.when)
                .setPriority(h)
                .setCategory(j)
                .build();
        notification.flags |= n.flags;
        return notification;
    }
}
