/*
 * Drives each enemy one frame at a time: update picks a movement pattern by index, such as falling
 * and bouncing on the ground below, drifting towards the player, morph-animated rocking, flying at
 * the player, or walking with animated limbs. Every pattern is followed by the same removal
 * checks, which call detach to take the group out of the scene and unlink to splice the object out
 * of the game's firstObject/lastObject list. While the object is not visible, each frame calls
 * updateMesh, which runs a seven-call explosion on a shared appearance before freeing the group.
 * The counter field serves as each pattern's phase, and the other fields are working state for the
 * patterns that use them.
 */
package game3d;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.RayIntersection;

/**
 * Per-frame behaviour of one enemy, chosen by index. Instances are also linked through prev and
 * next into the game's object list.
 */
public class Enemy extends GameObject
{
	/**
	 * Set when the downward pick through segmentGroup hits something; the falling patterns snap to
	 * the ground only when it is true.
	 */
	boolean groundBelow;
	boolean rotating;
	boolean sinking;
	/**
	 * 0 while falling, any other value while bouncing, for indices 0 and 4.
	 */
	byte animation;
	/**
	 * Counts updateMesh calls: 0 means no explosion yet, 1 to 6 mid-explosion, 7 and up finished.
	 */
	byte explosionStep;
	/**
	 * Bounce countdown; it starts at 15 for the first bounce and is reset to 12 for later ones.
	 */
	short timer=15;
	/**
	 * Fall step per frame; it grows by one on each falling frame, so falls accelerate.
	 */
	short speed=2;
	Enemy prev;
	Enemy next;
	/**
	 * Second object moved and removed together with an index 1 enemy; it must be set before that
	 * pattern runs.
	 */
	Enemy companion;
	/**
	 * Gap kept between the object and the ground below when a fall ends.
	 */
	float height=10;
	float distance;
	float angle;
	/**
	 * Degrees per rocking step for indices 6 and 7; index 6 changes it to 12 when triggered while
	 * index 7 keeps -12, so the two rock in opposite directions.
	 */
	byte rockStep=-12;
	/**
	 * Phase of the current pattern: squash steps for index 4, and setup and trigger stages for
	 * indices 6, 7, 8 and 9.
	 */
	byte counter;
	Mesh model;
	RayIntersection ground=new RayIntersection();
	/**
	 * When set, detach leaves the group in the scene.
	 */
	boolean persistent;
	KeyframeSequence keyframes;
	KeyframeSequence keyframes2;
	AnimationTrack animtrack;
	AnimationTrack animtrack2;
	AnimationController animcontrol;
	/**
	 * Animation time in milliseconds, stepped by 20 each frame and wrapped to 0 after the sequence
	 * length.
	 */
	short animTime;
	MorphingMesh mm;
	float dx;
	float stepX;
	float dy;
	float dz;
	float stepZ;
	double slopeY;
	double horizontalRatio;
	double dirZ;
	double dirX;
	double horizontalDistance;
	double horizontalSpeed;
	/**
	 * Total flight speed per frame for index 8, split into a fixed horizontal part and a vertical
	 * part recomputed every frame.
	 */
	byte flySpeed=8;
	float pi=(float)Math.PI;
	/**
	 * Four meshes animated by index 9; all of them must be filled before its first update.
	 */
	Mesh[] limbs=new Mesh[4];
	/**
	 * Sway rotation per frame for index 9; its sign flips every two frames.
	 */
	byte swayAngle=-5;
	byte swayCounter=1;

	public Enemy()
	{
	}

	/**
	 * Runs the pattern for index, then the shared removal checks; indices without a case go
	 * straight to those checks.
	 */
	public void update()
	{
		switch(index)
		{
			case 0:
				translate(0.0F, 0.0F, 1.0F);
				rotate(5F, 1.0F, 0.0F, 0.0F);
				sinking = group.pick(-1, posX, posY, posZ, 0.0F, -1F, 0.0F, ground);
				switch(animation)
				{
				case 0: // falling
					groundBelow = game.segmentGroup.pick(-1, posX, posY, posZ, 0.0F, -1F, 0.0F, ground);
					distance = ground.getDistance();
					if(groundBelow)
					{
						// Lands when the next step would bring it within height of the ground:
						// with distance 15, height 10 and speed 6, 16 is not below 15, so it moves
						// down 5 and ends exactly 10 above the ground.
						if(height + speed < distance)
						{
							translate(0.0F, -speed, 0.0F);
						} else
						{
							translate(0.0F, -(distance - height), 0.0F);
							animation = 1;
							// Reset to 2 and then raised to 3 by the speed++ below, so the next
							// fall starts at 3.
							speed = 2;
						}
					} else
					{
						translate(0.0F, -speed, 0.0F);
						// With nothing below, it keeps falling and is removed once it is under
						// -70.
						if(posY < -70F)
						{
							unlink();
							detach();
						}
					}
					speed++;
					break;

				default: // bouncing up
					// The post-decrement compares the old value: from 15 the object rises by 14,
					// 13 and so on down to 2, 104 in all; later bounces from 12 rise 65 in all.
					if(timer-- > 2)
					{
						translate(0.0F, timer, 0.0F);
					}

					else
					{
						timer = 12;
						animation = 0;
					}
					break;
				}
				break;

			case 1:
				// Steps 2 sideways towards the player's x and 1 forward in z, and the companion is
				// moved by the same amounts.
				if(posX < game.player.posX)
				{
					translate(2.0F, 0.0F, 1.0F);
					companion.translate(2.0F, 0.0F, 1.0F);
				} else
				{
					translate(-2F, 0.0F, 1.0F);
					companion.translate(-2F, 0.0F, 1.0F);
				}
				// Once it is within 130 of the player in z, the companion drops with growing speed
				// and is taken out of the scene below -70.
				if(posZ > game.player.posZ - 130F)
				{
					companion.translate(0.0F, -speed, 0.0F);
					speed++;
					if(companion.posY < -70F)
					{
						game.objectGroup.removeChild(companion.group);
					}
				}
				break;

			case 4:
				// Steers 3 sideways towards the player only while posZ+240 is beyond the player's
				// z.
				if((posZ + 240F) > game.player.posZ)
				{
					if(posX > game.player.posX)
					{
						translate(-3F, 0.0F, 1.0F);
					} else
					{
						translate(3F, 0.0F, 1.0F);
					}
				}
				sinking = group.pick(-1, posX, posY, posZ, 0.0F, -1F, 0.0F, ground);
				switch(animation)
				{
				case 0: // falling
					groundBelow = game.segmentGroup.pick(-1, posX, posY, posZ, 0.0F, -1F, 0.0F, ground);
					distance = ground.getDistance();
					if(groundBelow)
					{
						// The landing test uses the constant 20 while the snap uses height, so
						// this type snaps down from a little higher.
						if(20 + speed < distance)
						{
							translate(0.0F, -speed, 0.0F);
						} else
						{
							translate(0.0F, -(distance - height), 0.0F);
							animation = 1;
							counter = 0;
							speed = 2;
						}
					} else
					{
						translate(0.0F, -speed, 0.0F);
						if(posY < -60F)
						{
							unlink();
							detach();
						}
					}
					speed++;
					break;

				default: // bouncing up
					if(timer-- > 2)
					{
						translate(0.0F, timer, 0.0F);
					}

					else
					{
						timer = 12;
						animation = 0;
						counter = 0;
					}
					break;
				}
				// Squash after landing: three frames each stretch y by 1.1 and tilt 15 degrees,
				// 1.331 times and 45 degrees in all; 0.90909094 is 1/1.1, so three frames in the
				// air undo both, because counter is reset on each phase switch.
				if(animation == 1)
				{
					if(counter < 3)
					{
						group.scale(1.0F, 1.1F, 1.0F);
						group.preRotate(15F, 1.0F, 0.0F, 0.0F);
						counter++;
					}
				} else
				if(counter < 3)
				{
					group.scale(1.0F, 0.90909094F, 1.0F);
					group.preRotate(-15F, 1.0F, 0.0F, 0.0F);
					counter++;
				}
				break;

			case 6:
			case 7:
				switch(counter)
				{
				case 0:
					// Built once: five keys with two morph weights each; the second weight rises
					// from 0 to 1 at 500 ms and returns to 0 at 900 ms.
					keyframes = new KeyframeSequence(5, 2, KeyframeSequence.LINEAR);
					keyframes.setKeyframe(0, 0, (new float[] {
						0.0F, 0.0F
					}));
					keyframes.setKeyframe(1, 250, (new float[] {
						0.0F, 0.5F
					}));
					keyframes.setKeyframe(2, 500, (new float[] {
						0.0F, 1.0F
					}));
					keyframes.setKeyframe(3, 700, (new float[] {
						0.0F, 0.5F
					}));
					keyframes.setKeyframe(4, 900, (new float[] {
						0.0F, 0.0F
					}));
					keyframes.setDuration(900);
					animtrack = new AnimationTrack(keyframes, AnimationTrack.MORPH_WEIGHTS);
					// Child 0 of the group must be a MorphingMesh, or the cast fails.
					mm = (MorphingMesh)group.getChild(0);
					mm.addAnimationTrack(animtrack);
					animcontrol = new AnimationController();
					animtrack.setController(animcontrol);
					counter++;
					break;

				case 1:
					// Idle loop until the player comes within 75 in z: the morph plays at 20 ms
					// per frame, 46 frames per loop, one of them the reset.
					if((posZ + 75F) > game.player.posZ)
					{
						counter++;
						if(index == 6)
						{
							rockStep = 12;
							// Time 0 leaves the mesh at its first keyframe for the rocking stage.
							mm.animate(0);
						} else
						{
							mm.animate(0);
						}
					} else
					if(animTime < 900)
					{
						animTime += 20;
						mm.animate(animTime);
					} else
					{
						animTime = 0;
					}
					break;

				case 2:
					// angle goes 0, 12 and on up to 84, so each swing is seven steps of rockStep,
					// 84 degrees, followed by seven steps back to 0, with one idle frame at each
					// end.
					if(!rotating)
					{
						if(angle < 80F)
						{
							// Rocks in steps of rockStep degrees while angle counts up by 12 to 80,
							// then back down to 0. With rockStep 12, each step rotates 12 degrees.
							group.postRotate(rockStep, 0.0F, 0.0F, 1.0F);
							angle += 12F;
						} else
						{
							rotating = true;
						}
					} else
					if(angle > 0.0F)
					{
						group.postRotate(-rockStep, 0.0F, 0.0F, 1.0F);
						angle -= 12F;
					} else
					{
						rotating = false;
					}
					break;
				}
				break;

			case 8:
				switch(counter)
				{
				case 0:
					// horizontal step towards the player, fixed on the first frame
					dx = game.player.posX - posX;
					dy = game.player.posY - posY;
					dz = game.player.posZ - posZ;
					// Example: dx 30, dy 40, dz 0 gives horizontalDistance 30, total 50 and ratio
					// 0.6, so horizontalSpeed is 4.8, stepX 4.8 and stepZ 0; this frame does not
					// translate.
					horizontalDistance = Math.sqrt(dx * dx + dz * dz);
					horizontalRatio = horizontalDistance / Math.sqrt(dx * dx + dy * dy + dz * dz);
					dirZ = dz / horizontalDistance;
					dirX = dx / horizontalDistance;
					horizontalSpeed = flySpeed * horizontalRatio;
					stepX = (float)(horizontalSpeed * dirX);
					stepZ = (float)(horizontalSpeed * dirZ);
					counter++;
					break;

				default:
					// vertical step follows the player every frame
					dx = game.player.posX - posX;
					dy = game.player.posY - posY;
					dz = game.player.posZ - posZ;
					// With the same example, dy 40 over total 50 gives slopeY 0.8 and a vertical
					// step of 6.4; this part follows the player each frame, while stepX and stepZ
					// stay as first set.
					slopeY = dy / Math.sqrt(dx * dx + dy * dy + dz * dz);
					dy = (float)(flySpeed * slopeY);
					translate(stepX, dy, stepZ);
					break;
				}
				break;

			case 9:
				switch(counter)
				{
				case 0:
					// Two sequences of nine keys at 100 ms spacing, 800 ms long; the second has
					// the first's angle values negated, so limbs 0 and 3 swing against limbs 1 and
					// 2 under one controller.
					keyframes = new KeyframeSequence(9, 4, KeyframeSequence.SLERP);
					keyframes.setKeyframe(0, 0, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes.setKeyframe(1, 100, (new float[] {
						1.0F, 0.0F, 0.0F, (3F * pi) / 4F
					}));
					keyframes.setKeyframe(2, 200, (new float[] {
						1.0F, 0.0F, 0.0F, pi / 2.0F
					}));
					keyframes.setKeyframe(3, 300, (new float[] {
						1.0F, 0.0F, 0.0F, (3F * pi) / 4F
					}));
					keyframes.setKeyframe(4, 400, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes.setKeyframe(5, 500, (new float[] {
						1.0F, 0.0F, 0.0F, (-3F * pi) / 4F
					}));
					keyframes.setKeyframe(6, 600, (new float[] {
						1.0F, 0.0F, 0.0F, (-pi) / 2.0F
					}));
					keyframes.setKeyframe(7, 700, (new float[] {
						1.0F, 0.0F, 0.0F, (-3F * pi) / 4F
					}));
					keyframes.setKeyframe(8, 800, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes.setDuration(800);
					animtrack = new AnimationTrack(keyframes, AnimationTrack.ORIENTATION);
					limbs[0].addAnimationTrack(animtrack);
					limbs[3].addAnimationTrack(animtrack);
					keyframes2 = new KeyframeSequence(9, 4, KeyframeSequence.SLERP);
					keyframes2.setKeyframe(0, 0, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes2.setKeyframe(1, 100, (new float[] {
						1.0F, 0.0F, 0.0F, (-3F * pi) / 4F
					}));
					keyframes2.setKeyframe(2, 200, (new float[] {
						1.0F, 0.0F, 0.0F, (-pi) / 2.0F
					}));
					keyframes2.setKeyframe(3, 300, (new float[] {
						1.0F, 0.0F, 0.0F, (-3F * pi) / 4F
					}));
					keyframes2.setKeyframe(4, 400, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes2.setKeyframe(5, 500, (new float[] {
						1.0F, 0.0F, 0.0F, (3F * pi) / 4F
					}));
					keyframes2.setKeyframe(6, 600, (new float[] {
						1.0F, 0.0F, 0.0F, pi / 2.0F
					}));
					keyframes2.setKeyframe(7, 700, (new float[] {
						1.0F, 0.0F, 0.0F, (3F * pi) / 4F
					}));
					keyframes2.setKeyframe(8, 800, (new float[] {
						1.0F, 0.0F, 0.0F, pi
					}));
					keyframes2.setDuration(800);
					animtrack2 = new AnimationTrack(keyframes2, AnimationTrack.ORIENTATION);
					limbs[1].addAnimationTrack(animtrack2);
					limbs[2].addAnimationTrack(animtrack2);
					animcontrol = new AnimationController();
					animtrack.setController(animcontrol);
					animtrack2.setController(animcontrol);
					counter++;
					break;

				default:
					// animTime reaches 820 before the wrap, and the wrap frame itself does not
					// animate.
					if(animTime < 801)
					{
						animTime += 20;
						limbs[0].animate(animTime);
						limbs[1].animate(animTime);
						limbs[2].animate(animTime);
						limbs[3].animate(animTime);
					} else
					{
						animTime = 0;
					}
					break;
				}
				// Within 260 of the player in z: more than 5 away on either side it steps 4
				// towards the player's x, and inside that band it steps -4.
				if((posZ + 260F) > game.player.posZ)
				{
					if(posX > game.player.posX + 5F)
					{
						translate(-4F, 0.0F, 0.0F);
					} else
					if(posX < game.player.posX - 5F)
					{
						translate(4F, 0.0F, 0.0F);
					} else
					{
						translate(-4F, 0.0F, 0.0F);
					}
				}
				// swayCounter starts at 1, so the angles run -5, +5, +5, -5, -5 and so on; the
				// first half-swing lasts one frame, which centres the sway on the starting
				// orientation.
				rotate(swayAngle, 0.0F, 0.0F, 1.0F);
				swayCounter++;
				if(swayCounter == 2)
				{
					swayAngle *= -1;
					swayCounter = 0;
				}
				break;
			}
			// Once it is more than 80 past the player in z it is removed, unless explosion stages
			// 1 to 6 are still running.
			if(posZ - 80F > game.player.posZ && (explosionStep == 0 || explosionStep > 6))
			{
				unlink();
				detach();
			}
		// An invisible object is taken out of the scene, and updateMesh advances its damage stage.
		// It is unlinked from the list only once explosionStep passes 6.
		if(!visible)
		{
			detach(); // Remove from scene
			updateMesh(); // Damage state
				if(!visible && explosionStep > 6) // destroyed
					unlink(); // Remove from the object list
			}
	}

	void detach()
	{
		// Persistent objects stay in the scene. For index 1, the separate companion object is
		// removed along with it.
		if(!persistent)
		{
			game.objectGroup.removeChild(group);
			if(index == 1)
				game.objectGroup.removeChild(companion.group);
		}
	}

	/**
	 * Each call advances explosionStep by one. Stage 0 places a marker mesh, stages 1..5 swap its
	 * texture, and later stages tear down the model and group.
	 */
	void updateMesh()
	{
		// Stage 0 copies the first explosion mesh and gives it sharedAppearance; because that
		// appearance is shared, each texture change applies to every mesh using it.
		if(explosionStep == 0)
		{
			model = (Mesh)game.explosionMeshes[0].duplicate();
			model.setAppearance(0, game.sharedAppearance);
			game.world.addChild(model);
			game.sharedAppearance.setTexture(0, game.textures[6]);
			// Placed 20 ahead in z of the enemy's position.
			model.setTranslation(posX, posY, posZ + 20F);
		} else
		if(explosionStep < 6)
		{
			// explosionStep 1 to 5 selects textures 7 to 11.
			game.sharedAppearance.setTexture(0, game.textures[(6 + explosionStep)]);
		} else
		{
			game.world.removeChild(model);
			model = null;
			// Removing from the last child down leaves the indices still to visit in place.
			for(int i = group.getChildCount() - 1; i >= 0; i--)
				group.removeChild(group.getChild(i));

			// After this the object has no group; it is unlinked in the same update because
			// explosionStep then becomes 7.
			group = null;
			// The companion is released only while it still has a group.
			if(companion != null && companion.group != null)
			{
				companion.group = null;
				companion = null;
			}
		}
		// Incremented after the stage runs, so the caller sees the number of the next stage.
		explosionStep++;
	}
	// removes this object from the game's object list
	void unlink()
	{
		// The head case updates only the game's end pointers; the tail case also ends the list at
		// the new last object.
		if(this == game.firstObject)
		{
			// With a single object, first becomes null and last follows it.
			game.firstObject = game.firstObject.next;
			if(this == game.lastObject)
				game.lastObject = game.firstObject;
		} else
		if(this == game.lastObject)
		{
			// The previous object becomes last and its next link is cleared.
			game.lastObject = game.lastObject.prev;
			game.lastObject.next = null;
			if(this == game.firstObject)
				game.firstObject = game.lastObject;
		} else
		{
			// The middle case joins the neighbours; the null checks allow either link to be
			// missing.
			if(prev != null)
				prev.next = next;
			if(next != null)
				next.prev = prev;
		}
	}
}
