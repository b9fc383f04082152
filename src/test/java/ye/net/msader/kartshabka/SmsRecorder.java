/*
 * Every SMS sent through any SmsManager is appended, in send order, to one static list shared by
 * all managers, and then still handed to the base shadow. A test calls reset() first to clear that
 * list and set the default SMS subscription. It then calls await() to poll until code on other
 * threads has sent enough. The subscription stored with each message comes from the shadowed
 * getSubscriptionId(), which maps a manager built without its own subscription onto that default.
 */
package ye.net.msader.kartshabka;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's SMS service for the tests and the example: keeps every SMS sent (Robolectric's shadow
 * keeps only the last), with the subscription it went out on and its sent intent.
 */
@Implements(SmsManager.class)
public class SmsRecorder extends ShadowSmsManager {
    /**
     * A copy-on-write list lets senders on background threads add while the test thread reads or
     * iterates it.
     */
    public static final List<Sms> SENT = new CopyOnWriteArrayList<>();

    public static final class Sms {
        public final String to;
        public final String text;
        public final int subId;
        public final PendingIntent sentIntent;

        Sms(String to, String text, int subId, PendingIntent sentIntent) {
            this.to = to;
            this.text = text;
            this.subId = subId;
            this.sentIntent = sentIntent;
        }
    }

    @RealObject
    private SmsManager realManager;

    /** Gives the host a default SMS subscription and forgets earlier sends. */
    public static void reset(int defaultSubId) {
        SENT.clear();
        ShadowSmsManager.setDefaultSmsSubscriptionId(defaultSubId);
    }

    /** Waits, a few seconds at most, until at least count SMS were sent, and returns them. */
    public static List<Sms> await(int count) throws InterruptedException {
        // This allows at most 100 sleeps of 50 ms, about five seconds. The live list is returned
        // even when fewer messages arrived, so callers must check its size.
        for (int i = 0; i < 100 && SENT.size() < count; i++) {
            Thread.sleep(50);
        }
        return SENT;
    }

    /** The manager's own subscription, or the host's default SMS subscription for getDefault(). */
    @Implementation
    protected int getSubscriptionId() {
        int subId = ReflectionHelpers.getField(realManager, "mSubId");
        return subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? getDefaultSmsSubscriptionId() : subId;
    }

    @Implementation
    @Override
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        SENT.add(new Sms(to, text, realManager.getSubscriptionId(), sent));
        super.sendTextMessage(to, sc, text, sent, delivered);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        // The parts are joined into one text, and only the first sent intent is kept.
        SENT.add(new Sms(to, String.join("", parts), realManager.getSubscriptionId(), sent == null ? null : sent.get(0)));
        super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
    }
}
