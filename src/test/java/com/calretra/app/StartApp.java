/*
 * Starts the app once on loopback networking and prints the pages its session started, the
 * generated browser-network.yaml and every log line whose tag begins with Wli. It waits for the
 * first two WliNetwork lines so that background network work has reported before anything is
 * printed.
 */
package com.calretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calretra.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, not part of the test run (mvn test -Dtest=StartApp): it does the host's part,
 * installing the device keystore stand-in and pointing SecureDns at the DoH stand-in, starts
 * MainActivity as Android does, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Installed before the activity is created, as in MainActivityTest.
        AndroidKeyStoreProvider.install();
        try (TestNet net = new TestNet()) {
            // The DoH stand-in knows no site address here, so nothing leaves this machine.
            net.names.clear();
            List<String> pages = new ArrayList<>();
            MainActivity activity = MainActivityTest.start(pages).get();
            // Stops at two WliNetwork lines or after 20 seconds, whichever comes first; running
            // out of time does not fail the run.
            for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                    && ShadowLog.getLogsForTag("WliNetwork").size() < 2; ) {
                Thread.sleep(50);
            }
            // Runs the main-thread tasks still queued so their page starts and logs are included
            // in the output.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Session loaded: " + pages);
            System.out.println("files/browser-network.yaml:\n" + new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "browser-network.yaml").toPath())));
            System.out.println("Logged:");
            // Lists all Wli tags, not only WliNetwork.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith("Wli")) System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }
}
