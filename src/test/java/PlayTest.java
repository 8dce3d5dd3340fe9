/*
 * Plays on the shared GameScreen by painting frames from the test thread: plane movement, waves,
 * hits, pickups, the beam, bombs, lives, the boss and stage change, scrolling and the game-over
 * prompt. Each test starts from a new game with the plane in control, unhurt and with no enemies.
 * Static fields such as weaponLevel outlast a test, so changes to them are put back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    static GameScreen screen;
    Player player;

    @BeforeClass
    public static void start() throws Exception {
        // sound off: the emulator has no audio line here
        GameData.soundSetting = 1;
        screen = Phone.start();
    }

    // A new game with the plane flown in and in control, and no enemies yet.
    @Before
    public void newGame() {
        Phone.newGame();
        assertEquals(5, screen.getState());
        assertEquals(5, GameScreenBase.player.state);
        // 17 frames take the plane from flying in, state 5, to in control, state 4.
        Phone.frames(17);
        player = GameScreenBase.player;
        assertEquals(4, player.state);
        // No blink, so the first hit counts.
        player.flashTimer = 0;
        clear(GameScreenBase.enemies);
        clear(GameScreenBase.enemyBullets);
        GameScreenBase.enemyCount = 0;
        GameScreenBase.enemyBulletCount = 0;
        screen.spawning = false;
    }

    static void clear(Player[] list) {
        for (int i = 0; i < list.length; i++) {
            list[i] = null;
        }
    }

    @Test
    public void thePlaneMovesWithinItsBoundsAndFires() {
        screen.keyPressed(-4);
        Phone.frames(50);
        // Held right for 50 frames, x ends at the bound of 11800 or past it by less than one step
        // of moveSpeed plus speedBonus.
        assertTrue(player.x >= 11800 && player.x < 11800 + screen.moveSpeed + player.speedBonus);
        screen.keyReleased(-4);
        screen.keyPressed(-1);
        Phone.frames(50);
        assertTrue(player.y <= 3500 && player.y > 3500 - screen.moveSpeed);
        screen.keyReleased(-1);
        assertTrue(GameScreenBase.playerBulletCount > 0);
    }

    @Test
    public void wavesComeAsTheLevelDataSaysAndAdvanceWhenCleared() {
        Phone.newGame();
        // level 1, wave 0: after 5 ticks an enemy of type 0 in lane 1, 20 ticks later one of type 1
        Phone.frames(7);
        assertEquals(1, GameScreenBase.enemyCount);
        assertEquals(0, GameScreenBase.enemies[0].type);
        // Lane 1 is y (1 × 20 + 20) × 100 = 4000.
        assertEquals(4000, GameScreenBase.enemies[0].y);
        Phone.frames(22);
        assertEquals(2, GameScreenBase.enemyCount);
        assertEquals(1, GameScreenBase.enemies[1].type);
        assertEquals(0, screen.waveIndex);
        int score = GameScreenBase.score;
        GameScreenBase.damage(GameScreenBase.enemies[0], (byte) 100);
        GameScreenBase.damage(GameScreenBase.enemies[1], (byte) 100);
        // Type 0 gives 10 and type 1 gives 20.
        assertEquals(score + 30, GameScreenBase.score);
        Phone.frames(7);
        assertEquals(1, screen.waveIndex);
    }

    @Test
    public void shotsKillAnEnemyAndRaiseTheScore() {
        int score = GameScreenBase.score;
        // Placed 30 px ahead in line with the plane; with 2 hp it must be hit twice within 12
        // frames.
        Player enemy = Player.add(GameScreenBase.enemies, 0, player.x + 3000, player.y, 0, 0);
        enemy.hp = 2;
        Phone.frames(12);
        assertEquals(0, enemy.state);
        assertEquals(score + 10, GameScreenBase.score);
    }

    @Test
    public void enemyShotsCostHpButNotWhileThePlaneBlinks() {
        Player.add(GameScreenBase.enemyBullets, 7, player.x, player.y, 0, 0);
        Phone.frames(1);
        // One point off 10; the bullet is spent and its count back to 0.
        assertEquals(9, player.hp);
        assertEquals(0, GameScreenBase.enemyBulletCount);
        assertTrue(player.flashTimer > 0);
        Player.add(GameScreenBase.enemyBullets, 7, player.x, player.y, 0, 0);
        Phone.frames(1);
        // The second bullet meets a blinking plane and does no harm.
        assertEquals(9, player.hp);
    }

    @Test
    public void eachPickupDoesItsJobWhenTouched() {
        player.hp = 3;
        GameScreenBase.bombCount = 0;
        GameScreenBase.weaponLevel = 0;
        int score = GameScreenBase.score;
        for (int type = 0; type < 5; type++) {
            Player.add(GameScreenBase.pickups, type, player.x, player.y, 0, 0);
            Phone.frames(1);
        }
        // 3 + 5 = 8 hp, one bomb, weapon level 1, and 500 + 100 score from types 3 and 4.
        assertEquals(8, player.hp);
        assertEquals(1, GameScreenBase.bombCount);
        assertEquals(1, GameScreenBase.weaponLevel);
        assertEquals(score + 600, GameScreenBase.score);
        assertEquals(0, GameScreenBase.pickupCount);
    }

    @Test
    public void weaponLevelTwoKeepsABeamLitWhileInControl() {
        GameScreenBase.weaponLevel = 2;
        // Two frames let draw light the beam.
        Phone.frames(2);
        assertTrue(GameScreenBase.firing);
        Player enemy = Player.add(GameScreenBase.enemies, 5, player.x + 3300, player.y, 0, 0);
        enemy.hp = 3;
        Phone.frames(4);
        // The beam hurts every frame without going out, so 3 hp is gone within 4 frames and the
        // enemy is dying.
        assertEquals(6, enemy.state);
        GameScreenBase.damage(player, (byte) 100);
        Phone.frames(2);
        // The dead plane is out of control, so the beam goes out and firing is cleared.
        assertTrue(!GameScreenBase.firing);
        GameScreenBase.weaponLevel = 0;
    }

    @Test
    public void aBombClearsTheScreenAndNeedsABombLeft() {
        GameScreenBase.bombCount = 1;
        Player enemy = Player.add(GameScreenBase.enemies, 8, 10000, 5000, 0, 0);
        enemy.hp = 8;
        Player.add(GameScreenBase.enemyBullets, 7, 10000, 9000, 0, 0);
        // In play, select drops a bomb and costs one.
        Phone.key(-5);
        assertEquals(0, GameScreenBase.bombCount);
        Phone.frames(16);
        assertEquals(0, GameScreenBase.enemyBulletCount);
        assertEquals(0, enemy.state);
        assertEquals(0, GameScreenBase.bombTimer);
        // With no bombs left, select starts none.
        Phone.key(-5);
        assertEquals(0, GameScreenBase.bombTimer);
    }

    @Test
    public void aLostLifeFliesANewPlaneInAndTheLastEndsTheGame() {
        screen.lives = 2;
        GameScreenBase.damage(player, (byte) 100);
        assertEquals(6, player.state);
        // 30 frames are more than the deathTimer of 20 set in damage.
        Phone.frames(30);
        assertEquals(1, screen.lives);
        assertNotNull(GameScreenBase.player);
        assertTrue(GameScreenBase.player != player);
        assertEquals(5, GameScreenBase.player.state);
        Phone.frames(17);
        GameScreenBase.damage(GameScreenBase.player, (byte) 100);
        Phone.frames(30);
        // The last life leads to game over, state 16, with inGame cleared.
        assertEquals(16, screen.getState());
        assertTrue(!screen.inGame);
    }

    @Test
    public void theBossWaveEndsTheStageAndTheThirdStageIsWon() {
        screen.waveIndex = (byte) (GameScreenBase.levelData.length - 1);
        screen.spawning = false;
        // Stage 1 plus 10 gives boss type 11; param 8 gives 100 hp, cut to 1 below.
        screen.spawnEnemy(10, 8);
        Player boss = GameScreenBase.enemies[0];
        assertEquals(11, boss.type);
        assertNotNull(screen.enemySprites[11]);
        boss.hp = 1;
        GameScreenBase.damage(boss, (byte) 1);
        Phone.frames(49);
        assertEquals(1, GameScreenBase.enemyCount);
        Phone.frames(40);
        // Then the next stage's intro, state 7, entered with inGame kept.
        assertEquals(7, screen.getState());
        assertTrue(screen.inGame);
        Phone.key(-5);
        assertEquals(2, screen.stage);
        // Leaving the intro moves on to stage 2 and frees the stage-1 boss image.
        assertNull(screen.enemySprites[11]);
        Phone.frames(17);
        screen.stage = 3;
        // Past the last wave of stage 3 with no enemies left, the game is won: state 12.
        screen.waveIndex = (byte) GameScreenBase.levelData.length;
        clear(GameScreenBase.enemies);
        GameScreenBase.enemyCount = 0;
        Phone.frames(40);
        assertEquals(12, screen.getState());
    }

    // level 1 scrolls layer 0 by 1 and layer 1 by 2 pixels a frame
    @Test
    public void theBackLayersScrollAtTheirOwnSpeeds() {
        screen.scrollOffsets[0][0] = 0;
        screen.scrollOffsets[1][0] = 0;
        Phone.frames(1);
        assertEquals(-1, screen.scrollOffsets[0][0]);
        assertEquals(-2, screen.scrollOffsets[1][0]);
    }

    @Test
    public void gameOverShowsItsPromptInsideTheScreen() {
        screen.setState((byte) 16);
        screen.screenTimer = 5;
        Phone.frames(4);
        int[] rows = new int[128 * 20];
        // Reads rows 138 to 157 and looks for any pixel that is not black.
        Phone.image.getRGB(rows, 0, 128, 0, 138, 128, 20);
        boolean green = false;
        for (int i = 0; i < rows.length; i++) {
            green |= (rows[i] & 0xffffff) != 0;
        }
        assertTrue(green);
    }
}
