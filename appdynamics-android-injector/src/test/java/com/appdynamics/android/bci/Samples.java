package com.appdynamics.android.bci;

import com.appdynamics.android.util.BuildUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Test helper: copies the compiled test inputs (package sample) out of the class path, builds jars
 * of them, and runs them with a folder's classes ahead of the class path.
 */
public class Samples {
    public static final String[] CLASSES = {"sample/HttpSample", "sample/InfoPoints", "sample/SampleActivity"};

    public static byte[] bytes(String name) throws IOException {
        return BuildUtils.copyStream(Samples.class.getResourceAsStream("/" + name + ".class")).toByteArray();
    }

    public static byte[] read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return BuildUtils.copyStream(in).toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A jar entry's bytes as text, to look for names in a class's constant pool.
     */
    public static String entry(File jar, String name) throws IOException {
        JarFile jarFile = new JarFile(jar);
        try {
            return BuildUtils.copyStream(jarFile.getInputStream(jarFile.getEntry(name))).toString("UTF-8");
        } finally {
            jarFile.close();
        }
    }

    public static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A new temp folder holding the sample classes.
     */
    public static File classFolder() throws IOException {
        File dir = Files.createTempDirectory("classes").toFile();
        for (String name : CLASSES) {
            write(new File(dir, name + ".class"), bytes(name));
        }
        return dir;
    }

    /**
     * A jar of the named classes and a text entry, notes.txt.
     */
    public static File jar(File file, String... classes) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        try {
            for (String name : classes) {
                out.putNextEntry(new JarEntry(name + ".class"));
                out.write(bytes(name));
            }
            out.putNextEntry(new JarEntry("notes.txt"));
            out.write("kept as is".getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Loads the classes of package sample from dir, everything else from the test class path.
     */
    public static ClassLoader loader(File dir) throws IOException {
        return new URLClassLoader(new URL[]{dir.toURI().toURL()}, Samples.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null && name.startsWith("sample.")) {
                    loaded = findClass(name);
                }
                return loaded != null ? loaded : super.loadClass(name, resolve);
            }
        };
    }

    public static String run(ClassLoader loader, String className) throws Exception {
        return invoke(null, loader.loadClass(className).getMethod("main", String[].class), (Object) new String[0]);
    }

    /**
     * What the call printed, with each local address shown as "localhost".
     */
    public static String invoke(Object target, Method method, Object... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } finally {
            System.setOut(original);
        }
        return out.toString("UTF-8").replaceAll("127\\.0\\.0\\.1:\\d+", "localhost");
    }
}
