/*
 * Scripts 0 to 4, run by the script triggers of map 0 (the village). Opcodes are Actor.runScript's;
 * text operands index GameState.texts, task operands GameState.taskNames, item operands ITEM_DATA
 * rows, and a script's own id is its flag bit. Script 3 is a talk script.
 */
public final class ScriptBankB {
    public static short[][] scripts = {
            // 0: the opening, run on entering the village: story page, chapter card, first task
            {32, 0, 0, 42, 1, 5, 0, 8, 9, 0, 25, 0, 1, -1},
            // 1: the shrine: the elder's token, or a hundred gold, buys an amulet
            {5, 8, 8,
                    1001, 7, 62, 0, 5, 11, 8, 24, 7, -1, 24, 12, 1, 25, 1, 1, -1, 1003,
                    1033, 61, 0, 5, 10, 8, 1034, 1035,
                    1033, 62, 99, 24, 0, -100, 24, 12, 1, 25, 1, 1, -1, 1034, 16, 9, 1, 100, 1035,
                    26},
            // 2: at the north gate, once the elder's request is taken, Luna joins the party
            {1002, 0, 61, 1,
                    12, 10, 13, 104, 40,
                    2, 30, 1, 3, 104, 24, 0, 30, 11, 2, 14, 30,
                    5, 12, 8,
                    11, 30, 40, 10, 30, 120, 28, 30, 104, 64, 16, 6, 3, 30, 104, 68,
                    38, 255, 255, 255, 1, 6, 39, 40, 1, 10, 41,
                    5, 13, 8, 15, 30, 0, 16, 14, 1021, 30, 1022, 12, 0,
                    25, 2, 1, -1,
                    1004, 16, 15, 1, 100, 26},
            // 3: talking to the elder: a choice, and his gifts on yes
            {1002, 0, 61, 1, 5, 7, 8, 1, 10, 26, 1004,
                    5, 1, 8, 1010, 2, 3, 4,
                    1016, 5, 5, 8, 24, 9, 2, 24, 7, 1, 1007, 0, 1, 1015, 0, 9, 1,
                    1026, 5, 6, 8, 1027,
                    1, 10, 26},
            // 4: the rest point opens the menu on its save entry while that entry is switched on
            {5, 18, 8,
                    1045, 3, 1023, 3, 1024, 1029, 16, 19, 1030, 16, 20, 1031,
                    1046, 3, 16, 21, 1047,
                    1, 100, 26}};
}
