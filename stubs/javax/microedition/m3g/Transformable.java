/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

/**
 * The node transform is T R S M: translation, orientation, scale and a general matrix.
 */
public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    Transform rotation = new Transform();
    float sx = 1.0F, sy = 1.0F, sz = 1.0F;
    Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        rotation.postRotate(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        r.postMultiply(rotation);
        rotation = r;
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    public void setTransform(Transform transform) {
        matrix = transform == null ? new Transform() : new Transform(transform);
    }

    void applyAnimation(int property, float[] value) {
        // Only orientation is animated here. M3G also applies translation and scale tracks.
        if (property == AnimationTrack.ORIENTATION) {
            float[] q = KeyframeSequence.normalize(value);
            rotation = new Transform();
            rotation.postRotateQuat(q[0], q[1], q[2], q[3]);
        }
    }

    Transform composite() {
        Transform t = new Transform();
        t.postTranslate(tx, ty, tz);
        t.postMultiply(rotation);
        t.postScale(sx, sy, sz);
        t.postMultiply(matrix);
        return t;
    }

    void copyTransformTo(Transformable copy) {
        copy.setTranslation(tx, ty, tz);
        copy.rotation = new Transform(rotation);
        copy.sx = sx;
        copy.sy = sy;
        copy.sz = sz;
        copy.matrix = new Transform(matrix);
        copy.tracks.addAll(tracks);
    }
}
