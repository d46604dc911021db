/*
 * Provides the shared base for screen tasks. onStart looks up the application, session, canvas,
 * frame limiter and the two game panels, and subclasses call it before their own setup. getValue
 * and setValue take packed keys, a command in the high 16 bits and an item code from makeKey in
 * the low 16, and map them to slots in the session's saveData and stats arrays. setValue also
 * pushes audio, orientation, input and redraw changes. Static helpers localize text and format
 * money and counts by the currency flag in saveData slot 19 and the region test. layoutDialog
 * draws a centred dialog frame and returns its edges in one reused array.
 */
package app.battle;

import app.data2.GameSession;
import app.game.Config;
import app.game.EffectManager;
import app.game.GameLayer;
import app.game.ItemBoardScreen;
import java.io.IOException;
import ralrarex.android.data.BitUtil;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.GameEvent;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.FontSpec;

public class BaseForm extends Task {
    protected IApplication app;
    protected GameSession game;
    protected GameCanvas input;
    protected FrameLimiter frameLimiter;
    protected ItemBoardScreen spriteDrawer;
    protected Config styles;
    protected Dialog lastResult;
    /**
     * frame counts update calls and drawTick counts render calls.
     */
    private int frame;
    /**
     * shake advances only while layoutDialog runs for the active task, and it drives the bobbing
     * of the arrows.
     */
    private int shake;
    /**
     * Allocated on the first layoutDialog call and handed back to every caller, so the next call
     * overwrites its contents.
     */
    private int[] rect;
    private int focusIndex;
    private int drawTick;

    protected BaseForm(int id) {
        super(id);
    }

    public static String localize(String key) {
        return LocaleStrings.localize(key);
    }

    public static FontSpec styleOf(String key) {
        return FontSpec.parse(key);
    }

    public static String localizeWith(String key, String suffix) {
        return StringUtil.join(LocaleStrings.localize(key), suffix);
    }

    // Groups the digits in threes with commas
    private static String formatDigits(long value) {
        // The sign is taken off first and put back at the end, so the minus is never counted as a
        // digit; -1234567 gives "-1,234,567".
        boolean neg = value < 0L;
        String s = String.valueOf(Math.abs(value));
        int n = s.length();
        String out = "";
        int cnt = 0;
        // Walks from the last digit and puts a comma before every third digit already placed; for
        // "1234" the comma comes when cnt reaches 3, giving "1,234".
        for (int i = n - 1; i >= 0; i--) {
            if (cnt > 0 && cnt % 3 == 0) {
                out = "," + out;
            }
            out = s.charAt(i) + out;
            cnt++;
        }
        if (neg) {
            out = "-" + out;
        }
        return out;
    }

    public static String formatMoney(String unit, long fen) {
        // Slot 19 of saveData is the same slot that key 0xA0000 reads and writes; a value of 1
        // selects dollar output.
        boolean dollar = GameSession.getInstance().saveData.values[19] == 1;
        // The 万 units are shown with K. Dollar mode divides by ten and adds one decimal digit, so
        // 12345 becomes "$1,234.5K". Otherwise the value is multiplied by ten, so 12345 becomes
        // "¥123,450K".
        if (unit.equals("\u4e07\u5143") || unit.equals("\u4e07")) {
            if (dollar) {
                return "$" + formatDigits(fen / 10L) + "." + (Math.abs(fen) % 10L) + "K";
            }
            // Outside the alt region the yen sign is used; in it, the number is followed by the
            // unit text itself.
            if (!isAltRegion()) {
                return "\u00A5" + formatDigits(fen * 10L) + "K";
            }
            return (dollar ? formatDigits(fen / 100L) + unit : formatDigits(fen) + unit);
        }
        if (unit.equals("\u5143")) {
            if (dollar) {
                // Dollar amounts divide by 100, so 150000 shows as "$1,500".
                return "$" + formatDigits(fen / 100L);
            }
            if (isAltRegion()) {
                return formatDigits(fen) + unit;
            }
            return "\u00A5" + formatDigits(fen);
        }
        // A backslash unit keeps the backslash as a prefix in the alt region and uses the yen sign
        // elsewhere.
        if (unit.equals("\\")) {
            if (dollar) {
                return "$" + formatDigits(fen / 100L);
            }
            if (isAltRegion()) {
                return "\\" + formatDigits(fen);
            }
            return "\u00A5" + formatDigits(fen);
        }
        // Any other unit goes after the number, and the number is divided by 100 in dollar mode.
        return dollar ? formatDigits(fen / 100L) + unit : formatDigits(fen) + unit;
    }

    public static String formatCount(String unit, long value) {
        // Unlike formatMoney, counts ignore the currency flag. Only the region and a 万 in the unit
        // change the output: value 5 with a 万 unit outside the alt region gives "50K".
        if (isAltRegion()) {
            return formatDigits(value) + unit;
        }
        if (unit.contains("\u4e07")) {
            return formatDigits(value * 10L) + "K";
        }
        return String.valueOf(formatDigits(value));
    }

    // Item code goes into the low 16 bits of the command
    public static int makeKey(int command, int itemCode) {
        // The item code is masked to 16 bits so it cannot spill into the command. makeKey(0x80000,
        // 5) gives 0x80005, and getValue and setValue mask the low half off again before they
        // switch.
        return (itemCode & 0xFFFF) | command;
    }

    @Override
    public int getValue(int key, int param) {
        // Only the command half of the key picks the setting, and unknown commands read as 0.
        switch (key & 0xFFFF0000) {
            case 0x60000:
                return this.game.stats.values[40];
            case 0x70000:
                return this.game.stats.values[32];
            case 0x80000:
                return this.game.saveData.values[3];
            case 0x90000:
                return this.game.saveData.values[4];
            case 0xA0000:
                return this.game.saveData.values[19];
            case 0xB0000:
                return this.game.saveData.values[18];
            default:
                return 0;
        }
    }

    @Override
    public void setValue(int key, int value) {
        InputManager audio = InputManager.getInstance();
        // Each case writes the same session slot that getValue reads for that command; unlisted
        // commands do nothing.
        switch (key & 0xFFFF0000) {
            case 0x10000:
                // Here value is a bit number, so 3 sets flag 8.
                this.input.setFlag(1 << value);
                break;
            case 0x80000:
                // Nothing happens unless the stored level changes. The level times 51 gives the
                // channel volume, so level 5 maps to 255, and level 0 also mutes channel 0.
                if (this.game.saveData.values[3] != value) {
                    this.game.saveData.values[3] = value;
                    audio.setVolume(0, this.game.saveData.values[3] * 51);
                    audio.setMuted(0, this.game.saveData.values[3] == 0);
                    audio.apply();
                }
                break;
            case 0x90000:
                if (this.game.saveData.values[4] != value) {
                    this.game.saveData.values[4] = value;
                    audio.setVolume(1, this.game.saveData.values[4] * 51);
                    audio.setMuted(1, this.game.saveData.values[4] == 0);
                    audio.apply();
                    // Channel 1 differs from channel 0 only in also playing sound 6 after the
                    // change is applied.
                    audio.playSound(6);
                }
                break;
            case 0xB0000:
                this.game.saveData.values[18] = value;
                // -1 goes straight to the app, while any other value re-applies the app's current
                // orientation. Then the battle bounds, the frame and any flip layer rotation are
                // refreshed to match.
                if (value == -1) {
                    this.app.setOrientation(-1);
                } else {
                    this.app.setOrientation(this.app.getOrientation());
                }
                this.game.battle.resetBounds();
                this.frameLimiter.requestRefresh();
                if (this.input.getFlipLayer() != null) {
                    this.input.getFlipLayer().updateRotation(true);
                    break;
                }
                break;
            case 0xA0000:
                this.game.saveData.values[19] = value;
                // The battle's drawn year, month, week, money and time are set to -1, because
                // money text depends on the currency flag just written.
                this.game.battle.drawnYear = -1;
                this.game.battle.drawnMonth = -1;
                this.game.battle.drawnWeek = -1;
                this.game.battle.drawnMoney = -1L;
                this.game.battle.drawnTime = -1;
                this.frameLimiter.requestRefresh();
                break;
            case 0x60000:
                this.game.stats.values[40] = value;
                // Input is enabled only when the value is 1, and the battle bounds and background
                // are rebuilt before the redraw request.
                this.input.setEnabled(value == 1);
                this.game.battle.resetBounds();
                this.game.battle.buildBackground();
                this.frameLimiter.requestRefresh();
                break;
            case 0x70000:
                this.game.stats.values[32] = value;
                break;
        }
    }

    @Override
    public boolean onStart() {
        this.app = IApplication.getInstance();
        this.game = GameSession.getInstance();
        this.input = GameCanvas.getInstance();
        this.frameLimiter = FrameLimiter.getInstance();
        this.spriteDrawer = GameLayer.boardPanel;
        this.styles = GameLayer.sidePanel;
        this.focusIndex = -1;
        this.input.clearKeys();
        EffectManager fx = EffectManager.getInstance();
        // The effect manager is attached to the board panel both here and in onExit.
        fx.attach(this.spriteDrawer);
        return true;
    }

    @Override
    public boolean update() throws IOException, InterruptedException {
        // Taking the remainder by Integer.MAX_VALUE turns the counter back to 0 at the maximum
        // instead of letting it go negative.
        this.frame = (this.frame + 1) % Integer.MAX_VALUE;
        return true;
    }

    @Override
    public void render(Canvas2 g) {
        this.drawTick = (this.drawTick + 1) % Integer.MAX_VALUE;
    }

    @Override
    public boolean onExit() {
        EffectManager fx = EffectManager.getInstance();
        fx.attach(this.spriteDrawer);
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    protected final boolean selectScreen(String xml, String tag) {
        // The confirm result is kept in lastResult for subclasses, then the task switches to it;
        // the return value is whatever switchTo reports.
        this.lastResult = Dialog.confirm(xml, tag);
        return switchTo(this.lastResult);
    }

    protected final boolean isCurrentForm() {
        // True only while this form is the task on top of the frame limiter and the app is in the
        // foreground.
        return this == FrameLimiter.getInstance().peekTask() && this.app.isForeground();
    }

    protected static boolean isAltRegion() {
        return LocaleStrings.isJapanese();
    }

    public boolean acceptsEvent(GameEvent evt) {
        return true;
    }

    protected int[] layoutDialog(Canvas2 g, int w, int h, String xml, int contentLeft, int contentTop,
            int contentBottom, int iconSize, int flags) {
        // The array is created once per form and overwritten on every call, so callers must copy
        // any values they need to keep.
        if (this.rect == null) {
            this.rect = new int[8];
        }
        this.game.drawDialogFrame(g, w, h, 0, xml);
        // Arrows are drawn, and shake advances, only while this form is active. shake % 20 / 5
        // steps from 0 to 3 every five calls, pushing the left arrow left and the right arrow
        // right.
        if (FrameLimiter.isActive(this)) {
            this.shake = (this.shake + 1) % Integer.MAX_VALUE;
            if (BitUtil.hasFlag(flags, 1)) {
                ItemBoardScreen.newSprite(g, 1, 120 - iconSize - 6 - (this.shake % 20) / 5, (240 - h) / 2 + 7, this.game.uiSprites.sprites[9], 3, 16);
            }
            if (BitUtil.hasFlag(flags, 2)) {
                ItemBoardScreen.newSprite(g, 1, 120 + iconSize + 3 + (this.shake % 20) / 5, (240 - h) / 2 + 7, this.game.uiSprites.sprites[9], 1, 18);
            }
        }
        // Coordinates assume a 240-wide screen centred on 120. Index 0 is top, 1 right, 2 bottom
        // and 3 left, and 4 to 7 hold the content box in the same order. For w 200 and h 100, top
        // is 86, left 20, right 220 and bottom 170, so top sits 16 below the frame's centred top
        // edge.
        this.rect[0] = (120 - h / 2) + 16;
        this.rect[3] = 120 - w / 2;
        this.rect[1] = this.rect[3] + w;
        this.rect[2] = (this.rect[0] + h) - 16;
        // The content box is inset by contentLeft on both sides and by contentTop and
        // contentBottom vertically.
        this.rect[7] = this.rect[3] + contentLeft;
        this.rect[5] = this.rect[1] - contentLeft;
        this.rect[4] = this.rect[0] + contentTop;
        this.rect[6] = this.rect[2] - contentBottom;
        // Flag 4 highlights the content box.
        if (BitUtil.hasFlag(flags, 4)) {
            this.game.drawSelection(g, this.rect[7], this.rect[4], this.rect[5], this.rect[6]);
        }
        return this.rect;
    }
}
