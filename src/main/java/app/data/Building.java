/*
 * Holds one building or unit type parsed from a 32-column tab-separated row, plus live state
 * (level, state, cooldown, unlocked) that readState and writeState stream in a fixed order.
 * Several derived getters prefer a table lookup through the shared GameSession: when unitType or
 * attackType is not -1 they index gameData.stageInfos. Otherwise they fall back to this row's own
 * column, or to a namedArrays row chosen by costFood via getPoseFrame. The first constructor call
 * caches the session in a static field, so no instance method that reads gameData may run before a
 * Building has been built.
 */
package app.data;

import app.data2.GameSession;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.StringUtil;

public final class Building extends Record {

    public boolean    unlocked;       // 是否解锁
    public int        level;          // 当前等级
    public int        kind;
    public int        state;          // 状态
    public int        cooldown;       // 冷却时间
    public int        nextStateIndex; // 下一个状态索引
    public int        costFood;
    public int        range;
    public int        workers;
    public int        storage;
    public int        production;
    public int        defense;
    public int        levelBase;
    public int        requiredTech;
    public int        health;
    public String     name;
    public String     iconName;       // 图标名称
    public int        attackType;
    public int        rank;
    public int        tier;
    public int        upgradeCost;
    public int        requiredLevel;
    public int[]      levelTimes;
    public int        decayRate;
    public int        repairCost;
    public int        repairTime;
    public int        speedBonus;
    public String     description;
    public int        costWood;
    public int        costStone;
    public int        maxLevelCost;
    public int        goldCost;
    public int        capacity;
    public int        population;
    public int        unitType;
    
    public String sprite;
    
    // 按状态索引的可移动标志
    public static final boolean[] movableStates = {false, false, false, true, true, false};

    private static GameSession gameData;

    public Building(int id, String data) {
        recordId = id;
        if (gameData == null) gameData = GameSession.getInstance();
        // Expects at least 32 columns (0 to 31); levelTimes in column 23 goes through
        // GameSession.parseIntArray, and the others are ints except the name, icon, description
        // and sprite text columns.
        String[] parts = StringUtil.split(data, "\t");

        name            = parts[0];
        kind            = Integer.parseInt(parts[1]);
        costWood        = Integer.parseInt(parts[2]);
        costStone       = Integer.parseInt(parts[3]);
        costFood        = Integer.parseInt(parts[4]);
        level           = Integer.parseInt(parts[5]);
        population      = Integer.parseInt(parts[6]);
        tier            = Integer.parseInt(parts[7]);
        rank            = Integer.parseInt(parts[8]);
        upgradeCost     = Integer.parseInt(parts[9]);
        capacity        = Integer.parseInt(parts[10]);
        workers         = Integer.parseInt(parts[11]);
        storage         = Integer.parseInt(parts[12]);
        production      = Integer.parseInt(parts[13]);
        defense         = Integer.parseInt(parts[14]);
        health          = Integer.parseInt(parts[15]);
        range           = Integer.parseInt(parts[16]);
        speedBonus      = Integer.parseInt(parts[17]);
        repairCost      = Integer.parseInt(parts[18]);
        decayRate       = Integer.parseInt(parts[19]);
        goldCost        = Integer.parseInt(parts[20]);
        maxLevelCost    = Integer.parseInt(parts[21]);
        repairTime      = Integer.parseInt(parts[22]);
        levelTimes      = GameSession.parseIntArray(parts[23]);
        unitType        = Integer.parseInt(parts[24]);
        attackType      = Integer.parseInt(parts[25]);
        iconName        = parts[26];
        description     = parts[27];
        sprite          = parts[28];
        requiredLevel   = Integer.parseInt(parts[29]);
        requiredTech    = Integer.parseInt(parts[30]);
        flags           = Integer.parseInt(parts[31]);

        nextStateIndex = -1;           // 默认值
        // levelBase keeps the starting level so getLevelValue can count steps of three from it;
        // copyFrom resets it the same way.
        levelBase      = level; 
        state            = 0;           // 默认值
        cooldown          = 0;           // 默认值
        unlocked        = false;       // 默认值
    }

    public final int getMaxHp() {
        return health;
    }

    /**
     * A positive upgradeCost wins outright. Otherwise the base is 5 when param is -1, else column
     * 4 of that stage's counts, raised by speedBonus percent and floored at 1. Base 5 with
     * speedBonus 40 gives 5 + 200/100 = 7, and speedBonus -100 gives 0, lifted to 1.
     */
    public final int computeCap(int param) {
        int result;
        
        if (this.upgradeCost > 0) {
            result = this.upgradeCost;
        } else {
            int baseValue = param == -1 ? 5 : gameData.stageInfos[param].counts[4];
            result = GameSession.maxInt(baseValue + (this.speedBonus * baseValue) / 100, 1);
        }
        
        return result;
    }

    /**
     * Copies the numeric stats and the levelTimes reference (the array object is shared, not
     * cloned) from other. It keeps this object's name, kind, texts, tier, rank, population,
     * requirements, state, cooldown and unlocked, and resets nextStateIndex and levelBase as the
     * constructor does.
     */
    public final void copyFrom(Building other) {
        costWood             = other.costWood;
        costStone           = other.costStone;
        costFood             = other.costFood;
        level         = other.level;
        upgradeCost       = other.upgradeCost;
        capacity         = other.capacity;
        workers         = other.workers;
        storage          = other.storage;
        production         = other.production;
        defense         = other.defense;
        health     = other.health;
        range            = other.range;
        speedBonus       = other.speedBonus;
        repairCost          = other.repairCost;
        decayRate          = other.decayRate;
        goldCost          = other.goldCost;
        maxLevelCost    = other.maxLevelCost;
        repairTime    = other.repairTime;
        levelTimes    = other.levelTimes;
        unitType      = other.unitType;
        attackType      = other.attackType;
        flags         = other.flags;

        nextStateIndex  = -1;
        levelBase       = level;
    }

    /**
     * Reads only when kind is 0, otherwise it consumes nothing. Record 1 first reads a full stat
     * block with a length-prefixed levelTimes, then every kind-0 building reads the same eleven
     * shorts and one unlocked byte. The order must mirror writeState field for field, or every
     * later value shifts.
     */
    public final void readState(InputStream input) {
        if (kind == 0) {
            if (recordId == 1) {
                name       = DataStreams.readString(input);
                costWood        = DataStreams.readShort(input);
                costStone          = DataStreams.readShort(input);
                costFood           = DataStreams.readShort(input);
                upgradeCost  = DataStreams.readShort(input);
                capacity    = DataStreams.readShort(input);
                workers    = DataStreams.readShort(input);
                storage     = DataStreams.readShort(input);
                production    = DataStreams.readShort(input);
                defense    = DataStreams.readShort(input);
                
                // 读取等级数组
                int arrayLength = DataStreams.readShort(input);
                // The array is rebuilt at the saved length, replacing the one parsed from the
                // config row.
                levelTimes = new int[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    levelTimes[i] = DataStreams.readShort(input);
                }
                
                flags = DataStreams.readShort(input);
            }
            
            // 读取其他属性
            level = DataStreams.readShort(input);
            health = DataStreams.readShort(input);
            speedBonus = DataStreams.readShort(input);
            decayRate = DataStreams.readShort(input);
            maxLevelCost = DataStreams.readShort(input);
            unitType = DataStreams.readShort(input);
            attackType = DataStreams.readShort(input);
            state = DataStreams.readShort(input);
            cooldown = DataStreams.readShort(input);
            nextStateIndex = DataStreams.readShort(input);
            levelBase = DataStreams.readShort(input);
            
            // Any byte other than 1 reads as locked.
            unlocked = DataStreams.readByte(input) == 1;
        }
    }

    /**
     * Values go out as 16-bit shorts, so anything outside -32768..32767 wraps when read back;
     * levelTimes entries and flags are truncated the same way.
     */
    public final void writeState(OutputStream output) throws IOException {
        if (kind == 0) {
            if (recordId == 1) {
                DataStreams.writeString(output, name);
                DataStreams.writeShort(output, (short) costWood);
                DataStreams.writeShort(output, (short) costStone);
                DataStreams.writeShort(output, (short) costFood);
                DataStreams.writeShort(output, (short) upgradeCost);
                DataStreams.writeShort(output, (short) capacity);
                DataStreams.writeShort(output, (short) workers);
                DataStreams.writeShort(output, (short) storage);
                DataStreams.writeShort(output, (short) production);
                DataStreams.writeShort(output, (short) defense);
                
                // 写入等级数组
                DataStreams.writeShort(output, (short) levelTimes.length);
                for (int i = 0; i < levelTimes.length; i++) {
                    DataStreams.writeShort(output, (short) levelTimes[i]);
                }
                
                DataStreams.writeShort(output, (short) flags);
            }
            
            // 写入其他属性
            DataStreams.writeShort(output, (short) level);
            DataStreams.writeShort(output, (short) health);
            DataStreams.writeShort(output, (short) speedBonus);
            DataStreams.writeShort(output, (short) decayRate);
            DataStreams.writeShort(output, (short) maxLevelCost);
            DataStreams.writeShort(output, (short) unitType);
            DataStreams.writeShort(output, (short) attackType);
            DataStreams.writeShort(output, (short) state);
            DataStreams.writeShort(output, (short) cooldown);
            DataStreams.writeShort(output, (short) nextStateIndex);
            DataStreams.writeShort(output, (short) levelBase);
            DataStreams.writeByte(output, (byte) (unlocked ? 1 : 0));  // 写入解锁状态
        }
    }

    public final int getSpeedBonus() {
        return speedBonus;
    }

    public final int getDecayRate() {
        return decayRate;
    }

    public final int getCapacity(int param) {
        // A positive capacity wins. Otherwise the result is column 1 of the given stage's counts
        // capped at 99, or 0 when param is -1.
        return capacity > 0 ? capacity : GameSession.minInt(param != -1 ? gameData.stageInfos[param].counts[1] + 0 : 0, 99);
    }

    public final int getMaxLevelCost() {
        return maxLevelCost;
    }

    public final void setState(int s) {
        state = s;
        // State 3 is the one isConstructed tests. Reaching it sets the unitType and attackType
        // entries of gameData.unlockedFlags to true, skipping either one when it is -1.
        if (state == 3) {
            if (unitType != -1 && !gameData.unlockedFlags[unitType]) {
                gameData.unlockedFlags[unitType] = true;
            }
            if (attackType != -1 && !gameData.unlockedFlags[attackType]) {
                gameData.unlockedFlags[attackType] = true;
            }
        }
    }

    /**
     * getUpgradeTime, getAttackCost and getSkillId route this unit's own unitType, attackType or
     * level into computeCap, getCapacity and getLevelValue.
     */
    public final int getUpgradeTime() {
        return computeCap(unitType);
    }

    public final int getPoseFrame(int level) {
        // costFood serves as the row index into gameData.namedArrays and the argument as the
        // column. getReach and getCapacityBase read columns 11 and 12 of that row, and getIdlePose
        // and getAttackPose read columns 9 and 10.
        return gameData.namedArrays[costFood].values[level];
    }

    public final int getAttackCost() {
        return getCapacity(attackType);
    }

    /**
     * With nextStateIndex -1 the result comes from levelTimes, otherwise it is an index into
     * gameData.itemData; both paths take one step per three levels above levelBase.
     */
    public final int getLevelValue(int level) {
        int result;
        
        if (nextStateIndex == -1) {
            int index = (level - levelBase) / 3;
            
            // Walks back from the step index to the nearest entry that is not -1. Example with
            // levelTimes {10,-1,30} and levelBase 1: level 8 gives step 2 and so 30, while level 5
            // gives step 1, which holds -1, so 10. A level three or more below levelBase makes the
            // start negative and falls through to levelTimes[0], so levelTimes must not be empty.
            for (int i = GameSession.minInt(index, levelTimes.length - 1); i >= 0; i--) {
                if (levelTimes[i] != -1) {
                    return levelTimes[i];
                }
            }
            result = levelTimes[0];
        } else {
            ItemData item = gameData.itemData[nextStateIndex];
            int stateCount = 0;
            int i = nextStateIndex + 1;
            
            // 统计其后同类型道具的数量
            while (i < gameData.itemData.length && item.type == gameData.itemData[i].type) {
                i++;
                stateCount++;
            }
            
            // Example: nextStateIndex 4 with entries 5 and 6 of the same type gives stateCount 2.
            // Nine levels above levelBase asks for step 3, which is capped to 2, so the result is
            // index 6.
            result = nextStateIndex + GameSession.minInt((level - levelBase) / 3, stateCount);
        }
        
        return result;
    }

    public final int getGridSize() {
        return 3;
    }

    public final int getCapacityBase() {
        // Prefers column 2 of the unit's stage counts, then storage when it is not -1, then column
        // 12 of the getPoseFrame row.
        int result = unitType != -1 ? gameData.stageInfos[unitType].counts[2] : this.storage != -1 ? this.storage : getPoseFrame(12);
        return result;
    }

    public final int getAttackType() {
        int result = this.unitType != -1 ? gameData.stageInfos[this.unitType].counts[5] : 1;
        // A production value other than -1 forces 2 regardless of unitType. Otherwise the result
        // is column 5 of the unit's stage counts, or 1 with no unit.
        return this.production != -1 ? 2 : result;
    }

    public final int getUpgradeCost() {
        int result;
        
        if (this.isMaxLevel()) {
            result = -1;
        } else {
            // Grows quadratically in level - 1, using int arithmetic before widening: level 5
            // gives 4*2000/10 + 3000 = 3800. Above 20000 only half the excess counts, so level 30
            // gives 57550, which is cut to 20000 + 37550/2 = 38775.
            long cost = (this.level - 1) * ((this.level - 1) * 500) / 10 + ((this.level - 1) * 500 + 1000);
            
            if (cost > 20000L) {
                cost = (cost - 20000L) / 2L + 20000L;
            }
            
            result = (int) cost;
        }
        
        return result;
    }

    public final boolean isMaxLevel() {
        // Levels are capped at 255, and getUpgradeCost returns -1 at or above it.
        return this.level >= 255;
    }

    public final boolean isConstructed() {
        return this.state == 3;
    }

    public final boolean canMove() {
        // Indexes movableStates by state, so state must be 0 to 5; only states 3 and 4 are true.
        return movableStates[this.state];
    }

    public final int getDefenseBase() {
        // Uses its own defense column only when there is no unitType; otherwise it returns column
        // 3 of that stage's counts.
        return this.unitType == -1 ? this.defense : gameData.stageInfos[this.unitType].counts[3];
    }

    public final int getSkillId() {
        return getLevelValue(this.level);
    }

    public final int getTier() {
        // Levels 1 to 3 give 0, levels 4 to 6 give 1, and level 7 and up give 2.
        return GameSession.minInt((this.level - 1) / 3, 2);
    }

    public final int getExpCost() {
        // Example: level 11 gives 10*1000/4 + 100 = 2600; the result is capped at 300000.
        return GameSession.minInt((this.level - 1) * ((this.level - 1) * 100) / 4 + 100, 300000);
    }

    public final int getReach() {
        // Uses the same fallback chain as getCapacityBase, but with counts column 1, workers and
        // getPoseFrame column 11.
        return this.unitType != -1 ? gameData.stageInfos[this.unitType].counts[1] : this.workers != -1 ? this.workers : getPoseFrame(11);
    }

    /**
     * House grade this unit wants, 1 to 3; it follows getTier, so it rises every three levels.
     */
    public final int getHouseGrade() {
        return getTier() + 1;
    }

    /**
     * Battle poses come from the motion row after the nine map poses (0-8): entry 9 idles and
     * entry 10 attacks.
     */
    public final int getIdlePose() {
        return getPoseFrame(9);
    }

    public final int getAttackPose() {
        return getPoseFrame(10);
    }
}
