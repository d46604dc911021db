/*
 * Holds a page's first and last index, a state value and a Vector of items, tied to the
 * GameSession passed in.
 */
package app.data2;

import java.util.Vector;

final class PageSlot {
    public int firstIndex;
    public int lastIndex;
    private GameSession owner;
    public Vector items;
    public int state;

    PageSlot(GameSession gs) {
        this(gs, (byte) 0);
    }

    private PageSlot(GameSession gs, byte ignored) {
        this.owner = gs;
        this.items = new Vector();
    }
}
