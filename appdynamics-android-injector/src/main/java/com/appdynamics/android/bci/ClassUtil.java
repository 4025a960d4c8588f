/*
 * Looks up class-hierarchy facts for the rewriter: the common superclass of two types and access
 * details of a class and of its constructor for given arguments. The Factory returns a
 * LoadingClassUtil built over the given URLs. ConstructorInfo turns the raw modifier bits into
 * yes/no checks.
 */
package com.appdynamics.android.bci;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;

public interface ClassUtil {

    public static class Factory {
        public static ClassUtil createClassUtil(URL[] paths) {
            return new LoadingClassUtil(paths);
        }
    }

    String getCommonSuperClass(String type1, String type2);

    /**
     * Throws when the class cannot be found or it has no constructor matching the argument list.
     */
    ConstructorInfo getInformationAboutClass(String className, List<String> arguments) throws ClassNotFoundException, NoSuchMethodException;

    /**
     * Keeps raw java.lang.reflect.Modifier bit masks and tests them on each query.
     */
    public static class ConstructorInfo {
        private final int classAccess;
        private final boolean isNested;
        private final boolean isAnonymous;
        private final int constructorAccess;

        public ConstructorInfo(int classAccess, int constructorAccess, boolean isNested, boolean isAnonymous) {
            this.classAccess = classAccess;
            this.isNested = isNested;
            this.constructorAccess = constructorAccess;
            this.isAnonymous = isAnonymous;
        }

        public boolean isClassAndConstructorPublic() {
            return Modifier.isPublic(classAccess) && Modifier.isPublic(constructorAccess);
        }

        /**
         * True for a top-level class, or for a nested class declared static.
         */
        public boolean ifNestedIsClassStatic() {
            return !isNested || Modifier.isStatic(classAccess);
        }

        public boolean finalOrAnonymous() {
            return isAnonymous ||  Modifier.isFinal(classAccess);
        }

        /**
         * Gives output such as "classIs[public = yes, static = no, final = no, nested = no,
         * anonymous = no], constructorIs[public = yes]".
         */
        public String toString() {
            return "classIs[" +
                    "public = " + toBool(Modifier.isPublic(classAccess)) + ", " +
                    "static = " + toBool(Modifier.isStatic(classAccess)) + ", " +
                    "final = " + toBool(Modifier.isFinal(classAccess)) + ", " +
                    "nested = " + toBool(isNested) + ", " +
                    "anonymous = " + toBool(isAnonymous) +
                    "], " +
                    "constructorIs[" +
                    "public = " + toBool(Modifier.isPublic(constructorAccess)) +
                    "]";
        }

        private String toBool(boolean b) {
            return b ? "yes" : "no";
        }
    }
}
