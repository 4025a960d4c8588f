package com.appdynamics.stubs.gradle;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GradleHostTest {

    @Test
    public void pluginNamesTheCompilerPluginForEveryCompilation() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GradleHost.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String kotlinc = " compiler plugin com.appdynamics:appdynamics-kotlin-compiler-plugin:25.9.0, id com.appdynamics.kotlin.compiler, options: none\n";
        assertEquals("main:" + kotlinc + "test:" + kotlinc, out.toString("UTF-8"));
    }
}
