/*
 * Checks DeviceSessionVault under Robolectric: which page URLs DeviceSessionVault.trusted accepts,
 * and how write filters, caps and encrypts a JSON member state that read later returns. Each test
 * installs the keystore provider, builds a fresh vault and also opens the "member-session-v1"
 * preferences directly, so it can look at or overwrite what was actually stored.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calretra.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionVaultTest {
    /**
     * Milliseconds in one day, the same unit as System.currentTimeMillis(), so expiries such as
     * now + 14 * DAY compare directly.
     */
    private static final long DAY = 24L * 60L * 60L * 1_000L;
    /**
     * Twenty-two characters long; the write of "short" at the end of the next test shows that a
     * five-character token is dropped, while this one is kept.
     */
    private static final String TOKEN = "token-0123456789abcdef";
    private DeviceSessionVault vault;
    private SharedPreferences stored;

    @Before
    public void openVault() {
        // Installed before the vault is constructed so that its encryption has a keystore provider
        // to use under Robolectric.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        vault = new DeviceSessionVault(context);
        // Opens the preference file the vault writes to, so tests can read or replace the raw
        // "encrypted" entry.
        stored = context.getSharedPreferences("member-session-v1", Context.MODE_PRIVATE);
    }

    /**
     * Builds the {"token", "expiresAt"} object a session entry is made of; callers may chain more
     * put calls, as the refreshToken write does.
     */
    private static JSONObject session(String token, long expiresAt) throws Exception {
        return new JSONObject().put("token", token).put("expiresAt", expiresAt);
    }

    @Test
    public void trustsOnlyThePromoPagesOfTheSiteHosts() {
        assertTrue(DeviceSessionVault.trusted("https://site-one.example/promo/app/"));
        assertTrue(DeviceSessionVault.trusted("https://www.site-one.example:443/promo/rooms"));
        for (String url : new String[] {null, "http://site-one.example/promo/app/",
                "https://elsewhere.example/promo/app/", "https://site-one.example/download",
                "https://site-one.example:8443/promo/app/",
                "https://member@site-one.example/promo/app/"}) {
            // The URL is the assertion message, so a failure names the rejected case: plain http,
            // another host, a path outside /promo, port 8443 or a user-info part.
            assertFalse(url, DeviceSessionVault.trusted(url));
        }
    }

    @Test
    public void keepsTheSessionLoginAndRoomEncryptedForAtMost14Days() throws Exception {
        long now = System.currentTimeMillis();
        // The input has a year-long expiry and an unknown "page" key; the assertions below show
        // both are reshaped rather than refused.
        assertTrue(vault.write(new JSONObject()
            .put("session", session(TOKEN, now + 365 * DAY).put("refreshToken", "refresh.0123456789"))
            .put("login", new JSONObject().put("username", "member").put("password", "secret")
                .put("expiresAt", now + DAY))
            .put("roomId", 42)
            .put("page", "discarded")));
        // The token never appears in the raw preference text, so the stored value is not plain
        // JSON.
        assertFalse(stored.getString("encrypted", "").contains(TOKEN));
        JSONObject read = new JSONObject(vault.read());
        JSONObject session = read.getJSONObject("session");
        assertEquals(TOKEN, session.getString("token"));
        assertEquals("refresh.0123456789", session.getString("refreshToken"));
        long expiry = session.getLong("expiresAt");
        // The lower bound uses the clock from before write and the upper bound reads it again
        // after read, allowing for time passing; a 365-day expiry comes back between now + 14 days
        // and the current time + 14 days.
        assertTrue(expiry >= now + 14 * DAY && expiry <= System.currentTimeMillis() + 14 * DAY);
        assertEquals("member", read.getJSONObject("login").getString("username"));
        assertEquals(42, read.getLong("roomId"));
        // Keys other than session, login and roomId are not kept.
        assertFalse(read.has("page"));
    }

    @Test
    public void dropsExpiredMalformedAndOversizedInput() throws Exception {
        long now = System.currentTimeMillis();
        // A valid one-day session is stored first so that the refused write after it has something
        // to leave untouched.
        assertTrue(vault.write(new JSONObject().put("session", session(TOKEN, now + DAY))));
        // Oversized input is refused and leaves the stored session in place.
        assertFalse(vault.write(new JSONObject().put("session", session(TOKEN, now + DAY))
            .put("padding", "x".repeat(4_096))));
        assertEquals(TOKEN, new JSONObject(vault.read()).getJSONObject("session").getString("token"));
        // Nothing valid is left: an expired session, a short token and a room alone.
        assertTrue(vault.write(new JSONObject().put("session", session(TOKEN, now - 1))
            .put("login", new JSONObject().put("username", "member").put("password", "")
                .put("expiresAt", now + DAY))
            .put("roomId", 42)));
        // write still returns true although every part was filtered out, and read then yields the
        // empty object rather than null.
        assertEquals("{}", vault.read());
        // A five-character token is dropped just like an expired session.
        assertTrue(vault.write(new JSONObject().put("session", session("short", now + DAY))));
        assertEquals("{}", vault.read());
        // Replaces the entry with a JSON wrapper whose iv and data the vault did not produce; read
        // must answer "{}" instead of throwing.
        stored.edit().putString("encrypted", "{\"iv\":\"AAAA\",\"data\":\"AAAA\"}").commit();
        assertEquals("{}", vault.read());
    }
}
