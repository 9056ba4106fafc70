/*
 * Scripts 5 to 9, run by the script triggers of map 1 (the forest); see ScriptBankB. Script 8 is
 * a talk script.
 */
public final class ScriptBankA {
    public static short[][] scripts = {
            // 5: on entering the forest: its paths are marked, and encounters wait for the greeting
            {1028, 100, 104, 1, 6, 20, 15, 1007, 1, 3, 1006,
                    1008, 1, 61, 3, 16, 24, 1004, 1, 20, 1005, 1009, 25, 5, 1, -1},
            // 6: the ambush: the demon general's wolves, a forced battle, and no saving meanwhile
            {5, 22, 8, 2, 20, 13, 2, 200, 72, 1044, 3, 1, 1036, 1, 7, 20, 0, 12, 25, 6, 1, -1},
            // 7: a waystone saves the game
            {20, 0, 0, 25, 7, 1, -1},
            // 8: talking to the villager
            {1013, 11, 5, 16, 8, 1014, 1001, 12, 62, 0, 5, 17, 8, 1003, 1048, 1009, 1, 10, 26},
            // 9: the cart back to the village, saving on the way
            {5, 25, 8, 19, 0, 26}};
}
