/*
 * Holds the fixed rules for in-app updates: which hosts and paths a manifest or APK may come from,
 * when checks are due, whether a release counts as newer, and how a download is streamed and
 * checked against its expected size and SHA-256. Release is the validated form of one manifest.
 * Its constructor refuses any field outside the limits, so code holding a Release can rely on
 * them.
 */
package com.calretra.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AppUpdatePolicy {
  static final String PACKAGE = "com.calretra.promo";
  /**
   * 6 × 60 × 60 × 1,000 = 21,600,000 ms, which is 6 hours.
   */
  static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1_000L;
  static final long REMIND_INTERVAL_MS = 24L * 60L * 60L * 1_000L;
  static final int MAX_MANIFEST_BYTES = 16 * 1_024;
  /**
   * 384 MiB, or 402,653,184 bytes; the upper bound for Release.bytes.
   */
  static final long MAX_APK_BYTES = 384L * 1_024L * 1_024L;
  static final String SIGNER_SHA256 =
    "6d97052f36a5575d25d19acde8b81095a4f4cbc0759b071b6ec1aaa06109c91e";
  static final String DOWNLOAD_PAGE = "https://site-one.example/download";
  static final String PUBLIC_NOTES = "提升访问稳定性，优化后台切回体验";
  static final String[] MANIFEST_URLS = new String[] {
    "https://site-one.example/promo/downloads/android-update.json",
    "https://www.site-one.example/promo/downloads/android-update.json",
  };

  /**
   * Called during copyAndVerify with the count of bytes written so far; throwing aborts the
   * download.
   */
  interface Monitor { void check(long completedBytes) throws IOException; }

  static final class Release {
    final int code;
    final String version;
    final long bytes;
    final String sha256;
    final int minimumAndroid;
    final String notes;
    final String[] urls;

    Release(int code, String version, long bytes, String sha256, int minimumAndroid,
        String notes, String[] urls) {
      // The version must be three dot-separated numbers of 1 to 4 digits, such as 1.0.1. sha256
      // must be 64 lowercase hex digits and minimumAndroid 26 to 100. notes may have up to 800
      // chars, with no control characters except tab, LF and CR.
      if (code <= 0 || version == null || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
          || bytes <= 0 || bytes > MAX_APK_BYTES || sha256 == null
          || !sha256.matches("[a-f0-9]{64}") || minimumAndroid < 26
          || minimumAndroid > 100 || notes == null || notes.length() > 800
          || notes.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")
          || urls == null || urls.length < 1 || urls.length > 4) {
        throw new IllegalArgumentException("Invalid update metadata");
      }
      // Every URL must point at the APK for this exact version; for example, version 1.0.1
      // requires the path /promo/downloads/app-promo-1.0.1.apk. Duplicate URLs are refused.
      String expectedPath = "/promo/downloads/app-promo-" + version + ".apk";
      Set<String> accepted = new HashSet<>();
      for (String url : urls) {
        if (!allowedUrl(url, expectedPath) || !accepted.add(url)) {
          throw new IllegalArgumentException("Invalid update URL");
        }
      }
      this.code = code;
      this.version = version;
      this.bytes = bytes;
      this.sha256 = sha256;
      this.minimumAndroid = minimumAndroid;
      this.notes = notes;
      // The array is cloned so later changes to the caller's array do not reach this Release.
      this.urls = urls.clone();
    }

    /**
     * The name carries both code and hash, so builds with the same code but different hashes get
     * different files.
     */
    String fileName() {
      return "ready-" + code + "-" + sha256 + ".apk";
    }
  }

  private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
    "site-one.example", "www.site-one.example"));

  private AppUpdatePolicy() { }

  /**
   * Only https on the default port to one of the two hosts, with no user info, query or fragment,
   * and a raw path equal to the given one.
   */
  static boolean allowedUrl(String url, String path) {
    if (url == null || url.length() > 200) return false;
    try {
      URI parsed = new URI(url);
      return "https".equals(parsed.getScheme())
        && HOSTS.contains(parsed.getHost())
        && parsed.getPort() == -1
        && parsed.getRawUserInfo() == null
        && parsed.getRawQuery() == null
        && parsed.getRawFragment() == null
        && path.equals(parsed.getRawPath());
    } catch (URISyntaxException invalid) {
      return false;
    }
  }

  static boolean due(long now, long lastCheck, long interval) {
    // A check is due when none has run, when the clock has gone back before the last check, or
    // when the interval has passed.
    return lastCheck <= 0 || now < lastCheck || now - lastCheck >= interval;
  }

  static boolean newer(Release release, long installed, long expectedMinimum, int sdk) {
    // expectedMinimum lets the caller demand at least a given code; the release must also support
    // the device SDK.
    return release.code > installed && release.code >= expectedMinimum
      && release.minimumAndroid <= sdk;
  }

  /**
   * Accepts any allowed URL whose path names a versioned APK, without tying it to a particular
   * release.
   */
  static boolean downloadUrl(String value) {
    if (value == null) return false;
    try {
      URI parsed = new URI(value);
      String path = parsed.getRawPath();
      return path != null && path.matches("/promo/downloads/app-promo-[0-9]{1,4}"
        + "\\.[0-9]{1,4}\\.[0-9]{1,4}\\.apk") && allowedUrl(value, path);
    } catch (URISyntaxException invalid) {
      return false;
    }
  }

  static void copyAndVerify(InputStream input, OutputStream output, Release release,
      Monitor monitor) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      throw new IOException("SHA-256 unavailable", missing);
    }
    byte[] buffer = new byte[64 * 1_024];
    long total = 0;
    // Checked once before the first read so the caller can abort early, then before and after each
    // chunk.
    monitor.check(0);
    for (int read; (read = input.read(buffer)) != -1; ) {
      monitor.check(total);
      if (read == 0) continue;
      // Written as total > bytes - read so the sum cannot overflow; with bytes 100, total 90 and
      // read 20, 90 > 80 stops the copy before the extra bytes are written.
      if (total > release.bytes - read) throw new IOException("Update exceeds expected size");
      output.write(buffer, 0, read);
      digest.update(buffer, 0, read);
      total += read;
      monitor.check(total);
    }
    // Short downloads also fail here; by then the bytes are already in output, so on a throw the
    // caller's file holds unverified data.
    if (total != release.bytes || !hex(digest.digest()).equals(release.sha256)) {
      throw new IOException("Update integrity mismatch");
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    // Masking maps each byte to 0..255 so negative bytes print as two hex digits; for example, -1
    // becomes ff.
    for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return value.toString();
  }
}
