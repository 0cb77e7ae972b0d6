// Stand-in for Sceneform's com.google.ar.sceneform.collision.Ray: an origin and a unit direction.
package com.google.ar.sceneform.collision;

import com.google.ar.sceneform.math.Vector3;

public class Ray {
    private final Vector3 origin;
    private final Vector3 direction;

    public Ray(Vector3 origin, Vector3 direction) {
        float length = (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
        this.origin = origin;
        this.direction = new Vector3(direction.x / length, direction.y / length, direction.z / length);
    }

    public Vector3 getOrigin() {
        return origin;
    }

    public Vector3 getDirection() {
        return direction;
    }
}
