// Stand-in for GeckoView's GeckoRuntime: no engine is started.
// GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    private final WebExtensionController extensions;

    private GeckoRuntime(Context context) {
        extensions = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        // The settings are ignored, while the real runtime applies them.
        return new GeckoRuntime(context.getApplicationContext());
    }

    public WebExtensionController getWebExtensionController() { return extensions; }
}
