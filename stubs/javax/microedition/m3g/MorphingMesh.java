/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

/**
 * The base vertex buffer blended with the targets by the morph weights; picking uses the base.
 */
public class MorphingMesh extends Mesh {
    VertexBuffer[] targets;
    float[] weights;

    /**
     * Targets unchecked against the base, unlike JSR-184.
     */
    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, TriangleStripArray triangles, Appearance appearance) {
        super(base, triangles, appearance);
        this.targets = targets;
        weights = new float[targets.length];
    }

    void applyAnimation(int property, float[] value) {
        if (property == AnimationTrack.MORPH_WEIGHTS) {
            System.arraycopy(value, 0, weights, 0, Math.min(value.length, weights.length));
        }
        super.applyAnimation(property, value);
    }

    public Object3D duplicate() {
        MorphingMesh copy = new MorphingMesh(vertices, targets, triangles, appearances[0]);
        copyTransformTo(copy);
        System.arraycopy(weights, 0, copy.weights, 0, weights.length);
        return copy;
    }
}
