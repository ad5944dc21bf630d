package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeNetworkProbeTest {
    @Test
    public void logsTheStatusOfBothSiteHostsThroughTheTunnel() throws Exception {
        try (TestNet net = new TestNet(); AppTlsTunnel tunnel = net.siteTunnel()) {
            // Only /promo/app/ is served and other paths get 404, so a status=200 line shows the
            // probe requested this path.
            net.pages.put("/promo/app/", "ok".getBytes(StandardCharsets.UTF_8));
            NativeNetworkProbe.run(tunnel.port());
            List<String> logged = null;
            // Polls for up to 20 seconds because the probe logs from other threads; it stops once
            // two status=200 lines appear.
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
                logged = ShadowLog.getLogsForTag("WliNetwork").stream().map(log -> log.msg)
                    .filter(message -> message.contains(" status=200 ")).collect(Collectors.toList());
                if (logged.size() == 2) break;
                Thread.sleep(50);
            }
            assertEquals(2, logged.size());
            assertTrue(logged.get(0).startsWith("Native HTTPS host=site-one.example "));
            assertTrue(logged.get(1).startsWith("Native HTTPS host=www.site-one.example "));
        }
    }
}
