package com.android.quasatro.exercise.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ToolKits {
    public static String timeToCounterString(long millis){
        // At exactly one minute no mm field is added, so ss alone would print 00.
        if(millis == 60000 || millis == 60001){
            return "60";
        }

        String pattern = "";

        if(millis>=86400000){
            pattern+=String.format("%02d:", millis/86400000);
        }
        if(millis>=3600000){
            pattern+="HH:";
        }
        if(millis>60000){
            pattern+="mm:";
        }

        pattern += "ss";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        // GMT keeps the local offset from shifting fields; e.g. 90000 gives 01:30.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(millis));
    }
}
