package com.calretra.app;

import java.net.URI;
import java.net.URISyntaxException;

/** Accepts only the configured public entries and normalizes them to the public web-app page. */
final class EntryDocument {
    static String url(String value, String primary, String fallback) {
        if (!primary.equals(value) && !fallback.equals(value)) {
            throw new IllegalArgumentException("Not a public entry");
        }
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null
                    || uri.getRawUserInfo() != null || uri.getPort() != -1) {
                throw new IllegalArgumentException("Invalid public entry");
            }
            return new URI(uri.getScheme(), uri.getRawAuthority(), "/promo/app/", null,
                    uri.getRawFragment()).toASCIIString();
        } catch (URISyntaxException failure) {
            throw new IllegalArgumentException("Invalid public entry", failure);
        }
    }

    /**
     * Any null, parse error or launch URL rejected by url() gives false; otherwise the navigation
     * may match either the launch URL or its canonical page.
     */
    static boolean initial(String navigated, String launched, String primary, String fallback) {
        if (navigated == null || launched == null) return false;
        // Compare scheme, authority, path and query only; fragments are ignored.
        try {
            URI actual = new URI(navigated);
            URI expected = new URI(launched);
            URI canonical = new URI(url(launched, primary, fallback));
            URI actualKey = new URI(actual.getScheme(), actual.getRawAuthority(), actual.getRawPath(), actual.getRawQuery(), null);
            URI expectedKey = new URI(expected.getScheme(), expected.getRawAuthority(), expected.getRawPath(), expected.getRawQuery(), null);
            URI canonicalKey = new URI(canonical.getScheme(), canonical.getRawAuthority(), canonical.getRawPath(), canonical.getRawQuery(), null);
            return actualKey.equals(expectedKey) || actualKey.equals(canonicalKey);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
