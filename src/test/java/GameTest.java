import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/*
 * Test helper: starts MicroEmulator's headless device once (memory record stores, fonts) and
 * drives the game as the frame loop does, through Screen's key and pointer handlers.
 */
public abstract class GameTest {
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
        return action == -6 ? -6 : screen.getKeyCode(action);
    }

    /**
     * Presses a key (a Canvas game action, or -6 for the soft key) for one frame.
     */
    static void tap(int action) {
        screen.keyPressed(code(action));
        frames(1);
        screen.keyReleased(code(action));
    }

    /**
     * Holds a key for n frames.
     */
    static void hold(int action, int n) {
        screen.keyPressed(code(action));
        frames(n);
        screen.keyReleased(code(action));
    }

    /**
     * From the title: a new game on map 0, with the opening's boxes closed.
     */
    static void newGame() {
        GameState.mode = GameState.TITLE;
        GameState.newGame();
        frames(1);
    }

    static Actor leader() {
        return Actor.leader;
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, SOFT = -6;
}
