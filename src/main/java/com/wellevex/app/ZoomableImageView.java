/*
 * Image view with pinch and double-tap zoom, one-finger panning while zoomed, and horizontal page
 * swipes while not zoomed. Every transform goes through one Matrix. The zoom paths post a scale
 * around a focus point and the pan path posts a translation. Each path then calls fixBounds so the
 * image stays centred or edge-filling before the matrix is applied. The scale field tracks zoom
 * relative to the fitted size set by resetZoom, which setImageBitmap schedules after layout.
 */
package com.wellevex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    /* ================= SWIPE LISTENER ================= */
    public interface PageSwipeListener {
        void onSwipeLeft();
        void onSwipeRight();
    }

    /* ================= ZOOM ================= */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for reading matrix values, reused on every bounds check.
     */
    private final float[] mVals = new float[9];

    /**
     * Zoom relative to the fitted image, where 1 means fitted. It is kept in step with every
     * postScale and held within 1 to 4.
     */
    private float scale = 1.f;
    private static final float MIN_ZOOM = 1.f;
    private static final float MAX_ZOOM = 4.f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private final PointF last = new PointF();
    private int lastPointerCount = 0;

    /* ================= SWIPE ================= */
    private PageSwipeListener swipeListener;
    public void setPageSwipeListener(PageSwipeListener l) { this.swipeListener = l; }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        /* ---------- SCALE ---------- */
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {

                        float factor = d.getScaleFactor();
                        // Clamping adjusts the factor, not the scale. At scale 3.5, a pinch factor
                        // of 1.5 would give 5.25, so the factor becomes 4/3.5 ≈ 1.14 and the scale
                        // lands exactly on 4. At a limit the factor becomes 1 and nothing is
                        // applied.
                        float newScale = scale * factor;

                        if (newScale < MIN_ZOOM) factor = MIN_ZOOM / scale;
                        else if (newScale > MAX_ZOOM) factor = MAX_ZOOM / scale;

                        if (factor == 1f) return true;

                        scale *= factor;
                        matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                        fixBounds();
                        setImageMatrix(matrix);
                        return true;
                    }
                });

        /* ---------- GESTURE ---------- */
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) { return true; }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Double tap toggles: above 1.1 it returns to fitted, otherwise it zooms
                        // to 2.5 around the tapped point.
                        float target = (scale > 1.1f) ? MIN_ZOOM : DOUBLE_TAP_ZOOM;
                        zoomTo(target, e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float vx, float vy) {

                        // Zoom active → swipe nahi
                        if (scale > 1.05f) return false;

                        // A swipe needs mostly horizontal travel (more than 1.5 times the
                        // vertical), more than 120 px and over 400 px per second. A drag 200 px
                        // across and 150 down fails, since 200 is under 225. Leftward travel gives
                        // onSwipeLeft.
                        float dx = e2.getX() - e1.getX();
                        float dy = e2.getY() - e1.getY();

                        if (Math.abs(dx) > Math.abs(dy) * 1.5f
                                && Math.abs(dx) > 120
                                && Math.abs(vx) > 400) {

                            if (swipeListener != null) {
                                if (dx < 0) swipeListener.onSwipeLeft();
                                else swipeListener.onSwipeRight();
                            }
                            return true;
                        }
                        return false;
                    }
                });
    }

    /* ================= PUBLIC ================= */

    public void zoomBy(float factor) {
        // Zooms around the view centre. For example, zoomBy(2) at scale 1.5 asks for 3.
        zoomTo(scale * factor, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Clamps the target, then turns it into a relative factor for postScale, since the matrix
     * already holds the current scale. A target equal to the current scale does nothing.
     */
    public void zoomTo(float newScale, float px, float py) {

        if (newScale < MIN_ZOOM) newScale = MIN_ZOOM;
        if (newScale > MAX_ZOOM) newScale = MAX_ZOOM;

        float factor = newScale / scale;
        if (factor == 1f) return;

        scale = newScale;
        matrix.postScale(factor, factor, px, py);
        fixBounds();
        setImageMatrix(matrix);
    }

    /**
     * Scale 1 par image ko view me fit aur center karta hai.
     */
    public void resetZoom() {

        // Clears both zoom and matrix, then scales by the smaller fit ratio and centres. A
        // 2000x1000 image in a 1000x1000 view gets fit 0.5 and is shifted down by 250. With no
        // drawable or no laid-out size, the matrix stays identity.
        scale = 1f;
        matrix.reset();

        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {

            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();

            if (dw > 0 && dh > 0) {

                float fit = Math.min(getWidth() / dw, getHeight() / dh);

                matrix.postScale(fit, fit);
                matrix.postTranslate(
                        (getWidth() - dw * fit) / 2f,
                        (getHeight() - dh * fit) / 2f
                );
            }
        }

        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        post(this::resetZoom);          // layout ke baad fit karo
    }

    /* ================= INTERNAL ================= */

    private void fixBounds() {

        // On each axis, a scaled image smaller than the view is centred, and a larger one is
        // shifted so no edge sits inside the view. In a view 1000 wide, an image 1200 wide at tx
        // 50 gets dx = -50. At tx -300 its right edge sits at 900, so dx = 100.
        if (getDrawable() == null) return;

        matrix.getValues(mVals);
        float tx = mVals[Matrix.MTRANS_X];
        float ty = mVals[Matrix.MTRANS_Y];
        float sc = mVals[Matrix.MSCALE_X];

        float w = getDrawable().getIntrinsicWidth() * sc;
        float h = getDrawable().getIntrinsicHeight() * sc;

        float vw = getWidth();
        float vh = getHeight();

        float dx = 0, dy = 0;

        if (w <= vw) dx = (vw - w) / 2f - tx;
        else if (tx > 0) dx = -tx;
        else if (tx + w < vw) dx = vw - (tx + w);

        if (h <= vh) dy = (vh - h) / 2f - ty;
        else if (ty > 0) dy = -ty;
        else if (ty + h < vh) dy = vh - (ty + h);

        if (dx != 0 || dy != 0) matrix.postTranslate(dx, dy);
    }

    /* ================= TOUCH ================= */

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Both detectors see every event before the pan logic runs, so pinches, double taps and
        // flings are caught alongside panning.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);

        int pc = e.getPointerCount();

        switch (e.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                last.set(e.getX(), e.getY());
                lastPointerCount = 1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                lastPointerCount = pc;
                break;

            case MotionEvent.ACTION_MOVE:
                // Pans only when one finger is down now and was alone on the previous event, and
                // only when zoomed past 1.05. After a second finger lifts, the first MOVE just
                // records the position instead of jumping the image.
                if (pc == 1 && lastPointerCount == 1 && scale > 1.05f) {
                    float dx = e.getX() - last.x;
                    float dy = e.getY() - last.y;
                    matrix.postTranslate(dx, dy);
                    fixBounds();
                    setImageMatrix(matrix);
                }
                last.set(e.getX(), e.getY());
                lastPointerCount = pc;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;
        }
        // Always claims the event, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
