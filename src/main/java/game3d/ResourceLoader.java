/*
 * Loads the meshes, textures and interface images for a stage into the static arrays of GameScene
 * and the canvas's game logic, and paints a loading screen while that happens. A load takes two
 * calls to advance: the first only arms loadStep, and the second switches the canvas to state 2
 * and runs loadAssets(2). loadAssets picks its asset set from GameScene.stage, not from the stage
 * field set by setStage. Stage 0 allocates the 32-slot texture array, which stages 1 and 2 later
 * overwrite only in part, and on its first load it also builds the scene through
 * gameLogic.initScene(). When a load inside a try block fails, the error is printed and the rest
 * of that stage's loads are skipped.
 */
package game3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public class ResourceLoader {

    GameCanvas game; // handle to main canvas
    /**
     * When 0, the next advance call only moves it to 1; when 1, the next call performs the load
     * and sets it back to 0.
     */
    int loadStep = 0; // multi-step loading counter
    /**
     * Zero until the first full load of stage 0; shared meshes, the player mesh and
     * gameLogic.initScene() are loaded only while it is zero.
     */
    byte stageLoaded; // tracks initial stage loading state
    int stage; // stage index
    Image loadingImage; // progress graphic

    /**
     * Keeps the canvas whose back buffer, state and game logic the loader writes to; the loading
     * image is read once here, not on each draw.
     */
    public ResourceLoader(GameCanvas canvas) {
        game = canvas;
        try {
            loadingImage = Image.createImage("/loading.png"); // image shown while loading
        } catch (Exception e) {
        }
    }

    public void setStage(byte newStage) {
        stage = newStage;
    }

    /**
     * Only state 2 loads anything; states 0 and 1 leave everything as it is. Each stage writes
     * into fixed slots of GameScene.enemyMeshes and GameScene.textures that other code reads by
     * number, such as the splash frames in texture slots 6 to 11 used by Rocket, so slot numbers
     * must stay in step with that code.
     */
    public void loadAssets(byte state) {
        // decides which resources to fetch based on the given state
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // full gameplay resource load
                switch (GameScene.stage) {
                    // different assets per stage
                    case 0:
                        // Stage 0 does not allocate enemyMeshes, so the array must already hold at
                        // least six entries: slots 1 to 5 come from the robot file and slot 0 from
                        // the plane file.
                        try {
                            GameScene.segmentMeshes = M3GLoader.loadMeshes("/stage3/floor.m3g", game);
                            Mesh[] enemies = M3GLoader.loadMeshes("/stage3/robot.m3g", game);
                            // Copies the first five robot meshes into enemy slots 1 to 5 and drops
                            // each entry from the loaded array, which then goes out of scope.
                            for (byte n = 0; n < 5; n++) {
                                GameScene.enemyMeshes[n + 1] = enemies[n];
                                enemies[n] = null;
                            }
                            Mesh[] plane = M3GLoader.loadMeshes("/stage3/plane.m3g", game);
                            GameScene.enemyMeshes[0] = plane[0];
                            plane[0] = null;
                            // Pickup meshes come from a shared file rather than a stage folder,
                            // and they are reloaded on every stage-0 load.
                            GameScene.pickupMeshes = M3GLoader.loadMeshes("/food.m3g", game);

                            // Only stage 0 creates a fresh array, so stages 1 and 2 rely on it
                            // having run first. The loads below fill every slot from 0 to 31
                            // exactly once, and a failure part way leaves the later slots null.
                            GameScene.textures = new Texture2D[32]; // allocate texture array
                            Image img = Image.createImage("/stage3/stage3_floor_1.png");
                            // Format 100 is the RGBA constant of Image2D, so the PNG's alpha
                            // channel is kept in the texture; every texture in this class is built
                            // the same way.
                            Image2D hl = new Image2D(100, img);
                            GameScene.textures[15] = new Texture2D(hl);
                            img = Image.createImage("/stage3/stage3_floor_5.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[16] = new Texture2D(hl);
                            img = Image.createImage("/stage3/stage3_floor_2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[17] = new Texture2D(hl);
                            img = Image.createImage("/stage3/stage3_floor_2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[18] = new Texture2D(hl);
                            img = Image.createImage("/stage3/bg3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[12] = new Texture2D(hl);
                            img = Image.createImage("/stage3/plane/1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[14] = new Texture2D(hl);
                            img = Image.createImage("/stage3/car/car.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[0] = new Texture2D(hl);
                            img = Image.createImage("/stage3/robot/robot1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[1] = new Texture2D(hl);
                            img = Image.createImage("/stage3/robot/robot2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[2] = new Texture2D(hl);
                            img = Image.createImage("/stage3/robot/robot3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[3] = new Texture2D(hl);
                            img = Image.createImage("/stage3/robot/robot4.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[4] = new Texture2D(hl);
                            img = Image.createImage("/stage3/robot/robot5.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[5] = new Texture2D(hl);
                            // Slots 6 to 11 hold /texture/1.png to /texture/6.png, which
                            // Rocket.animateSplash shows in turn as the splash animation. Stages 1
                            // and 2 never overwrite these slots.
                            img = Image.createImage("/texture/1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[6] = new Texture2D(hl);
                            img = Image.createImage("/texture/2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[7] = new Texture2D(hl);
                            img = Image.createImage("/texture/3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[8] = new Texture2D(hl);
                            img = Image.createImage("/texture/4.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[9] = new Texture2D(hl);
                            img = Image.createImage("/texture/5.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[10] = new Texture2D(hl);
                            img = Image.createImage("/texture/6.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[11] = new Texture2D(hl);
                            img = Image.createImage("/texture/rocket_red.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[13] = new Texture2D(hl);
                            img = Image.createImage("/texture/floor2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[19] = new Texture2D(hl);
                            img = Image.createImage("/texture/brick2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[20] = new Texture2D(hl);
                            img = Image.createImage("/texture/brick3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[21] = new Texture2D(hl);
                            img = Image.createImage("/texture/brick4.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[22] = new Texture2D(hl);
                            img = Image.createImage("/texture/brick1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[23] = new Texture2D(hl);
                            img = Image.createImage("/texture/battery.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[24] = new Texture2D(hl);
                            img = Image.createImage("/texture/rocket_blue.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[25] = new Texture2D(hl);
                            // Slots 26 to 31 take the six images from the /explor folder, in file
                            // order.
                            img = Image.createImage("/explor/1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[26] = new Texture2D(hl);
                            img = Image.createImage("/explor/2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[27] = new Texture2D(hl);
                            img = Image.createImage("/explor/3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[28] = new Texture2D(hl);
                            img = Image.createImage("/explor/4.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[29] = new Texture2D(hl);
                            img = Image.createImage("/explor/5.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[30] = new Texture2D(hl);
                            img = Image.createImage("/explor/6.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[31] = new Texture2D(hl);
                            System.gc(); // encourage cleanup before loading meshes
                            // This branch runs only on the first stage-0 load. It loads the assets
                            // kept across stages and then calls initScene, which runs after all of
                            // them are set. Incrementing stageLoaded sends every later stage-0
                            // load to the else branch.
                            if (stageLoaded == 0) {
                                GameScene.shotMeshes = M3GLoader.loadMeshes("/weapon.m3g", game);
                                GameScene.backgroundMeshes = M3GLoader.loadMeshes("/background.m3g", game);
                                GameScene.explosionMeshes = M3GLoader.loadMeshes("/explor.m3g", game);
                                game.gameLogic.playerMesh = M3GLoader.loadMorphingMesh("/carms.m3g", game);
                                game.gameLogic.atlas = Image.createImage("/interface.png");
                                game.gameLogic.menuImage = Image.createImage("/menu.png");
                                game.gameLogic.initScene();
                                stageLoaded++;
                            } else {
                                // On later loads of stage 0 the existing player and background keep
                                // their meshes and only get their textures put back, since stages
                                // 1 and 2 replace slots 0 and 12.
                                Appearance texDay = ((Mesh) GameScene.player.group.getChild(0)).getAppearance(0);
                                texDay.setTexture(0, GameScene.textures[0]);
                                texDay = ((Mesh) GameScene.background.group.getChild(0)).getAppearance(0);
                                texDay.setTexture(0, GameScene.textures[12]);
                                // Runs only on reloads, after the new segment meshes and textures
                                // are in place; the first load goes through initScene instead.
                                game.gameLogic.buildSegments();
                            }
                        } catch (Exception e) {
                            // A failure in any load above skips the remaining loads of this stage,
                            // including the first-load setup. stageLoaded then stays at zero, so
                            // the next stage-0 load tries the full setup again.
                            System.out.println("Loader texture error:" + e.getMessage());
                        }
                        break;
                    // Stage 1 replaces enemy slots 0 to 2 and texture slots 0 to 5, 12, 14 and 15.
                    // Every other slot keeps what stage 0 loaded, so the 32-entry array must
                    // already exist.
                    case 1:
                        try {
                            GameScene.segmentMeshes = M3GLoader.loadMeshes("/stage2/floor.m3g", game);
                            // The same local array is reused for both single-mesh files; only
                            // element 0 of each is kept.
                            Mesh[] meshes = M3GLoader.loadMeshes("/stage2/meshroom.m3g", game);
                            GameScene.enemyMeshes[0] = meshes[0];
                            meshes[0] = null;
                            meshes = M3GLoader.loadMeshes("/stage2/long.m3g", game);
                            GameScene.enemyMeshes[1] = meshes[0];
                            meshes[0] = null;
                            GameScene.treeMeshes = M3GLoader.loadMeshes("/stage2/tree.m3g", game);
                            // The flower enemy is loaded through loadMorphingMesh, unlike the
                            // other two enemies of this stage.
                            GameScene.enemyMeshes[2] = M3GLoader.loadMorphingMesh("/stage2/flower.m3g", game);
                            Image img = Image.createImage("/texture/stage2/car.png");
                            Image2D hl = new Image2D(100, img);
                            GameScene.textures[0] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/tree1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[1] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/tree2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[2] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/mushroomblue.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[3] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/mushroomyellow.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[4] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/flower.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[5] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/stage2.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[12] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/long.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[14] = new Texture2D(hl);
                            img = Image.createImage("/texture/stage2/mudground.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[15] = new Texture2D(hl);
                        } catch (Exception e) {
                            System.out.println("Loader texture error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // Stage 2 replaces the whole enemyMeshes array with this file's contents,
                        // so its length is whatever the file gives, and a later stage-0 load
                        // writes slots 0 to 5 into that array. These two mesh loads sit outside
                        // the try block, so this catch does not handle their errors.
                        GameScene.segmentMeshes = M3GLoader.loadMeshes("/floor.m3g", game);
                        GameScene.enemyMeshes = M3GLoader.loadMeshes("/Enemy.m3g", game);
                        try {
                            // Only slots 0, 3 to 5, 12 and 15 to 18 change here; slots 1 and 2
                            // keep the textures from the last stage that set them.
                            Image img = Image.createImage("/texture/car.png");
                            Image2D hl = new Image2D(100, img);
                            GameScene.textures[0] = new Texture2D(hl);
                            img = Image.createImage("/texture/barrel.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[3] = new Texture2D(hl);
                            img = Image.createImage("/texture/broom.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[4] = new Texture2D(hl);
                            img = Image.createImage("/texture/pumpkin.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[5] = new Texture2D(hl);
                            img = Image.createImage("/texture/background.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[12] = new Texture2D(hl);
                            img = Image.createImage("/texture/floor1.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[15] = new Texture2D(hl);
                            img = Image.createImage("/texture/floor3.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[16] = new Texture2D(hl);
                            img = Image.createImage("/texture/floor4.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[17] = new Texture2D(hl);
                            img = Image.createImage("/texture/floor5.png");
                            hl = new Image2D(100, img);
                            GameScene.textures[18] = new Texture2D(hl);
                        } catch (Exception e) {
                            System.out.println("Loader texture error:" + e.getMessage());
                        }
                        break;
                }

                break;
        }
    }

    public void handleKey(int keyCode) {
    }

    /**
     * The first call returns after setting loadStep to 1, so at least one call passes before the
     * blocking load happens on the next call. The second call sets state 2 before loading and
     * resets loadStep, so the next load again takes two calls.
     */
    public void advance() {
        if (loadStep == 0) {
            loadStep = 1;
        } else {
            game.state = 2; // switch game state to scene
            loadAssets((byte) 2);
            loadStep = 0;
        }
    }

    /**
     * Paints into the canvas's back buffer at a fixed 240x320 size, with the loading image's
     * top-left corner at (69, 135).
     */
    public void drawLoading() {
        //clear the screen
        game.bufferGraphics.setColor(0x000000);
        game.bufferGraphics.fillRect(0, 0, 240, 320);

        //draw the loading image
        game.bufferGraphics.drawImage(loadingImage, 69, 135, Graphics.TOP | Graphics.LEFT);
        //flush to screen
        game.repaint();
        // serviceRepaints blocks until the pending paint is done, so the loading screen is visible
        // before control returns to a caller that may then start a long load.
        game.serviceRepaints();
    }
}
