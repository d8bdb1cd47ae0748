package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * पूरा profile photo flow एक ही जगह पर।
 *
 *   - photoFile(ctx)            → internal storage (filesDir) में saved फोटो
 *   - hasPhoto(ctx)             → true अगर custom फोटो सेव है
 *   - loadInto(ctx, iv)         → saved फोटो (या default avatar) को circular रूप में
 *   - pickPhoto(activity)       → gallery से फोटो चुनने के लिए intent
 *   - handleActivityResult(...) → Activity.onActivityResult में call करो; photo
 *                                 सेव करके refresh भी करता है
 *   - circularBitmap(bmp)       → किसी भी Bitmap को circle crop
 *   - defaultAvatar(name)       → initial-letter आधारित circular default image
 *
 * Activity में `onActivityResult` के भीतर:
 *       if (ProfilePhotoHelper.handleActivityResult(this, requestCode, resultCode, data)) return;
 *
 * Storage: JPEG, 512x512; circular mask display time पर लगता है।
 */
public final class ProfilePhotoHelper {

    private ProfilePhotoHelper() { /* helper */ }

    /** gallery pick के लिए request code। */
    public static final int REQ_PICK_PHOTO = 23578;

    private static final int SAVE_SIZE = 512;
    private static final int DISPLAY_SIZE = 192;
    private static final String FILE_NAME = "profile_photo.jpg";

    // avatar view को weak रेफ़रेंस में रखेंगे जिससे memory न जमे।
    private static WeakReference<ImageView> boundView;

    /** फोटो सेव होने पर refresh के लिए एक ImageView बाँध दें। never throw। */
    public static void bindPhotoView(ImageView iv) {
        try { boundView = new WeakReference<>(iv); } catch (Exception ignored) {}
    }

    // ----------------------------------------------------------------------
    // Gallery से photo load करना
    // ----------------------------------------------------------------------

    /**
     * Gallery से photo चुनने के लिए intent भेजता है। caller Activity को बाद में
     * `onActivityResult` में {@link #handleActivityResult} call करना होगा।
     */
    public static void pickPhoto(Activity activity) {
        if (activity == null) return;
        try {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
            activity.startActivityForResult(pick, REQ_PICK_PHOTO);
        } catch (Exception e) {
            // never throw — Toast भर दिख जाए
            try { Toast.makeText(activity, "गैलरी नहीं खुल सकी", Toast.LENGTH_SHORT).show(); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Activity.onActivityResult से call करें। true मिलने पर फोटो सेव हो गई; false हो तो
     * caller का अपना handling चलता रहे।
     */
    public static boolean handleActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller can handle them. A cancelled pick or
        // missing data also returns false.
        if (requestCode != REQ_PICK_PHOTO) return false;
        try {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return false;
            boolean ok = savePhoto(ctx, data.getData());
            if (ok) {
                // bound ImageView पर refresh, नहीं तो एक छोटा Toast
                ImageView iv = boundView == null ? null : boundView.get();
                // Refreshes the bound view if it is still alive. Otherwise a toast is the only
                // feedback.
                if (iv != null) loadInto(ctx, iv);
                else if (ctx != null) {
                    Toast.makeText(ctx, "📷 फोटो सेव हो गई!", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (ctx != null) {
                    Toast.makeText(ctx, "फोटो सेव नहीं हो सकी", Toast.LENGTH_SHORT).show();
                }
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    // ----------------------------------------------------------------------
    // Saved photo access
    // ----------------------------------------------------------------------

    /** कस्टम प्रोफाइल फोटो save है कि नहीं */
    public static boolean hasPhoto(Context ctx) {
        try { return photoFile(ctx).exists(); } catch (Exception e) { return false; }
    }

    /**
     * Saved फोटो को circular रूप में दिखा दो। फोटो न होने पर initial-letter
     * default avatar दिखाएगा।
     */
    public static void loadInto(Context ctx, ImageView iv) {
        if (iv == null) return;
        try {
            Bitmap bmp = loadSavedCircular(ctx);
            if (bmp != null) { iv.setImageBitmap(bmp); return; }
        } catch (Exception ignored) {}
        // saved नहीं है तो initial-letter default
        try {
            String name = ProfileStatsHelper.getUserName(ctx);
            iv.setImageBitmap(defaultAvatar(name));
        } catch (Exception ignored) {}
    }

    /** internal storage वाली फाइल पाथ देता है */
    private static File photoFile(Context ctx) {
        // Always the same name in filesDir, so each save overwrites the previous photo.
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    // ----------------------------------------------------------------------
    // सेव + लोडिंग
    // ----------------------------------------------------------------------

    /**
     * gallery URI से फोटो पढ़कर 512x512 पर internal storage में JPEG 90% के रूप में सेव।
     * पुरानी फाइल हो तो overwrite कर देती है।
     */
    private static boolean savePhoto(Context ctx, Uri uri) {
        if (ctx == null || uri == null) return false;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            // पहले bounds पढ़ो ताकि बड़ी फोटो पूरी decode न हो
            BitmapFactory.Options bOpts = new BitmapFactory.Options();
            bOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, bOpts);
            try { in.close(); } catch (Exception ignored) {}
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return false;
            BitmapFactory.Options dOpts = new BitmapFactory.Options();
            dOpts.inSampleSize = sampleSize(bOpts, SAVE_SIZE);
            Bitmap src = BitmapFactory.decodeStream(in, null, dOpts);
            if (src == null) return false;
            src = rotateByOrientation(ctx, uri, src);

            // 1:1 square crop (center) + SAVE_SIZE पर scale
            Bitmap square = centerSquareCrop(src);
            // centerSquareCrop may return its input, so src is recycled only when a new bitmap was
            // made.
            if (square != src) {
                try { src.recycle(); } catch (Exception ignored) {}
            }
            // Always 512x512, so images smaller than that are scaled up.
            Bitmap scaled = Bitmap.createScaledBitmap(square, SAVE_SIZE, SAVE_SIZE, true);
            if (scaled != square) {
                try { square.recycle(); } catch (Exception ignored) {}
            }

            File out = photoFile(ctx);
            try {
                fos = new FileOutputStream(out);
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            } catch (Exception e) {
                // Frees the bitmap, then rethrows so the outer catch returns false. The finally
                // block still closes fos.
                try { scaled.recycle(); } catch (Exception ignored) {}
                throw e;
            }
            // Setting fos to null stops the finally block from closing it a second time.
            try { fos.close(); fos = null; } catch (Exception ignored) {}
            try { scaled.recycle(); } catch (Exception ignored) {}

            // The return value of compress is not checked. Success means a non-empty file exists.
            return out.exists() && out.length() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    private static Bitmap loadSavedCircular(Context ctx) {
        if (ctx == null) return null;
        Bitmap bmp;
        Bitmap square;
        Bitmap result;
        try {
            File f = photoFile(ctx);
            if (!f.exists()) return null;
            // पहले bounds पढ़ो ताकि memory सुरक्षित रहे
            BitmapFactory.Options bOpts = new BitmapFactory.Options();
            bOpts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeFile(f.getAbsolutePath(), bOpts);
            // For a 512x512 file, 512/2=256 stays at or above 192 and 512/4=128 does not, so
            // sample=2 and a 256x256 bitmap is decoded.
            BitmapFactory.Options dOpts = new BitmapFactory.Options();
            dOpts.inSampleSize = sampleSize(bOpts, DISPLAY_SIZE);
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), dOpts);
            if (bmp == null) return null;
            square = centerSquareCrop(bmp);
            // circular mask लगा दो
            result = circularBitmap(square);
        } catch (Exception e) {
            return null;
        }
        // partial results cleanup
        try { bmp.recycle(); } catch (Exception ignored) {}
        // square is a separate bitmap only when the crop produced a new one.
        if (square != bmp) { try { square.recycle(); } catch (Exception ignored) {} }
        return result;
    }

    /**
     * Picks the largest power-of-two sample that keeps both sides at least min. If the bounds
     * failed to decode, the loop does not run and the sample stays 1.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int min) {
        int sample = 1;
        while ((bounds.outWidth / (sample * 2)) >= min && (bounds.outHeight / (sample * 2)) >= min) {
            sample *= 2;
        }
        return sample;
    }

    /** फोटो की EXIF orientation के हिसाब से bitmap घुमाता है; न मिले तो src ही लौटता है। */
    static Bitmap rotateByOrientation(Context ctx, Uri uri, Bitmap src) {
        int deg = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
        } catch (Exception ignored) {}
        if (deg == 0) return src;
        try {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            if (r != src) { try { src.recycle(); } catch (Exception ignored) {} }
            return r;
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * Centered crop to the shorter side. For 1200x800, size=800, x=200, y=0.
     */
    private static Bitmap centerSquareCrop(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int size = Math.min(w, h);
        int x = (w - size) / 2;
        int y = (h - size) / 2;
        try {
            // Returns src itself if creation fails, so callers compare identity before recycling.
            return Bitmap.createBitmap(src, x, y, size, size);
        } catch (Exception e) {
            return src;
        }
    }

    // ----------------------------------------------------------------------
    // Bitmap helpers — circular & default avatar
    // ----------------------------------------------------------------------

    /** किसी भी Bitmap को circular mask पर लगाकर वापस देता है। */
    public static Bitmap circularBitmap(Bitmap src) {
        if (src == null) return null;
        try {
            int size = Math.min(src.getWidth(), src.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The opaque circle acts as the mask. SRC_IN then keeps source pixels only where the
            // circle was drawn.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The whole source is scaled into a size x size square, so a non-square input is
            // stretched. Callers pass squares.
            canvas.drawBitmap(src, null, new Rect(0, 0, size, size), p);
            p.setXfermode(null);
            return out;
        } catch (Exception e) {
            return src;
        }
    }

    /**
     * pure-code default avatar — initial-letter आधारित circular avatar, drawable
     * resources पर निर्भर नहीं। नाम का first character लिखा जाता है।
     */
    public static Bitmap defaultAvatar(String name) {
        try {
            Bitmap b = Bitmap.createBitmap(DISPLAY_SIZE, DISPLAY_SIZE, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFFD4AF37); // gold background
            c.drawCircle(DISPLAY_SIZE / 2f, DISPLAY_SIZE / 2f, DISPLAY_SIZE / 2f, bg);
            // Null or blank names fall back to "P".
            String initial = "P";
            if (name != null && !name.trim().isEmpty()) {
                String t = name.trim();
                initial = t.substring(0, 1).toUpperCase();
            }
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF0A0A0F);
            // 45% of 192 gives an 86.4px glyph.
            tp.setTextSize(DISPLAY_SIZE * 0.45f);
            tp.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = tp.getFontMetrics();
            // ascent is negative and descent positive, so this centers the glyph vertically. With
            // ascent -80 and descent 20, ty = 96 + 30 = 126.
            float ty = DISPLAY_SIZE / 2f - (fm.ascent + fm.descent) / 2f;
            c.drawText(initial, DISPLAY_SIZE / 2f, ty, tp);
            return b;
        } catch (Exception e) {
            // Null here leaves loadInto setting a null bitmap.
            return null;
        }
    }
}
