package com.appdynamics.android;

/**
 * This exception is thrown to stop instrumentation of Android classes
 */
public class StopInstrumentationException extends RuntimeException {
    /**
     * Unchecked, so it can be thrown from ASM visitor callbacks, which declare no checked
     * exceptions.
     */
    public StopInstrumentationException(String detailMessage) {
        super(detailMessage);
    }
}
