/*
 * Rewrites call sites in every method of the visited class. An INVOKEVIRTUAL or INVOKEINTERFACE
 * whose owner and name equal methodToReplace and whose descriptor equals originalSignature becomes
 * an INVOKESTATIC to methodToCall with newSignature. Other instructions pass through unchanged,
 * and each replacement is counted against feature in the run summary and logged.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Replaces a call to one method with another
 *
 */
public class ReplaceMethodCallAdapter extends BaseClassVisitor {
    private final QName methodToReplace;
    private final String originalSignature;
    private final QName methodToCall;
    private final String newSignature;
    /**
     * Kept so that visitMethod can ask the delegate directly for each method visitor.
     */
    private final ClassVisitor classVisitor;
    private final BCIRunSummary.Feature feature;

    public ReplaceMethodCallAdapter(QName methodToReplace, String originalSignature, QName methodToCall, String newSignature, ClassVisitor classVisitor, BCIRunSummary.Feature feature) {
        super(classVisitor);
        this.methodToReplace = methodToReplace;
        this.originalSignature = originalSignature;
        this.methodToCall = methodToCall;
        this.newSignature = newSignature;
        this.classVisitor = classVisitor;
        this.feature = feature;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = classVisitor.visitMethod(access, name, desc, signature, exceptions);
        // When the delegate returns null for a method, null is returned without wrapping, so that
        // method is not rewritten here.
        if(methodVisitor != null) {
            methodVisitor = new BaseClassVisitor.BaseMethodVisitor(methodVisitor, access, name, desc) {

              @Override
              public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                // The receiver is already on the stack, so newSignature must take it as an extra
                // first argument; for example, replacing virtual foo(I)V on a/B needs a static
                // method with descriptor (La/B;I)V.
                boolean matched = ((opcode == Opcodes.INVOKEVIRTUAL) || (opcode == Opcodes.INVOKEINTERFACE)) && methodToReplace.equals(new QName(owner, name)) && desc.equals(originalSignature);
                if (matched) {
                  BCIRunSummary.getDefaultInstance().featureInjected(feature, ReplaceMethodCallAdapter.this.className);
                  ReplaceMethodCallAdapter.this.logInjectedWithLineNumber("Replaced %s.%s with call to %s.%s", owner, name, methodToCall.owner, methodToCall.name);
                  super.visitMethodInsn(Opcodes.INVOKESTATIC, methodToCall.owner, methodToCall.name, newSignature);
                } else {
                  super.visitMethodInsn(opcode, owner, name, desc);
                }
              }
            };
        }

        return methodVisitor;
    }
}
