/*
 * Tests how SecureDns encodes requests and validates names, how it resolves through TestNet's DoH
 * server, how it caches answers and how it classifies public IPv4 addresses. Lookup tests run
 * inside try-with-resources because TestNet points SecureDns.ENDPOINTS_PROPERTY at its server and
 * restores the property on close.
 */
package com.calretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureDnsTest {
    @Test
    public void asksInWireFormatOnlyForDnsNames() throws Exception {
        // The whole request for a.b-c is compared byte for byte, so any change to header or layout
        // fails here.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            1, 'a', 3, 'b', '-', 'c', 0, 0, 1, 0, 1}, SecureDns.query("a.b-c"));
        String label = "a".repeat(63);
        // The longest name accepted: three 63-character labels, a 61-character one and three dots
        // make 253 characters; the same name with a 62-character last label is refused below.
        SecureDns.query(label + "." + label + "." + label + "." + "a".repeat(61));
        // Refused: empty, an empty label, a hyphen at either end, an underscore, a trailing dot, a
        // 64-character label and a 254-character name.
        for (String name : new String[] {"", "a..example", "-a.example", "a-.example",
                "a_b.example", "site-one.example.", "a".repeat(64) + ".example",
                label + "." + label + "." + label + "." + "a".repeat(62)}) {
            assertThrows(name, IOException.class, () -> SecureDns.query(name));
        }
        // resolve applies the same name check and throws IOException.
        assertThrows(IOException.class, () -> new SecureDns().resolve("a_b.example"));
    }

    @Test
    public void unknownNamesAndPrivateAnswersDoNotResolve() throws Exception {
        try (TestNet net = new TestNet()) {
            net.names.put("site-one.example", "10.1.2.3");
            assertThrows(IOException.class, () -> new SecureDns().resolve("site-one.example"));
            assertThrows(IOException.class, () -> new SecureDns().resolve("unknown.example"));
        }
    }

    @Test
    public void keepsAnAnswerUntilInvalidated() throws Exception {
        try (TestNet net = new TestNet()) {
            SecureDns dns = new SecureDns();
            // The mixed-case query finds the lowercase entry, and the answer is cached: changing
            // names has no effect until invalidate.
            assertEquals(address(TestNet.SITE_ADDRESS), dns.resolve("Site-One.example"));
            net.names.put("site-one.example", "192.88.99.2");
            assertEquals(address(TestNet.SITE_ADDRESS), dns.resolve("site-one.example"));
            dns.invalidate();
            assertEquals(address("192.88.99.2"), dns.resolve("site-one.example"));
        }
    }

    private static java.util.List<InetAddress> address(String value) throws IOException {
        return Arrays.asList(InetAddress.getByName(value));
    }

    @Test
    public void onlyPublicIpv4AddressesArePublic() throws Exception {
        for (String value : new String[] {"1.1.1.1", "9.255.255.255", "100.63.255.255",
                "100.128.0.0", "172.15.255.255", "172.32.0.0", "192.0.1.1", "192.88.99.1",
                "198.17.255.255", "198.20.0.0", "223.255.255.255"}) {
            assertEquals(value, true, SecureDns.publicIpv4(InetAddress.getByName(value).getAddress()));
        }
        // The non-public list covers both edges of several blocks, so an off-by-one range check
        // fails here.
        for (String value : new String[] {"0.1.2.3", "10.0.0.1", "100.64.0.0", "100.127.255.255",
                "127.0.0.1", "169.254.1.1", "172.16.0.0", "172.31.255.255", "192.0.0.8",
                "192.0.2.1", "192.168.1.1", "198.18.0.0", "198.19.255.255", "198.51.100.1",
                "203.0.113.1", "224.0.0.1", "255.255.255.255"}) {
            assertEquals(value, false, SecureDns.publicIpv4(InetAddress.getByName(value).getAddress()));
        }
    }
}
