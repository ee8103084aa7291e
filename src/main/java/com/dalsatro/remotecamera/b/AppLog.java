/*
 * Static logging calls taking a tag and a message, plus a Throwable for errors; each body here is
 * empty.
 */
package com.dalsatro.remotecamera.b;

public class AppLog {
     
    public static void info(String tag, String message) {
    }
    public static void error(String tag, String message, Throwable t) {
    }
    public static void debug(String tag, String message) {
    }
    public static void warning(String tag, String message) {
    }
}
