/*
 * Rewrites the sample classes once, in @BeforeClass, the way the command does:
 * beginInstrumentation, a ClassFileRewriter over the folder, then endInstrumentation into the same
 * folder. Each test then loads the rewritten classes with Samples.loader and compares what they
 * print; lines starting "[runtime]" come from the callbacks the rewritten code calls. A hand-built
 * class the adapters can't handle is added to the folder, to show that it is kept unchanged and
 * reported. The logger is replaced globally so the run's messages can be checked, and the
 * remaining tests check the adapters without PreprocessAdapter and the jar path on their own.
 */
package com.appdynamics.android.bci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appdynamics.android.bci.io.ClassFileRewriter;
import com.appdynamics.android.bci.io.JarFileRewriter;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The rewriting rules, on the sample classes rewritten in a folder as the command does it.
 */
public class ClassStreamRewriterTest {
    /**
     * Static because the rewrite runs once and later tests read what it logged.
     */
    private static final StringBuilder log = new StringBuilder();
    private static File dir;
    private static ClassLoader loader;
    /**
     * The class's bytes before the run, compared with the file afterwards.
     */
    private static byte[] unrewritable;

    @BeforeClass
    public static void rewriteSamples() throws Exception {
        BCILogger.setBciLogger(new BCILogger.MultiLogger(Files.createTempDirectory("log").toFile()) {
            @Override
            protected void _log(Level level, String msg, Object... args) {
                // Applies the arguments the same way for every level, so the log holds finished
                // text such as the failed-class list.
                log.append(String.format(msg, args)).append('\n');
            }
        });
        dir = Samples.classFolder();
        // Method parameter names need a newer ASM api level than the adapters have.
        ClassWriter writer = new ClassWriter(0);
        // With flags 0 the writer computes neither frames nor maxima; none are needed because the
        // only method is abstract and has no code.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "sample/Unrewritable", null, "java/lang/Object", null);
        // visitParameter adds a MethodParameters attribute naming the parameter "count".
        writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "run", "(I)V", null, null).visitParameter("count", 0);
        unrewritable = writer.toByteArray();
        Samples.write(new File(dir, "sample/Unrewritable.class"), unrewritable);

        // The folder being rewritten is the whole given path, so the class lookups made while
        // rewriting find the samples there.
        ClassStreamRewriter rewriter = new ClassStreamRewriter(ClassUtil.Factory.createClassUtil(new URL[]{dir.toURI().toURL()}));
        rewriter.beginInstrumentation();
        new ClassFileRewriter(dir, rewriter, BuildUtils.getStreamFactory()).rewrite();
        // Ending into dir is what puts BuildInfo and InfoPointRegister next to the samples.
        rewriter.endInstrumentation(dir);
        loader = Samples.loader(dir);
    }

    @Test
    public void networkCallsAreTimedMarkedAndReplaced() throws Exception {
        // Each HttpURLConnection request gets requestAboutToBeSent, requestSent and
        // requestHarvestable before the sample prints its response code. getInputStream and
        // getErrorStream are reported when the body is read, and HttpClient reports only execute.
        // The refused connect reports networkError and still throws, so the sample's own catch
        // prints.
        assertEquals("[runtime] requestAboutToBeSent http://localhost/ok\n"
                + "[runtime] requestSent http://localhost/ok\n"
                + "[runtime] requestHarvestable http://localhost/ok\n"
                + "code 200\n"
                + "[runtime] requestAboutToBeSent http://localhost/ok\n"
                + "[runtime] requestSent http://localhost/ok\n"
                + "[runtime] requestHarvestable http://localhost/ok\n"
                + "length 9\n"
                + "[runtime] getInputStream http://localhost/ok\n"
                + "body hello /ok\n"
                + "[runtime] requestAboutToBeSent http://localhost/missing\n"
                + "[runtime] requestSent http://localhost/missing\n"
                + "[runtime] requestHarvestable http://localhost/missing\n"
                + "code 404\n"
                + "[runtime] getErrorStream http://localhost/missing\n"
                + "error hello /missing\n"
                + "[runtime] execute http://localhost/client\n"
                + "client 200\n"
                + "[runtime] requestAboutToBeSent http://localhost/refused\n"
                + "[runtime] networkError http://localhost/refused java.net.ConnectException: Connection refused\n"
                + "caught java.net.ConnectException\n",
                Samples.run(loader, "sample.HttpSample"));
    }

    @Test
    public void infoPointMethodsBeginAndEndWithArgumentsAndResult() throws Exception {
        // beginCall receives the arguments as a list, and endCall receives the return value, or
        // null for void and for a throw. The exception still reaches main, and the long 21 comes
        // back as 42. parse's own catch still yields -1, and tagged is instrumented despite its
        // second annotation.
        assertEquals("[runtime] beginCall sample.InfoPoints.add [2, 3]\n"
                + "[runtime] endCall sample.InfoPoints.add 5\n"
                + "add 5\n"
                + "[runtime] beginCall sample.InfoPoints.twice [21]\n"
                + "[runtime] endCall sample.InfoPoints.twice 42\n"
                + "twice 42\n"
                + "[runtime] beginCall sample.InfoPoints.hello [you]\n"
                + "hello you\n"
                + "[runtime] endCall sample.InfoPoints.hello null\n"
                + "[runtime] beginCall sample.InfoPoints.fail [boom]\n"
                + "[runtime] endCall sample.InfoPoints.fail null\n"
                + "caught boom\n"
                + "[runtime] beginCall sample.InfoPoints.parse [x]\n"
                + "[runtime] endCall sample.InfoPoints.parse -1\n"
                + "parse -1\n"
                + "[runtime] beginCall sample.InfoPoints.tagged []\n"
                + "[runtime] endCall sample.InfoPoints.tagged t\n"
                + "tagged t\n",
                Samples.run(loader, "sample.InfoPoints"));
    }

    @Test
    public void activityGetsCallbacksInDeclaredAndGeneratedLifecycleMethods() throws Exception {
        // Initialising the class verifies it; the Android jar's Activity can't be constructed.
        Class<?> activityClass = Class.forName("sample.SampleActivity", true, loader);
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates the object without running any constructor, so no Activity code
        // runs before the methods are called.
        Object activity = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, activityClass);

        // SampleActivity declares onPause, so the callback comes before its own body.
        assertEquals("[runtime] onPauseCalled sample.SampleActivity\npaused\n",
                Samples.invoke(activity, activityClass.getDeclaredMethod("onPause")));
        try {
            // SampleActivity doesn't declare onResume, so this method exists only because the
            // rewrite added it.
            Samples.invoke(activity, activityClass.getDeclaredMethod("onResume"));
            fail();
        } catch (InvocationTargetException e) {
            // The generated method calls Activity.onResume first.
            assertEquals("Stub!", e.getCause().getMessage());
        }
    }

    @Test
    public void adaptersFinishTheirMethodsForTheFrameComputingWriter() throws Exception {
        // Straight onto the writer, without the PreprocessAdapter that ClassStreamRewriter puts
        // between them.
        ClassUtil classUtil = ClassUtil.Factory.createClassUtil(new URL[0]);
        File direct = Files.createTempDirectory("direct").toFile();
        LoadingClassWriter writer = new LoadingClassWriter(classUtil);
        // EXPAND_FRAMES hands the adapter uncompressed frames, and the writer computes the frames
        // of the result itself.
        new ClassReader(Samples.bytes("sample/SampleActivity")).accept(new ActivityLifecycleAdapter(writer, classUtil), ClassReader.EXPAND_FRAMES);
        Samples.write(new File(direct, "sample/SampleActivity.class"), writer.toByteArray());
        writer = new LoadingClassWriter(classUtil);
        // The adapter is given a QName for URLConnection.connect, while InfoPoints has no such
        // call. The check is only that the written class loads, runs, and keeps parse's catch.
        new ClassReader(Samples.bytes("sample/InfoPoints")).accept(new TimeMethodAdapter(new QName("java/net/URLConnection", "connect"), null, writer), ClassReader.EXPAND_FRAMES);
        Samples.write(new File(direct, "sample/InfoPoints.class"), writer.toByteArray());

        ClassLoader directLoader = Samples.loader(direct);
        // The generated lifecycle methods verify, and parse's own catch still runs.
        Class.forName("sample.SampleActivity", true, directLoader);
        assertTrue(Samples.run(directLoader, "sample.InfoPoints").contains("parse -1\n"));
    }

    @Test
    public void plainUrlConnectionCallsCountAsUrlConnectionCalls() {
        // Only the name mapping is exercised, so a BaseClassVisitor with a null delegate is
        // enough.
        assertEquals(BCIRunSummary.Feature.URL_HTTP, new BaseClassVisitor(null).toNetworkFeature("java/net/URLConnection"));
    }

    @Test
    public void classThatCannotBeRewrittenIsKeptAndListedAsFailed() throws Exception {
        // A failed class is written back byte for byte.
        assertArrayEquals(unrewritable, Samples.read(new File(dir, "sample/Unrewritable.class")));
        // The failure summary lists the internal names of the failed classes, each on a
        // tab-indented line.
        assertTrue(log.toString(), log.toString().contains("We failed to instrument the following classes:\n\t - sample/Unrewritable"));
    }

    @Test
    public void jarClassesAreRewrittenOtherEntriesCopiedAndHashedIntoTheBuildId() throws Exception {
        File tmp = Files.createTempDirectory("jars").toFile();
        File in = Samples.jar(new File(tmp, "in.jar"), "sample/InfoPoints");
        File out = new File(tmp, "out.jar");
        ClassStreamRewriter rewriter = new ClassStreamRewriter(ClassUtil.Factory.createClassUtil(new URL[]{in.toURI().toURL()}));
        // JarFileRewriter writes out.jar from in.jar; no beginInstrumentation is called on this
        // path.
        new JarFileRewriter(out, in, rewriter, BuildUtils.getStreamFactory()).rewrite();
        rewriter.endInstrumentation(tmp);

        assertEquals("kept as is", Samples.entry(out, "notes.txt"));
        assertTrue(Samples.entry(out, "sample/InfoPoints.class").contains("beginCall"));
        // A null parent makes BuildInfo come only from tmp, where endInstrumentation wrote it.
        Class<?> buildInfo = new URLClassLoader(new URL[]{tmp.toURI().toURL()}, null).loadClass("com.appdynamics.eumagent.runtime.BuildInfo");
        // The build id field is named by the prefix plus the hex MD5 of the class bytes read from
        // the input jar, which are the unrewritten InfoPoints bytes.
        assertEquals(BuildIdGenerator.buildFieldPrefix + BuildIdGenerator.encodeHexString(MessageDigest.getInstance("MD5").digest(Samples.bytes("sample/InfoPoints"))),
                buildInfo.getDeclaredFields()[0].getName());
    }
}
