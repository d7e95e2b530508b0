/*
 * Offers a debug call that takes a message and a value and discards both.
 */
package tw.com.peltanor.app.util;

public class Logger {
    public static void debug(String message, Object value) {
    }
}
