/*
 * Drives the menu screens of one shared GameScreen through Phone, one key and one frame at a time:
 * the mark, continue, pause, high-score entry, the sound setting and help. Each test first sets
 * the state it needs, as the screen carries over between tests. Saved values are checked by
 * building a new GameScreen, which reads the in-memory record store again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
    }

    @Test
    public void upAndDownMoveTheMarkRoundTheMenu() {
        screen.setState((byte) 4);
        screen.menuIndex = 0;
        // -1 moves up, so the mark wraps from 0 to 5; two downs take it 5, 0, 1.
        Phone.key(-1);
        assertEquals(5, screen.menuIndex);
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(1, screen.menuIndex);
    }

    @Test
    public void continueResumesOnlyAGameLeftWithTheQuitKey() {
        screen.setState((byte) 4);
        screen.menuIndex = 1;
        screen.inGame = false;
        // With inGame false, continue stays on the menu.
        Phone.key(-5);
        assertEquals(4, screen.getState());
        Phone.newGame();
        assertEquals(5, screen.getState());
        // The left soft key leaves play for the menu with the mark on entry 1; pressed there it
        // selects that entry and resumes.
        Phone.key(-6);
        assertEquals(4, screen.getState());
        assertEquals(1, screen.menuIndex);
        Phone.key(-6);
        assertEquals(5, screen.getState());
    }

    @Test
    public void theKeyThatPausesDoesNotAlsoResume() {
        Phone.newGame();
        // Held over three frames the key pauses once; setState clears it, so the same press cannot
        // resume.
        screen.keyPressed(-7);
        Phone.frames(3);
        assertEquals(17, screen.getState());
        screen.keyReleased(-7);
        Phone.key(-7);
        assertEquals(5, screen.getState());
    }

    @Test
    public void aBeatenScoreIsEnteredUnderANameAndKeptForTheNextStart() throws Exception {
        screen.score = 700;
        screen.setState((byte) 16);
        screen.screenTimer = 1;
        Phone.frames(2);
        // From game over, select leads to the leaderboard, state 15.
        Phone.key(-5);
        assertEquals(15, screen.getState());
        Phone.frames(1);
        // The name box is set on the Display during the frame; the wait lets it become current.
        Thread.sleep(300);
        TextBox box = (TextBox) Display.getDisplay(screen.midlet).getCurrent();
        box.setString("ACE");
        // commandAction reads only the box, so the command passed is null.
        screen.commandAction(null, box);
        Thread.sleep(300);
        assertEquals("ACE", screen.highNames[0]);
        assertEquals(700, screen.highScores[0]);
        // Score is 0 after entry, so the frame does not ask again.
        Phone.frames(1);
        assertEquals(15, screen.getState());
        Phone.key(-7);
        assertEquals(4, screen.getState());
        GameScreen restarted = new GameScreen(screen.midlet);
        assertEquals("ACE", restarted.highNames[0]);
        assertEquals(700, restarted.highScores[0]);
    }

    @Test
    public void theSoundSettingIsSwitchedAndKeptForTheNextStart() {
        screen.setState((byte) 4);
        screen.menuIndex = 3;
        Phone.key(-5);
        assertEquals(3, screen.getState());
        Phone.key(-5);
        assertEquals(1, GameData.soundSetting);
        // Changed only in memory here, so reading 1 in the new screen shows it was saved.
        GameData.soundSetting = 0;
        new GameScreen(screen.midlet);
        assertEquals(1, GameData.soundSetting);
        Phone.key(-5);
        assertEquals(0, GameData.soundSetting);
        Phone.key(-7);
        assertEquals(4, screen.getState());
    }

    @Test
    public void helpShowsEachTopicThenGoesOnAndLeadsBack() {
        assertTrue(GameData.helpTexts[3].length > 0);
        screen.setState((byte) 4);
        screen.menuIndex = 4;
        Phone.key(-5);
        assertEquals(3, screen.getState());
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(1, screen.helpPage);
        Phone.key(-7);
        assertEquals(-1, screen.helpPage);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(2, screen.helpPage);
        // 48, the 0 key, is no named key yet moves the page on; from page 3 it leads back to the
        // topics.
        Phone.key(48);
        assertEquals(3, screen.helpPage);
        Phone.key(48);
        assertEquals(-1, screen.helpPage);
        assertEquals(3, screen.getState());
        Phone.key(-7);
        assertEquals(4, screen.getState());
    }
}
