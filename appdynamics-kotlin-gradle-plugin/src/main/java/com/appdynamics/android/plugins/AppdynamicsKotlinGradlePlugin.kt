/*
 * Hooks a Kotlin compiler plugin into Gradle builds: names its artifact at the BuildConfig
 * version, gives its id, applies it to every compilation and passes it no options.
 */
package com.appdynamics.android.plugins

import com.appdynamics.BuildConfig
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilerPluginSupportPlugin
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact
import org.jetbrains.kotlin.gradle.plugin.SubpluginOption

class AppdynamicsKotlinGradlePlugin : KotlinCompilerPluginSupportPlugin {

    /**
     * The artifact version comes from BuildConfig.VERSION, so the compiler plugin that is resolved
     * always matches that constant.
     */
    override fun getPluginArtifact(): SubpluginArtifact = SubpluginArtifact(
        groupId = "com.appdynamics",
        artifactId = "appdynamics-kotlin-compiler-plugin",
        version = BuildConfig.VERSION,
    )

    override fun isApplicable(kotlinCompilation: KotlinCompilation<*>): Boolean {
        return true
    }

    override fun getCompilerPluginId(): String = "com.appdynamics.kotlin.compiler"

    override fun applyToCompilation(kotlinCompilation: KotlinCompilation<*>): Provider<List<SubpluginOption>> {
        val options = emptyList<SubpluginOption>()
        // The list is empty, so the compiler plugin gets no options.
        return kotlinCompilation.target.project.provider { options }
    }
}
