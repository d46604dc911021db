/*
 * Turns tab-separated config text into int tables. The constructor reads an id, a title, a kind
 * and two tables from five columns. The static parseTable, which City, Hero, Relationship and Tech
 * also call, does the table decoding.
 */
package app.data;

import ralrarex.android.data.StringUtil;

/**
 * 游戏数组解析器类 - 支持数组格式的配置数据解析
 * 
 * 功能说明:
 *   - 解析数组字符串为二维整数数组
 * 
 * 主要功能:
 *   - 存储数组ID、名称和类型
 *   - 解析数组格式的配置数据
 */
public final class ArrayParser extends Record {

    private String title;                    // 数组名称
    private int kind;                        // 数组类型
    private int[][] requirementTable;        // 触发需求数组
    public int[][] effects;            // 奖励数组

    /**
     * 默认构造方法
     */
    public ArrayParser() {
    }

    /**
     * 构造方法
     * @param data 制表符分隔的配置行
     */
    public ArrayParser(String data) {
        // Column 0 fills the inherited recordId, and columns 3 and 4 go through parseTable.
        String[] parts = StringUtil.split(data, "\t");
        
        this.recordId = Integer.parseInt(parts[0]);
        this.title = parts[1];
        this.kind = Integer.parseInt(parts[2]);
        this.requirementTable = parseTable(parts[3]);
        this.effects = parseTable(parts[4]);
    }

    public String getTitle() {
        return this.title;
    }

    public int[][] getRequirements() {
        return this.requirementTable;
    }

    /**
     * 解析数组格式的字符串为二维整数数组（行以&分隔，列以,分隔）
     * @param data 数组格式的字符串
     * @return 二维整数数组
     */
    public static int[][] parseTable(String data) {
        // Null or empty input yields a zero-row array rather than null, so callers can read
        // .length without a null check.
        int[][] result = new int[0][];
        
        if (data != null && data.length() != 0) {
            String[] rows = StringUtil.split(data, "&");
            result = new int[rows.length][];
            
            for (int i = 0; i < rows.length; i++) {
                // Example: "1,2&3" gives {{1,2},{3}}, and rows may differ in length; a non-numeric
                // cell makes Integer.parseInt throw NumberFormatException.
                String[] cells = StringUtil.split(rows[i], ",");
                result[i] = new int[cells.length];
                
                for (int j = 0; j < cells.length; j++) {
                    result[i][j] = Integer.parseInt(cells[j]);
                }
            }
        }
        
        return result;
    }
}
