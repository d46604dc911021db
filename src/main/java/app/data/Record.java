package app.data;

/**
 * 游戏数据记录类 - 可存储的游戏记录的通用父类
 * 
 * 主要功能:
 *   - 存储记录ID和标志位
 *   - 提供标志位查询功能
 */

public class Record {
    // 标志位 - 使用位运算存储多个布尔状态
    public int flags;
    // 记录ID - 用于标识和引用
    public int recordId;

    /**
     * 检查标志位是否已设置
     * @param mask 要检查的标志位掩码
     * @return 如果标志位已设置返回true，否则返回false
     */
    public final boolean hasFlag(int mask) {
        // True when any bit of mask is set, not only when all of them are.
        return (flags & mask) != 0;
    }
}
