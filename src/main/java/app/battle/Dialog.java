package app.battle;

import app.data.Building;
import app.data.City;
import app.data2.GameSession;
import app.game.ItemBoardScreen;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.Unit;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.Battler;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;

/**
 * The game's own message window (task id 4), opened above a form with switchTo: a text with
 * buttons, a character's line, an announcement, a pause, or a numbered window whose text is row
 * id of the event messages, its &lt;0&gt;, &lt;1&gt;… filled with the names of the data it carries.
 * The direction keys move between the buttons or rows, select or a tap answers, the back button
 * closes. The answer is arg: 0 for the first button or row, -1 when closed without one.
 * A list row that names a setting (placeSetting) shows its control instead: left and right or a
 * touch on it change the setting at once, through setValue.
 */
public class Dialog extends BaseForm {
    private static final int KEY_LEFT = 0x10000;
    private static final int KEY_UP = 0x20000;
    private static final int KEY_RIGHT = 0x40000;
    private static final int KEY_DOWN = 0x80000;
    private static final int KEY_SELECT = 0x100000;

    /** The window's number: its row of the event messages */
    public int id;
    /** Set by the opener, to know on return which question was answered */
    public int requestId;
    /** The answer: index of the button or row chosen, -1 when closed without one */
    public int arg = -1;
    /** The window that answers for this one: itself unless the opener points it elsewhere */
    public Dialog owner;
    /** Ticks a pause still waits; 0 for a window that shows */
    public int hp;
    /** The button or row selected */
    public int state;
    /** Frames the selection still flashes; FrameLimiter sets it when the selection moves */
    public int flashTimer;
    /** When the window came up over the battle screen: its text shows letter by letter from then (0: at once) */
    public long startMs;

    // The data a numbered window names
    public Building building;
    public int cityId;
    public Squad squad;
    public City city;
    public Building unit;
    /** int[]{id, amount} records: id < 0 money, otherwise an item (stageInfos) */
    public Vector leading;
    public Vector trailing;
    /** Building indices */
    public int[] args;
    public Unit targetUnit;
    public Tile targetTile;

    /** Body text, "\n" or "<br>" between lines; null until a numbered window builds it */
    private String text;
    /** Tab-separated arguments for the <0>, <1>… of a numbered window; null: its data's names */
    private String fill;
    private String heading = "";
    /** Building index of the character speaking, -1 for none */
    private int speaker = -1;
    private String[] buttons = new String[0];
    private boolean centered;
    /** List windows: rows shown at once (0: not a list) and their height */
    private int rows;
    private int rowHeight;
    private int scroll;

    public Dialog(int id) {
        super(4);
        this.id = id;
        this.owner = this;
    }

    /** A list window: the lines of its text are rows, visibleRows of them shown rowHeight apart. */
    public Dialog(int id, int visibleRows, int rowHeight) {
        this(id);
        this.rows = visibleRows;
        this.rowHeight = rowHeight;
    }

    /** Window id; a raised event's window (GameSession.tickAll) takes the event's arguments. */
    public static Dialog create(int id) {
        Dialog d = new Dialog(id);
        d.fill = GameSession.getInstance().eventArgs;
        return d;
    }

    /** Window id with its own text and tab-separated button labels ("" for none). */
    public static Dialog create(int id, String text, String buttons) {
        Dialog d = new Dialog(id);
        d.text = text;
        d.buttons = buttons.length() == 0 ? new String[0] : StringUtil.split(buttons, "\t");
        return d;
    }

    /** Line of the talk table spoken by building speaker, its <0>… filled from args. */
    public static Dialog create(int speaker, int line, String args) {
        return say(speaker, GameSession.talkLines[line], args);
    }

    /** A list window of rows, "\n" between them, shown as the menu is. */
    public static Dialog list(String rows) {
        Dialog d = new Dialog(0, 5, 25);
        d.text = rows;
        return d;
    }

    public static Dialog confirm(String text, String buttons) {
        return create(0, text, buttons);
    }

    public static Dialog text(String text) {
        return create(0, text, "");
    }

    /** A line spoken by building speaker; args (tab-separated, or null) fill its <0>, <1>… */
    public static Dialog say(int speaker, String text, Object args) {
        Dialog d = create(0, args == null ? text : StringUtil.join(text, args.toString()), "");
        d.speaker = speaker;
        return d;
    }

    /** An announcement, centred. */
    public static Dialog option(String text) {
        Dialog d = create(0, text, "");
        d.centered = true;
        return d;
    }

    /** A pause of the given ticks between windows: nothing shows, the form below waits. */
    public static Dialog delay(int ticks) {
        Dialog d = create(0, "", "");
        d.hp = ticks;
        return d;
    }

    /** Whether the window shows and waits for the player. */
    public final boolean isOpen() {
        return this.hp == 0 && FrameLimiter.isActive(this);
    }

    /** Closes the window; the answer stays in arg. */
    public final boolean close() {
        return finish();
    }

    @Override
    public int getValue(int key, int param) {
        if ((key & 0xFFFF0000) == 0x20000) {
            return this.state;
        }
        return super.getValue(key, param);
    }

    @Override
    public void setValue(int key, int value) {
        if ((key & 0xFFFF0000) == 0x20000) {
            this.state = value;
        } else {
            super.setValue(key, value);
        }
    }

    @Override
    public boolean onStart() {
        super.onStart();
        // A window may be opened again (the menu): each opening starts unanswered.
        this.arg = -1;
        this.state = 0;
        this.scroll = 0;
        this.flashTimer = 0;
        this.startMs = 0L;
        if (this.speaker >= 0) {
            this.heading = this.game.buildings[this.speaker].name;
        }
        // A numbered window given members (args) lists them, one a row, under its message.
        if (this.text == null && this.args != null) {
            this.heading = describe();
            this.text = "";
            for (int i = 0; i < this.args.length; i++) {
                Building member = this.game.buildings[this.args[i]];
                this.text += (i == 0 ? "" : "\n") + member.name + " Lv" + member.level;
            }
            this.rows = this.args.length;
            this.rowHeight = 25;
        }
        if (this.text == null) {
            this.text = describe();
        }
        // A window that shows closes with the back key: 返回 on the soft key, answering -1.
        if (this.hp == 0) {
            setStatus(GameSession.labels[0], GameSession.labels[3]);
        }
        return true;
    }

    /**
     * The text of a numbered window: its event message with <0>, <1>… filled from fill or the
     * names of its data, or without that row the names one a line.
     */
    private String describe() {
        Vector names = new Vector();
        if (this.building != null) {
            names.addElement(this.building.name);
        }
        if (this.city != null) {
            names.addElement(this.city.title);
        }
        if (this.unit != null) {
            names.addElement(this.unit.name);
        }
        if (this.targetUnit != null) {
            names.addElement(this.game.buildings[this.targetUnit.typeId].name);
        }
        if (this.targetTile != null && this.targetTile.getUnit() != null) {
            names.addElement(this.targetTile.getUnit().category);
        }
        if (this.args != null) {
            for (int i = 0; i < this.args.length; i++) {
                names.addElement(this.game.buildings[this.args[i]].name);
            }
        }
        addRecords(names, this.leading);
        addRecords(names, this.trailing);
        String list = "";
        for (int i = 0; i < names.size(); i++) {
            list += (i == 0 ? "" : "\t") + names.elementAt(i);
        }
        if (this.fill != null) {
            list = this.fill;
        }
        String[] table = this.game.eventMessages;
        if (table != null && this.id < table.length) {
            return StringUtil.join(table[this.id], list);
        }
        return StringUtil.replace(list, "\t", "\n");
    }

    private void addRecords(Vector names, Vector records) {
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.size(); i++) {
            int[] r = (int[]) records.elementAt(i);
            names.addElement(r[0] < 0 ? formatMoney("万元", r[1]) : this.game.stageInfos[r[0]].name + " x" + r[1]);
        }
    }

    /** The lines of text, "<br>" read as a break. */
    private static String[] linesOf(String text) {
        return StringUtil.split(StringUtil.replace(text, "<br>", "\n"), "\n");
    }

    /** The lines of text, each broken where it grows wider than width. */
    private static String[] wrap(Font font, String text, int width) {
        String[] paras = linesOf(text);
        Vector out = new Vector();
        for (int i = 0; i < paras.length; i++) {
            String p = paras[i];
            int start = 0;
            for (int end = start + 1; end <= p.length(); end++) {
                if (end - 1 > start && font.stringWidth(p.substring(start, end)) > width) {
                    out.addElement(p.substring(start, end - 1));
                    start = end - 1;
                }
            }
            out.addElement(p.substring(start));
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** Whether the whole text shows yet: a list shows all its rows at once. */
    private boolean revealed() {
        int letters = StringUtil.replace(StringUtil.replace(this.text, "<br>", ""), "\n", "").length();
        return this.rows > 0 || this.startMs == 0L || (System.currentTimeMillis() - this.startMs) / 40L >= letters;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        super.update();
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        if (this.hp > 0) {
            this.hp--;
            if (this.hp == 0) {
                return close();
            }
            return true;
        }
        // While the text is still coming, select shows all of it.
        if (!revealed()) {
            if (this.input.isTriggered(KEY_SELECT)) {
                this.startMs = 0L;
            }
            return true;
        }
        int n = this.rows > 0 ? linesOf(this.text).length : this.buttons.length;
        // Left and right step the setting of the row selected, within its first and last value.
        String[] row = this.rows > 0 ? StringUtil.split(linesOf(this.text)[this.state], "\t") : new String[0];
        if (row.length >= 4) {
            int key = Integer.decode(row[1]).intValue();
            int step = this.input.isKeyRepeated(KEY_LEFT) ? -1 : this.input.isKeyRepeated(KEY_RIGHT) ? 1 : 0;
            int v = getValue(key, 0) + step;
            if (step != 0 && v >= Integer.parseInt(row[2]) && v <= Integer.parseInt(row[3])) {
                setValue(key, v);
            }
        }
        if (n > 1) {
            if (this.input.isKeyRepeated(this.rows > 0 ? KEY_UP : KEY_LEFT)) {
                this.state = (this.state - 1 + n) % n;
            } else if (this.input.isKeyRepeated(this.rows > 0 ? KEY_DOWN : KEY_RIGHT)) {
                this.state = (this.state + 1) % n;
            }
        }
        // The list scrolls to keep the selected row in view.
        if (this.state < this.scroll) {
            this.scroll = this.state;
        }
        if (this.rows > 0 && this.state >= this.scroll + this.rows) {
            this.scroll = this.state - this.rows + 1;
        }
        if (this.input.isTriggered(KEY_SELECT)) {
            this.arg = this.state;
            return close();
        }
        if (this.game.isPressed(3)) {
            this.arg = -1;
            return close();
        }
        return true;
    }

    @Override
    public void render(Canvas2 g) {
        super.render(g);
        // A pause shows nothing.
        if (this.hp > 0) {
            return;
        }
        g.setOrigin((this.spriteDrawer.getScaledWidth() - 240) / 2, (this.spriteDrawer.getScaledHeight() - 240) / 2);
        try {
            Font font = g.getFont();
            String[] lines = this.rows > 0 ? linesOf(this.text) : wrap(font, this.text, 196);
            int bodyH = this.rows > 0 ? this.rows * this.rowHeight : lines.length * 16;
            int h = 48 + bodyH + (this.buttons.length > 0 ? 24 : 0);
            int[] rect = layoutDialog(g, 220, h, this.heading, 6, 6, 6, 0, 0);
            int left = rect[7] + 6;
            int width = rect[5] - rect[7] - 12;
            int y = rect[4] + 4;
            boolean flash = this.flashTimer % 2 == 1;
            if (this.rows > 0) {
                for (int i = this.scroll; i < lines.length && i < this.scroll + this.rows; i++) {
                    if (i == this.state) {
                        g.setColor(flash ? Canvas2.rgb(255, 255, 255) : Canvas2.rgb(200, 200, 255));
                        g.fillRect(left - 4, y - 2, width + 8, this.rowHeight - 2);
                    }
                    g.setColor(30, 30, 30);
                    String[] cols = StringUtil.split(lines[i], "\t");
                    g.drawString(cols[0], left, y);
                    if (cols.length >= 4) {
                        placeSetting(g, cols, left + 70, y - 2, width - 70, this.rowHeight - 2);
                    } else {
                        ItemBoardScreen.newSprite(g, 3, left - 4, y - 2, width + 8, this.rowHeight - 2, 0x20000 | i);
                    }
                    y += this.rowHeight;
                }
                return;
            }
            // Letters shown so far: all of them, or one per 40 ms since startMs.
            int shown = this.startMs == 0L ? Integer.MAX_VALUE : (int) ((System.currentTimeMillis() - this.startMs) / 40L);
            g.setColor(30, 30, 30);
            for (int i = 0; i < lines.length && shown > 0; i++) {
                String part = lines[i].length() <= shown ? lines[i] : lines[i].substring(0, shown);
                shown -= lines[i].length();
                if (this.centered) {
                    g.drawString(part, 120.0F, y, 2);
                } else {
                    g.drawString(part, left, y);
                }
                y += 16;
            }
            if (this.buttons.length == 0) {
                // No buttons: a tap anywhere on the window answers.
                ItemBoardScreen.newSprite(g, 3, rect[7], rect[4], rect[5] - rect[7], rect[6] - rect[4], 0x20000);
                return;
            }
            int bw = width / this.buttons.length;
            int by = rect[6] - 20;
            for (int i = 0; i < this.buttons.length; i++) {
                int bx = left + i * bw;
                if (i == this.state) {
                    g.setColor(flash ? Canvas2.rgb(255, 255, 255) : Canvas2.rgb(200, 200, 255));
                    g.fillRect(bx + 2, by, bw - 4, 18);
                }
                g.setColor(60, 100, 200);
                g.drawRect(bx + 2, by, bw - 5, 17);
                g.setColor(30, 30, 30);
                g.drawString(this.buttons[i], bx + bw / 2, by + 2, 2);
                ItemBoardScreen.newSprite(g, 3, bx + 2, by, bw - 4, 18, 0x20000 | i);
            }
        } finally {
            g.setOrigin(0, 0);
        }
    }

    /**
     * The control of a setting row "label, key, first value, last value[, names]" (tab-separated,
     * key as BaseForm.setValue takes it): a slider when the values count from 0 in more than two
     * steps, else the value's name (or number) between arrows that set the one before and after.
     */
    private void placeSetting(Canvas2 g, String[] cols, int x, int y, int w, int h) {
        int key = Integer.decode(cols[1]).intValue();
        int first = Integer.parseInt(cols[2]);
        int last = Integer.parseInt(cols[3]);
        int v = Math.min(Math.max(getValue(key, 0), first), last);
        if (first == 0 && last > 1) {
            Battler slider = new Battler();
            slider.rectOverride = new int[] { g.getX() + x, g.getY() + y, w, h, last + 1, 0 };
            ItemBoardScreen.newSprite(g, 19, x, y, w, h, key, slider);
            return;
        }
        g.drawString(cols.length > 4 ? StringUtil.split(cols[4], ",")[v - first] : String.valueOf(v), x + w / 2, y + 2, 2);
        ItemBoardScreen.newSprite(g, 20, x, y, 30, h, key | (Math.max(first, v - 1) & 0xFFFF));
        ItemBoardScreen.newSprite(g, 21, x + w - 30, y, 30, h, key | (Math.min(last, v + 1) & 0xFFFF));
    }

    @Override
    public String toString() {
        return "Dialog:" + this.id + "," + this.state;
    }
}
