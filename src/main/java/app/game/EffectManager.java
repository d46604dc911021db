package app.game;

import java.util.Vector;

import ralrarex.android.flip.Callback;

/**
 * The effects the board adds while the forms run; GameLayer draws them above the panels and
 * then calls flush.
 */
public final class EffectManager {
    private static EffectManager instance;

    /** Frames (50 ms steps) an effect lasts; kind 4 stays until it is removed */
    private static final int LIFE_STEPS = 10;

    public Vector effects = new Vector();

    private EffectManager() {
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /** A form starts or ends on the board: the effects the one before left on it are dropped. */
    public final void attach(ItemBoardScreen board) {
        invalidate(board);
    }

    public final void add(EffectSprite sprite) {
        this.effects.addElement(sprite);
    }

    public final void removeAt(int index) {
        this.effects.removeElementAt(index);
    }

    /** After drawing: moves the moving effects on and drops those that have run out. */
    public final void flush() {
        long now = System.currentTimeMillis();
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            EffectSprite e = (EffectSprite) this.effects.elementAt(i);
            e.offsetX += e.speedX;
            if (e.kind != 4 && (now - e.startTime) / 50 >= LIFE_STEPS) {
                this.effects.removeElementAt(i);
            }
        }
    }

    /** The panel changed size: its effects no longer sit where they were placed. */
    public final void invalidate(Callback panel) {
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            if (((EffectSprite) this.effects.elementAt(i)).anchor == panel) {
                this.effects.removeElementAt(i);
            }
        }
    }
}
