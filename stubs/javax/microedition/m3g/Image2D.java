/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

public class Image2D {
    int format;
    Object image;

    /** image is an lcdui Image. */
    public Image2D(int format, Object image) {
        // Unchecked, unlike JSR-184.
        this.format = format;
        this.image = image;
    }
}
