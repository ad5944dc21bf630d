// Stand-in for GeckoView's WebRequestError. GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public WebRequestError(int code, int category) {
        // Code and category live only in the message, while the real class keeps them as fields.
        super("Request failed, error=" + code + ", category=" + category);
    }
}
