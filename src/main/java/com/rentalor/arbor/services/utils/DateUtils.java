package com.rentalor.arbor.services.utils;

public class DateUtils {
	private static final int[] daysInMonth = { 31, 28, 31,  30,  31,  30,  31,  31,  30,  31,  30,  31 };

    /**
     * Month is zero based (0 is January) and must be 0 to 11; the order is year, day, month. Days
     * below 1 are not rejected.
     */
    public static boolean isValidDate(int yy, int dd, int mm) {

        int maxDays = daysInMonth[mm];
        if (((yy % 4 == 0) && (yy % 100 != 0)) || (yy % 400 == 0))
            if (mm == 1) maxDays = 29;

        // check if day is valid
        if (dd > maxDays) return false;

        return true;
    }

    /**
     * Month is zero based; an invalid month or negative year returns 1. Example: mm 1, yy 2000
     * gives 29, yy 1900 gives 28.
     */
    public static int getLastDayInMonth(int mm, int yy) {
    	// Last day in February varies with the year (leap year).
    	if (mm >= 0 && mm < 12 && yy >= 0) {
    		if (((yy % 4 == 0) && (yy % 100 != 0)) || (yy % 400 == 0)) {
    			return (mm == 1 ? 29 : daysInMonth[mm]);
    		} else {
    			return daysInMonth[mm];
    		}
    	}
    	else // Invalid month or year passed as parameter
    	return 1;
    }
}
