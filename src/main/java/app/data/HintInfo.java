/*
 * Parses one tab-separated hint line into text, priority, type, label and an int array from the
 * fifth column, and keeps the record id passed in; a missing column or a non-numeric number makes
 * the constructor throw.
 */
package app.data;

import app.data2.GameSession;
import ralrarex.android.data.StringUtil;

public final class HintInfo extends Record {
    public String text;
    public int type;
    public String label;
    public int[] values;
    private int priority;

    public HintInfo(int id, String line) {
        this.recordId = id;
        String[] fields = StringUtil.split(line, "\t");
        this.text = fields[0];
        this.priority = Integer.parseInt(fields[1]);
        this.type = Integer.parseInt(fields[2]);
        this.label = fields[3];
        this.values = GameSession.parseIntArray(fields[4]);
    }
}
