package app.battle;

import android.graphics.Bitmap;

import app.data.Building;
import app.data.City;
import app.data.NamedIntArray;
import app.data.Relationship;
import app.data.Tech;
import app.data2.GameSession;
import app.game.Config;
import app.game.ItemBoardScreen;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.Unit;
import java.util.Vector;
import ralrarex.android.anim.Easing;
import ralrarex.android.data.BitUtil;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.FlipState;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TileSet;

public final class BattleScreen extends BaseForm {
    public static int bestTurn;
    public static int bestScore;
    private static final int[][] dirOffsets = {{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3},
            {0, 0}};
    /**
     * The view size in screen pixels, starting at 240 by 216. drawTown swaps in the buffer size
     * while drawing the map.
     */
    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private int fieldIndex;
    /**
     * Indexed [row][col], meaning [y][x], like map.tiles.
     */
    private boolean[][] blockedGrid;
    private int hudAlpha;
    private int lastTargetX;
    private Dialog pendingDialog;
    private int frameCounter;
    private int animTick;
    private int fadeTick;
    private int commandsLeft;
    private int dragTarget;
    private int dragAnchor;
    private int[][][] pathBuffer;
    /**
     * The cell whose route was last filled into pathBuffer.
     */
    private int cachedRouteX;
    private int cachedRouteY;
    // marks which drawing stage was last entered
    private int dragStartY;
    private OffscreenBuffer bgImage;
    private Canvas2 bgCanvas;
    private OffscreenBuffer backBuffer;
    private Canvas2 backCanvas;
    private OffscreenBuffer mapBitmap;
    private Canvas2 mapCanvas;
    private boolean scrollHintHidden;
    private int fieldCount;
    private Unit hoverUnit;
    private boolean dialogOpen;
    private Unit hoverUnit2;
    private Tile focusCell;
    private Vector animQueue;
    private boolean animating;
    private int scrollHintTick;
    private int visibleTileCount;
    // view size used when the buffers were last created
    private int hudTimer;
    private int hudFrame;
    private boolean scrollHintShown;
    public int mode;
    public int constructTicks;
    public int cursorX2;
    public int cursorY2;
    public int actionFlag;
    public int cursorX3;
    public int cursorY3;
    public long lastTick2;
    public int effectFrame;
    public int zoomPercent;
    private int[] commandCount = new int[1];
    /**
     * The bucket window of the last walk. It decides whether the visible set can be taken from
     * cellCache.
     */
    private int lastCellX;
    private int lastCellY;
    private int lastCellCols;
    private int lastCellRows;
    /**
     * Only the first visibleTileCount entries belong to the current frame.
     */
    private Tile[] cellCache;
    private GameSession gameState;
    private GameCanvas input2;
    private FrameLimiter gameMenu;

    /**
     * Draws one frame of the map screen. Modes 3, 6, 7, 8 and 9 go to drawMenuScreen; every other
     * mode draws the map, its overlays and the bottom panels. dragStartY is bumped at each stage,
     * so after a throw it holds the last stage entered, and the catch rethrows the throwable
     * unchecked.
     */
    private void drawTown(Canvas2 canvas) {
        try {
            dragStartY = 1;
            if (mode != 3 && mode != 6 && mode != 7 && mode != 8 && mode != 9) {
                dragStartY = 2;
                resetSelectionBuffers();
                int[] cursor = currentCursorCell();
                boolean outside = !(cursor[0] >= 0 && cursor[0] < this.gameState.map.width() && cursor[1] >= 0
                        && cursor[1] < this.gameState.map.height());
                boolean showOverlays = !animating;
                dragStartY = 3;
                // The buffers are the screen size divided by 0.6, plus 1 to cover the truncated
                // remainder. A 240 px wide screen gives 240 * 100 / 60 + 1 = 401.
                int bufferWidth = Graphics.width() * 100 / 60 + 1;
                int bufferHeight = Graphics.height() * 100 / 60 + 1;
                if (mapBitmap == null || mapBitmap.getWidth() != bufferWidth || mapBitmap.getHeight() != bufferHeight) {
                    if (mapBitmap != null) {
                        int newWidth = toScreenX();
                        int newHeight = toScreenY();
                        // keep the view centred when the buffer size changes
                        if (bufferWidth > mapBitmap.getWidth()) {
                            // Shifts the scroll position by half the change in view size so the
                            // same world point stays centred. For example, a view growing from 400
                            // to 500 px moves cursorX2 back by 50.
                            int centerX = this.cursorX2 - (newWidth - hudTimer) / 2;
                            int oldY = this.cursorY2;
                            centerCursorOn(centerX, (hudFrame - newHeight) / 2 + oldY);
                        } else {
                            int oldX = this.cursorX2;
                            centerCursorOn((hudTimer - newWidth) / 2 + oldX, this.cursorY2 - (newHeight - hudFrame) / 2);
                        }
                    }
                    // Each canvas is disposed before the buffer it came from. All six are then
                    // replaced together, because they always share one size.
                    if (mapBitmap != null) {
                        mapCanvas.dispose();
                        mapBitmap.dispose();
                        bgCanvas.dispose();
                        bgImage.dispose();
                        backCanvas.dispose();
                        backBuffer.dispose();
                    }
                    // With flags[40] == 1 the three buffers are ARGB_8888 and keep an alpha
                    // channel. Otherwise they are RGB_565, which has none, so the transparent
                    // clears below come out opaque. The dimming, the second unit pass and the
                    // hover badge all need flags[40] == 1 as well.
                    if (this.gameState.settings.flags[40] == 1) {
                        mapBitmap = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.ARGB_8888);
                        mapCanvas = mapBitmap.getCanvas();
                        mapCanvas.setColor(0, 0, 0);
                        mapCanvas.fillRect(0.0F, 0.0F, bufferWidth, bufferHeight);
                        bgImage = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.ARGB_8888);
                        bgCanvas = bgImage.getCanvas();
                        bgImage.clear(0, 0, 0, 0);
                        backBuffer = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.ARGB_8888);
                        backCanvas = backBuffer.getCanvas();
                        backBuffer.clear(0, 0, 0, 0);
                    } else {
                        mapBitmap = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.RGB_565);
                        mapCanvas = mapBitmap.getCanvas();
                        mapCanvas.setColor(0, 0, 0);
                        mapCanvas.fillRect(0.0F, 0.0F, bufferWidth, bufferHeight);
                        bgImage = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.RGB_565);
                        bgCanvas = bgImage.getCanvas();
                        bgImage.clear(0, 0, 0, 0);
                        backBuffer = OffscreenBuffer.create(bufferWidth, bufferHeight, false, Bitmap.Config.RGB_565);
                        backCanvas = backBuffer.getCanvas();
                        backBuffer.clear(0, 0, 0, 0);
                    }
                    // Records the view size these buffers were made for. The re-centring step
                    // compares against it the next time the screen size changes.
                    hudTimer = toScreenX();
                    hudFrame = toScreenY();
                    resetBounds();
                }
                dragStartY = 3;
                if (mode == 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4 || mode == 5) {
                    if (Graphics.isEnabled(17)) {
                        ItemBoardScreen.placeItemWithData(canvas, 17, -1000, -1000, 2000, 2000, 0,
                                FlipState.create(1, 1).withValue(40));
                    } else {
                        ItemBoardScreen.placeItemWithData(canvas, 17, 0, 24, viewWidth, viewHeight, 0, FlipState.create(1, 1));
                    }
                    if (mode == 0) {
                        ItemBoardScreen.placeItemWithData(canvas, 4, 0, -200, viewWidth, 234, 22, FlipState.create(32));
                    }
                    dragStartY = 4;
                    if (Graphics.width() != this.gameState.headerIcon.getWidth()) {
                        buildBackground();
                    }
                    drawCalendarOverlay();
                    redrawHighlight();
                    dragStartY = 5;
                    canvas.drawRegion(this.gameState.headerIcon, 0.0F, 0.0F, 0, 0, this.gameState.headerIcon.getWidth(), 24);
                    // viewWidth and viewHeight are static. They hold the buffer-sized view only
                    // inside this try, and the finally puts the screen values back even after a
                    // throw, so code elsewhere that reads them outside this block sees the screen
                    // size.
                    int savedWidth = viewWidth;
                    int savedHeight = viewHeight;
                    Canvas2 mapGraphics = canvas;
                    try {
                        // mapGraphics starts as canvas, so endOffscreen in the finally still gets
                        // a non-null canvas if beginOffscreen throws.
                        mapGraphics = input2.beginOffscreen(mapCanvas);
                        viewWidth = toScreenX();
                        viewHeight = toScreenY();
                        mapBitmap.clear(0, 0, 0, 0);
                        mapGraphics.drawRegion(bgImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
                        int clipHeight = viewHeight;
                        dragStartY = 6;
                        mapGraphics.clipRect(0.0F, 24.0F, viewWidth, clipHeight);
                        Sprite.setClip(0, 24, viewWidth, clipHeight);
                        int offsetX = 0 - this.cursorX2;
                        int offsetY = 24 - this.cursorY2;
                        // Buckets are 20 px cells in map space. For example, with originX 0,
                        // cursorX2 45 and viewWidth 400, firstCol is 45 / 20 = 2 and cols is 445 /
                        // 20 - 2 + 1 = 21. The extra column covers a partly visible cell at the
                        // far edge.
                        int firstCol = (this.gameState.map.originX + this.cursorX2) / 20;
                        int firstRow = (this.gameState.map.originY + this.cursorY2) / 20;
                        int cols = (this.gameState.map.originX + this.cursorX2 + viewWidth) / 20 - firstCol + 1;
                        int rows = (this.gameState.map.originY + this.cursorY2 + viewHeight) / 20 - firstRow + 1;
                        Tech cursorTech;
                        Tile focusTile;
                        if (!outside) {
                            focusTile = this.gameState.map.tiles[cursor[1]][cursor[0]];
                            cursorTech = focusTile.tech();
                        } else {
                            cursorTech = null;
                            focusTile = null;
                        }
                        if (focusTile != null && this.gameState.map.areaType(focusTile.gridX, focusTile.gridY) == 0) {
                            focusTile = null;
                        }
                        Tile[][] tiles = this.gameState.map.tiles;
                        Vector[][] buckets = this.gameState.map.buckets;
                        dragStartY = 7;
                        // When the bucket window matches the previous frame, the tiles in
                        // cellCache are re-marked instead of walking the buckets again. This works
                        // only because the end of the frame clears exactly those visible flags. A
                        // change to either side has to keep the two in step.
                        if (firstCol == lastCellX && firstRow == lastCellY && cols == lastCellCols && rows == lastCellRows) {
                            for (int i = 0; i < visibleTileCount; i++) {
                                cellCache[i].visible = true;
                            }
                        } else {
                            lastCellX = firstCol;
                            lastCellY = firstRow;
                            lastCellCols = cols;
                            lastCellRows = rows;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    int cellX = firstCol + col;
                                    int cellY = firstRow + row;
                                    // The window can reach past the bucket grid on any side, so
                                    // out-of-range cells are skipped rather than indexed.
                                    if (cellY >= 0 && buckets.length > cellY && cellX >= 0 && buckets[cellY].length > cellX) {
                                        Vector bucket = buckets[cellY][cellX];
                                        for (int k = 0; k < bucket.size(); k++) {
                                            ((Tile) bucket.elementAt(k)).visible = true;
                                        }
                                    }
                                }
                            }
                        }
                        dragStartY = 8;
                        // Rebuilds cellCache in row-major order from every tile marked visible.
                        // The first visibleTileCount entries are the live ones, and cellCache must
                        // have room for every tile that can be marked at once.
                        visibleTileCount = 0;
                        for (int row = 0; row < tiles.length; row++) {
                            for (int col = 0; col < tiles[row].length; col++) {
                                if (tiles[row][col].visible) {
                                    cellCache[visibleTileCount] = tiles[row][col];
                                    visibleTileCount++;
                                }
                            }
                        }
                        // The route is refilled only when the focus moves to another cell, and
                        // only for a tech carrying the route flag. cachedRouteX and cachedRouteY
                        // remember the last cell filled.
                        if (focusTile != null && (cachedRouteX != focusTile.gridX || cachedRouteY != focusTile.gridY)) {
                            Tech routeTech = null;
                            if (mode == 0 || mode == 5 || mode == 2) {
                                routeTech = focusTile.tech();
                            }
                            if (mode == 1 || mode == 4) {
                                routeTech = this.gameState.techs[fieldIndex];
                            }
                            if (routeTech != null && routeTech.hasFlag(54823040)) {
                                this.gameState.map.fillPath(focusTile.gridX, focusTile.gridY, 7, pathBuffer);
                                cachedRouteX = focusTile.gridX;
                                cachedRouteY = focusTile.gridY;
                            }
                        }
                        dragStartY = 9;
                        for (int i = 0; i < visibleTileCount; i++) {
                            Tile tile = cellCache[i];
                            Tech tech = tile.tech();
                            int gridX = tile.gridX;
                            int gridY = tile.gridY;
                            int drawX = tile.posX + offsetX;
                            int drawY = tile.posY + offsetY;
                            int area = this.gameState.map.areaType(gridX, gridY);
                            if (area != 0) {
                                if (tile.isPath()) {
                                    Tech pathTech = this.gameState.techs[5];
                                    int pathFrame = tile.pathFrame();
                                    int[] bounds = this.gameState.spriteBounds(
                                            this.gameState.tileSet.sprites[pathTech.spriteIndex], drawX, drawY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        // The id packs the cell as gridY * 100 + gridX, so cell
                                        // (7, 3) becomes 307. Ids stay distinct only while gridX
                                        // is below 100. The third argument grows with screen y, so
                                        // lower tiles carry larger keys.
                                        addPathStep(2, gridY * 100 + gridX, drawY + 10, pathTech.spriteIndex, pathFrame, drawX, drawY);
                                    }
                                } else if (tech != null) {
                                    Sprite sprite = spriteFor(tech);
                                    int[] bounds = this.gameState.spriteBounds(sprite, drawX, drawY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        // Dimming applies only when flags[31] and flags[40] are
                                        // both 1. The blend mode set here is put back to (0, 255,
                                        // 0) after the tile's steps are queued, so no later tile
                                        // inherits it.
                                        boolean dimmed = area == 1 || !this.gameState.map.walkable[gridY][gridX];
                                        if (this.gameState.settings.flags[31] == 0 || this.gameState.settings.flags[40] == 0) {
                                            dimmed = false;
                                        }
                                        if (dimmed) {
                                            mapGraphics.setBlendMode(0, 128, 0);
                                        }
                                        if (!BitUtil.isSet(tech.flags, 2)) {
                                            // A progress value from 1 to 39 queues an extra
                                            // frame-0 layer, one pixel higher in key than the main
                                            // layers.
                                            if (tile.progress > 0 && tile.progress < 40) {
                                                addPathStep(5, gridY * 100 + gridX, drawY + 10 - tech.maxLevel - 3, tech.spriteIndex, 0,
                                                        drawX, drawY);
                                            }
                                            // Tiles with flag 4096 and a level above 0 are split
                                            // into frames 1 and 2, plus a third layer at their
                                            // level from level 3 up. Other tiles draw a single
                                            // layer at their level.
                                            if (tile.hasFlag(4096) && tile.level() > 0) {
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel - 2, tech.spriteIndex, 1,
                                                        drawX, drawY);
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel, tech.spriteIndex, 2,
                                                        drawX, drawY);
                                                if (tile.level() >= 3) {
                                                    addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel - 1, tech.spriteIndex,
                                                            tile.level(), drawX, drawY);
                                                }
                                            } else {
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel, tech.spriteIndex,
                                                        tile.level(), drawX, drawY);
                                            }
                                        }
                                        if (dimmed) {
                                            mapGraphics.setBlendMode(0, 255, 0);
                                        }
                                    }
                                }
                                if (showOverlays) {
                                    if (tile.balloonId != -1) {
                                        // The balloon sits 15 px above the tile when the tile has
                                        // flag 2, and 30 px above otherwise.
                                        int lift = tile.hasFlag(2) ? -15 : -30;
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], drawX + 20,
                                                drawY + 19 + lift);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            addPathStep(0, gridY * 100 + gridX, drawY + 60, 8, tile.balloonId, drawX + 20, drawY + 19 + lift);
                                        }
                                        // balloonTimer only counts down while the tile is inside
                                        // the drawn window and no animation is running. A balloon
                                        // on an off-screen tile waits until the tile comes back
                                        // into view.
                                        tile.balloonTimer--;
                                        if (tile.balloonTimer <= 0) {
                                            tile.balloonId = -1;
                                        }
                                    } else if (mode == 0 && tile.mark != -1) {
                                        int lift = tile.hasFlag(2) ? -15 : -30;
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], drawX + 20,
                                                drawY + 19 + lift);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            addPathStep(0, gridY * 100 + gridX, drawY + 60, 8, tile.mark, drawX + 20, drawY + 19 + lift);
                                        }
                                    }
                                }
                                dragStartY = 10;
                                if (focusTile != null && !animating) {
                                    Tech selectedTech = null;
                                    // This parses as (commandsLeft > 0 && mode == 0) || mode == 2,
                                    // so mode 2 selects even with no commands left.
                                    if (commandsLeft > 0 && mode == 0 || mode == 2) {
                                        selectedTech = focusTile.tech();
                                    }
                                    if (mode == 1) {
                                        selectedTech = this.gameState.techs[fieldIndex];
                                    }
                                    if (selectedTech != null) {
                                        // The two branches mirror each other. Tiles in range of
                                        // the focus, other than the focus itself, get sprite 14.
                                        // Tiles that pass the flag pairing and isLinked get sprite
                                        // 1.
                                        if (selectedTech.hasFlag(4227072)) {
                                            if (focusTile != tile && focusTile.isInRange(tile.gridX, tile.gridY)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 14, 0, drawX, drawY);
                                            }
                                            boolean linked = selectedTech.hasFlag(32768) && tile.hasFlag(131072);
                                            if (!linked) {
                                                linked = selectedTech.hasFlag(4194304) && tile.hasFlag(50595968);
                                            }
                                            if (linked && focusTile.isLinked(tile.gridX, tile.gridY)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 1, 0, drawX, drawY);
                                            }
                                        } else if (selectedTech.hasFlag(50595968)) {
                                            if (focusTile != tile && focusTile.isInRange(tile.gridX, tile.gridY)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 14, 0, drawX, drawY);
                                            }
                                            boolean linked = selectedTech.hasFlag(2048) && tile.hasFlag(4194304);
                                            if (!linked) {
                                                linked = selectedTech.hasFlag(50593920) && tile.hasFlag(4227072);
                                            }
                                            if (linked && focusTile.isLinked(tile.gridX, tile.gridY)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 1, 0, drawX, drawY);
                                            }
                                        }
                                    }
                                }
                                dragStartY = 11;
                            }
                        }
                        dragStartY = 12;
                        // Label coordinates are fixed point with a scale of 10000, and label[2]
                        // lifts the sprite. For example, label[1] = 1500000 and label[2] = 200000
                        // give a y of 130 and a key of 150 + offsetY + 10, minus 1.
                        for (int i = 0; i < this.gameState.pendingLabels.size(); i++) {
                            int[] label = (int[]) this.gameState.pendingLabels.elementAt(i);
                            int labelX = label[0] / 10000 + offsetX;
                            int labelY = (label[1] - label[2]) / 10000 + offsetY;
                            int depth = label[1] / 10000 + offsetY + 10;
                            int spriteIndex = this.gameState.techs[149].spriteIndex;
                            int[] bounds = this.gameState.spriteBounds(this.gameState.tileSet.sprites[spriteIndex], labelX, labelY);
                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                addPathStep(2, 0, depth - 1, spriteIndex, 3, labelX, labelY);
                            }
                        }
                        dragStartY = 13;
                        for (int i = 0; i < this.gameState.unitList.size(); i++) {
                            Unit unit = (Unit) this.gameState.unitList.elementAt(i);
                            // Units advance inside the draw, once per frame that reaches this
                            // stage. They do not advance in menu modes 3 and 6 to 9.
                            unit.update();
                            int unitX = unit.x();
                            int unitY = unit.y();
                            // drawn records whether the unit was queued this frame. The second,
                            // blended unit pass redraws only units with drawn set.
                            unit.drawn = false;
                            int idle = unit.idleCount;
                            // idleCount is cleared each frame and raised only in the hidden branch
                            // below. It therefore counts consecutive frames the unit has been
                            // hidden, and the marker appears from the third such frame.
                            unit.idleCount = 0;
                            if (unit.isVisible()) {
                                TileSet unitTiles = unit.tileSet();
                                int spriteIndex = unit.spriteIndex();
                                int[] bounds = this.gameState.spriteBounds(unitTiles.sprites[spriteIndex], unitX + offsetX,
                                        unitY + offsetY - (int) unit.height);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(1, i, unitY + offsetY + 3, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX,
                                            unitY + offsetY - (int) unit.height);
                                    unit.drawn = true;
                                }
                                // shadow on the ground below a raised unit
                                if (unit.height > 0.0F && RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0],
                                        bounds[1] + (int) unit.height, bounds[2], bounds[3])) {
                                    // The shadow uses the unit's ground y, without the height
                                    // lift, and its key is one below the unit's.
                                    addPathStep(12, i, unitY + offsetY + 2, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX, unitY + offsetY);
                                }
                            } else {
                                // A hidden unit is drawn at the world position of the cell it
                                // stands in, not at its exact position.
                                int[] cell = this.gameState.worldToCell((int) unit.worldX, (int) unit.worldY);
                                int[] cellPos = this.gameState.cellToWorld(cell[0], cell[1]);
                                if (unit.state != 5 && unit.action != 10 && unit.action != 13 && showOverlays) {
                                    idle++;
                                    unit.idleCount = idle;
                                    if (unit.idleCount > 2 && RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight,
                                            cellPos[0] + offsetX, cellPos[1] + offsetY - 7, 12, 12)) {
                                        Building building = unit.building();
                                        addPathStep(8, i, cellPos[1] + offsetY + 20, building.spriteIndex(9), 0, cellPos[0] + offsetX,
                                                cellPos[1] + offsetY - 7);
                                    }
                                }
                                if (unit.action == 8 && unit.timer < 10000) {
                                    int iconX = cellPos[0] + offsetX;
                                    // The icon bobs by 1 px, switching every 8 ticks.
                                    int iconY = cellPos[1] + offsetY - 12 - unit.tick / 8 % 2 * 1;
                                    int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[21], iconX, iconY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        addPathStep(3, i, cellPos[1] + offsetY + 22, 21, 0, iconX, iconY);
                                    }
                                }
                            }
                            if (unit.balloonId != -1 && mode == 0 && showOverlays) {
                                int balloonX = unitX + offsetX;
                                int balloonY = unitY + offsetY - 16;
                                int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], balloonX, balloonY);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(0, i, unitY + offsetY + 60, 8, unit.balloonId, balloonX, balloonY);
                                }
                            }
                        }
                        dragStartY = 14;
                        for (int i = 0; i < this.gameState.relations.length; i++) {
                            Relationship relation = this.gameState.relations[i];
                            // Relations are drawn only with status 0, a placed cell and a drawable
                            // area.
                            if (relation.status == 0 && relation.cellX != -1
                                    && this.gameState.map.areaType(relation.cellX, relation.cellY) != 0) {
                                Tile anchor = this.gameState.map.tiles[relation.cellY][relation.cellX];
                                int baseX = anchor.posX + 20 + offsetX;
                                int baseY = anchor.posY + 10 + offsetY;
                                Building first = this.gameState.buildings[relation.firstBuilding];
                                Building second = this.gameState.buildings[relation.secondBuilding];
                                // namedArrays is indexed by the building type modulo 100. Entry 4
                                // is used when it is not -1, and entry 1 otherwise.
                                NamedIntArray named = this.gameState.namedArrays[second.type % 100];
                                int imageIndex = named.values[4] != -1 ? named.values[4] : named.values[1];
                                int[] bounds = this.gameState.spriteBounds(this.gameState.images.sprites[imageIndex], baseX, baseY);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(14, second.id, baseY + 3, named.values[4] != -1 ? named.values[4] : named.values[1], 0,
                                            baseX, baseY);
                                }
                                int effectIndex;
                                // The first building shows spriteIndex(0) for 20 frames out of
                                // every 80, and spriteIndex(1) for the rest.
                                if (frameCounter % 80 < 20) {
                                    effectIndex = first.spriteIndex(0);
                                } else {
                                    effectIndex = first.spriteIndex(1);
                                }
                                int[] effectBounds = this.gameState.spriteBounds(this.gameState.effectArt.sprites[effectIndex],
                                        baseX + 8, baseY + 4 + 2);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, effectBounds[0], effectBounds[1],
                                        effectBounds[2], effectBounds[3])) {
                                    addPathStep(14, first.id, baseY + 4 + 2 + 3, effectIndex, 0, baseX + 8, baseY + 4 + 2);
                                }
                            }
                        }
                        dragStartY = 15;
                        boolean hasFocus = focusTile != null;
                        if (hasFocus) {
                            if (mode == 0) {
                                // In mode 0 the focus highlight is dropped on area-2 cells whose
                                // tech lacks bit 4.
                                if (this.gameState.map.areaType(cursor[0], cursor[1]) == 2 && cursorTech != null
                                        && !BitUtil.isSet(cursorTech.flags, 4)) {
                                    hasFocus = false;
                                }
                            } else if (mode == 1) {
                                // blinking preview of the building to place
                                hudAlpha = (hudAlpha + 1) % 20;
                                // hudAlpha cycles from 0 to 19. The ghost shows while it is below
                                // 10, giving 10 frames on and 10 frames off.
                                if (hudAlpha < 10) {
                                    // This is the isometric projection x = (cx - cy) * 20, y = (cx
                                    // + cy) * 10. Cell (3, 1) gives (40, 40). offsetY is already
                                    // in ghostY, and offsetX is added at the call.
                                    int ghostX = cursor[0] * 20 - cursor[1] * 20;
                                    int ghostY = cursor[1] * 10 + cursor[0] * 10 + offsetY;
                                    Tech tech = this.gameState.techs[fieldIndex];
                                    addPathStep(2, cursor[1] * 100 + cursor[0], ghostY + 10, tech.spriteIndex, tech.frame,
                                            ghostX + offsetX, ghostY);
                                }
                            }
                        }
                        dragStartY = 16;
                        if (this.gameState.settings.flags[33] == 1
                                && (mode == 1 || mode == 4 && dragAnchor == -1 || mode == 2 && dragAnchor == -1)) {
                            for (int row = 0; row < tiles.length; row++) {
                                // This is the same projection built up step by step. Each row
                                // starts at x = -row * 20 and y = row * 10, and each column adds
                                // 20 to x and 10 to y.
                                int cellX = 0 - row * 20;
                                int cellY = row * 10 + 0;
                                for (int col = 0; col < tiles[row].length; col++) {
                                    if (blockedGrid[row][col]) {
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[1], cellX + offsetX,
                                                cellY + offsetY);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            addPathStep(3, row * 100 + col, cellY + offsetY + 10, 1, 0, cellX + offsetX, cellY + offsetY);
                                        }
                                    }
                                    cellX += 20;
                                    cellY += 10;
                                }
                            }
                        }
                        dragStartY = 17;
                        int[] flags = this.gameState.settings.flags;
                        if (flags[10] == 1 || flags[10] == 3) {
                            // Vector.firstElement throws when empty, so slots[12] must hold at
                            // least one tile whenever flags[10] is 1 or 3.
                            Tile home = (Tile) this.gameState.map.slots[12].firstElement();
                            int eventX = flags[4] / 10000 + offsetX;
                            int eventY = (flags[5] - flags[6]) / 10000 + offsetY;
                            int depth = flags[5] / 10000 + offsetY + 10;
                            int eventSprite = -1;
                            // Uses the last tech whose typeIndex is 12. eventSprite stays -1 if
                            // there is none.
                            for (int i = 0; i < this.gameState.techs.length; i++) {
                                if (this.gameState.techs[i] != null && this.gameState.techs[i].typeIndex == 12) {
                                    eventSprite = this.gameState.techs[i].spriteIndex;
                                }
                            }
                            int homeX = home.gridX;
                            addPathStep(2, home.gridY * 100 + homeX, depth + 10, eventSprite, 2, eventX, eventY);
                            // A lift above 200000 plays every frame of sprite 11. A lift above
                            // 20000 alternates its first two frames. Any lower lift shows nothing.
                            if (flags[6] > 200000) {
                                addPathStep(3, 0, depth + 1, 11, frameCounter % this.gameState.art.sprites[11].frameCount(),
                                        eventX + 18, eventY + 8);
                            } else if (flags[6] > 20000) {
                                addPathStep(3, 0, depth + 1, 11, frameCounter % 2, eventX + 18, eventY + 8);
                            }
                            // Each window of flags[9] maps to steps 0 to 4, advancing every 2
                            // counts. For example, flags[9] = 10 gives step 2 here.
                            if (6 <= flags[9] && flags[9] < 16) {
                                int step = (flags[9] - 6) / 2;
                                addPathStep(3, 0, depth + 11, 13, step, home.posX + 20 + offsetX - 6 - step * 2,
                                        home.posY + 8 + step * 1 + offsetY);
                                addPathStep(3, 0, depth + 11, 13, step, home.posX + 20 + offsetX + 6 + step * 2,
                                        home.posY + 9 + step * 1 + offsetY);
                            }
                            if (7 <= flags[9] && flags[9] < 17) {
                                int step = (flags[9] - 7) / 2;
                                addPathStep(3, 0, depth + 11, 13, step, eventX + 18, eventY + 12 + step * 2);
                            }
                            if (11 <= flags[9] && flags[9] < 21) {
                                int step = (flags[9] - 11) / 2;
                                eventX += 18;
                                // The fall grows with the square of the step: step 4 drops 64 px
                                // below the base.
                                addPathStep(3, 0, depth + 11, 13, step, eventX, step * step * 4 + (eventY + 14));
                            }
                        }
                        dragStartY = 18;
                        // This parses as hasFocus && ((commandsLeft > 0 && flags[31] == 0 &&
                        // showOverlays) || mode 2, 1 or 4).
                        if (hasFocus && (commandsLeft > 0 && this.gameState.settings.flags[31] == 0 && showOverlays || mode == 2
                                || mode == 1 || mode == 4)) {
                            int cellX = cursor[0];
                            int cellY = cursor[1];
                            // In mode 1 the cursor highlight shows only while hudAlpha >= 10,
                            // which is the half of the cycle when the ghost is hidden, so the two
                            // alternate.
                            if (this.gameState.map.contains(cellX, cellY) && (mode != 1 || hudAlpha >= 10)) {
                                int frameIndex = mode == 2 ? 2 : 0;
                                addPathStep(3, cellY * 100 + cellX, GameSession.cellScreenY(cellX, cellY) + offsetY + 10 + 10,
                                        frameIndex, 0, GameSession.cellScreenX(cellX, cellY) + offsetX,
                                        GameSession.cellScreenY(cellX, cellY) + offsetY);
                            }
                        }
                        // Everything queued so far is flushed and drawn in one pass before the
                        // direct draws below.
                        processPending(0);
                        dragStartY = 19;
                        renderCommands(mapGraphics);
                        dragStartY = 20;
                        dragStartY = 21;
                        if (this.gameState.settings.flags[31] == 1 && this.gameState.settings.flags[40] == 1) {
                            // The second pass re-queues only units drawn this frame and renders
                            // them again under blend mode 1, on top of the finished map. The blend
                            // is reset straight after.
                            resetSelectionBuffers();
                            for (int i = 0; i < this.gameState.unitList.size(); i++) {
                                Unit unit = (Unit) this.gameState.unitList.elementAt(i);
                                if (unit.isVisible() && unit.drawn) {
                                    TileSet unitTiles = unit.tileSet();
                                    int spriteIndex = unit.spriteIndex();
                                    int unitX = unit.x();
                                    int unitY = unit.y();
                                    addPathStep(1, i, unitY + offsetY - 2, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX,
                                            unitY + offsetY - (int) unit.height);
                                }
                            }
                            processPending(0);
                            mapGraphics.setBlendMode(1, 96, 159);
                            renderCommands(mapGraphics);
                            mapGraphics.setBlendMode(0, 255, 0);
                        }
                        dragStartY = 22;
                        // Visibility marks appear only when flags[31] and flags[40] are not both
                        // 1, which is the reverse of the condition for the second pass.
                        if (this.gameState.settings.flags[31] == 0 || this.gameState.settings.flags[40] == 0) {
                            for (int row = 0; row < this.gameState.map.visibility.length; row++) {
                                for (int col = 0; col < this.gameState.map.visibility[row].length; col++) {
                                    if (this.gameState.map.visibility[row][col] == 1) {
                                        Tile tile = this.gameState.map.tileAt(col, row);
                                        int markX = tile.posX + offsetX + 20;
                                        int markY = tile.posY + offsetY + 30;
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[19], markX, markY);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            this.gameState.art.draw(mapGraphics, markX, markY, 19);
                                        }
                                    }
                                }
                            }
                        }
                        dragStartY = 23;
                        if (mode == 1) {
                            int labelX = cursor[0] * 20 - cursor[1] * 20;
                            int labelY = cursor[1] * 10 + cursor[0] * 10;
                            int screenX = labelX + offsetX;
                            int screenY = labelY + offsetY;
                            Tech tech = this.gameState.techs[fieldIndex];
                            // remaining is the allowed count for this type minus the ones already
                            // placed. It is shown as "<" + remaining only for techs with flag 8.
                            int remaining = this.gameState.unitCounts[tech.typeIndex] - this.gameState.map.slots[tech.typeIndex].size();
                            if (tech.hasFlag(8)) {
                                GameSession session = this.gameState;
                                String text = "<" + remaining;
                                screenX += 40;
                                session.drawLabel(mapGraphics, 93, text, screenX + 11, screenY - 14, 2, 4);
                            }
                        }
                        dragStartY = 24;
                        if (hasFocus && commandsLeft > 0 && hoverUnit == null && showOverlays) {
                            int cellX = cursor[0];
                            int cellY = cursor[1];
                            Tech tech = this.gameState.map.tiles[cellY][cellX].tech();
                            int tileX = focusTile.posX + offsetX;
                            int tileY = focusTile.posY + offsetY;
                            int area = this.gameState.map.areaType(cellX, cellY);
                            TileSet highlightTiles;
                            Sprite highlight;
                            int highlightFrame;
                            if (area != 0) {
                                if (area == 1) {
                                    // Area 1 outlines the whole 3x3 block holding the cursor. Cell
                                    // (7, 5) gives a block from (6, 3) to (8, 5), so the tile grid
                                    // must reach the far edge of every block.
                                    int blockX = cellX / 3 * 3;
                                    int blockY = cellY / 3 * 3;
                                    for (int dy = 0; dy < 3; dy++) {
                                        for (int dx = 0; dx < 3; dx++) {
                                            Tile block = this.gameState.map.tiles[blockY + dy][blockX + dx];
                                            this.gameState.art.draw(mapGraphics, block.posX + offsetX, block.posY + offsetY, 1, 0);
                                        }
                                    }
                                    highlightTiles = null;
                                    highlight = null;
                                    highlightFrame = 0;
                                } else if (focusTile.isPath()) {
                                    highlightTiles = this.gameState.tileSet;
                                    highlight = this.gameState.tileSet.sprites[tech.spriteIndex];
                                    Tech pathTech = this.gameState.techs[5];
                                    highlightFrame = focusTile.pathFrame();
                                    this.gameState.spriteBounds(this.gameState.tileSet.sprites[pathTech.spriteIndex], tileX, tileY);
                                } else if (tech != null) {
                                    highlightTiles = getTileRenderer(tech);
                                    highlight = spriteFor(tech);
                                    highlightFrame = focusTile.level();
                                } else {
                                    highlightTiles = null;
                                    highlight = null;
                                    highlightFrame = 0;
                                }
                            } else {
                                highlightTiles = null;
                                highlight = null;
                                highlightFrame = 0;
                            }
                            if (highlight != null) {
                                // The clip is dropped so the highlight is not cut by the clip set
                                // from Sprite.setClip. The highlight is drawn only in mode 0 with
                                // flags[31] and flags[40] both 1.
                                Sprite.resetClip();
                                if (mode == 0 && this.gameState.settings.flags[31] == 1 && this.gameState.settings.flags[40] == 1) {
                                    this.gameState.drawTile(mapGraphics, tileX, tileY, highlight, highlightTiles.images, highlightFrame, 1,
                                            Canvas2.rgb(255, 255, 200));
                                }
                            }
                        }
                        dragStartY = 25;
                        if (hoverUnit != null && hoverUnit.isVisible() && showOverlays) {
                            Sprite.resetClip();
                            TileSet unitTiles = hoverUnit.tileSet();
                            int spriteIndex = hoverUnit.spriteIndex();
                            int unitX = hoverUnit.x();
                            int unitY = hoverUnit.y();
                            if (this.gameState.settings.flags[31] == 1 && this.gameState.settings.flags[40] == 1) {
                                Building building = hoverUnit.building();
                                boolean walking = building.hasFlag(4) && building.targetId != -1
                                        && (hoverUnit.direction == 2 || hoverUnit.direction == 3);
                                this.gameState.drawUnitBadge(mapGraphics, unitX + offsetX, unitY + offsetY - (int) hoverUnit.height,
                                        spriteIndex, hoverUnit.frame % unitTiles.sprites[spriteIndex].frameCount(), hoverUnit.state,
                                        building, Canvas2.rgb(255, 255, 200), walking);
                            }
                        }
                        dragStartY = 26;
                        // The loop runs backwards so removeElementAt does not skip the next popup.
                        // Each frame advances popup[2] by one, and the popup goes away after its
                        // last frame.
                        for (int i = this.gameState.popups.size() - 1; i >= 0; i--) {
                            int[] popup = (int[]) this.gameState.popups.elementAt(i);
                            this.gameState.art.sprites[10].draw(mapGraphics, popup[0] + offsetX, popup[1] + offsetY,
                                    this.gameState.art.images, popup[2]);
                            popup[2]++;
                            if (popup[2] >= this.gameState.art.sprites[10].frameCount()) {
                                this.gameState.popups.removeElementAt(i);
                            }
                        }
                        dragStartY = 27;
                        // progress bars above working tiles
                        if (showOverlays) {
                            for (int i = 0; i < visibleTileCount; i++) {
                                Tile tile = cellCache[i];
                                Tech tech = tile.tech();
                                int barX = tile.posX + offsetX + 20;
                                int barY = tile.posY + offsetY - 4;
                                if (tech != null) {
                                    int tier = tile.tierIndex();
                                    if (tile.hasFlag(50593792) && tile.progress > 0) {
                                        Unit worker = this.gameState.unitAt(tile);
                                        if (worker != null && (worker.action == 4 || worker.action == 3) && tier != -1) {
                                            int left = barX - 12;
                                            int top = barY - 2;
                                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, left, top, 24, 6)) {
                                                this.gameState.art.draw(mapGraphics, left, top, 22);
                                                mapGraphics.setColor(Canvas2.rgb(27, 255, 115));
                                                // The bar is full (20 px) at progress = tier * 100.
                                                // Tier 3 with progress 150 gives 10 px. Every
                                                // tierTable entry reached here needs a tier above 0.
                                                mapGraphics.fillRect(left + 2, top + 2,
                                                        tile.progress * 20 / (this.gameState.tierTable[tier].tier * 100), 2.0F);
                                            }
                                        }
                                    } else if (!tile.hasFlag(2048) && tile.hasFlag(4194304)) {
                                        Unit worker = this.gameState.findUnit(tile.gridX, tile.gridY, 4, 6);
                                        if (worker != null) {
                                            Relationship relation = this.gameState.relations[worker.building().relationIndex];
                                            int left = barX - 12;
                                            int top = barY - 2;
                                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, left, top, 24, 6)) {
                                                this.gameState.art.draw(mapGraphics, left, top, 22);
                                                mapGraphics.setColor(Canvas2.rgb(27, 255, 115));
                                                // Relation progress fills the 20 px bar at 3000, so
                                                // 1500 draws 10 px.
                                                mapGraphics.fillRect(left + 2, top + 2, relation.progress * 20 / 3000, 2.0F);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        dragStartY = 28;
                        dragStartY = 29;
                        if (mode == 4 || mode == 2 && dragAnchor != -1) {
                            Vector selection = cellsUnderSelection();
                            for (int i = 0; i < selection.size(); i++) {
                                int[] entry = (int[]) selection.elementAt(i);
                                Tile tile = this.gameState.map.tiles[entry[1]][entry[0]];
                                int markX = tile.posX + offsetX;
                                int markY = tile.posY + offsetY;
                                int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[7], markX, markY);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    this.gameState.art.sprites[7].draw(mapGraphics, markX, markY, this.gameState.art.images, entry[2]);
                                }
                            }
                        }
                        dragStartY = 30;
                        // Clears every visible flag set this frame. Without this, tiles would pile
                        // up in cellCache across frames, and the cached path above would never
                        // shrink the set.
                        for (int i = 0; i < visibleTileCount; i++) {
                            cellCache[i].visible = false;
                        }
                        if (showOverlays) {
                            this.gameState.drawEffects(mapGraphics, -offsetX, -offsetY);
                        }
                        dragStartY = 31;
                        if (GameSession.isActiveForm(this) && commandsLeft > 0 && !dialogOpen && showOverlays) {
                            if (hoverUnit != null) {
                                this.gameState.ui.draw(mapGraphics, (int) hoverUnit.worldX + offsetX,
                                        (int) (hoverUnit.worldY - 16.0F - hoverUnit.height + offsetY), 75);
                            }
                            int cellX = cursor[0];
                            int cellY = cursor[1];
                            int cursorFrame = 0;
                            // outside is tested first, so blockedGrid is never indexed with a
                            // cursor off the map.
                            if ((mode == 1 || mode == 2 || mode == 4 || mode == 2) && (outside || !blockedGrid[cellY][cellX])) {
                                cursorFrame = 1;
                            }
                            if (mode == 0) {
                                boolean blocked = false;
                                if (!outside) {
                                    if (this.gameState.map.areaType(cellX, cellY) == 1) {
                                        blocked = true;
                                    }
                                    if (this.gameState.map.areaType(cellX, cellY) == 2
                                            && this.gameState.map.tiles[cellY][cellX].hasFlag(1048576)
                                            && BitUtil.isSet(this.gameState.settings.flags[18], 16)) {
                                        blocked = true;
                                    }
                                }
                                if (blocked) {
                                    cursorFrame = 2;
                                }
                            }
                            // While a construction is counting down in mode 1, the cursor always
                            // shows frame 0.
                            int frameToDraw = mode == 1 && constructTicks > 0 ? 0 : cursorFrame;
                            this.gameState.ui.draw(mapGraphics, this.gameState.settings.flags[14] + offsetX,
                                    this.gameState.settings.flags[15] + offsetY, 70, frameToDraw);
                        }
                        dragStartY = 32;
                        Sprite.resetClip();
                        mapGraphics.restore();
                    } finally {
                        input2.endOffscreen(mapGraphics);
                        viewWidth = savedWidth;
                        viewHeight = savedHeight;
                        canvas.setBlendMode(0, 255, 0);
                        canvas.clipRect(0.0F, 24.0F, viewWidth, viewHeight);
                        if (this.gameState.settings.flags[40] == 1) {
                            // parallax background behind the map
                            boolean filtering = input2.isFiltering();
                            // Filtering is turned off for the background tiles and restored in the
                            // finally, even if a draw throws.
                            input2.setFiltering(false);
                            try {
                                // The background scrolls at 1/6 of the horizontal scroll and 1/3
                                // of the vertical. For example, cursorX2 = 90 gives (-90 - 510) /
                                // 6 = -100.
                                int scrollX = (-this.cursorX2 - 510) / 6;
                                int scrollY = (-this.cursorY2 - 40) / 3;
                                int startX = GameSession.wrapOffset(scrollX, 0);
                                int startY = GameSession.wrapOffset(scrollY, 0);
                                // At most 6 columns, each 120 px apart, stopping once a column
                                // starts past the view. Each column draws images[11] at y + 24 and
                                // images[12] 240 px below it.
                                for (int i = 0; i < 6; i++) {
                                    int tileX = startX % 240 + 0 + i * 120;
                                    int tileY = startY + 24;
                                    if (tileX >= viewWidth + 0) {
                                        break;
                                    }
                                    canvas.drawImage(this.gameState.art.images[11], tileX, tileY);
                                    OffscreenBuffer lower = this.gameState.art.images[12];
                                    tileY += 240;
                                    canvas.drawImage(lower, tileX, tileY);
                                }
                            } finally {
                                input2.setFiltering(filtering);
                            }
                        }
                        // The buffer area sized toScreenX by toScreenY is scaled onto the view
                        // rectangle below the 24 px header. This is where the zoom takes effect.
                        canvas.drawScaled(mapBitmap, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24, toScreenX(), toScreenY());
                        canvas.restore();
                    }
                }
                Canvas2 textCanvas = canvas;
                canvas.clipRect(0.0F, 24.0F, viewWidth, viewHeight);
                // arrows around the cursor and along the screen edges near the pointer
                if ((mode == 1 || mode == 4 || mode == 2) && Graphics.isEnabled(17) && !scrollHintHidden && scrollHintShown) {
                    // The hint stays fully opaque for 20 ticks, then Easing.interpolate takes it
                    // from 255 toward 0 over the next 20. It stops drawing once alpha reaches 0.
                    scrollHintTick++;
                    int alpha = 255;
                    if (scrollHintTick > 20) {
                        alpha = Easing.interpolate(255, 0, 20, scrollHintTick - 20, 0);
                    }
                    if (alpha > 0) {
                        canvas.setBlendAlpha(1, alpha);
                        int[] hintCell = currentCursorCell();
                        int[] hintPos = this.gameState.cellToMap(hintCell[0], hintCell[1]);
                        // Map space is converted to screen space with zoomPercent, and 24 is added
                        // for the header.
                        int hintX = (hintPos[0] + 20 - this.cursorX2) * zoomPercent / 100 + 0;
                        int hintY = (hintPos[1] + 10 - this.cursorY2) * zoomPercent / 100 + 24;
                        this.gameState.art.draw(canvas, hintX + 60, hintY - 30, 25, 0);
                        this.gameState.art.draw(canvas, hintX + 60, hintY + 30, 25, 1);
                        this.gameState.art.draw(canvas, hintX - 60, hintY + 30, 25, 2);
                        this.gameState.art.draw(canvas, hintX - 60 - 2, hintY - 30 - 7, 25, 3);
                        canvas.resetBlend();
                    }
                    int pointerX = Graphics.pointerX;
                    int pointerY = Graphics.pointerY;
                    int areaWidth = viewWidth;
                    // 22 px at the bottom are kept clear for the mode panel.
                    int areaHeight = viewHeight - 22;
                    // Edge arrows appear when the pointer is within 24 px of an edge. The top test
                    // is 48 because the view starts below the 24 px header.
                    if (pointerY < 48) {
                        GameSession.drawStretched(canvas, 0, 24, this.gameState.art.sprites[23], 0, areaWidth, -1);
                        this.gameState.art.draw(canvas, areaWidth / 2 + 0, 24.0F, 24, 0);
                    }
                    if (pointerX > areaWidth + 0 - 24) {
                        GameSession.drawStretched(canvas, areaWidth + 0, 24, this.gameState.art.sprites[23], 1, -1, areaHeight);
                        this.gameState.art.draw(canvas, areaWidth + 0, areaHeight / 2 + 24, 24, 1);
                    }
                    if (pointerY > areaHeight + 24 - 24) {
                        GameSession.drawStretched(canvas, 0, areaHeight + 24, this.gameState.art.sprites[23], 2, areaWidth, -1);
                        this.gameState.art.draw(canvas, areaWidth / 2 + 0, areaHeight + 24, 24, 2);
                    }
                    if (pointerX < 24) {
                        GameSession.drawStretched(canvas, 0, 24, this.gameState.art.sprites[23], 3, -1, areaHeight);
                        this.gameState.art.draw(canvas, 0.0F, areaHeight / 2 + 24, 24, 3);
                    }
                }
                canvas.restore();
                // Bit 32 of flags[18] shows the counter in flags[19], 60 px in from the right
                // edge.
                if (BitUtil.isSet(this.gameState.settings.flags[18], 32)) {
                    int iconX = Graphics.width() - 60;
                    this.gameState.ui.draw(canvas, iconX, 26.0F, 15, 6);
                    this.gameState.drawTextSimple(canvas, 85, String.valueOf(this.gameState.settings.flags[19]), iconX + 18, 31, 0);
                }
                dragStartY = 33;
                if (mode == 1) {
                    String category = this.gameState.techs[fieldIndex].category;
                    int cost = this.gameState.techs[fieldIndex].cityBonus;
                    int panelWidth = GameSession.pickWidth(Graphics.width(), Graphics.sideMargin() * 2 + 240);
                    int panelX;
                    // Layout 2 indents the panel by the side margin, and other layouts start it at
                    // 0.
                    if (Config.getInstance().getLayout() == 2) {
                        panelX = Graphics.sideMargin() + 0;
                    } else {
                        panelX = 0;
                    }
                    int screenHeight = Graphics.height();
                    Canvas2 panel = this.gameState.pushPanel(canvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.ui.sprites[84], 0,
                            panelWidth - Graphics.sideMargin() * 2, -1);
                    textCanvas = this.gameState.insetCanvas(panel, 22);
                    // A running construction takes priority over the cell message. After that, a
                    // set blockedGrid entry shows the coordinates and the cost, and any other cell
                    // shows a fixed message.
                    if (constructTicks > 0) {
                        String text = StringUtil.replace(localize("\u6b63\u5728\u5efa\u8bbe<0>"), "<0>", category);
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString(text, panelX + 8, screenHeight - 17 + 1);
                    } else if (!outside && blockedGrid[cursor[1]][cursor[0]]) {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString(StringUtil.replace(StringUtil.replace(localize("\u4f4f\u6240(<0>,<1>)"), "<0>",
                                String.valueOf(cursor[0])), "<1>", String.valueOf(cursor[1])), panelX + 8, screenHeight - 17 + 1);
                        if (cost != -1) {
                            String text = StringUtil.replace(localize("\u8d39\u7528 <0>"), "<0>", formatMoney("\u4e07", cost));
                            // The cost turns red when it exceeds limits[0], and blue otherwise.
                            if (cost > this.gameState.settings.limits[0]) {
                                textCanvas.setColor(Canvas2.rgb(200, 0, 0));
                            } else {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 200));
                            }
                            textCanvas.drawString(text, panelX + 232, screenHeight - 17 + 1, 4);
                        }
                    } else {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString("\u65e0\u6cd5\u5728\u8fd9\u91cc\u5efa\u8bbe", panelX + 8, screenHeight - 17 + 1);
                    }
                }
                if (mode == 2) {
                    int panelWidth = GameSession.pickWidth(Graphics.width(), Graphics.sideMargin() * 2 + 240);
                    int panelX = 0;
                    if (Config.getInstance().getLayout() == 2) {
                        panelX = Graphics.sideMargin() + 0;
                    }
                    int screenHeight = Graphics.height();
                    Canvas2 panel = this.gameState.pushPanel(textCanvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.ui.sprites[84], 0,
                            panelWidth - Graphics.sideMargin() * 2, -1);
                    textCanvas = this.gameState.insetCanvas(panel, 22);
                    int cost;
                    // dragAnchor == -1 means no drag has started, so the panel describes the
                    // single cell under the cursor. During a drag it shows the total from
                    // sumCellValues.
                    if (dragAnchor == -1) {
                        Tile tile;
                        if (!outside) {
                            tile = this.gameState.map.tiles[cursor[1]][cursor[0]];
                        } else {
                            tile = null;
                        }
                        String category;
                        // tile is null whenever the cursor is outside, so blockedGrid is only
                        // indexed with an in-range cursor.
                        if (tile != null && tile.tech() != null && blockedGrid[cursor[1]][cursor[0]]) {
                            category = tile.tech().category;
                            cost = tile.removeCost();
                        } else {
                            category = null;
                            cost = -1;
                        }
                        if (category != null) {
                            textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                            textCanvas.drawString(StringUtil.replace(localize("\u64a4\u53bb\u300e<0>\u300f"), "<0>", category),
                                    panelX + 8, screenHeight - 17 + 1);
                        }
                        if (tile != null && !blockedGrid[cursor[1]][cursor[0]]) {
                            if (tile.hasFlag(8388608) && !this.gameState.unlockFlags[92]) {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                textCanvas.drawString("\u5c1a\u672a\u5b66\u4f1a\u300e\u91c7\u4f10\u68ee\u6797\u300f", panelX + 8,
                                        screenHeight - 17 + 1);
                            } else if (tile.hasFlag(1048576)) {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                textCanvas.drawString(loadImage("9,,+1"), "\u63a2\u9669\u7ed3\u675f\u5373\u64a4\u53bb", panelX + 8,
                                        screenHeight - 17 + 1);
                            } else if (BitUtil.isSet(tile.tech().flags, 32)) {
                                Tech tech = tile.tech();
                                if (this.gameState.map.areaType(tile.gridX, tile.gridY) == 2
                                        && (tech.modifiers.length == 0 || this.gameState.hasOpenRoute(tech.modifiers))
                                        && !this.gameState.map.walkable[tile.gridY][tile.gridX]) {
                                    textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                    textCanvas.drawString("\u4e0d\u4e0e\u9646\u5730\u76f8\u8fde", panelX + 8, screenHeight - 17 + 1);
                                }
                            }
                        }
                    } else {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString("\u64a4\u5230\u54ea\u91cc\uff1f", panelX + 8, screenHeight - 17 + 1);
                        cost = sumCellValues(dragTarget);
                    }
                    // In mode 2 the cost shows only when positive, so both -1 and 0 hide it. Modes
                    // 1 and 4 show any value other than -1.
                    if (cost > 0) {
                        String text = StringUtil.replace(localize("\u8d39\u7528 <0>"), "<0>", formatMoney("\u4e07", cost));
                        if (cost > this.gameState.settings.limits[0]) {
                            textCanvas.setColor(Canvas2.rgb(200, 0, 0));
                        } else {
                            textCanvas.setColor(Canvas2.rgb(0, 0, 200));
                        }
                        panelX += 232;
                        textCanvas.drawString(text, panelX, screenHeight - 17 + 1, 4);
                    }
                }
                if (mode == 4) {
                    String category = this.gameState.techs[fieldIndex].category;
                    int cost = countMatchingCells(fieldIndex);
                    int panelWidth = GameSession.pickWidth(Graphics.width(), Graphics.sideMargin() * 2 + 240);
                    int panelX = 0;
                    if (Config.getInstance().getLayout() == 2) {
                        panelX = Graphics.sideMargin() + 0;
                    }
                    int screenHeight = Graphics.height();
                    Canvas2 panel = this.gameState.pushPanel(textCanvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.ui.sprites[84], 0,
                            panelWidth - Graphics.sideMargin() * 2, -1);
                    textCanvas = this.gameState.insetCanvas(panel, 22);
                    if (dragAnchor == -1) {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        String text = StringUtil.replace(localize("\u4ece\u54ea\u91cc\u5f00\u59cb\u94fa\u8bbe<0>\u5462\uff1f"),
                                "<0>", category);
                        panelX += 8;
                        textCanvas.drawString(text, panelX, screenHeight - 17 + 1);
                    } else {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString("\u94fa\u8bbe\u5230\u54ea\u91cc\uff1f", panelX + 8, screenHeight - 17 + 1);
                        if (cost != -1) {
                            String text = StringUtil.replace(localize("\u8d39\u7528 <0>"), "<0>", formatMoney("\u4e07", cost));
                            if (cost > this.gameState.settings.limits[0]) {
                                textCanvas.setColor(Canvas2.rgb(200, 0, 0));
                            } else {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 200));
                            }
                            panelX += 232;
                            textCanvas.drawString(text, panelX, screenHeight - 17 + 1, 4);
                        }
                    }
                }
                int bottomY = viewHeight + 24;
                dragStartY = 34;
                // travel gauge of the leading squad
                if (this.gameState.squads.size() > 0 && mode == 0) {
                    Squad squad = (Squad) this.gameState.squads.firstElement();
                    int gaugeType;
                    // Types 0 and 1 need a kind-1 squad in phase 2 or 4 with flags[10] == 2. Phase
                    // 3 gives type 2 for any kind, and any other state gives no gauge.
                    if (squad.kind == 1 && squad.phase == 2) {
                        if (this.gameState.settings.flags[10] == 2) {
                            gaugeType = 0;
                        } else {
                            gaugeType = -1;
                        }
                    } else if (squad.kind == 1 && squad.phase == 4) {
                        if (this.gameState.settings.flags[10] == 2) {
                            gaugeType = 1;
                        } else {
                            gaugeType = -1;
                        }
                    } else if (squad.phase == 3) {
                        gaugeType = 2;
                    } else {
                        gaugeType = -1;
                    }
                    if (gaugeType != -1) {
                        // 7 is the panel level when there is no target city.
                        int panelLevel = 7;
                        City city;
                        if (gaugeType == 2) {
                            city = squad.targetCity();
                            if (city != null) {
                                panelLevel = city.panelLevel;
                            }
                        } else {
                            city = null;
                        }
                        int screenHeight = Graphics.height();
                        int barY = screenHeight - 24 - 1;
                        this.gameState.setPanelLevel(panelLevel);
                        int panelWidth = GameSession.pickWidth(Graphics.width(), Graphics.sideMargin() * 2 + 240);
                        int barX;
                        if (Config.getInstance().getLayout() == 2) {
                            barX = Graphics.sideMargin() + 0;
                        } else {
                            barX = 0;
                        }
                        int barRight = panelWidth - Graphics.sideMargin();
                        Graphics.sideMargin();
                        textCanvas.clipRect((float) barX, (float) (barY - 2), (float) (barRight - Graphics.sideMargin()),
                                (float) (screenHeight - (barY - 2)));
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.fillRect(barX, screenHeight - 24 - 2, barRight - barX, 26.0F);
                        // The panel art repeats every 240 px, first leftward from barX until it
                        // passes 0, then rightward to barRight. With barX at 0 both loops draw a
                        // tile at 0.
                        for (int x = barX; x + 240 > 0; x -= 240) {
                            this.gameState.panelArt.draw(textCanvas, x, barY, 1);
                        }
                        for (int x = barX; x < barRight; x += 240) {
                            this.gameState.panelArt.draw(textCanvas, x, barY, 1);
                        }
                        if (gaugeType != 0 && gaugeType != 1) {
                            int reached = city.markerIndex(squad.progress);
                            for (int i = 0; i < city.stops.size(); i++) {
                                City stop = (City) city.stops.elementAt(i);
                                if (stop.position != -1 && stop.skipCount <= 0) {
                                    // Stop positions are percentages on a 210 px track starting 15
                                    // px in, so position 50 lands at 120. A stop already passed
                                    // gets frame 1, and one within 2 of the reached mark gets
                                    // frame 2.
                                    int markX = stop.position * 210 / 100 + 15;
                                    int markFrame = 0;
                                    if (stop.position < reached) {
                                        markFrame = 1;
                                    } else if (stop.position - 2 < reached) {
                                        markFrame = 2;
                                    }
                                    this.gameState.art.draw(textCanvas, markX + barX, screenHeight - 3 - 2, 18, markFrame);
                                }
                            }
                            for (int i = 0; i < squad.waypoints.size(); i++) {
                                // Waypoints are distances along the route turned into percentages.
                                // city.totalLength() must be above 0 here and at the leader
                                // position below.
                                int percent = (int) ((Long) squad.waypoints.elementAt(i) * 100L / city.totalLength());
                                int markX = percent * 210 / 100 + 15;
                                int markFrame = 0;
                                if (percent < reached) {
                                    markFrame = 1;
                                } else {
                                    percent -= 2;
                                    if (percent < reached) {
                                        markFrame = 2;
                                    }
                                }
                                this.gameState.art.draw(textCanvas, markX + barX, screenHeight - 3 - 2, 18, markFrame);
                            }
                            // Computed in long, so 210 * progress cannot overflow int.
                            int leaderX = (int) (210L * squad.progress / city.totalLength()) + 15;
                            Building leader = this.gameState.buildings[squad.leaderIndex];
                            int pose;
                            if (squad.state == 2) {
                                pose = 0;
                            } else {
                                pose = 1;
                            }
                            this.gameState.drawBuildingIcon(textCanvas, barX + leaderX, screenHeight - 3, leader.spriteIndex(pose),
                                    squad.direction, 3, leader);
                            // When the timer is under 20, the stop icon hides for 4 frames out of
                            // every 8, making it blink.
                            if (squad.state == 2 && !(squad.timer < 20 && squad.timer % 8 >= 4)) {
                                this.gameState.art.draw(textCanvas, barX + leaderX + 7, screenHeight - 10, 17);
                            }
                            if (this.gameState.settings.flags[31] == 1 && this.gameState.settings.flags[40] == 1) {
                                // Members trail the leader at 10 px steps to the left, and the
                                // leader's own entry is skipped.
                                int memberX = leaderX - 10;
                                for (int i = 0; i < squad.members.size(); i++) {
                                    int memberIndex = (Integer) squad.members.elementAt(i);
                                    if (memberIndex != squad.leaderIndex) {
                                        Building member = this.gameState.buildings[memberIndex];
                                        this.gameState.drawBuildingIcon(textCanvas, barX + memberX, screenHeight - 3,
                                                member.spriteIndex(pose), squad.direction, 3, member);
                                        memberX -= 10;
                                    }
                                }
                            }
                            int speedFrame = -1;
                            // A speed above 100 percent uses frame 0 and one below uses frame 1.
                            // Exactly 100 passes -1.
                            if (squad.speedPercent > 100) {
                                speedFrame = 0;
                            } else if (squad.speedPercent < 100) {
                                speedFrame = 1;
                            }
                            this.gameState.art.draw(textCanvas, barX + 1, screenHeight - 14, 20, speedFrame);
                        } else {
                            if (gaugeType == 0) {
                                // A clock from 0 to 21600 maps onto 287 px. Type 0 moves left from
                                // barX + 240 and type 1 moves right from barX, so 10800 is 143 px
                                // along.
                                this.gameState.art.draw(textCanvas, barX + 240 - squad.clock * 287 / 21600, barY + 12, 16, 0);
                            }
                            if (gaugeType == 1) {
                                this.gameState.art.draw(textCanvas, barX + 0 + squad.clock * 287 / 21600, barY + 12, 16, 1);
                            }
                        }
                        textCanvas.restore();
                        // With a gauge showing, the bottom bar sits above the 24 px gauge strip
                        // instead of under the view.
                        bottomY = screenHeight - 24;
                    }
                }
                dragStartY = 35;
                if (GameSession.isActiveForm(this) && showOverlays) {
                    if (mode == 1 || mode == 4 || mode == 2) {
                        // The edit modes lift the bottom bar above their 22 px panel.
                        bottomY = Graphics.height() - 22;
                    }
                    textCanvas.clipRect(0.0F, 24.0F, viewWidth, bottomY - 24);
                    this.gameState.drawBottomBar(textCanvas, bottomY);
                    textCanvas.restore();
                }
                dragStartY = 36;
            } else {
                drawMenuScreen(canvas);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
