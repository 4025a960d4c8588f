/*
 * Builds policies that turn one MethodSignatureBuilder into another. prependArgumentOfType's
 * policy returns a new builder with the given type first, then the input's arguments in order, and
 * the same return type.
 */
package com.appdynamics.android.bci.signature;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

public abstract class AMethodSignatureChangePolicy {

    public abstract MethodSignatureBuilder apply(MethodSignatureBuilder input);

    public static AMethodSignatureChangePolicy prependArgumentOfType(final Type toPrepend) {
        return new AMethodSignatureChangePolicy() {
            @Override
            public MethodSignatureBuilder apply(MethodSignatureBuilder input) {
                List<Type> args = new ArrayList<Type>();
                args.add(toPrepend);
                args.addAll(input.arguments);
                return new MethodSignatureBuilder(args, input.returnType);
            }
        };
    }
}
