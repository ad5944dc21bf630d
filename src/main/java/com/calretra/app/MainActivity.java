/*
 * Hosts the web app in one GeckoView session and wires it to native parts. onCreate gets the
 * shared runtime, builds the session vault and the updater on the runtime's proxy port, sets the
 * delegates before opening the session, and loads the entry document. Navigation passes update
 * links to AppUpdate, filters loads and popups through NavigationPolicy, and retries the entry
 * page once on the fallback host. A bundled web extension relays member-session reads and writes
 * to the vault through MemberSession, while the lifecycle callbacks pass resume, pause and close
 * on to the updater and the session.
 */
package com.calretra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/** Shows the web app in one GeckoView session and joins it to the app's native parts. */
public final class MainActivity extends Activity {
    static final String PRIMARY = "https://site-one.example/promo/app/";
    static final String FALLBACK = "https://www.site-one.example/promo/app/";
    static final String EXTENSION = "resource://android/assets/member-session/";
    static final String EXTENSION_ID = "member-session@calretra.app";
    static final String NATIVE_APP = "memberSession";
    /**
     * The host the entry document is loaded from. It moves from PRIMARY to FALLBACK at most once,
     * which is what stops onLoadError from retrying forever.
     */
    private String launched = PRIMARY;
    private GeckoSession session;
    private AppUpdate update;
    private DeviceSessionVault vault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeckoRuntime runtime;
        try {
            runtime = BundledBrowserRuntime.get(this);
        } catch (IOException failure) {
            // Without a runtime the activity finishes before update and session are set, which is
            // why the lifecycle callbacks below check them for null.
            finish();
            return;
        }
        // The runtime outlives an activity, so a new one starts with fresh DNS answers.
        BundledBrowserRuntime.refreshStartupDns();
        vault = new DeviceSessionVault(this);
        int port = BundledBrowserRuntime.updateProxyPort();
        // The updater is built before the session exists, so onPageStop and onLoadRequest always
        // find it set.
        update = new AppUpdate(this, port);
        NativeNetworkProbe.run(port);
        session = new GeckoSession();
        session.setNavigationDelegate(new Navigation());
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStop(GeckoSession source, boolean success) {
                // Only a successful page stop reaches onPageReady; a failed load never calls it.
                if (success) update.onPageReady();
            }
        });
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onExternalResponse(GeckoSession source, WebResponse response) {
                // Downloads go to the system only from the trusted origins.
                if (NavigationPolicy.download(response.uri)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.uri)));
                }
            }
        });
        // The delegates are attached before open and loadUri, so the very first navigation already
        // goes through them.
        session.open(runtime);
        // ensureBuiltIn completes asynchronously. The message delegate is attached only once the
        // extension is ready, under the NATIVE_APP name that the extension's messages are
        // addressed to.
        runtime.getWebExtensionController().ensureBuiltIn(EXTENSION, EXTENSION_ID).accept(
            extension -> session.getWebExtensionController().setMessageDelegate(extension,
                new MemberSession(), NATIVE_APP));
        GeckoView view = new GeckoView(this);
        view.setSession(session);
        setContentView(view);
        session.loadUri(EntryDocument.url(launched, PRIMARY, FALLBACK));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (update != null) update.resume();
    }

    @Override
    protected void onPause() {
        if (update != null) update.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both are still null when onCreate ended early for lack of a runtime.
        if (update != null) update.close();
        if (session != null) session.close();
        super.onDestroy();
    }

    private final class Navigation implements GeckoSession.NavigationDelegate {
        @Override
        public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession source, LoadRequest request) {
            // An update link is handled natively and never loads as a page.
            if (update.handleDownload(request.uri)) return GeckoResult.deny();
            return NavigationPolicy.allowed(request.uri) ? GeckoResult.allow() : GeckoResult.deny();
        }

        @Override
        public GeckoResult<GeckoSession> onNewSession(GeckoSession source, String uri) {
            // Popups open no new session; an allowed target loads in this one.
            if (uri != null && !uri.isEmpty() && NavigationPolicy.popup(uri)) source.loadUri(uri);
            return null;
        }

        @Override
        public GeckoResult<String> onLoadError(GeckoSession source, String uri,
                WebRequestError error) {
            // A failed entry page falls back to the other host once.
            if (PRIMARY.equals(launched) && EntryDocument.initial(uri, launched, PRIMARY, FALLBACK)) {
                launched = FALLBACK;
                source.loadUri(EntryDocument.url(launched, PRIMARY, FALLBACK));
            }
            return null;
        }
    }

    /** Answers the member-session requests that the extension's content script relays. */
    private final class MemberSession implements WebExtension.MessageDelegate {
        @Override
        public GeckoResult<Object> onMessage(String nativeApp, Object message,
                WebExtension.MessageSender sender) {
            // A message is answered only when DeviceSessionVault.trusted accepts the sender's URL
            // and the payload is a JSON object; returning null sends no reply.
            if (!DeviceSessionVault.trusted(sender.url) || !(message instanceof JSONObject)) {
                return null;
            }
            JSONObject request = (JSONObject) message;
            // optString yields an empty string for a missing type, and an empty string matches
            // neither branch below.
            String type = request.optString("type");
            JSONObject value = request.optJSONObject("value");
            if ("read".equals(type)) return GeckoResult.fromValue(vault.read());
            // A write without an object value falls through to null, as any unknown type does.
            if ("write".equals(type) && value != null) {
                return GeckoResult.fromValue(vault.write(value));
            }
            return null;
        }
    }
}
