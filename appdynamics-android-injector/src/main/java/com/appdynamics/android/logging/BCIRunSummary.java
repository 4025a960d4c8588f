/*
 * Accumulates statistics for one instrumentation run and prints them through the global BCILogger
 * when instrumentation ends. Callers record visited classes with incrementClassCount, per-class
 * features with featureInjected and failures with failedToInstrumentClass, all on the shared
 * default instance. endInstrumentation prints that instance's report, so the logger must be
 * installed by then. Sets collapse repeated reports of the same class.
 */
package com.appdynamics.android.logging;

import com.appdynamics.android.bci.BCILifecycleListener;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BCIRunSummary extends BCILifecycleListener.Adapter {

    /**
     * Counts every visit, so a class visited twice adds two, even though the class sets below
     * would hold it once.
     */
    private int classCount;
    private final Set<String> failedClasses = new HashSet<String>();
    /**
     * Only features reported at least once get a key. isEmpty treats absent keys and empty sets
     * alike.
     */
    private final HashMap<Feature, Set<String>> featureClasses = new HashMap<Feature, Set<String>>();

    public enum Feature {
        APACHE_HTTP("Network calls using apache's HttpClient"),
        URL_HTTP("Network calls using java.net.HttpURLConnection"),
        ANR("Detect Application not responding"),
        INFO_POINT("Info points reported statically"),
        DYNAMIC_INFO_POINTS("Info points injected at runtime"),
        CRASH_REPORTING("Automatically report app crashes");

        private final String description;

        Feature(String description) {
            this.description = description;
        }
    }

    private static final BCIRunSummary summary = new BCIRunSummary();
    public static BCIRunSummary getDefaultInstance() {
            return summary;
    }

    public void featureInjected(Feature f, String className) {
        Set<String> classes = featureClasses.get(f);
        if(classes == null) {
            // The new set is created and stored in one step, then filled below.
            featureClasses.put(f, (classes = new HashSet<String>()));
        }
        classes.add(className);
    }

    public void failedToInstrumentClass(String className) {
        failedClasses.add(className);
    }

    public void incrementClassCount() {
        classCount++;
    }

    /**
     * Unions all feature sets so a class with several features counts once. For example, A with
     * ANR and URL_HTTP plus B with ANR gives 2, not 3.
     */
    private int getTotalInstrumented() {
        Set<String> allClasses = new HashSet<String>();
        for(Set<String> classes : featureClasses.values()) {
            allClasses.addAll(classes);
        }
        return allClasses.size();
    }

    private boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public void printSummary() {
        BCILogger logger = BCILogger.getBciLogger();

        //print the header
        String header = "AppDynamics BCI Instrumentation summary";
        logger.info("\n\n\n\t\t\t\t%s", BuildUtils.encloseInBanner(header, '=').replaceAll("\n", "\n\t\t\t\t"));

        int totalFeatures = 0;
        // Counts features with at least one class. It iterates the enum, so the result never
        // exceeds the six constants.
        for(Feature f : Feature.values()) {
            Set<String> values = featureClasses.get(f);
            totalFeatures += isEmpty(values) ? 0 : 1;
        }

        //print out summary report
        StringBuilder summary = new StringBuilder();
        // %-70s left-aligns each label in a 70-character column and %-5d pads the count to five
        // characters, so the rows line up.
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes visited", classCount));
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes instrumented", getTotalInstrumented()));
        summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", "Total number of classes failed to instrument", failedClasses.size()));
        summary.append(String.format("\n\t\t - %-70s(#%d)", "Total number of features discovered", totalFeatures));
        if(totalFeatures > 0) {
            summary.append("\n\n\tThe following features were discovered in your application by Appdynamics:");
            for(Feature feature : Feature.values()) {
                Set<String> values = featureClasses.get(feature);
                if(!isEmpty(values)) {summary.append(String.format("\n\t\t - %-70s(#%-5d classes)", feature.description, values.size()));}
            }
        } else {
            summary.append("\n\nNo features were discovered in your application!");
        }
        // The network warning appears whenever neither HTTP feature has a class, whatever other
        // features were found.
        if(isEmpty(featureClasses.get(Feature.APACHE_HTTP)) && isEmpty(featureClasses.get(Feature.URL_HTTP))) {
            summary.append("\n\n\t\t").append(BuildUtils.encloseInBanner("Warning: We did not detect any network calls in your application").replaceAll("\n", "\n\t\t"));
        }
        logger.info(summary.append("\n").toString());

        //print out more information about each class
        for(Map.Entry<Feature, Set<String>> entry : featureClasses.entrySet()) {
            StringBuilder featureInfo = new StringBuilder(String.format("\n\tPrinting out all the classes in which [%s] feature was discovered.", entry.getKey()));
            for(String clazz : entry.getValue()) {
                featureInfo.append("\n\t\t - ").append(clazz);
            }
            logger.debug(featureInfo.toString());
        }

        if(failedClasses.size() > 0) {
            StringBuilder featureInfo = new StringBuilder("\n\tWe failed to instrument the following classes:");
            for(String clazz : failedClasses) {
                featureInfo.append("\n\t - ").append(clazz);
            }
            logger.info(featureInfo.append("\n\n").toString());
        }
    }

    @Override
    public void beginInstrumentation() {
        super.beginInstrumentation();
        BuildUtils.printInstrumentationStarting();
    }

    @Override
    public void endInstrumentation(File classesDirectory) throws IOException {
        super.endInstrumentation(classesDirectory);
        // Prints the shared default instance rather than this one, so counts recorded on any other
        // instance are not shown.
        getDefaultInstance().printSummary();
    }
}
