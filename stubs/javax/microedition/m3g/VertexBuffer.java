/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which has no implementation for Java SE.
 * Written from the game's calls only: the scene graph does the real work, the renderer draws nothing.
 */
package javax.microedition.m3g;

/**
 * A position is the array's value times scale plus bias.
 */
public class VertexBuffer {
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    VertexArray[] texCoords = new VertexArray[1];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? new float[3] : bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        // Unlike M3G, scale and bias are dropped.
        this.texCoords[index] = texCoords;
    }
}
