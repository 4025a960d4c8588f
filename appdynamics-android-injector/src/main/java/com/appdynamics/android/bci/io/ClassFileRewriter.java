/*
 * Instruments every .class file under a root directory in place. The walk is bracketed by begin
 * and end calls on the rewriter, and the end call runs even when a file fails. Each class file is
 * read fully through the stream factory, transformed, then written back to the same file; other
 * files are skipped.
 */
package com.appdynamics.android.bci.io;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.bci.ClassStreamRewriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassFileRewriter {
    private final File root;
    private final ClassStreamRewriter rewriter;
    private final IStreamFactory streamFactory;

    public ClassFileRewriter(
            File root,
            ClassStreamRewriter rewriter,
            IStreamFactory streamFactory) {
        this.root = root;
        this.rewriter = rewriter;
        this.streamFactory = streamFactory;
    }

    public void rewrite() throws IOException {
        rewriter.beginInstrumentationOfClassContainer(root);
        try {
            rewrite(root);
        } finally {
            // Runs even when the walk throws, so the container is always closed off on the
            // rewriter.
            rewriter.endInstrumentationOfClassContainer(root);
        }
    }

    /**
     * Recurses depth-first; a path that is neither a .class file nor a directory is ignored.
     */
    private void rewrite(File file) throws IOException {
        if (file.isFile() && file.getName().endsWith(".class")) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = streamFactory.getInputStream(file);
                rewriter.readInput(is);

                // The output is opened only after readInput has consumed the input, since both
                // streams target the same file.
                os = streamFactory.getOutputStream(file);
                rewriter.writeOutput(os);
            } catch (StopInstrumentationException ex) {
                //  Propagated unchanged so that instrumentation stops.
                throw ex;
            } catch (Exception e) {
                // Any other failure is wrapped with the file's absolute path so the failing class
                // can be identified.
                throw new IOException("Unexpected error performing byte code injection on file " + file
                        .getAbsoluteFile(), e);
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                rewrite(f);
            }
        }
    }
}
