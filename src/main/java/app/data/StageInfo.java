/*
 * Parses a 14-column tab-separated stage line into name, prices, level, slot arrays, tables,
 * description and flags. When the line gives -1, capacity is derived from the slots instead.
 * getPrice chooses between two price columns by kind, and getType and canUse look the kind up in
 * the shared session's badges.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

public final class StageInfo extends Record {
    public int kind;
    public String name;
    public int level;
    public int altPrice;
    public int price;
    public int bonus;
    public int rows;
    public String description;
    public int[][] slots;
    public int[][] costTable;
    public int[][] bonusTable;
    public int[] counts;
    public int capacity;
    private static GameSession gameData;

    public StageInfo(int id, String line) {
        // The first constructor call fetches the session once, and every instance then shares it
        // for getType.
        if (gameData == null) {
            gameData = GameSession.getInstance();
        }
        this.recordId = id;
        String[] fields = StringUtil.split(line, "\t");
        this.name = fields[0];
        this.kind = Integer.parseInt(fields[1]);
        this.altPrice = Integer.parseInt(fields[2]);
        this.rows = Integer.parseInt(fields[3]);
        this.price = Integer.parseInt(fields[4]);
        this.level = Integer.parseInt(fields[5]);
        this.bonus = Integer.parseInt(fields[6]);
        String[] slotParts = StringUtil.split(fields[7], "&");
        this.slots = new int[slotParts.length][];
        int totalSlots = 0;
        for (int i = 0; i < slotParts.length; i++) {
            this.slots[i] = GameSession.parseIntArray(slotParts[i]);
            // Each slot array needs at least two numbers, and their second values are summed for
            // the derived capacity.
            totalSlots += this.slots[i][1];
        }
        this.capacity = Integer.parseInt(fields[8]);
        this.counts = GameSession.parseIntArray(fields[9]);
        this.costTable = ArrayParser.parseTable(fields[10]);
        this.bonusTable = ArrayParser.parseTable(fields[11]);
        this.description = fields[12];
        this.flags = Integer.parseInt(fields[13]);
        // -1 means the capacity is derived from the slot counts
        if (this.capacity == -1) {
            // Two slots whose second values are 2 and 3 give 5 * 20 = 100.
            this.capacity = totalSlots * 20;
        }
    }

    public final int getPrice() {
        // Kinds 3 and 4 use the price from column 2; every other kind uses column 4.
        return this.kind == 3 || this.kind == 4 ? this.altPrice : this.price;
    }

    public final Badge getType() {
        // kind must be a valid index into the session's badges.
        return gameData.badges[this.kind];
    }

    public final String getName() {
        return this.name;
    }

    public final boolean canUse(int variant) {
        return getType().hasFlag(variant);
    }
}
