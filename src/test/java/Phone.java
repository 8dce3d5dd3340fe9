/*
 * Starts the game once per JVM, stops its frame thread, and lets tests paint frames on their own
 * thread into a 128×160 off-screen image, so key timing is exact.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

// Starts GameMIDlet in MicroEmulator with no window, as the phone would, and steps its frames.
final class Phone {

    static GameScreen screen;
    static Image image;
    static Graphics graphics;

    static GameScreen start() throws Exception {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
            // Waits up to 100 × 50 ms for the GameScreen to become current.
            for (int i = 0; i < 100 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameScreen); i++) {
                Thread.sleep(50);
            }
            screen = (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            // Stop the game's own loop, so that only the test steps frames.
            GameMIDlet midlet = screen.midlet;
            // A null midlet ends run's loop after its 70 ms sleep; it is put back so menu code
            // that uses midlet still works.
            screen.midlet = null;
            Thread.sleep(300);
            screen.midlet = midlet;
            image = Image.createImage(128, 160);
            graphics = image.getGraphics();
        }
        return screen;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.paint(graphics);
        }
    }

    // From the main menu through loading and the stage intro into play.
    static void newGame() {
        screen.setState((byte) 4);
        screen.menuIndex = 0;
        key(-5);
        frames(12);
        key(-5);
    }

    // A press and release between two frames.
    static void key(int keyCode) {
        // Both events land before the frame; isKeyPressed still sees the key because release
        // clears only heldKey.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(1);
    }
}
