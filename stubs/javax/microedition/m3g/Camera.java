/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspectRatio, near, far;

    /**
     * Unlike JSR-184, never throws.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
