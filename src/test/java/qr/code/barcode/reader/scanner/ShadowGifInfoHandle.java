/*
 * Replaces GifInfoHandle's native calls for Robolectric. Opening a stream keeps the decoded bitmap
 * in a static map under a new handle number, and the size, frame-count, render and free calls look
 * that bitmap up by handle. The AssetFileDescriptor constructor goes through openStream and writes
 * the handle into the real object's gifInfoPtr, which later calls pass back. Handles come from one
 * counter starting at 1, so they stay unique across every handle in the process. A handle has no
 * bitmap after free, and the size and render calls then throw NullPointerException.
 */
package qr.code.barcode.reader.scanner;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for android-gif-drawable: stands in for the native decoder that GifDrawable calls,
 * decoding a GIF's first frame with BitmapFactory. The other native calls keep Robolectric's defaults.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

  private static final Map<Long, Bitmap> FRAMES = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT = new AtomicLong(1);

  @RealObject
  private Object realHandle;

  @Implementation
  protected void __constructor__(AssetFileDescriptor descriptor) throws IOException {
    try (InputStream stream = descriptor.createInputStream()) {
      ReflectionHelpers.setField(realHandle, "gifInfoPtr", openStream(stream));
    }
  }

  @Implementation
  protected static long openStream(InputStream stream) throws IOException {
    Bitmap frame = BitmapFactory.decodeStream(stream);
    // BitmapFactory returns null for data it cannot decode. Turning that into an IOException makes
    // a bad GIF fail when it is opened.
    if (frame == null) {
      throw new IOException("not a picture");
    }
    long handle = NEXT.getAndIncrement();
    FRAMES.put(handle, frame);
    return handle;
  }

  @Implementation
  protected static int getWidth(long handle) {
    return FRAMES.get(handle).getWidth();
  }

  @Implementation
  protected static int getHeight(long handle) {
    return FRAMES.get(handle).getHeight();
  }

  @Implementation
  protected static int getNumberOfFrames(long handle) {
    // The count is always one, so the first decoded frame is the only one ever rendered.
    return 1;
  }

  @Implementation
  protected static long renderFrame(long handle, Bitmap buffer) {
    // Draws the stored bitmap unscaled at the buffer's top-left corner; a smaller buffer clips it.
    new Canvas(buffer).drawBitmap(FRAMES.get(handle), 0, 0, null);
    return -1;
  }

  @Implementation
  protected static void free(long handle) {
    FRAMES.remove(handle);
  }
}
