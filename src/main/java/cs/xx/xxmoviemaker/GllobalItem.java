/*
 * Holds one mutable static int counter, starting at zero, shared process-wide.
 */
package cs.xx.xxmoviemaker;

public class GllobalItem {
    public static int CountValue = 0;
}
