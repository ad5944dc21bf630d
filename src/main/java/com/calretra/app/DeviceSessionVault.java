/*
 * Keeps one small account record, made of a session token, a saved login and a room id, in private
 * SharedPreferences, encrypted with AES-GCM under an Android Keystore key. write() filters the
 * input through bounded(), encrypts it and stores an envelope of Base64 IV and ciphertext; read()
 * decrypts and filters again, so entries that expired after writing drop out. Any failure reads
 * back as "{}" or makes write return false. read and write synchronize on the instance. trusted()
 * is a separate static URL check.
 */
package com.calretra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypts the remembered member session and login with an Android Keystore key. */
final class DeviceSessionVault {
    private static final String KEY = "wli-member-session-v1";
    /**
     * Fourteen days in milliseconds, 1,209,600,000; stored expiries are capped to this far ahead.
     */
    private static final long KEEP_MS = 14L * 24L * 60L * 60L * 1_000L;
    private final SharedPreferences preferences;

    DeviceSessionVault(Context context) {
        preferences = context.getSharedPreferences("member-session-v1", Context.MODE_PRIVATE);
    }

    /**
     * True only for https, no user info, default or 443 port, one of the two listed hosts, and a
     * path under /promo/; e.g. port 8443 or scheme http gives false.
     */
    static boolean trusted(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && ("site-one.example".equals(host) || "www.site-one.example".equals(host))
            && uri.getPath() != null && uri.getPath().startsWith("/promo/");
    }

    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before aliases can be queried.
        keys.load(null);
        // The same alias is reused, so a lost or replaced key makes earlier ciphertext unreadable
        // and read() returns "{}".
        if (keys.containsAlias(KEY)) return (SecretKey) keys.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Copies only valid, unexpired fields; expiries are clamped, e.g. expiresAt now + 30 days is
     * stored as now + 14 days.
     */
    private JSONObject bounded(JSONObject input) throws Exception {
        // Keep only the small account/session state. Unknown web data is discarded.
        JSONObject result = new JSONObject();
        long now = System.currentTimeMillis();
        JSONObject session = input.optJSONObject("session");
        JSONObject login = input.optJSONObject("login");
        // Token must be 16 to 256 characters from the given set; the refresh token may be empty or
        // match the same pattern.
        if (session != null && session.optString("token").matches("[A-Za-z0-9._~-]{16,256}")
                && (session.optString("refreshToken").isEmpty()
                || session.optString("refreshToken").matches("[A-Za-z0-9._~-]{16,256}"))
                && session.optLong("expiresAt") > now) {
            result.put("session", new JSONObject()
                    .put("token", session.getString("token"))
                    .put("refreshToken", session.optString("refreshToken"))
                    .put("expiresAt", Math.min(session.getLong("expiresAt"), now + KEEP_MS)));
        }
        // Username is limited to 1 to 32 and password to 1 to 64 UTF-16 characters.
        if (login != null && !login.optString("username").isEmpty()
                && login.optString("username").length() <= 32
                && !login.optString("password").isEmpty() && login.optString("password").length() <= 64
                && login.optLong("expiresAt") > now) {
            result.put("login", new JSONObject()
                    .put("username", login.getString("username"))
                    .put("password", login.getString("password"))
                    .put("expiresAt", Math.min(login.getLong("expiresAt"), now + KEEP_MS)));
        }
        // A missing roomId reads as 0 and is dropped, as are values above Integer.MAX_VALUE.
        long room = input.optLong("roomId");
        if (room > 0 && room <= Integer.MAX_VALUE) result.put("roomId", room);
        return result;
    }

    synchronized String read() {
        try {
            String stored = preferences.getString("encrypted", "");
            // An empty stored value means nothing has been saved.
            if (stored.isEmpty()) return "{}";
            JSONObject envelope = new JSONObject(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is checked in doFinal, so altered data throws and yields "{}".
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            // The decrypted record is filtered again but not rewritten.
            return bounded(new JSONObject(new String(cipher.doFinal(
                    Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8)))
                    .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    synchronized boolean write(JSONObject value) {
        try {
            // Oversized input is refused before filtering and leaves any stored record unchanged.
            if (value.toString().length() > 4_096) return false;
            JSONObject session = bounded(value);
            // With no valid session or login the stored record is deleted, so a roomId alone is
            // never kept.
            if (!session.has("session") && !session.has("login")) {
                return preferences.edit().remove("encrypted").commit();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher picks a fresh one for each write, read back through
            // getIV().
            cipher.init(Cipher.ENCRYPT_MODE, key());
            JSONObject envelope = new JSONObject()
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(
                            session.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            // commit() writes synchronously and its result becomes write's result.
            return preferences.edit().putString("encrypted", envelope.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }
}
