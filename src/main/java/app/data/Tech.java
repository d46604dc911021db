/*
 * Parses a tech row of 29 tab-separated columns into plain fields. It uses
 * GameSession.parseIntArray for int lists and ArrayParser.parseTable for the effects and modifiers
 * tables. The caller's index goes to unitId while recordId comes from column 0, so the two can
 * differ.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

public final class Tech extends Record {
    public int armor;
    public int attack;
    private boolean available;
    public int cityBonus;
    public String category;
    public int cost;
    public int delay;
    public int spriteIndex;
    public int[][] effects;
    public int foodBonus;
    public int goldBonus;
    private String label;
    public int level;
    public int maxLevel;
    public int maxUses;
    public int[][] modifiers;
    public String researchName;
    public int sortOrder;
    public int unitId;
    private int iconId;
    public int priority;
    private int unlockCost;
    public int[] params;
    public int range;
    public int[] requiredTechs;
    public int[] prerequisites;
    public int rarity;
    public int speed;
    public int populationBonus;

    public Tech(int data_idx, String data_text) {
        this.unitId = data_idx;
        String[] temp_text = StringUtil.split(data_text, "\t");
        this.recordId = Integer.parseInt(temp_text[0]);
        this.category = temp_text[1];
        this.label = temp_text[2];
        this.cost = Integer.parseInt(temp_text[3]);
        this.spriteIndex = Integer.parseInt(temp_text[4]);
        this.delay = Integer.parseInt(temp_text[5]);
        this.priority = Integer.parseInt(temp_text[6]);
        this.level = Integer.parseInt(temp_text[7]);
        this.maxLevel = Integer.parseInt(temp_text[8]);
        // The stored name has 文化 replaced with 研究.
        this.researchName = StringUtil.replace(temp_text[9], "文化", "研究");
        this.sortOrder = Integer.parseInt(temp_text[10]);
        this.iconId = Integer.parseInt(temp_text[11]);

        // Columns 12 to 18 are plain ints. The lists in columns 19, 22 and 25 and the tables in 21
        // and 26 carry their own separators inside the cell.
        this.cityBonus = Integer.parseInt(temp_text[12]);
        this.populationBonus = Integer.parseInt(temp_text[13]);
        this.foodBonus = Integer.parseInt(temp_text[14]);
        this.goldBonus = Integer.parseInt(temp_text[15]);
        this.unlockCost = Integer.parseInt(temp_text[16]);
        this.armor = Integer.parseInt(temp_text[17]);
        this.attack = Integer.parseInt(temp_text[18]);
        this.requiredTechs = GameSession.parseIntArray(temp_text[19]);
        this.rarity = Integer.parseInt(temp_text[20]);
        this.effects = ArrayParser.parseTable(temp_text[21]);
        this.params = GameSession.parseIntArray(temp_text[22]);
        this.speed = Integer.parseInt(temp_text[23]);
        this.range = Integer.parseInt(temp_text[24]);
        this.prerequisites = GameSession.parseIntArray(temp_text[25]);
        this.modifiers = ArrayParser.parseTable(temp_text[26]);
        this.maxUses = Integer.parseInt(temp_text[27]);
        this.flags = Integer.parseInt(temp_text[28]);
        
        // available must be taken before the clamp below, because clamping first would turn the -1
        // marker into 0 and make every tech available. Delay -1 gives available false and delay 0;
        // delay -5 gives available true and delay 0; delay 7 stays 7.
        this.available = this.delay != -1;
        
        if (this.delay < 0) {
            this.delay = 0;
        }
    }

    /** Whether it may be built: its delay is not -1. */
    public boolean isAvailable() {
        return this.available;
    }
}
