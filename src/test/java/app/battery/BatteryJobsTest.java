package app.battery;

import static org.robolectric.Shadows.shadowOf;

import a.s.MainService;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.obmeren.QRScannerApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import qr.code.barcode.reader.scanner.R;
import qr.code.barcode.reader.scanner.StartApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = BatteryJobsTest.PlayServicesApp.class)
public class BatteryJobsTest {

  public static class PlayServicesApp extends QRScannerApplication {
    @Override public void onCreate() {
      PackageInfo gms = new PackageInfo();
      gms.packageName = "com.google.android.gms";
      shadowOf(getPackageManager()).installPackage(gms);
      super.onCreate();
    }
  }

  static Intent battery(int level, int plugged, int status) {
    return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_STATUS, status);
  }

  @Test
  public void explore() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.sendStickyBroadcast(battery(55, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
    StartApp.launch();
    Intent next;
    while ((next = shadowOf(app).getNextStartedActivity()) != null) System.out.println("started " + next);
    Intent svc;
    while ((svc = shadowOf(app).getNextStartedService()) != null) System.out.println("service " + svc);
    MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    shadowOf(Looper.getMainLooper()).idle();
    Intent page = shadowOf(app).getNextStartedActivity();
    System.out.println("page " + page);
    BatteryActivity activity = Robolectric.buildActivity(BatteryActivity.class, page).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    View root = activity.getWindow().getDecorView();
    print(root);
  }

  static void print(View view) {
    if (view instanceof TextView) System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId() == -1 ? android.R.id.empty : view.getId()) + " vis=" + view.getVisibility() + " '" + ((TextView) view).getText() + "' color=" + Integer.toHexString(((TextView) view).getCurrentTextColor()));
    else if (view.getId() != -1) try { System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()) + " vis=" + view.getVisibility() + " anim=" + view.getAnimation()); } catch (Exception e) {}
    if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) print(((android.view.ViewGroup) view).getChildAt(i));
  }
}
