/*
 * Stand-in for the runtime library's Instrumentation (see README): the begin and end of each
 * @InfoPoint call, printed.
 */
package com.appdynamics.eumagent.runtime;

import java.util.Arrays;

public class Instrumentation {

    public static CallTracker beginCall(boolean isStatic, String className, String methodName, Object[] args) {
        CallTracker tracker = new CallTracker(className + "." + methodName);
        System.out.println("[runtime] beginCall " + tracker + " " + Arrays.toString(args));
        return tracker;
    }

    /**
     * returnValue is the boxed result, or null for void and for a throw.
     */
    public static void endCall(CallTracker tracker, Object returnValue) {
        System.out.println("[runtime] endCall " + tracker + " " + returnValue);
    }
}
