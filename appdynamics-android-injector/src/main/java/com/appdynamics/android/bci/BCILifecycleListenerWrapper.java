/*
 * Fans each instrumentation lifecycle event out to a list of listeners in the order they were
 * added. Subclasses fill the list through addLifecycleListener and can prune it with
 * removeLifecycleListener.
 */
package com.appdynamics.android.bci;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle listener that delegates to various other lifecycle listeners.
 */
public abstract class BCILifecycleListenerWrapper implements BCILifecycleListener {

    /**
     * A listener added twice is notified twice, and one removeLifecycleListener call drops only
     * its first occurrence.
     */
    private final List<BCILifecycleListener> adapters = new ArrayList<BCILifecycleListener>(0);

    public BCILifecycleListenerWrapper() {

    }

    @Override
    public void beginInstrumentation() {
        for (BCILifecycleListener bciLifecycleListener : adapters) {
            bciLifecycleListener.beginInstrumentation();
        }
    }

    @Override
    public void beginInstrumentationOfClassContainer(File inputFile) {
        for (BCILifecycleListener bciLifecycleListener : adapters) {
            bciLifecycleListener.beginInstrumentationOfClassContainer(inputFile);
        }
    }

    @Override
    public void endInstrumentationOfClassContainer(File inputFile) {
        for (BCILifecycleListener bciLifecycleListener : adapters) {
            bciLifecycleListener.endInstrumentationOfClassContainer(inputFile);
        }
    }

    @Override
    public void endInstrumentation(File classesDirectory) throws IOException {
        // An IOException from one listener ends the loop, so listeners later in the list are not
        // called.
        for (BCILifecycleListener bciLifecycleListener : adapters) {
            bciLifecycleListener.endInstrumentation(classesDirectory);
        }
    }

    /**
     * Requires at least one listener. Any extras are appended after it in the order given.
     */
    protected void addLifecycleListener(BCILifecycleListener bciLifecycleListener, BCILifecycleListener... others) {
        adapters.add(bciLifecycleListener);
        for (BCILifecycleListener listener : others) {
            adapters.add(listener);
        }
    }

    protected void removeLifecycleListener(BCILifecycleListener bciLifecycleListener) {
        adapters.remove(bciLifecycleListener);
    }
}
