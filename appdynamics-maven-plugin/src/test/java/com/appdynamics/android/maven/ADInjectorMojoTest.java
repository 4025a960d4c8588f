/*
 * Runs ADInjectorMojo on a hand-built MavenProject whose output directory holds the samples, with
 * artifacts that point at temporary jars. The goal must move every artifact's file into
 * target/instrumented-jars. Only the jar holding HttpSample may change; the runtime and Android
 * jars must stay byte-for-byte copies. The class folder must be rewritten in place and gain
 * BuildInfo. execute, artifact and registerFlags are shared with the interceptor test, and without
 * interceptor files the InfoPointRegister class must have no fields.
 */
package com.appdynamics.android.maven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appdynamics.android.bci.Samples;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.junit.Test;

public class ADInjectorMojoTest {

    @Test
    public void goalRewritesOrCopiesEachJarAndRewritesTheClasses() throws Exception {
        File tmp = Files.createTempDirectory("deps").toFile();
        Artifact lib = artifact("lib", "compile", Samples.jar(new File(tmp, "lib.jar"), "sample/HttpSample"));
        Artifact runtime = artifact("appdynamics-runtime", "compile",
                Samples.jar(new File(tmp, "runtime.jar"), "com/appdynamics/eumagent/runtime/InstrumentationCallbacks"));
        // A provided-scope artifact backed by the jar on the test class path that holds Activity.
        Artifact android = artifact("android", "provided", new File(Activity.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // The original files are kept here because the goal changes each artifact's file, as the
        // loop below asserts.
        File runtimeJar = runtime.getFile();
        File androidJar = android.getFile();

        // null interceptor files, the same as leaving the parameter unset.
        File target = execute(null, lib, runtime, android);

        File jars = new File(target, "instrumented-jars");
        for (Artifact artifact : Arrays.asList(lib, runtime, android)) {
            // Every artifact is moved, whatever its scope.
            assertEquals(jars, artifact.getFile().getParentFile());
        }
        assertTrue(Samples.entry(lib.getFile(), "sample/HttpSample.class").contains("requestAboutToBeSent"));
        assertArrayEquals(Samples.read(runtimeJar), Samples.read(runtime.getFile()));
        assertArrayEquals(Samples.read(androidJar), Samples.read(android.getFile()));
        assertTrue(new String(Samples.read(new File(target, "classes/sample/InfoPoints.class")), "UTF-8").contains("beginCall"));
        assertTrue(new File(target, "classes/com/appdynamics/eumagent/runtime/BuildInfo.class").isFile());
        // With no interceptor file, the register class is generated with no fields.
        assertTrue(registerFlags(target).isEmpty());
    }

    /**
     * Runs the goal on a project whose classes are the samples; returns its build directory.
     */
    static File execute(List<String> interceptorFiles, Artifact... artifacts) throws Exception {
        File target = Files.createTempDirectory("target").toFile();
        // The goal reads the samples from target/classes and rewrites them there.
        assertTrue(Samples.classFolder().renameTo(new File(target, "classes")));
        MavenProject project = new MavenProject();
        project.getBuild().setOutputDirectory(new File(target, "classes").getPath());
        // LinkedHashSet keeps the artifacts in the order given.
        project.setArtifacts(new LinkedHashSet<Artifact>(Arrays.asList(artifacts)));
        ADInjectorMojo mojo = new ADInjectorMojo();
        set(mojo, "project", project);
        set(mojo, "interceptorFiles", interceptorFiles);
        mojo.execute();
        return target;
    }

    static Artifact artifact(String artifactId, String scope, File file) {
        Artifact artifact = new DefaultArtifact("com.appdynamics", artifactId, "1.0", scope, "jar", null, new DefaultArtifactHandler("jar"));
        artifact.setFile(file);
        return artifact;
    }

    static List<String> registerFlags(File target) throws Exception {
        // A null parent loads the register class only from the class folder.
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(target, "classes").toURI().toURL()}, null);
        List<String> flags = new ArrayList<String>();
        for (Field field : loader.loadClass("com.appdynamics.eumagent.runtime.InfoPointRegister").getDeclaredFields()) {
            flags.add(field.getName());
        }
        return flags;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the mojo's own class, not at its superclasses.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
