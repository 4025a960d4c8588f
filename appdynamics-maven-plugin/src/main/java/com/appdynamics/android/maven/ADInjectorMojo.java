/*
 * Maven goal that rewrites the bytecode of a project's compiled classes and of its dependency
 * jars. It first routes the bytecode tool's logging into the Maven log, then builds a classpath
 * from the resolved artifacts plus the classes directory and creates an Injector configured with
 * any interceptor files. Each artifact is then either instrumented or copied into an
 * "instrumented-jars" directory beside the classes directory, and the artifact is repointed at
 * that output. Finally the compiled classes are instrumented in place and the injector's extra
 * classes are written alongside them.
 */
package com.appdynamics.android.maven;

import com.appdynamics.android.bci.ClassUtil;
import com.appdynamics.android.bci.Injector;
import com.appdynamics.android.bci.InjectorConfig;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.util.BuildUtils;
import com.appdynamics.android.util.OutputLocator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Compile-scope dependency resolution is required so that project.getArtifacts() returns artifacts
 * with files attached; both the classpath and the jar loop rely on that.
 */
@Mojo(name = "adinject",
        defaultPhase = LifecyclePhase.COMPILE,
        requiresDependencyResolution = ResolutionScope.COMPILE)
public class ADInjectorMojo extends AbstractMojo {

    /**
     * The maven project.
     */
    @Parameter( defaultValue = "${project}", required = true, readonly = true )
    private MavenProject project;

    /**
     * Paths of interceptor files added to the injector configuration.
     */
    @Parameter(required = false, readonly = true)
    private List<String> interceptorFiles;

    /**
     * Artifacts in these scopes are copied without injection.
     */
    private static final List<String> EXCLUDED_DEPENDENCY_SCOPES = Arrays.asList("provided", "system", "import");

    public void execute() throws MojoExecutionException {
        File classDir = new File(project.getBuild().getOutputDirectory());
        try {
            // The logger is built on the parent of the classes directory. Its override routes INFO
            // to info and ERROR to error, and sends every other level to debug.
            BCILogger.setBciLogger(new BCILogger.MultiLogger(classDir.getParentFile()) {
                @Override
                protected void _log(BCILogger.Level level, String msg, Object... args) {
                    // The message is always treated as a format string, even when no arguments are
                    // passed.
                    msg = String.format(msg, args);
                    switch (level) {
                        case INFO:
                            ADInjectorMojo.this.getLog().info(msg);
                            break;
                        case ERROR:
                            ADInjectorMojo.this.getLog().error(msg);
                            break;
                        default:
                            ADInjectorMojo.this.getLog().debug(msg);
                    }
                }
            });
        } catch (Exception e) {
            throw new MojoExecutionException("Error setting up logger", e);
        }
        try {
            System.out.println("Classes directory: " + classDir);

            // For example, target/classes gives target/instrumented-jars.
            File outputLocation = new File(classDir.getParentFile() + File.separator + "instrumented-jars");

            // determine the classpath for BCI.
            List<URL> classPathsAsURLs = getCompileClassPathAsURL(this.project.getArtifacts());
            // The classes directory is appended after every dependency, and the list stays mutable
            // for this reason.
            classPathsAsURLs.add(classDir.toURI().toURL());

            ClassUtil classUtil = ClassUtil.Factory.createClassUtil(classPathsAsURLs.toArray(new URL[classPathsAsURLs.size()]));
            InjectorConfig config = new InjectorConfig();

            // The list is null when no interceptorFiles are configured, so the loop is skipped.
            if (interceptorFiles != null) {
                for (String file : interceptorFiles) {
                    config.addInterceptorFiles(file);
                }
            }

            Injector injector = new Injector(classUtil, config);
            injector.printStartSummary();

            try {
                BuildUtils.prepareOutputDirectory(outputLocation);
            } catch (Exception e) {
                throw new MojoExecutionException("Error preparing output directory", e);
            }

            OutputLocator outputLocator = new OutputLocator(outputLocation);
            System.out.println("List of build artifacts (" + project.toString() + " ):");
            for (Artifact artifact : project.getArtifacts()) {
                // An output location is taken for every artifact before choosing between injecting
                // and copying, so skipped jars also land in the output directory.
                File destFile = outputLocator.getOutputLocation();
                if (shouldDoBCIOnJar(artifact)) {
                    System.out.print("Injecting: ");
                    try {
                        // If instrumentation throws anything, any partial output is deleted and
                        // the original jar is copied instead, so the build carries on with
                        // unmodified code.
                        injector.instrumentJar(destFile, artifact.getFile());
                    } catch (Throwable t) {
                        // Copy jar on failure and continue
                        getLog().warn("Unable to rewrite " + artifact.getFile() + ", copying instead");
                        destFile.delete();
                        copy(destFile, artifact.getFile());
                    }
                } else {
                    copy(destFile, artifact.getFile());
                }
                System.out.print(artifact.getFile().getAbsolutePath());
                System.out.println(" -> ");
                System.out.println(destFile);

                // Point the artifact at the output jar
                artifact.setFile(destFile);
            }

            try {
                // Class files are rewritten in place inside the classes directory, and extra
                // classes from the injector are then written into the same directory.
                injector.instrumentClassFiles(classDir);
                injector.writeExtraClassesIntoDirectory(classDir);
                injector.printRunSummary();
                System.out.println("Done");
            } catch (IOException e) {
                throw new MojoExecutionException("Error performing byte code injection", e);
            }
        } catch (IOException ex) {
            // IOExceptions not caught by the inner blocks end up here, such as
            // MalformedURLException from classpath URL conversion.
            throw new MojoExecutionException("Error building classpath", ex);
        }
    }

    /**
     * The destination comes first and the source second, matching BuildUtils.copyFile.
     */
    private void copy(File destFile, File sourceFile) throws MojoExecutionException {
        System.out.print("Copying: ");
        try {
            BuildUtils.copyFile(destFile, sourceFile);
        } catch (Exception e) {
            throw new MojoExecutionException("Error copying jar", e);
        }
    }

    private boolean shouldDoBCIOnJar(Artifact jar) {
        // For example, a "compile"-scope jar with artifactId "guava" gives true, while
        // "appdynamics-runtime" or a "provided" jar gives false. A null scope is not in the list,
        // so it gives true.
        return !"appdynamics-runtime".equals(jar.getArtifactId()) && !EXCLUDED_DEPENDENCY_SCOPES.contains(jar.getScope());
    }

    /**
     * Produces one URL per artifact, in the collection's iteration order.
     */
    private List<URL> getCompileClassPathAsURL(Collection<Artifact> artifacts) throws MalformedURLException {
        ArrayList<URL> urls = new ArrayList<URL>();
        for(Artifact artifact : artifacts) {
            urls.add(artifact.getFile().toURI().toURL());
        }
        return urls;
    }

}
