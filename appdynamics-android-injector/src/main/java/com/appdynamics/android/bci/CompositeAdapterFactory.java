/*
 * Chains adapter factories so that each one wraps the result of the one before it. The last
 * factory added is outermost and receives class events first. With no factories, the delegate
 * itself is returned.
 */
package com.appdynamics.android.bci;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;

public class CompositeAdapterFactory implements IAdapterFactory {
    private final List<IAdapterFactory> adapters = new ArrayList<IAdapterFactory>();

    public void addAdapter(IAdapterFactory adapter) {
        adapters.add(adapter);
    }

    public ClassVisitor createAdapter(ClassVisitor delegate) {
        ClassVisitor adapter = delegate;
        for(IAdapterFactory factory : adapters) {
            adapter = factory.createAdapter(adapter);
        }
        return adapter;
    }
}
