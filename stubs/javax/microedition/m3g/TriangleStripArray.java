/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

/**
 * Strips of consecutive vertices from firstIndex on; a strip of n vertices holds n - 2 triangles.
 */
public class TriangleStripArray {
    int firstIndex;
    int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        // Unlike M3G, lengths under 3 pass.
        this.stripLengths = stripLengths.clone();
    }
}
