package com.appdynamics.android.bci;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of an Injector run. Any interceptor file switches constructor interception on.
 */
public class InjectorConfig {
    private final List<String> interceptorFiles = new ArrayList<String>();

    public void addInterceptorFiles(String interceptorFile) {
        interceptorFiles.add(interceptorFile);
    }

    public List<String> getInterceptorFiles() {
        return interceptorFiles;
    }
}
