/*
 * Runs one frame of the game and draws it. update picks one branch each frame: the title, a story
 * page, the chapter card, the menu, a choice or a dialog. Any of these boxes stops the objects for
 * that frame. When none is up, the frame runs battle input or map keys, then updates and steps the
 * objects and moves the Camera. The message timer, a deferred battle start and the pending map
 * load follow in that order. In battle, living members pick a command, a target or an item in
 * turn, then each enemy acts, and the ACTING phase waits for the animations before the next turn
 * or the end of the battle. Saving writes GameState's own bytes and an info line on page 1 of a
 * slot's store, next to the party pages Actor writes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * The game's modes and the frame they run: the title, the map (with its fire and soft keys), the
 * battle turns, and the boxes that hold the map while they are up (dialog, choice, story page,
 * chapter card and the menu; a message does not hold it). Also the texts and the save slots:
 * Actor writes the party on pages 2 to 5 of a slot's store, GameState its own state on page 1.
 */
public final class GameState {
    /**
     * CARD and MENU are the boxes that setMode records lastMode for, so closing them goes back to
     * the mode that was running before.
     */
    public static final int TITLE = 0, MAP = 1, BATTLE = 2, CARD = 16, MENU = 20;
    /**
     * Page 1 of a slot: map id (4 bytes), encounters, scene flag, the four menu switches, then
     * the slot's info line.
     */
    private static final int STATE_SIZE = 10;
    /**
     * Lines a dialog page shows; each fire or soft key press moves dialogLine on by this many.
     */
    private static final int LINES = 3;

    public static int mode;
    private static int lastMode = MAP;
    public static boolean playerControlled = true;
    public static int heroIndex, chapter;
    public static boolean encountersEnabled = true;
    public static int attackOffset;
    public static boolean enemyTurn, forcedBattle;
    public static int mapCount = 1;
    /**
     * Set to 0 by newGame and to -2 once a slot is continued or saved.
     */
    public static int loadMode;
    /**
     * Index 3 is the autosave slot and is listed as such on the title; saveState finds a slot by
     * matching these names.
     */
    public static String[] saveNames = {"save0", "save1", "save2", "autosave"};
    public static int saveSlot;
    /**
     * Info line per slot, or null when the slot is empty; filled by readSaveInfo and by saveTo.
     */
    public static String[] saveInfo = new String[4];
    /**
     * {unused, type, anim, x, y} of a new game's hero: he starts on map 0.
     */
    public static short[][] demoData = {{0, 0, 2, 88, 104}};
    public static String[] texts = {
            "你终于醒了。这里是辛基尔村，去找村长谈谈吧。",
            "村长：年轻人，身体好些了吗？",
            "北边的森林里出现了魔物，你肯帮我们吗？",
            "愿意",
            "再说吧",
            "太好了！这些药草和信物你拿去。",
            "想好了再来找我。",
            "村长：森林在北边，小心魔物。",
            "这是一座古老的神坛，供上一百两可求得护身符。",
            "银两不够，神坛没有回应。",
            "你身无分文。",
            "你带着村长的信物，神坛发出微光。",
            "露娜：等等我！",
            "露娜：我也要为家人报仇，让我和你一起去。",
            "露娜加入了队伍",
            "先去找村长吧。",
            "村民：你们小心，林子里有魔兵。",
            "村民：护身符能替你挡下攻击。",
            "这里是驿站，要保存进度吗？",
            "进度已经保存。",
            "没有保存。",
            "驿站暂停营业。",
            "魔将：小子，你走不了了！",
            "魔将逃走了。",
            "终于来到了森林深处。",
            "马车将你们送回了村子。",
            "山道上很安静。"};
    /**
     * Names of the tasks that scripts record with opcode 9.
     */
    public static String[] taskNames = {
            "去找村长", "调查北方森林", "击退魔将"};
    public static final String[] ITEM_NAMES = {
            "普通攻击", "利爪", "猛扑", "刀劈", "火球",
            "暗愈", "雷击", "村长信物", "旧信", "止血草",
            "金创药", "还魂丹", "护身符", "迷魂香",
            "定身符", "人参", "木剑", "铁剑", "布衣",
            "皮甲", "护腕", "疾风斩", "旋风刃",
            "破魔剑", "治愈之光", "冰霜", "玉佩",
            "狼皮", "魔角", "地图", "剑术"};
    /**
     * Names of the heroes by template id.
     */
    public static final String[] HERO_NAMES = {"巴纳", "露娜"};

    public static boolean dialogOpen;
    public static int dialogIndex = -1;
    /**
     * Text split by the leader's splitLines; dialogLine is the first line of the page on show.
     */
    private static String[] dialogLines;
    private static int dialogLine;
    public static int choice;
    private static String[] choiceTexts;
    private static boolean choiceOpen;
    public static boolean storyMode;
    public static String[] storyLines;
    public static int storyScroll;
    public static int sceneFlag;
    static String message;
    private static int messageTime;
    private static int cardTime;
    private static int titleCursor;
    private static boolean slotList;
    private static boolean battleRequested;

    /**
     * Battle turns: the phase, the acting member or enemy, the chosen command, target and item.
     */
    private static final int COMMAND = 0, TARGET = 1, ITEM = 2, ACTING = 3;
    private static int phase, member, enemy, command, target, itemCursor;
    private static Actor acting;
    private static final String[] COMMANDS = {"攻击", "防御", "物品"};
    /**
     * Shared by prepareSave, saveState and continueGame in the layout given for STATE_SIZE.
     */
    private static final byte[] state = new byte[STATE_SIZE];

    /**
     * One frame of the game.
     */
    static void update() {
        if (mode == TITLE) {
            // Title input waits while a message is up, for example the empty-slot notice.
            if (message == null) updateTitle();
        } else if (storyMode) {
            // The page scrolls up one pixel a frame, or four while key 0x8004 is held. It ends
            // once the last line is above the top: with 10 lines and a font 16 high, that is when
            // storyScroll drops below -160.
            storyScroll -= Screen.isPressed(0x8004) ? 4 : 1;
            if (storyScroll + storyLines.length * Screen.font.getHeight() < 0) storyMode = false;
        } else if (mode == CARD) {
            chapter = Actor.lastArg;
            // The card closes after 40 frames or on a press, because setMode reset cardTime to 0.
            if (++cardTime > 40 || Screen.isPressed(0x4004)) mode = lastMode;
        } else if (mode == MENU) {
            Panel.update();
        } else if (choiceOpen) {
            // With only two answers, any of the four direction keys flips choice between 0 and 1.
            if (Screen.isPressed(0x4000) || Screen.isPressed(0x4001)
                    || Screen.isPressed(0x4002) || Screen.isPressed(0x4003)) choice = 1 - choice;
            if (Screen.isPressed(0x4004)) choiceOpen = false;
        } else if (dialogOpen) {
            if (Screen.isPressed(0x4004) || Screen.isPressed(0x4005)) {
                dialogLine += LINES;
                if (dialogLine >= dialogLines.length) {
                    dialogOpen = false;
                    dialogIndex = -1;
                }
            }
        } else {
            // Only the battle or map branch lets the objects run; map keys also need
            // playerControlled, which showMessage clears.
            if (mode == BATTLE) updateBattle();
            else if (playerControlled) updateMapKeys();
            for (GameObject o = GameObject.first; o != null; o = o.next) {
                if (o.alive && o.active) {
                    ((Updatable) o).update();
                    // update may destroy, recycle or lock the object, so it is checked again
                    // before step. destroy keeps the object's next, so the walk carries on past
                    // it.
                    if (o.alive && o.active) o.step();
                }
            }
            Camera.update();
        }
        // messageTime starts at 40 and the message closes on its own when it reaches 0. A key
        // closes it only once messageTime is below 38, which takes at least three decrements.
        // Closing it gives control back.
        if (message != null && (--messageTime <= 0 || messageTime < 38
                && (Screen.isPressed(0x4004) || Screen.isPressed(0x4005)))) {
            message = null;
            playerControlled = true;
        }
        if (battleRequested) {
            battleRequested = false;
            // The request is used up here even when the mode is no longer MAP, in which case no
            // battle starts.
            if (mode == MAP) Actor.activeEnemy.beginBattle();
        }
        // Last in the frame, so a load requested by any step above is done only after everything
        // else has run.
        Camera.loadPending();
    }

    /**
     * The fire key takes the pickup or talks to the person that carries the marker; the soft key
     * opens the menu.
     */
    private static void updateMapKeys() {
        Actor npc = Actor.nearestNpc;
        if (Screen.isPressed(0x4004) && npc != null) {
            // Type 25 is taken with Actor.rewardItem; types 14 to 16 go to the leader's
            // interactWith; other types ignore the key.
            if (npc.type == 25) Actor.rewardItem(npc);
            else if (npc.type >= 14 && npc.type <= 16) Actor.leader.interactWith(npc);
        }
        if (Screen.isPressed(0x4005)) {
            // The menu opens on its first entry; setMode then calls Panel.open.
            Panel.selection = 0;
            setMode(MENU);
        }
    }

    public static void setMode(int m) {
        // lastMode is recorded only when coming from outside the boxes, so a card opened from the
        // menu, or the other way round, still returns to the earlier mode.
        if ((m == CARD || m == MENU) && mode != CARD && mode != MENU) lastMode = mode;
        cardTime = 0;
        mode = m;
        if (m == MENU) Panel.open();
        // Going to the title closes every box and the message, and starts the title on its main
        // list.
        if (m == TITLE) {
            message = null;
            storyMode = dialogOpen = choiceOpen = false;
            dialogIndex = -1;
            titleCursor = 0;
            slotList = false;
        }
    }

    /**
     * Closes the chapter card or the menu.
     */
    static void closeBox() {
        mode = lastMode;
    }

    public static void showMessage(String text) {
        message = text;
        messageTime = 40;
        playerControlled = false;
    }

    public static void showDialog(int id) {
        dialogIndex = id;
        // Needs Actor.leader to be set, because its splitLines wraps the text.
        dialogLines = Actor.leader.splitLines(texts[id]);
        dialogLine = 0;
        dialogOpen = true;
    }

    public static void showChoice(String question, String a, String b) {
        choiceTexts = new String[]{question, a, b};
        choice = 0;
        choiceOpen = true;
    }

    public static void showTask(int id) {
        showMessage("新任务：" + taskNames[id]);
    }

    public static String itemName(int offset) {
        // Callers pass a 12-entry row offset, so item 4 passes 48 and gets ITEM_NAMES[4].
        return ITEM_NAMES[offset / 12];
    }

    /**
     * The request is carried out after the frame, so a script can still set forcedBattle and
     * Actor.summonGroup after it.
     */
    public static void startBattle(int kind) {
        battleRequested = true;
    }

    public static void setBattle(boolean on, int n) {
        if (on) {
            mode = BATTLE;
            // Starts the party turn at member n, skipping members with no stat 8 left.
            startPartyTurn(n);
        } else {
            mode = MAP;
            forcedBattle = false;
            enemyTurn = false;
        }
    }

    private static void startPartyTurn(int n) {
        enemyTurn = false;
        Actor.clearDefending(0);
        // One before n, because nextMember increments before testing; stat 8 is the value useItem
        // raises and the battle shows over stat 9.
        member = n - 1;
        nextMember();
    }

    private static void nextMember() {
        do {
            member++;
        } while (member < Actor.teamCounts[0] && Actor.teams[0][member].getStat(8) <= 0);
        // Once every member has acted or been skipped, the enemies act from index 0.
        if (member >= Actor.teamCounts[0]) {
            enemyTurn = true;
            enemy = -1;
            nextEnemy();
            return;
        }
        phase = COMMAND;
        command = 0;
    }

    /**
     * Each living enemy chooses its attack and strikes a random living member; a bound one (status
     * 17) loses its turn.
     */
    private static void nextEnemy() {
        Actor e;
        do {
            // After the last enemy, the party starts again from member 0.
            if (++enemy >= Actor.teamCounts[1]) {
                startPartyTurn(0);
                return;
            }
            e = Actor.teams[1][enemy];
            // A bound enemy loses a turn each time its timer is counted down. With statusTimer 2,
            // the first turn counts to 1 and skips, the second counts to 0, clears the status and
            // still skips, and the third turn acts.
            if (e.getStat(8) > 0 && e.statusEffect == 17 && --e.statusTimer <= 0) {
                e.statusEffect = -1;
                e = null;
            }
        } while (e == null || e.getStat(8) <= 0 || e.statusEffect == 17);
        // Enemies use action 3; the party's attack uses action 2.
        act(e, Actor.randomActor(0, false), 3);
    }

    private static void act(Actor a, Actor t, int action) {
        // The last damage figures on both sides are cleared before the new action; enemies pick
        // their attack, and the party's attackOffset is reset to 0.
        Actor.clearDamage(0);
        Actor.clearDamage(1);
        if (!enemyTurn) attackOffset = 0;
        else a.chooseAttack();
        a.followTarget = t;
        a.runAction(action);
        acting = a;
        phase = ACTING;
    }

    private static void updateBattle() {
        // Null once member is past the party, which happens during the enemy turn; only the input
        // phases use it.
        Actor hero = member < Actor.teamCounts[0] ? Actor.teams[0][member] : null;
        switch (phase) {
            case COMMAND:
                if (Screen.isPressed(0x4000)) command = MathUtil.wrap(command - 1, 3);
                if (Screen.isPressed(0x4001)) command = MathUtil.wrap(command + 1, 3);
                if (!Screen.isPressed(0x4004)) return;
                // Attack starts target selection on the index Actor.firstIndex gives for side 1.
                // Defend ends the member's turn at once. Item opens the item list only if some
                // item is left.
                if (command == 0) {
                    target = Actor.firstIndex(1, false);
                    phase = TARGET;
                } else if (command == 1) {
                    hero.defending = true;
                    nextMember();
                } else if (nextItem(-1, 1) < 0) {
                    showMessage(HERO_NAMES[hero.getStat(28)] + "没有可用的物品");
                } else {
                    // Searching from -1 forward gives the lowest index with a count above 0.
                    itemCursor = nextItem(-1, 1);
                    phase = ITEM;
                }
                return;
            case TARGET:
                if (Screen.isPressed(0x4002)) target = Actor.nextIndex(1, target, -1, false);
                if (Screen.isPressed(0x4003)) target = Actor.nextIndex(1, target, 1, false);
                // The soft key goes back to the command list; the fire key attacks the enemy under
                // the cursor.
                if (Screen.isPressed(0x4005)) phase = COMMAND;
                if (Screen.isPressed(0x4004)) act(hero, Actor.teams[1][target], 2);
                return;
            case ITEM:
                if (Screen.isPressed(0x4000)) itemCursor = nextItem(itemCursor, -1);
                if (Screen.isPressed(0x4001)) itemCursor = nextItem(itemCursor, 1);
                if (Screen.isPressed(0x4005)) phase = COMMAND;
                // The turn passes only when the item was really used.
                if (Screen.isPressed(0x4004) && useItem(hero, Actor.ITEM_IDS[itemCursor])) nextMember();
                return;
            case ACTING:
                Actor struck = acting.followTarget;
                // Waits until both the actor and the one it struck have reached state 2 or have no
                // stat 8 left.
                if (acting.state != 2 && acting.getStat(8) > 0 || struck.state != 2 && struck.getStat(8) > 0) return;
                // the critical hit was shown while the action played
                Actor.criticalFlag = false;
                // The enemy side is checked first, so a battle where both sides fall counts as
                // won.
                if (Actor.allDead(1)) {
                    win();
                } else if (Actor.allDead(0)) {
                    // A lost battle ends the scene with the forced flag, and a forced battle also
                    // unlocks the enemy that began it.
                    boolean forced = forcedBattle;
                    Actor.endScene(forced);
                    if (forced) Actor.activeEnemy.setLocked(false);
                } else if (enemyTurn) {
                    nextEnemy();
                } else {
                    nextMember();
                }
        }
    }

    /**
     * Index in Actor.ITEM_IDS of the next item after from, stepping by dir, whose count is above 0;
     * -1 when there is none.
     */
    static int nextItem(int from, int dir) {
        int n = Actor.ITEM_IDS.length;
        for (int i = 1; i <= n; i++) {
            // Wraps around, so from itself comes last: with 5 items, from 3 and dir 1 checks 4, 0,
            // 1, 2, 3. A single item in stock is found again.
            int k = MathUtil.wrap(from + dir * i, n);
            if (Actor.getItemCount(Actor.ITEM_IDS[k]) > 0) return k;
        }
        return -1;
    }

    /**
     * Uses one of the item on the member: HP, a full heal of the party, or a status. Returns
     * false when none is left.
     */
    static boolean useItem(Actor user, int item) {
        if (Actor.getItemCount(item) <= 0) return false;
        Actor.addItemCount(item, -1);
        // ITEM_DATA holds 12 values an item: entry 4 is the stat 8 it restores, entry 5 the effect
        // code.
        int hp = GameTables.ITEM_DATA[item * 12 + 4];
        int effect = GameTables.ITEM_DATA[item * 12 + 5];
        if (hp > 0) user.addStat(8, hp);
        if (effect == 1) {
            Actor.restoreAll();
            // Outside battle the leader also plays action 6 after a full heal.
            if (mode != BATTLE) Actor.leader.runAction(6);
        } else if (effect != 0) {
            user.applyStatus(effect);
            // Status 13 gets a looping effect, animation 5, over the member.
            if (effect == 13) user.showEffect(5, 0, true, true);
        }
        showMessage(itemName(item * 12));
        return true;
    }

    /**
     * The party won: experience to each living member, gold and the dropped items, then back to
     * the map, and the enemy that started the battle is gone.
     */
    private static void win() {
        // Fills rewards with experience in [0], gold in [1], then rewardCount pairs of item id and
        // count from [2].
        Actor.computeRewards();
        StringBuffer text = new StringBuffer("获得经验" + Actor.rewards[0]
                + " 银两" + Actor.rewards[1]);
        for (int i = 0; i < Actor.teamCounts[0]; i++) {
            Actor m = Actor.teams[0][i];
            // Only living members gain experience; a result above 0 means a level was gained and
            // gets reported.
            if (m.getStat(8) > 0 && m.addExperience(Actor.rewards[0]) > 0)
                text.append(" " + HERO_NAMES[m.getStat(28)] + "升到" + m.getStat(0) + "级");
        }
        Actor.gold += Actor.rewards[1];
        for (int i = 0; i < Actor.rewardCount; i++) {
            Actor.addItemCount(Actor.rewards[2 + 2 * i], Actor.rewards[3 + 2 * i]);
            text.append(" " + itemName(Actor.rewards[2 + 2 * i] * 12) + "*" + Actor.rewards[3 + 2 * i]);
        }
        Actor.endScene(true);
        // The enemy that started the battle is removed from the object list but stays in its
        // teams.
        Actor.activeEnemy.destroy(false);
        showMessage(text.toString());
    }

    private static void updateTitle() {
        // The main list has two entries and the slot list four.
        int n = slotList ? 4 : 2;
        if (Screen.isPressed(0x4000)) titleCursor = MathUtil.wrap(titleCursor - 1, n);
        if (Screen.isPressed(0x4001)) titleCursor = MathUtil.wrap(titleCursor + 1, n);
        if (slotList && Screen.isPressed(0x4005)) {
            slotList = false;
            // Backing out of the slot list leaves the cursor on the continue entry.
            titleCursor = 1;
        } else if (Screen.isPressed(0x4004)) {
            if (slotList) {
                continueGame(titleCursor);
            } else if (titleCursor == 0) {
                newGame();
            } else {
                // Info lines are read once each time the slot list opens.
                readSaveInfo();
                slotList = true;
                titleCursor = 0;
            }
        }
    }

    private static final byte[] page = new byte[STATE_SIZE + 200];

    /**
     * Reads each slot's info line from its page 1; an empty slot has none.
     */
    static void readSaveInfo() {
        for (int i = 0; i < 4; i++) {
            // Each slot's page is read into a 210-byte buffer. Any bytes past the state are the
            // info line, so up to 200 bytes of it are kept, and a page of STATE_SIZE bytes or less
            // means no line.
            int len = Screen.recordIO(saveNames[i], false, 1, page, 0, page.length);
            saveInfo[i] = len > STATE_SIZE ? new String(page, STATE_SIZE, len - STATE_SIZE) : null;
        }
    }

    static void newGame() {
        Actor.clearFlags();
        Actor.tasks = new Vector();
        heroIndex = 0;
        chapter = 0;
        loadMode = 0;
        // -1 leaves the hero to be placed by the new-game path rather than on object 0.
        Actor.spawnIndex = -1;
        encountersEnabled = true;
        sceneFlag = 0;
        for (int i = 0; i < Panel.switches.length; i++) Panel.switches[i] = true;
        // Only requested; Camera.loadPending loads map 0 at the end of the frame.
        Camera.loadMap(0);
    }

    /**
     * Continues from a slot; an empty one says so and the title stays.
     */
    static void continueGame(int slot) {
        String name = saveNames[slot];
        // Reads the party pages; false means the slot is empty and nothing else changes.
        if (!Actor.loadGame(name, 2, 1, null)) {
            showMessage("这个存档是空的");
            return;
        }
        // saveBuf[1] and [2] hold the hero index and the chapter.
        heroIndex = Actor.saveBuf[1];
        chapter = Actor.saveBuf[2];
        Actor.loadTasks(name);
        // Only STATE_SIZE bytes are read, since the info line is not needed here.
        Screen.recordIO(name, false, 1, state, 0, STATE_SIZE);
        encountersEnabled = state[4] != 0;
        sceneFlag = state[5];
        for (int i = 0; i < 4; i++) Panel.switches[i] = state[6 + i] != 0;
        loadMode = -2;
        saveSlot = slot;
        Actor.spawnIndex = -1;
        slotList = false;
        // The saved map id, in the first four bytes, is loaded at the end of the frame.
        Camera.loadMap(MathUtil.getInt(state, 0));
    }

    public static String currentSaveInfo() {
        // Chapter, the leader's stat 0 shown as the level, and the gold.
        return "第" + chapter + "章 Lv" + Actor.leader.getStat(0) + " " + Actor.gold + "两";
    }

    /**
     * Packs the map id and GameState's own state for saveState.
     */
    public static void prepareSave() {
        MathUtil.putInt(state, 0, Camera.mapId);
        state[4] = (byte) (encountersEnabled ? 1 : 0);
        // Only the low 8 bits of sceneFlag fit in its byte.
        state[5] = (byte) sceneFlag;
        for (int i = 0; i < 4; i++) state[6 + i] = (byte) (Panel.switches[i] ? 1 : 0);
    }

    /**
     * Writes the packed state and the slot's info line on page 1. Later map loads that are not a
     * door's restore the party from this slot.
     */
    public static void saveState(String name) {
        int slot = 0;
        while (!saveNames[slot].equals(name)) slot++;
        // saveInfo[slot] must already hold the line, as saveTo sets it just before; readSaveInfo
        // decodes it with the same default charset.
        byte[] info = saveInfo[slot].getBytes();
        System.arraycopy(state, 0, page, 0, STATE_SIZE);
        System.arraycopy(info, 0, page, STATE_SIZE, info.length);
        // Page 1 gets the state bytes followed at once by the info line.
        Screen.recordIO(name, true, 1, page, 0, STATE_SIZE + info.length);
        saveSlot = slot;
        loadMode = -2;
    }

    /**
     * The menu's save: the same steps as the autosave opcodes, into slot 0, 1 or 2.
     */
    static void saveTo(int slot) {
        String name = saveNames[slot];
        // The party pages, then the tasks, then the info line and page 1, the same steps as the
        // autosave opcodes.
        Actor.saveGame(name, 2);
        Actor.saveTasks(name);
        saveInfo[slot] = currentSaveInfo();
        prepareSave();
        saveState(name);
        showMessage("保存完成");
    }

    static void paint(Graphics g) {
        int w = Screen.width, h = Screen.height, fh = Screen.font.getHeight();
        if (mode == TITLE) {
            String[] items = slotList ? new String[4] : new String[]{"新游戏", "继续游戏"};
            for (int i = 0; i < items.length; i++) {
                if (slotList) items[i] = (i == 3 ? "自动 " : (i + 1) + " ")
                        + (saveInfo[i] != null ? saveInfo[i] : "空");
                g.setColor(i == titleCursor ? 0xffff00 : 0xffffff);
                // The entries are centred and start one line above the middle of the screen; the
                // cursor's entry is yellow.
                g.drawString(items[i], w / 2, h / 2 + (i - 1) * (fh + 4), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (mode == BATTLE) {
            paintBattle(g, w, h, fh);
        }
        // Boxes are drawn over what the mode drew, in the same order of priority as update, and
        // the message goes on top of them.
        if (storyMode) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            for (int i = 0; i < storyLines.length; i++)
                g.drawString(storyLines[i], 10, storyScroll + i * fh, Graphics.TOP | Graphics.LEFT);
        } else if (mode == CARD) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawString("第" + Actor.lastArg + "章", w / 2, h / 2 - fh / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (mode == MENU) {
            Panel.paint(g);
        } else if (choiceOpen) {
            String[] q = Actor.leader.splitLines(choiceTexts[0]);
            // The box holds the question's lines plus the two answers drawn beneath them.
            box(g, h - (q.length + 2) * fh - 8, q.length + 2);
            g.setColor(0xffffff);
            for (int i = 0; i < q.length; i++)
                g.drawString(q[i], 6, h - (q.length + 2 - i) * fh - 4, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 2; i++) {
                g.setColor(i == choice ? 0xffff00 : 0xffffff);
                g.drawString((i == choice ? "> " : "  ") + choiceTexts[1 + i], 8, h - (2 - i) * fh - 4,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (dialogOpen) {
            box(g, h - LINES * fh - 8, LINES);
            g.setColor(0xffffff);
            for (int i = 0; i < LINES && dialogLine + i < dialogLines.length; i++)
                g.drawString(dialogLines[dialogLine + i], 6, h - (LINES - i) * fh - 4, Graphics.TOP | Graphics.LEFT);
        }
        if (message != null) {
            // Without a leader, at the title, the message is drawn as a single unwrapped line.
            String[] lines = Actor.leader != null ? Actor.leader.splitLines(message) : new String[]{message};
            box(g, 0, lines.length);
            for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 6, 4 + i * fh, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A dark box of n lines at y.
     */
    static void box(Graphics g, int y, int n) {
        int fh = Screen.font.getHeight();
        g.setColor(0x202040);
        g.fillRect(0, y, Screen.width, n * fh + 8);
        g.setColor(0xffffff);
        // The border runs one pixel inside the filled area on the right and bottom edges.
        g.drawRect(0, y, Screen.width - 1, n * fh + 7);
    }

    private static void paintBattle(Graphics g, int w, int h, int fh) {
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < Actor.teamCounts[side]; i++) {
                Actor a = Actor.teams[side][i];
                // Screen position is the world position less the camera.
                int sx = a.x - Camera.x, sy = a.y - Camera.y;
                g.setColor(0xffffff);
                g.drawString(a.getStat(8) + "/" + a.getStat(9), sx, sy + 8, Graphics.TOP | Graphics.HCENTER);
                // The acting one's own figure is hidden; a gain is drawn with a plus sign in
                // colors[4], a loss in colors[0].
                if (a.damage != 0 && a != acting) {
                    g.setColor(Actor.colors[a.damage > 0 ? 4 : 0]);
                    g.drawString((a.damage > 0 ? "+" : "") + a.damage, sx, sy - 30, Graphics.TOP | Graphics.HCENTER);
                }
                boolean marked = phase == TARGET && side == 1 && i == target
                        || phase < ACTING && side == 0 && i == member;
                if (marked) {
                    g.setColor(side == 1 ? 0xff4040 : 0xffff00);
                    g.fillTriangle(sx - 4, sy - 22, sx + 4, sy - 22, sx, sy - 16);
                }
            }
        }
        if (Actor.criticalFlag) {
            g.setColor(Actor.colors[3]);
            g.drawString("暴击！", w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (phase == COMMAND || phase == ITEM) {
            box(g, h - 3 * fh - 8, 3);
            // The command phase lists all three commands; the item phase shows only the current
            // item with its count.
            for (int i = 0; i < (phase == COMMAND ? 3 : 1); i++) {
                String s = phase == COMMAND ? COMMANDS[i] : itemName(Actor.ITEM_IDS[itemCursor] * 12)
                        + " *" + Actor.getItemCount(Actor.ITEM_IDS[itemCursor]);
                g.setColor(phase == ITEM || i == command ? 0xffff00 : 0xffffff);
                g.drawString(s, 10, h - (3 - i) * fh - 4, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
