// Stand-in for Sceneform's com.google.ar.sceneform.HitTestResult.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class HitTestResult {
    private final Node node;
    private final Vector3 point;
    private final float distance;

    HitTestResult(Node node, Vector3 point, float distance) {
        this.node = node;
        this.point = point;
        this.distance = distance;
    }

    public Node getNode() {
        return node;
    }

    /** The world point where the ray meets the node's collision shape. */
    public Vector3 getPoint() {
        return point;
    }

    public float getDistance() {
        return distance;
    }
}
