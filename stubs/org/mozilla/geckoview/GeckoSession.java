// Stand-in for GeckoView's GeckoSession. It renders nothing: loading a URI runs the delegates in
// the engine's order on the main thread, the load request first, then page start and stop when the
// load is allowed. GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

public class GeckoSession {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WebExtension.SessionController extensions = new WebExtension.SessionController();
    private GeckoRuntime runtime;
    private NavigationDelegate navigation;
    private ProgressDelegate progress;

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            LoadRequest(String uri) {
                this.uri = uri;
            }
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri,
                WebRequestError error) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}

        default void onPageStop(GeckoSession session, boolean success) {}
    }

    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public void open(GeckoRuntime runtime) { this.runtime = runtime; }

    public void close() { runtime = null; }

    /**
     * Nothing is fetched, so onLoadError and onNewSession are never called and onPageStop always
     * reports success, unlike the engine, which reports failed loads.
     */
    public void loadUri(String uri) {
        main.post(() -> {
            if (runtime == null) return;
            GeckoResult<AllowOrDeny> decision = navigation == null ? null
                : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            // A null answer allows the load, as in the engine.
            (decision == null ? GeckoResult.allow() : decision).accept(answer -> {
                if (answer != AllowOrDeny.ALLOW || runtime == null || progress == null) return;
                progress.onPageStart(this, uri);
                progress.onPageStop(this, true);
            });
        });
    }

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }

    public NavigationDelegate getNavigationDelegate() { return navigation; }

    public void setProgressDelegate(ProgressDelegate delegate) { progress = delegate; }

    public ProgressDelegate getProgressDelegate() { return progress; }

    /** The stand-in downloads nothing, so no external response ever reaches the delegate. */
    public void setContentDelegate(ContentDelegate delegate) {}

    public WebExtension.SessionController getWebExtensionController() { return extensions; }
}
