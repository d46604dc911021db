package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

/**
 * 游戏命名整数数组类 - 支持命名的整数数组
 * 
 * 主要功能:
 *   - 存储数组名称和数值
 *   - 解析字符串数组
 */
public final class NamedIntArray extends Record {

    private String name;      // 数组标识
    public int[] values;      // 数组数值

    /**
     * 构造方法
     * @param recordId 记录ID
     * @param data 制表符分隔的数据行，格式: 数组标识,数值数据
     */
    public NamedIntArray(int recordId, String data) {
        this.recordId = recordId;
        // Needs two tab-separated fields; the second is turned into values by
        // GameSession.parseIntArray.
        String[] parts = StringUtil.split(data, "\t");

        this.name   = parts[0];
        this.values = GameSession.parseIntArray(parts[1]);
    }
}
