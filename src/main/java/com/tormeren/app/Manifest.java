/*
 * Holds two permission names as string constants inside a nested permission class.
 */
package com.tormeren.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tormeren.app.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE = "com.tormeren.app.permission.MAPS_RECEIVE";
    }
}
