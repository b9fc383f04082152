/*
 * Turns payment notifications from allowed apps into automatic replies: when the title and text
 * hold a deposit phrase, it credits a credit dealer, sells a discounted card to a registered
 * dealer, pays down a customer's loan, or sells a prepaid card whose keyword equals the amount.
 * onNotificationPosted drives the flow. It pulls amount, balance, phone, sender name and reference
 * out of the text with the static extract helpers, normalizes phones, and reads dealers, keywords,
 * cards, offers, rewards and settings through SmsDatabaseHelper. Repeats are held back by
 * SharedPreferences state: a daily deposit file, the last seen balance, a daily and a rolling
 * fingerprint set, and a 60-second per-message send window. Every SMS goes through sendSmsDeduped,
 * which starts SmsSendTask on its own thread. onCreate registers an SmsSentReceiver for the app's
 * SMS_SENT action and onDestroy unregisters it.
 */
package ye.net.msader.kartshabka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.store.SmsSentReceiver;
import app.store.SmsSendTask;
import app.store.SmsDatabaseHelper;

import app.store.Ii;
import app.store.es;
import app.store.j8;
import app.store.ji;
import app.store.r8;
import app.store.t7;
import app.store.te;
import app.store.u7;
import app.store.wp;

import org.json.JSONObject;

/**
 * Notification listener service: the system calls onNotificationPosted for every notification once
 * the user has granted notification access. All handling happens inside that callback.
 */
public class NotificationListener extends NotificationListenerService {
    /**
     * Shared helper from SmsDatabaseHelper.getInstance. It is set in onCreate and fetched again in
     * onNotificationPosted if it is still null, because every gate and lookup there goes through
     * it.
     */
    public SmsDatabaseHelper database;

    /**
     * A notification is handled only if its cleaned text contains one of these phrases as a plain
     * substring. Several longer entries contain a shorter one, so they never change the result,
     * and order does not matter because the scan stops at the first hit.
     */
    public static final String[] depositKeywords = {
        "استلمت", "إضافة", "اضيف", "استلمت مبلغ", "استلمت حوالة", "استلمت حواله",
        "تم إضافة", "تم اضافه", "تمت إضافة", "تمت اضافه",
        "تم إيداع", "تم ايداع", "تم استلام",
        "تم إضافة مبلغ", "تم إيداع مبلغ", "تم استلام مبلغ",
        "لكم تحويل"
    };
    
    // بيانات آخر رسالة SMS مرسلة
    public String pendingRecipient;
    /**
     * Overwritten by every sendSmsDeduped call that passes the permission and 60-second checks, so
     * these fields describe only the latest send. pendingSimId is -1 when no SIM is selected.
     */
    public String pendingMessage;
    public int pendingSimId;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    public SmsSentReceiver smsSentReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper must exist before the first notification arrives, because the license and
        // sender checks read it at once.
        database = SmsDatabaseHelper.getInstance(this);
        Toast.makeText(this, "✅ NotificationListener يعمل!", Toast.LENGTH_LONG).show();
        
        // تسجيل SmsSentReceiver
        smsSentReceiver = new SmsSentReceiver(this);
        // The receiver gets only broadcasts that carry exactly this action string.
        IntentFilter filter = new IntentFilter("ye.net.msader.kartshabka.SMS_SENT");
        // Registration takes one of three calls, picked first by wp.n() and then by SDK level O or
        // newer. The first two pass RECEIVER_NOT_EXPORTED. The last uses the platform
        // registerReceiver with r8.y(this) as the permission argument and no handler.
        if (wp.n()) {
            u7.a(this, smsSentReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            t7.a(this, smsSentReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsSentReceiver, filter, r8.y(this), null);
        }
    }
    
    @Override
    public final void onDestroy() {
        // إلغاء تسجيل الـ Receiver عند إيقاف الخدمة
        try {
            // The null check covers an onCreate that failed before the receiver was built. The
            // catch lets super.onDestroy still run if unregistering throws.
            if (smsSentReceiver != null) {
                unregisterReceiver(smsSentReceiver);
            }
        } catch (Exception e) {
            // Receiver غير مسجل، تجاهل الخطأ
        }
        super.onDestroy();
    }

    /**
     * Works in stages, and each stage can return early: license, allowed sender and service
     * switch; the deposit-phrase gate; the credit-dealer branch, which always returns once a
     * dealer matches; then, only for deposits with no credit dealer, card sale. Card sale tries
     * dealer pricing, then daily and rolling duplicate checks, loan repayment, and finally the
     * card with optional offer, reward and footer, followed by logging and a stock alert.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Covers the case where onCreate has not set the helper. Every later step dereferences
        // database.
        if (database == null) {
            database = SmsDatabaseHelper.getInstance(this);
        }
        
        String blockedStatus = database.getLicenseValue("blocked_status");
        // Nothing is processed while the license value is blocked or expired.
        if ("blocked".equals(blockedStatus) || "expired".equals(blockedStatus)) {
            return;
        }

        String selectedSimId = database.getSetting("selected_sim_id", "");
        if (!selectedSimId.isEmpty()) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
            List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (activeSubscriptions != null && activeSubscriptions.size() == 1) {
            }
        }

        // The posting app's package name serves as the sender identity. Only packages that
        // isAllowedSender accepts go on.
        String sender = sbn.getPackageName();
        
        if (!database.isAllowedSender(sender)) {
            return;
        }
        
        // packageName holds the same value as sender. The reward log uses packageName, while the
        // other logs use sender.
        String packageName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;

        // Title and text are joined with a space so the patterns can match across both. The
        // replaceAll drops a .00 after a digit run, so "1500.00" becomes "1500" before any amount
        // or balance is read.
        String title = extras.getString("android.title", "");
        String body = extras.getString("android.text", "");
        String fullText = title + " " + body;
        String message = fullText.replaceAll("(\\d+)\\.00", "$1");
        
        // ⚠️ إعادة التحقق من blocked_status
        String currentBlockedStatus = database.getLicenseValue("blocked_status");
        if ("blocked".equals(currentBlockedStatus)) {
            return;
        }
        
        // A missing setting defaults to "true" and leaves processing on. Any stored value other
        // than exactly "true" stops it.
        String serviceEnabled = database.getSetting("service_enabled", "true");
        if (!"true".equals(serviceEnabled)) {
            return;
        }
        
        // 💰 المتابعة فقط عند وجود كلمة إيداع في الإشعار
        boolean isDeposit = false;
        for (String kw : depositKeywords) {
            if (message.contains(kw)) {
                isDeposit = true;
                break;
            }
        }

        // Deposit messages try the credit-dealer branch first. Anything without a deposit phrase
        // is dropped by the else.
        if (isDeposit) {
            // extractPhoneNumber returns the first 9-15 digit run after من, or else the last
            // standalone one. Normalizing strips a 967 or 00967 prefix so the value compares
            // against stored dealer phones.
            String rawPhone = extractPhoneNumber(message);
            Map<String, Object> dealer = null;

            if (rawPhone != null) {
                String phone = normalizePhone(rawPhone);
                dealer = database.getCreditDealerByPhone(phone);
            }

            // Fallback when no phone matched a dealer: take the name from the text, find the
            // newest registry record with that name, and try its stored phone. rawPhone is
            // replaced only when that phone belongs to a credit dealer, so the fingerprint below
            // uses the matched phone.
            if (dealer == null) {
                String senderName = extractSenderName(message);
                if (senderName != null && !senderName.isEmpty()) {
                    Map<String, Object> senderRecord = database.getLatestSenderByName(senderName);
                    if (senderRecord != null && senderRecord.get("phone_number") != null) {
                        String recipientId = (String) senderRecord.get("phone_number");
                        if (recipientId != null && !recipientId.isEmpty()) {
                            String phone = normalizePhone(recipientId);
                            Map<String, Object> byPhone = database.getCreditDealerByPhone(phone);
                            if (byPhone != null) {
                                rawPhone = phone;
                                dealer = byPhone;
                            }
                        }
                    }
                }
            }

            if (dealer != null) {
                // The casts expect Integer values for these columns. Only auto_payment is
                // null-checked, and null counts as 0.
                int creditDealerId = (Integer) dealer.get("id");
                int totalCredit = (Integer) dealer.get("total_credit");
                int commissionRate = (Integer) dealer.get("commission");
                int autoPayment = dealer.get("auto_payment") != null ? ((Integer) dealer.get("auto_payment")).intValue() : 0;

                // A dealer with auto_payment 0 ends processing here. Because this is inside the
                // dealer branch, the card-sale path below is skipped as well.
                if (autoPayment == 0) {
                    return;
                }

                String depositAmountStr = extractAmount(message);
                if (depositAmountStr != null) {
                    int depositAmount = 0;
                    // A failed parse leaves depositAmount at 0, and the next check treats that as
                    // no deposit. A decimal amount such as "250.5" fails Integer.parseInt.
                    try { depositAmount = Integer.parseInt(depositAmountStr); } catch (Exception e) {}

                    if (depositAmount > 0) {
                        String extractedBalance = extractBalance(message);
                        // A phone found in the text or through the name lookup wins. Otherwise the
                        // dealer's stored phone is used.
                        String effectivePhone = (rawPhone != null && !rawPhone.isEmpty())
                                ? rawPhone
                                : (String) dealer.get("phone");
                        String normalizedPhone = normalizePhone(effectivePhone);

                        String dedupAmount = String.valueOf(depositAmount);
                        String dedupBalance = (extractedBalance == null || extractedBalance.isEmpty()) ? "null" : extractedBalance.trim();
                        String dedupPhone = (normalizedPhone == null || normalizedPhone.isEmpty()) ? "null" : normalizedPhone.trim();
                        String dedupDate = todayDate();

                        // Fingerprint is amount_balance_date_phone, with a missing part written as
                        // the text null. For example, a 5000 deposit with balance 12000 gives
                        // 5000_12000_<today>_<phone>, so the same notification repeated on the
                        // same day is recognized.
                        String dealerFingerprint = dedupAmount + "_" + dedupBalance + "_" + dedupDate + "_" + dedupPhone;

                        boolean alreadyProcessed = false;
                        if (dealerFingerprint != null && !dealerFingerprint.isEmpty()) {
                            try {
                                SharedPreferences dps = getSharedPreferences("processed_deposits", MODE_PRIVATE);
                                String todayDate = todayDate();
                                String lastDate = dps.getString("deposits_date", "");
                                // The whole processed_deposits file is cleared when its stored
                                // date is not today, so a fingerprint only blocks repeats within
                                // one calendar day. The new date goes into the same edit.
                                if (!todayDate.equals(lastDate)) {
                                    dps.edit().clear().putString("deposits_date", todayDate).apply();
                                }
                            } catch (Exception e) {}
                            try {
                                // Fingerprints are stored as boolean entries keyed by the
                                // fingerprint itself, so contains is the membership test.
                                alreadyProcessed = getSharedPreferences("processed_deposits", MODE_PRIVATE).contains(dealerFingerprint);
                            } catch (Exception e) {}
                        }

                        if (alreadyProcessed) {
                            return;
                        }

                        // The fingerprint is saved only after addCreditPayment reports success, so
                        // a failed insert can be retried by the next identical notification.
                        boolean added = database.addCreditPayment(creditDealerId, depositAmount, "cash");
                        if (added) {
                            if (dealerFingerprint != null && !dealerFingerprint.isEmpty()) {
                                try {
                                    getSharedPreferences("processed_deposits", MODE_PRIVATE)
                                        .edit().putBoolean(dealerFingerprint, true).apply();
                                } catch (Exception e) {}
                            }
                            // Saving last_balance makes the card-sale path ignore a later
                            // notification that repeats this balance.
                            if (extractedBalance != null && !extractedBalance.isEmpty()) {
                                getSharedPreferences("processed_balance", MODE_PRIVATE)
                                    .edit()
                                    .putString("last_balance", extractedBalance)
                                    .apply();
                            }

                            // The balance sent to the dealer is total_credit minus
                            // getCreditBalance(id, commission). For example, a total of 100000 and
                            // a helper result of 40000 reports 60000.
                            int newBalancePurchases = totalCredit - database.getCreditBalance(creditDealerId, commissionRate);
                            String replyMessage = "✅تم ايداع ملبلغ:" + depositAmount + "﷼\nرصيدكم:" + newBalancePurchases + "﷼";
                            // The confirmation goes to the dealer's stored phone, not the phone
                            // read from the text, and is skipped when no phone is stored.
                            String creditPhone = (String) dealer.get("phone");
                            if (creditPhone != null && !creditPhone.isEmpty()) {
                                sendSmsDeduped(this, normalizePhone(creditPhone), replyMessage);
                            }
                            Toast.makeText(this, "🎉 تم ايداع مبلغ " + depositAmount + "﷼", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Any matched credit dealer ends processing here, whether or not a payment was
                // recorded.
                return;
            }
        } else {
            return;
        }
        

        // Reached only for deposit messages that matched no credit dealer.
        SharedPreferences checkSp = getSharedPreferences("processed_balance", MODE_PRIVATE);
        String extractedBalance = extractBalance(message);
        String depositAmount = extractAmount(message);
        
        // ⚡ التحقق السريع: إذا لا يوجد مبلغ، لا داعي للمتابعة
        if (depositAmount == null) {
            return;
        }
        
        android.widget.Toast.makeText(this, "⚡  النظام يعمل ⚡", android.widget.Toast.LENGTH_SHORT).show();
        
        String phoneNumber = null;

        // The phone search tries ever looser patterns and stops at the first that hits. The first
        // is a single letter directly before 9-15 digits, bounded on both sides.
        Pattern pattern3 = Pattern.compile("\\b[A-Za-z](\\d{9,15})\\b");
        Matcher matcher3 = pattern3.matcher(message);
        if (matcher3.find()) {
            phoneNumber = matcher3.group(1);
        }
        
        if (phoneNumber == null) {
            // MULTILINE makes ^ and $ match at each line break, so this finds a line that holds
            // nothing but 9-15 digits.
            Pattern pattern5 = Pattern.compile("^(\\d{9,15})\\s*$", Pattern.MULTILINE);
            Matcher matcher5 = pattern5.matcher(message);
            if (matcher5.find()) {
                phoneNumber = matcher5.group(1);
            }
        }
        
        if (phoneNumber == null) {
            // Digits right after من or نجاح من, with an optional الرقم in between.
            Pattern pattern6 = Pattern.compile("(?:من|نجاح من)\\s+(?:الرقم\\s+)?(\\d{9,15})");
            Matcher matcher6 = pattern6.matcher(message);
            if (matcher6.find()) {
                phoneNumber = matcher6.group(1);
            }
        }
        
        if (phoneNumber == null) {
            // The lazy .*? takes the first 9-15 digit run after من that follows a space or hyphen.
            Pattern pattern7 = Pattern.compile("من\\s+.*?[\\s-](\\d{9,15})");
            Matcher matcher7 = pattern7.matcher(message);
            if (matcher7.find()) {
                phoneNumber = matcher7.group(1);
            }
        }
        
        if (phoneNumber == null) {
            // Last resort: keep the last standalone 9-15 digit run not directly preceded by م:.
            // For "م:123456789 ... 987654321" the first run is skipped and 987654321 is kept.
            Pattern pattern12 = Pattern.compile("\\b(\\d{9,15})\\b");
            Matcher matcher12 = pattern12.matcher(message);
            while (matcher12.find()) {
                String num = matcher12.group(1);
                int matchStart = matcher12.start();
                if (matchStart >= 2) {
                    String prevChars = message.substring(matchStart - 2, matchStart);
                    if (prevChars.equals("م:")) {
                        continue;
                    }
                }
                phoneNumber = num;
            }
        }

        // normalizePhone returns null unchanged, so phoneNumber can still be null here.
        phoneNumber = normalizePhone(phoneNumber);

        String senderNameFromText = extractSenderName(message);
        
        String txId = null;
        // The reference number after المرجع feeds both the daily fingerprint and the rolling ops
        // fingerprint.
        Pattern txPattern = Pattern.compile("المرجع[:\\s]+(\\d+)");
        Matcher txMatcher = txPattern.matcher(message);
        if (txMatcher.find()) {
            txId = txMatcher.group(1);
        }
        
        // ✅ تحديد اسم العميل (نستخدم اسم نظيف من extractSenderName أو fallback)
        String senderName = senderNameFromText;
        
        // إذا لم يتم العثور على اسم، استخدم fallback
        if (senderName == null && message.contains("من:")) {
            int startIndex = message.indexOf("من:") + 3;
            senderName = message.substring(startIndex).trim();
            
            if (senderName.contains("\n")) {
                senderName = senderName.substring(0, senderName.indexOf("\n")).trim();
            }
            
            if (senderName.length() <= 1) {
                senderName = senderNameFromText;
            }
        }
        
        // A notification whose balance equals the last stored one is ignored. A message without a
        // balance skips this check.
        if (extractedBalance != null && extractedBalance.equals(checkSp.getString("last_balance", ""))) {
            return;
        }
        
        // ✅ محاولة إضافية: إذا لم يتم العثور على رقم من النص، ابحث عنه من قاعدة البيانات باستخدام الاسم
        if ((phoneNumber == null || phoneNumber.isEmpty()) && senderName != null && !senderName.isEmpty()) {
            Map<String, Object> latestSenderRecord = database.getLatestSenderByName(senderName);
            if (latestSenderRecord != null && latestSenderRecord.get("phone_number") != null) {
                String recipientPhone = (String) latestSenderRecord.get("phone_number");
                if (recipientPhone != null && !recipientPhone.isEmpty()) {
                    phoneNumber = recipientPhone;
                }
            }
        }

        // 🔁 منع تكرار نفس العملية في نفس اليوم
        String fingerprintParty = (phoneNumber != null && !phoneNumber.isEmpty()) ? phoneNumber.trim()
                : (senderName != null && !senderName.isEmpty()) ? senderName.trim() : "null";
        String fingerprintBalance = (extractedBalance != null && !extractedBalance.isEmpty()) ? extractedBalance.trim() : "null";
        String fingerprintTx = (txId != null && !txId.isEmpty()) ? txId.trim() : "null";
        String today = todayDate();
        String fingerprint = fingerprintParty + "_" + today + "_" + fingerprintBalance + "_" + fingerprintTx;
        if (fingerprint != null) {
            boolean seenToday = false;
            if (!fingerprint.isEmpty()) {
                try {
                    SharedPreferences opsSp = getSharedPreferences(NL_PREFS, MODE_PRIVATE);
                    String opsDate = todayDate();
                    // commit writes the reset synchronously, so the read below already sees an
                    // empty daily set once the stored date is no longer today.
                    if (!opsDate.equals(opsSp.getString("fingerprints_date", ""))) {
                        opsSp.edit().remove("fingerprints_today").putString("fingerprints_date", opsDate).commit();
                    }
                } catch (Exception e) {}
                try {
                    // Membership in fingerprints_today. rememberFingerprintToday adds to it only
                    // after a dealer sale, a loan payment or a card sale has gone through.
                    seenToday = getSharedPreferences(NL_PREFS, MODE_PRIVATE)
                        .getStringSet("fingerprints_today", new LinkedHashSet<String>())
                        .contains(fingerprint);
                } catch (Exception e) {}
            }
            if (seenToday) {
                return;
            }
        }

        // The phone is normalized again only when it is non-empty; null stays null.
        String buyerPhone = (phoneNumber != null && !phoneNumber.isEmpty()) ? normalizePhone(phoneNumber) : phoneNumber;
        
        // && binds tighter than ||, so the test is: the name starts with محفظة, or it contains
        // رص:. In either case the name is taken again as everything after the last من in the
        // message.
        if (senderName != null && senderName.startsWith("محفظة") || 
                (senderName != null && senderName.contains("رص:"))) {

            int startIdx = message.lastIndexOf("من");
            if (startIdx != -1) {
                startIdx += 2;
                senderName = message.substring(startIdx).trim();
            }
        }
        
        // Read separately from phoneNumber and not normalized. This value drives the dealer lookup
        // and is the recipient for a dealer sale.
        String foundPhoneInMessage = extractPhoneNumber(message);
        

        int dealerId = -1;


        if (foundPhoneInMessage != null) {
            // Dealer sale: a phone registered as a dealer buys a card at the keyword price minus
            // the dealer's commission percent.
            Map<String, Object> dealer = database.getDealerByPhone(foundPhoneInMessage);
            if (dealer != null) {
                dealerId = (Integer) dealer.get("id");
                int commission = (Integer) dealer.get("commission");
                
                ArrayList<Map<String, Object>> keywords = database.getAllKeywords();
                
                int depositAmountInt = 0;
                try { depositAmountInt = Integer.parseInt(depositAmount); } catch (Exception e) {}
                
                int matchedKeywordId = -1;
                String matchedKeyword = null;
                
                // Only active keywords whose text is an integer count as prices. Keyword 1000 with
                // commission 10 gives 1000*10/100=100 and an effective price of 900, so a 900
                // deposit matches. Integer division truncates: 150 at 15% gives 22 and an
                // effective price of 128.
                for (Map<String, Object> kw : keywords) {
                    int isActive = ((Integer) kw.get("is_active")).intValue();
                    if (isActive != 1) continue;
                    
                    String originalKeyword = (String) kw.get("keyword");
                    int originalPrice;
                    try { originalPrice = Integer.parseInt(originalKeyword); } catch (NumberFormatException e) { continue; }
                    

                    int commissionAmount = originalPrice * commission / 100;
                    int effectivePrice = originalPrice - commissionAmount;
                    

                    if (effectivePrice == depositAmountInt) {
                        matchedKeywordId = (Integer) kw.get("id");
                        matchedKeyword = originalKeyword;
                        break;
                    }
                }
                
                // If no price matches, control falls through to the regular sale path below.
                if (matchedKeywordId != -1) {

                    ArrayList<Map<String, Object>> dealerNumbers = database.getNumbersForKeyword(matchedKeywordId);
                    
                    // With no stock for the matched keyword, processing stops after a toast and
                    // nothing is recorded.
                    if (dealerNumbers.isEmpty()) {
                        android.widget.Toast.makeText(this, "❌ الرجاء شحن الباقه بالكروت", android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Map<String, Object> dealerNum = dealerNumbers.get(0);
                    String dealerCardPin = (String) dealerNum.get("number_code");
                    int dealerNumId = ((Integer) dealerNum.get("id")).intValue();
                    
                    // حجز الكرت
                    database.markNumberUsed(dealerNumId, foundPhoneInMessage);
                    // The sale is recorded at the list price, meaning the keyword, not the
                    // discounted deposit.
                    database.recordDealerSale(dealerId, Integer.parseInt(matchedKeyword), commission);
                    
                    String dealerJson = buildTransactionJson(matchedKeyword, dealerCardPin, foundPhoneInMessage, null, sender);
                    database.logReply(sender, foundPhoneInMessage, message, matchedKeyword, dealerCardPin, "sent", "Noti", dealerJson);
                    
                    // The dealer receives only the card PIN, without footer, offer or points.
                    sendSmsDeduped(this, foundPhoneInMessage, dealerCardPin);
                    
                    // Saving both the daily fingerprint and last_balance makes a repeat of this
                    // notification stop at the earlier checks.
                    if (fingerprint != null) {
                        rememberFingerprintToday(this, fingerprint);
                    }
                    if (extractedBalance != null) {
                        checkSp.edit().putString("last_balance", extractedBalance).apply();
                    }
                    
                    android.widget.Toast.makeText(this, "🎉 تم الارسال للبقال بنجاح", android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }


        // Regular sale: the amount text must equal an active keyword exactly, so "1000" matches
        // keyword "1000" but not "01000" or "1000.5".
        ArrayList<Map<String, Object>> keywords = database.getAllKeywords();
        int foundKeywordId = -1;
        
        for (Map<String, Object> kw : keywords) {
            if (kw.get("keyword").equals(depositAmount) && ((Integer) kw.get("is_active")).intValue() == 1) {
                foundKeywordId = (Integer) kw.get("id");
                break;
            }
        }
        
        if (foundKeywordId == -1) {
            return;
        }
        
        // With no name, the buyer phone also serves as the registry name.
        if ((senderName == null || senderName.isEmpty()) && buyerPhone != null && !buyerPhone.isEmpty()) {
            senderName = buyerPhone;
        }
        
        // ✅ حفظ بيانات العميل (نستخدم اسم نظيف ورقم مطابق للعميل)
        String phoneToSave = buyerPhone;
        // The phone to save prefers buyerPhone when it has at least 9 characters, then the newest
        // registry phone for the name, then buyerPhone as it is. upsertSender runs only when a
        // name exists.
        if (senderName != null && !senderName.isEmpty()) {
            phoneToSave = (buyerPhone != null && !buyerPhone.isEmpty() && buyerPhone.length() >= 9) 
                ? buyerPhone 
                : null;
            
            if (phoneToSave == null) {
                Map<String, Object> latestSenderRecord = database.getLatestSenderByName(senderName);
                if (latestSenderRecord != null && latestSenderRecord.get("phone_number") != null) {
                    String recipientPhone = (String) latestSenderRecord.get("phone_number");
                    if (recipientPhone != null && !recipientPhone.isEmpty()) {
                        phoneToSave = recipientPhone;
                    }
                }
            }
            
            if (phoneToSave == null) {
                phoneToSave = buyerPhone;
            }
            database.upsertSender(senderName, phoneToSave, depositAmount);
        }

        
        // With no phone in the text and no saved phone of 9 or more characters, no reply can be
        // sent. If a name exists, the user gets an alarm-style notification asking to add the
        // number; either way processing stops.
        if (phoneNumber == null) {
            if (phoneToSave == null || phoneToSave.isEmpty() || phoneToSave.length() < 9) {
                if (senderName != null && !senderName.isEmpty()) {
                    NotificationManager updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // A channel's sound, vibration and Do Not Disturb bypass take effect only
                        // when the channel is first created. Creating it again with the same id
                        // does not change them, so new values need a new channel id.
                        NotificationChannel alertChannel = new NotificationChannel("pending_customer_channel_v3", "عملاء بدون رقم", NotificationManager.IMPORTANCE_HIGH);
                        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                        Uri alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                        alertChannel.setSound(alarmUri, audioAttrs);
                        alertChannel.enableLights(true);
                        alertChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
                        alertChannel.enableVibration(true);
                        alertChannel.setBypassDnd(true);
                        alertChannel.setShowBadge(true);
                        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        updateNotificationManager.createNotificationChannel(alertChannel);
                    }
                    
                    Intent senderIntent = new Intent(this, MainActivity.class);
                    // Request code 1 keeps this PendingIntent separate from the reply
                    // notification's, which uses 0.
                    PendingIntent senderPendingIntent = PendingIntent.getActivity(this, 1, senderIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    
                    ji senderBuilder = new ji(this, "pending_customer_channel_v3");
                    senderBuilder.e = ji.b("⚠️ عميل بدون رقم");
                    senderBuilder.f = ji.b("👤 " + senderName + " - أضف رقمه");
                    senderBuilder.n.icon = R.mipmap.ic_launcher;
                    senderBuilder.g = senderPendingIntent;
                    senderBuilder.c(android.app.Notification.FLAG_AUTO_CANCEL, true);
                    senderBuilder.h = android.app.Notification.PRIORITY_MAX;
                    senderBuilder.j = android.app.Notification.CATEGORY_ALARM;
                    
                    android.app.Notification senderNotification = senderBuilder.a();
                    
                    // The current time in milliseconds, truncated to int, serves as the id, so
                    // each alert stays visible instead of replacing the previous one.
                    int senderNotificationId = (int) System.currentTimeMillis();
                    updateNotificationManager.notify(senderNotificationId, senderNotification);
                }
                return;
            }

            // From here on phoneNumber holds a phone of at least 9 characters.
            phoneNumber = phoneToSave;
        }
        
        String fingerprintOps = null;
        
        try {
            String fingerprintBase = null;
            String fingerprintRef = null;
            String fingerprintAmount = null;
            
            // The ops fingerprint joins a base (balance, else name), a reference (reference
            // number, else phone) and the amount, leaving out missing parts. For example, balance
            // 12000, reference 345 and amount 500 give 12000_345_500.
            if (extractedBalance != null && !extractedBalance.isEmpty()) fingerprintBase = extractedBalance.trim();
            else if (senderName != null && !senderName.isEmpty()) fingerprintBase = senderName.trim();

            if (txId != null && !txId.isEmpty()) fingerprintRef = txId.trim();
            else if (phoneNumber != null && !phoneNumber.isEmpty()) fingerprintRef = phoneNumber.trim();

            if (depositAmount != null && !depositAmount.isEmpty()) fingerprintAmount = depositAmount.trim();
            
            if (fingerprintBase != null && fingerprintRef != null && fingerprintAmount != null) {
                fingerprintOps = fingerprintBase + "_" + fingerprintRef + "_" + fingerprintAmount;
            } else if (fingerprintBase != null && fingerprintRef != null) {
                fingerprintOps = fingerprintBase + "_" + fingerprintRef;
            } else if (fingerprintBase != null && fingerprintAmount != null) {
                fingerprintOps = fingerprintBase + "_" + fingerprintAmount;
            } else if (fingerprintBase != null) {
                fingerprintOps = fingerprintBase;
            } else if (fingerprintRef != null && fingerprintAmount != null) {
                fingerprintOps = fingerprintRef + "_" + fingerprintAmount;
            }
            
            // processed_ops keeps at most the last 100 of these, trimmed by rememberFingerprint,
            // and unlike the daily set it is never cleared by date.
            if (fingerprintOps != null && !fingerprintOps.isEmpty()) {
                boolean alreadyExists = getSharedPreferences("processed_ops", MODE_PRIVATE)
                    .getStringSet("fingerprints", new java.util.LinkedHashSet<String>())
                    .contains(fingerprintOps);
                
                if (alreadyExists) {
                    return;
                }
            }
        } catch (Exception e) {
        }

        // Loan repayment is checked before any card is taken. If the phone has an outstanding
        // loan, the deposit goes to the loan and this keyword's card is not sold.
        if (!phoneNumber.isEmpty()) {
            int depositDigits = 0;
            try { depositDigits = Integer.parseInt(depositAmount); } catch (Exception e) {}
            // applyLoanPayment returns false when there is no loan or any step fails. The normal
            // sale then continues.
            if (depositDigits > 0 && applyLoanPayment(this, phoneNumber, depositDigits)) {
                if (fingerprint != null) {
                    rememberFingerprintToday(this, fingerprint);
                }
                if (fingerprintOps != null && !fingerprintOps.isEmpty()) {
                    rememberFingerprint(fingerprintOps);
                }
                return;
            }
        }

        ArrayList<Map<String, Object>> matchedKeywordNumbers = database.getNumbersForKeyword(foundKeywordId);
        
        if (matchedKeywordNumbers.isEmpty()) {
            android.widget.Toast.makeText(this, "❌ الرجاء شحن الباقه بالكروت", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        
        // The first number that getNumbersForKeyword returns is the one sold.
        Map<String, Object> num = matchedKeywordNumbers.get(0);
        String numPin = (String) num.get("number_code");
        int numId = ((Integer) num.get("id")).intValue();
        
        String footerMessage = database.getSetting("footer_message", "");
        
        String additionalOfferNumber = null;
        String offersEnabled = database.getSetting("offers_enabled", "true");
        // When offers are on, the first offer linked to the keyword adds one card from that
        // offer's keyword. That card is marked used with the marker offer_used, not the buyer
        // phone.
        if ("true".equals(offersEnabled)) {
            ArrayList<Map<String, Object>> linkedOffers = database.getOffersByLinkedKeyword(foundKeywordId);
            
            if (!linkedOffers.isEmpty()) {
                Map<String, Object> selectedOffer = linkedOffers.get(0);
                int offerKeywordId = ((Integer) selectedOffer.get("offer_keyword_id")).intValue();
                
                ArrayList<Map<String, Object>> offerNumbers = database.getNumbersForKeyword(offerKeywordId);
                
                if (!offerNumbers.isEmpty()) {
                    Map<String, Object> offerNum = offerNumbers.get(0);
                    additionalOfferNumber = (String) offerNum.get("number_code");
                    
                    int offerNumId = ((Integer) offerNum.get("id")).intValue();
                    database.markNumberUsed(offerNumId, "offer_used");
                }
            }
        }
        
        String replyMessage = numPin;
        if (additionalOfferNumber != null) {
            replyMessage += "\n🎁 كرت مجاني: " + additionalOfferNumber;
        }
        
        String autoRewardEnabled = database.getSetting("auto_reward_enabled", "false");
        // Each sale adds a point for the phone and keyword. When the count reaches
        // reward_threshold (default 10), a free card is added; otherwise the point count may be
        // shown.
        if ("true".equals(autoRewardEnabled)) {
            if (phoneToSave != null && !phoneToSave.isEmpty() && foundKeywordId != -1) {
                database.incrementReward(phoneToSave, foundKeywordId);
            }

            int currentPoints = database.getRewardCount(phoneToSave, foundKeywordId);
            int rewardThreshold = Integer.parseInt(database.getSetting("reward_threshold", "10"));
            
            if (currentPoints >= rewardThreshold) {
                database.markNumberUsed(numId, phoneNumber);
                
                String usingSharedPackage = database.getSetting("use_free_offer_package", "false");
                String freeOfferPackageName = database.getSetting("free_offer_package_name", "");
                
                String freeCardCode = null;
                
                // With a shared free-offer package configured, assignNumberForKeyword picks the
                // free card by package name, and points reset only if a card came back.
                if ("true".equals(usingSharedPackage) && freeOfferPackageName != null && !freeOfferPackageName.trim().isEmpty()) {
                    freeCardCode = database.assignNumberForKeyword(freeOfferPackageName.trim(), phoneToSave);
                    
                    if (freeCardCode != null) {
                        database.resetRewardCount(phoneToSave, foundKeywordId);
                    }
                    
                } else {
                    // Otherwise the free card is the first number of the same keyword, and points
                    // reset only when one was found. An empty list only shows a toast.
                    if (phoneToSave != null && !phoneToSave.isEmpty()) {
                        String rewardEnabled = database.getSetting("auto_reward_enabled", "false");
                        if ("true".equals(rewardEnabled)) {
                            int rewardThreshold2 = Integer.parseInt(database.getSetting("reward_threshold", "10"));
                            int rewardCount = database.getRewardCount(phoneToSave, foundKeywordId);
                            
                            if (rewardCount >= rewardThreshold2) {
                                ArrayList<Map<String, Object>> freeNumbers = database.getNumbersForKeyword(foundKeywordId);
                                
                                if (!freeNumbers.isEmpty()) {
                                    freeCardCode = (String) freeNumbers.get(0).get("number_code");
                                    int freeNumId = ((Integer) freeNumbers.get(0).get("id")).intValue();
                                    database.markNumberUsed(freeNumId, phoneNumber);
                                    database.resetRewardCount(phoneToSave, foundKeywordId);
                                    
                                } else {
                                    android.widget.Toast.makeText(this, "❌ لا توجد كروت عروض", android.widget.Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                
                if (freeCardCode != null) {
                    replyMessage += "\n🎉 مبروك ربحت كرت مجاني: " + freeCardCode;
                    
                    // The free card gets its own log entry with status reward.
                    database.logReply(packageName, phoneNumber, message, depositAmount, freeCardCode, "reward", "Noti", null);
                }
            } else {
                // Below the threshold, the current points are added to the message unless
                // show_points_in_sms is set to something other than "true".
                String showPointsEnabled = database.getSetting("show_points_in_sms", "true");
                if ("true".equals(showPointsEnabled)) {
                    replyMessage += "\nنقاطك: " + currentPoints;
                }
            }
        }
        
        if (footerMessage != null && !footerMessage.trim().isEmpty()) {
            replyMessage += "\n" + footerMessage.trim();
        }
        
        // Fingerprints are saved before the SMS is started, so an identical notification arriving
        // meanwhile is stopped by the duplicate checks.
        if (fingerprint != null) {
            rememberFingerprintToday(this, fingerprint);
        }
        if (fingerprintOps != null && !fingerprintOps.isEmpty()) {
            rememberFingerprint(fingerprintOps);
        }
        
        sendSmsDeduped(this, phoneNumber, replyMessage);
        
        NotificationManager updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel updateChannel = new NotificationChannel("reply_channel", "إرسال الكروت", NotificationManager.IMPORTANCE_DEFAULT);
            updateNotificationManager.createNotificationChannel(updateChannel);
        }
        
        Intent updateIntent = new Intent(this, MainActivity.class);
        PendingIntent updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        ji updateBuilder = new ji(this, "reply_channel");
        updateBuilder.e = ji.b("✅ تم إرسال كرت");
        updateBuilder.f = ji.b("📞 إلى: " + phoneNumber + " | 🎫 " + replyMessage);
        updateBuilder.n.icon = R.mipmap.ic_launcher;
        updateBuilder.g = updatePendingIntent;
        updateBuilder.c(android.app.Notification.FLAG_AUTO_CANCEL, true);
        
        android.app.Notification notification2 = updateBuilder.a();
        
        int notificationId2 = (int) System.currentTimeMillis();
        updateNotificationManager.notify(notificationId2, notification2);
        
        // The sold card is marked used after the SMS thread has started and the notification has
        // been posted.
        database.markNumberUsed(numId, phoneNumber);
        
        // The posting package name fills the JSON's sender_name slot.
        String detailedReport = buildTransactionJson(
            depositAmount, 
            numPin, 
            phoneNumber, 
            extractedBalance, 
            sender
        );

        database.logReply(sender, phoneNumber, message, depositAmount, numPin, "sent", "Noti", detailedReport);

        if (extractedBalance != null) {
             checkSp.edit().putString("last_balance", extractedBalance).apply();
        }
        
        if (senderName != null && !senderName.isEmpty()) {
            database.recordSenderCard(senderName);
        }

        // Stock alert: after the sale, a remaining count at or below warning_threshold (default
        // 20) but above zero texts the owner phone; at zero no alert is sent. With 5 cards left
        // and threshold 20 the alert fires. Each new count changes the text, so the 60-second send
        // window does not hold back later alerts.
        int currentCardCount = database.countAvailableNumbers(foundKeywordId);
        String ownerPhone = database.getSetting("owner_phone", "700000000");
        String stockAlertEnabled = database.getSetting("stock_alert_enabled", "true");
        int warningThreshold = Integer.parseInt(database.getSetting("warning_threshold", "20"));

        if ("true".equals(stockAlertEnabled)) {
            if (currentCardCount <= warningThreshold && currentCardCount > 0) {
                String ownerMessage = "تنبيه هام باقه ابو " + depositAmount + " تبقا منها " + currentCardCount + " كروت يرجاء شحنها";
                android.widget.Toast.makeText(this, "📢 نفاذ الأرقام تم إرسال إشعار للمالك", android.widget.Toast.LENGTH_SHORT).show();
                sendSmsDeduped(this, ownerPhone, ownerMessage);
            }
        }
        
        android.widget.Toast.makeText(this, "🎉 تم الارسال بنجاح", android.widget.Toast.LENGTH_LONG).show();
        
    }
    
    /**
     * Removal of a notification undoes nothing.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
    
    /**
     * Returns without sending unless r8.m reports PERMISSION_GRANTED for SEND_SMS. The send key is
     * phone plus the message's hashCode, so different texts to one phone are not held back. The
     * same PIN to the same phone 30 seconds later is dropped, while at 61 seconds it goes out. A
     * null phone or message skips the window.
     */
    public final void sendSmsDeduped(NotificationListener listener, String phone, String msg) {
        if (r8.m(listener, android.Manifest.permission.SEND_SMS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (phone != null && msg != null) {
            SharedPreferences sp = listener.getSharedPreferences("send_dedup", Context.MODE_PRIVATE);
            String sendKey = phone + "_" + msg.hashCode();
            long lastSent = sp.getLong(sendKey, 0);
            long now = System.currentTimeMillis();
            if (now - lastSent < 60000) {
                return;
            }
            // The timestamp is stored before the send starts, so even a send that later fails
            // blocks a retry for 60 seconds.
            sp.edit().putLong(sendKey, now).apply();
        }
        // simId stays -1 when no SIM is selected or the stored value does not parse as an integer.
        int simId = -1;
        try {
            String selectedSimId = database.getSetting("selected_sim_id", "");
            if (!selectedSimId.isEmpty()) {
                simId = Integer.parseInt(selectedSimId);
            }
        } catch (Exception e) {}
        
        pendingRecipient = phone;
        pendingMessage = msg;
        pendingSimId = simId;
        // Each message gets a new thread, so the notification callback returns without waiting and
        // no send result comes back here.
        Thread smsThread = new Thread(new SmsSendTask(this, simId, msg, phone));
        smsThread.start();
    }

    /**
     * Reads the newest registry row for the phone with a positive loan and applies the deposit to
     * it. Returns true when a loan was handled, and false when none exists or any step throws.
     */
    public final boolean applyLoanPayment(NotificationListener listener, String customerPhone, int amount) {
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                "SELECT id, sender_name, loan_amount FROM sender_registry WHERE phone_number=? AND loan_amount > 0 ORDER BY id DESC LIMIT 1",
                new String[]{customerPhone}
            );
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            int senderId = cursor.getInt(0);
            String senderName = cursor.getString(1);
            int debt = cursor.getInt(2);
            cursor.close();

            // Debt 300 and amount 1000 give remaining 700: the loan is cleared and, because 700 >=
            // 100, a card priced 700 is offered. Amount 200 gives -100, so the else branch lowers
            // the debt to 100.
            int remaining = amount - debt;
            if (remaining >= 0) {
                database.resetSenderLoan(senderId);
                // A leftover below 100 produces no card.
                if (remaining >= 100) {
                    assignNewCard(listener, customerPhone, remaining);
                }
                // The settlement notification comes before the SMS and shows the full debt that
                // was cleared.
                showLoanSettlementNotification(listener, senderName, debt);
                String footer = database.getSetting("footer_message", "");
                String reply = "✅تم استلام إيداعك:" + amount + "ريال\n💳تم خصم سلفة:" + debt + "ريال";
                if (footer != null && !footer.trim().isEmpty()) {
                    reply += "\n" + footer.trim();
                }
                sendSmsDeduped(listener, customerPhone, reply);
            } else {
                int newDebt = debt - amount;
                ContentValues existingCv = new ContentValues();
                existingCv.put("loan_amount", newDebt);
                // The update selects rows by phone number alone, not by the id read above.
                database.getWritableDatabase().update("sender_registry", existingCv, "phone_number=?", new String[]{customerPhone});
                showLoanSettlementNotification(listener, senderName, amount);
                String footer = database.getSetting("footer_message", "");
                String reply = "✅ تم استلام إيداعك: " + amount + " ريال\n💳 تم خصم: " + amount + " ريال\n⚠️ المتبقي من السلفة: " + newDebt + " ريال";
                if (footer != null && !footer.trim().isEmpty()) {
                    reply += "\n" + footer.trim();
                }
                sendSmsDeduped(listener, customerPhone, reply);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The price is compared to the keyword text as a string, so 700 needs a keyword of exactly
     * "700". With no such keyword or no stock it returns silently, and any exception is swallowed.
     */
    public final void assignNewCard(NotificationListener listener, String customerPhone, int price) {
        try {
            ArrayList<Map<String, Object>> keywords = database.getAllKeywords();
            int keywordId = -1;
            for (Map<String, Object> kw : keywords) {
                if (String.valueOf(kw.get("keyword")).equals(String.valueOf(price))) {
                    keywordId = (Integer) kw.get("id");
                    break;
                }
            }
            if (keywordId == -1) return;
            ArrayList<Map<String, Object>> numbers = database.getNumbersForKeyword(keywordId);
            if (numbers.isEmpty()) return;
            String numCode = (String) numbers.get(0).get("number_code");
            int numId = (Integer) numbers.get(0).get("id");
            database.markNumberUsed(numId, customerPhone);
            sendSmsDeduped(listener, customerPhone, "🎫 كرتك الجديد: " + numCode);
        } catch (Exception e) {}
    }

    /**
     * Digits split by whitespace or a thousands comma are joined first, so "12,500" and "12 500"
     * both become 12500; two separate numbers with only spaces between them are joined too.
     * Patterns are tried in order and the first match wins.
     */
    public static String extractBalance(String msg) {
        msg = msg.replaceAll("(\\d)\\s+(\\d)", "$1$2");
        msg = msg.replaceAll("(\\d),(\\d{3})", "$1$2"); 
        
        String[] patterns = {
            "رصيدك\\s*(\\d+(?:\\.\\d+)?)\\s*ر\\.ي",                           
            "رص:(\\d+(?:\\.\\d+)?)",
            "رصيدك هو (\\d+(?:\\.\\d+)?)",                                      
            "رصيدك الحالي (\\d+(?:\\.\\d+)?)",                                
            "رصيدك (\\d+(?:\\.\\d+)?)",                                         
            "الرصيد الحالي (\\d+(?:\\.\\d+)?)",                               
            "الرصيد المتاح (\\d+(?:\\.\\d+)?)",
            "الرصيد الجديد (\\d+(?:\\.\\d+)?)",                               
            "رصيدك\\s*(\\d+(?:\\.\\d+)?)\\s*YER",                               
            "رصيدك الجديد (\\d+(?:\\.\\d+)?)",                                
        };
        
        for (String p : patterns) {
            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(msg);
            if (matcher.find()) {
                return matcher.group(1).replace(",", "");
            }
        }
        return null;
    }
    
    /**
     * Tries currency-suffixed forms first, then the words مبلغ and بمبلغ, then ever looser digit
     * runs. A trailing ".0…" is dropped where decimals are allowed, so "1500.0 ر.ي" gives 1500,
     * while "250.50 ر.ي" stays 250.50.
     */
    public static String extractAmount(String text) {

        Pattern p2 = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*ر\\.ي");
        Matcher m2 = p2.matcher(text);
        
        if (m2.find()) {
            return m2.group(1).replaceAll("\\.0+$", "");
        }

        Pattern p3 = Pattern.compile("(\\d+)\\s*ر\\.ي");
        Matcher m3 = p3.matcher(text);
        
        if (m3.find()) {
            return m3.group(1);
        }

        Pattern p4 = Pattern.compile("(\\d+)\\s*YER");
        Matcher m4 = p4.matcher(text);
        
        if (m4.find()) {
            return m4.group(1);
        }
        
        Pattern p5 = Pattern.compile("مبلغ\\s+(\\d+(?:\\.\\d+)?)");
        Matcher m5 = p5.matcher(text);
        
        if (m5.find()) {
            return m5.group(1).replaceAll("\\.0+$", "");
        }
        
        Pattern p5b = Pattern.compile("بمبلغ\\s+(\\d+(?:\\.\\d+)?)");
        Matcher m5b = p5b.matcher(text);
        
        if (m5b.find()) {
            return m5b.group(1).replaceAll("\\.0+$", "");
        }
        
        // Anchored at the start: the first digit run of 2 to 6 digits, capped at 6, so "abc
        // 1234567" returns 123456. A single-digit first run makes this pattern fail.
        Pattern p6 = Pattern.compile("^[^\\d]*(\\d{2,6})");
        Matcher m6 = p6.matcher(text);
        
        if (m6.find()) {
            return m6.group(1);
        }
        
        Pattern p7 = Pattern.compile("^(\\d{2,6})\\s*$", Pattern.MULTILINE);
        Matcher m7 = p7.matcher(text);
        
        if (m7.find()) {
            return m7.group(1);
        }
        
        // Word boundaries require a standalone run of 2 to 6 digits anywhere in the text.
        Pattern p8 = Pattern.compile("\\b(\\d{2,6})\\b");
        Matcher m8 = p8.matcher(text);
        
        if (m8.find()) {
            return m8.group(1);
        }
        
        // Any number at all, even one digit, as the final fallback.
        Pattern p1 = Pattern.compile("(\\d+(?:\\.\\d+)?)");
        Matcher m1 = p1.matcher(text);
        
        if (m1.find()) {
            return m1.group(1).replaceAll("\\.0+$", "");
        }
        
        return null;
    }
    
    /**
     * Takes text after the first من and whitespace up to the line break, since . does not match
     * newlines. It then strips a trailing "- digits", a trailing 7-15 digit phone, amount phrases,
     * balance text, an م: suffix and a leading حساب. For example, "من Store 1 - 55" gives "Store
     * 1".
     */
    public static String extractSenderName(String text) {
        Pattern p = Pattern.compile("من\\s+(.+)");
        Matcher m = p.matcher(text);
        
        if (m.find()) {
            String name = m.group(1).trim();
            
            name = name.replaceAll("\\s*-\\s*\\d+$", "");
            name = name.trim();
            
            name = name.replaceAll("\\s+\\d{7,15}\\s*$", "");
            name = name.trim();
            
            name = name.replaceAll("\\s+(بمبلغ|مبلغ)\\s+.*$", "");
            name = name.trim();
            
            name = name.replaceAll("\\s*رصيدك.*$", "");
            name = name.trim();
            
            name = name.replaceAll("\\s*رصيد.*$", "");
            name = name.trim();
            
            name = name.replaceAll("\\s*م:.*$", "");
            name = name.trim();
            
            name = name.replaceAll("^حساب\\s+", "");
            name = name.trim();
            
            // A name of one character or less, or all digits and longer than 8, returns null so
            // callers fall back to other lookups.
            if (name.length() <= 1) {
                return null;
            }
            
            if (name.matches("\\d+") && name.length() > 8) {
                return null;
            }
            
            return name;
        }
        return null;
    }
    
    /**
     * The first choice is the earliest 9-15 digit run after من. Otherwise it returns the last
     * standalone 9-15 digit run, or null. The result is not normalized.
     */
    public static String extractPhoneNumber(String text) {
        try {
            Pattern p1 = Pattern.compile("من\\s+.*?(\\d{9,15})");
            Matcher m1 = p1.matcher(text);
            if (m1.find()) {
                return m1.group(1);
            }
            Pattern p2 = Pattern.compile("\\b(\\d{9,15})\\b");
            Matcher m2 = p2.matcher(text);
            String lastNumber = null;
            while (m2.find()) {
                lastNumber = m2.group();
            }
            return lastNumber;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One file holds both the daily set fingerprints_today, with its fingerprints_date, and the
     * rolling set fingerprints.
     */
    private static final String NL_PREFS = "processed_ops";

    /**
     * Locale.US keeps ASCII digits, so equal dates compare equal whatever the device language. It
     * uses the device time zone, so the daily resets happen at local midnight.
     */
    public static String todayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Copies the stored set before adding to it, because the set returned by getStringSet must not
     * be changed. There is no size cap; onNotificationPosted clears the set when the date changes.
     */
    public static void rememberFingerprintToday(NotificationListener ctx, String fp) {
        if (fp.isEmpty()) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(NL_PREFS, Context.MODE_PRIVATE);
            Set<String> set = new java.util.LinkedHashSet<>(sp.getStringSet("fingerprints_today", new java.util.LinkedHashSet<>()));
            set.add(fp);
            sp.edit().putStringSet("fingerprints_today", set).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Any failure is swallowed, so a notification problem never stops the loan SMS that follows in
     * applyLoanPayment.
     */
    public static void showLoanSettlementNotification(NotificationListener listener, String customerName, int debt) {
        try {
            NotificationManager notificationManager = (NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("loan_settlement_channel", "سداد السلف", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(listener, MainActivity.class);
            // FLAG_IMMUTABLE is needed for PendingIntents on newer Android versions.
            // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(listener, 0, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);

            String message = "👤 " + customerName + " | 💳 " + debt + " ريال";

            ji builder = new ji(listener, "loan_settlement_channel");
            builder.e = ji.b("💰 سداد سلفة");
            builder.f = ji.b(message);
            builder.n.icon = R.mipmap.ic_launcher;
            builder.g = pendingIntent;
            builder.c(android.app.Notification.FLAG_AUTO_CANCEL, true);

            android.app.Notification notification = builder.a();
            notificationManager.notify((int) System.currentTimeMillis(), notification);

        } catch (Exception e) {
        }
    }

    /**
     * Puts phone, message and simId into a map under the keys phone, message and subId and submits
     * work for SmsWorker. Any exception is swallowed, so the caller gets no error.
     */
    public static void enqueueSms(Context context, String phone, String message, int simId) {
        try {
            HashMap<String, Object> data = new HashMap<>();
            data.put("phone", phone);
            data.put("message", message);
            data.put("subId", simId);
            j8 inputData = new j8(data);
            j8.b(inputData);
            te workRequestBuilder = new te(SmsWorker.class);
            workRequestBuilder.c.e = inputData;
            workRequestBuilder.c();
            Ii workRequest = workRequestBuilder.a();
            es.R(context).k(workRequest);
        } catch (Exception e) {
        }
    }

    /**
     * On Android, JSONObject.put with a null value removes the key, so a null balance or target
     * leaves that field out. Returns an empty string if building fails.
     */
    public static String buildTransactionJson(String keyword, String card, String target, String balance, String senderName) {
        try {
            JSONObject json = new JSONObject();
            json.put("source", "Noti");
            json.put("keyword", keyword);
            json.put("card", card);
            json.put("target", target);
            json.put("balance", balance);
            json.put("sender_name", senderName);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            json.put("date", dateFormat.format(new Date()));
            json.put("time", timeFormat.format(new Date()));
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Strips everything but digits, then drops a leading 00967 or 967 when more than 9 digits
     * remain. For example, "+967 123 456 789" becomes "123456789", while a 9-digit "967123456" is
     * kept. Null and empty input are returned unchanged.
     */
    public static String normalizePhone(String phone) {
        if (phone == null || phone.isEmpty()) return phone;
        phone = phone.replaceAll("[^0-9]", "");
        if (phone.startsWith("00967") && phone.length() > 9) return phone.substring(5);
        if (phone.startsWith("967") && phone.length() > 9) return phone.substring(3);
        return phone;
    }

    /**
     * Adds to the rolling set and trims it to 100 entries by keeping the last 100 in iteration
     * order. With 100 stored, adding one makes 101 and the first entry is dropped.
     */
    public final void rememberFingerprint(String fp) {
        if (fp.isEmpty()) return;
        try {
            SharedPreferences sp = getSharedPreferences(NL_PREFS, Context.MODE_PRIVATE);
            Set<String> set = new java.util.LinkedHashSet<>(sp.getStringSet("fingerprints", new java.util.LinkedHashSet<>()));
            set.add(fp);
            if (set.size() > 100) {
                java.util.ArrayList<String> list = new java.util.ArrayList<>(set);
                set = new java.util.LinkedHashSet<>(list.subList(list.size() - 100, list.size()));
            }
            sp.edit().putStringSet("fingerprints", set).apply();
        } catch (Exception e) {
        }
    }

}
