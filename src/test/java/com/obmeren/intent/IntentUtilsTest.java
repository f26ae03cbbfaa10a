/*
 * Checks IntentUtils' count of days since install and its bitmap cache. Native graphics mode is
 * used so that bitmaps hold real pixels that can be read back.
 */
package com.obmeren.intent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentUtilsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void daysSinceInstallCountsCalendarDays() {
    long day = 24L * 60 * 60 * 1000;
    // This changes the shadow package manager's own PackageInfo in place, so getDaysSinceInstall
    // sees the new install time. Now gives 0, and three days back gives 3.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
        System.currentTimeMillis();
    assertEquals(0, IntentUtils.getDaysSinceInstall(context));
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
        System.currentTimeMillis() - 3 * day;
    assertEquals(3, IntentUtils.getDaysSinceInstall(context));
  }

  @Test
  public void cachedImageOpensThroughItsUri() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    // A 20x10 all-red bitmap must come back through the content resolver with its width and its
    // colour, which is read here at pixel (5, 5).
    Uri uri = IntentUtils.saveBitmapToCache(context, bitmap);
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      Bitmap read = BitmapFactory.decodeStream(in);
      assertEquals(20, read.getWidth());
      assertEquals(Color.RED, read.getPixel(5, 5));
    }
  }
}
