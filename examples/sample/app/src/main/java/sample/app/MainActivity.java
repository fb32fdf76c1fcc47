/*
 * Greets successive visitors by number, counting separately for each instance.
 */
package sample.app;

import al.Counter;
import jl.Greeting;

public class MainActivity {
    private final Counter counter = new Counter();

    public String greet() {
        // First call returns "Hello, visitor 1".
        return Greeting.hello("visitor " + counter.next());
    }
}
