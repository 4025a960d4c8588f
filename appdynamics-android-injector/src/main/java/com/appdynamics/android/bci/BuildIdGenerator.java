/*
 * Computes a build identifier as the MD5 hash of every class file passed to update, and at the end
 * of instrumentation writes a small generated class that carries that identifier in the name of
 * its single static boolean field. The digest accumulates bytes across calls, so the identifier
 * depends on both the contents of the classes and the order in which they are fed in.
 * generateBuildId turns the digest into lowercase hex once and caches it. getId throws until that
 * has happened. endInstrumentation runs generation itself before building and saving the class
 * file.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class BuildIdGenerator extends BCILifecycleListener.Adapter implements Opcodes {

    private static final String CLAZZ_NAME = "com/appdynamics/eumagent/runtime/BuildInfo";
    public static final String buildFieldPrefix = "appdynamicsGeneratedBuildId_";

    private final BCILogger logger = BCILogger.getLoggerFor(BuildIdGenerator.class);

    /**
     * Accumulates the bytes of every class given to update until generateBuildId finishes the
     * hash.
     */
    private final MessageDigest md5Digest;

    /**
     * Stays null until generateBuildId runs, then stays fixed for the life of this object.
     */
    private String computedId = null;

    public BuildIdGenerator() {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e, "Unable to instantiate MD5 digester...");
            throw new StopInstrumentationException("Cannot instantiate MD5 digester for computing build ids.");
        }
    }

    /**
     * Only the bytes feed the digest, so two runs over the same classes in a different order give
     * different identifiers.
     */
    public void update(String className, byte[] classContents) {
        md5Digest.update(classContents);
    }

    public void generateBuildId() {
        // MessageDigest.digest() resets the digester, so a second computation would hash nothing;
        // this guard keeps the first result instead.
        if(computedId != null) {
            logger.debug("Id already generated. Ignoring call generateBuildId()");
            return;
        }
        byte[] digest = md5Digest.digest();
        // An MD5 digest is 16 bytes, so the identifier is always 32 lowercase hex characters.
        computedId = encodeHexString(digest);
        logger.debug("Finished computing build identifier. The current identifier is  = %s", computedId);
    }

    public String getId() {
        if(computedId == null){
            throw new IllegalStateException("generateBuildId() must be called first!");
        }
        return computedId;
    }

    @Override
    public void endInstrumentation(File classesDirectory) throws IOException {
        // Must come first because generateBuildInfoClass reads the identifier through getId, which
        // throws while it is still null.
        generateBuildId();
        logger.info("Generating %s to store build ids at runtime.", CLAZZ_NAME);

        FileOutputStream out = null;

        try {
            // COMPUTE_FRAMES makes ASM derive stack map frames and also max stack and locals, so
            // the maxs passed in addDefaultConstructor do not have to be exact.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            generateBuildInfoClass(writer);
            // CLAZZ_NAME is an internal name with slashes, so the file lands in package subfolders
            // under the classes directory, ending in BuildInfo.class.
            File file = new File(classesDirectory.getAbsolutePath() +
                    File.separator +
                    CLAZZ_NAME +
                    ".class");
            // The exists check comes first because mkdirs returns false when the folder is already
            // there.
            if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                throw new IOException("Unable to create parent directory: " + file.getParentFile());
            }
            out = new FileOutputStream(file);
            out.write(writer.toByteArray());

            logger.info("Finished generating %s", CLAZZ_NAME);
        } catch (Exception ex) {
            // Every failure, including the IOException thrown above for the parent folder, reaches
            // the caller wrapped in a new IOException.
            throw new IOException(ex);
        } finally {
            if (out != null) {
                BuildUtils.closeQuietly(out);
            }
        }
    }

    private void generateBuildInfoClass(ClassWriter classVisitor) {
        classVisitor.visit(V1_5,
                ACC_PUBLIC | ACC_SYNTHETIC | ACC_FINAL,
                CLAZZ_NAME,
                null,
                "java/lang/Object",
                null);

        classVisitor.visitSource("BuildInfo.java", null);

        AnnotationVisitor annotationVisitor = classVisitor.visitAnnotation("Lcom/appdynamics/eumagent/runtime/DontObfuscate;", false);
        annotationVisitor.visitEnd();

        addDefaultConstructor(classVisitor);

        String descriptor = Type.getType(boolean.class).getDescriptor();
        final String fieldName = buildFieldPrefix + getId();
        FieldVisitor fv = classVisitor.visitField(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC,
                fieldName,
                descriptor,
                null,
                null);
        fv.visitEnd();

        classVisitor.visitEnd();
    }

    /**
     * Builds a constructor that only loads this and calls Object's no-argument constructor before
     * returning.
     */
    private void addDefaultConstructor(ClassVisitor classVisitor) {
        // Method Header
        Label startConstructorLabel = new Label();
        Label	endConstructorLabel = new Label();

        MethodVisitor mv = classVisitor.visitMethod(
                ACC_PUBLIC,
                "<init>",
                "()V", null, null);
        GeneratorAdapter gen = new GeneratorAdapter(mv, ACC_PUBLIC, "<init>", "()V");
        gen.visitLabel(startConstructorLabel);
        gen.visitIntInsn(ALOAD, 0);
        gen.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
        gen.visitInsn(RETURN);
        gen.visitLabel(endConstructorLabel);
        gen.visitMaxs(2, 1);
        gen.visitEnd();
    }

    /**
     * Writes two hex digits per byte, high nibble first; for the byte 0xA5 (-91), 0xF0 & -91 is
     * 0xA0, shifted right by 4 gives 10 for 'a', and 0x0F & -91 gives 5, so the pair is "a5"; an
     * empty array gives an empty string.
     */
    public static String encodeHexString(final byte[] data) {
        final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int l = data.length;
        final char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return new String(out);
    }
}
