/*
 * Builds and writes a generated class holding one static boolean field per recorded type name.
 * Names are added during instrumentation and kept in first-seen order; writeMasterFlagsClassInto
 * then emits the class with ASM and saves it under the output root. The class has a constructor
 * that prints a message, plus an invisible annotation.
 */
package com.appdynamics.android.bci.infop;

import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Generate the class that contains one public static boolean flag for each intercepted class.
 * The name of each flag is the internal name of the intercepted class with every character
 * that is not valid in a Java identifier (such as '/') replaced by '_'.
 */
public class MasterFlagGenerator implements Opcodes {
    /**
     * Internal name; it also determines the output path of the written class file.
     */
    public static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/InfoPointRegister";
    /**
     * LinkedHashSet drops duplicates and keeps insertion order, so fields appear in the order
     * types were first recorded.
     */
    protected final Set<String> pendingClasses = new LinkedHashSet<String>();

    public void addToInterceptedList(String clazzName) {
        pendingClasses.add(clazzName);
    }

    public boolean presentInInterceptedList(String className) {
        return pendingClasses.contains(className);
    }

    private void generateMasterFlagClass(ClassVisitor classVisitor) {
        // Public, final and synthetic class targeting the Java 5 class-file version, extending
        // Object.
        classVisitor.visit(
                V1_5,
                ACC_PUBLIC | ACC_FINAL | ACC_SYNTHETIC,
                CLAZZ_NAME,
                null,
                "java/lang/Object",
                null);
        classVisitor.visitSource("InfoPointRegister.java", null);
        // Passing false makes the annotation invisible to runtime reflection.
        classVisitor.visitAnnotation("Lcom/appdynamics/eumagent/runtime/DontObfuscate;", false).visitEnd();
        addDefaultConstructor(classVisitor);

        // The descriptor of boolean is "Z".
        String descriptor = Type.getType(boolean.class).getDescriptor();
        for (String clazz : pendingClasses) {
            // For example "com/example/Widget" becomes "com_example_Widget"; '$' is kept, so
            // "a/Outer$Inner" becomes "a_Outer$Inner".
            String fieldName = toFieldName(clazz);
            FieldVisitor fv = classVisitor.visitField(
                    ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC,
                    fieldName,
                    descriptor,
                    null,
                    null);
            fv.visitEnd();
        }

        classVisitor.visitEnd();
    }

    /**
     * Rebuilds the whole class from the current list on each call, so calling it again overwrites
     * the file with the latest fields.
     */
    public void writeMasterFlagsClassInto(File rootFolder) throws IOException {
        FileOutputStream out = null;
        try {
            // COMPUTE_FRAMES also makes ASM compute max stack and locals, so the values passed to
            // visitMaxs are recalculated.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateMasterFlagClass(writer);

            // Appends the internal name's package directories plus ".class" to the root, creating
            // those directories on the next line.
            File file = new File(rootFolder.getAbsolutePath() + "/" + CLAZZ_NAME + ".class");
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(writer.toByteArray());
        } catch (Exception ex) {
            // Every failure, including an IOException, is wrapped in a new IOException with the
            // original as cause.
            throw new IOException(ex);
        } finally {
            if (out != null) {
                BuildUtils.closeQuietly(out);
            }
        }
    }

    /**
     * Emits a constructor that calls Object's constructor, prints "Instantiating" followed by the
     * dotted class name to System.out, and returns.
     */
    private void addDefaultConstructor(ClassVisitor classVisitor) {
        Label startConstructorLabel = new Label();
        Label endConstructorLabel = new Label();
        GeneratorAdapter mv = new GeneratorAdapter(classVisitor.visitMethod(
                ACC_PUBLIC, "<init>", "()V", null, null),
                ACC_PUBLIC, "<init>", "()V");

        mv.visitLabel(startConstructorLabel);
        mv.visitIntInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");

        mv.getStatic(Type.getType(System.class), "out", Type.getType(PrintStream.class));
            mv.visitLdcInsn("Instantiating " + CLAZZ_NAME.replace("/", "."));
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V");

        mv.visitInsn(RETURN);
        mv.visitLabel(endConstructorLabel);
        mv.visitLocalVariable(
                "this", "Lcom/appdynamics/eumagent/runtime/InfoPointRegister;", null, startConstructorLabel, endConstructorLabel, 0);
        // Two stack slots cover the PrintStream and String pushed for println; one local holds
        // this.
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }

    /**
     * Turn a class name into a safely usable Java identifier.
     */
    private String toFieldName(String clazzName) {
        StringBuilder builder = new StringBuilder();
        // Replaces each character that cannot be part of a Java identifier with '_' one-for-one,
        // so the output length equals the input length.
        for (int i = 0; i < clazzName.length(); i++) {
            char c = clazzName.charAt(i);
            if (Character.isJavaIdentifierPart(c)) {
                builder.append(c);
            } else {
                builder.append("_");
            }
        }
        return builder.toString();
    }
}
