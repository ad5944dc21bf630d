package com.calretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManifestTest {
    private static final String URL = "https://site-one.example/promo/downloads/app-promo-1.0.2.apk";
    private static final String HASH = "ab".repeat(32);

    private static JSONObject manifest() throws Exception {
        return new JSONObject(AppUpdateManifest.encode(new AppUpdatePolicy.Release(2026111702,
            "1.0.2", 4_096, HASH, 26, "notes", new String[] {URL})));
    }

    private static void refused(JSONObject manifest) {
        assertThrows(manifest.toString(), IllegalArgumentException.class, () ->
            AppUpdateManifest.parse(manifest.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void anEncodedReleaseParsesBack() throws Exception {
        AppUpdatePolicy.Release release = AppUpdateManifest.parse(
            manifest().toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(2026111702, release.code);
        assertEquals("1.0.2", release.version);
        assertEquals(4_096, release.bytes);
        assertEquals(HASH, release.sha256);
        assertEquals(26, release.minimumAndroid);
        assertEquals("notes", release.notes);
        assertArrayEquals(new String[] {URL}, release.urls);
    }

    @Test
    public void parseRefusesWrongSizesTypesAndRanges() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> AppUpdateManifest.parse(new byte[0]));
        refused(manifest().put("notes", "x".repeat(AppUpdatePolicy.MAX_MANIFEST_BYTES)));
        refused(manifest().put("format", 2));
        refused(manifest().put("packageName", "com.calretra.other"));
        refused(manifest().put("versionCode", "2026111702"));
        refused(manifest().put("apkBytes", 4096.5));
        refused(manifest().put("versionCode", 1L + Integer.MAX_VALUE));
        refused(manifest().put("minSdk", 1L + Integer.MAX_VALUE));
        refused(manifest().put("urls", URL));
        refused(manifest().put("urls", new JSONArray()));
        refused(manifest().put("urls", new JSONArray().put(URL).put(URL + "1").put(URL + "2")
            .put(URL + "3").put(URL + "4")));
        refused(manifest().put("urls", new JSONArray().put(7)));
    }

    @Test
    public void aReleaseRefusesBadMetadataAndUrls() throws Exception {
        refused(manifest().put("versionCode", 0));
        refused(manifest().put("versionName", "1.0"));
        refused(manifest().put("sha256", HASH.toUpperCase()));
        refused(manifest().put("apkBytes", 0));
        refused(manifest().put("apkBytes", AppUpdatePolicy.MAX_APK_BYTES + 1));
        refused(manifest().put("minSdk", 25));
        refused(manifest().put("notes", "line\u0001"));
        refused(manifest().put("notes", "x".repeat(801)));
        for (String url : new String[] {
                "http://site-one.example/promo/downloads/app-promo-1.0.2.apk",
                "https://elsewhere.example/promo/downloads/app-promo-1.0.2.apk",
                "https://site-one.example:443/promo/downloads/app-promo-1.0.2.apk",
                "https://user@site-one.example/promo/downloads/app-promo-1.0.2.apk",
                URL + "?mirror=2", URL + "#top",
                "https://site-one.example/promo/downloads/app-promo-1.0.1.apk"}) {
            refused(manifest().put("urls", new JSONArray().put(url)));
        }
        refused(manifest().put("urls", new JSONArray().put(URL).put(URL)));
    }
}
