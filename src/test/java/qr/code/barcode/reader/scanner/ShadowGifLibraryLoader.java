package qr.code.barcode.reader.scanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part for android-gif-drawable: its native library exists only for Android devices, so loading it does nothing here. */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowGifLibraryLoader {

  @Implementation
  protected static void loadLibrary() {
  }
}
