/*
 * Provides one process-wide logging hook for instrumentation, installed once through setBciLogger.
 * The static accessors and the per-class wrappers all route to it. getLoggerFor wrappers look up
 * the global logger on each call, so they can be created early but must not log before
 * installation. MultiLogger is a base for loggers that copy each formatted message to a file and
 * then hand it to a subclass.
 */
package com.appdynamics.android.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public abstract class BCILogger {

    private static BCILogger bciLogger = null;

    public static void setBciLogger(BCILogger logger) {
        if(logger == null) throw new IllegalArgumentException("BCILogger cannot be null!");
        // Installation is one-shot, so a second call fails even with the same instance.
        if(bciLogger != null) throw new IllegalStateException("BCILogger already set to: " + bciLogger);
        bciLogger = logger;
    }

    public static boolean isInitialized() {
        return bciLogger != null;
    }

    public static BCILogger getBciLogger() {
        if(bciLogger == null) throw new IllegalStateException("BCILogger isn't initialized yet!");
        return bciLogger;
    }

    public static BCILogger getLoggerFor(final Class<?> clazz) {
        return new BCILogger() {
            @Override
            protected void log(Level level, String msg, Object... args) {
                // The message is a String.format pattern, so the class prefix becomes part of the
                // pattern before args are applied.
                getBciLogger().log(level, " <" + clazz.getSimpleName() + "> " + msg, args);
            }

            @Override
            public void error(Throwable th, String msg, Object... args) {
                getBciLogger().error(th, " <" + clazz.getSimpleName() + "> " + msg, args);
            }
        };
    }


    public enum Level {
        TRACE,DEBUG,INFO,ERROR
    }

    protected abstract void log(Level level, String msg, Object... args);

    public void trace(String msg, Object... args) {
        log(Level.TRACE, msg, args);
    }

    public void debug(String msg, Object... args) {
        log(Level.DEBUG, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.ERROR, msg, args);
    }

    public abstract void error(Throwable th, String message, Object... args);

    public static abstract class MultiLogger extends BCILogger {

        private final PrintStream printStream;

        /**
         * The argument must be an existing directory. The log file is opened inside it under a
         * fixed name, and a failure to open it surfaces as FileNotFoundException.
         */
        protected MultiLogger(File logFile) throws FileNotFoundException {
            if(logFile == null || (!logFile.isDirectory())) {
                throw new IllegalArgumentException("logFile: [" + logFile + "] cannot be null. Need a valid directory!");
            }
            File file = new File(logFile, "appdynamics_eum_android_bci.log");
            printStream = new PrintStream(file);
        }

        @Override
        public final void log(Level level, String msg, Object... args) {
            // Formats once for the file, adding a newline, then passes the raw pattern and args so
            // _log formats for itself.
            printStream.append(String.format(msg, args) + "\n");
            _log(level, msg, args);
        }

        protected abstract void _log(Level level, String msg, Object... args);

        @Override
        public final void error(Throwable th, String msg, Object... args) {
            // Writes the message, the stack trace, then a newline to the file only; _log is not
            // called here.
            printStream.append("[ERROR] " + String.format(msg, args));
            th.printStackTrace(printStream);
            printStream.append("\n");
        }

    }
}
