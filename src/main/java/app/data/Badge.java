/*
 * Builds a record from a tab-separated line of label, count and then Record flags; the id comes
 * from the caller.
 */
package app.data;

import ralrarex.android.data.StringUtil;

public final class Badge extends Record {
    private int count;
    private String label;

    public Badge(int id, String data) {
        this.recordId = id;
        String[] parts = StringUtil.split(data, "\t");
        this.label = parts[0];
        this.count = Integer.parseInt(parts[1]);
        this.flags = Integer.parseInt(parts[2]);
    }
}
