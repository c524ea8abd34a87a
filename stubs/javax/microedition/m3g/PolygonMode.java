/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_BACK = 160;
    public static final int SHADE_SMOOTH = 165;

    int culling = CULL_BACK;
    int shading = SHADE_SMOOTH;
    boolean twoSidedLighting;
    boolean perspectiveCorrection;

    /**
     * Any value accepted, unlike JSR-184.
     */
    public void setCulling(int culling) {
        this.culling = culling;
    }

    public void setShading(int shading) {
        this.shading = shading;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
