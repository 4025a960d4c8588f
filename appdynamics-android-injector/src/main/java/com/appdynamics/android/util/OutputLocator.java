/*
 * Hands out fresh, unused .jar paths inside one output directory.
 */
package com.appdynamics.android.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OutputLocator {

    private final File outputLocation;
    private Set<File> pendingFiles = new HashSet<File>();

    public OutputLocator(File outputLocation) {
        this.outputLocation = outputLocation;
    }

    /**
     * Draws random UUID names until one is neither on disk nor already issued. Remembering issued
     * paths keeps two calls from sharing a name before either file is written.
     */
    public File getOutputLocation() {
        while(true){
            UUID random = UUID.randomUUID();
            File proposedLocation = new File(outputLocation + File.separator + random.toString() + ".jar");
            if(!proposedLocation.exists() && !pendingFiles.contains(proposedLocation)) {
                pendingFiles.add(proposedLocation);
                return proposedLocation;
            }
        }
    }
}
