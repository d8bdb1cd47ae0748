package com.wellevex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ek chhota image loader:
 *  - images background thread me download (kabhi UI block nahi)
 *  - LruCache → ek hi image baar-baar download nahi hoti
 *  - listviews me scroll reuse par galat image na dikhe isliye ImageView ka tag use hota hai
 */
public final class ImageLoader {
    private static ImageLoader sInstance;
    private final LruCache<String, Bitmap> mCache;
    /**
     * At most four downloads run at once; the rest wait in the queue.
     */
    private final ExecutorService mPool = Executors.newFixedThreadPool(4);
    private final Handler mUi = new Handler(Looper.getMainLooper());

    private ImageLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Cache gets one eighth of the max heap in KB; a 256 MB heap gives 262144 KB and a 32768
        // KB cache.
        mCache = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override protected int sizeOf(String key, Bitmap b) {
                // Must return KB to match the maxKb budget; a bitmap under 1 KB counts as 0.
                return b.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader get() {
        if (sInstance == null) sInstance = new ImageLoader();
        return sInstance;
    }

    /** imageView me url ka image load karta hai; jab tak aaye tab placeholder dikhta hai. */
    public void load(final String url, final ImageView view, final int placeholderRes) {
        if (url == null || url.isEmpty()) {
            view.setImageResource(placeholderRes);
            return;
        }
        // Data saver: images load na karni ho to sirf placeholder dikhta hai.
        try {
            if (view != null && !DataSaver.shouldLoadImages(view.getContext())) {
                // Clearing the tag stops an earlier pending download from replacing the
                // placeholder.
                view.setTag(null);
                view.setImageResource(placeholderRes);
                return;
            }
        } catch (Exception ignored) {}
        Bitmap cached = mCache.get(url);
        if (cached != null) {
            view.setTag(url);
            view.setImageBitmap(cached);
            return;
        }
        // Tag is set before the download starts so the UI callback can tell whether the view now
        // shows another url.
        view.setTag(url);
        view.setImageResource(placeholderRes);
        mPool.execute(() -> {
            Bitmap bmp = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(HttpUtil.url(url)).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "LearnHub-App/2.0");
                InputStream in = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // silent — placeholder hi rehta hai
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Only decoded bitmaps are cached, so a failed url is fetched again on the next load.
            if (bmp != null) mCache.put(url, bmp);
            final Bitmap result = bmp;
            mUi.post(() -> {
                // tab tak view reuse ho chuki ho to galat image na daalein
                if (url.equals(view.getTag())) {
                    if (result != null) view.setImageBitmap(result);
                    else view.setImageResource(placeholderRes);
                }
            });
        });
    }
}
