/*
 * Test input of methods annotated @InfoPoint, called from main with fixed arguments. The methods
 * cover an int, a long, a void and a String result, a method that throws, a method that catches
 * its own exception, and a method with a second annotation. The expected output pairs each call
 * with the callbacks its rewrite adds.
 */
package sample;

import com.appdynamics.eumagent.runtime.InfoPoint;

/**
 * Test input: @InfoPoint methods of each return kind, a throw, an own try/catch and a second
 * annotation.
 */
public class InfoPoints {

    public static void main(String[] args) {
        InfoPoints points = new InfoPoints();
        System.out.println("add " + points.add(2, 3));
        // The long argument, 21, comes back as 42.
        System.out.println("twice " + twice(21L));
        points.hello("you");
        try {
            // fail always throws, so the catch here prints the message.
            points.fail("boom");
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        // "x" isn't a number, so parse returns -1 from its own catch.
        System.out.println("parse " + parse("x"));
        System.out.println("tagged " + tagged());
    }

    @InfoPoint
    public int add(int a, int b) {
        return a + b;
    }

    @InfoPoint
    static long twice(long value) {
        return value * 2;
    }

    @InfoPoint
    void hello(String name) {
        System.out.println("hello " + name);
    }

    @InfoPoint
    int fail(String why) {
        throw new IllegalStateException(why);
    }

    @InfoPoint
    static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Carries a second annotation, and takes no arguments, so its argument list is empty.
     */
    @InfoPoint
    @Deprecated
    static String tagged() {
        return "t";
    }
}
