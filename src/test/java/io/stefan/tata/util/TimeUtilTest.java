package io.stefan.tata.util;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** The age every screen shows: full years, one less the day before this year's birthday. */
public class TimeUtilTest {

    @Test
    public void ageCountsFullYears() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        assertEquals(30, TimeUtil.getAge(birth.getTime()));
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, TimeUtil.getAge(birth.getTime()));
    }
}
