/*
 * Formats dates as strings and computes calendar boundaries for archive dates. Every format
 * overload ends in formatDate(Date, String), which returns an empty string for null. The boundary
 * methods use a Calendar in the default time zone and return null for null input.
 */
package kd.eafc.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * 当前日期按格式输出
     */
    public static String getDate(String pattern) {
        return formatDate(new Date(), pattern);
    }

    public static String format(Date date) {
        return formatDate(date, DEFAULT_PATTERN);
    }

    public static String formatDate(Date date) {
        return formatDate(date, DEFAULT_PATTERN);
    }

    /**
     * 日期为空时返回空串（各 format 方法同此）
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is built on each call, so the class, which is not thread-safe, is
        // never shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 保管到期时间：从期间所在年度的次年 1 月 1 日起算，满 years 年的那一年的 1 月 1 日零点
     * （如期间 2020 年、10 年，得 2031-01-01）。期间为空时返回 null
     */
    public static Date getNextYearStartDate(Date periodDate, int years) {
        if (periodDate == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(periodDate);
        // Adding one moves to the year after the period, and years adds the retention span: period
        // 2020 with years 10 gives 2020 + 10 + 1 = 2031. Negative years move the result backwards.
        int year = calendar.get(Calendar.YEAR) + years + 1;
        // clear() removes the time of day and the milliseconds, so the result is exactly midnight
        // and not the period's time.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * 日期所在月份的最后一天零点（如 2020-02-10 得 2020-02-29）。日期为空时返回 null
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        calendar.clear();
        // After clear(), setting the year, the month and day 1 pins the calendar to the target
        // month, so getActualMaximum reads that month's length: 2020-02-10 gives 29, 2021-02-10
        // gives 28.
        calendar.set(year, month, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }
}
