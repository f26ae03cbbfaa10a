/*
 * Launches the app through StartApp, which returns the CaptureActivity, and checks the launcher
 * screen. The toolbar view must also be the activity's toolbar field and carry the app name as its
 * title. The pager must hold five pages, open on SCAN_PAGE and title them in a fixed order.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import com.obmeren.QRScannerApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import qr.code.barcode.reader.scanner.StartApp;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  @Test
  public void launcherShowsToolbarOverFivePagesOnTheScanPage() throws Exception {
    CaptureActivity activity = (CaptureActivity) StartApp.launch();
    assertTrue(RuntimeEnvironment.getApplication() instanceof QRScannerApplication);

    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertSame(toolbar, activity.toolbar);
    assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());

    ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
    assertEquals(5, pager.getAdapter().getCount());
    assertEquals(CaptureActivity.SCAN_PAGE, pager.getCurrentItem());
    // Titles are compared as English text, so they come from Robolectric's default locale
    // resources.
    String[] titles = {"Scan", "Create", "History", "Settings", "Photo"};
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
    }
  }
}
