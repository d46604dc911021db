/*
 * Parses a hero row of twelve tab-separated columns and spreads its sparse key,value tables into
 * dense arrays. Per-building levels are sized to gameData.buildings, and bonuses to
 * gameData.stageInfos plus two. Because those sizes come from the GameSession, buildings and stage
 * infos must be loaded before any Hero is built. levelValues then turns the base and growth levels
 * into per-building values for a given level.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;
import ralrarex.android.anim.Easing;

/**
 * 游戏英雄数据类 - 存储和管理游戏英雄属性
 * 
 * 主要功能:
 * - 管理英雄的基本信息（标题、图标路径、等级等）
 * - 存储英雄的等级数值和成长属性
 * - 处理奖励数组
 * - 提供数据缩放和计算功能
 */
public final class Hero extends Record {

    public int baseAttack;                   // 基础攻击力
    public int baseValue;                    // 基础数值
    public int[] bonusAdds;                  // 加法奖励数组
    public int[] bonusMultipliers;           // 乘法奖励数组
    private int[] baseLevels;                // 基础等级数组
    public int rank;                         // 英雄等级
    public String title;                     // 英雄标题
    private int[] growthLevels;              // 成长等级数组
    public int sortOrder;                    // 排序顺序
    public int baseCost;                     // 基础成本
    public int growth;                       // 成长值
    private int[][] abilityTable;            // 能力数组
    private String iconPath;                 // 图标路径

    /**
     * 构造函数 - 从数据字符串创建英雄对象
     * @param recordId 英雄记录ID
     * @param data 制表符分隔的配置行
     */
    public Hero(int recordId, String data) {
        this.recordId = recordId;
        String[] parts = StringUtil.split(data, "\t");
        
        this.title = parts[0];
        this.iconPath = parts[1];
        this.rank = Integer.parseInt(parts[2]);
        this.sortOrder = Integer.parseInt(parts[3]);
        
        // 解析基础等级数组、加法奖励数组、成长等级数组和乘法奖励数组
        int[][] baseLevelTable = ArrayParser.parseTable(parts[4]);
        int[][] bonusAddTable = ArrayParser.parseTable(parts[5]);
        int[][] growthLevelTable = ArrayParser.parseTable(parts[6]);
        int[][] bonusMultiplierTable = ArrayParser.parseTable(parts[7]);
        
        this.baseCost = Integer.parseInt(parts[8]);
        this.growth = Integer.parseInt(parts[9]);
        this.abilityTable = ArrayParser.parseTable(parts[10]);
        this.flags = Integer.parseInt(parts[11]);
        
        // 获取游戏数据实例
        GameSession gameData = GameSession.getInstance();
        
        // 初始化基础等级数组
        this.baseLevels = new int[gameData.buildings.length];
        this.growthLevels = new int[gameData.buildings.length];
        
        for (int i = 0; i < baseLevelTable.length; i++) {
            this.baseLevels[baseLevelTable[i][0]] = baseLevelTable[i][1];
        }
        
        for (int i = 0; i < growthLevelTable.length; i++) {
            this.growthLevels[growthLevelTable[i][0]] = growthLevelTable[i][1];
        }
        
        // 初始化奖励数组（索引偏移2）
        this.bonusAdds = new int[gameData.stageInfos.length + 2];
        this.bonusMultipliers = new int[gameData.stageInfos.length + 2];
        
        for (int i = 0; i < bonusAddTable.length; i++) {
            this.bonusAdds[bonusAddTable[i][0] + 2] = bonusAddTable[i][1];
        }
        
        for (int i = 0; i < bonusMultiplierTable.length; i++) {
            this.bonusMultipliers[bonusMultiplierTable[i][0] + 2] = bonusMultiplierTable[i][1];
        }
        
        // 应用数值调整
        this.baseCost *= 100;    // 基础成本乘以100
        this.baseCost *= 2;      // 基础成本再乘以2
        
        // Growth levels and multipliers are doubled once here, after the tables are filled, so
        // keys absent from the row stay 0.
        for (int i = 0; i < this.growthLevels.length; i++) {
            this.growthLevels[i] *= 2;  // 成长等级乘以2
        }
        
        for (int i = 0; i < this.bonusMultipliers.length; i++) {
            this.bonusMultipliers[i] *= 2;  // 乘法奖励乘以2
        }
    }

    /**
     * 获取缩放后的数值
     * @param useBaseLevel 是否缩放到68%
     * @return 缩放后的数值
     */
    public final int scaledValue(boolean useBaseLevel) {
        // Example: a baseValue of 251 gives 170 when scaled, since 17068/100 truncates.
        return !useBaseLevel ? this.baseValue : (this.baseValue * 68) / 100;
    }

    /**
     * 获取指定等级的数值数组
     * @param level 等级
     * @return 指定等级的数值数组
     */
    public final int[] levelValues(int level) {
        GameSession gameData = GameSession.getInstance();
        int[] result;
        
        if (this.hasFlag(1)) {
            // 设置了标志位时由游戏数据生成数值
            result = gameData.randomDistribution(gameData.stats.values[34]);
        } else {
            // 使用基础等级和成长等级计算
            result = new int[this.baseLevels.length];
            
            for (int i = 0; i < result.length; i++) {
                // With a baseCost of 0 or less, the base level is returned as it is. Otherwise
                // Easing.ease gets the base level, the doubled growth, the scaled baseCost and the
                // level.
                result[i] = this.baseLevels[i];
                if (this.baseCost > 0) {
                    // 使用easing函数计算数值
                    result[i] = Easing.ease(this.baseLevels[i], this.growthLevels[i], this.baseCost, level, 0);
                }
            }
        }
        
        return result;
    }
}
