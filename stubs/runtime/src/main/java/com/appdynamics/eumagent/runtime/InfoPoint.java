/*
 * Stand-in for the runtime library's InfoPoint annotation (see README): marks a method whose calls
 * the injector wraps in beginCall / endCall.
 */
package com.appdynamics.eumagent.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InfoPoint {
}
