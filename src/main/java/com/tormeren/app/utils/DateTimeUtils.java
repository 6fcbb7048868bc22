package com.tormeren.app.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day comparisons between the device's default time zone and GMT.
 */
public class DateTimeUtils {

    /* Checks whether the local day of the month is the same as the GMT day of the month.
	 */
    public static boolean isGMTSameDay(){

        // get default timezone
        TimeZone localTimezone = TimeZone.getDefault();
        // "GMT+00" resolves to a zero offset from GMT.
        final TimeZone UKTimezone = TimeZone.getTimeZone("GMT+00");

        // Get Local and UK datetime
        Calendar localCalendar = Calendar.getInstance(localTimezone);
        Calendar UKCalendar = Calendar.getInstance(UKTimezone);

        // Returns which day of the month
        int localDayMonth =  localCalendar.get(Calendar.DAY_OF_MONTH);
        int UKdayMonth =  UKCalendar.get(Calendar.DAY_OF_MONTH);

        return localDayMonth==UKdayMonth;

    }

    // Checks whether the GMT date is later than the local one
    public static boolean isGMTBiggerDay(){

        // get default timezone
        TimeZone localTimezone = TimeZone.getDefault();
        final TimeZone UKTimezone = TimeZone.getTimeZone("GMT+00");

        // Get Local and UK datetime
        Calendar localCalendar = Calendar.getInstance(localTimezone);
        Calendar UKCalendar = Calendar.getInstance(UKTimezone);

        // Year and day of the year, so a GMT 1st of the next month is later than a local 31st
        int localYearDay =  localCalendar.get(Calendar.YEAR) * 1000 + localCalendar.get(Calendar.DAY_OF_YEAR);
        int UKyearDay =  UKCalendar.get(Calendar.YEAR) * 1000 + UKCalendar.get(Calendar.DAY_OF_YEAR);

        return localYearDay<UKyearDay;

    }

    /**
     * When GMT has already reached the next day, this starts from the same time tomorrow;
     * otherwise it starts from now.
     */
    public static Date getCalendarViewStartDate(){

        Date startDate = new Date();
        if(!DateTimeUtils.dateIsToday(startDate)){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            startDate = cal.getTime();
        }
        return startDate;
    }

    // "Today" is taken as the next local day when GMT is already a day ahead
    private static boolean dateIsToday(Date inputDate){

        Date today;
        // Without a GMT lead, today is the local date.
        if(!DateTimeUtils.isGMTBiggerDay()){
            today = DateTimeUtils.getDateWithOutTime(new Date());
        }else{
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            today = DateTimeUtils.getDateWithOutTime(cal.getTime());
        }

        if (today.compareTo(DateTimeUtils.getDateWithOutTime(inputDate)) == 0) {

            return true;
        }
        return false;
    }

    /**
     * Truncates to midnight in the default time zone, so two dates compare equal exactly when they
     * fall on the same local day.
     */
    private static Date getDateWithOutTime(Date targetDate){
        Calendar newDate = Calendar.getInstance();
        newDate.setLenient(false);
        newDate.setTime(targetDate);
        newDate.set(Calendar.HOUR_OF_DAY, 0);
        newDate.set(Calendar.MINUTE, 0);
        newDate.set(Calendar.SECOND, 0);
        newDate.set(Calendar.MILLISECOND, 0);
        return newDate.getTime();
    }
}
