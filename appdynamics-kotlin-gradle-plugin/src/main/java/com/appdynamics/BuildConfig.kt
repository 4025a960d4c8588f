package com.appdynamics

/**
 * Small object for fetching the AppDynamics Android Kotlin version at runtime.
 */
object BuildConfig {
    /** The AppDynamics Android Kotlin Compiler Plugin version */
    const val VERSION = "25.9.0"
}
