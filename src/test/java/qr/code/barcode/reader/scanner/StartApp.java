/*
 * Launches the app as a device would and records what appears. host supplies the media info, and
 * launch finds the manifest's launcher activity through the package manager and brings it up to
 * visible. start draws the decor view into a bitmap, saves it, prints the visible texts and lists
 * every further activity the launch started. host and launch are public static so other tests can
 * reuse them; AdJobsTest calls host before building the scanner screen.
 */
package qr.code.barcode.reader.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start command: the host's part only. Starts the manifest's launcher with the real Application,
 *  saves a picture of the screen as target/start.png and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  /** What the device gives that Robolectric leaves to the test: the beep's media info. */
  public static void host() {
    // Every media source reports a 150 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
  }

  public static Activity launch() throws Exception {
    host();
    // This is null when the manifest declares no launcher activity, and the next line then throws.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, launcher).setup().visible().get();
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch();
    View root = activity.getWindow().getDecorView();
    // createBitmap rejects a zero width or height, so a root that was never laid out still gets a
    // 1x1 bitmap.
    Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The path is relative to the working directory, and the target folder must already exist
    // there.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Started " + activity.getClass().getName() + " (" + RuntimeEnvironment.getApplication().getClass().getName()
        + "), screen " + root.getWidth() + "x" + root.getHeight() + " saved as target/start.png; it shows:");
    print(root, "  ");
    Intent next;
    while ((next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      System.out.println("It also started " + next.getComponent());
    }
  }

  private static void print(View view, String indent) {
    // A hidden view hides its whole subtree, so nothing below it is printed.
    if (view.getVisibility() != View.VISIBLE) return;
    // Only non-empty text with some part on screen is printed. The indent stays the same at every
    // depth, so the output is a flat list.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
      System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
  }
}
