// Stand-in for Sceneform's com.google.ar.sceneform.Camera: the scene's camera, the latest ARCore frame's camera.
package com.google.ar.sceneform;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;

public class Camera {
    private final ArSceneView view;

    Camera(ArSceneView view) {
        this.view = view;
    }

    /** Pinhole model: the ray from the camera through view pixel (x, y), by the frame's projection. */
    public Ray screenPointToRay(float x, float y) {
        com.google.ar.core.Camera arCamera = view.getArFrame().getCamera();
        float[] p = new float[16];
        arCamera.getProjectionMatrix(p, 0, 0.1f, 100f);
        Pose pose = arCamera.getDisplayOrientedPose();
        float[] o = pose.getTranslation();
        float[] e = pose.transformPoint(new float[]{(2 * x / view.getWidth() - 1) / p[0], (1 - 2 * y / view.getHeight()) / p[5], -1});
        return new Ray(new Vector3(o[0], o[1], o[2]), new Vector3(e[0] - o[0], e[1] - o[1], e[2] - o[2]));
    }
}
