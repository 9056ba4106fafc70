import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/*
 * The game's canvas. It gathers keys and the pointer, runs the frame loop (step: input, then
 * GameState.update) and paints the map, its objects and GameState's boxes. Key codes: the low
 * bits are the key (0 up, 1 down, 2 left, 3 right, 4 fire, 5 the soft key); 0x8000 asks whether
 * it is held, 0x4000 whether it went down this frame; 63 is a pointer press this frame. The art
 * is missing: tiles and objects are drawn as plain shapes.
 */
public final class Screen extends GameCanvas implements Runnable {
    public static final int FRAME_MS = 50;
    private static final int[] TILE_COLORS = {
            0x58a048, 0x707070, 0x3060c0, 0x2a6030, 0xc8b070, 0x8a5a30, 0xb09070, 0x9a7040,
            0xd8c890, 0x70b050, 0x606060, 0x7a4a20, 0xa07840, 0xa03030, 0x204080};
    public static int width = 176, height = 176;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int pointerX, pointerY;
    private static int held, down, downEvents;
    private static boolean pointer, pointerEvent, pointerHeld;
    /**
     * Keys pushed for the pointer, held until it is let go; a tap let go before the frame that
     * pushes them, to the end of the next frame.
     */
    private static int[] pushed = new int[8];

    public Screen() {
        super(false);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    protected void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    public void run() {
        Graphics g = getGraphics();
        while (true) {
            long start = System.currentTimeMillis();
            step();
            draw(g);
            flushGraphics();
            try {
                Thread.sleep(Math.max(10, FRAME_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: takes the keys that went down since the last one, then updates the game.
     */
    static void step() {
        down = downEvents;
        downEvents = 0;
        pointer = pointerEvent;
        pointerEvent = false;
        GameState.update();
        if (!pointerHeld && !pointer) for (int i = 0; i < pushed.length; i++) pushed[i] = 0;
    }

    private int keyOf(int keyCode) {
        if (keyCode == -6 || keyCode == -7) return 5;
        try {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    return 0;
                case Canvas.DOWN:
                    return 1;
                case Canvas.LEFT:
                    return 2;
                case Canvas.RIGHT:
                    return 3;
                case Canvas.FIRE:
                    return 4;
            }
        } catch (IllegalArgumentException e) {
            // not a key of the game
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int k = keyOf(keyCode);
        if (k >= 0) {
            held |= 1 << k;
            downEvents |= 1 << k;
        }
    }

    protected void keyReleased(int keyCode) {
        int k = keyOf(keyCode);
        if (k >= 0) held &= ~(1 << k);
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
        pointerHeld = true;
    }

    protected void pointerReleased(int x, int y) {
        pointerHeld = false;
        for (int i = 0; i < pushed.length; i++) pushed[i] = 0;
    }

    public static boolean isPressed(int code) {
        if (code == 63) return pointer;
        int bit = 1 << (code & 0xff);
        if ((code & 0x8000) != 0) {
            int all = held;
            for (int i = 0; i < pushed.length; i++) all |= pushed[i];
            return (all & bit) != 0;
        }
        return (down & bit) != 0;
    }

    public static boolean isDown(int code) {
        return isPressed(code);
    }

    /**
     * Holds the key in a slot until the pointer is let go; a code with 0x4000 also went down, for
     * the rest of this frame and the next, whose map keys are read before the leader pushes.
     */
    public static void pushKey(int slot, int code) {
        pushed[slot] = 1 << (code & 0xff);
        if ((code & 0x4000) != 0) {
            down |= pushed[slot];
            downEvents |= pushed[slot];
        }
    }

    /**
     * Reads or writes record page of the store name. A read copies up to len bytes into buf and
     * returns how many, 0 when the store or record is missing; a write adds or sets the record.
     */
    public static int recordIO(String name, boolean write, int page, byte[] buf, int off, int len) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, write);
            if (write) {
                while (rs.getNextRecordID() <= page) rs.addRecord(null, 0, 0);
                rs.setRecord(page, buf, off, len);
                return len;
            }
            if (page >= rs.getNextRecordID()) return 0;
            byte[] data = rs.getRecord(page);
            if (data == null) return 0;
            int n = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, off, n);
            return n;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    static void draw(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (GameState.mode != GameState.TITLE) drawWorld(g);
        GameState.paint(g);
    }

    private static void drawWorld(Graphics g) {
        int t = Camera.TILE;
        int cx = Camera.x, cy = Camera.y;
        if (Camera.shaking) {
            cx += Actor.randomInt(7) - 3;
            cy += Actor.randomInt(7) - 3;
        }
        for (int ty = cy / t - 1; ty <= (cy + height) / t; ty++) {
            for (int tx = cx / t - 1; tx <= (cx + width) / t; tx++) {
                if (tx < 0 || ty < 0 || tx * t >= Camera.mapWidth || ty * t >= Camera.mapHeight) continue;
                g.setColor(TILE_COLORS[Camera.tileAt(0, tx, ty)]);
                g.fillRect(tx * t - cx, ty * t - cy, t, t);
            }
        }
        for (GameObject o = GameObject.first; o != null; o = o.next) {
            if (o.visible) drawObject(g, (Actor) o, o.x - cx, o.y - cy);
            if (o.effectVisible) {
                int r = 6 + o.effectTick % 8;
                g.setColor(Actor.colors[o.effectAnim % Actor.colors.length]);
                g.drawArc(o.x - cx - r, o.y - cy - r, 2 * r, 2 * r, 0, 360);
            }
        }
        if (Camera.flashing && (GameObject.first == null || GameObject.first.tick % 2 == 0)) {
            g.setColor(Camera.flashColor);
            g.fillRect(0, 0, width, height);
        }
    }

    private static void drawObject(Graphics g, Actor a, int sx, int sy) {
        switch (a.type) {
            case 24:
                g.setColor(0xffffff);
                g.fillTriangle(sx - 4, sy - 20, sx + 4, sy - 20, sx, sy - 14);
                return;
            case 25:
                g.setColor(0xf0d020);
                g.fillRect(sx - 4, sy - 4, 8, 8);
                return;
        }
        int color = a.type == 0 ? 0x3060c0 : a.type == 1 ? 0xc060a0 : a.type >= 14 ? 0xe0a040 : 0xb03020;
        if (a.anim == 11 || a.anim == 12) color = 0xffffff;
        int h = a.anim == 13 || a.anim == 14 && a.type > 1 ? 6 : 14;
        int bob = a.anim >= 4 && a.anim < 8 ? a.frame : 0;
        g.setColor(color);
        if (a.type >= 2 && a.type <= 13) g.fillArc(sx - 7, sy + 6 - h - bob, 14, h, 0, 360);
        else g.fillRect(sx - 6, sy + 6 - h - bob, 12, h);
        // a dark mark on the side the object faces
        if (a.anim < 8) {
            int d = a.anim & 3;
            g.setColor(0x202020);
            g.fillRect(sx - 2 + (d == 0 ? -4 : d == 1 ? 4 : 0), sy - 2 + (d == 2 ? 4 : d == 3 ? -6 : -1), 4, 3);
        }
    }
}
