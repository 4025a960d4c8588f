/*
 * Holds a method's argument types and return type, and renders them as a signature string through
 * ASM's SignatureWriter. AMethodSignatureChangePolicy reads the package-private fields to derive
 * new builders.
 */
package com.appdynamics.android.bci.signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;

public class MethodSignatureBuilder {
    final List<Type> arguments;
    final Type returnType;

    public MethodSignatureBuilder(List<Type> arguments, Type returnType) {
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach this builder.
        this.arguments = Collections.unmodifiableList(new ArrayList<Type>(arguments));
        this.returnType = returnType;
    }

    @Override
    public String toString() {
        //generate the signature string with a SignatureWriter
        SignatureWriter writer = new SignatureWriter();
        for(Type arg : arguments) {
            visitType(arg, writer.visitParameterType());
        }
        visitType(returnType, writer.visitReturnType());
        return writer.toString();
    }

    /**
     * Only object types are written, as L plus the internal name plus a semicolon, so
     * Object(String) renders as "(Ljava/lang/String;)Ljava/lang/Object;". Primitives, arrays and
     * void reach the throw.
     */
    private void visitType(Type arg, SignatureVisitor visitor) {
        switch(arg.getSort()) {
            case Type.OBJECT:
                visitor.visitClassType(arg.getInternalName());
                visitor.visitEnd();
                return;
        }
        throw new UnsupportedOperationException("unimplemented");
    }
}
