// Stand-in for GeckoView's GeckoRuntimeSettings: it renders nothing, so it keeps no setting.
// GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    public static final class Builder {
        public Builder configFilePath(String path) { return this; }
        public Builder javaScriptEnabled(boolean flag) { return this; }
        public Builder remoteDebuggingEnabled(boolean enabled) { return this; }
        public Builder consoleOutput(boolean enabled) { return this; }
        public Builder aboutConfigEnabled(boolean flag) { return this; }
        public Builder automaticFontSizeAdjustment(boolean flag) { return this; }
        public Builder preferredColorScheme(int scheme) { return this; }
        public GeckoRuntimeSettings build() { return new GeckoRuntimeSettings(); }
    }

    private GeckoRuntimeSettings() {}
}
