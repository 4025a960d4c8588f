/*
 * Stand-in for the runtime library's CallTracker (see README): names the call that beginCall began.
 */
package com.appdynamics.eumagent.runtime;

public class CallTracker {
    private final String method;

    CallTracker(String method) {
        this.method = method;
    }

    public String toString() {
        return method;
    }
}
