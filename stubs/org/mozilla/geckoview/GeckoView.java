// Stand-in for GeckoView's view: it shows nothing. GeckoView is a renderer that no registry here
// serves.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) { this.session = session; }

    public GeckoSession getSession() { return session; }
}
