// Stand-in for Sceneform's com.google.ar.sceneform.math.Vector3.
package com.google.ar.sceneform.math;

public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3 up() {
        return new Vector3(0, 1, 0);
    }

    public static Vector3 subtract(Vector3 lhs, Vector3 rhs) {
        return new Vector3(lhs.x - rhs.x, lhs.y - rhs.y, lhs.z - rhs.z);
    }

    /** In degrees, 0 to 180 (NaN for a zero vector). */
    public static float angleBetweenVectors(Vector3 a, Vector3 b) {
        // Sceneform returns 0 when either vector has zero length; this stub gives NaN instead.
        double dot = a.x * b.x + a.y * b.y + a.z * b.z;
        double lengths = Math.sqrt((a.x * a.x + a.y * a.y + a.z * a.z) * (b.x * b.x + b.y * b.y + b.z * b.z));
        return (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / lengths))));
    }
}
