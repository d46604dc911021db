/*
 * Tracks a relation's points toward four named levels. The constructor reads ten tab-separated
 * config columns. Points, mood, counter, targetValue and bonus form the saved state: reset starts
 * it, and readState and writeState round-trip it as five ints in that order. The level is derived
 * from points against a percent threshold table applied to the capacity scale * 10.
 */
package app.data;

import app.data2.GameSession;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.Canvas2;

public final class Relationship extends Record {

    public static final String[] levelNames = {"疏远", "普通", "良好", "亲密"};
    public static final int[] levelColors = {
        Canvas2.rgb(64, 64, 64),
        Canvas2.rgb(30, 30, 30),
        Canvas2.rgb(0, 64, 64),
        Canvas2.rgb(0, 128, 128),
        Canvas2.rgb(0, 200, 200)
    };

    private int scale;
    public int baseValue;
    public int step;
    public int range;
    public int weight;
    public int cost;
    public int[][] rewards;
    private String description;
    public int stage;
    public String name;
    public int points;
    public int mood;
    public int targetValue;
    public int bonus;
    private int counter;
    /**
     * Where the relation shows on the map (BattleScreen draws secondBuilding's pose and
     * firstBuilding's effect there while status is 0); cellX -1 = not placed. Nothing places one yet.
     */
    public int status;
    public int cellX = -1;
    public int cellY;
    public int firstBuilding;
    public int secondBuilding;

    private static GameSession gameData;

    public Relationship(int id, String data) {
        if (gameData == null) gameData = GameSession.getInstance();
        recordId = id;
        String[] parts = StringUtil.split(data, "\t");
        name = parts[0];
        stage = Integer.parseInt(parts[1]);
        scale = Integer.parseInt(parts[2]);
        baseValue = Integer.parseInt(parts[3]);
        step = Integer.parseInt(parts[4]);
        range = Integer.parseInt(parts[5]);
        weight = Integer.parseInt(parts[6]);
        cost = Integer.parseInt(parts[7]);
        rewards = ArrayParser.parseTable(parts[8]);
        description = parts[9];
    }

    /**
     * 重置关系状态
     */
    public final void reset() {
        points = 0;
        mood = 0;
        counter = 0;
        // Points are zeroed before targetValue is drawn, so getNeededPoints sees level 0:
        // threshold 120 and variance 20, giving 100 plus randomBelow(40).
        targetValue = getNeededPoints();
        bonus = 0;
    }

    public final void readState(InputStream input) {
        // The read order must match writeState exactly.
        points = DataStreams.readInt(input);
        mood = DataStreams.readInt(input);
        counter = DataStreams.readInt(input);
        targetValue = DataStreams.readInt(input);
        bonus = DataStreams.readInt(input);
    }

    public final void writeState(OutputStream output) throws IOException {
        DataStreams.writeInt(output, points);
        DataStreams.writeInt(output, mood);
        DataStreams.writeInt(output, counter);
        DataStreams.writeInt(output, targetValue);
        DataStreams.writeInt(output, bonus);
    }

    /**
     * 增加关系值
     * @param amount 增加的数值
     */
    public final void addPoints(int amount) {
        // Clamped to 0..scale*10: with scale 50, adding 600 to 0 stops at 500, and negative totals
        // stop at 0.
        points = GameSession.clampInt(points + amount, 0, scale * 10);
    }

    public final int getLevel() {
        int currentPoints = points;
        // Takes the highest level whose threshold percent of the capacity is met. Example with
        // recordId 3, scale 50 and 320 points: 100% needs 500 and 60% needs 300, so the level is
        // 2.
        for (int i = levelNames.length - 1; i >= 0; i--) {
            if (currentPoints >= (scale * 10 * getThreshold(i)) / 100) {
                return i;
            }
        }
        return 0;
    }

    public final int getCapacity() {
        return scale * 10;
    }

    public final int getThreshold(int level) {
        // Record 0 uses its own thresholds {0, 1, 40, 100}; level must be 0 to 3.
        return recordId == 0 ? new int[]{0, 1, 40, 100}[level] : new int[]{0, 25, 60, 100}[level];
    }

    public final int getNeededPoints() {
        int threshold = 120 - getLevel() * 10;
        int variance = threshold / 6;
        // Higher levels ask for fewer points: level 3 gives threshold 90 and variance 15, so 75
        // plus randomBelow(30).
        return threshold - variance + GameSession.randomBelow(variance * 2);
    }

    public final int getMultiplier() {
        // Levels 0 to 3 map to multipliers 1 to 4.
        return new int[]{1, 2, 3, 4}[getLevel()];
    }
}
