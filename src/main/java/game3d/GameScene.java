/*
 * Runs a forward-scrolling 3D runner on an M3G World: the constructor sets up the camera and
 * render modes, initScene adds the player, the first track segments, the objects and the
 * background, and tick is then called once per frame. Key and pointer input only set fields (flags
 * bits, mode, shootPending, menu and intro state), and tick reads them. Each tick runs exactly one
 * of these branches: menu, paged story, death sequence, stage overlay or live play. Live play
 * applies jump and fall physics, ray-pick collisions, object and bullet updates, pickups,
 * rendering, the HUD, forward motion and segment streaming. Track segments and objects are linked
 * lists held in static fields. They are grown from fixed position tables as the player advances
 * along -Z.
 */
package game3d;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

class GameScene {
    /**
     * Static, and set up in the constructor with the same polygon and compositing modes as
     * blockAppearance. updateExplosion swaps textures on blockAppearance, so any mesh that uses it
     * shows the current explosion frame.
     */
    static Appearance sharedAppearance = new Appearance();
    Appearance blockAppearance = new Appearance();
    PolygonMode polygonMode = new PolygonMode();
    CompositingMode compositingMode = new CompositingMode();
    /**
     * energy runs from 0 to 99 and is clamped at 99 whenever it is raised. A collision costs 20,
     * and it costs a life once 20 would bring it to zero or below.
     */
    static int score;
    static byte energy = 99;
    static byte lives = 3;
    /**
     * Set by the fire key only while canShoot holds. tick hands it to fireShot, which clears it.
     */
    boolean shootPending;
    /**
     * Becomes false once a bullet is created. It turns true again only through the resets in
     * setupStage, endStage, scrollSegments and resetGame, or where other code sets it.
     */
    static boolean canShoot = true;
    /**
     * Toggled between 1 and 0 by KEY_DOWN and passed to fireShot as the shot kind. Kind 0 spends
     * bonus ammo and kind 1 fires a random shot that feeds the HUD reels.
     */
    byte mode = 1;
    /**
     * After a hit, hitCooldown blocks further damage. hitTimer counts ticks and clears the flag on
     * the 26th tick, when the post-increment compare 25 > 24 first succeeds.
     */
    boolean hitCooldown;
    byte hitTimer;
    /**
     * Index in segmentTypes of the next segment to append. It starts at 3 because buildSegments
     * places the first three.
     */
    short segmentIndex = 3;
    /**
     * Next record in activePositions. Each record is four shorts (x, y, z, type), so record n
     * starts at n * 4.
     */
    short objectIndex;
    /**
     * Next record in activeLayout, which uses the same four-short layout (x, y, z, kind).
     */
    short pickupIndex;
    /**
     * Segments form a singly linked list from firstSegment to lastSegment through
     * ModelNode.nextSegment. The oldest segment is dropped from the front and new ones are
     * appended after lastSegment.
     */
    static ModelNode firstSegment;
    /**
     * Newest segment. New segments are linked after it, and the object spawn loops compare record
     * z values against its posZ.
     */
    static ModelNode lastSegment;
    /**
     * Objects form a doubly linked list through next and prev, with new ones appended at
     * lastObject. The clearing loops walk it from firstObject until it is null.
     */
    static Enemy firstObject;
    static Enemy lastObject;
    /**
     * Holds at most one live shot, because fireShot only runs while canShoot is true and it clears
     * canShoot.
     */
    static Rocket bullet;
    byte delay = 0;
    GameCanvas host;
    Graphics graphics;
    /**
     * 0, 1 and 2 are playable stages. 3 means the run is over: the overlay then calls setupStage
     * for stage 3 and resetGame.
     */
    static int stage = 0;
    Camera camera = new Camera();
    /**
     * Ammo for mode-0 shots, capped at 9. It is raised by pickups of kind 1 (+5) and by jackpot
     * rewards (+1).
     */
    byte bonus;
    static Mesh[] obstacleMeshes = null;
    static Mesh[] segmentMeshes;
    /**
     * Indexed by type % 4, and by 2 to 5 for the parts of type-9 objects, so stage 0 needs six
     * entries. Stage 1 only uses types 4 to 7, which map to indices 0, 1, 2 and 2, so three
     * entries are enough.
     */
    static Mesh[] enemyMeshes = new Mesh[6];
    static Mesh[] shotMeshes;
    static Mesh[] backgroundMeshes;
    static Mesh[] explosionMeshes;
    static Mesh[] treeMeshes;
    static Mesh[] pickupMeshes;
    /**
     * HUD sprite sheet. All digits, icons, reels and flash banners are cut from it with
     * host.drawClipped.
     */
    Image atlas;
    /**
     * Root of the rendered scene. The camera, the player, segment, object, bullet and background
     * groups, pickups and the explosion mesh all hang off it.
     */
    static World world = new World();
    /**
     * Holds only track segments, so picks against it in stage 2 find ground and nothing else.
     */
    static Group segmentGroup = new Group();
    Group playerGroup = new Group();
    static Group bulletGroup = new Group();
    /**
     * Holds objects and their companions. The collision rays in tick and checkHitFromAbove are
     * cast against it.
     */
    static Group objectGroup = new Group();
    Group backgroundGroup = new Group();
    /**
     * Texture slots in use: 0 player, 1 and 2 trees and type-9 parts, 3 to 5 objects, 12
     * background, 13 mode-0 shot, 14 objects, 15 + type segments, 20 to 23 random shots, 24 + kind
     * pickups, 26 to 31 explosion frames. resetGame clears the first 32 slots, so the array needs
     * at least 32.
     */
    static Texture2D[] textures = null;
    /**
     * Scratch holder for the three segments built by buildSegments before they are chained into
     * the list.
     */
    ModelNode[] segments = new ModelNode[3];
    static ModelNode player;
    static ModelNode background;
    ModelNode pickup;
    Transform worldTransform = null;
    /**
     * Accumulated heading in degrees. The player node is rotated by the same amounts, so
     * setupStage can undo the heading with rotate(-yaw). Positive yaw moves the player toward -X.
     */
    static float yaw = 0.0F;
    /**
     * The player starts at startY - 4 = -44 in stages 0, 1 and 3, and at -40 in stage 2. A fall
     * below -100 also snaps back to -44.
     */
    byte startY = -40;
    int highScore = 0;
    boolean menuOpen;
    Image menuImage;
    int menuSelection = 0;
    /**
     * Paged 11 characters per line and 7 lines per page by drawStory. It is replaced with the next
     * stage's text at the end of each track.
     */
    String storyText = new String();
    /**
     * Per-stage track layouts. Each entry picks segmentMeshes[type] and, in stages 0 and 2,
     * texture 15 + type. Entry i is placed at z = -192 * i, and the stage ends once segmentIndex
     * reaches the array length.
     */
    short[] stage2SegmentTypes = {0, 0, 2, 1, 0, 0, 4, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 2, 2, 0, 0, 3, 3, 0, 4, 3, 0, 0, 0, 3, 3, 0, 4, 3,
            0, 4, 0, 0, 1, 0, 0, 2, 1, 0, 0, 4, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 2, 2, 0, 0, 3, 3, 0, 4, 3, 0, 0, 0, 3, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    short[] stage1SegmentTypes = {0, 0, 1, 2, 3, 0, 0, 0, 1, 1, 0, 2, 3, 0, 0, 1, 0, 2, 3, 0, 0, 2, 3, 0, 2, 3, 0, 0, 0, 0, 0, 0, 1, 2,
            3, 0, 0, 0, 1, 1, 0, 2, 3, 0, 0, 1, 0, 2, 3, 0, 0, 2, 3, 0, 2, 3, 0, 0, 0, 0, 2, 3, 0, 0, 0, 2, 3, 0, 2, 3,
            1, 2, 3, 0, 0, 0, 1, 1, 0, 2, 3, 0, 0, 0, 0, 0};
    short[] stage0SegmentTypes = {1, 2, 1, 0, 2, 2, 1, 0, 0, 1, 0, 1, 2, 1, 0, 2, 1, 2, 2, 2, 0, 1, 2, 0, 0, 2, 0, 1, 1, 0, 1, 2, 0, 0,
            1, 0, 2, 0, 1, 1, 2, 1, 0, 2, 2, 1, 0, 0, 1, 0, 1, 2, 1, 0, 2, 1, 2, 2, 2, 0, 1, 2, 0, 0, 2, 0, 1, 1, 0, 1,
            2, 0, 0, 1, 0, 2, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    short[] segmentTypes = stage0SegmentTypes;
    /**
     * Object records of four shorts: x, y, z and type. A record is spawned once its z is greater
     * than lastSegment.posZ - 192. The loops stop at the first record that fails this test, so
     * records after it wait even if they would pass.
     */
    short[] stage2Positions = {50, 20, -80, 0, -50, 30, -300, 0, 50, -20, -400, 0, -50, 30, -700, 1, -30, 50, -900, 0, -35, 50, -1200,
            0, -50, 20, -1500, 0, 60, 40, -1800, 0, -50, 20, -2100, 0, 0, 40, -1950, 0, 70, 35, -2500, 1, 0, 20, -2700,
            0, -50, 20, -3000, 0, 50, 20, -3350, 0, 0, 50, -3600, 1, 0, 20, -3800, 0, -50, 50, -4200, 1, 70, 35, -4500,
            0, 50, 20, -4700, 0, 0, 20, -4900, 0, -50, 40, -5100, 0, -50, 20, -5300, 0, 60, 40, -5700, 0, -50, 20,
            -6100, 0, 70, 35, -6400, 1, -50, 20, -7000, 0, 50, 20, -7250, 0, 50, 20, -7330, 0, -50, 30, -7550, 0, 50,
            -20, -7600, 0, -50, 30, -8000, 1, -30, 50, -8200, 0, -35, 50, -8500, 0, -50, 20, -8800, 0, 60, 40, -9100, 0,
            -50, 20, -9400, 0, 0, 20, -9600, 0, 70, 35, -9800, 1, -50, 20, -10200, 0, 50, 20, -10600, 0, 0, 50, -10900,
            1, 0, 20, -11100, 0, -50, 50, -11500, 1, 70, 35, -11800, 0, 50, 20, -12000, 0, 0, 20, -12200, 0, -50, 20,
            -12600, 0, 60, 40, -13000, 0, -50, 20, -13400, 0, 70, 35, -13700, 1, 0, 50, -13900, 0, 50, 50, -14200, 0,
            -50, 20, -14300, 0, 0, 50, -14600, 1, 50, 50, -14800, 0, -50, 50, -14900, 0, 0, 50, -15100, 0};
    /**
     * Stage 0 uses types 8 and 9. Type 8 gets texture 14, and type 9 is built as a body plus four
     * attached parts.
     */
    short[] stage0Positions = {50, -500, -80, 8, -50, -500, -200, 9, 50, -500, -500, 8, -50, 10, -700, 9, 0, 30, -1100, 8, -55, 35,
            -1400, 8, 50, 10, -1600, 9, -60, 10, -1800, 9, 70, 35, -2500, 8, 0, 10, -2900, 9, -50, 10, -3060, 9, 0, 10,
            -3600, 9, 0, 40, -3800, 8, -50, 10, -4200, 9, 50, 10, -4700, 9, -30, 10, -5400, 9, 0, 10, -5555, 9, 30, 25,
            -5900, 8, -50, 10, -6100, 9, 0, 9, -6500, 9, 70, 30, -6900, 8, -50, 10, -7300, 9, 70, 35, -7500, 8, -50, 10,
            -7700, 9, -50, 10, -8200, 9, -35, 10, -8700, 9, -60, 10, -9300, 9, 70, 35, -10000, 8, -50, 10, -10500, 9, 0,
            10, -11000, 9, 0, 40, -11300, 8, -50, 10, -11700, 9, 70, 35, -12000, 8, 0, 20, -12400, 8, -30, 10, -12900,
            9, 35, 10, -13400, 9, -50, 10, -13900, 9, 60, 10, -14300, 9, -50, 10, -14800, 9, 70, 35, -15000, 8};
    short[] activePositions = stage0Positions;
    /**
     * Stage 1 types 4 to 7 are given their own Appearance when built. Type 7 reuses enemyMeshes[2]
     * turned 180 degrees about Y.
     */
    short[] stage1Positions = {50, -500, -80, 5, -128, -500, -300, 5, -100, -500, -400, 5, 100, -500, -700, 5, -128, -60, -1300, 5,
            0, -60, -1390, 5, 128, -60, 1490, 5, 0, 50, 1530, 4, -60, -20, 1600, 4, -50, -30, -1800, 4, 20, 0, -1900, 4,
            128, -60, 2000, 5, -130, -60, 2110, 5, 60, 20, 2150, 4, -50, 30, 2250, 4, 0, 30, 2300, 4, -100, -60, -2400,
            7, 0, -60, -2800, 5, 60, -60, 2900, 5, -50, 40, 2950, 4, -66, -60, -3000, 5, 50, -50, -3200, 4, 0, -40,
            -3250, 4, -50, -40, -3300, 4, -128, -60, -3350, 5, 128, -60, -3400, 5, -100, -60, -3500, 7, 80, -10, -3550,
            4, 60, -20, -3650, 4, 0, -60, -3800, 5, 130, -60, -3888, 5, -50, -30, -3950, 4, 100, -60, -4000, 6, -50,
            -30, -4100, 4, 50, -50, -4300, 4, -128, -60, 4350, 5, -50, -50, -4400, 4, 60, -40, -4450, 4, -70, -30,
            -4500, 4, 70, -30, -4600, 4, -128, -60, -4650, 5, 128, -60, -4700, 5, 50, -20, -4860, 4, -60, -30, -4950, 4,
            -128, -60, -5000, 5, 0, -60, 5100, 5, 60, -10, 5150, 4, 0, -70, -5200, 6, 60, -50, 5250, 4, 128, -60, 5330,
            4, 60, 50, 5450, 4, -128, -60, -5500, 5, 0, -60, 5600, 5, -60, 20, 5666, 4, 60, 20, 5700, 4, 128, -60, 5780,
            5, 50, -50, 5850, 4, -70, -30, 5950, 4, -100, -60, -6000, 7, 60, -50, -6100, 4, 129, -60, -6150, 5, 0, -60,
            -6220, 5, -128, -60, -6300, 5, -60, 50, -6350, 4, 100, -60, -6400, 6, 50, -20, -6450, 4, -50, -30, -6500, 4,
            -128, -60, -6600, 5, 0, -60, -6650, 5, -30, -60, -6700, 4, 50, -40, -6800, 4, -30, -30, -6900, 4, 60, 20,
            -7000, 4, -35, -60, -7100, 4, 128, -60, -7150, 5, -128, -60, -7250, 5, 0, -60, -7350, 5, -60, -10, -7450, 4,
            -128, -60, -7500, 5, 50, -50, -7580, 4, -128, -60, -7650, 5, 0, -60, -7750, 5, -128, -60, -7800, 5, 0, -20,
            -7850, 4, -100, -60, -7900, 7, 50, -20, -7920, 4, 0, -60, -8000, 5, 60, -30, -8090, 4, -60, -30, 8150, 4,
            100, -60, -8200, 6, -128, -60, 8300, 5, 50, -30, 8350, 4, 70, -40, 8390, 4, -30, -60, -8400, 4, -35, -60,
            -8500, 4, 0, -60, -8600, 5, -128, -60, -8680, 5, 60, -30, -8720, 4, 0, -30, -8770, 4, -128, -60, -8800, 5,
            0, -20, -8890, 4, -60, -20, -8950, 4, 60, -60, -9000, 4, 0, -60, -9100, 5, 128, -60, 9150, 5, 0, -60, -9260,
            5, -50, -60, -9300, 4, 0, -30, -9400, 4, 60, -20, -9500, 4, 0, -60, -9600, 5, -60, -30, -9700, 4, 70, 20,
            -9800, 4, -100, -60, -9900, 7, 0, -60, -10000, 5, -60, -20, -10100, 4, 60, -50, -10200, 4, 0, -60, -10300,
            5, 0, -10, -10400, 4, -66, -60, -10500, 5, 0, -30, -10600, 4, 50, -50, -10700, 4, -50, -60, -10800, 4, 0,
            -60, -10900, 5, -100, -60, -11000, 7, 70, -20, 11200, 4, 0, -60, -11300, 5, -60, -30, 11400, 4, 100, -60,
            -11500, 6, 0, -20, -11600, 4, -128, -60, -11700, 5, 50, -50, -11800, 4, -50, -50, -11900, 4, 0, -60, -12000,
            5, 128, -60, -12200, 5, -50, -30, -12300, 4, 60, -30, -12400, 4, -128, -60, -12500, 5, 0, -70, -12700, 6,
            50, -40, -12800, 4, -50, 30, -12900, 4, -128, -60, -13000, 5, -100, -60, -13500, 7, 100, -60, -13900, 6,
            -30, -60, -14100, 4, -35, -60, -14600, 4, -128, -60, -15000, 5};
    /**
     * Pickup records: x, y, z and kind. Kind 0 restores energy and kind 1 adds bonus ammo. The
     * mesh is pickupMeshes[kind] with texture 24 + kind.
     */
    short[] stage0PickupPositions = {0, -50, -1500, 1, 50, -50, -2700, 0, -50, -50, -3900, 0, 0, -50, -5100, 1, -50, -50, -6800, 0, 50, -50,
            -8300, 1, 0, -50, -10000, 0, 50, -50, -12000, 0};
    short[] stage1PickupPositions = {0, -50, -300, 0, 0, -50, -1500, 1, 50, -50, -2700, 0, -50, -50, -3900, 0, 0, -50, -5100, 1, -50, -50,
            -6800, 0, 50, -50, -8300, 1, 0, -50, -10000, 0, 50, -50, -12000, 0};
    short[] shortPositions = {0, -50, -300, 1, 0, -50, -1500, 0, 50, -50, -2700, 0, -50, -50, -3900, 0, 0, -50, -5100, 1, -50, -50,
            -6800, 0, 50, -50, -8300, 1, 0, -50, -10000, 0, 50, -50, -12000, 0};
    /**
     * Layout read by scrollSegments. Stage 2 points it back at stage0PickupPositions.
     */
    short[] activeLayout = stage0PickupPositions;
    /**
     * Vertical step for a collected pickup, taken from 15 and reduced by 2 each tick: 13, 11, …,
     * 1, -1, …, -9. The pickup rises and then sinks, and it is removed once the value would drop
     * to -11.
     */
    byte pickupTimer = 15;
    /**
     * Downward step per tick while falling. It grows by 2 each tick and returns to 0 on landing.
     */
    static byte fallSpeed = 0;
    /**
     * Upward step per tick while jumping. Steps of 12, 10, 8, 6, 4, 2 and 0 raise the player 42
     * units over 7 ticks, and then the falling bit takes over.
     */
    static byte jumpHeight = 12;
    /**
     * Bit 1 jumping, bit 2 falling, bit 4 turning right, bit 8 turning left, bit 0x40 moving
     * forward. The masks 0x7e, 0x7d and 0x73 each clear the named bits and keep the rest of the
     * low seven bits.
     */
    int flags = 0;
    /**
     * Distance moved along the heading each tick.
     */
    byte forwardSpeed = 14;
    /**
     * One result shared by every pick, and each pick overwrites it. The distance therefore has to
     * be read right after the pick it belongs to, as tick does between its two forward rays.
     */
    RayIntersection hitResult = new RayIntersection();
    boolean groundHit;
    boolean objectHit;
    float groundDistance;
    float objectDistance;
    Random random = new Random();
    /**
     * Morph target driven by the jump animation. initScene attaches its keyframe track, so it must
     * be assigned before initScene runs.
     */
    MorphingMesh playerMesh;
    /**
     * -1 when idle. A jump sets it to 0, and tick adds 20 per tick and animates at 20 to 480
     * before returning to -1.
     */
    int animTime = -1;
    /**
     * Per-tick motion computed from yaw. It is static, so other code can read the frame's
     * displacement.
     */
    static float offsetZ;
    static float offsetX;
    /**
     * While set, tick shows overlayImage instead of playing. overlayFrame counts up to 120 when
     * lives remain. On game over it counts down instead, and since it is a byte, decrementing past
     * -128 wraps to 127, which ends the overlay.
     */
    boolean overlayMode;
    static Image overlayImage;
    byte overlayFrame;
    /**
     * Half-width of the strip around firstSegment.posX where sideways motion is allowed: 85 in
     * stages 0 and 3, 90 in stage 1, 105 in stage 2.
     */
    short trackHalfWidth = 85;
    /**
     * Distance below the stage-2 ground ray's origin, or -256 when that ray hits nothing.
     */
    int rayDistance;
    /**
     * Floor depth in the non-falling stages. A fall ends when posY reaches -floorDepth.
     */
    short floorDepth = 50;
    boolean restartPending;
    /**
     * 9 means idle and 0 starts the effect. Values 1 to 5 step through the frames, and 6 removes
     * the mesh and returns to 9.
     */
    byte explosionState = 9;
    Mesh explosionMesh = null;
    /**
     * A flash lasts 30 HUD draws. flashKind picks the banner: 0 energy, 1 bonus, 3 both.
     */
    int flashTimer = 0;
    boolean showFlash = false;
    int flashKind = -1;
    /**
     * Set after a life is lost with lives to spare. The overlay branch then draws a progress bar,
     * and at the end moves the player back down 290 units.
     */
    boolean resumePending;
    boolean introMode = true;
    /**
     * While set, tick runs the death sequence. deathTimer counts its ticks, and deathRising marks
     * the first phase, in which the player floats up.
     */
    boolean dying;
    int deathTimer = 0;
    /**
     * Tells drawStory to render the next page into textImage. Otherwise the cached image is
     * redrawn.
     */
    boolean pageDirty = true;
    boolean deathRising = true;
    int textOffset = 0;
    Image introImage;
    Image textImage = Image.createImage(192, 180);
    /**
     * Three reel slots for the mode-1 HUD. -1 is empty and 0 to 3 are shot types. Three equal
     * values set jackpot.
     */
    int[] slots = {-1, -1, -1};
    /**
     * Shot type from the latest mode-1 shot, shown sliding into the reels. It returns to -1 when
     * the spin completes.
     */
    int pickedSlot = -1;
    boolean spinning = false;
    int spinFrame = 0;
    boolean jackpot = false;
    /**
     * Last raw key code. drawHud reads it to claim a jackpot and then replaces it with 10000, so
     * one press claims only once.
     */
    int lastKey;

    public GameScene(GameCanvas canvas) {
        // Back faces are culled, but two-sided lighting is on. The 0.5 alpha threshold discards
        // texels below half opacity, which keeps cut-out textures from drawing their transparent
        // parts.
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setTwoSidedLightingEnable(true);
        polygonMode.setPerspectiveCorrectionEnable(true);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        compositingMode.setAlphaThreshold(0.5F);
        sharedAppearance.setPolygonMode(polygonMode);
        sharedAppearance.setCompositingMode(compositingMode);
        blockAppearance.setPolygonMode(polygonMode);
        blockAppearance.setCompositingMode(compositingMode);

        host = canvas;
        graphics = host.bufferGraphics;
        // Aspect ratio comes from the canvas size, with a 65 degree field of view and a 1 to 3000
        // depth range.
        camera.setPerspective(65.0F, (float) host.getWidth() / host.getHeight(), 1.0F, 3000.0F);
        // postRotate and translate set the orientation and translation components. The matrix
        // given to setTransform below is a separate generic component, so it is combined with them
        // rather than replacing them.
        camera.postRotate(-15.0F, 1.0F, 0.0F, 0.0F);
        camera.translate(0.0F, 25.0F, 35.0F);
        player = new ModelNode();
        // Forward motion is on from the start, and setupStage turns it on again for each stage.
        flags |= 0x40;
        world.addChild(bulletGroup);
        worldTransform = new Transform();
        world.setTransform(worldTransform);
        world.addChild(camera);
        world.setActiveCamera(camera);
        Transform transform = new Transform();
        transform.postTranslate(0.0F, 0.0F, 100.0F);
        camera.setTransform(transform);
        storyText = "\u71c8\u5149\u6709\u9ede\u523a\u773c\uff0c\u4e0d\u904e\u6c92\u6709\u8fa6\u6cd5\uff0c\u9019\u662f\u73a9\u5177\u57ce\u88cf\u6700\u5f8c\u4e00\u584a\u7167\u660e\u80fd\u6e90\u3002\u81ea\u5f9e\u80fd\u6e90\u6c34\u6676\u88ab\u76dc\u4ee5\u5f8c\uff0c\u6b63\u5982\u4f60\u6240\u898b\u5230\u7684\uff0c\u6c92\u6709\u4e86\u80fd\u6e90\u7684\u73a9\u5177\u57ce\u5728\u4e00\u9ede\u9ede\u7684\u8870\u6557\u4e0b \u53bb\uff0c\u7121\u6578\u7684\u73a9\u5177\u548c\u8a2d\u65bd\u56e0\u70ba\u6c92\u6709\u80fd\u6e90\u4f9b\u7d66\u800c\u7671\u7613\uff0c\u5982\u679c\u518d\u9019\u6a23\u6301\u7e8c\u4e0b\u53bb\uff0c\u73a9\u5177\u57ce\u5c31\u5c07\u8b8a\u6210\u4e00\u500b\u6b7b\u6c23\u6c89\u6c89\u7684\u57ce\u5e02\u3002\u4f60\u662f\u57ce\u5e02\u88cf\u6d88\u8017\u80fd\u6e90\u6700\u5c11\u7684\u4e00\u7a2e\u73a9\u5177\uff0c\u73a9\u5177\u57ce\u4e3b\u6c7a\u5b9a\u628a\u6700\u5f8c\u7684\u71c3\u6599\u80fd\u6e90\u7d66\u4f60\uff0c\u59d4\u8a17\u4f60\u5c0b\u627e\u6211\u5011\u4e1f\u5931\u7684\u6c34\u6676\u3002\u8a18\u4f4f\uff0c\u7121\u8ad6\u662f\u5426\u627e\u5230\u6c34\u6676\uff0c\u5728\u80fd\u6e90\u7528\u5149\u4e4b\u524d\u4e00\u5b9a\u8981\u56de\u4f86\uff0c\u56e0\u70ba\u3002\u3002\u3002\uff08\u4f7f\u8005\u8a71\u9084\u6c92\u6709\u8aaa\u5b8c\uff0c\u5c31\u5931\u53bb\u80fd\u6e90\uff0c\u8f5f\u7136\u5012\u5730\u3002\u6574\u500b\u57ce\u5e02\u6f06\u9ed1\u5b89\u975c\uff0c\u6211\u6253\u958b\u8eca\u71c8\uff0c\u8f49\u8eab\u96e2\u958b\u4e86\u57ce\u5e02)\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u524d\u65b9\u662f\u4e00\u500b\u9700\u8981\u5f88\u591a\u80fd\u6e90\u7dad\u6301\u904b\u8f49\u7684\u6a5f\u68b0\u57ce\u5e02\uff0c\u807d\u8aaa\u5e7e\u500b\u6708\u4e4b\u524d\u7a81\u7136\u53d6\u6d88\u4e86\u5c45\u6c11\u5011\u7684\u80fd\u6e90\u4f7f\u7528\u9650\u5236\uff0c\u662f\u65b0\u4f86\u7684\u79d1\u5b78\u5bb6\u5e36\u4f86\u4e86\u65b0\u7684\u6280\u8853\uff1f\u9084\u662f\u4ed6\u5011\u5c31\u662f\u80fd\u6e90\u7684\u7aca\u8cca\uff1f\u57ce\u5167\u5230\u8655\u662f\u6a5f\u68b0\u8b66\u885b\u548c\u98db\u884c\u7684\u602a\u7269\uff0c\u627e\u5230\u57ce\u5e02\u7684\u4e3b\u4eba\uff0c\u8a62\u554f\u9019\u500b\u6a5f\u68b0\u57ce\u7684\u6700\u9ad8\u6a5f\u5bc6\uff0c\u770b\u8d77\u4f86\u4e0d\u662f\u90a3\u9ebc\u5bb9\u6613\u7684\u4e8b\u60c5\u3002\u4e0d\u904e\uff0c\u6211\u4e0d\u660e\u767d\uff0c\u51b0\u51b7\u7684\u92fc\u9435\u4e5f\u6703\u6709\u8caa\u5a6a\u7684\u6b32\u671b\uff1f";
        try {
            // If loading fails, the exception is ignored and introImage stays null.
            introImage = Image.createImage("/enter.png");
        } catch (Exception e) {  }
    }

    public void handleKey(int rawKey)
    {
        lastKey = rawKey;

        // During the intro only KEY_DOWN matters: it turns the page. Once drawStory has consumed
        // the whole text, the next KEY_DOWN leaves the intro.
        if (introMode) {
            if (rawKey == GameCanvas.KEY_DOWN) {
                // drawStory sets textOffset to the text length after the last page, so this
                // difference reaches exactly 0 at the end.
                if (storyText.length() - textOffset > 0) {
                    pageDirty = true;
                } else {
                    introMode = false;
                    pageDirty = true;
                    textOffset = 0;
                    deathTimer = 0;
                    // overlayMode routes the next ticks through the overlay branch, which then sets
                    // up and builds the stage.
                    overlayMode = true;
                    // The intro images are dropped and collection is requested before the stage
                    // assets load.
                    textImage = null;
                    introImage = null;
                    System.gc();
                }
            }
            return;
        }

        // On game over, once the countdown has fallen below -15, any key sets it back to 60 and
        // the countdown restarts from there.
        if (lives <= 0 && overlayFrame < -15) {
            overlayFrame = 60;
        }

        // While the menu is open, every key is absorbed here. UP and DOWN flip between entry 0 and
        // entry 1 via (x + 1) % 2. ENTER on entry 1 asks tick for a restart, and on entry 0 just
        // closes the menu.
        if (menuOpen) {
            if (rawKey == GameCanvas.KEY_UP || rawKey == GameCanvas.KEY_DOWN) {
                menuSelection = (menuSelection + 1) % 2;
            } else if (rawKey == GameCanvas.KEY_ENTER) {
                if (menuSelection == 1) {
                    restartPending = true;
                }
                menuOpen = false;
                menuSelection = 0;
            }
            return;
        }

        switch (rawKey) {
            // 57 is the MIDP key code of the 9 key. The menu cannot open during an overlay or
            // while dying.
            case -9:
            case 57:
                if (!overlayMode && !dying) {
                    menuOpen = !menuOpen;
                }
                break;
            case GameCanvas.KEY_ENTER:
                if (canShoot)
                    shootPending = true;
                break;
            case GameCanvas.KEY_RIGHT:
                // Turn bits stay set until the key is released, so turning goes on for every tick
                // the key is held.
                flags |= 4;
                break;
            case GameCanvas.KEY_LEFT:
                flags |= 8;
                break;
            case GameCanvas.KEY_DOWN:
                // Switches the shot kind for the next fireShot between 1 and 0.
                mode = (byte) ((mode + 1) % 2);
                break;
            case GameCanvas.KEY_UP:
                // A jump can start only from the ground, meaning neither jumping nor falling.
                // Setting animTime to 0 starts the morph animation in tick.
                if ((flags & 2) != 2 && (flags & 1) != 1) {
                    flags |= 1;
                    animTime = 0;
                }
                break;
            default:
                break;
        }

        // A new mode-1 shot clears any unclaimed jackpot before the reels spin again.
        if (mode == 1 && lastKey == GameCanvas.KEY_ENTER)
            jackpot = false;
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void onKeyReleased(int rawKey) {
        switch (rawKey) {
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_LEFT:
                // clear the turn bits
                flags &= 0x73;
                break;
            default:
                break;
        }
    }

    public void onPointerPressed(int x, int y) {
        // A tap in the top-left area of about 40 by 40 pixels acts as the menu key. With the menu
        // open, y from 12 to 26 selects resume and y from 28 to 42 selects restart. A tap at y 27
        // matches neither.
        if (!menuOpen && x > 0 && x < 41 && y > 0 && y < 40) {
            handleKey(-9);
        } else if (menuOpen && x > 6 && x < 74) {
            if (y > 11 && y < 27) {
                menuSelection = 0;
                handleKey(GameCanvas.KEY_ENTER);
            } else if (y > 27 && y < 43) {
                menuSelection = 1;
                handleKey(GameCanvas.KEY_ENTER);
            }
        }
    }

    /**
     * Returns the host to its menu state and restores every run-level value to its starting state.
     * It also drops the scene content and asset references so the next run begins empty.
     */
    void resetGame() {
        host.state = GameCanvas.MODE_MENU;
        stage = 0;
        energy = 99;
        lives = 3;
        bonus = 0;
        score = 0;
        // The floor depth is 42 here but 50 at construction and in setupStage for stage 3.
        floorDepth = 42;
        hitCooldown = false;
        flashTimer = 0;
        showFlash = false;
        flashKind = -1;
        introMode = true;
        deathTimer = 0;
        pageDirty = true;
        deathRising = true;
        textOffset = 0;
        slots = new int[] { -1, -1, -1 };
        pickedSlot = -1;
        spinning = false;
        spinFrame = 0;
        jackpot = false;
        mode = 1;
        storyText = "\u71c8\u5149\u6709\u9ede\u523a\u773c\uff0c\u4e0d\u904e\u6c92\u6709\u8fa6\u6cd5\uff0c\u9019\u662f\u73a9\u5177\u57ce\u88cf\u6700\u5f8c\u4e00\u584a\u7167\u660e\u80fd\u6e90\u3002\u81ea\u5f9e\u80fd\u6e90\u6c34\u6676\u88ab\u76dc\u4ee5\u5f8c\uff0c\u6b63\u5982\u4f60\u6240\u898b\u5230\u7684\uff0c\u6c92\u6709\u4e86\u80fd\u6e90\u7684\u73a9\u5177\u57ce\u5728\u4e00\u9ede\u9ede\u7684\u8870\u6557\u4e0b \u53bb\uff0c\u7121\u6578\u7684\u73a9\u5177\u548c\u8a2d\u65bd\u56e0\u70ba\u6c92\u6709\u80fd\u6e90\u4f9b\u7d66\u800c\u7671\u7613\uff0c\u5982\u679c\u518d\u9019\u6a23\u6301\u7e8c\u4e0b\u53bb\uff0c\u73a9\u5177\u57ce\u5c31\u5c07\u8b8a\u6210\u4e00\u500b\u6b7b\u6c23\u6c89\u6c89\u7684\u57ce\u5e02\u3002\u4f60\u662f\u57ce\u5e02\u88cf\u6d88\u8017\u80fd\u6e90\u6700\u5c11\u7684\u4e00\u7a2e\u73a9\u5177\uff0c\u73a9\u5177\u57ce\u4e3b\u6c7a\u5b9a\u628a\u6700\u5f8c\u7684\u71c3\u6599\u80fd\u6e90\u7d66\u4f60\uff0c\u59d4\u8a17\u4f60\u5c0b\u627e\u6211\u5011\u4e1f\u5931\u7684\u6c34\u6676\u3002\u8a18\u4f4f\uff0c\u7121\u8ad6\u662f\u5426\u627e\u5230\u6c34\u6676\uff0c\u5728\u80fd\u6e90\u7528\u5149\u4e4b\u524d\u4e00\u5b9a\u8981\u56de\u4f86\uff0c\u56e0\u70ba\u3002\u3002\u3002\uff08\u4f7f\u8005\u8a71\u9084\u6c92\u6709\u8aaa\u5b8c\uff0c\u5c31\u5931\u53bb\u80fd\u6e90\uff0c\u8f5f\u7136\u5012\u5730\u3002\u6574\u500b\u57ce\u5e02\u6f06\u9ed1\u5b89\u975c\uff0c\u6211\u6253\u958b\u8eca\u71c8\uff0c\u8f49\u8eab\u96e2\u958b\u4e86\u57ce\u5e02)\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u524d\u65b9\u662f\u4e00\u500b\u9700\u8981\u5f88\u591a\u80fd\u6e90\u7dad\u6301\u904b\u8f49\u7684\u6a5f\u68b0\u57ce\u5e02\uff0c\u807d\u8aaa\u5e7e\u500b\u6708\u4e4b\u524d\u7a81\u7136\u53d6\u6d88\u4e86\u5c45\u6c11\u5011\u7684\u80fd\u6e90\u4f7f\u7528\u9650\u5236\uff0c\u662f\u65b0\u4f86\u7684\u79d1\u5b78\u5bb6\u5e36\u4f86\u4e86\u65b0\u7684\u6280\u8853\uff1f\u9084\u662f\u4ed6\u5011\u5c31\u662f\u80fd\u6e90\u7684\u7aca\u8cca\uff1f\u57ce\u5167\u5230\u8655\u662f\u6a5f\u68b0\u8b66\u885b\u548c\u98db\u884c\u7684\u602a\u7269\uff0c\u627e\u5230\u57ce\u5e02\u7684\u4e3b\u4eba\uff0c\u8a62\u554f\u9019\u500b\u6a5f\u68b0\u57ce\u9802\u7d1a\u7684\u6a5f\u5bc6\uff0c\u770b\u8d77\u4f86\u4e0d\u662f\u90a3\u9ebc\u5bb9\u6613\u7684\u4e8b\u60c5\u3002\u4e0d\u904e\uff0c\u6211\u4e0d\u660e\u767d\uff0c\u51b0\u51b7\u7684\u92fc\u9435\u4e5f\u6703\u6709\u8caa\u5a6a\u7684\u6b32\u671b\uff1f";
        // Only the first 32 texture slots are cleared, so textures must already hold at least 32
        // entries.
        for (int i = 0; i < 32; i++)
        {
            textures[i] = null;
        }

        segmentMeshes = null;
        pickupMeshes = null;

        for (byte i = 0; i < enemyMeshes.length; i++)
        {
            enemyMeshes[i] = null;
        }

        // Walking the segment chain removes every segment group and leaves firstSegment null.
        while (firstSegment != null) {
            segmentGroup.removeChild(firstSegment.group);
            firstSegment.group = null;
            firstSegment = firstSegment.nextSegment;
        }

        if (bullet != null) {
            bulletGroup.removeChild(bullet.group);
            bullet.group = null;
        }

        bullet = null;
        shootPending = false;
        canShoot = true;

        // Type-1 objects also own a companion in objectGroup, and it has to be removed separately.
        while (firstObject != null) {
            objectGroup.removeChild(firstObject.group);
            firstObject.group = null;
            if (firstObject.index == 1) {
                objectGroup.removeChild(firstObject.companion.group);
                firstObject.companion.group = null;
            }
            firstObject = firstObject.next;
        }

        // The high score is shown through the host menu's info text.
        if (score > highScore) {
            highScore = score;
            host.menu.infoText = Integer.toString(highScore);
        }
    }

    /**
     * Ends the current run. It clears the scene and sets stage 3 so the following overlayMode pass
     * runs setupStage for stage 3 and then resetGame.
     */
    void endStage() {
        // Same teardown as resetGame: segments, the bullet and all objects leave their groups, and
        // firing is allowed again.
        while (firstSegment != null) {
            segmentGroup.removeChild(firstSegment.group);
            firstSegment.group = null;
            firstSegment = firstSegment.nextSegment;
        }

        if (bullet != null) {
            bulletGroup.removeChild(bullet.group);
            bullet.group = null;
        }

        bullet = null;
        shootPending = false;
        canShoot = true;

        while (firstObject != null) {
            objectGroup.removeChild(firstObject.group);
            firstObject.group = null;
            if (firstObject.index == 1) {
                objectGroup.removeChild(firstObject.companion.group);
                firstObject.companion.group = null;
            }
            firstObject = firstObject.next;
        }

        // Stage 3 tells the next overlay pass to call setupStage for stage 3 and resetGame instead
        // of building another track.
        stage = 3;
        overlayMode = true;

        try {
            // With lives left, the overlay starts at 120, so it skips drawing and finishes on the
            // next tick. Otherwise the game-over image is loaded and overlayFrame counts down from
            // its current value.
            if (lives > 0)
                overlayFrame = 120;
            else
                overlayImage = Image.createImage("/gameover.png");
        } catch (Exception ex) { ex.printStackTrace(); }

        // The high score is recorded here only on game over. A restart from the menu records it in
        // tick first.
        if (lives <= 0 && score > highScore) {
            highScore = score;
            host.menu.infoText = Integer.toString(highScore);
        }

        // Stops any HUD flash so it does not carry over.
        flashTimer = 0;
    }

    public void tick()
    {
        // The open menu replaces the whole frame. The two 7 by 7 markers move 15 pixels down when
        // entry 1 is selected.
        if (menuOpen) {
            host.bufferGraphics.drawImage(menuImage, 3, 2, Graphics.TOP | Graphics.LEFT);
            host.drawClipped(host.bufferGraphics, atlas, 111, 7, 9, 16 + menuSelection * 15, 7, 7);
            host.drawClipped(host.bufferGraphics, atlas, 118, 7, 64, 16 + menuSelection * 15, 7, 7);
            return;
        }

        // Set by the menu restart choice or by a hit from above with no lives left. The high score
        // is recorded first, and endStage then ends the run.
        if (restartPending) {
            if (score > highScore) {
                highScore = score;
            }
            host.menu.infoText = Integer.toString(highScore);
            endStage();
            restartPending = false;
        }

        // The branches are exclusive and checked in priority order: intro, then death sequence,
        // then overlay, then live play.
        if (introMode) {
            drawStory();
        } else if (dying) {
            // deathTimer is incremented first, so the rise runs for deathTimer 1 to 29, lifting
            // the player 29 × 10 = 290 units. The resume branch below moves the player down by
            // exactly that amount.
            deathTimer++;
            updateExplosion();

            // updateExplosion has already run this tick, so an idle effect restarts on the next
            // tick.
            if (explosionState == 9) {
                explosionState = 0;
            }

            if (deathRising) {
                if (deathTimer < 30) {
                    player.translate(0.0F, 10.0F, 0.0F);
                } else {
                    deathRising = false;
                }
                host.graphics3d.bindTarget(host.bufferGraphics);
                host.graphics3d.render(world);
                host.graphics3d.releaseTarget();
            } else {
                // With lives left, energy is refilled and the overlay shows the resume bar.
                // Otherwise the run ends.
                if (lives > 0) {
                    deathTimer = 0;
                    resumePending = true;
                    overlayMode = true;
                    deathRising = true;
                    energy = 99;
                } else {
                    endStage();
                }
                dying = false;
            }
        } else if (overlayMode) {
            // The image covers the 240 by 320 screen. For a resume, the bar width is 10 ×
            // (overlayFrame / 3), so at frame 60 it is 200.
            if (overlayFrame < 120) {
                host.bufferGraphics.setClip(0, 0, 240, 320);
                host.bufferGraphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (lives > 0)
                    overlayFrame++;
                else
                    overlayFrame--;
                if (resumePending)
                    host.drawClipped(host.bufferGraphics, overlayImage, 0, 320, 20, 276, 10 * (overlayFrame / 3), 7);
            } else if (!resumePending) {
                // Stage 0 needs no rebuild here because initScene already built it. Stage 3 only
                // resets the player through setupStage before resetGame, and skips buildSegments.
                if (stage != 0) {
                    setupStage();
                    if (stage != 3)
                        buildSegments();
                }
                overlayFrame = 0;
                overlayMode = false;
                overlayImage = null;
                System.gc();
                // After resetGame, the title overlay, the intro image and a 192 by 126 text buffer
                // are reloaded for the next run's story.
                if (stage >= 3) {
                    resetGame();
                    try {
                        overlayImage = Image.createImage("/stage3.png");
                        introImage = Image.createImage("/enter.png");
                        textImage = Image.createImage(192, 126);
                    } catch (Exception ex) {
                        System.out.print("imgloader error");
                    }
                }
            } else {
                // End of a resume: the player drops back the 290 units gained while dying, and
                // play continues on the same track.
                overlayFrame = 0;
                overlayMode = false;
                overlayImage = null;
                resumePending = false;
                player.translate(0.0F, -290.0F, 0.0F);
            }
        } else {
            // The jump morph advances 20 time units per tick and stops after reaching 480, which
            // is 24 animated ticks.
            if (animTime >= 0) {
                animTime += 20;
                if (animTime < 500) {
                    playerMesh.animate(animTime);
                } else {
                    animTime = -1;
                }
            }

            if (shootPending) {
                fireShot(mode);
            }

            // The timer runs while hitCooldown is set or delay is positive, and it lifts the
            // cooldown when it expires.
            if ((hitCooldown || delay > 0) && hitTimer++ > 24) {
                hitTimer = 0;
                hitCooldown = false;
            }

            // Only stage 2 has gaps in its ground. The second pick, cast from 10 units further
            // along -Z, keeps the player from falling when the first ray just misses an edge.
            if (stage == 2) {
                rayDistance = measureGroundDistance();
                // start falling when nothing is below the player
                if (!groundHit && (flags & 1) != 1 && (flags & 2) != 2 && !hitCooldown
                        && !segmentGroup.pick(-1, player.posX, player.posY, player.posZ - 10.0F, 0.0F, -1.0F, 0.0F, hitResult)) {
                    flags |= 2;
                }
            }

            // Two rays point along -Z, one from 15 units left of the player starting 8 ahead, and
            // one from 15 units right starting 20 behind. Either one hitting within 30 counts as a
            // frontal collision.
            objectHit = objectGroup.pick(-1, player.posX - 15.0F, player.posY - 10.0F, player.posZ - 8.0F, 0.0F, 0.0F, -1.0F, hitResult);
            objectDistance = hitResult.getDistance();
            boolean rightHit = objectGroup.pick(-1, player.posX + 15.0F, player.posY - 10.0F, player.posZ + 20.0F, 0.0F, 0.0F, -1.0F, hitResult);
            float distance = hitResult.getDistance();

            if (((objectHit && objectDistance < 30.0F) || (rightHit && distance < 30.0F)) && !hitCooldown) {
                hitCooldown = true;
                // Energy 40 drops to 20. Energy 20 would reach 0, so a life is lost instead, the
                // death sequence starts, and the knockout image is loaded for the resume overlay.
                if (energy - 20 > 0) {
                    energy -= 20;
                } else {
                    lives--;
                    dying = true;
                    try {
                        overlayImage = Image.createImage("/out.png");
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }

            if ((flags & 1) == 1) {
                // Each jump step is applied before jumpHeight shrinks, so the final 0 step still
                // runs before the switch to falling.
                player.translate(0.0F, jumpHeight, 0.0F);
                jumpHeight -= 2;
                if (jumpHeight < 0) {
                    // Clears the jump bit, sets the fall bit and restores jumpHeight for the next
                    // jump.
                    flags &= 0x7e;
                    flags |= 2;
                    jumpHeight = 12;
                }
            } else if ((flags & 2) == 2) {
                if (stage == 2) {
                    // The ground ray starts 24 below the player's origin. Moving down by
                    // rayDistance therefore leaves posY 24 above the hit point. The snap happens
                    // once the remaining gap is no larger than the current fall step.
                    if (rayDistance <= fallSpeed && rayDistance != -256) {
                        player.translate(0.0F, -rayDistance, 0.0F);
                        fallSpeed = 0;
                        flags &= 0x7d;
                    } else {
                        player.translate(0.0F, -fallSpeed, 0.0F);
                        fallSpeed += 2;

                        // Falling below -100 puts the player back at -44, starts a hit cooldown
                        // and costs 20 energy or a life, the same as a collision.
                        if (player.posY < -100.0F)
                        {
                            player.translate(0.0F, -44.0F - player.posY, 0.0F);
                            hitCooldown = true;
                            if (energy - 20 > 0) {
                                energy -= 20;
                            } else {
                                lives--;
                                dying = true;
                                try {
                                    overlayImage = Image.createImage("/out.png");
                                } catch (Exception ex) { ex.printStackTrace(); }
                            }
                            flags &= 0x7d;
                            fallSpeed = 0;
                        }
                    }
                } else {
                    // Other stages have a flat floor at -floorDepth. The fall accelerates until
                    // the next step would pass it, then lands exactly on it.
                    if (player.posY + floorDepth > fallSpeed) {
                        // Example: at posY -40 with fallSpeed 12, posY + floorDepth is 10, which
                        // is not greater than 12, so the player moves down 10 and lands at -50.
                        player.translate(0.0F, -fallSpeed, 0.0F);
                        fallSpeed += 2;
                    } else {
                        player.translate(0.0F, -(player.posY + floorDepth), 0.0F);
                        fallSpeed = 0;
                        flags &= 0x7d;
                    }
                }
            }

            if ((flags & 4) == 4) {
                // The limit is checked before each 2-degree step, so yaw can reach -46 (from -44,
                // which passes > -45). The right turn likewise stops at 46.
                if (yaw > -45.0F)
                {
                    yaw -= 2.0F;
                    player.rotate(-2.0F, 0.0F, 1.0F, 0.0F);
                }
            }
            else if ((flags & 8) == 8 && yaw < 45.0F) {
                yaw += 2.0F;
                player.rotate(2.0F, 0.0F, 1.0F, 0.0F);
            }

            Enemy enemy = firstObject;

            // Each object updates itself every tick.
            while (enemy != null) {
                enemy.update();
                enemy = enemy.next;
            }

            if (bullet != null)
                bullet.update();

            // A visible pickup is still waiting to be collected and is tested for overlap. A
            // collected one runs the pickupTimer rise-and-sink and is then removed.
            if (pickup != null) {
                pickup.rotate(10.0F, 0.0F, 1.0F, 0.0F);
                if (pickup.visible)
                    collectPickup();
                else {
                    pickupTimer -= 2;
                    if (pickupTimer > -10) {
                        pickup.translate(0.0F, pickupTimer, 0.0F);
                    } else {
                        pickupTimer = 15;
                        world.removeChild(pickup.group);
                        pickup.group = null;
                        pickup = null;
                    }
                }
            }

            // Object collision from above is checked before drawing, so the frame already shows
            // its effect.
            checkHitFromAbove();
            // Advances any running explosion before the frame is rendered.
            updateExplosion();

            host.graphics3d.bindTarget(host.bufferGraphics);
            host.graphics3d.render(world);
            host.graphics3d.releaseTarget();

            host.bufferGraphics.setColor(255, 255, 255);
            // The HUD is drawn after the 3D render so it appears on top.
            drawHud(host.bufferGraphics);

            if ((flags & 0x40) == 64) {
                // move forward along the current heading, keeping within the track
                offsetZ = -(float) (forwardSpeed * Math.cos(Math.toRadians(yaw)));
                offsetX = -(float) (forwardSpeed * Math.sin(Math.toRadians(yaw)));

                player.translate(0.0F, 0.0F, offsetZ);

                // Sideways movement is only applied while it stays within trackHalfWidth of the
                // first segment's centre. Otherwise yaw is turned 2 degrees back toward the track.
                if (player.posX + offsetX < firstSegment.posX + trackHalfWidth) {
                    // Beyond the left bound, yaw turns 2 degrees toward +X, and beyond the right
                    // bound toward -X. The sideways step is skipped for that tick, but the Z step
                    // has already been applied.
                    if (player.posX + offsetX > firstSegment.posX - trackHalfWidth)
                        player.translate(offsetX, 0.0F, 0.0F);
                    else {
                        yaw -= 2.0F;
                        player.rotate(-2.0F, 0.0F, 1.0F, 0.0F);
                    }
                }
                else {
                    yaw += 2.0F;
                    player.rotate(2.0F, 0.0F, 1.0F, 0.0F);
                }
                // The camera and background move with the player along Z only, so they keep a fixed
                // distance behind and ahead.
                camera.translate(0.0F, 0.0F, offsetZ);
                background.group.translate(0.0F, 0.0F, offsetZ);
                // Streams segments, objects and pickups based on where the player has moved to.
                scrollSegments();
            }
        }
    }

    /**
     * Collection needs overlap in a box of ±35 in X, ±19 in Y and ±30 in Z around the pickup.
     * Hiding the pickup switches it to the rise-and-sink path in tick.
     */
    void collectPickup() {
        if (player.posX < pickup.posX + 35.0F &&
                player.posX > pickup.posX - 35.0F &&
                player.posY < pickup.posY + 19.0F &&
                player.posY > pickup.posY - 19.0F &&
                player.posZ < pickup.posZ + 30.0F &&
                player.posZ > pickup.posZ - 30.0F) {

            pickup.visible = false;

            if (pickup.index == 0) {
                // energy is a byte, but 99 + 20 = 119 still fits below 127, so the clamp works: 90
                // becomes 110 and then 99.
                energy += 20;
                energy = energy > 99 ? 99 : energy;
                showFlash(0);
            } else {
                // A kind-1 pickup adds 5 ammo, so from 6 the total would be 11 and is clamped to
                // 9.
                bonus += 5;
                bonus = bonus > 9 ? 9 : bonus;
                showFlash(1);
            }
        }
    }

    /**
     * Casts a ray straight up from 8 units ahead of the player. An object within 30 units above is
     * a hit. The result goes into groundHit and groundDistance, which stage 2 overwrites on the
     * next tick.
     */
    void checkHitFromAbove() {
        groundHit = objectGroup.pick(-1, player.posX, player.posY, player.posZ - 8.0F, 0.0F, 1.0F, 0.0F, hitResult);
        groundDistance = hitResult.getDistance();

        // Unlike the frontal hits, this starts the explosion effect. With no energy or lives left,
        // it asks for a restart instead of starting the death sequence.
        if (groundHit && groundDistance < 30.0F && !hitCooldown) {
            hitCooldown = true;
            explosionState = 0;
            if (energy - 20 > 0) {
                energy -= 20;
            } else if (lives > 0) {
                lives--;
                dying = true;
                try {
                    overlayImage = Image.createImage("/out.png");
                } catch (Exception ex) { ex.printStackTrace(); }
            } else {
                restartPending = true;
            }
        }
    }

    /**
     * One step per call: state 0 attaches the mesh at the player with texture 26, states 1 to 5
     * show textures 27 to 31, and state 6 detaches it. That makes seven calls in all.
     * explosionMesh must already exist from initScene.
     */
    void updateExplosion() {
        if (explosionState == 0) {
            explosionMesh.setAppearance(0, blockAppearance);
            world.addChild(explosionMesh);
            blockAppearance.setTexture(0, textures[26]);
            explosionMesh.setTranslation(player.posX, player.posY, player.posZ);
            explosionState++;
        } else if (explosionState < 6) {
            blockAppearance.setTexture(0, textures[26 + explosionState]);
            explosionState++;
        } else if (explosionState == 6) {
            world.removeChild(explosionMesh);
            explosionState = 9;
        }
    }

    /**
     * Does nothing while a bullet is in flight. Kind 0 needs bonus ammo, and with none the request
     * is dropped without a shot.
     */
    void fireShot(int kind) {
        if (canShoot)
        {
            Mesh mesh = null;
            if (kind == 0) {
                if (bonus <= 0) {
                    shootPending = false;
                    canShoot = true;
                    return;
                }
                mesh = (Mesh) shotMeshes[4].duplicate();
                mesh.getAppearance(0).setTexture(0, textures[13]);
                bonus--;
            } else if (kind == 1) {
                // nextInt() % 4 lies in -3 to 3, so Math.abs yields a shot type from 0 to 3. That
                // picks both the mesh and texture 20 + type.
                int shotType = Math.abs(random.nextInt() % 4);
                mesh = (Mesh) shotMeshes[shotType].duplicate();
                mesh.getAppearance(0).setTexture(0, textures[shotType + 20]);
                // Hands the type to the HUD reels, which slide it in over the next eight draws.
                pickedSlot = shotType;
                spinning = true;
            }

            bullet = new Rocket();
            bullet.group.addChild(mesh);
            bullet.index = kind;
            // The bullet starts at the player's position, and its own update moves it after that.
            bullet.translate(player.posX, player.posY, player.posZ);

            bulletGroup.addChild(bullet.group);
            shootPending = false;
            canShoot = false;
        }
    }

    /**
     * Casts a ray straight down from 24 units below the player's origin. It returns the hit
     * distance in whole units, or -256 when nothing is below, and tick tests for that value before
     * landing.
     */
    int measureGroundDistance() {
        groundHit = segmentGroup.pick(-1, player.posX, player.posY - 24.0F, player.posZ, 0.0F, -1.0F, 0.0F, hitResult);
        groundDistance = hitResult.getDistance();

        if (groundHit) {
            return (int) groundDistance;
        } else {
            return -256;
        }
    }

    /**
     * Puts the player back at the start, clears movement, and switches the layouts, track width and
     * textures for the current stage. It must run before buildSegments, because buildSegments
     * reads objectIndex and segmentTypes.
     */
    void setupStage() {
        // Runs for every stage change, including the stage-3 reset, so the player, camera and
        // pickups return to a known start before any stage data is swapped.
        deathTimer = 0;
        player.posZ = 0.0F;
        player.posX = 0.0F;
        // Undoes the accumulated heading before yaw is zeroed, so the node and yaw stay in step.
        player.rotate(-yaw, 0.0F, 1.0F, 0.0F);
        yaw = 0.0F;
        shootPending = false;
        canShoot = true;
        flags = 0;
        flags |= 0x40;
        fallSpeed = 0;
        jumpHeight = 12;
        // Resets only the camera's translation. Its pitch and generic matrix from the constructor
        // stay in place.
        camera.setTranslation(0.0F, 25.0F, 35.0F);
        animTime = -1;
        // Time 300 is the last keyframe, whose weight of 1 matches the start, so the player shows
        // its rest pose.
        playerMesh.animate(300);
        if (pickup != null) {
            world.removeChild(pickup.group);
            pickup.group = null;
            pickup = null;
        }

        pickupIndex = 0;
        objectIndex = 0;
        // The counters go back to the start of the new tables. segmentIndex is 3 because
        // buildSegments places entries 0 to 2.
        segmentIndex = 3;
        background.group.setTranslation(0.0F, -100.0F, -400.0F);

        if (stage == 1) {
            player.group.setTranslation(0.0F, startY - 4, 0.0F);
            player.posY = startY - 4;
            activePositions = stage1Positions;
            segmentTypes = stage1SegmentTypes;
            activeLayout = stage1PickupPositions;
            trackHalfWidth = 90;
            enemyMeshes = new Mesh[3];
            // Assets are reloaded before textures are read from the array, so the player and
            // background pick up the stage's textures.
            host.loader.loadAssets((byte) 2);
            ((Mesh) player.group.getChild(0)).getAppearance(0).setTexture(0, textures[0]);
            ((Mesh) background.group.getChild(0)).getAppearance(0).setTexture(0, textures[12]);
        } else if (stage == 2) {
            player.group.setTranslation(0.0F, startY, 0.0F);
            player.posY = startY;
            activePositions = stage2Positions;
            segmentTypes = stage2SegmentTypes;
            activeLayout = stage0PickupPositions;
            trackHalfWidth = 105;
            enemyMeshes = null;
            host.loader.loadAssets((byte) 2);
            ((Mesh) player.group.getChild(0)).getAppearance(0).setTexture(0, textures[0]);
            ((Mesh) background.group.getChild(0)).getAppearance(0).setTexture(0, textures[12]);
        } else if (stage == 3) {
            // Stage 3 restores the stage-0 layout and a six-entry mesh array, and re-enters the
            // intro. It does not load assets here.
            enemyMeshes = new Mesh[6];
            player.group.setTranslation(0.0F, startY - 4, 0.0F);
            player.posY = startY - 4;
            trackHalfWidth = 85;
            floorDepth = 50;
            activePositions = stage0Positions;
            segmentTypes = stage0SegmentTypes;
            introMode = true;
        }
    }

    /**
     * Keeps one pickup live at a time, removes segments the player has passed, appends new ones,
     * and spawns objects that come within range of the newest segment.
     */
    public void scrollSegments() {
        if (pickup != null) {
            // The player moves toward -Z, so a pickup whose z is more than 50 above the player's
            // has been left behind.
            if (pickup.posZ - 50.0F > player.posZ) {
                world.removeChild(pickup.group);
                pickup.group = null;
                pickup = null;
                pickupTimer = 15;
            }
        } else if (pickupIndex < activeLayout.length / 4 && activeLayout[pickupIndex * 4 + 2] > player.posZ - 300.0F) {
            Mesh mesh = (Mesh) pickupMeshes[activeLayout[pickupIndex * 4 + 3]].duplicate();
            mesh.getAppearance(0).setTexture(0, textures[activeLayout[pickupIndex * 4 + 3] + 24]);

            pickup = new ModelNode();
            pickup.index = activeLayout[pickupIndex * 4 + 3];
            pickup.group.addChild(mesh);

            pickup.translate(activeLayout[pickupIndex * 4],
                    activeLayout[pickupIndex * 4 + 1],
                    activeLayout[pickupIndex * 4 + 2]);

            world.addChild(pickup.group);

            pickupIndex++;
        }

        // The oldest segment is dropped once the player is 110 units past its origin, which keeps
        // three segments live.
        if (firstSegment.posZ - 110.0F > player.posZ) {
            segmentGroup.removeChild(firstSegment.group);
            firstSegment.group = null;
            firstSegment = firstSegment.nextSegment;

            if (segmentIndex < segmentTypes.length) {
                // A new segment goes at z = -192 × segmentIndex and y = -64. For index 3 that is z
                // = -576, right after the three built by buildSegments.
                lastSegment.nextSegment = new ModelNode();
                lastSegment = lastSegment.nextSegment;

                Mesh mesh = (Mesh) segmentMeshes[segmentTypes[segmentIndex]].duplicate();
                if (stage == 0 || stage == 2)
                    mesh.getAppearance(0).setTexture(0, textures[segmentTypes[segmentIndex] + 15]);
                if (stage == 1)
                    mesh.getAppearance(0).setTexture(0, textures[15]);

                lastSegment.group.addChild(mesh);
                // Stage 1 segments each carry a tree, alternating between x = +128 with texture 1
                // and x = -128 with texture 2 on even and odd indices. Each tree gets its own
                // Appearance, so setting its texture does not change other meshes.
                if (stage == 1) {
                    if (segmentIndex % 2 == 0) {
                        Mesh tree = (Mesh) treeMeshes[0].duplicate();
                        Appearance appearance = new Appearance();
                        appearance.setPolygonMode(polygonMode);
                        appearance.setCompositingMode(compositingMode);
                        tree.setAppearance(0, appearance);
                        tree.getAppearance(0).setTexture(0, textures[1]);
                        tree.translate(128.0F, 0.0F, 0.0F);
                        lastSegment.group.addChild(tree);
                    }
                    else {
                        Mesh tree = (Mesh) treeMeshes[0].duplicate();
                        Appearance appearance = new Appearance();
                        appearance.setPolygonMode(polygonMode);
                        appearance.setCompositingMode(compositingMode);
                        tree.setAppearance(0, appearance);
                        tree.getAppearance(0).setTexture(0, textures[2]);
                        tree.translate(-128.0F, 0.0F, 0.0F);
                        lastSegment.group.addChild(tree);
                    }
                }
                lastSegment.translate(0.0F, -64.0F, segmentIndex * -192);

                segmentGroup.addChild(lastSegment.group);

                segmentIndex++;
            } else {
                // end of the track: clear the level and move on to the next stage
                while (firstSegment != null) {
                    segmentGroup.removeChild(firstSegment.group);
                    firstSegment.group = null;
                    firstSegment = firstSegment.nextSegment;
                }

                if (bullet != null) {
                    bulletGroup.removeChild(bullet.group);
                    bullet.group = null;
                }

                bullet = null;
                shootPending = false;
                canShoot = true;

                while (firstObject != null) {
                    objectGroup.removeChild(firstObject.group);
                    firstObject.group = null;
                    if (firstObject.index == 1) {
                        objectGroup.removeChild(firstObject.companion.group);
                        firstObject.companion.group = null;
                    }
                    firstObject = firstObject.next;
                }

                // Stages 1 and 2 go through their story intro, then an overlay that builds the
                // stage. Reaching stage 3 shows the completion overlay, which resets the game.
                stage++;

                if (stage < 3) {
                    introMode = true;
                } else {
                    overlayMode = true;
                }

                // The reels are emptied so no jackpot carries into the next stage.
                slots[2] = -1;
                slots[1] = -1;
                slots[0] = -1;

                // The story text and overlay image for the next stage are loaded here, before the
                // intro that shows them.
                try {
                    introImage = Image.createImage("/enter.png");
                    textImage = Image.createImage(192, 126);
                    if (stage == 1) {
                        overlayImage = Image.createImage("/stage2.png");
                        storyText = "\u6a5f\u68b0\u57ce\u7684\u4e3b\u4eba\u5c45\u7136\u662f\u584a\u82af\u7247\uff0c\u6211\u53ea\u4e0d\u904e\u5687\u552c\u4ed6\u8981\u5728\u4ed6\u982d\u4e0a\u5410\u53e3\u6c34\uff0c\u4ed6\u5c31\u8209\u8d77\u91dd\u8173\u6295\u964d\u4e86\u3002\u4ed6\u5011\u7684\u80fd\u6e90\u4f86\u81ea\u4e00\u500b\u8def\u904e\u7684\u5546\u4eba\u90a3\u88cf\u8cb7\u4f86\u7684\u9b54\u6cd5\u76d2\uff0c\u82b1\u5149\u4e86\u4ed6\u5011\u6240\u6709\u7684\u5132\u5099\u6cb9\uff0c\u4f46\u662f\u4e5f\u6f38\u6f38\u7684\u8981\u7528\u5149\u4e86\u3002\u82af\u7247\u982d\u9084\u5728\u62b1\u6028\u7684\u6642\u5019\uff0c\u6211\u8f49\u8eab\u96e2\u958b\u9019\u500b\u5373\u5c07\u906d\u9047\u73a9\u5177\u57ce\u540c\u6a23\u547d\u904b\u7684\u57ce\u5e02\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u4e00\u671b\u7121\u969b\u7684\u68ee\u6797\uff0c\u9b54\u6cd5\u548c\u79d1\u6280\u7684\u5206\u9694\u5340\uff0c\u60f3\u8981\u5230\u9b54\u6cd5\u7684\u4e16\u754c\uff0c\u5fc5\u9808\u8981\u7d93\u904e\u9019\u88cf\u7684\u8003\u9a57\u3002\u68ee\u6797\u88cf\u7684\u5b88\u8b77\u8005\u5011\uff0c\u5f9e\u4f86\u90fd\u6c92\u6709\u8b93\u4e00\u500b\u9b54\u6cd5\u5e2b\u9032\u5165\u79d1\u6280\u4e16\u754c\uff0c\u537b\u4e5f\u963b\u6b62\u4e86\u79d1\u6280\u4e16\u754c\u63a2\u7d22\u7684\u8173\u6b65\u3002\u5f9e\u4f86\u6c92\u6709\u4eba\u5f9e\u68ee\u6797\u88cf\u56de\u4f86\u904e\uff0c\u4e0d\u77e5\u662f\u88ab\u5b88\u8b77\u8005\u6293\u5230\u4e86\uff0c\u9084\u662f\u5f9e\u672a\u6709\u4eba\u60f3\u8981\u56de\u4f86\uff1f";
                    } else if (stage == 2) {
                        overlayImage = Image.createImage("/stage1.png");
                        storyText = "\u68ee\u6797\u88cf\u7684\u5c0f\u602a\u7269\u5687\u58de\u4e86\uff0c\u4e00\u500b\u5e74\u7d00\u5927\u4e00\u4e9b\u7684\u54c6\u54c6\u55e6\u55e6\u7684\u8aaa\u51fa\u4e86\u4e00\u4e9b\u6d88\u606f\u3002\u4e00\u500b\u5546\u4eba\u5e36\u8d70\u4e86\u6240\u6709\u7684\u6210\u5e74\u68ee\u6797\u602a\u7269\uff0c\u4f5c\u5546\u4eba\u7684\u5bf5 \u7269\u3002\u53c8\u662f\u9b54\u6cd5\u5546\u4eba\uff1f\u770b\u4f86\u6211\u8981\u5230\u9b54\u6cd5\u5e2b\u90a3\u88cf\u53bb\u627e\u627e\u4e86\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\t\u3000\u3000\u9060\u9060\u770b\u5230\u4e86\u9b54\u6cd5\u57ce\uff0c\u4e00\u500b\u795e\u79d8\u7684\u5730\u65b9\uff0c\u4eba\u5011\u7d93\u5e38\u807d\u5230\u6709\u5947\u602a\u7684\u8072\u97f3\u50b3\u51fa\u3002\u5927\u90e8\u5206\u7684\u9b54\u6cd5\u5e2b\u90fd\u559c\u6b61\u8ffd\u6c42\u7121\u9650\u7684\u80fd\u91cf\uff0c\u4e5f\u6709\u5077\u7aca\u4efb\u4f55\u6771\u897f\u7684\u80fd\u529b\u3002\u6253\u64fe\u6027\u683c\u53e4\u602a\u7684\u9b54\u6cd5\u5e2b\uff0c\u901a\u5e38\u90fd\u4e0d\u6703\u6709\u597d\u7d50\u679c\u3002\u5728\u9019\u88cf\u5c0b\u627e\u4efb\u4f55\u7684\u6771\u897f\uff0c\u90fd\u662f\u81f4\u547d\u7684\u5371\u96aa\u3002\u9019\u88cf\u6c92\u6709\u795e\u7684\u6069 \u6fa4\uff0c\u4f46\u662f\u9084\u662f\u7948\u79b1\u4e0a\u5e1d\u4fdd\u4f51\u5427\u3002";
                    } else if (stage == 3) {
                        overlayImage = Image.createImage("/missioncomp.png");
                        storyText = "\u71c8\u5149\u6709\u9ede\u523a\u773c\uff0c\u4e0d\u904e\u6c92\u6709\u8fa6\u6cd5\uff0c\u9019\u662f\u73a9\u5177\u57ce\u88cf\u6700\u5f8c\u4e00\u584a\u7167\u660e\u80fd\u6e90\u3002\u81ea\u5f9e\u80fd\u6e90\u6c34\u6676\u88ab\u76dc\u4ee5\u5f8c\uff0c\u6b63\u5982\u4f60\u6240\u898b\u5230\u7684\uff0c\u6c92\u6709\u4e86\u80fd\u6e90\u7684\u73a9\u5177\u57ce\u5728\u4e00\u9ede\u9ede\u7684\u8870\u6557\u4e0b \u53bb\uff0c\u7121\u6578\u7684\u73a9\u5177\u548c\u8a2d\u65bd\u56e0\u70ba\u6c92\u6709\u80fd\u6e90\u4f9b\u7d66\u800c\u7671\u7613\uff0c\u5982\u679c\u518d\u9019\u6a23\u6301\u7e8c\u4e0b\u53bb\uff0c\u73a9\u5177\u57ce\u5c31\u5c07\u8b8a\u6210\u4e00\u500b\u6b7b\u6c23\u6c89\u6c89\u7684\u57ce\u5e02\u3002\u4f60\u662f\u57ce\u5e02\u88cf\u6d88\u8017\u80fd\u6e90\u6700\u5c11\u7684\u4e00\u7a2e\u73a9\u5177\uff0c\u73a9\u5177\u57ce\u4e3b\u6c7a\u5b9a\u628a\u6700\u5f8c\u7684\u71c3\u6599\u80fd\u6e90\u7d66\u4f60\uff0c\u59d4\u8a17\u4f60\u5c0b\u627e\u6211\u5011\u4e1f\u5931\u7684\u6c34\u6676\u3002\u8a18\u4f4f\uff0c\u7121\u8ad6\u662f\u5426\u627e\u5230\u6c34\u6676\uff0c\u5728\u80fd\u6e90\u7528\u5149\u4e4b\u524d\u4e00\u5b9a\u8981\u56de\u4f86\uff0c\u56e0\u70ba\u3002\u3002\u3002\uff08\u4f7f\u8005\u8a71\u9084\u6c92\u6709\u8aaa\u5b8c\uff0c\u5c31\u5931\u53bb\u80fd\u6e90\uff0c\u8f5f\u7136\u5012\u5730\u3002\u6574\u500b\u57ce\u5e02\u6f06\u9ed1\u5b89\u975c\uff0c\u6211\u6253\u958b\u8eca\u71c8\uff0c\u8f49\u8eab\u96e2\u958b\u4e86\u57ce\u5e02)\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u524d\u65b9\u662f\u4e00\u500b\u9700\u8981\u5f88\u591a\u80fd\u6e90\u7dad\u6301\u904b\u8f49\u7684\u6a5f\u68b0\u57ce\u5e02\uff0c\u807d\u8aaa\u5e7e\u500b\u6708\u4e4b\u524d\u7a81\u7136\u53d6\u6d88\u4e86\u5c45\u6c11\u5011\u7684\u80fd\u6e90\u4f7f\u7528\u9650\u5236\uff0c\u662f\u65b0\u4f86\u7684\u79d1\u5b78\u5bb6\u5e36\u4f86\u4e86\u65b0\u7684\u6280\u8853\uff1f\u9084\u662f\u4ed6\u5011\u5c31\u662f\u80fd\u6e90\u7684\u7aca\u8cca\uff1f\u57ce\u5167\u5230\u8655\u662f\u6a5f\u68b0\u8b66\u885b\u548c\u98db\u884c\u7684\u602a\u7269\uff0c\u627e\u5230\u57ce\u5e02\u7684\u4e3b\u4eba\uff0c\u8a62\u554f\u9019\u500b\u6a5f\u68b0\u57ce\u9802\u7d1a\u7684\u6a5f\u5bc6\uff0c\u770b\u8d77\u4f86\u4e0d\u662f\u90a3\u9ebc\u5bb9\u6613\u7684\u4e8b\u60c5\u3002\u4e0d\u904e\uff0c\u6211\u4e0d\u660e\u767d\uff0c\u51b0\u51b7\u7684\u92fc\u9435\u4e5f\u6703\u6709\u8caa\u5a6a\u7684\u6b32\u671b\uff1f";
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }

        // Objects are spawned up to one segment length beyond the newest segment. With lastSegment
        // at -576, every pending record with z above -768 is added in this call.
        while (objectIndex < activePositions.length / 4 && activePositions[objectIndex * 4 + 2] > lastSegment.posZ - 192.0F) {
            Mesh mesh;
            // Type 7 reuses enemyMeshes[2] turned 180 degrees about Y. Other types pick their mesh
            // by type % 4.
            if (activePositions[objectIndex * 4 + 3] == 7) {
                mesh = (Mesh) enemyMeshes[2].duplicate();
                mesh.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            } else {
                mesh = (Mesh) enemyMeshes[activePositions[objectIndex * 4 + 3] % 4].duplicate();
            }

            if (stage == 0) {
                if (activePositions[objectIndex * 4 + 3] == 8)
                    mesh.getAppearance(0).setTexture(0, textures[14]);
            } else if (stage == 1) {
                // In stage 1 each mesh gets its own Appearance. Type % 4 of 0 gets texture 3 or 4
                // at random, 2 or 3 gets texture 5, and 1 gets texture 14.
                if (activePositions[objectIndex * 4 + 3] % 4 == 0)
                {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[3 + Math.abs(random.nextInt() % 2)]);
                } else if (activePositions[objectIndex * 4 + 3] % 4 == 2 || activePositions[objectIndex * 4 + 3] % 4 == 3)
                {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[5]);
                } else if (activePositions[objectIndex * 4 + 3] % 4 == 1)
                {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[14]);
                }
            } else if (stage == 2) {
                if (activePositions[objectIndex * 4 + 3] % 4 == 0)
                    mesh.getAppearance(0).setTexture(0, textures[3]);
                else if (activePositions[objectIndex * 4 + 3] % 4 == 1)
                    mesh.getAppearance(0).setTexture(0, textures[4]);
            }

            // add a new object at the end of the list
            if (lastObject != null) {
                lastObject.next = new Enemy();
                lastObject.next.index = activePositions[objectIndex * 4 + 3];
                lastObject.next.prev = lastObject;
                lastObject = lastObject.next;
            } else {
                lastObject = new Enemy();
                lastObject.index = activePositions[objectIndex * 4 + 3];
                firstObject = lastObject;
            }

            lastObject.group.addChild(mesh);

            // Type 1 adds a companion at the same position. It is its own Enemy in objectGroup, so
            // it is picked and removed separately from its owner.
            if (activePositions[objectIndex * 4 + 3] == 1) {
                Mesh part = (Mesh) enemyMeshes[2].duplicate();
                part.getAppearance(0).setTexture(0, textures[5]);
                lastObject.companion = new Enemy();
                lastObject.companion.group.addChild(part);
                lastObject.companion.translate(
                        activePositions[objectIndex * 4],
                        activePositions[objectIndex * 4 + 1],
                        activePositions[objectIndex * 4 + 2]);

                objectGroup.addChild(lastObject.companion.group);
            } else if (activePositions[objectIndex * 4 + 3] == 9) {
                mesh.getAppearance(0).setTexture(0, textures[1]);
                for (byte b = 0; b < 4; b++)
                {
                    Mesh part = (Mesh) enemyMeshes[b + 2].duplicate();
                    part.getAppearance(0).setTexture(0, textures[b + 2]);
                    lastObject.limbs[b] = part;
                    lastObject.group.addChild(part);
                }
                lastObject.limbs[0].setTranslation(19.0F, 27.0F, 0.0F);
                lastObject.limbs[1].setTranslation(-19.0F, 27.0F, 0.0F);
                lastObject.limbs[3].setTranslation(-11.0F, -7.0F, 0.0F);
                lastObject.limbs[2].setTranslation(11.0F, -7.0F, 0.0F);
            }

            // The object's position is applied after its meshes and parts are attached.
            lastObject.translate(
                    activePositions[objectIndex * 4],
                    activePositions[objectIndex * 4 + 1],
                    activePositions[objectIndex * 4 + 2]);

            objectGroup.addChild(lastObject.group);

            objectIndex++;
        }
    }

    /**
     * Must run once, after playerMesh, the mesh arrays and textures are loaded. It attaches the
     * jump morph, places the player and the first track, adds the background and all groups to the
     * world, and prepares the explosion mesh.
     */
    public void initScene() {
        // Three linear keyframes of one morph weight: 1 at 0, 0 at 150, 1 at 300. A jump animated
        // from 20 to 480 goes through this cycle.
        KeyframeSequence sequence = new KeyframeSequence(3, 1, KeyframeSequence.LINEAR);
        sequence.setKeyframe(0, 0, new float[]{1.0F});
        sequence.setKeyframe(1, 150, new float[]{0.0F});
        sequence.setKeyframe(2, 300, new float[]{1.0F});
        sequence.setDuration(300);
        AnimationTrack track = new AnimationTrack(sequence, AnimationTrack.MORPH_WEIGHTS);
        playerMesh.addAnimationTrack(track);
        track.setController(new AnimationController());
        // Starts the player in its rest pose at the last keyframe.
        playerMesh.animate(300);
        player.group.addChild(playerMesh);
        player.group.setTranslation(0.0F, startY - 4, 0.0F);
        player.posY = startY - 4;
        ((Mesh) player.group.getChild(0)).getAppearance(0).setTexture(0, textures[0]);
        playerGroup.addChild(player.group);
        // Reads the stage-0 tables, which the field initialisers selected, and counts objectIndex
        // up from 0.
        buildSegments();
        try {
            // Preloads the image for the first overlay, which appears when the first intro ends.
            overlayImage = Image.createImage("/stage3.png");
        } catch (Exception ex) {
            System.out.print("imgloader error");
        }
        Mesh mesh = (Mesh) backgroundMeshes[0].duplicate();
        mesh.getAppearance(0).setTexture(0, textures[12]);
        background = new ModelNode();
        background.group.addChild(mesh);
        background.translate(0.0F, -100.0F, -400.0F);
        // The background is tilted 18 degrees about X. tick then moves it along Z with the camera.
        background.group.postRotate(-18.0F, 1.0F, 0.0F, 0.0F);
        backgroundGroup.addChild(background.group);
        world.addChild(playerGroup);
        world.addChild(segmentGroup);
        world.addChild(objectGroup);
        world.addChild(backgroundGroup);
        // One effect mesh is duplicated once and reused by updateExplosion.
        explosionMesh = (Mesh) explosionMeshes[0].duplicate();
    }

    /**
     * Places the first three segments at z 0, -192 and -384 and starts the list, then spawns every
     * object whose z lies above the third segment's. objectIndex must already point at the table
     * start, and the object list must be empty.
     */
    void buildSegments() {
        for (byte i = 0; i < 3; i++) {
            Mesh mesh = (Mesh) segmentMeshes[segmentTypes[i]].duplicate();
            if (stage == 0 || stage == 2) {
                mesh.getAppearance(0).setTexture(0, textures[segmentTypes[i] + 15]);
            } else if (stage == 1) {
                mesh.getAppearance(0).setTexture(0, textures[15]);
            }
            segments[i] = new ModelNode();
            // lastSegment ends at segments[2], and the spawn condition below and scrollSegments
            // both compare against it.
            lastSegment = segments[i];
            segments[i].group.addChild(mesh);
            if (stage == 1) {
                if (i % 2 == 0) {
                    Mesh tree = (Mesh) treeMeshes[0].duplicate();
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    tree.setAppearance(0, appearance);
                    tree.getAppearance(0).setTexture(0, textures[1]);
                    tree.translate(128.0F, 0.0F, 0.0F);
                    segments[i].group.addChild(tree);
                } else {
                    Mesh tree = (Mesh) treeMeshes[0].duplicate();
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    tree.setAppearance(0, appearance);
                    tree.getAppearance(0).setTexture(0, textures[2]);
                    tree.translate(-128.0F, 0.0F, 0.0F);
                    segments[i].group.addChild(tree);
                }
            }
            segments[i].translate(0.0F, -64.0F, i * -192);
            segmentGroup.addChild(segments[i].group);
        }
        firstSegment = segments[0];
        segments[0].nextSegment = segments[1];
        segments[1].nextSegment = segments[2];

        Enemy previous = null;
        // This first pass stops at the last segment's z, while scrollSegments spawns up to one
        // segment further. Its first call then adds objects between -384 and -576.
        while (objectIndex < activePositions.length / 4 && activePositions[objectIndex * 4 + 2] > lastSegment.posZ) {
            Mesh mesh;
            if (activePositions[objectIndex * 4 + 3] == 7) {
                mesh = (Mesh) enemyMeshes[2].duplicate();
                mesh.preRotate(180.0F, 0.0F, 1.0F, 0.0F);
            } else {
                mesh = (Mesh) enemyMeshes[activePositions[objectIndex * 4 + 3] % 4].duplicate();
            }
            if (stage == 0) {
                if (activePositions[objectIndex * 4 + 3] == 8) {
                    mesh.getAppearance(0).setTexture(0, textures[14]);
                }
            } else if (stage == 1) {
                // The same stage-1 texture choices as in scrollSegments, written for the exact
                // types 4 to 7 instead of type % 4.
                if (activePositions[objectIndex * 4 + 3] == 4) {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[3 + Math.abs(random.nextInt() % 2)]);
                } else if (activePositions[objectIndex * 4 + 3] == 6 || activePositions[objectIndex * 4 + 3] == 7) {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[5]);
                } else if (activePositions[objectIndex * 4 + 3] == 5) {
                    Appearance appearance = new Appearance();
                    appearance.setPolygonMode(polygonMode);
                    appearance.setCompositingMode(compositingMode);
                    mesh.setAppearance(0, appearance);
                    mesh.getAppearance(0).setTexture(0, textures[14]);
                }
            } else if (stage == 2) {
                if (activePositions[objectIndex * 4 + 3] % 4 == 0) {
                    mesh.getAppearance(0).setTexture(0, textures[3]);
                } else if (activePositions[objectIndex * 4 + 3] % 4 == 1) {
                    mesh.getAppearance(0).setTexture(0, textures[4]);
                }
            }
            lastObject = new Enemy();
            lastObject.index = activePositions[objectIndex * 4 + 3];
            // The object with record index 0 starts a new list. Later ones link to previous
            // through next and prev.
            if (objectIndex == 0) {
                firstObject = lastObject;
                previous = lastObject;
            } else {
                previous.next = lastObject;
                lastObject.prev = previous;
                previous = lastObject;
            }
            lastObject.group.addChild(mesh);
            // previous was just set to this object, so the companion belongs to the object being
            // built.
            if (activePositions[objectIndex * 4 + 3] == 1) {
                Mesh part = (Mesh) enemyMeshes[2].duplicate();
                part.getAppearance(0).setTexture(0, textures[5]);
                previous.companion = new Enemy();
                previous.companion.group.addChild(part);
                previous.companion.translate(activePositions[objectIndex * 4], activePositions[objectIndex * 4 + 1], activePositions[objectIndex * 4 + 2]);
                objectGroup.addChild(previous.companion.group);
            } else if (activePositions[objectIndex * 4 + 3] == 9) {
                mesh.getAppearance(0).setTexture(0, textures[1]);
                for (byte b = 0; b < 4; b++) {
                    Mesh part = (Mesh) enemyMeshes[b + 2].duplicate();
                    part.getAppearance(0).setTexture(0, textures[b + 2]);
                    lastObject.limbs[b] = part;
                    lastObject.group.addChild(part);
                }
                lastObject.limbs[0].setTranslation(19.0F, 27.0F, 0.0F);
                lastObject.limbs[1].setTranslation(-19.0F, 27.0F, 0.0F);
                lastObject.limbs[3].setTranslation(-11.0F, -7.0F, 0.0F);
                lastObject.limbs[2].setTranslation(11.0F, -7.0F, 0.0F);
            }
            lastObject.translate(activePositions[objectIndex * 4], activePositions[objectIndex * 4 + 1], activePositions[objectIndex * 4 + 2]);
            objectGroup.addChild(lastObject.group);
            objectIndex++;
        }
    }

    /**
     * Draws the HUD over the rendered frame. drawHud also advances the flash and reel animations
     * and applies jackpot rewards, so these only progress while the HUD is drawn.
     */
    void drawHud(Graphics g) {
        host.drawClipped(g, atlas, 0, 0, 8, 296, 80, 18);
        host.drawClipped(g, atlas, 198, 0, 3, 2, 45, 27);

        g.setColor(0x2DBE4B);
        // Bar width is energy × 70 / 100: 99 gives 69 pixels and 50 gives 35.
        g.fillRect(14, 300, energy * 70 / 100, 4);

        // One 7 by 8 icon per life, 9 pixels apart.
        for (int i = 0; i < lives; i++)
            host.drawClipped(g, atlas, 105, 7, 18 + i * 9, 310, 7, 8);

        int bonus = this.bonus;

        host.drawClipped(g, atlas, 82, 7, 212, 304, 9, 10);

        // The digit loop below draws nothing for 0, so a single zero glyph is drawn here. The
        // other digits go right to left, 8 pixels apart, with digit d cut from atlas x = 80 + 8d.
        if (bonus == 0)
            host.drawClipped(g, atlas, 80, 0, 229, 304, 8, 7);
        int digit = 0;
        while (bonus != 0) {
            // Example: bonus 7 draws the glyph at atlas x 136 in the rightmost position.
            host.drawClipped(g, atlas, 80 + bonus % 10 * 8, 0, 229 - digit * 8, 304, 8, 7);
            bonus /= 10;
            digit++;
        }

        // Drawn right to left like the bonus. A score of 1200 fills four slots ending at x 226.
        int tempScore = score;

        if (score == 0)
            host.drawClipped(g, atlas, 80, 0, 226, 6, 8, 7);
        int scoreDigit = 0;
        while (tempScore != 0) {
            host.drawClipped(g, atlas, 80 + tempScore % 10 * 8, 0, 226 - scoreDigit * 8, 6, 8, 7);
            tempScore /= 10;
            scoreDigit++;
        }

        if (showFlash) {
            if (flashTimer > 0) {
                switch (flashKind)
                {
                    case 0:
                        // flashTimer / 3 % 2 turns the banner on for 3 ticks and off for 3, over
                        // the 30 ticks set by showFlash.
                        if (flashTimer / 3 % 2 == 0)
                            host.drawClipped(host.bufferGraphics, atlas, 307, 0, 82, 149, 76, 22);
                        break;
                    case 1:
                        if (flashTimer / 3 % 2 == 0)
                            host.drawClipped(host.bufferGraphics, atlas, 383, 0, 73, 149, 94, 22);
                        break;
                    // Kind 3 shows both banners, stacked, for a reward that gives energy and ammo
                    // together.
                    case 3:
                        if (flashTimer / 3 % 2 == 0) {
                            host.drawClipped(host.bufferGraphics, atlas, 383, 0, 73, 135, 94, 22);
                            host.drawClipped(host.bufferGraphics, atlas, 307, 0, 82, 163, 76, 22);
                        }
                        break;
                    default:
                        break;
                }
                flashTimer--;
            } else {
                showFlash = false;
                flashKind = -1;
            }
        }

        if (mode == 1) {
            if (spinning) {
                // For eight draws the reels scroll 2 pixels per draw: slot 0 is cut away on the
                // left, slots 1 and 2 shift left, and the new type grows in at x 147 - 2 × frame.
                if (spinFrame < 8) {
                    for (int i = 0; i < 3; i++)
                    {
                        if (slots[i] >= 0)
                            host.drawClipped(host.bufferGraphics, atlas,
                                    243 + slots[i] * 16 + (i == 0 ? spinFrame * 2 : 0),
                                    0, 93 + i * 18 - (i == 0 ? 0 : spinFrame * 2), 8, i == 0 ? 16 - spinFrame * 2 : 16, 22);
                    }

                    host.drawClipped(host.bufferGraphics, atlas, 243 + pickedSlot * 16, 0, 147 - spinFrame * 2, 8, spinFrame * 2, 22);

                    spinFrame++;
                } else {
                    // After the spin the reels shift left and the new type enters slot 2. Three
                    // matching symbols set jackpot.
                    slots[0] = slots[1];
                    slots[1] = slots[2];
                    slots[2] = pickedSlot;

                    if (slots[0] == slots[1] && slots[1] == slots[2])
                        jackpot = true;
                    pickedSlot = -1;
                    spinFrame = 0;
                    spinning = false;
                }
            } else {
                for (int i = 0; i < 3; i++)
                {
                    if (slots[i] >= 0)
                        host.drawClipped(host.bufferGraphics, atlas,
                                243 + slots[i] * 16,
                                0, 93 + i * 18, 8, jackpot ? (int) player.posZ / 70 % 2 * 16 * -1 : 16, 22);
                }
            }
        } else if (mode == 0)
            host.drawClipped(host.bufferGraphics, atlas, 160, 0, 101, 8, 38, 14);

        // Claiming uses the last key code: -6 or 49, which is the MIDP code of the 1 key. The
        // reward depends on the matched symbol: 0 clears all objects, 1 gives energy, 2 gives
        // ammo, 3 gives both.
        if (jackpot && (lastKey == -6 || lastKey == 49)) {
            if (slots[0] == 0) {
                awardSmash();
            } else if (slots[0] == 1) {
                showFlash(0);
                energy += 20;
                energy = energy < 99 ? energy : 99;
            } else if (slots[0] == 2) {
                showFlash(1);
                this.bonus++;
                this.bonus = this.bonus < 9 ? this.bonus : 9;
            } else if (slots[0] == 3) {
                showFlash(3);
                energy += 20;
                energy = energy < 99 ? energy : 99;
                this.bonus++;
                this.bonus = this.bonus < 9 ? this.bonus : 9;
            }
            // lastKey keeps its value until the next key press, so it is overwritten here to stop
            // the same press from claiming on later frames.
            lastKey = 10000;
            jackpot = false;
            slots[2] = -1;
            slots[1] = -1;
            slots[0] = -1;
        }
    }

    /**
     * Hides every object in the list and adds 100 per object, whatever state it is in. Objects
     * still showing an explosion model have it removed from the world first.
     */
    void awardSmash() {
        Enemy enemy = firstObject;

        while (enemy != null) {
            if (enemy.explosionStep > 0 && enemy.model != null) {
                world.removeChild(enemy.model);
                enemy.model = null;
            }

            enemy.visible = false;
            enemy = enemy.next;
            score += 100;
        }
    }

    /**
     * Starts a 30-tick blinking banner of the given kind. A new call replaces any flash already
     * running.
     */
    public void showFlash(int kind)
    {
        flashTimer = 30;
        showFlash = true;
        flashKind = kind;
    }

    /**
     * Draws the intro image, the paging hint and the cached text page. The text is re-rendered
     * only when pageDirty is set, and each page consumes up to 77 characters of storyText.
     */
    public void drawStory()
    {
        host.bufferGraphics.setClip(0, 0, 240, 320);
        host.bufferGraphics.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        host.bufferGraphics.setColor(255, 255, 255);
        host.bufferGraphics.drawString("\u6309\u5411\u4e0b\u9375\u7ffb\u9801", 72, 25, Graphics.TOP | Graphics.LEFT);

        try {
            if (pageDirty)
            {
                // render the next page of up to 7 lines of 11 characters
                Graphics textGraphics = textImage.getGraphics();
                // getGraphics returns a context in its default black colour, so this clears the
                // page before the white text is drawn.
                textGraphics.fillRect(0, 0, 192, 180);
                textGraphics.setColor(255, 255, 255);
                for (int i = 0; i < 7; i++)
                {
                    // Fewer than 11 characters left: the rest is drawn and textOffset moves to the
                    // end. That end value is what handleKey tests to leave the intro.
                    if (storyText.length() - textOffset < 11) {
                        textGraphics.drawString(" " + storyText.substring(textOffset, storyText.length()), 0, i * 18, Graphics.TOP | Graphics.LEFT);
                        textOffset = storyText.length();
                        break;
                    }
                    // Each line gets a leading space and is placed 18 pixels below the previous
                    // one, so seven lines fill 126 pixels.
                    textGraphics.drawString(" " + storyText.substring(textOffset, textOffset + 11), 0, i * 18, Graphics.TOP | Graphics.LEFT);
                    textOffset += 11;
                }
                pageDirty = false;
            }

            // The cached page is drawn every frame, even when no new page was rendered.
            host.bufferGraphics.drawImage(textImage, 24, 170, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println("draw Stroy Error");
            e.printStackTrace();
        }
    }
}
