package app.data2;

import app.battle.BattleScreen;
import app.battle.Dialog;
import app.battle.FrameLimiter;
import app.data.ArrayParser;
import app.data.HintInfo;
import app.data.NamedValues;
import app.data.Record;
import app.data.Badge;
import app.data.Building;
import app.data.City;
import app.data.Hero;
import app.data.ItemData;
import app.data.NamedIntArray;
import app.data.Relationship;
import app.data.StageInfo;
import app.data.Tech;
import app.game.GameLayer;
import app.game.ItemBoardScreen;
import app.layout.Mission;
import app.layout.RowLayout;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.TileMap;
import app.layout.Unit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.asset.HttpRequester;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.DataArchive;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.SaveData;
import ralrarex.android.data.StringUtil;
import ralrarex.android.task.Task;
import ralrarex.android.task.TaskRunner;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.config.ServerConfig;

/**
 * The one session shared by the screens, the data rows and the map: loaded tables, the game
 * record, the world's vectors and the helpers they call.
 */
public final class GameSession {

    /** Orthogonal neighbours in the order up, right, down, left; the index is a direction. */
    public static final int[][] NEIGHBOR_OFFSETS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** Steps of the A* search in TileMap.findPath; moves are orthogonal only. */
    public static final int[][] PATH_OFFSETS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** The eight tiles around a reached tile, which computeVisibility also reveals. */
    public static final int[][] VISIBLE_OFFSETS = {
        {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}
    };

    /** Tab-separated fields of the first line of the last parsed map layout. */
    public static String[] layoutHeader;

    /** Sizes of a game record; every index the screens and the model use fits in them. */
    public static int recordCounterSize = 64;
    public static int recordFlagSize = 256;
    public static int recordExtraSize = 32;
    public static int recordMatrixRows = 4;
    public static int recordMatrixCols = 16;

    /** First texts[] slot of the game record that the screens keep their own strings in. */
    public static int dataOffset = 0;

    /**
     * The soft-key labels by command id: a screen shows two of them (left, right), softkey.txt
     * translates them for display, and isPressed(id) is true when the key showing labels[id] is
     * pressed. "" is no label.
     */
    public static String[] labels = new String[48];

    static {
        java.util.Arrays.fill(labels, "");
        labels[3] = "Back";
        labels[7] = "Help";
        labels[8] = "Menu";
        labels[36] = "View";
        labels[38] = "Enemy";
        labels[39] = "Regroup";
        labels[40] = "Grid";
        labels[44] = "Escape";
        labels[45] = "Fast";
        labels[46] = "Normal";
        labels[47] = "Cancel";
    }
    /** talk.txt, split on '|'. */
    public static String[] talkLines;
    /** Background sprite selection (BootForm): slotTable[1][4] is the slot-1 entry of the battle backdrop. */
    public static int[][] slotTable = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 8}};
    public static int[] lockedIndices = new int[0];
    public static int[] rewardIndices = new int[0];

    private static GameSession instance;
    private static final Random random = new Random();

    // Tables, filled by BootForm.
    public Building[]       buildings;          // charas.txt
    public Tech[]           techs;              // chips.txt
    public StageInfo[]      stageInfos;         // items.txt
    public ItemData[]       itemData;           // skills.txt
    public Badge[]          badges;             // category.txt
    public NamedIntArray[]  namedArrays;        // motionSet.txt
    public Relationship[]   relationships;      // planets.txt
    public Hero[]           heroes;             // btlflds.txt
    public City[]           cities;             // explore.txt
    public app.data.Tile[]  tileSpecs;          // bullets.txt: particle and effect types
    public ArrayParser[]    events;             // events.txt: id, title, kind, requirements, effects

    /** Items made available, one per stageInfos row; Building.setState adds to it. */
    public boolean[]        unlockedFlags;
    /** Damage percent per battle animation, from its hit frames (BattleScreen.enterStage). */
    public int[]            frameRates;

    /**
     * The system record (slot 0 entry 0): settings, the error log texts[15], slot summaries, and
     * the best pit floor values[15] with its town name texts[16] and funds extras[16].
     */
    public SaveData         saveData;
    /**
     * The game record of the town being played. values: [0]-[3] year, month, week, time of week;
     * [10] expedition phase; [13] next unit id; [14]/[15] cursor centre; [18] hint bits; [20]/[21]
     * item in research and its ticks; [22] event countdown; [23] ally power; [26] exploration
     * balance; [27] squad leader; [30] explored tenths; [31]/[40] display switches; [32] double
     * speed; [33] frame toggle; [34] pit floor; [35] year-15 ending; [36]/[38] battle speed and
     * high speed unlocked. flags: event flags. extras[0]: funds. texts[0]: town name, texts[6]:
     * saved formation. matrix[kind][category]: finance statistics.
     */
    public SaveData         stats;
    /** Slot-0 entry of the save being played (1 or 2), or -1 before one is chosen. */
    public int              saveSlot = -1;
    /** The saved entry boot read (loadGame) for the town screen's start to go on with. */
    private byte[]          savedTown;
    /** The open system save; null until BootForm has created or found it. */
    public Object           saveHandle;
    public int              frameRate = 20;
    public String           deviceId;
    /** The form BootForm starts when loading ends (Main sets it). */
    public Task             nextForm;

    // Text tables, filled by BootForm.
    public String[]         eventMessages;      // evtmsgs.txt, by dialog id
    public String[]         manualLines;
    public String[]         charaNames;
    public String[]         blocks;
    public String[]         newsTitles;
    public String[]         newsBodies;
    public int[]            newsIds;
    public HintInfo[]       techniques;
    public NamedValues[]    vehicles;
    public City[]           rootCities;

    public TileMap          map;
    public BattleScreen     battle;

    // Sprite sets (BootForm loads the slot-1 entries).
    public SpriteSet        tileSprites;        // entry 1: tech sprites, duration < 100
    public SpriteSet        unitSprites;        // entry 6: battle poses (frameRates index them)
    public SpriteSet        effectSprites;      // entry 5: tileSpecs[k].row
    public SpriteSet        art;                // map overlays, popups, parallax images[11]/[12]
    public SpriteSet        iconSprites;        // entry 13: markers
    public SpriteSet        fontSprites;        // entry 14
    public SpriteSet        dataSprites;        // entry 15: tech sprites, duration >= 100
    public SpriteSet        debugSprites;       // entry 15, seb_b.inf: units of kind 100-199
    public SpriteSet        portSprites;        // entry 9: map units without flag 4
    public SpriteSet        uiSprites;          // entry 16: header, panels, buttons, cursor
    public SpriteSet        backgroundSprites;  // battle backgrounds
    public SpriteSet        stageSprites;       // entry 8, loaded per battle stage

    /** The 24 px date and money header (BattleScreen.buildBackground). */
    public OffscreenBuffer  headerBitmap;
    public Canvas2          headerCanvas;
    public int              headerValue;
    public long             headerStamp;

    public int              fame;

    // Battle, expedition and map state shared with BattleScreen.
    public int[]            teamPower = new int[2];
    public boolean[]        activeFlags;        // per tech: marked new until picked
    public int[]            levelCaps;          // per tech: how many may stand on the map
    public int[]            stageCounts;        // per item: finished researches
    /** Per-period stamps: [0] week, [1] month, [2] year; cleared when the period ends. */
    public long[][][]       cacheStamps = new long[3][0][0];
    public Squad[]          parties = new Squad[0];
    public Dialog           activeMenu;
    public int              eventMode;
    public int              busyFlag;
    public int              squadRange;
    public int              squadAttack;
    public int              selectedCity = -1;
    public int              selCol = -1;
    public int              selRow = -1;
    public int              selState;
    /** Arguments of the event whose dialog was opened last (tab-separated, or null). */
    public String           eventArgs;

    // World.
    public Vector units = new Vector();             // Unit
    public Vector previousUnits = units;            // Unit: the town's units; a battle keeps them here while units holds its own
    public Vector allies = new Vector();            // Unit, battle side 0 (left)
    public Vector enemies = new Vector();           // Unit, battle side 1 (right)
    public Vector allySquads = new Vector();        // RowLayout, side 0
    public Vector enemySquads = new Vector();       // RowLayout, side 1
    public Vector squads = new Vector();            // Squad: firstElement() is on its expedition
    public Vector missions = new Vector();          // Mission
    public Vector particles = new Vector();         // Particle
    public Vector messageLog = new Vector();        // String: the battle log, last 4 drawn
    public Vector effectQueue = new Vector();       // int[4]
    public Vector pendingRemovals = new Vector();   // int[3] {x, y, 0}
    public Vector pendingEvents = new Vector();     // Object[] {Integer id, String args}
    public Vector notices = new Vector();           // Object[] {Integer kind, String text, int[] {ticks left}}
    public Vector popups = new Vector();            // int[] {x, y, frame, style, value, icon}
    public Vector animations = new Vector();        // int[] {kind, x, y, sprite, frame, unitId, depth}
    public Vector defeated = new Vector();          // int[] {typeId, role, x, y, vx, vy, frame}
    public Vector survivors = new Vector();         // Unit: allies standing (= allies in a battle)
    public Vector spawnQueue = new Vector();        // Unit: enemies standing (= enemies in a battle)
    public Vector pendingMessages = new Vector();
    public Vector sentUnits = new Vector();
    public Vector rallyUnits = new Vector();
    public Vector carrierUnits = new Vector();
    public Vector battleQueue = new Vector();
    public Vector battleEvents = new Vector();
    public Vector orders = new Vector();            // Order
    public Vector routes = new Vector();            // int[]
    public Vector pendingDeals = new Vector();      // ArrayParser: rolled events not yet run
    public Vector pendingLabels = new Vector();     // int[] {col, row}
    public Vector markerList = new Vector();        // Marker
    public Vector leftReserves = new Vector();      // Unit
    public Vector rightReserves = new Vector();     // Unit

    public static final int POPUP_DAMAGE = 0;
    public static final int POPUP_INCOME = 1;
    public static final int POPUP_FAME = 2;
    public static final int POPUP_RELATION = 3;

    /** The assets that hold slot 1's entries, by entry number: 0 the text tables, then the sprite sets. */
    private static final String[] BUNDLED_NAMES = {"text", "tiles", "none2", "banner", "none4", "effects",
        "units", "none7", "stages", "ports", "none10", "none11", "menu", "icons", "font", "data", "ui"};

    /** The session starts with the server addresses and the game data bundled with the app. */
    private GameSession() {
        ServerConfig.initUrls("");
        SaveSlot.setBundledNames(BUNDLED_NAMES);
    }

    public static GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
        }
        return instance;
    }

    // ---- numbers ----

    public static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static long clampLong(long v, long lo, long hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static float clampFloat(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int maxInt(int a, int b) {
        return a >= b ? a : b;
    }

    public static int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    /** 0 to n - 1. */
    public static int randomBelow(int n) {
        return random.nextInt(n);
    }

    public static int sumInts(int[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum;
    }

    /** 1234567 gives "1,234,567". */
    public static String formatThousands(long value) {
        String digits = Long.toString(value < 0 ? -value : value);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return value < 0 ? "-" + sb : sb.toString();
    }

    // ---- parsing and streams ----

    /** "3,-1,12" gives {3, -1, 12}; null or "" gives an empty array. */
    public static int[] parseIntArray(String data) {
        if (data == null || data.length() == 0) {
            return new int[0];
        }
        String[] cells = StringUtil.split(data, ",");
        int[] result = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            result[i] = Integer.parseInt(cells[i]);
        }
        return result;
    }

    public static void loadLayoutHeader(String line) {
        layoutHeader = StringUtil.split(line, "\t");
    }

    /** A length, then the values; null is written as length -1. */
    public static void writeIntArray(OutputStream out, int[] values) throws IOException {
        if (values == null) {
            DataStreams.writeInt(out, -1);
        } else {
            DataStreams.writeInt(out, values.length);
            for (int i = 0; i < values.length; i++) {
                DataStreams.writeInt(out, values[i]);
            }
        }
    }

    public static int[] readIntArray(InputStream in) {
        int n = DataStreams.readInt(in);
        if (n == -1) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = DataStreams.readInt(in);
        }
        return values;
    }

    /** A count, then each int[] as writeIntArray writes it. */
    public static void writeIntArrayList(OutputStream out, Vector list) throws IOException {
        DataStreams.writeInt(out, list.size());
        for (int i = 0; i < list.size(); i++) {
            writeIntArray(out, (int[]) list.elementAt(i));
        }
    }

    public static Vector readIntArrayList(InputStream in) {
        int n = DataStreams.readInt(in);
        Vector list = new Vector();
        for (int i = 0; i < n; i++) {
            list.addElement(readIntArray(in));
        }
        return list;
    }

    public static Tile[] toTileArray(Vector list) {
        Tile[] tiles = new Tile[list.size()];
        list.copyInto(tiles);
        return tiles;
    }

    // ---- map geometry ----

    /**
     * Top-left of a tile's 40x19 box on the isometric map: a column step moves (+20, +10) and a
     * row step (-20, +10).
     */
    public static int tileOffsetX(int col, int row) {
        return (col - row) * 20;
    }

    public static int tileOffsetY(int col, int row) {
        return (col + row) * 10;
    }

    /** Centre of a tile in world coordinates. */
    public final int[] tileToWorld(int col, int row) {
        return new int[]{tileOffsetX(col, row) + 20, tileOffsetY(col, row) + 10};
    }

    /** The tile whose diamond holds the point; the inverse of tileToWorld, e.g. (40, 20) is (1, 0). */
    public final int[] worldToTile(int x, int y) {
        return new int[]{Math.floorDiv(x + 2 * y - 20, 40), Math.floorDiv(2 * y - x + 20, 40)};
    }

    /**
     * The two corners of an L-shaped walk along the grid axes from (x0, y0) to (x2, y2): [0] goes
     * along the column axis first, [1] along the row axis first.
     */
    public final int[][] computeRoute(int x0, int y0, int x2, int y2) {
        int colPart = (x2 - x0) + 2 * (y2 - y0);
        int rowPart = 2 * (y2 - y0) - (x2 - x0);
        return new int[][]{
            {x0 + colPart / 2, y0 + colPart / 4},
            {x0 - rowPart / 2, y0 + rowPart / 4}
        };
    }

    /**
     * The corner to pass on the way to (toX, toY). Direct goes straight there; otherwise the
     * column-axis corner is taken when its tile can be walked on, else the row-axis corner.
     */
    public final int[] findRoute(int fromX, int fromY, int toX, int toY, boolean direct) {
        if (direct) {
            return new int[]{toX, toY};
        }
        int[][] options = computeRoute(fromX, fromY, toX, toY);
        int[] cell = worldToTile(options[0][0], options[0][1]);
        if (map.inBounds(cell[0], cell[1]) && map.cells[cell[1]][cell[0]].unitHasFlag(1)) {
            return options[0];
        }
        return options[1];
    }

    /**
     * Where the queueIndex-th unit waits for the tile (x, y): slot 0 at the tile's entry point,
     * each further slot half a tile out towards side dir (a NEIGHBOR_OFFSETS index). Returns
     * {x, y, height}.
     */
    public final int[] computeStepTarget(int x, int y, int dir, int queueIndex) {
        int[] door = map.cells[y][x].getCenter();
        int dx = (NEIGHBOR_OFFSETS[dir][0] - NEIGHBOR_OFFSETS[dir][1]) * 20;
        int dy = (NEIGHBOR_OFFSETS[dir][0] + NEIGHBOR_OFFSETS[dir][1]) * 10;
        return new int[]{door[0] + dx * queueIndex / 2, door[1] + dy * queueIndex / 2, 0};
    }

    // ---- path tables ----

    /**
     * The cheapest in-bounds neighbour node of (x, y) in a cost table [y][x][field], even when
     * none is reachable (its cost is then Integer.MAX_VALUE); null only with no neighbour.
     */
    public final int[] findBestNeighbor(int[][][] paths, int x, int y) {
        int[] best = null;
        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
            int nx = x + NEIGHBOR_OFFSETS[i][0];
            int ny = y + NEIGHBOR_OFFSETS[i][1];
            if (ny >= 0 && ny < paths.length && nx >= 0 && nx < paths[ny].length) {
                if (best == null || paths[ny][nx][0] < best[0]) {
                    best = paths[ny][nx];
                }
            }
        }
        return best;
    }

    /** The nodes from the search start to (tx, ty), or null when (tx, ty) was not reached. */
    public final Vector tracePath(int[][][] paths, int tx, int ty) {
        int[] node = paths[ty][tx];
        if (node[0] == Integer.MAX_VALUE) {
            return null;
        }
        Vector path = new Vector();
        while (node != null) {
            path.insertElementAt(node, 0);
            node = node[4] == -1 ? null : paths[node[5]][node[4]];
        }
        return path;
    }

    /**
     * The tiles that the cost table reaches, on the tile or on a neighbour (buildings are mostly
     * entered from beside them). Input order is kept unless nearestFirst, which sorts by cost.
     */
    public final Tile[] filterReachable(Tile[] tiles, int[][][] reach, boolean nearestFirst) {
        Vector found = new Vector();
        Vector costs = new Vector();
        for (int i = 0; i < tiles.length; i++) {
            int cost = reach[tiles[i].row][tiles[i].col][0];
            int[] near = findBestNeighbor(reach, tiles[i].col, tiles[i].row);
            if (near != null && near[0] < cost) {
                cost = near[0];
            }
            if (cost != Integer.MAX_VALUE) {
                int at = found.size();
                if (nearestFirst) {
                    while (at > 0 && ((Integer) costs.elementAt(at - 1)).intValue() > cost) {
                        at--;
                    }
                }
                found.insertElementAt(tiles[i], at);
                costs.insertElementAt(Integer.valueOf(cost), at);
            }
        }
        return toTileArray(found);
    }

    /** Units standing within r tiles (Manhattan) of tile (x, y). */
    public final int countNearby(int x, int y, int r) {
        int count = 0;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            int[] cell = worldToTile((int) u.posX, (int) u.posY);
            if (Math.abs(cell[0] - x) + Math.abs(cell[1] - y) <= r) {
                count++;
            }
        }
        return count;
    }

    /** True when each ingredient slot of the product is in the tile's stock. */
    public static boolean canFill(Tile tile, StageInfo product) {
        for (int k = 0; k < product.slots.length; k++) {
            if (product.slots[k][1] > 0 && tile.getStock(product.slots[k][0]) < product.slots[k][1]) {
                return false;
            }
        }
        return true;
    }

    // ---- lookups ----

    /**
     * The explore row of the given kind and typeId, or null. Map regions are kind 1 rows whose
     * typeId packs the region as (col << 8) | row, the key TileMap.getCellName reads.
     */
    public final City findCity(int kind, int id) {
        for (int i = 0; i < cities.length; i++) {
            if (cities[i].kind == kind && cities[i].typeId == id) {
                return cities[i];
            }
        }
        return null;
    }

    /** The live unit of the given building type, or null. */
    public final Unit findActivityById(int typeId) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.typeId == typeId) {
                return u;
            }
        }
        return null;
    }

    public final Unit findUnit(int id, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Unit u = (Unit) list.elementAt(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** The unit working the tile; Unit.acquireTarget lets only one unit target a tile. */
    public final Unit findUnitOn(Tile tile) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.targetTile == tile) {
                return u;
            }
        }
        return null;
    }

    /** The first mission that lists the building type among its new members, or null. */
    public final Mission findMission(int typeId) {
        for (int i = 0; i < missions.size(); i++) {
            Mission m = (Mission) missions.elementAt(i);
            if (m.newMembers.contains(Integer.valueOf(typeId))) {
                return m;
            }
        }
        return null;
    }

    /** The last slot taken in the line of role units waiting for tile (x, y); -1 if none. */
    public final int findOrderIndex(int x, int y, int role) {
        int last = -1;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.orderX == x && u.orderY == y && u.role == role && u.queueIndex > last) {
                last = u.queueIndex;
            }
        }
        return last;
    }

    /** The battle lane of side 0 (left) or 1 (right) at the given level and row, or null. */
    public final RowLayout getLane(int side, int level, int row) {
        Vector lanes = side == 0 ? allySquads : enemySquads;
        for (int i = 0; i < lanes.size(); i++) {
            RowLayout lane = (RowLayout) lanes.elementAt(i);
            if (lane.limit == level && lane.row == row) {
                return lane;
            }
        }
        return null;
    }

    /** Body width of a battle unit: the source width of the first part of its idle pose. */
    public final int getUnitWidth(Building type) {
        return unitSprites.sprites[type.getIdlePose()].getFrame(0, 0)[4];
    }

    /**
     * A random enemy mix of count units over the building types that keep no saved state (kind
     * not 0); the result is indexed like Hero.levelValues.
     */
    public final int[] randomDistribution(int count) {
        int[] mix = new int[buildings.length];
        Vector kinds = new Vector();
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i] != null && buildings[i].kind != 0) {
                kinds.addElement(Integer.valueOf(i));
            }
        }
        for (int n = 0; n < count && kinds.size() > 0; n++) {
            mix[((Integer) kinds.elementAt(randomBelow(kinds.size()))).intValue()]++;
        }
        return mix;
    }

    // ---- events and rewards ----

    public final boolean isFlagSet(int id) {
        return stats.flags[id] != 0;
    }

    /** Marks event id as seen and queues it with its tab-separated arguments (or null). */
    public final void setFlag(int id, String args) {
        stats.flags[id] = 1;
        pendingEvents.addElement(new Object[]{Integer.valueOf(id), args});
    }

    /** Sets or clears flag id without raising its event. */
    public final void setFlag(int id, boolean on) {
        stats.flags[id] = on ? 1 : 0;
    }

    /** Drops the events not yet shown. */
    public final void clearEvents() {
        pendingEvents.removeAllElements();
    }

    /**
     * Runs an effect table: each row is {id, amount}; id -1 is money, any other id an item put
     * into the town's stores. arg, when above 0, multiplies the amounts. With notify the label is
     * shown as a message.
     */
    public final void dispatch(int[][] table, boolean notify, String label, int arg) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].length < 2) {
                continue;
            }
            int amount = arg > 0 ? table[i][1] * arg : table[i][1];
            if (table[i][0] == 20) {
                // A battle: the field of row 20's hero index, at the city last reached.
                battle.addCommand(table[i][1], selectedCity);
            } else if (table[i][0] == -1) {
                addFunds(amount);
                logFinance(0, 1, amount);
            } else {
                Tile[] stores = availableCargo();
                if (stores.length > 0) {
                    stores[0].getStocks()[table[i][0]] += amount;
                }
            }
        }
        if (notify && label != null) {
            showMessage(0, label);
        }
    }

    /** The effect table of tech id. */
    public final void dispatch(int id, boolean notify, String label, int arg) {
        dispatch(techs[id].effects, notify, label, arg);
    }

    /** True when every {id, amount} row of the table is covered by the funds or the stores. */
    public final boolean canAfford(int[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].length < 2) {
                continue;
            }
            if (table[i][0] == -1) {
                if (stats.extras[0] < table[i][1]) {
                    return false;
                }
            } else if (countStock(table[i][0]) < table[i][1]) {
                return false;
            }
        }
        return true;
    }

    /** Units of item id in all the town's stores. */
    public final int countStock(int id) {
        Tile[] stores = availableCargo();
        int total = 0;
        for (int i = 0; i < stores.length; i++) {
            total += stores[i].getStock(id);
        }
        return total;
    }

    public final void addFunds(int amount) {
        stats.extras[0] += amount;
    }

    public final void spendCash(int amount) {
        addFunds(-amount);
    }

    public final void addFame(int amount) {
        fame += amount;
    }

    /** Adds to the record's statistics, matrix[kind][category]. */
    public final void logFinance(int kind, int category, int amount) {
        stats.matrix[kind][category] += amount;
    }

    /** The monthly upkeep: the repair cost of every map unit's building type. */
    public final int totalUpkeep() {
        int total = 0;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (buildings[u.typeId] != null) {
                total += buildings[u.typeId].repairCost;
            }
        }
        return total;
    }

    /** Map units whose building type costs upkeep. */
    public final int countMaintainedUnits() {
        int count = 0;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (buildings[u.typeId] != null && buildings[u.typeId].repairCost > 0) {
                count++;
            }
        }
        return count;
    }

    /** Month of the year, 0-11; the map music follows it (12 is the battle's). */
    public final int currentMonth() {
        return stats.values[1];
    }

    /** Back on the map after a battle: the map music of the month. */
    public final void startTurn(int month) {
        setMusic(month);
    }

    /** Share of the map's regions that are claimed or seen, 0-100. */
    public final int exploredPercent() {
        int total = 0;
        int seen = 0;
        for (int y = 0; y < map.getCellRows(); y++) {
            for (int x = 0; x < map.getCellColumns(); x++) {
                total++;
                if (map.areaType(x, y) != 0) {
                    seen++;
                }
            }
        }
        return total == 0 ? 0 : seen * 100 / total;
    }

    /**
     * Picks one random event whose requirements are met and queues it as a deal; with onlyNew,
     * events already seen are skipped, and with announce it is raised as an event too.
     */
    public final boolean rollEvent(boolean onlyNew, boolean announce) {
        Vector candidates = new Vector();
        for (int i = 0; events != null && i < events.length; i++) {
            ArrayParser e = events[i];
            if (e != null && (!onlyNew || !isFlagSet(e.recordId)) && canAfford(e.getRequirements())) {
                candidates.addElement(e);
            }
        }
        if (candidates.size() == 0) {
            return false;
        }
        ArrayParser picked = (ArrayParser) candidates.elementAt(randomBelow(candidates.size()));
        pendingDeals.addElement(picked);
        if (announce) {
            setFlag(picked.recordId, picked.getTitle());
        }
        return true;
    }

    /** The explore row an order with this id leads to. */
    public final City findOrderTarget(int id) {
        for (int i = 0; i < cities.length; i++) {
            if (cities[i] != null && cities[i].recordId == id) {
                return cities[i];
            }
        }
        return null;
    }

    /** Runs the effects of an order's target count times. */
    public final void startOrder(City target, boolean notify, String label, int count) {
        if (target != null) {
            dispatch(target.effectTable, notify, label, count);
        }
    }

    /** Resets every region claim of the map after the expedition's planet was left. */
    public final void resetPlanetState() {
        for (int i = 0; i < relationships.length; i++) {
            if (relationships[i] != null) {
                relationships[i].reset();
            }
        }
    }

    /** The squad came home: the relation points gained on the way are kept, the rest reset. */
    public final void resetPlanetStateAlt() {
        for (int i = 0; i < relationships.length; i++) {
            if (relationships[i] != null && relationships[i].points == 0) {
                relationships[i].reset();
            }
        }
    }

    // ---- feedback ----

    public static boolean showDialog(Dialog dialog) {
        return FrameLimiter.getInstance().pushTask(dialog);
    }

    /** True while task is the top one, the task the player acts on. */
    public static boolean isActiveForm(Task task) {
        return TaskRunner.isActive(task);
    }

    /** The numbered prompt dialog (13 battle lost, 14 battle won). */
    public final void showPrompt(int id) {
        showDialog(Dialog.create(id));
    }

    public final void playSound(int id) {
        InputManager.getInstance().playSound(id);
    }

    public final void setMusic(int id) {
        InputManager.getInstance().playMusic(id);
    }

    /** A line for the message bar at the bottom of the map (drawBottomBar). */
    public final void showMessage(int kind, String text) {
        notices.addElement(new Object[]{Integer.valueOf(kind), text, new int[]{60, -1, 0}});
    }

    /** A hint shown at once for ticks frames, with icon (a uiSprites index) before the text. */
    public final void showHint(int kind, String text, int ticks, int gap, int icon, int frame) {
        notices.insertElementAt(new Object[]{Integer.valueOf(kind), text, new int[]{ticks, icon, frame, gap}}, 0);
    }

    /** True in the tick a soft key is pressed while it shows labels[id]. */
    public final boolean isPressed(int id) {
        GameCanvas canvas = GameCanvas.getInstance();
        return labels[id].length() > 0
            && (canvas.isTriggered(1 << 21) && labels[id].equals(canvas.getSoftLabel(0))
                || canvas.isTriggered(1 << 22) && labels[id].equals(canvas.getSoftLabel(1)));
    }

    /**
     * One map tick of the session's queues: the message on the bar counts down, the oldest rolled
     * event runs its effects once the events raised before it have been shown, and the oldest
     * raised event opens its dialog (its arguments in eventArgs).
     */
    public final void tickAll() {
        if (notices.size() > 0) {
            int[] timer = (int[]) ((Object[]) notices.firstElement())[2];
            if (--timer[0] <= 0) {
                notices.removeElementAt(0);
            }
        }
        if (pendingEvents.size() == 0 && pendingDeals.size() > 0) {
            ArrayParser deal = (ArrayParser) pendingDeals.firstElement();
            pendingDeals.removeElementAt(0);
            dispatch(deal.effects, false, null, 0);
        }
        if (pendingEvents.size() > 0) {
            Object[] event = (Object[]) pendingEvents.firstElement();
            pendingEvents.removeElementAt(0);
            eventArgs = (String) event[1];
            showDialog(Dialog.create(((Integer) event[0]).intValue()));
        }
    }

    /**
     * An effect sprite at (x, y), or relative to unit id when id is not -1; depth sorts it among
     * the battle's sprites.
     */
    public final void playEffectOn(int id, int x, int y, int sprite, int depth) {
        animations.addElement(new int[]{5, x, y, sprite, 0, id, depth});
    }

    /** A defeated battle unit thrown off the screen from (x, y) with speed (vx, vy). */
    public final void launchDefeated(int typeId, int role, int x, int y, int vx, int vy) {
        defeated.addElement(new int[]{typeId, role, x, y, vx, vy, 0});
    }

    public final void showDamage(int x, int y, int value) {
        popups.addElement(new int[]{x, y, 0, POPUP_DAMAGE, value, 0});
    }

    public final void showIncomePopup(int x, int y, int value) {
        popups.addElement(new int[]{x, y, 0, POPUP_INCOME, value, 0});
    }

    public final void showFamePopup(int x, int y, int value, int icon) {
        popups.addElement(new int[]{x, y, 0, POPUP_FAME, value, icon});
    }

    public final void showRelationPopup(int x, int y, int value, int icon) {
        popups.addElement(new int[]{x, y, 0, POPUP_RELATION, value, icon});
    }

    /** Redraws the whole map view. */
    public final void refreshScreen() {
        if (battle != null) {
            battle.refreshView();
        }
    }

    // ---- drawing ----

    /**
     * Advances the effect sprites one frame (dropping finished ones) and draws the defeated
     * units flying off; (ox, oy) is subtracted from world positions.
     */
    public final void drawEffects(Canvas2 g, int ox, int oy) {
        for (int i = animations.size() - 1; i >= 0; i--) {
            int[] a = (int[]) animations.elementAt(i);
            if (++a[4] >= effectSprites.sprites[a[3]].frameCount()) {
                animations.removeElementAt(i);
            }
        }
        for (int i = defeated.size() - 1; i >= 0; i--) {
            int[] d = (int[]) defeated.elementAt(i);
            Sprite pose = unitSprites.sprites[buildings[d[0]].getIdlePose()];
            pose.draw(g, d[2] - ox - 120, d[3] - oy - 143, unitSprites.images, d[6] % pose.frameCount());
            d[2] += d[4];
            d[3] += d[5];
            d[5] += 2;
            d[6]++;
            if (d[3] - 143 > 400) {
                defeated.removeElementAt(i);
            }
        }
    }

    /** The message bar: the current notice, its icon first (text top at the icon's), above bottomY. */
    public final void drawBottomBar(Canvas2 g, int bottomY) {
        if (notices.size() == 0) {
            return;
        }
        Object[] notice = (Object[]) notices.firstElement();
        int[] info = (int[]) notice[2];
        int x = 4;
        if (info[1] != -1) {
            uiSprites.sprites[info[1]].draw(g, x, bottomY - 16, uiSprites.images, info[2]);
            x += 18;
        }
        g.setColor(Canvas2.rgb(255, 255, 255));
        g.drawString((String) notice[1], x, bottomY - 16);
    }

    /** The sprite's frame-0 box at (x, y) as {x, y, width, height}; null when it has no part. */
    public final int[] spriteBounds(Sprite sprite, int x, int y) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        int[] part;
        for (int p = 0; (part = sprite.getFrame(0, p)) != null; p++) {
            left = minInt(left, x + part[6]);
            top = minInt(top, y + part[7]);
            right = maxInt(right, x + part[6] + part[4]);
            bottom = maxInt(bottom, y + part[7] + part[5]);
        }
        return left == Integer.MAX_VALUE ? null : new int[]{left, top, right - left, bottom - top};
    }

    /**
     * Text in the bitmap font fontSprites.sprites[font], one frame per character code; align 0
     * starts at x, 1 centres on it, 2 ends at it; valign 4 puts the bottom of the line on y.
     */
    public final void drawNumber(Canvas2 g, int font, String text, int x, int y, int align, int valign) {
        Sprite glyphs = fontSprites.sprites[font];
        int width = 0;
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            int[] part = glyphs.getFrame(glyphFrame(text.charAt(i)), 0);
            width += part[4];
            height = maxInt(height, part[5]);
        }
        x -= align == 1 ? width / 2 : align == 2 ? width : 0;
        y -= valign == 4 ? height : 0;
        for (int i = 0; i < text.length(); i++) {
            int frame = glyphFrame(text.charAt(i));
            glyphs.draw(g, x, y, fontSprites.images, frame);
            x += glyphs.getFrame(frame, 0)[4];
        }
    }

    public final void drawNumber(Canvas2 g, int font, String text, int x, int y, int align) {
        drawNumber(g, font, text, x, y, align, 0);
    }

    /** Digits are frames 0-9; other characters follow as ':' 10, '-' 11, ',' 12, '%' 13. */
    private static int glyphFrame(char c) {
        return c >= '0' && c <= '9' ? c - '0' : ":-,%".indexOf(c) + 10;
    }

    /** The pose sprites of a building type: kind 100-199, then flag 4, as Unit.getSpriteSet. */
    public final SpriteSet spritesOf(Building type) {
        if (100 <= type.kind && type.kind < 200) {
            return debugSprites;
        }
        return type.hasFlag(4) ? unitSprites : portSprites;
    }

    /**
     * A unit's pose: sprite of its type's set at frame; mirrored when flip; shade above 0 darkens
     * it; info other than -1 puts uiSprites frame info above it; selected outlines it.
     */
    public final void drawUnit(Canvas2 g, int x, int y, int sprite, int frame, int team, Building type,
            int facing, int info, boolean selected, int shade, boolean flip) {
        SpriteSet set = spritesOf(type);
        Sprite pose = set.sprites[sprite];
        if (shade > 0) {
            g.setBlendMode(1, 255 - shade, shade);
        }
        if (flip) {
            pose.drawVariant(g, x, y, set.images, frame, 1);
        } else {
            pose.draw(g, x, y, set.images, frame);
        }
        if (shade > 0) {
            g.setBlendMode(0, 255, 0);
        }
        if (selected) {
            int[] box = spriteBounds(pose, x, y);
            if (box != null) {
                g.setColor(Canvas2.rgb(255, 255, 0));
                g.drawRect(box[0], box[1], box[2], box[3]);
            }
        }
        if (info != -1) {
            uiSprites.sprites[info].draw(g, x, y - 24, uiSprites.images, facing);
        }
    }

    /** drawUnit tinted with rgb. */
    public final void drawUnitColored(Canvas2 g, int x, int y, int sprite, int frame, int team, Building type,
            boolean flip, int rgb) {
        g.setTint((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
        drawUnit(g, x, y, sprite, frame, team, type, 0, -1, false, 0, flip);
        g.setTint(255, 255, 255);
    }

    /** A unit's pose as a small icon; kind 2 draws it half transparent. */
    public final void drawUnitIcon(Canvas2 g, int x, int y, int sprite, int frame, int kind, Building type) {
        SpriteSet set = spritesOf(type);
        if (kind == 2) {
            g.setBlendMode(1, 128, 128);
        }
        set.sprites[sprite].draw(g, x, y, set.images, frame);
        if (kind == 2) {
            g.setBlendMode(0, 255, 0);
        }
    }

    /** drawUnitIcon in rgb with a state badge; walking draws the walking frames. */
    public final void drawUnitBadge(Canvas2 g, int x, int y, int sprite, int frame, int state, Building type,
            int rgb, boolean walking) {
        g.setTint((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
        drawUnitIcon(g, x, y, sprite, walking ? frame + 1 : frame, 0, type);
        g.setTint(255, 255, 255);
        uiSprites.draw(g, x, y - 20, 70, state);
    }

    /** A flying unit: its shadow on the ground at (x, y), the pose posZ above it. */
    public final void drawAirUnit(Canvas2 g, int x, int y, int sprite, int frame, Unit air) {
        g.setColor(Canvas2.rgb(0, 0, 0));
        g.fillRect(x - 6, y - 1, 12, 2);
        drawUnit(g, x, y - (int) air.posZ, sprite, frame, air.role, air.getUnitType(), 0, -1, false, 0, false);
    }

    /** A tile sprite with the highlight colour rgb blended over it at level. */
    public final void drawTile(Canvas2 g, int x, int y, Sprite sprite, OffscreenBuffer[] images, int frame,
            int level, int rgb) {
        sprite.draw(g, x, y, images, frame);
        int[] box = spriteBounds(sprite, x, y);
        if (box != null && level > 0) {
            g.setColor(rgb);
            g.setBlendMode(1, 255 / (level + 1), 255);
            g.fillRect(box[0], box[1], box[2], box[3]);
            g.setBlendMode(0, 255, 0);
        }
    }

    /**
     * A labelled button of uiSprites frame set style: pressed draws frame 1 and focused the cursor
     * (blinking with tick); owner is the screen it belongs to, drawn only while it is on top.
     */
    public final void drawButton(Canvas2 g, String label, int x, int y, int style, boolean pressed,
            int focusStyle, boolean focused, Task owner, int tick, ralrarex.android.ui.FontSpec font) {
        uiSprites.draw(g, x - 40, y, style, pressed ? 1 : 0);
        if (focused && isActiveForm(owner) && tick % 20 < 14) {
            uiSprites.draw(g, x - 40, y, focusStyle, 2);
        }
        g.drawFontTextAligned(font, label, x, y + 4, 2);
    }

    /** A panel over the map: the canvas clipped to the screen below the 24 px header. */
    public final Canvas2 pushPanel(Canvas2 g) {
        GameCanvas screen = GameCanvas.getInstance();
        g.clipRect(0.0F, 24.0F, screen.getWidth(), screen.getHeight() - 24);
        return g;
    }

    /** The bottom strip of a panel, height board units high, to write its text in. */
    public final Canvas2 insetCanvas(Canvas2 g, int height) {
        ItemBoardScreen board = GameLayer.boardPanel;
        g.clipRect(0.0F, board.getScaledHeight() - height, board.getScaledWidth(), height);
        return g;
    }

    /** The bottom panel of a given level (0 none, 1 the squad bar, 2 the raised bar). */
    public final void setPanelLevel(int level) {
        panelLevel = level;
    }

    public int panelLevel;

    /** A framed box of the screens' style; kind 1 is a plain white frame. */
    public static void drawBox(Canvas2 g, int x, int y, int w, int h, int kind) {
        g.drawRect(x, y, w - 1, h - 1);
        if (kind != 1) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /** The sprite at half brightness. */
    public static void drawSpriteDimmed(Canvas2 g, int x, int y, Sprite sprite, int frame, OffscreenBuffer[] images) {
        g.setBlendMode(1, 128, 0);
        sprite.draw(g, x, y, images, frame);
        g.setBlendMode(0, 255, 0);
    }

    /**
     * Part 0 of the sprite's frame stretched over w x h at (x, y); -1 keeps the source size in that
     * direction.
     */
    public static void drawStretched(Canvas2 g, int x, int y, Sprite sprite, int frame, int w, int h) {
        int[] part = sprite.getFrame(frame, 0);
        OffscreenBuffer image = sprite.getImages()[part[1]];
        g.drawImage(image, x + part[6], y + part[7], w == -1 ? part[4] : w, h == -1 ? part[5] : h,
                part[2], part[3], part[4], part[5]);
    }

    /**
     * Part 0 of the sprite's frame repeated over w x h at (x, y) (-1 = the source size), using
     * the source window (sx, sy, sw, sh) inside the part (-1 = from its start, or its full size).
     */
    public static void tileImage(Canvas2 g, int x, int y, int w, int h, Sprite sprite, int frame,
            int sx, int sy, int sw, int sh) {
        tileImageClipped(g, x, y, w, h, sprite, frame, 0, sx, sy, sw, sh);
    }

    /** tileImage from the given part of the frame. */
    public static void tileImageClipped(Canvas2 g, int x, int y, int w, int h, Sprite sprite, int frame,
            int partIndex, int sx, int sy, int sw, int sh) {
        int[] part = sprite.getFrame(frame, partIndex);
        OffscreenBuffer image = sprite.getImages()[part[1]];
        int srcX = part[2] + (sx == -1 ? 0 : sx);
        int srcY = part[3] + (sy == -1 ? 0 : sy);
        int srcW = sw == -1 ? part[4] - (sx == -1 ? 0 : sx) : sw;
        int srcH = sh == -1 ? part[5] - (sy == -1 ? 0 : sy) : sh;
        int areaW = w == -1 ? srcW : w;
        int areaH = h == -1 ? srcH : h;
        for (int ty = 0; ty < areaH; ty += srcH) {
            for (int tx = 0; tx < areaW; tx += srcW) {
                int cw = minInt(srcW, areaW - tx);
                int ch = minInt(srcH, areaH - ty);
                g.drawImage(image, x + tx, y + ty, cw, ch, srcX, srcY, cw, ch);
            }
        }
    }

    /** The month icon frame: one per season, three months each. */
    public static int monthIcon(int month) {
        return month / 3;
    }

    // ---- battle ----

    /**
     * Splits the units into count rows: unit i goes to row i % count, so rows differ in size by
     * at most one.
     */
    public final Vector[] splitIntoRows(Vector list, int count) {
        Vector[] rows = new Vector[maxInt(count, 1)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Vector();
        }
        for (int i = 0; i < list.size(); i++) {
            rows[i % rows.length].addElement(list.elementAt(i));
        }
        return rows;
    }

    /** Moves every unit of from into into; from, emptied, leaves its side. */
    public final void mergeRows(RowLayout into, RowLayout from) {
        for (int i = 0; i < from.units.size(); i++) {
            Unit u = (Unit) from.units.elementAt(i);
            u.lane = into;
            into.units.addElement(u);
        }
        from.units.removeAllElements();
        // The emptied row leaves its side (updateBattle walks its rows backward for this).
        allySquads.removeElement(from);
        enemySquads.removeElement(from);
        into.arrange();
    }

    /** The armour a unit of this type has against a hit: its defence. */
    public final int armorFor(Building type) {
        return type.getDefenseBase();
    }

    /** The unit of building type typeIndex in list (a battle's member coming home), or a new resident added there. */
    public final Unit spawnUnit(int typeIndex, Vector list) {
        Unit u = findMember(typeIndex, list);
        if (u == null) {
            u = new Unit(3, typeIndex);
            list.addElement(u);
        }
        return u;
    }

    /** The first unit of building type typeId in the list, or null. */
    public final Unit findMember(int typeId, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Unit u = (Unit) list.elementAt(i);
            if (u.typeId == typeId) {
                return u;
            }
        }
        return null;
    }

    /** A new battle stage: its id, and the battle's queues emptied. */
    public final void loadStage(int stageId) {
        this.stageId = stageId;
        particles.removeAllElements();
        animations.removeAllElements();
        defeated.removeAllElements();
        messageLog.removeAllElements();
        spawnQueue.removeAllElements();
        survivors.removeAllElements();
    }

    public int stageId = -1;

    // ---- map ----

    /** The tiles the cost table reaches (filterReachable), nearest first when asked. */
    public final Tile[] pickTiles(Tile[] tiles, int[][][] reach, boolean nearestFirst) {
        return filterReachable(tiles, reach, nearestFirst);
    }

    /** A free walkable tile next to tile (x, y) to put a unit on, as {x, y} world position. */
    public final int[] spawnPoint(int x, int y) {
        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
            int nx = x + NEIGHBOR_OFFSETS[i][0];
            int ny = y + NEIGHBOR_OFFSETS[i][1];
            if (map.inBounds(nx, ny) && map.cells[ny][nx].unitHasFlag(1) && findUnitOn(map.cells[ny][nx]) == null) {
                return tileToWorld(nx, ny);
            }
        }
        return tileToWorld(x, y);
    }

    /** Top-left of the tile's box in world coordinates. */
    public final int[] cellOrigin(int col, int row) {
        return new int[]{tileOffsetX(col, row), tileOffsetY(col, row)};
    }

    /** A world point on the screen, through the map view's scroll and zoom. */
    public final int[] toScreen(int x, int y) {
        return new int[]{(x - battle.cursorX2) * battle.frame2 / 100, (y - battle.cursorY2) * battle.frame2 / 100 + 24};
    }

    /** The unit working the tile (findUnitOn). */
    public final Unit unitAt(Tile tile) {
        return findUnitOn(tile);
    }

    /** The first unit of the given role with the given mode standing on tile (col, row), or null. */
    public final Unit findUnit(int col, int row, int role, int mode) {
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            int[] cell = worldToTile((int) u.posX, (int) u.posY);
            if (cell[0] == col && cell[1] == row && u.role == role && u.mode == mode) {
                return u;
            }
        }
        return null;
    }

    /** Tiles with stores (the occupants flag). */
    public final Tile[] availableCargo() {
        return map.getCellsByType(32768);
    }

    /** The tile (col, row) when a unit works it, else null. */
    public final Tile findWorkedTile(int col, int row) {
        Tile tile = map.cells[row][col];
        return findUnitOn(tile) != null ? tile : null;
    }

    /** True when some tile of a type listed in techIds is on the map. */
    public final boolean hasOpenRoute(int[][] techIds) {
        for (int i = 0; i < techIds.length; i++) {
            for (int k = 0; k < techIds[i].length; k++) {
                if (map.unitsByType[techIds[i][k]].size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- numbers ----

    public static long minLong(long a, long b) {
        return a <= b ? a : b;
    }

    /** v wrapped into 0 .. period - 1 (period 0: v as it is). */
    public static int wrapOffset(int v, int period) {
        return period == 0 ? v : ((v % period) + period) % period;
    }

    /** w when it is at most max, else max. */
    public static int pickWidth(int w, int max) {
        return minInt(w, max);
    }

    /** How many stacks a carried load makes: the units carried, one stack per 5. */
    public static int stackCount(int[] carried) {
        return carried == null ? 0 : (sumInts(carried) + 4) / 5;
    }

    public static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** The Integer elements of the list as int[]. */
    public static int[] toIds(Vector list) {
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) list.elementAt(i)).intValue();
        }
        return ids;
    }

    // ---- save and boot (the forms) ----

    /** True once slot 0 holds the system record; boot's worker reads it (loadSystem). */
    public final boolean isReady() {
        return SaveSlot.forSlot(0).entryCount() != 0;
    }

    /** Reads the system record from slot 0 entry 0 unless it is there; a damaged one throws ChecksumException. */
    public final void loadSystem() {
        if (saveData == null) {
            byte[] record = SaveSlot.readSlot(0, 0);
            initSaveData();
            saveData.load(record);
        }
    }

    /** A fresh system record: no saves yet (values[6..9] = -1). */
    public final void initSaveData() {
        saveData = new SaveData(recordCounterSize, recordFlagSize, recordExtraSize, 1, 256);
        for (int i = 6; i <= 9; i++) {
            saveData.values[i] = -1;
        }
        saveHandle = SaveSlot.forSlot(0);
    }

    /** Writes the town to its own entry, then the system record to slot 0 entry 0. */
    public final void saveGame() {
        commit(false);
    }

    /** The system record alone, to slot 0 entry 0. */
    public final void saveSystem() {
        SaveSlot.forSlot(0).writeEntry(0, saveData.toBytes());
    }

    /**
     * Saves the town being played to its save (entry 1 or 2), or with auto to that save's
     * autosave (entry 3 or 4), noting its date, funds and name in the system record; then the
     * system record. The entry holds the game record, then the map, the units, the squads and the
     * state of the buildings and relations.
     */
    public final void commit(boolean auto) {
        if (stats != null && saveSlot != -1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                out.write(stats.toBytes());
                map.save(out);
                // The town's units, also while a battle holds its own in units.
                DataStreams.writeInt(out, previousUnits.size());
                for (int i = 0; i < previousUnits.size(); i++) {
                    ((Unit) previousUnits.elementAt(i)).saveBufferData(out);
                }
                DataStreams.writeInt(out, squads.size());
                for (int i = 0; i < squads.size(); i++) {
                    ((Squad) squads.elementAt(i)).writeTo(out);
                }
                for (int i = 0; i < buildings.length; i++) {
                    if (buildings[i] != null) {
                        buildings[i].writeState(out);
                    }
                }
                for (int i = 0; i < relationships.length; i++) {
                    if (relationships[i] != null) {
                        relationships[i].writeState(out);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            int i = saveSlot - 1;
            SaveSlot.forSlot(0).writeEntry(saveSlot + (auto ? 2 : 0), out.toByteArray());
            saveData.values[(auto ? 8 : 6) + i] = stats.values[0] * 100 * 100 + stats.values[1] * 100 + stats.values[2];
            saveData.texts[(auto ? 10 : 4) + i] = String.valueOf(stats.extras[0]);
            saveData.texts[(auto ? 8 : 2) + i] = stats.texts[0];
        }
        saveSystem();
    }

    /**
     * Boot reads the town of save s (0 or 1) to go on with: its entry, or its autosave when that is
     * of a later week. A damaged entry throws ChecksumException.
     */
    public final void loadGame(int s) {
        boolean auto = saveData.values[8 + s] > saveData.values[6 + s];
        savedTown = SaveSlot.readSlot(0, 1 + s + (auto ? 2 : 0));
        saveSlot = 1 + s;
    }

    /** The town that loadGame read, as commit wrote it, over the map of map.txt. */
    private void readTown() {
        stats.load(savedTown);
        ByteArrayInputStream in = new ByteArrayInputStream(savedTown);
        savedTown = null;
        in.skip(stats.toBytes().length);
        map.load(in);
        units.removeAllElements();
        for (int n = DataStreams.readInt(in); n > 0; n--) {
            Unit u = new Unit();
            u.loadBufferData(in);
            units.addElement(u);
        }
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).restoreLinks();
        }
        squads.removeAllElements();
        for (int n = DataStreams.readInt(in); n > 0; n--) {
            Squad squad = new Squad();
            squad.readFrom(in);
            squads.addElement(squad);
        }
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i] != null) {
                buildings[i].readState(in);
            }
        }
        for (int i = 0; i < relationships.length; i++) {
            if (relationships[i] != null) {
                relationships[i].readState(in);
            }
        }
    }

    /**
     * The licence check: the regist URL (ServerConfig.initUrls must have run) asked for id and
     * page through HttpRequester.
     */
    public final byte[] fetchData(String id, String page) throws IOException {
        byte[] data = HttpRequester.request(ServerConfig.getRegistUrl() + "&id=" + id + "&page=" + page, null, false);
        if (data == null) {
            throw new IOException(HttpRequester.getErrorMessage());
        }
        return data;
    }

    /** The text shown when the licence check fails: the server's answer and the URL asked. */
    /**
     * A new town: an empty game record, the map of map.txt (its header gives the town's name and
     * its starting funds) with the regions of blocks.txt, and the items whose flag 1 unlocks them
     * at the start; then the saved town over it when boot read one. It plays in save 1 unless
     * boot chose another.
     */
    public final void newGame() {
        stats = new SaveData(recordCounterSize, recordFlagSize, recordExtraSize, recordMatrixRows, recordMatrixCols);
        unlockedFlags = new boolean[stageInfos.length];
        stageCounts = new int[stageInfos.length];
        for (int i = 0; i < stageInfos.length; i++) {
            unlockedFlags[i] = stageInfos[i] != null && stageInfos[i].hasFlag(1);
        }
        map = new TileMap();
        DataArchive text = new DataArchive(SaveSlot.readSlot(1, 0));
        try {
            map.applyLayout(new String(text.getBytes("map.txt"), StandardCharsets.UTF_8),
                StringUtil.readLines(text, "blocks.txt", false));
        } finally {
            text.clear();
        }
        stats.texts[0] = layoutHeader[0];
        stats.extras[0] = Long.parseLong(layoutHeader[3]);
        // Nothing in development yet (ints[20] -1).
        stats.values[20] = -1;
        saveSlot = maxInt(saveSlot, 1);
        if (savedTown != null) {
            readTown();
            return;
        }
        // The founders, charas 0 (the mayor) and 1 (the pioneer, whose stats a save keeps), live
        // in the town's first houses: the residents who go out on the first trips.
        Tile[] houses = map.getCellsByType(32768);
        for (int i = 0; i < 2 && i < houses.length; i++) {
            Unit founder = new Unit(3, i);
            int[] at = tileToWorld(houses[i].col, houses[i].row);
            founder.posX = at[0];
            founder.posY = at[1];
            founder.houseTile = houses[i];
            houses[i].occupants.addElement(founder);
            units.addElement(founder);
            buildings[i].setState(3);
        }
    }

    public static String getContactText() {
        String message = HttpRequester.getErrorMessage();
        return (message == null ? "" : message + "\n") + "(" + HttpRequester.getStatus() + ")";
    }

    /**
     * The rows of a loaded table placed at their recordId, with null between them, so that ids
     * index the array; table is the loader step (1-13) that read it.
     */
    public static Object[] padArray(Object[] rows, int table) {
        int size = rows.length;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                size = maxInt(size, ((Record) rows[i]).recordId + 1);
            }
        }
        Object[] padded = (Object[]) Array.newInstance(rows.getClass().getComponentType(), size);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                padded[((Record) rows[i]).recordId] = rows[i];
            }
        }
        return padded;
    }

    /**
     * The frame of a dialog window: w x h centred on (120, 120) of the 240 x 240 layout, as
     * layoutDialog measures it; a light body for the forms' dark text, the title on a 16-high bar.
     */
    public final void drawDialogFrame(Canvas2 g, int w, int h, int style, String title) {
        int x = 120 - w / 2;
        int y = 120 - h / 2;
        g.setColor(Canvas2.rgb(240, 240, 250));
        g.fillRect(x, y, w, h);
        g.setColor(Canvas2.rgb(40, 60, 150));
        g.fillRect(x, y, w, 16);
        g.setColor(style == 0 ? Canvas2.rgb(255, 255, 255) : Canvas2.rgb(255, 255, 0));
        drawBox(g, x, y, w, h, 2);
        if (title != null) {
            g.drawString(title, x + 6, y + 2);
        }
    }

    /** The selection frame around (left, top)-(right, bottom). */
    public final void drawSelection(Canvas2 g, int left, int top, int right, int bottom) {
        g.setColor(Canvas2.rgb(255, 255, 0));
        g.drawRect(left, top, right - left, bottom - top);
    }

    /** A unit's pose at (x, y): sprite anim of its own set at frame. */
    public final void drawUnitSprite(Canvas2 g, int x, int y, int frame, int anim, Unit unit) {
        SpriteSet set = spritesOf(unit.getUnitType());
        set.sprites[anim].draw(g, x, y, set.images, frame);
    }
}
