/*
 * Static date helpers that use the device's default time zone and locale. The current-time getters
 * build a fresh Calendar on each call. reformatDate converts between string patterns, and
 * formatEpochDate turns epoch seconds into a date. formatRelativeTime turns epoch seconds into a
 * Chinese relative label by comparing the value against successive midnights counted back from
 * today. weekdayName supplies the weekday names that the relative label uses.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Single shared instance, used only by formatNow, with a 24-hour pattern.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Captured once at class load. The getters below read the current time instead of this value.
     */
    public static Calendar calendar = Calendar.getInstance();

    /**
     * 获取系统当前时间戳(单位：毫秒)
     */
    public static String nowTimestamp() {
        // Epoch milliseconds as a decimal string.
        return System.currentTimeMillis() + "";
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 字符串的日期格式的计算
     */
    public static String reformatDate(String inDate, String formatStr) {
        String outDate = "";
        // The input must match yyyy-MM-dd HH:mm:ss. On a ParseException the method returns "".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date parse = sdf.parse(inDate);
            outDate = new SimpleDateFormat(formatStr).format(parse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outDate;
    }

    public static String formatEpochDate(long secondsSinceEpoch) {
        // Seconds are scaled to milliseconds, so 86400 formats as the day after the epoch start in
        // UTC; other zones may shift the day.
        Date date = new Date(secondsSinceEpoch * 1000);
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour12() {
        // HOUR is the 12-hour field, from 0 to 11, so noon and midnight both give 0.
        return Calendar.getInstance().get(Calendar.HOUR);
    }

    public static int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getMonth() {
        // Calendar months are zero-based; adding 1 gives 1 to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    public static String formatNow() {
        return dateFormat.format(new Date());
    }

    /**
     * 日期格式化 <br>
     * 今天 - 显示时间 <br>
     * 昨天 - 昨天 <br>
     * 一周内 - 以中文xx显示 <br>
     * 超过一周 - 显示年月日 <br>
     *
     * @param lastModifyTimestamp 时间戳(单位：秒)
     */
    public static String formatRelativeTime(long lastModifyTimestamp) {
        // Zero is treated as having no timestamp and yields "".
        if (lastModifyTimestamp == 0) {
            return "";
        }
        Calendar calendarNow = Calendar.getInstance();
        // Despite its name, calendarNow holds the given timestamp, not the current time.
        calendarNow.setTimeInMillis(lastModifyTimestamp * 1000);
        Date lastModify = calendarNow.getTime();
        String dataString;
        Calendar calendarDay = Calendar.getInstance();
        // The 23:59 values are overwritten right after, so calendarDay ends at 00:00:00.000 today.
        calendarDay.set(Calendar.HOUR_OF_DAY, 23);
        calendarDay.set(Calendar.MINUTE, 59);
        calendarDay.set(Calendar.HOUR_OF_DAY, 0);
        calendarDay.set(Calendar.MINUTE, 0);
        calendarDay.set(Calendar.SECOND, 0);
        calendarDay.set(Calendar.MILLISECOND, 0);
        // A timestamp after today's midnight, including a future one, shows as HH:mm. Because
        // before is strict, exactly 00:00:00.000 today falls through and shows as yesterday.
        if (calendarDay.before(calendarNow)) {
            // 今天
            dataString = new SimpleDateFormat("HH:mm").format(lastModify);
            return dataString;
        }

        // calendarDay is now yesterday's midnight.
        calendarDay.add(Calendar.DAY_OF_MONTH, -1);

        if (calendarDay.before(calendarNow)) {
            // 昨天
            dataString = "昨天";
            return dataString;
        }

        // calendarDay moves to midnight six days ago. A timestamp three days back at noon
        // therefore shows its weekday name.
        calendarDay.add(Calendar.DAY_OF_MONTH, -5);
        if (calendarDay.before(calendarNow)) {
            // 一周内
            int dayWeek = calendarNow.get(Calendar.DAY_OF_WEEK);
            dataString = weekdayName(dayWeek);
            return dataString;
        }
        // 超过一周，显示日期
        calendarDay.set(Calendar.DAY_OF_MONTH, 1);
        calendarDay.set(Calendar.MONTH, 0);
        dataString = calendarNow.get(Calendar.YEAR) + "-" + (calendarNow.get(Calendar.MONTH) + 1) + "-" + calendarNow
                .get(calendarNow.DAY_OF_MONTH);
        return dataString;
    }

    public static String formatAmPm(Calendar calendarNow, String tmp) {
        String dataString;
        int hourOfDay = calendarNow.get(Calendar.HOUR_OF_DAY);
        // Hours 12 to 23 get the afternoon prefix; hours 0 to 11 get the morning prefix.
        if (hourOfDay > 11) {
            dataString = "下午 " + tmp;
        } else {
            dataString = "上午 " + tmp;
        }
        return dataString;
    }

    public static String weekdayName(int dayWeek) {
        String dataString = "";
        // Follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Any other value
        // returns "".
        switch (dayWeek) {
            case 1:
                dataString = "星期日";
                break;
            case 2:
                dataString = "星期一";
                break;
            case 3:
                dataString = "星期二";
                break;
            case 4:
                dataString = "星期三";
                break;
            case 5:
                dataString = "星期四";
                break;
            case 6:
                dataString = "星期五";
                break;
            case 7:
                dataString = "星期六";
                break;
            default:
                break;
        }
        return dataString;
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
