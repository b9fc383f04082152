/*
 * Robolectric tests of the older DatabaseHelper's API, with a new singleton for each test. They
 * cover keywords and cards, allowed senders, the archive and offers, settings with stats and
 * licence values, the sender registry, and dealers with their cards and balances. Ids are never
 * assumed; keywordId and the getAll lists recover them after each insert.
 */
package com.example.smsqaid.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Clearing the static instance keeps getInstance from returning a helper left by an
        // earlier test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans getAllKeywords for the name and returns its id, or -1 when no keyword has it.
     */
    private int keywordId(String keyword) {
        for (Map<String, Object> kw : db.getAllKeywords()) {
            if (keyword.equals(kw.get("keyword"))) return (Integer) kw.get("id");
        }
        return -1;
    }

    @Test
    public void keywordsAndTheirCards() {
        assertTrue(db.addKeyword("500", "باقة", 0));
        // Keyword names are unique, and so are card codes across keywords: A1 is refused under a
        // second keyword.
        assertFalse(db.addKeyword("500", "مكررة", 0));
        assertTrue(db.addKeyword("100", null, 1));
        int k500 = keywordId("500");
        int k100 = keywordId("100");
        assertTrue(db.updateKeyword(k100, "1000", "باقة كبيرة", 0));
        // The update also sets is_active to 0, and the renamed keyword is the first entry in
        // getAllKeywords.
        assertEquals(0, (int) (Integer) db.getAllKeywords().get(0).get("is_active"));
        assertEquals("1000", db.getAllKeywords().get(0).get("keyword"));

        assertTrue(db.addNumber(k500, "A1"));
        assertTrue(db.addNumber(k500, "A2"));
        assertFalse(db.addNumber(k100, "A1"));
        // Index 1 of getAllNumbers is A1; updateNumberStatus moves it from available to used and
        // records the buyer in assigned_to.
        int a1 = (Integer) db.getAllNumbers().get(1).get("id");
        assertTrue(db.updateNumberStatus(a1, "771234567"));
        assertEquals(1, db.getAvailableNumbersCount(k500));
        assertEquals(1, db.getUsedNumbersCount(k500));
        assertEquals("A2", db.getAvailableNumbers(k500).get(0).get("number_code"));
        assertEquals("771234567", db.getAllNumbers().get(1).get("assigned_to"));
        assertTrue(db.deleteNumber(a1));
        assertEquals(1, db.getAllNumbers().size());

        // Deleting a keyword also deletes its cards, so no numbers remain.
        assertTrue(db.deleteKeyword(k500));
        assertEquals(1, db.getAllKeywords().size());
        assertEquals(0, db.getAllNumbers().size());
    }

    @Test
    public void allowedSenders() {
        // The seeded list allows some wallet senders and not others.
        assertTrue(db.isSenderAllowed("Jaib"));
        assertFalse(db.isSenderAllowed("YCASH"));
        // A null type is stored as phone, and adding the same name twice is refused.
        assertTrue(db.addSender("+967-771234567", null, null));
        assertFalse(db.addSender("+967-771234567", "مكرر", "phone"));
        // A query written with a space instead of the dash still matches the stored sender.
        assertTrue(db.isSenderAllowed("+967 771234567"));
        List<Map<String, Object>> senders = db.getAllSenders();
        Map<String, Object> added = senders.get(senders.size() - 1);
        assertEquals("+967-771234567", added.get("name"));
        assertEquals("phone", added.get("sender_type"));
        int id = (Integer) added.get("id");
        assertTrue(db.updateSender(id, "+967-771234567", "عميل", "phone", 0));
        // With is_active at 0 the sender is no longer allowed.
        assertFalse(db.isSenderAllowed("967771234567"));
        assertTrue(db.deleteSender(id));
        assertEquals(senders.size() - 1, db.getAllSenders().size());
    }

    @Test
    public void archiveAndOffers() throws Exception {
        // A null status, sender name and source fall back to sent, an empty string and Noti.
        assertTrue(db.addToArchive("Jaib", null, "تم إيداع 500", "500", "A1", null, null, null));
        int id = (Integer) db.getAllArchive().get(0).get("id");
        Map<String, Object> record = db.getArchiveRecord(id);
        assertEquals("sent", record.get("status"));
        assertEquals("", record.get("sender_name"));
        assertEquals("Noti", db.getArchiveJSON().getJSONObject(0).getString("source"));
        // Passing a null number when only the status changes leaves sent_number as it was.
        assertTrue(db.updateArchiveRecord(id, "failed", null));
        assertEquals("failed", db.getArchiveRecord(id).get("status"));
        assertEquals("A1", db.getArchiveRecord(id).get("sent_number"));
        db.addToArchive("Jaib", "علي", "x", null, null, "sent", "Manual", null);
        assertTrue(db.deleteArchiveRecord(id));
        assertEquals(1, db.getAllArchive().size());
        assertTrue(db.clearArchive());
        // clearArchive returns false once there is nothing left to delete.
        assertFalse(db.clearArchive());

        db.addKeyword("500", null, 0);
        db.addKeyword("100", null, 1);
        int k500 = keywordId("500");
        int k100 = keywordId("100");
        // The first argument is the offer keyword and the second the keyword it is linked to;
        // offers are listed only under the linked keyword.
        assertTrue(db.addOffer(k100, k500));
        assertEquals(k100, (int) (Integer) db.getOffersForKeyword(k500).get(0).get("offer_keyword_id"));
        assertTrue(db.getOffersForKeyword(k100).isEmpty());
        JSONObject offer = db.getOffersJSON().getJSONObject(0);
        assertEquals("100", offer.getString("offer_keyword"));
        assertEquals("500", offer.getString("linked_keyword"));
        assertTrue(db.deleteOffer(offer.getInt("id")));
        assertEquals(0, db.getOffersJSON().length());
    }

    @Test
    public void settingsStatsAndLicensing() {
        // service_enabled is seeded as true, and a missing key returns the default given.
        assertEquals("true", db.getSetting("service_enabled", "x"));
        assertEquals("x", db.getSetting("missing", "x"));
        assertTrue(db.updateSetting("service_enabled", "false"));
        assertEquals("false", db.getSetting("service_enabled", "x"));

        db.addKeyword("500", null, 0);
        db.addNumber(keywordId("500"), "A1");
        db.addNumber(keywordId("500"), "A2");
        db.updateNumberStatus((Integer) db.getAllNumbers().get(0).get("id"), "771234567");
        db.addToArchive("Jaib", "علي", "x", "500", "A2", "sent", "Noti", "");
        Map<String, Integer> stats = db.getStats();
        assertEquals(1, (int) stats.get("keywords"));
        assertEquals(1, (int) stats.get("availableNumbers"));
        assertEquals(1, (int) stats.get("usedNumbers"));
        // No sender is added in this test, so 6 is the size of the seeded allowed-sender list;
        // replies counts the one archive row.
        assertEquals(6, (int) stats.get("senders"));
        assertEquals(1, (int) stats.get("replies"));

        assertNull(db.getLicensingValue("blocked_status"));
        db.saveLicensingValue("blocked_status", "active");
        // Saving an existing key overwrites it, so the later value is read back.
        db.saveLicensingValue("blocked_status", "expired");
        assertEquals("expired", db.getLicensingValue("blocked_status"));
    }

    @Test
    public void senderRegistry() throws Exception {
        // A nine-digit value is kept as the phone. The later 4521 under the same name goes to
        // account_number without replacing the phone, and last_keyword follows the newer call.
        assertTrue(db.saveOrUpdateSender("علي", "771234567", null, "500"));
        assertTrue(db.saveOrUpdateSender("علي", "4521", null, "1000"));
        Map<String, Object> ali = db.findSenderByName("علي");
        assertEquals("771234567", ali.get("phone_number"));
        assertEquals("4521", ali.get("account_number"));
        assertEquals("1000", ali.get("last_keyword"));
        // An eight-digit value is not taken as a phone, so this sender has no phone and keeps the
        // given account, 99.
        assertTrue(db.saveOrUpdateSender("سالم", "12345678", "99", null));
        Map<String, Object> salem = db.findSenderByName("سالم");
        assertNull(salem.get("phone_number"));
        assertEquals("99", salem.get("account_number"));

        int aliId = (Integer) ali.get("id");
        assertTrue(db.incrementSenderCards("علي"));
        // Incrementing an unknown name returns false.
        assertFalse(db.incrementSenderCards("مجهول"));
        assertEquals(1, (int) (Integer) db.findSenderById(aliId).get("total_cards"));
        // 7712 is part of the stored phone for that name, and 733 is not.
        assertEquals(aliId, (int) (Integer) db.findSenderByPartialNumber("علي", "7712").get("id"));
        assertNull(db.findSenderByPartialNumber("علي", "733"));

        // Pending senders are those with no phone; giving one a phone removes it from this list,
        // while the full registry still holds both.
        JSONArray pending = db.getPendingSendersJSON();
        assertEquals(1, pending.length());
        assertEquals("سالم", pending.getJSONObject(0).getString("sender_name"));
        int salemId = pending.getJSONObject(0).getInt("id");
        assertTrue(db.updateSenderPhone(salemId, "733333333"));
        assertEquals(0, db.getPendingSendersJSON().length());
        assertEquals(2, db.getAllRegistrySendersJSON().length());
        assertTrue(db.deleteSenderRegistry(salemId));
        assertNull(db.findSenderById(salemId));
    }

    @Test
    public void dealersAndTheirCards() throws Exception {
        db.addKeyword("500", null, 0);
        int k500 = keywordId("500");
        assertTrue(db.addDealer("بقالة", "771111111", 10, 20));
        JSONObject dealer = db.getDealersJSON().getJSONObject(0);
        int id = dealer.getInt("id");
        assertEquals(1, dealer.getInt("is_active"));
        assertEquals(10, (int) (Integer) db.findDealerByPhone("771111111").get("commission"));
        assertEquals("بقالة", db.findDealerById(id).get("name"));

        // With price 500 and commission 10, the second call counts 450, so total_amount is 500 +
        // 450 = 950 over two cards, while balance holds 500.
        db.updateDealerSales(id, 500);
        db.updateDealerSalesSimple(id, 500, 10);
        Map<String, Object> sold = db.findDealerByPhone("771111111");
        assertEquals(2, (int) (Integer) sold.get("cards_used"));
        assertEquals(950, (int) (Integer) sold.get("total_amount"));
        assertEquals(500, (int) (Integer) sold.get("balance"));

        assertTrue(db.addDealerCard(id, k500, "D1"));
        assertTrue(db.addDealerCard(id, k500, "D2"));
        assertTrue(db.addDealerCard(id, k500, "D3"));
        int d1 = (Integer) db.getAvailableDealerCards(id, k500).get(0).get("id");
        assertTrue(db.useDealerCard(d1, "770000000"));
        assertEquals(2, db.getDealerAvailableCardsCount(id, k500));
        assertEquals(1, db.getUsedDealerCardsCount(id, k500));
        assertEquals(3, db.getDealerTotalCardsCount(id, k500));
        assertEquals("770000000", db.getDealerCardsJSON(id).getJSONObject(2).getString("assigned_to"));
        // The stats line shows 1 card used against the limit of 20 given to addDealer, and 450
        // owed: the 500 price less 10%.
        assertEquals("📊 بقالة\nباقة[500] 1/20عليكم450ريال\nالاجمالي عليكم 450ريال", db.getDealerStats(id));
        assertTrue(db.deleteDealerCard(d1));
        assertEquals(2, db.getDealerCardsJSON(id).length());

        // A reset zeroes cards_used and balance but keeps total_sales at 2.
        assertTrue(db.resetDealerBalance(id));
        Map<String, Object> reset = db.findDealerByPhone("771111111");
        assertEquals(0, (int) (Integer) reset.get("cards_used"));
        assertEquals(0, (int) (Integer) reset.get("balance"));
        assertEquals(2, (int) (Integer) reset.get("total_sales"));

        // Once inactive, the dealer is no longer found by phone; deleting the dealer also removes
        // its cards.
        assertTrue(db.updateDealer(id, "بقالة", "771111111", 10, 20, 0));
        assertNull(db.findDealerByPhone("771111111"));
        assertTrue(db.deleteDealer(id));
        assertEquals(0, db.getDealerCardsJSON(id).length());
        assertEquals(0, db.getDealersJSON().length());
    }
}
