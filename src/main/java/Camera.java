import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/*
 * The map and the view onto it. Maps are text resources, /map<id>.txt: a line with the width and
 * height in tiles, one line of tile kinds a row (0-9, a-e: the kinds of Actor.tileCost), then one
 * line an object: type, id, anim, x, y, speed x, speed y, area left, top, right, bottom, three
 * map values (stored in props as x + v0, y + v1, x + v2), and optionally its bounds box relative
 * to x and y. Lines that start with # are comments. A load asked for during a frame is carried
 * out after it; map -2 is the title screen.
 */
public final class Camera {
    public static final int TILE = 16;
    public static int x, y;
    /**
     * Followed each frame; while it is null the view stays, until no script runs.
     */
    public static GameObject target;
    public static int scrollSteps, scrollTotal;
    public static int flashColor = 0xffffff;
    public static boolean flashing, shaking, battleView;
    public static int mapId = -1, mapWidth, mapHeight;
    private static int cols, rows;
    private static byte[][] layers = new byte[1][0];
    private static int[] limits;
    private static int scrollX, scrollY;
    private static int nextMap;
    private static boolean loadPending;

    public static int tileAt(int layer, int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= cols || ty >= rows) return 0;
        return layers[layer][ty * cols + tx];
    }

    public static void loadMap(int id) {
        nextMap = id;
        loadPending = true;
    }

    public static void setBounds(int l, int t, int r, int b, int margin) {
        limits = new int[]{l + margin, t + margin, r - margin, b - margin};
    }

    public static void clearBounds() {
        limits = null;
    }

    /**
     * Centres the view on a point inside the bounds: at once with no scroll steps, else over the
     * steps that remain.
     */
    public static void scrollTo(int px, int py) {
        int[] r = limits != null ? limits : new int[]{0, 0, mapWidth, mapHeight};
        scrollX = clamp(px - Screen.width / 2, r[0], r[2], Screen.width);
        scrollY = clamp(py - Screen.height / 2, r[1], r[3], Screen.height);
        if (scrollSteps <= 0) {
            x = scrollX;
            y = scrollY;
        }
    }

    private static int clamp(int v, int lo, int hi, int size) {
        if (hi - lo <= size) return lo - (size - (hi - lo)) / 2;
        return v < lo ? lo : v > hi - size ? hi - size : v;
    }

    public static void flash() {
        flashing = true;
    }

    public static void stopFlash() {
        flashing = false;
    }

    public static void shake() {
        shaking = true;
    }

    public static void stopShake() {
        shaking = false;
    }

    /**
     * In the battle view the camera holds still.
     */
    public static void setBattleView(boolean on) {
        battleView = on;
    }

    /**
     * Runs once a frame after the objects: scrolls a step, or follows the target.
     */
    static void update() {
        if (target == null && !Actor.scriptBusy) target = Actor.leader;
        if (scrollSteps > 0) {
            x += (scrollX - x) / scrollSteps;
            y += (scrollY - y) / scrollSteps;
            scrollSteps--;
        } else if (target != null && !battleView) {
            scrollTo(target.x, target.y);
        }
    }

    /**
     * Carries out a requested load: the party is reset (it stays when a door arrival is
     * pending), every other object is dropped, the map is read and its objects spawned, and
     * Actor.placeParty places or restores the party.
     */
    static void loadPending() {
        if (!loadPending) return;
        loadPending = false;
        Actor.resetParty();
        GameObject.first = null;
        GameObject last = null;
        for (int i = 0; i < Actor.teamCounts[0]; i++) {
            GameObject o = Actor.teams[0][i];
            o.next = null;
            if (last == null) GameObject.first = o;
            else last.next = o;
            last = o;
        }
        target = Actor.leader;
        scrollSteps = 0;
        flashing = false;
        shaking = false;
        battleView = false;
        limits = null;
        // the triggers are dropped, and with them any script that held the others back
        Actor.scriptBusy = false;
        GameState.playerControlled = true;
        if (nextMap == -2) {
            GameState.setMode(GameState.TITLE);
            return;
        }
        mapId = nextMap;
        read(readText("/map" + nextMap + ".txt"));
        GameState.setMode(GameState.MAP);
        Actor.placeParty();
        // new game and continue place the hero themselves; later loads put him on object 0
        Actor.spawnIndex = 0;
    }

    private static void read(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                if (line.length() > 0 && line.charAt(0) != '#') lines.addElement(line);
                start = i + 1;
            }
        }
        int[] size = numbers((String) lines.elementAt(0));
        cols = size[0];
        rows = size[1];
        mapWidth = cols * TILE;
        mapHeight = rows * TILE;
        layers[0] = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            String row = (String) lines.elementAt(1 + r);
            for (int c = 0; c < cols; c++) layers[0][r * cols + c] = (byte) Character.digit(row.charAt(c), 16);
        }
        for (int i = 1 + rows; i < lines.size(); i++) {
            int[] v = numbers((String) lines.elementAt(i));
            GameObject o = GameObject.create(v[0], v[2], v[3], v[4]);
            o.scriptId = v[1];
            o.speedX = o.baseSpeedX = v[5];
            o.speedY = o.baseSpeedY = v[6];
            o.setArea(v[7], v[8], v[9], v[10]);
            o.props[0] = v[3] + v[11];
            o.props[1] = v[4] + v[12];
            o.props[2] = v[3] + v[13];
            if (v.length > 14) {
                o.box = new int[]{v[14], v[15], v[16], v[17]};
                o.syncPosition();
            }
            o.resetState();
        }
    }

    private static int[] numbers(String line) {
        Vector parts = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) <= ' ';
            if (!space && start < 0) start = i;
            if (space && start >= 0) {
                parts.addElement(line.substring(start, i));
                start = -1;
            }
        }
        int[] v = new int[parts.size()];
        for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt((String) parts.elementAt(i));
        return v;
    }

    private static String readText(String name) {
        try {
            InputStream in = Camera.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
            in.close();
            return new String(out.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("map " + name + ": " + e);
        }
    }
}
