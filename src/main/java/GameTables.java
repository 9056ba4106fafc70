/*
 * Constant tables of the game: actor templates, item rows, the experience curve, basic attack
 * effects and enemy drops. Layouts follow Actor.stats and the readers in Actor.
 */
public interface GameTables {
    /**
     * Templates by id. Shorts 0 to 27 follow Actor.stats: level, experience (an enemy's
     * DROP_TABLE row), three equipped item rows, three spare, then the blocks of HP, spirit,
     * attack and defence as (current, max, base, growth, bonus). A hero continues with (level,
     * item) pairs for addDrops; an enemy with its flag short (1: a fixed opponent) and (roll
     * threshold, attack row) pairs for chooseAttack, in rising order.
     */
    short[][] ACTOR_DATA = {
            // 0: the first hero
            {0, 0, 16, 18, 0, 0, 0, 0, 0, 0, 60, 40, 0, 0, 0, 20, 16, 0, 0, 0, 6, 8, 0, 0, 0, 8, 8, 0,
                    2, 21, 4, 22, 7, 23},
            // 1: the second hero
            {0, 0, 20, 18, 0, 0, 0, 0, 0, 0, 50, 32, 0, 0, 0, 30, 24, 0, 0, 0, 5, 6, 0, 0, 0, 6, 6, 0,
                    3, 24, 6, 25},
            null, null, null, null,
            // 6: wolf
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 16, 0, 0, 0, 0, 0, 0, 0, 0, 11, 6, 0, 0, 0, 9, 6, 0,
                    0, 0, 1, 24, 2},
            // 7: bandit
            {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 11, 0, 0,
                    0, 0, 3},
            // 8: demon soldier
            {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 40, 16, 0, 0, 0, 0, 0, 0, 0, 0, 12, 6, 0, 0, 0, 10, 6, 0,
                    0, 0, 3, 20, 4},
            null, null, null, null,
            // 13: demon general, a fixed opponent
            {0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 160, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 13, 0, 0,
                    1, 0, 3, 16, 6, 28, 5}};

    /**
     * Rows of twelve shorts by item id. Columns 0 to 3: equipment bonus to HP, spirit, attack and
     * defence (for a first equipped item also the critical chance and bonus); for an attack row
     * the attacker's damage field, flags (1 flash, 2 shake), effect animation and parameter.
     * Column 4: HP a consumable restores; 5: its effect (1 full heal, 13, 14, 17 a status);
     * 6: -2 for a row that acts on a whole team.
     */
    short[] ITEM_DATA = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 0 basic attack
            -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,       // 1 claw
            -6, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0,       // 2 pounce
            -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,       // 3 slash
            -8, 1, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0,       // 4 fireball
            60, 1, 5, 0, 0, 0, -2, 0, 0, 0, 0, 0,      // 5 dark mending, heals the caster's team
            -12, 3, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0,      // 6 thunder
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 7 village token
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 8 old letter
            0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0,       // 9 herb
            0, 0, 0, 0, 120, 0, 0, 0, 0, 0, 0, 0,      // 10 salve
            0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,        // 11 elixir
            0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0,       // 12 amulet
            0, 0, 0, 0, 0, 14, 0, 0, 0, 0, 0, 0,       // 13 incense
            0, 0, 0, 0, 0, 17, 0, 0, 0, 0, 0, 0,       // 14 binding charm
            0, 0, 0, 0, 300, 0, 0, 0, 0, 0, 0, 0,      // 15 ginseng
            8, 10, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0,       // 16 wooden sword
            12, 16, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0,      // 17 iron sword
            10, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0,       // 18 cloth robe
            20, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0,       // 19 leather armour
            0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0,        // 20 bracer
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 21 swift cut
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 22 whirlwind
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 23 demon blade
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 24 healing light
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 25 frost
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 26 jade pendant
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 27 wolf pelt
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 28 demon horn
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,        // 29 map
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};       // 30 swordplay, every hero's first art

    /**
     * Experience from each level to the next; index 25, the last, is the final level.
     */
    short[] EXP_TABLE = {
            20, 30, 60, 110, 180, 270, 380, 510, 660, 830, 1020, 1230, 1460,
            1710, 1980, 2270, 2580, 2910, 3260, 3630, 4020, 4430, 4860, 5310, 5780, 6270};

    /**
     * {effect animation, effect parameter} of each template's basic hit.
     */
    short[][] BASIC_ATTACK = {
            {1, 0}, {1, 0}, null, null, null, null, {2, 0}, {1, 0}, {2, 0}, null, null, null, null, {4, 1}};

    /**
     * {experience per level, gold per level, then (low roll, item, high roll) triples}.
     */
    short[][] DROP_TABLE = {
            {12, 10, 0, 9, 7, 20, 27, 23},
            {20, 30, 0, 10, 5},
            {16, 14, 0, 9, 9, 24, 28, 27, 56, 10, 63},
            {200, 200, 0, 15, 31, -32, 11, 31}};
}
