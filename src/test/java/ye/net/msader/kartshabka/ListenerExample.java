/*
 * Runs NotificationListener end to end once, with its inputs taken from system properties. It
 * seeds a keyword and its cards through the listener's own database and posts one notification
 * from the wallet package. It then waits for the sending threads to settle and prints every
 * recorded SMS and every posted notification.
 */
package ye.net.msader.kartshabka;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.store.SmsDatabaseHelper;

/**
 * The start: Robolectric plays Android and the wallet. One keyword with its cards goes in, one
 * wallet notification is posted to NotificationListener, and every SMS and notification it makes
 * is printed. Run it with the README's start command; plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsRecorder.class)
public class ListenerExample {

    @Test
    public void run() throws Exception {
        // Each property overrides its default; cards is a comma-separated list, and each card is
        // trimmed when it is added below.
        String keyword = System.getProperty("keyword", "500");
        String[] cards = System.getProperty("cards", "A1,A2").split(",");
        String title = System.getProperty("title", "جيب");
        String text = System.getProperty("text", "تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1500 ر.ي");

        Application app = RuntimeEnvironment.getApplication();
        SmsRecorder.reset(1);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // setupService creates the service and runs onCreate, which gives it the database used
        // below.
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);

        SmsDatabaseHelper db = listener.database;
        db.addKeyword(0, keyword, null);
        // The keyword's id is not known after adding it, so the list is scanned by name.
        for (Object row : db.getAllKeywords()) {
            Map<?, ?> kw = (Map<?, ?>) row;
            if (keyword.equals(kw.get("keyword"))) {
                for (String card : cards) db.addNumber((Integer) kw.get("id"), card.trim());
            }
        }

        Notification posted = new Notification();
        posted.extras.putString("android.title", title);
        posted.extras.putString("android.text", text);
        // The posting package is the wallet's, the uid and user are this process's, and the post
        // time is now.
        listener.onNotificationPosted(new StatusBarNotification("com.ahd.jaib", "com.ahd.jaib", 1, null,
                Process.myUid(), 0, posted, Process.myUserHandle(), null, System.currentTimeMillis()));

        // The listener sends on its own threads: wait until no new SMS comes for half a second.
        int seen = -1;
        // Stops after 40 rounds of 0.5 s, 20 s in all, or as soon as a round ends with the same
        // count it began with; seen starts at -1, so the first round always runs.
        for (int i = 0; i < 40 && seen != SmsRecorder.SENT.size(); i++) {
            seen = SmsRecorder.SENT.size();
            Thread.sleep(500);
        }
        for (SmsRecorder.Sms sms : SmsRecorder.SENT) {
            System.out.println("SMS to " + sms.to + ": " + sms.text);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
