/*
 * Keeps the app's SQLite store. It builds the schema, migrates older installs, and offers one
 * method per read or write on these tables: the keyword and number pool, allowed senders, reply
 * log, settings, offers, sender registry, licensing pairs, dealers and dealer cards. Callers share
 * one helper from getInstance. Every data method fetches the database from it and closes it again
 * before returning normally, so no cursor outlives a call. Rows come back as Maps or org.json
 * arrays keyed by the column names. Pool rows and dealer cards both move from status 'available'
 * to 'used' through the update methods.
 */
package com.example.smsqaid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * File name under the app's database directory; changing it makes SQLiteOpenHelper start a new
     * empty database instead of migrating the old one.
     */
    private static final String DATABASE_NAME = "smsqaiddb.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. Fresh installs get
     * onCreate, which replays only the version-12 block that creates the dealer tables.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Public table names. The column names used by every query in this class come from the CREATE
     * statements below, and the Map and JSON keys repeat those column names.
     */
    public static final String TABLE_SENDER_REGISTRY = "sender_registry";
    public static final String TABLE_KEYWORDS = "keywords";
    public static final String TABLE_NUMBERS_POOL = "numbers_pool";
    public static final String TABLE_ALLOWED_SENDERS = "allowed_senders";
    public static final String TABLE_REPLY_LOG = "reply_log";
    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_OFFERS = "offers";
    public static final String TABLE_LICENSING_STORE = "licensing_store";
    public static final String TABLE_DEALERS = "dealers";
    public static final String TABLE_DEALER_CARDS = "dealer_cards";
    
    /**
     * Process-wide helper, filled lazily by getInstance; every caller shares it and the
     * SQLiteOpenHelper state inside it.
     */
    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads arriving first at once cannot build two helpers. The application
     * context is stored rather than the caller's, so an Activity passed in is not kept alive by
     * the static field.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Private so getInstance is the way to get a helper. SQLiteOpenHelper opens nothing here; the
     * file is created or upgraded on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper(Context context) { 
        super(context, DATABASE_NAME, null, DATABASE_VERSION); 
    }

    /**
     * Runs once, when the database file does not exist yet. It creates the current shape of every
     * table except the dealer tables directly and seeds settings and allowed senders, then hands
     * the version-12 step to onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // keyword is UNIQUE, so addKeyword returns false for a second row with the same text;
        // is_offer marks keywords that can take part in offers.
        db.execSQL("CREATE TABLE " + TABLE_KEYWORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "keyword TEXT NOT NULL UNIQUE," +
                "description TEXT," +
                "is_active INTEGER DEFAULT 1," +
                "is_offer INTEGER DEFAULT 0," +
                "created_at INTEGER)");
        
        // number_code is UNIQUE across the whole pool, not per keyword, so the same code cannot
        // sit under two keywords. status holds 'available' or 'used' as written by addNumber and
        // updateNumberStatus.
        db.execSQL("CREATE TABLE " + TABLE_NUMBERS_POOL + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "keyword_id INTEGER NOT NULL," +
                "number_code TEXT NOT NULL UNIQUE," +
                "status TEXT DEFAULT 'available'," +
                "assigned_to TEXT," +
                "assigned_at INTEGER," +
                "FOREIGN KEY(keyword_id) REFERENCES " + TABLE_KEYWORDS + "(id))");
        
        // sender holds what isSenderAllowed compares against; sender_type is stored for display,
        // 'phone' by default and 'name' for the seeded rows. UNIQUE on sender makes the seed
        // inserts below and in onUpgrade skip rows that already exist.
        db.execSQL("CREATE TABLE " + TABLE_ALLOWED_SENDERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sender TEXT NOT NULL UNIQUE," +
                "name TEXT," +
                "sender_type TEXT DEFAULT 'phone'," +
                "is_active INTEGER DEFAULT 1," +
                "created_at INTEGER)");
        
        // One row per handled message. addToArchive fills it, and updateArchiveRecord later
        // rewrites status or sent_number by id.
        db.execSQL("CREATE TABLE " + TABLE_REPLY_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sender TEXT," +
                "sender_name TEXT," +
                "received_message TEXT," +
                "matched_keyword TEXT," +
                "sent_number TEXT," +
                "source TEXT DEFAULT 'Noti'," +
                "extra_data TEXT," +
                "status TEXT," +
                "timestamp INTEGER)");
        
        // setting_key is UNIQUE, which lets updateSetting replace a row on conflict and lets the
        // seed statements use INSERT OR IGNORE.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "setting_key TEXT NOT NULL UNIQUE," +
                "setting_value TEXT," +
                "category TEXT DEFAULT 'general')");
        // Each row pairs two keyword ids: getOffersForKeyword looks rows up by linked_keyword_id
        // and hands back offer_keyword_id.
        db.execSQL("CREATE TABLE " + TABLE_OFFERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "offer_keyword_id INTEGER NOT NULL," +
                "linked_keyword_id INTEGER NOT NULL," +
                "is_active INTEGER DEFAULT 1," +
                "FOREIGN KEY(offer_keyword_id) REFERENCES " + TABLE_KEYWORDS + "(id)," +
                "FOREIGN KEY(linked_keyword_id) REFERENCES " + TABLE_KEYWORDS + "(id))");
        // Neither sender_name nor account_number is UNIQUE, so registry lookups take the first or
        // the most recently used match.
        db.execSQL("CREATE TABLE " + TABLE_SENDER_REGISTRY + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sender_name TEXT NOT NULL," +
                "phone_number TEXT," +
                "account_number TEXT," +
                "last_keyword TEXT," +
                "total_cards INTEGER DEFAULT 0," +
                "last_used INTEGER)");

        // Plain key/value table read and written by getLicensingValue and saveLicensingValue; IF
        // NOT EXISTS matches the version-11 upgrade statement.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LICENSING_STORE + " (key TEXT PRIMARY KEY, value TEXT)");

        // INSERT OR IGNORE keeps any value already present under the same key, so these seeds
        // never overwrite a stored setting.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_SETTINGS + " (setting_key, setting_value, category) VALUES " +
                "('offers_enabled', 'true', 'general')");
        
        // Defaults read through getSetting. Values are text, so the flags are stored as the
        // strings 'true' and 'false', not as numbers.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_SETTINGS + " (setting_key, setting_value, category) VALUES " +
                "('service_enabled', 'true', 'general')," +
                "('default_reply', 'شكراً لتواصلك. رقمك الخاص هو: ', 'general')," +
                "('enable_notification', 'true', 'general')," +
                "('enable_archive', 'true', 'general')," +
                "('allow_all_senders', 'false', 'security')");
        
        // warning_threshold and the quiet hour bounds are also text: a digit string and 'HH:mm'
        // strings that the reader has to parse.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_SETTINGS + " (setting_key, setting_value, category) VALUES " +
                "('owner_phone', '777777777', 'general')," +
                "('stock_alert_enabled', 'true', 'general')," +
                "('warning_threshold', '5', 'general')," +
                "('quiet_hours_enabled', 'false', 'general')," +
                "('quiet_start', '23:00', 'general')," +
                "('quiet_end', '06:00', 'general')");
        
        // Seeded allowed senders. Each service appears twice, once as an SMS sender name and once
        // as an app package id, both typed 'name'. Rows seeded with is_active 0 fail
        // isSenderAllowed until updateSender sets them to 1.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_ALLOWED_SENDERS + " (sender, name, sender_type, is_active) VALUES " +
                "('Jaib', 'جيب (Jaib SMS)', 'name', 1)," +
                "('com.ypc.jaib', 'جيب (Jaib إشعار)', 'name', 1)," +
                "('Jawali', 'جوالي (Jawali SMS)', 'name', 1)," +
                "('ye.ymobile.wallet', 'جوالي (Jawali إشعار)', 'name', 1)," +
                "('ONE Cash', 'ون كاش (One Cash SMS)', 'name', 1)," +
                "('com.onecashye.wallet', 'ون كاش (One Cash إشعار)', 'name', 1)," +
                "('CASHMOBILE', 'كاش موبايل (Cash Mobile SMS)', 'name', 0)," +
                "('com.cashmobile.wallet', 'كاش موبايل (Cash Mobile إشعار)', 'name', 0)," +
                "('MAHFAZATI', 'محفظتي (Mahfazati SMS)', 'name', 0)," +
                "('com.mahfazati.wallet', 'محفظتي (Mahfazati إشعار)', 'name', 0)," +
                "('MOBILEMONEY', 'موبايل موني (Mobile Money SMS)', 'name', 0)," +
                "('com.mobilemoney.wallet', 'موبايل موني (Mobile Money إشعار)', 'name', 0)," +
                "('MFLOUS', 'إم فلوس (M-Flous SMS)', 'name', 0)," +
                "('com.mflous.wallet', 'إم فلوس (M-Flous إشعار)', 'name', 0)," +
                "('YCASH', 'واي كاش (YCash SMS)', 'name', 0)," +
                "('com.ycash.wallet', 'واي كاش (YCash إشعار)', 'name', 0)");

        // dealers and dealer_cards are made only by the version-12 block.
        onUpgrade(db, 11, DATABASE_VERSION);
    }
    
    /**
     * Each step has its own oldVersion check, and they run in ascending order, so an install at
     * any older version gets every later step once. Example: oldVersion 9 runs the 10, 11 and 12
     * steps. onCreate calls this with oldVersion 11, so only the last step runs there.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds is_deleted for installs older than version 3. ADD COLUMN fails if the column
        // already exists, so each ALTER step must stay behind the version check that introduced
        // it.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_REPLY_LOG + " ADD COLUMN is_deleted INTEGER DEFAULT 0");
        }
        // Sender rows added at version 4. The UNIQUE sender column means a row already present is
        // skipped instead of failing the upgrade.
        if (oldVersion < 4) {
            db.execSQL("INSERT OR IGNORE INTO " + TABLE_ALLOWED_SENDERS + " (sender, name, sender_type, is_active) VALUES " +
                    "('Jaib', 'Jaib', 'name', 1)," +
                    "('com.ahd.jaib', 'Jaib إشعارات', 'name', 1)");
        }
        // Offers table as it stood at version 5, without the foreign key clauses onCreate adds. IF
        // NOT EXISTS makes it a no-op when the table is already there.
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_OFFERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "offer_keyword_id INTEGER NOT NULL," +
                    "linked_keyword_id INTEGER NOT NULL," +
                    "is_active INTEGER DEFAULT 1)");
        }
        if (oldVersion < 6) {
            // Existing keywords take the default 0, so none of them count as offers after the
            // upgrade.
            db.execSQL("ALTER TABLE " + TABLE_KEYWORDS + " ADD COLUMN is_offer INTEGER DEFAULT 0");
        }
        // Old log rows read back source 'Noti' from the column default and extra_data as NULL.
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE " + TABLE_REPLY_LOG + " ADD COLUMN source TEXT DEFAULT 'Noti'");
            db.execSQL("ALTER TABLE " + TABLE_REPLY_LOG + " ADD COLUMN extra_data TEXT");
        }
        // Same sender list that onCreate now seeds. Rows already present by sender are ignored, so
        // any is_active change a user made survives the upgrade.
        if (oldVersion < 8) {
            db.execSQL("INSERT OR IGNORE INTO " + TABLE_ALLOWED_SENDERS + " (sender, name, sender_type, is_active) VALUES " +
                    "('Jawali', 'جوالي (Jawali SMS)', 'name', 1)," +
                    "('ye.ymobile.wallet', 'جوالي (Jawali إشعار)', 'name', 1)," +
                    "('ONE Cash', 'ون كاش (One Cash SMS)', 'name', 1)," +
                    "('com.onecashye.wallet', 'ون كاش (One Cash إشعار)', 'name', 1)," +
                    "('CASHMOBILE', 'كاش موبايل (Cash Mobile SMS)', 'name', 0)," +
                    "('com.cashmobile.wallet', 'كاش موبايل (Cash Mobile إشعار)', 'name', 0)," +
                    "('MAHFAZATI', 'محفظتي (Mahfazati SMS)', 'name', 0)," +
                    "('com.mahfazati.wallet', 'محفظتي (Mahfazati إشعار)', 'name', 0)," +
                    "('MOBILEMONEY', 'موبايل موني (Mobile Money SMS)', 'name', 0)," +
                    "('com.mobilemoney.wallet', 'موبايل موني (Mobile Money إشعار)', 'name', 0)," +
                    "('MFLOUS', 'إم فلوس (M-Flous SMS)', 'name', 0)," +
                    "('com.mflous.wallet', 'إم فلوس (M-Flous إشعار)', 'name', 0)," +
                    "('YCASH', 'واي كاش (YCash SMS)', 'name', 0)," +
                    "('com.ycash.wallet', 'واي كاش (YCash إشعار)', 'name', 0)");
        }
        // Creates sender_registry without last_keyword; the version-10 step adds that column, so
        // an upgrade from below 9 ends with the same columns that onCreate makes.
        if (oldVersion < 9) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SENDER_REGISTRY + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sender_name TEXT NOT NULL," +
                    "phone_number TEXT," +
                    "account_number TEXT," +
                    "total_cards INTEGER DEFAULT 0," +
                    "last_used INTEGER)");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE " + TABLE_SENDER_REGISTRY + " ADD COLUMN last_keyword TEXT");
        }
        if (oldVersion < 11) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LICENSING_STORE + " (key TEXT PRIMARY KEY, value TEXT)");
        }
        // Dealer tables. dealer_cards holds per-dealer codes in the same status scheme as
        // numbers_pool, but number_code is not UNIQUE here. The dealer counters are plain integers
        // changed by the updateDealerSales methods and zeroed in part by resetDealerBalance.
        if (oldVersion < 12) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEALERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "phone TEXT," +
                    "commission INTEGER DEFAULT 0," +
                    "max_cards INTEGER DEFAULT 0," +
                    "cards_used INTEGER DEFAULT 0," +
                    "total_sales INTEGER DEFAULT 0," +
                    "total_amount INTEGER DEFAULT 0," +
                    "balance INTEGER DEFAULT 0," +
                    "is_active INTEGER DEFAULT 1," +
                    "created_at INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEALER_CARDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "dealer_id INTEGER NOT NULL," +
                    "keyword_id INTEGER NOT NULL," +
                    "number_code TEXT NOT NULL," +
                    "status TEXT DEFAULT 'available'," +
                    "assigned_to TEXT," +
                    "assigned_at INTEGER," +
                    "FOREIGN KEY(dealer_id) REFERENCES " + TABLE_DEALERS + "(id)," +
                    "FOREIGN KEY(keyword_id) REFERENCES " + TABLE_KEYWORDS + "(id))");
        }
    }
    
    /**
     * Inserts a keyword with is_active left at its default 1. SQLiteDatabase.insert returns -1 on
     * failure, such as keyword text that is already present, so false means nothing was written.
     */
    public boolean addKeyword(String keyword, String description, int isOffer) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("description", description);
        values.put("is_offer", isOffer);
        values.put("created_at", System.currentTimeMillis());
        long result = db.insert(TABLE_KEYWORDS, null, values);
        db.close();
        return result != -1;
    }
    
    /**
     * Newest first by id; each map carries all six columns of the fresh schema under their column
     * names.
     */
    public List<Map<String, Object>> getAllKeywords() {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_KEYWORDS + " ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("keyword", cursor.getString(cursor.getColumnIndexOrThrow("keyword")));
            item.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
            item.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
            item.put("is_offer", cursor.getInt(cursor.getColumnIndexOrThrow("is_offer")));
            item.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    /**
     * Overwrites keyword, description and is_active for one id; is_offer and created_at keep their
     * values. Returns false when no row has that id.
     */
    public boolean updateKeyword(int id, String keyword, String description, int isActive) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("description", description);
        values.put("is_active", isActive);
        int result = db.update(TABLE_KEYWORDS, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * The keyword's pool rows are removed first so none keep a keyword_id with no keyword. Offer
     * and dealer card rows naming this id are not touched. The result reflects only the keyword
     * row, so an absent id returns false.
     */
    public boolean deleteKeyword(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NUMBERS_POOL, "keyword_id=?", new String[]{String.valueOf(id)});
        int result = db.delete(TABLE_KEYWORDS, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * New codes always start as 'available'. Returns false when the insert fails, for example when
     * number_code already exists under any keyword.
     */
    public boolean addNumber(int keywordId, String numberCode) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("keyword_id", keywordId);
        values.put("number_code", numberCode);
        values.put("status", "available");
        long result = db.insert(TABLE_NUMBERS_POOL, null, values);
        db.close();
        return result != -1;
    }
    
    /**
     * Every pool row for every keyword and status, newest id first.
     */
    public List<Map<String, Object>> getAllNumbers() {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NUMBERS_POOL + " ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("keyword_id")));
            item.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
            item.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
            item.put("assigned_to", cursor.getString(cursor.getColumnIndexOrThrow("assigned_to")));
            item.put("assigned_at", cursor.getLong(cursor.getColumnIndexOrThrow("assigned_at")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    /**
     * Only id and number_code are returned. There is no ORDER BY, so the order of the available
     * rows is whatever SQLite yields, not necessarily oldest first.
     */
    public List<Map<String, Object>> getAvailableNumbers(int keywordId) {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NUMBERS_POOL + " WHERE keyword_id=? AND status='available'", new String[]{String.valueOf(keywordId)});
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    /**
     * COUNT(*) always yields exactly one row, so moveToFirst needs no check; the result is 0 when
     * the keyword has no available codes.
     */
    public int getAvailableNumbersCount(int keywordId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NUMBERS_POOL + " WHERE keyword_id=? AND status='available'", new String[]{String.valueOf(keywordId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }
    
    /**
     * Same shape as getAvailableNumbersCount for status 'used'; a row with any other status is
     * counted by neither method.
     */
    public int getUsedNumbersCount(int keywordId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NUMBERS_POOL + " WHERE keyword_id=? AND status='used'", new String[]{String.valueOf(keywordId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }
    
    /**
     * Marks a pool row used and stamps the assignee and the current time. It does not check the
     * current status, so a second call on one id keeps the later assignee and time. Returns false
     * only when the id does not exist.
     */
    public boolean updateNumberStatus(int id, String assignedTo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "used");
        values.put("assigned_to", assignedTo);
        values.put("assigned_at", System.currentTimeMillis());
        int result = db.update(TABLE_NUMBERS_POOL, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * Removes the row whatever its status, so a used code also drops out of getUsedNumbersCount
     * and getStats.
     */
    public boolean deleteNumber(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_NUMBERS_POOL, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * A null name falls back to the sender text, and a null type falls back to 'phone'; is_active
     * takes its default 1. A sender string already present makes the insert fail, and the method
     * returns false.
     */
    public boolean addSender(String sender, String name, String senderType) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("name", name != null ? name : sender);
        values.put("sender_type", senderType != null ? senderType : "phone");
        values.put("created_at", System.currentTimeMillis());
        long result = db.insert(TABLE_ALLOWED_SENDERS, null, values);
        db.close();
        return result != -1;
    }
    
    /**
     * Oldest first by id, so the rows seeded at creation lead the list.
     */
    public List<Map<String, Object>> getAllSenders() {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ALLOWED_SENDERS + " ORDER BY id ASC", null);
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("sender", cursor.getString(cursor.getColumnIndexOrThrow("sender")));
            item.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            item.put("sender_type", cursor.getString(cursor.getColumnIndexOrThrow("sender_type")));
            item.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
            item.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    /**
     * Rewrites all four fields. Unlike addSender there are no null fallbacks, so a null name or
     * type is stored as NULL.
     */
    public boolean updateSender(int id, String sender, String name, String senderType, int isActive) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("name", name);
        values.put("sender_type", senderType);
        values.put("is_active", isActive);
        int result = db.update(TABLE_ALLOWED_SENDERS, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    public boolean deleteSender(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_ALLOWED_SENDERS, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * Passes when an active row matches the sender text exactly, or when the stored value with '+'
     * and '-' removed equals the incoming value with every non-digit removed. Example: a stored
     * '+12-345' and an incoming '12345' both reduce to '12345' and match. A stored '12 345' does
     * not, because spaces stay on the stored side. A null sender throws NullPointerException at
     * replaceAll.
     */
    public boolean isSenderAllowed(String sender) {
        String normalizedSender = sender.replaceAll("[^0-9]", "");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE_ALLOWED_SENDERS + " WHERE is_active=1 AND (sender=? OR REPLACE(REPLACE(sender, '+', ''), '-', '')=?)", new String[]{sender, normalizedSender});
        boolean allowed = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return allowed;
    }
    
    /**
     * Null arguments become '' for sender_name, matched_keyword, sent_number and extra_data,
     * 'Noti' for source, and 'sent' for status. sender and received_message are stored as given.
     * The timestamp is taken here, not from the caller.
     */
    public boolean addToArchive(String sender, String senderName, String receivedMessage, String matchedKeyword, String sentNumber, String status, String source, String extraData) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sender", sender);
        values.put("sender_name", senderName != null ? senderName : "");
        values.put("received_message", receivedMessage);
        values.put("matched_keyword", matchedKeyword != null ? matchedKeyword : "");
        values.put("sent_number", sentNumber != null ? sentNumber : "");
        values.put("source", source != null ? source : "Noti");
        values.put("extra_data", extraData != null ? extraData : "");
        values.put("status", status != null ? status : "sent");
        values.put("timestamp", System.currentTimeMillis());
        long result = db.insert(TABLE_REPLY_LOG, null, values);
        db.close();
        return result != -1;
    }

    /**
     * Newest first by timestamp; each map holds every column that the fresh schema gives
     * reply_log.
     */
    public List<Map<String, Object>> getAllArchive() {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REPLY_LOG + " ORDER BY timestamp DESC", null);
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("sender", cursor.getString(cursor.getColumnIndexOrThrow("sender")));
            item.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
            item.put("received_message", cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
            item.put("matched_keyword", cursor.getString(cursor.getColumnIndexOrThrow("matched_keyword")));
            item.put("sent_number", cursor.getString(cursor.getColumnIndexOrThrow("sent_number")));
            item.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
            item.put("extra_data", cursor.getString(cursor.getColumnIndexOrThrow("extra_data")));
            item.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
            item.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    public boolean deleteArchiveRecord(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_REPLY_LOG, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * Deletes every reply_log row in one statement. With AUTOINCREMENT, later ids continue from
     * the highest id ever used instead of restarting at 1.
     */
    public boolean clearArchive() {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_REPLY_LOG, null, null);
        db.close();
        return result > 0;
    }
    
    /**
     * Stores an active pair without looking for an identical one, so two calls with the same ids
     * give two rows, and getOffersForKeyword returns both.
     */
    public boolean addOffer(int offerKeywordId, int linkedKeywordId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_keyword_id", offerKeywordId);
        values.put("linked_keyword_id", linkedKeywordId);
        values.put("is_active", 1);
        long result = db.insert(TABLE_OFFERS, null, values);
        db.close();
        return result != -1;
    }
    
    /**
     * Only active rows for the given linked keyword, each reduced to the offer row id and the
     * offer keyword id.
     */
    public List<Map<String, Object>> getOffersForKeyword(int linkedKeywordId) {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_OFFERS + " WHERE linked_keyword_id=? AND is_active=1", new String[]{String.valueOf(linkedKeywordId)});
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("offer_keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("offer_keyword_id")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }
    
    public boolean deleteOffer(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_OFFERS, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }
    
    /**
     * defaultValue is returned only when no row exists for key. An existing row always replaces
     * it, even when its text is empty.
     */
    public String getSetting(String key, String defaultValue) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT setting_value FROM " + TABLE_SETTINGS + " WHERE setting_key=?", new String[]{key});
        String value = defaultValue;
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return value;
    }
    
    /**
     * CONFLICT_REPLACE on the UNIQUE setting_key makes this an upsert. SQLite's REPLACE deletes
     * the old row and inserts a new one, so the id changes and category falls back to its default
     * 'general'. Example: saving allow_all_senders leaves its category 'general' instead of
     * 'security'.
     */
    public boolean updateSetting(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("setting_key", key);
        values.put("setting_value", value);
        long result = db.insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return result != -1;
    }
    
    /**
     * Five counts from one open database: all keywords (active or not), available and used pool
     * codes, active allowed senders, and every reply_log row. Each cursor is closed before the
     * variable is reused for the next query.
     */
    public Map<String, Integer> getStats() {
        Map<String, Integer> stats = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_KEYWORDS, null);
        cursor.moveToFirst();
        stats.put("keywords", cursor.getInt(0));
        cursor.close();
        cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NUMBERS_POOL + " WHERE status='available'", null);
        cursor.moveToFirst();
        stats.put("availableNumbers", cursor.getInt(0));
        cursor.close();
        cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NUMBERS_POOL + " WHERE status='used'", null);
        cursor.moveToFirst();
        stats.put("usedNumbers", cursor.getInt(0));
        cursor.close();
        cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_ALLOWED_SENDERS + " WHERE is_active=1", null);
        cursor.moveToFirst();
        stats.put("senders", cursor.getInt(0));
        cursor.close();
        cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_REPLY_LOG, null);
        cursor.moveToFirst();
        stats.put("replies", cursor.getInt(0));
        cursor.close();
        db.close();
        return stats;
    }

    /**
     * Upsert on the primary key, so the value stored for key is replaced. The row id returned by
     * the insert is discarded.
     */
    public void saveLicensingValue(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(TABLE_LICENSING_STORE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Returns null when the key has never been saved.
     */
    public String getLicensingValue(String key) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM " + TABLE_LICENSING_STORE + " WHERE key=?", new String[]{key});
        String value = null;
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return value;
    }

    /**
     * Looks up the registry row by accountNumber when one is given, falling back to sender_name,
     * then updates that row or inserts a new one. Returns false only when the insert fails. An
     * update that matched no row still returns true, because the update count is compared with -1,
     * not with 0.
     */
    public boolean saveOrUpdateSender(String senderName, String phoneNumber, String accountNumber, String lastKeyword) {
        SQLiteDatabase db = getWritableDatabase();
        long result = -1;
        
        Cursor cursor;
        // If no row has this account number, the name lookup runs instead; the first cursor is
        // closed before the variable is reused.
        if (accountNumber != null && !accountNumber.isEmpty()) {
            cursor = db.rawQuery("SELECT id, phone_number, account_number FROM " + TABLE_SENDER_REGISTRY + " WHERE account_number=?", new String[]{accountNumber});
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = db.rawQuery("SELECT id, phone_number, account_number FROM " + TABLE_SENDER_REGISTRY + " WHERE sender_name=?", new String[]{senderName});
            }
        } else {
            cursor = db.rawQuery("SELECT id, phone_number, account_number FROM " + TABLE_SENDER_REGISTRY + " WHERE sender_name=?", new String[]{senderName});
        }
        
        // Several rows may share a sender_name and the query has no ORDER BY, so the first row
        // SQLite returns is the one updated.
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            String existingPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
            String existingAccount = cursor.getString(cursor.getColumnIndexOrThrow("account_number"));
            
            ContentValues values = new ContentValues();
            
            // A 9-digit value is a phone number; a value of up to 6 characters is an account number
            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() == 9) {
                values.put("phone_number", phoneNumber);
            } else if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() <= 6) {
                values.put("account_number", phoneNumber);
            }
            
            // Applied after the phone checks, so an explicit accountNumber replaces a short
            // phoneNumber that was just put into account_number.
            if (accountNumber != null && !accountNumber.isEmpty()) {
                values.put("account_number", accountNumber);
            }
            
            // last_used is always present, which is why the check below compares the size with 1
            // rather than 0.
            values.put("last_used", System.currentTimeMillis());
            
            if (lastKeyword != null && !lastKeyword.isEmpty()) {
                values.put("last_keyword", lastKeyword);
            }
            
            // A size of 1 means only last_used was set and there is nothing new, so the row is
            // left untouched, last_used included. Example: phoneNumber '12345678' (8 characters),
            // no account and no keyword adds nothing else, so no update runs.
            if (values.size() > 1) {
                result = db.update(TABLE_SENDER_REGISTRY, values, "id=?", new String[]{String.valueOf(id)});
            } else {
                result = 0;
            }
        } else {
            // New row. Unlike the update branch, a phoneNumber of 6 characters or fewer is not
            // kept as an account number here; only a 9-character value is stored, as phone_number.
            ContentValues values = new ContentValues();
            values.put("sender_name", senderName);
            
            if (phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() == 9) {
                values.put("phone_number", phoneNumber);
            }
            if (accountNumber != null && !accountNumber.isEmpty()) {
                values.put("account_number", accountNumber);
            }
            values.put("last_used", System.currentTimeMillis());
            
            if (lastKeyword != null && !lastKeyword.isEmpty()) {
                values.put("last_keyword", lastKeyword);
            }
            
            result = db.insert(TABLE_SENDER_REGISTRY, null, values);
        }
        cursor.close();
        db.close();
        return result != -1;
    }

    /**
     * Reads total_cards from the first row with this name and writes back that number plus one, as
     * two separate statements. Returns true when a row was found, without checking the update
     * count, and false when the name is unknown.
     */
    public boolean incrementSenderCards(String senderName) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, total_cards FROM " + TABLE_SENDER_REGISTRY + " WHERE sender_name=?", new String[]{senderName});
        boolean updated = false;
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            int cards = cursor.getInt(cursor.getColumnIndexOrThrow("total_cards"));
            ContentValues values = new ContentValues();
            values.put("total_cards", cards + 1);
            values.put("last_used", System.currentTimeMillis());
            db.update(TABLE_SENDER_REGISTRY, values, "id=?", new String[]{String.valueOf(id)});
            updated = true;
        }
        cursor.close();
        db.close();
        return updated;
    }

    /**
     * When several rows share the name, the most recently used one is returned. Returns null when
     * none match.
     */
    public Map<String, Object> findSenderByName(String senderName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SENDER_REGISTRY + " WHERE sender_name=? ORDER BY last_used DESC LIMIT 1", new String[]{senderName});
        Map<String, Object> result = null;
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            result.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
            result.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
            result.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
            result.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
            result.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Sets phone_number as given, with none of the length rules in saveOrUpdateSender, and
     * refreshes last_used.
     */
    public boolean updateSenderPhone(int id, String phoneNumber) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);
        values.put("last_used", System.currentTimeMillis());
        int result = db.update(TABLE_SENDER_REGISTRY, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }

    public boolean deleteSenderRegistry(int id) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_SENDER_REGISTRY, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }

    /**
     * Returns id, name, phone, last keyword and card count for one id, without account_number;
     * null when the id is missing.
     */
    public Map<String, Object> findSenderById(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SENDER_REGISTRY + " WHERE id=?", new String[]{String.valueOf(id)});
        Map<String, Object> result = null;
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            result.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
            result.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
            result.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
            result.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * numberPrefix gets '%' appended for LIKE, so '12' matches any phone starting with those
     * digits. A '%' or '_' inside the prefix also acts as a wildcard. Rows with a NULL phone never
     * match. The most recently used match wins.
     */
    public Map<String, Object> findSenderByPartialNumber(String senderName, String numberPrefix) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SENDER_REGISTRY + " WHERE sender_name=? AND phone_number LIKE ? ORDER BY last_used DESC LIMIT 1",
                new String[]{senderName, numberPrefix + "%"});
        Map<String, Object> result = null;
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            result.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
            result.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
            result.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
            result.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Whole registry, most recently used first. A NULL text column reads back as null, and
     * org.json's put then leaves that key out. Any exception while building one row, including a
     * missing column from getColumnIndexOrThrow, drops that row, and the loop goes on.
     */
    public JSONArray getAllRegistrySendersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SENDER_REGISTRY + " ORDER BY last_used DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                obj.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                obj.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
                obj.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
                obj.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
                obj.put("last_used", cursor.getLong(cursor.getColumnIndexOrThrow("last_used")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Same rows and order as getAllKeywords, as JSON objects with the same keys.
     */
    public JSONArray getKeywordsJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_KEYWORDS + " ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("keyword", cursor.getString(cursor.getColumnIndexOrThrow("keyword")));
                obj.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                obj.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
                obj.put("is_offer", cursor.getInt(cursor.getColumnIndexOrThrow("is_offer")));
                obj.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Every pool row, newest first. Codes never assigned have a NULL assigned_to, so that key is
     * absent from their objects.
     */
    public JSONArray getNumbersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NUMBERS_POOL + " ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("keyword_id")));
                obj.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
                obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                obj.put("assigned_to", cursor.getString(cursor.getColumnIndexOrThrow("assigned_to")));
                obj.put("assigned_at", cursor.getLong(cursor.getColumnIndexOrThrow("assigned_at")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Same rows and order as getAllSenders, oldest id first.
     */
    public JSONArray getSendersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ALLOWED_SENDERS + " ORDER BY id ASC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("sender", cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                obj.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                obj.put("sender_type", cursor.getString(cursor.getColumnIndexOrThrow("sender_type")));
                obj.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
                obj.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * The LEFT JOINs keep offers whose keyword rows are gone; offer_keyword or linked_keyword is
     * then null and left out of the object. Only o.* supplies an id column, so 'id' is the offer's
     * own id. Inactive offers are included.
     */
    public JSONArray getOffersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT o.*, " +
                      "k1.keyword as offer_keyword, " +
                      "k2.keyword as linked_keyword " +
                      "FROM " + TABLE_OFFERS + " o " +
                      "LEFT JOIN " + TABLE_KEYWORDS + " k1 ON o.offer_keyword_id = k1.id " +
                      "LEFT JOIN " + TABLE_KEYWORDS + " k2 ON o.linked_keyword_id = k2.id " +
                      "ORDER BY o.id DESC";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("offer_keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("offer_keyword_id")));
                obj.put("linked_keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("linked_keyword_id")));
                obj.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
                obj.put("offer_keyword", cursor.getString(cursor.getColumnIndexOrThrow("offer_keyword")));
                obj.put("linked_keyword", cursor.getString(cursor.getColumnIndexOrThrow("linked_keyword")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Registry rows whose phone is NULL or the empty string, most recently used first; both cases
     * must be checked because updateSenderPhone stores the text it is given.
     */
    public JSONArray getPendingSendersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SENDER_REGISTRY + " WHERE phone_number IS NULL OR phone_number = '' ORDER BY last_used DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                obj.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                obj.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
                obj.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Same rows and order as getAllArchive, newest timestamp first.
     */
    public JSONArray getArchiveJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REPLY_LOG + " ORDER BY timestamp DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("sender", cursor.getString(cursor.getColumnIndexOrThrow("sender")));
                obj.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                obj.put("received_message", cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
                obj.put("matched_keyword", cursor.getString(cursor.getColumnIndexOrThrow("matched_keyword")));
                obj.put("sent_number", cursor.getString(cursor.getColumnIndexOrThrow("sent_number")));
                obj.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
                obj.put("extra_data", cursor.getString(cursor.getColumnIndexOrThrow("extra_data")));
                obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                obj.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * A null argument leaves that column as it is. With both null, the ContentValues is empty and
     * SQLiteDatabase.update throws IllegalArgumentException, so at least one must be non-null.
     */
    public boolean updateArchiveRecord(int id, String status, String sentNumber) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        if (status != null) {
            values.put("status", status);
        }
        if (sentNumber != null) {
            values.put("sent_number", sentNumber);
        }
        int result = db.update(TABLE_REPLY_LOG, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }

    /**
     * One log row as a Map, or null when the id is absent; source and extra_data are left out of
     * the map.
     */
    public Map<String, Object> getArchiveRecord(int id) {
        Map<String, Object> result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_REPLY_LOG + " WHERE id=?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            result.put("sender", cursor.getString(cursor.getColumnIndexOrThrow("sender")));
            result.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
            result.put("received_message", cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
            result.put("matched_keyword", cursor.getString(cursor.getColumnIndexOrThrow("matched_keyword")));
            result.put("sent_number", cursor.getString(cursor.getColumnIndexOrThrow("sent_number")));
            result.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
            result.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Edits the dealer's profile fields only; cards_used, total_sales, total_amount and balance
     * keep their counts.
     */
    public boolean updateDealer(int id, String name, String phone, int commission, int maxCards, int isActive) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);
        values.put("commission", commission);
        values.put("max_cards", maxCards);
        values.put("is_active", isActive);
        int result = db.update(TABLE_DEALERS, values, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }

    /**
     * The increments are done inside the UPDATE itself rather than by reading and writing back:
     * one more card and one more sale, and the full amount added to both total_amount and balance.
     * Always returns true; an unknown dealer id simply matches no row.
     */
    public boolean updateDealerSales(int dealerId, int amount) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_DEALERS + " SET cards_used = cards_used + 1, total_sales = total_sales + 1, " +
                  "total_amount = total_amount + ?, balance = balance + ? WHERE id=?", new Object[]{amount, amount, dealerId});
        db.close();
        return true;
    }

    /**
     * Counts one sale and adds the amount net of commission to total_amount; balance is not
     * changed. Integer division truncates the commission: amount 250 at commission 3 gives 250 -
     * 750 / 100 = 250 - 7 = 243.
     */
    public void updateDealerSalesSimple(int dealerId, int amount, int commission) {
        SQLiteDatabase db = getWritableDatabase();
        int netAmount = amount - (amount * commission / 100);
        db.execSQL("UPDATE " + TABLE_DEALERS + " SET cards_used = cards_used + 1, total_sales = total_sales + 1, " +
                  "total_amount = total_amount + ? WHERE id=?", new Object[]{netAmount, dealerId});
        db.close();
    }

    /**
     * The counters start at their schema defaults of 0 and is_active at 1.
     */
    public boolean addDealer(String name, String phone, int commission, int max_cards) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);
        values.put("commission", commission);
        values.put("max_cards", max_cards);
        values.put("created_at", System.currentTimeMillis());
        long result = db.insert(TABLE_DEALERS, null, values);
        db.close();
        return result != -1;
    }

    /**
     * Newest dealer first, with every counter and the active flag; created_at is left out.
     */
    public JSONArray getDealersJSON() {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALERS + " ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                obj.put("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone")));
                obj.put("commission", cursor.getInt(cursor.getColumnIndexOrThrow("commission")));
                obj.put("max_cards", cursor.getInt(cursor.getColumnIndexOrThrow("max_cards")));
                obj.put("cards_used", cursor.getInt(cursor.getColumnIndexOrThrow("cards_used")));
                obj.put("total_sales", cursor.getInt(cursor.getColumnIndexOrThrow("total_sales")));
                obj.put("total_amount", cursor.getInt(cursor.getColumnIndexOrThrow("total_amount")));
                obj.put("balance", cursor.getInt(cursor.getColumnIndexOrThrow("balance")));
                obj.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Matches only an active dealer whose phone text is exactly equal, so a differently formatted
     * number misses. Returns the first match, or null.
     */
    public Map<String, Object> findDealerByPhone(String phone) {
        Map<String, Object> result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALERS + " WHERE phone=? AND is_active=1", new String[]{phone});
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            result.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            result.put("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone")));
            result.put("commission", cursor.getInt(cursor.getColumnIndexOrThrow("commission")));
            result.put("max_cards", cursor.getInt(cursor.getColumnIndexOrThrow("max_cards")));
            result.put("cards_used", cursor.getInt(cursor.getColumnIndexOrThrow("cards_used")));
            result.put("total_sales", cursor.getInt(cursor.getColumnIndexOrThrow("total_sales")));
            result.put("total_amount", cursor.getInt(cursor.getColumnIndexOrThrow("total_amount")));
            result.put("balance", cursor.getInt(cursor.getColumnIndexOrThrow("balance")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns only name and commission, and does not filter on is_active; null when the id is
     * absent.
     */
    public Map<String, Object> findDealerById(int id) {
        Map<String, Object> result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALERS + " WHERE id=?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            result.put("commission", cursor.getInt(cursor.getColumnIndexOrThrow("commission")));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Cards go first so none keep a dealer_id with no dealer. The result reflects only the dealer
     * row.
     */
    public boolean deleteDealer(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEALER_CARDS, "dealer_id=?", new String[]{String.valueOf(id)});
        int result = db.delete(TABLE_DEALERS, "id=?", new String[]{String.valueOf(id)});
        db.close();
        return result > 0;
    }

    /**
     * Starts the card as 'available'. dealer_cards has no UNIQUE on number_code, so duplicate
     * codes are accepted; only a failed insert returns false.
     */
    public boolean addDealerCard(int dealerId, int keywordId, String numberCode) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dealer_id", dealerId);
        values.put("keyword_id", keywordId);
        values.put("number_code", numberCode);
        values.put("status", "available");
        long result = db.insert(TABLE_DEALER_CARDS, null, values);
        db.close();
        return result != -1;
    }

    public boolean deleteDealerCard(int cardId) {
        SQLiteDatabase db = getWritableDatabase();
        int result = db.delete(TABLE_DEALER_CARDS, "id=?", new String[]{String.valueOf(cardId)});
        db.close();
        return result > 0;
    }

    /**
     * Cards for one dealer across all keywords and statuses, newest first.
     */
    public JSONArray getDealerCardsJSON(int dealerId) {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALER_CARDS + " WHERE dealer_id=? ORDER BY id DESC", new String[]{String.valueOf(dealerId)});
        while (cursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("dealer_id", cursor.getInt(cursor.getColumnIndexOrThrow("dealer_id")));
                obj.put("keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("keyword_id")));
                obj.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
                obj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                obj.put("assigned_to", cursor.getString(cursor.getColumnIndexOrThrow("assigned_to")));
                obj.put("assigned_at", cursor.getLong(cursor.getColumnIndexOrThrow("assigned_at")));
                array.put(obj);
            } catch (Exception e) {
            }
        }
        cursor.close();
        db.close();
        return array;
    }

    /**
     * Together with getUsedDealerCardsCount and getDealerTotalCardsCount: total minus used equals
     * available only while every card is either 'available' or 'used'.
     */
    public int getDealerAvailableCardsCount(int dealerId, int keywordId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_DEALER_CARDS + " WHERE dealer_id=? AND keyword_id=? AND status='available'",
                new String[]{String.valueOf(dealerId), String.valueOf(keywordId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Counts cards of every status for the dealer and keyword.
     */
    public int getDealerTotalCardsCount(int dealerId, int keywordId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_DEALER_CARDS + " WHERE dealer_id=? AND keyword_id=?",
                new String[]{String.valueOf(dealerId), String.valueOf(keywordId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    public int getUsedDealerCardsCount(int dealerId, int keywordId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_DEALER_CARDS + " WHERE dealer_id=? AND keyword_id=? AND status='used'",
                new String[]{String.valueOf(dealerId), String.valueOf(keywordId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Same unordered shape as getAvailableNumbers, limited to one dealer and one keyword.
     */
    public List<Map<String, Object>> getAvailableDealerCards(int dealerId, int keywordId) {
        List<Map<String, Object>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALER_CARDS + " WHERE dealer_id=? AND keyword_id=? AND status='available'",
                new String[]{String.valueOf(dealerId), String.valueOf(keywordId)});
        while (cursor.moveToNext()) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
            list.add(item);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Marks a dealer card used with the assignee and the current time, without checking its
     * current status. The dealer's counters are not touched here.
     */
    public boolean useDealerCard(int cardId, String assignedTo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", "used");
        values.put("assigned_to", assignedTo);
        values.put("assigned_at", System.currentTimeMillis());
        int result = db.update(TABLE_DEALER_CARDS, values, "id=?", new String[]{String.valueOf(cardId)});
        db.close();
        return result > 0;
    }

    /**
     * Builds a text summary: a header line with the dealer's name, one line per keyword with used
     * cards, the dealer's max_cards and the amount owed, then a closing total line. An unknown id
     * leaves the name empty and commission 0, and the join then finds no rows, so the output is
     * just the header and a total of 0.
     */
    public String getDealerStats(int dealerId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEALERS + " WHERE id=?", new String[]{String.valueOf(dealerId)});
        String dealerName = "";
        int commission = 0;
        if (cursor.moveToFirst()) {
            dealerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            commission = cursor.getInt(cursor.getColumnIndexOrThrow("commission"));
        }
        cursor.close();
        // Groups used cards by keyword text. d.max_cards is the dealer's single value, so every
        // line shows the same max.
        cursor = db.rawQuery("SELECT k.keyword, COUNT(*) as cnt, d.max_cards FROM " + TABLE_DEALER_CARDS + " dc " +
                "JOIN " + TABLE_KEYWORDS + " k ON dc.keyword_id = k.id " +
                "JOIN " + TABLE_DEALERS + " d ON dc.dealer_id = d.id " +
                "WHERE dc.dealer_id=? AND dc.status='used' GROUP BY k.keyword", new String[]{String.valueOf(dealerId)});
        StringBuilder sb = new StringBuilder();
        sb.append("📊 ").append(dealerName).append("\n");
        int totalEstablished = 0;
        while (cursor.moveToNext()) {
            String keyword = cursor.getString(0);
            int used = cursor.getInt(1);
            int max = cursor.getInt(2);
            // The keyword is the card price; the dealer owes the price minus commission for each used card
            int cardPrice;
            try { cardPrice = Integer.parseInt(keyword); } catch (NumberFormatException e) { continue; }
            // Integer arithmetic. Example: keyword "500", commission 10, used 3 gives (500 - 5000
            // / 100) * 3 = 450 * 3 = 1350. A keyword that is not a price has no line.
            int established = (cardPrice - cardPrice * commission / 100) * used;
            totalEstablished += established;
            // Each line holds the keyword in brackets, then used/max, then the owed amount, with
            // fixed Arabic text between the values and a newline at the end.
            sb.append("باقة[").append(keyword).append("] ").append(used).append("/").append(max).append("عليكم").append(established).append("ريال\n");
        }
        cursor.close();
        db.close();
        sb.append("الاجمالي عليكم ").append(totalEstablished).append("ريال");
        return sb.toString();
    }

    /**
     * Zeroes only cards_used and balance; total_sales and total_amount keep growing across resets.
     */
    public boolean resetDealerBalance(int dealerId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("cards_used", 0);
        values.put("balance", 0);
        int result = db.update(TABLE_DEALERS, values, "id=?", new String[]{String.valueOf(dealerId)});
        db.close();
        return result > 0;
    }
}
