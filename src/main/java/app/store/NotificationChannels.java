package app.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * The notification channels the listener posts on. Each id is the one its notification builder
 * names next.
 */
public final class NotificationChannels {

    /**
     * The create methods share nothing that needs preparing, so there is nothing to do here.
     */
    public static void init() {
    }

    public static NotificationChannel createReplyChannel() {
        return new NotificationChannel("reply_channel", "إرسال الكروت", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createLoanChannel() {
        return new NotificationChannel("loan_settlement_channel", "سداد السلف", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createAlarmChannel() {
        return new NotificationChannel("pending_customer_channel_v3", "عملاء بدون رقم", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setSound(NotificationChannel channel, AudioAttributes attrs) {
        channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, attrs);
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static void setShowBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
