package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

/**
 * 命名数值数组类 - 支持命名的数值数组
 * 
 * 主要功能:
 *   - 存储数值标识和数据
 *   - 解析数值数组
 */
public final class NamedValues extends Record {

    private String name;    // 数值标识
    public int[] values;    // 数值数据

    /**
     * 构造方法
     * @param recordId 记录ID
     * @param data 制表符分隔的数据行，格式: 数值标识,数值数据
     */
    public NamedValues(int recordId, String data) {
        this.recordId = recordId;
        // Needs two tab-separated fields; the second is turned into values by
        // GameSession.parseIntArray.
        String[] parts = StringUtil.split(data, "\t");

        this.name   = parts[0];
        this.values = GameSession.parseIntArray(parts[1]);
    }
}
