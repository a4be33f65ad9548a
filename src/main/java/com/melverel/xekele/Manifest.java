/*
 * Holds the custom maps permission name as a constant string.
 */
package com.melverel.xekele;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.melverel.xekele.maps.permission.MAPS_RECEIVE";
    }
}
