/*
 * Runs Injector.main on a fresh copy of the samples and compares HttpSample's output before and
 * after, then checks that the generated runtime classes were written into the folder. With no
 * argument, main must print its usage line.
 */
package com.appdynamics.android.bci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class InjectorTest {

    @Test
    public void commandRewritesTheClassFolderInPlace() throws Exception {
        File dir = Samples.classFolder();
        // Runs HttpSample from a second copy that main never touches.
        String plain = Samples.run(Samples.loader(Samples.classFolder()), "sample.HttpSample");

        Injector.main(new String[]{dir.getPath()});

        String instrumented = Samples.run(Samples.loader(dir), "sample.HttpSample");
        assertTrue(instrumented, instrumented.contains("[runtime] requestAboutToBeSent http://localhost/ok\n"
                + "[runtime] requestSent http://localhost/ok\n"));
        // Removing every "[runtime]" line must leave exactly the original output, so the rewrite
        // adds lines and changes nothing else.
        assertEquals(plain, instrumented.replaceAll("\\[runtime\\].*\n", ""));
        assertTrue(new File(dir, "com/appdynamics/eumagent/runtime/BuildInfo.class").isFile());
        assertTrue(new File(dir, "com/appdynamics/eumagent/runtime/InfoPointRegister.class").isFile());
    }

    @Test
    public void commandWithoutArgumentPrintsUsage() throws Exception {
        // Samples.invoke captures System.out, so the usage line must be printed there.
        assertEquals("usage: java -jar injector.jar <path>\n",
                Samples.invoke(null, Injector.class.getMethod("main", String[].class), (Object) new String[0]));
    }
}
