// Stand-in for GeckoView's WebExtension, with only the members the app and its tests call.
// GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtension {
    public final String id;

    WebExtension(String id) {
        this.id = id;
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message,
                MessageSender sender) {
            return null;
        }
    }

    /** Made by the engine for each message; a test that plays the page makes its own. */
    public static class MessageSender {
        /**
         * Only url is kept, while the real sender also carries the session and the extension.
         */
        public final String url;

        protected MessageSender(String url) {
            this.url = url;
        }
    }

    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        SessionController() {}

        public void setMessageDelegate(WebExtension webExtension, MessageDelegate delegate,
                String nativeApp) {
            delegates.put(webExtension.id + "\n" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "\n" + nativeApp);
        }
    }
}
