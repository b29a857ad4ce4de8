/*
 * Formats epoch-millisecond times with SimpleDateFormat in the default time zone, either as
 * date-and-time text or to test whether a time falls on today's calendar day.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public abstract class DateUtils {

    /**
     * Compares formatted day strings, so any time of the same local calendar day counts as today.
     */
    public static final boolean isToday(long dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String todayStr = sdf.format(new Date());
        String myDateStr = sdf.format(new Date(dateTime));

        return Objects.equals(todayStr, myDateStr);


    }


    public static final String formatDateTime(long dateTime) {
        Date myDate = new Date(dateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(myDate);
    }

}
