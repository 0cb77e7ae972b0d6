// Stand-in for ARCore's com.google.ar.core.Frame: one simulated camera frame.
package com.google.ar.core;

import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final long timestamp;
    private final boolean hasCameraImage;

    Frame(Session session, Camera camera, long timestamp, boolean hasCameraImage) {
        this.session = session;
        this.camera = camera;
        this.timestamp = timestamp;
        this.hasCameraImage = hasCameraImage;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Casts the ray through view pixel (x, y) onto every tracking plane, inside its polygon. */
    public List<HitResult> hitTest(float x, float y) {
        float[] p = new float[16];
        camera.getProjectionMatrix(p, 0, 0.1f, 100f);
        Pose pose = camera.getDisplayOrientedPose();
        float[] origin = pose.getTranslation();
        float[] through = pose.transformPoint(new float[]{(2 * x / camera.viewWidth - 1) / p[0], (1 - 2 * y / camera.viewHeight) / p[5], -1});
        List<HitResult> hits = new ArrayList<>();
        // Hits keep plane order here, while ARCore sorts them nearest first; with one floor plane
        // there is at most one hit anyway.
        for (Plane plane : session.getAllTrackables(Plane.class)) {
            if (plane.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }
            Pose toPlane = plane.getCenterPose().inverse();
            float[] o = toPlane.transformPoint(origin);
            float[] e = toPlane.transformPoint(through);
            float t = o[1] / (o[1] - e[1]);
            float hx = o[0] + t * (e[0] - o[0]);
            float hz = o[2] + t * (e[2] - o[2]);
            if (t > 0 && Math.abs(hx) <= plane.getExtentX() / 2 && Math.abs(hz) <= plane.getExtentZ() / 2) {
                hits.add(new HitResult(plane, plane.getCenterPose().compose(Pose.makeTranslation(hx, 0, hz))));
            }
        }
        return hits;
    }

    /** A YUV_420_888 image of the session's camera config size; the caller closes it. */
    public Image acquireCameraImage() throws NotYetAvailableException {
        // Only a session's first frame lacks an image, and open images are never counted; ARCore
        // also throws ResourceExhaustedException when too many images are left unclosed.
        if (!hasCameraImage) {
            throw new NotYetAvailableException();
        }
        return ArImage.render(camera, timestamp);
    }
}
