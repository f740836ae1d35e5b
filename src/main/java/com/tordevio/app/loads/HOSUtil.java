package com.tordevio.app.loads;

import com.tordevio.app.payroll.PaycheckHelper;

import org.joda.time.Period;

/**
 * Formatting of hours-of-service times.
 */
public class HOSUtil {

  /**
   * A driving time in milliseconds, in the same form as PaycheckHelper.formatPeriod, e.g.
   * 16200000 gives "4h 30m".
   */
  public static String formatHOS(long millis) {
    return PaycheckHelper.formatPeriod(new Period(Math.max(0L, millis)));
  }
}
