/*
 * Holds the app's custom permission name as a nested string constant.
 */
package cs.xx.xxmoviemaker;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "cs.xx.xxmoviemaker.permission.C2D_MESSAGE";
    }
}
