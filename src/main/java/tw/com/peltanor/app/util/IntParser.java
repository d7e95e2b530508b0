/*
 * Parses a trimmed integer string, returning zero for null, empty, blank, non-numeric or
 * out-of-int-range input.
 */
package tw.com.peltanor.app.util;

public class IntParser {

    public static int parseIntOrZero(String string) {
        int value = 0;
        try {
            if (string != null && string.length() > 0) {
                value = Integer.parseInt(string.trim());
            }
        } catch (Exception ex) {
        }
        return value;
    }
}
