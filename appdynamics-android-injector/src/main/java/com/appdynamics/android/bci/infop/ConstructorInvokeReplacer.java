/*
 * Scans method bytecode for object creations and records which created classes qualify for
 * interception, then writes a generated flag class at the end of instrumentation. Each class
 * visitor keeps a stack of pending NEW types; when a matching constructor call appears, the type
 * is popped and checked once through ClassUtil. Qualifying types go into the shared
 * MasterFlagGenerator, whose list grows across every class visited. Tracking happens only while
 * enabled is true, and endInstrumentation must run after all classes are visited so the flag class
 * lists them all.
 */
package com.appdynamics.android.bci.infop;

import com.appdynamics.android.bci.BCILifecycleListener;
import com.appdynamics.android.bci.BaseClassVisitor;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.IAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * One instance serves as the adapter factory for every class, so the generator and enabled flag
 * are shared by all visitors it creates.
 */
public class ConstructorInvokeReplacer extends BCILifecycleListener.Adapter implements IAdapterFactory, Opcodes {
    /**
     * Accumulates intercepted type names across all visited classes; it is written out only in
     * endInstrumentation.
     */
    private final MasterFlagGenerator generator;
    private final ClassUtil classUtil;

    /**
     * Starts false, so visitors pass methods through unchanged until setEnabled(true) is called.
     */
    private boolean enabled = false;

    //  Package prefixes whose classes are never candidates for interception.
    private static final Set<String> EXCLUDED_PACKAGES = new HashSet<String>(
            Arrays.asList("android/", "java/", "javax/", "junit/", "org/apache", "org/json", "org/w3c", "org/xml", "com/appdynamics")
    );

    public ConstructorInvokeReplacer(ClassUtil classUtil) {
        this.generator = new MasterFlagGenerator();
        this.classUtil = classUtil;
    }

    /**
     * Each call builds a fresh Visitor, so the pending-NEW stack is never shared between classes.
     */
    public ClassVisitor createAdapter(ClassVisitor delegate) {
        return new Visitor(delegate);
    }

    /**
     * Plain prefix match on the internal name: "android/app/Activity" is rejected,
     * "com/example/Widget" is accepted; "org/apache" has no trailing slash, so it also rejects
     * names merely beginning with those characters.
     */
    private boolean isIncluded(String type) {
        for (String excluded : EXCLUDED_PACKAGES) {
            if (type.startsWith(excluded)) {
                return false;
            }
        }
        return true;
    }

    private class Visitor extends BaseClassVisitor {
        /**
         * Shared by all methods of the visited class; nested creations unwind in order, e.g. new
         * A(new B()) pushes A then B, and B's constructor call pops B before A's pops A.
         */
        private final Stack<String> newObjects = new Stack<String>();

        public Visitor(ClassVisitor cv) {
            super(cv);
        }

        public MethodVisitor visitMethod(
                int access,
                String name,
                String desc,
                String signature,
                String[] exceptions)
        {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

                // The flag is read per method, so changing it while a class is being visited
                // affects only later methods.
                if(!ConstructorInvokeReplacer.this.isEnabled()) {
                    return mv;
                } else {
                    return new BaseClassVisitor.BaseMethodVisitor(mv, access, name, desc) {

                        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                            //if we've found a NEW instruction earlier, we assume this call belongs to that NEW instruction
                            if (opcode == INVOKESPECIAL
                                    && "<init>".equals(name)
                                    && !newObjects.isEmpty()
                                    && owner.equals(newObjects.peek())) {
                                // Popped only when the owner equals the stack top; superclass or
                                // unrelated constructor calls leave the stack untouched.
                                String type = newObjects.pop();

                                // Checking the list first skips repeated ClassUtil lookups for a
                                // type already recorded.
                                if(!generator.presentInInterceptedList(type) && isInterceptable(type, desc)) {
                                    generator.addToInterceptedList(type);
                                }
                            }
                            super.visitMethodInsn(opcode, owner, name, desc);
                        }

                        // Returns true only when ClassUtil reports a non-final, non-anonymous
                        // class whose class and matching constructor are public and which, if
                        // nested, is static.
                        private boolean isInterceptable(String type, String constructorArgs) {
                            //  Convert parameter Type array into list of the parameter type names
                            List<String> args = new ArrayList<String>();
                            // For the descriptor "(ILjava/lang/String;)V" this yields ["int",
                            // "java.lang.String"].
                            for(Type arg : Type.getArgumentTypes(constructorArgs)) {
                                args.add(arg.getClassName());
                            }

                            // Converts an internal name such as "com/example/Widget" to
                            // "com.example.Widget" for the lookup.
                            String className = Type.getObjectType(type).getClassName();
                            try {
                                ClassUtil.ConstructorInfo info = classUtil.getInformationAboutClass(className, args);
                                return !info.finalOrAnonymous() && info.isClassAndConstructorPublic() && info.ifNestedIsClassStatic();
                            } catch (Exception ex) {
                                Visitor.this.logger.error(ex, "Error while processing class: %s, constructor = %s", className, constructorArgs);
                                return false;
                            }
                        }


                        public void visitTypeInsn(int opcode, String type) {
                            // Types under excluded packages are never pushed, so their constructor
                            // calls cannot match the stack top.
                            if (opcode == NEW && isIncluded(type)) {
                                newObjects.push(type);
                            }
                            super.visitTypeInsn(opcode, type);
                        }

                    };
                }
        }
    }

    MasterFlagGenerator getGenerator() {
        return generator;
    }

    /**
     * Generate the {@code com.appdynamics.eumagent.runtime.InfoPointRegister} class
     * that contains only one boolean field for each encountered class that has
     * been intercepted by this visitor.
     */
    public void writeMasterFlagsClassInto(File classesOutDir) throws IOException {
        generator.writeMasterFlagsClassInto(classesOutDir);
    }

    /**
     * The flag class is written after the superclass step, using the full list gathered during the
     * run.
     */
    @Override
    public void endInstrumentation(File classesOutDir) throws IOException {
        super.endInstrumentation(classesOutDir);
        writeMasterFlagsClassInto(classesOutDir);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
