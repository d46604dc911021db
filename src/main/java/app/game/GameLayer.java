/*
 * Hosts the item board panel and the side settings panel as one page layer. computeBounds creates
 * the single instance, loads panel data from system.dat and attaches both panels. Each frame,
 * prepareFrame sizes and places the panels from the screen shape and a layout mode, and toggles
 * the canvas keyboard flag. drawChildren then draws the panels and overlays fading effects queued
 * in EffectManager. The static panel fields are shared state that prepareFrame and drawDebugBounds
 * read without null checks, so computeBounds has to run first.
 */
package app.game;

import android.graphics.Matrix;

import app.battle.BattleScreen;
import app.battle.FrameLimiter;
import app.data.Tech;
import app.data2.GameSession;
import app.layout.Tile;
import app.layout.Unit;
import ralrarex.android.asset.PackCache;
import ralrarex.android.data.DataArchive;
import ralrarex.android.flip.PageFlipLayer;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;

public final class GameLayer extends PageFlipLayer {

    /**
     * Null until computeBounds creates it; it is never replaced afterwards.
     */
    private static GameLayer instance;

    /**
     * Set once at creation. It is true when the screen shape disagrees with the reported
     * orientation, that is, wider than tall in portrait or taller than wide in landscape.
     */
    private boolean reversedLayout;

    public static Config sidePanel;

    public static ItemBoardScreen boardPanel;

    private GameLayer() {
    }

    /**
     * Only the first call builds the layer; later calls do nothing. The layer joins the canvas
     * before its panels are loaded and attached.
     */
    public static void computeBounds() {
        boolean reversed = true;
        if (instance == null) {
            instance = new GameLayer();
            IApplication app = IApplication.getInstance();
            if (!app.isLandscape()) {
                instance.reversedLayout = app.getScreenWidth() <= app.getScreenHeight() ? false : reversed;
            } else {
                instance.reversedLayout = app.getScreenWidth() >= app.getScreenHeight() ? false : reversed;
            }
            GameCanvas.getInstance().addLayer(instance);
            DataArchive system = null;
            try {
                // The archive is cleared in finally whether loading succeeded or threw. The panels
                // are attached afterwards in either case.
                system = new DataArchive(PackCache.loadEntry(3, false, "system.dat"));
                ItemBoardScreen.loadButtonImages(system);
                Config.load(system);
            } catch (Exception e) {
                // a missing or unreadable system.dat leaves the panels at their defaults
            } finally {
                if (system != null) {
                    system.clear();
                }
            }
            // The board panel is added to children before the side panel.
            instance.children.add(boardPanel = ItemBoardScreen.getInstance());
            instance.children.add(sidePanel = Config.getInstance());
        }
    }

    @Override
    public final void prepareFrame() {
        GameSession session = GameSession.getInstance();
        GameCanvas canvas = GameCanvas.getInstance();
        EffectManager effect = EffectManager.getInstance();
        Task task = FrameLimiter.getInstance().getTask(0);
        IApplication app = IApplication.getInstance();
        int appWidth = app.getScreenWidth();
        int appHeight = app.getScreenHeight();
        int canvasWidth = GameCanvas.getCanvasWidth();
        int canvasHeight = canvas.getCanvasHeight();
        boolean keyboardVisible = false;
        // pick the axis to lay out against from the current orientation and the initial one
        if (!this.reversedLayout
                && (!app.isLandscape() ? appWidth > appHeight : appWidth < appHeight)
                || this.reversedLayout
                && (!app.isLandscape() ? appWidth < appHeight : appWidth > appHeight)) {
            // After this branch, appWidth holds the length the board and side panel share. It is
            // the screen width when the shape has flipped relative to reversedLayout, and the side
            // panel then gets the canvas width as its height. Otherwise it is the screen height.
            canvasHeight = canvasWidth;
        } else {
            appWidth = appHeight;
        }

        // Sizes are taken before any setSize, so the checks at the end see a change relative to
        // the previous frame.
        int oldBoardWidth = boardPanel.getWidth();
        int oldBoardHeight = boardPanel.getHeight();
        int oldSideWidth = sidePanel.getWidth();
        int oldSideHeight = sidePanel.getHeight();
        int boardScale = boardPanel.getBaseWidth();
        int sideScale = sidePanel.getBaseWidth();
        // Base widths act as percentages: a board scale of 100 gives 240 by 240, and 150 gives 360
        // by 360.
        boardPanel.setSize(240 * boardScale / 100, 240 * boardScale / 100);
        sidePanel.setSize(boardPanel.getWidth(), canvasHeight);
        // With a side scale of 100 these are 160, 90 and 40.
        int sideH = 160 * sideScale / 100;
        int sideHalfH = 90 * sideScale / 100;
        int sideQuarterH = 40 * sideScale / 100;
        // Length left below the board, e.g. 480 with a 240 board leaves 240.
        int vertSpace = appWidth - boardPanel.getHeight();

        // Mode 2 when less than the quarter height is left, mode 1 when less than the full side
        // height is left, otherwise the stored values[20] setting, or 0 without a save. Any mode
        // other than 0 or 1 takes the default branch below.
        int mode;
        // With the 100-scale values, 240 left gives the saved or zero mode, 120 gives mode 1, and
        // 30 gives mode 2.
        if (vertSpace < sideQuarterH) {
            mode = 2;
        } else if (vertSpace < sideH) {
            mode = 1;
        } else if (session.saveData != null) {
            mode = session.saveData.values[20];
        } else {
            mode = 0;
        }

        // setMode is called only when the mode changes.
        if (mode != sidePanel.getMode()) {
            sidePanel.setMode(mode);
        }

        int sideOffsetH = sideH;
        switch (mode) {
            case 0:
                break;
            case 1:
                // Mode 1 fits the side panel into what remains after the status height, capped at
                // sideHalfH. For example, 120 left with a 20 status gives 100, which is capped to
                // 90.
                sideOffsetH = vertSpace - canvas.getStatusHeight();
                if (sideOffsetH >= sideHalfH) {
                    sideOffsetH = sideHalfH;
                }
                break;
            default:
                // Mode 2 and any other saved value get no side offset.
                sideOffsetH = 0;
                break;
        }

        sidePanel.setOffsetY(sideOffsetH);
        if (mode == 2) {
            keyboardVisible = true;
        } else {
            // The keyboard flag turns on when board, side offset and status exceed the length. For
            // example, 240 + 90 + 20 = 350 fits in 360, so it stays off.
            int bottomSpace = boardPanel.getHeight() + sideOffsetH + canvas.getStatusHeight();
            keyboardVisible = bottomSpace > appWidth;
        }

        // Only toggled on change.
        if (keyboardVisible != canvas.isKeyboardVisible()) {
            canvas.setKeyboardVisible(keyboardVisible);
        }

        // The canvas size is read again after the keyboard flag may have changed. sideOffsetH and
        // vertSpace are then reused as temporaries.
        appWidth = GameCanvas.getCanvasWidth();
        appHeight = canvas.getCanvasHeight();
        if (mode == 2) {
            // Mode 2 gives the board the whole canvas at the origin.
            sideOffsetH = appWidth;
            vertSpace = appHeight;
            boardPanel.setSize(sideOffsetH, vertSpace);
            boardPanel.setPosition(0, 0);
        } else {
            // vertSpace becomes a cap, 310 at scale 100. The board's offsetY is the height above
            // the side offset, limited to that cap except while the frame limiter's task 0 has id
            // 2.
            vertSpace = 310 * boardScale / 100;
            boardPanel.setOffsetY(appHeight - sideOffsetH);
            if (task.getId() != 2 && appHeight - sideOffsetH > vertSpace) {
                boardPanel.setOffsetY(vertSpace);
            }
            // Centres the board horizontally with its bottom sideOffsetH above the canvas bottom.
            // For example, a 320 by 480 canvas with a 240 board and an offset of 160 gives (40,
            // 80).
            boardPanel.setPosition((appWidth - boardPanel.getWidth()) / 2, appHeight - (sideOffsetH + boardPanel.getHeight()));
        }

        // The side panel is sized to the whole canvas and centred on x using its resulting width.
        sidePanel.setSize(appWidth, appHeight);
        int sideX = (appWidth - sidePanel.getWidth()) / 2;
        int sideY = 0;
        sidePanel.setPosition(sideX, sideY);
        // A negative board offsetX moves the board to (getMaxOffsetX(), 0).
        if (boardPanel.getOffsetX() < 0) {
            boardPanel.setPosition(boardPanel.getMaxOffsetX(), 0);
        }

        // No invalidation happens when sizes match those from the start of the call.
        if (oldSideWidth != sidePanel.getWidth() || oldSideHeight != sidePanel.getHeight()) {
            effect.invalidate(sidePanel);
        }

        if (oldBoardWidth != boardPanel.getWidth() || oldBoardHeight != boardPanel.getHeight()) {
            effect.invalidate(boardPanel);
        }
    }

    @Override
    public final void drawChildren(Canvas2 g) {
        GameCanvas game = GameCanvas.getInstance();
        EffectManager effect = EffectManager.getInstance();
        g.setBackground(0, 0, 0);
        g.setClip(0.0F, 0.0F, (float) game.getWidth(), (float) game.getHeight());
        super.drawChildren(g);

        for(int i = 0; i < effect.effects.size(); ++i) {
            try {
                EffectSprite item = (EffectSprite)effect.effects.elementAt(i);
                // Converts the anchor's base width percentage to a scale, e.g. 150 gives 1.5. It
                // multiplies every offset and size below.
                float progend = (float)item.anchor.getBaseWidth() / 100.0F;
                // elapsed time in 50 ms steps
                int time = (int)(System.currentTimeMillis() - item.startTime) / 50;
                int alpha;
                if (item.kind == 0) {
                    Object[] args = (Object[]) item.payload;
                    OffscreenBuffer handle = (OffscreenBuffer)args[0];
                    float[] coords = (float[]) args[1];
                    // Kind 0's payload is an OffscreenBuffer and a float[6]. Entries 0 and 1 are
                    // the draw size, and 2 to 5 are the source rectangle rounded to the nearest
                    // int. Alpha 160 - 18t stays positive through t = 8, so the image shows for
                    // under 450 ms. It grows 2.5 units per step and shifts back by half that
                    // growth, so it grows about its centre.
                    alpha = 160 - time * 18;
                    if (alpha > 0) {
                        float offset = 2.5F * (float)time * progend;
                        float dispx = (float)item.anchor.getX() + (float)item.offsetX * progend - offset / 2.0F;
                        float dispy = (float)item.anchor.getY() + (float)item.offsetY * progend - offset / 2.0F;
                        float destw = coords[0] * progend;
                        float desth = coords[1] * progend;
                        // Blend mode 1 takes alpha and its complement. It is reset to mode 0 with
                        // 255, 0 after each draw so later drawing is unaffected.
                        g.setBlendMode(1, alpha, 255 - alpha);
                        g.drawImage(handle, dispx, dispy, destw + offset, desth + offset, (int)(coords[2] + 0.5F), (int)(coords[3] + 0.5F), (int)(coords[4] + 0.5F), (int)(coords[5] + 0.5F));
                        g.setBlendMode(0, 255, 0);
                    }
                } else if (item.kind == 1) {
                    GameSession session = GameSession.getInstance();
                    // Kind 1 draws frame 0 of UI sprite 27. Its int[] holds the image index at 1,
                    // the source rectangle at 2 to 5 and a draw offset at 6 and 7. Alpha 180 - 20t
                    // reaches 0 at t = 9, and the image grows 3 units per step.
                    int[] sprData = session.uiSprites.sprites[27].getFrame(0, 0);
                    alpha = 180 - time * 20;
                    if (alpha > 0) {
                        float offset = (float)(time * 3) * progend;
                        float dispx = (float)item.anchor.getX() + (float)(item.offsetX + sprData[6]) * progend - offset / 2.0F;
                        float dispy = (float)item.anchor.getY() + (float)(item.offsetY + sprData[7]) * progend - offset / 2.0F;
                        float destw = (float)sprData[4] * progend;
                        float desth = (float)sprData[5] * progend;
                        g.setBlendMode(1, alpha, 255 - alpha);
                        g.drawImage(session.uiSprites.images[sprData[1]], dispx, dispy, destw + offset, desth + offset, sprData[2], sprData[3], sprData[4], sprData[5]);
                        g.setBlendMode(0, 255, 0);
                    }
                } else if (item.kind == 2) {
                    GameSession session = GameSession.getInstance();
                    Unit unit = (Unit)item.payload;
                    // Drawn only while the unit can move and is still in session.units.
                    if (unit.canMove() && session.units.indexOf(unit) != -1) {
                        alpha = 128 - time * 15;
                        if (alpha > 0) {
                            Matrix mat = g.getMatrix();
                            boolean clipOld = g.isClipping();
                            // Starts at twice size and grows 0.3 per step. Alpha 128 - 15t ends
                            // after t = 8.
                            float scale1 = 2.0F + (float)time * 0.3F;

                            // The transform scales by progend and moves to the anchor. It then
                            // scales by scale1 about the unit's point at half its sprite height,
                            // scales by frame2 percent about the anchor, and shifts down by 24 *
                            // (1 - progxy). For example, frame2 50 at progend 1 moves 12 units
                            // down.
                            try {
                                float progxy = (float)session.battle.frame2 / 100.0F;
                                Matrix tran = new Matrix();
                                int x = 0 - session.battle.cursorX2;
                                int y = 24 - session.battle.cursorY2;
                                int frame = unit.getFrame();
                                Sprite handle = unit.getSpriteSet().sprites[frame];
                                if (handle == null) {
                                    // These continue statements still run the finally block, so
                                    // the matrix and clipping are restored before the next effect.
                                    continue;
                                }

                                int[] sprData = handle.getBounds(0);
                                if (sprData == null) {
                                    continue;
                                }

                                x += unit.getSmoothedX();
                                y += unit.getSmoothedY();
                                tran.postScale(progend, progend);
                                tran.postTranslate((float)item.anchor.getX(), (float)item.anchor.getY());
                                tran.postScale(scale1, scale1, (float)(item.anchor.getX() + (int)((float)x * progend)), (float)((int)((float)(y - sprData[3] / 2) * progend) + item.anchor.getY()));
                                tran.postScale(progxy, progxy, (float)item.anchor.getX(), (float)item.anchor.getY());
                                tran.postTranslate(0.0F, progend * (24.0F * (1.0F - progxy)));
                                g.setMatrix(tran);
                                g.setBlendMode(1, alpha, 255 - alpha);
                                g.setClipping(true);
                                session.drawUnitSprite(g, x, y, frame, unit.frame % handle.frameCount(), unit);
                                g.setBlendMode(0, 255, 0);
                            } finally {
                                g.setClipping(clipOld);
                                g.setMatrix(mat);
                            }
                        }
                    }
                } else if (item.kind == 3) {
                    GameSession session = GameSession.getInstance();
                    // Kind 3's payload is tile x, tile y and a tech index. It redraws the map for
                    // that tech plus the tile's art at its cell. It scales from 1 by 0.05 per step
                    // about the point 20, 10 past the tile offset, and fades like kind 2.
                    int[] param = (int[]) item.payload;
                    int tx = param[0];
                    int ty = param[1];
                    Tech tech = session.techs[param[2]];
                    int x = GameSession.tileOffsetX(tx, ty) + session.battle.getOffsetX();
                    int y = GameSession.tileOffsetY(tx, ty) + session.battle.getOffsetY();
                    int pivotX = x + 20;
                    int pivotY = y + 10;
                    alpha = 128 - time * 15;
                    if (alpha > 0) {
                        Matrix mat = g.getMatrix();
                        boolean clipOld = g.isClipping();
                        float scale1 = (float)time * 0.05F + 1.0F;

                        try {
                            float progxy = (float)session.battle.frame2 / 100.0F;
                            Matrix tran = new Matrix();
                            tran.postScale(progend, progend);
                            tran.postTranslate((float)item.anchor.getX(), (float)item.anchor.getY());
                            tran.postScale(scale1, scale1, (float)((int)((float)pivotX * progend) + item.anchor.getX()), (float)((int)((float)pivotY * progend) + item.anchor.getY()));
                            tran.postScale(progxy, progxy, (float)item.anchor.getX(), (float)item.anchor.getY());
                            tran.postTranslate(0.0F, 24.0F * (1.0F - progxy) * progend);
                            g.setMatrix(tran);
                            g.setBlendMode(1, alpha, 255 - alpha);
                            g.setClipping(true);
                            session.battle.drawMap(g, tech, x, y, 0);
                            Tile tile = session.map.cells[ty][tx];
                            session.art.draw(g, tile.screenX + session.battle.getOffsetX(), tile.screenY + session.battle.getOffsetY(), 0, 0);
                            g.setBlendMode(0, 255, 0);
                        } finally {
                            g.setClipping(clipOld);
                            g.setMatrix(mat);
                        }
                    }
                } else if (item.kind == 4) {
                    GameSession session = GameSession.getInstance();
                    Unit unit = (Unit)item.payload;
                    if (session.units.indexOf(unit) != -1) {
                        // Alpha never drops below 92, and scale stops at 4 after about 7 steps.
                        // The unit therefore stays drawn while it is in session.units and the
                        // effect stays queued.
                        alpha = 255 - time * 15;
                        if (alpha < 92) {
                            alpha = 92;
                        }

                        Matrix mat = g.getMatrix();
                        boolean clipOld = g.isClipping();
                        float scale1 = 2.0F + (float)time * 0.3F;
                        if (scale1 > 4.0F) {
                            scale1 = 4.0F;
                        }

                        try {
                            Matrix tran = new Matrix();
                            int frame = unit.getFrame();
                            Sprite handle = unit.getSpriteSet().sprites[frame];
                            if (handle == null) {
                                continue;
                            }

                            int[] sprData = handle.getBounds(0);
                            if (sprData == null) {
                                continue;
                            }

                            // Drawn at BattleScreen.bestScore and bestTurn rather than the unit's
                            // position, without the frame2 scaling and shift used by kinds 2 and
                            // 3.
                            int x = BattleScreen.bestScore;
                            int y = BattleScreen.bestTurn;
                            tran.postScale(progend, progend);
                            tran.postTranslate((float)item.anchor.getX(), (float)item.anchor.getY());
                            tran.postScale(scale1, scale1, (float)(item.anchor.getX() + (int)((float)x * progend)), (float)((int)((float)(y - sprData[3] / 2) * progend) + item.anchor.getY()));
                            tran.postScale(1.0F, 1.0F, (float)item.anchor.getX(), (float)item.anchor.getY());
                            tran.postTranslate(0.0F, 0.0F * progend);
                            g.setMatrix(tran);
                            g.setBlendMode(1, alpha, 255 - alpha);
                            g.setClipping(true);
                            session.drawUnitSprite(g, x, y, frame, unit.frame % handle.frameCount(), unit);
                            g.setBlendMode(0, 255, 0);
                        } finally {
                            g.setClipping(clipOld);
                            g.setMatrix(mat);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        effect.flush();
    }

    @Override
    public final void drawDebugBounds(Canvas2 g) {
        if (sidePanel.active
                && (sidePanel.isVisible() || boardPanel.isVisible())) {
            super.drawDebugBounds(g);
        }
    }

}
