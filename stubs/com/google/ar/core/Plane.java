// Stand-in for ARCore's com.google.ar.core.Plane: the simulated floor, a 4 m x 3 m rectangle on y = 0
// centred at the origin, TRACKING while its session runs with horizontal plane finding.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane implements Trackable {
    static final float EXTENT_X = 4f;
    static final float EXTENT_Z = 3f;

    private final Session session;

    Plane(Session session) {
        this.session = session;
    }

    @Override
    public TrackingState getTrackingState() {
        return session.tracksPlanes() ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public Pose getCenterPose() {
        return Pose.IDENTITY;
    }

    public float getExtentX() {
        return EXTENT_X;
    }

    public float getExtentZ() {
        return EXTENT_Z;
    }

    /** (x, z) pairs in the plane's local frame. */
    public FloatBuffer getPolygon() {
        float x = EXTENT_X / 2, z = EXTENT_Z / 2;
        return FloatBuffer.wrap(new float[]{-x, -z, -x, z, x, z, x, -z});
    }

    public Plane getSubsumedBy() {
        // Always null: this floor is never merged into another plane, as ARCore planes may be.
        return null;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
