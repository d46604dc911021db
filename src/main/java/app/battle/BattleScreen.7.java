package app.battle;

import app.data.Building;
import app.data.City;
import app.data.Hero;
import app.data.Relationship;
import app.data.StageInfo;
import app.data.Tech;
import app.data2.GameSession;
import app.layout.Order;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.TileEditor;
import app.layout.Unit;
import java.util.Vector;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.motion.Easing;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;

public final class BattleScreen extends BaseForm {
	public static int stepCount;
	public static int stepLimit;

	private static final int[][] dirOffsets = {
		{7, 8}, {11 * 3 + 7, 1 * 3}, {11 * 3 + 7, 1 * 3}, {0, 11 * 4},
		{11 * 3 + 7, 1 * 3}, {0, 0}, {11 * 3 + 6, 38}, {0, 3},
		{0, 3}, {0, 0}
	};

	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private int focusIndex2;
	private boolean[][] blockedGrid;
	private int arrangeSeed;
	private int selectedX;
	private int lastTick;
	private Battler pendingDialog;
	private Battler exitEvent;
	private int frameCounter;
	private int animPhase;
	private int cachedRouteX;
	private int flashTimer;
	private int pickedTypeId;
	private int cursorX;
	private int cursorY;
	private Squad squad;
	private int lastTileY;
	private int[][][] pathBuffer;
	private int fieldCount;
	private boolean busy;
	// marks which step of the tick is running
	private int dragStartY;
	private boolean dragStarted;
	private Hero currentStage;
	private int activeIndex;
	private Unit hoverUnit;
	private boolean dialogOpen;
	private int hoverDelay;
	private Unit hoverUnit2;
	private Tile focusCell;
	private int arrivalStep;
	private int anchorX;
	private int anchorY;
	private int routeIndex;
	private int routeCount;
	private Vector animQueue;
	public int mode;
	public int constructTicks;
	public int actionFlag;
	public Vector emptyVector;
	public int cursorX3;
	public int cursorY3;
	public int frame2;
	public long lastTick2;
	public int effectFrame;
	public int cursorY2;
	private int leftSlot;
	private int hoverIndex;
	private int blinkTick;
	private GameSession gameState;
	private GameCanvas input2;
	private FrameLimiter gameMenu;

	private boolean tick(int pass) {
		boolean result = true;
		// Refreshed every tick so the view follows canvas size changes.
		viewWidth = spriteDrawer.getWidth();
		viewHeight = spriteDrawer.getHeight() - 24;

		dragStartY = 1;

		gameState.selCol =
		gameState.selRow = -1;
		gameState.selState = 0;
		if (mode == 3) {
			gameState.setMusic(12);
		} else {
			gameState.setMusic(gameState.currentDayNumber());
		}

		dragStartY = 2;

		// Dialog answers are handled only in pass 0. Later passes return true at once and leave
		// pendingDialog set for the next pass-0 tick.
		if (pendingDialog != null) {
			if (pass > 0) {
				return result;
			}
			// The finally block clears pendingDialog on every path out of this try, including the
			// early returns, so each dialog answer is acted on exactly once. Kinds 100 and 101
			// only act when arg is 0; any other answer just discards the dialog.
			try {
				final int kind = pendingDialog.kind;
				if (kind == 100 && pendingDialog.arg == 0) {
					pendingDialog.owner.close();
					return result;
				}
				if (kind == 101 && pendingDialog.arg == 0) {
					enterMode(9);
					return result;
				}
				if (kind == 102) {
					// Kind 102 expects at least one squad; firstElement throws on an empty vector.
					final Squad s = (Squad) gameState.squads.firstElement();

					if (pendingDialog.arg == 0) {
						int cost = 0;

						for (int i = 0; i < s.members.size(); ++i) {
							cost += gameState.unitTypes[((Integer) s.members.elementAt(i)).intValue()].getCargoOrTechBase();
						}

						gameState.spendCash(cost);
						gameState.logFinance(1, 1, cost);
						gameState.addEvent(165, null);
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

					gameState.addEvent(166, null);
					s.reset();
					return result;
				}
				if (kind == 103) {
					// The old vectors are emptied before units is pointed at emptyVector, so
					// anything still holding them sees them empty.
					gameState.units.removeAllElements();
					gameState.selectedUnits.removeAllElements();
					gameState.sentUnits.removeAllElements();
					gameState.rallyUnits.removeAllElements();
					gameState.reserveUnits.removeAllElements();
					gameState.carrierUnits.removeAllElements();
					gameState.units = emptyVector;

					if (pendingDialog.arg == 0) {
						enterStage(currentStage.stageIndex, activeIndex, true);
					} else {
						enterMode(0);
						if (gameState.activeJob != null) {
							gameState.activeJob.cancel();
						}
						gameState.activeJob = null;
						squad.reset();
					}
				} else if (kind == 104 && pendingDialog.arg == 0) {
					for (int i = 0; i < gameState.selectedUnits.size(); ++i) {
						final Unit unit = (Unit) gameState.selectedUnits.elementAt(i);

						unit.facing = 3;
						unit.halt();
					}

					gameState.reserveUnits.removeAllElements();
					gameState.selectedUnits.removeAllElements();
					busy = true;
					placeCursor(GameSession.markers[0], GameSession.markers[0]);
				}
			} finally {
				pendingDialog = null;
			}
		}

		dragStartY = 3;

		if (Bits.hasBit(gameState.stats.ints[18], 2)) {
			// Needs at least one tile of type 147 whenever bit 2 is set; firstElement throws
			// otherwise.
			final Tile tile = (Tile) gameState.tileMap.unitsByType[147].firstElement();

			tile.iconId = 22;
			tile.iconMode = 2;
		}

		// At most one of events 133 and 134 is raised per tick, and 134 only after flag 133 is
		// set.
		if (gameState.stats.longs[0] < 500L) {
			if (!gameState.hasFlag(133)) {
				gameState.addEvent(133, null);
			} else if (!gameState.hasFlag(134)) {
				gameState.addEvent(134, null);
			}
		}

		if (!gameState.hasFlag(135) && gameState.squads.size() == 0 && gameState.countMaintainedUnits() >= 5) {
			gameState.addEvent(135, null);
		}

		// Example: with exploredPercent() at 37 and ints[30] at 2, val is 3, so event 170 is
		// raised with text "30\t3". Only one step is announced per tick.
		if (gameState.exploredPercent() / 10 > gameState.stats.ints[30]) {
			final int val = gameState.stats.ints[30] + 1;
			gameState.addEvent(val - 1 + 168, String.valueOf(val * 10) + "\t" + val);
		}

		++frameCounter;
		// The counter wraps to 0 on reaching Integer.MAX_VALUE, so the increment never overflows.
		frameCounter %= Integer.MAX_VALUE;

		dragStartY = 4;
		dragStartY = 5;

		// In later passes the tick reports false as soon as another form is on top. A missing flag
		// 100 also gives false after raising event 100. Clearing flag 100 further down sends the
		// next tick here.
		if (pass > 0 && gameMenu.currentForm() != this) {
			result = false;
		} else if (!gameState.hasFlag(100)) {
			gameState.addEvent(100, null);
			result = false;
		} else {
			animPhase = (animPhase + 1) % 40;
			gameState.tickAll();

			dragStartY = 6;

			if (mode == 3) {
				updateBattle(pass);
			} else {
				dragStartY = 7;

				if (mode != 6 && mode != 7 && mode != 8) {
					if (mode == 9 && frameCounter >= 20) {
						rebuildPieceGroups();
					}

					if (input2.isTriggered(2)) {
						gameState.stats.ints[16] = (gameState.stats.ints[16] + 1) % 2;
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
								enterMode(0);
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
									if (gameState.stats.ints[3] / 3600 != order.progress) {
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
								gameState.hud.bars[0].reset();
								gameState.hud.bars[1].reset();
							}

							tickClock(240, pass);
							dragStartY = 14;

							// This fires at most once because ints[35] is set to 1 inside. The
							// last test holds once ints[3] is 86160 or more.
							if (gameState.stats.ints[35] == 0 && gameState.stats.ints[0] >= 15
									&& gameState.stats.ints[1] >= 2 && gameState.stats.ints[2] >= 3
									&& gameState.stats.ints[3] + 240 >= 86400) {
								gameState.stats.ints[35] = 1;
								gameState.flags.ints[14] = 1;
								gameState.clearEvents();
								gameState.addEvent(152, gameState.stats.texts[0] + "\t15");
								return findSlotOf(new Battler(13));
							}

							dragStartY = 15;
							--gameState.stats.ints[22];

							// The countdown keeps going below zero while deals are pending. Once
							// none are pending, it is reset to 60 if rollEvent reports true and to
							// 20 if not.
							if (gameState.stats.ints[22] <= 0 && gameState.pendingDeals.size() == 0) {
								if (gameState.rollEvent(true, true)) {
									gameState.stats.ints[22] = 60;
								} else {
									gameState.stats.ints[22] = 20;
								}
							}

							dragStartY = 16;

							if (gameState.stats.ints[20] != -1) {
								final StageInfo stage = gameState.stages[gameState.stats.ints[20]];

								// ints[20] holds the stage index in progress, with -1 meaning
								// none. ints[21] counts ticks, and the stage completes on the
								// 600th.
								++gameState.stats.ints[21];

								if (gameState.stats.ints[21] >= 600) {
									if (!stage.canUse(1) && stage.kind != 2) {
										final String message = StringUtil.replace(
												LocaleStrings.localize("完成了『<co=000080><0></co>』"),
												"<0>", stage.name);
										gameState.showMessage(0, message);
										++gameState.stageCounts[stage.index];
									} else {
										final String message = StringUtil.replace(
												LocaleStrings.localize("『<co=000080><0></co>』的开发成功"),
												"<0>", stage.name);
										gameState.showMessage(0, message);
										gameState.setFlag(stage.index, false);
									}

									gameState.stats.ints[20] = -1;
									gameState.stats.ints[21] = 0;
								}
							}

							dragStartY = 17;

							for (int i = 0; i < gameState.relations.length; ++i) {
								final Relationship relation = gameState.relations[i];

								if (relation.state == 2) {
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
											if (unit.team == 5 && unit.getUnitType().tier == relation.typeId) {
												++count;
											}
										}

										if (count < relation.getMultiplier()) {
											final Tile[] cargo = gameState.availableCargo();
											Tile source = null;
											Tile target = null;

											for (int j = 0; j < cargo.length; ++j) {
												target = gameState.findUnitAt(cargo[j].col, cargo[j].row);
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
											if (source == null && (exits = gameState.tileMap.getCellsByType(2097152)).length > 0) {
												target = exits[GameSession.randomBelow(exits.length)];

												final int col = GameSession.clampInt(
														target.col + GameSession.randomBelow(2) * 2 - 1, 0,
														gameState.tileMap.getCellColumns() - 1);
												final int row = GameSession.clampInt(
														target.row + GameSession.randomBelow(2) * 2 - 1, 0,
														gameState.tileMap.getCellRows() - 1);

												spawn = gameState.tileMap.cells[row][col];
											} else {
												spawn = source;
											}

											if (spawn != null) {
												final Unit unit = new Unit(5, relation.step);
												final int[] pos = gameState.screenPosOf(spawn.col, spawn.row);

												unit.setMode(1);
												unit.posX = pos[0];
												unit.posY = pos[1];
												unit.altitude = 100.0F;
												unit.homeTile = source;
												unit.queueSpeedChange(50, 3);
												unit.queueTargetMove(3, target.col, target.row);
												gameState.units.addElement(unit);
											} else if (!gameState.hasFlag(155)) {
												gameState.addEvent(155, null);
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

							final Tile[][] cells = gameState.tileMap.cells;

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

									final int pointerX = gameState.stats.ints[14];
									final int pointerY = gameState.stats.ints[15];

									for (int i = 0; i < gameState.units.size(); ++i) {
										final Unit unit = (Unit) gameState.units.elementAt(i);
										final Building type = unit.getUnitType();

										// Hit box is 24 by 30 above the unit's feet, lifted by
										// altitude. A unit at (100, 80) with altitude 0 covers x
										// 88..111 and y 58..87.
										if (unit.canMove() && type.state == 3 && RectUtil.rectsOverlap(pointerX, pointerY,
												(int) unit.posX - 12, (int) (unit.posY - 22.0F - unit.altitude), 24, 30)) {
											hoverUnit = unit;
											break;
										}
									}

									if (hoverUnit != null) {
										hoverDelay = 6;
									}
								} else if (!dialogOpen && flashTimer > 0) {
									final int pointerX = gameState.stats.ints[14];
									final int pointerY = gameState.stats.ints[15];
									Unit found = null;

									for (int i = 0; i < gameState.units.size(); ++i) {
										final Unit unit = (Unit) gameState.units.elementAt(i);
										final Building type = unit.getUnitType();

										if (unit.canMove() && type.state == 3 && RectUtil.rectsOverlap(pointerX, pointerY,
												(int) unit.posX - 12, (int) (unit.posY - 22.0F - unit.altitude), 24, 30)) {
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
												(int) (hoverUnit.posY - 10.0F - hoverUnit.altitude));
									}
								}

								// Click priority is the hovered unit first, then the cell. A
								// state-1 cell opens the coarse cell at one third of its
								// coordinates, so (7, 5) gives (2, 1).
								if (input2.isTriggered(1048576)) {
									if (hoverUnit != null) {
										final Battler dialog = new Battler(25);
										dialog.targetUnit = hoverUnit;
										return findSlotOf(dialog);
									}

									final int[] cell = currentCursorCell();

									if (gameState.tileMap.isValidCell(cell[0], cell[1])) {
										final int state = gameState.tileMap.getCellState(cell[0], cell[1]);

										if (state == 2) {
											final Battler dialog = new Battler(19);
											dialog.targetTile = gameState.tileMap.cells[cell[1]][cell[0]];
											return findSlotOf(dialog);
										}
										if (state == 1) {
											final Battler dialog = new Battler(24);
											dialog.targetTile = gameState.tileMap.getCell(cell[0] / 3, cell[1] / 3);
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
									final Tech tech = gameState.techs[focusIndex2];
									boolean flag = false;

									// Outside blockedGrid, or on a state-0 cell, the click is
									// ignored with no message. The bounds test reads
									// blockedGrid[0], so every row is taken to be as wide as the
									// first.
									if (!(cell[1] >= 0 && blockedGrid.length > cell[1]
											&& cell[0] >= 0 && blockedGrid[0].length > cell[0])) {
										flag = true;
									} else if (!flag && gameState.tileMap.getCellState(cell[0], cell[1]) == 0) {
										flag = true;
									}

									if (!flag) {
										if (gameState.tileMap.getCellState(cell[0], cell[1]) != 2) {
											return findSlotOf(Battler.text("未征服的区域"));
										}

										if (!(gameState.tileMap.visible[cell[1]][cell[0]]) && isBlocked(focusIndex2, cell[0], cell[1])) {
											// not connected to land
											return findSlotOf(Battler.text("由于没有与陆地相连\n不能在此处建设"));
										}

										if (!blockedGrid[cell[1]][cell[0]]) {
											return findSlotOf(Battler.text("不能在此处建设"));
										}

										if (tech.cityBonus > gameState.stats.longs[0]) {
											// insufficient funds
											return findSlotOf(Battler.text("资金不足"));
										}

										gameState.spendCash(tech.cityBonus);
										gameState.logFinance(1, 2, tech.cityBonus);
										buildCellCosts();

										final Tile tile = gameState.tileMap.cells[cell[1]][cell[0]];

										// The replaced unit and its level are pushed to the front
										// of pending, unless its unit has flag 16384.
										if (tile.getUnitId() != -1 && !tile.unitHasFlag(16384)) {
											tile.pending.insertElementAt(new short[]{(short) tile.getUnitId(), (short) tile.getLevelValue()}, 0);
										}

										gameState.tileMap.placeCell(focusIndex2, cell[0], cell[1], false);

										// Placement mode stays active unless the tech has flag 8
										// and levelCaps for it is already met by placed units.
										if (!(gameState.techs[focusIndex2].hasFlag(8) && gameState.levelCaps[focusIndex2] <= gameState.tileMap.unitsByType[focusIndex2].size())) {
											selectUnit(focusIndex2);
										} else {
											enterMode(0);
										}

										selectedX = cell[0];
										lastTick = cell[1];

										constructTicks = 40;
										computeReachable();
									}
								} else if (gameState.isPressed(3)) {
									enterMode(0);
								}
							}
						} else if (mode == 2) {
							if (pass == 0) {
								stepCameraMotion();

								if (!input2.isTriggered(1048576)) {
									if (gameState.isPressed(3)) {
										enterMode(0);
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
										if (cost > 0 && cost > gameState.stats.longs[0]) {
											flag = true;
										} else {
											buildCellCosts();

											final Vector selection = cellsUnderSelection();

											for (int i = 0; i < selection.size(); ++i) {
												final int[] pos = (int[]) selection.elementAt(i);
												final Tile tile = gameState.tileMap.cells[pos[1]][pos[0]];
												if (tile.getUnit().typeId == pickedTypeId) {
													TileEditor.demolish(tile);
												}
											}

											resetBounds();
											computeReachable();
										}
									} else {
										boolean outside = false;

										if (!(cell[1] >= 0 && blockedGrid.length > cell[1] && cell[0] >= 0 && blockedGrid[0].length > cell[0])) {
											outside = true;
										} else if (gameState.tileMap.getCellState(cell[0], cell[1]) == 0) {
											outside = true;
										}

										if (!outside && blockedGrid[cell[1]][cell[0]]) {
											final Tile tile = gameState.tileMap.cells[cell[1]][cell[0]];
											final Tech tech = tile.getUnit();

											// Cells with flag 16384, other than type 46, are
											// picked as an anchor instead of being removed one at
											// a time.
											if (Bits.hasBit(tech.flags, 16384) && tech.typeId != 46) {
												pickedTypeId = tech.typeId;
												cursorX = cell[0];
												cursorY = cell[1];
											} else {
												final int cost = tile.getArmor();

												if (cost > 0 && cost > gameState.stats.longs[0]) {
													flag = true;
												} else {
													buildCellCosts();

													gameState.spendCash(cost);
													gameState.logFinance(1, 2, cost);
													TileEditor.demolish(tile);
													resetBounds();
													computeReachable();
												}
											}
										}
									}

									if (flag) {
										// insufficient funds
										return findSlotOf(Battler.text("资金不足"));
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
								if (!outside && gameState.tileMap.getCellState(cell[0], cell[1]) == 0) {
									outside = true;
								}

								// The first click only sets the anchor, and only on a state-2
								// cell. The second click charges countMatchingCells and places on
								// the selected cells that pass canAttackFrom.
								if (cursorX == -1) {
									if (!outside) {
										if (gameState.tileMap.getCellState(cell[0], cell[1]) != 2) {
											// exploration not finished yet
											return findSlotOf(Battler.text("探险还没有结束"));
										}

										cursorX = cell[0];
										cursorY = cell[1];
										placeCursor(GameSession.markers[0], GameSession.markers[47]);
									}
								} else {
									final int cost = countMatchingCells(focusIndex2);

									if (cost > gameState.stats.longs[0]) {
										return findSlotOf(Battler.text("资金不足"));
									}
									gameState.spendCash(cost);
									gameState.logFinance(1, 2, cost);

									buildCellCosts();

									final Vector selection = cellsUnderSelection();

									for (int i = 0; i < selection.size(); ++i) {
										final int[] pos = (int[]) selection.elementAt(i);

										final Tile tile = gameState.tileMap.cells[pos[1]][pos[0]];

										if (canAttackFrom(gameState.techs[focusIndex2].typeId, tile.col,
												tile.row)) {
											if (tile.getUnitId() != -1 && !tile.unitHasFlag(16384)) {
												tile.pending.insertElementAt(new short[]{(short) tile.getUnitId(), (short) tile.getLevelValue()}, 0);
											}

											gameState.tileMap.placeCell(focusIndex2, pos[0], pos[1], false);
										}
									}

									selectUnit(focusIndex2);
									computeReachable();
								}
							} else if (gameState.isPressed(3)) {
								enterMode(0);
							} else if (gameState.isPressed(47)) {
								// Cancelling the anchor also clears flag 100.
								gameState.clearFlag(100);
								cursorX = -1;
								cursorY = -1;
								placeCursor(GameSession.markers[0], GameSession.markers[3]);
							}
						}

						if (pass == 0) {
							if (gameState.isPressed(8)) {
								return gameMenu.pushForm(exitEvent);
							}
							if (gameState.isPressed(7)) {
								return findSlotOf(new Battler(10));
							}
							if (gameState.isPressed(36)) {
								cycleView();
							} else if (gameState.isPressed(40)) {
								// Toggles between 0 and 1; the hint text depends on whether a
								// placing mode is active.
								gameState.stats.ints[33] = (gameState.stats.ints[33] + 1) % 2;

								if (gameState.stats.ints[33] == 1) {
									if (mode != 1 && mode != 4) {
										// removable places are framed in yellow
										gameState.showHint(0, "可以撤去的场所用黄框表示", 100, 10, 44, 0);
									} else {
										// buildable places are framed in yellow
										gameState.showHint(0, "可以建设的场所用黄框表示", 100, 10, 44, 0);
									}
								} else {
									gameState.clearFlag(100);
								}
							}
						}

						dragStartY = 23;

						gameState.refreshScreen();

						dragStartY = 24;
					}
				} else {
					handleInput(pass);
				}
			}
		}

		return result;
	}

}
