/*
 * Base of every game object. The live objects form one linked list from first; the game loop
 * updates each active one, then moves and animates it with step. Positions are whole units,
 * speeds 8-bit fixed point (256 is one unit a frame). Rectangles are {left, top, right, bottom};
 * bounds follow the position through a box relative to it. The art is missing: one shared table
 * gives each animation's frame count, frame length and hit frame, and frames are drawn as blank
 * placeholders.
 */
public abstract class GameObject {
    /**
     * Walking speed of an object without a base speed of its own.
     */
    public static final int WALK_SPEED = 2 << 8;
    /**
     * Per animation: frames, ticks a frame, hit frame (-1 for none); 0 to 3 stand and 4 to 7 walk
     * (left, right, down, up), 8 is the battle stance, 9 and 10 attack, 11 and 12 take a hit, 13
     * falls, 14 casts. Other ids show one frame.
     */
    private static final short[] ANIMS = {
            1, 4, -1, 1, 4, -1, 1, 4, -1, 1, 4, -1,
            2, 4, -1, 2, 4, -1, 2, 4, -1, 2, 4, -1,
            2, 6, -1, 4, 3, 2, 4, 3, 2, 3, 3, -1, 3, 3, -1, 4, 3, -1, 3, 3, -1};

    public static GameObject first;
    public GameObject next;
    public int x, y, type, anim;
    public int[] props = new int[3];
    public int[] area = new int[4];
    public int[] bounds = new int[4];
    /**
     * Bounds relative to the position; a map may give its own.
     */
    public int[] box = {-6, -6, 6, 6};
    public boolean visible, active, alive, collidable, pushable, clipped, ghost, keepOnScreen, flipped;
    /**
     * Tile costs and collision masks that stopped the last move.
     */
    public int blocked;
    public int speedX, speedY, baseSpeedX, baseSpeedY;
    private int fracX, fracY;
    /**
     * Extra ticks each frame of the animation lasts.
     */
    public int frameDelay;
    /**
     * Ticks since the animation started; -1 restarts it.
     */
    public int animTick;
    public int frame;
    public boolean animDone, hitFrame;
    public boolean effectVisible;
    public int effectAnim, effectParam, effectTick;
    private boolean effectLoop;
    public int scriptId = -1;
    /**
     * Frames since the object was spawned or re-armed.
     */
    public int tick;

    public abstract void resetState();

    public abstract int tileCost(int tx, int ty);

    public abstract int collisionMask(GameObject other);

    /**
     * Links a new Actor without setting it up; spawn and the map loader finish it.
     */
    static GameObject create(int type, int anim, int x, int y) {
        GameObject o = new Actor();
        o.type = type;
        o.anim = anim;
        o.x = x;
        o.y = y;
        o.visible = true;
        o.active = true;
        o.alive = true;
        o.syncPosition();
        if (first == null) {
            first = o;
        } else {
            GameObject last = first;
            while (last.next != null) last = last.next;
            last.next = o;
        }
        return o;
    }

    public static GameObject spawn(int type, int anim, int x, int y) {
        GameObject o = create(type, anim, x, y);
        o.resetState();
        return o;
    }

    public static GameObject findById(int id) {
        for (GameObject o = first; o != null; o = o.next) {
            if (o.scriptId == id && o.alive) return o;
        }
        return null;
    }

    public static GameObject findByType(int type, int anim) {
        for (GameObject o = first; o != null; o = o.next) {
            if (o.type == type && o.anim == anim && o.alive) return o;
        }
        return null;
    }

    /**
     * Unlinks the object; its own next stays, so a loop standing on it walks on safely. With
     * leaveTeams it also leaves both teams.
     */
    public final void destroy(boolean leaveTeams) {
        alive = false;
        active = false;
        visible = false;
        if (leaveTeams) {
            ((Actor) this).leaveTeam(0);
            ((Actor) this).leaveTeam(1);
        }
        if (first == this) {
            first = next;
            return;
        }
        for (GameObject o = first; o != null; o = o.next) {
            if (o.next == this) {
                o.next = next;
                return;
            }
        }
    }

    /**
     * Takes the object out of play but keeps it on the map, halted, hidden and paused, so a
     * script can still find it by id; with leaveTeams it also leaves both teams.
     */
    public final void recycle(boolean leaveTeams) {
        if (leaveTeams) {
            ((Actor) this).leaveTeam(0);
            ((Actor) this).leaveTeam(1);
        }
        halt();
        visible = false;
        active = false;
    }

    /**
     * Mode bit 1 applies the animation's speed: a walk (4 to 7) goes at the base speed, or
     * WALK_SPEED without one, and any other animation stops. Bit 1024 keeps an animation that is
     * already playing.
     */
    public final void setAnim(int a, int mode) {
        if ((mode & 1024) == 0 || a != anim) {
            anim = a;
            restartAnim();
        }
        if ((mode & 1) != 0) {
            int s = baseSpeedX != 0 ? baseSpeedX : baseSpeedY;
            if (s < 0) s = -s;
            if (s == 0) s = WALK_SPEED;
            if (a < 4 || a > 7) s = 0;
            int d = a & 3;
            setSpeedX(d == 0 ? -s : d == 1 ? s : 0);
            setSpeedY(d == 2 ? s : d == 3 ? -s : 0);
        }
    }

    public final void restartAnim() {
        animTick = -1;
        frame = 0;
        animDone = false;
        hitFrame = false;
    }

    /**
     * Moves by the speed, then advances the animation and any effect by one tick.
     */
    public final void step() {
        tick++;
        blocked = 0;
        if (speedX != 0 || speedY != 0) moveBy(speedX, speedY, true);
        int frames = 1, length = 4, hit = -1;
        if (anim >= 0 && anim * 3 < ANIMS.length) {
            frames = ANIMS[anim * 3];
            length = ANIMS[anim * 3 + 1];
            hit = ANIMS[anim * 3 + 2];
        }
        length += frameDelay;
        animTick++;
        frame = animTick / length;
        if (frame >= frames) {
            animDone = true;
            frame %= frames;
        }
        if (hit >= 0 && animTick == hit * length) hitFrame = true;
        if (effectVisible && ++effectTick > 12 + effectParam * 4 && !effectLoop) effectVisible = false;
    }

    /**
     * Moves by a fixed-point amount one unit at a time; with check, a clipped object stops at
     * tiles that cost something and a collidable one at objects its mask meets, and the costs
     * and masks that stopped it gather in blocked.
     */
    public final void moveBy(int dx, int dy, boolean check) {
        fracX += dx;
        fracY += dy;
        int ux = fracX >> 8, uy = fracY >> 8;
        fracX &= 255;
        fracY &= 255;
        while (ux != 0 && tryMove(ux > 0 ? 1 : -1, 0, check)) ux -= ux > 0 ? 1 : -1;
        while (uy != 0 && tryMove(0, uy > 0 ? 1 : -1, check)) uy -= uy > 0 ? 1 : -1;
    }

    private boolean tryMove(int dx, int dy, boolean check) {
        int[] r = {bounds[0] + dx, bounds[1] + dy, bounds[2] + dx, bounds[3] + dy};
        int cost = 0;
        if (check && clipped) {
            for (int ty = r[1] >> 4; ty <= (r[3] - 1) >> 4; ty++)
                for (int tx = r[0] >> 4; tx <= (r[2] - 1) >> 4; tx++)
                    cost |= tileCost(tx, ty);
        }
        if (check && collidable) {
            for (GameObject o = first; o != null; o = o.next) {
                if (o != this && o.alive && o.visible && !o.ghost && MathUtil.intersects(r, o.bounds))
                    cost |= collisionMask(o);
            }
        }
        if (keepOnScreen && (r[0] < 0 || r[1] < 0 || r[2] > Camera.mapWidth || r[3] > Camera.mapHeight))
            cost |= 1;
        if (cost != 0) {
            blocked |= cost;
            return false;
        }
        x += dx;
        y += dy;
        syncPosition();
        return true;
    }

    /**
     * Places the object; with stop it also halts.
     */
    public final void setPosition(int x, int y, boolean stop) {
        this.x = x;
        this.y = y;
        syncPosition();
        if (stop) halt();
    }

    public final void setSpeedX(int s) {
        speedX = s;
    }

    public final void setSpeedY(int s) {
        speedY = s;
    }

    public final void halt() {
        speedX = 0;
        speedY = 0;
        fracX = 0;
        fracY = 0;
    }

    /**
     * Moves the bounds to the position.
     */
    public final void syncPosition() {
        bounds[0] = x + box[0];
        bounds[1] = y + box[1];
        bounds[2] = x + box[2];
        bounds[3] = y + box[3];
    }

    public final void setArea(int l, int t, int r, int b) {
        area[0] = l;
        area[1] = t;
        area[2] = r;
        area[3] = b;
    }

    /**
     * A locked object is halted and paused until unlocked.
     */
    public final void setLocked(boolean locked) {
        if (locked) halt();
        active = !locked;
    }

    /**
     * A member joining behind the leader takes the leader's place, so the party travels as one.
     */
    public final void selectAsLeader() {
        Actor leader = Actor.leader;
        if (leader != this) setPosition(leader.x, leader.y, true);
    }

    /**
     * Whether the leader stands in x + reach[0], y + reach[1] to x + reach[2], y + reach[3].
     */
    public final boolean inReach(short[] reach) {
        Actor leader = Actor.leader;
        return leader.x >= x + reach[0] && leader.y >= y + reach[1]
                && leader.x <= x + reach[2] && leader.y <= y + reach[3];
    }

    /**
     * A script trigger whose map value is not 0 starts as soon as the map is entered.
     */
    public final boolean hasTrigger() {
        return props[0] - x != 0;
    }

    /**
     * Shows an effect over this object: animation a, lasting longer for a larger param; a
     * looping one stays until it is hidden.
     */
    public final void showEffect(int a, int param, boolean loop, boolean show) {
        if (!effectVisible || effectAnim != a) effectTick = 0;
        effectAnim = a;
        effectParam = param;
        effectLoop = loop;
        effectVisible = show;
    }
}
