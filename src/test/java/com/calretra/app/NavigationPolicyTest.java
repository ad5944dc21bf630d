/*
 * Plain JUnit tests for the static rules in NavigationPolicy and EntryDocument: which URLs may
 * load, open a popup or start a download, and how an entry URL is checked and normalized against
 * the primary and fallback pages. PRIMARY and FALLBACK are read from MainActivity, so the tests
 * follow whatever those constants hold.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    private static final String PRIMARY = MainActivity.PRIMARY;
    private static final String FALLBACK = MainActivity.FALLBACK;

    @Test
    public void allowsOnlyTheListedHostsOverHttpsOnPort443() {
        // Accepted: about:blank and about:srcdoc, https on a listed host in any letter case, a
        // subdomain with an explicit port 443, and a blob URL whose origin is an allowed host.
        for (String url : new String[] {"about:blank", "about:srcdoc",
                "https://site-one.example/promo/app/", "https://WWW.Site-One.example/promo/",
                "https://play.site-one.example:443/", "blob:https://site-one.example/0f1e"}) {
            assertTrue(url, NavigationPolicy.allowed(url));
        }
        // Rejected: null, other about pages, plain http, other hosts, user info, port 8443, a blob
        // on another host and a path with a space.
        for (String url : new String[] {null, "about:config", "http://site-one.example/",
                "https://elsewhere.example/", "https://member@site-one.example/",
                "https://site-one.example:8443/", "blob:https://elsewhere.example/0f1e",
                "https://site-one.example/a b"}) {
            assertFalse(url, NavigationPolicy.allowed(url));
        }
    }

    @Test
    public void popupsMayHaveNoTargetAndDownloadsNeedATrustedOrigin() {
        // A popup with no target, null or empty, is allowed, while a download needs an allowed
        // https origin; null and about:blank are refused.
        assertTrue(NavigationPolicy.popup(null));
        assertTrue(NavigationPolicy.popup(""));
        assertTrue(NavigationPolicy.popup("https://site-one.example/promo/help/"));
        assertFalse(NavigationPolicy.popup("https://elsewhere.example/"));
        assertTrue(NavigationPolicy.download("https://site-one.example/promo/guide.pdf"));
        assertFalse(NavigationPolicy.download(null));
        assertFalse(NavigationPolicy.download("about:blank"));
        assertFalse(NavigationPolicy.download("https://elsewhere.example/guide.pdf"));
    }

    @Test
    public void entriesAreNormalizedAndRecognizedWithoutTheirFragment() {
        // An entry equal to the primary or fallback comes back unchanged, fragment included.
        assertEquals(PRIMARY, EntryDocument.url(PRIMARY, PRIMARY, FALLBACK));
        assertEquals(FALLBACK + "#rooms", EntryDocument.url(FALLBACK + "#rooms", PRIMARY,
            FALLBACK + "#rooms"));
        // The bare site root, passed as entry and primary, comes back as PRIMARY, so the root is
        // normalized to the entry page.
        assertEquals(PRIMARY, EntryDocument.url("https://site-one.example/", "https://site-one.example/",
            FALLBACK));
        assertThrows(IllegalArgumentException.class, () ->
            EntryDocument.url("https://elsewhere.example/promo/app/", PRIMARY, FALLBACK));
        // Even when entry equals the primary argument, plain http, a query, user info or an
        // explicit :443 throw IllegalArgumentException.
        for (String entry : new String[] {"http://site-one.example/promo/app/",
                PRIMARY + "?ref=1", "https://member@site-one.example/promo/app/",
                "https://site-one.example:443/promo/app/"}) {
            assertThrows(entry, IllegalArgumentException.class, () ->
                EntryDocument.url(entry, entry, FALLBACK));
        }

        // The fragment is ignored, so PRIMARY#top counts as the initial document.
        assertTrue(EntryDocument.initial(PRIMARY + "#top", PRIMARY, PRIMARY, FALLBACK));
        assertTrue(EntryDocument.initial(PRIMARY, "https://site-one.example/",
            "https://site-one.example/", FALLBACK));
        assertFalse(EntryDocument.initial(FALLBACK, PRIMARY, PRIMARY, FALLBACK));
        // A query is not ignored: PRIMARY?ref=1 is not the initial document.
        assertFalse(EntryDocument.initial(PRIMARY + "?ref=1", PRIMARY, PRIMARY, FALLBACK));
        assertFalse(EntryDocument.initial(null, PRIMARY, PRIMARY, FALLBACK));
        // An entry on another host never counts, even when the URL is PRIMARY.
        assertFalse(EntryDocument.initial(PRIMARY, "https://elsewhere.example/promo/app/",
            PRIMARY, FALLBACK));
    }
}
