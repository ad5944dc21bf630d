// Stand-in for GeckoView's AllowOrDeny: GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
