/*
 * The title line of a save slot: the date and time of the save in the GMT+8 zone.
 */
package app.client.util;

import java.util.Calendar;
import java.util.TimeZone;

public final class SlotInfo {

    public static String getTitle() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        return new StringBuffer().append(now.get(Calendar.YEAR)).append('-')
                .append(twoDigits(now.get(Calendar.MONTH) + 1)).append('-')
                .append(twoDigits(now.get(Calendar.DAY_OF_MONTH))).append(' ')
                .append(twoDigits(now.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(twoDigits(now.get(Calendar.MINUTE))).toString();
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
