/*
 * Keeps the listener it was built with. When a status arrives that is not OK, it enqueues the
 * listener's pendingRecipient, pendingMessage and pendingSimId, as those fields stand when the
 * broadcast arrives.
 */
package app.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ye.net.msader.kartshabka.NotificationListener;

/**
 * Hears the sent status of the listener's SMS. When sending failed, the listener's pending SMS is
 * handed to background work to be sent again.
 */
public final class SmsSentReceiver extends BroadcastReceiver {
    private final NotificationListener listener;

    public SmsSentReceiver(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any code other than RESULT_OK, such as a generic failure, counts as a failed send.
        if (getResultCode() != Activity.RESULT_OK) {
            NotificationListener.enqueueSms(context, listener.pendingRecipient, listener.pendingMessage, listener.pendingSimId);
        }
    }
}
