/*
 * Saves through the menu and through map triggers, then loads through the title's continue entry
 * and checks what comes back. continueFrom drives the title: one DOWN to continue, fire, one DOWN
 * per slot, then fire. The startMap between save and load resets gold to zero, so restored values
 * can only come from the slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * Saving from the menu or by a script's autosave, and continuing from the title.
 */
public class SaveTest extends GameTest {
    /**
     * From the title's continue entry, the slot's line.
     */
    static void continueFrom(int slot) {
        GameState.setMode(GameState.TITLE);
        tap(DOWN);
        tap(FIRE);
        for (int i = 0; i < slot; i++) tap(DOWN);
        tap(FIRE);
    }

    @Test
    public void aSaveFromTheMenuIsRestoredByContinuing() {
        startMap();
        Actor hero = leader();
        Actor gold = find(25, 2);
        hero.setPosition(gold.x, gold.y - 16, true);
        frames(1);
        tap(FIRE);
        frames(40);
        // A type 1 actor joins team 0, so the party's size is saved too.
        Actor luna = (Actor) GameObject.spawn(1, 0, 0, 0);
        luna.joinTeam(0);
        hero.addExperience(50);
        hero.stats[2] = 17;
        hero.updateStats(true, true);
        hero.setStat(8, 30);
        hero.addItem(21);
        Actor.gold = 321;
        Actor.setItemCount(10, 4);
        Actor.setFlagBit(3, 1);
        Actor.setVariable(9, 6);
        Actor.recordTask(2, false);
        toTheForest();
        hero.setPosition(120, 180, true);
        short[] stats = new short[54];
        System.arraycopy(hero.stats, 0, stats, 0, 54);
        // The soft key opens the menu and three RIGHTs reach the save entry. Fire, DOWN to slot 1
        // and fire then write the slot.
        tap(SOFT);
        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        // The slot's line shows the chapter, level and gold.
        assertEquals("第0章 Lv" + stats[0] + " 321两", GameState.saveInfo[1]);
        tap(SOFT);
        tap(SOFT);

        startMap();
        assertEquals(0, Actor.gold);
        continueFrom(1);
        assertEquals(GameState.MAP, GameState.mode);
        assertEquals(1, Camera.mapId);
        hero = leader();
        assertEquals(120, hero.x);
        assertEquals(180, hero.y);
        // Only these stat indexes are compared with the copy taken before saving.
        for (int i : new int[]{0, 1, 2, 3, 4, 8, 9, 18, 29, 30, 31}) assertEquals(stats[i], hero.stats[i]);
        assertEquals(2, Actor.teamCounts[0]);
        assertEquals(1, Actor.teams[0][1].type);
        assertEquals(321, Actor.gold);
        assertEquals(4, Actor.getItemCount(10));
        assertTrue(Actor.hasFlagBit(3));
        assertEquals(6, Actor.varBytes[9]);
        assertEquals(2, ((Integer) Actor.tasks.lastElement()).intValue());
        // the pickup taken before saving stays gone
        toTheMap0();
        assertNull(find(25, 2));
    }

    @Test
    public void theAutosaveWritesSlotThreeAndContinuesTheSameWay() {
        startMap();
        toTheForest();
        Actor.gold = 77;
        // Standing here on map 1 triggers the autosave into slot 3.
        leader().setPosition(48, 224, true);
        frames(2);
        assertEquals("第0章 Lv0 77两", GameState.saveInfo[3]);
        startMap();
        continueFrom(3);
        assertEquals(1, Camera.mapId);
        assertEquals(77, Actor.gold);
        assertEquals(48, leader().x);
        // the cart saves again and takes the party to the village's start
        leader().setPosition(336, 224, true);
        frames(2);
        closeBoxes();
        frames(1);
        assertEquals(0, Camera.mapId);
        assertEquals(77, Actor.gold);
        // The party lands on map 0 at object 0's position.
        assertEquals(GameObject.findById(0).x, leader().x);
        assertEquals(GameObject.findById(0).y, leader().y);
    }

    @Test
    public void anEmptySlotIsRefusedAndTheTitleStays() {
        // Slot 2 is not written in this file, so loading it leaves the title up with a message.
        continueFrom(2);
        frames(1);
        assertEquals(GameState.TITLE, GameState.mode);
        assertNotNull(GameState.message);
    }
}
