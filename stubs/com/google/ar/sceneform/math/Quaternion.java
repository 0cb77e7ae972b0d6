// Stand-in for Sceneform's com.google.ar.sceneform.math.Quaternion: a rotation as (x, y, z, w).
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** Rotation by angleDegrees about axis (any length). */
    public static Quaternion axisAngle(Vector3 axis, float angleDegrees) {
        double half = Math.toRadians(angleDegrees) / 2;
        double s = Math.sin(half) / Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        return new Quaternion((float) (axis.x * s), (float) (axis.y * s), (float) (axis.z * s), (float) Math.cos(half));
    }

    /** The shortest rotation turning the direction of start onto that of end. */
    public static Quaternion rotationBetweenVectors(Vector3 start, Vector3 end) {
        float angle = Vector3.angleBetweenVectors(start, end);
        Vector3 axis = cross(start, end);
        if (axis.x * axis.x + axis.y * axis.y + axis.z * axis.z < 1e-12f) {
            // Parallel: nothing to turn; opposite: half a turn about any axis across start.
            if (angle < 90) {
                return new Quaternion(0, 0, 0, 1);
            }
            axis = cross(start, new Vector3(0, 0, 1));
            if (axis.x * axis.x + axis.y * axis.y + axis.z * axis.z < 1e-12f) {
                axis = cross(start, new Vector3(1, 0, 0));
            }
        }
        return axisAngle(axis, angle);
    }

    private static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
