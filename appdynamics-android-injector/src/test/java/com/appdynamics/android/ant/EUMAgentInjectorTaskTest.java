/*
 * Runs the Ant task through a build.xml copied from the test resources into a temporary folder
 * that serves as the project's base directory. The test builds a lib folder of three jars and a
 * class folder, then runs target "inject". It checks that the Path reference "jars" lists outputs
 * under out/jars: the app jar rewritten, the other two copied byte for byte. It also checks that
 * the class folder was rewritten in place, gained the generated runtime classes, and that a log
 * was written. A second target, "missing", must fail with the task's message for an unset
 * attribute.
 */
package com.appdynamics.android.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.appdynamics.android.bci.Samples;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.Path;
import org.junit.Test;

public class EUMAgentInjectorTaskTest {

    @Test
    public void taskRewritesThePathsJarsAndTheClassFolder() throws Exception {
        File dir = Files.createTempDirectory("ant").toFile();
        File lib = new File(dir, "lib");
        lib.mkdirs();
        // app.jar holds HttpSample, which is the only jar whose output must differ from its input.
        Samples.jar(new File(lib, "app.jar"), "sample/HttpSample");
        File runtime = Samples.jar(new File(lib, "runtime.jar"), "com/appdynamics/eumagent/runtime/InstrumentationCallbacks");
        File keep = Samples.jar(new File(lib, "keep.jar"), "sample/InfoPoints");
        // The samples are moved to dir/classes, the folder the assertions below read from after
        // the run.
        assertTrue(Samples.classFolder().renameTo(new File(dir, "classes")));

        Project project = project(dir);
        project.executeTarget("inject");

        String[] jars = ((Path) project.getReference("jars")).list();
        assertEquals(3, jars.length);
        // Outputs are told apart by bytes. A jar equal to runtime.jar or keep.jar counts as a
        // copy; any other output must reference requestAboutToBeSent in HttpSample's constant
        // pool.
        int copies = 0;
        for (String jar : jars) {
            File output = new File(jar);
            assertEquals(new File(dir, "out/jars"), output.getParentFile());
            byte[] bytes = Samples.read(output);
            if (Arrays.equals(Samples.read(runtime), bytes) || Arrays.equals(Samples.read(keep), bytes)) {
                copies++;
            } else {
                assertTrue(Samples.entry(output, "sample/HttpSample.class").contains("requestAboutToBeSent"));
            }
        }
        // Exactly two of the three outputs are plain copies.
        assertEquals(2, copies);
        assertTrue(new String(Samples.read(new File(dir, "classes/sample/InfoPoints.class")), "UTF-8").contains("beginCall"));
        assertTrue(new File(dir, "classes/com/appdynamics/eumagent/runtime/BuildInfo.class").isFile());
        assertTrue(new File(dir, "classes/com/appdynamics/eumagent/runtime/InfoPointRegister.class").isFile());
        assertTrue(new File(dir, "out/appdynamics_eum_android_bci.log").isFile());
    }

    @Test
    public void missingAttributeFailsTheBuild() throws Exception {
        try {
            project(Files.createTempDirectory("ant").toFile()).executeTarget("missing");
            fail();
        } catch (BuildException e) {
            assertEquals("Required property classfilespath not set.", e.getMessage());
        }
    }

    private static Project project(File dir) throws Exception {
        File buildFile = new File(dir, "build.xml");
        Samples.write(buildFile, BuildUtils.copyStream(EUMAgentInjectorTaskTest.class.getResourceAsStream("/build.xml")).toByteArray());
        Project project = new Project();
        project.init();
        // Surefire sets the system property basedir; the build file's folder is meant.
        project.setBasedir(dir.getPath());
        // Points android.jar at the jar on the test class path that holds Activity. It is set
        // before configureProject so the build file sees it while parsing.
        project.setUserProperty("android.jar", new File(Activity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        ProjectHelper.configureProject(project, buildFile);
        return project;
    }
}
