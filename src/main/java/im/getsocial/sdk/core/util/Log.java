/*
 * With no arguments a format such as "100%" is logged as it is rather than parsed.
 */
package im.getsocial.sdk.core.util;

/**
 * Debug logging onto android.util.Log. The message is formatted only when arguments are given.
 */
public class Log {

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }
}
