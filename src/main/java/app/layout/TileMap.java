package app.layout;

import app.data.City;
import app.data.Tech;
import app.data2.GameSession;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.BitUtil;
import ralrarex.android.data.StringUtil;
import ralrarex.android.math.MathUtil;
import ralrarex.android.ui.GameCanvas;

public final class TileMap
{

	private	GameSession					game = GameSession.getInstance();
	private GameCanvas					ui = GameCanvas.getInstance();
	private	boolean						loading = false;
	public Tile[][]						cells = new Tile[0][];
	public int[][]						cellState;		// [row][col] = region state (0 = unclaimed, 1 = blocked, 2 = claimed)
	public String[][]					cellNames;		// [row][col]
	private String[][]					cellLabels;		// [row][col]
	private static int[][]				edgeCosts = { {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3} };
	public int							width;
	public int							height;
	public int							minX;
	public int							minY;
	private	int[]						selectedCell = { -1, -1 };
	private int[]						hoveredCell = { -1, -1 };

	/** Cells of the claimed regions, grouped by the id of their unit: unitsByType[unitId] = Vector(cells) */
	public	Vector[]					unitsByType;
	private	Vector						unitCache = new Vector();

	private static int halfSize = (int) (MathUtil.sqrt(500.0F) / 2.0);
	public	Vector[][]					chunks;
	public	int							offsetX;
	public	int							offsetY;
	
	private int[][][]					costTable;
	/**
	 * Circular buffer of 256 entries shared by findPath and computeRange. Indices wrap modulo its
	 * length.
	 */
	private int[][]						queue = new int[32*8][];
	private	int							queueSize;
	private int							queueHead;

	public boolean[][] visible;

	/** Set the pathfinding mode. **/
	public	int							pathMode;
	public	int							targetX;
	public	int							targetY;
	
	public final void rebuildUnitIndex() {
		if (!loading) {
			if (unitsByType == null) {
				unitsByType = new Vector[game.techs.length];
			}
			for (int t = 0; t < unitsByType.length; t++) {
				if (unitsByType[t] == null) {
					unitsByType[t] = new Vector();
				}
				// getCellsByType caches arrays built from these vectors, so the cache must be
				// cleared whenever they change.
				unitsByType[t].removeAllElements();
			}
			for (int r = 0; r < cellState.length; r++) {
				for (int c = 0; c < cellState[r].length; c++) {
					if (cellState[r][c] == 2) {
						for (int r2 = 0; r2 < 3; r2++) {
							for (int c2 = 0; c2 < 3; c2++) {
								Tile cell = cells[(r * 3) + r2][(c * 3) + c2];
								Tech unit = cell.getUnit();
								if (unit != null) {
									unitsByType[unit.unitId].addElement(cell);
								}
							}
						}
					}
				}
			}
			// clear the cache
			unitCache.removeAllElements();
		}
	}

	/** Marks every tile reachable from the start, plus its surroundings, as visible. **/
	public final void computeVisibility() {
		if (!loading) {
			if (visible == null) {
				// Sized on the first call from the current grid and reused afterwards.
				visible = new boolean[cells.length][cells[0].length];
			}
			// reset
			for (int r = 0; r < visible.length; r++) {
				for (int c = 0; c < visible[r].length; c++) {
					visible[r][c] = false;
				}
			}
			// Mode 2 makes tiles with flag 1024 block the flood. computePath resets the mode
			// afterwards.
			pathMode = 2;
			// mark all tiles reachable from the start as visible
			int[][][] dist = computeReachFrom(1, 4);
			for (int r = 0; r < dist.length; r++) {
				for (int c = 0; c < dist[r].length; c++) {
					if (dist[r][c][0] < Integer.MAX_VALUE) {
						// mark visible
						visible[r][c] = true;
						// also the surrounding tiles
						for (int i = 0; i < GameSession.VISIBLE_OFFSETS.length; i++) {
							int x = c + GameSession.VISIBLE_OFFSETS[i][0];
							int y = r + GameSession.VISIBLE_OFFSETS[i][1];
							if (inBounds(x, y)) {
								visible[y][x] = true;
							}
						}
					}
				}
			}
		}
	}

	/** Relocates the given cell. **/
	public static void refreshCell(Tile sel) {
		sel.relocate(); 
	}

	/** Sets the unit of the cell at the given position; -1 clears it. **/
	private Tile setCellUnit(int unitId, int screenX, int screenY, boolean nonInteractive, int rand) {
		Tile cell = null;
		Tile[][] data = game.map.cells;
		cell = data[screenY][screenX];
		// Clearing returns null rather than the cell.
		if (unitId == -1) {
			cell.setUnit(-1, 0);
			cell.remaining = 0;
			cell = null;
		}
		else {
			Tech tech = game.techs[unitId];
			cell.setUnit(tech.unitId, rand);
			cell.duration = tech.goldBonus;
			cell.remaining = cell.duration;
			if (nonInteractive) {
				// it will be built immediately
				cell.remaining = 0;
			}
			// A build with zero duration is finished at once.
			if (cell.remaining == 0) {
				cell.refresh();
			}
		}
		return cell;
	}

	private void updateBuildings(boolean topLevel) {
		if (cellState == null) {
			return;
		}
		boolean changed = false;
		int added = 0;
		if (BitUtil.hasFlag(game.stats.values[18], 1)) {
			// look for unclaimed regions that touch claimed ones
			for (int r = 0; r < cellState.length; r++) {
				for (int c = 0; c < cellState[r].length; c++) {
					if (cellState[r][c] == 0) {
						boolean foundBuilding = false;
						for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
							int x = c + GameSession.NEIGHBOR_OFFSETS[i][0];
							int y = r + GameSession.NEIGHBOR_OFFSETS[i][1];
							if (y >= 0 && y < cellState.length && x >= 0 && x < cellState[y].length) {
								if (cellState[y][x] == 2) {
									// walk the three tiles of the neighbour along the shared edge
									int unitX = x * 3;
									int unitY = y * 3;
									// Takes the neighbour's bottom row for neighbour 0 and its
									// right column for neighbour 3, so that the three walked tiles
									// lie on the shared edge.
									if (i == 0) {
										unitY += 2;
									}
									if (i == 3) {
										unitX += 2;
									}
									int dx = 0;
									int dy = 0;
									if (i == 0 || i == 2) {
										dx = 1;
									}
									else {
										dy = 1;
									}
									for (int j = 0; j < 3; j++) {
										if (inBounds(unitX, unitY) && visible[unitY][unitX] && !cells[unitY][unitX].unitHasFlag(1024)) {
											foundBuilding = true;
											break;
										}
										unitX += dx;
										unitY += dy;
									}
									if (foundBuilding) {
										break;
									}
								}
							}
						}
						// A region with a city is marked blocked instead of claimed, so this scan
						// never returns to it.
						if (foundBuilding) {
							City city = game.findCity(1, c << 8 | r);
							if (city == null) {
								claimCell(c, r);
								changed = true;
							}
							else {
								cellState[r][c] = 1;
							}
							if (city != null) {
								if (city.level == 1) {
									game.stats.values[28] = 2;
								}
							}
							added++;
						}
					}
				}
			}
			// Newly claimed regions can expose further unclaimed neighbours, so the scan repeats.
			// It ends because each pass only changes regions in state 0.
			if (changed) {
				updateBuildings(false);
			}
		}
		// Only the outermost call rebuilds the index and the bounds, once, after all recursive
		// passes.
		if (topLevel) {
			rebuildUnitIndex();
			if (added > 0) {
				computeBounds();
				buildChunks();
				game.battle.refreshView();
			}
		}
	}

	/** Bitmask of the neighbouring tiles that do not match this tile, minus one; -1 if the tile has no terrain. **/
	public final int getEdgeMask(int mx, int my) {
		int oCost = 0;
		Tech fromUnit = cells[my][mx].getUnit();
		if (fromUnit.speed == -1) {
			oCost = -1;
		}
		else if (fromUnit.unitId == 46) {
			int numOpenAround = 0;
			int unopenAround = 0;
			for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
				int cx = mx + GameSession.NEIGHBOR_OFFSETS[i][0];
				int cy = my + GameSession.NEIGHBOR_OFFSETS[i][1];
				if (inBounds(cx, cy)) {
					Tile other = cells[cy][cx];
					if (other.getUnitId() != 46 && !other.unitHasFlag(512)) {
						numOpenAround |= (1 << i);
					}
					if (other.getUnitId() == 46) {
						unopenAround |= (1 << i);
					}
				}
			}
			// Reached only when no neighbour counts as open. The result is then 1 if neighbour 0
			// or 2 holds unit 46, else 0; otherwise it is the mask plus one, so mask 5 gives 6.
			if (numOpenAround + 1 < 2) {
				if ((unopenAround & ((1 << 2) | (1 << 0))) != 0) {
					oCost = 1;
				}
				else {
					oCost = 0;
				}
			}
			else {
				oCost = numOpenAround + 1;
			}
		}
		else {
			int pathable = 0;
			for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
				int cx = mx + GameSession.NEIGHBOR_OFFSETS[i][0];
				int cy = my + GameSession.NEIGHBOR_OFFSETS[i][1];
				int fromSpeed = fromUnit.speed;
				int toSpeed = -1;
				if (inBounds(cx, cy)) {
					Tech toUnit = cells[cy][cx].getUnit();
					toSpeed = toUnit.speed;
				}
				if (fromSpeed != toSpeed) {
					if (!(fromSpeed == 86 && toSpeed == 87)) {
						pathable |= (1 << i);
					}
				}
			}
			// Bit i is set for each neighbour whose speed differs, with off-grid neighbours
			// counted as -1. For example, if neighbours 1 and 3 differ, the mask is 0b1010 = 10
			// and the result is 9.
			oCost = pathable - 1;
		}
		return oCost;
	}

	/** Sets the unit of one cell, using the unit's own level. **/
	public final Tile placeCell(int unitId, int x, int y, boolean nonInteractive) {
		int level = (unitId != -1 ? game.techs[unitId].level : 0);
		return setCellUnit(unitId, x, y, nonInteractive, level);
	}

	/** Calculates the screen bounds of the claimed regions. * */
	public final void computeBounds() {
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		for (int r = 0; r < cellState.length; r++) {
			for (int c = 0; c < cellState[r].length; c++) {
				// must be an obtained region
				if (cellState[r][c] != 0) {
					// just use min/max of screen coords
					int bx = (c * 3);
					int by = (r * 3);
					// check each corner
					int cx = 0;
					int cy = 0;
					// left
					cx = cells[by + 2][bx].screenX;
					if (cx < minx) {
						minx = cx;
					}
					// top
					cy = cells[by][bx].screenY;
					if (cy < miny) {
						miny = cy;
					}
					// right
					cx = cells[by][bx + 2].screenX + 40;
					if (cx > maxx) {
						maxx = cx;
					}
					// bottom
					cy = cells[by + 2][bx + 2].screenY + 19;
					if (cy > maxy) {
						maxy = cy;
					}
				}
			}
		}
		// add margins
		minX = (minx - 40);
		minY = (miny - 114);
		width = (maxx + 40 - minX);
		height = (maxy + 19 - minY);
		// add buffer for scroll
		minX -= 120;
		minY -= 120;
		width += 240;
		height += 240;
	}

	public final void load(InputStream stream) {
		try {
			loading = true;
			Tile[][] data = cells;
			for (int r = 0; r < data.length; r++) {
				for (int c = 0; c < data[r].length; c++) {
					data[r][c].readFrom(stream);
				}
			}
			// Region states are sized from the current grid, so the grid must already have the
			// saved dimensions. The read order must match save: every tile row by row, then one
			// int per region.
			cellState = new int[data.length / 3][getCellColumns() / 3];
			for (int r = 0; r < cellState.length; r++) {
				for (int c = 0; c < cellState[r].length; c++) {
					cellState[r][c] = DataStreams.readInt(stream);
				}
			}
		}
		finally {
			loading = false;
		}
		// Runs only after the whole read completed; loading is reset either way.
		refreshAll();
	}

	public final void save(OutputStream stream) throws IOException {
		Tile[][] data = cells;
		for (int r = 0; r < data.length; r++) {
			for (int c = 0; c < data[r].length; c++) {
				data[r][c].writeTo(stream);
			}
		}
		for (int r = 0; r < cellState.length; r++) {
			for (int c = 0; c < cellState[r].length; c++) {
				DataStreams.writeInt(stream, cellState[r][c]);
			}
		}
	}

	public final void applyLayout(String layout, String[] data3) {
		parseLayout(layout, data3);
		loading = true;
		try {
			for (int r = 0; r < cells.length; r++) {
				for (int c = 0; c < cells[r].length; c++) {
					int rand = cells[r][c].getLevelValue();
					/** No costs. **/
					setCellUnit(cells[r][c].getUnitId(), c, r, true, rand);
				}
			}
		}
		finally {
			loading = false;
		}
		// strip down to the unvisited regions
		for (int r = 0; r < cellState.length; r++) {
			for (int c = 0; c < cellState[r].length; c++) {
				cellState[r][c] = 0;
			}
		}
		// Floods from region (0,1) across neighbours, stopping at regions that hold a city.
		claimRegion(0, 1);
		refreshAll();
	}

	/** Returns the cells whose unit has the given flag, cached per flag. **/
	public final Tile[] getCellsByType(int unitFlag) {
		// While a layout loads, the index does not exist yet; it is built when loading ends.
		if (unitsByType == null) {
			return new Tile[0];
		}
		for (int i = 0; i < unitCache.size(); i++) {
			Object[] data = (Object[]) unitCache.elementAt(i);
			if (((Integer) data[0]).intValue() == unitFlag) {
				return (Tile[]) data[1];
			}
		}
		Vector found = new Vector();
		for (int t = 0; t < game.techs.length; t++) {
			if (game.techs[t] != null) {
				if (BitUtil.hasFlag(game.techs[t].flags, unitFlag)) {
					for (int k = 0; k < unitsByType[t].size(); k++) {
						found.addElement(unitsByType[t].elementAt(k));
					}
				}
			}
		}
		Tile[] data = GameSession.toTileArray(found);
		unitCache.addElement(new Object[] { new Integer(unitFlag), data });
		return data;
	}

	public final int getCellColumns() {
		return cells.length > 0 ? cells[0].length : 0;
	}

	public final int getCellRows() {
		return cells.length;
	}

	public final String getCellName(int cell) {
		// Low byte is the row, second byte the column; for example, 0x0203 gives row 3, column 2.
		return cellNames[cell & 0xFF][(cell & 0xFF00) >> 8];
	}

	public final void parseLayout(String layout, String[] data3) {
		try {
			loading = true;
			String[] lines = StringUtil.split(layout, "\n");
			GameSession.loadLayoutHeader(lines[0]);
			String[] rows = StringUtil.split(lines[1], "\t");
			Tile[][] data = cells = new Tile[rows.length][];
			for (int r = 0; r < data.length; r++) {
				String[] all = StringUtil.split(rows[r], ",");
				data[r] = new Tile[all.length];
				for (int c = 0; c < all.length; c++) {
					Tile cell = new Tile(c, r);
					String[] info = StringUtil.split(all[c], "&");
					cell.setUnit(Integer.parseInt(info[0]), Integer.parseInt(info[1]));
					data[r][c] = cell;
				}
			}
			for (int i = 2; i < lines.length; i++) {
				rows = StringUtil.split(lines[i], "\t");
				for (int r = 0; r < data.length; r++) {
					String[] all = StringUtil.split(rows[r], ",");
					for (int c = 0; c < all.length; c++) {
						String[] info = StringUtil.split(all[c], "&");
						short unit = Short.parseShort(info[0]);
						short rand = Short.parseShort(info[1]);
						if (unit != -1) {
							data[r][c].pending.addElement(new short[] { unit, rand });
						}
					}
				}
			}
			// Regions are 3x3 tiles; integer division drops leftover tiles, so 10 tile rows give 3
			// region rows.
			cellState = new int[cells.length / 3][getCellColumns() / 3];
			cellNames = new String[cellState.length][cellState[0].length];
			cellLabels = new String[cellState.length][cellState[0].length];
			for (int r = 0; r < cellState.length; r++) {
				// data3 has one entry per region row, tab-separated, with "name,label" per region.
				String[] all = StringUtil.split(data3[r], "\t");
				for (int c = 0; c < cellState[r].length; c++) {
					// name, label
					String[] cell = StringUtil.split(all[c], ",");
					cellState[r][c] = 0;
					cellNames[r][c] = cell[0];
					cellLabels[r][c] = cell[1];
				}
			}
		}
		finally {
			loading = false;
		}
	}

	/** Returns the cost table [y][x][field] of all tiles reachable from the given tile. **/
	public final int[][][] computeReachFrom(int mx, int my) {
		return computePath(mx, my, -1, -1, -1, false);
	}

	public final int[][][] computeReach(int mx, int my, int range) {
		return computeRange(mx, my, range, null);
	}

	/** Returns the cost table [y][x][field] of a path search towards the target. **/
	public final int[][][] computePathTo(int mx, int my, int tx, int ty, boolean ignoreTF) {
		return computePath(mx, my, tx, ty, -1, ignoreTF);
	}

	/** Returns the cost table [y][x][field]; retries with delay-based costs if no path to the target was found. **/
	public final int[][][] computePath(int mx, int my, int tx, int ty, int range, boolean ignoreTF) {
		try {
			int[][][] t = findPath(mx, my, tx, ty);
			// If no path to the target exists, the search is repeated once in mode 1, where any
			// tile with a unit can be crossed at a delay-based cost.
			if (ignoreTF && tx != -1 && ty != -1 && game.tracePath(t, tx, ty) == null) {
				pathMode = 1;
				t = findPath(mx, my, tx, ty);
			}
			return t;
		}
		finally {
			// reset state
			pathMode = 0;
			targetX = -1;
			targetY = -1;
			selectedCell[0] = selectedCell[1] = hoveredCell[0] = hoveredCell[1] = -1;
		}
	}

	/** Breadth-first flood from the source over free, walkable tiles, up to the given range. **/
	public final int[][][] computeRange(int sourceX, int sourceY, int range, int[][][] dat) {
		int w = getCellColumns();
		int h = getCellRows();
		int COST = 0;
		int CELLX = 2;
		int CELLY = 3;
		int FROMX = 4;
		int FROMY = 5;
		int PARSED = 6;
		if (dat == null) {
			if (costTable == null) {
				costTable = new int[h][w][8];
			}
			dat = costTable;
		}
		// reset every entry
		for (int y2 = 0; y2 < h; y2++) {
			for (int x2 = 0; x2 < w; x2++) {
				int[] dat2 = dat[y2][x2];
				dat2[COST] = Integer.MAX_VALUE;
				dat2[CELLX] = x2;
				dat2[CELLY] = y2;
				dat2[FROMX] = -1;
				dat2[FROMY] = -1;
				dat2[PARSED] = 0;
			}
		}
		dat[sourceY][sourceX][COST] = 0;
		dat[sourceY][sourceX][PARSED] = 1;
		queueHead = 0;
		queue[queueHead] = dat[sourceY][sourceX]; 
		queueSize = 1;
		int depth = 1;
		while (queueSize > 0) {
			int n = queueSize;
			for (int k = 0; k < n; k++) {
				// remove the next element from the queue
				int[] src = queue[queueHead];
				queueHead = (queueHead + 1) % queue.length;
				queueSize--;
				// consider the neighbors
				for (int j = 0; j < GameSession.NEIGHBOR_OFFSETS.length; j++) {
					int nx = src[CELLX] + GameSession.NEIGHBOR_OFFSETS[j][0];
					int ny = src[CELLY] + GameSession.NEIGHBOR_OFFSETS[j][1];
					if (nx >= 0 && nx < w && ny >= 0 && ny < h) {
						int[] datk = dat[ny][nx];
						if (datk[PARSED] != 1) {
							Tile cell = cells[ny][nx];
							Tech unit = cell.getUnit();
							// The target tile is entered whatever its unit. Rejected tiles are
							// still marked parsed so they are not tested again.
							if (targetX == nx && targetY == ny || (unit != null && BitUtil.hasFlag(unit.flags, 1) && !cell.isBusy())) {
								datk[FROMX] = src[CELLX];
								datk[FROMY] = src[CELLY];
								// record the cost
								datk[COST] = depth;
								datk[PARSED] = 1;
								queue[(queueHead + queueSize) % queue.length] = datk;
								queueSize++;
							}
							else {
								datk[PARSED] = 1;
							}
						}
					}
				}
			}
			depth++;
			// The check runs after each ring is done, so only costs below range are recorded.
			// Range 3 yields costs 1 and 2; range 2 or less stops after the first ring.
			if (depth >= range) {
				break;
			}
		}
		return dat;
	}

	private void refreshAll() {
		System.currentTimeMillis();
		// Visibility must come first, because the region growth reads it. Bounds must be computed
		// before the chunks.
		computeVisibility();
		updateBuildings(true);
		computeBounds();
		buildChunks();
		game.battle.refreshView();
	}

	private void claimRegion(int sx, int sy) {
		City city = game.findCity(1, sx << 8 | sy);
		if (city == null) {
			claimCell(sx, sy);
			for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
				int cx = sx + GameSession.NEIGHBOR_OFFSETS[i][0];
				int cy = sy + GameSession.NEIGHBOR_OFFSETS[i][1];
				// Recursion depth can reach the number of regions.
				if (cy >= 0 && cy < cellState.length && cx >= 0 && cx < cellState[cy].length && cellState[cy][cx] == 0) {
					claimRegion(cx, cy);
				}
			}
		}
	}

	public final int areaType(int x, int y) {
		// state of the region holding this tile
		int row = y / 3;
		int col = x / 3;
		return cellState[row][col];
	}

	/** Returns the top-left tile of the given region. */
	public final Tile getCell(int x, int y) {
		return cells[y * 3][x * 3];
	}

	/** Claims any newly reachable regions and refreshes the index. **/
	public final void recalc() {
		updateBuildings(true);
	}

	public final void claimCell(int screenX, int screenY) {
		cellState[screenY][screenX] = 2;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				int fx = (3 * screenX) + c;
				int fy = (3 * screenY) + r;
				if (inBounds(fx, fy)) {
					game.dispatch(cells[fy][fx].getUnit().effects, false, null, 0);
				}
			}
		}
		game.battle.refreshView();
	}

	/** A* search from the source towards the target; returns the cost table [y][x][field]. * */
	private int[][][] findPath(int mx, int my, int tx, int ty) {
		// an unclaimed source or target region may still be entered
		if (pathMode != 3) {
			if (mx != -1 && areaType(mx, my) != 2) {
				selectedCell[0] = mx / 3;
				selectedCell[1] = my / 3;
			}
			if (tx != -1 && areaType(tx, ty) != 2) {
				hoveredCell[0] = tx / 3;
				hoveredCell[1] = ty / 3;
			}
		}
		// build a browse-able cost table
		int COST = 0;
		int TOTAL = 1;
		int CELLX = 2;
		int CELLY = 3;
		int FROMX = 4;
		int FROMY = 5;
		int VISITED = 6;
		int ADDED = 7;
		int w = getCellColumns();
		int h = getCellRows();
		if (costTable == null) {
			costTable = new int[h][w][8];
		}
		// reset every entry
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] dat = costTable[y][x];
				dat[COST] = Integer.MAX_VALUE;
				dat[TOTAL] = Integer.MAX_VALUE;
				dat[CELLX] = x;
				dat[CELLY] = y;
				dat[FROMX] = -1;
				dat[FROMY] = -1;
				dat[VISITED] = 0;
				dat[ADDED] = 0;
			}
		}
		// A* - built for speed
		costTable[my][mx][COST] = 0;
		costTable[my][mx][TOTAL] = 0;
		queueHead = 0;
		queue[queueHead] = costTable[my][mx]; 
		queueSize = 1;
		while (queueSize > 0) {
			// remove the next element from the queue
			int[] dat = queue[queueHead];
			queueHead = (queueHead + 1) % queue.length;
			queueSize--;
			dat[ADDED] = 0;
			dat[VISITED] = 1;
			// failed to build a path
			if (dat[COST] == Integer.MAX_VALUE) {
				break;
			}
			if (tx == dat[CELLX] && ty == dat[CELLY]) {
				return costTable;
			}
			// consider the available neighbors
			for (int i = 0; i < GameSession.PATH_OFFSETS.length; i++) {
				int ndx = dat[CELLX] + GameSession.PATH_OFFSETS[i][0];
				int ndy = dat[CELLY] + GameSession.PATH_OFFSETS[i][1];
				if (ndx >= 0 && ndx < w && ndy >= 0 && ndy < h) {
					// get the cell (might be obstructed / might be not)
					Tile cell = cells[ndy][ndx];
					Tech unit = cell.getUnit();
					// measure the cost
					int cost = Integer.MAX_VALUE;
					if (unit == null) {
						// cannot enter a blank spot
					}
					else {
						int cost2 = dat[COST];
						if (pathMode == 3 || (ndx == targetX && ndy == targetY)) {
							cost = cost2 + 10;
						}
						else {
							int rx = ndx / 3;
							int ry = ndy / 3;
							// The source and target regions recorded above are entered at the base
							// cost even when they are not claimed, so a search can start or end
							// outside claimed land.
							if ((selectedCell[0] == rx && selectedCell[1] == ry) || (hoveredCell[0] == rx && hoveredCell[1] == ry)) {
								cost = cost2 + 10;
							}
							else if (cellState[ry][rx] != 2) {
								cost = Integer.MAX_VALUE;
							}
							else {
								// chart the cost to move through this cell
								switch (pathMode) {
								case 0:
									if (!BitUtil.hasFlag(unit.flags, 16384)) {
										cost = Integer.MAX_VALUE;
									}
									else if (!BitUtil.hasFlag(unit.flags, 1)) {
										cost = Integer.MAX_VALUE;
									}
									else {
										// turning a corner costs one more
										if (dat[FROMX] != -1 && dat[FROMY] != -1 && ((ndx - dat[CELLX]) != (dat[CELLX] - dat[FROMX]) || (ndy - dat[CELLY]) != (dat[CELLY] - dat[FROMY]))) {
											cost = cost2 + 11;
										}
										else {
											cost = cost2 + 10;
										}
									}
									break;
								case 1:
									// cost grows with the unit's delay
									cost = cost2 + 10 + (unit.delay * 10);
									break;
								case 2:
									// units flagged 1024, present or pending, block the way
									if (unit.hasFlag(1024)) {
										cost = Integer.MAX_VALUE;
									}
									else if (cell.isBusy() && cell.pending.size() > 0 && game.techs[((short[]) cell.pending.firstElement())[0]].hasFlag(1024)) {
										cost = Integer.MAX_VALUE;
									}
									else {
										cost = cost2 + 10;
									}
									break;
								default:
									cost = cost2 + 10;
									break;
								}
							}
						}
					}
					// see if we can lower the cost
					if (cost != Integer.MAX_VALUE) {
						int cdist = 0;
						if (tx != -1) {
							// The Manhattan distance times 10 matches the base step cost of 10.
							// For example, from (2,3) towards (5,7) the estimate is (3+4)*10 = 70.
							cdist = (Math.abs(ndx - tx) + Math.abs(ndy - ty)) * 10;
						}
						int[] odat = costTable[ndy][ndx];
						if (cost + cdist <= odat[TOTAL]) {
							// record the source
							odat[FROMX] = dat[CELLX];
							odat[FROMY] = dat[CELLY];
							// record the cost
							odat[COST] = cost;
							odat[TOTAL] = cost + cdist;
							// put it on the queue, sorted by total
							if (odat[ADDED] == 0) {
								// Inserts from the tail so the queue stays sorted by ascending
								// TOTAL, and the head is always the cheapest open entry. The ADDED
								// flag keeps a tile from being queued twice.
								int j = queueSize - 1;
								while (j >= 0) {
									int[] qdat = queue[(queueHead + j) % queue.length];
									if (odat[TOTAL] < qdat[TOTAL]) {
										queue[(queueHead + j + 1) % queue.length] = qdat;
									}
									else {
										break;
									}
									j--;
								}
								queue[(queueHead + j + 1) % queue.length] = odat;
								queueSize++;
								odat[ADDED] = 1;
							}
						}
					}
				}
			}
		}
		// in normal mode the source only counts as reachable if its unit has flag 16384
		if (pathMode == 0 && !cells[my][mx].unitHasFlag(16384)) {
			costTable[my][mx][COST] = Integer.MAX_VALUE;
		}
		return costTable;
	}

	/** Simply check for acceptable cases within these bounds. **/
	public final boolean inBounds(int x, int y) {
		// Checks against the width of row 0, while isValidCell uses each row's own length.
		return y >= 0 && y < cells.length && x >= 0 && x < getCellColumns();
	}

	/** Simply check for acceptable cases within these bounds. **/
	public final boolean isValidCell(int x, int y) {
		return y >= 0 && y < cells.length && x >= 0 && x < cells[y].length;
	}

	/** Update the chunks map, for faster painting. **/
	public final void buildChunks() {
		offsetX = -minX;
		offsetY = -minY;
		// Rounds up, so a width of 250 gives 13 chunk columns.
		Vector[][] chunks = new Vector[(height + 20 - 1) / 20][(width + 20 - 1) / 20];
		Tile[][] cities = game.map.cells;
		for (int r = 0; r < chunks.length; r++) {
			for (int c = 0; c < chunks[r].length; c++) {
				chunks[r][c] = new Vector();
				int x2 = c * 20;
				int y2 = r * 20;
				for (int r2 = 0; r2 < cities.length; r2++) {
					for (int c2 = 0; c2 < cities[r2].length; c2++) {
						Tile city = cities[r2][c2];
						// check if sprite is on this chunk
						int x3 = city.screenX + offsetX;
						int y3 = city.screenY + offsetY;
						// A tile joins every 20-pixel chunk its 40x19 box touches, edges included.
						// These extents must match those in computeBounds.
						if (x3 <= x2 + 20 && y3 <= y2 + 20) {
							x3 += 40;
							y3 += 19;
							if (x3 >= x2 && y3 >= y2) {
								chunks[r][c].addElement(city);
							}
						}
					}
				}
			}
		}
		// Assigned only when complete, so readers never see a half-built grid.
		this.chunks = chunks;
	}

}
