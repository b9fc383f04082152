/*
 * Reads phone, message and subId from its input, with a missing subId read as -1 for the default
 * SIM, and sends the text through the manager that SmsSendTask.managerFor picks.
 */
package ye.net.msader.kartshabka;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

import app.store.SmsSendTask;
import app.store.j8;

/**
 * The background work that NotificationListener.enqueueSms schedules: sends the SMS in its input
 * (phone, message, subId). It sends without a sent intent, so a lasting failure is not retried.
 */
public final class SmsWorker implements Runnable {
    private final j8 input;

    /** The scheduler hands every worker the app context; sending needs only the input. */
    public SmsWorker(Context context, j8 input) {
        this.input = input;
    }

    @Override
    public void run() {
        String phone = input.getString("phone");
        String message = input.getString("message");
        int subId = input.getInt("subId", -1);
        try {
            SmsManager smsManager = SmsSendTask.managerFor(subId);
            ArrayList<String> parts = smsManager.divideMessage(message);
            // Always uses the multipart call, even for a text that divides into one part, and
            // passes no sent or delivery intents, so no status broadcast comes back.
            smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
