package com.yy.bluetooth.le.wakeuplight.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

/** Callers show getDayOfWeek(d) - 1 through Utils.getWeekdayName, where 0 is Monday. */
public class LocalDateUtilsTest {

    @Test
    public void dayOfWeekRunsFromMondayOneToSundaySeven() {
        // Seven days from a Monday, each at 23:30, must give 1 to 7.
        for (int day = 0; day < 7; day++) {
            // 1 January 2024 was a Monday
            assertEquals(day + 1, LocalDateUtils.getDayOfWeek(new GregorianCalendar(2024, 0, 1 + day, 23, 30).getTime()));
        }
    }
}
