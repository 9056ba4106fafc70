/*
 * Implements one entity class for every kind of game object: party heroes, roaming enemies, doors,
 * script triggers and pickups, with the kind chosen by type in resetState and update. Each frame,
 * update first runs any chained animation command, then the behaviour for the type, then any
 * action queued in pendingAction. An action indexes actionCodes, and each code selects a
 * five-short row in scriptData that sets state, animation, frame delay and the next command.
 * Static fields hold the state the objects share: the two teams, the leader, flag bits, variable
 * bytes, item counts, gold and tasks. Battles run through updateFollow, stageBattle,
 * startAttacks, computeDamage and endScene. Save data is packed into saveBuf and record pages, and
 * loadGame is called once with i equal to 1 to fill the buffers before a later call spawns actors
 * from them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Actor
        extends GameObject implements Updatable, GameTables {
    public static int[] colors = {16711680, 12311800, 16174055, 16055211, 14544819};
    /**
     * Multiplier applied by computeDamage only to hits from player-controlled attackers; script
     * opcode 1032 raises it from 1 to 2.
     */
    public static int damageScale = 1;
    /**
     * When set, the level cap becomes 99 both in initFromTemplate and in addExperience, instead of
     * 50 and maxLevel.
     */
    public static boolean hardMode = false;
    /**
     * Level cap addExperience applies outside hard mode; reaching it also pins experience to
     * EXP_TABLE[maxLevel].
     */
    public static int maxLevel = 25;
    /**
     * Set by rollCritical when a critical roll succeeds; nothing in this class clears it.
     */
    public static boolean criticalFlag = false;
    /**
     * Key order matters: the key at index j starts walk animation 4 + j in updateIdle.
     */
    public static final int[] directionKeys = {32770, 32771, 32769, 32768};
    /**
     * Row 0 is the party and row 1 the opposing side, at most three each; joinTeam fills from slot
     * 0 and leaveTeam shifts down, so live entries never have gaps and teamCounts holds the filled
     * length.
     */
    public static Actor[][] teams = new Actor[2][3];
    public static int[] teamCounts = new int[2];
    /**
     * Always teams[0][0] after joinTeam or leaveTeam on team 0; it is also made the camera target.
     */
    public static Actor leader;
    /**
     * Closest object with flag bit 18 within 50 units of the player, refreshed each idle frame;
     * null when none.
     */
    public static Actor nearestNpc;
    /**
     * Door object found by beginBattle; endScene uses its anim as the door id to return the leader
     * to.
     */
    public static Actor battleDoor;
    /**
     * Marker object spawned by placeParty and moved onto nearestNpc; hidden when there is nothing to
     * mark.
     */
    public static Actor overlayActor;
    /**
     * Id of the object where a type 0 actor is placed by resetState; a negative value keeps the
     * current position.
     */
    public static int spawnIndex;
    public static Random random = new Random();
    /**
     * Door id to arrive at after a map load started by tryEnter; -1 means no pending arrival,
     * which also makes resetParty clear the party.
     */
    public static int arrivalDoor = -1;
    /**
     * Leader position saved by beginBattle before the battle layout moves it; endScene puts the
     * leader back here.
     */
    public static int battleStartX;
    public static int battleStartY;
    /**
     * Set while a script trigger is running so that special-id triggers wait for it; cleared by
     * opcodes -1 and 26.
     */
    public static boolean scriptBusy;
    /**
     * Enemy that last called startEncounter.
     */
    public static Actor activeEnemy;
    public int syncX, syncY;
    public int state, stateTimer;
    /**
     * Action index queued during a frame and run at the end of update; -1 means none.
     */
    public int pendingAction;
    /**
     * Bit 18 marks objects findNearestNpc can select; collisionMask also checks bit 19.
     */
    public int flags;
    /**
     * Command chained to run once the current animation finishes; -1 means none.
     */
    public int pendingCommand;
    /**
     * Maps action numbers to command codes; an entry of -1 has bit 12 set, so it routes to
     * handleSpecial, which returns -1 and does nothing.
     */
    public short[] actionCodes;
    /**
     * Five shorts per command row (state, animation, next command, unused here, frame delay); for
     * type 22 it holds script bytecode instead.
     */
    public short[] scriptData;
    /**
     * Actor being hit in a battle; startAttacks leaves it pointing at the last target struck, so
     * isFinished waits on that one.
     */
    public Actor followTarget;
    public int delay;
    public boolean playerControlled;
    /**
     * A defending target takes half damage and plays action 9 instead of 4 when hit.
     */
    public boolean defending;
    public static int lastArg;
    /**
     * Signed HP change from the last hit taken, added straight to stat 8; computeDamage also adds
     * the attacker's own value.
     */
    public int damage;
    public int lastOpcode;
    /**
     * Shared counter: a bytecode cursor for type 22 triggers, a hit countdown of 5 for battle
     * targets in isFinished, and a countdown for idle state 4.
     */
    public int scriptPos;
    /**
     * 1 when moving horizontally, 2 vertically, 0 when still, captured by updateMoveMode at reset.
     */
    public int moveMode;
    /**
     * Index 0 and 1 hold summed rewards and pairs from index 2 hold (item, count); eight slots
     * allow exactly three distinct items.
     */
    public static int[] rewards = new int[8];
    public static int rewardCount;
    /**
     * Layout: 0 level, 1 experience, 2 to 4 equipped item rows, 8 to 27 four blocks of five
     * (current, max, base, growth, equipment bonus), 28 template id, 29 item count, 30 to 53 the
     * item list.
     */
    public short[] stats = new short[54];
    /**
     * Four saved stat copies, addressed 1-based by setStatTemplate and opcode 1039.
     */
    public static short[][] statTemplates = new short[4][54];
    /**
     * Counters advanced by recordKill.
     */
    public short[] levelCounters = new short[8];
    /**
     * 160 bytes: count, hero index, chapter, gold (4 bytes), then 51 bytes per party member from
     * offset 7, so three members end exactly at 7 + 3 * 51 = 160.
     */
    public static byte[] saveBuf = new byte[160];
    public int statusEffect;
    public int statusTimer;
    /**
     * One count per ITEM_DATA row of twelve shorts, kept in 0 to 99 by setItemCount.
     */
    public static byte[] itemCounts = new byte[GameTables.ITEM_DATA.length / 12];
    public static int gold;
    public static final byte[] ITEM_IDS =
            new byte[]{9, 10, 11, 12, 13, 14, 15};
    public int ticksLeft;
    /**
     * 1024 single-bit flags set by setFlagBit; bytes from 32 are also written whole for collected
     * pickups, and byte 127 counts recorded tasks.
     */
    public static byte[] flagBits = new byte[128];
    /**
     * Script variables written by setVariable and compared by opcodes 1002 and 1008.
     */
    public static byte[] varBytes = new byte[1024];
    /**
     * Recorded task ids as Integer objects, saved one byte each by saveTasks.
     */
    public static Vector tasks = new Vector();
    /**
     * Hero action table: action 6 maps to row 1 (state 0, anim 0), action 4 to row 6 (state 17,
     * anim 11, then command 2 back to state 2), action 5 to row 7 (state 26, anim 13).
     */
    public static final short[] IDLE_ACTIONS =
            new short[]{2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14};
    /**
     * Fifteen rows of five shorts; row n starts at index n * 5.
     */
    public static final short[] IDLE_SCRIPT =
            new short[]{
                    1, 0, -1, 0, 0, 0, 0, -1, 0, 0,
                    2, 8, -1, 0, 0, 4, 14, 9, 0, 0,
                    3, 10, 8, 0, 0, 3, 9, 8, 0, 0,
                    17, 11, 2, 0, 0, 26, 13, -1, 0, 0,
                    3, 8, -1, 0, 0, 4, 8, -1, 0, 0,
                    5, 14, 2, 0, 0, 17, 12, 2, 0, 0,
                    27, 4, -1, 0, 0, 27, 0, -1, 0, 0,
                    27, 8, -1, 0, 0};
    /**
     * Action table for roaming actors: action 4 maps to row 3, whose next command 0 returns to row
     * 0 with state 2; action 5 maps to row 4, which chains to row 5.
     */
    public static final short[] WALK_ACTIONS =
            new short[]{0, -1, -1, 1, 3, 4, -1, -1, -1, -1, 6, 7, 8};

    /**
     * Nine five-short rows for roaming actors; row 0 is state 2 with animation 8.
     */
    public static final short[] WALK_SCRIPT =
            new short[]{
                    2, 8, -1, 0, 0, 3, 9, 2, 0, 0,
                    3, 8, -1, 0, 0, 4, 11, 0, 0, 0,
                    5, 13, 5, 0, 0, 5, 14, -1, 0, 0,
                    27, 4, -1, 0, 0, 27, 0, -1, 0, 0,
                    27, 8, -1, 0, 0};

    /**
     * Leader's facing offset saved by stageBattle and restored in endScene.
     */
    public static int leaderFacing;
    /**
     * Subtracted from an enemy type to get its summonTable row, so types 2 to 13 map to rows 0 to
     * 11.
     */
    public static int summonBase = 2;
    /**
     * Rows 0 to 11 are {lowest type, highest type, random extra} for random encounters; rows 12 to
     * 15 are fixed groups picked by summonGroup, where -1 entries are skipped.
     */
    public static int[][] summonTable = {
            {2, 2, 0}, {3, 3, 0}, {4, 4, 0}, {5, 5, 0},
            {6, 6, 0}, {7, 7, 0}, {8, 8, 0}, {9, 9, 0},
            {10, 10, 0}, {11, 11, 0}, {12, 12, 0}, {13, 13, 0},
            {-1, 2, -1}, {-1, 3, -1}, {-1, 4, -1}, {-1, 5, -1}};
    /**
     * Fixed group row set by script opcode 7; -1 means a random or template encounter, and
     * stageBattle resets it to -1.
     */
    public static int summonGroup = -1;
    /**
     * Values handed to inReach when tryEnter or firstUsable tests reach.
     */
    public static short[] REACH_STEPS =
            new short[]{-10, -40, 10, 0};
    /**
     * Story pages chosen by script opcode 32; '+' marks a line break for splitLines.
     */
    public String[] storyText = {"\u827e\u7c73\u8bfa\u5927\u9646\u2026\u2026+\u91cd\u4f24\u9b54\u5c06\u5df4\u7eb3\u88ab\u65cf\u4eba\u629b\u5f03\u2026\u2026+\u88ab\u8f9b\u57fa\u5c14\u65cf\u4eba\u9732\u5a1c\u4e00\u5bb6\u6240\u6551\u2026\u2026+\u9b54\u738b\u611f\u53d7\u5230\u5df4\u7eb3\u6e10\u6e10\u590d\u82cf\u7684\u7075\u9b42\u4e4b\u529b\u2026\u2026+\u9732\u5a1c\u4e00\u5bb6\u60e8\u906d\u6740\u5bb3\u2026\u2026+\u8f9b\u57fa\u5c14\u65cf\u4eba\u9677\u5165\u5371\u673a\u2026\u2026+\u5df4\u7eb3\u9b54\u529b\u518d\u6b21\u89c9\u9192\u2026\u2026+\u5e78\u5b58\u7684\u9732\u5a1c\u4e0e\u89c9\u9192\u7684\u5df4\u7eb3\u2026\u2026+\u8e0f\u4e0a\u4e86\u590d\u4ec7\u7684\u9053\u8def\u2026\u2026+",
            "\u9b54\u738b\u6700\u7ec8\u88ab\u6d88\u706d\u2026\u2026+\u5df4\u7eb3\u7528\u6df1\u6c89\u7684\u773c\u795e\u671b\u7740\u9732\u5a1c\u2026\u2026+\u4ece\u6b64\u4e24\u4eba\u6d6a\u8ff9\u5929\u6daf\u2026\u2026\u827e\u7c73\u8bfa\u5927\u9646\u4e0a+\u6d41\u4f20\u7740\u4e0d\u673d\u7684\u795e\u8bdd\u2026\u2026+++\uff08\u5b8c\uff09+"};
    /**
     * Trigger ids that run only on a key press and only while no other script is busy.
     */
    public int[] specialIds = {3, 8};
    /**
     * Set when opcode 1016 takes its first branch, so opcode 1026 skips the else branch.
     */
    public static boolean optionalBranch = false;
    /**
     * Set when opcode 1033's gold test passes, so opcode 1034 skips its else branch.
     */
    public static boolean branchFlag = false;
    /**
     * Frames left in an opcode 28 timed move; it is reset to 0 whenever the script cursor
     * advances.
     */
    public int slowCounter;
    /**
     * Pickup rewards indexed by pickup anim minus one; a negative entry gives gold of minus the
     * value times five, and a positive one is an item row.
     */
    public static final short[] ITEM_DROPS =
            new short[]{12, -60, 13, 14, 15, -56, 9, -100, 10, 11, -130, -130, -440, -80, -23, -43, -45, -96};
    public static boolean sceneLocked = false;

    /**
     * Copies the current position into syncX and syncY.
     */
    public final void savePosition() {
        syncX = x;
        syncY = y;
    }

    /**
     * Returns 0 to bound - 1; for example, randomInt(3) gives 0, 1 or 2, and a bound of zero or
     * less gives 0.
     */
    public static final int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Copies into the 1-based template slot, so index 1 fills statTemplates[0]; a null array
     * leaves the slot unchanged.
     */
    public static final void setStatTemplate(int index, short[] data) {
        if (data != null) {
            System.arraycopy(data, 0, statTemplates[index - 1],
                    0, data.length);
        }
    }

    /**
     * Copies a template over this actor's stats but keeps indices 5 to 7; null data changes
     * nothing.
     */
    public final void applyStats(short[] data) {
        if (data != null) {
            for (int j = 0; j < data.length; j++) {
                if (j != 5 && j != 6 && j != 7)
                    stats[j] = data[j];
            }
        }
    }

    /**
     * Status 13 lasts 100 on this actor, status 14 goes on every team 1 member for 5, and status
     * 17 goes only on the first team 1 member for 1.
     */
    public final void applyStatus(int status) {
        switch (status) {
            case 13:
                statusEffect = 13;
                statusTimer = 100;
                return;
            case 14:
                for (int j = 0; j < teamCounts[1]; j++) {
                    Actor npc = teams[1][j];
                    npc.statusEffect = status;
                    npc.statusTimer = 5;
                }
                return;
            case 17: {
                Actor npc = teams[1][0];
                npc.statusEffect = status;
                npc.statusTimer = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the low byte of value in script variable index.
     */
    public static final void setVariable(int index, int value) {
        varBytes[index] = (byte) value;
    }

    /**
     * Reads tile (tx, ty) on layer 0 and returns a fixed code per tile kind, or 0 for any kind not
     * listed.
     */
    public final int tileCost(int tx, int ty) {
        switch (Camera.tileAt(0, tx, ty)) {
            case 1:
                return 280;
            case 2:
                return 16408;
            case 3:
                return 152;
            case 7:
                return 16;
            case 10:
                return 24;
            case 11:
                return 4120;
            case 14:
                return 32792;
            default:
                return 0;
        }
    }

    /**
     * Only a type 0 actor reports bits 9 and 10, and only against an actor with flag bit 18 or 19;
     * the argument must be an Actor, or the cast fails.
     */
    public final int collisionMask(GameObject go) {
        Actor actor = (Actor) go;
        switch (type) {
            case 0:
                if ((actor.flags & 1 << 18) != 0 ||
                        (actor.flags & 1 << 19) != 0)
                    return 1 << 9 | 1 << 10;
                return 0;
        }
        return 0;
    }

    /**
     * Index -1 means no action; otherwise the code is read from actionCodes.
     */
    public final void runAction(int i) {
        if (i == -1) {
            return;
        }
        short code = actionCodes[i];
        // A code with bit 12 set goes to handleSpecial, and whatever action that returns is run in
        // turn.
        if ((code & 1 << 12) != 0) {
            runAction(handleSpecial(code & ~(1 << 12)));
            return;
        }
        runCommand(code);
    }

    /**
     * Negative commands end the object: -5 and -4 destroy it and -3 and -2 recycle it, with true
     * or false passed on.
     */
    public final void runCommand(int command) {
        if (command < 0) {
            switch (command) {
                case -5:
                    destroy(true);
                    break;
                case -4:
                    destroy(false);
                    break;
                case -3:
                    recycle(true);
                    break;
                case -2:
                    recycle(false);
            }
            return;
        }
        // The low byte picks the row, times five to get its start in scriptData, and the high byte
        // carries option bits; for example, 0x0803 starts at row 3 (index 15) with bit 11 set.
        applyCommand((command & 0xff) * 5,
                command & 0xff00);
    }

    /**
     * Bit 11 restarts or flips, bit 10 forces a fresh animation, bit 14 selects setAnim mode 12
     * instead of 15, and bit 13 clears stateTimer.
     */
    public final void applyCommand(int row, int options) {
        boolean flip = (options & 1 << 11) != 0;
        int newState = scriptData[row] & 0xff;
        short newAnim = scriptData[row + 1];
        pendingCommand = scriptData[row + 2];
        frameDelay = scriptData[row + 4];
        // When the row asks for the state and animation already playing, the animation is not
        // restarted unless bit 11 asks for it.
        if (newState == state && newAnim == anim && (options & 1 << 10) == 0) {
            if (flip) {
                restartAnim();
            }
        } else {
            if (flip) {
                flipped = !flipped;
            }
            state = newState;
            // Writing the new state before setAnim keeps the state and the animation from the same
            // row together.
            setAnim(newAnim, (options & 1 << 14) == 0 ? 15 : 12);
        }
        if ((options & 1 << 13) != 0) {
            stateTimer = 0;
        }
    }

    /**
     * Code 1 clears pendingAction unless the state is 4; every path returns -1, so runAction stops
     * after it.
     */
    public final int handleSpecial(int code) {
        switch (code) {
            case 1:
                if (state != 4) {
                    pendingAction = 0;
                }
                break;
        }
        return -1;
    }

    /**
     * Clears shared movement, collision and script fields, then sets up the object for its type
     * and finally runs the chosen start action (6 for heroes, none for the others).
     */
    public final void resetState() {
        frameDelay = 0;
        blocked = 0;
        collidable = false;
        pushable = false;
        clipped = false;
        ghost = false;
        keepOnScreen = false;
        state = 0;
        stateTimer = 0;
        pendingCommand = -1;
        flags = 0;
        followTarget = null;
        alive = true;
        delay = 0;
        playerControlled = true;
        scriptPos = 0;
        // Empties the item list before a template or addItem fills it again.
        stats[29] = 0;
        int action = -1;
        switch (type) {
            case 0:
                joinTeam(0);
                pushable = true;
                clipped = true;
                collidable = true;
                keepOnScreen = true;
                // spawnIndex must name an existing object when it is not negative, because its
                // position is read without a null check.
                if (spawnIndex >= 0) {
                    GameObject spawn = findById(spawnIndex);
                    setPosition(spawn.x, spawn.y, true);
                }
                initFromTemplate(0, 0);
                addItem(30);
                gold = 0;
                actionCodes = IDLE_ACTIONS;
                scriptData = IDLE_SCRIPT;
                action = 6;
                break;
            case 1:
                initFromTemplate(1, 0);
                addItem(30);
                actionCodes = IDLE_ACTIONS;
                scriptData = IDLE_SCRIPT;
                action = 6;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Records the axis of the spawn speed in moveMode before the speed is used for
                // wandering.
                updateMoveMode();
                playerControlled = false;
                if (type == 2) {
                    initFromTemplate(6, 1);
                } else if (type == 3) {
                    initFromTemplate(6, 4);
                } else if (type == 4) {
                    initFromTemplate(6, 8);
                } else if (type == 5) {
                    initFromTemplate(6, 25);
                } else if (type == 6) {
                    initFromTemplate(6, 1);
                } else if (type == 7) {
                    initFromTemplate(7, 0);
                } else if (type == 8) {
                    // Types 8 to 12 roll a level within a small range; for example, type 10 gets
                    // randomInt(3) + 9, that is 9 to 11.
                    initFromTemplate(8, randomInt(2) + 1);
                } else if (type == 9) {
                    initFromTemplate(8, randomInt(2) + 5);
                } else if (type == 10) {
                    initFromTemplate(8, randomInt(3) + 9);
                } else if (type == 11) {
                    initFromTemplate(8, randomInt(2) + 11);
                } else if (type == 12) {
                    initFromTemplate(8, randomInt(2) + 12);
                } else if (type == 13) {
                    initFromTemplate(13, 1);
                }
                state = 0;
                actionCodes = WALK_ACTIONS;
                scriptData = WALK_SCRIPT;
                break;
            case 14:
            case 15:
            case 16:
                updateMoveMode();
                delay = 0;
                // Bit 18 makes these objects candidates for findNearestNpc and for the player's
                // collisionMask.
                flags |= 1 << 18;
                state = 0;
                actionCodes = WALK_ACTIONS;
                scriptData = WALK_SCRIPT;
                break;
            case 21:
                visible = false;
                break;
            case 22:
                // A trigger whose flag bit is not yet set and that passes hasTrigger starts
                // already running.
                if (hasTrigger() && !hasFlagBit(anim)) {
                    state = 1;
                    scriptBusy = true;
                }
                // the script id indexes the three script banks one after another
                if (anim < ScriptBankB.scripts.length) {
                    scriptData = ScriptBankB.scripts[anim];
                } else if (anim < ScriptBankB.scripts.length
                        + ScriptBankA.scripts.length) {
                    scriptData = ScriptBankA.scripts[anim - ScriptBankB.scripts.length];
                } else if (anim < ScriptBankB.scripts.length
                        + ScriptBankA.scripts.length + ScriptBankC.scripts.length) {
                    scriptData = ScriptBankC.scripts[anim - ScriptBankB.scripts.length
                            - ScriptBankA.scripts.length];
                }
                scriptPos = 0;
                visible = false;
                break;
            // A pickup whose byte in flagBits (32 + anim - 1) is already set was collected earlier
            // and removes itself.
            case 25:
                if (flagBits[32 + anim - 1] > 0)
                    destroy(false);
                flags |= 1 << 18;
                break;
            default:
                active = false;
                break;
        }
        // Runs last so that the action sees the fully set template, tables and position.
        runAction(action);
    }

    /**
     * Per-frame step; stateTimer and ticksLeft advance after the type's behaviour, so a script
     * wait of N counts N updates.
     */
    public final void update() {
        // Cleared first so that only actions queued during this frame run at the end.
        pendingAction = -1;
        if (animTick == -1) {
            animTick = 0;
        }
        // A chained command runs only once the current animation reports done; codes with bit 12
        // go through handleSpecial like runAction.
        if (pendingCommand != -1 && animDone) {
            if ((pendingCommand & 0x1000) != 0 &&
                    pendingCommand >= 0) {
                runAction(handleSpecial(pendingCommand
                        & ~0x1000));
            } else {
                runCommand(pendingCommand);
            }
        }
        // Heroes take input, roaming types wander and chase, doors watch for the leader, triggers
        // run scripts, and a collected pickup removes itself once control has left the player.
        switch (type) {
            case 0:
            case 1:
                updateIdle();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                updateFollow();
                break;
            case 21:
                checkProximity();
                break;
            case 22:
                runScript();
                break;
            case 25:
                if (anim == 93 && !GameState.playerControlled) {
                    destroy(false);
                }
                break;
        }
        // Both counters advance every frame for every type, whatever the behaviour above did.
        stateTimer++;
        ticksLeft--;
        if (pendingAction != -1) {
            runAction(pendingAction);
        }
    }

    /**
     * Copies the first 28 template shorts, stores the template id in stats[28], caps the level and
     * then rebuilds every stat at full value.
     */
    public final void initFromTemplate(int actorID, int level) {
        System.arraycopy(GameTables.ACTOR_DATA[actorID], 0, stats, 0, 28);
        stats[28] = (short) actorID;

        // Caps the level at 99 in hard mode and at 50 otherwise; for example, level 60 becomes 50
        // outside hard mode.
        if (hardMode) {
            stats[0] = (short) Math.min(level, 99);
        } else {
            stats[0] = (short) Math.min(level, 50);
        }
        // Passing calc false sets every current stat to its new maximum.
        updateStats(false, true);
    }

    /**
     * The main buffer goes to page, items to page + 1, flag bits to page + 2 and variables to page
     * + 3; loadGame reads the same pages.
     */
    public static final void saveGame(String s, int page) {
        int count = teamCounts[0];

        saveBuf[0] = (byte) count;
        saveBuf[1] = (byte) GameState.heroIndex;
        saveBuf[2] = (byte) GameState.chapter;
        MathUtil.putInt(saveBuf, 3, gold);

        // Member i starts at 7 + 51 * i, so the second member starts at offset 58.
        for (int i = 0; i < count; i++)
            teams[0][i].writeState(51 * i + 7);

        Screen.recordIO(s, true, page, saveBuf,
                0, saveBuf.length);
        Screen.recordIO(s, true, page + 1, itemCounts, 0, itemCounts.length);
        Screen.recordIO(s, true, page + 2, flagBits, 0, flagBits.length);
        Screen.recordIO(s, true, page + 3, varBytes, 0, varBytes.length);
    }

    /**
     * With i equal to 1 it only reads flags, variables and the main buffer and reports whether the
     * main page had data; any other i rebuilds the party from saveBuf and then reads items, so the
     * first call must come before the second.
     */
    public static final boolean loadGame(String s, int page, int i, short[] demoInfo) {
        if (i == 1) {
            Screen.recordIO(s, false, page + 2, flagBits, 0,
                    flagBits.length);
            Screen.recordIO(s, false, page + 3, varBytes, 0,
                    varBytes.length);
            if (Screen.recordIO(s, false, page, saveBuf, 0,
                    saveBuf.length) > 0) {
                return true;
            } else {
                return false;
            }
        }
        // A saved count of 0 is treated as one member.
        if (saveBuf[0] == 0) saveBuf[0] = 1;
        for (int j = 0, slot = 7; j < saveBuf[0]; j++) {
            Actor actor;
            // When demo data is given, the first member is spawned from it instead of from the
            // buffer.
            if (null != demoInfo && j == 0) {
                actor = (Actor) spawn(demoInfo[1], demoInfo[2], demoInfo[3], demoInfo[4]);
            } else {
                actor = (Actor) spawn(saveBuf[slot], -1, MathUtil.getInt(saveBuf, slot + 1), MathUtil.getInt(saveBuf, slot + 5));
            }
            actor.halt();
            // With demo data and hero index 0, this returns right after the first spawn, so stats,
            // gold and items are not restored from the buffer.
            if (null != demoInfo && GameState.heroIndex == 0) {
                return true;
            }
            // Skips the 9 bytes of type and position, which spawn has already used.
            actor.readState(slot + 9);
            // Members after the first join the party here.
            if (j != 0) actor.joinTeam(0);
            slot += 51;
        }

        // Gold sits at offset 3, written there by saveGame.
        gold = MathUtil.getInt(saveBuf, 3);

        Screen.recordIO(s, false, page + 1, itemCounts, 0,
                itemCounts.length);

        return true;
    }

    /**
     * Writes 50 of the 51 bytes: type (1), x and y (4 each), stats 0 to 4 (stat 1 as 4 bytes, the
     * others as 1 each), stats 8 and 13 (4 each) and stats 29 to 53 (1 each).
     */
    public final void writeState(int offset) {
        saveBuf[offset++] = (byte) type;
        MathUtil.putInt(saveBuf, offset, x);
        offset += 4;
        MathUtil.putInt(saveBuf, offset, y);
        offset += 4;
        // Only experience, stat 1, is wide; level and the three equipment slots are stored as
        // single bytes, so each must fit 0 to 255.
        for (int j = 0; j < 5; j++) {
            if (j == 1) {
                MathUtil.putInt(saveBuf, offset, stats[j]);
                offset += 4;
            } else {
                saveBuf[offset++] = (byte) stats[j];
            }
        }
        MathUtil.putInt(saveBuf, offset, stats[8]);
        offset += 4;
        MathUtil.putInt(saveBuf, offset, stats[13]);
        offset += 4;
        // Covers the item count at 29 and all 24 item slots.
        for (int j = 0; j < 25; j++) {
            saveBuf[offset++] = (byte) stats[29 + j];
        }
    }

    /**
     * Mirrors writeState after its 9-byte header; single bytes are read as unsigned 0 to 255.
     */
    public final void readState(int offset) {
        for (int j = 0; j < 5; j++) {
            if (j == 1) {
                stats[j] = (short) MathUtil.getInt(saveBuf, offset);
                offset += 4;
            } else {
                stats[j] = (short) (saveBuf[offset++] & 0xff);
            }
        }
        stats[8] = (short) MathUtil.getInt(saveBuf, offset);
        offset += 4;
        stats[13] = (short) MathUtil.getInt(saveBuf, offset);
        offset += 4;
        for (int j = 0; j < 25; j++) {
            stats[29 + j] = (short) (saveBuf[offset++] & 0xff);
        }
        // calc true keeps the restored current HP and second stat, clamped to their new maximums.
        updateStats(true, true);
    }

    /**
     * Writes a count byte and then one byte per task into record 1 of the store named s + "task";
     * each task id must fit a signed byte.
     */
    public static final void saveTasks(String s) {
        try {
            RecordStore rs = RecordStore.openRecordStore(s + "task", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeByte(tasks.size());
                for (int i = 0; i < tasks.size(); i++) {
                    dos.writeByte(Integer.parseInt(tasks.elementAt(i).toString()));
                }
            } catch (Exception exception) {
                System.out.println("error");
            }
            byte[] buffer = bos.toByteArray();
            // An empty store gets its first record, and record 1 is overwritten on later saves.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                rs.setRecord(1, buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("savetask error " + e.toString());
        }
    }

    /**
     * Starts from an empty list, so a missing or empty store yields no tasks.
     */
    public static final void loadTasks(String s) {
        tasks = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(s + "task", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            try {
                byte[] b = rs.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bis);
                for (int i = 0, n = dis.readByte(); i < n; i++) {
                    tasks.addElement(new Integer(dis.readByte()));
                }
            } catch (Exception ex) {
                // a damaged record leaves the task list partly filled
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the four five-short blocks at 8, 13, 18 and 23; all true first rebuilds each block's
     * equipment bonus from the three equipped items.
     */
    public final void updateStats(boolean calc, boolean all) {
        for (int i = 8, j = 0; j < 4; j++, i += 5) {
            if (all) {
                int k = 0;
                // Sums column j of each equipped item's ITEM_DATA row; slots of 0 or less count as
                // empty.
                for (int l = 2; l <= 4; l++) {
                    short item;
                    if ((item = stats[l]) > 0) k += GameTables.ITEM_DATA[item * 12 + j];
                }

                stats[i + 4] = (short) k;
            }
            // Only the first two blocks, 8 and 13, can keep their current value; blocks 18 and 23
            // are always reset to their maximum.
            recalcStat(i, j == 0 || j == 1 ? calc : false);
        }
    }

    /**
     * Recomputes the maximum of all four blocks without touching equipment bonuses.
     */
    public final void updateAllStats(boolean calc) {
        for (int i = 8; i < 8 + 5 * 4; i += 5)
            recalcStat(i, calc);
    }

    /**
     * The maximum is bonus + base + (level * growth >> 3); for example, bonus 5, base 20, level 10
     * and growth 12 give 5 + 20 + 15 = 40.
     */
    public final void recalcStat(int base, boolean calc) {
        stats[base + 1] = (short) (stats[base + 4] + stats[base + 2] +
                ((stats[0] * stats[base + 3]) >> 3));
        // With calc the current value is clamped to the new maximum (55 becomes 40); without it
        // the current value becomes the maximum.
        setStat(base, stats[base + (calc ? 0 : 1)]);
    }

    /**
     * Gold never goes below zero, so a loss larger than the purse leaves 0.
     */
    public final void addGold(int n) {
        gold += n;
        if (gold < 0)
            gold = 0;
    }

    /**
     * For stat blocks at 8 and up the value is capped at the next short, the maximum; otherwise
     * only negatives are raised to 0. Returns the stored value.
     */
    public final int setStat(int offset, int val) {
        if (offset >= 8 && val > stats[offset + 1]) {
            val = stats[offset + 1];
        } else if (val < 0) val = 0;
        stats[offset] = (short) val;
        return val;
    }

    /**
     * Adds a signed change through setStat's clamping; for example, HP 10 with max 40 plus -15
     * gives 0.
     */
    public final int addStat(int offset, int val) {
        return setStat(offset, stats[offset] + val);
    }

    public final int getStat(int offset) {
        return stats[offset];
    }

    /**
     * Turns the item row stored at this stat into its start index in ITEM_DATA, twelve shorts per
     * row.
     */
    public final int statOffset(int offset) {
        return stats[offset] * 12;
    }

    /**
     * Returns -1 when already at the table's last level, 0 when no level is gained, or else the
     * new level.
     */
    public final int addExperience(int n) {
        int level = stats[0];
        int result;
        // At the final table level experience stays unchanged.
        if (level == GameTables.EXP_TABLE.length - 1) {
            result = -1;
        } else {
            int exp;
            if ((exp = n + stats[1]) >= GameTables.EXP_TABLE[level]) {
                // Spends experience across as many levels as it covers; with EXP_TABLE[3] = 100
                // and EXP_TABLE[4] = 150, level 3 with 140 experience becomes level 4 with 40.
                while (exp >= GameTables.EXP_TABLE[level]) {
                    exp -= GameTables.EXP_TABLE[level];
                    level++;
                    if (level == GameTables.EXP_TABLE.length - 1)
                        exp = 0;
                }
                // Hard mode caps at 99; otherwise the cap is maxLevel with experience pinned to
                // that level's threshold.
                if (hardMode) {
                    if (level >= 99) level = 99;
                } else if (level > maxLevel) {
                    level = maxLevel;
                    exp = GameTables.EXP_TABLE[maxLevel];
                }
                stats[0] = (short) level;
                // Raising a level also refills every current stat to its new maximum.
                updateAllStats(false);
                result = level;
            } else {
                result = 0;
            }
            stats[1] = (short) exp;
        }
        return result;
    }

    /**
     * First bumps the counter of every item slot j whose value at stats[30 + 2j] is positive, then
     * bumps the first counter that equals the first argument.
     */
    public final void recordKill(int value, int unused) {
        for (int j = 0; j < stats[29]; j++) {
            if (stats[30 + j * 2] > 0)
                levelCounters[j]++;
        }
        for (int j = 0; j < levelCounters.length; j++) {
            if (levelCounters[j] == value) {
                levelCounters[j]++;
                break;
            }
        }
    }

    /**
     * Appends to the item list and raises the count; with 24 slots, count 24 is the last usable
     * one.
     */
    public final void addItem(int item) {
        stats[30 + stats[29]] = (short) item;
        ++stats[29];
    }

    /**
     * Adds a signed change through setItemCount's 0 to 99 clamp.
     */
    public static final int addItemCount(int type, int n) {
        return setItemCount(type, n + itemCounts[type]);
    }

    /**
     * Clamps to 0 to 99 before storing in the byte array; for example, 120 becomes 99.
     */
    public static final int setItemCount(int type, int n) {
        if (n <= 0)
            n = 0;
        else if (n > 99)
            n = 99;
        itemCounts[type] = (byte) n;
        return n;
    }

    /**
     * Type 0 reads gold, and types outside the item table read 0.
     */
    public static final int getItemCount(int type) {
        if (type == 0) return gold;
        if (type <= 0 || type >= itemCounts.length)
            return 0;
        return itemCounts[type];
    }

    /**
     * Takes the first empty slot; if the team is full, nothing happens and the call returns.
     */
    public final void joinTeam(int team) {
        Actor array[] = teams[team];
        int slot;
        for (slot = 0; slot < array.length; slot++) {
            if (array[slot] == null) {
                array[slot] = this;
                teamCounts[team] = slot + 1;
                break;
            }
        }
        if (slot == array.length) return;
        syncPosition();
        // Joining the party also resets the leader and the camera target, and a member that is not
        // the leader is hidden and paused.
        if (team == 0) {
            leader = array[0];
            Camera.target = leader;
            if (this != leader) {
                visible = false;
                active = false;
            }

            selectAsLeader();
        }
    }

    /**
     * Removes this actor and shifts later members down one slot; an actor not on the team leaves
     * the order unchanged.
     */
    public final void leaveTeam(int team) {
        int count = 0;
        Actor ActorArray[] = teams[team];
        boolean flag = false;
        for (int j = 0; j < ActorArray.length; j++) {
            if (ActorArray[j] == null) break;
            count++;
            if (ActorArray[j] == this) {
                flag = true;
                count--;
            }
            if (flag) {
                // From the removed slot onward each slot takes its successor, and the last slot
                // becomes null.
                ActorArray[j] = j < ActorArray.length - 1 ? ActorArray[j + 1] : null;
            }
        }
        teamCounts[team] = count;
        if (team == 0) {
            leader = ActorArray[0];
            Camera.target = leader;
        }
    }

    /**
     * Enemy-side actors with a script id are recycled rather than destroyed, and every slot is
     * emptied.
     */
    public static final void clearTeam(int team) {
        Actor[] group = teams[team];
        for (int i = 0; i < group.length; i++) {
            Actor actor;
            if ((actor = group[i]) == null) break;
            if (team == 1 && actor.scriptId >= 0) {
                actor.recycle(false);
            } else
                actor.destroy(false);
            group[i] = null;
        }
        teamCounts[team] = 0;
    }

    /**
     * State 0 is free walking from keys or the pointer, state 3 plays an attack, and state 4
     * counts down scriptPos to return to action 0.
     */
    public final void updateIdle() {
        switch (state) {
            case 0:
                boolean walking = false;
                // A pointer press on the marked object sends one key; otherwise it sends a
                // direction key along the longer axis from the leader.
                if (Screen.isPressed(63)) {
                    int tapX = Screen.pointerX + Camera.x;
                    int tapY = Screen.pointerY + Camera.y;
                    int key;
                    if (nearestNpc != null && MathUtil.contains(nearestNpc.bounds, tapX, tapY)) {
                        key = 16388;
                    } else {
                        int dx = tapX - leader.x;
                        int dy = tapY - leader.y;
                        // Compares squared offsets; for example, dx 30 and dy -10 give 900 > 100,
                        // so a horizontal key is chosen by the sign of dx.
                        if (dx * dx > dy * dy) {
                            key = dx >= 0 ? 16387 : 16386;
                        } else {
                            key = dy >= 0 ? 16385 : 16384;
                        }
                    }
                    Screen.pushKey(0, key);
                    Screen.pushKey(4, key);
                }
                // The first held direction key wins, and later keys are ignored this frame.
                for (int j = 0; j < directionKeys.length; j++) {
                    if (Screen.isPressed(directionKeys[j])) {
                        setAnim(4 + j, 1039);
                        walking = true;
                        break;
                    }
                }
                // With no key held, the standing animation keeps the current facing offset 0 to 3.
                if (!walking) setAnim(0 + directionOffset(anim), 1039);
                findNearestNpc();
                return;
            // While props[0] differs from x, hit effects are shown; the hit frame applies
            // damage once, and the end of the animation with a finished target stops camera
            // effects.
            case 3:
                if (props[0] - x != 0) showHitEffects();
                if (hitFrame) {
                    hitFrame = false;
                    startAttacks();
                }
                if (animDone && followTarget.isFinished()) {
                    Camera.stopShake();
                    Camera.stopFlash();
                    pendingAction = 0;
                    return;
                }
                break;
            // Returns to action 0 once the animation is done and scriptPos has counted down to
            // zero.
            case 4:
                if (animDone && --scriptPos <= 0) pendingAction = 0;
                break;
        }
    }

    /**
     * Scans every object for the closest one with flag bit 18, then places or hides the overlay
     * marker.
     */
    public final void findNearestNpc() {
        nearestNpc = null;
        Actor actor = (Actor) first;
        // Only objects nearer than 50 units qualify, and ties keep the earlier object.
        int nearest = 50;
        for (; actor != null; actor = (Actor) actor.next) {
            int dist;
            if ((actor.flags & 1 << 18) != 0 && (dist = MathUtil.distance(
                    actor.x - x, actor.y - y)) < nearest) {
                nearest = dist;
                nearestNpc = actor;
            }
        }
        if (nearestNpc != null) {
            overlayActor.visible = true;
            // Pickups of type 25 are tracked but their marker is hidden.
            switch (nearestNpc.type) {
                case 25:
                    overlayActor.visible = false;
                    break;
            }
            overlayActor.setAnim(0, 1024);
            overlayActor.setPosition(nearestNpc.x, nearestNpc.y, false);
            return;
        }
        overlayActor.visible = false;
    }

    /**
     * State 0 wanders and starts a chase, state 1 chases until the encounter starts, and state 3
     * plays an attack as in updateIdle.
     */
    public final void updateFollow() {
        switch (state) {
            case 0:
                tickMove(30);
                // A chase starts only when the leader is inside this actor's area, closer than 50
                // units and encounters are enabled; the leader is paused until the battle
                // resolves.
                if (!playerControlled && MathUtil.intersects(area, leader.bounds)
                        && MathUtil.distance(x - leader.x, y - leader.y) < 50 && GameState.encountersEnabled) {
                    state = 1;
                    leader.active = false;
                    pursue(leader);
                    return;
                }
                break;
            // Contact is a distance under 20 units.
            case 1:
                if (MathUtil.distance(x - leader.x, y - leader.y) < 20) {
                    startEncounter();
                    return;
                }
                break;
            // Applies damage on the hit frame and queues action 0 once both animations are done.
            case 3:
                if (props[0] - x != 0)
                    showHitEffects();
                if (hitFrame) {
                    hitFrame = false;
                    startAttacks();
                }
                if (animDone && followTarget.isFinished()) {
                    Camera.stopShake();
                    Camera.stopFlash();
                    pendingAction = 0;
                }
                break;
        }
    }

    /**
     * Rolls 0 to 31 and scans the template's (threshold, attack row) pairs from the end down; the
     * first threshold at or below the roll wins, and with none offset 0 means the basic attack.
     */
    public final void chooseAttack() {
        int roll = randomInt(32);
        short[] data = GameTables.ACTOR_DATA[stats[28]];
        GameState.attackOffset = 0;
        // For example, with a pair (16, row 7) at the end, a roll of 20 picks row 7, so the offset
        // is 84.
        for (int i = data.length - 2; i > 28; i -= 2) {
            if (roll >= data[i]) {
                GameState.attackOffset = data[i + 1] * 12;
                break;
            }
        }
        // The first short of the chosen row becomes this actor's damage field, which computeDamage
        // adds to every hit it deals.
        damage = GameTables.ITEM_DATA[GameState.attackOffset + 0];
    }

    /**
     * Records this actor as the current enemy before handing control to GameState.
     */
    public final void startEncounter() {
        activeEnemy = this;
        GameState.startBattle(0);
    }

    /**
     * Needs a battle door (type 21 whose props[0] minus x is 2) around this actor and a linked
     * door to stage the fight at; otherwise the leader resumes and this actor is removed.
     */
    public final void beginBattle() {
        Actor gate;
        if ((gate = findBattleDoor()) != null) {
            // Saved before selectActorById moves the leader, so endScene can restore the spot.
            battleStartX = leader.x;
            battleStartY = leader.y;
            battleDoor = gate;
            Actor entry;
            if ((entry = selectActorById(gate.linkedDoorId())) != null) {
                stageBattle(entry, this);
                return;
            }
        }
        leader.active = true;
        destroy(false);
    }

    /**
     * Counts scriptPos down each call and reports done when it reaches zero and the actor is in
     * state 2, or has no HP.
     */
    public final boolean isFinished() {
        if (--scriptPos <= 0 && (state == 2 || getStat(8) <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * A skill row needs a positive offset, a positive third short and a non-negative fourth;
     * otherwise the template's basic attack values are used.
     */
    public final void showHitEffects() {
        scriptPos = 0;
        boolean useSkill = GameState.attackOffset > 0
                && GameTables.ITEM_DATA[GameState.attackOffset + 2] > 0
                && GameTables.ITEM_DATA[GameState.attackOffset + 3] >= 0;
        boolean useBasic = !useSkill;
        // A row whose seventh short is -2 hits every living member of one team, team 1 when
        // GameState.enemyTurn is set.
        if (GameTables.ITEM_DATA[GameState.attackOffset + 6] == -2) {
            if (useSkill) {
                int team = GameState.enemyTurn ? 1 : 0;
                for (int j = 0; j < teamCounts[team]; j++) {
                    Actor actor;
                    if ((actor = teams[team][j]).getStat(8) > 0) {
                        actor.showEffect(GameTables.ITEM_DATA[GameState.attackOffset + 2],
                                GameTables.ITEM_DATA[GameState.attackOffset + 3], false, true);
                    }
                }
            }
        } else {
            if (useSkill) {
                followTarget.showEffect(GameTables.ITEM_DATA[GameState.attackOffset + 2],
                        GameTables.ITEM_DATA[GameState.attackOffset + 3], false, true);
            }
            if (useBasic) {
                followTarget.showEffect(GameTables.BASIC_ATTACK[stats[28]][0],
                        GameTables.BASIC_ATTACK[stats[28]][1], false, true);
            }
        }
    }

    /**
     * Each target gets a countdown of 5 and its damage, then plays action 5 when HP reaches 0,
     * action 9 when defending, or action 4.
     */
    public final void startAttacks() {
        scriptPos = 0;
        if (GameTables.ITEM_DATA[GameState.attackOffset + 6] == -2) {
            int j = GameState.enemyTurn ? 1 : 0;
            for (int k = 0; k < teamCounts[j]; k++) {
                Actor actor;
                if ((actor = teams[j][k]).getStat(8) > 0) {
                    actor.scriptPos = 5;
                    actor.damage = computeDamage(this, actor);
                    actor.lastOpcode = 0;
                    if (actor.addStat(8, actor.damage) <= 0) {
                        actor.runAction(5);
                    } else {
                        actor.runAction(actor.defending ? 9 : 4);
                    }
                    // Targets are hit in order, so followTarget ends on the last living member.
                    followTarget = actor;
                }
            }
        } else {
            followTarget.scriptPos = 5;
            followTarget.damage = computeDamage(this, followTarget);
            followTarget.lastOpcode = 0;
            // In a forced battle a single-target hit always changes HP by exactly -1.
            if (GameState.forcedBattle)
                followTarget.damage = -1;
            if (followTarget.addStat(8, followTarget.damage) <= 0)
                followTarget.runAction(5);
            else
                followTarget.runAction(followTarget.defending ? 9 : 4);
        }
        // Bit 0 of the row's second short flashes the screen and bit 1 shakes it.
        if ((GameTables.ITEM_DATA[GameState.attackOffset + 1] & 1) != 0)
            Camera.flash();
        if ((GameTables.ITEM_DATA[GameState.attackOffset + 1] & 2) != 0)
            Camera.shake();
    }

    /**
     * Adding the maximum always fills to the cap, because setStat clamps, so HP and the second
     * stat end full.
     */
    public static final void restoreAll() {
        for (int j = 0; j < teamCounts[0]; j++) {
            Actor actor = teams[0][j];
            actor.addStat(8, actor.getStat(9));
            actor.addStat(13, actor.getStat(14));
            actor.runAction(0);
        }
    }

    /**
     * Rolls 0 to 99; a non-zero roll at or below the first short of this actor's first equipped
     * item's row is a critical and returns its second short as bonus power.
     */
    public final int rollCritical() {
        int j;
        if ((j = randomInt(100)) > 0 && j <= GameTables.ITEM_DATA[statOffset(2)]) {
            criticalFlag = true;
            return GameTables.ITEM_DATA[statOffset(2) + 1];
        }
        return 0;
    }

    /**
     * Returns a signed HP change, usually negative; a player hit uses power squared and a
     * non-player hit uses base attack squared, both divided by the target's stat 23.
     */
    public final int computeDamage(Actor attacker, Actor target) {
        int bonus = rollCritical();
        int power = attacker.getStat(18) + bonus;
        int attack = attacker.getStat(18);
        // Status 14 costs 10 power per attack and counts down one use; a power that goes negative
        // becomes 1.
        if (attacker.statusEffect == 14) {
            if (--attacker.statusTimer <= 0) {
                attacker.statusEffect = -1;
            }
            power -= 10;
            if (power < 0) power = 1;
        }
        // For example, power 20 against stat 23 of 10 gives 20 * 20 * 2 / 10 + 1 = 81.
        int damage = power * power * 2 / target.getStat(23) + 1;
        // Non-player attackers ignore the critical bonus and status 14: attack 20 against 10 gives
        // 400 / 10 / 2 + 1 = 21, tripled when the roll falls strictly between 20 and 30.
        if (!attacker.playerControlled) {
            damage = attack * attack / target.getStat(23) / 2 + 1;
            int roll;
            if ((roll = MathUtil.randomRange(0, 100)) > 20 && roll < 30) {
                damage *= 3;
            }
        }
        int result;
        if (damage <= 0) {
            result = 1;
        } else {
            // Varies damage by about a quarter; for 81 the spread is 20, so randomInt(20) - 10
            // gives 71 to 90 before the extra 0 or 1.
            int spread;
            if ((spread = damage >> 2) > 0)
                damage += randomInt(spread) - (spread >> 1);
            result = damage + randomInt(2);
            // Defending halves the damage with a right shift, so 81 becomes 40.
            if (target.defending)
                result >>= 1;
        }
        // Negates the result, using at least 1, and adds the attacker's own damage field.
        int total = -(result <= 0 ? 1 : result) + attacker.damage;
        // A target under status 13 has the attacker's power taken off its timer, and the effect
        // ends if the timer falls below zero.
        if (target.statusEffect == 13) {
            target.statusTimer -= power;
            if (target.statusTimer < 0) {
                target.effectVisible = false;
                target.statusEffect = -1;
            }
        }
        // Only hits from player-controlled attackers are scaled by damageScale.
        int scale = 1;
        if (attacker.playerControlled) {
            scale = damageScale;
        }
        return total * scale;
    }

    /**
     * Horizontal speed takes priority over vertical speed when both are set.
     */
    public final void updateMoveMode() {
        if (speedX != 0) moveMode = 1;
        else if (speedY != 0) moveMode = 2;
        else moveMode = 0;
    }

    /**
     * Still actors wait n ticks of stateTimer and then walk the other way; moving ones stop at the
     * edge of their area or when blocked.
     */
    public final void tickMove(int n) {
        if (moveMode == 0) return;
        if (speedX == 0 && speedY == 0) {
            if (++stateTimer >= n) {
                // Flips the low facing bit and adds 4 to reach the walk animation; for example,
                // standing 2 becomes walk 7.
                setAnim(((anim & 1) != 0 ? anim - 1 : anim + 1) + 4, 15);
            }
        } else if (!MathUtil.contains(area, x + (speedX >> 8), y + (speedY >> 8)) ||
                blocked != 0) {
            stopMoving();
        }
    }

    /**
     * Only a moving actor switches from walk to stand, by subtracting 4, and restarts its wait
     * timer.
     */
    public final void stopMoving() {
        if (speedX != 0 || speedY != 0) {
            setAnim(anim - 4, 15);
            stateTimer = 0;
        }
    }

    /**
     * Faces the target, switches to the walk animation and heads straight for it.
     */
    public final void pursue(Actor target) {
        face(target);
        setAnim(anim + 4, 15);
        int speed;
        // The speed magnitude comes from the base speed; when both base speeds are zero it is 256
        // * 5, on the same 8-bit scale moveTeam uses.
        if ((speed = baseSpeedX != 0 ? baseSpeedX : baseSpeedY) < 0) {
            speed = -speed;
        } else if (speed == 0) {
            speed = 256 * 5;
        }
        // The heading is the angle to the target, split into x and y speed parts.
        int angle = MathUtil.angle(target.x - x, target.y - y, true);
        setSpeedX(MathUtil.projectX(speed, angle));
        setSpeedY(MathUtil.projectY(speed, angle));
    }

    /**
     * Stops, then faces the given actor while keeping the animation group.
     */
    public final void face(Actor actor) {
        stopMoving();
        setAnim(computeDirection(actor, anim), 15);
    }

    /**
     * Makes both actors face each other.
     */
    public final void interactWith(Actor actor) {
        face(actor);
        actor.face(this);
    }

    /**
     * Within 10 units horizontally it picks vertical facing, offset 2 when the target has greater
     * y and 3 otherwise; else offset 1 when the target has greater x and 0 otherwise.
     */
    public final int computeDirection(Actor target, int animation) {
        int base = baseDirection(animation);
        int dx = target.x - x;
        int dy = target.y - y;
        return dx < 10 && dx > -10 ? base + (dy > 0 ? 2 : 3) : base + (dx > 0 ? 1 : 0);
    }

    /**
     * Clears the two facing bits to give the start of the animation group of four.
     */
    public static final int baseDirection(int i) {
        return i & ~3;
    }

    /**
     * Keeps the two facing bits, 0 to 3.
     */
    public static final int directionOffset(int i) {
        return i & 3;
    }

    /**
     * A door only acts when its bounds fully enclose the leader's.
     */
    public final void checkProximity() {
        if (!MathUtil.encloses(bounds, leader.bounds))
            return;
        tryEnter();
    }

    /**
     * The value props[0] minus x selects the door kind: 0 enters at once, 1 needs a key or reach
     * and also ends player control, and other values do nothing here.
     */
    public final void tryEnter() {
        switch (props[0] - x) {
            // Kind 1 enters only when key 32772 or 16389 is down, or the leader is within reach.
            case 1:
                if (!Screen.isDown(32772) &&
                        !Screen.isDown(16389) && !inReach(REACH_STEPS)) {
                    return;
                }
                // Falls through into the kind 0 handling.
                GameState.playerControlled = false;
            case 0: {
                // props[1] minus y gives a target map; 0 to mapCount loads that map and remembers
                // the linked door for placeParty.
                int mapId = props[1] - y;
                int enterId = linkedDoorId();
                if (mapId >= 0 && mapId <= GameState.mapCount) {
                    Camera.loadMap(mapId);
                    arrivalDoor = enterId;
                    return;
                }
                // Any other value stays on this map and moves the leader to the linked door.
                selectActorById(enterId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finds the type 21 door with the id and moves the leader onto it; the camera is bounded by
     * that door's area when its props[2] minus x is positive, else by door 0's. Returns null when
     * no door matches.
     */
    public static final Actor selectActorById(int doorId) {
        Actor actor;
        if ((actor = (Actor) findByType(21, doorId)) != null) {
            leader.setPosition(actor.x, actor.y, true);
            if (actor.props[2] - actor.x > 0)
                setCameraBounds(actor);
            else setCameraBounds(null);
        } else {
            setCameraBounds(null);
        }
        return actor;
    }

    /**
     * Flips the lowest bit, so door ids pair up: 6 links to 7 and 7 to 6.
     */
    public final int linkedDoorId() {
        return (anim & 1) == 0 ? anim + 1 : anim - 1;
    }

    /**
     * After a door-triggered map load it halts the party and moves it to the arrival door;
     * otherwise it restores the party from save slot pages starting at 2, then creates a hidden
     * overlay marker.
     */
    public static final void placeParty() {
        if (arrivalDoor >= 0) {
            for (int j = 0; j < teamCounts[0]; j++)
                teams[0][j].halt();
            selectActorById(arrivalDoor);
            arrivalDoor = -1;
        } else {
            setCameraBounds(null);
            // Load mode -2 restores without demo data, and any other mode passes the current
            // hero's demo entry.
            if (GameState.loadMode == -2) {
                loadGame(GameState.saveNames[GameState.saveSlot], 2, 2, null);
            } else {
                loadGame(GameState.saveNames[GameState.saveSlot], 2, 2, GameState.demoData[GameState.heroIndex]);
            }
        }
        overlayActor = (Actor) spawn(24, -1, 0, 0);
        overlayActor.syncPosition();
        overlayActor.visible = false;
    }

    /**
     * The party and item counts are cleared only when no door arrival is pending; the enemy team
     * is always cleared.
     */
    public static final void resetParty() {
        nearestNpc = null;
        if (arrivalDoor == -1) {
            leader = null;
            clearTeam(0);
            for (int i = 0; i < itemCounts.length; i++)
                itemCounts[i] = 0;
        }
        clearTeam(1);
    }

    /**
     * A null object falls back to door 0; the object's area, inflated by 15, becomes the camera
     * bounds, and with no object the bounds are cleared.
     */
    public static final void setCameraBounds(GameObject o) {
        if (o == null) o = findByType(21, 0);
        if (o != null) {
            int[] r = MathUtil.inflate(o.area, 15, false);
            Camera.setBounds(r[0], r[1], r[2], r[3], 0);
            return;
        }
        Camera.clearBounds();
    }

    /**
     * Returns the first battle door (type 21 with props[0] minus x equal to 2) whose area contains
     * this actor, or null.
     */
    public final Actor findBattleDoor() {
        for (GameObject go = GameObject.first; go != null; go = go.next) {
            if (go.type == 21 && go.props[0] - go.x == 2 && MathUtil.contains(go.area, x, y))
                return (Actor) go;
        }
        return null;
    }

    /**
     * Stages a battle: moves the camera to the door, replaces team 1 with new enemies, lays out
     * both teams facing each other and enters battle mode.
     */
    public static final void stageBattle(Actor door, Actor enemy) {
        Camera.scrollTo(door.x, door.y);
        Camera.setBattleView(true);
        enemy.setLocked(true);
        clearTeam(1);

        // The enemy's type selects its summonTable row; types below summonBase or beyond the table
        // have no row.
        int minType = summonTable[enemy.type - summonBase][0];
        int maxType = summonTable[enemy.type - summonBase][1];
        int range = summonTable[enemy.type - summonBase][2];
        // Template flag bit 1 means a fixed opponent: the scripted group if set, otherwise one
        // copy of this enemy's type.
        if (enemy.hasFlag(0, 1)) {
            if (summonGroup != -1) {
                if (summonTable[summonGroup] != null) {
                    for (int j = 0; j < summonTable[summonGroup].length; j++) {
                        if (summonTable[summonGroup][j] != -1) {
                            ((Actor) spawn(summonTable[summonGroup][j], -1, 0, 0)).joinTeam(1);
                        }
                    }
                }
            } else {
                ((Actor) spawn(enemy.type, -1, 0, 0)).joinTeam(1);
            }
        } else if (summonGroup != -1) {
            if (summonTable[summonGroup] != null) {
                for (int j = 0; j < summonTable[summonGroup].length; j++) {
                    if (summonTable[summonGroup][j] != -1) {
                        ((Actor) spawn(summonTable[summonGroup][j], -1, 0, 0)).joinTeam(1);
                    }
                }
            }
        } else {
            // Spawns randomInt(range) + 1 enemies, plus one more with a party of two or more; with
            // range 0 in rows 0 to 11 that is 1 or 2, and joinTeam ignores any past three.
            int count = randomInt(range);
            if (teamCounts[0] > 1) {
                count++;
            }
            for (int k = 0; k < count + 1; k++) {
                ((Actor) spawn(MathUtil.randomRange(minType, maxType), -1, 0, 0)).joinTeam(1);
            }
        }
        leaderFacing = directionOffset(leader.anim);
        // Splits a quarter of the screen height into even gaps per side; for example, height 320
        // with a party of 2 gives 320 / 12 = 26.
        int partyGap = Screen.height / (4 * (teamCounts[0] + 1));
        int enemyGap = Screen.height / (4 * (teamCounts[1] + 1));
        int partyY = Screen.height - Screen.height / 2 + partyGap - 30;
        int enemyY = Screen.height - Screen.height / 2 + enemyGap - 30;
        // Enemies are placed from the left and the party mirrored from the right; width 240 gives
        // enemy x 40, 60, 40 and party x 200, 180, 200 relative to the camera.
        int offsetX = Screen.width / 6 + 30;
        int[] deltaX = {30, -20, 20};

        // Rows move down by the gap plus 15; with the example above, party y goes 156, 197, 238,
        // and empty slots are skipped by placeActor.
        for (int j = 0; j < 3; j++) {
            offsetX -= deltaX[j];
            placeActor(teams[1][j], teams[0][0], Camera.x + offsetX,
                    Camera.y + enemyY);
            placeActor(teams[0][j], teams[1][0], Camera.x + Screen.width - offsetX,
                    Camera.y + partyY);
            partyY += partyGap + 15;
            enemyY += enemyGap + 15;
        }
        GameState.setBattle(true, 0);
        // Clears the scripted group so that the next encounter is random again.
        summonGroup = -1;
    }

    /**
     * Null slots are ignored; each placed actor faces the other side's first member, is shown and
     * active, drops defence and status, and plays action 0.
     */
    public static final void placeActor(Actor actor, Actor opponent, int px, int py) {
        if (actor == null) return;
        actor.setPosition(px, py, true);
        if (opponent != null) {
            actor.face(opponent);
        }

        actor.active = true;
        actor.visible = true;
        actor.defending = false;
        actor.statusEffect = -1;
        actor.runAction(0);
    }

    /**
     * With returnCamera, it clears enemies, keeps only the leader visible, revives fallen members
     * at 1 HP and puts the leader back where the battle began; otherwise it loads map -2.
     */
    public static final void endScene(boolean returnCamera) {
        GameState.setBattle(false, 0);
        if (returnCamera) {
            clearTeam(1);
            for (int j = 0; j < teamCounts[0]; j++) {
                Actor actor = teams[0][j];

                if (j > 0) {
                    actor.active = false;
                    actor.visible = false;
                }

                // Fallen members come back with 1 HP rather than staying at 0.
                if (actor.getStat(8) <= 0) {
                    actor.setStat(8, 1);
                }
                actor.runAction(6);
                actor.effectVisible = false;
            }
            // Restores camera bounds through the battle door's id, then overrides the leader's
            // position with the spot saved in beginBattle.
            selectActorById(battleDoor.anim);
            leader.setAnim(baseDirection(leader.anim) + leaderFacing, 15);
            leader.setPosition(battleStartX, battleStartY, true);
            Camera.setBattleView(false);
            Camera.scrollTo(battleStartX, battleStartY);
            return;
        }
        Camera.loadMap(-2);
    }

    /**
     * True when no counted member has HP above 0; an empty team counts as all dead.
     */
    public static final boolean allDead(int j) {
        Actor[] ActorArray = teams[j];
        for (int k = 0; k < teamCounts[j]; k++) {
            if (ActorArray[k] == null) break;
            if (ActorArray[k].getStat(8) > 0) return false;
        }

        return true;
    }

    /**
     * Returns true as soon as a counted member has 0 or less HP, and false when every member is
     * above 0 or the team is empty.
     */
    public static final boolean anyDead(int j) {
        Actor[] ActorArray = teams[j];
        for (int k = 0; k < teamCounts[j]; k++) {
            if (ActorArray[k] == null) break;
            if (ActorArray[k].getStat(8) <= 0) return true;
        }

        return false;
    }

    /**
     * Reads the slot directly, so it may be null past the team's count.
     */
    public static final Actor actorAt(int team, int index) {
        return teams[team][index];
    }

    /**
     * Finds the index of the actor before/after the given actor.
     * @param team team to search
     * @param currentIndex index of current actor
     * @param offset step added to the index, wrapping around the team
     * @param includeDead if false then skip this actor if dead
     * @return index of left/right actor
     */
    public static final int nextIndex(int team, int currentIndex, int offset, boolean includeDead) {
        if (offset == 0) return currentIndex;
        // With includeDead false, at least one living member must exist, or this loop never ends.
        do {
            currentIndex = MathUtil.wrap(currentIndex + offset, teamCounts[team]);
        } while (!includeDead && teams[team][currentIndex].getStat(8) <= 0);
        return currentIndex;
    }

    /**
     * Pick a random actor on the team.
     * @param team team to search
     * @param includeDead false for don't include dead actors
     * @return random actor
     */
    public static final Actor randomActor(int team, boolean includeDead) {
        // Starts one before a random index so that the first step lands on it: with three members,
        // randomInt gives 0 to 2, the start is -1 to 1 and the first candidate is 0 to 2.
        return teams[team][nextIndex(team, randomInt(teamCounts[team]) - 1, 1, includeDead)];
    }

    /**
     * Returns the first member that is alive (or any member when includeDead), and 0 when none
     * qualifies.
     */
    public static final int firstIndex(int team, boolean includeDead) {
        Actor[] ActorArray = teams[team];
        for (int j = 0; j < teamCounts[team]; j++) {
            if (ActorArray[j] == null) break;
            if (includeDead || ActorArray[j].getStat(8) > 0) return j;
        }

        return 0;
    }

    /**
     * Like firstIndex but also requires the member to be within reach, and returns -1 when none
     * qualifies.
     */
    public static final int firstUsable(int team, boolean includeDead) {
        Actor[] ActorArray = teams[team];
        for (int j = 0; j < teamCounts[team]; j++) {
            if (ActorArray[j] == null) break;
            if ((includeDead || ActorArray[j].getStat(8) > 0) && ActorArray[j].inReach(REACH_STEPS)) return j;
        }
        return -1;
    }

    public static final void clearDefending(int team) {
        for (int j = 0; j < teamCounts[team]; j++) {
            teams[team][j].defending = false;
        }
    }

    /**
     * Clears each member's damage and lastOpcode.
     */
    public static final void clearDamage(int team) {
        for (int i = 0; i < teamCounts[team]; i++) {
            teams[team][i].damage = 0;
            teams[team][i].lastOpcode = 0;
        }
    }

    /**
     * Shifts every member by whole units, converted to the 8-bit fixed-point scale with a left
     * shift.
     */
    public static final void moveTeam(int team, int dx, int dy) {
        for (int j = 0; j < teamCounts[team]; j++) {
            teams[team][j].moveBy(dx << 8, dy << 8, false);
        }
    }

    /**
     * Runs the action only on members with HP above 0.
     */
    public static final void applyToAlive(int team, int action) {
        for (int j = 0; j < teamCounts[team]; j++) {
            if (teams[team][j].getStat(8) > 0) {
                teams[team][j].runAction(action);
            }
        }
    }

    /**
     * For each enemy with a drop row, adds two level-scaled reward totals and rolls one item;
     * stops once three distinct items are listed.
     */
    public static final void computeRewards() {
        rewardCount = 0;
        rewards[0] = 0;
        rewards[1] = 0;
        Actor[] enemy = teams[1];
        for (int j = 0; j < teamCounts[1]; j++) {
            // Stat 1 of an enemy selects its DROP_TABLE row, and a negative value means no
            // rewards.
            int dropRow = enemy[j].getStat(1);
            int level = enemy[j].getStat(0);
            if (dropRow >= 0) {
                short[] drops = GameTables.DROP_TABLE[dropRow];
                // For example, row values 10 and 6 at level 4 add 40 and 12.
                rewards[0] += drops[0] * level;
                rewards[1] += drops[1] * level / 2;
                // The roll lands in the enemy's level band of 32: level 3 gives 64 + 0 to 31, that
                // is 64 to 95.
                int rnd = randomInt(32) + (level - 1 << 5);
                // Reads (low, item, high) triples from the end of the row down to index 2; a roll
                // within low to high wins that item.
                for (int k = drops.length - 3; k > 1; k -= 3) {
                    if (drops[k] <= rnd && rnd <= drops[k + 2]) {
                        // m is the first free pair slot, so the found item is counted once or
                        // added as a new pair.
                        int m = (rewardCount << 1) + 2;
                        int i;
                        for (i = 2; i < m; i += 2) {
                            if (rewards[i] == drops[k + 1]) {
                                rewards[i + 1]++;
                                i = -1;
                                break;
                            }
                        }
                        if (i > 0) {
                            rewards[m] = drops[k + 1];
                            rewards[m + 1] = 1;
                            // Three pairs fill all eight slots, so the whole computation ends
                            // there.
                            if (++rewardCount >= 3)
                                return;
                        }
                    } else if ((rnd & ~0x1f) > (drops[k + 2] & ~0x1f)) {
                        // retry the same entry one level lower
                        rnd -= 32;
                        k += 3;
                    }
                }
            }
        }
    }

    /**
     * Scans the template's (key, value) pairs from index 28 and returns the first value whose key
     * matches, or -1.
     */
    public final int findSpawnValue(int val) {
        short[] template = GameTables.ACTOR_DATA[stats[28]];
        for (int k = 28; k < template.length; k += 2) {
            if (template[k] == val) {
                return template[k + 1];
            }
        }
        return -1;
    }

    /**
     * Adds every template item whose level threshold is at or below the given level; for example,
     * thresholds 1 and 5 at level 3 add only the first item.
     */
    public final void addDrops(int level) {
        short[] template = GameTables.ACTOR_DATA[stats[28]];
        for (int k = 28; k < template.length; k += 2) {
            if (k + 1 >= template.length) break;
            if (template[k] <= level) {
                addItem(template[k + 1]);
            }
        }
    }

    /**
     * Tests the given bits of the template short at 28 + offset; a template too short to have it
     * reports false.
     */
    public final boolean hasFlag(int offset, int flag) {
        short[] template = GameTables.ACTOR_DATA[stats[28]];
        if (template.length <= 28 + offset)
            return false;
        if ((template[28 + offset] & flag) != 0)
            return true;
        return false;
    }

    /**
     * Cuts text into fixed chunks of as many full-width glyphs as fit across the screen minus 20;
     * empty text gives an empty array.
     */
    public final String[] wrapText(String text) {
        int width = Screen.width - 20;
        int wordWidth = Screen.font.stringWidth("游");
        // For example, width 240 and a 12-pixel glyph give 220 / 12 = 18 per line, so 40
        // characters become lines of 18, 18 and 4.
        int n = width / wordWidth;
        int count;
        if ((text.length() % n) == 0) {
            count = text.length() / n;
        } else {
            count = text.length() / n + 1;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            if (i < count - 1) {
                result[i] = text.substring(i * n, (i + 1) * n);
            } else {
                result[i] = text.substring(i * n, text.length());
            }
        }
        return result;
    }

    /**
     * Splits at each '+' and then wraps each part; consecutive '+' marks give empty parts, which
     * wrapText turns into no lines at all.
     */
    public final String[] splitLines(String text) {
        // first pass: split at '+'
        Vector vector = new Vector();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '+') {
                buffer.append(text.charAt(i));
            }
            // A part ends at a '+' or at the last character, so a trailing '+' does not add an
            // empty part.
            if (text.charAt(i) == '+' || i == text.length() - 1) {
                vector.addElement(buffer.toString());
                buffer = new StringBuffer();
            }
        }
        String[] strings = new String[vector.size()];
        int i;
        for (i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        // second pass: wrap each part to the screen width
        for (i = 0; i < strings.length; i++) {
            String[] stringlines = wrapText(strings[i]);
            for (int j = 0; j < stringlines.length; j++) {
                vector.addElement(stringlines[j]);
            }
        }
        strings = new String[vector.size()];
        for (i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        return strings;
    }

    /**
     * Linear search of specialIds.
     */
    public final boolean isSpecialId(int id) {
        for (int j = 0; j < specialIds.length; j++) {
            if (specialIds[j] == id)
                return true;
        }
        return false;
    }

    /**
     * Returns the distance from start to the first match, not its index; with no match it returns
     * 0, which would leave the script cursor in place.
     */
    public final int indexOfValue(short src[], int start, int val) {
        int length = src.length;
        int n = 0;
        for (int m = start; m < length; m++, n++) {
            if (src[m] == val) return n;
        }
        return 0;
    }

    /**
     * In state 0 it waits for the leader to enter the area and the right key or idle conditions;
     * then it runs opcodes in one frame until one waits or yields, resuming at scriptPos next
     * frame.
     */
    public final void runScript() {
        if (state == 0) {
            boolean flag = false;
            // Special ids need key 32772 and no other busy script; other ids start on contact.
            if (MathUtil.intersects(area, leader.bounds)) {
                if (isSpecialId(anim) && Screen.isDown(32772) && !scriptBusy)
                    flag = true;
                if (!isSpecialId(anim))
                    flag = true;
            }
            // A trigger whose flag bit is already set never starts again.
            if (!MathUtil.intersects(area, leader.bounds) || hasFlagBit(anim) || !flag) {
                return;
            }
            state = 1;
            lastOpcode = -1;
            scriptBusy = true;
            syncPosition();
        }
        boolean running = true;
        // n is the number of shorts the current opcode uses, opcode included.
        int n = 1;
        while (running) {
            if (!scriptBusy) {
                scriptBusy = true;
            }
            // Cleared by an opcode that must wait; the cursor then stays so the same opcode runs
            // again next frame.
            boolean next = true;
            switch (scriptData[scriptPos]) {
                // Ends the script: the trigger removes itself and releases scriptBusy.
                case -1:
                    destroy(false);
                    scriptBusy = false;
                    next = false;
                    break;
                // Runs an action on the target and then sets its facing to the given offset, or
                // keeps the old facing when the offset is negative.
                case 0: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        int k = directionOffset(actor.anim);
                        actor.runAction(scriptData[scriptPos + 2]);
                        if (scriptData[scriptPos + 3] >= 0)
                            actor.setAnim(baseDirection(actor.anim) + scriptData[scriptPos + 3], 15);
                        else
                            actor.setAnim(baseDirection(actor.anim) + k, 15);
                    }
                    n = 4;
                    break;
                }
                // Waits the given number of updates; stateTimer is zeroed when this wait is first
                // reached, because lastOpcode still holds the previous opcode.
                case 1:
                    if (lastOpcode != 1) stateTimer = 0;
                    if (stateTimer < scriptData[scriptPos + 1]) {
                        next = false;
                    }
                    n = 2;
                    break;
                // Spawns an object and tags it with the id in the next short so later opcodes can
                // find it.
                case 2:
                    ((Actor) spawn(scriptData[scriptPos + 2], scriptData[scriptPos + 3],
                            scriptData[scriptPos + 4], scriptData[scriptPos + 5])).scriptId = scriptData[scriptPos + 1];
                    n = 6;
                    break;
                case 3: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.setPosition(scriptData[scriptPos + 2], scriptData[scriptPos + 3], true);
                    }
                    n = 4;
                    break;
                }
                case 4: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.destroy(false);
                    }
                    n = 2;
                    break;
                }
                // Opens a dialog and yields for this frame; the cursor still moves past this
                // opcode.
                case 5:
                    GameState.showDialog(scriptData[scriptPos + 1]);
                    running = false;
                    n = 2;
                    break;
                // Writes a whole byte of flagBits, not a single bit.
                case 6:
                    flagBits[scriptData[scriptPos + 1]] = (byte) scriptData[scriptPos + 2];
                    n = 3;
                    break;
                // Starts a battle against the given actor; a zero second operand forces a
                // one-damage battle, and the third picks the summonTable group.
                case 7: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.startEncounter();
                    }
                    if (scriptData[scriptPos + 2] == 0) {
                        GameState.forcedBattle = true;
                    }
                    summonGroup = scriptData[scriptPos + 3];
                    n = 4;
                    break;
                }
                // Holds here while a dialog is open or pending.
                case 8:
                    if (GameState.dialogOpen || GameState.dialogIndex >= 0)
                        next = false;
                    n = 1;
                    break;
                case 9:
                    recordTask(scriptData[scriptPos + 1], true);
                    running = false;
                    n = 2;
                    break;
                // Walks the actor along x until it is within one step of the target, then snaps it
                // there; the walk is started only when the actor is still.
                case 10: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        if (Math.abs(actor.x - scriptData[scriptPos + 2]) <= Math.abs(actor.speedX >> 8)) {
                            actor.setPosition(scriptData[scriptPos + 2], actor.y, true);
                        } else {
                            if (actor.speedX == 0) {
                                actor.runAction(10);
                                actor.setAnim(actor.anim + (actor.x > scriptData[scriptPos + 2] ? 0 : 1), 15);
                            }
                            next = false;
                        }
                    }
                    n = 3;
                    break;
                }
                // Same as opcode 10 but along y, using facing 3 when moving to smaller y and 2
                // otherwise.
                case 11: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        if (Math.abs(actor.y - scriptData[scriptPos + 2]) <= Math.abs(actor.speedY >> 8)) {
                            actor.setPosition(actor.x, scriptData[scriptPos + 2], true);
                        } else {
                            if (actor.speedY == 0) {
                                actor.runAction(10);
                                actor.setAnim(actor.anim + (actor.y > scriptData[scriptPos + 2] ? 3 : 2), 15);
                            }
                            next = false;
                        }
                    }
                    n = 3;
                    break;
                }
                // Detaches the camera and sets the scroll step count for the following scroll
                // opcodes.
                case 12:
                    Camera.target = null;
                    Camera.scrollTotal = scriptData[scriptPos + 1];
                    Camera.scrollSteps = scriptData[scriptPos + 1];
                    n = 2;
                    break;
                // Scrolls toward a point and holds until the camera reports no steps left.
                case 13:
                    Camera.scrollTo(scriptData[scriptPos + 1], scriptData[scriptPos + 2]);
                    if (Camera.scrollSteps > 0) {
                        next = false;
                    }
                    n = 3;
                    break;
                case 14:
                    Camera.target = (Actor) findById(scriptData[scriptPos + 1]);
                    n = 2;
                    break;
                case 15: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.joinTeam(scriptData[scriptPos + 2]);
                    }
                    n = 3;
                    break;
                }
                case 16:
                    GameState.showMessage(GameState.texts[scriptData[scriptPos + 1]]);
                    running = false;
                    n = 2;
                    break;
                case 17: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.tryEnter();
                    }
                    n = 2;
                    break;
                }
                case 18: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.leaveTeam(scriptData[scriptPos + 2]);
                    }
                    n = 3;
                    break;
                }
                // Autosaves to slot 3 (pages 2 to 5, tasks and state), then loads the given map.
                case 19:
                    saveGame(GameState.saveNames[3], 2);
                    saveTasks(GameState.saveNames[3]);
                    GameState.saveInfo[3] = GameState.currentSaveInfo();
                    GameState.prepareSave();
                    GameState.saveState(GameState.saveNames[3]);
                    Camera.loadMap(scriptData[scriptPos + 1]);
                    n = 2;
                    break;
                // Same autosave as opcode 19 without a map change, showing a fixed message and
                // yielding.
                case 20:
                    saveGame(GameState.saveNames[3], 2);
                    saveTasks(GameState.saveNames[3]);
                    GameState.saveInfo[3] = GameState.currentSaveInfo();
                    GameState.prepareSave();
                    GameState.saveState(GameState.saveNames[3]);
                    GameState.showMessage("自动保存游戏完成");
                    running = false;
                    n = 3;
                    break;
                case 21: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        Camera.scrollTo(actor.x, actor.y);
                        if (Camera.scrollSteps > 0) {
                            next = false;
                        }
                    }
                    n = 2;
                    break;
                }
                case 22: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.delay = scriptData[scriptPos + 2];
                    }
                    n = 3;
                    break;
                }
                case 23: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.setArea(scriptData[scriptPos + 2], scriptData[scriptPos + 3],
                                scriptData[scriptPos + 4], scriptData[scriptPos + 5]);
                    }
                    n = 6;
                    break;
                }
                // Item 0 changes gold; any other id changes that item's count; a message names the
                // gain or loss, and the script yields.
                case 24:
                    if (scriptData[scriptPos + 1] == 0) {
                        addGold(scriptData[scriptPos + 2]);
                        if (scriptData[scriptPos + 2] > 0) {
                            GameState.showMessage("获得" + scriptData[scriptPos + 2] + "两");
                        } else if (scriptData[scriptPos + 2] < 0) {
                            GameState.showMessage("失去" + (-scriptData[scriptPos + 2]) + "两");
                        }
                    } else {
                        addItemCount(scriptData[scriptPos + 1], scriptData[scriptPos + 2]);
                        if (scriptData[scriptPos + 2] > 0) {
                            GameState.showMessage("获得" + GameState.itemName(scriptData[scriptPos + 1] * 12)
                                    + "*" + scriptData[scriptPos + 2]);
                        } else if (scriptData[scriptPos + 2] < 0) {
                            GameState.showMessage("失去" + GameState.itemName(scriptData[scriptPos + 1] * 12)
                                    + "*" + (-scriptData[scriptPos + 2]));
                        }
                    }
                    running = false;
                    n = 3;
                    break;
                // Sets or clears a single flag bit.
                case 25:
                    setFlagBit(scriptData[scriptPos + 1], scriptData[scriptPos + 2]);
                    n = 3;
                    break;
                // Resets the trigger to wait for the leader again and releases scriptBusy.
                case 26:
                    state = 0;
                    scriptPos = 0;
                    scriptBusy = false;
                    next = false;
                    tick = 0;
                    break;
                // Rebuilds an actor from its own template at a new level, and gives a
                // player-controlled one the template items up to that level.
                case 27: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.initFromTemplate(actor.stats[28], scriptData[scriptPos + 2]);
                        if (actor.playerControlled) {
                            actor.addDrops(scriptData[scriptPos + 2]);
                        }
                    }
                    n = 3;
                    break;
                }
                // Moves the actor to a point over a set number of frames, holding until the frames
                // run out and then snapping to the exact point.
                case 28: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null && scriptData[scriptPos + 4] > 0) {
                        if (slowCounter == 0) {
                            slowCounter = scriptData[scriptPos + 4];
                            actor.runAction(10);
                            actor.setAnim(scriptData[scriptPos + 5], 15);
                            // Speed is the distance in 8-bit fixed point divided by the frames;
                            // for example, 40 units over 20 frames gives (40 << 8) / 20 = 512, two
                            // units per frame.
                            actor.setSpeedX((scriptData[scriptPos + 2] - actor.x << 8) / slowCounter);
                            actor.setSpeedY((scriptData[scriptPos + 3] - actor.y << 8) / slowCounter);
                            next = false;
                        } else if (--slowCounter == 0) {
                            actor.setPosition(scriptData[scriptPos + 2], scriptData[scriptPos + 3], true);
                        } else {
                            next = false;
                        }
                    }
                    n = 6;
                    break;
                }
                case 29:
                    ((Actor) findById(scriptData[scriptPos + 1])).addItem(scriptData[scriptPos + 2]);
                    n = 3;
                    break;
                case 30: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null) {
                        actor.visible = scriptData[scriptPos + 2] > 0;
                    }
                    n = 3;
                    break;
                }
                // Shows the overlay marker with the given animation over nearestNpc; it does
                // nothing while no NPC is near.
                case 31: {
                    Actor actor;
                    if ((actor = (Actor) findById(scriptData[scriptPos + 1])) != null && nearestNpc != null) {
                        overlayActor.visible = true;
                        overlayActor.setAnim(scriptData[scriptPos + 2], 1024);
                        overlayActor.setPosition(nearestNpc.x, nearestNpc.y, false);
                    }
                    n = 3;
                    break;
                }
                // Starts story mode with the page picked by the second operand, scrolling in from
                // the bottom of the screen.
                case 32:
                    GameState.storyMode = true;
                    GameState.storyLines = splitLines(storyText[scriptData[scriptPos + 2]]);
                    GameState.storyScroll = Screen.height;
                    n = 3;
                    break;
                // Removes the first matching item from the leader's list, then packs the rest
                // down; for example, [5, 7, 9] losing 7 becomes [5, 9].
                case 34: {
                    for (int i = 0; i < 24; i++) {
                        if (scriptData[scriptPos + 1] == leader.stats[30 + i]) {
                            leader.stats[30 + i] = 0;
                            leader.stats[29]--;
                            break;
                        }
                    }
                    // close the gap left by the removed item
                    int[] t = new int[24];
                    int i1 = 0;
                    for (int i = 0; i < 24; i++) {
                        if (leader.stats[30 + i] != 0) {
                            t[i1++] = leader.stats[30 + i];
                            leader.stats[30 + i] = 0;
                        }
                    }
                    if (i1 > 0) {
                        for (int i = 0; i < 24; i++) {
                            leader.stats[30 + i] = (short) t[i];
                        }
                    }
                    n = 2;
                    break;
                }
                case 35:
                    leader.recordKill(scriptData[scriptPos + 1], scriptData[scriptPos + 2]);
                    n = 3;
                    break;
                // Like opcode 11, but the target y is another actor's y plus an offset; that other
                // actor must exist.
                case 36: {
                    Actor mover = (Actor) findById(scriptData[scriptPos + 1]);
                    int ty = ((Actor) findById(scriptData[scriptPos + 2])).y + scriptData[scriptPos + 3];
                    if (mover != null) {
                        if (Math.abs(mover.y - ty) <= Math.abs(mover.speedY >> 8)) {
                            mover.setPosition(mover.x, ty, true);
                        } else {
                            if (mover.speedY == 0) {
                                mover.runAction(10);
                                mover.setAnim(mover.anim + (mover.y > ty ? 3 : 2), 15);
                            }
                            next = false;
                        }
                    }
                    n = 4;
                    break;
                }
                // Like opcode 10, but the target x is another actor's x plus an offset.
                case 37: {
                    Actor mover = (Actor) findById(scriptData[scriptPos + 1]);
                    int tx = ((Actor) findById(scriptData[scriptPos + 2])).x + scriptData[scriptPos + 3];
                    if (mover != null) {
                        if (Math.abs(mover.x - tx) <= Math.abs(mover.speedX >> 8)) {
                            mover.setPosition(tx, mover.y, true);
                        } else {
                            if (mover.speedX == 0) {
                                mover.runAction(10);
                                mover.setAnim(mover.anim + (mover.x > tx ? 0 : 1), 15);
                            }
                            next = false;
                        }
                    }
                    n = 4;
                    break;
                }
                // Builds the flash colour from three operands with packColor before flashing.
                case 38:
                    Camera.flashColor = packColor(scriptData[scriptPos + 1], scriptData[scriptPos + 2],
                            scriptData[scriptPos + 3]);
                    Camera.flash();
                    n = 4;
                    break;
                case 39:
                    Camera.stopFlash();
                    n = 1;
                    break;
                case 40:
                    Camera.shake();
                    n = 1;
                    break;
                case 41:
                    Camera.stopShake();
                    n = 1;
                    break;
                case 42:
                    GameState.setMode(GameState.CARD);
                    lastArg = scriptData[scriptPos + 1];
                    n = 2;
                    break;
                case 1001: {
                    // compare an item count, skipping to the matching 1003 when it fails
                    int skip = 0;
                    // Operand 61 continues only when the count equals the value, 62 only when it
                    // is greater and 60 only when it is less; a continue moves 4 shorts, and a
                    // failure moves the cursor onto the 1003 marker.
                    if (scriptData[scriptPos + 2] == 61) {
                        if (getItemCount(scriptData[scriptPos + 1]) != scriptData[scriptPos + 3]) {
                            for (int pos = scriptPos; scriptData[pos] != 1003; pos++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    if (scriptData[scriptPos + 2] == 62) {
                        if (getItemCount(scriptData[scriptPos + 1]) <= scriptData[scriptPos + 3]) {
                            for (int pos = scriptPos; scriptData[pos] != 1003; pos++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    if (scriptData[scriptPos + 2] == 60) {
                        if (getItemCount(scriptData[scriptPos + 1]) >= scriptData[scriptPos + 3]) {
                            for (int pos = scriptPos; scriptData[pos] != 1003; pos++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    n = skip;
                    break;
                }
                // Same pattern as 1001 for script variables with operand 61, jumping to a 1004
                // marker on mismatch.
                case 1002: {
                    int skip = 0;
                    if (scriptData[scriptPos + 2] == 61) {
                        if (varBytes[scriptData[scriptPos + 1]] != scriptData[scriptPos + 3]) {
                            for (int pos = scriptPos; scriptData[pos] != 1004; pos++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    n = skip;
                    break;
                }
                // End markers of the conditional blocks; reaching one just moves on.
                case 1003:
                    n = 1;
                    break;
                case 1004:
                    n = 1;
                    break;
                case 1005:
                    GameState.encountersEnabled = true;
                    n = 1;
                    break;
                case 1006:
                    GameState.encountersEnabled = false;
                    n = 1;
                    break;
                case 1007:
                    setVariable(scriptData[scriptPos + 1], scriptData[scriptPos + 2]);
                    n = 3;
                    break;
                // Identical test to opcode 1002.
                case 1008: {
                    int skip = 0;
                    if (scriptData[scriptPos + 2] == 61) {
                        if (varBytes[scriptData[scriptPos + 1]] != scriptData[scriptPos + 3]) {
                            for (int pos = scriptPos; scriptData[pos] != 1004; pos++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    n = skip;
                    break;
                }
                case 1009:
                    n = 1;
                    break;
                case 1010:
                    GameState.showChoice(GameState.texts[scriptData[scriptPos + 1]], GameState.texts[scriptData[scriptPos + 2]],
                            GameState.texts[scriptData[scriptPos + 3]]);
                    running = false;
                    n = 4;
                    break;
                case 1011: {
                    Actor player = (Actor) findById(scriptData[scriptPos + 1]);
                    Actor other;
                    if (player != null && (other = (Actor) findById(scriptData[scriptPos + 2])) != null) {
                        player.face(other);
                    }
                    n = 3;
                    break;
                }
                case 1012:
                    ((Actor) findById(scriptData[scriptPos + 1])).restartAnim();
                    n = 2;
                    break;
                // Continues when the actor is within 50 units of the leader; otherwise it jumps to
                // the 1014 marker.
                case 1013: {
                    n = 0;
                    Actor actor = (Actor) findById(scriptData[scriptPos + 1]);
                    if (MathUtil.distance(actor.x - leader.x, actor.y - leader.y) < 50) {
                        n = 2;
                        break;
                    }
                    for (int pos = scriptPos; scriptData[pos] != 1014; pos++) {
                        n++;
                    }
                    break;
                }
                case 1014:
                    n = 1;
                    break;
                // Choice 0 runs the block that follows and arms optionalBranch; any other choice
                // jumps to the 1026 marker.
                case 1015:
                    removeTask(scriptData[scriptPos + 1]);
                    n = 2;
                    break;
                case 1016:
                    if (GameState.choice == 0) {
                        n = 1;
                        optionalBranch = true;
                    } else {
                        n = indexOfValue(scriptData, scriptPos, 1026);
                        optionalBranch = false;
                    }
                    break;
                case 1017:
                    n = 1;
                    break;
                case 1018:
                    n = 1;
                    break;
                case 1019:
                    n = 1;
                    break;
                case 1020:
                    n = 1;
                    break;
                case 1021:
                    GameState.showMessage("得到经验:" + scriptData[scriptPos + 1]);
                    for (int i = 0; i < teams[0].length; i++) {
                        if (teams[0][i] != null) {
                            teams[0][i].addExperience(scriptData[scriptPos + 1]);
                        }
                    }
                    running = false;
                    n = 2;
                    break;
                case 1022:
                    for (int i = 0; i < teamCounts[0]; i++) {
                        Actor actor;
                        if ((actor = teams[0][i]) != null) {
                            actor.addStat(8, actor.getStat(9));
                            actor.addStat(13, actor.getStat(14));
                        }
                    }
                    n = 1;
                    break;
                case 1023:
                    Panel.selection = scriptData[scriptPos + 1];
                    GameState.setMode(GameState.MENU);
                    n = 2;
                    break;
                case 1024:
                    if (GameState.mode == GameState.MENU) {
                        next = false;
                    }
                    n = 1;
                    break;
                // After the first branch has run, it skips to 1027; otherwise it continues into
                // the else block.
                case 1026:
                    if (optionalBranch) {
                        optionalBranch = false;
                        n = indexOfValue(scriptData, scriptPos, 1027);
                    } else
                        n = 1;
                    break;
                case 1027:
                    optionalBranch = false;
                    n = 1;
                    break;
                case 1028:
                    for (int i = scriptData[scriptPos + 1]; i < scriptData[scriptPos + 2]; i++)
                        setFlagBit(i, scriptData[scriptPos + 3]);
                    n = 4;
                    break;
                // Confirmed runs the block after this opcode; otherwise it jumps to 1030, which in
                // turn skips to 1031 when confirmed.
                case 1029:
                    if (Panel.confirmed) n = 1;
                    else n = indexOfValue(scriptData, scriptPos, 1030);
                    break;
                case 1030:
                    if (Panel.confirmed) n = indexOfValue(scriptData, scriptPos, 1031);
                    else n = 1;
                    break;
                case 1031:
                    Panel.confirmed = false;
                    n = 1;
                    break;
                case 1032:
                    damageScale = 2;
                    n = 1;
                    break;
                // Operand 60 continues when gold is below the value, 61 when it is equal and 62
                // when it is above; otherwise it jumps to 1034, and branchFlag records which path
                // ran.
                case 1033:
                    switch (scriptData[scriptPos + 1]) {
                        case 60:
                            if (gold < scriptData[scriptPos + 2]) {
                                n = 3;
                                branchFlag = true;
                            } else {
                                n = indexOfValue(scriptData, scriptPos, 1034);
                                branchFlag = false;
                            }
                            break;
                        case 61:
                            if (gold == scriptData[scriptPos + 2]) {
                                n = 3;
                                branchFlag = true;
                            } else {
                                n = indexOfValue(scriptData, scriptPos, 1034);
                                branchFlag = false;
                            }
                            break;
                        case 62:
                            if (gold > scriptData[scriptPos + 2]) {
                                n = 3;
                                branchFlag = true;
                            } else {
                                n = indexOfValue(scriptData, scriptPos, 1034);
                                branchFlag = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // After the taken branch it skips to 1035; otherwise it runs the else block.
                case 1034:
                    if (branchFlag) {
                        n = indexOfValue(scriptData, scriptPos, 1035);
                    } else
                        n = 1;
                    break;
                case 1035:
                    branchFlag = false;
                    n = 1;
                    break;
                case 1036:
                    GameState.sceneFlag = (byte) scriptData[scriptPos + 1];
                    n = 2;
                    break;
                // Sets one stat through setStat's clamping and rebuilds the stats with current
                // values reset to maximum.
                case 1037: {
                    Actor actor = (Actor) findById(scriptData[scriptPos + 1]);
                    actor.setStat(scriptData[scriptPos + 2], scriptData[scriptPos + 3]);
                    actor.updateStats(false, true);
                    n = 4;
                    break;
                }
                // Saves the actor's stats into template slot id - 1, so only ids 1 to 4 fit.
                case 1038: {
                    Actor actor = (Actor) findById(scriptData[scriptPos + 1]);
                    setStatTemplate(scriptData[scriptPos + 1], actor.stats);
                    n = 2;
                    break;
                }
                // Loads a saved template into the actor, keeping indices 5 to 7, and rebuilds with
                // current values clamped.
                case 1039: {
                    Actor actor = (Actor) findById(scriptData[scriptPos + 1]);
                    actor.applyStats(statTemplates[scriptData[scriptPos + 2] - 1]);
                    actor.updateStats(true, true);
                    n = 3;
                    break;
                }
                case 1040:
                    Camera.loadMap(scriptData[scriptPos + 1]);
                    n = 2;
                    break;
                // A scene flag set by opcode 1036 runs the following block; otherwise it jumps to
                // 1042, which skips to 1043 when the flag is set.
                case 1041:
                    if (GameState.sceneFlag != 0) n = 1;
                    else n = indexOfValue(scriptData, scriptPos, 1042);
                    break;
                case 1042:
                    if (GameState.sceneFlag != 0) n = indexOfValue(scriptData, scriptPos, 1043);
                    else n = 1;
                    break;
                case 1043:
                    n = 1;
                    break;
                // Operand 0 turns the panel switch on, and anything else turns it off.
                case 1044:
                    Panel.switches[scriptData[scriptPos + 1]] = scriptData[scriptPos + 2] == 0;
                    Panel.refresh();
                    n = 3;
                    break;
                // A set switch skips the operand and continues; otherwise it jumps to 1046, which
                // skips to 1047 when the switch is set.
                case 1045:
                    if (Panel.switches[scriptData[scriptPos + 1]]) n = 2;
                    else n = indexOfValue(scriptData, scriptPos, 1046);
                    break;
                case 1046:
                    if (Panel.switches[scriptData[scriptPos + 1]]) n = indexOfValue(scriptData, scriptPos, 1047);
                    else n = 2;
                    break;
                case 1047:
                    n = 1;
                    break;
                // Unconditional jump to the next short equal to the operand.
                case 1048:
                    n = indexOfValue(scriptData, scriptPos, scriptData[scriptPos + 1]);
                    break;
                default:
                    break;
            }
            // Remembered so that opcode 1 can tell a fresh wait from a repeated one.
            lastOpcode = scriptData[scriptPos];
            // Moves past the opcode and its operands and cancels any timed move in progress.
            if (next) {
                scriptPos += n;
                slowCounter = 0;
                continue;
            }
            running = false;
        }
    }

    /**
     * Counts the record in flagBits[127], appends the task id and optionally shows it.
     */
    public static final void recordTask(int taskId, boolean notify) {
        flagBits[127]++;
        tasks.addElement(new Integer(taskId));

        if (notify) GameState.showTask(taskId);
    }

    /**
     * Removes entries whose value equals taskId.
     */
    public static final void removeTask(int taskId) {
        for (int task = 0; task < tasks.size(); task++) {
            if (taskId == Integer.parseInt(tasks.elementAt(task).toString()))
                tasks.removeElementAt(task--);
        }
    }

    /**
     * Marks the pickup collected through its byte at flagBits[32 + anim - 1], pays the reward and
     * switches to animation 93, which update then removes.
     */
    public static final void rewardItem(Actor pickup) {
        int idx = pickup.anim - 1;
        flagBits[32 + idx] = 1;
        short drop;
        // A negative entry pays gold; for example, -60 gives 60 * 5 = 300.
        if ((drop = ITEM_DROPS[idx]) < 0) {
            int i = -drop * 5;
            gold += i;
            GameState.showMessage("获得:" + i + "两");
        } else {
            addItemCount(drop, 1);
            GameState.showMessage("获得:" + GameState.itemName(drop * 12));
        }
        pickup.setAnim(93, 0);
    }

    /**
     * Clears all 128 flag bytes and every script variable.
     */
    public static final void clearFlags() {
        for (int i = 0; i < 128; i++)
            flagBits[i] = 0;
        for (int i = 0; i < varBytes.length; i++)
            varBytes[i] = 0;
    }

    /**
     * The low three bits pick the bit and the rest pick the byte; for example, flag 19 is bit 3 of
     * byte 2.
     */
    public static final void setFlagBit(int flg, int arg) {
        int flag = flg & 7;
        int offset = (flg - flag) >> 3;
        int bit = 1 << flag;
        if (arg == 0) {
            flagBits[0 + offset] &= ~bit;
        } else {
            flagBits[0 + offset] |= bit;
        }
    }

    /**
     * Uses the same byte and bit split as setFlagBit.
     */
    public static final boolean hasFlagBit(int f) {
        int flag = f & 7;
        if ((flagBits[0 + ((f - flag) >> 3)] & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    // packs three 8-bit values into one int
    public static final int packColor(int red, int green, int blue) {
        // Each part must fit 0 to 255; for example, (1, 2, 3) packs to 0x010203.
        return (red << 16) | (green << 8) | blue;
    }

}
