import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;

/*
 * Test helper: starts MicroEmulator's headless device once (memory record stores, fonts) and
 * drives the game as the frame loop does, through Screen's key and pointer handlers.
 */
public abstract class GameTest {
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SOFT = -6;
    static Screen screen;

    @BeforeClass
    public static void startDevice() {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system"});
            screen = new Screen();
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) Screen.step();
    }

    static int code(int action) {
        return action == SOFT ? SOFT : screen.getKeyCode(action);
    }

    /**
     * Presses a key (a Canvas game action, or SOFT) for one frame.
     */
    static void tap(int action) {
        hold(action, 1);
    }

    static void hold(int action, int n) {
        screen.keyPressed(code(action));
        frames(n);
        screen.keyReleased(code(action));
    }

    /**
     * A new game on map 0 whose opening has already been seen.
     */
    static void startMap() {
        GameState.setMode(GameState.TITLE);
        GameState.newGame();
        Actor.setFlagBit(0, 1);
        frames(1);
    }

    /**
     * Through map 0's north gate (kind 0) to map 1, whose greeting is then shown and gone.
     */
    static void toTheForest() {
        Actor door2 = find(21, 2);
        leader().setPosition(door2.x, door2.y - 30, true);
        frames(2);
        org.junit.Assert.assertEquals(1, Camera.mapId);
        frames(45);
    }

    /**
     * Into map 1's south gate (kind 1), which opens with the fire key, back to map 0.
     */
    static void toTheMap0() {
        Actor door3 = find(21, 3);
        leader().setPosition(door3.x, door3.y + 40, true);
        frames(3);
        org.junit.Assert.assertEquals(1, Camera.mapId);
        tap(FIRE);
        org.junit.Assert.assertEquals(0, Camera.mapId);
    }

    /**
     * Turns pages and closes boxes with the fire key until none is up.
     */
    static void closeBoxes() {
        for (int i = 0; i < 400 && (GameState.storyMode || GameState.mode == GameState.CARD
                || GameState.dialogOpen); i++) {
            tap(FIRE);
            frames(1);
        }
    }

    /**
     * The text the screen draws this frame, a line a string.
     */
    static String drawn() {
        final StringBuffer text = new StringBuffer();
        Screen.draw(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void setColor(int c) {
            }

            public void setFont(javax.microedition.lcdui.Font f) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillArc(int x, int y, int w, int h, int a, int b) {
            }

            public void drawArc(int x, int y, int w, int h, int a, int b) {
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            }
        });
        return text.toString();
    }

    static Actor leader() {
        return Actor.leader;
    }

    static Actor find(int type, int anim) {
        return (Actor) GameObject.findByType(type, anim);
    }
}
