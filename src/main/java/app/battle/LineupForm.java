/*
 * Shows a scrolling list of lineup entries, three rows at a time, and lets the user open an
 * entry's link through a confirm page. loadResources must fill the static sheets, entries and
 * icons from the lineup archive before the form runs, because update and render read them
 * directly. update moves the selection and scroll in the list state (state2 0) and handles OK and
 * back in the confirm state (state2 1). render sets the canvas to 240 by 240 and draws both states
 * from a 320-unit layout scaled to the loaded sheets. getValue and setValue expose the selection
 * and scroll through commands 0x20000 and 0x40000.
 */
package app.battle;

import app.data2.GameSession;
import app.game.ItemBoardScreen;
import ralrarex.android.asset.PackCache;
import ralrarex.android.data.DataArchive;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.Battler;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.TextLayout;

public final class LineupForm extends BaseForm {
    /**
     * scroll is the index of the first visible row and selected the highlighted entry; update
     * keeps selected within the three rows starting at scroll.
     */
    private int scroll;
    private int selected;
    /**
     * blink cycles from 0 to 19, and blink / 10 picks one of two animation frames for the arrows
     * in render.
     */
    private int blink;
    private int tick;
    /**
     * 0 is the list and 1 is the confirm page for the selected entry.
     */
    private int state2;
    private static OffscreenBuffer[] sprites;
    private static OffscreenBuffer[] icons;
    private static LineupEntry[] entries;
    private static String[] imageNames;
    private static int[] sizes;
    /**
     * Pairs of indices into GameSession.labels for the soft keys; only the first pair is read.
     */
    private static final int[][] tableRanges;
    /**
     * Shared by every drawScrollBar call and returned from it.
     */
    private static int[] buffer;
    private boolean dirty;

    public LineupForm() {
        super(1);
    }

    /**
     * Called on start and whenever the confirm page closes; it puts back the soft-key labels and
     * returns to the list state.
     */
    private void resetSelection(int mode) {
        // The soft keys show GameSession.labels[0] and labels[3], as set in the static block.
        int[] range = tableRanges[0];
        if (range != null) {
            setStatus(GameSession.labels[range[0]], GameSession.labels[range[1]]);
        }
        this.state2 = 0;
    }

    public static void loadResources() {
        DataArchive archive = null;
        try {
            // Images and text come from entry 3's lineup.dat. The archive is cleared on success,
            // on a caught Exception, and before any other Throwable is rethrown.
            archive = new DataArchive(PackCache.loadEntry(3, false, "lineup.dat"));
            // Sheets follow the order of imageNames, so index 0 is the window and 1 the parts
            // sheet.
            sprites = new OffscreenBuffer[imageNames.length];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = OffscreenBuffer.decode(archive.getBytes(imageNames[i]));
            }
            byte[] raw = archive.getBytes("lineup.txt");
            // The text is trimmed before splitting, so a trailing newline does not add an empty
            // line that LineupEntry could not parse.
            String[] lines = StringUtil.split(new String(raw).trim(), "\n");
            entries = new LineupEntry[lines.length];
            for (int i = 0; i < lines.length; i++) {
                entries[i] = new LineupEntry(lines[i]);
            }
            // icons is indexed directly by entry id, so it is sized to the largest id plus one;
            // ids 0, 2 and 2 give three slots, with slot 1 left null.
            int maxId = 0;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].id >= maxId) {
                    maxId = entries[i].id;
                }
            }
            icons = new OffscreenBuffer[maxId + 1];
            for (int i = 0; i < entries.length; i++) {
                LineupEntry entry = entries[i];
                // Entries that share an id decode their "<id>.png" only once.
                if (icons[entry.id] == null) {
                    icons[entry.id] = OffscreenBuffer.decode(archive.getBytes(entry.id + ".png"));
                }
            }

        } catch (Exception e) {
            if (archive != null) {
                archive.clear();
            }
            return;
        } catch (Throwable t) {
            if (archive != null) {
                archive.clear();
            }
            throw t;
        }
        if (archive == null) {
            return;
        }
        archive.clear();
    }

    // Coordinates after the destination are in layout units and get scaled to the loaded sheet
    private static void drawSprite(Canvas2 g, int sheetIdx, int sx, int sy, int dx, int dy,
            int w, int h) {
        // The scale maps layout units to sheet pixels. A 1024-pixel parts sheet with layout size
        // 512 gives 2.0, so a sheet x of 299 becomes 598. Adding 0.1 before truncating keeps a
        // product like 2.9999 from dropping to 2.
        double scale = (double) sprites[sheetIdx].getWidth() / sizes[sheetIdx];
        g.drawImage(sprites[sheetIdx], sx, sy, w, h,
                (int) (dx * scale + 0.1),
                (int) (dy * scale + 0.1),
                (int) (w * scale + 0.1),
                (int) (scale * h + 0.1));
    }

    // Always draws from the parts sheet
    private static void drawIconScaled(Canvas2 g, int sheetIdx, int srcX, int srcY, int srcW, int srcH,
            int dstX, int dstY, int dstW, int dstH) {
        // The first rectangle is drawn on the canvas, and the second, in layout units, is the
        // sheet area stretched into it, as drawScrollBar does with a 12 by 43 strip.
        double scale = (double) sprites[1].getWidth() / sizes[1];
        g.drawImage(sprites[1], srcX, srcY, srcW, srcH,
                (int) (dstX * scale + 0.1),
                (int) (dstY * scale + 0.1),
                (int) (dstW * scale + 0.1),
                (int) (scale * dstH + 0.1));
    }

    public static int[] drawScrollBar(Canvas2 g, int x, int y, int h, int offset,
            int total, int pageSize, boolean invert) {
        // total is raised to at least pageSize - 1 and to at least 0, so total + 1 is never zero.
        if (total < pageSize - 1) {
            total = pageSize - 1;
        }
        if (total < 0) {
            total = 0;
        }
        // Position and length are proportional to the track. With h 218, total 9, pageSize 3 and
        // offset 2, barY is y + 43 and barH is 65; barH is then cut so the bar ends no lower than
        // y + h.
        int barY = y + (offset * h) / (total + 1);
        int barH = (pageSize * h) / (total + 1);
        if (barY + barH > y + h) {
            barH = y + h - barY;
        }
        int[] result = null;
        // The bar is drawn as a 2-unit top cap, a stretched middle and a 2-unit bottom cap, and
        // invert takes the pieces from 46 units lower on the sheet. The result is the shared
        // buffer holding barY and barH, or null when the bar has no height.
        if (barH > 0) {
            int v = invert ? 46 : 0;
            drawSprite(g, 1, x - 2, barY, 1, 145 + v, 12, 2);
            drawIconScaled(g, 1, x - 2, barY + 1, 12, barH - 2, 1, 146 + v, 12, 43);
            drawSprite(g, 1, x - 2, (barY + barH) - 2, 1, 188 + v, 12, 2);
            buffer[0] = barY;
            buffer[1] = barH;
            result = buffer;
        }
        return result;
    }

    @Override
    public final int getValue(int key, int param) {
        // Selection and scroll are handled here; other commands go to BaseForm with the low 16
        // bits already masked off.
        int command = key & 0xFFFF0000;
        int result;
        switch (command) {
            case 0x20000:
                result = this.selected;
                break;
            case 0x40000:
                result = this.scroll;
                break;
            default:
                result = super.getValue(command, param);
                break;
        }
        return result;
    }

    @Override
    public final void setValue(int key, int value) {
        int command = key & 0xFFFF0000;
        switch (command) {
            case 0x20000:
                this.selected = value;
                break;
            case 0x40000:
                this.scroll = value;
                break;
            default:
                super.setValue(command, value);
                break;
        }
    }

    @Override
    public final boolean onStart() {
        // super.onStart must run first so that input, game and frameLimiter are set before update
        // uses them.
        super.onStart();
        this.selected = 0;
        this.scroll = 0;
        this.blink = 0;
        this.tick = 0;
        this.dirty = true;
        resetSelection(0);
        return true;
    }

    @Override
    public final boolean update() {
        this.blink = (this.blink + 1) % 20;
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        if (this.state2 == 0) {
            int count = entries.length;
            if (count > 0) {
                // Only on the tick a key is pressed or repeats (isKeyDown holds on every tick the
                // key is down): a press moves one row, a held key repeats.
                if (this.input.isKeyRepeated(131072 | 524288)) {
                    if (this.input.isKeyDown(131072)) {
                        // Moving wraps at both ends: with 5 entries, going back from 0 gives 4 and
                        // going forward from 4 gives 0.
                        this.selected = (this.selected - 1 + count) % count;
                    } else if (this.input.isKeyDown(524288)) {
                        this.selected = (this.selected + 1) % count;
                    }
                }
                int sel = this.selected;
                if (count > 0) {
                    // Scroll follows the selection so it stays among the three visible rows:
                    // selection 5 with scroll 2 gives scroll 3.
                    if (sel >= this.scroll + 3) {
                        this.scroll = sel - 2;
                    }
                    if (sel < this.scroll) {
                        this.scroll = sel;
                    }
                    // Scroll is then pulled back so the three rows do not run past the last entry
                    // while rows remain above: 4 entries with scroll 3 end at scroll 1.
                    while (this.scroll > 0 && count < this.scroll + 3) {
                        this.scroll--;
                    }
                }
            }
            LineupEntry entry = entries[this.selected];
            // Entries of type 0 cannot be confirmed. When no confirm happens, the back key ends
            // the form.
            if (this.input.isTriggered(1048576) && entry.type != 0) {
                // OK opens the confirm page; its OK opens the link.
                this.state2 = 1;
            } else if (this.game.isPressed(3)) {
                return finish();
            }
        } else if (this.state2 == 1) {
            if (this.input.isTriggered(1048576)) {
                resetSelection(0);
                LineupEntry entry = entries[this.selected];
                // Types 1 and 2 both open the entry's link; the form stays, and update returns
                // without requesting a refresh.
                if (entry.type == 1) {
                    GameCanvas.openLink(entry.link);
                    return true;
                } else if (entry.type == 2) {
                    GameCanvas.openLink(entry.link);
                    return true;
                }
            } else if (this.game.isPressed(3)) {
                resetSelection(0);
            }
        }
        // A redraw is requested on every update except the two link branches above.
        this.frameLimiter.requestRefresh();
        return true;
    }

    @Override
    public final void render(Canvas2 g) {
        // Font and height are saved so the finally block can restore them even if drawing throws.
        int savedFont = g.getPaint().getFont();
        int savedH = g.getHeight();
        g.setSize(240, 240);
        // Height is scaled by 240 / 320, the ratio of the canvas size to the 320-unit layout.
        g.setHeight(g.getHeight() * 240 / 320);
        try {
            Painter p = g.getPaint();
            drawSprite(g, 0, 0, 0, 0, 0, 320, 320);
            p.setFont(16);
            g.setColor(27, 158, 250);
            g.drawString("示例新闻", 160.0f, 14.0f, 2);
            p.setFont(0);
            g.setColor(255, 255, 255);
            int idx = this.scroll;
            // Up to three rows are drawn from scroll onward, stopping early at the end of the
            // list. Row i's card top is at 53 + 73 * i in layout units, so 53, 126 and 199.
            for (int i = 0; i < 3; i++) {
                if (idx >= entries.length) {
                    break;
                }
                LineupEntry entry = entries[idx];
                // The selected row uses the card at sheet y 1, plus two arrows whose sheet x
                // shifts by one frame width when blink / 10 becomes 1. Other rows use the card at
                // sheet y 74.
                if (idx == this.selected) {
                    drawSprite(g, 1, 33, (i * 73 + 123) - 70, 1, 1, 254, 70);
                    drawSprite(g, 1, 110, (i * 73 + 170) - 70, (this.blink / 10) * 21 + 299, 26, 20, 22);
                    drawSprite(g, 1, 252, (i * 73 + 168) - 70, (this.blink / 10) * 30 + 280, 1, 29, 24);
                } else {
                    drawSprite(g, 1, 33, (i * 73 + 123) - 70, 1, 74, 254, 70);
                }
                Battler fx = new Battler().setMargins(120, -10, 3, 3);
                if (this.state2 != 0) {
                    fx.flags = 64;
                }
                ItemBoardScreen.newSprite(g, 11, 33, (i * 73 + 123) - 70, 254, 70, 131072 | idx, fx);
                int iconIdx = entry.id;
                g.drawImage(icons[iconIdx], 42.0f, (i * 73 + 123 + 8) - 70);
                // Title y is ((55 * i + 135) - 80) * 1.34, truncated, giving 73, 147 and 221,
                // which sit 20 to 22 units below each card top.
                TextLayout.drawWrapped(g, entry.title, 117.0f, (int) (((i * 55 + 123 + 12) - 80) * 1.34),
                        156.0f, 30.0f, Canvas2.rgb(255, 255, 255), 6, 34);
                idx++;
            }
            Battler fx2 = Battler.create(new int[] { entries.length, 3, 131072 });
            if (this.state2 != 0) {
                fx2.flags = 64;
            }
            ItemBoardScreen.newSprite(g, 15, 293, 52, 8, 218, 262144, fx2);
            LineupEntry selEntry = entries[this.selected];
            g.setColor(255, 255, 255);
            p.setFont(14);
            // The footer hint follows the selected entry's type, and type 0 shows none.
            if (selEntry.type == 1) {
                g.drawString("前往示例公园", 160.0f, 291.0f, 2);
            } else if (selEntry.type == 2) {
                g.drawString("跳转至应用介绍界面", 160.0f, 291.0f, 2);
            }
            drawSprite(g, 1, 13, 290, (this.blink / 10) * 40 + 341, 1, 38, 30);
            drawSprite(g, 1, 272, 290, (this.blink / 10) * 36 + 420, 1, 35, 30);
            // The confirm page is drawn on top of the list.
            if (this.state2 == 1) {
                drawIconScaled(g, 1, 0, 103, 320, 128, 258, 2, 20, 128);
                drawSprite(g, 1, 96, 193, 147, 175, 127, 28);
                ItemBoardScreen.newSprite(g, 2, 96, 193, 127, 28);
                if (!this.spriteDrawer.isReady()) {
                    // The glow step k = (tick / 2) % 16 grows the outline by 2k in width and k in
                    // height around the 127 by 28 button at 96, 193, with alpha 192 - 12k. At k 10
                    // it is 20 by 10 larger at alpha 72.
                    int gw = ((((this.tick / 2) % 16) * 2) / 1) * 1;
                    int gh = ((((this.tick / 2) % 16) * 2) / 2) * 1;
                    int ga = 192 - ((((this.tick / 2) % 16) * 3) / 1) * 4;
                    if (ga < 0) {
                        ga = 0;
                    }
                    g.setBlendMode(1, ga, 255 - ga);
                    drawIconScaled(g, 1, 96 - gw / 2, (263 - gh / 2) - 70, gw + 127, gh + 28, 147, 175, 127, 28);
                    // The blend mode is set back to mode 0 before the text is drawn.
                    g.setBlendMode(0, 255, 0);
                }
                p.setFont(16);
                g.setColor(255, 255, 255);
                // Any type other than 1 gets the second message.
                if (selEntry.type == 1) {
                    g.drawString("连接到示例公园", 160.0f, 142.0f, 2);
                } else {
                    g.drawString("链接到应用介绍界面", 160.0f, 142.0f, 2);
                }
                g.drawString("进入网站", 160.0f, 199.0f, 2);
                drawSprite(g, 1, 8, 194, (this.blink / 10) * 32 + 280, 49, 31, 32);
                drawSprite(g, 1, 280, 194, 376 - (this.blink / 10) * 32, 49, 31, 32);
            }
        } finally {
            g.getPaint().setFont(savedFont);
            g.setHeight(savedH);
            g.restore();
        }
    }

    @Override
    public final boolean onExit() {
        return true;
    }

    @Override
    public final String toString() {
        // Reports the state: 0 for the list, 1 for the confirm page.
        return "LineupForm:" + this.state2;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    static {
        // imageNames and sizes run in parallel; sizes holds each sheet's width in layout units,
        // which drawSprite divides into the loaded pixel width.
        String[] names = new String[2];
        names[0] = "lineup_window.png";
        names[1] = "lineup_parts.png";
        imageNames = names;
        sizes = new int[] { 320, 512 };
        // Both ranges pick labels 0 and 3.
        int[] firstRange = new int[2];
        firstRange[0] = 0;
        firstRange[1] = 3;
        int[] secondRange = new int[2];
        secondRange[0] = 0;
        secondRange[1] = 3;
        tableRanges = new int[][] { firstRange, secondRange };
        buffer = new int[2];
    }
}
