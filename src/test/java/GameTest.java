import javax.microedition.lcdui.Canvas;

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
     * Turns pages and closes boxes with the fire key until none is up.
     */
    static void closeBoxes() {
        for (int i = 0; i < 400 && (GameState.storyMode || GameState.mode == GameState.CARD
                || GameState.dialogOpen); i++) {
            tap(FIRE);
            frames(1);
        }
    }

    static Actor leader() {
        return Actor.leader;
    }

    static Actor find(int type, int anim) {
        return (Actor) GameObject.findByType(type, anim);
    }
}
