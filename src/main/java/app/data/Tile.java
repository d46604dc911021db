/*
 * Parses a six-column tab-separated tile row: name, row, column, width, height and a walkability
 * flag.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

/**
 * 游戏瓦片数据类 - 游戏中地形瓦片的配置
 * 
 * 功能说明:
 *   - 存储瓦片的名称、位置、尺寸、可通行性等属性
 */
public final class Tile extends Record {
    private String name;      // 瓦片名称
    public int row;          // 行位置
    public int column;       // 列位置
    public int width;        // 宽度
    public int height;       // 高度
    public boolean walkable; // 是否可通行（true=可通行，false=不可通行）

    private static GameSession gameData; // 游戏数据引用

    /**
     * 构造函数
     * @param recordId 记录ID
     * @param data 制表符分隔的配置行
     */
    public Tile(int recordId, String data) {
        // Caches the shared GameSession on first construction, as Building and City do.
        if (gameData == null) {
            gameData = GameSession.getInstance();
        }
        this.recordId = recordId;
        String[] parts = StringUtil.split(data, "\t");
        
        this.name = parts[0];
        this.row = Integer.parseInt(parts[1]);
        this.column = Integer.parseInt(parts[2]);
        this.width = Integer.parseInt(parts[3]);
        this.height = Integer.parseInt(parts[4]);
        // Only the exact value 1 counts as walkable; 0, 2 and -1 all give false.
        this.walkable = Integer.parseInt(parts[5]) == 1;
    }
}
