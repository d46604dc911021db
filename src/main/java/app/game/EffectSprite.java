package app.game;

import ralrarex.android.flip.Sprite;

/**
 * One effect drawn by GameLayer above the panels: a button fade (kind 0), a sprite frame (1), a
 * unit zoom (2, 4) or a tile zoom (3), placed in the units of the panel it belongs to.
 */
public final class EffectSprite {
    public int kind;
    /** The panel the effect is placed on: its position and scale turn the offsets into pixels */
    public ItemBoardScreen anchor;
    public float offsetX;
    public float offsetY;
    /** Object[]{image, float[6]} for kind 0, the Unit for kinds 2 and 4, int[3] for kind 3 */
    public Object payload;
    public long startTime;
    /** Panel units the effect moves right each frame (negative: left) */
    public float speedX;

    public EffectSprite(ItemBoardScreen anchor, int kind, float x, float y, Sprite parent, Object payload) {
        this.anchor = anchor;
        this.kind = kind;
        this.offsetX = x;
        this.offsetY = y;
        this.payload = payload;
        this.startTime = System.currentTimeMillis();
    }
}
