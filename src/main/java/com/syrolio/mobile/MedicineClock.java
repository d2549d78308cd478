/*
 * Date and time helpers for medicine doses: canonical ISO days ("yyyy-MM-dd") and clock times
 * ("HH:mm"), the epoch milliseconds of a local day and time, and ISO instants. None of them throws
 * on bad input; day and time return null and instant returns 0.
 */
package com.syrolio.mobile;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

final class MedicineClock {
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");

  private MedicineClock() {
  }

  /** The canonical ISO day, or null for null or an invalid date. */
  static String day(String raw) {
    if (raw == null) return null;
    try {
      return LocalDate.parse(raw.trim()).toString();
    } catch (DateTimeParseException error) {
      return null;
    }
  }

  /** The zero-padded "HH:mm" time, or null for null or an invalid time. */
  static String time(String raw) {
    if (raw == null) return null;
    try {
      LocalTime time = LocalTime.parse(raw.trim(), TIME);
      return String.format(java.util.Locale.ROOT, "%02d:%02d", time.getHour(), time.getMinute());
    } catch (DateTimeParseException error) {
      return null;
    }
  }

  /** Epoch milliseconds of the local day and time in the zone. */
  static long at(String day, String time, ZoneId zone) {
    return LocalDate.parse(day).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
  }

  /** The ISO day a number of days after day (before it when negative). */
  static String shift(String day, int days) {
    return LocalDate.parse(day).plusDays(days).toString();
  }

  /** The local ISO day of now in the zone. */
  static String today(long now, ZoneId zone) {
    return Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toString();
  }

  /** Epoch milliseconds of an ISO-8601 instant, or 0 for null or an invalid value. */
  static long instant(String iso) {
    if (iso == null) return 0L;
    try {
      return Instant.parse(iso.trim()).toEpochMilli();
    } catch (DateTimeParseException error) {
      return 0L;
    }
  }

  static String iso(long ms) {
    return Instant.ofEpochMilli(ms).toString();
  }
}
