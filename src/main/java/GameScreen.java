/*
 * Runs a shooter on a fixed 128x160 play area. paint() picks a draw routine from the screen state
 * each frame, and that routine also advances the logic and can switch the state. Loading builds
 * one group of sprites per frame. A stage intro then waits for a key, builds the level from the
 * stage's wave table and starts gameplay. Each gameplay frame reads input, updates bullets,
 * enemies and spawning, then the player, and then draws background, actors, an optional front
 * layer and the HUD. The pools, their live counts, score, lives and bomb state are shared statics
 * in GameScreenBase, and each pool loop stops once it has met as many live entries as the pool's
 * count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreenBase{

    /**
     * Indexed by weapon level, with anything above 2 clamped to slot 2. Slot 0 is created in load
     * step 0 and slots 1 and 2 in step 9.
     */
    Sprite[] planeSprites = new Sprite[3];
    /**
     * Alternate images for the same weapon levels; drawPlayer swaps to them on odd flashTimer
     * frames so the plane flickers while flashing.
     */
    Sprite[] superPlaneSprites = new Sprite[3];
    /**
     * Indexed directly by an enemy's type. Slots 11 to 13 are not filled by loadSprites and are
     * set to null again at every level load.
     */
    Sprite[] enemySprites = new Sprite[14];
    /**
     * Indexed by a bullet's type for both player and enemy bullets; slot 5 is also the image
     * drawPlayer repeats for the bomb shockwave.
     */
    Sprite[] weaponSprites = new Sprite[13];
    /**
     * Indexed by a pickup's type, so pickup types must stay within 0 to 4.
     */
    Sprite[] pickupSprites = new Sprite[5];
    /**
     * Explosion animation; its frameCount sets how long an ordinary death lasts and is the modulus
     * for the offset bursts.
     */
    Sprite burstEffect;
    Sprite hurtEffect;

    /**
     * Vertical strip of digit images that drawNumber clips one 9-pixel row at a time.
     */
    Image numberImage;
    Image hudFrameImage;
    Image bombIconImage;
    // per layer: current x offset, y position, scroll speed
    int[][] scrollOffsets = new int[3][3];

    /**
     * When set, layer 2 is drawn after actors and bullets so it covers them; otherwise layer 2 is
     * never drawn.
     */
    boolean hasFrontLayer = false;

    /**
     * Frames to wait at the start of a wave before any group begins spawning, taken from the
     * wave's first row.
     */
    short spawnDelay = 0;
    /**
     * Index of the current wave in levelData. Reaching levelData.length means every wave is
     * cleared and starts the finishDelay countdown.
     */
    byte waveIndex = 0;
    /**
     * True from startWave until every group in the wave has spawned its full count; a wave
     * advances only once this is false and no enemies remain.
     */
    boolean spawning = true;
    // per enemy group: countdown to next spawn, spawn interval, spawned so far
    byte[][] spawnTimers = null;
    /**
     * spawnedCount is compared against totalSpawns to end spawning, and groupCount bounds the
     * group loops; row 0 of a wave is the header, so groups run from index 1.
     */
    byte spawnedCount = 0;
    byte totalSpawns = 0;
    byte groupCount = 0;
    /**
     * Frames between clearing the last wave and the player flying off; loadLevel resets it to 15,
     * so the initial 30 is replaced before use.
     */
    byte finishDelay = 30;

    /**
     * Twenty [x, y] pixel offsets for the bomb shockwave images, refilled each time a bomb is
     * fired.
     */
    int[][] shockwavePositions = new int[20][2];

    public GameScreen(GameMIDlet dlet) {
        super(dlet);
    }

    /**
     * Each frame draws inside the 128x160 play area and runs that screen's logic. Any exception is
     * swallowed, so a failing frame simply ends early.
     */
    public final void paint(Graphics g){
        try {
            g.setClip(0, 0, 128, 160);
            g.setFont(font);
            // The states not handled here draw nothing, but the border fill below still runs.
            switch (getState()) {
                case 21:
                    drawTitle(g);
                    break;
                case 3:
                    drawMenuPage(g);
                    break;
                case 4:
                    drawMainMenu(g);
                    break;
                case 5:
                    drawGameplay(g);
                    break;
                case 6:
                    drawBackdrop(g);
                    break;
                case 7:
                    drawStageIntro(g);
                    break;
                case 8:
                    drawTransition(g);
                    break;
                case 9:
                    drawNextStage(g);
                    break;
                case 11:
                    drawLoseScreen(g);
                    break;
                case 12:
                    drawWinScreen(g);
                    break;
                case 13:
                    drawStageTwoIntro(g);
                    break;
                case 14:
                    drawStageThreeIntro(g);
                    break;
                case 15:
                    drawHighScore(g);
                    break;
                case 16:
                    drawGameOver(g);
                    break;
                case 17:
                    drawPauseMenu(g);
                    break;
                case 2:
                    drawLoading(g);
                    break;
            }
        } catch (Exception exception) {

        } finally {
            // A key press is cleared after one frame, even if drawing threw, so a press is seen by
            // exactly one frame.
            pressedKey = 0;
        }
        // On a larger display, the area right of x 128 and below y 160 is painted black to frame
        // the fixed-size play area.
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(128, 0, getWidth()-128, getHeight());
        g.fillRect(0, 160, 128, getHeight()-160);
    }


    /**
     * Loads one step per frame by calling loadSprites with the next step number. Step 10 only sets
     * resourcesLoaded, so the following frame starts the game and opens the stage intro with
     * screenTimer 5.
     */
    private void drawLoading(final Graphics canvasGraphics) {
        if (resourcesLoaded) {
            loadStep = 0;
            startGame();
            screenTimer = 5;
            setState((byte) 7);
            return;
        }
        loadSprites(loadStep++);
        canvasGraphics.setColor(11184810);
        canvasGraphics.fillRect(0, 130, 128, 14);
        canvasGraphics.setColor(2730);
        // Three 10-pixel squares trail each other 15 pixels apart and move 14 pixels right per
        // step; at loadStep 5 they sit at x 70, 55 and 40.
        canvasGraphics.fillRect(loadStep * 14, 132, 10, 10);
        canvasGraphics.fillRect(loadStep * 14 - 15, 132, 10, 10);
        canvasGraphics.fillRect(loadStep * 14 - 30, 132, 10, 10);
        drawSplash(canvasGraphics, false);
        canvasGraphics.setColor(16777215);
        // The white bar grows 10 pixels per step and is capped at 100; at loadStep 4 it is 40
        // pixels wide.
        canvasGraphics.fillRect(38, 100, (loadStep > 10 ? 10 : loadStep) * 10, 5);

    }

    private void drawBackdrop(final Graphics canvasGraphics) {
        drawScrollBackground(canvasGraphics);
    }

    private void drawPauseMenu(final Graphics canvasGraphics) {
        // Key 17 quits to the main menu with the menu cursor on entry 1, and key 18 resumes
        // gameplay. updatePause and the drawing below still run in the frame the state changes.
        if (isKeyDown((byte) 17)) {
            setState((byte) 4);
            menuIndex = 1;
        }
        else if (isKeyDown((byte) 18)) {
            setState((byte) 5);
        }
        updatePause();
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(34, 60, 60, 25);
        canvasGraphics.fillRect(0, 141, 128, 1);
        canvasGraphics.setColor(12303291);
        canvasGraphics.fillRect(0, 142, 128, 18);
        canvasGraphics.setColor(0);
        // Drawn only on even ticks, so the centred label blinks.
        if (tick % 2 == 0) {
            canvasGraphics.drawString("\u6682\u505c\u4e2d", 64, 66, 17);
        }
        canvasGraphics.drawString("\u9000\u51fa", 0, 158, 36);
        canvasGraphics.drawString("\u7ee7\u7eed", 128, 158, 40);
    }


    /**
     * screenTimer starts at 5, so the full screen is drawn only on the first frame. The timer then
     * counts down to 0 before a key is accepted.
     */
    private void drawGameOver(Graphics g) {
        if (screenTimer == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(loadImage("/gameover.png"), 64, 80, 17);
            if (score > highScores[4]) {
                g.setColor(65280);
            } else {
                g.setColor(16776960);
            }
        }
        if (screenTimer > 0) {
            screenTimer--;
        }
        // After a key press, stage goes back to 0. Scores above the fifth table entry go to the
        // high-score screen (state 15) and others go to the main menu.
        if (screenTimer == 0 && pressedKey != 0) {
            stage = 0;
            if (score > highScores[4]) {
                setState((byte) 15);
            } else {
                setState((byte) 4);
            }
            menuIndex = 0;
            screenTimer = 5;
            return;
        }
        // The decrement above runs first, so this prompt is drawn in the frame the timer drops
        // from 2 to 1.
        if (screenTimer == 1) {
            g.setColor(65280);
            g.drawString(GameData.getLabel(11), 64, 140, 17);
        }
    }

    /**
     * The stage's story text is drawn only while screenTimer is 5, on the first frame. The counter
     * keeps falling each frame without a floor.
     */
    private void drawStageIntro(final Graphics canvasGraphics) {
        if (screenTimer == 5) {
            drawStageIntroDone();
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 128, 160);
            canvasGraphics.setColor(16777215);
            switch (stage) {
                case 0:
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("第一关：隐秘现世",64, 20, 17);
                    canvasGraphics.drawString("在神秘的水下工厂", 64, 40, 17);
                    canvasGraphics.drawString("中，孕育着一个可", 64, 60, 17);
                    canvasGraphics.drawString("以终结德军统治地", 64, 80, 17);
                    canvasGraphics.drawString("位的“生命”今天", 64, 100, 17);
                    canvasGraphics.drawString("它终于现世了……", 64, 120, 17);
                    break;
                case 1:
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("第二关：潜入深海", 64, 20, 17);
                    canvasGraphics.drawString("在漫无边际的深海", 64, 40, 17);
                    canvasGraphics.drawString("中，胜者永远是孤", 64, 60, 17);
                    canvasGraphics.drawString("独的，我们要等待", 64, 80, 17);
                    canvasGraphics.drawString("消息，等待给敌人", 64, 100, 17);
                    canvasGraphics.drawString("致命一击的命令…", 64, 120, 17);
                    break;
                case 2:
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("第三关：狙击总部", 64, 20, 17);
                    canvasGraphics.drawString("敌人的总部果然重", 64, 40, 17);
                    canvasGraphics.drawString("兵重重，狭路相逢", 64, 60, 17);
                    canvasGraphics.drawString("勇者胜，就是牺牲", 64, 80, 17);
                    canvasGraphics.drawString("也要倒在进攻的路", 64, 100, 17);
                    canvasGraphics.drawString("上，冲锋吧，勇士！", 64, 120, 17);
                    break;
                default:
                    break;
            }
        }
        --screenTimer;
        // A held key counts as well as a fresh press, so holding a key skips the intro as soon as
        // it appears.
        if (pressedKey != 0 || heldKey != 0) {
            // stage becomes 1-based here, and loadLayout reads stageLayouts[stage - 1]. Example:
            // initialStage 1 gives stage 0 on the intro, then 1, then stageLayouts[0].
            ++stage;
            loadLevel();
            setState((byte) 5);
            screenTimer = 5;
        }
    }

    /**
     * Follows the same timing and exit rules as drawGameOver but shows the win image; both screens
     * send a qualifying score to state 15.
     */
    private void drawWinScreen(Graphics g) {
        if (screenTimer == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(loadImage("/win.png"), 64, 80, 17);
            if (score > highScores[4]) {
                g.setColor(65280);
            } else {
                g.setColor(16776960);
            }
        }
        if (screenTimer > 0) {
            screenTimer--;
        }
        if (screenTimer == 0 && pressedKey != 0) {
            stage = 0;
            if (score > highScores[4]) {
                setState((byte) 15);
            } else {
                setState((byte) 4);
            }
            menuIndex = 0;
            screenTimer = 5;
            return;
        }
        if (screenTimer == 1) {
            g.setColor(65280);
            g.drawString(GameData.getLabel(11), 64, 140, 17);
        }
    }

    /**
     * Sets up a new run. stage is one below the configured start because drawStageIntro increments
     * it before the level is loaded.
     */
    private void startGame() {
        inGame = true;
        player = new Player(-20, 80);
        lives = GameData.initialLives;
        score = 0;
        stage = (byte)(GameData.initialStage - 1);
    }

    /**
     * Resets the run for the current stage. It empties every pool and its count, places the player
     * off-screen in the fly-in state 5, and sizes the spawn timers. It then starts wave 0 and
     * loads the scroll layers.
     */
    private void loadLevel() {
        GameScreenBase.stageEventFlag=false;
        player.flashTimer = 40;
        // Positions are kept at 100 units per pixel, as the draw code divides by 100, so this is
        // 20 pixels left of the screen at y 80.
        player.x = -2000;
        player.y = 8000;
        firing = false;
        // Counts are zeroed together with the arrays below; the pool loops rely on each count
        // matching the number of non-null entries.
        pickupCount = 0;
        enemyCount = 0;
        enemyBulletCount = 0;
        playerBulletCount = 0;
        waveIndex = 0;
        finishDelay = 15;
        player.state = 5;
        bombTimer = 0;
        for (int i = 0; i < GameScreenBase.enemies.length; i++) {
            GameScreenBase.enemies[i] = null;
        }
        for (int i = 0; i < GameScreenBase.enemyBullets.length; i++) {
            GameScreenBase.enemyBullets[i] = null;
        }
        for (int i = 0; i < GameScreenBase.playerBullets.length; i++) {
            GameScreenBase.playerBullets[i] = null;
        }
        for (int i = 0; i < GameScreenBase.pickups.length; i++) {
            GameScreenBase.pickups[i] = null;
        }
        levelData = GameData.getLevelData(stage);
        // The longest wave row count sizes spawnTimers, so startWave can index spawnTimers[i] for
        // every group of any wave without going out of bounds.
        byte maxLength = 0;
        for (int i = 0; i < GameScreenBase.levelData.length; i++) {
            if (levelData[i].length > maxLength) {
                maxLength = (byte) levelData[i].length;
            }
        }
        spawnTimers = new byte[maxLength][3];
        startWave(waveIndex);
        loadLayout();
        clearLateSprites();
    }

    private void clearLateSprites() {
        enemySprites[11] = null;
        enemySprites[12] = null;
        enemySprites[13] = null;
    }
    /**
     * Copies this stage's row of stageLayouts into the three scroll layers, starting each at x
     * offset 0, then loads their images.
     */
    private void loadLayout() {
        // Row layout: [0] is the front-layer flag, then y and scroll speed for layers 0, 1 and 2 in
        // turn.
        hasFrontLayer = GameData.stageLayouts[stage - 1][0] == 1;
        scrollOffsets[0][0] = 0;
        scrollOffsets[0][1] = GameData.stageLayouts[stage - 1][1];
        scrollOffsets[0][2] = GameData.stageLayouts[stage - 1][2];
        scrollOffsets[1][0] = 0;
        scrollOffsets[1][1] = GameData.stageLayouts[stage - 1][3];
        scrollOffsets[1][2] = GameData.stageLayouts[stage - 1][4];
        scrollOffsets[2][0] = 0;
        scrollOffsets[2][1] = GameData.stageLayouts[stage - 1][5];
        scrollOffsets[2][2] = GameData.stageLayouts[stage - 1][6];
        loadLayerImages();
    }

    /**
     * Prepares one wave. Row 0 holds the start delay in [0][0]. Each later row is a group: [0] is
     * the enemy type, [1] the count, [2] an extra value for spawnEnemy, and an optional [3] the
     * first-spawn delay in tens of frames.
     */
    private void startWave(byte wave) {
        spawning = true;
        spawnedCount = 0;
        groupCount = (byte)GameScreenBase.levelData[wave].length;
        totalSpawns = 0;
        // Sum of the group counts; for groups of 3 and 2 enemies, spawning ends after 5 spawns.
        for (int i = 1; i < groupCount; i++) {
            totalSpawns += GameScreenBase.levelData[wave][i][1];
        }
        spawnDelay = GameScreenBase.levelData[wave][0][0];
        for (int i = 1; i < groupCount; i++) {
            if (GameScreenBase.levelData[wave][i].length == 4) {
                // A group row of length 4 delays its first spawn, so [3] = 2 waits 20 frames;
                // other groups spawn as soon as spawnDelay has run out.
                spawnTimers[i][0] = (byte)(GameScreenBase.levelData[wave][i][3] * 10);
            } else {
                spawnTimers[i][0] = 0;
            }
            // Interval between spawns depends only on the group's enemy type.
            spawnTimers[i][1] = spawnInterval(GameScreenBase.levelData[wave][i][0]);
            spawnTimers[i][2] = 0;
        }
    }

    /**
     * Each step creates one batch of sprites or images so that loading spreads over frames. Steps
     * must run in order 0 to 10, and any other step value does nothing.
     */
    private void loadSprites(int i) {
        switch (i) {
            case 0:
                planeSprites[0] = new Sprite("/plane.png", 1, 25, 26, true, -26, -6);
                superPlaneSprites[0] = new Sprite("/superplane.png", 1, 25, 26, true, -26, -6);
                return;
            case 1:
                numberImage = loadImage("/num.png");
                fireSprites[0] = new Sprite("/fire0.png", 3, 23, 0);
                fireSprites[1] = new Sprite("/fire1.png", 3, 23, 0);
                return;
            case 2:
                enemySprites[0] = new Sprite("/enemy0.png", 1, 7, 10, true, 34, -1);
                enemySprites[1] = new Sprite("/enemy1.png", 1, 19, 14, true, 38, -2);
                enemySprites[2] = new Sprite("/enemy2.png", 1, 20, 14, true, 44, -2);
                enemySprites[3] = new Sprite("/enemy3.png", 1, 16, 15, true, 42, -2);
                enemySprites[4] = new Sprite("/enemy4.png", 1, 16, 14, true, 42, -2);
                return;
            case 3:
                enemySprites[5] = new Sprite("/enemy5.png", 1, 26, 24, true, 46, -2);
                enemySprites[8] = new Sprite("/enemy8.png", 1, 24, 17, true, 50, -2);
                return;
            case 4:
                weaponSprites[3] = new Sprite("/missile0.png", 2, 32, 3);
                weaponSprites[4] = new Sprite("/missile1.png", 2, 41, 3);
                weaponSprites[5] = new Sprite("/missile2.png", 2, 51, 4);
                return;
            case 5:
                weaponSprites[6] = new Sprite("/gun1.png", 2, 7, 3);
                weaponSprites[7] = new Sprite("/gun2.png", 2, 5, 4);
                weaponSprites[8] = new Sprite("/gun3.png", 2, 12, 5);
                weaponSprites[9] = new Sprite("/gun4.png", 2, 4, 6);
                weaponSprites[10] = new Sprite("/gun5.png", 2, 10, 2);
                return;
            case 6:
                pickupSprites[0] = new Sprite("/addhp.png", 2, 8, 8);
                pickupSprites[1] = new Sprite("/addbomb.png", 3, 4, 8);
                pickupSprites[2] = new Sprite("/addfire.png", 2, 7, 7);
                pickupSprites[3] = new Sprite("/addbigscore.png", 4, 14, 14);
                pickupSprites[4] = new Sprite("/addsmallscore.png", 4, 7, 14);
                return;
            case 7:
                burstEffect = new Sprite("/burst.png", 5, 32, 24);
                hurtEffect = new Sprite("/hurt.png", 4, 9, 17);
                hudFrameImage = GameScreenBase.loadImage("/hpframe.png");
                bombIconImage = GameScreenBase.loadImage("/havebomb.png");
                return;
            case 8:
                enemySprites[6] = new Sprite("/enemy6.png", 1, 16, 14, true, 42, -2);
                enemySprites[7] = new Sprite("/enemy7.png", 1, 16, 14, true, 42, -2);
                return;
            case 9:
                for (int level = 1; level < 3; level++) {
                    // Builds the file names for levels 1 and 2 by appending the level number to
                    // the base name.
                    planeSprites[level] = new Sprite("/plane" + level + ".png", 1, 25, 26, true, -26, -6);
                    superPlaneSprites[level] = new Sprite("/superplane" + level + ".png", 1, 25, 26, true, -26, -6);
                }
                return;
            case 10:
                // Step 10 only marks completion; drawLoading acts on it in the next frame.
                resourcesLoaded = true;
                break;
        }
    }
    /**
     * Order matters. Input may leave the screen, updates run before drawing, and updateState may
     * end the level before anything is drawn. Drawing then goes back to front: background,
     * pickups, enemies, player, bullets, the optional front layer, then the HUD last so nothing
     * covers it.
     */
    private void drawGameplay(Graphics g) {
        if (handleInput()) {
            return;
        }
        if (effectPending) {
            playEffect();
        }
        updateBullets();
        updateEnemies();
        if (updateState()) {
            return;
        }
        updatePickups();
        drawScrollBackground(g);
        drawPickups(g);
        drawEnemies(g);
        drawPlayer(g);
        drawBullets(g);
        if (hasFrontLayer) {
            // Clip is reset because earlier drawing may have left a narrower clip.
            g.setClip(0, 0, 128, 160);
            drawScrollLayer(g, 2);
        }
        drawHud(g);
    }

    /**
     * Returns true only when the menu or pause key changes state, which ends the frame at once.
     * Firing a bomb returns false, so the frame continues and updateState starts the detonation.
     */
    private boolean handleInput() {
        if (pressedKey == 0) {
            return false;
        }
        boolean handled = false;
        if (isKeyPressed((byte) 17)) {
            setState((byte) 4);
            menuIndex = 1;
            handled = true;
        } else if (isKeyPressed((byte) 18)) {
            setState((byte) 17);
            handled = true;
        } else if (player.state == 4 && isKeyPressed((byte) 9) && bombTimer == 0 && GameScreenBase.bombCount > 0) {
            GameScreenBase.bombCount--;
            bombTimer = 10;
            initShockwavePositions();
            System.out.println(GameScreenBase.bombCount);
        }
        return handled;
    }

    /**
     * Row k takes its y from the band starting at 10k, so the 20 images stack down the screen in
     * 10-pixel bands, each with a random x.
     */
    private void initShockwavePositions() {
        shockwavePositions[0][0] = random(0, 20);
        shockwavePositions[0][1] = random(0, 10);
        shockwavePositions[1][0] = random(0, 20);
        shockwavePositions[1][1] = random(10, 20);
        shockwavePositions[2][0] = random(0, 20);
        shockwavePositions[2][1] = random(20, 30);
        shockwavePositions[3][0] = random(0, 20);
        shockwavePositions[3][1] = random(30, 40);
        shockwavePositions[4][0] = random(0, 20);
        shockwavePositions[4][1] = random(40, 50);
        shockwavePositions[5][0] = random(0, 20);
        shockwavePositions[5][1] = random(50, 60);
        shockwavePositions[6][0] = random(0, 20);
        shockwavePositions[6][1] = random(60, 70);
        shockwavePositions[7][0] = random(0, 20);
        shockwavePositions[7][1] = random(70, 80);
        shockwavePositions[8][0] = random(0, 20);
        shockwavePositions[8][1] = random(80, 90);
        shockwavePositions[9][0] = random(0, 20);
        shockwavePositions[9][1] = random(90, 100);
        shockwavePositions[10][0] = random(0, 20);
        shockwavePositions[10][1] = random(100, 110);
        shockwavePositions[11][0] = random(0, 20);
        shockwavePositions[11][1] = random(110, 120);
        shockwavePositions[12][0] = random(0, 20);
        shockwavePositions[12][1] = random(120, 130);
        shockwavePositions[13][0] = random(0, 20);
        shockwavePositions[13][1] = random(130, 140);
        shockwavePositions[14][0] = random(0, 20);
        shockwavePositions[14][1] = random(140, 150);
        shockwavePositions[15][0] = random(0, 20);
        shockwavePositions[15][1] = random(150, 160);
        shockwavePositions[16][0] = random(0, 20);
        shockwavePositions[16][1] = random(160, 170);
        shockwavePositions[17][0] = random(0, 20);
        shockwavePositions[17][1] = random(170, 180);
        shockwavePositions[18][0] = random(0, 20);
        shockwavePositions[18][1] = random(180, 190);
        shockwavePositions[19][0] = random(0, 20);
        shockwavePositions[19][1] = random(190, 200);
    }

    /**
     * Advances the timers and the player state machine for one frame. State 0 is dead, 4 is under
     * player control and 5 is flying in or out. Returns true when the screen state has changed and
     * drawing should be skipped.
     */
    private boolean updateState() {
        boolean finished = false;
        if (fireCooldown > 0) {
            fireCooldown--;
        }
        if (player.flashTimer > 0) {
            player.flashTimer--;
        }
        switch (player.state) {
            case 0:
                // When the death timer reaches 0, a life is spent. With lives left, a fresh player
                // takes over; at 0 the game-over screen is entered.
                deathTimer--;
                if (deathTimer == 0) {
                    lives--;
                    if (lives == 0) {
                        enterState((byte) 16);
                        menuIndex = 0;
                        finished = true;
                        break;
                    }
                    player = new Player(-20, 80);
                }
                break;
            case 4:
                if (isKeyDown((byte) 11)) {
                    // Movement is bounded to x 15 to 118 pixels and y 35 to 135 pixels in
                    // hundredths. Weapon level 1 adds speedBonus to vertical moves and level 0
                    // adds it to horizontal moves.
                    if (player.y > 3500) {
                        player.y -= moveSpeed + (weaponLevel == 1 ? player.speedBonus : 0);
                    }
                } else if (isKeyDown((byte) 13)) {
                    if (player.y < 13500) {
                        player.y += moveSpeed + (weaponLevel == 1 ? player.speedBonus : 0);
                    }
                }
                if (isKeyDown((byte) 10)) {
                    if (player.x > 1500) {
                        player.x -= moveSpeed + (weaponLevel == 0 ? player.speedBonus : 0);
                    }
                } else if (isKeyDown((byte) 12) && player.x < 11800) {
                    player.x += moveSpeed + (weaponLevel == 0 ? player.speedBonus : 0);
                }
                // Weapon levels 0 and 1 fire automatically every fireInterval frames.
                if (weaponLevel < 2 && fireCooldown <= 0) {
                    player.fire();
                    fireCooldown = fireInterval;
                }
                // While a bomb is running, detonateBomb advances it one tick per frame.
                if (bombTimer > 0) {
                    detonateBomb();
                }
                break;
            // The plane moves right 500 units per frame. Bombs still count down here but deal no
            // damage.
            case 5:
                if (bombTimer > 0) {
                    bombTimer--;
                }
                if (firing) {
                    firing = false;
                }
                player.x += 500;
                // finishDelay is 0 only after every wave is cleared. The plane then flies off past
                // x 148 pixels, and the next intro or the win screen follows once the last stage
                // is done.
                if (finishDelay == 0) {
                    if (player.x > 14800) {
                        enterState(stage < GameData.stageCount ? (byte) 7 : (byte) 12);
                        finished = true;
                    }
                    break;
                }
                // During fly-in from x -2000, the plane passes 6000 on the 17th frame at 6500 and
                // control returns.
                if (player.x > 6000) {
                    player.state = 4;
                    break;
                }
                break;
        }
        return finished;
    }

    /**
     * Updates each live pickup and drops those whose state became 0, keeping pickupCount in step.
     */
    private static void updatePickups() {
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.pickups.length; i++) {
            if (GameScreenBase.pickups[i] != null) {
                GameScreenBase.pickups[i].update();
                if (GameScreenBase.pickups[i].state == 0) {
                    GameScreenBase.pickups[i] = null;
                    GameScreenBase.pickupCount--;
                } else {
                    activeCount++;
                }
            }
            // Stops once as many live pickups have been seen as the count says exist. With pickups
            // in slots 0 and 2 and a count of 2, slots 3 and up are never scanned.
            if (activeCount >= GameScreenBase.pickupCount) {
                return;
            }
        }
    }

    /**
     * Updates and removes enemies, moves to the next wave when the field is empty, runs the group
     * spawn timers, and starts the level exit after the last wave.
     */
    private void updateEnemies() {
        byte activeCount = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].update();
                if (enemies[i].state == 0) {
                    enemies[i] = null;
                    GameScreenBase.enemyCount--;
                    // A wave ends only when its last enemy is removed after spawning has finished.
                    // Past the last wave, waveIndex stays equal to levelData.length.
                    if (GameScreenBase.enemyCount == 0 && spawning == false) {
                        ++waveIndex;
                        if (waveIndex < levelData.length) {
                            startWave(waveIndex);
                        }
                    }
                } else {
                    activeCount++;
                }
            }
            if (activeCount >= GameScreenBase.enemyCount) {
                break;
            }
        }
        // Once spawnDelay has run down, each group spawns when its countdown is 0 and it has not
        // yet reached its count.
        if (spawning) {
            if (spawnDelay == 0) {
                for (int i = 1; i < groupCount; i++) {
                    if (spawnTimers[i][0] == 0) {
                        if (spawnTimers[i][2] < GameScreenBase.levelData[waveIndex][i][1]) {
                            // The countdown restarts from the interval and then loses 1 per frame,
                            // so an interval of 5 spawns every 6 frames.
                            spawnTimers[i][0] = spawnTimers[i][1];
                            spawnTimers[i][2]++;
                            spawnedCount++;
                            spawnEnemy(GameScreenBase.levelData[waveIndex][i][0], GameScreenBase.levelData[waveIndex][i][2]);
                        }
                    } else {
                        spawnTimers[i][0]--;
                    }
                }
                if (spawnedCount >= totalSpawns) {
                    spawning = false;
                }
            } else {
                spawnDelay--;
            }
        }
        // After the last wave, finishDelay counts down and then switches a controlled player to
        // fly-out state 5, which updateState finishes.
        if (waveIndex == GameScreenBase.levelData.length) {
            if (finishDelay == 0) {
                if (player.state == 4) {
                    player.state = 5;
                }
            } else {
                finishDelay--;
            }
        }
    }

    /**
     * Uses the same update-and-remove pattern as updatePickups, first for player bullets and then
     * for enemy bullets, each with its own early stop on its count.
     */
    private static void updateBullets() {
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.playerBullets.length; i++) {
            if (GameScreenBase.playerBullets[i] != null) {
                GameScreenBase.playerBullets[i].update();
                if (GameScreenBase.playerBullets[i].state == 0) {
                    GameScreenBase.playerBullets[i] = null;
                    GameScreenBase.playerBulletCount--;
                } else {
                    activeCount++;
                }
            }
            if (activeCount >= GameScreenBase.playerBulletCount) {
                break;
            }
        }
        byte otherCount = 0;
        for (int i = 0; i < GameScreenBase.enemyBullets.length; i++) {
            if (GameScreenBase.enemyBullets[i] != null) {
                GameScreenBase.enemyBullets[i].update();
                if (GameScreenBase.enemyBullets[i].state == 0) {
                    GameScreenBase.enemyBullets[i] = null;
                    GameScreenBase.enemyBulletCount--;
                } else {
                    otherCount++;
                }
            }
            if (otherCount >= GameScreenBase.enemyBulletCount) {
                return;
            }
        }
    }

    /**
     * Layers 0 and 1 are always drawn behind the actors; layer 2 is drawn only as the front layer.
     */
    private void drawScrollBackground(final Graphics canvasGraphics) {
        drawScrollLayer(canvasGraphics, 0);
        drawScrollLayer(canvasGraphics, 1);
    }

    /**
     * Layers with speed 0 stay fixed. Moving layers shift left by their speed each frame and wrap
     * at -128, so the image is treated as a 128-pixel tile. With speed 3 the offset runs 0, -3,
     * ..., -126, then -129 resets to 0. Anchor 20 is top-left.
     */
    private void drawScrollLayer(Graphics g, int layer) {
        if (layerImages[layer] == null) {
            return;
        }
        if (scrollOffsets[layer][2] == 0) {
            g.drawImage(layerImages[layer], scrollOffsets[layer][0], scrollOffsets[layer][1], 20);
            return;
        }
        scrollOffsets[layer][0] -= scrollOffsets[layer][2];
        if (scrollOffsets[layer][0] <= -128) {
            scrollOffsets[layer][0] = 0;
        }
        g.drawImage(layerImages[layer], scrollOffsets[layer][0], scrollOffsets[layer][1], 20);
        // second copy fills the gap while the layer wraps around
        if (scrollOffsets[layer][0] < 0) {
            g.drawImage(layerImages[layer], scrollOffsets[layer][0] + 128, scrollOffsets[layer][1], 20);
        }
    }

    /**
     * Enemies in state 6 play their explosion. Others are drawn with the sprite for their type and
     * the hurt overlay while flashTimer is above 0.
     */
    private void drawEnemies(Graphics g) {
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.enemies.length; i++) {
            if (GameScreenBase.enemies[i] != null) {
                // State 6 is the death animation; drawExplosion sets state 0, and the next update
                // removes the enemy.
                if (GameScreenBase.enemies[i].state == 6) {
                    drawExplosion(g, GameScreenBase.enemies[i]);
                } else {
                    GameScreenBase.enemies[i].draw(g, enemySprites[GameScreenBase.enemies[i].type]);
                    if (GameScreenBase.enemies[i].flashTimer > 0) {
                        drawHurtEffect(g, GameScreenBase.enemies[i]);
                    }
                }
                activeCount++;
            }
            if (activeCount >= GameScreenBase.enemyCount) {
                return;
            }
        }
    }

    /**
     * Draws the bomb shockwave first, then the player. A dead player (state 0) is not drawn, and
     * the explosion (state 6) shows only once flashTimer has reached 0.
     */
    private void drawPlayer(Graphics g) {
        if (bombTimer > 0) {
            for (int i = 0; i < shockwavePositions.length; i++) {
                // The shockwave moves right 20 pixels per tick; after the first tick bombTimer is
                // 9 and the offset is 20, and at bombTimer 1 it is 180.
                weaponSprites[5].draw(g, shockwavePositions[i][0] + (10 - bombTimer) * 20, shockwavePositions[i][1]);
            }
        }
        if (player.state == 0) {
            return;
        }
        if (player.flashTimer == 0) {
            if (player.state == 6) {
                drawExplosion(g, player);
                return;
            }
            // Weapon levels above 2 reuse the level-2 sprite, since the sprite arrays have three
            // slots.
            player.draw(g, planeSprites[GameScreenBase.weaponLevel > 1 ? 2 : GameScreenBase.weaponLevel]);
            return;
        }
        // While flashing, even frames show the normal sprite and odd frames the super sprite.
        if (player.flashTimer % 2 == 0) {
            player.draw(g, planeSprites[GameScreenBase.weaponLevel > 1 ? 2 : GameScreenBase.weaponLevel]);
            return;
        } else {
            player.draw(g, superPlaneSprites[GameScreenBase.weaponLevel > 1 ? 2 : GameScreenBase.weaponLevel]);
            return;
        }
    }

    /**
     * Draws both bullet pools with the weapon sprite for each bullet's type, stopping each scan at
     * its live count.
     */
    private void drawBullets(Graphics g) {
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.playerBullets.length; i++) {
            if (GameScreenBase.playerBullets[i] != null) {
                GameScreenBase.playerBullets[i].draw(g, weaponSprites[GameScreenBase.playerBullets[i].type]);
                activeCount++;
            }
            if (activeCount >= GameScreenBase.playerBulletCount) {
                break;
            }
        }
        byte otherCount = 0;
        for (int i = 0; i < GameScreenBase.enemyBullets.length; i++) {
            if (GameScreenBase.enemyBullets[i] != null) {
                GameScreenBase.enemyBullets[i].draw(g, weaponSprites[GameScreenBase.enemyBullets[i].type]);
                otherCount++;
            }
            if (otherCount >= GameScreenBase.enemyBulletCount) {
                return;
            }
        }
    }

    /**
     * Draws each live pickup with the sprite for its type, stopping once pickupCount entries have
     * been drawn.
     */
    private void drawPickups(Graphics g) {
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.pickups.length; i++) {
            if (GameScreenBase.pickups[i] != null) {
                GameScreenBase.pickups[i].draw(g, pickupSprites[GameScreenBase.pickups[i].type]);
                activeCount++;
            }
            if (activeCount >= GameScreenBase.pickupCount) {
                return;
            }
        }
    }

    /**
     * Draws the health bar, up to four bomb icons, spare lives and score over the frame image, all
     * inside the 128x160 clip.
     */
    private void drawHud(Graphics cvsg) {
        // Each hit point is 3 pixels of green bar, so 10 hp gives 30 pixels starting at x 26.
        final int hpWidth = player.hp * 3;
        cvsg.setClip(0, 0, 128, 160);
        cvsg.setColor(65280);
        int hpStartX=26;
        int hpStartY=2;
        int hpH=6;

        cvsg.fillRect(hpStartX,hpStartY,hpWidth,hpH);
        // red bar shrinks towards the current hp after a hit
        if (displayedHp > hpWidth) {
            cvsg.setColor(16711680);
            cvsg.fillRect(hpStartX+hpWidth, hpStartY, displayedHp - hpWidth, hpH);
            displayedHp--;
        }
        int bombIconOffset = 55;
        int bombSpacing = 23;
        int bombIconY = 157;
        // The loop breaks after index 3, so at most four icons are drawn, at x 55, 78, 101 and
        // 124, bottom-left anchored at y 157.
        for (int bomb = 0; bomb < bombCount; bomb++) {
            cvsg.drawImage(bombIconImage, bombIconOffset + bomb * bombSpacing, bombIconY, 36);
            if (bomb >= 3) {
                break;
            }
        }
        cvsg.drawImage(hudFrameImage, 0, 0, 20);
        cvsg.setColor(65280);
        // Shows lives minus one, the spare lives, and never less than 0.
        cvsg.drawString((lives > 0 ? (lives - 1) : 0)+"", 11, 1, 20);
        drawNumber(cvsg, numberImage, score, 1, 150);
    }

    /**
     * Advances one explosion frame per call and sets state 0 when it ends, so the next update
     * removes the entity. Types 11 and 12 keep their sprite visible under offset bursts for 50
     * frames. Every other type plays the burst animation once.
     */
    private void drawExplosion(Graphics g, Player p) {
        switch (p.type) {
            case 11: {
                p.draw(g, enemySprites[p.type]);
                drawBurstPattern(g, new int[][] { { -9, 2 }, { 10, -4 } }, p.frame, p.x / 100, p.y / 100);
                ++p.frame;
                if (p.frame == 50) {
                    p.state = 0;
                    return;
                }
                break;
            }
            case 12: {
                p.draw(g, enemySprites[p.type]);
                drawBurstPattern(g, new int[][] { { -12, 12 }, { -15, -9 }, { 13, 11 }, { 14, -10 } }, p.frame, p.x / 100, p.y / 100);
                ++p.frame;
                if (p.frame == 50) {
                    p.state = 0;
                    return;
                }
                break;
            }
            default: {
                burstEffect.drawFrame(p.frame, g, p.x / 100, p.y / 100);
                ++p.frame;
                if (p.frame == burstEffect.frameCount) {
                    p.state = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws one burst per offset, each k frames ahead and wrapped by frameCount. With frame 3, two
     * offsets use frames 3 and 4 modulo the frame count.
     */
    private void drawBurstPattern(Graphics g, int[][] pattern, int frame, int x, int y) {
        for (int k = 0; k < pattern.length; k++) {
            burstEffect.drawFrame((frame + k) % burstEffect.frameCount, g, x + pattern[k][0], y + pattern[k][1]);
        }
    }

    /**
     * The hurt frame rises as the timer falls: timer 4 gives frame 0 and timer 1 gives frame 3.
     * The timer is decremented here, during drawing, not in update.
     */
    private void drawHurtEffect(Graphics g, Player p) {
        hurtEffect.drawFrame(4 - p.flashTimer, g, p.x / 100, p.y / 100);
        p.flashTimer--;
    }

    /**
     * Runs one bomb tick. The first seven ticks only animate. On the ticks that bring bombTimer to
     * 2, 1 and 0, each enemy in state 1 takes 10 damage and all enemy bullets are removed.
     */
    private static void detonateBomb() {
        GameScreenBase.bombTimer--;
        if (GameScreenBase.bombTimer > 2) {
            return;
        }
        byte activeCount = 0;
        for (int i = 0; i < GameScreenBase.enemies.length; i++) {
            if (GameScreenBase.enemies[i] != null) {
                if (GameScreenBase.enemies[i].state == 1) {
                    GameScreenBase.damage(GameScreenBase.enemies[i], (byte) 10);
                }
                activeCount++;
            }
            if (activeCount >= GameScreenBase.enemyCount) {
                break;
            }
        }
        byte otherCount = 0;
        for (int i = 0; i < GameScreenBase.enemyBullets.length; i++) {
            if (GameScreenBase.enemyBullets[i] != null) {
                GameScreenBase.enemyBullets[i] = null;
                otherCount++;
            }
            if (otherCount >= GameScreenBase.enemyBulletCount) {
                break;
            }
        }
        // The count is forced to 0 after clearing, so the pool is empty again whatever the loop's
        // early stop skipped.
        GameScreenBase.enemyBulletCount = 0;
    }

    // draws each digit by clipping the matching 9px row out of a vertical digit strip
    private static void drawNumber(final Graphics g, final Image image, int num, final int x, final int y) {
        final String value = String.valueOf(num);
        for (int i = 0; i < value.length(); ++i) {
            // Shifting the strip up digit*9 pixels puts that digit's row inside the 7x9 clip. For
            // score 305, '3' is drawn at x 1 with the strip raised 27, '0' at x 9 and '5' at x 17.
            // The clip is left narrowed, and paint resets it afterwards.
            final int digit = Integer.parseInt(value.substring(i, i + 1));
            g.setClip(x + i * 8, y, 7, 9);
            g.drawImage(image, x + i * 8, y - digit * 9, 20);
        }
    }
}
