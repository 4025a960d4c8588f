/*
 * Abstracts how file and jar streams are opened, so the class and jar rewriters can run against
 * sources other than real files.
 */
package com.appdynamics.android.bci.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public interface IStreamFactory {
    InputStream getInputStream(File file) throws IOException;

    OutputStream getOutputStream(File file) throws IOException;

    JarInputStream getJarInputStream(InputStream is) throws IOException;

    JarOutputStream getJarOutputStream(OutputStream os, Manifest manifest) throws IOException;
}
