/*
 * Parses one tab-separated lineup line into id, type and priority, plus an optional title and an
 * optional link whose <pid> is replaced by 19; each is empty when its column is absent.
 */
package app.battle;

import ralrarex.android.data.StringUtil;

final class LineupEntry {
    public int id;
    public int type;
    public String title;
    public String link;
    private int priority;

    public LineupEntry(String line) {
        String[] fields = StringUtil.split(line, "\t");
        this.id = Integer.parseInt(fields[0]);
        this.type = Integer.parseInt(fields[1]);
        this.priority = Integer.parseInt(fields[2]);
        this.title = fields.length > 3 ? fields[3] : "";
        this.link = fields.length > 4
                ? StringUtil.replace(fields[4], "<pid>", String.valueOf(19)) : "";
    }
}
