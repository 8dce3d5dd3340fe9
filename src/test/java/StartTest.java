import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleLeadsToMenu() throws Exception {
        GameScreen screen = Phone.start();
        assertEquals(21, screen.getState());
        Phone.frames(3);
        assertEquals(21, screen.getState());
        Phone.key(-5);
        assertEquals(4, screen.getState());
    }
}
