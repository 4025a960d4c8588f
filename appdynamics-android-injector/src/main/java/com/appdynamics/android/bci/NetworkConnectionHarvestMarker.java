package com.appdynamics.android.bci;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * This class visitor inserts EUM plugin calls to mark an HttpUrlConnection 'ready-to-read'
 * immediately after a method that is known to read data from this connection object has been invoked,
 * e.g., immediately after URLConnection.getContentType() has been called
 */
public class NetworkConnectionHarvestMarker extends BaseClassVisitor {
  private static final String URL_CONNECTION = "java/net/URLConnection";
  public static final Method markReportable = Method.getMethod("void requestHarvestable(java.net.URLConnection)");

  /**
   * Keyed by the owner's internal name exactly as it appears in the call instruction. A call whose
   * owner is some other subclass finds no entry and is left alone.
   */
  private static final Map<String, Set<Method>> insertAfterMap = new HashMap<String, Set<Method>>();
  static {
    String[] urlMethods = {
        "String getHeaderField(String)",
        "String getHeaderField(int)",
        "long getHeaderFieldDate(String,long)",
        "int getHeaderFieldInt(String,int)",
        "String getHeaderFieldKey(int)",
        "java.util.Map getHeaderFields()",
        "long getDate()",
        "String getContentType()",
        "int getContentLength()",
        "String getContentEncoding()",
        "Object getContent()",
        "long getLastModified()",
        "long getExpiration()"
    };
    Set<Method> commonUrlMethods = new HashSet<Method>();
    for (String urlMethod : urlMethods) {
      commonUrlMethods.add(Method.getMethod(urlMethod));
    }
    // Each read method is registered under all three owners, because the call instruction may name
    // any of them as owner.
    for (Method commonMethod : commonUrlMethods) {
      add("java/net/URLConnection", commonMethod);
      add("java/net/HttpURLConnection", commonMethod);
      add("javax/net/ssl/HttpsURLConnection", commonMethod);
    }
    // inject for the methods getResponseCode() and getResponseMessage() just for the HttpUrlConnection classes
    add("java/net/HttpURLConnection", Method.getMethod("int getResponseCode()"));
    add("java/net/HttpURLConnection", Method.getMethod("String getResponseMessage()"));
    add("javax/net/ssl/HttpsURLConnection", Method.getMethod("int getResponseCode()"));
    add("javax/net/ssl/HttpsURLConnection", Method.getMethod("String getResponseMessage()"));
  }
  /**
   * Creates the method set the first time a type is added.
   */
  private static void add(String type, Method method) {
    Set<Method> methodSet = insertAfterMap.get(type);
    if (methodSet == null) {
      insertAfterMap.put(type, methodSet = new HashSet<Method>());
    }
    methodSet.add(method);
  }

  public NetworkConnectionHarvestMarker(ClassVisitor cv) {
    super(cv);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor oldVisitor = super.visitMethod(access, name, desc, signature, exceptions);
    return new BaseMethodVisitor(oldVisitor, access, name, desc) {
      public void visitMethodInsn(int opcode, String owner, String methodName, String desc) {
        Set<Method> methodSet = insertAfterMap.get(owner);
        // Only INVOKEVIRTUAL is matched. Interface and static calls pass through unchanged.
        if (opcode == Opcodes.INVOKEVIRTUAL && methodSet != null && NetworkConnectionHarvestMarker.this.isPresent(methodName, desc, methodSet)) {
          NetworkConnectionHarvestMarker.this.reportNetworkFeatureInjected(owner);
          NetworkConnectionHarvestMarker.this.logInjectedWithLineNumber("Detected [%s.%s] reading response from network call inside %s.%s", owner, methodName, NetworkConnectionHarvestMarker.this.className, name);
          Type[] argTypes = Type.getArgumentTypes(desc);
          int ref = newLocal(Type.getObjectType(owner));  // this is the 'this' reference for URLConnections
          int[] locals = new int[argTypes.length];
          // Arguments are popped last-first to expose the connection beneath them. Example: for
          // getHeaderFieldDate(String,long), the stack {conn, name, default} stores default, then
          // name, leaving {conn}.
          for (int i=argTypes.length-1; i>=0; i-- ) {
            storeLocal(locals[i] = newLocal(argTypes[i]), argTypes[i]);
          }
          // The stack becomes {conn, conn}, and storeLocal takes one copy, so the original call
          // still has its receiver.
          dup();
          storeLocal(ref); // capture connection reference and leave another copy on the stack
          // push all arguments back on the stack
          for (int i=0; i<argTypes.length; i++ ) {
            loadLocal(locals[i], argTypes[i]);
          }
          super.visitMethodInsn(opcode, owner, methodName, desc);
          // armed with marker object, now we can insert the EUM plugin call to notify URLConnection callback of
          // connection completion
          loadLocal(ref);
          // requestHarvestable takes the connection and returns void, so the original call's
          // result stays on top for the code that follows.
          invokeStatic(BaseClassVisitor.CALLBACK_CLASS_TYPE, markReportable);
        } else {
          super.visitMethodInsn(opcode, owner, methodName, desc);
        }
      }
    };
  }

  /**
   * Matches name and descriptor together, so overloads such as getHeaderField(String) and
   * getHeaderField(int) are told apart.
   */
  private boolean isPresent(String methodName, String desc, Set<Method> methodSet) {
    for (Method m : methodSet) {
      if (m.getName().equals(methodName) && m.getDescriptor().equals(desc)) return true;
    }
    return false;
  }

  public static class Factory implements IAdapterFactory {
    public ClassVisitor createAdapter(ClassVisitor delegate) {
        return new NetworkConnectionHarvestMarker(delegate);
    }
  }
}
