/*
 * Republishes two int values from R as public constants.
 */
package sample.app;

public class Settings {
    public static final int LAYOUT = R.layout.main;
    public static final int TITLE = R.id.title;
}
