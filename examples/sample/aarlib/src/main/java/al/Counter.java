/*
 * Hands out consecutive integers per instance; the first call returns 1.
 */
package al;

public class Counter {
    private int count;

    public int next() {
        return ++count;
    }
}
