/*
 * Prefixes a name with "Hello, "; a null name yields "Hello, null".
 */
package jl;

public class Greeting {
    public static String hello(String name) {
        return "Hello, " + name;
    }
}
