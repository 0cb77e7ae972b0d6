// Stand-in for ARCore's com.google.ar.core.Anchor: a fixed pose in the simulated (static) world.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    /**
     * Always the pose the anchor was created with, whereas ARCore may move an anchor's pose as its
     * tracking improves.
     */
    public Pose getPose() {
        return pose;
    }

    /** Nothing moves in the simulated world, so a detached anchor just stays where it is. */
    public void detach() {
    }
}
