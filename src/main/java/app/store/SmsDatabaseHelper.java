/*
 * Keeps the app's SQLite store: it holds the trigger keywords, the pool of card codes per keyword,
 * allowed senders, a reply log, settings, sender records with loan state, reward counters, two
 * kinds of dealer accounts, licence values and one pending update notice. Callers get one shared
 * helper through getInstance, and Android calls onConfigure, onCreate and onUpgrade the first time
 * a database handle is opened. The lookup and write methods then run against the same tables, and
 * most of them read values that the others keep up to date. Card handout removes codes from
 * numbers_pool in ascending id order and stamps each with the recipient. assignNumberForKeyword
 * does this for matched messages and processLoan does it for manual loans. Almost every method
 * catches its own exceptions and returns false, 0, null or an empty result, so callers must check
 * return values instead of expecting a throw.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class SmsDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * The one shared helper, or null before the first getInstance or after release. It is public,
     * so code outside the synchronized methods can read or replace it directly.
     */
    public static SmsDatabaseHelper instance;

    /**
     * Synchronized so that two threads calling at once cannot both build a helper. The application
     * context is passed on so the helper does not hold an Activity or Service. Version 24 is what
     * makes Android choose between onCreate, onUpgrade and onDowngrade when the file is first
     * opened.
     */
    public static synchronized SmsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsDatabaseHelper(context.getApplicationContext(),
                    "smsqaiddb.db", null, 24);
        }
        return instance;
    }

    /**
     * Closes the shared connection and clears the field, so the next getInstance builds a new
     * helper that reopens the database. A failure while closing is swallowed, and the field is
     * cleared anyway.
     */
    public static synchronized void release() {
        if (instance != null) {
            try { instance.close(); } catch (Exception e) { e.getMessage(); }
            instance = null;
        }
    }

    /**
     * Kept public so a helper can be built with a different file name or version. getInstance
     * always passes the fixed file name and version 24.
     */
    public SmsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * SQLite turns off foreign key enforcement on each new connection. Turning it on here, before
     * create or upgrade runs, is what lets the ON DELETE CASCADE clauses in onCreate remove pool
     * rows, dealer cards and offers when their keyword or dealer row is deleted.
     */
    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            db.setForeignKeyConstraintsEnabled(true);
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Runs only for a brand-new file and builds schema version 24 in one pass, then seeds the
     * default settings and senders. All statements share the outer try, so if one CREATE fails,
     * the statements after it are skipped without any error reaching the caller. The two seed
     * inserts each have their own try, so a failure there still lets app_updates be created.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS keywords (id INTEGER PRIMARY KEY AUTOINCREMENT,keyword TEXT NOT NULL UNIQUE,description TEXT,is_active INTEGER DEFAULT 1,is_offer INTEGER DEFAULT 0,created_at INTEGER)");
            // number_code is UNIQUE across the whole pool, not per keyword, so the same code
            // cannot be stocked under two keywords. Deleting a keyword cascades to its pool rows
            // because onConfigure turns foreign keys on.
            db.execSQL("CREATE TABLE IF NOT EXISTS numbers_pool (id INTEGER PRIMARY KEY AUTOINCREMENT,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL UNIQUE,status TEXT DEFAULT 'available',assigned_to TEXT,assigned_at INTEGER,FOREIGN KEY(keyword_id) REFERENCES keywords(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS allowed_senders (id INTEGER PRIMARY KEY AUTOINCREMENT,sender TEXT NOT NULL UNIQUE,name TEXT,sender_type TEXT DEFAULT 'phone',is_active INTEGER DEFAULT 1,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS reply_log (id INTEGER PRIMARY KEY AUTOINCREMENT,sender TEXT,sender_name TEXT,received_message TEXT,matched_keyword TEXT,sent_number TEXT,source TEXT DEFAULT 'Noti',extra_data TEXT,status TEXT,timestamp INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY AUTOINCREMENT,setting_key TEXT NOT NULL UNIQUE,setting_value TEXT,category TEXT DEFAULT 'general')");
            // Each offer row links two keyword rows, and deleting either keyword deletes the offer
            // row as well.
            db.execSQL("CREATE TABLE IF NOT EXISTS offers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_keyword_id INTEGER NOT NULL,linked_keyword_id INTEGER NOT NULL,is_active INTEGER DEFAULT 1,FOREIGN KEY(offer_keyword_id) REFERENCES keywords(id) ON DELETE CASCADE,FOREIGN KEY(linked_keyword_id) REFERENCES keywords(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sender_registry (id INTEGER PRIMARY KEY AUTOINCREMENT,sender_name TEXT NOT NULL,phone_number TEXT,account_number TEXT,last_keyword TEXT,total_cards INTEGER DEFAULT 0,reward_cards INTEGER DEFAULT 0,last_used INTEGER,loan_approved INTEGER DEFAULT 0,loan_amount INTEGER DEFAULT 0,loan_last_at INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS licensing_store (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,max_cards INTEGER DEFAULT 0,cards_used INTEGER DEFAULT 0,total_sales INTEGER DEFAULT 0,total_amount INTEGER DEFAULT 0,balance INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS dealer_cards (id INTEGER PRIMARY KEY AUTOINCREMENT,dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,status TEXT DEFAULT 'available',assigned_to TEXT,assigned_at INTEGER,FOREIGN KEY(dealer_id) REFERENCES dealers(id) ON DELETE CASCADE,FOREIGN KEY(keyword_id) REFERENCES keywords(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS reward_tracking (id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,keyword_id INTEGER,count INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,total_credit INTEGER DEFAULT 0,used_credit INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,auto_payment INTEGER DEFAULT 0,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_usage (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,target_number TEXT,price INTEGER DEFAULT 0,commission INTEGER DEFAULT 0,created_at INTEGER,FOREIGN KEY(credit_dealer_id) REFERENCES credit_dealers(id) ON DELETE CASCADE,FOREIGN KEY(keyword_id) REFERENCES keywords(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_payments (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,amount INTEGER DEFAULT 0,payment_type TEXT DEFAULT 'cash',created_at INTEGER)");
            // INSERT OR IGNORE depends on the UNIQUE setting_key, so rows that already exist keep
            // their values. The same block is repeated in the version-20 upgrade step.
            try {
                db.execSQL("INSERT OR IGNORE INTO settings (setting_key, setting_value, category) VALUES " +
                    "('offers_enabled', 'true', 'general'),('service_enabled', 'true', 'general'),('default_reply', 'شكراً لتواصلك. رقمك الخاص هو: ', 'general'),('enable_notification', 'true', 'general'),('enable_archive', 'true', 'general'),('allow_all_senders', 'false', 'security'),('owner_phone', '777777777', 'general'),('stock_alert_enabled', 'true', 'general'),('warning_threshold', '5', 'general'),('quiet_hours_enabled', 'false', 'general'),('quiet_start', '23:00', 'general'),('quiet_end', '06:00', 'general'),('reward_threshold', '10', 'general'),('show_points_in_sms', 'true', 'general'),('loan_enabled', 'false', 'general'),('loan_amount', '100', 'general')");
            } catch (Exception e) { e.getMessage(); }
            // These rows have sender_type 'name' and are matched by isAllowedSender against the
            // incoming sender string, which may be an SMS sender name or an app package name. The
            // rows inserted with is_active 0 are present but do not pass the check until they are
            // turned on.
            try {
                db.execSQL("INSERT OR IGNORE INTO allowed_senders (sender, name, sender_type, is_active) VALUES " +
                    "('Jaib', 'جيب (Jaib SMS)', 'name', 1),('com.ahd.jaib', 'جيب (Jaib إشعار)', 'name', 1)," +
                    "('Jawali', 'جوالي (Jawali SMS)', 'name', 1),('com.ama.wecashmobileapp', 'جوالي (Jawali إشعار)', 'name', 1)," +
                    "('ONE Cash', 'ون كاش (One Cash SMS)', 'name', 1),('com.one.onecustomer', 'ون كاش (One Cash إشعار)', 'name', 1)," +
                    "('Floosak', ' (Floosak SMS)', 'name', 0),('co.ysys.floosak', ' (Floosak إشعار)', 'name', 0)," +
                    "('MAHFAZATI', 'محفظتي (Mahfazati SMS)', 'name', 0),('com.mahfazati.wallet', 'محفظتي (Mahfazati إشعار)', 'name', 0)," +
                    "('MOBILEMONEY', 'موبايل موني (Mobile Money SMS)', 'name', 0),('com.mobilemoney.wallet', 'موبايل موني (Mobile Money إشعار)', 'name', 0)," +
                    "('MFloos', 'إم فلوس (M-Flous SMS)', 'name', 0),('wallet.mfloos.com.mflooswallet.customer', 'إم فلوس (M-Flous إشعار)', 'name', 0)," +
                    "('YCASH', 'واي كاش (YCash SMS)', 'name', 0),('com.ycash.wallet', 'واي كاش (YCash إشعار)', 'name', 0)");
            } catch (Exception e) { e.getMessage(); }
            // Created last and outside the seed blocks, so a failed seed insert cannot stop this
            // table from being made.
            db.execSQL("CREATE TABLE IF NOT EXISTS app_updates (id INTEGER PRIMARY KEY AUTOINCREMENT,version_code INTEGER,version_name TEXT,update_type TEXT DEFAULT 'optional',title TEXT,description TEXT,download_url TEXT,file_size TEXT,mandatory_after_days INTEGER DEFAULT 7,check_interval_hours INTEGER DEFAULT 24,is_seen INTEGER DEFAULT 0,skip_count INTEGER DEFAULT 0,created_at INTEGER,last_shown_at INTEGER)");

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Left empty on purpose. SQLiteOpenHelper's default onDowngrade throws, so this override lets
     * an older build open a newer file with the schema unchanged and the stored version lowered.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Applies each schema step whose number is above oldVersion, in ascending order. For example,
     * an upgrade from 19 to 24 runs only the steps for versions below 20, 21, 22 and 24. Each
     * ALTER TABLE is guarded by hasColumn, because SQLite rejects adding a column that already
     * exists and the same column may also have come from onCreate or addMissingColumns. One outer
     * catch swallows any failure, so a failing step skips every later step without telling the
     * caller.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // A database at version 1 or 2 gets the soft-delete flag. Rows already in the table
            // read 0 through the column default.
            if (oldVersion < 3 && !SmsDatabaseHelper.hasColumn(db, "reply_log", "is_deleted")) {
                db.execSQL("ALTER TABLE reply_log ADD COLUMN is_deleted INTEGER DEFAULT 0");
            }
            // OR IGNORE leaves these rows alone if step 8 or onCreate has already inserted them,
            // because sender is UNIQUE.
            if (oldVersion < 4) {
                db.execSQL("INSERT OR IGNORE INTO allowed_senders (sender, name, sender_type, is_active) VALUES ('Jaib', 'Jaib', 'name', 1),('com.ahd.jaib', 'Jaib إشعارات', 'name', 1)");
            }
            if (oldVersion < 5) {
                // This older form of offers has no foreign keys. If the table already exists, IF
                // NOT EXISTS keeps whatever definition it has.
                db.execSQL("CREATE TABLE IF NOT EXISTS offers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_keyword_id INTEGER NOT NULL,linked_keyword_id INTEGER NOT NULL,is_active INTEGER DEFAULT 1)");
            }
            if (oldVersion < 6 && !SmsDatabaseHelper.hasColumn(db, "keywords", "is_offer")) {
                db.execSQL("ALTER TABLE keywords ADD COLUMN is_offer INTEGER DEFAULT 0");
            }
            if (oldVersion < 7) {
                if (!SmsDatabaseHelper.hasColumn(db, "reply_log", "source")) {
                    db.execSQL("ALTER TABLE reply_log ADD COLUMN source TEXT DEFAULT 'Noti'");
                }
                if (!SmsDatabaseHelper.hasColumn(db, "reply_log", "extra_data")) {
                    db.execSQL("ALTER TABLE reply_log ADD COLUMN extra_data TEXT");
                }
            }
            if (oldVersion < 8) {
                try {
                    db.execSQL("INSERT OR IGNORE INTO allowed_senders (sender, name, sender_type, is_active) VALUES " +
                        "('Jaib', 'جيب (Jaib SMS)', 'name', 1),('com.ahd.jaib', 'جيب (Jaib إشعار)', 'name', 1)," +
                        "('Jawali', 'جوالي (Jawali SMS)', 'name', 1),('com.ama.wecashmobileapp', 'جوالي (Jawali إشعار)', 'name', 1)," +
                        "('ONE Cash', 'ون كاش (One Cash SMS)', 'name', 1),('com.one.onecustomer', 'ون كاش (One Cash إشعار)', 'name', 1)," +
                        "('Floosak', ' (Floosak SMS)', 'name', 0),('co.ysys.floosak', ' (Floosak إشعار)', 'name', 0)," +
                        "('MAHFAZATI', 'محفظتي (Mahfazati SMS)', 'name', 0),('com.mahfazati.wallet', 'محفظتي (Mahfazati إشعار)', 'name', 0)," +
                        "('MOBILEMONEY', 'موبايل موني (Mobile Money SMS)', 'name', 0),('com.mobilemoney.wallet', 'موبايل موني (Mobile Money إشعار)', 'name', 0)," +
                        "('MFloos', 'إم فلوس (M-Flous SMS)', 'name', 0),('wallet.mfloos.com.mflooswallet.customer', 'إم فلوس (M-Flous إشعار)', 'name', 0)," +
                        "('YCASH', 'واي كاش (YCash SMS)', 'name', 0),('com.ycash.wallet', 'واي كاش (YCash إشعار)', 'name', 0)");
                } catch (Exception e) { e.getMessage(); }
            }
            if (oldVersion < 9) {
                // This first form of sender_registry lacks last_keyword, reward_cards and the loan
                // columns. Steps 10, 14 and 22 add them.
                db.execSQL("CREATE TABLE IF NOT EXISTS sender_registry (id INTEGER PRIMARY KEY AUTOINCREMENT,sender_name TEXT NOT NULL,phone_number TEXT,account_number TEXT,total_cards INTEGER DEFAULT 0,last_used INTEGER)");
            }
            if (oldVersion < 10) {
                if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "last_keyword")) {
                    db.execSQL("ALTER TABLE sender_registry ADD COLUMN last_keyword TEXT");
                }
            }
            if (oldVersion < 11) {
                db.execSQL("CREATE TABLE IF NOT EXISTS licensing_store (key TEXT PRIMARY KEY, value TEXT)");
            }
            if (oldVersion < 12) {
                db.execSQL("CREATE TABLE IF NOT EXISTS dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,max_cards INTEGER DEFAULT 0,cards_used INTEGER DEFAULT 0,total_sales INTEGER DEFAULT 0,total_amount INTEGER DEFAULT 0,balance INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,created_at INTEGER)");
                // These foreign keys have no cascade clause. So for a database that reaches this
                // table by upgrade, deleting a dealer or keyword that still has cards fails while
                // foreign keys are on.
                db.execSQL("CREATE TABLE IF NOT EXISTS dealer_cards (id INTEGER PRIMARY KEY AUTOINCREMENT,dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,status TEXT DEFAULT 'available',assigned_to TEXT,assigned_at INTEGER,FOREIGN KEY(dealer_id) REFERENCES dealers(id),FOREIGN KEY(keyword_id) REFERENCES keywords(id))");
            }
            if (oldVersion < 13) {
                // Seeds a single settings row that no method here reads.
                db.execSQL("INSERT OR IGNORE INTO settings (setting_key, setting_value, category) VALUES ('new_setting_13', 'value', 'general')");
            }
            if (oldVersion < 14) {
                if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "reward_cards")) {
                    db.execSQL("ALTER TABLE sender_registry ADD COLUMN reward_cards INTEGER DEFAULT 0");
                }
                // Because of OR IGNORE, an existing reward_threshold value is kept rather than
                // reset to 10.
                db.execSQL("INSERT OR IGNORE INTO settings (setting_key, setting_value, category) VALUES ('auto_reward_enabled', 'false', 'general'),('reward_threshold', '10', 'general')");
            }
            if (oldVersion < 15) {
                db.execSQL("CREATE TABLE IF NOT EXISTS reward_tracking (id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,keyword_id INTEGER,count INTEGER DEFAULT 0)");
            }
            if (oldVersion < 16) {
                db.execSQL("CREATE TABLE IF NOT EXISTS credit_dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,total_credit INTEGER DEFAULT 0,used_credit INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,created_at INTEGER)");
                // This early form of credit_usage lacks target_number and commission. Step 18 adds
                // them.
                db.execSQL("CREATE TABLE IF NOT EXISTS credit_usage (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,price INTEGER DEFAULT 0,created_at INTEGER)");
            }
            if (oldVersion < 17) {
                db.execSQL("CREATE TABLE IF NOT EXISTS app_updates (id INTEGER PRIMARY KEY AUTOINCREMENT,version_code INTEGER,version_name TEXT,update_type TEXT DEFAULT 'optional',title TEXT,description TEXT,download_url TEXT,file_size TEXT,mandatory_after_days INTEGER DEFAULT 7,check_interval_hours INTEGER DEFAULT 24,is_seen INTEGER DEFAULT 0,skip_count INTEGER DEFAULT 0,created_at INTEGER,last_shown_at INTEGER)");
            }
            if (oldVersion < 18) {
                if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "target_number")) {
                    db.execSQL("ALTER TABLE credit_usage ADD COLUMN target_number TEXT");
                }
                if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "commission")) {
                    db.execSQL("ALTER TABLE credit_usage ADD COLUMN commission INTEGER DEFAULT 0");
                }
            }
            if (oldVersion < 19) {
                db.execSQL("CREATE TABLE IF NOT EXISTS credit_payments (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,amount INTEGER DEFAULT 0,payment_type TEXT DEFAULT 'cash',created_at INTEGER)");
            }
            // Acts as a repair pass. It re-runs every CREATE with IF NOT EXISTS, adds any column a
            // partial earlier upgrade missed, and then reseeds settings and senders without
            // overwriting any existing row.
            if (oldVersion < 20) {
                // Ensure all tables and columns exist
                createTables(db);
                addMissingColumns(db);
                try {
                    db.execSQL("INSERT OR IGNORE INTO settings (setting_key, setting_value, category) VALUES " +
                        "('offers_enabled', 'true', 'general'),('service_enabled', 'true', 'general'),('default_reply', 'شكراً لتواصلك. رقمك الخاص هو: ', 'general'),('enable_notification', 'true', 'general'),('enable_archive', 'true', 'general'),('allow_all_senders', 'false', 'security'),('owner_phone', '777777777', 'general'),('stock_alert_enabled', 'true', 'general'),('warning_threshold', '5', 'general'),('quiet_hours_enabled', 'false', 'general'),('quiet_start', '23:00', 'general'),('quiet_end', '06:00', 'general'),('reward_threshold', '10', 'general'),('show_points_in_sms', 'true', 'general'),('loan_enabled', 'false', 'general'),('loan_amount', '100', 'general')");
                } catch (Exception e) { e.getMessage(); }
                try {
                    db.execSQL("INSERT OR IGNORE INTO allowed_senders (sender, name, sender_type, is_active) VALUES " +
                        "('Jaib', 'جيب (Jaib SMS)', 'name', 1),('com.ahd.jaib', 'جيب (Jaib إشعار)', 'name', 1)," +
                        "('Jawali', 'جوالي (Jawali SMS)', 'name', 1),('com.ama.wecashmobileapp', 'جوالي (Jawali إشعار)', 'name', 1)," +
                        "('ONE Cash', 'ون كاش (One Cash SMS)', 'name', 1),('com.one.onecustomer', 'ون كاش (One Cash إشعار)', 'name', 1)," +
                        "('Floosak', ' (Floosak SMS)', 'name', 0),('co.ysys.floosak', ' (Floosak إشعار)', 'name', 0)," +
                        "('MAHFAZATI', 'محفظتي (Mahfazati SMS)', 'name', 0),('com.mahfazati.wallet', 'محفظتي (Mahfazati إشعار)', 'name', 0)," +
                        "('MOBILEMONEY', 'موبايل موني (Mobile Money SMS)', 'name', 0),('com.mobilemoney.wallet', 'موبايل موني (Mobile Money إشعار)', 'name', 0)," +
                        "('MFloos', 'إم فلوس (M-Flous SMS)', 'name', 0),('wallet.mfloos.com.mflooswallet.customer', 'إم فلوس (M-Flous إشعار)', 'name', 0)," +
                        "('YCASH', 'واي كاش (YCash SMS)', 'name', 0),('com.ycash.wallet', 'واي كاش (YCash إشعار)', 'name', 0)");
                } catch (Exception e) { e.getMessage(); }
            }
            if (oldVersion < 21) {
                // Ensure show_points_in_sms setting exists
                db.execSQL("INSERT OR IGNORE INTO settings (setting_key, setting_value, category) VALUES ('show_points_in_sms', 'true', 'general')");
            }
            if (oldVersion < 22) {
                // These three columns hold the loan state that processLoan and resetSenderLoan
                // read and write. Existing senders start with loans unapproved and a zero balance.
                if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "loan_approved")) {
                    db.execSQL("ALTER TABLE sender_registry ADD COLUMN loan_approved INTEGER DEFAULT 0");
                }
                if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "loan_amount")) {
                    db.execSQL("ALTER TABLE sender_registry ADD COLUMN loan_amount INTEGER DEFAULT 0");
                }
                if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "loan_last_at")) {
                    db.execSQL("ALTER TABLE sender_registry ADD COLUMN loan_last_at INTEGER DEFAULT 0");
                }
            }
            // No step is keyed to version 23. This block covers any database below 24, including
            // one stored at version 23.
            if (oldVersion < 24) {
                if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "auto_payment")) {
                    db.execSQL("ALTER TABLE credit_dealers ADD COLUMN auto_payment INTEGER DEFAULT 0");
                }
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Brings every table into being with its latest column set and leaves existing tables as they
     * are. Unlike onCreate, these statements declare no foreign keys, so tables first created here
     * get no cascading deletes and no reference checks. A failing statement stops the ones after
     * it, and the failure is swallowed.
     */
    public static void createTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS keywords (id INTEGER PRIMARY KEY AUTOINCREMENT,keyword TEXT NOT NULL UNIQUE,description TEXT,is_active INTEGER DEFAULT 1,is_offer INTEGER DEFAULT 0,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS numbers_pool (id INTEGER PRIMARY KEY AUTOINCREMENT,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL UNIQUE,status TEXT DEFAULT 'available',assigned_to TEXT,assigned_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS allowed_senders (id INTEGER PRIMARY KEY AUTOINCREMENT,sender TEXT NOT NULL UNIQUE,name TEXT,sender_type TEXT DEFAULT 'phone',is_active INTEGER DEFAULT 1,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS reply_log (id INTEGER PRIMARY KEY AUTOINCREMENT,sender TEXT,sender_name TEXT,received_message TEXT,matched_keyword TEXT,sent_number TEXT,source TEXT DEFAULT 'Noti',extra_data TEXT,status TEXT,is_deleted INTEGER DEFAULT 0,timestamp INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY AUTOINCREMENT,setting_key TEXT NOT NULL UNIQUE,setting_value TEXT,category TEXT DEFAULT 'general')");
            db.execSQL("CREATE TABLE IF NOT EXISTS offers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_keyword_id INTEGER NOT NULL,linked_keyword_id INTEGER NOT NULL,is_active INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sender_registry (id INTEGER PRIMARY KEY AUTOINCREMENT,sender_name TEXT NOT NULL,phone_number TEXT,account_number TEXT,last_keyword TEXT,total_cards INTEGER DEFAULT 0,reward_cards INTEGER DEFAULT 0,last_used INTEGER,loan_approved INTEGER DEFAULT 0,loan_amount INTEGER DEFAULT 0,loan_last_at INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS licensing_store (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,max_cards INTEGER DEFAULT 0,cards_used INTEGER DEFAULT 0,total_sales INTEGER DEFAULT 0,total_amount INTEGER DEFAULT 0,balance INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS dealer_cards (id INTEGER PRIMARY KEY AUTOINCREMENT,dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,status TEXT DEFAULT 'available',assigned_to TEXT,assigned_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS reward_tracking (id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,keyword_id INTEGER,count INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_dealers (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT,commission INTEGER DEFAULT 0,total_credit INTEGER DEFAULT 0,used_credit INTEGER DEFAULT 0,is_active INTEGER DEFAULT 1,auto_payment INTEGER DEFAULT 0,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_usage (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,keyword_id INTEGER NOT NULL,number_code TEXT NOT NULL,target_number TEXT,price INTEGER DEFAULT 0,commission INTEGER DEFAULT 0,created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS credit_payments (id INTEGER PRIMARY KEY AUTOINCREMENT,credit_dealer_id INTEGER NOT NULL,amount INTEGER DEFAULT 0,payment_type TEXT DEFAULT 'cash',created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS app_updates (id INTEGER PRIMARY KEY AUTOINCREMENT,version_code INTEGER,version_name TEXT,update_type TEXT DEFAULT 'optional',title TEXT,description TEXT,download_url TEXT,file_size TEXT,mandatory_after_days INTEGER DEFAULT 7,check_interval_hours INTEGER DEFAULT 24,is_seen INTEGER DEFAULT 0,skip_count INTEGER DEFAULT 0,created_at INTEGER,last_shown_at INTEGER)");
        } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Adds, one by one, each column that a table built from an older definition may lack. Each
     * addition is guarded by hasColumn so the method can be run any number of times. If a table
     * does not exist, hasColumn returns false and the ALTER throws, which ends the method at that
     * point without error.
     */
    public static void addMissingColumns(SQLiteDatabase db) {
        try {
            // For columns that carry a DEFAULT, SQLite applies the default to rows that already
            // exist. For example, old keywords read is_offer 0 and old dealers read is_active 1.
            if (!SmsDatabaseHelper.hasColumn(db, "keywords", "is_offer")) db.execSQL("ALTER TABLE keywords ADD COLUMN is_offer INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "reply_log", "source")) db.execSQL("ALTER TABLE reply_log ADD COLUMN source TEXT DEFAULT 'Noti'");
            if (!SmsDatabaseHelper.hasColumn(db, "reply_log", "extra_data")) db.execSQL("ALTER TABLE reply_log ADD COLUMN extra_data TEXT");
            if (!SmsDatabaseHelper.hasColumn(db, "reply_log", "is_deleted")) db.execSQL("ALTER TABLE reply_log ADD COLUMN is_deleted INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "last_keyword")) db.execSQL("ALTER TABLE sender_registry ADD COLUMN last_keyword TEXT");
            if (!SmsDatabaseHelper.hasColumn(db, "sender_registry", "reward_cards")) db.execSQL("ALTER TABLE sender_registry ADD COLUMN reward_cards INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "max_cards")) db.execSQL("ALTER TABLE dealers ADD COLUMN max_cards INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "cards_used")) db.execSQL("ALTER TABLE dealers ADD COLUMN cards_used INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "total_sales")) db.execSQL("ALTER TABLE dealers ADD COLUMN total_sales INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "total_amount")) db.execSQL("ALTER TABLE dealers ADD COLUMN total_amount INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "balance")) db.execSQL("ALTER TABLE dealers ADD COLUMN balance INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "created_at")) db.execSQL("ALTER TABLE dealers ADD COLUMN created_at INTEGER");
            if (!SmsDatabaseHelper.hasColumn(db, "dealers", "is_active")) db.execSQL("ALTER TABLE dealers ADD COLUMN is_active INTEGER DEFAULT 1");
            if (!SmsDatabaseHelper.hasColumn(db, "dealer_cards", "status")) db.execSQL("ALTER TABLE dealer_cards ADD COLUMN status TEXT DEFAULT 'available'");
            if (!SmsDatabaseHelper.hasColumn(db, "dealer_cards", "assigned_to")) db.execSQL("ALTER TABLE dealer_cards ADD COLUMN assigned_to TEXT");
            if (!SmsDatabaseHelper.hasColumn(db, "dealer_cards", "assigned_at")) db.execSQL("ALTER TABLE dealer_cards ADD COLUMN assigned_at INTEGER");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "target_number")) db.execSQL("ALTER TABLE credit_usage ADD COLUMN target_number TEXT");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "commission")) db.execSQL("ALTER TABLE credit_usage ADD COLUMN commission INTEGER DEFAULT 0");
            // On a credit_usage table that lacks it, number_code is added as nullable text,
            // because ALTER TABLE cannot add a NOT NULL column without a default.
            if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "number_code")) db.execSQL("ALTER TABLE credit_usage ADD COLUMN number_code TEXT");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "price")) db.execSQL("ALTER TABLE credit_usage ADD COLUMN price INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_usage", "created_at")) db.execSQL("ALTER TABLE credit_usage ADD COLUMN created_at INTEGER");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "total_credit")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN total_credit INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "used_credit")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN used_credit INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "commission")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN commission INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "is_active")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN is_active INTEGER DEFAULT 1");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "created_at")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN created_at INTEGER");
            if (!SmsDatabaseHelper.hasColumn(db, "credit_dealers", "auto_payment")) db.execSQL("ALTER TABLE credit_dealers ADD COLUMN auto_payment INTEGER DEFAULT 0");
            if (!SmsDatabaseHelper.hasColumn(db, "offers", "is_active")) db.execSQL("ALTER TABLE offers ADD COLUMN is_active INTEGER DEFAULT 1");
            } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Returns true only when the named table has a column with exactly that name, matched
     * case-sensitively. It returns false when the table is missing or any error occurs.
     */
    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                if (!cursor.getString(nameIndex).equals(column)) continue;
                cursor.close();
                return true;
            }
            return false;
        }
        catch (Exception exception) {
            exception.getMessage();
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Empties the data tables but keeps the schema. The order matters: tables that reference
     * others (numbers_pool, dealer_cards, credit_usage, offers) are cleared before keywords,
     * dealers and credit_dealers, so enforced foreign keys never block a delete. app_updates is
     * not cleared. Nothing is caught, so a failure throws to the caller and leaves the tables
     * before it already emptied.
     */
    public final void clearAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("numbers_pool", null, null);
        db.delete("allowed_senders", null, null);
        db.delete("reply_log", null, null);
        // After settings are wiped, getSetting returns each caller's default until a value is
        // saved again. The seeded rows are not put back.
        db.delete("settings", null, null);
        db.delete("offers", null, null);
        db.delete("sender_registry", null, null);
        db.delete("licensing_store", null, null);
        db.delete("dealer_cards", null, null);
        db.delete("reward_tracking", null, null);
        db.delete("credit_payments", null, null);
        db.delete("credit_usage", null, null);
        db.delete("credit_dealers", null, null);
        db.delete("keywords", null, null);
        db.delete("dealers", null, null);
    }

    /**
     * Gives one map per available code, across all keywords, with only keyword_id and number_code
     * in each map. There is no catch here, so a query failure reaches the caller.
     */
    public final ArrayList getAvailableNumbers() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM numbers_pool WHERE status='available'", null)) {
            while (cursor.moveToNext()) {
                HashMap hashMap = new HashMap();
                hashMap.put("keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("keyword_id")));
                hashMap.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
                arrayList.add(hashMap);
            }
        }
        return arrayList;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst cannot miss. The result is 0 when the
     * keyword has no available codes, and also on any error.
     */
    public final int countAvailableNumbers(int keywordId) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM numbers_pool WHERE keyword_id=? AND status='available'", new String[]{String.valueOf(keywordId)})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception exception) {
            exception.getMessage();
            return 0;
        }
    }

    /**
     * Rows are in ascending id order, so index 0 is the oldest code still available. processLoan
     * relies on this to hand out codes first-in, first-out. The method does not check whether the
     * keyword itself is active. On error, the list holds whatever rows were read before the
     * failure.
     */
    public final ArrayList getNumbersForKeyword(int keywordId) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM numbers_pool WHERE keyword_id=? AND status='available' ORDER BY id ASC", new String[]{String.valueOf(keywordId)})) {
            while (cursor.moveToNext()) {
                HashMap hashMap = new HashMap();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("number_code", cursor.getString(cursor.getColumnIndexOrThrow("number_code")));
                arrayList.add(hashMap);
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        return arrayList;
    }

    /**
     * Builds a JSON view of a sender_registry row. The cursor must already be on a row, and the
     * selected columns must include every name read here. The name comes from the parameter, not
     * from the row. If any column is missing, or a read fails, the method returns an empty object
     * rather than a partial one.
     */
    public static JSONObject senderToJson(Cursor cursor, String senderName) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            object.put("sender_name", senderName);
            object.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
            object.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
            object.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
            object.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
            object.put("last_used", cursor.getLong(cursor.getColumnIndexOrThrow("last_used")));
            object.put("loan_approved", cursor.getInt(cursor.getColumnIndexOrThrow("loan_approved")));
            object.put("loan_amount", cursor.getInt(cursor.getColumnIndexOrThrow("loan_amount")));
            object.put("loan_last_at", cursor.getLong(cursor.getColumnIndexOrThrow("loan_last_at")));
            return object;
        } catch (Exception e) { e.getMessage(); }
        return new JSONObject();
    }

    /**
     * Returns null when no row has this id. The map carries a subset of the columns and leaves out
     * account_number and the loan fields.
     */
    public final HashMap getSenderRegistryById(int id) {
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        HashMap hashMap = null;
        try (Cursor cursor = readableDatabase.rawQuery("SELECT * FROM sender_registry WHERE id=?", new String[]{String.valueOf(id)})) {
            if (cursor.moveToFirst()) {
                hashMap = new HashMap();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                hashMap.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                hashMap.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
                hashMap.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        return hashMap;
    }

    /**
     * The default is returned only when the key has no row or the query fails. A row that exists
     * with a NULL value returns null, not the default.
     */
    public final String getSetting(String key, String defaultValue) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT setting_value FROM settings WHERE setting_key=?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return defaultValue;
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        return defaultValue;
    }

    /**
     * CONFLICT_REPLACE relies on the UNIQUE setting_key. On conflict, SQLite deletes the old row
     * and inserts a new one with a new id. Because category is not supplied, a key seeded as
     * 'security', such as allow_all_senders, comes back as 'general' after it is saved.
     */
    public final boolean saveSetting(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("setting_key", key);
            values.put("setting_value", value);
            return db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Newest keywords come first. A NULL created_at reads as 0, since Cursor.getLong maps NULL to
     * 0.
     */
    public final ArrayList getAllKeywords() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        try (Cursor cursor = readableDatabase.rawQuery("SELECT * FROM keywords ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                HashMap hashMap = new HashMap();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("keyword", cursor.getString(cursor.getColumnIndexOrThrow("keyword")));
                hashMap.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                hashMap.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
                hashMap.put("is_offer", cursor.getInt(cursor.getColumnIndexOrThrow("is_offer")));
                hashMap.put("created_at", cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));
                arrayList.add(hashMap);
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        return arrayList;
    }

    /**
     * Returns false when the text already exists, because keyword is UNIQUE and insert then
     * returns -1. is_active is not set, so a new keyword starts active through the column default.
     */
    public final boolean addKeyword(int isOffer, String keyword, String description) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("keyword", keyword);
            contentValues.put("description", description);
            contentValues.put("is_offer", isOffer);
            contentValues.put("created_at", System.currentTimeMillis());
            return writableDatabase.insert("keywords", null, contentValues) != -1;
        } catch (Exception e) { e.getMessage(); }
        return false;
    }

    /**
     * Fails and returns false if the code is already in the pool under any keyword, because
     * number_code is unique across the whole table.
     */
    public final boolean addNumber(int keywordId, String numberCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("keyword_id", keywordId);
            contentValues.put("number_code", numberCode);
            contentValues.put("status", "available");
            return db.insert("numbers_pool", null, contentValues) != -1;
        } catch (Exception e) { e.getMessage(); }
        return false;
    }

    /**
     * Sets the row to used whatever its current status is, and returns true only if a row with
     * that id exists. Unlike assignNumberForKeyword, it does not check that the code was still
     * available.
     */
    public final boolean markNumberUsed(int id, String assignedTo) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("status", "used");
            values.put("assigned_to", assignedTo);
            values.put("assigned_at", System.currentTimeMillis());
            return db.update("numbers_pool", values, "id=?", new String[]{String.valueOf(id)}) > 0;
        }
        catch (Exception e) {
            e.getMessage();
        }
        return false;
    }

    /**
     * Writes one log row. Null name, keyword, number and extra data are stored as empty strings,
     * and a null status is stored as "sent".
     */
    public final boolean logReply(String sender, String senderName, String receivedMessage, String matchedKeyword, String sentNumber, String status, String source, String extraData) {
        SQLiteDatabase writableDatabase = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("sender", sender);
            contentValues.put("sender_name", senderName != null ? senderName : "");
            contentValues.put("received_message", receivedMessage);
            contentValues.put("matched_keyword", matchedKeyword != null ? matchedKeyword : "");
            contentValues.put("sent_number", sentNumber != null ? sentNumber : "");
            // source is stored as given. An explicit null writes NULL rather than the 'Noti'
            // column default, because a default applies only when the column is left out of the
            // insert.
            contentValues.put("source", source);
            contentValues.put("extra_data", extraData != null ? extraData : "");
            contentValues.put("status", status != null ? status : "sent");
            contentValues.put("timestamp", System.currentTimeMillis());
            return writableDatabase.insert("reply_log", null, contentValues) != -1;
        } catch (Exception e) { e.getMessage(); }
        return false;
    }

    /**
     * Accepts a sender if an active row matches it exactly, or if the row's value with '+' and '-'
     * removed equals the sender's digits. For example, "+1-23" gives the digits "123", which
     * matches a stored "+123" or "1-23". A null sender binds null, which the query rejects by
     * throwing; that lands in the catch and returns false.
     */
    public final boolean isAllowedSender(String sender) {
        String digits = sender != null ? sender.replaceAll("[^0-9]", "") : "";
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {
            cursor = sqLiteDatabase.rawQuery("SELECT 1 FROM allowed_senders WHERE is_active=1 AND (sender=? OR REPLACE(REPLACE(sender, '+', ''), '-', '')=?)", new String[]{sender, digits});
            // The query has no LIMIT, so several matching rows still count as one match. Only
            // whether any row exists matters.
            return cursor.getCount() > 0;
        }
        catch (Exception exception) {
            exception.getMessage();
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the offer rows attached to a linked keyword, active ones only. Each map gives the
     * offer keyword's id, which callers use to look up or hand out that keyword's codes.
     */
    public final ArrayList getOffersByLinkedKeyword(int linkedKeywordId) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * FROM offers WHERE linked_keyword_id=? AND is_active=1", new String[]{String.valueOf(linkedKeywordId)})) {
            while (cursor.moveToNext()) {
                HashMap hashMap = new HashMap();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("offer_keyword_id", cursor.getInt(cursor.getColumnIndexOrThrow("offer_keyword_id")));
                arrayList.add(hashMap);
            }
        } catch (Exception e) { e.getMessage(); }
        return arrayList;
    }

    /**
     * Returns null when the key is absent or the read fails. Callers cannot tell these two cases
     * apart.
     */
    public final String getLicenseValue(String key) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {
            cursor = sqLiteDatabase.rawQuery("SELECT value FROM licensing_store WHERE key=?", new String[]{key});
            String value = cursor.moveToFirst() ? cursor.getString(0) : null;
            return value;
        }
        catch (Exception exception) {
            exception.getMessage();
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * key is the PRIMARY KEY, so a plain insert of an existing key would fail. Deleting first
     * makes this a replace. The two steps do not share a transaction, so a failed insert leaves
     * the key absent.
     */
    public final void saveLicense(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("licensing_store", "key=?", new String[]{key});
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);
            db.insert("licensing_store", null, contentValues);
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Matches the phone text exactly and only among active dealers. If several rows match, the
     * first one returned is used. Returns null when there is no match.
     */
    public final HashMap getDealerByPhone(String phone) {
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap map = null;
        try (Cursor cursor = db.rawQuery("SELECT * FROM dealers WHERE phone=? AND is_active=1", new String[]{phone})) {
            if (cursor.moveToFirst()) {
                map = new HashMap();
                map.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                map.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                map.put("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone")));
                map.put("commission", cursor.getInt(cursor.getColumnIndexOrThrow("commission")));
                map.put("max_cards", cursor.getInt(cursor.getColumnIndexOrThrow("max_cards")));
                map.put("cards_used", cursor.getInt(cursor.getColumnIndexOrThrow("cards_used")));
                map.put("total_sales", cursor.getInt(cursor.getColumnIndexOrThrow("total_sales")));
                map.put("total_amount", cursor.getInt(cursor.getColumnIndexOrThrow("total_amount")));
                map.put("balance", cursor.getInt(cursor.getColumnIndexOrThrow("balance")));
            }
        }
        catch (Exception e) { e.getMessage(); }
        return map;
    }

    /**
     * Counts one card as both used and sold, and adds the price minus the dealer's commission to
     * total_amount. For example, a price of 1000 at 5 percent gives a commission of 50, so 950 is
     * added. Integer division truncates, so a price of 99 at 5 percent gives a commission of 4 and
     * adds 95. The balance column itself is not changed.
     */
    public final void recordDealerSale(int dealerId, int cardPrice, int commissionPercent) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int commissionAmount = (cardPrice * commissionPercent) / 100;
            int balance = cardPrice - commissionAmount;
            db.execSQL("UPDATE dealers SET cards_used = cards_used + 1, total_sales = total_sales + 1, total_amount = total_amount + ? WHERE id=?", new Object[]{balance, dealerId});
        } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Keeps at most one update notice, because every old row is deleted before the new one is
     * inserted. is_seen, skip_count and last_shown_at start again from their defaults for each new
     * notice.
     */
    public final void saveAppUpdate(int versionCode, String versionName, String updateType, String title, String description, String downloadUrl, String fileSize, int mandatoryAfterDays, int checkIntervalHours) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("app_updates", null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("version_code", versionCode);
            contentValues.put("version_name", versionName);
            contentValues.put("update_type", updateType);
            contentValues.put("title", title);
            contentValues.put("description", description);
            contentValues.put("download_url", downloadUrl);
            contentValues.put("file_size", fileSize);
            contentValues.put("mandatory_after_days", mandatoryAfterDays);
            contentValues.put("check_interval_hours", checkIntervalHours);
            contentValues.put("created_at", System.currentTimeMillis());
            db.insert("app_updates", null, contentValues);
        }
        catch (Exception exception) {
            exception.getMessage();
        }
    }

    // ===================== Sender Registry =====================

    public final void upsertSender(String senderName, String phoneOrAccount, String keyword) {
        // Updates the first row with this name, or inserts a new one. keyword must not be null:
        // isEmpty would throw, and the catch would swallow it, so nothing is written. A value 7 or
        // 8 characters long, or 10 or longer, is stored in neither column, but last_used is still
        // refreshed.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, phone_number, account_number FROM sender_registry WHERE sender_name=?", new String[]{senderName});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                ContentValues values = new ContentValues();
                // 9 characters are stored as a phone number, up to 6 as an account number
                if (phoneOrAccount != null && !phoneOrAccount.isEmpty()) {
                    if (phoneOrAccount.length() == 9) {
                        values.put("phone_number", phoneOrAccount);
                    } else if (phoneOrAccount.length() <= 6) {
                        values.put("account_number", phoneOrAccount);
                    }
                }
                values.put("last_used", System.currentTimeMillis());
                if (!keyword.isEmpty()) values.put("last_keyword", keyword);
                // values always holds last_used at this point, so the size check always passes and
                // the update always runs.
                if (values.size() > 0) db.update("sender_registry", values, "id=?", new String[]{String.valueOf(id)});
            } else {
                ContentValues values = new ContentValues();
                values.put("sender_name", senderName);
                if (phoneOrAccount != null && !phoneOrAccount.isEmpty()) {
                    if (phoneOrAccount.length() == 9) {
                        values.put("phone_number", phoneOrAccount);
                    } else if (phoneOrAccount.length() <= 6) {
                        values.put("account_number", phoneOrAccount);
                    }
                }
                values.put("last_used", System.currentTimeMillis());
                if (!keyword.isEmpty()) values.put("last_keyword", keyword);
                db.insert("sender_registry", null, values);
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reads the count and writes count plus one, which is not atomic. Two concurrent calls can
     * both read the same count and lose one increment. If no row has this name, nothing happens.
     */
    public final void recordSenderCard(String senderName) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, total_cards FROM sender_registry WHERE sender_name=?", new String[]{senderName});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("total_cards"));
                ContentValues values = new ContentValues();
                values.put("total_cards", count + 1);
                values.put("last_used", System.currentTimeMillis());
                db.update("sender_registry", values, "id=?", new String[]{String.valueOf(id)});
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    // ===================== Reward Tracking =====================

    public final int getRewardCount(String phone, int keywordId) {
        // Returns 0 both when no counter exists for this phone and keyword and when the read
        // fails.
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {
            cursor = sqLiteDatabase.rawQuery("SELECT count FROM reward_tracking WHERE phone_number=? AND keyword_id=?", new String[]{phone, String.valueOf(keywordId)});
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        catch (Exception e) {
            e.getMessage();
            return 0;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Creates the counter at 1 on the first call, and afterwards adds one to the row found. The
     * read and the write are separate statements outside any transaction. If the write itself
     * fails silently, the method still returns true.
     */
    public final boolean incrementReward(String phone, int keywordId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT id, count FROM reward_tracking WHERE phone_number=? AND keyword_id=?", new String[]{phone, String.valueOf(keywordId)});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                ContentValues values = new ContentValues();
                values.put("count", count + 1);
                sqLiteDatabase.update("reward_tracking", values, "id=?", new String[]{String.valueOf(id)});
            } else {
                ContentValues values = new ContentValues();
                values.put("phone_number", phone);
                values.put("keyword_id", keywordId);
                values.put("count", 1);
                sqLiteDatabase.insert("reward_tracking", null, values);
            }
            cursor.close();
            return true;
        }
        catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Returns false when no counter exists yet, because the update then touches no rows. It does
     * not create a zero row.
     */
    public final boolean resetRewardCount(String phone, int keywordId) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("count", 0);
            return sqLiteDatabase.update("reward_tracking", values, "phone_number=? AND keyword_id=?", new String[]{phone, String.valueOf(keywordId)}) > 0;
        }
        catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    // ===================== Loans and Credit Dealers =====================

    public final boolean resetSenderLoan(int senderId) {
        // Clears the loan balance and its timestamp. When the sender has a phone, every registry
        // row with that phone is cleared, matching how processLoan records loans by phone.
        // Otherwise only the row with this id is cleared. Returns false if the id is unknown.
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery("SELECT phone_number FROM sender_registry WHERE id=?", new String[]{String.valueOf(senderId)});
            if (cursor.moveToFirst()) {
                String phone = cursor.getString(0);
                // The cursor is closed and cleared before the update so the finally block does not
                // close it a second time.
                cursor.close();
                cursor = null;
                ContentValues values = new ContentValues();
                values.put("loan_amount", 0);
                values.put("loan_last_at", 0);
                int affected;
                if (phone != null && !phone.trim().isEmpty()) {
                    affected = sqLiteDatabase.update("sender_registry", values, "phone_number=?", new String[]{phone});
                } else {
                    affected = sqLiteDatabase.update("sender_registry", values, "id=?", new String[]{String.valueOf(senderId)});
                }
                return affected > 0;
            }
        }
        catch (Exception e) {
            e.getMessage();
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * Hands one loan card to a registered sender and returns either an Arabic error message or a
     * success string that ends with the card code after a colon. The checks run in order: the
     * sender must exist, have loan_approved set to 1, owe nothing, and have a phone number. Only
     * then is a card taken.
     */
    public final String processLoan(int senderId) {
        String resultMessage = "خطأ: عميل غير موجود";
        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            cursor = sqLiteDatabase.rawQuery(
                "SELECT sender_name, phone_number, loan_approved, loan_amount FROM sender_registry WHERE id=?",
                new String[]{String.valueOf(senderId)});
            if (cursor.moveToFirst()) {
                String rawPhone = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                int loanApproved = cursor.getInt(cursor.getColumnIndexOrThrow("loan_approved"));
                int loanAmount = cursor.getInt(cursor.getColumnIndexOrThrow("loan_amount"));
                cursor.close();
                cursor = null;

                if (loanApproved != 1) {
                    resultMessage = "خطأ: العميل غير مفعّل";
                } else if (loanAmount > 0) {
                    resultMessage = "خطأ: عليه سلفة سابقة (" + loanAmount + " ريال)";
                } else if (rawPhone == null || rawPhone.isEmpty()) {
                    resultMessage = "خطأ: لا يوجد رقم";
                } else {
                    int loanAmountValue = 100;
                    // A missing or non-numeric loan_amount setting falls back to 100.
                    try { loanAmountValue = Integer.parseInt(this.getSetting("loan_amount", "100")); } catch (Exception ignored) {}

                    // The loan card comes from the keyword whose text equals the loan amount
                    ArrayList<HashMap<String, Object>> keywords = this.getAllKeywords();
                    int kwId = -1;
                    for (HashMap<String, Object> kw : keywords) {
                        // The loan amount is compared as text. With a setting of 100, only a
                        // keyword stored exactly as "100" matches; " 100" or "100.0" do not.
                        if (String.valueOf(kw.get("keyword")).equals(String.valueOf(loanAmountValue))) {
                            kwId = (Integer) kw.get("id");
                            break;
                        }
                    }

                    if (kwId == -1) {
                        resultMessage = "خطأ: لا توجد باقة " + loanAmountValue;
                    } else {
                        ArrayList<HashMap<String, Object>> numbers = this.getNumbersForKeyword(kwId);
                        if (numbers.isEmpty()) {
                            resultMessage = "خطأ: لا توجد كروت متاحة";
                        } else {
                            HashMap<String, Object> card = numbers.get(0);
                            String cardCode = (String) card.get("number_code");
                            // The card is marked used before the registry update and the log
                            // write, and these steps share no transaction. A failure after this
                            // line leaves the card spent while the exception message is returned.
                            markNumberUsed((Integer) card.get("id"), rawPhone);

                            SQLiteDatabase w = this.getWritableDatabase();
                            ContentValues v = new ContentValues();
                            v.put("loan_amount", loanAmountValue);
                            v.put("loan_last_at", System.currentTimeMillis());
                            // The loan is written to every registry row sharing this phone, not
                            // only to senderId, so resetSenderLoan has to clear it by phone as
                            // well.
                            w.update("sender_registry", v, "phone_number=?", new String[]{rawPhone});

                            logReply("سلفة", rawPhone, "سلفة يدوية", String.valueOf(loanAmountValue), cardCode, "sent", "Manual", "");
                            resultMessage = "تم:" + cardCode;
                        }
                    }
                }
            } else {
                // On this path the cursor is closed here and again in finally. The variable is not
                // cleared here.
                cursor.close();
            }
        } catch (Exception e) {
            e.getMessage();
            resultMessage = "خطأ: " + e.getMessage();
        } finally {
            if (cursor != null) cursor.close();
        }
        return resultMessage;
    }

    /**
     * Like getDealerByPhone but for credit dealers. It adds the credit totals and the auto_payment
     * flag, and returns null when no active dealer has that exact phone.
     */
    public final HashMap getCreditDealerByPhone(String phone) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        HashMap hashMap = null;
        try {
            cursor = db.rawQuery("SELECT * FROM credit_dealers WHERE phone=? AND is_active=1", new String[]{phone});
            if (cursor.moveToFirst()) {
                hashMap = new HashMap();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                hashMap.put("phone", cursor.getString(cursor.getColumnIndexOrThrow("phone")));
                hashMap.put("commission", cursor.getInt(cursor.getColumnIndexOrThrow("commission")));
                hashMap.put("total_credit", cursor.getInt(cursor.getColumnIndexOrThrow("total_credit")));
                hashMap.put("used_credit", cursor.getInt(cursor.getColumnIndexOrThrow("used_credit")));
                hashMap.put("auto_payment", cursor.getInt(cursor.getColumnIndexOrThrow("auto_payment")));
                hashMap.put("is_active", cursor.getInt(cursor.getColumnIndexOrThrow("is_active")));
            }
        }
        catch (Exception exception) {
            exception.getMessage();
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return hashMap;
    }

    /**
     * COALESCE turns the NULL that SUM gives over zero rows into 0, so a dealer with no payments
     * reads 0.
     */
    public final int getCreditPaidTotal(int creditDealerId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {
            cursor = sqLiteDatabase.rawQuery("SELECT COALESCE(SUM(amount), 0) FROM credit_payments WHERE credit_dealer_id=?", new String[]{String.valueOf(creditDealerId)});
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        catch (Exception e) {
            e.getMessage();
            return 0;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Gives what the dealer still owes: the total card price, minus the commission on that total,
     * minus the payments made. For example, cards worth 2000 at 10 percent commission give 200,
     * and with 500 paid the balance is 1300. The per-row commission column in credit_usage is not
     * used here. Overpayment gives a negative result.
     */
    public final int getCreditBalance(int creditDealerId, int creditDealerCommission) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT COALESCE(SUM(price), 0) FROM credit_usage WHERE credit_dealer_id=?", new String[]{String.valueOf(creditDealerId)});
            if (cursor.moveToFirst()) {
                int totalPrice = cursor.getInt(0);
                int commission = (totalPrice * creditDealerCommission) / 100;
                return totalPrice - commission - this.getCreditPaidTotal(creditDealerId);
            }
            return 0;
        }
        catch (Exception e) {
            e.getMessage();
            return 0;
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A null payment type is stored as "cash". Returns false if the insert fails.
     */
    public final boolean addCreditPayment(int creditDealerId, int amount, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("credit_dealer_id", creditDealerId);
            contentValues.put("amount", amount);
            contentValues.put("payment_type", type != null ? type : "cash");
            contentValues.put("created_at", System.currentTimeMillis());
            return db.insert("credit_payments", null, contentValues) != -1;
        }
        catch (Exception exception) {
            exception.getMessage();
            return false;
        }
    }

    /**
     * Records one credit card sale and raises the dealer's used_credit by one. Both writes run in
     * one transaction, so they commit or roll back together. used_credit counts cards, not money;
     * the money side is summed by getCreditBalance from price.
     */
    public final boolean recordCreditUsage(int creditDealerId, int keywordId, String numberCode, int price, String targetNumber, int commission) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("credit_dealer_id", creditDealerId);
            values.put("keyword_id", keywordId);
            values.put("number_code", numberCode);
            values.put("target_number", targetNumber);
            values.put("price", price);
            values.put("commission", commission);
            values.put("created_at", System.currentTimeMillis());
            db.insert("credit_usage", null, values);
            db.execSQL("UPDATE credit_dealers SET used_credit = used_credit + 1 WHERE id=?", new Object[]{creditDealerId});
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) { e.getMessage(); }
        finally {
            // endTransaction without setTransactionSuccessful rolls back, so an exception after
            // the insert leaves no usage row behind.
            db.endTransaction();
        }
        return false;
    }

    /**
     * Picks the row with the most recent last_used among rows sharing the name. Returns null when
     * none exists.
     */
    public final HashMap getLatestSenderByName(String senderName) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        HashMap<String, Object> hashMap = null;
        try (Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM sender_registry WHERE sender_name=? ORDER BY last_used DESC LIMIT 1", new String[]{senderName})) {
            if (cursor.moveToFirst()) {
                hashMap = new HashMap<String, Object>();
                hashMap.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                hashMap.put("sender_name", cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
                hashMap.put("phone_number", cursor.getString(cursor.getColumnIndexOrThrow("phone_number")));
                hashMap.put("account_number", cursor.getString(cursor.getColumnIndexOrThrow("account_number")));
                hashMap.put("total_cards", cursor.getInt(cursor.getColumnIndexOrThrow("total_cards")));
                hashMap.put("last_keyword", cursor.getString(cursor.getColumnIndexOrThrow("last_keyword")));
            }
        }
        catch (Exception e) { e.getMessage(); }
        return hashMap;
    }

    /**
     * Resolves the keyword to an id, then takes the oldest available code for it, marks it used by
     * senderPhone, and returns the code. It returns null on a blank keyword, an unknown keyword,
     * an empty pool or any error. Text matching trims both sides, so " abc " finds a stored "abc
     * ".
     */
    public final String assignNumberForKeyword(String keyword, String senderPhone) {
        if (keyword == null || keyword.trim().isEmpty()) return null;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String kw = keyword.trim();
            cursor = sqLiteDatabase.rawQuery("SELECT id FROM keywords WHERE TRIM(keyword) = ? LIMIT 1", new String[]{kw});
            long kwId = -1;
            // A numeric keyword that matches no keyword text is looked up as a keyword id
            if (cursor.moveToFirst()) kwId = cursor.getLong(0);
            else if (kw.matches("\\d+")) { cursor.close(); cursor = sqLiteDatabase.rawQuery("SELECT id FROM keywords WHERE id = ? LIMIT 1", new String[]{kw}); if (cursor.moveToFirst()) kwId = cursor.getLong(0); }
            cursor.close(); cursor = null;
            if (kwId == -1) return null;
            // The select and the guarded update run in one transaction so the chosen code is read
            // and claimed as a single unit of work.
            sqLiteDatabase.beginTransaction();
            try {
                cursor = sqLiteDatabase.rawQuery("SELECT id, number_code FROM numbers_pool WHERE keyword_id = ? AND status = 'available' ORDER BY id ASC LIMIT 1", new String[]{String.valueOf(kwId)});
                String cardCode = null; long cardId = -1;
                if (cursor.moveToFirst()) { cardId = cursor.getLong(0); cardCode = cursor.getString(1); }
                cursor.close(); cursor = null;
                if (cardId != -1 && cardCode != null) {
                    ContentValues v = new ContentValues();
                    v.put("status", "used"); v.put("assigned_to", senderPhone); v.put("assigned_at", System.currentTimeMillis());
                    // The extra status check means the update changes nothing if the code has
                    // already left the available state. In that case no code is returned, rather
                    // than handing out one that was already used.
                    if (sqLiteDatabase.update("numbers_pool", v, "id = ? AND status = 'available'", new String[]{String.valueOf(cardId)}) > 0) {
                        sqLiteDatabase.setTransactionSuccessful(); return cardCode;
                    }
                }
                // Commits even when nothing was claimed. This only ends the transaction cleanly,
                // since no row was changed.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) { e.getMessage(); } finally { sqLiteDatabase.endTransaction(); }
            return null;
        } catch (Exception e) { e.getMessage(); }
        finally { if (cursor != null) cursor.close(); }
        return null;
    }
}
