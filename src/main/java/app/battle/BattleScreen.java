package app.battle;

import android.graphics.Bitmap;
import app.data.Building;
import app.data.City;
import app.data.Hero;
import app.data.NamedIntArray;

import app.data.Relationship;
import app.data.StageInfo;
import app.data.Tech;
import app.data2.GameSession;
import app.dialog.InputDialog;
import app.game.Config;
import app.game.GameLayer;
import app.game.ItemBoardScreen;
import app.layout.Marker;
import app.layout.Mission;
import app.layout.Order;
import app.layout.Particle;
import app.layout.Placement;
import app.layout.RowLayout;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.TileMap;
import app.layout.Unit;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.anim.Easing;

import ralrarex.android.data.BitUtil;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.ChunkList;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.GameEvent;


import ralrarex.android.geom.RectUtil;
import ralrarex.android.math.Vector3;
import ralrarex.android.asset.SaveSlot;


import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.ui.GameCanvas;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;




/**
 * 游戏主屏：时钟推进、探险队状态与槽位命中判定。
 * Task id 2.
 */
public final class BattleScreen extends BaseForm {

    // ---- fields ----

    /**
     * Last panel touch point while holding a slot or entering a hold.
     */
    public static int bestScore;
    public static int bestTurn;

    /**
     * 各模式对应的左右两个软键标签 (GameSession.labels 的索引)。
     */
    private static final int[][] dirOffsets = {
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
    private int stackDepth;
    private int enemyKillScore;
    private int gridHeight;
    private Dialog followTarget;
    private Dialog activeBattler;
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
    /**
     * 槽位网格（行 × 列）
     */
    private Unit[][] slotGrid;
    private int[] dragFrom;
    private int layoutMode;
    private int[][][] pathBuffer;
    /**
     * The cell whose route was last filled into pathBuffer.
     */
    private int cachedRouteX;
    private int cachedRouteY;
    private boolean busy;
    private int dragStartX;
    // marks which drawing stage was last entered
    // marks which step of the tick is running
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
    private int fadeTick;
    private boolean bannerShown;
    /**
     * 周切换时置位
     */
    private boolean pendingCommit;
    private int hudAlpha;
    // view size used when the buffers were last created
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
    public int frame2;
    private int[] commandCount = new int[1];
    private int[][][] commands;
    private int pathCount;
    private Vector pathList;
    private int dragThreshold;
    private int accumulatedDistance;
    private int basePressure;
    private int raceRatio;
    /**
     * Only the first visibleTileCount entries belong to the current frame.
     */
    private Tile[] cellCache;
    private int[] cellCounts;
    private int flags;
    private Vector3 camera;
    private Vector3 cameraTarget;
    private ChunkList dragHistory;
    private int[] clampBounds;

    /**
     * 游戏主状态句柄
     */
    private GameSession gameState;
    // B and X name the same singleton session
    private GameSession session;
    private GameCanvas input2;
    private FrameLimiter gameMenu;

    public static int sharedState;

    private int frameCounter;
    /**
     * 当前弹出的对话框
     */
    private Dialog pendingDialog;

    public static int stepCount = 0;
    public static int frameCount = 0;
    public int drawnYear;
    public int drawnMonth;
    public int drawnWeek;
    public long drawnMoney;
    public int drawnTime;
    private int lastTileY;
    private int arrivalStep;
    private int pauseTicks;
    private int lastTargetY;
    private int lastTargetX;

    private boolean scrollHintHidden;
    private int scrollHintTick;
    private int visibleTileCount;
    private boolean scrollHintShown;
    /**
     * The bucket window of the last walk. It decides whether the visible set can be taken from
     * cellCache.
     */
    private int lastCellX;
    private int lastCellY;
    private int lastCellCols;
    private int lastCellRows;

    public int status;
    private int returnStatus;
    public int curAction;
    private Unit hover;
    // The town's units while a battle runs (session.previousUnits): its winners join them, and
    // they are the units again when it ends.
    public Vector emptyVector;

    public static int stepLimit;
    private int selectedX;
    private int lastTick;
    private int flashTimer;
    private int pickedTypeId;
    private int hoverDelay;
    private int routeIndex;
    private int routeCount;
    private int blinkTick;

    /**
     * 选择我方阵型。
     */
    private final static int MODE_FORMATION = 6;
    /**
     * 编辑我方阵型，交换两个槽位。
     */
    private final static int MODE_EDIT = 7;
    /**
     * 选择整编内容
     */
    private final static int MODE_ARRANGE = 8;
    private int arrangeCol;
    private int arrangeRow;
    private Unit[][] arrangeGrid;
    private int touchedSlot;

    private static int baseWidth = 240;
    private static int baseHeight = 216;
    private Dialog activeDialog;
    private Dialog menuDialog;
    /** The build list that the menu opens, and the tech index of each of its rows. */
    private Dialog techList;
    private int[] techRows;
    private Dialog exploreList;
    private int[] exploreRows;
    /** The item (stageInfos index) of each row of the formation's equipment list */
    private int[] equipRows;
    /** 系统 of the main menu: the ranking, the news and the town's name (row 3 of the event messages) */
    private Dialog systemMenu;
    private int updatePhase;
    private int updateStep;
    private int zoomLevel;
    private OffscreenBuffer panelImage;
    private Canvas2 panelCanvas;
    private OffscreenBuffer infoImage;
    private Canvas2 infoCanvas;
    private OffscreenBuffer overlayImage;
    private Canvas2 overlayCanvas;
    private int pressX;
    private int pressY;
    private boolean pressStill;
    private int mapCols;
    private int mapRows;
    private boolean stateFlag;
    private int valueHigh;
    private int holdTicks;
    private boolean fastDrag;
    private boolean holding;
    private boolean panning;
    private boolean cursorGrabbed;
    public int infoValue;
    public int infoCount;
    public int infoIndex;
    private int[][][] layerData;

    // ---- constructor, battle setup, map drawing, path records ----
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
        dragHistory = new ChunkList();
        clampBounds = new int[2];
        session = GameSession.getInstance();
        gameState = session;
        gameState.battle = this;
        input2 = GameCanvas.getInstance();
        gameMenu = FrameLimiter.getInstance();
        new Dialog(0);
        new Dialog(0);
        GameLayer.computeBounds();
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
        if (mode != 2 && fieldIndex != -1 && session.activeFlags[fieldIndex]) {
            session.activeFlags[fieldIndex] = false;
        }
    }

    /**
     * Throws if there are no squads. eventMode is 1 only while the order events run. Only orders
     * with a city index and kind 1 trigger their city's requirement table.
     */
    private void playStartEvents() {
        Squad squad = (Squad) session.squads.firstElement();
        session.stats.values[27] = squad.health;
        if (!session.isFlagSet(110)) {
            session.setFlag(110, null);
        }
        session.eventMode = 1;
        for (int i = 0; i < squad.orders.size(); i++) {
            int[] order = (int[]) squad.orders.elementAt(i);
            if (order[0] != -1 && order[1] == 1) {
                City city = session.cities[order[0]];
                session.dispatch(city.requirementTable, false, null, 0);
            }
        }
        session.eventMode = 0;
    }

    /**
     * Scales the full drawer width by frame2, which must be non-zero. Example: width 480
     * with divisor 200 gives 240.
     */
    private int toScreenX() {
        return (spriteDrawer.getScaledWidth() * 100) / frame2;
    }

    /**
     * The 24 px top band is excluded before scaling. Example: height 456 with divisor 200 gives
     * (432*100)/200 = 216.
     */
    private int toScreenY() {
        return ((spriteDrawer.getScaledHeight() - 24) * 100) / frame2;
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
                row.limit = 0;
                row.row = i;
                row.direction = direction;
                row.units = new Vector();
                for (int j = buckets[i].size() - 1; j >= 0; j--) {
                    Unit unit = (Unit) buckets[i].elementAt(j);
                    if (direction == 0) {
                        unit.direction = 1;
                    } else {
                        unit.direction = 3;
                    }
                    unit.lane = row;
                    row.units.addElement(unit);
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

            row.row = aliveCursor;
            aliveCursor++;
        }

        return rows;
    }

    /**
     * Durations below 100 index the primary set directly; others use duration % 100 in the
     * secondary set, so 105 picks secondary entry 5. This must stay in step with getTechRenderer.
     */
    private Sprite getTechIcon(Tech tech) {
        return (tech.spriteIndex < 100)
                ? session.tileSprites.sprites[tech.spriteIndex]
                : session.dataSprites.sprites[tech.spriteIndex % 100];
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
            spriteDrawer.addEffect(4, 0, 0, -1, null).payload = pivot;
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
                session.stageSprites.dispose();
            }

            session.stageSprites = new SpriteSet();
            session.stageSprites.load(SaveSlot.readSlot(1, 8));
        }

        session.frameRates = new int[session.unitSprites.sprites.length];
        for (int i = 0; i < session.frameRates.length; i++) {
            Sprite icon = session.unitSprites.sprites[i];
            int blanks = 0;
            for (int frame = 0; frame < icon.frameCount(); frame++) {
                // A frame whose first part has y == -99 counts as a blank.
                if (icon.getFrame(frame, 0)[1] == -99) {
                    blanks++;
                }
            }

            if (blanks != 0) {
                // frameCount*100/11, then ceiling-divided by the blank count. Example: 22 frames
                // with 2 blanks give 2200/11 = 200, then (200+1)/2 = 100. Sprites with no blanks
                // keep 0.
                session.frameRates[i] = (icon.frameCount() * 100) / 11;
                session.frameRates[i] = (session.frameRates[i] + blanks - 1) / blanks;
            }
        }

        // This must run before allUnits is replaced. Ally start tiles are looked up in the
        // previous list by findMember below, and the battle's end makes them the units again.
        session.previousUnits = emptyVector = session.units;
        session.units = new Vector();
        Vector[] teams = new Vector[2];
        teams[1] = new Vector();
        session.allies = new Vector();
        session.enemies = new Vector();
        // The battle's end reads the standing sides as survivors and spawnQueue.
        session.survivors = session.allies;
        session.spawnQueue = session.enemies;
        session.teamPower = new int[2];
        session.battleEvents = new Vector();
        session.allySquads = new Vector();
        session.enemySquads = new Vector();
        animTick = 0;
        countB = 0;
        countC = 0;
        // Any value other than 1 or 2 is reset to 1.
        if (session.stats.values[36] != 1 && session.stats.values[36] != 2) {
            session.stats.values[36] = 1;
        }

        for (int side = 0; side < session.teamPower.length; side++) {
            session.teamPower[side] = 10000;
        }
        // Every side starts at 10000, then side 0 is replaced by status value 23 scaled by 100.
        session.teamPower[0] = session.stats.values[23] * 100;

        teams[0] = new Vector();
        for (int i = 0; i < currentTurn.members.size(); i++) {
            int roleId = (Integer) currentTurn.members.elementAt(i);
            Tile start = session.findMember(roleId, session.previousUnits).targetTile;
            Unit unit = new Unit(0, roleId);
            unit.targetTile = start;
            unit.direction = 1;
            unit.buffs = new Vector();
            teams[0].addElement(unit);
            session.allies.addElement(unit);
            session.units.addElement(unit);
        }
        int enemyRank = currentStage.scaledValue(session.cities[activeIndex].parent != null
                && session.cities[activeIndex].parent.stage == 2);
        int[] enemyMix = currentStage.levelValues(enemyRank);
        teams[1] = new Vector();
        for (int enemy = 0; enemy < enemyMix.length; enemy++) {
            for (int unitIndex = 0; unitIndex < enemyMix[enemy]; unitIndex++) {
                Unit unit = new Unit(1, enemy);
                unit.direction = 2;
                unit.buffs = new Vector();
                teams[1].addElement(unit);
                session.enemies.addElement(unit);
                session.units.addElement(unit);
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
                session.enemySquads = rows;
            } else {
                session.allySquads = rows;
            }
        }

        for (int i = 0; i < session.units.size(); i++) {
            Unit unit = (Unit) session.units.elementAt(i);
            unit.randomizeCounter();
            // The counter is randomized first, then cut to an eighth.
            unit.attackCountdown /= 8;
        }
        unitCounts = new int[2];
        for (int i = 0; i < session.allies.size(); i++) {
            Unit unit = (Unit) session.allies.elementAt(i);
            unitCounts[0] += unit.getUnitType().getGridSize();
        }
        for (int i = 0; i < session.enemies.size(); i++) {
            Unit unit = (Unit) session.enemies.elementAt(i);
            unitCounts[1] += unit.getUnitType().getGridSize();
        }

        // Each rank fills one row of four slots, so an ally rank must hold at most four units.
        slotGrid = new Unit[gridColumns][4];
        for (int row = 0; row < session.allySquads.size(); row++) {
            // allyRows is stored last-bucket-first, so reading it backwards puts bucket order into
            // slotGrid rows.
            RowLayout rank = (RowLayout) session.allySquads.elementAt(session.allySquads.size() - row - 1);
            for (int col = 0; col < rank.units.size(); col++) {
                Unit unit = (Unit) rank.units.elementAt(col);
                slotGrid[row][col] = unit;
            }
        }

        cursorRow = slotGrid.length;
        // No slot touched yet: the cursor stays on the menu row.
        touchedSlot = -1;
        layoutMode = 2;
        setMode(6);
        restorePieceLayout();
        if (session.cities[activeIndex].parent.stage == 2 && session.cities[activeIndex].parent.kind == 0) {
            rebuildPieceGroups();
        } else if (!session.isFlagSet(186)) {
            session.setFlag(186, null);
        }
    }

    private void drawMap(Canvas2 canvas, int startX, int startY, int width, int height) {
        // When status value 40 is 1, the background and stripes are skipped and only then are edge
        // sprites drawn.
        boolean animateMap = (session.stats.values[40] == 1);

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

                canvas.drawImage(session.art.images[11], i, y0, 240.0F, 480.0F, 0, 0, 120, 240);
                canvas.drawImage(session.art.images[12], i, y0 + 480, 240.0F, 480.0F, 0, 0, 120, 240);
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
                    ((Tile) slice.elementAt(i)).visible = true;
                }
            }
        }

        // inView is cleared on every tile visited, before the state check, so the next frame
        // starts with no marks.
        for (int y = 0; y < row.length; y++) {
            for (int x = 0; x < row[y].length; x++) {
                if (!row[y][x].visible) {
                    continue;
                }

                row[y][x].visible = false;
                Tile cellTile = row[y][x];
                Tech unit = cellTile.getUnit();
                int tileX = cellTile.screenX + originX;
                int tileY = cellTile.screenY + originY;
                int state = session.map.areaType(x, y);
                if (state == 0) {
                    continue;
                }

                if (!cellTile.isBusy() && unit != null) {
                    SpriteSet renderer = getTechRenderer(unit);
                    Sprite icon = getTechIcon(unit);
                    int[] bounds = session.spriteBounds(icon, tileX, tileY);
                    if (ralrarex.android.geom.RectUtil.rectsOverlap(startX, startY, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                        // The tint dims outlined tiles to half green and then restores full green
                        // before the next tile.
                        boolean outline = state == 1 || !session.map.visible[y][x];
                        boolean drawOutline = (session.stats.values[31] != 0) && (session.stats.values[40] != 0);
                        if (drawOutline && outline) {
                            canvas.setBlendMode(0, 128, 0);
                        }
                        if (BitUtil.hasFlag(unit.flags, 2)) {
                            icon.draw(canvas, tileX, tileY, renderer.images, cellTile.getLevelValue());
                        }

                        if (drawOutline && outline) {
                            canvas.setBlendMode(0, 255, 0);
                        }
                    }
                }

                if (session.stats.values[40] != 1) {
                    continue;
                }

                // The edge sprite is drawn only on the last row or column, or where the tile below
                // or to the right has no unit or state 0.
                boolean flush = (y == row.length - 1 || x == row[y].length - 1);
                if (y + 1 < row.length && (row[y + 1][x].getUnitId() == -1 || session.map.areaType(x, y + 1) == 0)) {
                    flush = true;
                }
                if (x + 1 < row[y].length && (row[y][x + 1].getUnitId() == -1 || session.map.areaType(x + 1, y) == 0)) {
                    flush = true;
                }
                if (!flush) {
                    continue;
                }

                int[] bounds = session.spriteBounds(session.art.sprites[4], tileX, tileY);
                if (bounds == null || !ralrarex.android.geom.RectUtil.rectsOverlap(startX, startY, width, height, bounds[0], bounds[1], bounds[2], bounds[3])) {
                    continue;
                }

                if (state != 2) {
                    canvas.setBlendMode(0, 128, 0);
                }
                session.art.sprites[4].draw(canvas, tileX, tileY, session.art.images, 0);
                if (state != 2) {
                    canvas.setBlendMode(0, 255, 0);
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
                && session.map.areaType(x, y) == 2
                && session.map.visible[y][x]
                && canTargetTile(team, x, y);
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
        return (tech.spriteIndex < 100) ? session.tileSprites : session.dataSprites;
    }


    // ---- modes, clock, expedition squads, slot hit test ----
    /**
     * 切换到新模式：先定位光标，再清空计数与待处理对话框。
     */
    private void setMode(int newMode) {
        // The layout takes newMode directly, because mode still holds the previous value at this
        // point.
        setModeLayout(newMode);
        frameCounter = 0;
        pendingDialog = null;
        mode = newMode;
    }

    /**
     * 把镜头移到指定主格像素位置，并夹紧到世界边界。
     */
    private void placeCursor(int tileX, int tileY) {
        TileMap tileMap = gameState.map;
        int maxX = tileMap.minX + tileMap.width;
        int maxY = tileMap.minY + tileMap.height;
        // The main position is kept between the minimum and 6 before the far edge. For example,
        // minX 0, width 100 and tileX 98 give 94.
        gameState.stats.values[14] = GameSession.clampInt(tileX, tileMap.minX, maxX - 6);
        gameState.stats.values[15] = GameSession.clampInt(tileY, tileMap.minY, maxY - 6);
        cursorX2 = GameSession.clampInt(gameState.stats.values[14] - toScreenX() / 2, tileMap.minX, maxX - toScreenX());
        // Y is clamped to the lower bound first and the upper bound last. On a map shorter than
        // the screen, the upper bound wins.
        cursorY2 = GameSession.maxInt(gameState.stats.values[15] - toScreenY() / 2, tileMap.minY);
        cursorY2 = GameSession.minInt(cursorY2, maxY - toScreenY());
    }

    private void setModeLayout(int index) {
        // The index must be between 0 and 9, the size of dirOffsets.
        int[] cfg = dirOffsets[index];
        if (cfg != null) {
            int first = cfg[0];
            int second = cfg[1];
            // Mode 3 swaps the x offset to index 45 or 46, chosen by values[36], when the active
            // city's parent has flag 8 and values[38] is 1.
            int pick = index == 3 && gameState.cities[activeIndex].parent.hasFlag(8) && gameState.stats.values[38] == 1
                    ? (gameState.stats.values[36] == 1 ? 45 : 46) : first;
            setStatus(GameSession.labels[pick], GameSession.labels[second]);
        }
    }

    /**
     * Advances the clock by a fixed 240 per call whatever elapsed holds. 86400 units make one week
     * step, 4 week steps make a month and 12 months a year, so one week step takes 360 calls. For
     * example, 86300 + 240 gives week+1 with the time at 140.
     */
    private void tickClock(int elapsed, int flag) {
        int prevTime = gameState.stats.values[3];
        int prevYear = gameState.stats.values[0];
        int prevMonth = gameState.stats.values[1];
        int prevWeek = gameState.stats.values[2];

        // Only one rollover can happen per call, so the noon check below sees at most one week
        // boundary.
        gameState.stats.values[3] += 240;
        while (gameState.stats.values[3] >= 86400) {
            gameState.stats.values[2]++;
            gameState.stats.values[3] -= 86400;
            if (gameState.stats.values[2] >= 4) {
                gameState.stats.values[2] = 0;
                gameState.stats.values[1]++;
                if (gameState.stats.values[1] >= 12) {
                    gameState.stats.values[1] = 0;
                    gameState.stats.values[0]++;
                }
            }
        }

        // 周切换标记
        if (prevWeek != gameState.stats.values[2]) pendingCommit = true;

        // 周切换：清空周级缓存
        if (prevWeek != gameState.stats.values[2]) {
            // The three cache levels are cleared on their own boundaries. A year rollover also
            // changed the month and the week, so it clears all three levels.
            for (int outer = 0; outer < gameState.cacheStamps[0].length; outer++)
                for (int inner = 0; inner < gameState.cacheStamps[0][outer].length; inner++)
                    gameState.cacheStamps[0][outer][inner] = 0L;
        }

        // 月切换
        if (prevMonth != gameState.stats.values[1]) {
            for (int outer = 0; outer < gameState.cacheStamps[1].length; outer++)
                for (int inner = 0; inner < gameState.cacheStamps[1][outer].length; inner++)
                    gameState.cacheStamps[1][outer][inner] = 0L;
        }

        // 年切换
        if (prevYear != gameState.stats.values[0]) {
            for (int outer = 0; outer < gameState.cacheStamps[2].length; outer++)
                for (int inner = 0; inner < gameState.cacheStamps[2][outer].length; inner++)
                    gameState.cacheStamps[2][outer][inner] = 0L;
        }

        // 月切换：支付维护费
        if (prevMonth != gameState.stats.values[1]) {
            // Charged only when the total is positive; zero or a negative total leaves cash
            // untouched and shows no message.
            int cost = gameState.totalUpkeep();
            if (cost > 0) {
                gameState.spendCash(cost);
                gameState.logFinance(1, 3, cost);
                String message = StringUtil.replace(LocaleStrings.localize(
                        "\u652f\u4ed8\u4e86 <0> \u7684\u7ef4\u6301\u8d39"),
                        "<0>", formatMoney("\u4e07", cost));
                gameState.showMessage(0, message);
            }
        }
        // Only the first active squad is advanced on each tick.
        Squad squad = gameState.squads.size() > 0 ? (Squad) gameState.squads.firstElement() : null;
        int[] vals = gameState.stats.values;

        // stamina==1：全员 mode==10 时进入 stamina 2
        if (squad != null && squad.mode == 1 && squad.stamina == 1) {
            // Members that findActivityById cannot resolve do not block the transition; only a
            // resolved member in another mode does.
            int allMatch = 1;
            for (int idx = 0; idx < squad.members.size(); idx++) {
                int unitId = ((Integer) squad.members.elementAt(idx)).intValue();
                Unit unit = gameState.findActivityById(unitId);
                if (unit != null && unit.mode != 10) allMatch = 0;
            }
            if (allMatch != 0) {
                gameState.resetPlanetState();
                squad.stamina = 2;
                // Take-off (phase 1): the ship rises from the pad's place (x, y at 10000 a pixel),
                // from rest; the pad stands empty (level 1) until it lands again.
                Tile pad = (Tile) gameState.map.unitsByType[12].firstElement();
                pad.setLevel(1);
                vals[4] = pad.screenX * 10000;
                vals[5] = pad.screenY * 10000;
                vals[6] = vals[7] = vals[9] = 0;
                vals[10] = 1;
            }
        }
        // 探险阶段由 vals[10] 控制
        if (vals[10] == 1) {
            vals[6] += vals[7];
            // Speed grows by a third plus 500 each tick, truncated to int. For example, 3000
            // becomes 3000 + 1000 + 500 = 4500.
            vals[7] = (int)(vals[7] + (vals[7] / 3 + 500f));
            // Phase 2 starts once vals[6] passes vals[5] by more than 1,200,000.
            if (vals[5] - vals[6] < -1200000) {
                vals[10] = 2;
                squad.stamina = 2;
                gameState.showMessage(0, "\u63a2\u9669\u961f\u51fa\u53d1\u4e86");
            }
            vals[9]++;
        } else if (vals[10] == 3) {
            // In phase 3 vals[7] is negative and vals[6] falls. Below 300000 the speed eases by
            // 900 per tick but stays at most -5000. Between 300000 and 1400000 it eases by 5000
            // but stays at most -20000. Above that the speed is unchanged.
            vals[6] += vals[7];
            if (vals[6] < 0) {
                ((Tile) gameState.map.unitsByType[12].firstElement()).setLevel(0);
                vals[6] = 0;
                vals[10] = 4;
            } else if (vals[6] < 300000) {
                vals[7] += 900;
                if (vals[7] > -5000) vals[7] = -5000;
            } else if (vals[6] < 1400000) {
                vals[7] += 5000;
                if (vals[7] > -20000) vals[7] = -20000;
            }
        } else if (vals[10] == 4) {
            // Phase 4 waits vals[8] ticks before it unloads the squad at the hub.
            vals[8]--;
            if (vals[8] <= 0) {
                refreshView();
                Tile hub = (Tile) gameState.map.unitsByType[12].firstElement();
                int[][][] reach = gameState.map.computeReachFrom(hub.col, hub.row);
                Tile[] tiles = gameState.map.getCellsByType(32768);
                Tile[] reachable = gameState.pickTiles(tiles, reach, false);
                int offset = 0;
                for (int idx = 0; idx < squad.members.size(); idx++) {
                    int unitId = ((Integer) squad.members.elementAt(idx)).intValue();
                    Unit unit = gameState.findActivityById(unitId);
                    if (unit != null) {
                        int[] pos = gameState.spawnPoint(hub.col, hub.row);
                        unit.posX = pos[0];
                        unit.posY = pos[1];
                        unit.commands.removeAllElements();
                        if (unit.attackCountdown > 0) unit.attackCountdown = 0;
                        unit.queueCooldown(offset);
                        unit.queueDelay(1);
                        unit.queueRest(3);
                        unit.retreating = false;
                        // Staggers the members by 10 ticks each: 0, 10, 20 and so on.
                        offset += 10;
                    }
                }
                if (squad.mode == 1) {
                    for (int idx = 0; idx < squad.orders.size(); idx++) {
                        int[] pos = (int[]) squad.orders.elementAt(idx);
                        if (pos[0] == -1) continue;
                        City city = gameState.cities[pos[0]];
                        if (city.tier != -1 && pos[1] == 1) {
                            int tier = city.tier;
                            Tile target = null;
                            // Takes the first reachable tile with no occupants. With none free the
                            // unit has no home tile and stands by instead of moving.
                            for (int k = 0; k < reachable.length; k++) {
                                if (reachable[k].occupants.size() <= 0) {
                                    target = reachable[k];
                                    break;
                                }
                            }
                            Unit unit = new Unit(3, tier);
                            int[] pos2 = gameState.spawnPoint(hub.col, hub.row);
                            unit.posX = pos2[0];
                            unit.posY = pos2[1];
                            unit.houseTile = target;
                            if (target != null) target.occupants.addElement(unit);
                            gameState.units.addElement(unit);
                            unit.setMode(10);
                            unit.queueCooldown(offset);
                            unit.queueIdleAnim(9, 20);
                            unit.queueDelay(1);
                            unit.queueStep((int) unit.posX - 8, (int) unit.posY + 4, unit.getRange());
                            unit.queueCooldown(20);
                            unit.commands.addElement(new int[]{17});
                            unit.queueRest(3);
                            if (target != null) unit.issueMove(0, target.col, target.row, 0, -1);
                            else unit.seekNearestTarget();
                        }
                    }
                }
                // The squad is dropped and the phase reset to 0 only after all members and spawns
                // are placed.
                gameState.squads.removeElement(squad);
                vals[10] = 0;
            }
        }
        // stamina==1：全员 mode==13 时进入 stamina 3
        if (squad != null) {
            if ((squad.mode == 0 || squad.mode == 2) && squad.stamina == 1) {
                int allMatch = 1;
                for (int idx = 0; idx < squad.members.size(); idx++) {
                    int unitId = ((Integer) squad.members.elementAt(idx)).intValue();
                    Unit unit = gameState.findActivityById(unitId);
                    if (unit != null && unit.mode != 13) allMatch = 0;
                }
                if (allMatch != 0) {
                    squad.stamina = 3;
                }
            }
            if (squad.cargo == 0) {
                if (squad.stamina == 2) {
                    if (squad.mode == 1 && vals[10] == 2) {
                        // At 240 per tick, 21600 is reached after 90 ticks.
                        squad.food += 240;
                        if (21600 <= squad.food) {
                            squad.stamina = 3;
                            squad.food = 0;
                        }
                    }
                } else if (squad.stamina == 3) {
                    squad.food += 240;
                    squad.time += 240;
                    City city = squad.toCommand();
                    // The division comes before the multiplication. For example, rating 50 and
                    // threshold 30 give 1500 / 100 = 15, times 240 = 3600.
                    long payment = (long) squad.getGroupRating() * squad.threshold / 100L * 240L;
                    long prevTimestamp = squad.timestamp;
                    // Progress before and after this tick in whole percent, with the timestamp
                    // capped at totalTime. For example, totalTime 10000 and a timestamp moving
                    // from 2500 to 6100 give 25 and 61.
                    long lowPct = squad.timestamp * 100L / city.totalTime();
                    long newTimestamp = GameSession.minLong(payment + squad.timestamp, city.totalTime());
                    long highPct = 100L * newTimestamp / city.totalTime();
                    squad.timestamp = newTimestamp;
                    // The fuel field cycles through the frames of the building's animation, but
                    // only when flag is 0.
                    if (flag == 0) {
                        Building bld = gameState.buildings[squad.health];
                        SpriteSet normal = gameState.portSprites;
                        SpriteSet table = bld.hasFlag(4) ? gameState.unitSprites : normal;
                        squad.fuel = (squad.fuel + 1) % table.sprites[gameState.buildings[squad.health].getPoseFrame(1)].frameCount();
                    }
                    gameState.stats.values[27] = squad.health;
                    int idx = 0;
                    int found;
                    // 进度百分比本拍跨过触发点的子事件
                    while (true) {
                        if (idx >= city.subBuildings.size()) {
                            found = 0;
                            break;
                        }
                        City sub = (City) city.subBuildings.elementAt(idx);
                        // The window is half-open, [lowPct, highPct). A trigger equal to highPct
                        // fires on the next tick, when that value becomes lowPct, so each
                        // percentage is covered once. Only subs with no progress can fire.
                        if (sub.state != -1 && sub.progress <= 0 && lowPct <= sub.state && sub.state < highPct) {
                            // Flag 1 rolls the timestamp back, so this tick's advance is
                            // discarded.
                            if (sub.hasFlag(1)) squad.timestamp = prevTimestamp;
                            squad.cargo = 2;
                            squad.slots = new int[]{sub.recordId};
                            squad.ammo = 0;
                            squad.fuel = 0;
                            found = 1;
                            break;
                        }
                        idx++;
                    }
                    if (found == 0) {
                        int k = 0;
                        while (true) {
                            if (k < squad.stamps.size()) {
                                long stamp = ((Long) squad.stamps.elementAt(k)).longValue();
                                // Picks the first stamp inside [prevTimestamp, newTimestamp).
                                if (prevTimestamp <= stamp && stamp < newTimestamp) break;
                                k++;
                            } else {
                                k = -1;
                                break;
                            }
                        }
                        if (k != -1) {
                            Vector candidates = new Vector();
                            for (int j = 0; j < city.subBuildings.size(); j++) {
                                City sub = (City) city.subBuildings.elementAt(j);
                                if (sub.state != -1) continue;
                                if (sub.cost == -1 || sub.progress < sub.cost) {
                                    if (gameState.canAfford(sub.resourceCosts)) {
                                        if (sub.production.length == 0) {
                                            // 无要求
                                        } else {
                                            // food as a percent of 172800. Each production entry
                                            // selects a 30-wide band: entry 1 matches 30 to 59.
                                            int dayPct = squad.food * 100 / 172800;
                                            int m = 0;
                                            int matched;
                                            while (true) {
                                                if (m >= sub.production.length) {
                                                    matched = 0;
                                                    break;
                                                }
                                                if (sub.production[m] * 30 <= dayPct && dayPct < sub.production[m] * 30 + 30) {
                                                    matched = 1;
                                                    break;
                                                }
                                                m++;
                                            }
                                            if (matched == 0) continue;
                                        }
                                        // Once values[26] is -2 or lower, only subs with a
                                        // non-negative slot stay eligible.
                                        if (gameState.stats.values[26] > -2 || sub.slot >= 0) {
                                            int fresh = 1;
                                            // A record id already in the queue is never picked
                                            // again.
                                            for (int s = 0; s < squad.queue.size(); s++)
                                                if (((Integer) squad.queue.elementAt(s)).intValue() == sub.recordId) fresh = 0;
                                            if (fresh != 0) candidates.addElement(sub);
                                        }
                                    }
                                }
                            }
                            if (candidates.size() > 0) {
                                City sub = (City) candidates.elementAt(GameSession.randomBelow(candidates.size()));
                                squad.queue.addElement(new Integer(sub.recordId));
                                if (sub.hasFlag(1)) squad.timestamp = prevTimestamp;
                                squad.cargo = 2;
                                squad.slots = new int[]{sub.recordId};
                                squad.ammo = 0;
                                squad.fuel = 0;
                                // The stamp is consumed only when a candidate was chosen;
                                // otherwise it stays in the list.
                                squad.stamps.removeElementAt(k);
                            }
                        }
                    }
                    // Keeps the highest timestamp ever reached for the city.
                    if (squad.timestamp > city.elapsedTime) city.elapsedTime = squad.timestamp; // 只记录最大值
                    // Completion needs the full totalTime and no pending sub-event (cargo 0).
                    if (squad.cargo == 0 && squad.timestamp == city.totalTime()) {
                        squad.reset();
                        if (squad.mode == 0) {
                            City done = squad.toCommand();
                            gameState.map.claimCell(squad.range, squad.attack);
                            // Visibility is computed both before and after recalc, so the last
                            // pass runs on the recalculated map.
                            gameState.map.computeVisibility();
                            gameState.map.recalc();
                            gameState.map.computeVisibility();
                            gameState.map.computeBounds();
                            gameState.map.buildChunks();
                            resetBounds();
                            // Cells are indexed [attack][range], so attack is the row and range
                            // the column.
                            gameState.setFlag(125, gameState.map.cellNames[squad.attack][squad.range]);
                            if (squad.range == 0 && squad.attack == 0)
                                gameState.setFlag(124, null);
                            if (!gameState.isFlagSet(141) && gameState.map.unitsByType[12].size() > 0)
                                gameState.setFlag(141, null);
                            if (done.level == 6 && !gameState.isFlagSet(150))
                                gameState.setFlag(150, null);
                            for (int k = 0; k < gameState.parties.length; k++)
                                if (gameState.parties[k].ammo == 0) {
                                    // Squad coordinates are stored at three times tile scale. For
                                    // example, food 7 gives column 2.
                                    int tileCol = gameState.parties[k].food / 3;
                                    int tileRow = gameState.parties[k].time / 3;
                                    if (squad.range == tileCol && squad.attack == tileRow)
                                        gameState.dispatch(gameState.parties[k].health, false, null, 0);
                                }
                            resetPending();
                        } else if (squad.mode == 2) {
                            TileMap.refreshCell(gameState.map.cells[squad.attack][squad.range]);
                            if (!gameState.isFlagSet(139))
                                gameState.setFlag(139, squad.toCommand().label());
                        }
                        if (squad.mode == 0 || squad.mode == 2) {
                            Hero hero = city.findSpecialUnit();
                            if (hero != null) {
                                for (int k = 0; k < gameState.heroes.length; k++) {
                                    Hero entry = gameState.heroes[k];
                                    // Heroes with a zero baseCost are skipped. The matching hero
                                    // gets 100 and its countdown cleared. Others gain 33 only once
                                    // baseAttack has reached 0; until then baseAttack counts down
                                    // by 1. baseValue never exceeds baseCost: for example, 80 + 33
                                    // with cost 100 gives 100.
                                    if (entry.baseCost == 0) continue;
                                    int bonus = 33;
                                    if (entry == hero) {
                                        bonus = 100;
                                        entry.baseAttack = 0;
                                    }
                                    if (entry.baseAttack == 0) entry.baseValue = GameSession.minInt(bonus + entry.baseValue, entry.baseCost);
                                    else entry.baseAttack = GameSession.maxInt(entry.baseAttack - 1, 0);
                                }
                            }
                        }
                    } else {
                        // Reaching 172800 food asks whether to pay the summed building ranges to
                        // continue. When the total exceeds caps[0], the squad is reset instead.
                        int monthCap = 172800;
                        if (monthCap <= squad.food) {
                            int total = 0;
                            for (int j = 0; j < squad.members.size(); j++)
                                total += gameState.buildings[((Integer) squad.members.elementAt(j)).intValue()].getReach();
                            gameState.stats.values[27] = squad.health;
                            gameState.setFlag(112, squad.toCommand().label() + "\t" + gameState.buildings[squad.health].name);
                            if (total <= gameState.stats.extras[0]) {
                                gameState.setFlag(163, GameSession.formatThousands(total));
                                pendingDialog = Dialog.confirm(
                                        StringUtil.replace(LocaleStrings.localize("\u652f\u4ed8<0>\n\u7ee7\u7eed\u8fdb\u884c\u63a2\u9669"), "<0>", formatMoney("\u4e07\u5143", total)),
                                        "\u662f\t\u5426");
                                // Tag 102 marks this confirm dialog.
                                pendingDialog.requestId = 102;
                                findSlotOf(pendingDialog);
                            } else {
                                gameState.setFlag(164, GameSession.formatThousands(total));
                                squad.reset();
                            }
                        }
                    }
                } else if (squad.stamina == 4) {
                    boolean handled = false;
                    // Mode 1 returns only after phase 2 has run 21600 more food (90 ticks). Other
                    // modes return at once and clear every active squad.
                    if (squad.mode == 1) {
                        if (vals[10] == 2) {
                            squad.food += 240;
                            if (21600 <= squad.food) {
                                squad.food = 0;
                                gameState.resetPlanetStateAlt();
                                handled = true;
                                // The flight home (phase 3) comes in at the speed its braking
                                // below 1400000 brings down to -20000 by 300000.
                                vals[7] = -100000;
                                vals[10] = 3;
                            }
                        }
                    } else {
                        findSlotOf(Dialog.create(5));
                        refreshView();
                        handled = true;
                        gameState.squads.removeAllElements();
                    }
                    // The return message shows only when the return actually happened this tick.
                    if (handled) gameState.showMessage(0, "\u63a2\u9669\u961f\u56de\u6765\u4e86");
                }
            } else if (squad.cargo == 2) {
                // A triggered sub-event resolves after 40 ticks.
                squad.ammo += 1;
                if (squad.ammo >= 40) {
                    City city = gameState.cities[squad.slots[0]];
                    String label = squad.toCommand().label();
                    String logLine = label + "\t" + gameState.buildings[squad.health].name + "\t" + gameState.stats.texts[0];
                    city.unlocked = true;
                    gameState.selectedCity = city.recordId;
                    // busyFlag is held at 1 for the dispatches below and cleared before the
                    // values[26] update.
                    gameState.busyFlag = 1;
                    boolean handled;
                    if (!city.hasFlag(4)) gameState.setFlag(112, logLine);
                    if (city.upkeepTable.length > 0)
                        gameState.dispatch(city.upkeepTable, false, logLine, 0);
                    // This branch runs only when rewardTable is non-empty and not affordable. An
                    // empty or affordable table takes the else branch.
                    if (city.rewardTable.length > 0 && !gameState.canAfford(city.rewardTable)) {
                        gameState.dispatch(city.capacityTable, false, logLine, 0);
                        if (!city.hasFlag(2)) {
                            squad.addOrder(city.recordId, 0);
                            handled = false;
                        } else handled = false;
                    } else {
                        if (city.tier == -1) {
                            gameState.dispatch(city.effectTable, false, logLine, 0);
                            if (!city.hasFlag(2)) {
                                city.progress += 1;
                                squad.addOrder(city.recordId, 1);
                            }
                        } else {
                            Building bld = gameState.buildings[city.tier];
                            if (bld.state == 0) bld.setState(1);
                            String label2 = label + "\t" + bld.name;
                            gameState.dispatch(city.effectTable, false, label2, 0);
                            gameState.setFlag(107, label2);
                            pendingDialog = new Dialog(35);
                            pendingDialog.requestId = 100;
                            pendingDialog.building = bld;
                            pendingDialog.cityId = city.recordId;
                            pendingDialog.squad = squad;
                            pendingDialog.city = city;
                            findSlotOf(pendingDialog);
                        }
                        handled = true;
                    }
                    gameState.busyFlag = 0;
                    // values[26] moves by the sign of city.slot only on the handled path. An
                    // unhandled city with flag 1 resets the squad instead.
                    if (handled) {
                        if (city.slot > 0) gameState.stats.values[26]++;
                        else if (city.slot < 0) gameState.stats.values[26]--;
                    } else if (city.hasFlag(1)) squad.reset();
                    // cargo returns to 0 on every path, so the squad resumes on the next tick.
                    squad.cargo = 0;
                }
            }
        }

        // 周切换或跨过正午时刷新格子状态
        if (prevWeek != gameState.stats.values[2] || (prevTime < 43200 && 43200 <= gameState.stats.values[3])) {
            Tile[] rallyTiles = gameState.map.getCellsByType(50593920);
            int k;
            for (k = 0; k < rallyTiles.length; k++) {
                // Only idle rally tiles with no target index are set to state 10 for 80 ticks.
                if (!rallyTiles[k].isBusy() && rallyTiles[k].getTargetIndex() == -1) {
                    rallyTiles[k].state = 10;
                    rallyTiles[k].stateTimer = 80;
                }
            }
            Tile[] spawnTiles = gameState.map.getCellsByType(54823040);
            for (k = 0; k < spawnTiles.length; k++) {
                int n;
                if (!spawnTiles[k].isBusy()) {
                    // Breaks on the first in-bounds neighbour whose unit has flag 16384. Reaching
                    // the end of the loop means none was found.
                    for (n = 0; n < GameSession.NEIGHBOR_OFFSETS.length; n++) {
                        int nx = spawnTiles[k].col + GameSession.NEIGHBOR_OFFSETS[n][0];
                        int ny = spawnTiles[k].row + GameSession.NEIGHBOR_OFFSETS[n][1];
                        if (gameState.map.inBounds(nx, ny) && gameState.map.cells[ny][nx].unitHasFlag(16384)) break;
                    }
                    if (n == GameSession.NEIGHBOR_OFFSETS.length) {
                        spawnTiles[k].state = 6;
                        spawnTiles[k].stateTimer = 40;
                    }
                }
            }
        }

    }

    private void processPending(int index) {
        // Sorts only the first commandCount[0] entries of commands[0].
        if (commandCount[0] > 0)
            sortPathsByCost(commands[0], 0, commandCount[0] - 1);
    }

    // 把 (px, py) 转换成槽位 {列, 行}，未命中返回 null
    private int[] hitTestSlot(int px, int py) {
        // Centres a 240 by 240 area on the screen.
        int originX = (spriteDrawer.getScaledWidth() - 240) / 2;
        int originY = (spriteDrawer.getScaledHeight() - 240) / 2;
        int baseX = originX + 175 + slotGrid.length * 10;
        for (int i = 0; i < slotGrid.length; i++) {
            for (int j = 0; j < slotGrid[i].length; j++) {
                // Each row sits 24 px higher and 15 px further left, and each column 50 px further
                // left.
                int cellX = baseX - (i * 15 + j * 50);
                int cellY = originY + 143 - i * 24 - 5;
                int extraW = 0;
                // The first row is 40 px taller (65 in all). The last row is also 65 tall but
                // grows upward by 40.
                if (i == 0) extraW = 40;
                int dy;
                if (i == slotGrid.length - 1) {
                    dy = -40;
                    extraW = 40;
                } else dy = 0;
                // The first column is 90 wide. The last column is 90 wide and grows 40 px to the
                // left.
                int w = (j == 0) ? 40 : 0;
                int dx;
                if (j == slotGrid[i].length - 1) {
                    w = 40;
                    dx = -40;
                } else dx = 0;
                w += 50;
                extraW += 25;
                // The point is tested as a 1 by 1 rectangle. With 3 rows on a 240 by 240 screen,
                // cell (0,0) starts at x 180 and y 115.
                if (RectUtil.rectsOverlap(dx + (cellX - 25), cellY - 23 + dy, w, extraW, px, py, 1, 1))
                    return new int[]{j, i};
            }
        }
        return null;
    }

    // ---- view, camera, header, piece layout, selection ----
    /**
     * The unit's bonus is added once for every selected tile that canAttackFrom accepts for that
     * unit's id.
     */
    private int countMatchingCells(int unitIndex) {
        Vector cells = this.cellsUnderSelection();
        int total = 0;

        for(int k = 0; k < cells.size(); ++k) {
            int[] pos = (int[])cells.elementAt(k);
            Tile tile = this.gameState.map.cells[pos[1]][pos[0]];
            if(this.canAttackFrom(this.gameState.techs[unitIndex].unitId, tile.col, tile.row)) {
                total += this.gameState.techs[unitIndex].cityBonus;
            }
        }

        return total;
    }

    private void centerCursorOn(int x, int y) {
        TileMap map = this.gameState.map;
        int maxX = map.minX + map.width;
        int maxY = map.minY + map.height;
        // cursorX2/cursorY2 is the view's top-left corner, clamped so the whole view stays on the
        // map. values[14]/[15] becomes the view centre. For example, with map.x 0, width 1000 and a
        // view 240 wide, x is limited to 0..760 and the centre to x + 120.
        this.cursorX2 = GameSession.clampInt(x, map.minX, maxX - this.toScreenX());
        this.cursorY2 = GameSession.maxInt(y, map.minY);
        this.cursorY2 = GameSession.minInt(this.cursorY2, maxY - this.toScreenY());
        this.gameState.stats.values[14] = this.cursorX2 + this.toScreenX() / 2;
        this.gameState.stats.values[15] = this.cursorY2 + this.toScreenY() / 2;
    }

    private int sumCellValues(int type) {
        Vector cells = this.cellsUnderSelection();
        int total = 0;

        for(int k = 0; k < cells.size(); ++k) {
            int[] pos = (int[])cells.elementAt(k);
            Tile tile = this.gameState.map.cells[pos[1]][pos[0]];
            if(tile.getUnitId() == type) {
                total += tile.getArmor();
            }
        }

        return total;
    }

    private void updateViewMode(int target) {
        this.clampBounds[0] = this.getIconSize();
        this.clampBounds[1] = 200;
        int[] bounds = this.clampBounds;
        // This clamps to at most 200, while render allows up to 240.
        int newMode = GameSession.clampInt(target, bounds[0], bounds[1]);
        if(newMode != this.frame2) {
            int oldW = this.toScreenX();
            int oldH = this.toScreenY();
            this.frame2 = newMode;
            // The corner moves by half the size change, so the centre stays put. For example, a width
            // change from 240 to 200 shifts the corner right by 20.
            this.centerCursorOn(this.cursorX2 - (this.toScreenX() - oldW) / 2, this.cursorY2 - (this.toScreenY() - oldH) / 2);
            this.resetBounds();
        }

    }

    private void rebuildPieceGroups() {
        int r;
        this.gameState.allySquads.removeAllElements();
        for(r = 0; r < this.slotGrid.length; ++r) {
            RowLayout layout = new RowLayout();
            layout.units = new Vector();

            for(int c = 0; c < this.slotGrid[r].length; ++c) {
                if(this.slotGrid[r][c] != null) {
                    Unit unit = this.slotGrid[r][c];
                    unit.lane = layout;
                    layout.units.addElement(unit);
                }
            }

            // Rows with no units are skipped. The later loop renumbers index so that frontRows
            // indexes run 0, 1, 2 with no gaps.
            if(layout.units.size() != 0) {
                layout.state = 0;
                layout.row = r;
                layout.limit = 0;
                layout.arrange();
                this.gameState.allySquads.addElement(layout);
            }
        }

        this.gameState.enemySquads = this.buildRowsFromSlots(this.gameState.enemies, this.slotGrid);

        RowLayout layout;
        for(r = 0; r < this.gameState.allySquads.size(); ++r) {
            layout = (RowLayout)this.gameState.allySquads.elementAt(r);
            layout.row = r;
            layout.arrange();
        }

        for(r = 0; r < this.gameState.enemySquads.size(); ++r) {
            layout = (RowLayout)this.gameState.enemySquads.elementAt(r);
            layout.row = r;
            layout.arrange();
        }

        this.savePieceLayout();

        for(r = 0; r < this.gameState.units.size(); ++r) {
            Unit unit = (Unit)this.gameState.units.elementAt(r);
            // Each field unit's attack is reset from its info after the layout is saved.
            unit.hp = unit.getUnitType().getMaxHp();
        }

        this.setMode(3);
    }

    // Saved as "stageId\tcolumn,row,unitId&column,row,unitId...".
    private void savePieceLayout() {
        String layoutText = "";

        for(int r = 0; r < this.slotGrid.length; ++r) {
            for(int c = 0; c < this.slotGrid[r].length; ++c) {
                if(this.slotGrid[r][c] != null) {
                    if(layoutText.length() > 0) {
                        layoutText = layoutText + "&";
                    }

                    layoutText = layoutText + c + "," + r + "," + this.slotGrid[r][c].getUnitType().recordId;
                }
            }
        }

        this.gameState.stats.texts[GameSession.dataOffset + 6] = this.currentStage.recordId + "\t" + layoutText;
        this.gameState.saveGame();
    }

    /**
     * Returns true only when the saved text names the current stage, has exactly one entry per
     * deploy unit, and every unit id is found among them. Any failure returns before slotGrid is
     * touched, so a partial layout is never applied. A malformed number makes Integer.parseInt
     * throw NumberFormatException, which is not caught here.
     */
    private boolean restorePieceLayout() {
        boolean restored = false;
        String saved = this.gameState.stats.texts[GameSession.dataOffset + 6];
        if(saved.length() != 0) {
            String[] parts = StringUtil.split(saved, "\t");
            if(parts.length >= 2 && Integer.parseInt(parts[0]) == this.currentStage.recordId) {
                String[] entries = StringUtil.split(parts[1], "&");
                if(entries.length == this.gameState.allies.size()) {
                    int[] dims = new int[]{entries.length, 2};
                    int[][] positions = (int[][])Array.newInstance(Integer.TYPE, dims);
                    Unit[] units = new Unit[entries.length];

                    for(int i = 0; i < entries.length; ++i) {
                        String[] fields = StringUtil.split(entries[i], ",");
                        positions[i] = new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                        int unitId = Integer.parseInt(fields[2]);
                        boolean found = false;

                        for(int j = 0; j < this.gameState.allies.size(); ++j) {
                            Unit candidate = (Unit)this.gameState.allies.elementAt(j);
                            if(candidate.getUnitType().recordId == unitId) {
                                units[i] = candidate;
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            return false;
                        }
                    }

                    // The grid is gridColumns rows by 4 columns. Saved column and row values must
                    // fit inside it, or the store below throws ArrayIndexOutOfBoundsException.
                    int[] gridDims = new int[]{this.gridColumns, 4};
                    this.slotGrid = (Unit[][])Array.newInstance(Unit.class, gridDims);

                    for(int i = 0; i < positions.length; ++i) {
                        // positions[i] holds {column, row}, while slotGrid is indexed [row][column].
                        this.slotGrid[positions[i][1]][positions[i][0]] = units[i];
                    }

                    restored = true;
                }
            }
        }

        return restored;
    }

    // Only a kind 2 step lets the next queued step run in the same call.
    private void processPathQueue() {
        // Kinds 0, 1, 3, 4 and 5 are removed and end the call. Kind 2 only sets the animating flag,
        // so the loop goes on to the next step. Any other kind stays at the head and also ends the
        // call.
        while(this.animQueue.size() > 0) {
            int[] step = this.animQueue.size() == 0?null:(int[])this.animQueue.firstElement();
            int kind = step[0];
            if(kind == 1) {
                this.findSlotOf(Dialog.create(step[1]));
                this.animQueue.removeElementAt(0);
                break;
            }

            if(kind == 0) {
                this.gameState.minInt(step[1], this.gameState.stats.values[0]);
                this.animQueue.removeElementAt(0);
                break;
            }

            if(kind == 2) {
                this.animating = step[1] == 1;
                this.animQueue.removeElementAt(0);
            } else {
                if(kind == 3) {
                    this.acceptsEvent(this.gameState.map.cells[step[2]][step[1]]);
                    this.animQueue.removeElementAt(0);
                } else if(kind == 4) {
                    this.enterStage(step[1], step[2], false);
                    this.animQueue.removeElementAt(0);
                } else if(kind == 5) {
                    this.animQueue.removeElementAt(0);
                }

                break;
            }
        }

    }

    private boolean stepCameraMotion() {
        int step;
        int diagonalStep;
        boolean edgeTouched;
        // Scroll speed rises the longer a direction is held. Up to 3 frames it moves 3 straight or 4
        // diagonal, up to 20 frames 6 or 8, and after that 12 or 10. fieldCount resets to 0 on any
        // frame with no movement.
        if(this.fieldCount <= 3) {
            step = 3;
            diagonalStep = 4;
        } else if(this.fieldCount <= 20) {
            step = 6;
            diagonalStep = 8;
        } else {
            step = 12;
            diagonalStep = 10;
        }

        boolean dirUp = this.input2.isKeyDown(131072);
        boolean dirDown = this.input2.isKeyDown(524288);
        boolean dirLeft = this.input2.isKeyDown(65536);
        boolean dirRight = this.input2.isKeyDown(262144);
        // Without keys, touching near a screen edge scrolls the view.
        if(!dirUp && !dirDown && !dirLeft && !dirRight && (this.mode == 1 || this.mode == 4 || this.mode == 2) && spriteDrawer.isSelected(17, 0) && !this.dragStarted && this.cutsceneDone) {
            int px = spriteDrawer.getTouchX();
            int py = spriteDrawer.getTouchY();
            int rightEdge = viewWidth;
            int bottomEdge = viewHeight - 22;
            if(py < 48) {
                dirUp = true;
            }

            rightEdge += 0;
            if(px > rightEdge - 24) {
                dirRight = true;
            }

            if(py > bottomEdge + 24 - 24) {
                dirDown = true;
            }

            if(px < 24) {
                dirLeft = true;
            }

            edgeTouched = dirUp || dirRight || dirDown || dirLeft;
        } else {
            edgeTouched = false;
        }

        int dx;
        int dy;
        // A diagonal moves half as far vertically as horizontally. For example, a step of 10 gives
        // dx = 10 and dy = 5.
        if(dirRight && dirUp) {
            dx = diagonalStep / 1;
            dy = -diagonalStep / 2;
        } else if(dirRight && dirDown) {
            dx = diagonalStep / 1;
            dy = diagonalStep / 2;
        } else if(dirLeft && dirUp) {
            dx = -diagonalStep / 1;
            dy = -diagonalStep / 2;
        } else if(dirLeft && dirDown) {
            dx = -diagonalStep / 1;
            dy = diagonalStep / 2;
        } else if(dirUp) {
            dy = -step;
            dx = 0;
        } else if(dirDown) {
            dx = 0;
            dy = step;
        } else if(dirRight) {
            dx = step;
            dy = 0;
        } else if(dirLeft) {
            dx = -step;
            dy = 0;
        } else {
            dy = 0;
            dx = 0;
        }

        int oldX = this.gameState.stats.values[14];
        int oldY = this.gameState.stats.values[15];
        if(dx == 0 && dy == 0) {
            this.fieldCount = 0;
            // Once input stops, camera acts as a velocity that shrinks by 1.75 each frame and snaps
            // to 0 below 0.5. cameraTarget collects the fractions so that only whole pixels are
            // applied. For example, x = 7 moves 7 and leaves 4 for the next frame.
            if(this.camera.x != 0.0F || this.camera.z != 0.0F) {
                this.cameraTarget.add(this.camera.x, this.camera.y, this.camera.z);
                this.camera.set(this.camera.x / 1.75F, this.camera.y / 1.75F, this.camera.z / 1.75F);
                if(Math.abs(this.camera.x) < 0.5F) {
                    this.camera.x = 0.0F;
                }

                if(Math.abs(this.camera.z) < 0.5F) {
                    this.camera.z = 0.0F;
                }

                int moveX = (int)this.cameraTarget.x;
                int moveZ = (int)this.cameraTarget.z;
                this.cameraTarget.add(-moveX, 0.0F, -moveZ);
                if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                    this.centerCursorOn(moveX + this.cursorX2, moveZ + this.cursorY2);
                } else {
                    this.placeCursor(moveX + this.gameState.stats.values[14], moveZ + this.gameState.stats.values[15]);
                }

                if(this.camera.x == 0.0F && this.camera.z == 0.0F) {
                    // Both the end of the glide and any real move hold pauseTicks at 40. Idle frames
                    // count it down and never below 0.
                    this.pauseTicks = 40;
                } else if(this.mode == 0 || this.mode == 5) {
                    this.pauseTicks = 0;
                }

                return true;
            }
        } else {
            ++this.fieldCount;
            if(edgeTouched) {
                TileMap map = this.gameState.map;
                int maxX = map.minX + map.width;
                int maxY = map.minY + map.height;
                // Edge scrolling clamps the centre point to 6 inside the map's far edge and shifts the
                // view corner by the same delta.
                this.gameState.stats.values[14] = GameSession.clampInt(this.gameState.stats.values[14] + dx, map.minX, maxX - 6);
                this.gameState.stats.values[15] = GameSession.clampInt(this.gameState.stats.values[15] + dy, map.minY, maxY - 6);
                this.cursorX2 = GameSession.clampInt(dx + this.cursorX2, map.minX, maxX - this.toScreenX());
                this.cursorY2 = GameSession.maxInt(this.cursorY2 + dy, map.minY);
                this.cursorY2 = GameSession.minInt(this.cursorY2, maxY - this.toScreenY());
            } else {
                this.placeCursor(dx + this.gameState.stats.values[14], dy + this.gameState.stats.values[15]);
            }

            this.camera.set(0.0F, 0.0F, 0.0F);
        }

        boolean moved = oldX != this.gameState.stats.values[14] || oldY != this.gameState.stats.values[15];
        if(moved) {
            this.pauseTicks = 40;
        } else {
            this.pauseTicks = GameSession.maxInt(this.pauseTicks - 1, 0);
        }

        return moved;
    }

    private void drawCalendarOverlay() {
        Canvas2 canvas = this.input2.beginOffscreen(this.gameState.headerCanvas);
        Font font = canvas.getFont();
        OffscreenBuffer tileImage = this.gameState.uiSprites.images[this.gameState.uiSprites.sprites[5].getFrame(0, 0)[1]];
        // The header is repainted in full only when localized strings are off and the displayed year
        // reaches three digits. Setting the drawn values to -1 forces every field to be drawn again.
        if(!LocaleStrings.isEnglish() && this.drawnYear != this.gameState.stats.values[0] && this.drawnYear + 1 < 100 && 100 <= this.gameState.stats.values[0] + 1) {
            this.drawnYear = -1;
            this.drawnMonth = -1;
            this.drawnWeek = -1;
            this.drawnMoney = -1L;
            this.drawnTime = -1;
            canvas.setColor(Canvas2.rgb(0, 0, 0));
            canvas.fillRect(0.0F, 0.0F, this.gameState.headerBitmap.getWidth(), this.gameState.headerBitmap.getHeight());
            int[] tileInfo = this.gameState.uiSprites.sprites[5].getFrame(0, 0);
            canvas.drawRegion(tileImage, 0.0F, 0.0F, 0, 0, 26, tileInfo[5]);

            int segment;
            for(int x = 26; x < spriteDrawer.getScaledWidth(); x += segment) {
                // The first 26 px and the last 2 px of the source frame are drawn once. The middle
                // part, tileInfo[4] - 28 wide, is repeated to fill the screen width, and each piece is
                // at least 1 px and never past the edge.
                segment = GameSession.clampInt(tileInfo[4] - 2 - 26, 1, spriteDrawer.getScaledWidth() - x);
                canvas.drawRegion(tileImage, x, 0.0F, 26, 0, segment, tileInfo[5]);
            }

            canvas.drawRegion(tileImage, spriteDrawer.getScaledWidth() - 2, 0.0F, tileInfo[4] - 2, 0, 2, tileInfo[5]);
        }

        int shift;
        // A three-digit year takes 10 px, so the money backdrop narrows by the same amount.
        if(!LocaleStrings.isEnglish() && 100 <= this.gameState.stats.values[0] + 1) {
            shift = 10;
        } else {
            shift = 0;
        }

        canvas.drawRegion(tileImage, 4.0F, 4.0F, 4, 4, 122, 16);
        this.gameState.uiSprites.sprites[76].draw(canvas, 3.0F, 3.0F, this.gameState.uiSprites.images, GameSession.monthIcon(this.gameState.stats.values[1]));
        canvas.setColor(Canvas2.rgb(30, 8, 146));
        canvas.drawString(this.format("<0>\u5e74<1>\u6708<2>\u5468", StringUtil.pad(String.valueOf(this.gameState.stats.values[0] + 1), 2, ' ') + '\t' + StringUtil.pad(String.valueOf(this.gameState.stats.values[1] + 1), 2, ' ', false) + '\t' + String.valueOf(this.gameState.stats.values[2] + 1)), 104.0F, 6.0F, 4);
        // Multiplying before dividing keeps precision. For example, values[3] = 43200 gives 302400 /
        // 86400 = 3, so y = 3 * 2 + 4 = 10.
        this.gameState.uiSprites.draw(canvas, 109.0F, this.gameState.stats.values[3] * 7 / 86400 * 2 + 5 - 1, 83);
        canvas.drawRegion(tileImage, spriteDrawer.getScaledWidth() - 7 - 100 + shift, 4.0F, 122, 4, 100 - shift, 16);
        // A negative amount is drawn in red.
        if(this.gameState.stats.extras[0] >= 0L) {
            canvas.setColor(Canvas2.rgb(30, 8, 146));
        } else {
            canvas.setColor(Canvas2.rgb(200, 0, 0));
        }

        String moneyText = this.formatMoney("\u4e07\u5143", this.gameState.stats.extras[0]);
        canvas.drawString(moneyText, spriteDrawer.getScaledWidth() - 8 - font.stringWidth(moneyText), 6.0F);
        this.input2.endOffscreen(canvas);
    }

    private void redrawHighlight() {
        // Only a change of the view corner triggers a redraw. lastTargetX == Integer.MAX_VALUE
        // forces a full repaint below the 24-px header.
        if(this.lastTargetX != this.cursorX2 || this.lastTargetY != this.cursorY2) {
            Canvas2 canvas = this.input2.beginOffscreen(this.bgCanvas);
            int savedViewWidth = viewWidth;
            int savedViewHeight = viewHeight;

            try {
                // The static view size is overridden for drawMap and restored in finally, even if
                // drawing throws.
                viewWidth = this.toScreenX();
                viewHeight = this.toScreenY();
                int[][] regions;
                if(this.lastTargetX == Integer.MAX_VALUE) {
                    regions = new int[][]{{0, 24, viewWidth, viewHeight}};
                    if(this.gameState.stats.values[40] == 1) {
                        this.bgImage.clear(0, 0, 0, 0);
                    }
                } else {
                    int dx = this.lastTargetX - this.cursorX2;
                    int dy = this.lastTargetY - this.cursorY2;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int offX = 0;
                    int offY = 24;
                    int vw = viewWidth;
                    int vh = viewHeight;
                    // The part still visible after the scroll is copied, shifted by the delta, and only
                    // the newly exposed strips are redrawn. For example, dx = -5 redraws a 5-px strip
                    // at the right edge.
                    int regionW = vw - absX;
                    if(dx < 0) {
                        offX = absX + 0;
                    }

                    int regionH = vh - absY;
                    if(dy < 0) {
                        offY = absY + 24;
                    }

                    // The back buffer receives the shifted old picture, then the two buffers swap.
                    OffscreenBuffer oldBuf = this.backBuffer;
                    Canvas2 oldCanvas = this.backCanvas;
                    OffscreenBuffer newBuf = this.bgImage;
                    Canvas2 newCanvas = this.bgCanvas;
                    if(this.gameState.stats.values[40] == 1) {
                        oldBuf.clear(0, 0, 0, 0);
                    }

                    oldCanvas.drawRegion(newBuf, offX + dx, offY + dy, offX, offY, regionW, regionH);
                    this.bgImage = oldBuf;
                    this.bgCanvas = oldCanvas;
                    this.backBuffer = newBuf;
                    this.backCanvas = newCanvas;
                    // The canvas begun at entry is ended, and the one drawn on from here is begun.
                    this.input2.endOffscreen(canvas);
                    canvas = this.input2.beginOffscreen(this.bgCanvas);
                    if(dy < 0) {
                        // When dy < 0, the bottom strip is redrawn 38 rows taller than the scroll
                        // distance.
                        absY += 38;
                    }

                    Vector strips = new Vector();
                    if(dx < 0) {
                        strips.addElement(new int[]{viewWidth - absX, 24, absX, viewHeight});
                    } else if(dx > 0) {
                        strips.addElement(new int[]{0, 24, absX, viewHeight});
                    }

                    if(dy < 0) {
                        strips.addElement(new int[]{0, viewHeight + 24 - absY, viewWidth, absY});
                    } else if(dy > 0) {
                        strips.addElement(new int[]{0, 24, viewWidth, absY});
                    }

                    regions = new int[strips.size()][];

                    for(int i = 0; i < strips.size(); ++i) {
                        regions[i] = (int[])strips.elementAt(i);
                    }
                }

                this.lastTargetX = this.cursorX2;
                this.lastTargetY = this.cursorY2;

                for(int i = 0; i < regions.length; ++i) {
                    int[] region = regions[i];
                    canvas.setClip((float)region[0], (float)region[1], (float)region[2], (float)region[3]);
                    Sprite.setClip(region[0], region[1], region[2], region[3]);
                    this.drawMap(canvas, region[0], region[1], region[2], region[3]);
                    Sprite.clearClip();
                    canvas.clearClip();
                }
            } finally {
                this.input2.endOffscreen(canvas);
                viewWidth = savedViewWidth;
                viewHeight = savedViewHeight;
            }

        }
    }

    private int[] currentCursorCell() {
        int[] cell = this.gameState.worldToTile(this.gameState.stats.values[14], this.gameState.stats.values[15]);
        // This fills and returns the shared cellCounts array, so the next call overwrites what an
        // earlier caller holds.
        System.arraycopy(cell, 0, this.cellCounts, 0, cell.length);
        return this.cellCounts;
    }

    private Vector cellsUnderSelection() {
        int[] current = this.currentCursorCell();
        Vector result = new Vector();
        // cursorX == -1 means no anchor, and the result is empty.
        if(this.cursorX != -1) {
            int minX = GameSession.minInt(this.cursorX, current[0]);
            int minY = GameSession.minInt(this.cursorY, current[1]);
            int maxX = GameSession.maxInt(this.cursorX, current[0]);
            int maxY = GameSession.maxInt(this.cursorY, current[1]);
            int dir;
            // The selection is a single straight line. If it is wider than tall, it runs along row
            // cursorY with dir 4. Otherwise, including equal spans, it runs down column cursorX
            // with dir 0.
            if(maxX - minX > maxY - minY) {
                minY = this.cursorY;
                dir = 4;
                maxY = minY;
            } else {
                minX = this.cursorX;
                maxX = this.cursorX;
                dir = 0;
            }

            for(; minY <= maxY; ++minY) {
                for(int x = minX; x <= maxX; ++x) {
                    // Only in-bounds tiles of kind 2 that have an occupant are listed, each as {x, y,
                    // dir}.
                    if(x >= 0 && x < this.gameState.map.getCellColumns() && minY >= 0 && minY < this.gameState.map.getCellRows() && this.gameState.map.areaType(x, minY) == 2) {
                        Tile tile = this.gameState.map.cells[minY][x];
                        if(tile.getUnit() != null) {
                            result.addElement(new int[]{tile.col, tile.row, dir});
                        }
                    }
                }
            }
        }

        return result;
    }

    private void resetSelectionBuffers() {
        for(int i = 0; i <= 0; ++i) {
            this.commandCount[0] = 0;
        }

    }

    public final void buildCellCosts() {
        this.cellArray = this.gameState.map.getCellsByType(4194304);
        // cellCosts runs parallel to cellArray and holds the costs as they were when this ran.
        this.cellCosts = new int[this.cellArray.length];

        for(int i = 0; i < this.cellArray.length; ++i) {
            this.cellCosts[i] = this.cellArray[i].getPressure();
        }

    }

    @Override
    public final int getValue(int key, int arg) {
        // The low 16 bits of key are dropped before matching, and the masked key is what super
        // receives.
        int masked = ~'\uffff' & key;
        int value;
        switch(masked) {
        case 131072:
            value = this.flags;
            break;
        case 786432:
            value = this.actionState;
            break;
        default:
            value = super.getValue(masked, arg);
        }

        return value;
    }

    public final void resetPending() {
        // -1 in both fields marks that no route is cached.
        this.cachedRouteY = -1;
        this.cachedRouteX = -1;
    }

    public final void acceptsEvent(Tile tile) {
        this.hoverUnit = null;
        this.hoverUnit2 = null;
        this.focusCell = tile;
        this.arrivalStep = 0;
        this.anchorX = this.gameState.stats.values[14];
        this.anchorY = this.gameState.stats.values[15];
        this.setMode(5);
        this.dialogOpen = false;
    }

    @Override
    public final void render(Canvas2 canvas) {
        // The view size is recomputed every frame, excluding the 24-px header.
        viewWidth = spriteDrawer.getScaledWidth();
        viewHeight = spriteDrawer.getScaledHeight() - 24;
        // dragStartX is 2 only while drawTown runs and is left at -1 afterwards.
        this.dragStartX = 2;
        this.dragStartY = 0;
        int clamped = GameSession.clampInt(this.frame2, this.getIconSize(), 240);
        if(clamped != this.frame2) {
            this.updateViewMode(clamped);
        }

        this.drawTown(canvas);
        this.dragStartX = -1;
    }

    public final void drawMap(Canvas2 canvas, Tech tech, int x, int y, int index) {
        SpriteSet renderer = this.gameState.tileSprites;
        // An iconIndex of 100 or more selects the extra sheet, and the frame is the remainder. For
        // example, 137 draws frame 37 of extraIconSheet.
        if(tech.spriteIndex >= 100) {
            renderer = this.gameState.dataSprites;
        }

        renderer.sprites[tech.spriteIndex % 100].draw(canvas, x, y, renderer.images, 0);
    }


    // ---- draw list ----
    private void renderCommands (Canvas2 g) {
        // draw commands
        int layer = 0;
        // Only entries below commandCount are drawn, so slots past it in the list are ignored. Each
        // entry holds an opcode in c[0], an index in c[1], a sprite in c[3], a frame in c[4], x and y
        // in c[5] and c[6]. Opcodes with no case draw nothing.
        int cc = commandCount[layer];
        int[][] list = commands[layer];
        GameSession v = gameState;
        for (int i = 0; i < cc; i++) {
            int[] c = list[i];
            switch (c[0]) {
                case 0: // draw sprite from the object sheet
                    v.art.sprites[c[3]].draw(g, c[5], c[6], v.art.images, c[4]);
                    break;

                case 1: { // draw unit
                    Unit u = (Unit) v.units.elementAt(c[1]);
                    Building bt = u.getUnitType();

                    if(u.role == 2 || u.role == 3){
                        // flag is on when the type has flag 4, a unit type, and the unit faces 2 or 3
                        boolean alsoFlag = false;
                        if(bt.hasFlag(4) && bt.unitType != -1){
                            if(u.direction == 2 || u.direction == 3){
                                alsoFlag = true;
                            }
                        }
                        v.drawUnit(g, c[5], c[6], c[3], c[4], u.role, u.getUnitType(), 0, -1, false, 0, alsoFlag);

                        // draw carried stack, one marker per 5
                        if(GameSession.stackCount(u.cargo) > 0){
                            int halfOffset = 0;
                            // one pixel lower for frames 3-5 and 9-11
                            int frame = c[4] % u.getSpriteSet().sprites[u.getFrame()].frameCount();
                            if( (3 <= frame && frame <= 5) || (9 <= frame && frame <= 11) ){
                                halfOffset = 1;
                            }

                            int num = GameSession.stackCount(u.cargo);
                            int row = 0;
                            while(num > 0){
                                // Markers stack 6 pixels apart, one per 5 carried, and the frame offset is capped
                                // at 4*4. For example, 12 carried draws three markers with offsets 4, 4 and 1
                                // (times 4).
                                v.art.sprites[9].draw(g, c[5], c[6] + halfOffset - row*6, v.art.images, u.direction + GameSession.minInt(num-1, 4)*4);
                                num -= 5;
                                row++;
                            }
                        }

                    } else {
                        boolean reverse = false;
                        // Team 1 is mirrored, and being halted flips whichever way the unit would face.
                        if(u.role == 1) reverse = true;
                        if(u.retreating) reverse = !reverse;
                        v.drawUnit(g, c[5], c[6], c[3], c[4], u.role, u.getUnitType(), 0, -1, false, 0, reverse);
                    }
                }
                break;

                case 2: { // draw building sprite
                    SpriteSet lb = v.tileSprites;
                    // c[1] encodes a tile as ty*100 + tx, so 1203 gives tx 3 and ty 12. This only holds for
                    // x below 100.
                    int tx = c[1] % 100;
                    int ty = c[1] / 100;
                    // shaded when options 31 and 40 are both on
                    boolean block_outerspace = false;
                    if(v.map.areaType(tx, ty) == 1 || !v.map.visible[ty][tx]){
                        block_outerspace = true;
                    }
                    if(v.stats.values[31] == 0
                        || v.stats.values[40] == 0) block_outerspace = false;
                    if(block_outerspace) g.setBlendMode(0, 128, 0);
                    // A sprite number of 100 or more selects the alternate sheet with the remainder as the
                    // index, so 105 is sprite 5 there.
                    if(c[3] >= 100){
                        lb = v.dataSprites;
                    }
                    if(c[7] == -1){
                        lb.sprites[c[3]%100].draw(g, c[5], c[6], lb.images, c[4]);
                    } else {
                        lb.sprites[c[3]%100].drawVariant(g, c[5], c[6], lb.images, c[4], c[7]);
                    }

                    // This restores the default blend after shaded drawing; every setBlend here is paired
                    // with this reset.
                    if(block_outerspace) g.setBlendMode(0, 255, 0);
                    Tile t = v.map.cells[c[1]/100][c[1]%100];
                    // marker on flagged tiles without occupants
                    if(t.unitHasFlag(32768) && t.occupants.size() == 0){
                        v.art.draw(g, c[5]+20, c[6], 12);
                    }

                    // draw stock bar
                    if(t.unitHasFlag(50593792) && t.getTargetIndex() != -1){
                        Tech tech = t.getUnit();
                        int[] ti = v.tileSprites.sprites[t.getUnit().spriteIndex].getFrame(t.getLevelValue(), 0);
                        int count = t.getStock(t.getTargetIndex());
                        // The count is multiplied before dividing, so integer division keeps the fraction. For
                        // example, count 3, height 20 and attack 6 gives a 10-pixel bar.
                        int barHeight = count * ti[5]/tech.attack;
                        if(barHeight > 0) {
                            g.setColor(Canvas2.rgb(255, 120, 120));
                            g.fillRect(c[5] + ti[6], c[6] + ti[7] + ti[5] - barHeight, ti[4], barHeight);
                        }
                    }
                }
                break;

                case 3: // draw sprite from the object sheet
                    v.art.sprites[c[3]].draw(g, c[5], c[6], v.art.images, c[4]);
                    break;

                case 4: // draw sprite from the tile sheet
                    v.tileSprites.sprites[c[3]].draw(g, c[5], c[6], v.tileSprites.images, c[4]);
                    break;

                case 5: { // draw charge effect
                    Tile t = v.map.cells[c[1]/100][c[1]%100];
                    if(t.chargeTicks < 50){
                        int height = 20 * t.chargeTicks;
                        // Width ramps from 1 at 10 ticks to 22 at 21 ticks. The green channel climbs by 8/20
                        // per tick, so 25 ticks gives 42. From 40 ticks the color is white, and nothing is
                        // drawn from 50 on.
                        int width = GameSession.clampInt((t.chargeTicks-10)*2, 1, 22);
                        if(height > 0){
                            int r = GameSession.minInt((32), 255);
                            int gr = GameSession.minInt((32) + (t.chargeTicks*8)/20, 255);
                            int b = GameSession.minInt((32), 255);
                            if(t.chargeTicks > 39){
                                r = gr = b = 255;
                            }
                            g.setColor(Canvas2.rgb(r, gr, b));
                            g.clipRect(c[5]+8, c[6]+16-height - 20, width, height);
                            v.art.sprites[26].draw(g, c[5]+8, c[6]+8, v.art.images, 0);
                            g.restore();
                            g.clipRect(c[5]+32-width, c[6]+16-height - 20, width, height);
                            v.art.sprites[26].draw(g, c[5]+8, c[6]+8, v.art.images, 0);
                            g.restore();
                        }
                    }
                }
                break;

                case 6: { // draw unit tinted red
                    Unit u = (Unit) v.units.elementAt(c[1]);
                    v.drawUnitColored(g, c[5], c[6], c[3], c[4], u.role, u.getUnitType(), true, Canvas2.rgb(255, 0, 0));
                }
                break;

                case 7: {// draw sprite clipped to the view; sprite 11 is blended by level c[1]
                    if(c[3] == 11){
                        int r = 255;
                        int gr = 0;
                        if(c[1] == 0){
                            gr = 255;
                        } else if (c[1]== 1){
                            gr = 128;
                        } else if (c[1] >= 10){
                            // Levels 2 to 9 stay pure red. From 10, red drops 42 per level: level 13 gives red
                            // 129 and green 126, and level 17 onward is fully green.
                            r = GameSession.clampInt(255-(c[1]-10)*42, 0, 255);
                            gr = 255 - r;
                        }
                        g.setBlendMode(1, r, gr);
                    }
                    Sprite.setClip(0, 24, viewWidth, viewHeight);
                    v.effectSprites.sprites[c[3]].draw(g, c[5], c[6], v.effectSprites.images, c[4]);
                    Sprite.clearClip();
                    if(c[3] == 11) g.setBlendMode(0, 255, 0);
                }
                break;

                case 8: { // draw unit icon on a framed background
                    Unit u = (Unit) v.units.elementAt(c[1]);
                    // draw background
                    g.setColor(Canvas2.rgb(255, 255, 255));
                    GameSession.drawBox(g, c[5]-6-1, c[6]-1, 13, 13, 1);
                    g.setBlendMode(1, 128, 128);
                    g.setColor(Canvas2.rgb(0, 0, 0));
                    g.fillRect(c[5]-6-0, c[6]-0, 12, 12);
                    g.setBlendMode(0, 255, 0);

                    v.drawUnitIcon(g, c[5]-6-0, c[6]-0, c[3], c[4], 2, u.getUnitType());
                }
                break;

                case 9: { // draw health bars, one column per 50 points
                    Unit u = (Unit) v.units.elementAt(c[1]);
                    int wbase = c[5];
                    // Team 0 columns grow leftward from x-10, and all other teams grow rightward from x+9.
                    if(u.role == 0){
                        wbase -= 10;
                    } else {
                        wbase += 9;
                    }
                    int hbase = c[6] - 12;
                    int health = u.getUnitType().health;
                    int damage = u.hp;
                    while(health > 0){
                        // Each column covers 50 points, drawn 12 pixels tall. For example, a type health of
                        // 120 draws columns of 12, 12 and 4 pixels. The red column for u.health is drawn over
                        // the black one.
                        int h = GameSession.clampInt(health * 12/50, 0, 12);
                        if(h > 0){
                            g.setColor(Canvas2.rgb(0,0,0));
                            g.fillRect(wbase, hbase+12-h, 1, h);
                        }
                        h = GameSession.clampInt(damage * 12/50, 0, 12);
                        if(h > 0){
                            g.setColor(Canvas2.rgb(255,0,0));
                            g.fillRect(wbase, hbase+12-h, 1, h);
                        }
                        if(u.role == 0){
                            wbase--;
                        } else {
                            wbase++;
                        }
                        damage -= 50;
                        health -= 50;
                    }
                }
                break;

                case 10: {// draw icon, dimmed when the marker's state is 1
                    Marker p = (Marker) v.markerList.elementAt(c[1]);
                    boolean darken = p.state == 1;
                    if(darken){
                        g.setFilter(1);
                        GameSession.drawSpriteDimmed(g, c[5], c[6], v.iconSprites.sprites[c[3]], c[4], v.iconSprites.images);
                        g.setFilter(0);
                    } else {
                        v.iconSprites.sprites[c[3]].draw(g, c[5], c[6], v.iconSprites.images, c[4]);
                    }
                }
                break;

                case 11: // draw unit with frame, facing and extra info packed into c[3]
                {
                    Unit u = (Unit) v.units.elementAt(c[1]);
                    // c[3] packs facing in bits 24-31, extra info in bits 16-23 and the frame in bits 0-15.
                    // For example, 0x02030005 gives facing 2, info 3 and frame 5. The shift is arithmetic,
                    // so a facing of 128 or more comes out negative.
                    int chipFrame = c[3] & 0x00ffff;
                    int facing = (c[3] & 0xff000000) >> 24;
                    int chippedInfo = (c[3] & 0x00ff0000) >> 16;
                    boolean reverse = false;
                    if(u.role == 1) reverse = true;
                    if(u.retreating) reverse = !reverse;
                    v.drawUnit(g, c[5], c[6], chipFrame, c[4], u.role, u.getUnitType(), facing, chippedInfo, false, 0, reverse);
                }
                break;

                case 12: // draw airborne unit, blended by altitude
                {
                    Unit air = (Unit) v.units.elementAt(c[1]);
                    // Higher altitude lightens the blend. A value that clamps to 255 is drawn unblended. The
                    // unit is drawn only when options 31 and 40 are both 1.
                    int sh = GameSession.clampInt((int) air.posZ*2 + 32, 0, 255);
                    if(v.stats.values[31] == 1 && v.stats.values[40] == 1){
                        if(sh != 255) g.setBlendMode(1, 0, sh);
                        v.drawAirUnit(g, c[5], c[6], c[3], c[4], air);
                        if(sh != 255) g.setBlendMode(0, 255, 0);
                    }
                }
                break;

                case 13: {// draw tile sheet part with a number label
                    v.tileSprites.draw(g, c[5], c[6], c[3]);
                    String str = c[4] + ":";
                    v.drawNumber(g, 90, str, c[5]+13, c[6]-17, 0, 4);
                }
                break;

                case 14: {// draw building icon
                    Building dev = v.buildings[c[1]];
                    int ecuId = 4;
                    if(dev.kind == 2){
                        ecuId = 5;
                    }
                    v.drawUnitIcon(g, c[5], c[6], c[3], c[4], ecuId, dev);
                }
            }
        }
    }

    // ---- battle scene ----
    /** 战斗画面：背景、单位与效果、配置网格以及指令面板的绘制。 */
    /**
     * Temporarily sets viewWidth and viewHeight to the display size; the finally block restores
     * them and leaves the origin at (0, 0), even when drawing fails.
     */
    private void drawScene(Canvas2 g) {
        try {
            /* 暂存画面尺寸，绘制结束后还原 */
            int backupX = viewWidth;
            int backupY = viewHeight;
            /* 出错时报告的绘制阶段 */
            int step = 0;
            try {
                viewWidth = spriteDrawer.getScaledWidth();
                viewHeight = spriteDrawer.getScaledHeight();
                step = 1;
                g.setColor(Canvas2.rgb(7, 23, 34));
                g.fillRect(0.0F, 0.0F, viewWidth, viewHeight);
                g.setColor(Canvas2.rgb(34, 94, 141));
                g.fillRect(0.0F, 0.0F, viewWidth, viewHeight / 2);
                // Offsets that centre the 240-pixel-wide layout, for example a 320 by 240 display
                // gives xBase 40 and yBase 0.
                int xBase = (spriteDrawer.getScaledWidth() - 240) / 2;
                int yBase = (spriteDrawer.getScaledHeight() - 240) / 2;
                // Origin x stays 0 here so the top strip covers the full display width before the
                // shift to xBase.
                g.setOrigin(0, yBase);
                GameSession.tileImage(g, 0, 0, viewWidth, -1, this.gameState.uiSprites.sprites[2], 0, -1, -1, -1, -1);
                this.gameState.uiSprites.draw(g, 0.0F, 146.0F, 2, 1);
                // On wide displays a second frame is placed at the right edge and the middle strip
                // is tiled between them; at width 320 the frame sits at x 80 and the strip spans
                // 12 to 308.
                if (viewWidth > 240) {
                    this.gameState.uiSprites.draw(g, viewWidth - 240, 146.0F, 2, 1);
                    GameSession.tileImageClipped(g, 12, 146, viewWidth - 24, -1, this.gameState.uiSprites.sprites[2], 1, 0, 12, -1, 108, -1);
                }
                /* 绘制标题(阶段名与层数) */
                g.setOrigin(xBase, yBase);
                step = 2;
                String subLv = this.currentStage.title;
                if (subLv.length() == 0 && this.gameState.cities[this.activeIndex].parent != null) {
                    subLv = this.gameState.cities[this.activeIndex].parent.label();
                }
                if (this.currentStage.hasFlag(1)) {
                    subLv = subLv
                            + " "
                            + StringUtil.replace(LocaleStrings.localize("<0>\u5c42"), "<0>", String
                                    .valueOf(this.gameState.stats.values[0x22] + 1));
                }
                g.setColor(Canvas2.rgb(255, 255, 255));
                g.drawString("- " + subLv + " -", 240 / 2, 12, 2);
                step = 3;
                if (this.mode == 3) {
                    /* 绘制画面按键的说明 */
                    step = 4;
                    this.gameState.uiSprites.draw(g, 7, 163, 6, 0);
                    this.gameState.uiSprites.draw(g, 233, 163, 6, 1);
                    step = 5;
                    if (LocaleStrings.isEnglish()) {
                        this.gameState.uiSprites.draw(g, 37, 155, 7, 0);
                        this.gameState.uiSprites.draw(g, 217, 155, 7, 0);
                    }
                    /* 绘制左右两侧的人数 */
                    step = 6;
                    this.gameState.drawNumber(g, 85, String.valueOf(this.gameState.leftReserves.size()), 35, 145 + 6, 0, 4);
                    this.gameState.drawNumber(g, 85, String.valueOf(this.gameState.rightReserves.size()), 215, 145 + 6, 0, 4);
                    /* 绘制最新的几行日志 */
                    step = 7;
                    int n_TEXT_LINE_MAX = 4;
                    // Start index so that only the last four log lines are shown; with 10 lines it
                    // starts at 6, and with fewer than 4 it starts at 0 and the size check skips
                    // the empty rows.
                    int n_lc = this.gameState.messageLog.size() - n_TEXT_LINE_MAX;
                    if (n_lc < 0) {
                        n_lc = 0;
                    }

                    step = 8;
                    for (int i = 0; i < n_TEXT_LINE_MAX; i++) {
                        int idx = i + n_lc;
                        if (idx < this.gameState.messageLog.size()) {
                            g.setColor(Canvas2.rgb(255, 255, 255));
                            g.drawFontTextAligned(FontSpec.parse("10,,+1"), (String) this.gameState.messageLog.elementAt(idx), 240 / 2, 172 + 4 + i * 14, 2);
                        }
                    }
                }
                /* 绘制中央的背景 */
                step = 11;
                if (this.mode == 6 || this.mode == 7 || this.mode == 8) {
                    GameSession.tileImage(g, -120, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                } else if (this.mode == 9) {
                    GameSession.tileImage(g, -120, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                    // The overlay darkens by 12 per frame and is clamped at 255, which it reaches
                    // from frameCounter 22 on.
                    int s = frameCounter * 12;
                    if (s > 255) {
                        s = 255;
                    }
                    g.setColor(Canvas2.rgb(4, 23, 60));
                    g.setBlendMode(1, s, 255 - s);
                    g.fillRect(-120.0F, 46.0F, 480.0F, 100.0F);
                    // The blend mode must be reset, or every later fill would also be blended.
                    g.setBlendMode(0, 255, 0);
                } else if (this.mode == 3) {
                    this.gameState.backgroundSprites.draw(g, 0.0F, 46.0F, 0);
                    // Mode 3 fades the other way and stops drawing the overlay once the value is
                    // no longer positive.
                    int s = 255 - frameCounter * 12;
                    if (s > 0) {
                        g.setColor(Canvas2.rgb(4, 23, 60));
                        g.setBlendMode(1, s, 255 - s);
                        g.fillRect(0.0F, 46.0F, 240.0F, 100.0F);
                        g.setBlendMode(0, 255, 0);
                    }
                }
                /* 如果画面比240宽，则在左右两侧重复绘制背景 */
                if (viewWidth > 240) {
                    int maxW = 480;
                    if (this.mode == 3) {
                        maxW = 240;
                    }
                    // Extra width to cover on each side. In mode 3 with width 400, p is 80 and one
                    // tile is added at -240 and at 240; in modes 6 to 8 with width 320, p is -80
                    // and no extra tiles are drawn.
                    int p = (viewWidth - maxW) / 2;
                    int xo = 0;
                    int x;

                    /* 绘制左侧背景 */
                    if (this.mode == 3) {
                        x = -240;
                    } else {
                        x = -600;
                    }

                    for (; xo < p; x -= maxW, xo += maxW) {
                        if (this.mode == 6 || this.mode == 7 || this.mode == 8) {
                            GameSession.tileImage(g, x, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                        } else if (this.mode == 9) {
                            GameSession.tileImage(g, x, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                            int s = frameCounter * 12;
                            if (s > 255) {
                                s = 255;
                            }
                            g.setColor(Canvas2.rgb(4, 23, 60));
                            g.setBlendMode(1, s, 255 - s);
                            g.fillRect(x, 46.0F, 480.0F, 100.0F);
                            g.setBlendMode(0, 255, 0);
                        } else if (this.mode == 3) {
                            this.gameState.backgroundSprites.draw(g, x, 46.0F, 0);
                            int s = 255 - frameCounter * 12;
                            if (s > 0) {
                                g.setColor(Canvas2.rgb(4, 23, 60));
                                g.setBlendMode(1, s, 255 - s);
                                g.fillRect(x, 46.0F, 240.0F, 100.0F);
                                g.setBlendMode(0, 255, 0);
                            }
                        }
                    }

                    /* 绘制右侧背景 */
                    xo = 0;
                    if (this.mode == 3) {
                        x = 240;
                    } else {
                        x = 360;
                    }
                    for (; xo < p; x += maxW, xo += maxW) {
                        if (this.mode == 6 || this.mode == 7 || this.mode == 8) {
                            GameSession.tileImage(g, x, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                        } else if (this.mode == 9) {
                            GameSession.tileImage(g, x, 46, 480, 100, this.gameState.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                            int s = frameCounter * 12;
                            if (s > 255) {
                                s = 255;
                            }
                            g.setColor(Canvas2.rgb(4, 23, 60));
                            g.setBlendMode(1, s, 255 - s);
                            g.fillRect(x, 46.0F, 480.0F, 100.0F);
                            g.setBlendMode(0, 255, 0);
                        } else if (this.mode == 3) {
                            this.gameState.backgroundSprites.draw(g, x, 46.0F, 0);
                            int s = 255 - frameCounter * 12;
                            if (s > 0) {
                                g.setColor(Canvas2.rgb(4, 23, 60));
                                g.setBlendMode(1, s, 255 - s);
                                g.fillRect(x, 46.0F, 240.0F, 100.0F);
                                g.setBlendMode(0, 255, 0);
                            }
                        }
                    }

                }

                step = 12;
                // Caches and graphics state are reset before this frame's draw entries are
                // collected.
                Sprite.clearClip();
                g.reset();
                step = 13;
                // Entries added by addPathStep from here on are only drawn when drawCommands
                // runs.
                resetSelectionBuffers();
                step = 14;
                if (this.mode == 3) {
                    /* 战斗中：登记各单位的绘制 */
                    step = 15;
                    for (int i = 0; i < this.gameState.units.size(); i++) {
                        Unit unit = (Unit) this.gameState.units
                                .elementAt(i);
                        step = 16;
                        unit.recordPosition();
                        step = 17;
                        int x = unit.getSmoothedX();
                        int y = unit.getSmoothedY();
                        SpriteSet gf = unit.getSpriteSet();
                        int ds = unit.getFrame();
                        step = 18;
                        boolean isEnemy = unit.role == 1;
                        boolean weaponDirAdjust = false;
                        if (unit.getBuffBonusA() > 0) {
                            weaponDirAdjust = true;
                        }
                        boolean equipHelmetAdj = false;
                        if (unit.getBuffBonusB() > 0) {
                            equipHelmetAdj = true;
                        }
                        step = 19;
                        Sprite sprite = gf.sprites[ds];
                        // The modulo keeps the frame inside the sprite's frame count, however far
                        // animFrame has run.
                        int frame = unit.frame % gf.sprites[ds].frameCount();
                        int[][] parts = sprite.parts(frame);
                        /* 计算朝向 */
                        step = 20;
                        // Enemies face -1 and the player side +1; flipped units invert this, and
                        // it moves the upper mark 5 pixels in the facing direction.
                        int facing = isEnemy ? -1 : 1;
                        if (unit.retreating) {
                            facing = -facing;
                        }
                        if (weaponDirAdjust) {
                            addPathStep(7, i, y + 143 + 2, 1,
                                    frameCounter % this.gameState.uiSprites.sprites[1].frameCount(),
                                    x + 120 + facing * 5, y + 143 - 5);
                        }
                        if (equipHelmetAdj) {
                            addPathStep(7, i, y + 143 - 2, 0,
                                    frameCounter % this.gameState.uiSprites.sprites[0].frameCount(),
                                    x + 120, y + 143);
                        }
                        /* 找出需要分开绘制的部件位置 */
                        step = 21;
                        int row = parts.length;
                        // Scan the parts from the end for the last one that must be drawn
                        // separately: type 0 always, type 3 or above for the player side, type 1
                        // for enemies. If none matches, row stays at parts.length and the sprite
                        // is registered once.
                        for (int k = parts.length - 1; k >= 0; k--) {
                            boolean bF = false;
                            if (parts[k][1] == 0) {
                                bF = true;
                            } else if (!isEnemy) {
                                if (parts[k][1] >= 3) {
                                    bF = true;
                                }
                            } else {
                                if (parts[k][1] == 1) {
                                    bF = true;
                                }
                            }
                            if (bF) {
                                row = k + 1;
                                break;
                            }
                        }
                        /* 只登记画面内的单位 */
                        step = 22;
                        int[] pts = this.gameState.spriteBounds(sprite, x + 120, y + 143);
                        // The view in origin coordinates spans x from -xBase to -xBase + viewWidth
                        // and y from 0 to 240; the bounds are compared as x, y, width, height, so
                        // a sprite touching any edge is still kept.
                        if (!(0 - xBase <= pts[0] + pts[2]
                                && pts[1] + pts[3] >= 0
                                && 0 - xBase + viewWidth >= pts[0]
                                && 240 >= pts[1])) {
                            // Units outside the view are skipped after unit.update() has already
                            // run, so they keep updating but register no body, emote, shadow or
                            // popup, and their popupTimer does not advance while off screen.
                            continue;
                        }
                        if (row == parts.length) {
                            step = 23;
                            addPathStep(1, i, y + 143 - 2, ds, frame, x + 120, y + 143);
                        } else {
                            step = 25;
                            // Two entries split the parts at row. With row 3, 5 parts and ds 2 the
                            // packed values are 0x30002 and 0x03020002; ds must stay below 256 so
                            // it does not reach bits 8 to 15.
                            addPathStep(11, i, y + 143 - 2,
                                    row << 16
                                            | (0 << 8)
                                            | ds,
                                    frame, x + 120, y + 143);
                            addPathStep(11, i, y + 143 + 3,
                                    row << 24
                                            | (parts.length - row) << 16
                                            | ds,
                                    frame, x + 120, y + 143);
                        }

                        step = 27;
                        if (unit.emote != -1) {
                            int convertHeightY = (int) (unit.posZ);
                            addPathStep(0, i, y + 143 + 60, 8, unit.emote, x + 120,
                                    y + 143 - 16 - convertHeightY);
                        }
                        /* 阴影 */
                        step = 28;
                        // Flipped units get no shadow.
                        if (!unit.retreating) {
                            addPathStep(9, i, y + 143 - 1, 0, 0, x + 120, y + 143);
                        }

                        /* 技能图标的弹出显示 */
                        step = 29;
                        if (unit.skillEffect != -1) {
                            int convertHeightY = (int) (unit.posZ);
                            // This entry passes popupTimer where other entries pass the unit
                            // index. The timer grows once per drawn frame and the popup is cleared
                            // once it passes 16.
                            addPathStep(7, unit.skillEffectTime, y + 143 + 5, 11,
                                    this.gameState.itemData[unit.skillEffect].type, x + 120,
                                    y + 143 - 25 - convertHeightY);
                            unit.skillEffectTime += 1;
                            if (unit.skillEffectTime > 16) {
                                unit.skillEffect = -1;
                            }
                        }
                    }

                    step = 30;
                    for (int k = 0; k < this.gameState.particles.size(); k++) {
                        Particle effect = (Particle) this.gameState.particles
                                .elementAt(k);
                        step = 31;
                        app.data.Tile ef = this.gameState.tileSpecs[effect.kind];
                        step = 32;
                        int x = (int) effect.x;
                        int y = (int) effect.y;
                        x += 120;
                        y += 143;
                        int[] pt = this.gameState.effectSprites.sprites[ef.row].getFrame(effect.frame, 0);

                        int iRndTick = effect.frame;
                        addPathStep(10, k, y, ef.row, iRndTick, x, y - (int) effect.height);

                        if (ef.walkable) {
                            g.setColor(Canvas2.rgb(0x1e, 0x3c, 0x1e));
                            // Drawn straight to g rather than registered, so this one-pixel ground
                            // line lies under everything drawCommands draws later.
                            g.fillRect(pt[0 + 6] + x, y, pt[0 + 4], 1.0f);
                        }

                    }

                    step = 33;
                    for (int i = 0; i < this.gameState.animations.size(); i++) {
                        int[] a = (int[]) this.gameState.animations
                                .elementAt(i);
                        int kind = a[0];
                        // Only animations of kind 5 are drawn here.
                        if (kind != 5) {
                            continue;
                        }
                        int px = a[1] + 120;
                        int py = a[2] + 143;
                        // A value other than -1 in a[5] ties the animation to the unit with that
                        // id; if no such unit exists the animation is skipped this frame.
                        if (a[5] != -1) {
                            /* 跟随所属单位的位置，找不到单位则不绘制 */
                            boolean bok = false;
                            for (int j = 0; j < this.gameState.units
                                    .size(); j++) {
                                Unit s = (Unit) this.gameState.units
                                        .elementAt(j);
                                if (s.id == a[5]) {
                                    px = px
                                            + (int) s.posX;
                                    py = py
                                            + (int) s.posY;
                                    bok = true;
                                    break;
                                }
                            }
                            if (!bok) {
                                continue;
                            }
                        }
                        addPathStep(7, i, a[6] + 143, a[3], a[4], px, py);

                    }
                    step = 1034;
                    this.processPending(0);
                    step = 1035;
                    this.renderCommands(g);

                    step = 34;
                    this.gameState.drawEffects(g, 0 - 120, 0 - 143);

                    /* 一方全灭时显示结果 */
                    step = 35;
                    int n_max = 100;
                    int n_anim_time = 20;
                    int n_anim_start = n_max;
                    int n_anim_end = 100;
                    if (this.gameState.allies.size() == 0 || this.gameState.enemies.size() == 0) {

                        boolean leftEmpty = false;
                        if (this.gameState.allies.size() == 0) {
                            leftEmpty = true;
                        }
                        // If both sides are empty, leftEmpty ends up false and frame 0 is shown.
                        if (this.gameState.enemies.size() == 0) {
                            leftEmpty = false;
                        }
                        // Starts 24 pixels above the top of the display, whatever the current
                        // origin is.
                        int from = -24 - g.getY();
                        int to = n_anim_end;
                        int y = Easing.ease(from, to, n_anim_time, animTick, n_anim_start);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        // Shown steadily before tick 20 and from tick 40 on; in between it blinks,
                        // five ticks on and five off.
                        if (animTick < 20 || animTick >= 40 || (animTick % 10 < 5)) {
                            this.gameState.uiSprites
                                    .draw(g, 120.0F, y, 15, leftEmpty ? 1 : 0);
                        }

                    }
                    step = 36;
                    if (viewWidth > 240) {
                        /* 左右两侧的装饰 */
                        this.gameState.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                        this.gameState.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                    }
                }
                else if (this.mode == 6 || this.mode == 7) {
                    /* 部队配置画面 */
                    int p = slotGrid.length * 10 + 175;
                    step = 37;
                    for (int i = 0; i < slotGrid.length; i++) {
                        for (int j = 0; j < slotGrid[i].length; j++) {
                            int x = p - (i * 15 + j * 50);
                            int y = 143 - i * (50 / 2 - 1) - 5;

                            /* 绘制圆环 */
                            int[] colors = (this.cursorCol == j && this.cursorRow == i)
                                    ? new int[] { Canvas2.rgb(0, 93, 231), Canvas2.rgb(68, 177, 255) }
                                    : new int[] { Canvas2.rgb(231, 93, 0), Canvas2.rgb(255, 177, 68) };
                            g.setColor(colors[0]);
                            g.fillOval(x - 15, y - 4, 29, 4);
                            g.setColor(colors[1]);
                            g.fillOval(x - 15 + 1, y - 4 + 1, 27, 2);

                            /* 渲染单位 */
                            if (slotGrid[i][j] != null) {
                                Unit unit = slotGrid[i][j];
                                addPathStep(1, this.gameState.units.indexOf(unit), y,
                                        unit.getFrame(), 0, x, y);

                            }
                        }
                    }

                    step = 38;
                    ItemBoardScreen.newSprite(
                            g,
                            22,
                            0,
                            0,
                            viewWidth,
                            viewHeight,
                            0,
                            ralrarex.android.flip.Battler.create(1, 1));
                    this.processPending(0);
                    this.renderCommands(g);
                    if (viewWidth > 240) {
                        /* 左右两侧的装饰 */
                        this.gameState.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                        this.gameState.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                    }

                    /* 移动来源的标记 */
                    step = 39;
                    if (this.dragFrom != null) {
                        int x = p
                                - (this.dragFrom[1] * 15 + this.dragFrom[0] * 50);
                        // The source marker uses dragFrom[1] as the row and dragFrom[0] as the
                        // column, with a fixed offset where the cursor bobs.
                        int y = 143 - this.dragFrom[1] * 24 - 20 + 10;
                        this.gameState.uiSprites.draw(g, x, y, 0x4b);
                    }

                    /* 选择光标 */
                    step = 40;
                    // cursorRow equal to slotGrid.length means the button row is selected, and
                    // layoutMode picks which of the three buttons is highlighted.
                    if (this.cursorRow < slotGrid.length) {
                        int x = p
                                - (this.cursorRow * 15 + this.cursorCol * 50);
                        // frameCounter / 2 % 8 bobs the cursor from 0 to 7 pixels, changing every
                        // two frames.
                        int y = 143 - this.cursorRow * 24 - 20 + frameCounter / 2 % 8;
                        this.gameState.uiSprites.draw(g, x, y, 0x4b);
                    }

                    /* 指令按钮及其触摸区域 */
                    int n_boxH = 30;
                    int y = 155;
                    step = 41;
                    g.setColor(Canvas2.rgb(255, 255, 255));
                    this.gameState.drawButton(g, "\u5347\u7ea7", 40, 150, 0x02,
                            this.cursorRow == slotGrid.length && layoutMode == 0,
                            0x2, this.cursorRow == slotGrid.length && layoutMode == 0, this, frameCounter,
                            FontSpec.parse("10,,+1"));
                    // Button touch areas use the same row << 8 | column layout as the grid cells,
                    // with row equal to slotGrid.length, so the buttons act as an extra row below
                    // the grid; they are not registered while a unit is being moved.
                    if (this.dragFrom == null) {
                        ItemBoardScreen.newSprite(
                                g,
                                2,
                                0,
                                y,
                                80,
                                n_boxH,
                                slotGrid.length << 8 | 0 | 0x20000);
                    }

                    this.gameState.drawButton(g, "\u88c5\u5907\u53d8\u66f4 ", 80 + 40, 150,
                            2, this.cursorRow == slotGrid.length
                                    && layoutMode == 1, 2,
                            this.cursorRow == slotGrid.length && layoutMode == 1, this,
                            frameCounter, FontSpec.parse("10,,+1"));
                    if (this.dragFrom == null) {
                        ItemBoardScreen.newSprite(
                                g,
                                2,
                                80,
                                y,
                                80,
                                n_boxH,
                                slotGrid.length << 8 | 1 | 0x20000);
                    }

                    this.gameState.drawButton(g, "\u6218\u6597\u5f00\u59cb", 160 + 40, 150,
                            2, this.cursorRow == slotGrid.length
                                    && layoutMode == 2, 2,
                            this.cursorRow == slotGrid.length && layoutMode == 2, this,
                            frameCounter, FontSpec.parse("10,,+1"));
                    if (this.dragFrom == null) {
                        ItemBoardScreen.newSprite(
                                g,
                                2,
                                80 + 80,
                                y,
                                80,
                                n_boxH,
                                slotGrid.length << 8 | 2 | 0x20000);

                    }

                    /* 信息栏 */
                    if (this.cursorRow < slotGrid.length && slotGrid[cursorRow][cursorCol] != null) {
                        Unit unit = slotGrid[cursorRow][cursorCol];

                        Building b = unit.getUnitType();
                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-16,+1"), "\u540d\u5b57", 30, 183);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontText(FontSpec.parse("10,-10,+1"), b.name, 60, 183);
                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u4f53\u529b", 160, 183);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.health),
                                208, 183, 4);

                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6280\u80fd", 33, 183 + 16);
                        int sk = b.getSkillId();
                        String name = sk != -1 ? this.gameState.itemData[sk].name
                                : "-------";
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontText(FontSpec.parse("10,-10,+1"), name, 60,
                                183 + 16);
                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u653b\u51fb", 160,
                                183 + 16);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.getUpgradeTime()),
                                208, 183 + 16, 4);

                        if (b.attackType != -1
                                && this.gameState.stageInfos[b.attackType].counts[3] > 0) {
                            g.setColor(Canvas2.rgb(60, 100, 200));
                            g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6355\u83b7", 33,
                                    183 + 16 * 2);
                            g.setColor(Canvas2.rgb(60, 200, 100));
                            String free = b.unlocked ? "\u4f7f\u7528\u5b8c\u6210"
                                    : "\u672a\u4f7f\u7528";
                            g.drawFontText(FontSpec.parse("10,,+1"), free, 60,
                                    183 + 16 * 2);
                        }
                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u9632\u5fa1", 160,
                                183 + 16 * 2);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.getDefenseBase()),
                                208, 183 + 16 * 2, 4);
                    }

                    g.setColor(Canvas2.rgb(255, 255, 255));

                    /* 移动中显示提示 */
                    if (this.heldUnit != null && this.dragFrom != null) {
                        String name = LocaleStrings
                                .localize("\u5c06<0>\u79fb\u52a8\u5230\u54ea\u91cc");
                        name = StringUtil
                                .replace(name, "<0>",
                                        this.gameState.buildings[this.heldUnit.typeId]
                                                .name);

                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawString(name, 240 / 2, 24, 2);
                    }

                }
                else if (this.mode == 8) {
                    /* 敌方配置画面 */
                    step = 43;
                    // Each step of actionState scrolls the enemy grid by one 50-pixel column.
                    int p = 100 - this.actionState * 50;
                    for (int i = 0; i < this.arrangeGrid.length; i++) {

                        for (int j = 0; j < this.arrangeGrid[i].length; j++) {

                            // Enemy slots run rightward from p, mirroring the player grid.
                            int x = p + (i * 15 + j * 50);
                            int y = 143 - i * (50 / 2 - 1) - 5;

                            /* 登记触摸区域 */
                            ItemBoardScreen.newSprite(g,
                                    6, x - 25,
                                    y - 22, 50, 24, i << 8 | j
                                            | 0x20000);

                            /* 绘制圆环 */
                            int[] colors = (this.arrangeCol == j && this.arrangeRow == i)
                                    ? new int[] { Canvas2.rgb(0, 93, 231), Canvas2.rgb(68, 177, 255) }
                                    : new int[] { Canvas2.rgb(231, 93, 0), Canvas2.rgb(255, 177, 68) };
                            g.setColor(colors[0]);
                            g.fillOval(x - 15, y - 4, 29, 4);
                            g.setColor(colors[1]);
                            g.fillOval(x - 15 + 1, y - 4 + 1, 27, 2);

                            /* 渲染单位本身 */
                            if (this.arrangeGrid[i][j] != null) {

                                Unit unit = this.arrangeGrid[i][j];
                                addPathStep(1, this.gameState.units.indexOf(unit), y,
                                        unit.getFrame(), 0, x, y);
                            }
                        }
                    }

                    step = 44;
                    this.processPending(0);
                    this.renderCommands(g);
                    step = 45;
                    if (viewWidth > 240) {
                        /* 左右两侧的装饰 */
                        this.gameState.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                        this.gameState.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                    }
                    /* 光标 */
                    int x = this.arrangeRow
                            * 15 + this.arrangeCol * 50 + p;
                    int y = 143 - this.arrangeRow * 24 - 20 + frameCounter / 2 % 8 - 5;
                    this.gameState.uiSprites.draw(g, x, y, 0x4b);

                    /* 信息栏 */
                    step = 46;
                    // arrangeRow and arrangeCol must be valid grid indices, since nothing here
                    // bounds-checks them.
                    if (this.arrangeGrid[this.arrangeRow][this.arrangeCol] != null) {
                        Unit unit = this.arrangeGrid[this.arrangeRow][this.arrangeCol];

                        Building b = unit.getUnitType();

                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-16,+1"), "\u540d\u5b57", 30, 183);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontText(FontSpec.parse("10,-10,+1"), b.name,
                                60, 183);

                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u4f53\u529b", 160,
                                183);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.health),
                                208, 183, 4);

                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6280\u80fd", 33,
                                183 + 16);
                        int sk = b.getSkillId();
                        String name = sk != -1 ? this.gameState.itemData[sk].name
                                : "-------";
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontText(FontSpec.parse("10,-10,+1"), name, 60,
                                183 + 16);

                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u653b\u51fb", 160,
                                183 + 16);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.getUpgradeTime()),
                                208, 183 + 16, 4);
                        if (b.requiredTech != -1
                                && this.gameState.buildings[b.requiredTech]
                                        .isConstructed()) {
                            g.setColor(Canvas2.rgb(60, 200, 100));
                            g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6355\u83b7\u6210\u529f",
                                    33, 183 + 16 * 2);
                        } else {
                            g.setColor(Canvas2.rgb(60, 100, 200));
                            g.drawFontText(FontSpec.parse("10,-16,+1"), "\u4f53\u578b", 33,
                                    183 + 16 * 2);
                            String[] s = new String[] {
                                    "\u5c0f\u578b",
                                    "\u5927\u578b" };
                            // sizeClass must be 0 or 1.
                            String free = s[b.population];
                            g.setColor(Canvas2.rgb(255, 255, 255));
                            g.drawFontText(FontSpec.parse("10,-10,+1"), free, 60,
                                    183 + 16 * 2);
                        }
                        g.setColor(Canvas2.rgb(60, 100, 200));
                        g.drawFontText(FontSpec.parse("10,-8,+1"), "\u9632\u5fa1", 160,
                                183 + 16 * 2);
                        g.setColor(Canvas2.rgb(255, 255, 255));
                        g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
                                .valueOf(b.getDefenseBase()),
                                208, 183 + 16 * 2, 4);
                    }

                    step = 47;

                    /* 在原点(0,0)下登记滚动条区域，然后还原原点 */
                    {
                        int SCB_C, SCB_S;
                        // The saved origin is added to the area's position so it lands in the same
                        // place once the origin is zeroed; the original origin is restored
                        // afterwards.
                        SCB_C = g.getX();
                        SCB_S = g.getY();

                        g.setOrigin(0, 0);

                        ItemBoardScreen.newSprite(
                                g,
                                23,
                                SCB_C + 5,
                                SCB_S + 174,
                                230,
                                3,
                                768 * 1024,
                                ralrarex.android.flip.Battler.create(new int[] {
                                        arrangeGrid[0].length,
                                        1, 768 * 1024 }));

                        g.setOrigin(SCB_C, SCB_S);
                    }

                } else if (this.mode == 9) {
                    if (viewWidth > 240) {
                        /* 左右两侧的装饰 */
                        this.gameState.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                        this.gameState.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                    }
                }

            } catch (Exception e) {
                // The original exception is only kept as text in the message, together with the
                // step reached.
                throw new Exception("(DRAW EXCEPTION=" + e.toString() + ",err=" + step + ")");
            } finally {
                viewWidth = backupX;
                viewHeight = backupY;
                g.setOrigin(0, 0);
            }
        } catch (Throwable undeclared) {
            // Lets the checked exception pass out of a method that declares none.
            throw rethrowUnchecked(undeclared);
        }
    }

    // ---- town map ----
    /**
     * Draws one frame of the map screen. Modes 3, 6, 7, 8 and 9 go to drawScene; every other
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
                boolean outside = !(cursor[0] >= 0 && cursor[0] < this.gameState.map.getCellColumns() && cursor[1] >= 0
                        && cursor[1] < this.gameState.map.getCellRows());
                boolean showOverlays = !animating;
                dragStartY = 3;
                // The buffers are the screen size divided by 0.6, plus 1 to cover the truncated
                // remainder. A 240 px wide screen gives 240 * 100 / 60 + 1 = 401.
                int bufferWidth = spriteDrawer.getScaledWidth() * 100 / 60 + 1;
                int bufferHeight = spriteDrawer.getScaledHeight() * 100 / 60 + 1;
                // onStart's buffer comes without the other five: it is replaced, not re-centred.
                if (bgCanvas == null) mapBitmap = null;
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
                    if (this.gameState.stats.values[40] == 1) {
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
                    if (spriteDrawer.isSelected(17, 0)) {
                        ItemBoardScreen.newSprite(canvas, 17, -1000, -1000, 2000, 2000, 0,
                                ralrarex.android.flip.Battler.create(1, 1).addFlags(40));
                    } else {
                        ItemBoardScreen.newSprite(canvas, 17, 0, 24, viewWidth, viewHeight, 0, ralrarex.android.flip.Battler.create(1, 1));
                    }
                    if (mode == 0) {
                        ItemBoardScreen.newSprite(canvas, 4, 0, -200, viewWidth, 234, 22, ralrarex.android.flip.Battler.create(32));
                    }
                    dragStartY = 4;
                    if (spriteDrawer.getScaledWidth() != this.gameState.headerBitmap.getWidth()) {
                        buildBackground();
                    }
                    drawCalendarOverlay();
                    redrawHighlight();
                    dragStartY = 5;
                    canvas.drawRegion(this.gameState.headerBitmap, 0.0F, 0.0F, 0, 0, this.gameState.headerBitmap.getWidth(), 24);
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
                        int firstCol = (this.gameState.map.offsetX + this.cursorX2) / 20;
                        int firstRow = (this.gameState.map.offsetY + this.cursorY2) / 20;
                        int cols = (this.gameState.map.offsetX + this.cursorX2 + viewWidth) / 20 - firstCol + 1;
                        int rows = (this.gameState.map.offsetY + this.cursorY2 + viewHeight) / 20 - firstRow + 1;
                        Tech cursorTech;
                        Tile focusTile;
                        if (!outside) {
                            focusTile = this.gameState.map.cells[cursor[1]][cursor[0]];
                            cursorTech = focusTile.getUnit();
                        } else {
                            cursorTech = null;
                            focusTile = null;
                        }
                        if (focusTile != null && this.gameState.map.areaType(focusTile.col, focusTile.row) == 0) {
                            focusTile = null;
                        }
                        Tile[][] tiles = this.gameState.map.cells;
                        Vector[][] buckets = this.gameState.map.chunks;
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
                        if (focusTile != null && (cachedRouteX != focusTile.col || cachedRouteY != focusTile.row)) {
                            Tech routeTech = null;
                            if (mode == 0 || mode == 5 || mode == 2) {
                                routeTech = focusTile.getUnit();
                            }
                            if (mode == 1 || mode == 4) {
                                routeTech = this.gameState.techs[fieldIndex];
                            }
                            if (routeTech != null && routeTech.hasFlag(54823040)) {
                                this.gameState.map.computeRange(focusTile.col, focusTile.row, 7, pathBuffer);
                                cachedRouteX = focusTile.col;
                                cachedRouteY = focusTile.row;
                            }
                        }
                        dragStartY = 9;
                        for (int i = 0; i < visibleTileCount; i++) {
                            Tile tile = cellCache[i];
                            Tech tech = tile.getUnit();
                            int gridX = tile.col;
                            int gridY = tile.row;
                            int drawX = tile.screenX + offsetX;
                            int drawY = tile.screenY + offsetY;
                            int area = this.gameState.map.areaType(gridX, gridY);
                            if (area != 0) {
                                if (tile.isBusy()) {
                                    Tech pathTech = this.gameState.techs[5];
                                    int pathFrame = tile.getStage();
                                    int[] bounds = this.gameState.spriteBounds(
                                            this.gameState.tileSprites.sprites[pathTech.spriteIndex], drawX, drawY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        // The id packs the cell as gridY * 100 + gridX, so cell
                                        // (7, 3) becomes 307. Ids stay distinct only while gridX
                                        // is below 100. The third argument grows with screen y, so
                                        // lower tiles carry larger keys.
                                        addPathStep(2, gridY * 100 + gridX, drawY + 10, pathTech.spriteIndex, pathFrame, drawX, drawY);
                                    }
                                } else if (tech != null) {
                                    Sprite sprite = getTechIcon(tech);
                                    int[] bounds = this.gameState.spriteBounds(sprite, drawX, drawY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        // Dimming applies only when flags[31] and flags[40] are
                                        // both 1. The blend mode set here is put back to (0, 255,
                                        // 0) after the tile's steps are queued, so no later tile
                                        // inherits it.
                                        boolean dimmed = area == 1 || !this.gameState.map.visible[gridY][gridX];
                                        if (this.gameState.stats.values[31] == 0 || this.gameState.stats.values[40] == 0) {
                                            dimmed = false;
                                        }
                                        if (dimmed) {
                                            mapGraphics.setBlendMode(0, 128, 0);
                                        }
                                        if (!BitUtil.hasFlag(tech.flags, 2)) {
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
                                            if (tile.unitHasFlag(4096) && tile.getLevelValue() > 0) {
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel - 2, tech.spriteIndex, 1,
                                                        drawX, drawY);
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel, tech.spriteIndex, 2,
                                                        drawX, drawY);
                                                if (tile.getLevelValue() >= 3) {
                                                    addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel - 1, tech.spriteIndex,
                                                            tile.getLevelValue(), drawX, drawY);
                                                }
                                            } else {
                                                addPathStep(2, gridY * 100 + gridX, drawY + 10 - tech.maxLevel, tech.spriteIndex,
                                                        tile.getLevelValue(), drawX, drawY);
                                            }
                                        }
                                        if (dimmed) {
                                            mapGraphics.setBlendMode(0, 255, 0);
                                        }
                                    }
                                }
                                if (showOverlays) {
                                    if (tile.lastTarget != -1) {
                                        // The balloon sits 15 px above the tile when the tile has
                                        // flag 2, and 30 px above otherwise.
                                        int lift = tile.unitHasFlag(2) ? -15 : -30;
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], drawX + 20,
                                                drawY + 19 + lift);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            addPathStep(0, gridY * 100 + gridX, drawY + 60, 8, tile.lastTarget, drawX + 20, drawY + 19 + lift);
                                        }
                                        // balloonTimer only counts down while the tile is inside
                                        // the drawn window and no animation is running. A balloon
                                        // on an off-screen tile waits until the tile comes back
                                        // into view.
                                        tile.hits--;
                                        if (tile.hits <= 0) {
                                            tile.lastTarget = -1;
                                        }
                                    } else if (mode == 0 && tile.state != -1) {
                                        int lift = tile.unitHasFlag(2) ? -15 : -30;
                                        int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], drawX + 20,
                                                drawY + 19 + lift);
                                        if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                            addPathStep(0, gridY * 100 + gridX, drawY + 60, 8, tile.state, drawX + 20, drawY + 19 + lift);
                                        }
                                    }
                                }
                                dragStartY = 10;
                                if (focusTile != null && !animating) {
                                    Tech selectedTech = null;
                                    // This parses as (pauseTicks > 0 && mode == 0) || mode == 2,
                                    // so mode 2 selects even with no commands left.
                                    if (pauseTicks > 0 && mode == 0 || mode == 2) {
                                        selectedTech = focusTile.getUnit();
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
                                            if (focusTile != tile && focusTile.isVisibleAt(tile.col, tile.row)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 14, 0, drawX, drawY);
                                            }
                                            boolean linked = selectedTech.hasFlag(32768) && tile.unitHasFlag(131072);
                                            if (!linked) {
                                                linked = selectedTech.hasFlag(4194304) && tile.unitHasFlag(50595968);
                                            }
                                            if (linked && focusTile.hasVisibleNeighbor(tile.col, tile.row)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 1, 0, drawX, drawY);
                                            }
                                        } else if (selectedTech.hasFlag(50595968)) {
                                            if (focusTile != tile && focusTile.isVisibleAt(tile.col, tile.row)) {
                                                addPathStep(3, gridY * 100 + gridX, drawY + 10 + 1, 14, 0, drawX, drawY);
                                            }
                                            boolean linked = selectedTech.hasFlag(2048) && tile.unitHasFlag(4194304);
                                            if (!linked) {
                                                linked = selectedTech.hasFlag(50593920) && tile.unitHasFlag(4227072);
                                            }
                                            if (linked && focusTile.hasVisibleNeighbor(tile.col, tile.row)) {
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
                            int[] bounds = this.gameState.spriteBounds(this.gameState.tileSprites.sprites[spriteIndex], labelX, labelY);
                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                addPathStep(2, 0, depth - 1, spriteIndex, 3, labelX, labelY);
                            }
                        }
                        dragStartY = 13;
                        for (int i = 0; i < this.gameState.units.size(); i++) {
                            Unit unit = (Unit) this.gameState.units.elementAt(i);
                            // Units advance inside the draw, once per frame that reaches this
                            // stage. They do not advance in menu modes 3 and 6 to 9.
                            unit.recordPosition();
                            int unitX = unit.getSmoothedX();
                            int unitY = unit.getSmoothedY();
                            // drawn records whether the unit was queued this frame. The second,
                            // blended unit pass redraws only units with drawn set.
                            unit.marked = false;
                            int idle = unit.idleCount;
                            // idleCount is cleared each frame and raised only in the hidden branch
                            // below. It therefore counts consecutive frames the unit has been
                            // hidden, and the marker appears from the third such frame.
                            unit.idleCount = 0;
                            if (unit.canMove()) {
                                SpriteSet unitTiles = unit.getSpriteSet();
                                int spriteIndex = unit.getFrame();
                                int[] bounds = this.gameState.spriteBounds(unitTiles.sprites[spriteIndex], unitX + offsetX,
                                        unitY + offsetY - (int) unit.posZ);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(1, i, unitY + offsetY + 3, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX,
                                            unitY + offsetY - (int) unit.posZ);
                                    unit.marked = true;
                                }
                                // shadow on the ground below a raised unit
                                if (unit.posZ > 0.0F && RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0],
                                        bounds[1] + (int) unit.posZ, bounds[2], bounds[3])) {
                                    // The shadow uses the unit's ground y, without the height
                                    // lift, and its key is one below the unit's.
                                    addPathStep(12, i, unitY + offsetY + 2, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX, unitY + offsetY);
                                }
                            } else {
                                // A hidden unit is drawn at the world position of the cell it
                                // stands in, not at its exact position.
                                int[] cell = this.gameState.worldToTile((int) unit.posX, (int) unit.posY);
                                int[] cellPos = this.gameState.tileToWorld(cell[0], cell[1]);
                                if (unit.role != 5 && unit.mode != 10 && unit.mode != 13 && showOverlays) {
                                    idle++;
                                    unit.idleCount = idle;
                                    if (unit.idleCount > 2 && RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight,
                                            cellPos[0] + offsetX, cellPos[1] + offsetY - 7, 12, 12)) {
                                        Building building = unit.getUnitType();
                                        addPathStep(8, i, cellPos[1] + offsetY + 20, building.getPoseFrame(9), 0, cellPos[0] + offsetX,
                                                cellPos[1] + offsetY - 7);
                                    }
                                }
                                if (unit.mode == 8 && unit.energy < 10000) {
                                    int iconX = cellPos[0] + offsetX;
                                    // The icon bobs by 1 px, switching every 8 ticks.
                                    int iconY = cellPos[1] + offsetY - 12 - unit.buildFrame / 8 % 2;
                                    int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[21], iconX, iconY);
                                    if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                        addPathStep(3, i, cellPos[1] + offsetY + 22, 21, 0, iconX, iconY);
                                    }
                                }
                            }
                            if (unit.emote != -1 && mode == 0 && showOverlays) {
                                int balloonX = unitX + offsetX;
                                int balloonY = unitY + offsetY - 16;
                                int[] bounds = this.gameState.spriteBounds(this.gameState.art.sprites[8], balloonX, balloonY);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(0, i, unitY + offsetY + 60, 8, unit.emote, balloonX, balloonY);
                                }
                            }
                        }
                        dragStartY = 14;
                        for (int i = 0; i < this.gameState.relationships.length; i++) {
                            Relationship relation = this.gameState.relationships[i];
                            // Relations are drawn only with status 0, a placed cell and a drawable
                            // area.
                            if (relation.status == 0 && relation.cellX != -1
                                    && this.gameState.map.areaType(relation.cellX, relation.cellY) != 0) {
                                Tile anchor = this.gameState.map.cells[relation.cellY][relation.cellX];
                                int baseX = anchor.screenX + 20 + offsetX;
                                int baseY = anchor.screenY + 10 + offsetY;
                                Building first = this.gameState.buildings[relation.firstBuilding];
                                Building second = this.gameState.buildings[relation.secondBuilding];
                                // namedArrays is indexed by the building type modulo 100. Entry 4
                                // is used when it is not -1, and entry 1 otherwise.
                                NamedIntArray named = this.gameState.namedArrays[second.kind % 100];
                                int imageIndex = named.values[4] != -1 ? named.values[4] : named.values[1];
                                int[] bounds = this.gameState.spriteBounds(this.gameState.unitSprites.sprites[imageIndex], baseX, baseY);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                                    addPathStep(14, second.recordId, baseY + 3, named.values[4] != -1 ? named.values[4] : named.values[1], 0,
                                            baseX, baseY);
                                }
                                int effectIndex;
                                // The first building shows spriteIndex(0) for 20 frames out of
                                // every 80, and spriteIndex(1) for the rest.
                                if (frameCounter % 80 < 20) {
                                    effectIndex = first.getPoseFrame(0);
                                } else {
                                    effectIndex = first.getPoseFrame(1);
                                }
                                int[] effectBounds = this.gameState.spriteBounds(this.gameState.effectSprites.sprites[effectIndex],
                                        baseX + 8, baseY + 4 + 2);
                                if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, effectBounds[0], effectBounds[1],
                                        effectBounds[2], effectBounds[3])) {
                                    addPathStep(14, first.recordId, baseY + 4 + 2 + 3, effectIndex, 0, baseX + 8, baseY + 4 + 2);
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
                                        && !BitUtil.hasFlag(cursorTech.flags, 4)) {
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
                                    addPathStep(2, cursor[1] * 100 + cursor[0], ghostY + 10, tech.spriteIndex, tech.delay,
                                            ghostX + offsetX, ghostY);
                                }
                            }
                        }
                        dragStartY = 16;
                        if (this.gameState.stats.values[33] == 1
                                && (mode == 1 || mode == 4 && cursorX == -1 || mode == 2 && cursorX == -1)) {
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
                        int[] flags = this.gameState.stats.values;
                        if (flags[10] == 1 || flags[10] == 3) {
                            // Vector.firstElement throws when empty, so slots[12] must hold at
                            // least one tile whenever flags[10] is 1 or 3.
                            Tile home = (Tile) this.gameState.map.unitsByType[12].firstElement();
                            int eventX = flags[4] / 10000 + offsetX;
                            int eventY = (flags[5] - flags[6]) / 10000 + offsetY;
                            int depth = flags[5] / 10000 + offsetY + 10;
                            int eventSprite = -1;
                            // Uses the last tech whose typeIndex is 12. eventSprite stays -1 if
                            // there is none.
                            for (int i = 0; i < this.gameState.techs.length; i++) {
                                if (this.gameState.techs[i] != null && this.gameState.techs[i].unitId == 12) {
                                    eventSprite = this.gameState.techs[i].spriteIndex;
                                }
                            }
                            int homeX = home.col;
                            addPathStep(2, home.row * 100 + homeX, depth + 10, eventSprite, 2, eventX, eventY);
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
                                addPathStep(3, 0, depth + 11, 13, step, home.screenX + 20 + offsetX - 6 - step * 2,
                                        home.screenY + 8 + step + offsetY);
                                addPathStep(3, 0, depth + 11, 13, step, home.screenX + 20 + offsetX + 6 + step * 2,
                                        home.screenY + 9 + step + offsetY);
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
                        // This parses as hasFocus && ((pauseTicks > 0 && flags[31] == 0 &&
                        // showOverlays) || mode 2, 1 or 4).
                        if (hasFocus && (pauseTicks > 0 && this.gameState.stats.values[31] == 0 && showOverlays || mode == 2
                                || mode == 1 || mode == 4)) {
                            int cellX = cursor[0];
                            int cellY = cursor[1];
                            // In mode 1 the cursor highlight shows only while hudAlpha >= 10,
                            // which is the half of the cycle when the ghost is hidden, so the two
                            // alternate.
                            if (this.gameState.map.inBounds(cellX, cellY) && (mode != 1 || hudAlpha >= 10)) {
                                int frameIndex = mode == 2 ? 2 : 0;
                                addPathStep(3, cellY * 100 + cellX, GameSession.tileOffsetY(cellX, cellY) + offsetY + 10 + 10,
                                        frameIndex, 0, GameSession.tileOffsetX(cellX, cellY) + offsetX,
                                        GameSession.tileOffsetY(cellX, cellY) + offsetY);
                            }
                        }
                        // Everything queued so far is flushed and drawn in one pass before the
                        // direct draws below.
                        processPending(0);
                        dragStartY = 19;
                        renderCommands(mapGraphics);
                        dragStartY = 20;
                        dragStartY = 21;
                        if (this.gameState.stats.values[31] == 1 && this.gameState.stats.values[40] == 1) {
                            // The second pass re-queues only units drawn this frame and renders
                            // them again under blend mode 1, on top of the finished map. The blend
                            // is reset straight after.
                            resetSelectionBuffers();
                            for (int i = 0; i < this.gameState.units.size(); i++) {
                                Unit unit = (Unit) this.gameState.units.elementAt(i);
                                if (unit.canMove() && unit.marked) {
                                    SpriteSet unitTiles = unit.getSpriteSet();
                                    int spriteIndex = unit.getFrame();
                                    int unitX = unit.getSmoothedX();
                                    int unitY = unit.getSmoothedY();
                                    addPathStep(1, i, unitY + offsetY - 2, spriteIndex,
                                            unit.frame % unitTiles.sprites[spriteIndex].frameCount(), unitX + offsetX,
                                            unitY + offsetY - (int) unit.posZ);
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
                        if (this.gameState.stats.values[31] == 0 || this.gameState.stats.values[40] == 0) {
                            for (int row = 0; row < this.gameState.map.cellState.length; row++) {
                                for (int col = 0; col < this.gameState.map.cellState[row].length; col++) {
                                    if (this.gameState.map.cellState[row][col] == 1) {
                                        Tile tile = this.gameState.map.getCell(col, row);
                                        int markX = tile.screenX + offsetX + 20;
                                        int markY = tile.screenY + offsetY + 30;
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
                            int remaining = this.gameState.levelCaps[tech.unitId] - this.gameState.map.unitsByType[tech.unitId].size();
                            if (tech.hasFlag(8)) {
                                GameSession session = this.gameState;
                                String text = "<" + remaining;
                                screenX += 40;
                                session.drawNumber(mapGraphics, 93, text, screenX + 11, screenY - 14, 2, 4);
                            }
                        }
                        dragStartY = 24;
                        if (hasFocus && pauseTicks > 0 && hoverUnit == null && showOverlays) {
                            int cellX = cursor[0];
                            int cellY = cursor[1];
                            Tech tech = this.gameState.map.cells[cellY][cellX].getUnit();
                            int tileX = focusTile.screenX + offsetX;
                            int tileY = focusTile.screenY + offsetY;
                            int area = this.gameState.map.areaType(cellX, cellY);
                            SpriteSet highlightTiles;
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
                                            Tile block = this.gameState.map.cells[blockY + dy][blockX + dx];
                                            this.gameState.art.draw(mapGraphics, block.screenX + offsetX, block.screenY + offsetY, 1, 0);
                                        }
                                    }
                                    highlightTiles = null;
                                    highlight = null;
                                    highlightFrame = 0;
                                } else if (focusTile.isBusy()) {
                                    highlightTiles = this.gameState.tileSprites;
                                    Tech pathTech = this.gameState.techs[5];
                                    highlight = this.gameState.tileSprites.sprites[pathTech.spriteIndex];
                                    highlightFrame = focusTile.getStage();
                                    this.gameState.spriteBounds(this.gameState.tileSprites.sprites[pathTech.spriteIndex], tileX, tileY);
                                } else if (tech != null) {
                                    highlightTiles = getTechRenderer(tech);
                                    highlight = getTechIcon(tech);
                                    highlightFrame = focusTile.getLevelValue();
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
                                Sprite.clearClip();
                                if (mode == 0 && this.gameState.stats.values[31] == 1 && this.gameState.stats.values[40] == 1) {
                                    this.gameState.drawTile(mapGraphics, tileX, tileY, highlight, highlightTiles.images, highlightFrame, 1,
                                            Canvas2.rgb(255, 255, 200));
                                }
                            }
                        }
                        dragStartY = 25;
                        if (hoverUnit != null && hoverUnit.canMove() && showOverlays) {
                            Sprite.clearClip();
                            SpriteSet unitTiles = hoverUnit.getSpriteSet();
                            int spriteIndex = hoverUnit.getFrame();
                            int unitX = hoverUnit.getSmoothedX();
                            int unitY = hoverUnit.getSmoothedY();
                            if (this.gameState.stats.values[31] == 1 && this.gameState.stats.values[40] == 1) {
                                Building building = hoverUnit.getUnitType();
                                boolean walking = building.hasFlag(4) && building.unitType != -1
                                        && (hoverUnit.direction == 2 || hoverUnit.direction == 3);
                                this.gameState.drawUnitBadge(mapGraphics, unitX + offsetX, unitY + offsetY - (int) hoverUnit.posZ,
                                        spriteIndex, hoverUnit.frame % unitTiles.sprites[spriteIndex].frameCount(), hoverUnit.role,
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
                                Tech tech = tile.getUnit();
                                int barX = tile.screenX + offsetX + 20;
                                int barY = tile.screenY + offsetY - 4;
                                if (tech != null) {
                                    int tier = tile.getTargetIndex();
                                    if (tile.unitHasFlag(50593792) && tile.progress > 0) {
                                        Unit worker = this.gameState.unitAt(tile);
                                        if (worker != null && (worker.mode == 4 || worker.mode == 3) && tier != -1) {
                                            int left = barX - 12;
                                            int top = barY - 2;
                                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, left, top, 24, 6)) {
                                                this.gameState.art.draw(mapGraphics, left, top, 22);
                                                mapGraphics.setColor(Canvas2.rgb(27, 255, 115));
                                                // The bar is full (20 px) at progress = tier * 100.
                                                // Tier 3 with progress 150 gives 10 px. Every
                                                // tierTable entry reached here needs a tier above 0.
                                                mapGraphics.fillRect(left + 2, top + 2,
                                                        tile.progress * 20 / (this.gameState.stageInfos[tier].level * 100), 2.0F);
                                            }
                                        }
                                    } else if (!tile.unitHasFlag(2048) && tile.unitHasFlag(4194304)) {
                                        Unit worker = this.gameState.findUnit(tile.col, tile.row, 4, 6);
                                        if (worker != null) {
                                            Relationship relation = this.gameState.relationships[worker.getUnitType().tier];
                                            int left = barX - 12;
                                            int top = barY - 2;
                                            if (RectUtil.rectsOverlap(0, 24, viewWidth, viewHeight, left, top, 24, 6)) {
                                                this.gameState.art.draw(mapGraphics, left, top, 22);
                                                mapGraphics.setColor(Canvas2.rgb(27, 255, 115));
                                                // Relation progress fills the 20 px bar at 3000, so
                                                // 1500 draws 10 px.
                                                mapGraphics.fillRect(left + 2, top + 2, relation.points * 20 / 3000, 2.0F);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        dragStartY = 28;
                        dragStartY = 29;
                        if (mode == 4 || mode == 2 && cursorX != -1) {
                            Vector selection = cellsUnderSelection();
                            for (int i = 0; i < selection.size(); i++) {
                                int[] entry = (int[]) selection.elementAt(i);
                                Tile tile = this.gameState.map.cells[entry[1]][entry[0]];
                                int markX = tile.screenX + offsetX;
                                int markY = tile.screenY + offsetY;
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
                        if (GameSession.isActiveForm(this) && pauseTicks > 0 && !dialogOpen && showOverlays) {
                            if (hoverUnit != null) {
                                this.gameState.uiSprites.draw(mapGraphics, (int) hoverUnit.posX + offsetX,
                                        (int) (hoverUnit.posY - 16.0F - hoverUnit.posZ + offsetY), 75);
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
                                            && this.gameState.map.cells[cellY][cellX].unitHasFlag(1048576)
                                            && BitUtil.hasFlag(this.gameState.stats.values[18], 16)) {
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
                            this.gameState.uiSprites.draw(mapGraphics, this.gameState.stats.values[14] + offsetX,
                                    this.gameState.stats.values[15] + offsetY, 70, frameToDraw);
                        }
                        dragStartY = 32;
                        Sprite.clearClip();
                        mapGraphics.restore();
                    } finally {
                        input2.endOffscreen(mapGraphics);
                        viewWidth = savedWidth;
                        viewHeight = savedHeight;
                        canvas.setBlendMode(0, 255, 0);
                        canvas.clipRect(0.0F, 24.0F, viewWidth, viewHeight);
                        if (this.gameState.stats.values[40] == 1) {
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
                        canvas.drawImage(mapBitmap, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24, toScreenX(), toScreenY());
                        canvas.restore();
                    }
                }
                Canvas2 textCanvas = canvas;
                canvas.clipRect(0.0F, 24.0F, viewWidth, viewHeight);
                // arrows around the cursor and along the screen edges near the pointer
                if ((mode == 1 || mode == 4 || mode == 2) && spriteDrawer.isSelected(17, 0) && !scrollHintHidden && scrollHintShown) {
                    // The hint stays fully opaque for 20 ticks, then Easing.interpolate takes it
                    // from 255 toward 0 over the next 20. It stops drawing once alpha reaches 0.
                    scrollHintTick++;
                    int alpha = 255;
                    if (scrollHintTick > 20) {
                        alpha = Easing.ease(255, 0, 20, scrollHintTick - 20, 0);
                    }
                    if (alpha <= 0) {
                        this.gameState.stats.values[18] |= 8;
                    }
                    if (alpha > 0) {
                        canvas.setBlendMode(1, alpha, 255 - alpha);
                        int[] hintCell = currentCursorCell();
                        int[] hintPos = this.gameState.tileToWorld(hintCell[0], hintCell[1]);
                        // Map space is converted to screen space with frame2, and 24 is added
                        // for the header.
                        int hintX = (hintPos[0] + 20 - this.cursorX2) * frame2 / 100;
                        int hintY = (hintPos[1] + 10 - this.cursorY2) * frame2 / 100 + 24;
                        this.gameState.art.draw(canvas, hintX + 60, hintY - 30, 25, 0);
                        this.gameState.art.draw(canvas, hintX + 60, hintY + 30, 25, 1);
                        this.gameState.art.draw(canvas, hintX - 60, hintY + 30, 25, 2);
                        this.gameState.art.draw(canvas, hintX - 60 - 2, hintY - 30 - 7, 25, 3);
                        canvas.clearBlendMode();
                    }
                    int pointerX = spriteDrawer.getTouchX();
                    int pointerY = spriteDrawer.getTouchY();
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
                if (BitUtil.hasFlag(this.gameState.stats.values[18], 32)) {
                    int iconX = spriteDrawer.getScaledWidth() - 60;
                    this.gameState.uiSprites.draw(canvas, iconX, 26.0F, 15, 6);
                    this.gameState.drawNumber(canvas, 85, String.valueOf(this.gameState.stats.values[19]), iconX + 18, 31, 0);
                }
                dragStartY = 33;
                if (mode == 1) {
                    String category = this.gameState.techs[fieldIndex].category;
                    int cost = this.gameState.techs[fieldIndex].cityBonus;
                    int panelWidth = GameSession.pickWidth(spriteDrawer.getScaledWidth(), sideMargin() * 2 + 240);
                    int panelX;
                    // Layout 2 indents the panel by the side margin, and other layouts start it at
                    // 0.
                    if (Config.getInstance().getMode() == 2) {
                        panelX = sideMargin();
                    } else {
                        panelX = 0;
                    }
                    int screenHeight = spriteDrawer.getScaledHeight();
                    Canvas2 panel = this.gameState.pushPanel(canvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.uiSprites.sprites[84], 0,
                            panelWidth - sideMargin() * 2, -1);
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
                            if (cost > this.gameState.stats.extras[0]) {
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
                    int panelWidth = GameSession.pickWidth(spriteDrawer.getScaledWidth(), sideMargin() * 2 + 240);
                    int panelX = 0;
                    if (Config.getInstance().getMode() == 2) {
                        panelX = sideMargin();
                    }
                    int screenHeight = spriteDrawer.getScaledHeight();
                    Canvas2 panel = this.gameState.pushPanel(textCanvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.uiSprites.sprites[84], 0,
                            panelWidth - sideMargin() * 2, -1);
                    textCanvas = this.gameState.insetCanvas(panel, 22);
                    int cost;
                    // cursorX == -1 means no drag has started, so the panel describes the
                    // single cell under the cursor. During a drag it shows the total from
                    // sumCellValues.
                    if (cursorX == -1) {
                        Tile tile;
                        if (!outside) {
                            tile = this.gameState.map.cells[cursor[1]][cursor[0]];
                        } else {
                            tile = null;
                        }
                        String category;
                        // tile is null whenever the cursor is outside, so blockedGrid is only
                        // indexed with an in-range cursor.
                        if (tile != null && tile.getUnit() != null && blockedGrid[cursor[1]][cursor[0]]) {
                            category = tile.getUnit().category;
                            cost = tile.getArmor();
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
                            if (tile.unitHasFlag(8388608) && !this.gameState.unlockedFlags[92]) {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                textCanvas.drawString("\u5c1a\u672a\u5b66\u4f1a\u300e\u91c7\u4f10\u68ee\u6797\u300f", panelX + 8,
                                        screenHeight - 17 + 1);
                            } else if (tile.unitHasFlag(1048576)) {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                textCanvas.drawFontText(FontSpec.parse("9,,+1"), "\u63a2\u9669\u7ed3\u675f\u5373\u64a4\u53bb", panelX + 8,
                                        screenHeight - 17 + 1);
                            } else if (tile.unitHasFlag(32)) {
                                Tech tech = tile.getUnit();
                                if (this.gameState.map.areaType(tile.col, tile.row) == 2
                                        && (tech.modifiers.length == 0 || this.gameState.hasOpenRoute(tech.modifiers))
                                        && !this.gameState.map.visible[tile.row][tile.col]) {
                                    textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                                    textCanvas.drawString("\u4e0d\u4e0e\u9646\u5730\u76f8\u8fde", panelX + 8, screenHeight - 17 + 1);
                                }
                            }
                        }
                    } else {
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.drawString("\u64a4\u5230\u54ea\u91cc\uff1f", panelX + 8, screenHeight - 17 + 1);
                        cost = sumCellValues(pickedTypeId);
                    }
                    // In mode 2 the cost shows only when positive, so both -1 and 0 hide it. Modes
                    // 1 and 4 show any value other than -1.
                    if (cost > 0) {
                        String text = StringUtil.replace(localize("\u8d39\u7528 <0>"), "<0>", formatMoney("\u4e07", cost));
                        if (cost > this.gameState.stats.extras[0]) {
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
                    int panelWidth = GameSession.pickWidth(spriteDrawer.getScaledWidth(), sideMargin() * 2 + 240);
                    int panelX = 0;
                    if (Config.getInstance().getMode() == 2) {
                        panelX = sideMargin();
                    }
                    int screenHeight = spriteDrawer.getScaledHeight();
                    Canvas2 panel = this.gameState.pushPanel(textCanvas);
                    GameSession.drawStretched(panel, panelX, screenHeight - 22, this.gameState.uiSprites.sprites[84], 0,
                            panelWidth - sideMargin() * 2, -1);
                    textCanvas = this.gameState.insetCanvas(panel, 22);
                    if (cursorX == -1) {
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
                            if (cost > this.gameState.stats.extras[0]) {
                                textCanvas.setColor(Canvas2.rgb(200, 0, 0));
                            } else {
                                textCanvas.setColor(Canvas2.rgb(0, 0, 200));
                            }
                            panelX += 232;
                            textCanvas.drawString(text, panelX, screenHeight - 17 + 1, 4);
                        }
                    }
                }
                if (mode == 1 || mode == 2 || mode == 4) {
                    // The strip and the panel give back their clips, so the bottom bar below draws.
                    textCanvas.restore();
                    textCanvas.restore();
                }
                int bottomY = viewHeight + 24;
                dragStartY = 34;
                // travel gauge of the leading squad
                if (this.gameState.squads.size() > 0 && mode == 0) {
                    Squad squad = (Squad) this.gameState.squads.firstElement();
                    int gaugeType;
                    // Types 0 and 1 need a kind-1 squad in phase 2 or 4 with flags[10] == 2. Phase
                    // 3 gives type 2 for any kind, and any other state gives no gauge.
                    if (squad.mode == 1 && squad.stamina == 2) {
                        if (this.gameState.stats.values[10] == 2) {
                            gaugeType = 0;
                        } else {
                            gaugeType = -1;
                        }
                    } else if (squad.mode == 1 && squad.stamina == 4) {
                        if (this.gameState.stats.values[10] == 2) {
                            gaugeType = 1;
                        } else {
                            gaugeType = -1;
                        }
                    } else if (squad.stamina == 3) {
                        gaugeType = 2;
                    } else {
                        gaugeType = -1;
                    }
                    if (gaugeType != -1) {
                        // 7 is the panel level when there is no target city.
                        int panelLevel = 7;
                        City city;
                        if (gaugeType == 2) {
                            city = squad.toCommand();
                            if (city != null) {
                                panelLevel = city.level;
                            }
                        } else {
                            city = null;
                        }
                        int screenHeight = spriteDrawer.getScaledHeight();
                        int barY = screenHeight - 24 - 1;
                        this.gameState.setPanelLevel(panelLevel);
                        int panelWidth = GameSession.pickWidth(spriteDrawer.getScaledWidth(), sideMargin() * 2 + 240);
                        int barX;
                        if (Config.getInstance().getMode() == 2) {
                            barX = sideMargin();
                        } else {
                            barX = 0;
                        }
                        int barRight = panelWidth - sideMargin();
                        textCanvas.clipRect((float) barX, (float) (barY - 2), (float) (barRight - sideMargin()),
                                (float) (screenHeight - (barY - 2)));
                        textCanvas.setColor(Canvas2.rgb(0, 0, 0));
                        textCanvas.fillRect(barX, screenHeight - 24 - 2, barRight - barX, 26.0F);
                        // The panel art repeats every 240 px, first leftward from barX until it
                        // passes 0, then rightward to barRight. With barX at 0 both loops draw a
                        // tile at 0.
                        for (int x = barX; x + 240 > 0; x -= 240) {
                            this.gameState.uiSprites.draw(textCanvas, x, barY, 1);
                        }
                        for (int x = barX; x < barRight; x += 240) {
                            this.gameState.uiSprites.draw(textCanvas, x, barY, 1);
                        }
                        if (gaugeType != 0 && gaugeType != 1 && city != null) {
                            int reached = city.progressPercent(squad.timestamp);
                            for (int i = 0; i < city.subBuildings.size(); i++) {
                                City stop = (City) city.subBuildings.elementAt(i);
                                if (stop.state != -1 && stop.progress <= 0) {
                                    // Stop positions are percentages on a 210 px track starting 15
                                    // px in, so position 50 lands at 120. A stop already passed
                                    // gets frame 1, and one within 2 of the reached mark gets
                                    // frame 2.
                                    int markX = stop.state * 210 / 100 + 15;
                                    int markFrame = 0;
                                    if (stop.state < reached) {
                                        markFrame = 1;
                                    } else if (stop.state - 2 < reached) {
                                        markFrame = 2;
                                    }
                                    this.gameState.art.draw(textCanvas, markX + barX, screenHeight - 3 - 2, 18, markFrame);
                                }
                            }
                            for (int i = 0; i < squad.stamps.size(); i++) {
                                // Waypoints are distances along the route turned into percentages.
                                // city.totalLength() must be above 0 here and at the leader
                                // position below.
                                int percent = (int) ((Long) squad.stamps.elementAt(i) * 100L / city.totalTime());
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
                            int leaderX = (int) (210L * squad.timestamp / city.totalTime()) + 15;
                            Building leader = this.gameState.buildings[squad.health];
                            int pose;
                            if (squad.cargo == 2) {
                                pose = 0;
                            } else {
                                pose = 1;
                            }
                            this.gameState.drawUnitIcon(textCanvas, barX + leaderX, screenHeight - 3, leader.getPoseFrame(pose),
                                    squad.fuel, 3, leader);
                            // When the timer is under 20, the stop icon hides for 4 frames out of
                            // every 8, making it blink.
                            if (squad.cargo == 2 && !(squad.ammo < 20 && squad.ammo % 8 >= 4)) {
                                this.gameState.art.draw(textCanvas, barX + leaderX + 7, screenHeight - 10, 17);
                            }
                            if (this.gameState.stats.values[31] == 1 && this.gameState.stats.values[40] == 1) {
                                // Members trail the leader at 10 px steps to the left, and the
                                // leader's own entry is skipped.
                                int memberX = leaderX - 10;
                                for (int i = 0; i < squad.members.size(); i++) {
                                    int memberIndex = (Integer) squad.members.elementAt(i);
                                    if (memberIndex != squad.health) {
                                        Building member = this.gameState.buildings[memberIndex];
                                        this.gameState.drawUnitIcon(textCanvas, barX + memberX, screenHeight - 3,
                                                member.getPoseFrame(pose), squad.fuel, 3, member);
                                        memberX -= 10;
                                    }
                                }
                            }
                            int speedFrame = -1;
                            // A speed above 100 percent uses frame 0 and one below uses frame 1.
                            // Exactly 100 passes -1.
                            if (squad.threshold > 100) {
                                speedFrame = 0;
                            } else if (squad.threshold < 100) {
                                speedFrame = 1;
                            }
                            this.gameState.art.draw(textCanvas, barX + 1, screenHeight - 14, 20, speedFrame);
                        } else {
                            if (gaugeType == 0) {
                                // A clock from 0 to 21600 maps onto 287 px. Type 0 moves left from
                                // barX + 240 and type 1 moves right from barX, so 10800 is 143 px
                                // along.
                                this.gameState.art.draw(textCanvas, barX + 240 - squad.food * 287 / 21600, barY + 12, 16, 0);
                            }
                            if (gaugeType == 1) {
                                this.gameState.art.draw(textCanvas, barX + squad.food * 287 / 21600, barY + 12, 16, 1);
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
                        bottomY = spriteDrawer.getScaledHeight() - 22;
                    }
                    textCanvas.clipRect(0.0F, 24.0F, viewWidth, bottomY - 24);
                    this.gameState.drawBottomBar(textCanvas, bottomY);
                    textCanvas.restore();
                }
                dragStartY = 36;
            } else {
                drawScene(canvas);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // ---- battle update ----
    private void updateBattle(
        int op) throws Exception
    {
        // hm records the last stage reached, so a wrapped exception reports where the update
        // failed.
        int hm=0;
        try
        {
            gameState.playSound(1);
            hm=2;
            // pad the log when it has not changed for a while
            if (gameState.messageLog.size()==countC)
            {
                countB++;
                // After more than 10 calls without a new message, a blank line is added. Because
                // that changes the size, the counter resets, giving about one padding line every
                // 12 calls.
                if (countB>10)
                {
                    gameState.messageLog.addElement("");
                }
            }
            else
            {
                countC=gameState.messageLog.size();
                countB=0;
            }
            if (gameState.messageLog.size()>4)
            {
                int i=gameState.messageLog.size()-4;
                for (int j=0;j<i;j++)
                {
                    gameState.messageLog.removeElementAt(0);
                }
                // The trimmed log always holds exactly 4 entries, so the trim is not counted as a
                // new message.
                countC=4;
                countB=0;
            }
            hm=3;
            for (int i2=0;i2<gameState.spawnQueue.size();i2++)
            {
                gameState.spawnQueue.elementAt(i2);
            }
            hm=4;
            // Iterates from the end because particles are removed by index inside the loop;
            // removing element i leaves the lower indices that are still to be visited in place.
            for (int i=gameState.particles.size()-1;i>=0;i--)
            {
                Particle p=
                    (Particle)gameState.particles.elementAt(i);
                hm=5;
                app.data.Tile k=gameState.tileSpecs[p.kind];
                boolean isSkill=k.column==4;
                hm=6;
                p.x+=p.velX;
                p.y+=p.velY;
                p.height+=p.velH;
                hm=7;
                // Particles below height -15 are removed. Column 3 particles leave an effect where
                // they land.
                if (p.height<-15)
                {
                    if ( gameState.tileSpecs[p.kind].column==3 )
                    {
                        gameState.playEffectOn(
                            -1,
                            (int)p.x,
                            (int)p.y,
                            8,
                            (int)p.y+3
                        );
                    }
                    gameState.particles.removeElementAt(i);
                }
                else
                {
                    hm=8;
                    // Height mode 1 picks the frame from vertical speed. Mode 0 loops through the
                    // frames. Mode 2 advances toward the last frame index, which is passed to
                    // clampInt.
                    if (k.height==1)
                    {
                        if (p.velH>0.5f)
                            p.frame=1;
                        else
                        if (p.velH<-1.5f)
                            p.frame=4;
                        else
                        if (p.velH<-0.5f)
                            p.frame=3;
                        else
                            p.frame=2;
                    }
                    else
                    if (k.height==0)
                    {
                        p.frame=(p.frame+1)%
                            gameState.uiSprites.sprites[
                                k.row
                            ].frameCount();
                    }
                    else
                    if (k.height==2)
                    {
                        p.frame=GameSession.minInt(
                            p.frame+1,
                            gameState.uiSprites.sprites[
                                k.row
                            ].frameCount()-1
                        );
                    }
                    hm=9;
                    if (
                        k.column==1||
                        k.column==3
                        )
                    {
                        // Gravity applies only to columns 1 and 3.
                        p.velH-=0.35f;
                    }
                    hm=10;
                    if (
                        p.x<-240.0f||
                        240.0f<p.x
                        )
                    {
                        gameState.particles.
                            removeElementAt(i);
                    }
                    else
                    {
                        hm=11;
                        if (p.power!=0)
                        {
                            hm=12;
                            p.timer=GameSession.maxInt(
                                p.timer-1,
                                0
                            );
                            if (p.timer<=0)
                            {
                                hm=13;
                                // The particle targets the row of the opposite side that is in its
                                // own lane.
                                int side2=
                                    p.side==1?
                                        0:1;
                                hm=14;
                                RowLayout row2=
                                    gameState.getLane(
                                        side2,
                                        0,
                                        p.lane
                                    );
                                if (row2!=null)
                                {
                                    hm=15;
                                    if (isSkill)
                                    {
                                        /* maybe hits multiple units */
                                        hm=16;
                                        // Each hit takes a third of the remaining power, or all of
                                        // it once power is below 3. Power 10 deals 3, 2, 1, 1, 1,
                                        // 2 across six hits, and the loop stops when power reaches
                                        // 0.
                                        for (int j=0;j<row2.units.size()&&p.power>0;j++)
                                        {
                                            Unit e=
                                                (Unit)row2.units.
                                                    elementAt(
                                                        j
                                                    );
                                            boolean isHit=false;
                                            // Team 1 units are hit within 45 units behind the
                                            // particle, and team 0 units within 45 units ahead of
                                            // it. The window is half-open, so a unit exactly at
                                            // p.x is hit only by the team 0 test.
                                            if (
                                                e.role==
                                                1
                                                )
                                                isHit=
                                                    p.x-45.0f<=e.posX&&
                                                    e.posX<p.x;
                                            if (
                                                e.role==
                                                0
                                                )
                                                isHit=
                                                    p.x<=e.posX&&
                                                    e.posX<p.x+45.0f;
                                            if (isHit)
                                            {
                                                int dmg=
                                                    p.power/3;
                                                if (
                                                    dmg==0&&
                                                    p.power>0
                                                    )
                                                {
                                                    dmg=p.power;
                                                }
                                                e.takeDamage(
                                                    dmg,
                                                    null
                                                );
                                                p.power=
                                                    GameSession.maxInt(
                                                        p.power-dmg,
                                                        0
                                                    );
                                            }
                                        }
                                        hm=17;
                                        // The particle stays alive and is checked again three
                                        // ticks later while it still has power. Once power is 0,
                                        // the p.power check skips it entirely.
                                        p.timer=3;
                                    }
                                    else
                                    if (k.column==3)
                                    {
                                        hm=18;
                                        /* splash damage */
                                        boolean splashed=false;
                                        for (int j=0;j<row2.units.size();j++)
                                        {
                                            Unit e=
                                                (Unit)row2.units.
                                                    elementAt(
                                                        j
                                                    );
                                            // A hit needs the unit within 6 units horizontally,
                                            // and the particle's drawn height (y minus height)
                                            // must be below the unit's top, meaning posY minus
                                            // armor minus 5.
                                            boolean isHit=
                                                p.x-6.0f<=e.posX&&
                                                e.posX<p.x+6.0f;
                                            if (isHit)
                                            {
                                                int h2=gameState.armorFor(
                                                    e.getUnitType()
                                                );
                                                isHit=
                                                    p.y-p.height>
                                                    e.posY-h2-5.0f;
                                                if (isHit)
                                                {
                                                    gameState.playEffectOn(
                                                        -1,
                                                        (int)e.posX,
                                                        (int)e.posY-8,
                                                        8,
                                                        (int)e.posY+3
                                                    );
                                                    e.takeDamage(
                                                        p.power,
                                                        null
                                                    );
                                                    splashed=true;
                                                }
                                            }
                                        }
                                        // The splash hits every unit in its window, then goes.
                                        if (splashed)
                                        {
                                            gameState.particles.
                                                removeElementAt(
                                                    i
                                                );
                                        }
                                    }
                                    else
                                    {
                                        hm=20;
                                        // Only the front unit of the row is tested. The particle
                                        // must have reached or passed it in the direction that
                                        // unit's team faces.
                                        Unit u=
                                            (Unit)row2.units.firstElement();
                                        if (
                                            u.role==1&&
                                            u.posX<=p.x
                                            )
                                        {
                                            int dmg=p.power;
                                            if (k.column==3)
                                            {
                                                gameState.playEffectOn(
                                                    -1,
                                                    (int)u.posX,
                                                    (int)u.posY-8,
                                                    8,
                                                    (int)u.posY+3
                                                );
                                            }
                                            u.takeDamage(
                                                dmg,
                                                null
                                            );
                                            gameState.particles.
                                                removeElementAt(
                                                    i
                                                );
                                        }
                                        if (
                                            u.role==0&&
                                            p.x<=u.posX
                                            )
                                        {
                                            int dmg=p.power;
                                            if (k.column==3)
                                            {
                                                gameState.playEffectOn(
                                                    -1,
                                                    (int)u.posX,
                                                    (int)u.posY-8,
                                                    8,
                                                    (int)u.posY+3
                                                );
                                            }
                                            u.takeDamage(
                                                dmg,
                                                null
                                            );
                                            gameState.particles.
                                                removeElementAt(
                                                    i
                                                );
                                        }
                                    }
                                }
                                hm=23;
                            }
                        }
                    }
                }
            }
            hm=24;
            // The array is indexed by side, and (siel+1)%2 selects the opposing side.
            Vector s[]={
                gameState.allySquads,
                gameState.enemySquads,
            };
            hm=25;
            for (int siel=0;siel<s.length;siel++)
            {
                for (int celi=0;celi<s[siel].size();celi++)
                {
                    RowLayout l=
                        (RowLayout)s[siel].elementAt(
                            celi
                        );
                    for (int skja=0;skja<l.units.size();skja++)
                    {
                        Unit u=(Unit)l.units.elementAt(
                            skja
                        );
                        // All units think before any front unit is limited and before any unit
                        // moves. Keep this order so that decisions are based on positions from the
                        // previous tick.
                        u.think(skja);
                    }
                }
            }
            if (busy)
            {
                for (int i=0;i<gameState.units.size();i++)
                {
                    Unit e=
                        (Unit) gameState.units.elementAt(
                            i
                        );
                    if (e.retreating)
                    {
                        // Halted units are driven only while busy, with -1 passed in place of a
                        // row index.
                        e.think(-1);
                    }
                }
            }
            hm=26;
            for (int siel=0;siel<s.length;siel++)
            {
                for (int celi=0;celi<s[siel].size();celi++)
                {
                    RowLayout l=
                        (RowLayout)s[siel].elementAt(celi);
                    // Every row must hold at least one entry, because firstElement throws on an
                    // empty row.
                    Unit e = (Unit)l.units.firstElement();
                    e.limitApproach();
                }
            }
            hm=27;
            for (int siel=0;siel<s.length;siel++)
            {
                for (int celi=0;celi<s[siel].size();celi++)
                {
                    RowLayout l=
                        (RowLayout)s[siel].elementAt(
                            celi
                        );
                    for (int skja=0;skja<l.units.size();skja++)
                    {
                        Unit d=
                            (Unit)l.units.elementAt(
                                skja
                            );
                        d.update(skja);
                    }
                }
            }
            if (busy)
            {
                for (int i=0;i<gameState.units.size();i++)
                {
                    Unit e=
                        (Unit) gameState.units.elementAt(
                            i
                        );
                    if (e.retreating)
                    {
                        e.update(-1);
                    }
                }
            }
            hm=28;
            // a row without an opponent joins the nearest row of its side
            for (int siel=0;siel<s.length;siel++)
            {
                // Merging only happens when this side has more than one row and the other side is
                // not empty.
                if (
                    s[siel].size()>1&&
                    s[(siel+1)%2].size()!=0
                    )
                {
                    hm=29;
                    // Walks backward so that a row removed during a merge does not shift the rows
                    // that are still to be visited.
                    for (int celi=s[siel].size()-1;celi>=0;celi--)
                    {
                        hm=30;
                        RowLayout row=
                            (RowLayout)s[siel].elementAt(
                                celi
                            );
                        hm=31;
                        int side2=row.direction==1?
                            0:1;
                        RowLayout row2=
                            gameState.getLane(
                                side2,
                                0,
                                row.row
                            );
                        if (row2==null)
                        {
                            hm=32;
                            int val=Integer.MAX_VALUE;
                            int dy=-1;
                            for (int j=0;j<s[siel].size();j++)
                            {
                                if (j!=celi)
                                {
                                    RowLayout r2=
                                        (RowLayout)s[siel].elementAt(j);
                                    // Scores a candidate row by its entry count plus 10 per lane
                                    // of distance. A row two lanes away with 3 units scores 23 and
                                    // wins over an adjacent row with 14 units, which scores 24.
                                    int xdiff=
                                        Math.abs(row.row-r2.row)*10;
                                    int v=r2.units.size()+xdiff;
                                    if (v<val)
                                    {
                                        val=v;
                                        dy=j;
                                    }
                                }
                            }
                            hm=33;
                            if (dy!=-1)
                            {
                                RowLayout row3=
                                    (RowLayout)s[siel].elementAt(dy);
                                row.units.size();
                                gameState.mergeRows(
                                    row,
                                    row3
                                );
                            }
                        }
                    }
                    hm=35;
                }
            }
            // a row still without an opponent moves to a lane of the other side
            for (int siel=0;siel<s.length;siel++)
            {
                for (int celi=s[siel].size()-1;celi>=0;celi--)
                {
                    RowLayout row=
                        (RowLayout)s[siel].elementAt(celi);
                    int side2=row.direction==1?
                        0:1;
                    RowLayout row2=
                        gameState.getLane(side2,0,row.row);
                    if (row2==null)
                    {
                        Vector v=s[ (siel+1)%2 ];
                        // Takes the first opposing row whose lane has no row of this side. If
                        // every lane is taken, row2 ends as the last opposing row. If the other
                        // side is empty, row2 stays null and the lane is unchanged.
                        for (int j=0;j<v.size();j++)
                        {
                            row2=(RowLayout)v.elementAt(j);
                            RowLayout ownRow=gameState.getLane(
                                row.direction,
                                0,
                                row2.row
                            );
                            if (ownRow==null)
                                break;
                        }
                        if (row2!=null)
                        {
                            row.row=row2.row;
                        }
                    }
                }
            }
            hm=36;
            // The battle ends when either side has no rows left. The prompt is shown once, on the
            // first tick, and the result is resolved after 60 ticks.
            if (
                gameState.allySquads.size()==0||
                gameState.enemySquads.size()==0
                )
            {
                if (animTick==0)
                {
                    if (gameState.enemySquads.size()==0)
                    {
                        gameState.showPrompt(13);
                    }
                    else
                    {
                        gameState.showPrompt(14);
                    }
                }
                animTick++;
                if (animTick>=60)
                {
                    gameState.pendingMessages.removeAllElements();
                    City target=
                        gameState.cities[activeIndex];
                    // A win is decided only by the spawn queue being empty.
                    boolean win=
                        gameState.spawnQueue.
                            size()==0;
                    boolean empty=
                        gameState.survivors.size()<
                            currentTurn.members.size();
                    int[][] itemRecs0={
                        {0,48,1},
                        {1,102,1},
                        {2,101,1},
                        {3,45,1},
                        {4,100,1},
                        {5,97,1},
                        {6,58,1},
                        {7,99,1},
                        {9,59,1},
                        {10,96,1},
                        {12,46,1},
                        {13,98,1},
                        {15,66,1},
                    };
                    int itemRecs[][]=null;
                    if (win)
                    {
                        // level completed
                        int multiplier2=
                            currentStage.scaledValue(
                                gameState.cities[activeIndex].parent!=null&&
                                gameState.cities[activeIndex].parent.stage==
                                    2
                                    );
                        Hero q=
                            currentStage;
                        Vector sugg=
                            new Vector();
                        // Each reward id is the array index minus 2. The amount is interpolated
                        // only when baseCost is positive, and amounts of 0 or less are dropped.
                        for (int i=0;i<q.bonusAdds.length;i++)
                        {
                            int points=q.bonusAdds[i];
                            if (q.baseCost>0)
                            {
                                points=
                                Easing.ease(
                                    q.bonusAdds[i],
                                    q.bonusMultipliers[i],
                                    q.baseCost,
                                    multiplier2, 0);
                            }
                            if (points>0)
                            {
                                sugg.addElement(
                                    new int[]{i-2,points}
                                );
                            }
                        }
                        itemRecs=new int[sugg.size()][];
                        for (int i=0;i<itemRecs.length;i++)
                        {
                            itemRecs[i]=(int[])
                                sugg.elementAt(i);
                        }
                        // In this mode the rewards above are replaced by the table entry matching
                        // values[34], plus money. If no table entry matches, only the money is
                        // given.
                        if (currentStage.hasFlag(1))
                        {
                            int[] bonusRec=null;
                            for (int i=0;i<itemRecs0.length;i++)
                            {
                                if (itemRecs0[i][0]==
                                    gameState.stats.values[
                                        34
                                    ])
                                {
                                    bonusRec=new int[]{
                                        itemRecs0[i][1],
                                        itemRecs0[i][2],
                                    };
                                    break;
                                }
                            }
                            /* money reward grows with the floor */
                            int[] mony=new int[]{
                                -1,
                                gameState.stats.
                                    values[34]*
                                    5_000+5_000,
                            };
                            if (bonusRec==null)
                            {
                                itemRecs=new int[][]{
                                    mony
                                };
                            }
                            else
                            {
                                itemRecs=new int[][]{
                                    bonusRec,
                                    mony
                                };
                            }
                        }
                    }
                    /* take over winners */
                    for (int i=0;i<currentTurn.members.size();i++)
                    {
                        int t=
                            ((Integer)currentTurn.members.elementAt(
                                i
                            )).intValue();
                        Unit member=
                            gameState.spawnUnit(
                                t,
                                emptyVector
                            );
                        Unit u2=null;
                        for (int j=0;j<gameState.survivors.size();j++)
                        {
                            Unit candidate=(Unit)
                                gameState.survivors.
                                    elementAt(j);
                            if (
                                candidate.typeId==
                                    member.typeId
                                )
                            {
                                u2=candidate;
                                break;
                            }
                        }
                        // If no survivor qualifies, the respawned member gets 1 health rather than
                        // 0.
                        if (u2==null)
                        {
                            member.hp=1;
                        }
                        else
                        {
                            member.hp=u2.hp;
                        }
                    }
                    for (int i=0;i<gameState.survivors.size();i++)
                    {
                        Unit survivor=(Unit)gameState.survivors.elementAt(i);
                        int t=survivor.typeId;
                        Unit u=
                            gameState.spawnUnit(t,emptyVector);
                        u.hp=survivor.hp;
                    }
                    /* extras to add */
                    for (int i=0;i<currentTurn.extras.size();i++)
                    {
                        int t=
                            ((Integer)
                                currentTurn.extras.elementAt(
                                    i
                                )).intValue();
                        Dialog d=
                            new Dialog(40);
                        d.unit=
                            gameState.buildings[
                                t
                            ];
                        findSlotOf(d);
                    }
                    currentTurn.extras.removeAllElements();
                    if (itemRecs!=null&&itemRecs.length>0)
                    {
                        Dialog d=new Dialog(
                            29);
                        d.city=target.parent;
                        Vector v1=new Vector();
                        Vector v2=new Vector();
                        for (int i=0;i<itemRecs.length;i++)
                        {
                            // Negative ids, such as the money record, go to the front of the
                            // leading list. All other records keep their order in the trailing
                            // list.
                            if (itemRecs[i][0]<0)
                            {
                                v1.insertElementAt(
                                    itemRecs[i],
                                    0
                                );
                            }
                            else
                                v2.addElement(
                                    itemRecs[i]
                                );
                        }
                        d.leading=v1;
                        d.trailing=v2;
                        findSlotOf(d);
                    }
                    gameState.startTurn(gameState.currentMonth());
                    String label=gameState.stats.texts[0]+
                        "\t"+
                        currentStage.title;
                    if (win)
                    {
                        currentTurn.toCommand();
                        currentTurn.addOrder(
                            target.recordId,
                            1
                        );
                        // itemRecs is always set on the win path, so it is not null here.
                        for (int i=0;i<itemRecs.length;i++)
                        {
                            currentTurn.orders.addElement(
                                (Object)
                                new int[]{-1,itemRecs[i][0],
                                        itemRecs[i][1]}
                            );
                        }
                        // The spoils the window (29) lists are paid now: {id, amount}, -1 money.
                        gameState.dispatch(itemRecs,false,null,0);
                        if (target.parent.hasFlag(8))
                        {
                            gameState.stats.values[27]=
                                currentTurn.health;
                            // The last table key is the highest floor with a table entry, and the
                            // event posted depends on whether the floor is at, below or above it.
                            if (
                                itemRecs0[
                                    itemRecs0.length-1
                                ][0]==
                                gameState.stats.values[
                                    34
                                ]
                                )
                            {
                                gameState.setFlag(182,null);
                                gameState.setFlag(180,null);
                            }
                            else
                            if (gameState.stats.values[34]<
                                itemRecs0[itemRecs0.length-1][0]
                                )
                                gameState.setFlag(179,null);
                            else
                            if (gameState.saveData.values[17]==0&&
                                    gameState.stats.values[34]>=39)
                            {
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "啊，这次打倒的敌人掉落了一个奇怪的箱子!!",
                                        null
                                    )
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "箱子上面有个按钮。\n赶快按下去看看。",
                                        null
                                    )
                                );
                                findSlotOf(
                                        Dialog.delay(10)
                                );
                                findSlotOf(
                                        Dialog.option("附加模式开启")
                                );
                                findSlotOf(
                                        Dialog.delay(10)
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "好像发生了什么，可是…\n啊!!仔细看一下，原来箱子上面写了说明。",
                                        null
                                    )
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "「按下这个按钮，下次开启\n游戏的时候、就可以选择附加模式了。",
                                        null
                                    )
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "在附加模式当中，随着游戏的进行成为同伴的居民们大部分都变成最初的居民的样子了。",
                                        null
                                    )
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "还有，附加模式是不会登陆排行榜的，这点请注意」\n箱子上这样写着。",
                                        null
                                    )
                                );
                                findSlotOf(
                                    Dialog.delay(5)
                                );
                                findSlotOf(
                                    Dialog.say(
                                        currentTurn.health,
                                        "这样的话，这个深穴还真是无底的呢。\n该怎么办呢。",
                                        null
                                    )
                                );
                                // The record is set and saved so that this sequence is shown only
                                // once.
                                gameState.saveData.values[17]=1;
                                gameState.saveGame();
                            }
                            else
                            {
                                if (gameState.stats.values[38]==0)
                                {
                                    findSlotOf(
                                        Dialog.say(
                                            currentTurn.health,
                                            "啊，这次打倒的敌人掉落了一个奇怪的箱子!!",
                                            null
                                        )
                                    );
                                    findSlotOf(
                                        Dialog.say(
                                            currentTurn.health,
                                            "箱子上面有个按钮。\n赶快按下去看看。",
                                            null
                                        )
                                    );
                                    findSlotOf(
                                            Dialog.delay(10)
                                    );
                                    findSlotOf(
                                        Dialog.option("高速战斗生效了")
                                    );
                                    findSlotOf(
                                            Dialog.delay(10)
                                    );
                                    findSlotOf(
                                        Dialog.say(
                                            currentTurn.health,
                                            "好像发生了什么可是…。\n啊!!仔细看一下，原来箱子上面写了说明。",
                                            null
                                        )
                                    );
                                    findSlotOf(
                                        Dialog.say(
                                            currentTurn.health,
                                            "「按下这个按钮，在无尽深穴战斗时左边的按键就会变成高速键。",
                                            null
                                        )
                                    );
                                    findSlotOf(
                                        Dialog.say(
                                            currentTurn.health,
                                            "在无尽深穴以外的战斗中是无法使用的，这点请注意」\n箱子上这样写着。",
                                            null
                                        )
                                    );
                                    findSlotOf(
                                        Dialog.delay(5)
                                    );
                                    // Setting this value keeps the second box sequence from
                                    // repeating.
                                    gameState.stats.values[38]=1;
                                }
                                gameState.setFlag(181,null);
                            }
                            gameState.stats.values[34]++;
                            if (gameState.stats.values[37]==0)
                            {
                                // The best floor and its name are updated only while values[37] is
                                // 0.
                                if (gameState.stats.values[34]>gameState.saveData.
                                        values[15])
                                {
                                    gameState.saveData.
                                        texts[16]=gameState.stats.texts[
                                        0
                                    ];
                                    gameState.saveData.values[15]=
                                        gameState.stats.
                                            values[34];
                                }
                            }
                            pendingDialog=Dialog.confirm("去下一层吗？","是\t否");
                            pendingDialog.requestId=103;
                            findSlotOf(pendingDialog);
                            // Returning here skips the cleanup below, so the battle lists are
                            // still filled when the confirm dialog with action 103 is shown.
                            return;
                        }
                        else
                        if (empty)
                        {
                            gameState.setFlag(117,label);
                        }
                        else
                        {
                            gameState.setFlag(118,label);
                        }
                        target.progress++;
                        if (target.timeTable!=null )
                        {
                            gameState.dispatch(
                                target.timeTable,
                                false,
                                label,
                                0
                            );
                        }
                    }
                    // This must be read before allUnits is cleared, because it selects the loss
                    // event.
                    boolean oneHalted=false;
                    for (int i=0;i<gameState.units.size();i++)
                    {
                        Unit e=
                            (Unit)gameState.units.
                                elementAt(i);
                        oneHalted=e.retreating|oneHalted;
                    }
                    gameState.units.removeAllElements();
                    gameState.survivors.removeAllElements();
                    gameState.spawnQueue.removeAllElements();
                    // clear dummy message
                    gameState.messageLog.removeAllElements();
                    gameState.allySquads.removeAllElements();
                    gameState.enemySquads.removeAllElements();
                    // allUnits now refers to the shared emptyVector instance, the same one passed
                    // to spawnUnit above.
                    gameState.units=emptyVector;
                    if (!win)
                    {
                        if (oneHalted)
                        {
                            gameState.setFlag(185,label);
                        }
                        else
                        {
                            gameState.setFlag(116,label);
                        }
                        currentTurn.addOrder(
                            target.recordId,
                            0
                        );
                        currentTurn.reset();
                    }
                    setMode(0);
                    if (gameState.activeMenu!=null)
                        gameState.activeMenu.close();
                    gameState.activeMenu=null;
                    return;
                }
            }
            hm=37;
            if (op==0)
            {
                // Escaping is offered only while not busy.
                if (
                    gameState.isPressed(44)&&!busy
                    )
                {
                    pendingDialog=Dialog.confirm("从战斗中逃跑","是\t否");
                    pendingDialog.requestId=104;
                    findSlotOf(pendingDialog);
                    return;
                }
                else
                if ( gameState.isPressed(45) )
                {
                    gameState.stats.values[36]=2;
                    setModeLayout(mode);
                    return;
                }
                else
                if( gameState.isPressed(46) )
                {
                    gameState.stats.values[36]=1;
                    setModeLayout(mode);
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            // The message keeps the original exception text together with the stage marker.
            throw new Exception(
"(UPD EXCEPTION="+ex.toString()+",err="+hm+")"
                );
        }
    }

    // ---- per-tick logic and map input ----
    private boolean tick(int pass) {
        boolean result = true;
        // Refreshed every tick so the view follows canvas size changes.
        viewWidth = spriteDrawer.getScaledWidth();
        viewHeight = spriteDrawer.getScaledHeight() - 24;

        dragStartY = 1;

        gameState.selCol =
        gameState.selRow = -1;
        gameState.selState = 0;
        if (mode == 3) {
            gameState.setMusic(12);
        } else {
            gameState.setMusic(gameState.currentMonth());
        }

        dragStartY = 2;

        // Dialog answers are handled only in pass 0. Later passes return true at once and leave
        // pendingDialog set for the next pass-0 tick.
        if (pass == 0 && pendingDialog != null && (pendingDialog == menuDialog || pendingDialog == techList || pendingDialog == systemMenu || pendingDialog == exploreList)) {
            final Dialog answered = pendingDialog;
            pendingDialog = null;
            return answerMenu(answered);
        }
        if (pass == 0 && pendingDialog != null && pendingDialog.requestId >= 105) {
            final Dialog answered = pendingDialog;
            pendingDialog = null;
            return answerFormation(answered);
        }
        if (pendingDialog != null) {
            if (pass > 0) {
                return result;
            }
            // The finally block clears pendingDialog on every path out of this try, including the
            // early returns, so each dialog answer is acted on exactly once. Kinds 100 and 101
            // only act when arg is 0; any other answer just discards the dialog.
            try {
                final int kind = pendingDialog.requestId;
                if (kind == 100 && pendingDialog.arg == 0) {
                    // The recruit who agreed comes home with the squad: its landing brings in the
                    // orders {city id, 1} of a place with a tier.
                    pendingDialog.squad.addOrder(pendingDialog.cityId, 1);
                    pendingDialog.owner.close();
                    return result;
                }
                if (kind == 101 && pendingDialog.arg == 0) {
                    setMode(9);
                    return result;
                }
                if (kind == 102) {
                    // Kind 102 expects at least one squad; firstElement throws on an empty vector.
                    final Squad s = (Squad) gameState.squads.firstElement();

                    if (pendingDialog.arg == 0) {
                        int cost = 0;

                        for (int i = 0; i < s.members.size(); ++i) {
                            cost += gameState.buildings[((Integer) s.members.elementAt(i)).intValue()].getCapacityBase();
                        }

                        gameState.spendCash(cost);
                        gameState.logFinance(1, 1, cost);
                        gameState.setFlag(165, null);
                        s.food = 0;
                        s.threshold = 100;

                        final City c = s.toCommand();

                        if (!c.hasFlag(8)) {
                            // New stamps continue from the last stored stamp, or from timestamp
                            // when none exist. At most 4 are kept, and adding stops once a stamp
                            // reaches totalTime().
                            long stamp = s.timestamp;

                            if (s.stamps.size() > 0) {
                                stamp = ((Long) s.stamps.lastElement()).longValue();
                            }

                            for (int i = s.stamps.size(); i < 4; ++i) {
                                stamp = s.getGroupRating() * Squad.randomStartTime() + stamp;

                                if (stamp >= c.totalTime()) {
                                    break;
                                }

                                c.totalTime();

                                for (int j = 0; j < s.stamps.size(); ++j) {
                                    ((Long) s.stamps.elementAt(j)).longValue();
                                }

                                for (int j = 0; j < c.subBuildings.size(); ++j) {
                                    c.subBuildings.elementAt(j);
                                }

                                s.stamps.addElement(new Long(stamp));
                            }
                        }

                        s.queue.removeAllElements();
                        return result;
                    }

                    gameState.setFlag(166, null);
                    s.reset();
                    return result;
                }
                if (kind == 103) {
                    // The old vectors are emptied before units is pointed at emptyVector, so
                    // anything still holding them sees them empty.
                    gameState.units.removeAllElements();
                    gameState.allies.removeAllElements();
                    gameState.sentUnits.removeAllElements();
                    gameState.rallyUnits.removeAllElements();
                    gameState.enemies.removeAllElements();
                    gameState.carrierUnits.removeAllElements();
                    gameState.units = emptyVector;

                    if (pendingDialog.arg == 0) {
                        enterStage(currentStage.rank, activeIndex, true);
                    } else {
                        setMode(0);
                        if (gameState.activeMenu != null) {
                            gameState.activeMenu.close();
                        }
                        gameState.activeMenu = null;
                        currentTurn.reset();
                    }
                } else if (kind == 104 && pendingDialog.arg == 0) {
                    for (int i = 0; i < gameState.allies.size(); ++i) {
                        final Unit unit = (Unit) gameState.allies.elementAt(i);

                        unit.direction = 3;
                        unit.halt();
                    }

                    // The enemies stand on (the battle's end reads them: a flight is no win);
                    // the halted allies leave their lanes, driven while busy until the end.
                    gameState.spawnQueue = (Vector) gameState.enemies.clone();
                    gameState.allySquads.removeAllElements();
                    gameState.enemies.removeAllElements();
                    gameState.allies.removeAllElements();
                    busy = true;
                    setStatus(GameSession.labels[0], GameSession.labels[0]);
                }
            } finally {
                pendingDialog = null;
            }
        }

        dragStartY = 3;

        if (BitUtil.hasFlag(gameState.stats.values[18], 2)) {
            // Needs at least one tile of type 147 whenever bit 2 is set; firstElement throws
            // otherwise.
            final Tile tile = (Tile) gameState.map.unitsByType[147].firstElement();

            tile.lastTarget = 22;
            tile.hits = 2;
        }

        // At most one of events 133 and 134 is raised per tick, and 134 only after flag 133 is
        // set.
        if (gameState.stats.extras[0] < 500L) {
            if (!gameState.isFlagSet(133)) {
                gameState.setFlag(133, null);
            } else if (!gameState.isFlagSet(134)) {
                gameState.setFlag(134, null);
            }
        }

        if (!gameState.isFlagSet(135) && gameState.squads.size() == 0 && gameState.countMaintainedUnits() >= 5) {
            gameState.setFlag(135, null);
        }

        // Example: with exploredPercent() at 37 and ints[30] at 2, val is 3, so event 170 is
        // raised with text "30\t3". Only one step is announced per tick.
        if (gameState.exploredPercent() / 10 > gameState.stats.values[30]) {
            final int val = gameState.stats.values[30] + 1;
            gameState.setFlag(val - 1 + 168, String.valueOf(val * 10) + "\t" + val);
            // The step announced: the next tick goes on from it.
            gameState.stats.values[30] = val;
        }

        ++frameCounter;
        // The counter wraps to 0 on reaching Integer.MAX_VALUE, so the increment never overflows.
        frameCounter %= Integer.MAX_VALUE;

        dragStartY = 4;
        dragStartY = 5;

        // In later passes the tick reports false as soon as another form is on top. A missing flag
        // 100 also gives false after raising event 100, the new town's opening message, once.
        if (pass > 0 && gameMenu.peekTask() != this) {
            result = false;
        } else if (!gameState.isFlagSet(100)) {
            gameState.setFlag(100, null);
            result = false;
        } else {
            animPhase = (animPhase + 1) % 40;
            gameState.tickAll();

            dragStartY = 6;

            if (mode == 3) {
                try {
                    updateBattle(pass);
                } catch (Exception e) {
                    // The same pass-through as drawScene and drawTown.
                    throw rethrowUnchecked(e);
                }
            } else {
                dragStartY = 7;

                if (mode != 6 && mode != 7 && mode != 8) {
                    if (mode == 9 && frameCounter >= 20) {
                        rebuildPieceGroups();
                    }

                    if (input2.isTriggered(2)) {
                        gameState.stats.values[16] = (gameState.stats.values[16] + 1) % 2;
                    }

                    dragStartY = 8;

                    if (mode == 5 || dragStarted) {
                        int targetX;
                        int targetY;

                        if (hoverUnit2 != null) {
                            targetX = (int) hoverUnit2.posX;
                            targetY = (int) hoverUnit2.posY - 10;
                        } else {
                            targetX = focusCell.screenX + 20;
                            targetY = focusCell.screenY + 10;
                        }

                        // arrivalStep runs from 0 to 5. On the sixth step mode 5 returns to mode
                        // 0, or a drag ends.
                        placeCursor(
                                Easing.ease(anchorX, targetX, 5, arrivalStep, 0),
                                Easing.ease(anchorY, targetY, 5, arrivalStep, 0));
                        flashTimer = 40;
                        ++arrivalStep;

                        if (arrivalStep >= 6) {
                            if (mode == 5) {
                                setMode(0);
                            } else {
                                dragStarted = false;
                            }
                        }
                    }

                    if (!dragStarted) {
                        dragStartY = 9;

                        if (mode == 0) {
                            dragStartY = 10;
                            processPathQueue();
                            dragStartY = 11;

                            // Stop this tick while animations are queued or when processPathQueue
                            // has left mode 0.
                            if (animQueue.size() > 0 || mode != 0) {
                                return result;
                            }

                            dragStartY = 12;

                            for (int i = 0; i < gameState.orders.size(); ++i) {
                                final Order order = (Order) gameState.orders.elementAt(i);

                                // An order with progress -1 counts down right away. Any other
                                // value holds the order until ints[3] / 3600 equals it; then
                                // progress becomes -1. Only one order can start per tick, because
                                // the method returns right after removing it.
                                if (order.progress != -1) {
                                    if (gameState.stats.values[3] / 3600 != order.progress) {
                                        continue;
                                    }
                                    order.progress = -1;
                                }

                                --order.col;

                                if (order.col <= 0) {
                                    gameState.orders.removeElementAt(i);
                                    gameState.startOrder(gameState.findOrderTarget(order.id),
                                            true, order.title, order.row);
                                    return false;
                                }
                            }

                            dragStartY = 13;

                            if (pass == 0) {
                                spriteDrawer.reset();
                                styles.reset();
                            }

                            tickClock(240, pass);
                            dragStartY = 14;

                            // This fires at most once because ints[35] is set to 1 inside. The
                            // last test holds once ints[3] is 86160 or more.
                            if (gameState.stats.values[35] == 0 && gameState.stats.values[0] >= 15
                                    && gameState.stats.values[1] >= 2 && gameState.stats.values[2] >= 3
                                    && gameState.stats.values[3] + 240 >= 86400) {
                                gameState.stats.values[35] = 1;
                                gameState.stats.flags[14] = 1;
                                gameState.clearEvents();
                                gameState.setFlag(152, gameState.stats.texts[0] + "\t15");
                                return findSlotOf(new Dialog(13));
                            }

                            dragStartY = 15;
                            --gameState.stats.values[22];

                            // The countdown keeps going below zero while deals are pending. Once
                            // none are pending, it is reset to 60 if rollEvent reports true and to
                            // 20 if not.
                            if (gameState.stats.values[22] <= 0 && gameState.pendingDeals.size() == 0) {
                                if (gameState.rollEvent(true, true)) {
                                    gameState.stats.values[22] = 60;
                                } else {
                                    gameState.stats.values[22] = 20;
                                }
                            }

                            dragStartY = 16;

                            if (gameState.stats.values[20] != -1) {
                                final StageInfo stage = gameState.stageInfos[gameState.stats.values[20]];

                                // ints[20] holds the stage index in progress, with -1 meaning
                                // none. ints[21] counts ticks, and the stage completes on the
                                // 600th.
                                ++gameState.stats.values[21];

                                if (gameState.stats.values[21] >= 600) {
                                    if (!stage.canUse(1) && stage.kind != 2) {
                                        final String message = StringUtil.replace(
                                                LocaleStrings.localize("完成了『<co=000080><0></co>』"),
                                                "<0>", stage.name);
                                        gameState.showMessage(0, message);
                                        ++gameState.stageCounts[stage.recordId];
                                    } else {
                                        final String message = StringUtil.replace(
                                                LocaleStrings.localize("『<co=000080><0></co>』的开发成功"),
                                                "<0>", stage.name);
                                        gameState.showMessage(0, message);
                                        gameState.setFlag(stage.recordId, false);
                                    }

                                    gameState.stats.values[20] = -1;
                                    gameState.stats.values[21] = 0;
                                }
                            }

                            dragStartY = 17;

                            for (int i = 0; i < gameState.relationships.length; ++i) {
                                final Relationship relation = gameState.relationships[i];

                                if (relation.stage == 2) {
                                    --relation.targetValue;

                                    // A relation in state 2 counts down once per tick. When it
                                    // reaches zero it restarts from getNeededPoints() and adds at
                                    // most one team-5 unit, and only while fewer than
                                    // getMultiplier() units of that tier exist.
                                    if (relation.targetValue <= 0) {
                                        relation.targetValue = relation.getNeededPoints();

                                        int count = 0;

                                        for (int j = 0; j < gameState.units.size(); ++j) {
                                            final Unit unit = (Unit) gameState.units.elementAt(j);
                                            if (unit.role == 5 && unit.getUnitType().tier == relation.recordId) {
                                                ++count;
                                            }
                                        }

                                        if (count < relation.getMultiplier()) {
                                            final Tile[] cargo = gameState.availableCargo();
                                            Tile source = null;
                                            Tile target = null;

                                            for (int j = 0; j < cargo.length; ++j) {
                                                target = gameState.findWorkedTile(cargo[j].col, cargo[j].row);
                                                if (target != null) {
                                                    source = cargo[j];
                                                    break;
                                                }
                                            }

                                            Tile[] exits;
                                            Tile spawn;

                                            // Fallback when no cargo tile holds a unit: a random
                                            // tile of type 2097152 becomes the target, and the
                                            // spawn cell is one diagonal step away, clamped to the
                                            // map. randomBelow(2) * 2 - 1 is always -1 or +1, so a
                                            // target at (0, 4) spawns at (0, 3) or (0, 5) once the
                                            // column is clamped. If there is no cargo match and no
                                            // such tile, spawn stays null and event 155 is raised
                                            // once.
                                            if (source == null && (exits = gameState.map.getCellsByType(2097152)).length > 0) {
                                                target = exits[GameSession.randomBelow(exits.length)];

                                                final int col = GameSession.clampInt(
                                                        target.col + GameSession.randomBelow(2) * 2 - 1, 0,
                                                        gameState.map.getCellColumns() - 1);
                                                final int row = GameSession.clampInt(
                                                        target.row + GameSession.randomBelow(2) * 2 - 1, 0,
                                                        gameState.map.getCellRows() - 1);

                                                spawn = gameState.map.cells[row][col];
                                            } else {
                                                spawn = source;
                                            }

                                            if (spawn != null) {
                                                final Unit unit = new Unit(5, relation.step);
                                                final int[] pos = gameState.tileToWorld(spawn.col, spawn.row);

                                                unit.setMode(1);
                                                unit.posX = pos[0];
                                                unit.posY = pos[1];
                                                unit.posZ = 100.0F;
                                                unit.houseTile = source;
                                                unit.queueSpeedChange(50, 3);
                                                unit.queueTargetMove(3, target.col, target.row);
                                                gameState.units.addElement(unit);
                                            } else if (!gameState.isFlagSet(155)) {
                                                gameState.setFlag(155, null);
                                            }
                                        }
                                    }
                                }
                            }

                            dragStartY = 18;

                            // Every unit runs think before any unit runs update, so all decisions
                            // in a tick see the positions left by the previous tick.
                            for (int i = 0; i < gameState.units.size(); ++i) {
                                ((Unit) gameState.units.elementAt(i)).think(-1);
                            }

                            dragStartY = 19;

                            for (int i = 0; i < gameState.units.size(); ++i) {
                                ((Unit) gameState.units.elementAt(i)).update(-1);
                            }

                            dragStartY = 20;

                            final Tile[][] cells = gameState.map.cells;

                            for (int i = 0; i < cells.length; ++i) {
                                for (int j = 0; j < cells[i].length; ++j) {
                                    cells[i][j].tick();
                                }
                            }

                            dragStartY = 21;

                            // tick routes
                            for (int i = gameState.routes.size() - 1; i >= 0; --i) {
                                final int[] route = (int[]) gameState.routes.elementAt(i);

                                // The list is walked from the end so removeElementAt does not skip
                                // the next route. A route is dropped once route[2] reaches
                                // 1,000,000; with route[3] = 5000 that takes 200 ticks.
                                route[2] += route[3];

                                if (route[2] / 10000 >= 100) {
                                    gameState.routes.removeElementAt(i);
                                }
                            }

                            dragStartY = 22;

                            if (pass == 0 && mode == 0) {
                                hoverDelay--;

                                if (stepCameraMotion()) {
                                    hoverUnit = null;
                                    dialogOpen = false;

                                    final int pointerX = gameState.stats.values[14];
                                    final int pointerY = gameState.stats.values[15];

                                    for (int i = 0; i < gameState.units.size(); ++i) {
                                        final Unit unit = (Unit) gameState.units.elementAt(i);
                                        final Building type = unit.getUnitType();

                                        // Hit box is 24 by 30 above the unit's feet, lifted by
                                        // altitude. A unit at (100, 80) with altitude 0 covers x
                                        // 88..111 and y 58..87.
                                        if (unit.canMove() && type.state == 3 && RectUtil.pointInRect(pointerX, pointerY,
                                                (int) unit.posX - 12, (int) (unit.posY - 22.0F - unit.posZ), 24, 30)) {
                                            hoverUnit = unit;
                                            break;
                                        }
                                    }

                                    if (hoverUnit != null) {
                                        hoverDelay = 6;
                                    }
                                } else if (!dialogOpen && flashTimer > 0) {
                                    final int pointerX = gameState.stats.values[14];
                                    final int pointerY = gameState.stats.values[15];
                                    Unit found = null;

                                    for (int i = 0; i < gameState.units.size(); ++i) {
                                        final Unit unit = (Unit) gameState.units.elementAt(i);
                                        final Building type = unit.getUnitType();

                                        if (unit.canMove() && type.state == 3 && RectUtil.pointInRect(pointerX, pointerY,
                                                (int) unit.posX - 12, (int) (unit.posY - 22.0F - unit.posZ), 24, 30)) {
                                            found = unit;
                                            break;
                                        }
                                    }

                                    if (hoverUnit != null) {
                                        hoverUnit = found;
                                        hoverDelay = 6;
                                    }
                                }

                                if (dialogOpen) {
                                    if (hoverUnit == null) {
                                        dialogOpen = false;
                                    } else {
                                        placeCursor((int) hoverUnit.posX,
                                                (int) (hoverUnit.posY - 10.0F - hoverUnit.posZ));
                                    }
                                }

                                // Click priority is the hovered unit first, then the cell. A
                                // state-1 cell opens the coarse cell at one third of its
                                // coordinates, so (7, 5) gives (2, 1).
                                if (input2.isTriggered(1048576)) {
                                    if (hoverUnit != null) {
                                        final Dialog dialog = new Dialog(25);
                                        dialog.targetUnit = hoverUnit;
                                        return findSlotOf(dialog);
                                    }

                                    final int[] cell = currentCursorCell();

                                    if (gameState.map.isValidCell(cell[0], cell[1])) {
                                        final int state = gameState.map.areaType(cell[0], cell[1]);

                                        if (state == 2) {
                                            final Dialog dialog = new Dialog(19);
                                            dialog.targetTile = gameState.map.cells[cell[1]][cell[0]];
                                            return findSlotOf(dialog);
                                        }
                                        if (state == 1) {
                                            final Dialog dialog = new Dialog(24);
                                            dialog.targetTile = gameState.map.getCell(cell[0] / 3, cell[1] / 3);
                                            return findSlotOf(dialog);
                                        }
                                    }
                                }
                            }
                        } else if (mode == 1) {
                            if (constructTicks > 0) {
                                --constructTicks;
                            }

                            if (pass == 0) {
                                stepCameraMotion();

                                final int[] cell = currentCursorCell();

                                // Moving the cursor off the last built cell ends the construction
                                // countdown early.
                                if (constructTicks > 0 && (cell[0] != selectedX || cell[1] != lastTick)) {
                                    constructTicks = 0;
                                }

                                if (input2.isTriggered(1048576)) {
                                    final Tech tech = gameState.techs[fieldIndex];
                                    boolean flag = false;

                                    // Outside blockedGrid, or on a state-0 cell, the click is
                                    // ignored with no message. The bounds test reads
                                    // blockedGrid[0], so every row is taken to be as wide as the
                                    // first.
                                    if (!(cell[1] >= 0 && blockedGrid.length > cell[1]
                                            && cell[0] >= 0 && blockedGrid[0].length > cell[0])) {
                                        flag = true;
                                    } else if (!flag && gameState.map.areaType(cell[0], cell[1]) == 0) {
                                        flag = true;
                                    }

                                    if (!flag) {
                                        if (gameState.map.areaType(cell[0], cell[1]) != 2) {
                                            return findSlotOf(Dialog.text("未征服的区域"));
                                        }

                                        if (!(gameState.map.visible[cell[1]][cell[0]]) && canTargetTile(fieldIndex, cell[0], cell[1])) {
                                            // not connected to land
                                            return findSlotOf(Dialog.text("由于没有与陆地相连\n不能在此处建设"));
                                        }

                                        if (!blockedGrid[cell[1]][cell[0]]) {
                                            return findSlotOf(Dialog.text("不能在此处建设"));
                                        }

                                        if (tech.cityBonus > gameState.stats.extras[0]) {
                                            // insufficient funds
                                            return findSlotOf(Dialog.text("资金不足"));
                                        }

                                        gameState.spendCash(tech.cityBonus);
                                        gameState.logFinance(1, 2, tech.cityBonus);
                                        buildCellCosts();

                                        final Tile tile = gameState.map.cells[cell[1]][cell[0]];

                                        // The replaced unit and its level are pushed to the front
                                        // of pending, unless its unit has flag 16384.
                                        if (tile.getUnitId() != -1 && !tile.unitHasFlag(16384)) {
                                            tile.pending.insertElementAt(new short[]{(short) tile.getUnitId(), (short) tile.getLevelValue()}, 0);
                                        }

                                        gameState.map.placeCell(fieldIndex, cell[0], cell[1], false);

                                        // Placement mode stays active unless the tech has flag 8
                                        // and levelCaps for it is already met by placed units.
                                        if (!(gameState.techs[fieldIndex].hasFlag(8) && gameState.levelCaps[fieldIndex] <= gameState.map.unitsByType[fieldIndex].size())) {
                                            beginPlacement(fieldIndex);
                                        } else {
                                            setMode(0);
                                        }

                                        selectedX = cell[0];
                                        lastTick = cell[1];

                                        constructTicks = 40;
                                    }
                                } else if (gameState.isPressed(3)) {
                                    setMode(0);
                                    // The tick ends here (as in modes 2 and 4): the soft key
                                    // shows Menu now, which this press must not open.
                                    return result;
                                }
                            }
                        } else if (mode == 2) {
                            if (pass == 0) {
                                stepCameraMotion();

                                if (!input2.isTriggered(1048576)) {
                                    if (gameState.isPressed(3)) {
                                        setMode(0);
                                        return result;
                                    }
                                } else {
                                    final int[] cell = currentCursorCell();
                                    boolean flag = false;

                                    // cursorX of -1 means no anchor has been picked yet. A second
                                    // click after an anchor removes every selected cell of
                                    // pickedTypeId.
                                    if (cursorX != -1) {
                                        final int cost = sumCellValues(pickedTypeId);

                                        // A cost of zero or less is never refused, whatever the
                                        // funds.
                                        if (cost > 0 && cost > gameState.stats.extras[0]) {
                                            flag = true;
                                        } else {
                                            buildCellCosts();

                                            gameState.spendCash(cost);
                                            gameState.logFinance(1, 2, cost);

                                            final Vector selection = cellsUnderSelection();

                                            for (int i = 0; i < selection.size(); ++i) {
                                                final int[] pos = (int[]) selection.elementAt(i);
                                                final Tile tile = gameState.map.cells[pos[1]][pos[0]];
                                                if (tile.getUnit().unitId == pickedTypeId) {
                                                    TileMap.refreshCell(tile);
                                                }
                                            }

                                            resetBounds();
                                            computeReachable();
                                        }
                                    } else {
                                        boolean outside = false;

                                        if (!(cell[1] >= 0 && blockedGrid.length > cell[1] && cell[0] >= 0 && blockedGrid[0].length > cell[0])) {
                                            outside = true;
                                        } else if (gameState.map.areaType(cell[0], cell[1]) == 0) {
                                            outside = true;
                                        }

                                        if (!outside && blockedGrid[cell[1]][cell[0]]) {
                                            final Tile tile = gameState.map.cells[cell[1]][cell[0]];
                                            final Tech tech = tile.getUnit();

                                            // Cells with flag 16384, other than type 46, are
                                            // picked as an anchor instead of being removed one at
                                            // a time.
                                            if (BitUtil.hasFlag(tech.flags, 16384) && tech.unitId != 46) {
                                                pickedTypeId = tech.unitId;
                                                cursorX = cell[0];
                                                cursorY = cell[1];
                                            } else {
                                                final int cost = tile.getArmor();

                                                if (cost > 0 && cost > gameState.stats.extras[0]) {
                                                    flag = true;
                                                } else {
                                                    buildCellCosts();

                                                    gameState.spendCash(cost);
                                                    gameState.logFinance(1, 2, cost);
                                                    TileMap.refreshCell(tile);
                                                    resetBounds();
                                                    computeReachable();
                                                }
                                            }
                                        }
                                    }

                                    if (flag) {
                                        // insufficient funds
                                        return findSlotOf(Dialog.text("资金不足"));
                                    }
                                }
                            }
                        } else if (mode == 4 && pass == 0) {
                            stepCameraMotion();

                            final int[] cell = currentCursorCell();

                            if (input2.isTriggered(1048576)) {
                                boolean outside = false;

                                if (!(cell[1] >= 0 && blockedGrid.length > cell[1] && cell[0] >= 0 && blockedGrid[0].length > cell[0])) {
                                    outside = true;
                                }
                                if (!outside && gameState.map.areaType(cell[0], cell[1]) == 0) {
                                    outside = true;
                                }

                                // The first click only sets the anchor, and only on a state-2
                                // cell. The second click charges countMatchingCells and places on
                                // the selected cells that pass canAttackFrom.
                                if (cursorX == -1) {
                                    if (!outside) {
                                        if (gameState.map.areaType(cell[0], cell[1]) != 2) {
                                            // exploration not finished yet
                                            return findSlotOf(Dialog.text("探险还没有结束"));
                                        }

                                        cursorX = cell[0];
                                        cursorY = cell[1];
                                        setStatus(GameSession.labels[0], GameSession.labels[47]);
                                    }
                                } else {
                                    final int cost = countMatchingCells(fieldIndex);

                                    if (cost > gameState.stats.extras[0]) {
                                        return findSlotOf(Dialog.text("资金不足"));
                                    }
                                    gameState.spendCash(cost);
                                    gameState.logFinance(1, 2, cost);

                                    buildCellCosts();

                                    final Vector selection = cellsUnderSelection();

                                    for (int i = 0; i < selection.size(); ++i) {
                                        final int[] pos = (int[]) selection.elementAt(i);

                                        final Tile tile = gameState.map.cells[pos[1]][pos[0]];

                                        if (canAttackFrom(gameState.techs[fieldIndex].unitId, tile.col,
                                                tile.row)) {
                                            if (tile.getUnitId() != -1 && !tile.unitHasFlag(16384)) {
                                                tile.pending.insertElementAt(new short[]{(short) tile.getUnitId(), (short) tile.getLevelValue()}, 0);
                                            }

                                            gameState.map.placeCell(fieldIndex, pos[0], pos[1], false);
                                        }
                                    }

                                    beginPlacement(fieldIndex);
                                }
                            } else if (gameState.isPressed(3)) {
                                setMode(0);
                                return result;
                            } else if (gameState.isPressed(47)) {
                                cursorX = -1;
                                cursorY = -1;
                                setStatus(GameSession.labels[0], GameSession.labels[3]);
                            }
                        }

                        if (pass == 0) {
                            if (gameState.isPressed(8)) {
                                pendingDialog = menuDialog;
                                return findSlotOf(menuDialog);
                            }
                            if (gameState.isPressed(7)) {
                                return findSlotOf(new Dialog(10));
                            }
                            if (gameState.isPressed(36)) {
                                cycleView();
                            } else if (gameState.isPressed(40)) {
                                // Toggles between 0 and 1; the hint text depends on whether a
                                // placing mode is active.
                                gameState.stats.values[33] = (gameState.stats.values[33] + 1) % 2;

                                if (gameState.stats.values[33] == 1) {
                                    if (mode != 1 && mode != 4) {
                                        // removable places are framed in yellow
                                        gameState.showHint(0, "可以撤去的场所用黄框表示", 100, 10, 44, 0);
                                    } else {
                                        // buildable places are framed in yellow
                                        gameState.showHint(0, "可以建设的场所用黄框表示", 100, 10, 44, 0);
                                    }
                                }
                            }
                        }

                        dragStartY = 23;

                        gameState.refreshScreen();

                        dragStartY = 24;
                    }
                } else {
                    handleFormationInput(pass);
                }
            }
        }

        return result;
    }


    // ---- formation keys ----
    /**
     * Returns false for an empty tile. Otherwise true when the attacker comes later than the
     * occupant in a shared order list, or when the occupant's resolved id is in the attacker's
     * targetIds.
     */
    private boolean canTargetTile(int unitIndex, int x, int y) {
        Tile[][] tiles = gameState.map.cells;
        Tech attacker = gameState.techs[unitIndex];
        Tile tile = tiles[y][x];
        Tech occupant = tile.getUnit();
        boolean result;
        if (occupant == null) {
            result = false;
        } else {
            // 单位之间的先后顺序规则，目前为空。
            int[][] orders = new int[0][];
            for (int i = 0; i < orders.length; i++) {
                int attackerPos = -1;
                for (int j = 0; j < orders[i].length; j++) {
                    if (orders[i][j] == unitIndex) {
                        attackerPos = j;
                    }
                }
                if (attackerPos != -1) {
                    int occupantPos = -1;
                    for (int j = 0; j < orders[i].length; j++) {
                        if (orders[i][j] == occupant.unitId) {
                            occupantPos = j;
                        }
                    }
                    if (occupantPos != -1 && attackerPos > occupantPos) {
                        return true;
                    }
                }
            }
            int targetId = occupant.unitId;
            // With flag 16384 the id matched is baseId, with -1 treated as 0. If the tile has
            // entries, the first short of the first entry takes its place instead.
            if (occupant.hasFlag(16384)) {
                targetId = occupant.rarity;
                if (targetId == -1) {
                    targetId = 0;
                }
                if (tile.pending.size() > 0) {
                    targetId = ((short[]) tile.pending.firstElement())[0];
                }
            }
            result = GameSession.indexOf(attacker.requiredTechs, targetId) != -1;
        }
        return result;
    }

    private void handleFormationInput(int state) {
        int index = 0;
        styles.reset();
        if (mode != MODE_FORMATION && mode != MODE_EDIT) {
            if (mode == MODE_ARRANGE && state == 0) {
                // 触摸选中的槽位：高8位为行，低8位为列。
                if (touchedSlot >= 0) {
                    // Example: touchedSlot 0x0203 gives row 2 and column 3.
                    arrangeRow = touchedSlot >> 8 & 0xff;
                    // The column is taken only when the row falls inside the grid.
                    if (arrangeRow < arrangeGrid.length) {
                        arrangeCol = touchedSlot & 0xff;
                    }
                    touchedSlot = -1;
                }
                if (input.isKeyRepeated(131072)) {
                    arrangeRow = (arrangeRow + 1 + arrangeGrid.length) % arrangeGrid.length;
                }
                if (input.isKeyRepeated(524288)) {
                    // Adding the length before the modulo keeps the result non-negative. Row 0 of
                    // 3 rows steps to (0 - 1 + 3) % 3 = 2.
                    arrangeRow = (arrangeRow - 1 + arrangeGrid.length) % arrangeGrid.length;
                }
                if (input.isKeyRepeated(65536)) {
                    arrangeCol = (arrangeCol - 1 + arrangeGrid[arrangeRow].length) % arrangeGrid[arrangeRow].length;
                }
                if (input.isKeyRepeated(262144)) {
                    arrangeCol = (arrangeCol + 1 + arrangeGrid[arrangeRow].length) % arrangeGrid[arrangeRow].length;
                }
                actionState = arrangeCol;
            }
        } else {
            // 选择阵型时，最后一行为菜单。
            int length = slotGrid.length;
            if (mode == MODE_FORMATION) {
                // The extra row index slotGrid.length is the menu row, so the cursor can wrap onto
                // it.
                length++;
            }
            if (state == 0) {
                if (touchedSlot >= 0) {
                    cursorRow = touchedSlot >> 8 & 0xff;
                    if (cursorRow < slotGrid.length) {
                        cursorCol = touchedSlot & 0xff;
                    } else {
                        // Touching the menu row while editing drops the pending swap and returns
                        // to formation mode.
                        if (mode == MODE_EDIT) {
                            setMode(MODE_FORMATION);
                            dragFrom = null;
                        }
                        layoutMode = touchedSlot & 0xff;
                    }
                    touchedSlot = -1;
                }
                if (input.isKeyRepeated(131072)) {
                    cursorRow = (cursorRow + 1 + length) % length;
                }
                if (input.isKeyRepeated(524288)) {
                    cursorRow = (cursorRow - 1 + length) % length;
                }
                if (cursorRow < slotGrid.length) {
                    if (input.isKeyRepeated(65536)) {
                        cursorCol = (cursorCol + 1 + slotGrid[cursorRow].length) % slotGrid[cursorRow].length;
                    }
                    if (input.isKeyRepeated(262144)) {
                        cursorCol = (cursorCol - 1 + slotGrid[cursorRow].length) % slotGrid[cursorRow].length;
                    }
                } else {
                    if (input.isKeyRepeated(65536)) {
                        // The menu has three entries, 0 to 2, and wraps at both ends.
                        layoutMode = (layoutMode - 1 + 3) % 3;
                    }
                    if (input.isKeyRepeated(262144)) {
                        layoutMode = (layoutMode + 1 + 3) % 3;
                    }
                }
            }
        }
        if (state == 0) {
            if (input2.isTriggered(1048576)) {
                if (mode == MODE_FORMATION) {
                    if (cursorRow < slotGrid.length) {
                        // This is stored as {column, row}, so the swap reads dragFrom[1] as the
                        // row.
                        dragFrom = new int[]{cursorCol, cursorRow};
                        setMode(MODE_EDIT);
                    } else if (layoutMode == 1) {
                        Dialog dialog = new Dialog(21);
                        Vector vector = new Vector<>();
                        for (int i = 0; i < currentTurn.members.size(); i++) {
                            int intValue = (Integer) currentTurn.members.elementAt(i);
                            vector.addElement(new Integer(intValue));
                        }
                        dialog.args = GameSession.toIds(vector);
                        dialog.requestId = 106;
                        pendingDialog = dialog;
                        findSlotOf(dialog);
                    } else if (layoutMode == 0) {
                        Dialog dialog = new Dialog(50);
                        Vector vector = new Vector<>();
                        for (; index < currentTurn.members.size(); index++) {
                            int intValue = (Integer) currentTurn.members.elementAt(index);
                            vector.addElement(new Integer(intValue));
                        }
                        dialog.args = GameSession.toIds(vector);
                        dialog.requestId = 105;
                        pendingDialog = dialog;
                        findSlotOf(dialog);
                    } else {
                        pendingDialog = Dialog.confirm("\u5f00\u59cb\u6218\u6597", "\u662f\t\u5426");
                        pendingDialog.requestId = 101;
                        findSlotOf(pendingDialog);
                    }
                } else if (mode == MODE_EDIT) {
                    // 交换两个槽位中的单位。
                    if (dragFrom != null) {
                        Unit unit = slotGrid[cursorRow][cursorCol];
                        slotGrid[cursorRow][cursorCol] = slotGrid[dragFrom[1]][dragFrom[0]];
                        slotGrid[dragFrom[1]][dragFrom[0]] = unit;
                        dragFrom = null;
                    }
                    setMode(MODE_FORMATION);
                }
            } else if (gameState.isPressed(39)) {
                // Confirm input takes priority, so these commands are checked only when confirm
                // was not pressed.
                gameState.allySquads = buildRows(gameState.allies, 0, gridColumns);
                gameState.enemySquads = buildRows(gameState.enemies, 1, gridColumns);
                int[] dimensions = {gridColumns, 4};
                // The grid is gridColumns by 4. More squads than gridColumns, or more than four units in
                // a squad, overflows the array.
                slotGrid = (Unit[][]) Array.newInstance(Unit.class, dimensions);
                for (int i = 0; i < gameState.allySquads.size(); i++) {
                    // Ally squads fill rows in reverse, so the last squad lands in row 0.
                    RowLayout squad = (RowLayout) gameState.allySquads.elementAt(gameState.allySquads.size() - i - 1);
                    for (int j = 0; j < squad.units.size(); j++) {
                        Unit unit = (Unit) squad.units.elementAt(j);
                        slotGrid[i][j] = unit;
                    }
                }
            } else if (gameState.isPressed(3)) {
                dragFrom = null;
                setMode(MODE_FORMATION);
            } else if (gameState.isPressed(38)) {
                actionState = 0;
                arrangeRow = 0;
                arrangeCol = 0;
                gameState.enemySquads = buildRowsFromSlots(gameState.enemies, slotGrid);
                int maxUnits = 0;
                for (int i = 0; i < gameState.enemySquads.size(); i++) {
                    RowLayout squad = (RowLayout) gameState.enemySquads.elementAt(i);
                    maxUnits = maxUnits < squad.units.size() ? squad.units.size() : maxUnits;
                }
                // Width is the largest enemy squad's unit count. Each squad is placed by its own
                // row, which must be below slotGrid.length.
                int[] dimensions = {slotGrid.length, maxUnits};
                arrangeGrid = (Unit[][]) Array.newInstance(Unit.class, dimensions);
                for (int i = 0; i < gameState.enemySquads.size(); i++) {
                    RowLayout squad = (RowLayout) gameState.enemySquads.elementAt(i);
                    for (int j = 0; j < squad.units.size(); j++) {
                        arrangeGrid[squad.row][j] = (Unit) squad.units.elementAt(j);
                    }
                }
                setMode(MODE_ARRANGE);
            }
        }
    }

    // ---- touch input, start/update/exit, header buffer ----
    public final boolean beginPlacement(int itemIndex) {
        Tech item = this.session.techs[itemIndex];
        this.fieldIndex = itemIndex;
        this.cursorX = -1;
        this.cursorY = -1;
        // Flag 16384 selects mode 4, except for item id 46, which uses mode 1 like the others.
        if(BitUtil.hasFlag(item.flags, 16384) && item.unitId != 46) {
            this.setMode(4);
        } else {
            this.setMode(1);
        }

        this.blockedGrid = new boolean[this.session.map.getCellRows()][this.session.map.getCellColumns()];

        for(int row = 0; row < this.blockedGrid.length; ++row) {
            for(int col = 0; col < this.blockedGrid[row].length; ++col) {
                if(BitUtil.hasFlag(item.flags, 16384)) {
                    int itemId = item.unitId;
                }

                // blockedGrid is indexed [row][col], while canPlace takes column first.
                this.blockedGrid[row][col] = this.canPlace(this.fieldIndex, col, row);
            }
        }

        this.blinkTick = 0;
        return true;
    }

    /**
     * Form for the map view (source 17) and the formation panel (source 22). Both return false from
     * acceptsEvent; events from other sources return true.
     */
    @Override
    public final boolean acceptsEvent(GameEvent event) {
        boolean passOn;
        if(event.sprite.type == 17) {
            // touches on the map view
            int action = event.action;
            // frame2 is a percentage and 24 is the height of the header strip. For example, cursorX2
            // 50, event.x 100 and frame2 200 give worldX 100.
            int worldX = this.cursorX2 + event.x * 100 / this.frame2;
            int worldY = this.cursorY2 + (event.y - 24) * 100 / this.frame2;
            float moveX = event.amountX * 100 / this.frame2;
            float moveY = event.amountY * 100 / this.frame2;
            switch(action) {
                case 0: {
                    this.dragHistory.clear();
                    this.camera.set(0.0F, 0.0F, 0.0F);
                    this.panning = true;
                    this.cursorGrabbed = false;
                    this.pauseTicks = 40;
                    this.pressX = event.x;
                    this.pressY = event.y;
                    this.dragStarted = false;
                    this.pressStill = true;
                    this.holdTicks = 0;
                    if(this.mode == 0) {
                        this.session.stats.values[14] = worldX;
                        this.session.stats.values[15] = worldY;
                        int cursorX = this.session.stats.values[14];
                        int cursorY = this.session.stats.values[15];
                        int index = 0;
                        Unit hit;
                        while(true) {
                            if(index >= this.session.units.size()) {
                                hit = null;
                                break;
                            }

                            hit = (Unit)this.session.units.elementAt(index);
                            Building profile = hit.getUnitType();
                            // Only visible units of category 3 are hit. The box is 24 wide, centred on x,
                            // and 30 tall from y - 22 - z, so a higher z lifts it.
                            if(hit.canMove() && profile.state == 3 && RectUtil.pointInRect(cursorX, cursorY, (int)hit.posX - 12,
                                    (int)(hit.posY - 22.0F - hit.posZ), 24, 30)) {
                                break;
                            }

                            ++index;
                        }

                        if(hit == null) {
                            if(this.hoverUnit != null) {
                                int[] cell = this.currentCursorCell();
                                // A tracked unit is dropped when the touched cell has flag 4 or when its
                                // grace count has run out.
                                if(this.session.map.inBounds(cell[0], cell[1]) && this.session.map.cells[cell[1]][cell[0]].unitHasFlag(4)) {
                                    this.hoverUnit = null;
                                }

                                if(this.hoverDelay <= 0) {
                                    this.hoverUnit = null;
                                }
                            }
                            break;
                        }

                        // A newly hit unit resets the grace to 6 and clears tracking, so the next tap on
                        // it starts following it rather than opening details.
                        if(this.hoverUnit != hit) {
                            this.hoverUnit = hit;
                            this.hoverDelay = 6;
                            this.dialogOpen = false;
                            spriteDrawer.addEffect(2, 0, 0, -1, null).payload = this.hoverUnit;
                        }
                        break;
                    }

                    if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                        break;
                    }

                    this.cursorGrabbed = false;
                    int[] touched = this.session.worldToTile(worldX, worldY);
                    int touchedCol = touched[0];
                    int touchedRow = touched[1];
                    Vector cells = this.cellsUnderSelection();
                    int[] anchor;
                    // The anchor is the cursor cell when there are no placement cells. Otherwise it is
                    // the last cell, or the first when the last is the current selection.
                    if(cells.size() == 0) {
                        anchor = this.currentCursorCell();
                    } else {
                        anchor = (int[])cells.lastElement();
                        if(anchor[0] == this.cursorX && anchor[1] == this.cursorY) {
                            anchor = (int[])cells.firstElement();
                        }
                    }

                    // a touch away from the cursor cell only grabs the cursor when it lands near the cursor
                    if(touchedCol != anchor[0] || touchedRow != anchor[1]) {
                        int anchorCol = anchor[0];
                        int anchorRow = anchor[1];
                        int[] touchScreen = this.session.toScreen(worldX, worldY);
                        int touchScreenX = touchScreen[0];
                        int touchScreenY = touchScreen[1];
                        // margin is in world units and shrinks as frame2 grows: 20 at frame2 100 and 10 at
                        // frame2 200. frame2 must never be 0, because every world conversion divides by
                        // it.
                        int margin = 2000 / this.frame2;
                        int[] origin = this.session.cellOrigin(anchorCol, anchorRow);
                        // The grab box runs from margin above the anchor cell's origin to 20 plus margin
                        // below it, with both corners at the origin's x plus 20.
                        origin[0] += 20;
                        int[] top = this.session.toScreen(origin[0], origin[1] - margin);
                        int topX = top[0];
                        int topY = top[1];
                        int[] bottom = this.session.toScreen(origin[0], origin[1] + 20 + margin);
                        if(!RectUtil.pointInRect(touchScreenX, touchScreenY, topX, topY, bottom[0] - topX, bottom[1] - topY)) {
                            break;
                        }
                    }

                    this.cursorGrabbed = true;
                    this.panning = false;
                    // The zero sample keeps dragHistory non-empty, so the release skips the tap branch,
                    // which runs only when no moves were recorded.
                    if(this.mode == 4 && this.cursorX == -1) {
                        this.dragHistory.add(new int[]{0, 0});
                        this.input2.setFlag(1048576);
                    }
                    break;
                }
                case 1:
                    // dragHistory is newest first, so items[0] is the latest move. The fling is this
                    // move minus that sample, with the y part going into the vector's z component.
                    if(this.dragHistory.count > 0 && this.panning) {
                        int[] first = (int[])this.dragHistory.items[0];
                        this.camera.set((int)moveX - first[0], 0.0F, (int)moveY - first[1]);
                        this.cameraTarget.set(0.0F, 0.0F, 0.0F);
                    }
                    break;
                case 5:
                    if(this.dragHistory.count == 0) {
                        if(this.mode == 0) {
                            if(this.hoverUnit != null) {
                                if(this.dialogOpen) {
                                    int tapWorldX = this.cursorX2 + event.x * 100 / this.frame2;
                                    int tapWorldY = this.cursorY2 + (event.y - 24) * 100 / this.frame2;
                                    // This box (26 by 38 from y - 38 - z) is larger than the press hit box,
                                    // so a second tap slightly off the unit still counts.
                                    if(this.hoverUnit.canMove() && RectUtil.pointInRect(tapWorldX, tapWorldY, (int)this.hoverUnit.posX - 13,
                                            (int)(this.hoverUnit.posY - 38.0F - this.hoverUnit.posZ), 26, 38)) {
                                        this.input2.setFlag(1048576);
                                    }
                                } else {
                                    this.session.stats.values[14] = this.cursorX2 + this.toScreenX() / 2;
                                    this.session.stats.values[15] = this.cursorY2 + this.toScreenY() / 2;
                                    this.hoverUnit2 = this.hoverUnit;
                                    this.focusCell = null;
                                    this.arrivalStep = 0;
                                    this.anchorX = this.session.stats.values[14];
                                    this.anchorY = this.session.stats.values[15];
                                    this.setMode(5);
                                    this.dialogOpen = true;
                                    // Bit 1024 of save value 18 records that the hint has been shown, so
                                    // the hint appears only once.
                                    if(!BitUtil.hasFlag(this.session.stats.values[18], 1024)) {
                                        this.findSlotOf(Dialog.create(0,
                                                "\u5f00\u59cb\u4eba\u7269\u8ffd\u8e2a\u3002<br>\u518d\u6b21\u70b9\u51fb\u4eba\u7269\u5373\u53ef\u67e5\u770b\u8be6\u7ec6\u4fe1\u606f\u3002",
                                                ""));
                                        this.session.stats.values[18] |= 0x400;
                                    }
                                }
                            } else {
                                this.input2.setFlag(1048576);
                            }
                        }

                        // In mode 1, a tap on the grabbed cursor posts event 3 with the cursor cell and
                        // the selected item.
                        if(this.cursorGrabbed) {
                            this.input2.setFlag(1048576);
                            if(this.mode == 1) {
                                int[] cursor = this.currentCursorCell();
                                spriteDrawer.addEffect(3, 0, 0, -1, null).payload = new int[]{cursor[0], cursor[1], this.fieldIndex};
                            }
                            break;
                        }

                        if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                            break;
                        }

                        int tapWorldX = this.cursorX2 + event.x * 100 / this.frame2;
                        int tapWorldY = this.cursorY2 + (event.y - 24) * 100 / this.frame2;
                        int[] cell = this.session.worldToTile(tapWorldX, tapWorldY);
                        this.session.stats.values[14] = this.cursorX2 + this.toScreenX() / 2;
                        this.session.stats.values[15] = this.cursorY2 + this.toScreenY() / 2;
                        // Save values 14 and 15 are recentred before this check, so a tap outside the
                        // map still moves the cursor to the view centre.
                        if(cell[1] >= 0 && cell[1] < this.session.map.cells.length && cell[0] >= 0 && cell[0] < this.session.map.cells[cell[1]].length) {
                            Tile tile = this.session.map.cells[cell[1]][cell[0]];
                            this.hoverUnit = null;
                            this.hoverUnit2 = null;
                            this.focusCell = tile;
                            this.arrivalStep = 0;
                            this.anchorX = this.session.stats.values[14];
                            this.anchorY = this.session.stats.values[15];
                            this.dialogOpen = false;
                            this.dragStarted = true;
                        }
                    }
                    break;
                case 8: {
                    // Moves within 4 pixels of the press point are ignored until one goes further.
                    // After that, pressStill is false and every move counts.
                    if(this.pressStill && Math.abs(this.pressX - event.x) < 4 && Math.abs(this.pressY - event.y) < 4) {
                        break;
                    }

                    this.pressStill = false;
                    if(this.panning) {
                        // 625 is 25 squared, so a single move longer than 25 world units counts as a
                        // fast drag.
                        if(moveX * moveX + moveY * moveY > 625.0F) {
                            this.fastDrag = true;
                        }

                        this.pauseTicks = 0;
                        if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                            this.centerCursorOn(this.cursorX2 - (int)moveX, this.cursorY2 - (int)moveY);
                        } else {
                            this.placeCursor(this.session.stats.values[14] - (int)moveX, this.session.stats.values[15] - (int)moveY);
                        }
                    }

                    if(this.cursorGrabbed) {
                        this.session.stats.values[14] = worldX;
                        this.session.stats.values[15] = worldY;
                    }

                    if(this.mode == 1 || this.mode == 4 || this.mode == 2) {
                        this.pauseTicks = 40;
                    }

                    // keeps the last five moves, newest first, reusing the oldest entry
                    int[] sample;
                    if(this.dragHistory.count < 5) {
                        sample = new int[]{(int)moveX, (int)moveY};
                    } else {
                        sample = (int[])this.dragHistory.last();
                        sample[0] = (int)moveX;
                        sample[1] = (int)moveY;
                        // Dropping the tail entry before inserting it at the head keeps the history at
                        // five entries.
                        this.dragHistory.remove(this.dragHistory.count - 1);
                    }

                    this.dragHistory.insert(sample, 0);
                    break;
                }
                case 12: {
                    this.cursorGrabbed = false;
                    // zoomLevel stays within getIconSize() and 240. Levels over 100 lose 40 before the
                    // limit, so the starting level 120 becomes 80.
                    this.zoomLevel = GameSession.clampInt(this.zoomLevel + event.zoomDelta, this.getIconSize(), 240);
                    int zoom = this.zoomLevel;
                    if(zoom > 100) {
                        zoom -= 40;
                        zoom = GameSession.minInt(zoom, 100);
                    }

                    this.updateViewMode(zoom);
                    this.panning = false;
                    break;
                }
                default:
                    break;
            }

            passOn = false;
        } else {
            if(event.sprite.type == 22) {
                // touches on the formation panel
                int action = event.action;
                int touchX = event.x;
                int touchY = event.y;
                // The panel is a 240 by 240 area centred on the stage. Each row shifts slots 15 left
                // and 24 up, and each column shifts 50 left. For example, with 3 rows, row 1 col 2
                // sits at left + 90, top + 119.
                int left = (spriteDrawer.getScaledWidth() - 240) / 2;
                int top = (spriteDrawer.getScaledHeight() - 240) / 2;
                int rowStartX = left + 175 + this.slotGrid.length * 10;
                int row = 0;
                Unit touched;
                findTouched:
                while(true) {
                    if(row >= this.slotGrid.length) {
                        touched = null;
                        break;
                    }

                    for(int col = 0; col < this.slotGrid[row].length; ++col) {
                        int slotX = rowStartX - (row * 15 + col * 50);
                        int slotY = top + 143 - row * 24;
                        if(this.slotGrid[row][col] != null) {
                            // slots on the outer rows and columns get a larger hit area
                            int hitHeight = 0;
                            if(row == 0) {
                                hitHeight = 25;
                            }

                            int shiftY;
                            if(row == this.slotGrid.length - 1) {
                                shiftY = -25;
                                hitHeight = 25;
                            } else {
                                shiftY = 0;
                            }

                            int hitWidth = col == 0 ? 25 : 0;
                            int shiftX;
                            if(col == this.slotGrid[row].length - 1) {
                                hitWidth = 25;
                                shiftX = -25;
                            } else {
                                shiftX = 0;
                            }

                            hitWidth += 50;
                            hitHeight += 25;
                            // The base hit box is 50 by 25. Edge slots grow by 25: the first row
                            // downward, the last row upward, the first column right and the last column
                            // left. A one-row grid counts as both first and last row.
                            if(RectUtil.rectsOverlap(shiftX + (slotX - 25), slotY - 23 + shiftY, hitWidth, hitHeight, touchX, touchY, 1, 1)) {
                                touched = this.slotGrid[row][col];
                                break findTouched;
                            }
                        }
                    }

                    ++row;
                }

                int[] touchedSlot = this.findSlotOf(touched);
                int[] slotUnder = this.hitTestSlot(touchX, touchY);
                switch(action) {
                    case 0:
                        this.heldUnit = null;
                        this.holding = false;
                        if(touchedSlot != null) {
                            // Touching the already selected slot starts a hold. It enters mode 7, posts
                            // event 4 with the unit, and records that slot as the drag source.
                            if(this.cursorCol == touchedSlot[0] && this.cursorRow == touchedSlot[1]) {
                                bestScore = touchX;
                                bestTurn = touchY;
                                this.setMode(7);
                                if(touched != null) {
                                    spriteDrawer.addEffect(4, 0, 0, -1, null).payload = touched;
                                }

                                this.dragFrom = touchedSlot;
                                this.heldUnit = touched;
                                this.holding = true;
                                break;
                            }

                            // Outside mode 6 and mode 7 without a source, a slot touch picks up only when
                            // it is the current drag source.
                            if(this.mode != 6 && (this.mode != 7 || this.dragFrom != null)) {
                                if(this.mode == 7 && this.dragFrom != null && this.dragFrom[0] == touchedSlot[0] && this.dragFrom[1] == touchedSlot[1]) {
                                    this.setViewState(touchX, touchY, touched, touchedSlot);
                                }
                                break;
                            }

                            this.setViewState(touchX, touchY, touched, touchedSlot);
                            break;
                        }

                        // A touch on a different slot while holding swaps the two slots, possibly with
                        // an empty one, and returns to mode 6.
                        if(this.mode == 7 && this.dragFrom != null && slotUnder != null) {
                            this.cursorCol = slotUnder[0];
                            this.cursorRow = slotUnder[1];
                            if(this.cursorCol == this.dragFrom[0] && this.cursorRow == this.dragFrom[1]) {
                                break;
                            }

                            Unit swapped = this.slotGrid[this.cursorRow][this.cursorCol];
                            this.slotGrid[this.cursorRow][this.cursorCol] = this.slotGrid[this.dragFrom[1]][this.dragFrom[0]];
                            this.slotGrid[this.dragFrom[1]][this.dragFrom[0]] = swapped;
                            this.setMode(6);
                            this.dragFrom = null;
                            this.holding = false;
                            break;
                        }

                        this.setMode(6);
                        this.dragFrom = null;
                        this.holding = false;
                        break;
                    case 1:
                        if(this.holding && this.mode == 7) {
                            if(this.heldUnit != null) {
                                int[] dropSlot = this.hitTestSlot(touchX, touchY);
                                if(dropSlot != null) {
                                    this.cursorCol = dropSlot[0];
                                    this.cursorRow = dropSlot[1];
                                    // The swap happens only when a source exists and differs from the drop
                                    // slot. Mode 6 follows either way.
                                    if(this.dragFrom != null && (this.cursorCol != this.dragFrom[0] || this.cursorRow != this.dragFrom[1])) {
                                        Unit other = this.slotGrid[this.cursorRow][this.cursorCol];
                                        this.slotGrid[this.cursorRow][this.cursorCol] = this.slotGrid[this.dragFrom[1]][this.dragFrom[0]];
                                        this.slotGrid[this.dragFrom[1]][this.dragFrom[0]] = other;
                                    }
                                }
                            }

                            this.setMode(6);
                        }

                        this.dragFrom = null;
                        break;
                    case 6:
                        // Cancels event 4 and puts the selection back on the drag source.
                        spriteDrawer.removeEffectsOfType(4);
                        if(this.dragFrom != null && (this.cursorCol != this.dragFrom[0] || this.cursorRow != this.dragFrom[1])) {
                            this.cursorCol = this.dragFrom[0];
                            this.cursorRow = this.dragFrom[1];
                        }

                        this.dragFrom = null;
                        this.heldUnit = null;
                        this.holding = false;
                        break;
                    case 8:
                        // The first move after a pick-up in mode 6 turns it into a drag from the unit's
                        // current slot.
                        if(this.mode == 6 && this.heldUnit != null) {
                            if(!this.holding) {
                                this.dragFrom = this.findSlotOf(this.heldUnit);
                                this.setMode(7);
                                this.holding = true;
                            }
                            break;
                        }

                        if(this.mode == 7 && this.heldUnit != null && this.holding) {
                            int[] overSlot = this.hitTestSlot(touchX, touchY);
                            if(overSlot != null) {
                                this.cursorCol = overSlot[0];
                                this.cursorRow = overSlot[1];
                            }

                            bestScore = touchX;
                            bestTurn = touchY;
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }

            passOn = true;
        }

        return passOn;
    }

    @Override
    public final void setValue(int key, int value) {
        // Only the bits above the low 16 select the case, and super receives the masked kind, not
        // the original key. For example, 0x20005 gives 131072; with valueHigh 2 and value 5, kind
        // 786432 stores 2 << 8 | 5 = 517.
        int kind = ~0xffff & key;
        switch(kind) {
            case 131072:
                // A tap on a cell or button of the formation (row << 8 | column), which its keys
                // read (handleFormationInput).
                this.touchedSlot = value;
                break;
            case 786432:
                this.touchedSlot = this.valueHigh << 8 | value;
                break;
            default:
                super.setValue(kind, value);
                break;
        }
    }

    @Override
    public final boolean onStart() {
        super.onStart();
        this.input2.clearKeys();
        this.frame2 = 100;
        this.zoomLevel = 120;
        // With no town yet, the game starts one: a new town, or the one boot read from its save.
        if (this.session.stats == null) {
            this.session.newGame();
        }
        this.buildBackground();
        this.menuDialog = new Dialog(2, 5, 25);
        this.systemMenu = new Dialog(3, 6, 25);
        this.placeCursor(this.session.stats.values[14], this.session.stats.values[15]);
        this.setMode(0);
        // With the base 240 by 216 this gives 13 by 11 cells, so the bitmap is 260 by 220: one
        // 20-pixel cell beyond the base size.
        this.mapCols = (baseWidth + 20) / 20;
        this.mapRows = (baseHeight + 20) / 20;
        this.mapBitmap = OffscreenBuffer.create(this.mapCols * 20, this.mapRows * 20);
        this.mapCanvas = this.mapBitmap.getCanvas();
        this.mapCanvas.setColor(Canvas2.rgb(0, 0, 0));
        this.mapCanvas.fillRect(0.0F, 0.0F, this.mapBitmap.getWidth(), this.mapBitmap.getHeight());
        this.animQueue = new Vector();
        this.pathBuffer = new int[this.session.map.getCellRows()][this.session.map.getCellColumns()][8];
        // Both start at -1, which is outside any cell index.
        this.cachedRouteX = -1;
        this.cachedRouteY = -1;
        // Bit 8 of save value 18 records that the scroll hint has been seen, so it shows once.
        this.scrollHintShown = !BitUtil.hasFlag(this.session.stats.values[18], 8);
        this.scrollHintTick = 0;
        return true;
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        boolean running = true;
        super.update();
        if(this.activeDialog != null && this.activeDialog.id == 105) {
            this.app.pauseTasks();
            String packageName = IApplication.getInstance().getPackageName();
            GameCanvas.openLink("market://details?id=" + packageName.substring(0, packageName.length() - 1));
        } else {
            if(this.input2.isKeyDown(4) && this.session.stats.values[14] == 1) {
                // Save value 32 flips between 0 and 1 only while config value 14 is 1.
                this.session.stats.values[32] = (this.session.stats.values[32] + 1) % 2;
            }

            // frames run per update: double speed only on the plain map view
            int steps = this.session.stats.values[32] == 1 ? 2 : 1;
            if(this.mode != 0) {
                steps = 1;
            }

            // The saved step count overrides the normal speed only in mode 3. A fast drag later still
            // forces a single step, so this order matters.
            if(this.mode == 3 && this.session.cities[this.activeIndex].parent.hasFlag(8) && this.session.stats.values[38] == 1) {
                steps = this.session.stats.values[36];
            }

            // updatePhase stays 1 if a dialog opens instead of stepping; toString reports it.
            this.updatePhase = 1;
            this.updateStep = 0;
            // fastDrag is read and cleared here, so a fast drag slows only one update.
            boolean dragged = this.fastDrag;
            this.fastDrag = false;
            if(dragged) {
                steps = 1;
            }

            if(this.session.isPressed(8)) {
                this.pendingDialog = this.menuDialog;
                running = this.findSlotOf(this.menuDialog);
            } else if(this.session.isPressed(7)) {
                running = this.findSlotOf(new Dialog(10));
            } else {
                for(int step = 0; step < steps; ++step) {
                    this.tick(step);
                }

                // The commit happens once per update, after all steps, no matter how many steps ran.
                // If a dialog opens instead, the commit stays pending.
                if(this.pendingCommit) {
                    this.session.commit(true);
                    this.pendingCommit = false;
                }

                this.updatePhase = -1;
            }
        }

        return running;
    }

    public final void addCommand(int x, int y) {
        this.animQueue.addElement(new int[]{4, x, y});
    }

    @Override
    public final boolean isReady() {
        return super.isReady();
    }

    @Override
    public final boolean onExit() {
        super.onExit();
        if(this.session.headerCanvas != null) {
            this.session.headerCanvas.dispose();
        }

        this.session.headerCanvas = null;
        if(this.session.headerBitmap != null) {
            this.session.headerBitmap.dispose();
        }

        this.session.headerBitmap = null;
        return true;
    }

    public final void resetBounds() {
        // Integer.MAX_VALUE is a sentinel that no real coordinate will equal.
        this.lastTargetX = this.lastTargetY = Integer.MAX_VALUE;
    }

    public final void buildBackground() {
        // Only the bitmap is checked, so the canvas must be set whenever the bitmap is, as below.
        if(this.session.headerBitmap != null) {
            this.session.headerCanvas.dispose();
            this.session.headerBitmap.dispose();
        }

        this.session.headerBitmap = OffscreenBuffer.create(spriteDrawer.getScaledWidth(), 24);
        this.session.headerCanvas = this.session.headerBitmap.getCanvas();
        this.session.headerValue = -1;
        this.session.headerStamp = -1L;
        Canvas2 header = this.session.headerCanvas;
        header.setColor(Canvas2.rgb(0, 0, 0));
        header.fillRect(0.0F, 0.0F, this.session.headerBitmap.getWidth(), this.session.headerBitmap.getHeight());
        int[] frame = this.session.uiSprites.sprites[5].getFrame(0, 0);
        OffscreenBuffer image = this.session.uiSprites.images[frame[1]];
        header.drawRegion(image, 0.0F, 0.0F, 0, 0, 122, frame[5]);
        // repeats the middle of the frame across the screen width, then draws its right edge
        int width;
        for(int x = 122; x < spriteDrawer.getScaledWidth(); x += width) {
            // frame[4] is used as the frame width. The middle strip is frame[4] - 129 wide, at least
            // 1 and never past the screen. For example, a 200-wide frame tiles 71 pixels at a time.
            width = GameSession.clampInt(frame[4] - 7 - 122, 1, spriteDrawer.getScaledWidth() - x);
            header.drawRegion(image, (float)x, 0.0F, 122, 0, width, frame[5]);
        }

        // The right edge is 7 pixels drawn at the screen edge, over the last tiled columns.
        header.drawRegion(image, spriteDrawer.getScaledWidth() - 7, 0.0F, frame[4] - 7, 0, 7, frame[5]);
        this.resetBounds();
    }

    public final void disposeBuffers() {
        // All six buffers must exist; a second call without rebuilding them throws
        // NullPointerException.
        this.overlayCanvas.dispose();
        this.overlayImage.dispose();
        this.panelCanvas.dispose();
        this.panelImage.dispose();
        this.infoCanvas.dispose();
        this.infoImage.dispose();
        this.overlayCanvas = null;
        this.overlayImage = null;
        this.panelCanvas = null;
        this.panelImage = null;
        this.infoCanvas = null;
        this.infoImage = null;
        this.resetBounds();
    }

    public final boolean computeReachable() {
        this.setMode(2);
        this.cursorX = -1;
        this.cursorY = -1;
        this.blockedGrid = new boolean[this.session.map.getCellRows()][this.session.map.getCellColumns()];

        for(int row = 0; row < this.blockedGrid.length; ++row) {
            for(int col = 0; col < this.blockedGrid[row].length; ++col) {
                Tile tile = this.session.map.cells[row][col];
                Tech tech = tile.getUnit();
                this.blockedGrid[row][col] = false;
                // Each later test runs only when the earlier ones passed, so tech is non-null wherever
                // it is read below. Flag 1048576 also needs the record's progress at exactly 100.
                if(this.session.map.areaType(col, row) == 2 && tech != null && this.session.map.visible[row][col]) {
                    this.blockedGrid[row][col] = BitUtil.hasFlag(tile.getUnit().flags, 32);
                }

                if(this.blockedGrid[row][col] && tech.modifiers.length > 0) {
                    this.blockedGrid[row][col] = this.session.canAfford(tech.modifiers);
                }

                if(this.blockedGrid[row][col] && tech.hasFlag(1048576)) {
                    this.blockedGrid[row][col] = this.session.findCity(2, tech.unitId).overallProgress() == 100;
                }
            }
        }

        return true;
    }

    public final int getOffsetX() {
        return 0 - this.cursorX2;
    }

    public final int getOffsetY() {
        // 24 is the header strip height, matching the offset used for touch input.
        return 24 - this.cursorY2;
    }

    /**
     * Left margin of the centred 240-unit strip on the board, in board units.
     */
    private int sideMargin() {
        return (spriteDrawer.getScaledWidth() - 240) / 2;
    }

    @Override
    public final String toString() {
        return "GameForm:" + this.mode + "," + this.updatePhase + "," + this.updateStep;
    }

    // ---- dialogs, menus, view refresh and expeditions ----

    /**
     * The one way the screen opens a Dialog task, an overload of findSlotOf(Unit). The dialog is
     * placed directly above this task.
     */
    private boolean findSlotOf(Dialog dialog) {
        return switchTo(dialog);
    }

    /** The town's name, which its saves take, from the name entry; unchanged when cancelled. */
    private boolean renameTown() {
        String name = new InputDialog("小镇名称", this.session.stats.texts[0]).showForResult(this.input2);
        if(name != null) {
            this.session.stats.texts[0] = localize(name);
        }
        return true;
    }

    /**
     * Fills the slots <0>, <1> … of template with the tab-separated args (the calendar date).
     */
    private String format(String template, String args) {
        return StringUtil.join(template, args);
    }

    /**
     * Throws t unchanged, checked or not, from a method that declares nothing (drawScene,
     * drawTown: "throw rethrowUnchecked(t)"). The declared return type only lets callers write
     * throw; nothing is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Map and its bounds changed (TileMap after a claim or a layout, before squads unload):
     * the cursor is clamped to the new bounds again and the whole view redrawn.
     */
    public final void refreshView() {
        placeCursor(gameState.stats.values[14], gameState.stats.values[15]);
        resetBounds();
    }

    /** Button 36: the next zoom step, from the smallest to 100 to 200 and round again. */
    private void cycleView() {
        updateViewMode(frame2 >= 200 ? getIconSize() : frame2 < 100 ? 100 : 200);
    }

    /**
     * The answer of the main menu (Dialog 2's rows: build, demolish, ..., system) and of the lists
     * it opens: system opens the system menu, build lists the techs that can be built with their cost, a tech chosen starts its
     * placement (mode 1 or 4), demolish enters mode 2.
     */
    private boolean answerMenu(Dialog answered) {
        // The system menu's rows open the ranking, the news, the name entry and the settings (the
        // list window of event message 4), save a screenshot, or open the sending of a save.
        if (answered == systemMenu) {
            if (answered.arg == 5) {
                return switchTo(new SaveSendForm());
            }
            if (answered.arg == 2) {
                return renameTown();
            }
            if (answered.arg == 3) {
                return switchTo(new Dialog(4, 6, 25));
            }
            if (answered.arg == 4) {
                spriteDrawer.saveScreenshot();
                return true;
            }
            if (answered.arg >= 0) {
                switchTo(answered.arg == 0 ? new RankForm() : new LineupForm());
            }
            return true;
        }
        if (answered == techList) {
            if (answered.arg >= 0) {
                beginPlacement(techRows[answered.arg]);
            }
            return true;
        }
        if (answered == exploreList) {
            return answered.arg < 0 || startExpedition(gameState.cities[exploreRows[answered.arg]]);
        }
        if (answered.arg == 2 && gameState.squads.size() == 0) {
            // The regions (explore.txt rows of kind 1) not yet explored in full, and the places
            // of kind 0, flown to from the launch pad (unitsByType[12]) when the town has one.
            String rows = "";
            exploreRows = new int[gameState.cities.length];
            int count = 0;
            for (int i = 0; i < gameState.cities.length; i++) {
                City c = gameState.cities[i];
                if (c.parent == null && (c.kind == 1 || c.kind == 0 && gameState.map.unitsByType[12].size() > 0)
                        && c.elapsedTime < c.totalTime()) {
                    rows += (count == 0 ? "" : "\n") + c.label() + " " + c.overallProgress() + "%";
                    exploreRows[count++] = i;
                }
            }
            pendingDialog = exploreList = Dialog.list(rows);
            return findSlotOf(exploreList);
        }
        if (answered.arg == 3) {
            pendingDialog = systemMenu;
            return findSlotOf(systemMenu);
        }
        if (answered.arg == 0) {
            String rows = "";
            techRows = new int[gameState.techs.length];
            int count = 0;
            for (int i = 0; i < gameState.techs.length; i++) {
                if (gameState.techs[i].isAvailable()) {
                    rows += (count == 0 ? "" : "\n") + gameState.techs[i].category + " " + formatMoney("万元", gameState.techs[i].cityBonus);
                    techRows[count++] = i;
                }
            }
            pendingDialog = techList = Dialog.list(rows);
            return findSlotOf(techList);
        }
        if (answered.arg == 1) {
            computeReachable();
        }
        return true;
    }

    /**
     * The answers of the formation's windows, each of them a list of the squad's members (args):
     * 升级 (window 50, request 105) asks to pay for the next level of the member chosen (107),
     * refused at the top level or when the money is short, and raises it; 装备变更 (window 21,
     * request 106) lists the weapons and tools the town has (items of kind 3 and 4 in
     * unlockedFlags) and gives the member the one chosen (108): a weapon as his unitType, a tool
     * as his attackType.
     */
    private boolean answerFormation(Dialog answered) {
        if (answered.arg < 0) {
            return true;
        }
        if (answered.requestId == 105) {
            Building member = gameState.buildings[answered.args[answered.arg]];
            if (member.isMaxLevel()) {
                return findSlotOf(Dialog.text("已经是最高等级了"));
            }
            if (member.getUpgradeCost() > gameState.stats.extras[0]) {
                return findSlotOf(Dialog.text("资金不足"));
            }
            pendingDialog = Dialog.confirm(member.name + " Lv" + member.level + " > Lv" + (member.level + 1) + "\n" + formatMoney("万元", member.getUpgradeCost()), "是\t否");
            pendingDialog.requestId = 107;
            pendingDialog.building = member;
            return findSlotOf(pendingDialog);
        }
        if (answered.requestId == 107) {
            if (answered.arg == 0) {
                gameState.spendCash(answered.building.getUpgradeCost());
                answered.building.level++;
            }
            return true;
        }
        if (answered.requestId == 106) {
            Building member = gameState.buildings[answered.args[answered.arg]];
            String rows = "";
            equipRows = new int[gameState.stageInfos.length];
            int count = 0;
            for (int i = 0; i < gameState.stageInfos.length; i++) {
                int kind = gameState.stageInfos[i].kind;
                if (gameState.unlockedFlags[i] && (kind == 3 || kind == 4)) {
                    boolean carried = member.unitType == i || member.attackType == i;
                    rows += (count == 0 ? "" : "\n") + gameState.stageInfos[i].name + (carried ? "（装备中）" : "");
                    equipRows[count++] = i;
                }
            }
            if (count == 0) {
                return true;
            }
            pendingDialog = Dialog.list(rows);
            pendingDialog.requestId = 108;
            pendingDialog.building = member;
            return findSlotOf(pendingDialog);
        }
        int item = equipRows[answered.arg];
        if (gameState.stageInfos[item].kind == 3) {
            answered.building.unitType = item;
        } else {
            answered.building.attackType = item;
        }
        return true;
    }

    /**
     * A squad of up to four residents leaves for region city (mode 0, Squad.toCommand): each walks
     * into the region, where Unit.update finds it in the Mission that shares the squad's members
     * and captures, and tickClock takes the squad on from there. For a place of kind 0 (mode 1)
     * each walks to the launch pad and boards (mode 10); tickClock launches the ship once all are
     * aboard.
     */
    private boolean startExpedition(City city) {
        Squad squad = new Squad();
        squad.mode = city.kind == 0 ? 1 : 0;
        squad.target = city.typeId;
        squad.range = city.typeId >> 8;
        squad.attack = city.typeId & 0xFF;
        squad.stamina = 1;
        squad.timestamp = city.elapsedTime;
        Mission mission = new Mission();
        mission.type = squad.mode;
        mission.areaX = squad.range;
        mission.areaY = squad.attack;
        mission.newMembers = squad.members;
        mission.capturedIds = squad.extras;
        for (int i = 0; i < gameState.buildings.length && squad.members.size() < 4; i++) {
            Unit unit = gameState.findActivityById(i);
            // A resident at work (role 2) leaves it.
            if (gameState.buildings[i].isConstructed() && unit != null && (unit.role == 3 || unit.role == 2)) {
                unit.resetTactics();
                unit.commands.removeAllElements();
                if (squad.members.size() == 0) {
                    squad.health = i;
                    mission.leaderId = unit.id;
                }
                squad.members.addElement(Integer.valueOf(i));
                gameState.buildings[i].setState(4);
                if (squad.mode == 1) {
                    unit.queueDelay(1);
                    unit.queuePathTo(((Tile) gameState.map.unitsByType[12].firstElement()).getCenter(), unit.getRange(), 0);
                    unit.queueDelay(10);
                } else {
                    unit.issueMove(2, squad.range * 3 + 1, squad.attack * 3 + 1, 0, -1);
                }
            }
        }
        if (squad.members.size() == 0) {
            // Nobody to send: no squad waits for members that never come.
            return true;
        }
        // The times of its finds, rolled as a squad sent on rolls them (tick, request 102).
        long stamp = squad.timestamp;
        for (int i = 0; i < 4 && (stamp += squad.getGroupRating() * Squad.randomStartTime()) < city.totalTime(); i++) {
            squad.stamps.addElement(Long.valueOf(stamp));
        }
        gameState.squads.addElement(squad);
        gameState.missions.removeAllElements();
        gameState.missions.addElement(mission);
        gameState.showMessage(0, "探险队出发了");
        return true;
    }

    /**
     * The build grid: tech item may be built on a claimed, seen cell whose
     * ground it takes (canAttackFrom, as a line is laid) while its cap (techs with flag 8) is not
     * reached.
     */
    private boolean canPlace(int item, int col, int row) {
        Tech tech = gameState.techs[item];
        return canAttackFrom(item, col, row)
                && !(tech.hasFlag(8) && gameState.levelCaps[item] <= gameState.map.unitsByType[item].size());
    }
}
