/*
 * Date helpers that format with a new SimpleDateFormat on each call, since that class isn't
 * thread-safe. They parse through the private parse method, which trims the input and turns null
 * or unparsable text into IllegalArgumentException. Day spans are computed three ways: truncating
 * division of milliseconds (getDateSpace), floored division (getDayBetweenNow) and calendar-date
 * difference (getDayBetweenNowFromDate). Parsing is lenient except in isRightDateStr, so
 * out-of-range fields roll over and text after the pattern is ignored.
 */
package nc.cloudinspect.service.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。日期文本解析失败时抛出 IllegalArgumentException（getFormatDate、isRightDateStr 除外）
 */
public class DateUtils {

	/** 默认日期时间格式 */
	public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A fixed 86,400,000 ms day, so spans measure elapsed time, not calendar days.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateString() {
		return getDateString(DATEFORMAT, new Date());
	}

	/**
	 * 按默认格式格式化日期，null 返回 null
	 */
	public static String getDateString(Date date) {
		return getDateString(DATEFORMAT, date);
	}

	/**
	 * 按默认格式格式化毫秒时间戳
	 */
	public static String getDateString(long millis) {
		return getDateString(DATEFORMAT, new Date(millis));
	}

	/**
	 * 按指定格式格式化日期，null 返回 null
	 */
	public static String getDateString(String format, Date date) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}

	/**
	 * 当前日期按 Calendar 字段偏移后的文本，如 (Calendar.DATE, 15) 为 15 天后
	 */
	public static String getDateStringOffset(int field, int amount, String format) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries into larger fields and clamps the day, so adding a month to the
		// 31st lands on the last day of a shorter month.
		cal.add(field, amount);
		return getDateString(format, cal.getTime());
	}

	/**
	 * 指定日期 days 天后的日期，格式 yyyy-MM-dd
	 */
	public static String getDateAfter(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		// The time of day is dropped from the result.
		return getDateString("yyyy-MM-dd", cal.getTime());
	}

	/**
	 * 两个默认格式日期文本相隔的天数（end - start，不足一天的部分舍去）
	 */
	public static int getDateSpace(String start, String end) {
		return getDateSpace(start, end, DATEFORMAT);
	}

	/**
	 * 两个指定格式日期文本相隔的天数（end - start，不足一天的部分舍去）
	 */
	public static int getDateSpace(String start, String end, String format) {
		// The cast truncates toward zero: end 47 hours after start gives 1, and 36 hours before
		// gives -1.
		return (int) ((parse(end, format).getTime() - parse(start, format).getTime()) / DAY_MILLIS);
	}

	/**
	 * 默认格式时间到现在经过的天数（向下取整）：时间在过去为正，在将来为负，
	 * 如明天 00:00:00 在今天任意时刻得 -1
	 */
	public static int getDayBetweenNow(String dateStr) {
		long diff = System.currentTimeMillis() - parse(dateStr, DATEFORMAT).getTime();
		// floorDiv rounds toward negative infinity: 1 hour in the future gives -1, not 0, and 25
		// hours past gives 1.
		return (int) Math.floorDiv(diff, DAY_MILLIS);
	}

	/**
	 * 默认格式时间所在日期到今天相隔的自然日天数（只比较日期部分）
	 */
	public static int getDayBetweenNowFromDate(String dateStr) {
		// The time is dropped in the system zone, so a time late yesterday counts as 1 day even if
		// only minutes have passed; future dates give negative values.
		LocalDate date = parse(dateStr, DATEFORMAT).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return (int) ChronoUnit.DAYS.between(date, LocalDate.now());
	}

	/**
	 * 按默认格式解析日期，失败返回 null
	 */
	public static Date getFormatDate(String dateStr) {
		return getFormatDate(dateStr, DATEFORMAT);
	}

	/**
	 * 按指定格式解析日期，失败返回 null
	 */
	public static Date getFormatDate(String dateStr, String format) {
		try {
			return parse(dateStr, format);
		} catch (IllegalArgumentException e) {
			// Only the IllegalArgumentException from parse is caught, which covers both null and
			// malformed text.
			return null;
		}
	}

	/**
	 * 文本是否完整且严格地符合指定日期格式（如 "2023-02-30" 不符合 yyyy-MM-dd）
	 */
	public static boolean isRightDateStr(String format, String dateStr) {
		if (dateStr == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Strict mode rejects out-of-range fields. parse with a ParsePosition stops at the first
		// character it can't match, so the index check also rejects trailing text.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return sdf.parse(dateStr, pos) != null && pos.getIndex() == dateStr.length();
	}

	/**
	 * 上一个月，参数与结果格式均为 yyyy-MM，如 2024-01 得 2023-12
	 */
	public static String lastMonth(String month) {
		Calendar cal = Calendar.getInstance();
		// yyyy-MM parses to the first day of the month, so stepping back one month never overflows
		// the day.
		cal.setTime(parse(month, "yyyy-MM"));
		cal.add(Calendar.MONTH, -1);
		return getDateString("yyyy-MM", cal.getTime());
	}

	/**
	 * 秒数转为“x天x小时x分x秒”，省略前面为 0 的单位，如 90061 得“1天1小时1分1秒”，59 得“59秒”
	 */
	public static String getDHMSStr(long seconds) {
		// 86400 seconds per day. Hours come from the rest of the day and minutes from the rest of
		// the hour, e.g. 3600 gives "1小时0分0秒" and 0 gives "0秒".
		long d = seconds / 86400;
		long h = seconds % 86400 / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (d > 0) {
			sb.append(d).append("天");
		}
		// Once a larger unit is written, the smaller ones are always written, even when they are
		// 0.
		if (sb.length() > 0 || h > 0) {
			sb.append(h).append("小时");
		}
		if (sb.length() > 0 || m > 0) {
			sb.append(m).append("分");
		}
		return sb.append(s).append("秒").toString();
	}

	private static Date parse(String dateStr, String format) {
		if (dateStr == null) {
			throw new IllegalArgumentException("日期为空");
		}
		try {
			// Trimmed first; lenient parsing then lets fields such as a day of 32 roll over and
			// ignores text after the pattern.
			return new SimpleDateFormat(format).parse(dateStr.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期【" + dateStr + "】不符合格式【" + format + "】", e);
		}
	}
}
