/*
 * Exposes one custom permission name as a nested string constant.
 */
package tv.ip.my;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tv.ip.mano.permission.C2D_MESSAGE";
    }
}
