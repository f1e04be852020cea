/* Plain stand-in of the APM agent's API (not its code): turns dates into milliseconds and back (null stays null). */
package com.dorratra.util.datetime;

import java.util.Date;

public class DateTimeLongConverter {

    public static Date longToDate(Long value) {
        return value == null ? null : new Date(value.longValue());
    }

    public static Long dateToLong(Date date) {
        return date == null ? null : Long.valueOf(date.getTime());
    }
}
