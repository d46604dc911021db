package app.battle;

import data.UnitData;
import app.data2.GameSession;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.ui.GameCanvas;
import layout.Party;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.Unit;

public final class BattleScreen extends BaseScreen {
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

	public static int bestScore;

	private Dialog pendingDialog;
	private Party party;
	private int cursorCol;
	private int cursorRow;
	private Unit[][] slotGrid;
	private int[] dragFrom;
	private int menuCursor;
	private int layoutMode;
	private int actionState;
	private int anchorX;
	private int leftSlot;
	private int rowCount;
	private int arrangeSelection;
	private int arrangeCol;
	private int arrangeRow;
	private Unit[][] arrangeGrid;
	public int mode;
	private int touchedSlot;
	private GameSession gameState;
	private GameCanvas input;

	/**
	 * Returns false for an empty tile. Otherwise true when the attacker comes later than the
	 * occupant in a shared order list, or when the occupant's resolved id is in the attacker's
	 * targetIds.
	 */
	private boolean canTargetTile(int unitIndex, int x, int y) {
		Tile[][] tiles = gameState.map.tiles;
		UnitData attacker = gameState.roster[unitIndex];
		Tile tile = tiles[y][x];
		UnitData occupant = tile.getOccupant();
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
						if (orders[i][j] == occupant.id) {
							occupantPos = j;
						}
					}
					if (occupantPos != -1 && attackerPos > occupantPos) {
						return true;
					}
				}
			}
			int targetId = occupant.id;
			// With flag 16384 the id matched is baseId, with -1 treated as 0. If the tile has
			// entries, the first short of the first entry takes its place instead.
			if (occupant.hasFlag(16384)) {
				targetId = occupant.baseId;
				if (targetId == -1) {
					targetId = 0;
				}
				if (tile.entries.size() > 0) {
					targetId = ((short[]) tile.entries.firstElement())[0];
				}
			}
			result = GameSession.indexOf(attacker.targetIds, targetId) != -1;
		}
		return result;
	}

	private void handleFormationInput(int state) {
		int index = 0;
		gameState.view.panels[1].reset();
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
				arrangeSelection = arrangeCol;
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
						menuCursor = touchedSlot & 0xff;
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
						menuCursor = (menuCursor - 1 + 3) % 3;
					}
					if (input.isKeyRepeated(262144)) {
						menuCursor = (menuCursor + 1 + 3) % 3;
					}
				}
			}
		}
		if (state == 0) {
			if (input.isKeyPressed(1048576)) {
				if (mode == MODE_FORMATION) {
					if (cursorRow < slotGrid.length) {
						// This is stored as {column, row}, so the swap reads dragFrom[1] as the
						// row.
						dragFrom = new int[]{cursorCol, cursorRow};
						setMode(MODE_EDIT);
					} else if (menuCursor == 1) {
						Dialog dialog = new Dialog(21);
						Vector vector = new Vector<>();
						for (int i = 0; i < party.memberIds.size(); i++) {
							int intValue = (Integer) party.memberIds.elementAt(i);
							vector.addElement(new Integer(intValue));
						}
						dialog.args = GameSession.toIds(vector);
						showDialog(dialog);
					} else if (menuCursor == 0) {
						Dialog dialog = new Dialog(50);
						Vector vector = new Vector<>();
						for (; index < party.memberIds.size(); index++) {
							int intValue = (Integer) party.memberIds.elementAt(index);
							vector.addElement(new Integer(intValue));
						}
						dialog.args = GameSession.toIds(vector);
						showDialog(dialog);
					} else {
						pendingDialog = Dialog.confirm("\u5f00\u59cb\u6218\u6597", "\u662f\t\u5426");
						pendingDialog.requestId = 101;
						showDialog(pendingDialog);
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
			} else if (gameState.hasCommand(39)) {
				// Confirm input takes priority, so these commands are checked only when confirm
				// was not pressed.
				gameState.allySquads = buildSquads(gameState.allies, 0, rowCount);
				gameState.enemySquads = buildSquads(gameState.enemies, 1, rowCount);
				int[] dimensions = {rowCount, 4};
				// The grid is rowCount by 4. More squads than rowCount, or more than four units in
				// a squad, overflows the array.
				slotGrid = (Unit[][]) Array.newInstance(Unit.class, dimensions);
				for (int i = 0; i < gameState.allySquads.size(); i++) {
					// Ally squads fill rows in reverse, so the last squad lands in row 0.
					Squad squad = (Squad) gameState.allySquads.elementAt(gameState.allySquads.size() - i - 1);
					for (int j = 0; j < squad.units.size(); j++) {
						Unit unit = (Unit) squad.units.elementAt(j);
						slotGrid[i][j] = unit;
					}
				}
			} else if (gameState.hasCommand(3)) {
				dragFrom = null;
				setMode(MODE_FORMATION);
			} else if (gameState.hasCommand(38)) {
				arrangeSelection = 0;
				arrangeRow = 0;
				arrangeCol = 0;
				gameState.enemySquads = squadsFromGrid(gameState.enemies, slotGrid);
				int maxUnits = 0;
				for (int i = 0; i < gameState.enemySquads.size(); i++) {
					Squad squad = (Squad) gameState.enemySquads.elementAt(i);
					maxUnits = maxUnits < squad.units.size() ? squad.units.size() : maxUnits;
				}
				// Width is the largest enemy squad's unit count. Each squad is placed by its own
				// row, which must be below slotGrid.length.
				int[] dimensions = {slotGrid.length, maxUnits};
				arrangeGrid = (Unit[][]) Array.newInstance(Unit.class, dimensions);
				for (int i = 0; i < gameState.enemySquads.size(); i++) {
					Squad squad = (Squad) gameState.enemySquads.elementAt(i);
					for (int j = 0; j < squad.units.size(); j++) {
						arrangeGrid[squad.row][j] = (Unit) squad.units.elementAt(j);
					}
				}
				setMode(MODE_ARRANGE);
			}
		}
	}
}
