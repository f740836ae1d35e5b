package com.tordevio.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats dates relative to today for list rows (news dates, todo due dates).
 */
public class DatePresenter {

  /**
   * "Today" or "Yesterday" for those days, otherwise the date in the given format. A null date
   * gives an empty string.
   */
  public static String formatToYesterdayOrToday(SimpleDateFormat format, Date date) {
    if (date == null) {
      return "";
    }
    int days = daysFromToday(date);
    if (days == 0) {
      return "Today";
    } else if (days == -1) {
      return "Yesterday";
    }
    return format.format(date);
  }

  /**
   * "Overdue" for a past day, "Due today", "Due tomorrow", otherwise "Due" and the date. A todo
   * without a due date gives an empty string.
   */
  public static String formatRelativeDueDate(Date dueDate) {
    if (dueDate == null) {
      return "";
    }
    int days = daysFromToday(dueDate);
    if (days < 0) {
      return "Overdue";
    } else if (days == 0) {
      return "Due today";
    } else if (days == 1) {
      return "Due tomorrow";
    }
    return "Due " + new SimpleDateFormat("MMM d").format(dueDate);
  }

  /**
   * Calendar days from today to the date, e.g. -1 for any time yesterday.
   */
  private static int daysFromToday(Date date) {
    Calendar day = startOfDay(date);
    Calendar today = startOfDay(new Date());
    long diff = day.getTimeInMillis() - today.getTimeInMillis();
    // Rounding absorbs the hour that a daylight saving change adds or removes.
    return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
  }

  private static Calendar startOfDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }
}
