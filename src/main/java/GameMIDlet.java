/*
 * Creates the GameScreen once and starts its frame thread, so a later startApp only shows it
 * again; destroyApp ends that thread by clearing the screen's midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the one GameScreen and sets its frame loop going.
public final class GameMIDlet extends MIDlet {

    GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        screen.midlet = null;
    }
}
