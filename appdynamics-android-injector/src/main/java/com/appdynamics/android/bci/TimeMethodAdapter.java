/*
 * Wraps each INVOKEVIRTUAL of methodToTime in callbacks. Before the call, it saves the arguments
 * in new locals, copies the receiver to another local, passes that copy to requestAboutToBeSent
 * and reloads the arguments. After the call, it passes the saved receiver to requestSent. When
 * exceptionToCatch is set, the call sits in a try block whose handler hands the receiver and the
 * exception to networkError and rethrows. The method's own try/catch entries are held until
 * visitMaxs, so the injected handlers come first in the exception table and are searched first.
 */
package com.appdynamics.android.bci;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class TimeMethodAdapter extends BaseClassVisitor {
  private final QName methodToTime;
  /**
   * Internal name of the exception type caught around the call; null emits no try block, so only
   * the two callbacks are added.
   */
  private final String exceptionToCatch;
  private final ClassVisitor classVisitor;

  /**
   * One argument taken off the stack: type chooses the load and store opcodes, and local is its
   * slot.
   */
  private static class SavedArgument {
    final Type type;
    final int local;
    SavedArgument(Type type, int local) {
      this.type = type;
      this.local = local;
    }
  }

  /**
   * Records one of the visited method's visitTryCatchBlock calls until visitMaxs replays it.
   */
  private static class ExceptionHandler {
    private final Label start;
    private final Label end;
    private final Label handler;
    private final String type;

    private ExceptionHandler(Label start, Label end, Label handler, String type) {
      this.start = start;
      this.end = end;
      this.handler = handler;
      this.type = type;
    }
  }

  public TimeMethodAdapter(QName methodToTime, String exceptionToCatch, ClassVisitor classVisitor) {
    super(classVisitor);
    this.methodToTime = methodToTime;
    this.exceptionToCatch = exceptionToCatch;
    this.classVisitor = classVisitor;
  }

  public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {
    MethodVisitor methodVisitor = classVisitor.visitMethod(access, name, desc, signature, exceptions);
    if(methodVisitor != null) {
      methodVisitor = new BaseMethodVisitor(methodVisitor, access, name, desc) {
        private List<ExceptionHandler> exceptionHandlers = new ArrayList<ExceptionHandler>();

        @Override
        public void visitCode() {
          exceptionHandlers.clear();
          super.visitCode();
        }

        public void visitMaxs(int maxStack, int maxLocals) {
          // Emit the method's own try/catch blocks after the injected ones, before the writer
          // computes the method's frames and sizes.
          for(ExceptionHandler handler : exceptionHandlers) {
            super.visitTryCatchBlock(handler.start, handler.end, handler.handler, handler.type);
          }
          super.visitMaxs(maxStack, maxLocals);
        }

        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
          // defer the method's own try/catch blocks until visitMaxs
          exceptionHandlers.add(new ExceptionHandler(start, end, handler, type));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
          // Only owner and name are compared, not the descriptor, so every overload of
          // methodToTime on that exact owner is wrapped.
          boolean matched = (opcode == Opcodes.INVOKEVIRTUAL) && methodToTime.equals(new QName(owner, name));
          if(matched) {
            TimeMethodAdapter.this.reportNetworkFeatureInjected(owner);
          }

          ArrayList<SavedArgument> args = new ArrayList<SavedArgument>();
          Type objectRefType = null;
          int objectRefLocal = -1;
          // Created for every call, but placed only when the call matched and exceptionToCatch is
          // set.
          Label startTryLabel = new Label();
          Label startCatchLabel = new Label();
          Label endCatchLabel = new Label();
          if(matched) {

            // Save the call's arguments in locals, keep a copy of the connection,
            // notify the callback, then replay the arguments for the original call.
            Type[] argTypes = Type.getArgumentTypes(desc);
            // Arguments come off the stack last first, so index 0 holds the last argument; for
            // (String, int), the int gets the first new local and is stored first.
            for(int i = argTypes.length - 1; i >= 0; i--) {
              final Type argType = argTypes[i];
              final int local = newLocal(argType);
              args.add(new SavedArgument(argType, local));
            }

            for(SavedArgument arg : args) {
              super.visitVarInsn(arg.type.getOpcode(Opcodes.ISTORE), arg.local);
            }

            objectRefType = Type.getObjectType(URLCLASS_JVMSTYLE);
            objectRefLocal = newLocal(objectRefType);

            // stack: { ..., conn }

            super.visitInsn(Opcodes.DUP);
            // After DUP and the store, one copy of the receiver stays on the stack for the
            // original call and the other sits in objectRefLocal for the callbacks.
            super.visitVarInsn(objectRefType.getOpcode(Opcodes.ISTORE), objectRefLocal);

            // stack: { ..., conn }

            // replay all of the parameter locals; in reverse order
            ListIterator<SavedArgument> li = args.listIterator(args.size());
            // Walking the list backwards reloads the first argument first, which restores the
            // stack order the call expects.
            while(li.hasPrevious()) {
              final SavedArgument arg = li.previous();
              super.visitVarInsn(arg.type.getOpcode(Opcodes.ILOAD), arg.local);
            }

            super.visitVarInsn(objectRefType.getOpcode(Opcodes.ILOAD), objectRefLocal);

            // Consumes only the reloaded receiver copy, so the stack again holds the receiver and
            // its arguments for the original call.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestAboutToBeSent", "(Ljava/net/URLConnection;)V");
            TimeMethodAdapter.this.logInjectedWithLineNumber("Finished injecting %s.%s before %s.%s", "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestAboutToBeSent", owner, methodName);

            // wrap the original call in a try block
            if(exceptionToCatch != null) {
              // Emitted at once rather than deferred; because the handler label also ends the
              // range, the range covers the original call, the requestSent callback and the jump.
              super.visitTryCatchBlock(startTryLabel, startCatchLabel, startCatchLabel, exceptionToCatch);
              super.visitLabel(startTryLabel);
            }
          }

          // Calls that did not match reach only this line and pass through unchanged.
          super.visitMethodInsn(opcode, owner, name, desc);

          if(matched) {
            // pass the saved connection to the 'after' callback
            super.visitVarInsn(objectRefType.getOpcode(Opcodes.ILOAD), objectRefLocal);

            // call the 'end' method
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestSent", "(Ljava/net/URLConnection;)V");
            TimeMethodAdapter.this.logInjectedWithLineNumber("Finished injecting %s.%s after %s.%s", "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "requestSent", owner, methodName);

            // end try scope
            if(exceptionToCatch != null) {
              // The normal path jumps over the handler, keeping the call's result on the stack.
              super.visitJumpInsn(Opcodes.GOTO, endCatchLabel);

              // this generates the required catch block
              super.visitLabel(startCatchLabel);

              // A handler starts with only the thrown exception on the stack; one copy feeds
              // networkError and the other is rethrown.
              super.visitInsn(Opcodes.DUP);
              // stack: {..., exception, exception}

              // reload the connection and put it below the exception
              super.visitVarInsn(objectRefType.getOpcode(Opcodes.ILOAD), objectRefLocal);
              // stack: {..., exception, exception, objectRef}
              super.visitInsn(Opcodes.SWAP);
              // stack: {..., exception, objectRef, exception}

              // call error reporter
              super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/appdynamics/eumagent/runtime/InstrumentationCallbacks", "networkError", "(Ljava/net/URLConnection;Ljava/io/IOException;)V");

              // stack: { ..., exception }

              super.visitInsn(Opcodes.ATHROW);
              // Only the normal path reaches this label, and the code after the call continues as
              // before.
              super.visitLabel(endCatchLabel);
            }
          }
        }
      };
    }

    return methodVisitor;
  }

}
