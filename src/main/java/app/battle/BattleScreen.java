package app.battle;

import app.data.City;
import app.data.Hero;
import app.data.Tech;
import app.data2.GameSession;
import app.dialog.InputDialog;
import app.layout.Order;
import app.layout.Placement;
import app.layout.RowLayout;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.TileMap;
import app.layout.Unit;
import java.util.Vector;
import ralrarex.android.data.ChunkList;
import ralrarex.android.math.Vector3;
import ralrarex.android.res.ResourceLoader;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.SpriteSet;

public final class BattleScreen extends BaseForm {

    public static int bestScore;
    public static int bestTurn;

    private static final int[][] MODE_PAIRS = {
            {7, 8},
            {40, 3},
            {40, 3},
            {0, 44},
            {40, 3},
            {0, 0},
            {39, 38},
            {0, 3},
            {0, 3},
            {0, 0}
    };

    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private int focusIndex2;
    private boolean[][] blockedGrid;
    private int stackDepth;
    private int enemyKillScore;
    private int gridHeight;
    private Battler followTarget;
    private Battler activeBattler;
    private int pathLength;
    private int allyKillScore;
    private int baseVigour;
    private int displayScore;
    private int animPhase;
    private int fieldCount;
    private int cursorX;
    private int cursorY;
    private int anchorCol;
    private Squad currentTurn;
    private int cursorCol;
    private int cursorRow;
    private Unit[][] slotGrid;
    private int[] dragFrom;
    private int layoutMode;
    private int[][][] pathBuffer;
    private int cachedRouteX;
    private int cachedRouteY;
    private boolean busy;
    private int dragStartX;
    private int dragStartY;
    private int cameraPan;
    private OffscreenBuffer bgImage;
    private Canvas2 bgCanvas;
    private OffscreenBuffer backBuffer;
    private Canvas2 backCanvas;
    private OffscreenBuffer mapBitmap;
    private Canvas2 mapCanvas;
    private boolean dragStarted;
    private int animOffsetX;
    private int animOffsetY;
    private boolean ready;
    private Hero currentStage;
    private int stageId;
    private int activeIndex;
    private int animTick;
    private int countB;
    private int countC;
    private int[] unitCounts;
    private Unit hoverUnit;
    private boolean dialogOpen;
    private int hoverIndex;
    private Unit hoverUnit2;
    private Tile focusCell;
    private int arrivalDelay;
    private int anchorX;
    private int anchorY;
    private OffscreenBuffer canvasView;
    private Canvas2 menuButtonCanvas;
    private int leftSlot;
    private int arrangeSeed;
    private Vector animQueue;
    private boolean animating;
    private int gridColumns;
    private int actionState;
    private int gridCursorCol;
    private int flagsHigh;
    private Unit[][] enemySlotGrid;
    private int fadeTick;
    private boolean bannerShown;
    private boolean bannerDone;
    private int hudAlpha;
    private int hudTimer;
    private int hudFrame;
    private Tile[] cellArray;
    private int[] cellCosts;
    private Unit heldUnit;
    private boolean confirmPending;
    private boolean dragging;
    private boolean cutsceneDone;
    public int mode;
    public int constructTicks;
    public int cursorX2;
    public int cursorY2;
    public Vector previousUnits;
    public int actionFlag;
    public int cursorX3;
    public int cursorY3;
    public long lastTick2;
    public int effectFrame;
    public int percentDivisor;
    private int[] commandCount = new int[1];
    private int[][][] commands;
    private int pathCount;
    private Vector pathList;
    private int dragThreshold;
    private int accumulatedDistance;
    private int basePressure;
    private int raceRatio;
    private Tile[] cellCache;
    private int[] cellCounts;
    private int flags;
    private Vector3 camera;
    private Vector3 cameraTarget;
    private ChunkList touchHistory;
    private int[] clampBounds;

    private GameSession session;
    private GameCanvas gameCanvas;
    private Task task;

    public BattleScreen() {
        super(2);
        commands = new int[1][100][8];
        pathCount = 0;
        pathList = new Vector();
        dragThreshold = Integer.MIN_VALUE;
        accumulatedDistance = Integer.MIN_VALUE;
        basePressure = Integer.MIN_VALUE;
        raceRatio = Integer.MIN_VALUE;
        cellCache = new Tile[512];
        cellCounts = new int[2];
        flags = -1;
        camera = new Vector3();
        cameraTarget = new Vector3();
        touchHistory = new ChunkList();
        clampBounds = new int[2];
        session = GameSession.getInstance();
        gameCanvas = GameCanvas.getInstance();
        task = Task.getInstance();
        new Battler();
        new Battler();
        new BattleLayer();
        new Placement();
        new Order();
        new RowLayout();
        new Unit();
        new TileMap();
        new Tile();
        new InputDialog();
    }

    /**
     * Compares the cached costs with each tile's current pressure. A rise marks the tile 13 and a
     * fall marks it 14, both with 20 hits; equal values leave it alone. cellArray and cellCosts
     * must be set and of equal length. Both are cleared afterwards, so a snapshot is used only
     * once.
     */
    private void finishDyingUnits() {
        for (int i = 0; i < cellArray.length; i++) {
            int pressure = cellArray[i].getPressure();
            if (cellCosts[i] < pressure) {
                cellArray[i].lastTarget = 13;
                cellArray[i].hits = 20;
            }
            if (cellCosts[i] > pressure) {
                cellArray[i].lastTarget = 14;
                cellArray[i].hits = 20;
            }
        }
        cellArray = null;
        cellCosts = null;
        // Mode 2 keeps the flag set.
        if (mode != 2 && focusIndex2 != -1 && session.activeFlags[focusIndex2]) {
            session.activeFlags[focusIndex2] = false;
        }
    }

    /**
     * Throws if there are no squads. eventMode is 1 only while the order events run. Only orders
     * with a city index and kind 1 trigger their city's requirement table.
     */
    private void playStartEvents() {
        Squad squad = (Squad) session.squads.firstElement();
        session.status.values[27] = squad.health;
        if (!session.hasSeenEvent(110)) {
            session.showEvent(110, null);
        }
        session.eventMode = 1;
        for (int i = 0; i < squad.orders.size(); i++) {
            int[] order = (int[]) squad.orders.elementAt(i);
            if (order[0] != -1 && order[1] == 1) {
                City city = session.cities[order[0]];
                session.runEvent(city.requirementTable, false, null, 0);
            }
        }
        session.eventMode = 0;
    }

    /**
     * Scales the full drawer width by percentDivisor, which must be non-zero. Example: width 480
     * with divisor 200 gives 240.
     */
    private int toScreenX() {
        return ((0 + spriteDrawer.getWidth()) * 100) / percentDivisor;
    }

    /**
     * The 24 px top band is excluded before scaling. Example: height 456 with divisor 200 gives
     * (432*100)/200 = 216.
     */
    private int toScreenY() {
        return ((spriteDrawer.getHeight() - 24) * 100) / percentDivisor;
    }

    private int getIconSize() {
        return ((spriteDrawer.getWidth() <= 240) ? 60 : 75);
    }

    private Vector buildRows(Vector vector, int direction, int count) {
        return buildRowsWithLimit(vector, direction, count, 0);
    }

    /**
     * slotCap is not read here. Units in each bucket are added in reverse, and each row is
     * inserted at the front. The result therefore lists the last non-empty bucket first, while
     * tilt keeps the bucket index. Empty buckets produce no row.
     */
    private Vector buildRowsWithLimit(Vector vector, int direction, int count, int slotCap) {
        Vector list = new Vector();
        Vector[] buckets = session.splitIntoRows(vector, count + 0);
        for (int i = 0; i < buckets.length; i++) {
            if (buckets[i].size() != 0) {
                RowLayout row = new RowLayout();
                row.level = 0;
                row.tilt = 0 + i;
                row.direction = direction;
                row.entries = new Vector();
                for (int j = buckets[i].size() - 1; j >= 0; j--) {
                    Unit unit = (Unit) buckets[i].elementAt(j);
                    if (direction == 0) {
                        unit.facing = 1;
                    } else {
                        unit.facing = 3;
                    }
                    unit.group = row;
                    row.entries.addElement(unit);
                }
                row.arrange();
                list.insertElementAt(row, 0);
            }
        }

        return list;
    }

    /**
     * Row tilts are remapped to the indices of slot columns that hold a unit. Example: columns
     * occupied as {yes, no, yes} give tilts 0 and 2.
     */
    private Vector buildRowsFromSlots(Vector vector, Unit[][] slots) {
        boolean[] hasUnit = new boolean[slots.length];
        int frontIndex = 0;
        for (int col = 0; col < slots.length; col++) {
            boolean anyAlive = false;
            for (int row = 0; row < slots[col].length; row++) {
                if (slots[col][row] != null) {
                    anyAlive = true;
                }
            }
            hasUnit[col] = anyAlive;
            if (anyAlive) {
                frontIndex++;
            }
        }

        Vector rows = buildRowsWithLimit(vector, 1, frontIndex, 0);
        int aliveCursor = 0;
        for (int i = 0; i < rows.size(); i++) {
            RowLayout row = (RowLayout) rows.elementAt(i);
            // Skip empty slot columns so each row keeps its original column index.
            while (aliveCursor < hasUnit.length && !hasUnit[aliveCursor]) {
                aliveCursor++;
            }

            row.tilt = aliveCursor;
            aliveCursor++;
        }

        return rows;
    }

    /**
     * Durations below 100 index the primary set directly; others use duration % 100 in the
     * secondary set, so 105 picks secondary entry 5. This must stay in step with getTechRenderer.
     */
    private Animation getTechIcon(Tech tech) {
        return (tech.duration < 100)
                ? session.primaryIcons.animations[tech.duration]
                : session.secondaryIcons.animations[tech.duration % 100];
    }

    /**
     * Appends one record of eight ints: col, row, cost, parent index, dirX, dirY, heading, and a
     * slot preset to -1. commandCount[0] is the write cursor and must stay in step with
     * commands[0].
     */
    private void addPathStep(int col, int row, int cost, int parentIndex, int dirX, int dirY, int heading) {
        int[][] rows = commands[0];
        int cursor = commandCount[0];
        // When full, the table grows by 100 rows. Existing row arrays are kept by reference, so
        // earlier indices (such as parentIndex) stay valid.
        if (rows.length <= cursor) {
            int[][] expanded = new int[rows.length + 100][];
            for (int i = 0; i < rows.length; i++) {
                expanded[i] = rows[i];
            }

            for (int i = rows.length; i < expanded.length; i++) {
                expanded[i] = new int[8];
            }

            commands[0] = expanded;
            rows = commands[0];
        }

        int[] entry = rows[cursor];
        entry[0] = col;
        entry[1] = row;
        entry[2] = cost;
        entry[3] = parentIndex;
        entry[4] = dirX;
        entry[5] = dirY;
        entry[6] = heading;
        entry[7] = -1;
        commandCount[0]++;
    }

    /**
     * The score and turn go into static fields shared by all instances. target must have at least
     * two entries, and dragFrom keeps that same array rather than a copy.
     */
    private void setViewState(int score, int turn, Unit pivot, int[] target) {
        cursorCol = target[0];
        cursorRow = target[1];
        bestScore = score;
        bestTurn = turn;
        if (pivot != null) {
            spriteDrawer.addEffect(4, 0, 0, -1, null).target = pivot;
        }
        dragFrom = target;
        heldUnit = pivot;
    }

    private void enterStage(int stageIndex, int troopId, boolean fromSave) {
        busy = false;
        session.battleQueue.removeAllElements();
        currentTurn = (Squad) session.squads.firstElement();
        activeIndex = troopId;
        session.squadRange = currentTurn.range;
        session.squadAttack = currentTurn.attack;
        currentStage = session.heroes[stageIndex];
        stageId = currentStage.rank;

        // A rank of -1 falls back to the level of the city's parent.
        if (stageId == -1 && session.cities[activeIndex].parent != null) {
            stageId = session.cities[activeIndex].parent.level;
        }

        // A resumed stage keeps the stage data and sprites already loaded. Otherwise the old
        // sprite set is released before the new one is loaded.
        if (!fromSave) {
            session.loadStage(stageId);
            if (session.stageSprites != null) {
                session.stageSprites.release();
            }

            session.stageSprites = new SpriteSet();
            session.stageSprites.load(ResourceLoader.load(1, 8));
        }

        session.frameRates = new int[session.unitSprites.animations.length];
        for (int i = 0; i < session.frameRates.length; i++) {
            Animation icon = session.unitSprites.animations[i];
            int blanks = 0;
            for (int frame = 0; frame < icon.getFrameCount(); frame++) {
                // A frame whose first part has y == -99 counts as a blank.
                if (icon.getFrame(frame, 0)[1] == -99) {
                    blanks++;
                }
            }

            if (blanks != 0) {
                // frameCount*100/11, then ceiling-divided by the blank count. Example: 22 frames
                // with 2 blanks give 2200/11 = 200, then (200+1)/2 = 100. Sprites with no blanks
                // keep 0.
                session.frameRates[i] = (icon.getFrameCount() * 100) / 11;
                session.frameRates[i] = (session.frameRates[i] + blanks - 1) / blanks;
            }
        }

        // This must run before allUnits is replaced. Ally start tiles are looked up in the
        // previous list by findMember below.
        previousUnits = session.allUnits;
        session.allUnits = new Vector();
        Vector[] teams = new Vector[2];
        teams[1] = new Vector();
        session.allies = new Vector();
        session.enemies = new Vector();
        session.teamPower = new int[2];
        session.battleEvents = new Vector();
        session.allyRows = new Vector();
        session.enemyRows = new Vector();
        animTick = 0;
        countB = 0;
        countC = 0;
        // Any value other than 1 or 2 is reset to 1.
        if (session.status.values[36] != 1 && session.status.values[36] != 2) {
            session.status.values[36] = 1;
        }

        for (int side = 0; side < session.teamPower.length; side++) {
            session.teamPower[side] = 10000;
        }
        // Every side starts at 10000, then side 0 is replaced by status value 23 scaled by 100.
        session.teamPower[0] = session.status.values[23] * 100;

        teams[0] = new Vector();
        for (int i = 0; i < currentTurn.members.size(); i++) {
            int roleId = (Integer) currentTurn.members.elementAt(i);
            Tile start = session.findMember(roleId, previousUnits).tile;
            Unit unit = new Unit(0, roleId);
            unit.targetTile = start;
            unit.facing = 1;
            unit.buffs = new Vector();
            teams[0].addElement(unit);
            session.allies.addElement(unit);
            session.allUnits.addElement(unit);
        }
        int enemyRank = currentStage.scaledValue(session.cities[activeIndex].parent.stage == 2);
        int[] enemyMix = currentStage.levelValues(enemyRank);
        teams[1] = new Vector();
        for (int enemy = 0; enemy < enemyMix.length; enemy++) {
            for (int unitIndex = 0; unitIndex < enemyMix[enemy]; unitIndex++) {
                Unit unit = new Unit(1, enemy);
                unit.facing = 2;
                unit.buffs = new Vector();
                teams[1].addElement(unit);
                session.enemies.addElement(unit);
                session.allUnits.addElement(unit);
            }
        }

        // The column count is the smallest of the stage's sortOrder, the number of enemy kinds,
        // and the number of allies. Example: 5, 3 and 2 give 2. With no allies it is 0.
        gridColumns = currentStage.sortOrder;
        if (gridColumns > enemyMix.length) {
            gridColumns = enemyMix.length;
        }
        if (gridColumns > session.allies.size()) {
            gridColumns = session.allies.size();
        }
        for (int side = 0; side < teams.length; side++) {
            int direction = (side == 1) ? 1 : 0;
            Vector rows = buildRows(teams[side], direction, gridColumns);
            if (side == 1) {
                session.enemyRows = rows;
            } else {
                session.allyRows = rows;
            }
        }

        for (int i = 0; i < session.allUnits.size(); i++) {
            Unit unit = (Unit) session.allUnits.elementAt(i);
            unit.randomizeCounter();
            // The counter is randomized first, then cut to an eighth.
            unit.regroupCounter /= 8;
        }
        unitCounts = new int[2];
        for (int i = 0; i < session.allies.size(); i++) {
            Unit unit = (Unit) session.allies.elementAt(i);
            unitCounts[0] += unit.getUnitType().getSize();
        }
        for (int i = 0; i < session.enemies.size(); i++) {
            Unit unit = (Unit) session.enemies.elementAt(i);
            unitCounts[1] += unit.getUnitType().getSize();
        }

        // Each rank fills one row of four slots, so an ally rank must hold at most four units.
        slotGrid = new Unit[gridColumns][4];
        for (int row = 0; row < session.allyRows.size(); row++) {
            // allyRows is stored last-bucket-first, so reading it backwards puts bucket order into
            // slotGrid rows.
            RowLayout rank = (RowLayout) session.allyRows.elementAt(session.allyRows.size() - row - 1);
            for (int col = 0; col < rank.entries.size(); col++) {
                Unit unit = (Unit) rank.entries.elementAt(col);
                slotGrid[row][col] = unit;
            }
        }

        cursorRow = slotGrid.length;
        layoutMode = 2;
        enterMode(6);
        restorePieceLayout();
        if (session.cities[activeIndex].parent.stage == 2 && session.cities[activeIndex].parent.kind == 0) {
            rebuildPieceGroups();
        } else if (!session.hasSeenEvent(186)) {
            session.showEvent(186, null);
        }
    }

    private void drawMap(Canvas2 canvas, int startX, int startY, int width, int height) {
        // When status value 40 is 1, the background and stripes are skipped and only then are edge
        // sprites drawn.
        boolean animateMap = (session.status.values[40] == 1);

        if (!animateMap) {
            // Background fill and 240 px wide stripes behind the map.
            canvas.setColor(Canvas2.rgb(22, 22, 43));
            canvas.fillRect(startX, startY, width, height);
            // Stripe origin is clamped to at most 0 so the first stripe starts at or left of the
            // view. Each 120x240 source is drawn at 240x480, with a second copy stacked below.
            int x0 = -cursorX2 - 620;
            int y0 = -cursorY2 - 240;
            x0 = GameSession.minInt(x0, 0);
            y0 = GameSession.minInt(y0, 0);

            for (int i = x0; i < viewWidth + 240; i += 240) {
                if (i > startX + width || i + 240 < startX) {
                    continue;
                }

                canvas.drawScaled(session.mapSprites.images[11], i, y0, 240.0F, 480.0F, 0, 0, 120, 240);
                canvas.drawScaled(session.mapSprites.images[12], i, y0 + 480, 240.0F, 480.0F, 0, 0, 120, 240);
            }
        }

        int originX = 0 - cursorX2;
        int originY = 24 - cursorY2;
        Tile[][] row = session.map.cells;
        // Tiles are 20 px with a 24 px header. The +1 includes a partly visible last tile.
        // Example: offset 0, scroll 0, x 0 and width 240 give columns 0 to 12.
        int startTileX = (session.map.offsetX + cursorX2 + startX + 0) / 20;
        int startTileY = (session.map.offsetY + cursorY2 + startY - 24) / 20;
        int visibleCols = (session.map.offsetX + cursorX2 + startX + width + 0) / 20 - startTileX + 1;
        int visibleRows = (session.map.offsetY + cursorY2 + startY + height - 24) / 20 - startTileY + 1;
        Vector[][] chunks = session.map.chunks;

        // Mark every tile that falls into the visible chunk range.
        for (int rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
            for (int colIndex = 0; colIndex < visibleCols; colIndex++) {
                int tileX = startTileX + colIndex;
                int tileY = startTileY + rowIndex;
                if (tileY < 0 || chunks.length <= tileY || tileX < 0 || chunks[tileY].length <= tileX) {
                    continue;
                }

                Vector slice = chunks[tileY][tileX];
                for (int i = 0; i < slice.size(); i++) {
                    ((Tile) slice.elementAt(i)).inView = true;
                }
            }
        }

        // inView is cleared on every tile visited, before the state check, so the next frame
        // starts with no marks.
        for (int y = 0; y < row.length; y++) {
            for (int x = 0; x < row[y].length; x++) {
                if (!row[y][x].inView) {
                    continue;
                }

                row[y][x].inView = false;
                Tile cellTile = row[y][x];
                Tech unit = cellTile.getUnit();
                int tileX = cellTile.screenX + originX;
                int tileY = cellTile.screenY + originY;
                int state = session.map.getState(x, y);
                if (state == 0) {
                    continue;
                }

                if (!cellTile.isBusy() && unit != null) {
                    SpriteSet renderer = getTechRenderer(unit);
                    Animation icon = getTechIcon(unit);
                    int[] bounds = session.getBounds(icon, tileX, tileY);
                    if (ralrarex.android.geom.RectUtil.rectsOverlap(startX, startY, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                        // The tint dims outlined tiles to half green and then restores full green
                        // before the next tile.
                        boolean outline = state == 1 || !session.map.visible[y][x];
                        boolean drawOutline = (session.status.values[31] != 0) && (session.status.values[40] != 0);
                        if (drawOutline && outline) {
                            canvas.setTint(0, 128, 0);
                        }
                        if (ralrarex.android.data.BitFlags.has(unit.attributes, 2)) {
                            icon.draw(canvas, tileX, tileY, renderer.images, cellTile.getLevelValue());
                        }

                        if (drawOutline && outline) {
                            canvas.setTint(0, 255, 0);
                        }
                    }
                }

                if (session.status.values[40] != 1) {
                    continue;
                }

                // The edge sprite is drawn only on the last row or column, or where the tile below
                // or to the right has no unit or state 0.
                boolean flush = (y == row.length - 1 || x == row[y].length - 1);
                if (y + 1 < row.length && (row[y + 1][x].getUnitId() == -1 || session.map.getState(x, y + 1) == 0)) {
                    flush = true;
                }
                if (x + 1 < row[y].length && (row[y][x + 1].getUnitId() == -1 || session.map.getState(x + 1, y) == 0)) {
                    flush = true;
                }
                if (!flush) {
                    continue;
                }

                int[] bounds = session.getBounds(session.mapSprites.animations[4], tileX, tileY);
                if (bounds == null || !ralrarex.android.geom.RectUtil.rectsOverlap(startX, startY, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                    continue;
                }

                if (state != 2) {
                    canvas.setTint(0, 128, 0);
                }
                session.mapSprites.animations[4].draw(canvas, tileX, tileY, session.mapSprites.images, 0);
                if (state != 2) {
                    canvas.setTint(0, 255, 0);
                }
            }
        }
    }

    /**
     * Quicksort on column 2 (the cost), ascending; rows are swapped as whole arrays, so each path
     * keeps its other fields. It recurses on the left part and loops on the right to keep stack
     * depth down. low must not exceed high.
     */
    private void sortPathsByCost(int[][] paths, int low, int high) {
        while (true) {
            if (low == high) {
                return;
            }

            int index;
            // Skip the leading run of equal costs. If the whole range has one cost it is already
            // sorted, and the method returns.
            for (index = low + 1; index <= high && paths[low][2] == paths[index][2]; index++) {
            }

            if (index > high) {
                index = -1;
            } else if (paths[low][2] >= paths[index][2]) {
                index = low;
            }

            if (index == -1) {
                return;
            }

            int pivot = paths[index][2];
            int leftCursor = low;
            index = high;
            while (leftCursor <= index) {
                while (leftCursor <= high && paths[leftCursor][2] < pivot) {
                    leftCursor++;
                }

                while (index >= low && paths[index][2] >= pivot) {
                    index--;
                }

                if (leftCursor > index) {
                    break;
                }

                int[] swap = paths[leftCursor];
                paths[leftCursor] = paths[index];
                paths[index] = swap;
                leftCursor++;
                index--;
            }

            sortPathsByCost(paths, low, leftCursor - 1);
            low = leftCursor;
        }
    }

    private boolean canAttackFrom(int team, int x, int y) {
        return session.map.cells[y][x].getUnit() != null
                && session.map.getState(x, y) == 2
                && session.map.visible[y][x]
                && isBlocked(team, x, y);
    }

    /**
     * Returns {col, row}, the reverse of the grid's [row][col] indexing, or null if the unit is
     * not placed.
     */
    private int[] findSlotOf(Unit unit) {
        for (int row = 0; row < slotGrid.length; row++) {
            for (int col = 0; col < slotGrid[row].length; col++) {
                if (slotGrid[row][col] != null && unit == slotGrid[row][col]) {
                    return new int[]{col, row};
                }
            }
        }

        return null;
    }

    private SpriteSet getTechRenderer(Tech tech) {
        return (tech.duration < 100) ? session.primaryIcons : session.secondaryIcons;
    }

}
