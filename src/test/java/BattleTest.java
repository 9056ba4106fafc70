/*
 * Drives the battle system with the same key taps and frames a player would use, each test
 * starting from a new game on the village map. battle() lets a wolf's contact open a battle,
 * ambush() walks into the forest's forced battle, and waitTurn() steps frames until the battle
 * mode ends. The game's state is static and shared between tests, so every test begins with one of
 * these helpers. Random is reseeded where two damage rolls must match.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/*
 * A battle from a wolf's contact to victory, then the rules the turns rest on.
 */
public class BattleTest extends GameTest {
    /**
     * Starts a new game and lets the first wolf of the meadow catch the leader.
     */
    static Actor battle() {
        // startMap has already set the opening flag, so no story page holds up the frames below.
        startMap();
        Actor wolf = find(2, 5);
        // Thirty pixels above the wolf is close enough for its chase to reach the leader, and the
        // loop allows up to 100 frames for that contact.
        leader().setPosition(wolf.x, wolf.y - 30, true);
        for (int i = 0; i < 100 && GameState.mode != GameState.BATTLE; i++) frames(1);
        assertEquals(GameState.BATTLE, GameState.mode);
        return wolf;
    }

    /**
     * A new game taken to the forest, where the ambush script starts a forced battle.
     */
    static void ambush() {
        startMap();
        toTheForest();
        // This point on map 1 lies in the ambush trigger, and its boxes must be closed before the
        // battle mode begins.
        leader().setPosition(200, 112, true);
        frames(2);
        closeBoxes();
        frames(1);
        assertEquals(GameState.BATTLE, GameState.mode);
    }

    static void waitTurn() {
        for (int i = 0; i < 200 && GameState.mode == GameState.BATTLE; i++) frames(1);
    }

    @Test
    public void aWonBattlePaysExperienceAndGoldAndReturnsToTheMap() {
        Actor wolf = battle();
        // Captured before the fight, because the leader must stand here again once the battle
        // ends.
        int x = Actor.battleStartX, y = Actor.battleStartY;
        Actor enemy = Actor.teams[1][0];
        int level = enemy.getStat(0);
        int hp = enemy.getStat(8);
        // Two fire presses give the attack. enemy.damage stays 0 until the hit lands and then
        // holds the negative amount dealt.
        tap(FIRE);
        tap(FIRE);
        for (int i = 0; i < 60 && enemy.damage == 0; i++) frames(1);
        assertTrue(enemy.damage < 0);
        // Stat 8 falls by the hit but never below zero.
        assertEquals(Math.max(0, hp + enemy.damage), enemy.getStat(8));
        String shown = drawn();
        assertTrue(shown.indexOf("\n" + enemy.damage + "\n") >= 0);
        assertTrue(shown.indexOf(enemy.getStat(8) + "/" + enemy.getStat(9)) >= 0);
        // The critical text is drawn exactly when Actor.criticalFlag is set.
        assertEquals(Actor.criticalFlag, shown.indexOf("暴击") >= 0);
        // With stat 8 at zero the battle ends within 100 frames and the mode is back to MAP.
        enemy.setStat(8, 0);
        for (int i = 0; i < 100 && GameState.mode == GameState.BATTLE; i++) frames(1);
        assertEquals(GameState.MAP, GameState.mode);
        // Rewards scale with the enemy's level. Experience is row 0's first value times the level,
        // and gold is its second value times the level, then halved. For example, 7 times level 3
        // gives 21, and 21/2 truncates to 10.
        assertEquals(GameTables.DROP_TABLE[0][0] * level, leader().getStat(1));
        assertEquals(GameTables.DROP_TABLE[0][1] * level / 2, Actor.gold);
        assertFalse(wolf.alive);
        assertEquals(0, Actor.teamCounts[1]);
        assertEquals(x, leader().x);
        assertEquals(y, leader().y);
        assertEquals(0, leader().state);
    }

    @Test
    public void experiencePastTheTableRaisesTheLevelAndIsAnnounced() {
        battle();
        Actor.teams[1][0].setStat(8, 0);
        // One point short of the first threshold, so the win's experience crosses it.
        leader().setStat(1, GameTables.EXP_TABLE[0] - 1);
        tap(FIRE);
        tap(FIRE);
        waitTurn();
        assertEquals(1, leader().getStat(0));
        assertTrue(GameState.message.indexOf("1级") > 0);
    }

    @Test
    public void aDefendedHitIsHalved() {
        battle();
        Actor wolf = Actor.teams[1][0], hero = leader();
        // Seeding the same Random before each roll makes both rolls identical, so the defending
        // flag is the only difference.
        Actor.random = new Random(5);
        int open = wolf.computeDamage(wolf, hero);
        hero.defending = true;
        Actor.random = new Random(5);
        int guarded = wolf.computeDamage(wolf, hero);
        // Damage is negative, so halving its magnitude with a shift rounds toward zero: an open
        // hit of -7 gives 7>>1 = 3, so -3 is expected.
        assertEquals(-(-open >> 1), guarded);
        // the defend command sets it, and the member's next turn clears it
        hero.defending = false;
        // DOWN then FIRE picks the defend command.
        tap(DOWN);
        tap(FIRE);
        assertTrue(hero.defending);
        for (int i = 0; i < 200 && GameState.enemyTurn; i++) frames(1);
        assertFalse(hero.defending);
    }

    @Test
    public void aWholeTeamRowActsOnTheActingSidesTeam() {
        battle();
        Actor wolf = Actor.teams[1][0];
        wolf.setStat(8, 1);
        leader().setStat(8, 10);
        // Row 5 of ITEM_DATA starts at 5 * 12, with twelve values a row, and its first value is
        // used as the hit.
        GameState.attackOffset = 5 * 12;
        wolf.damage = GameTables.ITEM_DATA[5 * 12];
        GameState.enemyTurn = true;
        // On the enemy's turn the row acts on the enemy team. It raises the wolf's stat 8 and
        // leaves the leader's at 10.
        wolf.startAttacks();
        assertTrue(wolf.getStat(8) > 1);
        assertEquals(10, leader().getStat(8));
        GameState.enemyTurn = false;
        leader().damage = 100;
        leader().startAttacks();
        assertTrue(leader().getStat(8) > 10);
    }

    @Test
    public void aForcedBattlesSingleHitsTakeOne() {
        ambush();
        Actor enemy = Actor.teams[1][0];
        int hp = enemy.getStat(8);
        tap(FIRE);
        tap(FIRE);
        for (int i = 0; i < 60 && enemy.damage == 0; i++) frames(1);
        // In a forced battle every single hit is exactly one point.
        assertEquals(-1, enemy.damage);
        assertEquals(hp - 1, enemy.getStat(8));
    }

    @Test
    public void aLostBattleGoesToTheTitleAndAForcedOneBackToTheMap() {
        battle();
        // At 1 point and defending, the leader is still knocked out on the enemy's turn.
        leader().setStat(8, 1);
        tap(DOWN);
        tap(FIRE);
        waitTurn();
        assertEquals(GameState.TITLE, GameState.mode);
        // A normal loss empties the object list as the game returns to the title.
        assertNull(GameObject.first);

        ambush();
        assertTrue(GameState.forcedBattle);
        leader().setStat(8, 1);
        tap(DOWN);
        tap(FIRE);
        waitTurn();
        assertEquals(GameState.MAP, GameState.mode);
        // A forced loss returns to the map with the leader's stat 8 at 1, object 20 active and the
        // forced flag cleared.
        assertEquals(1, leader().getStat(8));
        assertTrue(GameObject.findById(20).active);
        assertFalse(GameState.forcedBattle);
    }

    @Test
    public void anItemIsUsedOnlyWhileItsCountIsAboveZero() {
        battle();
        // Two DOWNs reach the item command. With none held it only shows a message, and the player
        // keeps the turn.
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertNotNull(GameState.message);
        assertFalse(GameState.enemyTurn);
        Actor.setItemCount(9, 1);
        leader().setStat(8, 10);
        // Of these two presses, the first picks the item and the second its target. Stat 8 goes
        // from 10 to 50 and the turn passes.
        tap(FIRE);
        tap(FIRE);
        assertEquals(0, Actor.getItemCount(9));
        assertEquals(50, leader().getStat(8));
        assertTrue(GameState.enemyTurn);
        assertFalse(GameState.useItem(leader(), 9));
    }

    @Test
    public void aShieldWearsOffByThePowerOfTheHitsItTakes() {
        battle();
        Actor hero = leader(), wolf = Actor.teams[1][0];
        hero.applyStatus(13);
        wolf.computeDamage(wolf, hero);
        // After one hit the timer reads 100 less the attacker's stat 18, so each hit spends the
        // shield by that amount.
        assertEquals(100 - wolf.getStat(18), hero.statusTimer);
        // The shield wears off within 20 hits, leaving statusEffect at -1.
        for (int i = 0; i < 20 && hero.statusEffect == 13; i++) wolf.computeDamage(wolf, hero);
        assertEquals(-1, hero.statusEffect);
    }
}
