/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertices;
    TriangleStripArray triangles;
    Appearance[] appearances;

    /**
     * Unlike JSR-184, null vertices or triangles are not rejected.
     */
    public Mesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance) {
        this.vertices = vertices;
        this.triangles = triangles;
        appearances = new Appearance[] {appearance};
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /**
     * A new mesh sharing the vertex buffer, triangles and appearances, with a copy of the
     * transform and the animation tracks.
     */
    public Object3D duplicate() {
        Mesh copy = new Mesh(vertices, triangles, appearances[0]);
        copyTransformTo(copy);
        return copy;
    }

    /** Tests each triangle, placed by toPickGroup, against the ray and keeps the nearest hit. */
    void pick(Transform toPickGroup, float[] ray, RayIntersection nearest) {
        int first = triangles.firstIndex;
        for (int length : triangles.stripLengths) {
            for (int i = first; i + 2 < first + length; i++) {
                float t = intersect(ray, position(toPickGroup, i), position(toPickGroup, i + 1), position(toPickGroup, i + 2));
                if (t >= 0 && t < nearest.distance) {
                    nearest.distance = t;
                    nearest.intersected = this;
                }
            }
            first += length;
        }
    }

    float[] position(Transform toPickGroup, int index) {
        short[] values = vertices.positions.values;
        float scale = vertices.positionScale;
        float[] bias = vertices.positionBias;
        return toPickGroup.transformPoint(values[index * 3] * scale + bias[0],
                values[index * 3 + 1] * scale + bias[1], values[index * 3 + 2] * scale + bias[2]);
    }

    /** The t at which the ray (ox, oy, oz, dx, dy, dz) meets the triangle abc, or -1. */
    static float intersect(float[] ray, float[] a, float[] b, float[] c) {
        float[] e1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        float[] e2 = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        float[] d = {ray[3], ray[4], ray[5]};
        float[] p = cross(d, e2);
        float det = dot(e1, p);
        if (Math.abs(det) < 1e-9F) {
            return -1;
        }
        float[] s = {ray[0] - a[0], ray[1] - a[1], ray[2] - a[2]};
        float u = dot(s, p) / det;
        if (u < 0 || u > 1) {
            return -1;
        }
        float[] q = cross(s, e1);
        float v = dot(d, q) / det;
        if (v < 0 || u + v > 1) {
            return -1;
        }
        return dot(e2, q) / det;
    }

    static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
