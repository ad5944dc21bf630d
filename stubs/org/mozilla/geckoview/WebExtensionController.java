// Stand-in for GeckoView's WebExtensionController: a built-in extension is installed when its
// manifest is in the app's assets; its scripts never run. GeckoView is a renderer that no registry
// here serves.
package org.mozilla.geckoview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final Context context;
    private final Map<String, WebExtension> installed = new HashMap<>();

    WebExtensionController(Context context) {
        this.context = context;
    }

    public synchronized GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        GeckoResult<WebExtension> result = new GeckoResult<>();
        WebExtension extension = installed.get(id);
        if (extension == null && uri.startsWith(ASSETS)) {
            // Only the manifest's presence is checked, whereas the engine also validates the
            // manifest's contents.
            try (InputStream manifest = context.getAssets().open(
                    uri.substring(ASSETS.length()) + "manifest.json")) {
                extension = new WebExtension(id);
                installed.put(id, extension);
            } catch (IOException missing) {
                result.completeExceptionally(missing);
                return result;
            }
        }
        if (extension == null) result.completeExceptionally(new IllegalArgumentException(uri));
        else result.complete(extension);
        return result;
    }
}
