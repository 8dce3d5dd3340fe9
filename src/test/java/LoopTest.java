/*
 * Boots the MIDlet in headless MicroEmulator with its own loop running, then checks that ticks
 * advance, that a press leaves the title for the menu, and that the menu's sixth entry stops both
 * the loop and the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoopTest {

    @Test
    public void theLoopRunsTheTitleToTheMenuAndExitEndsIt() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
        Thread.sleep(1000);
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        GameScreen screen = midlet.screen;
        assertEquals(21, screen.getState());
        int tick = GameScreenBase.tick;
        Thread.sleep(500);
        assertTrue(GameScreenBase.tick > tick + 3);
        press(screen);
        assertEquals(4, screen.getState());
        screen.menuIndex = 5;
        press(screen);
        tick = GameScreenBase.tick;
        Thread.sleep(300);
        // No tick in 300 ms means run has left its loop.
        assertEquals(tick, GameScreenBase.tick);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // Select, pressed again while a frame that was already painting drops it.
    static void press(GameScreen screen) throws Exception {
        byte state = screen.getState();
        // Up to five tries 200 ms apart, about three frames each, stopping as soon as the state
        // changes.
        for (int i = 0; i < 5 && screen.getState() == state; i++) {
            screen.keyPressed(-5);
            screen.keyReleased(-5);
            Thread.sleep(200);
        }
    }
}
