/*
 * Parses an item row of eleven tab-separated columns, taking recordId from column 0 and three int
 * lists through GameSession.parseIntArray.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

/**
 * 游戏道具数据类 - 存储游戏道具数据
 * 
 * 主要功能:
 *   - 存储道具基本信息(ID、类型、名称等)
 *   - 解析道具的数组字段
 */
public final class ItemData extends Record {

    /**
     * Building.getLevelValue groups adjacent entries that have equal type, so the order of rows in
     * the item table matters.
     */
    public int      type;          // 道具类型
    public String   name;          // 道具名称
    public int[]    costs;         // 道具成本数组
    public int      cost;          // 道具价格
    public int[]    requirements;  // 道具需求数组
    public int      duration;      // 持续时间
    public int      power;         // 效力值
    public int[]    effect;        // 效果数组
    public String   description;   // 道具描述
    public int      sortOrder;     // 排序顺序

    /**
     * 构造方法
     * @param line 制表符分隔的配置行
     */
    public ItemData(String line) {
        String[] parts = StringUtil.split(line, "\t");

        recordId     = Integer.parseInt(parts[0]);
        type         = Integer.parseInt(parts[1]);
        name         = parts[2];
        costs        = GameSession.parseIntArray(parts[3]);
        cost         = Integer.parseInt(parts[4]);
        requirements = GameSession.parseIntArray(parts[5]);
        duration     = Integer.parseInt(parts[6]);
        power        = Integer.parseInt(parts[7]);
        effect       = GameSession.parseIntArray(parts[8]);
        description  = parts[9];
        sortOrder    = Integer.parseInt(parts[10]);

        // 需求类型为2时去掉描述中的百分号
        if (requirements.length > 0 && requirements[0] == 2) {
            // Runs only when the requirements list is non-empty and its first value is 2; for
            // example, a description "+20%" becomes "+20".
            description = StringUtil.replace(description, "%", "");
        }
    }
}
