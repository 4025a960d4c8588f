/*
 * Base visitor shared by the adapters. It records the visited class name in dotted form, the
 * source file name and the highest line number its method visitors have seen, and uses them to add
 * a location to injection log messages. It also sorts a call's owner class into a network feature
 * and reports that feature to BCIRunSummary against the current class.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class BaseClassVisitor extends ClassVisitor implements Opcodes {

    public static final String CALLBACK_CLASS_JVMSTYLE = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";
    public static final Type CALLBACK_CLASS_TYPE = Type.getObjectType(CALLBACK_CLASS_JVMSTYLE);
    protected final BCILogger logger = BCILogger.getLoggerFor(getClass());
    public static final String HTTP_URLCLASS_JVMSTYLE = "java/net/HttpURLConnection";
    public static final String HTTPS_URLCLASS_JVMSTYLE = "javax/net/ssl/HttpsURLConnection";
    public static final String URLCLASS_JVMSTYLE = "java/net/URLConnection";
    /**
     * -1 means no line has been seen yet. The value only rises and is never reset within a
     * visitor, so a message may cite the highest line seen so far rather than the current one.
     */
    protected int lineNumber = -1;
    protected String className;
    protected String sourceName = null;

    public BaseClassVisitor(ClassVisitor cv) {
        super(ASM4, cv);
    }

    @Override
    public void visitSource(String source, String debug) {
        super.visitSource(source, debug);
        // The source name may be missing, so only keep a non-empty one
        if (source != null && source.length() > 0) {
            sourceName = source;
        }
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Example: com/example/Main is stored as com.example.Main, the form used in log messages
        // and the run summary.
        className = name.replace("/", ".");
    }

    protected BCIRunSummary.Feature toNetworkFeature(String owner) {
        // Any owner other than the three URL connection classes counts as Apache HTTP.
        return !HTTP_URLCLASS_JVMSTYLE.equals(owner) && !HTTPS_URLCLASS_JVMSTYLE.equals(owner) && !URLCLASS_JVMSTYLE.equals(owner)
                ? BCIRunSummary.Feature.APACHE_HTTP
                : BCIRunSummary.Feature.URL_HTTP;
    }

    protected void reportNetworkFeatureInjected(String owner) {
        BCIRunSummary.getDefaultInstance().featureInjected(toNetworkFeature(owner), className);
    }

    protected void logInjectedWithLineNumber(String msg, Object... args) {
        logInjected(true, msg, args);
    }

    /**
     * With a source name and a line number, the suffix reads " @ (Main.java:42)"; with a line
     * number alone, " @ (line 42)"; with neither, the message is logged unchanged.
     */
    private void logInjected(boolean includeLineNo, String msg, Object... args) {
        StringBuilder appendWith = new StringBuilder();
        if (sourceName != null) {
            appendWith.append(" @ (").append(sourceName);
        }
        // With includeLineNo false, only the source name is added, for example " @ (Main.java)".
        if (includeLineNo && lineNumber != -1) {
            appendWith.append(sourceName != null ? ":" : " @ (line ").append(lineNumber);
        }
        if (appendWith.length() > 0) {
            appendWith.append(")");
        }
        if (appendWith.length() > 0) {
            // The suffix becomes part of the format string, and args still fill the placeholders
            // in msg.
            logger.debug(msg + appendWith, args);
        } else {
            logger.debug(msg, args);
        }
    }

    protected void logInjectedWithOnlySourceInfo(String msg, Object... args) {
        logInjected(false, msg, args);
    }

    public String getClassName() {
        return className;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Gives adapters AdviceAdapter hooks plus the method name, and feeds line numbers back to the
     * enclosing visitor.
     */
    protected class BaseMethodVisitor extends AdviceAdapter {

        protected String methodName;
        protected BaseMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(ASM4, mv, access, name, desc);
            this.methodName = name;
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
            // Keeps the maximum, because line entries can arrive out of order within and across
            // methods.
            if (line > lineNumber) {
                lineNumber = line;
            }
        }

        @Override
        public void visitEnd() {
            super.visitEnd();
        }
    }
}
