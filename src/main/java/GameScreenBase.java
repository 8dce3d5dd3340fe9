/*
 * Holds the game's state and runs its frame loop: a thread raises tick and repaints about every 70
 * ms, while key events turn phone codes into small internal codes kept in pressedKey and heldKey.
 * The menu, settings, help and leaderboard screens read those keys, move between states through
 * setState and draw at a fixed 128×160 layout. Object pools, their counts, score and the player
 * are static, so Player and Sprite reach them without a reference. Saved data goes through
 * GameData.accessRecordStore: one sound byte, and a table of five UTF names with int scores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

// The game's canvas: its state, frame loop and keys, and the screens around play.
public abstract class GameScreenBase extends Canvas implements Runnable, CommandListener {

    // Ticks between two spawns of a group, by enemy type.
    private static final byte[] spawnIntervals = {8, 12, 10, 10, 10, 10, 10, 10, 15, 0, 1};
    /**
     * Starting hp by enemy type 0 to 8; a boss gets its hp in spawnEnemy instead.
     */
    private static final byte[] enemyHp = {1, 2, 2, 2, 3, 4, 3, 3, 8};
    private static final Random rand = new Random();

    GameMIDlet midlet;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Image splashImage = loadImage("/splash.png");
    /**
     * State 21 comes first; LoopTest expects one press to lead from it to the menu, state 4.
     */
    byte state = 21;
    /**
     * pressedKey holds the last key to go down and outlives its release; heldKey is cleared on any
     * release.
     */
    int pressedKey;
    int heldKey;
    /**
     * Counts the frames of run's loop; Sprite also picks flame frames from it.
     */
    static int tick;
    /**
     * drawHighScore asks for a name only on a frame where this is 5.
     */
    byte screenTimer = 5;
    byte loadStep = 0;
    boolean resourcesLoaded = false;
    int menuIndex = 0;
    // help screen: the marked topic, and the page shown (-1 for the topic list)
    byte helpTopic = 0;
    byte helpPage = -1;
    static int score;
    /**
     * Kept best first by commandAction, so index 4 is the score to beat.
     */
    int[] highScores = new int[5];
    String[] highNames = {"", "", "", "", ""};
    byte stage;
    byte lives;
    boolean inGame = false;
    static Player player;
    static boolean firing = false;
    static boolean effectPending = false;
    byte fireCooldown = 0;
    byte fireInterval = 4;
    int moveSpeed = 300;
    /**
     * Set to 20 when the player's hp reaches 0.
     */
    static byte deathTimer;
    /**
     * Set by damage to three times the player's hp before the hit, e.g. 30 from 10.
     */
    static int displayedHp;
    Image[] layerImages = new Image[3];
    static Sprite[] fireSprites = new Sprite[2];

    /**
     * Fixed-size pools where a null slot is free; Player.add fills the first free slot and raises
     * the matching count below.
     */
    static Player[] enemies = new Player[20];
    static Player[] enemyBullets = new Player[40];
    static Player[] playerBullets = new Player[30];
    static Player[] pickups = new Player[10];
    static byte enemyCount;
    static byte enemyBulletCount;
    static byte playerBulletCount;
    static byte pickupCount;
    static byte[][][] levelData;
    static byte bombCount;
    static byte bombTimer;
    static byte weaponLevel;
    static boolean stageEventFlag = false;

    GameScreenBase(GameMIDlet dlet) {
        midlet = dlet;
        setFullScreenMode(true);
        // A null result leaves the default; only the first byte is used.
        byte[] data = GameData.accessRecordStore(true, null, "setting");
        if (data != null) {
            GameData.soundSetting = data[0];
        }
        data = GameData.accessRecordStore(true, null, "score");
        if (data != null) {
            // Same layout commandAction writes: five pairs of UTF name and int score, best first;
            // entries read before a failure stay.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int i = 0; i < 5; i++) {
                    highNames[i] = in.readUTF();
                    highScores[i] = in.readInt();
                }
            } catch (IOException e) {
                // keep the defaults
            }
        }
    }

    /**
     * Runs on the thread GameMIDlet starts until midlet becomes null, from destroyApp, the menu's
     * exit entry or Phone; serviceRepaints waits for paint, so each tick is one painted frame, at
     * most about 14 a second.
     */
    public void run() {
        while (midlet != null) {
            tick++;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(70);
            } catch (InterruptedException e) {
                // next frame
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int key = keyCode;
        // The soft-key codes -6 and -7 become 17 and 18 before any game-action lookup; game
        // actions become 9 to 13; every other key keeps its raw code, such as 48 for the 0 key.
        if (keyCode == -6) {
            key = 17;
        } else if (keyCode == -7) {
            key = 18;
        } else {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    key = 9;
                    break;
                case LEFT:
                    key = 10;
                    break;
                case UP:
                    key = 11;
                    break;
                case RIGHT:
                    key = 12;
                    break;
                case DOWN:
                    key = 13;
                    break;
            }
        }
        pressedKey = key;
        heldKey = key;
    }

    protected void keyReleased(int keyCode) {
        // pressedKey is kept, so a press released before the next frame is still seen by
        // isKeyPressed.
        heldKey = 0;
    }

    boolean isKeyPressed(byte key) {
        return pressedKey == key;
    }

    // A key that went down since the last frame counts as down in this one, however short the press.
    boolean isKeyDown(byte key) {
        return heldKey == key || pressedKey == key;
    }

    byte getState() {
        return state;
    }

    // A key held across the change does not act again in the new state.
    void setState(byte newState) {
        state = newState;
        pressedKey = 0;
        heldKey = 0;
    }

    // The end of a stage: only the next stage's intro keeps the game going.
    void enterState(byte newState) {
        inGame = newState == 7;
        setState(newState);
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * From is inclusive and to exclusive: random(0, 4) gives 0 to 3; to must be greater than from.
     */
    static int random(int from, int to) {
        return from + rand.nextInt(to - from);
    }

    static void damage(Player p, byte amount) {
        // Asks for the hit sound, which playEffect plays and clears.
        effectPending = true;
        if (p == player) {
            displayedHp = p.hp * 3;
        }
        p.hp -= amount;
        // 20 frames of blink for the player, during which Player.update lets no enemy or bullet
        // touch it; 4 for anything else.
        p.flashTimer = (byte) (p == player ? 20 : 4);
        if (p.hp <= 0) {
            p.hp = 0;
            // State 6 starts the death animation; the object stays in its pool.
            p.state = 6;
            p.frame = 0;
            if (p == player) {
                p.flashTimer = 0;
                deathTimer = 20;
            } else {
                // Score grows with type: type 0 gives 10, type 1 gives 20.
                score += (p.type + 1) * 10;
                // One kill in four drops a pickup of type 0 to 4 where the enemy died, drifting
                // left 1 px a frame.
                if (random(0, 4) == 0) {
                    Player.add(pickups, random(0, 5), p.x, p.y, -100, 0);
                }
            }
        }
    }

    // Type 10 is the stage's boss, drawn with the late sprite 10 + stage.
    void spawnEnemy(int type, int param) {
        if (type == 10) {
            Sprite[] sprites = ((GameScreen) this).enemySprites;
            // At stage 1 this gives type 11, above 10, which Player treats as a boss; its
            // one-frame 40×36 image loads on first use.
            type = 10 + stage;
            if (sprites[type] == null) {
                sprites[type] = new Sprite("/enemy" + type + ".png", 1, 40, 36);
            }
            // Enters at (148, 80) px, just right of the 128-px screen, moving left 1 px a frame;
            // param 8 gives hp 100. No hp is set when the pool is full.
            Player boss = Player.add(enemies, type, 14800, 8000, -100, 0);
            if (boss != null) {
                boss.hp = param * 10 + 20;
            }
            return;
        }
        // Other types enter at x 148 px in a lane from param: lane 1 gives y 4000, that is 40 px;
        // type 0 flies 3 px a frame, the rest 2.
        Player enemy = Player.add(enemies, type, 14800, (param * 20 + 20) * 100, type == 0 ? -300 : -200, 0);
        if (enemy != null) {
            enemy.hp = enemyHp[type];
        }
    }

    byte spawnInterval(int type) {
        return spawnIntervals[type];
    }

    void playEffect() {
        effectPending = false;
        // Setting 0 plays and 1 is silent; playTone gives a 60 ms tone at volume 60, and any
        // exception it throws is swallowed.
        if (GameData.soundSetting == 0) {
            try {
                Manager.playTone(72, 60, 60);
            } catch (Exception e) {
                // no sound, no harm
            }
        }
    }

    // Nothing moves while paused; the last frame of play stays under the pause box.
    void updatePause() {
    }

    void drawSplash(Graphics g, boolean title) {
        g.setColor(0);
        // The loading screen keeps its squares above the bottom band.
        g.fillRect(0, title ? 0 : 144, 128, title ? 160 : 16);
        if (title) {
            g.setColor(16777215);
            // Anchor 17 is HCENTER|TOP, so the label sits centred just above the bottom edge.
            g.drawString(GameData.getLabel(11), 64, 140, 17);
        }
        g.drawImage(splashImage, 64, 0, 17);
    }

    // The last stage is done with: its layers are freed before the next stage loads its own.
    void drawStageIntroDone() {
        layerImages[0] = null;
        layerImages[1] = null;
        layerImages[2] = null;
    }

    void loadLayerImages() {
        for (int i = 0; i < 3; i++) {
            // Concatenation gives e.g. /layer10.png for stage 1, layer 0; a missing file leaves
            // that layer null.
            layerImages[i] = loadImage("/layer" + stage + i + ".png");
        }
    }

    void drawTitle(Graphics g) {
        drawSplash(g, true);
        // Any key leaves the title; menuIndex resets so the mark starts on the first entry.
        if (pressedKey != 0) {
            menuIndex = 0;
            setState((byte) 4);
        }
    }

    void drawMainMenu(Graphics g) {
        if (isKeyPressed((byte) 11)) {
            // Up wraps: from 0, (0 + 5) % 6 is 5, the last entry.
            menuIndex = (menuIndex + 5) % 6;
        } else if (isKeyPressed((byte) 13)) {
            menuIndex = (menuIndex + 1) % 6;
        } else if (isKeyPressed((byte) 9) || isKeyPressed((byte) 17)) {
            switch (GameData.menuItems[menuIndex]) {
                case 0:
                    // A new game starts with 3 bombs and the basic weapon, by way of state 2.
                    bombCount = 3;
                    weaponLevel = 0;
                    setState((byte) 2);
                    break;
                case 1:
                    // Continue does nothing unless inGame is set.
                    if (inGame) {
                        setState((byte) 5);
                    }
                    break;
                case 2:
                    // Clears screenTimer, which drawHighScore checks for 5 before asking for a
                    // name.
                    screenTimer = 0;
                    setState((byte) 15);
                    break;
                case 3:
                case 4:
                    helpPage = -1;
                    setState((byte) 3);
                    break;
                case 5:
                    // notifyDestroyed does not call destroyApp, so midlet is cleared here to end
                    // run's loop; the return skips drawing.
                    midlet.notifyDestroyed();
                    midlet = null;
                    return;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        for (int i = 0; i < 6; i++) {
            g.setColor(i == menuIndex ? 16776960 : 16777215);
            g.drawString(GameData.getLabel(GameData.menuItems[i]), 64, 30 + i * 18, 17);
        }
        g.setColor(16777215);
        // Anchor 36 is BOTTOM|LEFT, over the left soft key.
        g.drawString(GameData.getLabel(19), 0, 158, 36);
    }

    // A page opened from the menu: its title on top and 返回 on the right soft key.
    private void drawPage(Graphics g, int title) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString(GameData.getLabel(title), 64, 4, 17);
        // Anchor 40 puts label 16 in the bottom-right corner.
        g.drawString(GameData.getLabel(16), 128, 158, 40);
    }

    // 游戏设置 and 帮助说明, whichever the menu marks.
    void drawMenuPage(Graphics g) {
        // Menu id 3 is the settings page; any other id reaching here is help.
        boolean settings = GameData.menuItems[menuIndex] == 3;
        // The right soft key (18) is checked first, so it always goes back: from settings or the
        // topic list to the menu, from a help page to the topic list.
        if (isKeyPressed((byte) 18)) {
            if (settings || helpPage < 0) {
                setState((byte) 4);
            } else {
                helpPage = -1;
            }
        } else if (settings) {
            if (isKeyPressed((byte) 9)) {
                // Flips 0 and 1 and saves the byte at once.
                GameData.soundSetting = 1 - GameData.soundSetting;
                GameData.accessRecordStore(false, new byte[] {(byte) GameData.soundSetting}, "setting");
            }
        } else if (helpPage >= 0) {
            // any other key goes on to the next page; the last one leads back to the topics
            if (pressedKey != 0) {
                // Topic t opens page t and runs on to page 3: topic 2 shows pages 2 and 3, then
                // the list.
                helpPage = (byte) (helpPage < 3 ? helpPage + 1 : -1);
            }
        } else if (isKeyPressed((byte) 11)) {
            // Up wraps over three topics: (0 + 2) % 3 is 2.
            helpTopic = (byte) ((helpTopic + 2) % 3);
        } else if (isKeyPressed((byte) 13)) {
            helpTopic = (byte) ((helpTopic + 1) % 3);
        } else if (isKeyPressed((byte) 9)) {
            helpPage = helpTopic;
        }
        drawPage(g, GameData.menuItems[menuIndex]);
        if (settings) {
            // Labels 25 and 26 name the two sound settings.
            g.drawString(GameData.getLabel(17) + " " + GameData.getLabel(25 + GameData.soundSetting), 64, 60, 17);
        } else if (helpPage < 0) {
            for (int i = 0; i < 3; i++) {
                g.setColor(i == helpTopic ? 16776960 : 16777215);
                g.drawString(GameData.getLabel(8 + i), 64, 40 + i * 20, 17);
            }
        } else {
            String[] lines = GameData.helpTexts[helpPage];
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 4, 22 + i * 13, 20);
            }
            g.drawString(GameData.getLabel(11), 0, 158, 36);
        }
    }

    // The leaderboard; a score that beats the fifth best first asks for a name.
    void drawHighScore(Graphics g) {
        // The score must beat the fifth entry outright, so a tie is not entered; screenTimer drops
        // to 0 so the box opens only once.
        if (screenTimer == 5 && score > highScores[4]) {
            screenTimer = 0;
            TextBox box = new TextBox(GameData.getLabel(21), "", 8, TextField.ANY);
            box.addCommand(new Command(GameData.getLabel(19), Command.OK, 1));
            box.setCommandListener(this);
            // The name box replaces this canvas until commandAction puts it back; this frame
            // returns without drawing.
            Display.getDisplay(midlet).setCurrent(box);
            return;
        }
        if (isKeyPressed((byte) 18)) {
            setState((byte) 4);
        }
        drawPage(g, 2);
        for (int i = 0; i < 5; i++) {
            g.drawString(highNames[i], 8, 30 + i * 20, 20);
            // Anchor 24 right-aligns each score at x 120 across from its name at x 8.
            g.drawString(String.valueOf(highScores[i]), 120, 30 + i * 20, 24);
        }
    }

    // 确定 on the name box: the score goes into the table, which is saved.
    public void commandAction(Command c, Displayable d) {
        // Insertion from the bottom: each lower score moves down one place and the old fifth falls
        // off. With {900, 800, 600, 500, 400} and 700, 500 and 600 move down and 700 lands at
        // index 2.
        int i = 4;
        for (; i > 0 && score > highScores[i - 1]; i--) {
            highScores[i] = highScores[i - 1];
            highNames[i] = highNames[i - 1];
        }
        highScores[i] = score;
        // The Command is never looked at; only the box's text is used.
        highNames[i] = ((TextBox) d).getString();
        // With score at 0 drawHighScore does not ask again for the same game.
        score = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (i = 0; i < 5; i++) {
                out.writeUTF(highNames[i]);
                out.writeInt(highScores[i]);
            }
        } catch (IOException e) {
            // a byte array does not fail
        }
        // Saved in the layout the constructor reads back.
        GameData.accessRecordStore(false, bytes.toByteArray(), "score");
        Display.getDisplay(midlet).setCurrent(this);
    }

    // No job enters states 8, 9, 11, 13 and 14.
    void drawTransition(Graphics g) {
    }

    void drawNextStage(Graphics g) {
    }

    void drawLoseScreen(Graphics g) {
    }

    void drawStageTwoIntro(Graphics g) {
    }

    void drawStageThreeIntro(Graphics g) {
    }
}
