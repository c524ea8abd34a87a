/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class AnimationTrack {
    public static final int MORPH_WEIGHTS = 266;
    public static final int ORIENTATION = 268;

    KeyframeSequence sequence;
    int property;
    AnimationController controller;

    /**
     * Unlike JSR-184, accepts a null sequence.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }
}
