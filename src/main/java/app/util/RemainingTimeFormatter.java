package app.util;

import android.content.Context;
import android.os.BatteryManager;

import qr.code.barcode.reader.scanner.R;

/**
 * Rough battery times for the charging page: the time to a full charge by plug type, and how
 * long the remaining charge lasts in standby (long), on calls (short), on Wi-Fi (medium) and
 * while watching video or playing (brief).
 */
public final class RemainingTimeFormatter {

    /** Minutes to charge 1% on AC, USB and wireless power. */
    static final float MINUTES_PER_PERCENT_AC = 1.2f;
    static final float MINUTES_PER_PERCENT_USB = 2.4f;
    static final float MINUTES_PER_PERCENT_WIRELESS = 1.8f;

    /** Hours a full battery lasts for each estimate. */
    static final int HOURS_LONG = 48;
    static final int HOURS_MEDIUM = 12;
    static final int HOURS_SHORT = 10;
    static final int HOURS_BRIEF = 6;

    private RemainingTimeFormatter() {
    }

    /**
     * Time until the level (in percent) reaches 100 with this plug type; unknown plugs charge at
     * USB speed.
     */
    public static String formatRemainingTime(Context context, int level, int plugType) {
        float minutesPerPercent;
        switch (plugType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                minutesPerPercent = MINUTES_PER_PERCENT_AC;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                minutesPerPercent = MINUTES_PER_PERCENT_WIRELESS;
                break;
            default:
                minutesPerPercent = MINUTES_PER_PERCENT_USB;
                break;
        }
        int percentLeft = Math.max(0, 100 - level);
        return formatMinutes(context, Math.round(percentLeft * minutesPerPercent));
    }

    public static String formatEstimateLong(Context context, int level, int scale) {
        return formatEstimate(context, level, scale, HOURS_LONG);
    }

    public static String formatEstimateShort(Context context, int level, int scale) {
        return formatEstimate(context, level, scale, HOURS_SHORT);
    }

    public static String formatEstimateMedium(Context context, int level, int scale) {
        return formatEstimate(context, level, scale, HOURS_MEDIUM);
    }

    public static String formatEstimateBrief(Context context, int level, int scale) {
        return formatEstimate(context, level, scale, HOURS_BRIEF);
    }

    /**
     * The share level / scale of a full battery's hours; a scale of 0 (not reported) counts as
     * 100.
     */
    private static String formatEstimate(Context context, int level, int scale, int fullHours) {
        int max = scale > 0 ? scale : 100;
        int charge = Math.max(0, Math.min(level, max));
        return formatMinutes(context, Math.round(fullHours * 60f * charge / max));
    }

    static String formatMinutes(Context context, int minutes) {
        return context.getString(R.string.battery_time_format, minutes / 60, minutes % 60);
    }
}
