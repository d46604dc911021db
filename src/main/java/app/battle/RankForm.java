/*
 * A form that shows two pages of the best saved record. onStart loads the banner sprites from save
 * slot 1,3 and sets the status labels. update moves between the pages or closes the form. render
 * draws the current page inside a 240x240 area centred on the screen. onExit frees the banner. The
 * shared fields page and tick link input handling to drawing, and state3 controls both.
 */
package app.battle;

import java.util.Vector;

import app.data2.GameSession;
import app.game.ItemBoardScreen;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.SpriteSet;

public final class RankForm extends BaseForm {
    private SpriteSet banner;
    /**
     * This is set to 0 in onStart. It picks the indexPairs row and gates the update and render
     * logic.
     */
    private int state3;
    private int page;
    private int randomIndex;
    private int tick;

    /**
     * Each row holds two indices into GameSession.labels that are passed to setStatus. Row 0 is
     * used while state3 is 0.
     */
    private static final int[][] indexPairs = {
        {0, 3}
    };

    public RankForm() {
        super(3);
    }

    @Override
    public int getValue(int key, int state) {
        return 0;
    }

    @Override
    public void setValue(int key, int state) {
    }

    @Override
    public boolean onStart() {
        super.onStart();

        Vector<Integer> candidates = new Vector();
        randomIndex = -1;
        if (candidates.size() > 0) {
            randomIndex = ((Integer)candidates.elementAt(GameSession.randomBelow(candidates.size()))).intValue();
        }

        banner = new SpriteSet("img2.inf", "seb2.inf", null, null, null, null, null);
        // The banner is released in onExit, so it must not be drawn after exit.
        banner.load(SaveSlot.readSlot(1, 3));

        state3 = 0;
        int[] pair = indexPairs[state3];
        if (pair != null) {
            int first = pair[0];
            int second = pair[1];
            setStatus(GameSession.labels[first], GameSession.labels[second]);
        }

        return true;
    }

    @Override
    public boolean update() {
        // The modulo wraps tick to 0 at Integer.MAX_VALUE, so it never overflows negative.
        tick = (tick + 1) % Integer.MAX_VALUE;
        if (state3 == 0) {
            if (input.isTriggered(0x10000)) {
                // Adding 2 before the modulo keeps the result non-negative, so page 0 becomes
                // (0-1+2)%2=1.
                page = (page - 1 + 2) % 2;
            } else if (input.isTriggered(0x40000)) {
                page = (page + 1) % 2;
            } else if (game.isPressed(3)) {
                return finish();
            }
        }
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean onExit() {
        // The null check makes onExit safe to repeat.
        if (banner != null) banner.dispose();
        banner = null;
        return true;
    }

    @Override
    public void render(Canvas2 graphics) {
        // Center the 240x240 layout on the screen
        graphics.setOrigin((spriteDrawer.getScaledWidth() - 240) / 2, (spriteDrawer.getScaledHeight() - 240) / 2 + 13);

        // The finally block resets the origin even if drawing throws, so later drawing is not
        // shifted.
        try {
            Font font = graphics.getFont();
            // Page 0 shows values[15] and page 1 shows extras[16]. Each is formatted with its own
            // unit below.
            long score = game.saveData.values[15];
            if (page == 1) {
                score = game.saveData.extras[16];
            }

            if (state3 == 0) {
                game.drawDialogFrame(graphics, 200, 170, 0, LocaleStrings.localize("\u9ad8\u5206\u699c") + " " + (page + 1) + "/2");

                // (tick%20)/5 cycles 0 to 3, so the two arrows bob in opposite directions. At tick
                // 12 the left arrow is at x 42 and the right one at x 195.
                ItemBoardScreen.newSprite(graphics, 1, 44 - (tick % 20) / 5, 42, game.uiSprites.sprites[9], 3, 16);
                ItemBoardScreen.newSprite(graphics, 1, (tick % 20) / 5 + 193, 42, game.uiSprites.sprites[9], 1, 18);

                String title = "\u6700\u9ad8\u5f97\u70b9";
                if (page == 1) {
                    title = "\u523015\u5e74\u6700\u9ad8\u8d44\u91d1";
                }

                graphics.setColor(Canvas2.rgb(60, 100, 200));
                // The text is centred on x=120, the middle of the 240-wide layout.
                graphics.drawString(title, 120.0f - font.stringWidth(title) / 2.0f, 59.0f);

                banner.draw(graphics, 29.0f, 78.0f, 0);

                // Both pages come from the one best record, so both show its town.
                String stage = game.saveData.texts[16];
                graphics.setColor(Canvas2.rgb(0, 0, 60));
                graphics.drawString(stage, 120.0f - font.stringWidth(stage) / 2.0f, 166.0f);

                graphics.setColor(Canvas2.rgb(60, 100, 200));
                graphics.drawString("\u9ad8\u5206\u699c", 58.0f, 186.0f);

                String value = "";
                if (page == 0) {
                    value = formatCount("P", score);
                } else if (page == 1) {
                    value = formatMoney("\u4e07\u5143", score);
                }

                graphics.setColor(Canvas2.rgb(200, 100, 60));
                // The value is right-aligned so that it ends at x=186.
                graphics.drawString(value, 186 - font.stringWidth(value), 186.0f);
            }
        } finally {
            graphics.setOrigin(0, 0);
        }
    }

    @Override
    public String toString() {
        return "RankForm:" + state3;
    }
}
