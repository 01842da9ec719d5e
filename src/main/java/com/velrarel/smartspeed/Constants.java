/*
 * Holds one compile-time debug switch, fixed to false.
 */
package com.velrarel.smartspeed;

public class Constants {
    public static final boolean DEBUG = false;
}
