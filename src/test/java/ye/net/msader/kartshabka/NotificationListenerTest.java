/*
 * Robolectric tests that drive NotificationListener by posting wallet notifications. They check
 * the SMS caught by SmsRecorder, the notifications raised and the rows left in SmsDatabaseHelper.
 * Each test starts a new service with SEND_SMS granted, seeds keywords and settings, posts
 * deposits, then polls for SMS, since the listener sends on other threads. The cases cover sales,
 * offers, rewards, stock alerts, dealers, credit dealers, loans, missing phones, guards, retries
 * and the tap target.
 */
package ye.net.msader.kartshabka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.SmsManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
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
        // Releasing before setupService makes the new listener open the database afresh rather
        // than reuse the previous test's helper.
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

    /**
     * Seeds the same way as the database tests: add the keyword, read its id back, then add its
     * cards.
     */
    private int keyword(String keyword, String... cards) {
        db.addKeyword(0, keyword, null);
        int id = count("SELECT id FROM keywords WHERE keyword=?", keyword);
        for (String card : cards) db.addNumber(id, card);
        return id;
    }

    private void exec(String sql, Object... args) {
        db.getWritableDatabase().execSQL(sql, args);
    }

    private int count(String sql, String... args) {
        return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(), sql, args);
    }

    /** Waits for the n-th SMS to this phone, and returns the texts sent to it. */
    private List<String> smsTo(String phone, int n) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Polls up to 100 times at 50 ms, about 5 s in all, rebuilding the list each round; on
        // timeout it returns whatever arrived, so the caller's size check then fails.
        for (int i = 0; i < 100; i++) {
            texts.clear();
            for (SmsRecorder.Sms sms : SmsRecorder.SENT) {
                if (phone.equals(sms.to)) texts.add(sms.text);
            }
            if (texts.size() >= n) break;
            Thread.sleep(50);
        }
        return texts;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void deposit(String text) {
        post(WALLET, "جيب", text);
    }

    private void post(String pkg, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString("android.title", title);
        notification.extras.putString("android.text", text);
        // Only the package, title and text vary; uid, user and post time are this process's and
        // the current time.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void depositMatchingKeywordSendsOldestCardToBuyer() throws Exception {
        int id = keyword("500", "A1", "A2");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1500 ر.ي");
        // The oldest card, A1, goes to the phone read from the text. The sale is logged with the
        // card in extra_data, counted for the buyer and announced in a notification.
        assertEquals(List.of("A1"), smsTo("771234567", 1));
        assertEquals(1, db.countAvailableNumbers(id));
        assertEquals(1, count("SELECT COUNT(*) FROM reply_log WHERE sent_number='A1' AND status='sent' AND extra_data LIKE '%\"card\":\"A1\"%'"));
        assertEquals(1, count("SELECT total_cards FROM sender_registry WHERE phone_number='771234567'"));
        assertEquals("✅ تم إرسال كرت", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void amountIsReadAfterAPhoneThatComesFirst() throws Exception {
        int id = keyword("500", "A1");
        // Here the phone is the title, and the text holds only the amount.
        post(WALLET, "771234567", "تم إيداع مبلغ 500 ر.ي");
        assertEquals(List.of("A1"), smsTo("771234567", 1));
        assertEquals(0, db.countAvailableNumbers(id));
    }

    @Test
    public void offerCardAndFooterFollowTheCard() throws Exception {
        int card = keyword("500", "A1", "A2");
        int offer = keyword("100", "F1");
        exec("INSERT INTO offers (offer_keyword_id, linked_keyword_id) VALUES (?, ?)", offer, card);
        db.saveSetting("footer_message", " شكراً لكم ");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567");
        // The reply is the card, then the free offer card from the linked 100 package, then the
        // footer with its spaces trimmed, each on its own line.
        assertEquals(List.of("A1\n🎁 كرت مجاني: F1\nشكراً لكم"), smsTo("771234567", 1));
        assertEquals(0, db.countAvailableNumbers(offer));
    }

    @Test
    public void pointsGrowUntilThresholdGivesFreeCardAndResetsCount() throws Exception {
        int id = keyword("500", "A1", "A2", "A3", "A4");
        db.saveSetting("auto_reward_enabled", "true");
        // With threshold 2, the first sale reports one point. The second sale reaches 2, adds a
        // free card from the same package (A3) and resets the count, leaving only A4.
        db.saveSetting("reward_threshold", "2");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1000 ر.ي");
        assertEquals("A1\nنقاطك: 1", smsTo("771234567", 1).get(0));
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1500 ر.ي");
        assertEquals("A2\n🎉 مبروك ربحت كرت مجاني: A3", smsTo("771234567", 2).get(1));
        assertEquals(0, db.getRewardCount("771234567", id));
        assertEquals(1, db.countAvailableNumbers(id));
    }

    @Test
    public void sharedFreeOfferPackageGivesTheRewardCard() throws Exception {
        int id = keyword("500", "A1", "A2");
        int free = keyword("100", "F1");
        db.saveSetting("auto_reward_enabled", "true");
        db.saveSetting("reward_threshold", "1");
        // With the shared package switched on, the reward card comes from the package named in
        // free_offer_package_name; threshold 1 rewards the first sale.
        db.saveSetting("use_free_offer_package", "true");
        db.saveSetting("free_offer_package_name", "100");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567");
        assertEquals(List.of("A1\n🎉 مبروك ربحت كرت مجاني: F1"), smsTo("771234567", 1));
        assertEquals(0, db.countAvailableNumbers(free));
        assertEquals(0, db.getRewardCount("771234567", id));
    }

    @Test
    public void lowStockAlertsOwnerUnlessSwitchedOff() throws Exception {
        keyword("500", "A1", "A2", "A3");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567 رصيدك 1000 ر.ي");
        // Three cards less the one sold leaves 2, below the seeded warning threshold of 5, so the
        // seeded owner phone gets the alert.
        assertEquals(List.of("تنبيه هام باقه ابو 500 تبقا منها 2 كروت يرجاء شحنها"), smsTo("777777777", 1));

        db.saveSetting("stock_alert_enabled", "false");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234568 رصيدك 1500 ر.ي");
        assertEquals(1, smsTo("771234568", 1).size());
        // pendingRecipient holds the buyer of the last sale, the value SmsSentReceiver would
        // retry.
        assertEquals("771234568", listener.pendingRecipient);

        db.saveSetting("stock_alert_enabled", "true");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234569 رصيدك 2000 ر.ي");
        assertEquals(1, smsTo("771234569", 1).size());
        assertEquals("771234569", listener.pendingRecipient);
    }

    @Test
    public void dealerDepositOfDiscountedPriceSendsCardToDealer() throws Exception {
        // Commission 10 makes the 500 package cost the dealer 450, so a 450 deposit from the
        // dealer's phone buys from it; the keyword whose name is not a number is not chosen.
        int id = keyword("500", "D1", "D2");
        keyword("باقة", "N1");
        exec("INSERT INTO dealers (name, phone, commission) VALUES ('بقالة', '771111111', 10)");
        deposit("تم إيداع مبلغ 450 ر.ي من 771111111");
        // The same notification posted twice yields one sale: one SMS, one card taken and counters
        // of 1.
        deposit("تم إيداع مبلغ 450 ر.ي من 771111111");
        assertEquals(List.of("D1"), smsTo("771111111", 1));
        assertEquals(1, db.countAvailableNumbers(id));
        assertEquals(1, count("SELECT COUNT(*) FROM dealers WHERE cards_used=1 AND total_sales=1 AND total_amount=450"));
    }

    @Test
    public void creditDealerPaymentIsRecordedOnlyWithAutoPayment() throws Exception {
        int id = keyword("500", "A1");
        exec("INSERT INTO credit_dealers (name, phone, commission, total_credit, auto_payment) VALUES ('وكيل', '772222222', 10, 10000, 1)");
        exec("INSERT INTO credit_dealers (name, phone, commission, total_credit, auto_payment) VALUES ('يدوي', '774444444', 10, 10000, 0)");
        db.recordCreditUsage(1, id, "X1", 5000, "770000000", 10);
        deposit("تم إيداع مبلغ 2000 ر.ي من 772222222");
        // Usage of 5000 less the 10% commission is 4500 owed. After the 2000 payment the reply
        // reports the 10000 total credit less the 2500 still owed, which is 7500.
        assertEquals(List.of("✅تم ايداع ملبلغ:2000﷼\nرصيدكم:7500﷼"), smsTo("772222222", 1));
        assertEquals(2000, db.getCreditPaidTotal(1));

        deposit("تم إيداع مبلغ 500 ر.ي من 774444444");
        // With auto_payment at 0 nothing is recorded, no card is sold and no SMS goes out, so
        // pendingRecipient still holds the first dealer.
        assertEquals(0, db.getCreditPaidTotal(2));
        assertEquals("772222222", listener.pendingRecipient);
        assertEquals(1, db.countAvailableNumbers(id));
    }

    @Test
    public void loanIsClearedAndRemainderBuysACard() throws Exception {
        keyword("600", "C6");
        int remainder = keyword("500", "C5");
        exec("INSERT INTO sender_registry (sender_name, phone_number, loan_amount) VALUES ('علي', '773333333', 100)");
        // The 100 loan is taken from the 600 deposit, and the remaining 500 buys a card from the
        // 500 package, which is sent in an SMS of its own beside the receipt.
        deposit("تم إيداع مبلغ 600 ر.ي من 773333333");
        List<String> texts = smsTo("773333333", 2);
        assertTrue(texts.contains("🎫 كرتك الجديد: C5"));
        assertTrue(texts.contains("✅تم استلام إيداعك:600ريال\n💳تم خصم سلفة:100ريال"));
        assertEquals(0, db.countAvailableNumbers(remainder));
        assertEquals(0, count("SELECT COUNT(*) FROM sender_registry WHERE loan_amount > 0"));
        assertEquals("💰 سداد سلفة", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void smallerDepositLowersTheLoan() throws Exception {
        int id = keyword("500", "C5");
        exec("INSERT INTO sender_registry (sender_name, phone_number, loan_amount) VALUES ('علي', '773333333', 800)");
        // A 500 deposit against an 800 loan goes wholly to the loan: 800 − 500 = 300 remains, and
        // no card is sold.
        deposit("تم إيداع مبلغ 500 ر.ي من 773333333");
        assertEquals(List.of("✅ تم استلام إيداعك: 500 ريال\n💳 تم خصم: 500 ريال\n⚠️ المتبقي من السلفة: 300 ريال"), smsTo("773333333", 1));
        assertEquals(300, count("SELECT loan_amount FROM sender_registry WHERE sender_name='علي'"));
        assertEquals(1, db.countAvailableNumbers(id));
    }

    @Test
    public void buyerWithoutPhoneRaisesAlarmAndKeepsCards() {
        int id = keyword("500", "A1");
        // A name in place of the phone raises an alarm on its own channel; nothing is sent and the
        // card stays.
        deposit("تم إيداع مبلغ 500 ر.ي من علي أحمد");
        Notification alarm = notifications().get(0);
        assertEquals("pending_customer_channel_v3", alarm.getChannelId());
        assertEquals("⚠️ عميل بدون رقم", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(listener.pendingRecipient);
        assertEquals(1, db.countAvailableNumbers(id));
    }

    @Test
    public void guardedNotificationsSendAndWriteNothing() throws Exception {
        int id = keyword("500", "A1", "A2");
        String text = "تم إيداع مبلغ 500 ر.ي من 771234567";
        // Each of these is ignored: another package, a text without the deposit wording, the
        // service switched off, and the licence blocked or expired.
        post("com.other.app", "جيب", text);
        deposit("وصلك 500 ر.ي من 771234567");
        db.saveSetting("service_enabled", "false");
        deposit(text);
        db.saveSetting("service_enabled", "true");
        for (String status : new String[]{"blocked", "expired"}) {
            db.saveLicense("blocked_status", status);
            deposit(text);
        }
        assertNull(listener.pendingRecipient);
        assertEquals(0, count("SELECT COUNT(*) FROM reply_log"));
        assertEquals(0, count("SELECT COUNT(*) FROM sender_registry"));
        assertEquals(2, db.countAvailableNumbers(id));

        db.saveLicense("blocked_status", "active");
        // With the licence back to active, two identical deposits still send only one card.
        deposit(text);
        deposit(text);
        assertEquals(1, smsTo("771234567", 1).size());
        assertEquals(1, db.countAvailableNumbers(id));
    }

    @Test
    public void failedSendIsRetriedInBackgroundOnTheChosenSim() throws Exception {
        keyword("500", "A1");
        // The setting is read as the subscription id, so the first send and its retry both go
        // through sub 2.
        db.saveSetting("selected_sim_id", "2");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567");
        SmsRecorder.Sms sms = SmsRecorder.await(1).get(0);
        assertEquals(2, sms.subId);

        // Firing the recorded sent intent with a failure code and idling the main looper runs the
        // receiver, which hands the pending SMS to background work.
        sms.sentIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        SmsRecorder.Sms retry = SmsRecorder.await(2).get(1);
        assertEquals("771234567", retry.to);
        assertEquals("A1", retry.text);
        assertEquals(2, retry.subId);

        listener.onDestroy();
        // onDestroy unregisters the sent receiver.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == listener.smsSentReceiver));
    }

    @Test
    public void tapOnCardSentNotificationOpensMainActivity() throws Exception {
        keyword("500", "A1");
        deposit("تم إيداع مبلغ 500 ر.ي من 771234567");
        // Tapping the card-sent notification starts MainActivity, whose only view shows the app
        // label.
        notifications().get(0).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(main.getWindow().getDecorView().isShown());
        assertEquals("Kart Shabka", ((TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }
}
