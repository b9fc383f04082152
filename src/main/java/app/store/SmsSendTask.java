/*
 * Sends the one SMS held in its constructor fields when run. run() gets the manager for the SIM
 * and builds a broadcast intent for the send status. It then asks the manager to split the text
 * and sends it as a single message or as several parts, depending on how many parts come back.
 */
package app.store;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import ye.net.msader.kartshabka.NotificationListener;

/**
 * Sends one SMS off the main thread: on the chosen SIM subscription (or the default one when simId
 * is -1), in parts when the text is long, with a sent intent that SmsSentReceiver hears.
 */
public final class SmsSendTask implements Runnable {
    public static final String ACTION_SMS_SENT = "ye.net.msader.kartshabka.SMS_SENT";

    private final NotificationListener listener;
    private final int simId;
    private final String message;
    private final String phone;

    public SmsSendTask(NotificationListener listener, int simId, String message, String phone) {
        this.listener = listener;
        this.simId = simId;
        this.message = message;
        this.phone = phone;
    }

    /** The SMS manager of that SIM subscription, or the default one for -1. */
    public static SmsManager managerFor(int simId) {
        // -1 is the only value that selects the default manager; any other value is passed on as a
        // subscription id.
        return simId != -1 ? SmsManager.getSmsManagerForSubscriptionId(simId) : SmsManager.getDefault();
    }

    @Override
    public void run() {
        try {
            SmsManager smsManager = managerFor(simId);
            Intent sentIntent = new Intent(ACTION_SMS_SENT).setPackage(listener.getPackageName());
            // The send status comes back as the result code of this broadcast, and SmsSentReceiver
            // reads that code.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(listener, 0, sentIntent, PendingIntent.FLAG_IMMUTABLE);
            ArrayList<String> parts = smsManager.divideMessage(message);
            if (parts.size() > 1) {
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                // Every part gets the same pending intent, so a three-part text fires the sent
                // broadcast three times, once for each part.
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPendingIntent);
                }
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(phone, null, message, sentPendingIntent, null);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
