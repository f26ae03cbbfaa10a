// Stand-in for com.image.loader.ImageLoader (an image-loading library): loads the image at a URL
// into an ImageView. The download (HttpURLConnection) and decoding (BitmapFactory) run on a worker
// thread and the bitmap is set on the main thread, if the view still waits for that URL.
package com.image.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 15 * 1000;
    private static final int FADE_MS = 300;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // The URL each view waits for; the latest request for a view wins when the view is reused.
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();

    private ImageLoader() {
    }

    public static ImageLoader fromActivity(Activity activity) {
        return new ImageLoader();
    }

    public static ImageLoader fromContext(Context context) {
        return new ImageLoader();
    }

    /**
     * An empty URL throws IllegalArgumentException.
     */
    public Request load(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is empty");
        }
        return new Request(url);
    }

    public final class Request {
        private final String url;
        private boolean transform;
        private boolean animate;

        Request(String url) {
            this.url = url;
        }

        /**
         * Scales the image to the view's size (cropping the overflow) before it is set.
         */
        public Request transform() {
            transform = true;
            return this;
        }

        /**
         * Fades the image in when it is set.
         */
        public Request animate() {
            animate = true;
            return this;
        }

        public void into(final ImageView imageView) {
            if (imageView == null) {
                throw new IllegalArgumentException("imageView is null");
            }
            synchronized (PENDING) {
                PENDING.put(imageView, url);
            }
            final int width = imageView.getWidth();
            final int height = imageView.getHeight();
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = download(url);
                    if (bitmap != null && transform && width > 0 && height > 0) {
                        bitmap = centerCrop(bitmap, width, height);
                    }
                    final Bitmap result = bitmap;
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PENDING) {
                                if (!url.equals(PENDING.get(imageView))) {
                                    return;
                                }
                                PENDING.remove(imageView);
                            }
                            if (result == null) {
                                return;
                            }
                            imageView.setImageBitmap(result);
                            if (animate) {
                                imageView.setAlpha(0f);
                                imageView.animate().alpha(1f).setDuration(FADE_MS).start();
                            }
                        }
                    });
                }
            });
        }
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() / 100 != 2) {
                Log.w(TAG, "load " + url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.w(TAG, "load " + url + ": not an image");
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "load " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Bitmap centerCrop(Bitmap source, int width, int height) {
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }
}
