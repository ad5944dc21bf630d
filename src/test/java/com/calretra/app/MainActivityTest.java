/*
 * Drives MainActivity under Robolectric with GeckoView classes: startup through the app tunnel,
 * network changes, navigation rules, and member state passed between launches through the built-in
 * extension's native messaging. start wraps the activity's own progress delegate so every page
 * start is appended to a list before being handed on. BundledBrowserRuntime keeps its runtime,
 * tunnel and network callback in static fields, so endProcess closes and clears them after every
 * test and the next test builds fresh ones. TestNet supplies DNS and HTTPS on loopback where a
 * test needs them.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.calretra.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page starts in order, filled by the wrapper that start installs.
     */
    private final List<String> pages = new ArrayList<>();

    @Before
    public void installDeviceKeystore() {
        AndroidKeyStoreProvider.install();
    }

    /** Each test is a process of its own: the runtime and its tunnel end with it. */
    @After
    public void endProcess() throws Exception {
        // Reflection is needed because these are private static fields; a renamed field throws
        // NoSuchFieldException and fails every test here.
        for (String name : Arrays.asList("runtime", "tunnel", "networkCallback")) {
            Field field = BundledBrowserRuntime.class.getDeclaredField(name);
            field.setAccessible(true);
            // Only a value that is an AppTlsTunnel is closed, which frees its listening port;
            // every field is then set to null.
            if (field.get(null) instanceof AppTlsTunnel) ((AppTlsTunnel) field.get(null)).close();
            field.set(null, null);
        }
    }

    /** Starts the activity as Android does, recording each page that its session starts. */
    static ActivityController<MainActivity> start(List<String> pages) {
        // Only create() runs here, so the wrapper is in place before start and resume; the first
        // assertion on pages expects the entry page to be recorded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
            .create();
        GeckoSession session = session(controller.get());
        // The activity's own delegate is kept and called from the wrapper, so the app still sees
        // every event.
        GeckoSession.ProgressDelegate app = session.getProgressDelegate();
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession source, String url) {
                pages.add(url);
                app.onPageStart(source, url);
            }

            @Override
            public void onPageStop(GeckoSession source, boolean success) {
                app.onPageStop(source, success);
            }
        });
        return controller.start().resume().visible();
    }

    static GeckoSession session(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the GeckoView to be the first child of the content view; any other layout fails
        // here with a cast or null error.
        return ((GeckoView) content.getChildAt(0)).getSession();
    }

    private static void idle() {
        // Runs the tasks posted to the main thread so that loads queued by the delegates start
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheEntryThroughTheTunnelAndResetsItWhenTheNetworkChanges()
            throws Exception {
        MainActivity activity;
        try (TestNet net = new TestNet()) {
            // The DoH stand-in knows no address, so nothing leaves this machine.
            net.names.clear();
            activity = start(pages).get();
            // The probe and, once the page is ready, the update check ask for both site hosts.
            for (long end = System.currentTimeMillis() + 20_000; net.questions.size() < 4
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // The overridden get in TestNet.names records every question, so these counts are the
            // number of lookups for each host that reached the DoH server.
            assertEquals(2, net.questions.stream().filter("site-one.example"::equals).count());
            assertEquals(2, net.questions.stream().filter("www.site-one.example"::equals).count());
        }
        // Only the entry page started during startup.
        assertEquals(Arrays.asList(MainActivity.PRIMARY), pages);
        // Read after TestNet has closed; the tunnel stays in the static field until endProcess.
        int port = BundledBrowserRuntime.updateProxyPort();
        String prefs = new String(Files.readAllBytes(
            new File(activity.getFilesDir(), "browser-network.yaml").toPath()));
        // The generated prefs must send the browser's SSL proxying to the tunnel port and turn off
        // direct failover.
        assertTrue(prefs.contains("network.proxy.ssl_port: " + port + "\n"));
        assertTrue(prefs.contains("network.proxy.failover_direct: false\n"));

        try (Socket client = new Socket("127.0.0.1", port)) {
            // With a 500 ms timeout, a read that gets no data throws SocketTimeoutException
            // instead of blocking the test.
            client.setSoTimeout(500);
            // Takes the first callback the activity registered with ConnectivityManager.
            ConnectivityManager.NetworkCallback callback = shadowOf((ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().iterator().next();
            // The first network is only recorded; the connection stays open.
            callback.onAvailable(ShadowNetwork.newInstance(1));
            assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
            // A second, different network closes open tunnel connections, so read sees end of
            // stream (-1).
            callback.onAvailable(ShadowNetwork.newInstance(2));
            assertEquals(-1, client.getInputStream().read());
        }
        // The reset is also logged under the WliNetwork tag.
        assertTrue(ShadowLog.getLogsForTag("WliNetwork").stream()
            .anyMatch(log -> log.msg.equals("Network event=network-reset")));
    }

    @Test
    public void navigationKeepsToTheSiteAndFallsBackOnce() throws Exception {
        MainActivity activity = start(pages).get();
        GeckoSession session = session(activity);
        GeckoSession.NavigationDelegate navigation = session.getNavigationDelegate();
        // Of these four requests only the https page on a site host and the https new-session
        // request start a page; another host and plain http are refused.
        session.loadUri("https://site-one.example/promo/rooms/");
        session.loadUri("https://elsewhere.example/promo/");
        navigation.onNewSession(session, "https://www.site-one.example/promo/help/");
        navigation.onNewSession(session, "http://www.site-one.example/promo/help/");
        idle();
        assertEquals(Arrays.asList(MainActivity.PRIMARY, "https://site-one.example/promo/rooms/",
            "https://www.site-one.example/promo/help/"), pages);

        // An update link, allowed as a page, is consumed by the update flow and never loads.
        session.loadUri("https://site-one.example/promo/downloads/app-promo-1.0.2.apk");
        idle();
        assertEquals(3, pages.size());

        // An error on PRIMARY returns no error page and switches to FALLBACK; the error on
        // FALLBACK that follows starts nothing further.
        assertNull(navigation.onLoadError(session, MainActivity.PRIMARY, new WebRequestError(2, 3)));
        navigation.onLoadError(session, MainActivity.FALLBACK, new WebRequestError(2, 3));
        idle();
        assertEquals(MainActivity.FALLBACK, pages.get(pages.size() - 1));
        // Four pages means the fallback loaded exactly once.
        assertEquals(4, pages.size());
    }

    @Test
    public void aTrustedPageKeepsItsMemberSessionAcrossLaunches() throws Throwable {
        ActivityController<MainActivity> first = start(pages);
        // One hour ahead, so the session is still valid at the second launch.
        long expires = System.currentTimeMillis() + 3_600_000L;
        JSONObject saved = new JSONObject()
            .put("session", new JSONObject().put("token", "token-0123456789abcdef")
                .put("expiresAt", expires))
            .put("roomId", 7);
        // The reply to a write from a page on the first site host is Boolean true.
        assertEquals(true, send(first.get(), "https://site-one.example/promo/app/",
            new JSONObject().put("type", "write").put("value", saved)));
        // The second launch uses a new activity, so the session it reads can only come from the
        // vault's storage.
        first.pause().stop().destroy();

        MainActivity second = start(pages).get();
        JSONObject read = new JSONObject((String) send(second,
            "https://www.site-one.example/promo/app/", new JSONObject().put("type", "read")));
        assertEquals("token-0123456789abcdef", read.getJSONObject("session").getString("token"));
        assertEquals(7, read.getInt("roomId"));
        // A sender on another host gets null instead of a reply.
        assertNull(send(second, "https://elsewhere.example/promo/app/",
            new JSONObject().put("type", "read")));
        // A bare string rather than a JSON object also gets null.
        assertNull(send(second, "https://site-one.example/promo/app/", "read"));
    }

    /** Sends a message as the extension's content script on the page at url does. */
    private static Object send(Activity activity, String url, Object message) throws Throwable {
        // ensureBuiltIn returns a GeckoResult; poll takes its value at once.
        WebExtension extension = BundledBrowserRuntime.get(activity).getWebExtensionController()
            .ensureBuiltIn(MainActivity.EXTENSION, MainActivity.EXTENSION_ID).poll();
        WebExtension.MessageDelegate delegate = session(activity).getWebExtensionController()
            .getMessageDelegate(extension, MainActivity.NATIVE_APP);
        // The MessageSender carries only the page URL, which decides whether the delegate answers.
        org.mozilla.geckoview.GeckoResult<Object> reply = delegate.onMessage(
            MainActivity.NATIVE_APP, message, new WebExtension.MessageSender(url) { });
        // A delegate that declines returns no GeckoResult, which becomes null here.
        return reply == null ? null : reply.poll();
    }
}
