package app.game;

import ralrarex.android.data.DataArchive;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.Callback;
import ralrarex.android.flip.GameEvent;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;

/**
 * The side panel that GameLayer lays out beside the board: the keypad of the handset in the
 * strip of the screen the board leaves free (offsetY pixels high at the bottom). Mode 0 shows
 * the whole pad, mode 1 one row of keys, mode 2 none. Its switches come from system.dat.
 */
public final class Config extends Callback {
    private static Config instance;

    /** Debug: GameLayer draws the hit areas of the panels */
    public boolean active;
    /** Debug: the board draws its offset lines */
    public boolean debugOverlay;

    private int mode;

    /** Key code (1 << code is the key bit) and label of each pad key */
    private static final int[] KEYS = { 16, 17, 18, 19, 20, 21, 22 };
    private static final String[] KEY_LABELS = { "◀", "▲", "▶", "▼", "●" };
    /** Height in dp of the ad view's band */
    private static final int AD_HEIGHT = 50;

    private Config() {
        setBaseSize(IApplication.getInstance().getBaseWidth());
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Reads config.txt of system.dat, one "name\tvalue" a line; a value of 1 turns a switch on.
     * Without the entry the switches stay off.
     */
    public static void load(DataArchive system) {
        Config c = getInstance();
        String[] lines = StringUtil.readLines(system, "config.txt", false);
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            String[] cols = StringUtil.split(lines[i], "\t");
            if (cols.length < 2) {
                continue;
            }
            boolean on = cols[1].trim().equals("1");
            if (cols[0].equals("active")) {
                c.active = on;
            } else if (cols[0].equals("debugOverlay")) {
                c.debugOverlay = on;
            }
        }
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /** Height of the screen the panel covers, in pixels */
    public final int getScreenHeight() {
        return getHeight();
    }

    /**
     * The pad keys for the current mode, each {x, y, width, height} in panel units (the panel
     * is getBaseWidth() units wide); rows follow KEYS.
     */
    private int[][] layoutKeys() {
        int scale = getBaseWidth();
        if (this.mode == 2 || scale <= 0 || this.offsetY <= adBand()) {
            return new int[0][];
        }
        // The panel is getWidth() pixels, so this many units, wide; the keys keep above the ad band.
        int w = getWidth() * 100 / scale;
        int top = (getHeight() - this.offsetY) * 100 / scale;
        int h = (this.offsetY - adBand()) * 100 / scale;
        int[][] r = new int[KEYS.length][];
        if (this.mode == 1) {
            // One row: left, up, right, down, select, soft 1, soft 2.
            int kw = w / KEYS.length;
            int kh = h - 8 < 40 ? h - 8 : 40;
            for (int i = 0; i < KEYS.length; i++) {
                r[i] = new int[] { i * kw + 2, top + (h - kh) / 2, kw - 4, kh };
            }
            return r;
        }
        // The cross on the left quarter, select in its middle, the soft keys stacked on the right.
        int c = h / 3 < 48 ? h / 3 - 2 : 48;
        int cx = w / 4;
        int cy = top + h / 2;
        r[0] = new int[] { cx - c * 3 / 2, cy - c / 2, c, c };
        r[1] = new int[] { cx - c / 2, cy - c * 3 / 2, c, c };
        r[2] = new int[] { cx + c / 2, cy - c / 2, c, c };
        r[3] = new int[] { cx - c / 2, cy + c / 2, c, c };
        r[4] = new int[] { cx - c / 2, cy - c / 2, c, c };
        r[5] = new int[] { w / 2 + 10, cy - c - 4, w / 2 - 20, c };
        r[6] = new int[] { w / 2 + 10, cy + 4, w / 2 - 20, c };
        return r;
    }

    /** Pixels at the bottom of the screen under the ad view Main adds there (320x50 dp) */
    private static int adBand() {
        return (int) (AD_HEIGHT * IApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    /** Draws the pad on the screen canvas (also used for the screenshot composite). */
    public void render(Canvas2 g) {
        int[][] r = layoutKeys();
        if (r.length == 0) {
            return;
        }
        float s = getBaseWidth() / 100.0F;
        g.setColor(40, 40, 48);
        g.fillRect(getX(), getY() + getHeight() - this.offsetY, getWidth(), this.offsetY);
        for (int i = 0; i < r.length; i++) {
            float x = getX() + r[i][0] * s;
            float y = getY() + r[i][1] * s;
            float kw = r[i][2] * s;
            float kh = r[i][3] * s;
            boolean down = (GameCanvas.getInstance().getKeyState() & (1 << KEYS[i])) != 0;
            g.setColor(down ? Canvas2.rgb(240, 130, 0) : Canvas2.rgb(90, 90, 110));
            g.fillRect(x, y, kw, kh);
            g.setColor(200, 200, 220);
            g.drawRect((int) x, (int) y, (int) kw - 1, (int) kh - 1);
            g.setColor(255, 255, 255);
            // The soft keys show the labels of the task on top.
            String label = i < 5 ? KEY_LABELS[i] : LocaleStrings.translate(GameCanvas.getInstance().getSoftLabel(i - 5));
            // Centred on the key: the text's top half of the 12-pixel font above the middle.
            g.drawString(label, x + kw / 2, y + kh / 2 - 6, 2);
        }
    }

    @Override
    public final void renderFrame(Canvas2 c) {
        render(c);
        int[][] r = layoutKeys();
        for (int i = 0; i < r.length; i++) {
            addBoardSprite(0, r[i][0], r[i][1], r[i][2], r[i][3], KEYS[i], null);
        }
    }

    /** A tap released on a key presses it for one tick. */
    @Override
    protected final void handleEvent(GameEvent event) {
        if (event.action == 1) {
            GameCanvas.getInstance().setFlag(1 << event.sprite.itemId);
        }
    }
}
