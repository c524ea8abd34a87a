/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    static Graphics3D instance;
    Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target is an lcdui Graphics. */
    public void bindTarget(Object target) {
        // Rebinds silently; JSR-184 throws if already bound.
        this.target = (Graphics) target;
    }

    /** Clears the target to black, as a world with no background is cleared; draws no geometry. */
    public void render(World world) {
        target.setColor(0x000000);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }
}
