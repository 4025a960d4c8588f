package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCIRunSummary;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public class ManualInfoPointAdapter extends BaseClassVisitor {
    private static final String infoPointAnnotation = "Lcom/appdynamics/eumagent/runtime/InfoPoint;";

    public static final Type instrumentationClass = Type.getObjectType("com/appdynamics/eumagent/runtime/Instrumentation");
    private static final Type trackerType = Type.getType("Lcom/appdynamics/eumagent/runtime/CallTracker;");

    private static final Method endCallMethod = Method.getMethod("void endCall(com.appdynamics.eumagent.runtime.CallTracker, Object)");
    private static final Method beginCallMethod = Method.getMethod("com.appdynamics.eumagent.runtime.CallTracker beginCall(boolean, String, String, Object[])");

    public static class Factory implements IAdapterFactory {
        public ClassVisitor createAdapter(ClassVisitor delegate) {
            return new ManualInfoPointAdapter(delegate);
        }
    }

    public ManualInfoPointAdapter(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String signature, String[] exceptions) {
        return new BaseMethodVisitor(super.visitMethod(access, methodName, methodDesc, signature, exceptions), access, methodName, methodDesc) {

            private Label tryLabel;
            private Label endLabel;
            private int trackerRef = -1;
            private boolean interested = false;

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                // Once set, interested stays set when other annotations follow @InfoPoint.
                if (infoPointAnnotation.equals(desc)) {
                    interested = true;
                    BCIRunSummary.getDefaultInstance().featureInjected(BCIRunSummary.Feature.INFO_POINT, ManualInfoPointAdapter.this.className);
                    ManualInfoPointAdapter.this.logInjectedWithLineNumber("%s.%s is annotated with @InfoPoint. Infopoint calls will be injected into this method.",
                            ManualInfoPointAdapter.this.className, methodName);
                }
                return super.visitAnnotation(desc, visible);
            }

            @Override
            public void visitCode() {
                super.visitCode();
                if (interested) { // Note that we have to defer this until visitCode(); can't do this from visitMethod() because we can't emit instructions from there; only from here
                    // beginCall(isStatic, className, methodName, args) returns a CallTracker,
                    // which is kept in a new local for every exit path.
                    trackerRef = newLocal(trackerType);
                    push((access & Opcodes.ACC_STATIC) != 0);
                    push(ManualInfoPointAdapter.this.className);
                    push(methodName);
                    loadArgArray();
                    invokeStatic(instrumentationClass, beginCallMethod);
                    storeLocal(trackerRef);
                    // wrap the entire method in a try/finally
                    tryLabel = new Label();
                    endLabel = new Label();
                    mv.visitLabel(tryLabel);
                    ManualInfoPointAdapter.this.logInjectedWithLineNumber("Injected: %s.%s at the beginning of %s.%s", instrumentationClass.getClassName(), beginCallMethod.getName(), ManualInfoPointAdapter.this.className, methodName);
                }
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                if (interested) {
                    // A null type makes this a catch-all. The range runs from tryLabel to
                    // endLabel, and endLabel is also the handler, so the handler sits just past
                    // the code it covers. It is visited after the method's own entries, so
                    // their handlers are searched first.
                    mv.visitTryCatchBlock(tryLabel, endLabel, endLabel, null);
                    // catch-all handler: end the call, then rethrow
                    mv.visitLabel(endLabel);
                    // The stack holds only the exception here. Tracker and null are pushed,
                    // endCall consumes both, and the exception is left for ATHROW.
                    handleFinally(false);
                    mv.visitInsn(Opcodes.ATHROW);
                }
                super.visitMaxs(maxStack, maxLocals);
            }

            @Override
            protected void onMethodExit(int opcode) {
                // Called before each return instruction, while the return value is still on top of
                // the stack.
                if (interested && opcode != Opcodes.ATHROW) { // ATHROW exits are handled by the catch-all handler emitted in visitMaxs
                    handleFinally(true);
                }
            }

            private void handleFinally(boolean returning) {
                if (interested) {
                    Type returnType = Type.getReturnType(methodDesc);
                    if (!returning || Type.VOID_TYPE.equals(returnType)) { // void return type or exception
                        loadLocal(trackerRef);
                        push((String) null);
                    } else { // other return type
                        // long and double take two stack slots, so dup2 is needed to copy the
                        // whole value.
                        if (twoWordsReturnType.contains(returnType.getClassName())) {
                            dup2();
                        } else {
                            dup();
                        }
                        box(returnType);
                        loadLocal(trackerRef);
                        // Example for an int return: {value, boxed, tracker} becomes {value,
                        // tracker, boxed}, the order endCall(CallTracker, Object) takes. The
                        // original value stays below for the return.
                        swap(Type.getType(Object.class), trackerType);
                    }
                    ManualInfoPointAdapter.this.logInjectedWithLineNumber("Injected: %s.%s at the end of %s.%s", instrumentationClass.getClassName(), endCallMethod.getName(), ManualInfoPointAdapter.this.className, methodName);
                    invokeStatic(instrumentationClass, endCallMethod);
                }
            }
        };
    }

    /**
     * These are the class names Type.getClassName gives for the two-slot primitives.
     */
    private static final Set<String> twoWordsReturnType = new HashSet<String>(Arrays.asList("double", "long"));
}
