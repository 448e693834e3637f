/*
 * Defines a permission-name string constant in a nested permission class.
 */
package com.evtelio.pumplife;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evtelio.pumplife.permission.C2D_MESSAGE";
    }
}
