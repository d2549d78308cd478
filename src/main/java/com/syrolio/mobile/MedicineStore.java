/*
 * Stores reminder settings and local reminder data in a private SharedPreferences file. The device
 * key is encrypted with an AES-GCM key kept in the Android Keystore under the given alias.
 * configure() encrypts the key and saves it together with its IV, and key() decrypts it again
 * using that IV. Answers, alert states, the low-stock day and the plan JSON are kept as strings.
 * snapshot() merges the parsed plan with the local answers for today. The store does no locking of
 * its own; callers share LOCK around their reads and writes.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class MedicineStore {
    /**
     * This is a shared monitor for every store instance; MedicineSync holds it around store
     * access.
     */
    static final Object LOCK = new Object();
    private static final String PREFS = "medicine-reminders";
    private static final String ALIAS = "syrolio-medicine-device";

    final SharedPreferences prefs;
    private final String alias;

    MedicineStore(Context context) {
        this(context, PREFS, ALIAS);
    }

    /**
     * Taking the prefs name and keystore alias as arguments keeps different stores apart: each
     * name/alias pair has its own file and key.
     */
    MedicineStore(Context context, String prefsName, String keystoreAlias) {
        alias = keystoreAlias;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Only the presence of "key" counts as configured. server() and device() fall back to empty
     * strings when they are absent.
     */
    boolean configured() {
        return prefs.contains("key");
    }

    String server() {
        return prefs.getString("server", "");
    }

    String device() {
        return prefs.getString("device", "");
    }

    /**
     * The existing Keystore key under the alias is returned if there is one. Otherwise a new AES
     * key is generated that is limited to GCM with no padding, which matches the
     * "AES/GCM/NoPadding" cipher used below.
     */
    private SecretKey encryptionKey() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) {
            return (SecretKey) store.getKey(alias, null);
        }
        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    void configure(String server, String device, String key) throws Exception {
        // Switching to another device wipes all stored data and deletes the Keystore key. A fresh
        // key is then generated below, and the previous device's answers, plan and alerts are
        // gone.
        if (!device.equals(device())) {
            clear();
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider chooses one. cipher.getIV() reads it back so that it
        // can be stored as "iv" for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
        final String encrypted = Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // All four settings go into one synchronous commit, and any earlier lastError is cleared
        // with them. If the commit fails, an IOException is thrown.
        final boolean saved = prefs.edit()
                .putString("server", server)
                .putString("device", device)
                .putString("key", encrypted)
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .remove("lastError")
                .commit();
        if (!saved) {
            throw new IOException("Could not save reminder settings.");
        }
    }

    String key() throws Exception {
        final String encrypted = prefs.getString("key", null);
        if (encrypted == null) {
            return null;
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption needs the IV saved by configure(). If the Keystore key was replaced, or the
        // stored text no longer matches, the GCM check fails and an exception is thrown.
        // MedicineSync records that as "key-unreadable".
        cipher.init(
                Cipher.DECRYPT_MODE,
                encryptionKey(),
                new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP))
        );
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    void clear() throws Exception {
        // The preferences are cleared first. If that commit fails, the method throws before the
        // Keystore entry is deleted, so the stored ciphertext can still be decrypted.
        final boolean cleared = prefs.edit().clear().commit();
        if (!cleared) {
            throw new IOException("Could not clear reminder settings.");
        }
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry(alias);
    }

    List<MedicineAnswers.Answer> answers() {
        return MedicineAnswers.parse(prefs.getString("answers", null));
    }

    void saveAnswers(List<MedicineAnswers.Answer> values) {
        prefs.edit().putString("answers", MedicineAnswers.write(values)).commit();
    }

    /**
     * The first call returns 1. The read and the write are separate steps, so callers that run at
     * the same time must share LOCK to get distinct ids.
     */
    long nextAnswerId() {
        final long next = prefs.getLong("answerId", 0L) + 1L;
        prefs.edit().putLong("answerId", next).commit();
        return next;
    }

    void saveStates(Map<String, MedicineAlerts.State> values) {
        prefs.edit().putString("alerts", MedicineAlertStates.write(values)).commit();
    }

    void saveLowDay(String day) {
        prefs.edit().putString("lowDay", day).commit();
    }

    /**
     * Alert states are pruned against today in the system zone. The answers are rewritten through
     * MedicineAnswers.afterPlan, and the plan, answers, alerts and lastSyncAt are saved in one
     * commit.
     */
    void savePlan(String json, long now) {
        final String today = MedicineClock.today(now, ZoneId.systemDefault());
        final Map<String, MedicineAlerts.State> alerts = MedicineAlertStates.prune(
                MedicineAlertStates.parse(prefs.getString("alerts", null)),
                today
        );
        prefs.edit()
                .putString("plan", json)
                .putString("answers", MedicineAnswers.write(MedicineAnswers.afterPlan(answers(), now)))
                .putString("alerts", MedicineAlertStates.write(alerts))
                .putLong("lastSyncAt", now)
                .commit();
    }

    /**
     * A single now and zone are used for the whole snapshot. A missing or unparseable plan becomes
     * an empty plan, and the local answers are merged over it for today.
     */
    MedicineSnapshot snapshot() {
        final long now = System.currentTimeMillis();
        final ZoneId zone = ZoneId.systemDefault();
        final MedicinePlan.Plan parsed = MedicinePlanParser.parse(prefs.getString("plan", null));
        final MedicinePlan.Plan plan = MedicinePlanMerge.apply(
                parsed == null ? MedicinePlan.Plan.empty() : parsed,
                answers(),
                MedicineClock.today(now, zone)
        );
        return new MedicineSnapshot(
                plan,
                MedicineAlertStates.parse(prefs.getString("alerts", null)),
                prefs.getString("lowDay", null),
                now,
                zone
        );
    }
}
