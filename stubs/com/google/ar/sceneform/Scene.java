// Stand-in for Sceneform's com.google.ar.sceneform.Scene: the root of the node tree, no rendering.
package com.google.ar.sceneform;

import com.google.ar.core.Pose;
import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class Scene extends NodeParent {
    private final Camera camera;
    private final List<OnUpdateListener> onUpdateListeners = new ArrayList<>();

    Scene(ArSceneView view) {
        camera = new Camera(view);
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        onUpdateListeners.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        onUpdateListeners.remove(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(onUpdateListeners)) {
            listener.onUpdate(frameTime);
        }
    }

    /** Every node whose collision box (in the node's world frame) the ray meets, nearest first. */
    public ArrayList<HitTestResult> hitTestAll(Ray ray) {
        // Only boxes given to setCollisionShape are tested. Because near starts at 0, a ray
        // starting inside a box hits it at its origin with distance 0.
        ArrayList<HitTestResult> hits = new ArrayList<>();
        hitTest(this, ray, hits);
        hits.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    private static void hitTest(NodeParent parent, Ray ray, List<HitTestResult> hits) {
        for (Node node : parent.children) {
            Box box = node.getCollisionShape();
            if (box != null) {
                // Slab test of the ray, moved into the node's frame, against the box centred there.
                Pose toNode = node.getWorldPose().inverse();
                Vector3 o = ray.getOrigin();
                Vector3 d = ray.getDirection();
                float[] lo = toNode.transformPoint(new float[]{o.x, o.y, o.z});
                float[] le = toNode.transformPoint(new float[]{o.x + d.x, o.y + d.y, o.z + d.z});
                float[] half = {box.getSize().x / 2, box.getSize().y / 2, box.getSize().z / 2};
                float near = 0;
                float far = Float.POSITIVE_INFINITY;
                for (int i = 0; i < 3; i++) {
                    float t1 = (-half[i] - lo[i]) / (le[i] - lo[i]);
                    float t2 = (half[i] - lo[i]) / (le[i] - lo[i]);
                    near = Math.max(near, Math.min(t1, t2));
                    far = Math.min(far, Math.max(t1, t2));
                }
                if (near <= far) {
                    hits.add(new HitTestResult(node, new Vector3(o.x + near * d.x, o.y + near * d.y, o.z + near * d.z), near));
                }
            }
            hitTest(node, ray, hits);
        }
    }

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }
}
