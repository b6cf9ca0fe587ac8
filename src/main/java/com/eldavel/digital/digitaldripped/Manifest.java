/*
 * Keeps the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.eldavel.digital.digitaldripped;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.eldavel.digital.digitaldripped.permission.C2D_MESSAGE";
    }
}
