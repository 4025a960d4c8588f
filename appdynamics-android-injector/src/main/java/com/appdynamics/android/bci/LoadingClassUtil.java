/*
 * Answers type questions for bytecode rewriting by loading classes without initialising them,
 * through a URLClassLoader over the given paths whose parent is the injector's own loader.
 * getCommonSuperClass climbs the first type's superclasses until one is assignable from the
 * second. getInformationAboutClass finds the declared constructor whose parameter type names match
 * and reports modifier and nesting flags. A class that can't be found surfaces as an unchecked
 * TypeNotPresentException from getCommonSuperClass, but as ClassNotFoundException from
 * getInformationAboutClass.
 */
package com.appdynamics.android.bci;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

/**
 * Answers ClassUtil by loading classes, without initialising them, from the given class path
 * (jars, class folders, the Android jar) and then from the injector's own class path.
 */
public class LoadingClassUtil implements ClassUtil {
    private final ClassLoader loader;

    public LoadingClassUtil(URL[] paths) {
        // URLClassLoader delegates to its parent first, so a class present on both the injector's
        // class path and the given paths is taken from the injector's.
        loader = new URLClassLoader(paths, LoadingClassUtil.class.getClassLoader());
    }

    public String getCommonSuperClass(String type1, String type2) {
        Class<?> class1 = load(type1);
        Class<?> class2 = load(type2);
        if (class1.isAssignableFrom(class2)) {
            return type1;
        }
        if (class2.isAssignableFrom(class1)) {
            return type2;
        }
        // Any interface pair gives java/lang/Object, as for java/lang/Runnable and
        // java/lang/String. This also keeps the loop below from walking an interface's null
        // superclass.
        if (class1.isInterface() || class2.isInterface()) {
            return "java/lang/Object";
        }
        // For java/lang/Integer and java/lang/Long the loop moves class1 up to Number, which is
        // assignable from Long, so the result is java/lang/Number. The loop always stops at Object
        // at the latest.
        do {
            class1 = class1.getSuperclass();
        } while (!class1.isAssignableFrom(class2));
        return Type.getInternalName(class1);
    }

    private Class<?> load(String internalName) {
        try {
            // Passing false means static initialisers never run while a class is only inspected.
            return Class.forName(internalName.replace('/', '.'), false, loader);
        } catch (ClassNotFoundException e) {
            throw new TypeNotPresentException(internalName, e);
        }
    }

    /**
     * arguments are parameter type names as Type.getClassName gives them, e.g. "int" or
     * "java.lang.String[]".
     */
    public ConstructorInfo getInformationAboutClass(String className, List<String> arguments) throws ClassNotFoundException, NoSuchMethodException {
        // Unlike load, this takes a dotted binary name such as "sample.InfoPoints".
        Class<?> clazz = Class.forName(className, false, loader);
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            List<String> parameters = new ArrayList<String>();
            for (Class<?> parameter : constructor.getParameterTypes()) {
                // Type.getClassName gives names in the same form as the arguments. An inner
                // class's constructor lists the enclosing class as its first parameter.
                parameters.add(Type.getType(parameter).getClassName());
            }
            // List.equals compares length and order, so an empty list matches only a no-argument
            // constructor.
            if (parameters.equals(arguments)) {
                return new ConstructorInfo(clazz.getModifiers(), constructor.getModifiers(),
                        clazz.getEnclosingClass() != null, clazz.isAnonymousClass());
            }
        }
        throw new NoSuchMethodException(className + ".<init>" + arguments);
    }
}
