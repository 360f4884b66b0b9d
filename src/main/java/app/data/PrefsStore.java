/*
 * Reads and writes values in the private "MappingPref" shared preferences file through a static
 * context, which must be set before any call. Doubles and longs are kept as strings and parsed on
 * read.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsStore {
  public static Context context;

  public static boolean getBoolean(String key, boolean def) {
    return context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).getBoolean(key, def);
  }

  public static double getDouble(String key, double def) {
    String value = context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).getString(key, "");
    // An absent key reads as "" and returns def, while a stored string that is not a number throws
    // NumberFormatException. Storing 2.5 writes "2.5", which reads back as 2.5.
    return value.length() == 0 ? def : Double.valueOf(value);
  }

  public static long getLong(String key, long def) {
    String value = context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).getString(key, "");
    return value.length() == 0 ? def : Long.valueOf(value);
  }

  public static void putBoolean(String key, boolean value) {
    SharedPreferences.Editor edit = context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).edit();
    edit.putBoolean(key, value);
    // apply updates the in-memory copy at once and writes to disk in the background, so later
    // reads here already see the value.
    edit.apply();
  }

  public static void putDouble(String key, double value) {
    SharedPreferences.Editor edit = context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).edit();
    edit.putString(key, String.valueOf(value));
    edit.apply();
  }

  public static void putLong(String key, long value) {
    SharedPreferences.Editor edit = context.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).edit();
    edit.putString(key, String.valueOf(value));
    edit.apply();
  }
}
