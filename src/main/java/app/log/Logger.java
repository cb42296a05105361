/*
 * Lazily creates one shared logger and joins the parts of each message into one text line before
 * handing it to LogWriter with a tag. The general method takes the tag from the caller, while UI
 * messages always use the fixed tag "AppUI".
 */
package app.log;

public class Logger {
    private static volatile Logger instance;

    public static synchronized Logger getInstance() {
        // The method is already synchronized; the field is volatile, so every thread sees the
        // instance once it is assigned.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void log(String tag, String className, String methodName, String msg) {
        String text = className + " " + methodName + " " + msg;
        LogWriter.write(tag, text);
    }

    public void logUi(String methodName, String msg) {
        // Example: logUi("start", "ok") writes "start ----> ok" under "AppUI".
        String text = methodName + " ----> " + msg;
        LogWriter.write("AppUI", text);
    }
}
