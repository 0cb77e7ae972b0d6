// Stand-in for ShotAngle of the native panorama stitching library, which no registry serves.
// ImageStitcher.track records here the angle of each capture's shift off the horizontal.
package com.torlario.helper;

public class ShotAngle {
    private static volatile boolean enabled;
    /** Degrees, set by ImageStitcher on each capture; NaN while unknown. */
    static volatile float angle = Float.NaN;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
        angle = Float.NaN;
    }

    public static float get() {
        return enabled ? angle : Float.NaN;
    }
}
