/*
 * Scripts from 10 on, run by the script triggers of map 1 after the ambush; see ScriptBankB.
 */
public final class ScriptBankC {
    public static short[][] scripts = {
            // 10: past the ambush: the second chapter begins, and saving is back
            {1041, 5, 23, 8, 42, 2, 1044, 3, 0, 1015, 1, 9, 2, 25, 10, 1, -1,
                    1042, 16, 26, 1, 100, 26, 1043}};
}
