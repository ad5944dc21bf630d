package com.calretra.app;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Keeps navigation on the trusted HTTPS hosts and port 443. */
final class NavigationPolicy {
    static boolean allowed(String value) {
        if ("about:blank".equals(value) || "about:srcdoc".equals(value)) return true;
        // A blob: document's operational origin is its creator origin, not "blob".
        if (value != null && value.startsWith("blob:")) return secureOrigin(value.substring(5));
        return secureOrigin(value);
    }

    static boolean popup(String value) {
        // Popups without a target URL are allowed.
        return value == null || value.isEmpty() || allowed(value);
    }

    static boolean download(String value) {
        // Downloads must target a trusted HTTPS origin; about: documents are never downloaded.
        return value != null && !value.startsWith("about:") && allowed(value);
    }

    private static boolean secureOrigin(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || host == null) return false;
            // Lowercased before the membership check so mixed-case hosts still match.
            host = host.toLowerCase(Locale.ROOT);
            if (!AppTlsTunnel.HOSTS.contains(host)) return false;
            // If the SecureDns lookup throws IOException, the host is refused even though it is
            // listed.
            SecureDns.query(host);
            return uri.getPort() == -1 || uri.getPort() == 443;
        } catch (URISyntaxException | IOException ignored) {
            return false;
        }
    }

    private NavigationPolicy() {}
}
