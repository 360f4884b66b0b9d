/*
 * Provides static event-logging and screen-tracking entry points whose bodies are empty, so every
 * call returns without effect.
 */
package app.data;

public abstract class EventLogger {
  public static androidx.fragment.app.FragmentActivity activity;

  public static void flush() {
  }

  public static void logEvent(String category, String action, String label, Long value) {
  }

  public static void reset() {
  }

  public static void setScreen(String screenName) {
  }
}
