/*
 * Runs the menu from shared static fields. open resets to the entry list and calls refresh, which
 * is the only place list and count get filled. update reads this frame's key-downs through
 * Screen.isPressed and either moves along the list or drives the open page. paint draws the list,
 * the gold and the open page from those same fields. Changing switches takes effect only after
 * refresh runs again.
 */
import javax.microedition.lcdui.Graphics;

/*
 * The in-game menu, up while GameState.mode is MENU: items, party status, tasks and save. The
 * cursor starts on entry selection; switches[i] enables entry i. Choosing an entry opens its page,
 * and saving a slot sets confirmed; the soft key goes back, and from the list closes the menu.
 */
public final class Panel {
    private static final String[] ENTRIES = {"物品", "状态", "任务", "保存"};
    /**
     * These values are positions in ENTRIES and switches, and the values page takes while a page
     * is open.
     */
    private static final int ITEMS = 0, STATUS = 1, TASKS = 2, SAVE = 3;
    public static int selection;
    public static boolean confirmed;
    public static boolean[] switches = {true, true, true, true};
    /**
     * The enabled entries, rebuilt by refresh.
     */
    private static int[] list = new int[4];
    private static int count;
    /**
     * The open entry's page, -1 for the list, and the cursor on it.
     */
    private static int page = -1, cursor;

    static void open() {
        confirmed = false;
        page = -1;
        refresh();
    }

    public static void refresh() {
        // Collects the enabled indices in order; e.g. switches {true, false, true, true} with
        // selection 1 gives list {0, 2, 3}, count 3, and selection moves to 0. With nothing
        // enabled, count is 0 and selection is left as it was.
        count = 0;
        boolean found = false;
        for (int i = 0; i < switches.length; i++) {
            if (switches[i]) {
                found |= i == selection;
                list[count++] = i;
            }
        }
        if (!found && count > 0) selection = list[0];
    }

    static void update() {
        boolean up = Screen.isPressed(0x4000), down = Screen.isPressed(0x4001);
        boolean fire = Screen.isPressed(0x4004), back = Screen.isPressed(0x4005);
        if (page < 0) {
            boolean left = up || Screen.isPressed(0x4002), right = down || Screen.isPressed(0x4003);
            int at = 0;
            while (at < count && list[at] != selection) at++;
            // Steps through list with wrapping; with count 3 and at 0, left gives wrap(-1, 3) = 2,
            // the last enabled entry.
            if (count > 0 && (left || right)) selection = list[MathUtil.wrap(at + (left ? -1 : 1), count)];
            if (fire && count > 0) {
                page = selection;
                // A negative cursor makes the items page ignore everything but back.
                cursor = page == ITEMS ? GameState.nextItem(-1, 1) : 0;
                // Fills GameState.saveInfo, which paint shows for the three slots.
                if (page == SAVE) GameState.readSaveInfo();
            }
            if (back) GameState.closeBox();
            return;
        }
        // Checked before the switch, so back works even with no item cursor; the switch then sees
        // page -1 and matches no case.
        if (back) page = -1;
        switch (page) {
            case ITEMS:
                if (cursor < 0) return;
                if (up || down) cursor = GameState.nextItem(cursor, up ? -1 : 1);
                // When a use leaves none of the item, the cursor moves on to the next item, since
                // paint skips rows with a count of 0 or less.
                if (fire && GameState.useItem(Actor.leader, Actor.ITEM_IDS[cursor]) && Actor.getItemCount(Actor.ITEM_IDS[cursor]) == 0)
                    cursor = GameState.nextItem(cursor, 1);
                return;
            case STATUS:
                // Wraps over the first team's size, because paint reads teams[0][cursor].
                if (up || down) cursor = MathUtil.wrap(cursor + (up ? -1 : 1), Actor.teamCounts[0]);
                return;
            case SAVE:
                if (up || down) cursor = MathUtil.wrap(cursor + (up ? -1 : 1), 3);
                if (fire) {
                    GameState.saveTo(cursor);
                    // Stays true until the next open clears it.
                    confirmed = true;
                }
        }
    }

    static void paint(Graphics g) {
        int fh = Screen.font.getHeight(), w = Screen.width;
        g.setColor(0x202040);
        g.fillRect(0, 0, w, Screen.height);
        g.setColor(0xffffff);
        for (int i = 0; i < count; i++) {
            g.setColor(list[i] == selection ? 0xffff00 : 0xffffff);
            // Each entry gets a quarter of the width, so four entries fit in one row.
            g.drawString(ENTRIES[list[i]], 4 + i * (w / 4), 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.drawString("银两 " + Actor.gold, w - 4, Screen.height - fh - 2, Graphics.TOP | Graphics.RIGHT);
        int y = fh + 8;
        switch (page) {
            case ITEMS:
                for (int i = 0; i < Actor.ITEM_IDS.length; i++) {
                    int n = Actor.getItemCount(Actor.ITEM_IDS[i]);
                    if (n <= 0) continue;
                    g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                    // The name is looked up by row offset, id * 12, matching the twelve-short
                    // ITEM_DATA rows.
                    g.drawString(GameState.itemName(Actor.ITEM_IDS[i] * 12) + " *" + n, 8, y, Graphics.TOP | Graphics.LEFT);
                    y += fh;
                }
                break;
            case STATUS: {
                Actor a = Actor.teams[0][cursor];
                // Indexes follow Actor.stats: 8 and 9 are current and max HP, 13 and 14 spirit, 18
                // attack, 23 defence; experience is shown against EXP_TABLE at the level, so level
                // 0 shows out of 20.
                String[] lines = {GameState.HERO_NAMES[a.getStat(28)] + "  Lv" + a.getStat(0),
                        "HP " + a.getStat(8) + "/" + a.getStat(9) + "  精 " + a.getStat(13) + "/" + a.getStat(14),
                        "攻 " + a.getStat(18) + "  防 " + a.getStat(23),
                        "经验 " + a.getStat(1) + "/" + GameTables.EXP_TABLE[a.getStat(0)]};
                for (int i = 0; i < lines.length; i++, y += fh) g.drawString(lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
                // getStat(29) gives how many names to list, read from 30 onward.
                for (int i = 0; i < a.getStat(29); i++, y += fh)
                    g.drawString(GameState.itemName(a.getStat(30 + i) * 12), 16, y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case TASKS:
                for (int i = 0; i < Actor.tasks.size(); i++, y += fh)
                    g.drawString(GameState.taskNames[((Integer) Actor.tasks.elementAt(i)).intValue()], 8, y,
                            Graphics.TOP | Graphics.LEFT);
                break;
            case SAVE:
                for (int i = 0; i < 3; i++, y += fh) {
                    g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                    // A null saveInfo entry shows as empty.
                    g.drawString((i + 1) + " " + (GameState.saveInfo[i] != null ? GameState.saveInfo[i] : "空"),
                            8, y, Graphics.TOP | Graphics.LEFT);
                }
        }
    }
}
