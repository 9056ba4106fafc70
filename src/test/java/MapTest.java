/*
 * Plays the shipped maps through key, pointer and frame calls, then checks where objects end up.
 * Walking, wall stops, people, same-map and cross-map doors, pickups and roaming wolves are each
 * tested from a fresh startMap or a title start. Objects are found by type and anim, so the
 * positions checked follow the map data, apart from the wall and start values named here.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * The shipped maps: start, walk, doors, pickups and roaming enemies.
 */
public class MapTest extends GameTest {
    @Test
    public void newGameFromTheTitlePutsTheHeroOnTheFirstMap() {
        GameState.setMode(GameState.TITLE);
        // Fire on the title starts a new game. Without startMap the opening flag is clear, so the
        // story is showing.
        tap(FIRE);
        frames(1);
        assertEquals(0, Camera.mapId);
        assertSame(leader(), Camera.target);
        assertEquals(GameState.demoData[0][3], leader().x);
        assertEquals(GameState.demoData[0][4], leader().y);
        // The leader must fall inside the camera's screen-wide window.
        assertTrue(leader().x > Camera.x && leader().x < Camera.x + Screen.width);
        assertTrue(GameState.storyMode);
    }

    @Test
    public void keysAndThePointerWalkTheLeaderUntilAWallStopsHim() {
        startMap();
        Actor hero = leader();
        int x = hero.x;
        hold(RIGHT, 10);
        // Holding for ten frames moves him 20 pixels, two a frame.
        assertEquals(x + 20, hero.x);
        // A press 50 pixels below the leader's screen position walks him down while held. Five
        // frames at two pixels from y 104 give 114.
        screen.pointerPressed(hero.x - Camera.x, hero.y - Camera.y + 50);
        frames(5);
        screen.pointerReleased(0, 0);
        frames(1);
        assertEquals(104 + 10, hero.y);
        // a quick tap, let go before the next frame, walks him for that frame and the next only
        screen.pointerPressed(hero.x - Camera.x, hero.y - Camera.y + 50);
        screen.pointerReleased(0, 0);
        frames(4);
        // The quick tap walks two frames, adding 4 to reach 118.
        assertEquals(104 + 14, hero.y);
        hold(UP, 60);
        // the top wall ends at y 16 and the hero reaches 6 above his centre
        assertEquals(22, hero.y);
        assertTrue(hero.blocked != 0);
    }

    @Test
    public void aPersonStopsTheLeaderAndCarriesTheMarker() {
        startMap();
        Actor elder = find(14, 2);
        // This puts him forty pixels left of the elder. Twenty frames of walking would cover that
        // distance, but the elder's bounds stop the leader flush against him.
        leader().setPosition(elder.x - 40, elder.y, true);
        hold(RIGHT, 20);
        assertEquals(elder.bounds[0], leader().bounds[2]);
        assertSame(elder, Actor.nearestNpc);
        assertTrue(Actor.overlayActor.visible);
        assertEquals(elder.x, Actor.overlayActor.x);
        // a quick tap on the marked person is the fire key: he is faced and talked to
        hold(LEFT, 1);
        screen.pointerPressed(elder.x - Camera.x, elder.y - Camera.y);
        screen.pointerReleased(0, 0);
        frames(2);
        assertEquals(1, leader().anim);
        assertEquals(0, elder.anim);
        assertEquals(1, GameState.dialogIndex);
    }

    @Test
    public void aDoorTakesThePartyToItsPartnerOnTheOtherMap() {
        startMap();
        Actor door2 = find(21, 2);
        leader().setPosition(door2.x, door2.y, true);
        // The key is held until the map changes, for up to 20 frames.
        screen.keyPressed(code(UP));
        for (int i = 0; i < 20 && Camera.mapId == 0; i++) frames(1);
        screen.keyReleased(code(UP));
        assertEquals(1, Camera.mapId);
        Actor door3 = find(21, 3);
        // The party lands exactly on the partner door, door 3 on map 1.
        assertEquals(door3.x, leader().x);
        assertEquals(door3.y, leader().y);
        frames(1);
        assertTrue(leader().x > Camera.x && leader().x < Camera.x + Screen.width);
    }

    @Test
    public void pairedDoorsOnOneMapMoveTheLeaderAcross() {
        startMap();
        // Copied so the area can be compared after the walk, showing that passing through doors 4
        // and 5 leaves it as it was.
        int[] bounds = find(21, 0).area.clone();
        leader().setPosition(find(21, 4).x, find(21, 4).y, true);
        screen.keyPressed(code(RIGHT));
        for (int i = 0; i < 20 && leader().x < 240; i++) frames(1);
        screen.keyReleased(code(RIGHT));
        assertEquals(0, Camera.mapId);
        // He arrives at door 5 or up to 2 pixels past it.
        assertTrue(leader().x >= find(21, 5).x && leader().x <= find(21, 5).x + 2);
        assertArrayEquals(bounds, find(21, 0).area);
    }

    @Test
    public void aKindOneDoorWaitsForTheFireKeyOrReach() {
        startMap();
        toTheForest();
        toTheMap0();
        assertEquals(find(21, 2).x, leader().x);
        // within reach (up to 40 above it) the same door opens without the key
        toTheForest();
        Actor door3 = find(21, 3);
        // Five pixels right of and twenty above door 3 is within its reach, so tryEnter opens it
        // without the key.
        leader().setPosition(door3.x + 5, door3.y - 20, true);
        door3.tryEnter();
        frames(1);
        assertEquals(0, Camera.mapId);
    }

    @Test
    public void aPickupPaysOnceAndStaysGoneWhenTheMapIsLoadedAgain() {
        startMap();
        Actor gold = find(25, 2);
        leader().setPosition(gold.x, gold.y - 16, true);
        frames(1);
        tap(FIRE);
        // Taking this pickup brings the gold to 300, and a second fire 40 frames later pays
        // nothing more.
        assertEquals(300, Actor.gold);
        assertFalse(gold.alive);
        frames(40);
        tap(FIRE);
        assertEquals(300, Actor.gold);
        toTheForest();
        toTheMap0();
        // After leaving and reloading map 0, only the taken pickup is gone, while the one with
        // anim 1 is still there.
        assertNull(find(25, 2));
        assertNotNull(find(25, 1));
        assertEquals(300, Actor.gold);
    }

    @Test
    public void aRoamingEnemyWandersInItsAreaChasesAndItsContactStartsABattle() {
        startMap();
        Actor wolf = find(2, 5);
        int min = wolf.x, max = wolf.x;
        for (int i = 0; i < 300; i++) {
            frames(1);
            // Over 300 frames the wolf never leaves its area, yet it covers more than half the
            // area's width.
            assertTrue(MathUtil.contains(wolf.area, wolf.x, wolf.y));
            min = Math.min(min, wolf.x);
            max = Math.max(max, wolf.x);
        }
        // it walks from edge to edge of its area
        assertTrue(max - min > (wolf.area[2] - wolf.area[0]) / 2);
        leader().setPosition(wolf.x, wolf.y - 40, true);
        // Forty pixels above is close enough to start the chase. The wolf enters state 1, and the
        // leader is held inactive until contact.
        frames(2);
        assertEquals(1, wolf.state);
        assertFalse(leader().active);
        for (int i = 0; i < 60 && GameState.mode == GameState.MAP; i++) frames(1);
        assertEquals(GameState.BATTLE, GameState.mode);
        // The chasing wolf becomes the battle's enemy and is deactivated on the map.
        assertSame(wolf, Actor.activeEnemy);
        assertFalse(wolf.active);
        assertTrue(Actor.teamCounts[1] > 0);
    }

    @Test
    public void encountersDisabledMeanNoChase() {
        startMap();
        GameState.encountersEnabled = false;
        Actor wolf = find(2, 5);
        leader().setPosition(wolf.x, wolf.y - 40, true);
        frames(2);
        // With encounters off, the wolf stays in state 0 at the same distance.
        assertEquals(0, wolf.state);
    }
}
