/*
 * Holds the name of Android's flashlight permission as a constant.
 */
package ru.selteza.decoypro;

public final class Manifest {

    public static final class permission {

        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }

}
