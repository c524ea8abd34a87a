/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major; vectors are columns, so post-multiplying applies the new part first.
 */
public class Transform {
    float[] m = new float[16];

    public Transform() {
        m[0] = m[5] = m[10] = m[15] = 1.0F;
    }

    Transform(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /** Rotation by angle degrees about the axis (ax, ay, az). */
    void postRotate(float angle, float ax, float ay, float az) {
        double half = Math.toRadians(angle) / 2;
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis gives NaN here, even at angle 0. M3G throws IllegalArgumentException unless
        // the angle is 0.
        float sin = (float) Math.sin(half) / length;
        postRotateQuat(ax * sin, ay * sin, az * sin, (float) Math.cos(half));
    }

    /** Rotation by the unit quaternion (qx, qy, qz, qw). */
    void postRotateQuat(float qx, float qy, float qz, float qw) {
        // Unlike M3G, this does not normalize the quaternion.
        Transform t = new Transform();
        t.m[0] = 1 - 2 * (qy * qy + qz * qz);
        t.m[1] = 2 * (qx * qy - qz * qw);
        t.m[2] = 2 * (qx * qz + qy * qw);
        t.m[4] = 2 * (qx * qy + qz * qw);
        t.m[5] = 1 - 2 * (qx * qx + qz * qz);
        t.m[6] = 2 * (qy * qz - qx * qw);
        t.m[8] = 2 * (qx * qz - qy * qw);
        t.m[9] = 2 * (qy * qz + qx * qw);
        t.m[10] = 1 - 2 * (qx * qx + qy * qy);
        postMultiply(t);
    }

    void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    r[row * 4 + col] += m[row * 4 + k] * t.m[k * 4 + col];
                }
            }
        }
        m = r;
    }

    /** The point (x, y, z) transformed. */
    float[] transformPoint(float x, float y, float z) {
        return new float[] {
            m[0] * x + m[1] * y + m[2] * z + m[3],
            m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11]
        };
    }
}
