/*
 * Collects file and stream helpers for the instrumentation build. They cover file-backed stream
 * factories, emptying or creating the output directory, copying files and streams, and closing
 * without errors. They also draw the text banners that the run summary and the start message print
 * through the global BCILogger.
 */
package com.appdynamics.android.util;

import com.appdynamics.android.bci.io.IStreamFactory;
import com.appdynamics.android.logging.BCILogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class BuildUtils {

    public static IStreamFactory getStreamFactory() {
        return new IStreamFactory() {
            @Override
            public InputStream getInputStream(File f) throws IOException {
                return new FileInputStream(f);
            }

            @Override
            public OutputStream getOutputStream(File f) throws IOException {
                return new FileOutputStream(f);
            }

            @Override
            public JarInputStream getJarInputStream(InputStream is) throws IOException {
                return new JarInputStream(is);
            }

            @Override
            public JarOutputStream getJarOutputStream(OutputStream os, Manifest manifest) throws IOException {
                // A null manifest selects the constructor that writes no manifest entry.
                return manifest == null ? new JarOutputStream(os) : new JarOutputStream(os, manifest);
            }
        };
    }

    /**
     * An existing directory is kept but loses all its contents, and a missing one is created with
     * its parents. If the path exists as a plain file, listFiles returns null and nothing is
     * removed.
     */
    public static void prepareOutputDirectory(File outputDir) throws Exception {
        //prepare output directory
        if(outputDir.exists()) {
            File[] existingFiles = outputDir.listFiles();
            if(existingFiles != null){
                //delete all the files in this folder
                for(File f : existingFiles) {
                    recursivelyDelete(f);
                }
            }
        } else {
            if(!outputDir.mkdirs()) {
                throw new Exception("Unable to create output directory: " + outputDir.getAbsoluteFile());
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Any failed delete aborts with an exception naming that path.
     */
    private static void recursivelyDelete(File toDelete) throws Exception {
        if(toDelete.isDirectory()) {
            File[] contents = toDelete.listFiles();
            if(contents != null) {
                for(File f : contents) {
                    recursivelyDelete(f);
                }
            }
        }
        if(!toDelete.delete()) {
            throw new Exception("Unable to delete file in output directory: " + toDelete.getAbsoluteFile());
        }
    }

    public static void copyFile(File dest, File src) throws IOException {
        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(src).getChannel();
            destination = new FileOutputStream(dest).getChannel();

            long bytesToCopy = source.size();
            long bytesCopied = 0;

            // transferFrom may move fewer bytes than asked, so the loop advances the position by
            // each returned count until the source size is reached. An empty source skips the
            // loop.
            while(bytesCopied < bytesToCopy) {
                bytesCopied += destination.transferFrom(source, bytesCopied, bytesToCopy - bytesCopied);
            }
        }
        finally {
            if (source != null)
                source.close();
            if (destination != null)
                destination.close();
        }
    }

    /**
     * Reads 4096-byte chunks until end of stream and returns the whole content in memory. The
     * input stream is left open for the caller.
     */
    public static ByteArrayOutputStream copyStream(InputStream inputStream) throws IOException {
        byte[] tempBuffer = new byte[4096];
        int count;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while((count = inputStream.read(tempBuffer)) != -1) {
            outputStream.write(tempBuffer, 0, count);
        }
        return outputStream;
    }

    public static void closeQuietly(Closeable closeable) {
        if(closeable == null) return;
        try { closeable.close();} catch (Exception x) { /**ignore**/ }
    }

    public static String encloseInBanner(String stringToEnclose, char bannerChar) {
        StringBuilder bldr = new StringBuilder();
        String s = bannerChar + "";
        // The border is the text length plus two, so it spans the "| " and " |" padding. For
        // example, "ab" with '=' gives "/====\", "| ab |" and "\====/", each ending in a newline
        // that callers replace to indent every line.
        bldr.append("/").append(repeat(s, stringToEnclose.length() + 2)).append("\\\n")
            .append("| ").append(stringToEnclose).append(" |\n")
            .append("\\").append(repeat(s, stringToEnclose.length() + 2)).append("/\n");
        return bldr.toString();
    }

    public static String encloseInBanner(String s) {
        return encloseInBanner(s, '*');
    }

    public static String repeat(String s, int times) {
        StringBuilder bldr = new StringBuilder();
        // A count of zero or less returns the empty string.
        for(int i=0; i< times; i++) bldr.append(s);
        return bldr.toString();
    }

    public static void printInstrumentationStarting() {
        BCILogger.getBciLogger().info("\n\n\t\t\t%s\n\n", encloseInBanner("Starting AppDynamics BCI Instrumentation", '=').replaceAll("\n", "\n\t\t\t"));
    }
}
