// Stand-in for GeckoView's WebResponse: the stand-in engine downloads nothing, so it makes none.
// GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

public class WebResponse {
    public final String uri;

    /**
     * Only uri is kept, while the real response also has a status, headers and a body.
     */
    protected WebResponse(String uri) {
        this.uri = uri;
    }
}
