/*
 * Formats a millisecond duration as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package com.obmeren;

public class TimeFormatter {

    private static final String TAG = TimeFormatter.class.getSimpleName();

    private TimeFormatter() {
    }

    public static String formatDuration(Long duration) {
        // intValue truncates to 32 bits and the division drops the sub-second part. Example:
        // 3725000 ms is 3725 s, which is 62 min 5 s, which is 1 h 2 min, giving "01:02:05"; 65000
        // ms gives "01:05".
        int seconds = duration.intValue() / 1000;
        int minutes;
        int hours;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds = seconds % 60;
        } else {
            minutes = 0;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        } else {
            hours = 0;
        }
        // The hour field is left out when zero and is not capped, so 100 or more hours prints
        // three digits.
        String padHour = hours > 0 ? padTwoDigits(hours) + ":" : "";
        return padHour + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    private static String padTwoDigits(int i) {
        return i < 10 ? "0" + i : String.valueOf(i);
    }

    private static final int[] EMPTY_ARRAY = new int[0];
}
