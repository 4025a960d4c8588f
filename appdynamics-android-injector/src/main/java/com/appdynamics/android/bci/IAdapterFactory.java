/*
 * Makes a ClassVisitor that forwards to the given delegate, so adapters can be stacked.
 */
package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;

public interface IAdapterFactory {
    ClassVisitor createAdapter(ClassVisitor delegate);
}
