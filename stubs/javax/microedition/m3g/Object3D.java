/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

import java.util.ArrayList;

public abstract class Object3D {
    ArrayList<AnimationTrack> tracks = new ArrayList<AnimationTrack>();

    public void addAnimationTrack(AnimationTrack track) {
        tracks.add(track);
    }

    /**
     * Sets every controlled track's property to its keyframe sequence's value at the given time.
     */
    public int animate(int time) {
        // Unlike JSR-184, reachable objects are not animated.
        for (AnimationTrack track : tracks) {
            if (track.controller != null) {
                applyAnimation(track.property, track.sequence.sample(time));
            }
        }
        return 0;
    }

    void applyAnimation(int property, float[] value) {
    }
}
