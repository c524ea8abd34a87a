/*
 * Wraps an M3G Group with a running position: translate adds the offsets and sets the group's
 * translation to the new sum, while rotate post-multiplies a rotation onto the group.
 */
package game3d;

import javax.microedition.m3g.Group;

public class ModelNode {

	ModelNode nextSegment = null;
	int index = -1;
	int type = -1;
	Group group = new Group();
	float posX = 0.0f;
	float posY = 0.0f;
	float posZ = 0.0f;
	boolean visible = true;

	public void translate(float x, float y, float z) {
		this.posX += x;
		this.posY += y;
		this.posZ += z;
		this.group.setTranslation(this.posX, this.posY, this.posZ);
	}

	void rotate(float theta, float p, float q, float r) {
		this.group.postRotate(theta, p, q, r);
	}

	/**
	 * Called once per frame by GameScene.tick.
	 */
	public void update() {
	}

}
