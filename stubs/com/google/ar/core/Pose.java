// Stand-in for ARCore's com.google.ar.core.Pose: a rigid transform (translation + unit quaternion), computed for real.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});

    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(new float[]{tx, ty, tz}, new float[]{0, 0, 0, 1});
    }

    public static Pose makeRotation(float qx, float qy, float qz, float qw) {
        return new Pose(new float[]{0, 0, 0}, new float[]{qx, qy, qz, qw});
    }

    /** this * other: other's frame expressed in this pose's parent frame. */
    public Pose compose(Pose other) {
        float[] a = q, b = other.q;
        float[] rotation = {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
        return new Pose(transformPoint(other.t), rotation);
    }

    public Pose inverse() {
        float[] conjugate = {-q[0], -q[1], -q[2], q[3]};
        float[] back = rotate(conjugate, t);
        return new Pose(new float[]{-back[0], -back[1], -back[2]}, conjugate);
    }

    public float[] transformPoint(float[] point) {
        float[] r = rotate(q, point);
        return new float[]{r[0] + t[0], r[1] + t[1], r[2] + t[2]};
    }

    public float[] getTranslation() {
        return t.clone();
    }

    public float[] getXAxis() {
        return rotate(q, new float[]{1, 0, 0});
    }

    public float[] getYAxis() {
        return rotate(q, new float[]{0, 1, 0});
    }

    public float[] getZAxis() {
        return rotate(q, new float[]{0, 0, 1});
    }

    /** Column-major 4x4 matrix, as OpenGL expects. */
    public void toMatrix(float[] dest, int offset) {
        float[] x = getXAxis(), y = getYAxis(), z = getZAxis();
        float[] m = {x[0], x[1], x[2], 0, y[0], y[1], y[2], 0, z[0], z[1], z[2], 0, t[0], t[1], t[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    // v' = v + w * u + qv x u, with u = 2 * (qv x v)
    private static float[] rotate(float[] q, float[] v) {
        float ux = 2 * (q[1] * v[2] - q[2] * v[1]);
        float uy = 2 * (q[2] * v[0] - q[0] * v[2]);
        float uz = 2 * (q[0] * v[1] - q[1] * v[0]);
        return new float[]{
                v[0] + q[3] * ux + q[1] * uz - q[2] * uy,
                v[1] + q[3] * uy + q[2] * ux - q[0] * uz,
                v[2] + q[3] * uz + q[0] * uy - q[1] * ux};
    }
}
