/*
 * Cuts one frame out of a strip image and draws it centred on a pixel point, after an optional
 * engine flame taken from GameScreenBase.fireSprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of equal width side by side in one image, each drawn centred on a point.
public final class Sprite {

    Image image;
    int frameCount;
    int width;
    int height;
    // An engine flame drawn behind the sprite, placed from its centre.
    boolean hasFlame;
    int flameX;
    int flameY;

    public Sprite(String path, int frames, int width, int height) {
        this(path, frames, width, height, false, 0, 0);
    }

    public Sprite(String path, int frames, int width, int height, boolean hasFlame, int flameX, int flameY) {
        image = GameScreenBase.loadImage(path);
        frameCount = frames;
        this.width = width;
        this.height = height;
        this.hasFlame = hasFlame;
        this.flameX = flameX;
        this.flameY = flameY;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(0, g, x, y);
    }

    public void drawFrame(int frame, Graphics g, int x, int y) {
        // The flame is drawn first so the sprite covers it, and it animates with tick, not with
        // the object's frame.
        if (hasFlame) {
            // A flame left of the centre trails a plane flying right (fire0), one right of it an enemy (fire1).
            GameScreenBase.fireSprites[flameX < 0 ? 0 : 1].drawFrame(GameScreenBase.tick, g, x + flameX, y + flameY);
        }
        // Frame 7 of a 3-frame strip 16 px wide is read from x 16, as 7 % 3 = 1; the full image
        // height is copied but centring uses height. Anchor 20 is TOP|LEFT and transform 0 is
        // none.
        g.drawRegion(image, frame % frameCount * width, 0, width, image.getHeight(), 0, x - width / 2, y - height / 2, 20);
    }
}
