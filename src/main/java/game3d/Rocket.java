/*
 * Moves the single player projectile held in GameScene.bullet once per update, either as a homing
 * missile (index 0) or as a spinning bullet under gravity (index 1), and decides when it hits an
 * enemy or leaves play. A hit is found either by a box test around the tracked target or by ray
 * picks into GameScene.objectGroup cast from the projectile's position. When a flight ends, the
 * code detaches group from GameScene.bulletGroup, nulls GameScene.bullet and sets
 * GameScene.canShoot so another shot can start; a hit also adds 100 points and hides the enemy.
 * Enemies are walked as a linked list from GameScene.firstObject through next.
 */
package game3d;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.RayIntersection;

public class Rocket extends ModelNode {
    /**
     * One instance is reused for every pick, so nothing is allocated per frame; after the picks it
     * holds the result of the ray that returned true.
     */
    RayIntersection pickResult;
    /**
     * The enemy that the homing missile steers at; null while it is still searching.
     */
    Enemy target;
    /**
     * Vertical step of the gravity bullet; it is lowered by one after each move, so the shot
     * climbs and then falls.
     */
    short velY;
    byte speed;
    float dx;
    float dy;
    float dz;
    /**
     * Direction terms for homing: verticalRatio and horizRatio are the vertical and horizontal
     * shares of the distance to the target, and sinYaw and cosYaw split the horizontal share
     * between Z and X.
     */
    double verticalRatio;
    double horizRatio;
    double sinYaw;
    double cosYaw;
    double horizDist;
    /**
     * Splash mesh while animateSplash is running; null before the splash starts and after it ends.
     */
    Mesh mesh;
    byte splashFrame;
    float velX;
    float velZ;
    boolean launched; // projectile started flag
    /**
     * Half-width of the cube around the target centre used by the homing hit test, so the box is
     * 40 units across.
     */
    byte hitRadius;

    public Rocket() {
        pickResult = new RayIntersection(); // reusable ray result
        velY = 12; // initial vertical velocity, decreases every frame
        speed = 20; // straight flight speed
        hitRadius = 20;
    }

    // main rocket update. index 0 = homing missile, 1 = gravity affected bullet
    @Override
    public void update() {
        // Each end of flight removes group and then sets it to null. The break that follows a hit
        // also skips the out-of-track check after the homing branch.
        switch (index) {
            case 0: // homing missile
                if (target == null) {
                    // find a suitable target ahead of the player
                    target = GameScene.firstObject;
                    // Takes the first enemy in list order that lies more than 10 units beyond the
                    // player on negative Z and is not of index 5, so list order, not distance,
                    // decides which one is chosen.
                    while (target != null) {
                        if (target.posZ < GameScene.player.posZ - 10.0F
                                && target.index != 5) {
                            break;
                        }
                        target = target.next;
                    }
                    // Until a target is held, the missile flies straight along negative Z by speed
                    // units each frame.
                    translate(0.0F, 0.0F, -speed);
                    // A hidden choice is dropped here, so the search runs again on the next frame.
                    if (target != null && !target.visible) {
                        target = null;
                    }
                    // stop if past the enemy or not visible
                } else if (target.posZ > GameScene.player.posZ
                        || !target.visible) {
                    // Dropping the target sends the missile back to straight flight and to a fresh
                    // search on the next frame.
                    target = null;
                } else {
                    // track toward target position
                    dx = target.posX - posX;
                    dy = target.posY - posY;
                    dz = target.posZ - posZ;

                    // precomputed distances and directions
                    horizDist = Math.sqrt(dx * dx + dz * dz);
                    verticalRatio = dy / Math.sqrt(dx * dx + dy * dy + dz * dz);
                    horizRatio = horizDist / Math.sqrt(dx * dx + dy * dy + dz * dz);
                    sinYaw = dz / horizDist;
                    cosYaw = dx / horizDist;

                    // apply movement towards target
                    translate((float) (speed * horizRatio * cosYaw), (float) (speed * verticalRatio), (float) (speed * horizRatio * sinYaw));

                    // simple hit detection against target center
                    if (posX > target.posX - hitRadius && posX < target.posX + hitRadius
                            && posY > target.posY - hitRadius && posY < target.posY + hitRadius
                            && posZ > target.posZ - hitRadius && posZ < target.posZ + hitRadius) {
                        // Being strictly inside the ±hitRadius cube on all three axes counts as a
                        // hit on the target.
                        GameScene.score += 100;
                        GameScene.bullet = null; // missile exploded
                        GameScene.bulletGroup.removeChild(group);
                        group = null;
                        GameScene.canShoot = true;
                        target.visible = false;
                        break;
                    }

                    // Rays go up, down and both ways along Z from the missile's own position.
                    // Through short-circuiting, the first ray that hits stops the rest, so
                    // pickResult describes only that ray.
                    boolean foundCollision = false;
                    if (GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 1.0F, 0.0F, pickResult)
                            || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, -1.0F, 0.0F, pickResult)
                            || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 0.0F, 1.0F, pickResult)
                            || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 0.0F, -1.0F, pickResult)) {
                        foundCollision = true;
                    }
                    // pick test cast in four directions
                    if (foundCollision && pickResult.getDistance() < 40.0F) {
                        // Only a pick that lands on the target's first child counts. Passing
                        // within 40 units of any other object does not end the flight.
                        if (target.group.getChild(0) == pickResult.getIntersected()) {
                            GameScene.score += 100;
                            GameScene.bullet = null;
                            GameScene.bulletGroup.removeChild(group);
                            group = null;
                            GameScene.canShoot = true;
                            target.visible = false;
                            break;
                        }
                    }
                }

                // The shot leaves play once it is past the last track segment on negative Z or
                // below Y -90. This check runs on every path that did not break out on a hit.
                if (posZ < GameScene.lastSegment.posZ || posY < -90.0F) {
                    GameScene.bullet = null; // cull if out of track
                    GameScene.bulletGroup.removeChild(group);
                    group = null;
                    GameScene.canShoot = true;
                }
                break;

            case 1: // gravity affected bullet
                boolean found;

                // Launch velocity is fixed once from the yaw at the first update; later yaw
                // changes do not steer the bullet. Magnitude 18, e.g. yaw 0 gives velZ -18, velX
                // 0.
                if (!launched) {
                    // initialize projectile velocity derived from yaw
                    velZ = -(float) (18.0 * Math.cos(Math.toRadians(GameScene.yaw)));
                    velX = -(float) (18.0 * Math.sin(Math.toRadians(GameScene.yaw)));
                    launched = true;
                }

                // Adds a 30-degree turn about the (1, 1, 1) axis each frame on top of the group's
                // current orientation.
                group.postRotate(-30.0F, 1.0F, 1.0F, 1.0F); // spin missile

                if (posY > -80.0F) {
                    // translate uses the current velY before lowering it, so the arc moves up 12,
                    // then 11, reaches 0 on the thirteenth move and falls faster after that.
                    translate(velX, velY--, velZ); // simple integration
                } else {
                    // Below Y -80 the bullet stops moving and plays the splash; animateSplash steps
                    // splashFrame 0..6, and the bullet is removed on the frame it passes 6.
                    animateSplash(); // explosion animation
                    if (splashFrame > 6) {
                        GameScene.bullet = null;
                        GameScene.bulletGroup.removeChild(group);
                        group = null;
                        GameScene.canShoot = true;
                    }
                }

                found = false;
                // Uses the same four rays and the same 40-unit limit as the homing case, but any
                // listed enemy can be hit, not just one tracked target.
                if (GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 1.0F, 0.0F, pickResult)
                        || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, -1.0F, 0.0F, pickResult)
                        || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 0.0F, 1.0F, pickResult)
                        || GameScene.objectGroup.pick(-1, posX, posY, posZ, 0.0F, 0.0F, -1.0F, pickResult)) {
                    found = true;
                }
                if (found && pickResult.getDistance() < 40.0F) {
                    // Enemies that have index 5 or are hidden are skipped.
                    for (Enemy e = GameScene.firstObject; e != null; e = e.next) {
                        if (e.index == 5 || !e.visible)
                            continue;
                        // A hit on an enemy's first child counts for every kind. Index 9 also
                        // accepts any direct child of its own group, and index 1 accepts any
                        // direct child of its companion's group.
                        if (e.group.getChild(0) == pickResult.getIntersected()) {
                            GameScene.score += 100;
                            e.visible = false;
                            GameScene.bullet = null;
                            GameScene.bulletGroup.removeChild(group);
                            GameScene.world.removeChild(mesh); // splash, if one is playing
                            group = null;
                            GameScene.canShoot = true;
                            break;
                        }
                        if (e.index == 9
                                && pickResult.getIntersected().getParent() == e.group) {
                            GameScene.score += 100;
                            e.visible = false;
                            GameScene.bullet = null;
                            GameScene.bulletGroup.removeChild(group);
                            GameScene.world.removeChild(mesh);
                            group = null;
                            GameScene.canShoot = true;
                            break;
                        }
                        if (e.index == 1
                                && pickResult.getIntersected().getParent() == e.companion.group) {
                            GameScene.score += 100;
                            e.visible = false;
                            GameScene.bullet = null;
                            GameScene.bulletGroup.removeChild(group);
                            GameScene.world.removeChild(mesh);
                            group = null;
                            GameScene.canShoot = true;
                            break;
                        }
                    }
                }
                break;
        }
    }

    // cycles through explosion texture when rocket explodes
    void animateSplash() {
        // Frame 0 adds a copy of the first explosion mesh 30 units above the bullet and shows
        // texture slot 6; frames 1 to 5 show slots 7 to 11, and frame 6 removes the copy. The
        // texture is changed on GameScene.sharedAppearance, so every mesh using that appearance
        // shows the same frame.
        if (splashFrame == 0) {
            // duplicate gives the splash its own node, so adding it to the world and moving it
            // leaves explosionMeshes[0] where it is.
            mesh = (Mesh) GameScene.explosionMeshes[0].duplicate();
            mesh.setAppearance(0, GameScene.sharedAppearance);
            GameScene.world.addChild(mesh);
            GameScene.sharedAppearance.setTexture(0, GameScene.textures[6]);
            mesh.setTranslation(posX, posY + 30.0F, posZ);
        } else if (splashFrame < 6) {
            GameScene.sharedAppearance.setTexture(0, GameScene.textures[6 + splashFrame]);
        } else {
            GameScene.world.removeChild(mesh);
            mesh = null;
        }
        // Incremented on every call, including the removal call, so splashFrame ends at 7 and
        // update then frees the bullet.
        splashFrame++;
    }
}
