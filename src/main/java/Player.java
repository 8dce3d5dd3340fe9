/*
 * Every moving object is a Player: add puts one in a pool and sets its kind by which pool it is,
 * update moves a live one and acts by kind, and draw relights the beam and paints the current
 * frame. Positions and speeds are hundredths of a pixel, so 100 is one pixel. Hits go through
 * GameScreenBase.damage, and a spent object is left with state 0.
 */
import javax.microedition.lcdui.Graphics;

// One game object: the player's plane, an enemy, a bullet of either side or a pickup.
public final class Player {

    static final byte PLANE = 0;
    static final byte ENEMY = 1;
    static final byte ENEMY_BULLET = 2;
    static final byte PLAYER_BULLET = 3;
    static final byte PICKUP = 4;
    // weaponSprites index of the beam that weapon level 2 keeps lit while firing is set
    static final byte BEAM = 4;

    // position and speed in hundredths of a pixel
    int x;
    int y;
    int vx;
    int vy;
    byte kind = PLANE;
    /**
     * States used here and in the tests: 0 gone, 1 live, 4 plane in control, 5 plane flying in, 6
     * dying.
     */
    byte state = 5;
    int hp = 10;
    byte type;
    int frame;
    byte flashTimer;
    short speedBonus = 100;

    /**
     * Takes whole pixels, unlike add, which takes hundredths.
     */
    public Player(int x, int y) {
        this.x = x * 100;
        this.y = y * 100;
    }

    /**
     * Puts a new live object of the given type in the first free slot of list and counts it.
     * Returns null when the list is full.
     */
    static Player add(Player[] list, int type, int x, int y, int vx, int vy) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                Player p = list[i] = new Player(0, 0);
                p.x = x;
                p.y = y;
                p.vx = vx;
                p.vy = vy;
                p.type = (byte) type;
                p.state = 1;
                // Pools are told apart by identity; any array other than the three named ones
                // counts as pickups.
                if (list == GameScreenBase.enemies) {
                    p.kind = ENEMY;
                    GameScreenBase.enemyCount++;
                } else if (list == GameScreenBase.enemyBullets) {
                    p.kind = ENEMY_BULLET;
                    GameScreenBase.enemyBulletCount++;
                } else if (list == GameScreenBase.playerBullets) {
                    p.kind = PLAYER_BULLET;
                    GameScreenBase.playerBulletCount++;
                } else {
                    p.kind = PICKUP;
                    GameScreenBase.pickupCount++;
                }
                return p;
            }
        }
        return null;
    }

    /**
     * A square check on both axes with range in pixels: range 14 means closer than 1400 on each.
     */
    boolean near(Player o, int range) {
        return Math.abs(o.x - x) < range * 100 && Math.abs(o.y - y) < range * 100;
    }

    public void update() {
        // Only live objects move; the death animation (state 6) is GameScreen's to draw and end.
        if (state != 1) {
            return;
        }
        frame++;
        x += vx;
        y += vy;
        Player p = GameScreenBase.player;
        // Hits land only while the player is in control and not blinking, so the blink after a hit
        // gives grace time.
        boolean open = p.state == 4 && p.flashTimer == 0;
        switch (kind) {
            case ENEMY:
                steer();
                if (open && near(p, 14)) {
                    // Ramming costs the player 3 and the enemy 5.
                    GameScreenBase.damage(p, (byte) 3);
                    GameScreenBase.damage(this, (byte) 5);
                }
                break;
            case ENEMY_BULLET:
                if (open && near(p, 10)) {
                    GameScreenBase.damage(p, (byte) 1);
                    state = 0;
                }
                break;
            case PLAYER_BULLET:
                // The beam ignores its speed: each frame it is pinned 33 px ahead of the plane,
                // and it goes out and clears firing once firing is off or the plane leaves
                // control.
                if (type == BEAM) {
                    if (!GameScreenBase.firing || p.state != 4) {
                        GameScreenBase.firing = false;
                        state = 0;
                        return;
                    }
                    x = p.x + 3300;
                    y = p.y;
                }
                for (int i = 0; i < GameScreenBase.enemies.length; i++) {
                    Player e = GameScreenBase.enemies[i];
                    // A boss, type above 10, is hit within 20 px, others within 12.
                    if (e != null && e.state == 1 && near(e, e.type > 10 ? 20 : 12)) {
                        GameScreenBase.damage(e, (byte) 1);
                        // A bullet stops at its first hit; the beam goes on and hurts every enemy
                        // in range every frame.
                        if (type != BEAM) {
                            state = 0;
                            break;
                        }
                    }
                }
                break;
            case PICKUP:
                // Pickups ignore the blink, so they are taken even right after a hit.
                if (p.state == 4 && near(p, 16)) {
                    take();
                    state = 0;
                }
                break;
        }
        // Outside -40 to 170 px across or -40 to 200 px down the object is spent; enemies spawned
        // at 148 px stay inside.
        if (x < -4000 || x > 17000 || y < -4000 || y > 20000) {
            state = 0;
        }
    }

    private void steer() {
        if (type > 10) {
            // a boss comes in, then rides up and down
            if (x < 10000) {
                vx = 0;
            }
            vy = GameData.sine(frame * 4) / 50;
        } else if (type == 1) {
            vy = GameData.sine(frame * 10) / 33;
        } else if (type > 1 && type < 8 && frame > 25 && frame <= 61) {
            // the formation ships fly one loop
            vx = -GameData.cosine((frame - 25) * 10) / 33;
            vy = GameData.sine((frame - 25) * 10) / 33;
        }
        // Fires only on screen, x under 128 px, on frames 20, 65, 110 and so on, or 20, 60, 100
        // for a boss.
        if (x < 12800 && frame % (type > 10 ? 40 : 45) == 20) {
            fire();
        }
    }

    private void take() {
        switch (type) {
            case 0:
                // Heals 5 up to the cap of 10: 3 becomes 8, 8 becomes 10.
                GameScreenBase.player.hp = Math.min(GameScreenBase.player.hp + 5, 10);
                break;
            case 1:
                GameScreenBase.bombCount++;
                break;
            case 2:
                if (GameScreenBase.weaponLevel < 2) {
                    GameScreenBase.weaponLevel++;
                }
                break;
            case 3:
                GameScreenBase.score += 500;
                break;
            default:
                GameScreenBase.score += 100;
                break;
        }
    }

    public void fire() {
        if (kind == PLANE) {
            if (GameScreenBase.weaponLevel == 0) {
                // Shots start 13 px ahead and fly 8 px a frame; level 1 fires two, 5 px above and
                // below.
                add(GameScreenBase.playerBullets, 6, x + 1300, y, 800, 0);
            } else if (GameScreenBase.weaponLevel == 1) {
                add(GameScreenBase.playerBullets, 8, x + 1300, y - 500, 800, 0);
                add(GameScreenBase.playerBullets, 8, x + 1300, y + 500, 800, 0);
            } else if (!GameScreenBase.firing) {
                // firing is set only when a slot was free, so a full pool means another try on the
                // next draw.
                GameScreenBase.firing = add(GameScreenBase.playerBullets, BEAM, x + 3300, y, 0, 0) != null;
            }
        } else if (type > 10) {
            // a boss fires a spread of three
            for (int a = 150; a <= 210; a += 30) {
                add(GameScreenBase.enemyBullets, 9, x, y, GameData.cosine(a) / 33, -GameData.sine(a) / 33);
            }
        } else {
            // aimed at the player, a little slower on the diagonals
            int dx = GameScreenBase.player.x - x;
            int dy = GameScreenBase.player.y - y;
            // Speed is split by the taxicab distance, plus 1 so a bullet fired from the player's
            // own spot does not divide by zero: dx 3000, dy 0 gives vx 299; dx = dy = 2000 gives
            // 149 each, about 2.1 px a frame overall.
            int d = Math.abs(dx) + Math.abs(dy) + 1;
            add(GameScreenBase.enemyBullets, 7, x, y, dx * 300 / d, dy * 300 / d);
        }
    }

    public void draw(Graphics g, Sprite sprite) {
        // Weapon level 2 fires through firing: the beam is lit again whenever the player is in control.
        if (this == GameScreenBase.player && state == 4 && GameScreenBase.weaponLevel > 1 && !GameScreenBase.firing) {
            fire();
        }
        // Converts to pixels; the sprite centres its frame on that point.
        sprite.drawFrame(frame, g, x / 100, y / 100);
    }
}
