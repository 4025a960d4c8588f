/*
 * Rewrites one class file at a time. readInput buffers the bytes, adds them to the build-id digest
 * and runs them through a chain of ASM adapters into a LoadingClassWriter. writeOutput then writes
 * either the rewritten bytes or, if rewriting failed, the untouched input. The constructor builds
 * the adapter chain once from static tables: timing adapters for URLConnection-family methods,
 * call substitutions that send getInputStream, getErrorStream and Apache client execute calls to
 * InstrumentationCallbacks, and then the lifecycle, network, info-point and
 * constructor-replacement adapters. The per-class fields hold one class at a time, so each
 * readInput must be followed by writeOutput before the next class.
 */
package com.appdynamics.android.bci;

import com.appdynamics.android.StopInstrumentationException;
import com.appdynamics.android.bci.infop.ConstructorInvokeReplacer;
import com.appdynamics.android.bci.signature.AMethodSignatureChangePolicy;
import com.appdynamics.android.bci.signature.MethodSignatureBuilder;
import com.appdynamics.android.logging.BCILogger;
import com.appdynamics.android.logging.BCIRunSummary;
import com.appdynamics.android.util.BuildUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;

public class ClassStreamRewriter extends BCILifecycleListenerWrapper {

    private static final String UNABLE_TO_DETERMINE_CLASS_NAME = "Unable to determine class name";
    /**
     * Writer holding the rewritten class between readInput and writeOutput; cleared after output.
     */
    private ClassWriter cw;
    private final ClassUtil classUtil;
    /**
     * Set by readInput when rewriting throws; tells writeOutput to pass the original bytes
     * through.
     */
    private boolean failed = false;
    private final CompositeAdapterFactory adapterFactory;
    private final ConstructorInvokeReplacer replacer;
    private final BuildIdGenerator buildIdGenerator;
    /**
     * Raw bytes of the current class, kept so that a failed class can still be written out
     * unchanged.
     */
    private byte[] inputCopy;

    public ClassStreamRewriter(ClassUtil classUtil) {
        logger.debug("Initializing ClassStreamRewriter...");
        this.classUtil = classUtil;
        replacer =  createConstructorInvokerReplacer(classUtil);
        buildIdGenerator = new BuildIdGenerator();

        // CompositeAdapterFactory wraps each new factory around the chain built so far, so
        // PreprocessAdapter sits next to the writer and the replacer, added last, is outermost and
        // sees each event first.
        adapterFactory = new CompositeAdapterFactory();
        adapterFactory.addAdapter(new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new PreprocessAdapter(delegate);
            }
        });

        // Adds one timing adapter per table entry; the static tables hold 46 such entries, so the
        // chain grows by that many layers.
        for (MethodInterceptionInfo methodInfo : METHODS_TO_INTERCEPT) {
            adapterFactory.addAdapter(timeMethodAdapterFactory(methodInfo.method, methodInfo.exceptionToCatch));
        }

        for (MethodSubstitutionInfo methodInfo : METHODS_TO_REPLACE) {
            adapterFactory.addAdapter(replaceMethodCallAdapterFactory(
                    methodInfo.methodToReplace,
                    methodInfo.originalSignature,
                    methodInfo.methodToCall,
                    methodInfo.newSignature,
                    methodInfo.featureInjected
            ));
        }

        adapterFactory.addAdapter(new ActivityLifecycleAdapter.Factory(classUtil));
        adapterFactory.addAdapter(new NetworkConnectionHarvestMarker.Factory());
        adapterFactory.addAdapter(new ManualInfoPointAdapter.Factory());
        adapterFactory.addAdapter(replacer);

        // The replacer, the run summary and the build id generator all receive the lifecycle
        // events forwarded by the base class, which is how the build id generator's
        // endInstrumentation gets to run.
        addLifecycleListener(replacer, BCIRunSummary.getDefaultInstance(), buildIdGenerator);
    }

    protected ConstructorInvokeReplacer createConstructorInvokerReplacer(ClassUtil classUtil) {
        return new ConstructorInvokeReplacer(classUtil);
    }

    public void readInput(InputStream in) throws IOException {
        // Reset so that a failure on the previous class does not make this one be written out
        // unchanged.
        failed = false;
        inputCopy = BuildUtils.copyStream(in).toByteArray();
        try {
            ClassReader cr = new ClassReader(inputCopy);
            logger.debug("Processing: %s", cr.getClassName());
            BCIRunSummary.getDefaultInstance().incrementClassCount();
            // The digest is updated before rewriting, so a class that then fails still counts
            // toward the build id with its original bytes; if the bytes cannot even be parsed, the
            // ClassReader constructor throws first and the digest skips them.
            buildIdGenerator.update(cr.getClassName(), inputCopy);
            cw = new LoadingClassWriter(classUtil);
            // EXPAND_FRAMES gives the adapters uncompressed stack map frames.
            cr.accept(adapterFactory.createAdapter(cw), ClassReader.EXPAND_FRAMES);
        } catch (StopInstrumentationException ex) {
            throw ex;
        } catch (Throwable throwable) {
            String className = getClassName();
            // A class whose bytes cannot be parsed has no name to record, so it is logged but left
            // out of the summary.
            if(!UNABLE_TO_DETERMINE_CLASS_NAME.equals(className)) {
                BCIRunSummary.getDefaultInstance().failedToInstrumentClass(className);
            }

            failed = true;
            logger.error(throwable, "WARNING: Unable to process [%s] for instrumentation.", className);
        }
    }

    /**
     * Parses the saved bytes again and falls back to the sentinel string when they cannot be read.
     */
    private String getClassName() {
        try {
            return new ClassReader(inputCopy).getClassName();
        } catch (Throwable throwable) {
            throwable.printStackTrace(System.err);
            return UNABLE_TO_DETERMINE_CLASS_NAME;
        }
    }

    public void writeOutput(OutputStream out) throws IOException {
        // On failure the untouched input is written and then released. On success the writer's
        // bytes are used, so a readInput call must come before this one.
        if(failed) {
            try {
                out.write(inputCopy);
            } finally {
                inputCopy = null;
            }
        } else {
            out.write(cw.toByteArray());
        }
        cw = null;
    }

    /**
     * One method whose calls get timed: the owner's internal name, the method name, and the
     * internal name of the exception to catch, which is null when the two-argument constructor is
     * used.
     */
    private static class MethodInterceptionInfo {
        final QName method;
        final String exceptionToCatch;

        MethodInterceptionInfo(String clazz, String method, String exceptionToCatch) {
            this.method = new QName(clazz, method);
            this.exceptionToCatch = exceptionToCatch;
        }

        MethodInterceptionInfo(String clazz, String method) {
            this(clazz, method, null);
        }
    }

    /**
     * Filled by the static block below in textual order; addAllMethods copies whatever entries
     * exist at the moment it is called.
     */
    private static final List<MethodInterceptionInfo> METHODS_TO_INTERCEPT = new ArrayList<MethodInterceptionInfo>();

    static {
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "connect", "java/io/IOException"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getContent", "java/io/IOException"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getContentEncoding"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getContentLength"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getContentType"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getDate"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getExpiration"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getLastModified"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getHeaderFieldDate"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getHeaderFields"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getHeaderFieldKey"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getHeaderField"));
        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getHeaderFieldInt"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/URLConnection", "getOutputStream", "java/io/IOException"));

        // Copies the 14 URLConnection entries to HttpURLConnection; the two response methods are
        // added after that, so only HttpURLConnection and the copy to HttpsURLConnection below get
        // them, giving 16 each.
        addAllMethods("java/net/URLConnection", "java/net/HttpURLConnection");

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/HttpURLConnection", "getResponseMessage", "java/io/IOException"));

        METHODS_TO_INTERCEPT.add(new MethodInterceptionInfo("java/net/HttpURLConnection", "getResponseCode", "java/io/IOException"));

        addAllMethods("java/net/HttpURLConnection", "javax/net/ssl/HttpsURLConnection");
    }

    private static final String URL_CONNECTION = "java/net/URLConnection";
    private static final String HTTP_URL_CONNECTION =  "java/net/HttpURLConnection";
    private static final String HTTPS_URL_CONNECTION = "javax/net/ssl/HttpsURLConnection";
    private static final String IO_EXCEPTION = "java/io/IOException";

    /**
     * One call to redirect: the method matched by owner, name and original signature, the method
     * to call instead with its new signature, and the feature recorded for it in the run summary.
     */
    private static class MethodSubstitutionInfo {
        final QName methodToReplace;
        final String originalSignature;
        final QName methodToCall;
        final String newSignature;
        final BCIRunSummary.Feature featureInjected;

        MethodSubstitutionInfo(QName methodToReplace, String originalSignature, QName methodToCall, String newSignature, BCIRunSummary.Feature featureInjected) {
            this.methodToReplace = methodToReplace;
            this.originalSignature = originalSignature;
            this.methodToCall = methodToCall;
            this.newSignature = newSignature;
            this.featureInjected = featureInjected;
        }
    }

    private static final String URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE = "()Ljava/io/InputStream;";
    /**
     * The same as the original, plus the connection as a leading parameter.
     */
    private static final String URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE = "(Ljava/net/URLConnection;)Ljava/io/InputStream;";

    private static final String HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE = "(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;";

    private static final String EUMAGENT_INSTRUMENTATION = "com/appdynamics/eumagent/runtime/InstrumentationCallbacks";

    private static final String HTTP_CLIENT = "org/apache/http/client/HttpClient";
    private static final String ABSTRACT_HTTP_CLIENT = "org/apache/http/impl/client/AbstractHttpClient";
    private static final String ANDROID_HTTP_CLIENT = "android/net/http/AndroidHttpClient";
    private static final String DEFAULT_HTTP_CLIENT = "org/apache/http/impl/client/DefaultHttpClient";


    private static final String HTTP_URI_REQUEST = "org/apache/http/client/methods/HttpUriRequest";
    private static final String HTTP_REQUEST = "org/apache/http/HttpRequest";
    private static final String HTTP_CONTEXT = "org/apache/http/protocol/HttpContext";
    private static final String HTTP_RESPONSE_HANDLER = "org/apache/http/client/ResponseHandler";
    private static final String HTTP_HOST = "org/apache/http/HttpHost";
    private static final String HTTP_RESPONSE = "org/apache/http/HttpResponse";
    private static final String OBJECT = "java/lang/Object";

    /**
     * The four client types whose execute calls are redirected.
     */
    private static final List<String> HTTP_CLIENTS;
    /**
     * The eight execute overloads, described as argument and return types rather than descriptor
     * strings.
     */
    private static final List<MethodSignatureBuilder> HTTP_CLIENT_SIGNATURES;
    private static final AMethodSignatureChangePolicy HTTP_CLIENT_SIGNATURE_POLICY;

    static {
        HTTP_CLIENTS = new ArrayList<String>();
        HTTP_CLIENTS.add(HTTP_CLIENT);
        HTTP_CLIENTS.add(ABSTRACT_HTTP_CLIENT);
        HTTP_CLIENTS.add(ANDROID_HTTP_CLIENT);
        HTTP_CLIENTS.add(DEFAULT_HTTP_CLIENT);

        HTTP_CLIENT_SIGNATURES = new ArrayList<MethodSignatureBuilder>();
        // Adds an HttpClient parameter in front of each signature; for example, (HttpUriRequest)
        // returning HttpResponse becomes (HttpClient, HttpUriRequest) returning HttpResponse.
        HTTP_CLIENT_SIGNATURE_POLICY = AMethodSignatureChangePolicy.prependArgumentOfType(Type.getObjectType(HTTP_CLIENT));

        // response execute(request)
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_URI_REQUEST));

        // response execute(request, context)
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_URI_REQUEST, HTTP_CONTEXT));

        // response execute(host, request)
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_HOST, HTTP_REQUEST));

        // response execute(host, request, context)
        HTTP_CLIENT_SIGNATURES.add(getSignature(HTTP_RESPONSE, HTTP_HOST, HTTP_REQUEST, HTTP_CONTEXT));

        // T execute(request, responseHandler)
        // T = Object;
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_URI_REQUEST, HTTP_RESPONSE_HANDLER));

        // T execute(request, responseHandler, context)
        // T = Object
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_URI_REQUEST, HTTP_RESPONSE_HANDLER, HTTP_CONTEXT));

        // T execute(host, request, responseHandler)
        // T = Object
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_HOST, HTTP_REQUEST, HTTP_RESPONSE_HANDLER));

        // T execute(host, request, responseHandler, context)
        // T = Object
        HTTP_CLIENT_SIGNATURES.add(getSignature(OBJECT, HTTP_HOST, HTTP_REQUEST, HTTP_RESPONSE_HANDLER, HTTP_CONTEXT));
    }

    /**
     * Every name is turned into an object Type through Type.getObjectType, so this helper can only
     * describe reference types, never primitives.
     */
    private static MethodSignatureBuilder getSignature(String returnType, String... args) {
        List<Type> argTypes = new ArrayList<Type>();
        for (String arg : args) {
            argTypes.add(Type.getObjectType(arg));
        }

        return new MethodSignatureBuilder(argTypes, Type.getObjectType(returnType));
    }

    private static final List<MethodSubstitutionInfo> METHODS_TO_REPLACE;
    static {
        METHODS_TO_REPLACE = new ArrayList<MethodSubstitutionInfo>();

        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(URL_CONNECTION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE,
                new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, BCIRunSummary.Feature.URL_HTTP));

        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTP_URL_CONNECTION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE,
                new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, BCIRunSummary.Feature.URL_HTTP));

        // HttpURLConnection.getInputStream signature is the same as URLConnection.getInputStream

        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTPS_URL_CONNECTION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE,
                new QName(EUMAGENT_INSTRUMENTATION, "getInputStream"),
                URL_CONNECTION_GET_INPUT_STREAM_SIGNATURE, BCIRunSummary.Feature.URL_HTTP));

        // getErrorStream shares getInputStream's original signature because both take no arguments
        // and return an InputStream.
        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTP_URL_CONNECTION, "getErrorStream"),
                URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE,
                new QName(EUMAGENT_INSTRUMENTATION, "getErrorStream"),
                HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE, BCIRunSummary.Feature.URL_HTTP));

        METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(HTTPS_URL_CONNECTION, "getErrorStream"),
                URL_CONNECTION_GET_INPUT_STREAM_ORIGINAL_SIGNATURE,
                new QName(EUMAGENT_INSTRUMENTATION, "getErrorStream"),
                HTTP_URL_CONNECTION_GET_ERROR_STREAM_SIGNATURE, BCIRunSummary.Feature.URL_HTTP));

        // Adds 4 clients times 8 signatures, or 32 substitutions, all sent to the same execute
        // callback; together with the five stream entries above the table holds 37.
        for(String client : HTTP_CLIENTS) {
            for(MethodSignatureBuilder origSig : HTTP_CLIENT_SIGNATURES) {
                METHODS_TO_REPLACE.add(new MethodSubstitutionInfo(new QName(client, "execute"),
                        origSig.toString(),
                        new QName(EUMAGENT_INSTRUMENTATION, "execute"),
                        HTTP_CLIENT_SIGNATURE_POLICY.apply(origSig).toString(),
                        BCIRunSummary.Feature.APACHE_HTTP));
            }
        }
    }

    /**
     * Collects the copies in a separate list and adds them after the loop, because adding to
     * METHODS_TO_INTERCEPT while iterating it would throw ConcurrentModificationException.
     */
    private static void addAllMethods(String src, String dest) {
        List<MethodInterceptionInfo> toAdd = new LinkedList<MethodInterceptionInfo>();
        for(MethodInterceptionInfo info : METHODS_TO_INTERCEPT) {
            if(info.method.owner.equals(src)) {
                toAdd.add(new MethodInterceptionInfo(dest, info.method.name, info.exceptionToCatch));
            }
        }
        METHODS_TO_INTERCEPT.addAll(toAdd);
    }

    /**
     * Declared after the static blocks but only used by instance code, which runs after class
     * initialization is complete.
     */
    private static final BCILogger logger = BCILogger.getLoggerFor(ClassStreamRewriter.class);

    /**
     * Each createAdapter call makes a new adapter around the given delegate, so every class gets
     * fresh adapter instances with the captured method details.
     */
    private IAdapterFactory timeMethodAdapterFactory(final QName method, final String exceptionToCatch) {
        return new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new TimeMethodAdapter(method, exceptionToCatch, delegate);
            }
        };
    }

    private IAdapterFactory replaceMethodCallAdapterFactory(final QName method, final String origSig, final QName methodToCall, final String sig, final BCIRunSummary.Feature feature) {
        return new IAdapterFactory() {
            public ClassVisitor createAdapter(ClassVisitor delegate) {
                return new ReplaceMethodCallAdapter(method, origSig, methodToCall, sig, delegate, feature);
            }
        };
    }
}
