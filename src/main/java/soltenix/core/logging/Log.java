/*
 * Minimal logging facade of the core: each call writes one line to standard error with the
 * level and the tag, formatting the message with String.format only when arguments are given.
 */
package soltenix.core.logging;

import java.util.Locale;

public final class Log {
    private Log() {}

    public static void debug(String tag, String format, Object... args) { write("DEBUG", tag, format, args); }

    public static void info(String tag, String format, Object... args) { write("INFO", tag, format, args); }

    public static void warn(String tag, String format, Object... args) { write("WARN", tag, format, args); }

    private static void write(String level, String tag, String format, Object... args) {
        String message = args == null || args.length == 0 ? format : String.format(Locale.ROOT, format, args);
        System.err.println(level + " [" + tag + "] " + message);
    }
}
