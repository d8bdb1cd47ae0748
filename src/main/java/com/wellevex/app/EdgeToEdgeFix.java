package com.wellevex.app;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the activity's root content area ({@code android.R.id.content})
 * at the top and bottom by the system bar insets, so content is not drawn
 * under the status bar and navigation bar. Only applies on API 30+.
 */
public final class EdgeToEdgeFix {

    private EdgeToEdgeFix() {}

    public static void apply(final Activity a) {
        if (a == null) return;
        // WindowInsets.Type and Insets from getInsets exist only from API 30, so older devices
        // keep their default padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            final View content = a.findViewById(android.R.id.content);
            if (content == null) return;
            content.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                // Top and bottom are overwritten rather than added to, so repeated inset
                // dispatches do not stack. Left and right padding are kept.
                v.setPadding(v.getPaddingLeft(), sb.top,
                        v.getPaddingRight(), sb.bottom);
                // The insets are returned unconsumed so child views still receive them.
                return insets;
            });
        } catch (Exception ignored) {
            // never block a screen over this
        }
    }
}
