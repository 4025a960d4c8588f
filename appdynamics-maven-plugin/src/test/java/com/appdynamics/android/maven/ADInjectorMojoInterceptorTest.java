/*
 * Runs the Maven goal with one interceptor file, interceptors.txt, and expects InfoPointRegister
 * to gain a field named sample_InfoPoints.
 */
package com.appdynamics.android.maven;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ADInjectorMojoInterceptorTest {

    @Test
    public void interceptorFilesFlagTheTypesTheAppBuilds() throws Exception {
        assertTrue(ADInjectorMojoTest.registerFlags(ADInjectorMojoTest.execute(Collections.singletonList("interceptors.txt")))
                .contains("sample_InfoPoints"));
    }
}
