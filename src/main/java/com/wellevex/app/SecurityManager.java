package com.wellevex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tamper check — sirf asli build chalega: package com.wellevex.app hona chahiye
 * aur app debuggable nahi honi chahiye. Koi key ya bypass nahi.
 */
public final class SecurityManager {

    private static final String PACKAGE = "com.wellevex.app";

    private SecurityManager() {}

    public static boolean isGenuineApp(Context ctx) {
        try {
            if (!PACKAGE.equals(ctx.getPackageName())) return false;
            ApplicationInfo ai = ctx.getApplicationInfo();
            return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        } catch (Exception e) { return false; }
    }
}
