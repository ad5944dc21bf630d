/*
 * Converts update manifests between JSON bytes and AppUpdatePolicy.Release. parse checks size,
 * JSON types, format and package, then leaves value limits to the Release constructor. encode
 * writes the same field names that parse reads.
 */
package com.calretra.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateManifest {
  static AppUpdatePolicy.Release parse(byte[] value) throws Exception {
    // Size is checked before decoding, so an empty body or one over 16 KiB is refused without
    // parsing.
    if (value.length == 0 || value.length > AppUpdatePolicy.MAX_MANIFEST_BYTES) {
      throw new IllegalArgumentException("Manifest size");
    }
    JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
    if (integer(json, "format") != 1 || !AppUpdatePolicy.PACKAGE.equals(string(json, "packageName"))) {
      throw new IllegalArgumentException("Manifest identity");
    }
    long code = integer(json, "versionCode");
    long sdk = integer(json, "minSdk");
    // Both values are read as long but cast to int below, so values above Integer.MAX_VALUE are
    // refused instead of wrapping; negative values pass here and fail in Release.
    if (code > Integer.MAX_VALUE || sdk > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Manifest range");
    }
    Object rawUrls = json.get("urls");
    if (!(rawUrls instanceof JSONArray)) throw new IllegalArgumentException("Manifest URLs");
    JSONArray array = (JSONArray) rawUrls;
    // From 1 to 4 entries, the same range Release enforces; each entry must be a JSON string, not
    // a number or nested value.
    if (array.length() < 1 || array.length() > 4) {
      throw new IllegalArgumentException("Manifest URL count");
    }
    String[] urls = new String[array.length()];
    for (int i = 0; i < urls.length; i++) {
      Object entry = array.get(i);
      if (!(entry instanceof String)) throw new IllegalArgumentException("Manifest URL type");
      urls[i] = (String) entry;
    }
    return new AppUpdatePolicy.Release((int) code, string(json, "versionName"),
      integer(json, "apkBytes"), string(json, "sha256"), (int) sdk,
      string(json, "notes"), urls);
  }

  static String encode(AppUpdatePolicy.Release release) throws Exception {
    return new JSONObject()
      .put("format", 1)
      .put("packageName", AppUpdatePolicy.PACKAGE)
      .put("versionCode", release.code)
      .put("versionName", release.version)
      .put("apkBytes", release.bytes)
      .put("sha256", release.sha256)
      .put("minSdk", release.minimumAndroid)
      .put("notes", release.notes)
      .put("urls", new JSONArray(release.urls))
      .toString();
  }

  /**
   * Accepts only whole JSON numbers that org.json parsed as Integer or Long, so 3.0 or "3" fail; a
   * missing key makes json.get throw.
   */
  private static long integer(JSONObject json, String name) throws Exception {
    Object value = json.get(name);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IllegalArgumentException("Manifest integer");
    }
    return ((Number) value).longValue();
  }

  private static String string(JSONObject json, String name) throws Exception {
    Object value = json.get(name);
    if (!(value instanceof String)) throw new IllegalArgumentException("Manifest string");
    return (String) value;
  }

  private AppUpdateManifest() { }
}
