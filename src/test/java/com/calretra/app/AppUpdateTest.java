/*
 * Exercises AppUpdate against TestNet's site through an AppTlsTunnel, serving the manifest and APK
 * from net.pages and counting server requests. The tests cover a newer release being offered once
 * the page is ready, and the throttles that hold back repeat checks after a success or a recent
 * attempt. They also cover a malformed manifest that records no success and shows nothing. Update
 * links whose APK fails a size, hash or signature check must each end in one toast, one log line
 * and an empty download folder. Background results are awaited by polling while idling the main
 * Robolectric looper.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String MANIFEST = "/promo/downloads/android-update.json";
    private static final String APK = "/promo/downloads/app-promo-1.0.2.apk";
    private TestNet net;
    private AppTlsTunnel tunnel;
    private Activity activity;
    private SharedPreferences preferences;
    private AppUpdate update;

    @Before
    public void start() throws Exception {
        net = new TestNet();
        tunnel = net.siteTunnel();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These are the preferences where last_success is read back to tell whether a check
        // succeeded.
        preferences = activity.getSharedPreferences("app_updates", Activity.MODE_PRIVATE);
        update = new AppUpdate(activity, tunnel.port());
    }

    @After
    public void stop() {
        update.close();
        tunnel.close();
        net.close();
    }

    /** Serves a manifest of release code and version for an APK of apk's bytes. */
    private void serve(int code, String version, byte[] apk) throws Exception {
        // The hash covers exactly the bytes passed in, so any other file served later fails the
        // manifest's hash.
        String hash = AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        net.pages.put(MANIFEST, AppUpdateManifest.encode(new AppUpdatePolicy.Release(code,
            version, apk.length, hash, 26, "notes", new String[] {
                "https://site-one.example/promo/downloads/app-promo-" + version + ".apk"}))
            .getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(20)) {
            // Idling the main looper runs posted callbacks, so dialogs and toasts from background
            // work appear before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The test fails once 20 seconds pass without the condition coming true.
            assertTrue("Timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits a moment for work that must not come, running what the main thread was sent. */
    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerReleaseIsOfferedWhenThePageIsReady() throws Exception {
        // A one-byte APK is enough here, because only the offer is checked and nothing is
        // downloaded.
        serve(2026111702, "1.0.2", new byte[] {1});
        update.onPageReady();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 1.0.2", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void olderMalformedAndThrottledChecksOfferNothing() throws Exception {
        serve(2026111701, "1.0.1", new byte[] {1});
        update.onPageReady();
        // A successful check of an older release still stores a positive last_success, yet offers
        // nothing.
        await(() -> preferences.getLong("last_success", 0) > 0);
        assertEquals(1, net.requests.size());

        // Within 6 hours of a success no check is made, even by a new instance.
        serve(2026111702, "1.0.2", new byte[] {1});
        AppUpdate later = new AppUpdate(activity, tunnel.port());
        later.onPageReady();
        // Within 10 minutes of an attempt no check is made either.
        preferences.edit().remove("last_success").commit();
        update.resume();
        settle();
        later.close();
        assertEquals(1, net.requests.size());

        // A manifest with only a format field, which parse refuses.
        net.pages.put(MANIFEST, "{\"format\":1}".getBytes(StandardCharsets.UTF_8));
        AppUpdate malformed = new AppUpdate(activity, tunnel.port());
        malformed.onPageReady();
        // The count goes from 1 to 3, so the test waits until the malformed check has reached the
        // server twice.
        await(() -> net.requests.size() == 3);
        settle();
        malformed.close();
        // last_success was removed above and stays 0 because the failed check never writes it.
        assertEquals(0, preferences.getLong("last_success", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUpdateLinkDownloadsTheApkAndRefusesOneThatDoesNotVerify() throws Exception {
        // A page URL and an APK path on another host are not update links, so they are left to
        // normal navigation.
        assertFalse(update.handleDownload("https://site-one.example/promo/app/"));
        assertFalse(update.handleDownload("https://elsewhere.example" + APK));

        byte[] apk = Files.readAllBytes(new File(getClass().getResource("/update-1.0.2.apk")
            .toURI()).toPath());
        serve(2026111702, "1.0.2", apk);
        byte[] changed = apk.clone();
        // The length is unchanged but the last byte differs, so only the hash check can catch it.
        changed[changed.length - 1] ^= 1;
        // A longer file, one of other bytes, and one of the right bytes that no signer signed.
        byte[][] served = {Arrays.copyOf(apk, apk.length + 1), changed, apk};
        String[] refusals = {"IOException", "IOException", "GeneralSecurityException"};
        for (int index = 0; index < served.length; index++) {
            net.pages.put(APK, served[index]);
            // A final copy of index for the lambda below.
            int failures = index;
            assertTrue(update.handleDownload("https://site-one.example" + APK));
            // The failure toast comes with the end of the job.
            await(() -> ShadowToast.shownToastCount() == failures + 1);
            assertEquals("Update failed: " + refusals[index],
                ShadowLog.getLogsForTag("WliUpdate").get(index).msg);
            // After every refusal the download folder is empty, so no rejected file is kept.
            assertEquals(0, new File(activity.getFilesDir(), "app-updates").list().length);
        }
        // The last APK was read through to its end, and the progress showed it.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }
}
