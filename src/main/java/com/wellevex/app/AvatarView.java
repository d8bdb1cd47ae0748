/*
 * Shows a round avatar from two children that fill the frame, only one visible at a time. refresh
 * shows the saved profile photo, circle-cropped, when the file ProfileSheet.photoFile points to
 * decodes. Otherwise it shows the first letter of the trimmed name in upper case, or "?".
 * decodeBounded is a static helper that reads a content Uri downsampled so neither side exceeds
 * 512 pixels.
 */
package com.wellevex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

/**
 * Avatar — shows the saved profile photo, or (when none is set) an
 * initial taken from the profile name. The photo is cropped in a circle.
 */
public class AvatarView extends FrameLayout {

    private final ImageView photoView;
    private final TextView initialView;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);

        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT, so the photo and the initial each cover the whole area inside the
        // padding.
        addView(photoView, new LayoutParams(-1, -1));

        initialView = new TextView(context);
        initialView.setGravity(Gravity.CENTER);
        initialView.setTextColor(0xFFD4AF37);
        initialView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(initialView, new LayoutParams(-1, -1));

        setBackgroundResource(R.drawable.avatar_ring);
        // The 2dp padding leaves a band around the children where the ring background shows.
        int pad = dp(2);
        setPadding(pad, pad, pad, pad);
    }

    private int dp(int v) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 2dp at density 2.75 gives
        // 5.5 + 0.5 = 6 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Refresh the photo / initial from the saved state. */
    public void refresh(String profileName) {
        File f = ProfileSheet.photoFile(getContext());
        Bitmap b = null;
        if (f.exists()) {
            // decodeFile gives null for a file it cannot decode, and any exception is swallowed,
            // so both cases fall through to the initial.
            try { b = BitmapFactory.decodeFile(f.getAbsolutePath()); } catch (Exception ignored) {}
        }
        if (b != null) {
            photoView.setImageBitmap(circleCrop(b));
            photoView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
        } else {
            photoView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            // For example "  anna " becomes "A"; a null or blank name becomes "?".
            String init = (profileName != null && !profileName.trim().isEmpty())
                    ? profileName.trim().substring(0, 1).toUpperCase() : "?";
            initialView.setText(init);
            // Posted so getWidth() is read on a later UI pass, once layout has had a chance to set
            // it. The text is 42% of the width in pixels, e.g. 100 px wide gives 42 px text.
            post(() -> initialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() * 0.42f));
        }
    }

    // ─── Circle-crop + bounded decode helpers ───

    public static Bitmap circleCrop(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        // Takes a centered square, e.g. a 400x300 source gives size 300 with x offset 50 and y
        // offset 0.
        Bitmap sq = Bitmap.createBitmap(src, (src.getWidth() - size) / 2,
                (src.getHeight() - size) / 2, size, size);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(sq, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // sq is already size by size, so this scale works out to 1:1.
        m.setScale((float) size / sq.getWidth(), (float) size / sq.getHeight());
        shader.setLocalMatrix(m);
        p.setShader(shader);
        // Only the inscribed circle is painted; corners of the ARGB_8888 bitmap stay transparent.
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        // createBitmap can return the source itself when the square covers the whole bitmap, so
        // only a separate copy is recycled and the caller's bitmap stays usable.
        if (sq != src) sq.recycle();
        return out;
    }

    public static Bitmap decodeBounded(Uri uri, Context ctx) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        opts.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        int bound = 512, sample = 1;
        while (opts.outWidth / sample > bound || opts.outHeight / sample > bound) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // The stream is opened again because the bounds pass has already consumed the first one.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }
}
