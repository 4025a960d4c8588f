package com.appdynamics.android.bci;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Sits next to the frame-computing LoadingClassWriter: each method is held whole and handed on at
 * its end, so try/catch blocks visited late still come first and every method gets its visitMaxs.
 * JSR/RET subroutines, which the writer can't take, are inlined on the way.
 */
public class PreprocessAdapter extends ClassVisitor {

    public PreprocessAdapter(ClassVisitor cv) {
        super(Opcodes.ASM4, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return mv == null ? null : new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    }
}
