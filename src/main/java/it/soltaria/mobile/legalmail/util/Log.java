/*
 * Thin front for android.util.Log: each level method first asks isLoggable for that tag and level,
 * and only then passes the message, routed through buildMsg, to the matching platform call. A
 * level that the tag does not enable never reaches the platform logger.
 */
package it.soltaria.mobile.legalmail.util;

public final class Log {

  private Log() {
  }

  public static boolean isLoggable(String tag, int loglevel) {
    return android.util.Log.isLoggable(tag, loglevel);
  }

  public static void v(String tag, String msg) {
    if (isLoggable(tag, android.util.Log.VERBOSE)) {
      android.util.Log.v(tag, buildMsg(msg));
    }
  }

  public static void d(String tag, String msg) {
    if (isLoggable(tag, android.util.Log.DEBUG)) {
      android.util.Log.d(tag, buildMsg(msg));
    }
  }

  public static void i(String tag, String msg) {
    if (isLoggable(tag, android.util.Log.INFO)) {
      android.util.Log.i(tag, buildMsg(msg));
    }
  }

  public static void w(String tag, String msg) {
    if (isLoggable(tag, android.util.Log.WARN)) {
      android.util.Log.w(tag, buildMsg(msg));
    }
  }

  public static void w(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, android.util.Log.WARN)) {
      android.util.Log.w(tag, buildMsg(msg), tr);
    }
  }

  public static void e(String tag, String msg) {
    if (isLoggable(tag, android.util.Log.ERROR)) {
      android.util.Log.e(tag, buildMsg(msg));
    }
  }

  public static void e(String tag, String msg, Throwable tr) {
    if (isLoggable(tag, android.util.Log.ERROR)) {
      android.util.Log.e(tag, buildMsg(msg), tr);
    }
  }

  /**
   * Returns the message unchanged; every level method sends its text through here, so a change
   * here alters all logged output.
   */
  private static String buildMsg(String msg) {
      return msg;
  }
}
