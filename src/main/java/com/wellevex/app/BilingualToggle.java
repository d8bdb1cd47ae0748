package com.wellevex.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Reusable Hindi | English segmented toggle.
 *
 * The chosen language is persisted via BilingualQ and the call-site's binder
 * is invoked with the new boolean so it can re-apply the question UI.
 * The toggle only adds/removes its own single row of views.
 */
public final class BilingualToggle {

    private BilingualToggle() {}

    /** Re-applies the question UI in the chosen language. */
    public interface Binder {
        void bind(boolean english);
    }

    /**
     * Attaches the toggle row as the first child of {@code host}. Returns the
     * row view, or null when any argument is null or building the row failed.
     */
    public static View attach(Context ctx, ViewGroup host, Binder binder) {
        if (ctx == null || host == null || binder == null) return null;
        try {
            // The preference is read and written through the application context when one is
            // available.
            final Context app = (ctx.getApplicationContext() != null)
                    ? ctx.getApplicationContext() : ctx;

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0, 0, 0, dp(ctx, 8));
            row.setLayoutParams(rlp);

            final Button bHi = new Button(ctx);
            final Button bEn = new Button(ctx);
            bHi.setText(ctx.getString(R.string.q_lang_hi));
            bEn.setText(ctx.getString(R.string.q_lang_en));
            bHi.setAllCaps(false);
            bEn.setAllCaps(false);
            bHi.setMinWidth(dp(ctx, 56));
            bEn.setMinWidth(dp(ctx, 56));
            bHi.setTextSize(13);
            bEn.setTextSize(13);

            // A one-element array lets the click listeners update the captured state. It is read
            // once here, so a change made through another toggle is not reflected in this row.
            final boolean[] eng = { BilingualQ.isEnglish(app) };
            final Runnable style = new Runnable() {
                @Override
                public void run() {
                    styleBtn(bHi, !eng[0]);
                    styleBtn(bEn, eng[0]);
                }
            };
            style.run();

            bHi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already-active button does nothing, so the binder is not
                    // re-run.
                    if (eng[0]) {
                        eng[0] = false;
                        // Persist first, then restyle, then bind, so a binder that reads
                        // isEnglish() sees the new value.
                        BilingualQ.setEnglish(app, false);
                        style.run();
                        safeBind(binder, false);
                    }
                }
            });
            bEn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!eng[0]) {
                        eng[0] = true;
                        BilingualQ.setEnglish(app, true);
                        style.run();
                        safeBind(binder, true);
                    }
                }
            });

            row.addView(bHi);
            row.addView(bEn);
            // Inserted at index 0. Each attach adds another row, so pass the row returned earlier
            // to remove() before attaching again.
            host.addView(row, 0);
            return row;
        } catch (Exception e) {
            return null; // toggle is best-effort; never break the question render
        }
    }

    /** Removes a previously-attached toggle row so it can be re-added cleanly. */
    public static void remove(View row, ViewGroup host) {
        if (row == null || host == null) return;
        try { host.removeView(row); } catch (Exception ignored) {}
    }

    private static void styleBtn(Button b, boolean on) {
        if (b == null) return;
        try {
            if (on) {
                b.setBackgroundColor(0xFFD4AF37);
                b.setTextColor(0xFF0A0A0F);
            } else {
                b.setBackgroundColor(0xFF2A2A33);
                b.setTextColor(0xFFD4AF37);
            }
        } catch (Exception ignored) {}
    }

    private static void safeBind(Binder b, boolean english) {
        // Binder failures are swallowed; the preference and button styles have already changed by
        // then.
        try { b.bind(english); } catch (Exception ignored) {}
    }

    private static int dp(Context ctx, int v) {
        try {
            return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
        } catch (Exception e) {
            // If the display metrics cannot be read, the raw value is used as pixels.
            return v;
        }
    }
}
