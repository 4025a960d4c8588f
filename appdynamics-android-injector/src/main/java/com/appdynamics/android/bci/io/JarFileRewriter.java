/*
 * Copies an input jar to an output jar entry by entry, passing .class entries through the rewriter
 * and copying others byte-for-byte. The input manifest is handed to the output stream at creation,
 * and directory entries become empty entries. Begin and end calls on the rewriter bracket the
 * whole copy, and the end call runs before the streams close.
 */
package com.appdynamics.android.bci.io;

import com.appdynamics.android.bci.ClassStreamRewriter;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class JarFileRewriter {
    private static final int BUFFER_SIZE = 8192;
    private final File outJarFile;
    private final File inJarFile;
    private final ClassStreamRewriter rewriter;
    private final IStreamFactory streamFactory;
    /**
     * Allocated once and reused for copying every non-class entry.
     */
    private final byte[] buffer;

    public JarFileRewriter(
            File outJarFile,
            File inJarFile,
            ClassStreamRewriter rewriter,
            IStreamFactory streamFactory) {
        this.outJarFile = outJarFile;
        this.inJarFile = inJarFile;
        this.rewriter = rewriter;
        this.streamFactory = streamFactory;
        this.buffer = new byte[BUFFER_SIZE];
    }

    public void rewrite() throws IOException {
        rewriter.beginInstrumentationOfClassContainer(inJarFile);
        JarInputStream is = null;
        JarOutputStream os = null;
        try {
            is = streamFactory.getJarInputStream(streamFactory.getInputStream(inJarFile));
            // The manifest read from the input jar is passed when the output stream is created,
            // rather than being copied as a normal entry.
            os = streamFactory.getJarOutputStream(streamFactory.getOutputStream(outJarFile), is.getManifest());
            rewrite(os, is);
        } finally {
            rewriter.endInstrumentationOfClassContainer(inJarFile);
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    private void rewrite(JarOutputStream out, JarInputStream in) throws IOException {
        // Create a JarEntry and put it to the JarOutputStream
        JarEntry entry;
        while ((entry = in.getNextJarEntry()) != null) {
            // Only the name is carried over; time, size and compression settings of the input
            // entry are not copied.
            JarEntry outEntry = new JarEntry(entry.getName());
            out.putNextEntry(outEntry);

            // Read the content of the current entry from JarInputStream to JarOutputStream
            if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                // The jar input stream reports end of data at the end of the current entry, so the
                // rewriter reads just this class.
                rewriter.readInput(in);
                rewriter.writeOutput(out);
            } else if (!entry.isDirectory()) {
                int numRead;
                // -1 marks the end of the current entry, not of the whole jar.
                while ((numRead = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    out.write(buffer, 0, numRead);
                }
            }

            out.closeEntry();
        }
    }
}
