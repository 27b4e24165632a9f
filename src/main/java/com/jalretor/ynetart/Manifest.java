package com.jalretor.ynetart;

/**
 * Holds permission names; C2D_MESSAGE begins with a dot, with no package prefix.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
