/*
 * Checks ClassUtil's lookups against JDK classes, classes nested in this test, and a class that
 * exists only in a temporary folder on the given path. Constructors are matched by parameter type
 * names as Type.getClassName writes them. Failures must surface as NoSuchMethodException for an
 * unmatched signature and as ClassNotFoundException for an unknown class.
 */
package com.appdynamics.android.bci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class LoadingClassUtilTest {
    /**
     * An empty path, so only classes on the test class path are found.
     */
    private final ClassUtil classUtil = ClassUtil.Factory.createClassUtil(new URL[0]);

    /**
     * A static nested class whose constructor takes an int and a String array, matched as "int"
     * and "java.lang.String[]".
     */
    public static class Nested {
        public Nested(int count, String[] names) {
        }
    }

    /**
     * Not static, so its constructor takes the enclosing LoadingClassUtilTest instance.
     */
    public class Inner {
    }

    @Test
    public void commonSuperClassOfInternalNames() throws Exception {
        // When one type is a subclass of the other, the superclass argument is returned unchanged.
        assertEquals("java/net/HttpURLConnection", classUtil.getCommonSuperClass("java/net/HttpURLConnection", "javax/net/ssl/HttpsURLConnection"));
        assertEquals("java/lang/Number", classUtil.getCommonSuperClass("java/lang/Integer", "java/lang/Long"));
        assertEquals("java/lang/Object", classUtil.getCommonSuperClass("java/lang/Runnable", "java/lang/String"));

        // A class found only in a class folder of the given path.
        File dir = Files.createTempDirectory("path").toFile();
        ClassWriter writer = new ClassWriter(0);
        // A class with no members that extends Activity, written only to the temporary folder.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "hidden/Screen", null, "android/app/Activity", null);
        Samples.write(new File(dir, "hidden/Screen.class"), writer.toByteArray());
        assertEquals("android/app/Activity", ClassUtil.Factory.createClassUtil(new URL[]{dir.toURI().toURL()})
                .getCommonSuperClass("android/app/Activity", "hidden/Screen"));
    }

    @Test
    public void constructorInformation() throws Exception {
        ClassUtil.ConstructorInfo nested = classUtil.getInformationAboutClass(Nested.class.getName(), Arrays.asList("int", "java.lang.String[]"));
        assertTrue(nested.isClassAndConstructorPublic() && nested.ifNestedIsClassStatic() && !nested.finalOrAnonymous());

        // The inner class's only constructor parameter is the enclosing test class.
        ClassUtil.ConstructorInfo inner = classUtil.getInformationAboutClass(Inner.class.getName(), Collections.singletonList(getClass().getName()));
        assertFalse(inner.ifNestedIsClassStatic());

        // Created in an instance method, so its constructor takes the enclosing test instance, as
        // the lookup below expects.
        Object anonymous = new Object() {
        };
        assertTrue(classUtil.getInformationAboutClass(anonymous.getClass().getName(), Collections.singletonList(getClass().getName())).finalOrAnonymous());
    }

    @Test(expected = NoSuchMethodException.class)
    public void missingConstructor() throws Exception {
        // Nested has no constructor without arguments.
        classUtil.getInformationAboutClass(Nested.class.getName(), Collections.<String>emptyList());
    }

    @Test(expected = ClassNotFoundException.class)
    public void missingClass() throws Exception {
        classUtil.getInformationAboutClass("sample.Missing", Collections.<String>emptyList());
    }
}
