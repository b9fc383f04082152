package ye.net.msader.kartshabka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.store.SmsDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsRecorder.class)
public class NotificationListenerTest {
    private static final String WALLET = "com.ahd.jaib";

    private Application app;
    private NotificationListener listener;
    private SmsDatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SmsDatabaseHelper.release();
        SmsRecorder.reset(1);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        listener = Robolectric.setupService(NotificationListener.class);
        db = listener.database;
    }

    @After
    public void tearDown() {
        SmsDatabaseHelper.release();
    }

    private int keyword(String keyword, String... cards) {
        db.addKeyword(0, keyword, null);
        int id = -1;
        for (Object row : db.getAllKeywords()) {
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) row;
            if (keyword.equals(map.get("keyword"))) id = (Integer) map.get("id");
        }
        for (String card : cards) db.addNumber(id, card);
        return id;
    }

    private void post(String pkg, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString("android.title", title);
        notification.extras.putString("android.text", text);
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void depositMatchingKeywordSendsOldestCardToBuyer() throws Exception {
        int id = keyword("500", "A1", "A2");
        post(WALLET, "جيب", "تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1500 ر.ي");
        List<SmsRecorder.Sms> sent = SmsRecorder.await(1);
        assertEquals("771234567", sent.get(0).to);
        assertEquals("A1", sent.get(0).text);
        assertEquals(1, db.countAvailableNumbers(id));
    }
}
