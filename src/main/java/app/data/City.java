/*
 * Holds one city entry parsed from a 19-column tab-separated row: one int list, seven tables
 * decoded by ArrayParser.parseTable, plus runtime progress fields and a list of child City
 * entries. Time-based progress comes from the stage's entry in stageTime, and overallProgress
 * blends that with how many active children have started. findSpecialUnit searches the same
 * children for a hero link. Like Building, it caches the GameSession on first construction, so
 * label, maxStage and findSpecialUnit need a City to have been built first.
 */
package app.data;

import app.data2.GameSession;
import java.util.Vector;
import ralrarex.android.data.StringUtil;

/**
 * 城市建筑数据类 - 游戏中城市建筑的配置和管理
 * 
 * 核心功能:
 *   - 建筑等级和阶段管理
 *   - 建筑进度跟踪
 *   - 子建筑管理
 */
public final class City extends Record {
    
    // 标签来源类型常量
    private static final int BUILDING = 0;
    private static final int ARMY = 1;
    private static final int TECH = 2;
    
    // 建筑阶段时间常量
    private static final long[] stageTime = {1, 20, 60, 120, 200};
    
    // 游戏数据引用
    private static GameSession gameData;

    // 基本属性
    public boolean unlocked;          // 是否已解锁
    public int progress;              // 建造进度
    public long elapsedTime;          // 已用建造时间
    public City parent;              // 父建筑
    public int cost;                 // 建造成本
    
    // 分类信息
    public int level;                // 建筑等级
    public int stage;                // 建筑阶段
    public String title;             // 建筑标题
    public int tier;                 // 建筑层级
    public int slot;                 // 建筑槽位
    private int ownerType;           // 拥有者类型
    public int typeId;               // 类型ID
    public int kind;                 // 标签来源类型
    
    // 状态信息
    public int state;                // 建筑状态
    
    // 数据数组
    public int[] production;         // 生产数据
    public int[][] resourceCosts;    // 资源消耗表
    public int[][] upkeepTable;      // 维护成本表
    public int[][] rewardTable;      // 奖励表
    public int[][] capacityTable;    // 容量表
    public int[][] effectTable;      // 效果表
    public int[][] requirementTable; // 需求表
    public int[][] timeTable;        // 时间表
    public Vector subBuildings;      // 子建筑列表

    /**
     * 构造函数
     * @param recordId 记录ID
     * @param data 制表符分隔的配置行
     */
    public City(int recordId, String data) {
        if (gameData == null) {
            gameData = GameSession.getInstance();
        }
        this.recordId = recordId;
        
        String[] parts = StringUtil.split(data, "\t");
        typeId = Integer.parseInt(parts[0]);
        kind = Integer.parseInt(parts[1]);
        level = Integer.parseInt(parts[2]);
        stage = Integer.parseInt(parts[3]);
        ownerType = Integer.parseInt(parts[4]);
        state = Integer.parseInt(parts[5]);
        title = parts[6];
        tier = Integer.parseInt(parts[7]);
        slot = Integer.parseInt(parts[8]);
        cost = Integer.parseInt(parts[9]);
        production = GameSession.parseIntArray(parts[10]);
        resourceCosts = ArrayParser.parseTable(parts[11]);
        upkeepTable = ArrayParser.parseTable(parts[12]);
        rewardTable = ArrayParser.parseTable(parts[13]);
        capacityTable = ArrayParser.parseTable(parts[14]);
        effectTable = ArrayParser.parseTable(parts[15]);
        requirementTable = ArrayParser.parseTable(parts[16]);
        timeTable = ArrayParser.parseTable(parts[17]);
        flags = Integer.parseInt(parts[18]);
        // Starts empty, and overallProgress and findSpecialUnit treat an empty list as having no
        // children.
        subBuildings = new Vector();
    }

    /**
     * 计算进度百分比
     * @param currentTime 当前时间
     * @return 进度百分比 (0-100)
     */
    public final int progressPercent(long currentTime) {
        // Example: stage 1 gives totalTime 20*345600 = 6912000, so currentTime 3456000 gives 50.
        // Times past the total clamp to 100 and negative ones to 0.
        return GameSession.clampInt((int)(currentTime * 100L / this.totalTime()), 0, 100);
    }

    /**
     * 计算总建造时间
     * @return 总建造时间
     */
    public final long totalTime() {
        return stageTime[this.stage] * 345600L;
    }

    /**
     * 根据百分比计算时间
     * @param percent 百分比
     * @return 对应时间
     */
    public final long timeForPercent(int percent) {
        // The inverse of progressPercent, computed in long: stage 1 at 50 percent gives 3456000,
        // and the result is clamped to 0..totalTime.
        return GameSession.clampLong((long)percent * this.totalTime() / 100L, 0L, this.totalTime());
    }

    /**
     * 获取建筑标签
     * @return 建筑标签
     */
    public final String label() {
        // kind picks which session table typeId indexes; an unknown kind yields an empty string.
        // The places flown to (kind 0, from the launch pad) are named in explore.txt itself.
        if (this.kind == TECH) {
            return gameData.techs[this.typeId].category;
        } else if (this.kind == BUILDING) {
            return this.title;
        } else if (this.kind == ARMY) {
            return gameData.map.getCellName(this.typeId);
        }
        return "";
    }

    /**
     * 获取最大阶段
     * @return 最大阶段
     */
    public final int maxStage() {
        // An ownerType of 0 defers to gameData.stats.values[12]; any other value is returned as
        // the limit itself.
        return this.ownerType == 0 ? gameData.stats.values[12] : this.ownerType;
    }

    /**
     * 计算总体进度
     * @return 总体进度百分比 (0-100)
     */
    public final int overallProgress() {
        int totalCount = 0;
        int completedCount = 0;
        
        // Children with state -1 are left out of both counts, and a child counts as done once its
        // progress is above 0.
        for (int i = 0; i < this.subBuildings.size(); i++) {
            City subBuilding = (City) this.subBuildings.elementAt(i);
            if (subBuilding.state != -1) {
                totalCount++;
                if (subBuilding.progress > 0) {
                    completedCount++;
                }
            }
        }
        
        int baseProgress = this.progressPercent(this.elapsedTime);
        // Averages the time percent with the share of children done. Base 60 with 1 of 4 done
        // gives (60 + 25) / 2 = 42 after integer division; with no active children the result is
        // the time percent alone.
        return totalCount > 0 ? (baseProgress + (100 * completedCount) / totalCount) / 2 : baseProgress;
    }

    /**
     * 查找特殊单位（从最后一个子建筑开始查找）
     * @return 特殊单位或null
     */
    public final Hero findSpecialUnit() {
        if (this.subBuildings != null && this.subBuildings.size() != 0) {
            // Searches newest first. The last active child with flag bit 2 and an effect row whose
            // first value is 20 supplies the hero index in that row's second value. A flagged
            // child without such a row lets the search continue to earlier children.
            for (int i = this.subBuildings.size() - 1; i >= 0; i--) {
                City subBuilding = (City) this.subBuildings.elementAt(i);
                if (subBuilding.state != -1 && subBuilding.hasFlag(2)) {
                    for (int j = 0; j < subBuilding.effectTable.length; j++) {
                        if (subBuilding.effectTable[j][0] == 20) {
                            return gameData.heroes[subBuilding.effectTable[j][1]];
                        }
                    }
                }
            }
        }
        
        return null;
    }
}
