/*
 * Runs the map scripts through their triggers, and the interpreter through hand-written bytecode.
 * The map tests stand the leader in a trigger area, step frames and close boxes. They then read
 * dialog indexes, items, variables, flags, tasks and the menu. runs() puts the given opcodes in a
 * fresh type 22 object's script, updates it once, and reports through flag 200 whether the branch
 * under test was reached. Each bytecode case therefore places 25, 200, 1 inside the block it
 * tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * The maps' script triggers and their boxes, tasks, story, chapter card and the menu, then the
 * interpreter's rules.
 */
public class ScriptTest extends GameTest {
    /**
     * Stands the leader inside the elder's talk area and presses fire.
     */
    static void talkToTheElder() {
        // This spot is inside the elder's talk area. Fire held for two frames starts script 3,
        // whose first box is text 1.
        leader().setPosition(152, 92, true);
        frames(1);
        hold(FIRE, 2);
        assertEquals(1, GameState.dialogIndex);
        closeBoxes();
    }

    @Test
    public void aTalkTriggerAndAWalkInTriggerRunTheirScripts() {
        startMap();
        talkToTheElder();
        // Fire takes the first choice, and the gifts follow.
        tap(FIRE);
        frames(1);
        closeBoxes();
        frames(200);
        // That choice gives two of item 9 and one of item 7, and sets variable 0 to 1.
        assertEquals(2, Actor.getItemCount(9));
        assertEquals(1, Actor.getItemCount(7));
        assertEquals(1, Actor.varBytes[0]);
        // the task is announced and replaces the first one
        assertEquals(1, Actor.tasks.size());
        assertEquals(1, ((Integer) Actor.tasks.elementAt(0)).intValue());
        // The soft key, two RIGHTs and fire open the task list, which must show only task 1.
        tap(SOFT);
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        assertTrue(drawn().indexOf(GameState.taskNames[1]) >= 0);
        assertTrue(drawn().indexOf(GameState.taskNames[0]) < 0);
        tap(SOFT);
        tap(SOFT);
        // With variable 0 now 1, the elder's script takes its other branch, text 7.
        hold(FIRE, 2);
        assertEquals(7, GameState.dialogIndex);
        closeBoxes();

        // The shrine's walk-in trigger opens with text 8.
        leader().setPosition(48, 160, true);
        frames(2);
        assertEquals(8, GameState.dialogIndex);
        tap(FIRE);
        frames(1);
        // With item 7 held, the first branch runs: it shows text 11, spends item 7 for item 12 and
        // sets flag 1.
        assertEquals(11, GameState.dialogIndex);
        closeBoxes();
        frames(5);
        assertEquals(0, Actor.getItemCount(7));
        assertEquals(1, Actor.getItemCount(12));
        assertTrue(Actor.hasFlagBit(1));
        // Stepping out and back in shows nothing, since flag 1 is script 1's own bit.
        leader().setPosition(100, 160, true);
        frames(2);
        leader().setPosition(48, 160, true);
        frames(2);
        assertFalse(GameState.dialogOpen);
    }

    @Test
    public void aChoiceTakesEachBranch() {
        startMap();
        talkToTheElder();
        // DOWN moves to the second choice, which shows text 6 and leaves variable 0 at 0.
        tap(DOWN);
        tap(FIRE);
        frames(1);
        assertEquals(6, GameState.dialogIndex);
        closeBoxes();
        assertEquals(0, Actor.varBytes[0]);
        frames(20);
        talkToTheElder();
        tap(FIRE);
        frames(1);
        assertEquals(5, GameState.dialogIndex);
    }

    @Test
    public void peopleSpawnWalkAndJoinWhileTheCameraMovesFlashesAndShakes() {
        startMap();
        // Variable 0 at 1 is the condition script 2 tests first.
        Actor.setVariable(0, 1);
        leader().setStat(8, 5);
        leader().setPosition(100, 56, true);
        boolean followed = false, flashed = false, shook = false;
        int walking = 0;
        // Runs up to 400 frames until flag 2, script 2's own bit, is set. Closing boxes each frame
        // keeps the script moving.
        for (int i = 0; i < 400 && !Actor.hasFlagBit(2); i++) {
            frames(1);
            closeBoxes();
            GameObject walker = GameObject.findById(30);
            // Object 30 counts as walking while its y is between 24 and 40.
            if (walker != null && walker.y > 24 && walker.y < 40) walking++;
            followed |= Camera.target != null && Camera.target == GameObject.findById(30);
            flashed |= Camera.flashing;
            shook |= Camera.shaking;
        }
        assertTrue(followed && flashed && shook && walking > 2);
        assertEquals(2, Actor.teamCounts[0]);
        Actor luna = Actor.teams[0][1];
        assertEquals(1, luna.type);
        // The joined member is not drawn on the map.
        assertFalse(luna.visible);
        // The script raises the leader's stat 8 from 5 to equal stat 9, and his level to 1.
        assertEquals(leader().getStat(9), leader().getStat(8));
        assertEquals(1, leader().getStat(0));
        frames(1);
        // One frame later the camera follows the leader again.
        assertSame(leader(), Camera.target);
    }

    @Test
    public void theMenuOpenedByAScriptHoldsItAndBranchesOnConfirmed() {
        startMap();
        // The rest point's trigger opens the menu on entry 3, and the menu stays open while no key
        // is pressed.
        leader().setPosition(176, 192, true);
        frames(2);
        closeBoxes();
        assertEquals(GameState.MENU, GameState.mode);
        assertEquals(3, Panel.selection);
        frames(10);
        assertEquals(GameState.MENU, GameState.mode);
        // Fire opens the save entry, and fire again saves and sets Panel.confirmed.
        tap(FIRE);
        tap(FIRE);
        assertTrue(Panel.confirmed);
        tap(SOFT);
        tap(SOFT);
        frames(1);
        assertEquals(GameState.MAP, GameState.mode);
        // A confirmed menu leads to text 19.
        assertEquals(GameState.texts[19], GameState.message);
        frames(120);
        closeBoxes();
        // opening an entry and backing out saves nothing
        tap(FIRE);
        tap(SOFT);
        tap(SOFT);
        frames(1);
        // Opening an entry and backing out leaves confirmed unset, so the script shows text 20.
        assertEquals(GameState.texts[20], GameState.message);
        // With the save entry switched off, the script shows text 21 instead.
        Panel.switches[3] = false;
        frames(120);
        closeBoxes();
        frames(1);
        assertEquals(GameState.texts[21], GameState.message);
    }

    @Test
    public void theSoftKeyOpensTheMenuOnItsEnabledEntries() {
        startMap();
        // With entry 0 switched off, the menu opens on entry 1, and LEFT from there skips entry 0
        // and wraps to 3.
        Panel.switches[0] = false;
        tap(SOFT);
        assertEquals(GameState.MENU, GameState.mode);
        assertEquals(1, Panel.selection);
        tap(LEFT);
        assertEquals(3, Panel.selection);
        tap(SOFT);
        assertEquals(GameState.MAP, GameState.mode);
        assertFalse(Panel.confirmed);
    }

    @Test
    public void theOpeningsStoryScrollsToItsEndThenTheCardSetsTheChapter() {
        GameState.setMode(GameState.TITLE);
        tap(FIRE);
        frames(1);
        assertTrue(GameState.storyMode);
        int scroll = GameState.storyScroll;
        frames(5);
        // The story scrolls up one pixel a frame.
        assertEquals(scroll - 5, GameState.storyScroll);
        for (int i = 0; i < 1000 && GameState.storyMode; i++) frames(1);
        assertFalse(GameState.storyMode);
        // It ends once the bottom of its last line has passed above the screen top.
        assertTrue(GameState.storyScroll + GameState.storyLines.length * Screen.font.getHeight() < 0);
        assertEquals(GameState.CARD, GameState.mode);
        frames(1);
        // The card sets the chapter on its first frame and gives way to the map 41 frames later.
        assertEquals(1, GameState.chapter);
        frames(41);
        assertEquals(GameState.MAP, GameState.mode);
        assertEquals(0, GameState.dialogIndex);
        closeBoxes();
        frames(1);
        assertEquals(0, ((Integer) Actor.tasks.elementAt(0)).intValue());
        // After the boxes close, task 0 is recorded and announced.
        assertEquals("新任务：" + GameState.taskNames[0], GameState.message);
    }

    /**
     * Runs bytecode in a trigger and tells whether it reached the block that sets flag 200.
     */
    static boolean runs(int... code) {
        short[] s = new short[code.length];
        // Each int is narrowed to a short, as scriptData holds shorts.
        for (int i = 0; i < s.length; i++) s[i] = (short) code[i];
        // Cleared first, so a set flag can only come from this run.
        Actor.setFlagBit(200, 0);
        Actor t = (Actor) GameObject.spawn(22, 0, 0, 0);
        t.scriptData = s;
        // State 1 makes the single update run the script at once.
        t.state = 1;
        t.update();
        t.destroy(false);
        // Cleared so the next call does not find a script still marked busy.
        Actor.scriptBusy = false;
        return Actor.hasFlagBit(200);
    }

    @Test
    public void itemAndGoldTestsCompareLessEqualAndGreater() {
        startMap();
        Actor.setItemCount(9, 3);
        Actor.gold = 50;
        for (int op = 60; op <= 62; op++) {
            for (int v = 2; v <= 4; v++) {
                // Item 9 is 3: op 60 passes when 3 < v, op 61 when they are equal, and op 62 when
                // 3 > v. For example, op 60 with v 4 runs the block.
                boolean want = op == 60 ? 3 < v : op == 61 ? 3 == v : 3 > v;
                assertEquals(want, runs(1001, 9, op, v, 25, 200, 1, 1003, 1, 999));
                // Gold of 50 is compared against 25, 50 and 75, so op 61 passes only at v 3, where
                // 3*25-25 = 50.
                want = op == 60 ? 50 < v * 25 - 25 : op == 61 ? 50 == v * 25 - 25 : 50 > v * 25 - 25;
                assertEquals(want, runs(1033, op, v * 25 - 25, 25, 200, 1, 1034, 1035, 1, 999));
            }
        }
    }

    @Test
    public void variableFlagSwitchReachJumpAndSceneRules() {
        startMap();
        Actor.setVariable(5, 7);
        // Variable 5 holds 7, so the equality test passes, while the 1008 form with 6 does not.
        assertTrue(runs(1002, 5, 61, 7, 25, 200, 1, 1004, 1, 999));
        assertFalse(runs(1008, 5, 61, 6, 25, 200, 1, 1004, 1, 999));
        assertTrue(runs(25, 201, 1, 1028, 10, 13, 1, 25, 200, 1, 1, 999));
        // The range form sets flags 10 and 12 but not 13, so its upper bound is excluded.
        assertTrue(Actor.hasFlagBit(10) && Actor.hasFlagBit(12) && !Actor.hasFlagBit(13));
        Panel.switches[2] = true;
        // With switch 2 on the first block runs, and with it off the block after 1046 runs
        // instead.
        assertTrue(runs(1045, 2, 25, 200, 1, 1046, 2, 1047, 1, 999));
        Panel.switches[2] = false;
        assertFalse(runs(1045, 2, 25, 200, 1, 1046, 2, 1047, 1, 999));
        assertTrue(runs(1045, 2, 1046, 2, 25, 200, 1, 1047, 1, 999));
        assertTrue(runs(1048, 1009, 25, 200, 1, 1, 999));
        runs(1006, 1, 999);
        // 1006 turns encounters off and 1005 turns them back on.
        assertFalse(GameState.encountersEnabled);
        runs(1005, 1, 999);
        assertTrue(GameState.encountersEnabled);
        assertTrue(runs(1036, 1, 1041, 25, 200, 1, 1042, 1043, 1, 999));
        assertFalse(runs(1036, 0, 1041, 25, 200, 1, 1042, 1043, 1, 999));
        Actor elder = find(14, 2);
        leader().setPosition(elder.x, elder.y + 40, true);
        // Forty pixels below the elder passes the reach test, and sixty does not.
        assertTrue(runs(1013, 10, 25, 200, 1, 1014, 1, 999));
        leader().setPosition(elder.x, elder.y + 60, true);
        assertFalse(runs(1013, 10, 25, 200, 1, 1014, 1, 999));
    }
}
