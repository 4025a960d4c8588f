/*
 * Drives class instrumentation through one ClassStreamRewriter, either for a build plugin or from
 * the command line. A plugin builds an instance and calls printStartSummary to begin the run. It
 * then calls instrumentJar and instrumentClassFiles for each input, writeExtraClassesIntoDirectory
 * to end the run, and printRunSummary last. Because all of these share one rewriter, the begin
 * call must come before any rewrite and the end call after all of them. main builds its own
 * rewriter over args[0], echoes INFO log lines to standard output, rewrites the class files and
 * ends the run in a finally block.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.bci.infop.ConstructorInvokeReplacer;
import com.appdynamics.android.bci.io.ClassFileRewriter;
import com.appdynamics.android.bci.io.IStreamFactory;
import com.appdynamics.android.bci.io.JarFileRewriter;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Command-line entry point that rewrites the class files under the directory given as args[0] in
 * place. This entry point refuses jar streams. An instance serves build plugins: one run over jars
 * and class folders through a single ClassStreamRewriter.
 */
public class Injector {
    /**
     * Shared by every jar and directory rewrite of one run; its beginInstrumentation and
     * endInstrumentation calls bracket all of them.
     */
    private final ClassStreamRewriter streamRewriter;

    /**
     * Constructor interception is on when the config holds any interceptor file. The run summary
     * is left to printRunSummary, so it is printed once.
     */
    public Injector(ClassUtil classUtil, final InjectorConfig config) {
        // The anonymous subclass hooks replacer creation so the config decides whether constructor
        // calls are replaced; for example, an empty interceptor file list yields a disabled
        // replacer.
        streamRewriter = new ClassStreamRewriter(classUtil) {
            @Override
            protected ConstructorInvokeReplacer createConstructorInvokerReplacer(ClassUtil classUtil) {
                ConstructorInvokeReplacer replacer = super.createConstructorInvokerReplacer(classUtil);
                replacer.setEnabled(!config.getInterceptorFiles().isEmpty());
                return replacer;
            }
        };
        streamRewriter.removeLifecycleListener(BCIRunSummary.getDefaultInstance());
    }

    /**
     * Begins the run and prints the start banner.
     */
    public void printStartSummary() {
        // Must run before any instrumentJar or instrumentClassFiles call, so that the rewrites
        // fall inside a begun run.
        streamRewriter.beginInstrumentation();
        BuildUtils.printInstrumentationStarting();
    }

    public void instrumentJar(File outJar, File inJar) throws IOException {
        // Streams come from BuildUtils, so the plugin's factory decides how jar entries are read
        // and written; the output jar is the first argument.
        new JarFileRewriter(outJar, inJar, streamRewriter, BuildUtils.getStreamFactory()).rewrite();
    }

    /**
     * Rewrites the class files under classesDir in place.
     */
    public void instrumentClassFiles(File classesDir) throws IOException {
        new ClassFileRewriter(classesDir, streamRewriter, BuildUtils.getStreamFactory()).rewrite();
    }

    /**
     * Ends the run: writes BuildInfo and InfoPointRegister into classesDir.
     */
    public void writeExtraClassesIntoDirectory(File classesDir) throws IOException {
        // Call only after every jar and directory has been rewritten; classesDir receives the
        // extra classes.
        streamRewriter.endInstrumentation(classesDir);
    }

    public void printRunSummary() {
        // Prints the default BCIRunSummary instance, which the adapters update through
        // featureInjected as they inject.
        BCIRunSummary.getDefaultInstance().printSummary();
    }

    public static void main(String[] args) throws Exception {
        // With no path argument, only the usage line is printed and nothing is rewritten.
        if (args.length == 0) {
            System.out.println("usage: java -jar injector.jar <path>");
        } else {
            // A per-run folder under the system temp directory, named with the current time in
            // milliseconds so that repeated runs get separate log folders.
            File logFileDir = new File(System.getProperty("java.io.tmpdir"), "Appd-androidbci_"+System.currentTimeMillis());
            logFileDir.mkdirs();
            // MultiLogger is given the log folder; the _log override formats msg with args through
            // String.format and echoes only INFO messages.
            BCILogger.setBciLogger(new BCILogger.MultiLogger(logFileDir) {
                @Override
                protected void _log(BCILogger.Level level, String msg, Object... args) {
                    if (level == BCILogger.Level.INFO) {
                        System.out.println("[INFO] " + String.format(msg, args));
                    }
                }
            });
            // The target folder is the only URL given to ClassUtil.
            ClassUtil classUtil = ClassUtil.Factory.createClassUtil(new URL[]{new File(args[0]).toURI().toURL()});
            // A plain rewriter, without the interceptor-based replacer hook and with the default
            // summary listener left registered.
            ClassStreamRewriter streamRewriter = new ClassStreamRewriter(classUtil);
            streamRewriter.beginInstrumentation();
            File rootFolder = new File(args[0]);
            // Plain file streams serve the in-place rewrite; both jar methods throw
            // UnsupportedOperationException if they are ever asked for.
            ClassFileRewriter cfr = new ClassFileRewriter(rootFolder, streamRewriter, new IStreamFactory() {
                public InputStream getInputStream(File file) throws IOException {
                    return new FileInputStream(file);
                }

                public OutputStream getOutputStream(File file) throws IOException {
                    return new FileOutputStream(file);
                }

                public JarInputStream getJarInputStream(InputStream input) throws IOException {
                    throw new UnsupportedOperationException("This entry point does not support jar instrumentation; use the ant task instead");
                }

                public JarOutputStream getJarOutputStream(OutputStream output, Manifest manifest) throws IOException {
                    throw new UnsupportedOperationException("This entry point does not support jar instrumentation; use the ant task instead");
                }
            });
            // The finally block prints the log folder and ends the run even when rewrite throws;
            // the exception still propagates out of main.
            try {
                cfr.rewrite();
            } finally {
                System.out.println("Logs are available at: " + logFileDir);
                streamRewriter.endInstrumentation(rootFolder);
            }
        }
    }
}
