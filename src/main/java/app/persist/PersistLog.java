/*
 * Static shortcut that logs persistence messages under the "lib_persistence" tag through the
 * shared Logger.
 */
package app.persist;

import app.log.Logger;

public class PersistLog extends Logger {
    public static void logPersistence(String methodName, String msg) {
        // The caller's methodName lands in the className slot of the text, and "log" lands in the
        // method slot.
        getInstance().log("lib_persistence", methodName, "log", msg);
    }
}
