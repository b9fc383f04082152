/*
 * Robolectric tests of SmsDatabaseHelper on a real SQLite file, with a new singleton for each
 * test. Writes go through the helper's API or through raw SQL in exec, and reads come back through
 * count. One test builds the file with the older DatabaseHelper and checks that the new helper
 * upgrades it and keeps its rows. The others cover card assignment, loans, credit balances, the
 * sender registry, rewards, updates, settings and licence values.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.example.smsqaid.database.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsDatabaseHelperTest {
    private Application app;
    private SmsDatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SmsDatabaseHelper.release();
        db = SmsDatabaseHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        SmsDatabaseHelper.release();
    }

    private void exec(String sql, Object... args) {
        db.getWritableDatabase().execSQL(sql, args);
    }

    /**
     * longForQuery returns the first column of the first row, so this also reads single values
     * such as an id, not only COUNT(*).
     */
    private int count(String sql, String... args) {
        return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(), sql, args);
    }

    /**
     * Adds the keyword, reads its id back by name, then adds each card under it; the id is what
     * assignment and counting calls take.
     */
    private int keyword(String keyword, String... cards) {
        db.addKeyword(0, keyword, null);
        int id = count("SELECT id FROM keywords WHERE keyword=?", keyword);
        for (String card : cards) db.addNumber(id, card);
        return id;
    }

    /**
     * Maps every user table to its column names; TreeMap and TreeSet sort both, so two schemas
     * compare equal whatever order SQLite lists them in.
     */
    private static Map<String, Set<String>> schema(SQLiteDatabase sql) {
        Map<String, Set<String>> tables = new TreeMap<>();
        try (Cursor t = sql.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (t.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                try (Cursor c = sql.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.add(c.getString(1));
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }

    @Test
    public void freshDatabaseAndUpgradeFromTheOlderHelperHaveTheSameSchema() {
        Map<String, Set<String>> fresh = schema(db.getReadableDatabase());
        // A fresh database has 15 tables and comes seeded with default settings and allowed
        // senders.
        assertEquals(15, fresh.size());
        assertEquals("5", db.getSetting("warning_threshold", null));
        assertEquals("777777777", db.getSetting("owner_phone", null));
        assertTrue(db.isAllowedSender("com.ahd.jaib"));
        assertFalse(db.isAllowedSender("co.ysys.floosak"));

        // Drops the new helper and its file, and clears the older helper's singleton, so the older
        // helper builds its own schema in an empty file.
        SmsDatabaseHelper.release();
        app.deleteDatabase("smsqaiddb.db");
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        DatabaseHelper old = DatabaseHelper.getInstance(app);
        old.addKeyword("500", null, 0);
        old.addNumber(1, "A1");
        old.saveOrUpdateSender("علي", "771234567", null, "500");
        old.addDealer("بقالة", "771111111", 10, 20);
        old.addKeyword("1000", null, 1);
        old.addOffer(2, 1);
        old.addDealerCard(1, 1, "D1");
        old.close();

        db = SmsDatabaseHelper.getInstance(app);
        SQLiteDatabase upgraded = db.getReadableDatabase();
        // The upgraded file reaches version 24. Each fresh table must exist with at least the
        // fresh columns, while extra columns left from the older schema are allowed.
        assertEquals(24, upgraded.getVersion());
        Map<String, Set<String>> after = schema(upgraded);
        for (Map.Entry<String, Set<String>> table : fresh.entrySet()) {
            assertTrue(table.getKey(), after.containsKey(table.getKey()) && after.get(table.getKey()).containsAll(table.getValue()));
        }
        // Rows written by the older helper survive: one unused card under keyword id 1, the
        // sender's phone and the dealer's commission. A setting the older schema lacked gets its
        // default.
        assertEquals(1, db.countAvailableNumbers(1));
        assertEquals("771234567", db.getLatestSenderByName("علي").get("phone_number"));
        assertEquals(10, (int) (Integer) db.getDealerByPhone("771111111").get("commission"));
        assertEquals("false", db.getSetting("auto_reward_enabled", null));

        exec("INSERT INTO credit_dealers (name, phone) VALUES ('وكيل', '772222222')");
        assertTrue(db.recordCreditUsage(1, 1, "X1", 500, "770000000", 10));
        db.clearAllTables();
        for (String table : after.keySet()) {
            // app_updates is left out, so it is not part of what clearAllTables is checked to
            // empty.
            if (!table.equals("app_updates")) assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table));
        }
    }

    @Test
    public void cardsAreAssignedOldestFirstByKeywordOrId() {
        int id = keyword("500", "A1", "A2", "A3");
        keyword("1000");
        // Spaces around the keyword are trimmed, and the keyword's id as a string selects the same
        // pool, so the two calls get A1 then A2, oldest first.
        assertEquals("A1", db.assignNumberForKeyword(" 500 ", "771234567"));
        assertEquals("A2", db.assignNumberForKeyword(String.valueOf(id), "771234567"));
        // Blank input, an unknown keyword and a keyword with no cards all return null and mark
        // nothing used, which is why exactly two rows end up used.
        assertNull(db.assignNumberForKeyword(" ", "771234567"));
        assertNull(db.assignNumberForKeyword("750", "771234567"));
        assertNull(db.assignNumberForKeyword("1000", "771234567"));
        assertEquals(1, db.countAvailableNumbers(id));
        assertEquals("A3", ((Map<?, ?>) db.getAvailableNumbers().get(0)).get("number_code"));
        assertEquals(2, count("SELECT COUNT(*) FROM numbers_pool WHERE status='used' AND assigned_to='771234567'"));

        // clearAllTables also removes the seeded settings and allowed senders, not only user data.
        db.clearAllTables();
        assertEquals(0, count("SELECT COUNT(*) FROM keywords") + count("SELECT COUNT(*) FROM numbers_pool")
                + count("SELECT COUNT(*) FROM settings") + count("SELECT COUNT(*) FROM allowed_senders"));
    }

    @Test
    public void loanIsGivenOnlyWhenEveryCheckPasses() {
        // Rows 1 and 2 share one phone but only row 1 is approved; row 3 is approved with no
        // phone, so each error branch can be reached in turn.
        exec("INSERT INTO sender_registry (sender_name, phone_number, loan_approved) VALUES ('علي', '771234567', 1)");
        exec("INSERT INTO sender_registry (sender_name, phone_number, loan_approved) VALUES ('علي جيب', '771234567', 0)");
        exec("INSERT INTO sender_registry (sender_name, phone_number, loan_approved) VALUES ('سالم', NULL, 1)");
        assertEquals("خطأ: عميل غير موجود", db.processLoan(99));
        assertEquals("خطأ: العميل غير مفعّل", db.processLoan(2));
        assertEquals("خطأ: لا يوجد رقم", db.processLoan(3));
        // A loan draws from the keyword named 100; it is refused while that keyword is missing,
        // and again while it has no card.
        assertEquals("خطأ: لا توجد باقة 100", db.processLoan(1));
        int id = keyword("100");
        assertEquals("خطأ: لا توجد كروت متاحة", db.processLoan(1));
        db.addNumber(id, "L1");

        // Success returns the card after the prefix, and the 100 loan is written to both rows with
        // that phone, so a second request is refused and quotes the amount owed.
        assertEquals("تم:L1", db.processLoan(1));
        assertEquals(0, db.countAvailableNumbers(id));
        assertEquals(2, count("SELECT COUNT(*) FROM sender_registry WHERE phone_number='771234567' AND loan_amount=100"));
        assertEquals("خطأ: عليه سلفة سابقة (100 ريال)", db.processLoan(1));

        // Resetting through row 2 clears the loan on both rows, since the two share the phone.
        assertTrue(db.resetSenderLoan(2));
        assertEquals(0, count("SELECT COUNT(*) FROM sender_registry WHERE loan_amount > 0"));
    }

    @Test
    public void creditBalanceIsPricesLessCommissionLessPayments() {
        int id = keyword("500");
        exec("INSERT INTO credit_dealers (name, phone, commission, total_credit) VALUES ('وكيل', '772222222', 10, 10000)");
        // Commission 10 is a percentage: 3000 + 2000 = 5000 in card prices, less 10% is 4500, and
        // less the 1500 + 500 paid gives the balance of 2500.
        assertTrue(db.recordCreditUsage(1, id, "X1", 3000, "770000000", 10));
        assertTrue(db.recordCreditUsage(1, id, "X2", 2000, "770000001", 10));
        assertEquals(2, (int) (Integer) db.getCreditDealerByPhone("772222222").get("used_credit"));
        assertEquals(0, db.getCreditPaidTotal(1));
        assertTrue(db.addCreditPayment(1, 1500, null));
        assertTrue(db.addCreditPayment(1, 500, "transfer"));
        assertEquals(2000, db.getCreditPaidTotal(1));
        assertEquals(2500, db.getCreditBalance(1, 10));
        // The payment with a null type is stored as cash; the other keeps transfer.
        assertEquals(1, count("SELECT COUNT(*) FROM credit_payments WHERE payment_type='cash'"));
    }

    @Test
    public void registryRewardsUpdatesSettingsAndLicence() throws Exception {
        // Upserts go by name. The nine-digit value becomes the phone, 4521 fills the account
        // number along with the newer keyword, and 12345678 with an empty keyword changes none of
        // the asserted fields.
        db.upsertSender("علي", "771234567", "500");
        db.upsertSender("علي", "4521", "1000");
        db.upsertSender("علي", "12345678", "");
        db.recordSenderCard("علي");
        HashMap<?, ?> ali = db.getLatestSenderByName("علي");
        assertEquals("771234567", ali.get("phone_number"));
        assertEquals("4521", ali.get("account_number"));
        assertEquals("1000", ali.get("last_keyword"));
        assertEquals(1, (int) (Integer) ali.get("total_cards"));
        int id = (Integer) ali.get("id");
        assertEquals("علي", db.getSenderRegistryById(id).get("sender_name"));
        assertNull(db.getSenderRegistryById(id + 1));
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM sender_registry WHERE id=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            JSONObject json = SmsDatabaseHelper.senderToJson(c, "علي");
            assertEquals("771234567", json.getString("phone_number"));
            assertEquals(0, json.getInt("loan_amount"));
        }

        // Reward counts are kept per phone and keyword id; resetting a pair that has no row
        // returns false.
        assertFalse(db.resetRewardCount("771234567", 1));
        db.incrementReward("771234567", 1);
        db.incrementReward("771234567", 1);
        db.incrementReward("771234567", 2);
        assertEquals(2, db.getRewardCount("771234567", 1));
        assertTrue(db.resetRewardCount("771234567", 1));
        assertEquals(0, db.getRewardCount("771234567", 1));
        assertEquals(1, db.getRewardCount("771234567", 2));

        db.saveAppUpdate(2, "1.1", "optional", "تحديث", "", "", "1MB", 7, 24);
        db.saveAppUpdate(3, "1.2", "mandatory", "تحديث", "", "", "1MB", 7, 24);
        // Saving an update replaces the stored one, leaving a single row with the latest version
        // code, 3.
        assertEquals(1, count("SELECT COUNT(*) FROM app_updates"));
        assertEquals(3, count("SELECT version_code FROM app_updates"));

        assertTrue(db.saveSetting("warning_threshold", "2"));
        assertEquals("2", db.getSetting("warning_threshold", "20"));
        assertEquals("20", db.getSetting("missing", "20"));
        // Licence values are upserted by key: two saves leave one row holding the later value.
        assertNull(db.getLicenseValue("blocked_status"));
        db.saveLicense("blocked_status", "active");
        db.saveLicense("blocked_status", "blocked");
        assertEquals("blocked", db.getLicenseValue("blocked_status"));
        assertEquals(1, count("SELECT COUNT(*) FROM licensing_store"));
    }
}
