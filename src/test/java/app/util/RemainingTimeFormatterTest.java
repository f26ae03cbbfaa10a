/*
 * Pins RemainingTimeFormatter's output for fixed inputs. Time to full depends on the plug: at 50%,
 * AC gives half of USB's time, and at 100% it is zero. The usage estimates scale with level over
 * scale.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.BatteryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemainingTimeFormatterTest {

  @Test
  public void timeToFullDependsOnPlugAndEstimatesOnLevel() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("1 h 00 min", RemainingTimeFormatter.formatRemainingTime(context, 50, BatteryManager.BATTERY_PLUGGED_AC));
    assertEquals("2 h 00 min", RemainingTimeFormatter.formatRemainingTime(context, 50, BatteryManager.BATTERY_PLUGGED_USB));
    assertEquals("0 h 00 min", RemainingTimeFormatter.formatRemainingTime(context, 100, BatteryManager.BATTERY_PLUGGED_AC));
    assertEquals("24 h 00 min", RemainingTimeFormatter.formatEstimateLong(context, 50, 100));
    // 25% gives 1 h 30 min at the brief rate, so a full battery at that rate would be 6 h. That is
    // also the value pinned for level 150 over a zero scale.
    assertEquals("1 h 30 min", RemainingTimeFormatter.formatEstimateBrief(context, 25, 100));
    assertEquals("6 h 00 min", RemainingTimeFormatter.formatEstimateBrief(context, 150, 0));
  }
}
