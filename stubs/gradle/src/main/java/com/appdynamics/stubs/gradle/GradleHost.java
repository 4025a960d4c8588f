/*
 * Stand-in for Gradle with the Kotlin Gradle plugin (see README), which isn't served here in a
 * usable version. It does that host's part for AppdynamicsKotlinGradlePlugin and no more: it applies
 * the plugin to a project, makes the project's main and test Kotlin compilations, applies the plugin
 * to each compilation it is applicable to, and prints what kotlinc would receive.
 */
package com.appdynamics.stubs.gradle;

import com.appdynamics.android.plugins.AppdynamicsKotlinGradlePlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.gradle.api.Project;
import org.gradle.api.provider.Provider;
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation;
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilerPluginSupportPlugin;
import org.jetbrains.kotlin.gradle.plugin.KotlinTarget;
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact;
import org.jetbrains.kotlin.gradle.plugin.SubpluginOption;

public class GradleHost {

    public static void main(String[] args) throws Exception {
        KotlinCompilerPluginSupportPlugin plugin = new AppdynamicsKotlinGradlePlugin();
        Project project = standIn(Project.class, new HashMap<String, Object>());
        plugin.apply(project);

        KotlinTarget target = standIn(KotlinTarget.class, Collections.<String, Object>singletonMap("getProject", project));

        for (String name : new String[]{"main", "test"}) {
            Map<String, Object> answers = new HashMap<String, Object>();
            answers.put("getName", name);
            answers.put("getTarget", target);
            KotlinCompilation<?> compilation = standIn(KotlinCompilation.class, answers);
            if (!plugin.isApplicable(compilation)) {
                continue;
            }
            String id = plugin.getCompilerPluginId();
            SubpluginArtifact artifact = plugin.getPluginArtifact();
            List<SubpluginOption> options = plugin.applyToCompilation(compilation).get();
            StringBuilder line = new StringBuilder(name + ": compiler plugin " + artifact.getGroupId() + ":"
                    + artifact.getArtifactId() + ":" + artifact.getVersion() + ", id " + id + ", options:");
            for (SubpluginOption option : options) {
                line.append(" -P plugin:").append(id).append(':').append(option.getKey()).append('=').append(option.getValue());
            }
            System.out.println(options.isEmpty() ? line.append(" none") : line);
        }
    }

    /**
     * A type's stand-in answers the methods named in answers (a Callable is called on each ask)
     * and Project.provider; any other call fails, as it isn't part of this host.
     */
    private static <T> T standIn(final Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(GradleHost.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (type == Project.class && method.getName().equals("provider")) {
                    return standIn(Provider.class, Collections.<String, Object>singletonMap("get", args[0]));
                }
                if (!answers.containsKey(method.getName())) {
                    throw new UnsupportedOperationException(type.getName() + "." + method.getName() + " isn't part of this stand-in");
                }
                Object answer = answers.get(method.getName());
                return answer instanceof Callable ? ((Callable<?>) answer).call() : answer;
            }
        }));
    }
}
