/*
 * Loads images by URL into ImageViews. loadImage tags the view with the URL and answers from an
 * in-memory cache of decoded bitmaps when it can. Otherwise it runs fetch on a pool thread, caches
 * the result and posts it to the main thread. The tag marks the view's latest request, so a late
 * result for an older URL is cached but not shown.
 */
package com.transsion.mirabex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.transsion.core.pool.ThreadPoolManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image URL into an ImageView off the main thread, keeping decoded images in memory. A
 * view asked for another URL meanwhile keeps the later one.
 */
public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /**
     * The default sizing counts entries, so at most 32 bitmaps are kept, and the least recently
     * used one is evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void loadImage(final ImageView view, final String url) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The tag is set before the cache check, so even a cache hit supersedes a download still
        // running for this view.
        view.setTag(url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        ThreadPoolManager.getPool(3).execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // A failed or undecodable download leaves the view's current image unchanged.
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Any status other than 200 yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            LogUtils.LOG.warn("image " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
