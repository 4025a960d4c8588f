/*
 * An Ant task that rewrites the bytecode of the jars named by a referenced resource collection and
 * of a directory of compiled classes. execute checks the required attributes, prepares the output
 * directory and installs a logger that forwards to Ant's log. It then builds a class path from
 * every input jar, the Android jar and the classes directory, and gives it to ClassUtil. Each jar
 * gets an output file from OutputLocator and is either rewritten with one shared
 * ClassStreamRewriter or copied unchanged, and the reference is then pointed at a Path of those
 * outputs. The classes directory is rewritten last, and endInstrumentation is then called with it.
 */
package com.appdynamics.android.ant;

import com.appdynamics.android.bci.ClassStreamRewriter;
import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.io.ClassFileRewriter;
import com.appdynamics.android.bci.io.JarFileRewriter;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;
import com.appdynamics.android.util.OutputLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Custom ANT task that performs byte code injection on the jar files of a referenced resource collection
 * and on the compiled class files.
 */
public class EUMAgentInjectorTask extends Task {
    /**
     * Directory of compiled classes. It is placed last on the lookup class path and is rewritten
     * only after all jars are done.
     */
    private String classFilesPath;
    /**
     * Must resolve to a ResourceCollection of jars. After execute, the same id refers to a Path of
     * the rewritten or copied outputs instead.
     */
    private Reference jarFilesRefId;
    /**
     * Output directory for processed jars. Its parent directory is where the Ant logger writes its
     * log.
     */
    private String outputLocation;
    /**
     * Required, and used only to match a jar that must be copied rather than rewritten. It is
     * never added to the lookup class path.
     */
    private String instrumentationJarLocation;
    private String androidJarLocation;
    /**
     * Any jar whose absolute path matches a file in one of these sets is copied unchanged. An
     * empty list excludes nothing.
     */
    private List<FileSet> fileSetsToExclude = new ArrayList<FileSet>();

    public void setClassFilesPath(String classFilesPath) {
        this.classFilesPath = classFilesPath;
    }

    public void setJarFilesRefId(Reference jarFilesRefId) {
        this.jarFilesRefId = jarFilesRefId;
    }

    public void setOutputLocation(String outputLocation) {
        this.outputLocation = outputLocation;
    }

    public void setInstrumentationJarLocation(String instrumentationJarLocation) {
        this.instrumentationJarLocation = instrumentationJarLocation;
    }

    public void setAndroidJarLocation(String androidJarLocation) {
        this.androidJarLocation = androidJarLocation;
    }

    /**
     * Ant calls this once for each nested fileset element.
     */
    public void add(FileSet fileSetToExclude) {
        fileSetsToExclude.add(fileSetToExclude);
    }

    /**
     * Passes getLogDir() to MultiLogger, so it must be built only after outputLocation has been
     * checked.
     */
    private class AntLogger extends BCILogger.MultiLogger {
        protected AntLogger() throws FileNotFoundException {
            super(getLogDir());
        }

        @Override
        protected void _log(BCILogger.Level level, String msg, Object... args) {
            // Replaces %s arguments with real values
            EUMAgentInjectorTask.this.log(String.format(msg, args), asInt(level));
        }
    }

    /**
     * TRACE maps to verbose, DEBUG to debug and ERROR to error. Any other level falls back to
     * MSG_INFO.
     */
    private static int asInt(BCILogger.Level level) {
        switch (level) {
            case TRACE:
                return Project.MSG_VERBOSE;
            case DEBUG:
                return Project.MSG_DEBUG;
            case ERROR:
                return Project.MSG_ERR;
            default:
                return Project.MSG_INFO;
        }
    }

    /**
     * Returns the parent of outputLocation, creating it and any missing ancestors. A failed mkdirs
     * becomes a BuildException.
     */
    private File getLogDir() {
        File outputDir = new File(outputLocation).getParentFile();
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new BuildException("Unable to create directory: " + outputDir);
            }
        }
        return outputDir;
    }

    @Override
    public void init() throws BuildException {

    }

    @Override
    public void execute() throws BuildException {
        // Must run first, because every later step dereferences these attributes.
        checkPreconditions();

        File outputDir = new File(outputLocation);

        try {
            BuildUtils.prepareOutputDirectory(outputDir);
        } catch (Exception e) {
            throw new BuildException("Error preparing output directory", e);
        }

        try {
            // Installs the logger as the shared BCILogger, which the rewriting loop and
            // handleFatalException then fetch through getBciLogger.
            BCILogger.setBciLogger(new AntLogger());
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        }

        // Any referenced object that is not a ResourceCollection ends in the BuildException of the
        // else branch.
        Object o = jarFilesRefId.getReferencedObject(getProject());
        File classFilesPathFile = new File(classFilesPath);
        if (o instanceof ResourceCollection) {
            ResourceCollection c = (ResourceCollection) o;
            Iterator i = c.iterator();
            List<File> jarFiles = new ArrayList<File>();
            List<URL> classPathsAsURLS = new ArrayList<URL>();
            try {
                while (i.hasNext()) {
                    Object obj = i.next();
                    // Each resource becomes a File through its toString text.
                    File file = new File(obj.toString());
                    jarFiles.add(file);
                    classPathsAsURLS.add(file.toURI().toURL());
                }
                // The lookup path lists the input jars first, then the Android jar, then the
                // classes directory.
                File androidJarFile = new File(androidJarLocation);
                classPathsAsURLS.add(androidJarFile.toURI().toURL());
                classPathsAsURLS.add(classFilesPathFile.toURI().toURL());
            } catch (MalformedURLException e) {
                throw new BuildException(e);
            }

            URL[] urls = classPathsAsURLS.toArray(new URL[classPathsAsURLS.size()]);

            ClassUtil classUtil = ClassUtil.Factory.createClassUtil(urls);
            ClassStreamRewriter streamRewriter = new ClassStreamRewriter(classUtil);
            // Called once before any jar or class file is processed. It is paired with
            // endInstrumentation after the class files are done.
            streamRewriter.beginInstrumentation();
            OutputLocator locator = new OutputLocator(new File(outputLocation));
            // All output locations are handed out in input order before any work starts. If the
            // same jar is listed twice, its key keeps the later location, and both passes write to
            // that one file.
            Map<File, File> inputToOutputFileMap = new LinkedHashMap<File, File>();

            for (File f : jarFiles) {
                inputToOutputFileMap.put(f, locator.getOutputLocation());
            }

            // Holds the output files in input order, copied ones included, so the replacement path
            // covers every original jar.
            Path newPath = new Path(getProject());

            BCILogger bciLogger = BCILogger.getBciLogger();

            for (File f : jarFiles) {
                File outputFile = inputToOutputFileMap.get(f);
                Path path = new Path(getProject());
                path.setLocation(outputFile);
                newPath.add(path);

                if (shouldDoBCIOn(f)) {
                    bciLogger.info("Rewriting %s to %s", f.getAbsoluteFile(), outputFile.getAbsoluteFile());
                    try {
                        JarFileRewriter jarRewriter = new JarFileRewriter(outputFile, f, streamRewriter, BuildUtils.getStreamFactory());
                        jarRewriter.rewrite();
                    } catch (Throwable e) {
                        handleFatalException("Error rewriting " + f.getAbsoluteFile() + " to " + outputFile.getAbsoluteFile() + ": " + e.getMessage(), e);
                    }
                } else {
                    bciLogger.info("Copying %s to %s", f.getAbsoluteFile(), outputFile.getAbsoluteFile());
                    try {
                        BuildUtils.copyFile(outputFile, f);
                    } catch (Throwable e) {
                        handleFatalException("Error copying " + f.getAbsoluteFile() + " to " + outputFile.getAbsoluteFile() + ": " + e.getMessage(), e);
                    }
                }
            }

            // Registering under the original id replaces the old reference, so later targets using
            // that id see the outputs.
            getProject().addReference(jarFilesRefId.getRefId(), newPath);

            ClassFileRewriter cfr = new ClassFileRewriter(classFilesPathFile, streamRewriter, BuildUtils.getStreamFactory());
            try {
                cfr.rewrite();
                // Reached only if rewriting the class files succeeded.
                streamRewriter.endInstrumentation(classFilesPathFile);
            } catch (IOException e) {
                handleFatalException("Error performing byte code injection", e);
            }
        } else throw new BuildException("jarFilesRefId is not a resource collection");
    }

    /**
     * Messages use the attribute names in lower case. The exclusion list is optional and is not
     * checked.
     */
    private void checkPreconditions() throws BuildException {
        throwIfNull(classFilesPath, "classfilespath");
        throwIfNull(instrumentationJarLocation, "instrumentationjarlocation");
        throwIfNull(androidJarLocation, "androidjarlocation");
        throwIfNull(jarFilesRefId, "jarfilesrefid");
        throwIfNull(outputLocation, "outputlocation");

        log("Path to class files: " + classFilesPath);
        log("Path to instrumentation jar: " + instrumentationJarLocation);
        log("Path to Android jar: " + androidJarLocation);
    }

    private void throwIfNull(Object value, String prop) throws BuildException {
        if (value == null) {
            throw new BuildException("Required property " + prop + " not set.");
        }
    }

    /**
     * Never returns normally: it always logs and then throws.
     */
    private void handleFatalException(String message, Throwable e) throws BuildException {
        BCILogger.getBciLogger().error(message, e);
        throw new BuildException(message, e);
    }

    /**
     * Paths are compared in absolute form. Non-file resources in an exclusion set are ignored.
     * Each call walks every excluded set, so the cost grows with the number of jars times the
     * number of excluded files.
     */
    private boolean shouldDoBCIOn(File f) {
        File instrumentationJar = new File(instrumentationJarLocation);
        if (f.getAbsolutePath().equals(instrumentationJar.getAbsolutePath())) {
            return false;
        }

        for (FileSet fs : fileSetsToExclude) {
            Iterator resourceIterator = fs.iterator();
            while (resourceIterator.hasNext()) {
                Object resource = resourceIterator.next();
                if (resource instanceof FileResource) {
                    File resourceFile = ((FileResource) resource).getFile();
                    if (resourceFile.getAbsolutePath().equals(f.getAbsolutePath())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
