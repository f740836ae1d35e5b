package com.tordevio.app.payroll;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordevio.sdk.loads.dao.LineItem;

import org.joda.time.Period;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Formatting of pay items and periods.
 */
public class PaycheckHelper {

  /**
   * A period as hours and minutes, days and weeks counted in, e.g. 1 day 2 h 5 min gives
   * "26h 05m". A negative period gives "0h 00m".
   */
  public static String formatPeriod(Period period) {
    long minutes = period.getWeeks() * 7L * 24 * 60 + period.getDays() * 24L * 60
        + period.getHours() * 60L + period.getMinutes();
    if (minutes < 0) {
      minutes = 0;
    }
    return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
  }

  /**
   * The item's value as its valueType says: "currency" as US dollars, anything else as sent.
   */
  public static String formatValue(LineItem item) {
    String value = item.getValue();
    if (value != null && "currency".equals(item.getValueType())) {
      try {
        return NumberFormat.getCurrencyInstance(Locale.US).format(Double.parseDouble(value));
      } catch (NumberFormatException e) {
        return value;
      }
    }
    return value;
  }

  /**
   * The item's stored details as label/value rows, in their JSON order; none when it has none.
   */
  public static List<String[]> getDetails(LineItem item) {
    List<String[]> rows = new ArrayList<String[]>();
    if (item.getStringDetails() == null) {
      return rows;
    }
    JsonElement details = JsonParser.parseString(item.getStringDetails());
    if (details.isJsonObject()) {
      JsonObject object = details.getAsJsonObject();
      for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
        JsonElement value = entry.getValue();
        String text = value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        rows.add(new String[] {formatLabel(entry.getKey()), text});
      }
    }
    return rows;
  }

  /**
   * A JSON key as a label, e.g. "gross_pay" gives "Gross pay".
   */
  protected static String formatLabel(String key) {
    String label = key.replace('_', ' ').replace('-', ' ');
    return label.isEmpty() ? label : Character.toUpperCase(label.charAt(0)) + label.substring(1);
  }
}
