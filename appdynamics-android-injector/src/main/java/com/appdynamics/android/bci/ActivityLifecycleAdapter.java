/*
 * A class visitor that instruments app classes extending android.app.Activity whose direct
 * superclass is in the android package, by adding a static InstrumentationCallbacks call to seven
 * lifecycle methods. visit decides whether the class qualifies and starts an empty set of seen
 * methods. visitMethod wraps each lifecycle method whose name and descriptor match, so that the
 * callback runs before the method's own code, and records it as seen. visitEnd generates every
 * lifecycle method that was not seen: it calls Activity's version and then the callback. Each
 * injection is reported to BCIRunSummary as the ANR feature.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCIRunSummary;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class ActivityLifecycleAdapter extends BaseClassVisitor {

    private static final String ACTIVITY_CLASS_NAME = "android/app/Activity";
    private static final String INSTRUMENTATION_CLASS_NAME = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";

    private final BCIRunSummary bciSummary = BCIRunSummary.getDefaultInstance();
    private final ClassUtil classUtil;
    /**
     * Recomputed in each visit call. It controls both wrapping and generation.
     */
    private boolean isActivityClass;
    /**
     * Created only for qualifying classes and read only while isActivityClass is true.
     */
    private EnumSet<Lifecycle> methodPresent;

    public ActivityLifecycleAdapter(ClassVisitor classVisitor, ClassUtil classUtil) {
        super(classVisitor);
        this.classUtil = classUtil;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);

        // Only non-Android classes whose super class is an Android class and which are subclasses of Activity
        isActivityClass = !name.startsWith("android/") &&                    // Not Android already
                             superName.startsWith("android/") &&              // But we check if the super class is Android
                             classUtil.getCommonSuperClass(ACTIVITY_CLASS_NAME, name).equals(ACTIVITY_CLASS_NAME);   // And the class is an Activity

        // Example: com/example/Main extending android/app/ListActivity qualifies. A class
        // extending com/example/BaseActivity does not, even if it is an Activity, because its
        // superName is outside android/.
        if (isActivityClass){
            logInjectedWithLineNumber("Found a direct descendant of android.app.Activity class: %s", className);
            methodPresent = EnumSet.noneOf(Lifecycle.class);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor nextVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        Lifecycle lifecycle;
        MethodVisitor methodVisitor;

        // Both name and descriptor must match. For example, onCreate(Landroid/os/Bundle;)V is
        // wrapped, but an overload such as onStart(I)V is not, and onStart()V is still generated
        // later.
        if (nextVisitor != null && isActivityClass && (lifecycle = LIFECYCLE_MAP.get(name)) != null && lifecycle.methodDesc.equals(desc)) {
            bciSummary.featureInjected(BCIRunSummary.Feature.ANR, className);

            methodPresent.add(lifecycle);
            methodVisitor = new ActivityMethodVisitor(access, name, nextVisitor, desc, lifecycle);
        } else {
            // Methods that are not lifecycle methods still get a BaseMethodVisitor, so line
            // numbers keep being tracked for log messages.
            methodVisitor = new BaseMethodVisitor(nextVisitor, access, name, desc);
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        if (isActivityClass) {

            // Example: a class defining only onCreate and onResume gets onStart, onRestart,
            // onPause, onStop and onDestroy generated.
            EnumSet<Lifecycle> methodsNotImplemented = EnumSet.complementOf(methodPresent);
            if (!methodsNotImplemented.isEmpty()) {
                bciSummary.featureInjected(BCIRunSummary.Feature.ANR, className);
                for (Lifecycle toAdd : methodsNotImplemented) {
                    // Calling super.visitMethod skips this class's visitMethod, so generated
                    // methods are neither wrapped nor added to methodPresent.
                    MethodVisitor mv = super.visitMethod(ACC_PROTECTED, toAdd.methodName, toAdd.methodDesc, null, null);
                    mv.visitCode();

                    // Calls super.onXxx
                    mv.visitVarInsn(ALOAD, 0);
                    // Only onCreate takes an argument, the Bundle in local 1, and it is forwarded
                    // to the super call.
                    if (toAdd == Lifecycle.ON_CREATE) {
                        mv.visitVarInsn(ALOAD, 1);
                    }
                    mv.visitMethodInsn(INVOKESPECIAL, ACTIVITY_CLASS_NAME, toAdd.methodName, toAdd.methodDesc);

                    // Calls instrumentation callback
                    mv.visitVarInsn(ALOAD, 0);
                    // In generated methods the callback follows the super call. In wrapped methods
                    // it comes first.
                    mv.visitMethodInsn(INVOKESTATIC, INSTRUMENTATION_CLASS_NAME, toAdd.instrumentationMethodName, ACTIVITY_CALL_DESC);

                    mv.visitInsn(RETURN);
                    // Stack and locals hold "this", and the Bundle for onCreate.
                    int size = toAdd == Lifecycle.ON_CREATE ? 2 : 1;
                    mv.visitMaxs(size, size);
                    mv.visitEnd();
                    logInjectedWithLineNumber("Finished injecting method: %s into class %s", toAdd.methodName, className);
                }
            }
        }
        super.visitEnd();
    }


    /**
     * Emits the callback as the first instruction of a matched lifecycle method, passing this as
     * the Activity.
     */
    private class ActivityMethodVisitor extends BaseMethodVisitor {
        final Lifecycle lifecycle;

        public ActivityMethodVisitor(int access, String name, MethodVisitor methodVisitor, String desc, Lifecycle lifecycle) {
            super(methodVisitor, access, name, desc);
            this.lifecycle = lifecycle;
        }

        @Override
        public void visitCode() {
            mv.visitCode();

            // Load the activity
            mv.visitVarInsn(ALOAD, 0);

            mv.visitMethodInsn(INVOKESTATIC, INSTRUMENTATION_CLASS_NAME, lifecycle.instrumentationMethodName, ACTIVITY_CALL_DESC);

            logInjectedWithOnlySourceInfo("Finished injecting call to %s.%s at %s.%s", INSTRUMENTATION_CLASS_NAME, lifecycle.instrumentationMethodName, className, methodName);
        }
    }

    /**
     * Creates one adapter per delegate visitor, all sharing the same ClassUtil.
     */
    public static class Factory implements IAdapterFactory {
        private final ClassUtil classUtil;

        public Factory(ClassUtil classUtil) {
            this.classUtil = classUtil;
        }

        @Override
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            return new ActivityLifecycleAdapter(delegate, classUtil);
        }
    }

    private static final String VOID_RETURN_NO_PARAM = "()V";
    /**
     * Every callback takes one Activity and returns void.
     */
    private static final String ACTIVITY_CALL_DESC = "(L" + ACTIVITY_CLASS_NAME + ";)V";

    public enum Lifecycle {
        ON_CREATE("onCreate", "(Landroid/os/Bundle;)V"),
        ON_START("onStart", VOID_RETURN_NO_PARAM),
        ON_RESTART("onRestart", VOID_RETURN_NO_PARAM),
        ON_RESUME("onResume", VOID_RETURN_NO_PARAM),
        ON_PAUSE("onPause", VOID_RETURN_NO_PARAM),
        ON_STOP("onStop", VOID_RETURN_NO_PARAM),
        ON_DESTROY("onDestroy", VOID_RETURN_NO_PARAM);

        public final String methodName;
        public final String methodDesc;
        public final String instrumentationMethodName;
        Lifecycle(String methodName, String methodDesc) {
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            // Example: onPause maps to the callback onPauseCalled.
            this.instrumentationMethodName = methodName + "Called";
        }
    }


    /**
     * Keyed by method name only; visitMethod checks the descriptor separately.
     */
    private static final Map<String, Lifecycle> LIFECYCLE_MAP = new HashMap<String, Lifecycle>(Lifecycle.values().length);

    static {
        for (Lifecycle lifecycle : Lifecycle.values()) {
            LIFECYCLE_MAP.put(lifecycle.methodName, lifecycle);
        }
    }

}
