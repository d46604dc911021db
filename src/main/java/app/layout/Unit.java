/*
 * Simulates one unit in two settings: on the tile map, where roles other than 0 and 1 walk between
 * tiles, carry cargo between tile stocks and work at ordered tiles, and in lane combat, where
 * roles 0 and 1 advance along a RowLayout, use skills and trade damage. think decides what to do
 * and appends int[] entries to the commands Vector through the queue helpers. update runs
 * processCommands, which executes the head of that queue, and then applies the velocity the
 * commands or lane logic set. Position, order fields, cargo and the queue are written by
 * saveBufferData and read back by loadBufferData, after which restoreLinks must turn the saved
 * coordinates and index back into tile and leader references. All units share the GameSession and
 * GameCanvas through static fields that every constructor reassigns.
 */
package app.layout;

import app.battle.Dialog;
import app.data.Building;
import app.data.ItemData;
import app.data.NamedIntArray;
import app.data.Relationship;
import app.data.StageInfo;
import app.data.Tech;
import app.data2.GameSession;
import ralrarex.android.data.BitUtil;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.math.MathUtil;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.GameCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Instances share one session and canvas through static fields, so constructing any Unit refreshes
 * them for all units and for the static smoothPath.
 */
public final class Unit {

	private static GameSession session;
	private static GameCanvas canvas;

	/**
	 * Builds a bare unit for loading: initialize is not called, so id, commands and links are only
	 * set later by loadBufferData and restoreLinks; cargo is sized to the stage-info count only
	 * when that array exists.
	 */
	public Unit() {
		session = GameSession.getInstance();
		canvas = GameCanvas.getInstance();
		emote = -1;
		forcedFrame = -1;
		if (session.stageInfos != null)
			cargo = new int[session.stageInfos.length];
	}

	/**
	 * Creates a live unit through initialize, which needs session.units, session.buildings and
	 * session.stageInfos to be ready.
	 */
	public Unit(int role, int typeId) {
		session = GameSession.getInstance();
		canvas = GameCanvas.getInstance();
		initialize(role, typeId);
	}

	/**
	 * Place in the line waiting at the order tile: 0 is the unit standing at the tile, -1 means
	 * not yet assigned, and the kind 12 command computes it on first use.
	 */
	public int queueIndex;

	/**
	 * Tile with flag 4194304 used as the exit for units spawned by kind 20 and as the anchor
	 * around which heal and debuff detours are searched.
	 */
	public Tile gateTile;

	/**
	 * Each element is int[]{itemId, remaining ticks}; the lane branch of update counts the second
	 * entry down and removes the buff at zero.
	 */
	public Vector buffs;

	/**
	 * Per-tick velocity set by steering or lane logic; the tile-map branch of update adds it to
	 * the position and then zeroes it.
	 */
	private float velX;

	private float velY;

	private float velZ;

	/**
	 * Bit set: bit 1 selects the alternate role 5 pose, bit 4 is set by tryNearbyHeal and bit 2 by
	 * tryNearbyDebuff so clearOrder tries each detour only once.
	 */
	private int stateFlags;

	/**
	 * Ticks spent working at a reached order tile; onOrderReached resets it and think reads it in
	 * modes 6, 7 and 14.
	 */
	private int workTimer;

	/**
	 * Rows of {resource, amount} to take from a tile; kind 10 and onOrderReached consume it and
	 * set it back to null.
	 */
	private int[][] pickupList;

	/**
	 * Ticks counted toward a trigger-0 skill; reset to 0 after each cast.
	 */
	private int skillCharge;

	/**
	 * Casts made so far; a skill with a positive cost allows only that many.
	 */
	private int skillUses;

	/**
	 * True from choosing a skill with effect 3 to 6 until the next attack animation ends;
	 * meanwhile it changes damage, projectile speed and the number of rows that may attack.
	 */
	private boolean casting;

	public int idleCount;

	private int spareCount;

	private int spareTimer;

	private int twinkleTimer;

	/**
	 * Unit id of the order tile when the order was issued; if the tile later holds a different id
	 * the order is dropped.
	 */
	private int orderTileType;

	/**
	 * Move mode given to issueMove, -1 when idle; it decides what onOrderReached and clearOrder
	 * do.
	 */
	private int orderKind;

	/**
	 * Side of the order tile (0 to 3) the approach comes from; on arrival the unit faces (orderDir
	 * + 2) % 4.
	 */
	private int orderDir;

	private int tacticState;

	public int id;

	/**
	 * Unit that spawned this one through kind 20; followers path back to it when their order ends,
	 * and a mode 12 unit with no followers clears its order.
	 */
	private Unit leader;

	/**
	 * Ticks until the next free-house search in mode 9; a failed search waits 20 more.
	 */
	private int searchTimer;

	/**
	 * Ticks before the no-house emote may show again; set to 90 each time it shows.
	 */
	private int searchCooldown;

	/**
	 * Alternates 0 and 1 so dust appears only on every other tick of fast lane movement.
	 */
	private int dustToggle;

	/**
	 * Saved tile coordinates, leader index and gate cell held between loadBufferData and
	 * restoreLinks; -1 means none.
	 */
	private int loadTargetX;

	private int loadTargetY;

	private int loadHouseX;

	private int loadHouseY;

	private int loadLeaderIndex;

	private int loadGateX;

	private int loadGateY;

	/**
	 * Ticks until acquireTarget may search again; reset to 6 through 19 after each search.
	 */
	private int retargetTimer;

	public int typeId;

	/**
	 * Selects behaviour: 0 and 1 are the two lane sides, other values use the tile map;
	 * resetTactics sets 3 and acquireTarget switches to 2 when a target is found.
	 */
	public int role;

	public float posX;

	public float posY;

	public float posZ;

	public int direction;

	public int frame;

	/**
	 * Advanced each tick while in mode 8 with energy below 10000.
	 */
	public int buildFrame;

	public Tile houseTile;

	public Tile targetTile;

	/**
	 * Ranges 0 to 10000: update drains 20 per tick (50 in mode 4), while mode 8 turns the drain
	 * negative and refills it.
	 */
	public int energy;

	/**
	 * Lane this battle unit stands in; the order of its units Vector gives the index passed to
	 * think and update, 0 being the front.
	 */
	public RowLayout lane;

	public int extra;

	/**
	 * Skill id currently shown, -1 for none; skillEffectTime is reset to 0 at each cast.
	 */
	public int skillEffect;

	public int skillEffectTime;

	public boolean marked;

	/**
	 * Set by halt; the lane branch of think then drives velX to -5 and update stops steering along
	 * the lane.
	 */
	public boolean retreating;

	public int hp;

	public int mode;

	public Vector commands;

	/**
	 * Ticks until the next attack while in reach; randomizeCounter sets it to 8 through 13.
	 */
	public int attackCountdown;

	/**
	 * Tile column and row of the current order, -1 when none.
	 */
	public int orderX;

	public int orderY;

	/**
	 * historyIndex is the next slot of the two-slot history ring and historyCount, capped at its
	 * length, how many slots hold data.
	 */
	private int historyIndex = 0;

	private int historyCount = 0;

	private float[][] history = new float [2][2];

	private int[] tempPoint = new int [2];

	/**
	 * Emote id shown above the unit, -1 for none; twinkleTimer counts down and clears it.
	 */
	public int emote;

	/**
	 * Pose override set by kind 7 and reset to -1 at the start of every update.
	 */
	private int forcedFrame;

	/**
	 * Amount carried per stage-info index; the gather commands keep the total at most 4.
	 */
	public int[] cargo;

	/**
	 * Starts a buff lasting the item's duration in ticks; this method adds a new entry each time
	 * it is called.
	 */
	private void addBuff(int itemId) {
		buffs.addElement(new int[] { itemId, session.itemData[itemId].duration });
	}

	/**
	 * Returns the index of the first queued kind 12 entry, or -1 when there is none.
	 */
	private int findAttackCommand(int command) {
		for (int i = 0; i < commands.size(); i++) {
			if (((int[]) commands.elementAt(i))[0] == 12)
				return i;
		}
		return -1;
	}

	/**
	 * Runs the head of the command queue. Kinds that finish at once remove their entry and
	 * continue with the next; kinds that need more ticks keep the entry and break out, so one call
	 * may consume several instant commands but stops at the first ongoing one.
	 */
	private void processCommands() {
		while (commands.size() > 0) {
			int[] command = commands.size() == 0 ? null : ((int[]) commands.firstElement());
			int kind = command[0];
			if (kind == 2) {
				// plan a route over the tile map and queue its steps
				int size = commands.size();
				int targetX = command[1];
				int targetY = command[2];
				int speed = command[3];
				int spread = command[4];
				TileMap map = session.map;
				Vector route = new Vector ();
				int[] from = session.worldToTile((int) posX, (int) posY);
				// Both ends are clamped into the grid so a world point outside the map still maps
				// to an edge cell.
				int startX = GameSession.clampInt(from[0], 0, map.getCellColumns() - 1);
				int startY = GameSession.clampInt(from[1], 0, map.getCellRows() - 1);
				int[] to = session.worldToTile(targetX, targetY);
				int endX = GameSession.clampInt(to[0], 0, map.getCellColumns() - 1);
				int endY = GameSession.clampInt(to[1], 0, map.getCellRows() - 1);
				// When the goal cell has flag 2097152, the start has 2048 and a gate is known, the
				// map's targetX and targetY are set to the gate before the search.
				if (session.map.cells[endY][endX].unitHasFlag(2097152) && session.map.cells[startY][startX].unitHasFlag(2048) && gateTile != null) {
					session.map.targetX = gateTile.col;
					session.map.targetY = gateTile.row;
				}
				// An airborne unit switches the map to path mode 3 before the search.
				if (posZ > 0.0F)
					session.map.pathMode = 3;
				// Each node as read below: node[0] is the cost (MAX_VALUE when unreachable),
				// node[2] and node[3] the cell, node[4] and node[5] the previous cell, with -1 at
				// the start.
				int[][][] paths = session.map.computePath(startX, startY, endX, endY, session.tileOffsetX((int) posX, (int) posY), true);
				int[] node = paths[endY][endX];
				boolean unreachable = node[0] == Integer.MAX_VALUE;
				// An unreachable goal falls back to its best neighbour, and the goal node is
				// appended after the walk so the route still ends at the requested point.
				if (unreachable)
					node = session.findBestNeighbor(paths, endX, endY);
				if (node != null) {
					int dx = endX - node[2];
					int dy = endY - node[3];
					// spread shifts the end point along the last step in isometric units: dx 1, dy
					// 0 and spread 3 move the target 6 right and 3 down.
					targetX = (dx - dy) * 2 * spread + targetX;
					targetY = (dx + dy) * 1 * spread + targetY;
				}
				// Follows previous-cell links back to the start, inserting at the front so the
				// route reads from start to goal.
				for (; node != null; node = paths[node[5]][node[4]]) {
					route.insertElementAt(node, 0);
					if (node[5] == -1)
						break;
				}
				if (unreachable)
					route.addElement(paths[endY][endX]);
				Vector points = new Vector ();
				for (int p = 0; p < route.size(); p++) {
					int[] step = (int[]) route.elementAt(p);
					int[] world = session.tileToWorld(step[2], step[3]);
					int[] point = new int[2];
					System.arraycopy(world, 0, point, 0, 2);
					// The first point becomes the exact current position and the last the exact
					// target, so only inner points sit on tile centres.
					if (p == 0) {
						point[0] = (int) posX;
						point[1] = (int) posY;
					}
					if (p == route.size() - 1) {
						point[0] = targetX;
						point[1] = targetY;
					}
					points.addElement(point);
				}
				smoothPath(points);
				// A first point equal to the current position would be a zero-length step, so it
				// is dropped.
				if (points.size() > 0) {
					int[] first = (int[]) points.firstElement();
					if (first[0] == (int) posX && first[1] == (int) posY)
						points.removeElementAt(0);
				}
				for (int l = 0; l < points.size(); l++) {
					int[] point = (int[]) points.elementAt(l);
					queueStep(point[0], point[1], speed);
				}
				int[] scratch = tempPoint;
				int insertAt = 1;
				// Steps appended above sit after everything already queued; this loop moves them
				// to index 1 onward so they run right after this entry and before older commands.
				while (size < commands.size()) {
					Object moved = commands.elementAt(size);
					commands.removeElementAt(size);
					commands.insertElementAt(moved, insertAt);
					size++;
					insertAt++;
				}
				// Removing the kind 2 entry last makes the first new step the head of the queue.
				commands.removeElementAt(0);
				continue;
			}
			if (kind == 0) {
				// Kind 0 steers toward {x, y} at the current height with speed command[3]; it
				// stays queued until steerToward reports arrival, which speed -1 makes immediate.
				if (steerToward(command[1], command[2], posZ, command[3])) {
					commands.removeElementAt(0);
					continue;
				}
			} else if (kind == 1) {
				// Kind 1 asks findRoute for one corner and queues up to two straight steps,
				// skipping any that would not move the unit, then splices them in front as kind 2
				// does.
				int size = commands.size();
				int fromX = (int) posX;
				int fromY = (int) posY;
				int toX = command[1];
				int toY = command[2];
				int speed = command[3];
				boolean direct = command[4] == 1;
				int[] corner = session.findRoute(fromX, fromY, toX, toY, direct);
				if (corner[0] != fromX || corner[1] != fromY)
					queueStep(corner[0], corner[1], speed);
				if (corner[0] != toX || corner[1] != toY)
					queueStep(toX, toY, speed);
				int insertAt = 1;
				while (size < commands.size()) {
					Object moved = commands.elementAt(size);
					commands.removeElementAt(size);
					commands.insertElementAt(moved, insertAt);
					size++;
					insertAt++;
				}
				commands.removeElementAt(0);
				continue;
			} else if (kind == 4) {
				// Kind 4 sets the mode to command[1]; it removes itself but does not continue, so
				// the rest of the queue waits for the next tick.
				setMode(command[1]);
				if (commands.size() > 0)
					commands.removeElementAt(0);
			} else if (kind == 5) {
				// Kind 5 removes the unit from session.units; its own entry stays queued.
				session.units.removeElement(this);
			} else if (kind == 6) {
				// Kind 6 holds frame 0 for command[1] ticks, counting the stored value down in
				// place.
				frame = 0;
				command[1]--;
				if (command[1] <= 0) {
					commands.removeElementAt(0);
					continue;
				}
			} else if (kind == 3) {
				direction = command[1];
				commands.removeElementAt(0);
				continue;
			} else if (kind == 7) {
				// Kind 7 forces pose command[1] for command[3] ticks; getFrame now returns that
				// pose, so frame cycles through that sprite's frame count and is stored back in
				// command[2].
				forcedFrame = command[1];
				SpriteSet set = getSpriteSet();
				command[2] = frame = (command[2] + 1) % set.sprites[getFrame()].frameCount();
				command[3]--;
				if (command[3] <= 0) {
					commands.removeElementAt(0);
					continue;
				}
			} else if (kind == 8) {
				// Kind 8 shows emote command[1] for command[2] ticks.
				emote = command[1];
				twinkleTimer = command[2];
				commands.removeElementAt(0);
				continue;
			} else if (kind == 9) {
				// attack animation: the frame marked -99 delivers the hit
				frame++;
				Building unitType = getUnitType();
				Sprite track = getSpriteSet().sprites[getUnitType().getAttackPose()];
				if (casting) {
					// Finds the first frame whose first part has marker -99; the skill effect
					// starts one frame earlier, at least at frame 1, so a hit at frame 5 shows it
					// at 4 and no marker shows it at 1.
					int castFrame = 0;
					while (true) {
						if (castFrame >= track.frameCount()) {
							castFrame = 0;
							break;
						}
						if (track.getFrame(castFrame, 0)[1] == -99)
							break;
						castFrame++;
					}
					castFrame--;
					if (GameSession.maxInt(castFrame, 1) == frame) {
						skillEffect = unitType.getSkillId();
						skillEffectTime = 0;
						// Only role 0 units add the skill message to the log.
						if (role == 0) {
							String message = StringUtil.replace(StringUtil.replace(LocaleStrings.localize("<0> 发动了 <1>　技能！"),
									"<0>", unitType.name), "<1>", session.itemData[unitType.getSkillId()].name);
							session.messageLog.addElement(message);
						}
					}
				}
				int[] hit = track.getFrame(frame, 0);
				if (hit != null && hit[1] == -99) {
					// Damage is base plus bonus A percent, with base = getUpgradeTime ×
					// frameRates[pose] / 100: 50 and 120 give base 60, and a 25 percent buff gives
					// 75. A cast skill adds effect[1] percent, and skill effect 5 makes the shot
					// type 3.
					int attack = unitType.getUpgradeTime();
					int pose = unitType.getAttackPose();
					int base = attack * session.frameRates[pose] / 100;
					int damage = getBuffBonusA() * base / 100 + base;
					int attackType = unitType.getAttackType();
					if (casting) {
						ItemData skill = session.itemData[unitType.getSkillId()];
						if (skill.effect[0] == 5)
							attackType = 3;
						damage += skill.effect[1] * damage / 100;
					}
					// Attack type 1 strikes the enemy lane's front unit directly; other types
					// launch a Particle.
					if (unitType.getAttackType() == 1) {
						int enemySide = role == 1 ? 0 : 1;
						RowLayout enemyLane = session.getLane(enemySide, 0, this.lane.row);
						if (enemyLane != null && enemyLane.units.size() > 0) {
							Unit enemy = (Unit) enemyLane.units.firstElement();
							int halfWidth = session.getUnitWidth(getUnitType()) / 2;
							int enemyHalfWidth = session.getUnitWidth(enemy.getUnitType()) / 2;
							int reach = getUnitType().getReach();
							int enemyReach = enemy.getUnitType().getReach();
							if (reach >= enemyReach)
								enemyReach = reach;
							// Edge-to-edge gap: positions 0 and 40 with half widths 10 and 10 give
							// 20, which lands when the larger reach plus 20 exceeds it.
							float gap = Math.abs(enemy.posX - posX) - halfWidth - enemyHalfWidth;
							enemyReach += 20;
							if (gap < enemyReach)
								enemy.takeDamage(damage, unitType);
						}
					} else {
						int facing = 1;
						if (role == 1)
							facing = -1;
						Particle proj = new Particle();
						proj.kind = 0;
						// Projectile kind comes from counts[6] of the type's stage info,
						// overridden by production when that is not -1.
						if (unitType.unitType != -1)
							proj.kind = session.stageInfos[unitType.unitType].counts[6];
						if (unitType.production != -1)
							proj.kind = unitType.production;
						proj.power = damage;
						// hit[6] and hit[7] give the launch offset of the marked frame, mirrored
						// for role 1.
						proj.x = posX + hit[6] * facing;
						proj.y = posY;
						proj.height = -hit[7];
						proj.side = role;
						proj.lane = this.lane.row;
						app.data.Tile shot = session.tileSpecs[proj.kind];
						// Tile spec columns 1 and 3 arc with upward speed 2.5, 1.2 times faster
						// for type 3; columns 0, 2 and 4 fly flat; other columns keep the
						// Particle's initial velocities.
						if (shot.column != 1 && shot.column != 3) {
							if (shot.column == 0 || shot.column == 2
									|| shot.column == 4) {
								proj.velX = shot.width * facing;
								proj.velH = 0.0F;
							}
						} else {
							proj.velX = shot.width * facing;
							proj.velH = 2.5F;
							if (attackType == 3) {
								proj.velX *= 1.2F;
								proj.velH *= 1.2F;
							}
						}
						session.particles.addElement(proj);
					}
				}
				// When the animation runs out, casting ends and the unit returns to mode 1; the
				// entry is removed but the call stops for this tick.
				if (frame >= track.frameCount()) {
					casting = false;
					setMode(1);
					commands.removeElementAt(0);
				}
			} else if (kind == 11) {
				// Kind 11 unloads all cargo into the stocks of the cell under the unit.
				int[] cell = session.worldToTile((int) posX, (int) posY);
				int[] stocks = session.map.cells[cell[1]][cell[0]].getStocks();
				for (int i = 0; i < stocks.length; i++) {
					stocks[i] += cargo[i];
					cargo[i] = 0;
				}
				commands.removeElementAt(0);
				continue;
			} else if (kind == 10) {
				// Kind 10 loads each pickupList entry limited to what the cell holds; pickupList
				// must be set before this kind runs.
				int[] cell = session.worldToTile((int) posX, (int) posY);
				Tile tile = session.map.cells[cell[1]][cell[0]];
				for (int i = 0; i < pickupList.length; i++) {
					int resource = pickupList[i][0];
					int amount = GameSession.minInt(pickupList[i][1], tile.getStock(resource));
					tile.getStocks()[resource] -= amount;
					cargo[resource] += amount;
				}
				pickupList = null;
				commands.removeElementAt(0);
				continue;
			} else if (kind == 12) {
				// wait in line at the ordered tile
				Tile tile = session.map.cells[orderY][orderX];
				// If a different unit now occupies the order tile, the order ends.
				if (tile.getUnitId() != orderTileType) {
					clearOrder();
				} else {
					// On first use the place in line is one past what findOrderIndex reports for
					// this tile and side.
					if (queueIndex == -1)
						queueIndex = session.findOrderIndex(orderX, orderY, role) + 1;
					// computeStepTarget gives the spot for this place in line, and steerToward
					// moves there at getRange speed.
					int[] step = session.computeStepTarget(orderX, orderY, orderDir, queueIndex);
					boolean arrived = steerToward((float) step[0], (float) step[1], (float) step[2], (float) getRange());
					if (role == 5 && queueIndex == 0 && velZ != 0.0F)
						stateFlags |= 1;
					if (arrived) {
						// On arrival the unit faces back across its approach side, so side 1 faces
						// 3.
						direction = (orderDir + 2) % 4;
						if (posZ == 0.0F)
							frame = 0;
						if (queueIndex == 0) {
							onOrderReached();
							if (commands.size() > 0)
								commands.removeElementAt(0);
							continue;
						}
						// The unit moves up one place only if nobody holds the place ahead; every
						// unit further back then moves up too so the line has no gap.
						boolean free = true;
						for (int i = 0; i < session.units.size(); i++) {
							Unit other = (Unit) session.units.elementAt(i);
							if (other.orderX == orderX && other.orderY == orderY && other.queueIndex == queueIndex - 1)
								free = false;
						}
						if (free) {
							for (int i = 0; i < session.units.size(); i++) {
								Unit other = (Unit) session.units.elementAt(i);
								if (other.orderX == orderX && other.orderY == orderY && other.queueIndex > queueIndex)
									other.queueIndex--;
							}
							queueIndex--;
						} else if (command[1] != -1 && --command[1] <= 0) {
							clearOrder();
						}
						// A unit two or more places back at tiles with these flags raises flag 158
						// or 159 the first time.
						if (queueIndex >= 2) {
							if (tile.unitHasFlag(2097152) && !session.isFlagSet(158))
								session.setFlag(158, null);
							if (tile.unitHasFlag(4194304) && !session.isFlagSet(159))
								session.setFlag(159, null);
						}
					}
				}
			} else if (kind == 13) {
				// Kind 13 ends the order; clearOrder empties the queue on every path before
				// queuing anything new.
				clearOrder();
				continue;
			} else if (kind == 14) {
				// Kind 14 is dropped without effect.
				commands.removeElementAt(0);
				continue;
			} else if (kind == 15) {
				// gather the ingredients the target tile still lacks
				if (targetTile != null && targetTile.getTargetIndex() != -1) {
					StageInfo product = session.stageInfos[targetTile.getTargetIndex()];
					int stock = targetTile.getStock(product.recordId);
					// Room is what fits under the carrying limit of 4 in total, so carrying 3
					// leaves room 1.
					int room = GameSession.maxInt(4 - GameSession.sumInts(cargo), 0);
					int capacity = targetTile.getUnit().attack;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					Tile here = session.map.cells[cell[1]][cell[0]];
					int missing = capacity - stock;
					// Each round stands for one more missing product: for round r the target's
					// holding counts r × need less, so need 2, holding 5 and round 2 leave holding
					// 1 and a shortfall of 1.
					outer: for (int round = 0; round < missing; round++) {
						for (int i = 0; i < product.slots.length; i++) {
							int resource = product.slots[i][0];
							int need = product.slots[i][1];
							int have = targetTile.getStock(resource);
							if (round > 0)
								have = GameSession.maxInt(have - round * need, 0);
							int take = GameSession.minInt(need - have, here.getStock(resource));
							if (take > 0) {
								int amount = GameSession.minInt(take, room);
								cargo[resource] += amount;
								here.getStocks()[resource] -= amount;
								room -= amount;
								// Stops all rounds once the cargo is full.
								if (room <= 0)
									break outer;
							}
						}
					}
				}
				commands.removeElementAt(0);
				continue;
			} else if (kind == 17) {
				// Kind 17 stores the type's name under flag 102 and opens a dialog for the type.
				session.setFlag(102, session.buildings[typeId].name);
				GameSession.showDialog(Dialog.create(typeId, session.buildings[typeId].rank, session.stats.texts[0]));
				commands.removeElementAt(0);
				continue;
			} else if (kind == 18) {
				// Kind 18 sets the unit type's state to command[1].
				getUnitType().setState(command[1]);
				commands.removeElementAt(0);
				continue;
			} else if (kind == 19) {
				// Kind 19 moves posZ toward command[1] by at most command[2] per tick, or jumps
				// with rate -1, and ends within 0.1; from 0 to 100 at rate 3 it takes 34 ticks.
				int height = command[1];
				int rate = command[2];
				if (rate == -1)
					posZ = height;
				else {
					float diff = height - posZ;
					float step = Math.abs(diff);
					float limit = rate;
					if (!(step < limit))
						step = limit;
					if (diff < 0.0F)
						step *= -1.0F;
					posZ = step + posZ;
				}
				if (height - 0.1F < posZ && posZ < height + 0.1F) {
					posZ = height;
					commands.removeElementAt(0);
					continue;
				}
			} else if (kind == 20) {
				// send the listed units out through the gate
				if (gateTile == null || !gateTile.unitHasFlag(4194304)) {
					gateTile = null;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					int[][][] reach = session.map.computeReachFrom(cell[0], cell[1]);
					Tile[] gates = session.map.getCellsByType(4194304);
					Tile[] reachable = session.filterReachable(gates, reach, false);
					if (reachable.length > 0)
						gateTile = reachable[0];
				}
				if (gateTile != null) {
					// Each listed type spawns a role 4 follower here, started in mode 5, staggered
					// 10 ticks apart by its cooldown, and sent to the gate.
					for (int i = 1; i < command.length; i++) {
						int memberType = command[i];
						Unit member = new Unit(4, memberType);
						member.posX = posX;
						member.posY = posY;
						member.gateTile = gateTile;
						member.leader = this;
						member.setMode(5);
						member.queueCooldown((i - 1) * 10);
						member.queueDelay(1);
						member.queueTargetMove(2, gateTile.col, gateTile.row);
						session.units.addElement(member);
					}
					// Stat 29 and the finance log count the spawned members.
					session.stats.values[29] += command.length - 1;
					session.logFinance(0, 7, command.length - 1);
					commands.removeElementAt(0);
					continue;
				}
				// With no gate the queue is replaced by emote 23, a 30-tick pause and a kind 13
				// entry that ends the order, and flag 156 is raised once.
				commands.removeAllElements();
				emote = 23;
				twinkleTimer = 20;
				queueCooldown(30);
				commands.addElement(new int[] { 13 });
				if (!session.isFlagSet(156))
					session.setFlag(156, null);
			} else if (kind == 21) {
				// Kind 21 stores text 0 and the type name, tab separated, under flag command[1].
				session.setFlag(command[1], session.stats.texts[0] + "\t" + getUnitType().name);
				commands.removeElementAt(0);
				continue;
			} else if (kind == 22) {
				// Kind 22 replaces all of stateFlags with command[1].
				stateFlags = command[1];
				commands.removeElementAt(0);
				continue;
			} else if (kind == 16) {
				// Kind 16 loads finished product from the cell here, limited by free space at the
				// target (capacity minus stock), by the cell's stock and by cargo room.
				if (targetTile != null && targetTile.getTargetIndex() != -1) {
					StageInfo product = session.stageInfos[targetTile.getTargetIndex()];
					int stock = targetTile.getStock(product.recordId);
					int room = GameSession.maxInt(4 - GameSession.sumInts(cargo), 0);
					int capacity = targetTile.getUnit().attack;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					Tile here = session.map.cells[cell[1]][cell[0]];
					int amount = GameSession.minInt(GameSession.minInt(capacity - stock, here.getStock(product.recordId)), room);
					cargo[product.recordId] += amount;
					here.getStocks()[product.recordId] -= amount;
				}
				commands.removeElementAt(0);
				continue;
			}
			// Ongoing and unknown kinds end the loop; the head entry is retried next tick.
			break;
		}
	}

	/**
	 * Ends the current order and picks the next step. For tech flag 32768 tiles, a unit not
	 * standing inside that tile loses its house and searches again. Kinds 2, 4 and 5 walk back to
	 * the leader, which must be set, and remove themselves; kind 3 rises to height 100 and is
	 * removed; 4 and 5 first try one detour each.
	 */
	private void clearOrder() {
		if (session.techs[orderTileType].hasFlag(32768)) {
			int[] cell = session.worldToTile((int) posX, (int) posY);
			Tile tile = session.map.cells[cell[1]][cell[0]];
			if (orderTileType != tile.getUnitId() || tile.occupants.indexOf(this) == -1) {
				houseTile = null;
				commands.removeAllElements();
				clearOrderState();
				seekNearestTarget();
				return;
			}
		} else {
			if (orderKind == 2) {
				commands.removeAllElements();
				clearOrderState();
				setMode(1);
				queuePath((int) leader.posX, (int) leader.posY, getRange(), 0);
				queueRetreat();
				return;
			}
			if (orderKind == 3) {
				commands.removeAllElements();
				clearOrderState();
				setMode(1);
				queueSpeedChange(100, 3);
				queueRetreat();
				return;
			}
			if (orderKind == 4) {
				// Bit 4 limits the heal detour to once per unit, and it is tried only while the
				// gate keeps flag 4194304.
				boolean tryHealing = !BitUtil.hasFlag(stateFlags, 4) && gateTile.unitHasFlag(4194304);
				boolean leave = true;
				if (tryHealing)
					leave = !tryNearbyHeal();
				if (leave) {
					commands.removeAllElements();
					clearOrderState();
					setMode(1);
					queuePath((int) leader.posX, (int) leader.posY, getRange(), 0);
					queueRetreat();
				}
				return;
			}
			if (orderKind == 5) {
				boolean tryDebuffing = !BitUtil.hasFlag(stateFlags, 2) && gateTile.unitHasFlag(4194304);
				boolean leave = true;
				if (tryDebuffing)
					leave = !tryNearbyDebuff();
				if (leave) {
					commands.removeAllElements();
					clearOrderState();
					setMode(1);
					queuePath((int) leader.posX, (int) leader.posY, getRange(), 0);
					queueRetreat();
				}
				return;
			}
		}
		commands.removeAllElements();
		clearOrderState();
		setMode(1);
	}

	/**
	 * Runs when the first in line reaches the order tile; if the tile's unit changed, the order
	 * ends instead.
	 */
	private void onOrderReached() {
		int[] cell = session.worldToTile((int) posX, (int) posY);
		if (orderTileType != session.map.cells[cell[1]][cell[0]].getUnitId()) {
			clearOrder();
		} else {
			Tile tile = session.map.cells[cell[1]][cell[0]];
			// Arriving home (tech flag 32768, kind 0) unloads any cargo into the tile and enters
			// mode 8, where update refills energy.
			if (session.techs[orderTileType].hasFlag(32768) && orderKind == 0) {
				if (GameSession.sumInts(cargo) != 0) {
					int[] here = session.worldToTile((int) posX, (int) posY);
					int[] stocks = session.map.cells[here[1]][here[0]].getStocks();
					for (int i = 0; i < stocks.length; i++) {
						stocks[i] += cargo[i];
						cargo[i] = 0;
					}
				}
				setMode(8);
			}
			// Kind 1 swaps goods: all cargo goes into the tile, then pickupList entries are
			// clamped to stock and loaded, and the order ends.
			if (orderKind == 1) {
				for (int i = 0; i < cargo.length; i++) {
					if (cargo[i] > 0) {
						tile.getStocks()[i] += cargo[i];
						cargo[i] = 0;
					}
				}
				if (pickupList != null) {
					for (int i = 0; i < pickupList.length; i++) {
						int[] entry = pickupList[i];
						entry[1] = GameSession.minInt(entry[1], tile.getStock(entry[0]));
						tile.getStocks()[entry[0]] -= entry[1];
						cargo[entry[0]] += entry[1];
					}
					pickupList = null;
				}
				clearOrder();
			} else if (orderKind == 2) {
				// Kinds 2, 5 and 4 start timed jobs in modes 6, 7 and 14 that think times with
				// workTimer.
				workTimer = 0;
				setMode(6);
			} else if (orderKind == 5) {
				workTimer = 0;
				setMode(7);
			} else if (orderKind == 3) {
				// Kind 3 queues a 10-tick pause, then a kind 20 entry spawning two followers of
				// the relationship's step type, then mode 12.
				Building unitType = getUnitType();
				int memberType = session.relationships[unitType.tier].step;
				queueCooldown(10);
				int[] members = { memberType, memberType };
				int[] spawn = new int[members.length + 1];
				spawn[0] = 20;
				System.arraycopy(members, 0, spawn, 1, members.length);
				commands.addElement(spawn);
				queueDelay(12);
			} else if (orderKind == 4) {
				workTimer = 0;
				setMode(14);
			}
		}
	}

	/**
	 * Returns the first reachable empty tile of type 32768, or null; reachability is computed with
	 * pathMode 1 and only when some such tile is empty.
	 */
	private Tile findFreeTile() {
		int i = 0;
		Tile[] houses = session.map.getCellsByType(32768);
		boolean anyFree = false;
		for (int h = 0; h < houses.length; h++) {
			if (houses[h].occupants.size() == 0) {
				anyFree = true;
				break;
			}
		}
		if (anyFree) {
			int[] cell = session.worldToTile((int) posX, (int) posY);
			session.map.pathMode = 1;
			int[][][] reach = session.map.computeReachFrom(cell[0], cell[1]);
			Tile[] reachable = session.filterReachable(houses, reach, false);
			for (; i < reachable.length; i++) {
				if (reachable[i].occupants.size() == 0)
					return reachable[i];
			}
			return null;
		}
		return null;
	}

	/**
	 * ORs the flags of every active buff's item.
	 */
	private int buffFlags() {
		int flags = 0;
		for (int i = 0; i < buffs.size(); i++) {
			flags |= session.itemData[((int[]) buffs.elementAt(i))[0]].flags;
		}
		return flags;
	}

	/**
	 * Work progress per tick: 100 plus twice the type level, so 130 at level 15.
	 */
	private int attackDelay() {
		int level = getUnitType().level;
		int rate = level * 2;
		rate += 100;
		return rate;
	}

	/**
	 * Looks for a reachable tile of type 50593920 in range of the gate with fewer than 2 units
	 * nearby and stock left over; the lowest score wins, favouring price and then stock. On
	 * success the order becomes a kind 5 move there and bit 4 is set.
	 */
	private boolean tryNearbyHeal() {
		int best = Integer.MAX_VALUE;
		boolean found = false;
		Tile[] shops = session.map.getCellsByType(50593920);
		if (shops.length != 0) {
			Tile[] nearGate = gateTile.filterInRange(shops);
			if (nearGate.length != 0) {
				int[] cell = session.worldToTile((int) posX, (int) posY);
				// Reach is limited to 14 from the unit's cell.
				int[][][] range = session.map.computeRange(cell[0], cell[1], 14, null);
				Tile[] reachable = session.filterReachable(nearGate, range, false);
				int[] scores = new int[reachable.length];
				for (int i = 0; i < scores.length; i++) {
					scores[i] = Integer.MAX_VALUE;
				}
				for (int i = 0; i < reachable.length; i++) {
					int crowd = session.countNearby(reachable[i].col, reachable[i].row, 4);
					if (crowd < 2) {
						int product = reachable[i].getTargetIndex();
						if (product != -1) {
							int left = reachable[i].getStock(product) - crowd;
							if (left > 0) {
								// Price 30 with 2 left scores -32 and beats price 20 with 5 left
								// at -25.
								scores[i] = -session.stageInfos[product].price - left;
							}
						}
					}
				}
				int choice = -1;
				for (int i = 0; i < scores.length; i++) {
					if (scores[i] < best) {
						best = scores[i];
						choice = i;
					}
				}
				if (choice != -1) {
					Tile shop = reachable[choice];
					commands.removeAllElements();
					clearOrderState();
					setMode(1);
					session.worldToTile((int) posX, (int) posY);
					queueTargetMove(5, shop.col, shop.row);
					stateFlags |= 4;
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Takes the first reachable tile of type 2048 in range of the gate with no units within 4; on
	 * success the order becomes a kind 4 move there and bit 2 is set.
	 */
	private boolean tryNearbyDebuff() {
		boolean found = false;
		Tile[] temples = session.map.getCellsByType(2048);
		if (temples.length != 0) {
			Tile[] nearGate = gateTile.filterInRange(temples);
			if (nearGate.length != 0) {
				int[] cell = session.worldToTile((int) posX, (int) posY);
				int[][][] range = session.map.computeRange(cell[0], cell[1], 14, null);
				Tile[] reachable = session.filterReachable(nearGate, range, false);
				Tile free = null;
				for (int i = 0; i < reachable.length; i++) {
					if (session.countNearby(reachable[i].col, reachable[i].row, 4) <= 0) {
						free = reachable[i];
						break;
					}
				}
				if (free != null) {
					commands.removeAllElements();
					clearOrderState();
					setMode(1);
					queueTargetMove(4, free.col, free.row);
					stateFlags |= 2;
					found = true;
				}
				return found;
			}
		}
		return found;
	}

	/**
	 * Stores the position in the two-slot ring, so the smoothed getters average at most the last
	 * two calls.
	 */
	public final void recordPosition() {
		history[historyIndex][0] = posX;
		history[historyIndex][1] = posY;
		historyCount++;
		if (historyCount > history.length)
			historyCount = history.length;
		historyIndex = (historyIndex + 1) % history.length;
	}

	/**
	 * Advances one tick. Tile-map roles clear the emote, run commands, may enter mode 13 in a
	 * mission area, animate, face and apply the movement and change energy. Lane roles count buffs
	 * down, run commands, follow the unit ahead and move; index is the unit's place in its lane.
	 */
	public final void update(int index) {
		if (role != 0 && role != 1) {
			Building unitType = getUnitType();
			forcedFrame = -1;
			int drain;
			if (this.mode == 8) {
				// Mode 8 refills instead of draining: house grade g gives (g - 1) × 25 + 50 per
				// tick, so grade 3 refills 100 and no house 50.
				drain = 0 - (houseTile != null ? (houseTile.getUnit().params[0] - 1) * 50 * 50 / 100 + 50 : 50);
			} else {
				drain = 20;
			}
			if (emote != -1 && --twinkleTimer <= 0)
				emote = -1;
			processCommands();
			// With a type-0 mission first, a unit whose type state is 4 and stands in the
			// mission's 3×3 area enters mode 13; cell (7, 4) is area (2, 1).
			if (this.mode != 13 && unitType.state == 4 && session.missions.size() > 0 && ((Mission) session.missions.firstElement()).type == 0) {
				Mission mission = session.findMission(typeId);
				if (mission != null) {
					int[] cell = session.worldToTile((int) posX, (int) posY);
					int areaX = cell[0] / 3;
					int areaY = cell[1] / 3;
					if (mission.areaX == areaX && mission.areaY == areaY)
						setMode(13);
				}
			}
			// Modes 10 and 13 freeze the unit: no animation, movement or energy change.
			if (this.mode != 10 && this.mode != 13) {
				int step;
				// Units with range 4 animate twice as fast.
				if (getRange() >= 4)
					step = 2;
				else
					step = 1;
				if (this.mode == 1 && (velX != 0.0F || velY != 0.0F || posZ > 0.0F)) {
					frame = (step + frame) % Integer.MAX_VALUE;
				} else if (this.mode != 2) {
					if (this.mode == 4) {
						frame = (step + frame) % Integer.MAX_VALUE;
						drain += 30;
					} else {
						int currentMode = this.mode;
						frame = 0;
					}
				}
				// Velocity is projected onto screen axes of the 2:1 isometric view and the larger
				// component picks the facing, a tie keeping the old one; velX 1, velY 0 gives
				// screen (1, -0.5) and direction 1.
				if (velX != 0.0F || velY != 0.0F) {
					// face the direction of movement on the isometric grid
					float screenX = velX + velY * 20.0F / 10.0F;
					float screenY = velY - velX * 10.0F / 20.0F;
					float absX = screenX >= 0.0F ? screenX : -screenX;
					float absY = screenY >= 0.0F ? screenY : -screenY;
					if (absX > absY) {
						if (screenX < 0.0F)
							direction = 3;
						else
							direction = 1;
					} else if (absX < absY) {
						if (screenY < 0.0F)
							direction = 0;
						else
							direction = 2;
					}
				}
				posX += velX;
				posY += velY;
				posZ += velZ;
				// update keeps height at 0 or above.
				if (posZ < 0.0F)
					posZ = 0.0F;
				velX = 0.0F;
				velY = 0.0F;
				velZ = 0.0F;
				// Energy stays within 0 to 10000.
				energy = GameSession.clampInt(energy - drain, 0, 10000);
				if (this.mode == 8 && energy < 10000)
					buildFrame = (buildFrame + 1) % Integer.MAX_VALUE;
			}
		} else {
			forcedFrame = -1;
			if (emote != -1 && --twinkleTimer <= 0)
				emote = -1;
			// Counts down from the end so removals do not skip an element.
			for (int i = buffs.size() - 1; i >= 0; i--) {
				if (--((int[]) buffs.elementAt(i))[1] <= 0)
					buffs.removeElementAt(i);
			}
			processCommands();
			if (!retreating) {
				int facing = role == 1 ? -1 : 1;
				// Units behind the front head for 50 behind the one ahead at half the gap per
				// tick, capped at 5: ahead at 100, self at 30 gives 10, cut to 5.
				if (index > 0)
					velX = GameSession.clampFloat((((Unit) lane.units
							.elementAt(index - 1)).posX - facing * 50 - posX) / 2.0F, -5.0F, 5.0F);
				// A speed over 5 is renormalised with velX weighted by 10, and the signs pick one
				// of four diagonal facings; otherwise the unit faces its side's direction.
				if (velY != 0.0F && velX * velX + velY * velY > 25.0F) {
					Vector3 dir = new Vector3(velX * 10.0F, 0.0F, velY);
					dir.normalize();
					velX = dir.x * 5.0F;
					velY = dir.z * 5.0F;
					if (velY < 0.0F) {
						if (velX < 0.0F)
							direction = 3;
						else
							direction = 0;
					} else {
						if (velX < 0.0F)
							direction = 2;
						else
							direction = 1;
					}
				} else if (role == 1)
					direction = 2;
				else
					direction = 1;
			}
			// Walking advances one frame per tick above speed 0.5 and two above 4.
			if (this.mode == 1 && (velX <= -0.5F || 0.5F <= velX)) {
				frame++;
				if (velX < -4.0F || 4.0F < velX)
					frame++;
				if (frame >= Integer.MAX_VALUE)
					frame = 0;
			} else {
				if (this.mode != 2)
					frame = 0;
			}
			posX += velX;
			posY += velY;
			// Dust appears only above speed 4, every other tick, for types without flag 2 and
			// within 140 of the centre.
			boolean dust = Math.abs(velX) > 4.0F && dustToggle == 1
					&& !getUnitType().hasFlag(2) && -140.0F < posX && posX < 140.0F;
			if (dust)
				session.playEffectOn(-1, (int) posX, (int) posY + 2, 10, (int) posY + 2);
			dustToggle = (dustToggle + 1) % 2;
			// The front unit keeps velX between ticks so think can accelerate it by 1 per tick;
			// followers recompute it each tick.
			if (index > 0)
				velX = 0.0F;
			velY = 0.0F;
		}
	}

	/**
	 * Largest effect[1] among effect-0 buffs, a percent added to attack damage; buffs of one
	 * effect do not add up.
	 */
	public final int getBuffBonusA() {
		int result = 0;
		for (int i = 0; i < buffs.size(); i++) {
			int itemId = ((int[]) buffs.elementAt(i))[0];
			ItemData item = session.itemData[itemId];
			if (item.effect[0] == 0) {
				if (result < item.effect[1])
					result = item.effect[1];
			}
		}
		return result;
	}

	/**
	 * Largest effect[1] among effect-1 buffs, a percent takeDamage removes from incoming damage.
	 */
	public final int getBuffBonusB() {
		int result = 0;
		for (int i = 0; i < buffs.size(); i++) {
			int itemId = ((int[]) buffs.elementAt(i))[0];
			ItemData item = session.itemData[itemId];
			if (item.effect[0] == 1) {
				if (result < item.effect[1])
					result = item.effect[1];
			}
		}
		return result;
	}

	/**
	 * Queues a kind 2 route with no spread.
	 */
	private void queuePath(int x, int y, int speed, int reserved) {
		commands.addElement(new int[] { 2, x, y, speed, 0 });
	}

	/**
	 * point is a world position {x, y}; spread widens the end point as kind 2 computes.
	 */
	public final void queuePathTo(int[] point, int speed, int spread) {
		commands.addElement(new int[] { 2, point[0], point[1], speed, spread });
	}

	/**
	 * Refines a route in place in three passes: each second point moves to whichever of
	 * computeRoute's two corners lies in its own cell, consecutive duplicates are removed, and
	 * points continuing a straight line of equal steps are dropped.
	 */
	private static void smoothPath(Vector vector) {
		int[] prev = null;
		for (int i = 0; i + 2 < vector.size(); i += 2) {
			int[] p0 = (int[]) vector.elementAt(i + 0);
			int[] p1 = (int[]) vector.elementAt(i + 1);
			int[] p2 = (int[]) vector.elementAt(i + 2);
			int[][] options = session.computeRoute(p0[0], p0[1], p2[0], p2[1]);
			int[] midCell = session.worldToTile(p1[0], p1[1]);
			int myx = midCell[0];
			int myy = midCell[1];
			int[] optionCell = session.worldToTile(options[0][0], options[0][1]);
			if (myx == optionCell[0] && myy == optionCell[1]) {
				p1[0] = options[0][0];
				p1[1] = options[0][1];
			} else {
				p1[0] = options[1][0];
				p1[1] = options[1][1];
			}
		}
		// Removing and stepping back lets a run of three equal points shrink to one.
		for (int i = 0; i < vector.size() - 1; i++) {
			int[] p0 = (int[]) vector.elementAt(i + 0);
			int[] p1 = (int[]) vector.elementAt(i + 1);
			if (p0[0] == p1[0] && p0[1] == p1[1]) {
				vector.removeElementAt(i);
				i--;
			}
		}
		// drop points that lie on a straight line between their neighbours
		int i = 0;
		int[] mid = null;
		while (i < vector.size()) {
			int[] point = (int[]) vector.elementAt(i);
			int[] next;
			if (prev == null) {
				next = mid;
				mid = point;
			} else {
				if (mid != null) {
					// A point is dropped when the step into it equals the step out, so (0,0),
					// (10,5), (20,10) loses (10,5).
					if (mid[0] - prev[0] == point[0] - mid[0] && mid[1] - prev[1] == point[1] - mid[1]) {
						vector.removeElementAt(i - 1);
						i--;
						mid = prev;
					}
				} else {
					mid = prev;
				}
				next = point;
			}
			i++;
			prev = mid;
			mid = next;
		}
	}

	/**
	 * Sets velocity toward the target and returns true once there; update does the moving. Speed
	 * -1 teleports. Within 0.5 horizontally it changes height by up to 3 per tick and finishes
	 * within 0.1; otherwise the speed is cut to the distance so the step does not overshoot.
	 */
	private boolean steerToward(float targetX, float targetY, float targetZ,
			float moveSpeed) {
		boolean finished = false;
		float dx = targetX - posX;
		float dy = targetY - posY;
		float dz = targetZ - posZ;
		if (moveSpeed == -1.0F) {
			posX = targetX;
			posY = targetY;
			posZ = targetZ;
			finished = true;
		} else {
			float dist = MathUtil.sqrt(dx * dx + dy * dy);
			if (dist < moveSpeed)
				moveSpeed = dist;
			if (dist < 0.5F) {
				float absDz = Math.abs(dz);
				if (absDz < 0.1F) {
					posZ = targetZ;
					finished = true;
				} else {
					if (!(absDz < 3.0F))
						absDz = 3.0F;
					velZ = dz < 0.0F ? absDz * -1.0F : absDz;
				}
			} else {
				session.worldToTile((int) posX, (int) posY);
				Vector3 dir = new Vector3(dx, 0.0F, dy);
				dir.normalize();
				velX = dir.x * moveSpeed;
				velY = dir.z * moveSpeed;
			}
		}
		return finished;
	}

	/**
	 * Resets to role 3; then, for a housed unit without a target, every 6 to 19 ticks it scores
	 * tiles of type 131072 in range of the house and takes the lowest. Any target found replaces
	 * the queue with a path there and sets role 2.
	 */
	private boolean acquireTarget(boolean force) {
		boolean result = false;
		resetTactics();
		if (targetTile == null && houseTile != null) {
			if (--retargetTimer > 0)
				return result;
			retargetTimer = GameSession.randomBelow(14) + 6;
			Tile[] candidates = session.map.getCellsByType(131072);
			Tile[] inRange = houseTile.filterInRange(candidates);
			int[] scores = new int[inRange.length];
			int open = 0;
			for (int d = 0; d < inRange.length; d++) {
				scores[d] = Integer.MAX_VALUE;
				Tile tile = inRange[d];
				Tech tech = tile.getUnit();
				// A tile qualifies if it lacks flag 50593920 or its product stock is below
				// capacity, and no other unit already targets it.
				if (!tile.unitHasFlag(50593920) || tile.getTargetIndex() != -1 && tile.getStock(tile.getTargetIndex()) < tech.attack) {
					boolean taken = false;
					for (int h = 0; h < session.units.size(); h++) {
						Unit other = (Unit) session.units.elementAt(h);
						if (other != this && other.targetTile == inRange[d]) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						open++;
						scores[d] = 0;
					}
				}
			}
			Tile choice;
			if (open > 0) {
				int[][][] range = session.map.computeRange(houseTile.col, houseTile.row, 7, null);
				for (int d = 0; d < inRange.length; d++) {
					if (scores[d] != Integer.MAX_VALUE) {
						int distance = session.findBestNeighbor(range, inRange[d].col, inRange[d].row)[0];
						if (distance != Integer.MAX_VALUE) {
							distance /= 10;
							Tile tile = inRange[d];
							if (tile.unitHasFlag(16777344)) {
								// Tiles with flag 16777344 add their fill percent and a full one
								// is skipped: distance 3 at fill 50 scores 3 × 40 + 51 + 50 = 221,
								// a plain tile at distance 3 scores 220.
								int fill = tile.getStock(tile.getTargetIndex()) * 100 / tile.getUnit().attack;
								if (fill == 100)
									continue;
								scores[d] = fill + (distance * 40 + 51);
							} else {
								scores[d] = distance * 40 + 100;
							}
							if (scores[d] == Integer.MAX_VALUE)
								scores[d] = distance;
						} else {
							// A tile the house cannot reach is not chosen.
							scores[d] = Integer.MAX_VALUE;
						}
					}
				}
				int best = Integer.MAX_VALUE;
				choice = null;
				for (int d = 0; d < scores.length; d++) {
					// Ties with the best so far are broken by coin flip.
					if (scores[d] != Integer.MAX_VALUE && (scores[d] < best || scores[d] == best
							&& GameSession.randomBelow(2) == 0)) {
						choice = inRange[d];
						best = scores[d];
					}
				}
			} else {
				choice = null;
			}
			targetTile = choice;
		}
		if (targetTile != null) {
			clearOrderState();
			commands.removeAllElements();
			setMode(1);
			queuePathTo(targetTile.getCenter(), getRange(), 0);
			queueDelay(3);
			role = 2;
			result = true;
		}
		return result;
	}

	/**
	 * Takes the current stats value 13 as id and advances that counter to the next value no live
	 * unit holds, wrapping before MAX_VALUE; then resets health, energy, cargo, buffs and orders
	 * and raises the type's state from 0 to 1.
	 */
	private void initialize(int role, int typeId) {
		id = session.stats.values[13];
		boolean unique;
		do {
			session.stats.values[13] = (session.stats.values[13] + 1) % Integer.MAX_VALUE;
			unique = true;
			for (int i = 0; i < session.units.size() && unique; i++) {
				if (((Unit) session.units.elementAt(i)).id == session.stats.values[13]) {
					unique = false;
				}
			}
		} while (!unique);
		Building unitType = session.buildings[typeId];
		this.typeId = typeId;
		emote = -1;
		this.role = role;
		forcedFrame = -1;
		direction = 2;
		commands = new Vector ();
		energy = 10000;
		cargo = new int [session.stageInfos.length];
		hp = unitType.getMaxHp();
		buffs = new Vector ();
		skillCharge = 0;
		skillUses = 0;
		skillEffect = -1;
		skillEffectTime = 0;
		clearOrderState();
		setMode(1);
		if (unitType.state == 0)
			unitType.setState(1);
	}

	/**
	 * Reads fields in the exact order saveBufferData writes them; links are stored only as
	 * coordinates and an index, so restoreLinks must run once all units are loaded.
	 */
	public final void loadBufferData(InputStream stream) {
		id = DataStreams.readInt(stream);
		typeId = DataStreams.readInt(stream);
		role = DataStreams.readInt(stream);
		posX = DataStreams.readFloat(stream);
		posY = DataStreams.readFloat(stream);
		posZ = DataStreams.readFloat(stream);
		velX = DataStreams.readFloat(stream);
		velY = DataStreams.readFloat(stream);
		velZ = DataStreams.readFloat(stream);
		direction = DataStreams.readInt(stream);
		frame = DataStreams.readInt(stream);
		stateFlags = DataStreams.readInt(stream);
		// Skips the short written as -1 by saveBufferData.
		DataStreams.readShort(stream);
		loadHouseX = DataStreams.readInt(stream);
		loadHouseY = DataStreams.readInt(stream);
		loadTargetX = DataStreams.readInt(stream);
		loadTargetY = DataStreams.readInt(stream);
		hp = DataStreams.readInt(stream);
		mode = DataStreams.readInt(stream);
		energy = DataStreams.readInt(stream);
		orderKind = DataStreams.readInt(stream);
		orderX = DataStreams.readInt(stream);
		orderY = DataStreams.readInt(stream);
		orderTileType = DataStreams.readInt(stream);
		orderDir = DataStreams.readInt(stream);
		queueIndex = DataStreams.readInt(stream);
		spareCount = DataStreams.readInt(stream);
		spareTimer = DataStreams.readInt(stream);
		tacticState = DataStreams.readInt(stream);
		loadLeaderIndex = DataStreams.readInt(stream);
		loadGateX = DataStreams.readInt(stream);
		// A gate column of -1 means no row was written.
		if (loadGateX == -1)
			loadGateY = -1;
		else
			loadGateY = DataStreams.readInt(stream);
		cargo = session.readIntArray(stream);
		commands = GameSession.readIntArrayList(stream);
	}

	public final void saveBufferData(OutputStream stream) throws IOException {
		DataStreams.writeInt(stream, id);
		DataStreams.writeInt(stream, typeId);
		DataStreams.writeInt(stream, role);
		DataStreams.writeFloat(stream, posX);
		DataStreams.writeFloat(stream, posY);
		DataStreams.writeFloat(stream, posZ);
		DataStreams.writeFloat(stream, velX);
		DataStreams.writeFloat(stream, velY);
		DataStreams.writeFloat(stream, velZ);
		DataStreams.writeInt(stream, direction);
		DataStreams.writeInt(stream, frame);
		DataStreams.writeInt(stream, stateFlags);
		DataStreams.writeShort(stream, (short) -1);
		if (houseTile != null) {
			DataStreams.writeInt(stream, houseTile.col);
			DataStreams.writeInt(stream, houseTile.row);
		} else {
			DataStreams.writeInt(stream, -1);
			DataStreams.writeInt(stream, -1);
		}
		if (targetTile != null) {
			DataStreams.writeInt(stream, targetTile.col);
			DataStreams.writeInt(stream, targetTile.row);
		} else {
			DataStreams.writeInt(stream, -1);
			DataStreams.writeInt(stream, -1);
		}
		DataStreams.writeInt(stream, hp);
		DataStreams.writeInt(stream, mode);
		DataStreams.writeInt(stream, energy);
		DataStreams.writeInt(stream, orderKind);
		DataStreams.writeInt(stream, orderX);
		DataStreams.writeInt(stream, orderY);
		DataStreams.writeInt(stream, orderTileType);
		DataStreams.writeInt(stream, orderDir);
		DataStreams.writeInt(stream, queueIndex);
		DataStreams.writeInt(stream, spareCount);
		DataStreams.writeInt(stream, spareTimer);
		DataStreams.writeInt(stream, tacticState);
		if (leader == null) {
			DataStreams.writeInt(stream, -1);
		} else {
			// The leader is saved as its index in session.units, so that list must have the same
			// order when loading.
			DataStreams.writeInt(stream, session.units.indexOf(leader));
		}
		if (gateTile == null) {
			DataStreams.writeInt(stream, -1);
		} else {
			DataStreams.writeInt(stream, gateTile.col);
			DataStreams.writeInt(stream, gateTile.row);
		}
		GameSession.writeIntArray(stream, cargo);
		GameSession.writeIntArrayList(stream, commands);
	}

	/**
	 * Starts an order of kind moveMode to tile (targetX, targetY). Kind 0 requires the tile to
	 * have flag 32768 and list this unit, else the house is dropped and a new target sought. It
	 * picks the approach side, records the order, queues mode 1, a path beside the tile and a kind
	 * 12 entry that waits in line.
	 */
	public final void issueMove(int moveMode, int targetX, int targetY,
			int clickX, int clickY) {
		clearOrderState();
		int[] cell = session.worldToTile((int) posX, (int) posY);
		if (moveMode == 0) {
			Tile targetCell = session.map.cells[targetY][targetX];
			if (!targetCell.unitHasFlag(32768)
					|| targetCell.occupants.indexOf(this) == -1) {
				houseTile = null;
				seekNearestTarget();
				return;
			}
		}
		if (posZ > 0.0F)
			session.map.pathMode = 3;
		// Standing on the target, reach is computed from here; otherwise a path is computed to the
		// target.
		int[][][] paths = cell[0] == targetX && cell[1] == targetY ? session.map
				.computeReachFrom(cell[0], cell[1]) : session.map.computePathTo(
						cell[0], cell[1], targetX, targetY, true);
		Tile targetCell = session.map.cells[targetY][targetX];
		orderDir = 0;
		int[] node = session.findBestNeighbor(paths, targetX, targetY);
		if (node != null) {
			// Later checks win, so a neighbour differing in column overrides one differing in row.
			if (node[3] == targetY - 1)
				orderDir = 0;
			if (node[3] == targetY + 1)
				orderDir = 2;
			if (node[2] == targetX - 1)
				orderDir = 3;
			if (node[2] == targetX + 1)
				orderDir = 1;
		}
		orderKind = moveMode;
		orderTileType = targetCell.getUnitId();
		orderX = targetX;
		orderY = targetY;
		queueIndex = -1;
		queueDelay(1);
		// node[4] of -1 marks the start cell, so no path is queued when the unit already stands
		// beside the tile.
		if (node != null && node[4] != -1) {
			queuePathTo(session.map.cells[node[3]][node[2]].getCenter(), getRange(), 0);
		}
		commands.addElement(new int[] { 12, -1 });
	}

	/**
	 * Applies a hit and returns false when the unit falls. Defence and buff bonus B each remove a
	 * percent, never below 1: 100 damage, 20 defence and a 10 percent buff deal 72. A survivor is
	 * knocked back dealt × 45 / maxHp, clamped to 1 to 15, so 72 against 300 hp gives 10.
	 */
	public final boolean takeDamage(int damage, Building attacker) {
		boolean alive = true;
		int knockDir = role == 0 ? -1 : 1;
		session.playEffectOn(-1, (int) posX, (int) posY - 5, 72, (int) posY);
		int afterDefense = GameSession.maxInt(damage - getUnitType().getDefenseBase() * damage / 100, 1);
		int dealt = GameSession.maxInt(afterDefense - getBuffBonusB() * afterDefense / 100, 1);
		int knockback = dealt > 0 ? GameSession.clampInt(dealt * 15 * 3 / GameSession.maxInt(getUnitType().getMaxHp(), 1), 1, 15) : 1;
		hp = GameSession.maxInt(hp - dealt, 0);
		if (dealt > 0) {
			int offset = -7;
			if (role == 1)
				offset = 7;
			if (hp <= 0)
				session.playSound(15);
			else
				session.playSound(11);
			session.showDamage(offset + (int) posX, (int) posY - 20, dealt);
		}
		if (hp <= 0) {
			Building unitType = getUnitType();
			unitType.cooldown = GameSession.minInt(getUnitType().cooldown + 1, 9999);
			// Capture power is counts[3] of the attacker's attack-type stage info, only while the
			// attacker is not unlocked.
			int capturePower = attacker != null && attacker.attackType != -1 && !attacker.unlocked ? session.stageInfos[attacker.attackType].counts[3] : 0;
			// Capture happens when the defeated type names a required building that is not
			// constructed and its required level is below that power; the attacker then becomes
			// unlocked.
			if (unitType.requiredTech != -1 && !session.buildings[unitType.requiredTech].isConstructed() && unitType.requiredLevel < capturePower) {
				// captured: the defeated enemy joins the player's side
				Mission mission = (Mission) session.missions.firstElement();
				Building captured = session.buildings[unitType.requiredTech];
				mission.newMembers.addElement(new Integer(captured.recordId));
				// findUnit must find the mission leader in previousUnits, since the recruit starts
				// at its position.
				Unit leaderUnit = session.findUnit(mission.leaderId, session.previousUnits);
				Unit recruit = new Unit(3, captured.recordId);
				recruit.posX = leaderUnit.posX;
				recruit.posY = leaderUnit.posY;
				session.previousUnits.addElement(recruit);
				captured.setState(4);
				recruit.setMode(13);
				String message = StringUtil.replace(LocaleStrings.localize("捕获<0> 成功"), "<0>", captured.name);
				session.messageLog.addElement(message);
				lane.units.removeElement(this);
				session.units.removeElement(this);
				session.enemies.removeElement(this);
				// An emptied enemy lane is removed from the enemy squads.
				if (lane.units.size() == 0)
					session.enemySquads.removeElement(lane);
				RowLayout allyLane = session.getLane(0, 0, lane.row);
				if (allyLane != null) {
					Unit ally = new Unit(0, captured.recordId);
					ally.direction = 1;
					ally.buffs = new Vector ();
					ally.lane = allyLane;
					allyLane.units.addElement(ally);
					session.allies.addElement(ally);
					session.units.addElement(ally);
				}
				attacker.unlocked = true;
				mission.capturedIds.addElement(new Integer(captured.recordId));
			} else {
				session.playEffectOn(-1, (int) posX, (int) posY - 5, 73, (int) posY);
				lane.units.removeElement(this);
				session.units.removeElement(this);
				if (role == 0) {
					session.allies.removeElement(this);
					String message = StringUtil.replace(LocaleStrings.localize("<co=ff0000><0> 从战场撤离了。</co>"),
							"<0>", getUnitType().name);
					session.messageLog.addElement(message);
				} else {
					session.enemies.removeElement(this);
					String message = StringUtil.replace(LocaleStrings.localize("<co=00ffff><0> 从战场撤离了。</co>"),
							"<0>", getUnitType().name);
					session.messageLog.addElement(message);
				}
				// An emptied lane is removed from both squad lists.
				if (lane.units.size() == 0) {
					session.allySquads.removeElement(lane);
					session.enemySquads.removeElement(lane);
				}
				int flyX = role == 1 ? 8 : -8;
				session.launchDefeated(typeId, role, (int) posX + 120, (int) posY + 143, flyX, -18);
			}
		} else {
			// Knockback pushes role 0 toward lower x and other roles toward higher x.
			posX = knockDir * knockback + posX;
		}
		return hp <= 0 ? false : alive;
	}

	/**
	 * Type kinds 100 to 199 use the debug set; roles 2 to 4 use unit sprites when the type has
	 * flag 4 and port sprites otherwise; roles 0 and 1 use unit sprites; other roles get null.
	 */
	public final SpriteSet getSpriteSet() {
		Building unitType = getUnitType();
		int kind = unitType.kind;
		if (100 <= kind && kind < 200)
			return session.debugSprites;
		if (role == 3 || role == 2 || role == 4) {
			if (unitType.hasFlag(4))
				return session.unitSprites;
			return session.portSprites;
		} else {
			if (role == 0 || role == 1)
				return session.unitSprites;
		}
		return null;
	}

	/**
	 * Speed from level: 2 below 40, 3 from 40 and 4 from 80; queued moves pass it as step speed.
	 */
	public final int getRange() {
		int range = 2;
		Building unitType = getUnitType();
		int level = unitType.level;
		if (level >= 40)
			range = 3;
		if (level >= 80)
			range = 4;
		return range;
	}

	/**
	 * Resets frame; a mode in which the unit cannot move snaps it to its cell centre.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		frame = 0;
		if (!canMove()) {
			int[] cell = session.worldToTile((int) posX, (int) posY);
			int[] world = session.tileToWorld(cell[0], cell[1]);
			posX = world[0];
			posY = world[1];
		}
		if (mode == 4)
			direction = 2;
		// Flag 122 is raised the first time type 3 enters mode 8.
		if (newMode == 8 && typeId == 3 && !session.isFlagSet(122))
			session.setFlag(122, null);
	}

	/**
	 * Modes 0, 5, 6, 8, 10 and 13 hold the unit; 3 and 4 move only if the target's unit has flag
	 * 16, and 14 only on a cell with flag 16.
	 */
	public final boolean canMove() {
		if (mode == 10 || mode == 13 || mode == 8)
			return false;
		if ((mode == 3 || mode == 4)
				&& (targetTile == null || !BitUtil.hasFlag(targetTile.getUnit().flags, 16)))
			return false;
		if (mode == 0)
			return false;
		if (mode == 5)
			return false;
		if (mode == 6)
			return false;
		if (mode == 14) {
			int[] cell = session.worldToTile((int) posX, (int) posY);
			Tile tile = session.map.cells[cell[1]][cell[0]];
			if (!tile.unitHasFlag(16))
				return false;
		}
		return true;
	}

	public final Building getUnitType() {
		return typeId == -1 ? null : session.buildings[typeId];
	}

	/**
	 * Turns the values read by loadBufferData back into references; all units must be loaded first
	 * because the leader is looked up by index.
	 */
	public final void restoreLinks() {
		houseTile = null;
		if (loadHouseX != -1 && loadHouseY != -1)
			houseTile = session.map.cells[loadHouseY][loadHouseX];

		targetTile = null;
		if (loadTargetX != -1 && loadTargetY != -1)
			targetTile = session.map.cells[loadTargetY][loadTargetX];

		leader = null;
		if (loadLeaderIndex != -1)
			leader = (Unit) session.units.elementAt(loadLeaderIndex);

		gateTile = null;
		if (loadGateX != -1)
			gateTile = session.map.cells[loadGateY][loadGateX];
	}

	public final void clearOrderState() {
		orderKind = -1;
		orderTileType = -1;
		orderX = -1;
		orderY = -1;
		orderDir = -1;
		queueIndex = -1;
	}

	/**
	 * Finds the nearest visible cell of area type 2 with flag 16384, retrying once with pathMode
	 * 1, then without the flag. If one is found it queues mode 1 and a path there; it ends with
	 * mode 9, in which think searches for a free house.
	 */
	public final void seekNearestTarget() {
		int[] cell = session.worldToTile((int) posX, (int) posY);
		int[][][] reach = session.map.computeReachFrom(cell[0], cell[1]);
		int bestDistance = Integer.MAX_VALUE;
		Tile best = null;
		for (int attempt = 0; attempt < 2; attempt++) {
			for (int k = 0; k < reach.length; k++) {
				for (int b3 = 0; b3 < reach.length; b3++) {
					if (session.map.areaType(b3, k) != 2)
						continue;
					int[] node = reach[k][b3];
					if (node[0] < bestDistance) {
						Tile tile = session.map.cells[k][b3];
						if (!session.map.visible[tile.row][tile.col] || !tile.unitHasFlag(16384))
							continue;
						bestDistance = node[0];
						best = tile;
					}
				}
			}
			if (best != null)
				break;
			session.map.pathMode = 1;
			reach = session.map.computeReachFrom(cell[0], cell[1]);
		}
		if (best == null) {
			for (int k = 0; k < reach.length; k++) {
				for (int b3 = 0; b3 < reach.length; b3++) {
					if (session.map.areaType(b3, k) != 2)
						continue;
					int[] node = reach[k][b3];
					if (node[0] < bestDistance) {
						Tile tile = session.map.cells[k][b3];
						if (!session.map.visible[tile.row][tile.col])
							continue;
						bestDistance = node[0];
						best = tile;
					}
				}
			}
		}
		if (best != null) {
			queueDelay(1);
			queuePathTo(session.tileToWorld(best.col, best.row), getRange(), 0);
		}
		queueDelay(9);
	}

	public final void randomizeCounter() {
		attackCountdown = GameSession.randomBelow(6) + 8;
	}

	/**
	 * Drops the target and returns to role 3, in which think looks for work.
	 */
	public final void resetTactics() {
		role = 3;
		targetTile = null;
		tacticState = 0;
	}

	public final void halt() {
		retreating = true;
		setMode(1);
	}

	/**
	 * For a role-0 side in lane state 0, scales both fronts' velocities so this tick cannot close
	 * the gap below the larger reach; gap 3 at closing speed 6 halves both.
	 */
	public final void limitApproach() {
		if (this.lane.state == 0 && role != 1) {
			RowLayout enemyLane = session.getLane(1, 0, lane.row);
			if (enemyLane != null) {
				Unit enemy = (Unit) enemyLane.units.firstElement();
				int reach = getUnitType().getReach();
				int enemyReach = enemy.getUnitType().getReach();
				int maxReach = reach >= enemyReach ? reach : enemyReach;
				int halfWidth = session.getUnitWidth(getUnitType()) / 2;
				int enemyHalfWidth = session.getUnitWidth(enemy.getUnitType()) / 2;
				float closing = velX - enemy.velX;
				float gap = enemy.posX - posX - (halfWidth + enemyHalfWidth) - maxReach;
				if (closing > 0.0F && gap < closing) {
					float scale = gap / closing;
					velX *= scale;
					enemy.velX = scale * enemy.velX;
				}
			}
		}
	}

	/**
	 * Averages the recorded positions but uses the current x when the average is more than 5 away,
	 * as after a jump; role 5 uses the current x.
	 */
	public final int getSmoothedX() {
		int result = 0;
		if (role == 5) {
			result = (int) posX;
		} else {
			for (int i = 0; i < historyCount; i++) {
				result += history[(historyIndex + history.length - i - 1)
						% history.length][0];
			}
			if (historyCount > 0)
				result /= historyCount;
			int dx = result - (int) posX;
			if (dx < -5 || 5 < dx)
				result = (int) posX;
		}
		return result;
	}

	public final int getSmoothedY() {
		int result = 0;
		if (role == 5) {
			result = (int) posY;
		} else {
			for (int i = 0; i < historyCount; i++) {
				result += history[(historyIndex + history.length - i - 1)
						% history.length][1];
			}
			if (historyCount > 0)
				result /= historyCount;
			int dy = result - (int) posY;
			if (dy < -5 || 5 < dy)
				result = (int) posY;
		}
		return result;
	}

	/**
	 * Decides this tick's behaviour. Tile-map units act when their role is neither 2 nor 3 or
	 * their type state is 3, handling rest, leading, timed jobs, house search, exhaustion and work
	 * at the target. Lane units steer along the lane, try their skill and start attacks when the
	 * enemy front is in reach.
	 */
	public final void think(int index) {
		if (role != 0 && role != 1) {
			Building unitType = getUnitType();
			if (role != 2 && role != 3 || unitType.state == 3) {
				if (mode == 8) {
					if (houseTile == null) {
						// If clearOrder throws, the queue is emptied and a new target sought; a
						// second failure ends the tick.
						try {
							clearOrder();
							return;
						} catch (Exception ex) {
							try {
								commands.removeAllElements();
								clearOrderState();
								seekNearestTarget();
								return;
							} catch (Exception ex2) {
								return;
							}
						}
					}
					// At full energy the house is rebuilt as the first tech with flag 32768 whose
					// params[0] matches the type's house grade, if it differs, and the tile is
					// marked.
					if (energy >= 10000
							&& houseTile != null
							&& !houseTile.isBusy()
							&& houseTile.getUnit().params[0] != unitType.getHouseGrade()) {
						// rebuild the house to the grade this unit needs
						int grade = unitType.getHouseGrade();
						Tech upgrade = null;
						for (int i = 0; i < session.techs.length; i++) {
							Tech tech = session.techs[i];
							if (tech != null
									&& tech.hasFlag(32768)
									&& tech.params[0] == grade) {
								upgrade = tech;
								break;
							}
						}
						if (upgrade != null) {
							session.map.placeCell(upgrade.unitId, houseTile.col, houseTile.row,
									false);
							houseTile.lastTarget = 21;
							houseTile.hits = 20;
						}
					}
					// Until energy is back at 10000 nothing else happens in mode 8.
					if (energy < 10000) {
						return;
					}
				}
				if (mode == 12) {
					boolean followed = false;
					for (int i = 0; i < session.units.size(); i++) {
						if (((Unit) session.units.elementAt(i)).leader == this) {
							followed = true;
							break;
						}
					}
					if (!followed) {
						clearOrder();
					}
				}
				if (mode == 6) {
					workTimer++;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					Tile tile = session.map.cells[cell[1]][cell[0]];
					if (!tile.unitHasFlag(4194304))
						clearOrder();
					else {
						// During the first 15 ticks the tile's pressure feeds relationship points,
						// pressure 9 adding 60 per tick; each 3000 points becomes one level point,
						// and a level change is reported under flag 103.
						if (workTimer <= 15) {
							Relationship relation = session.relationships[unitType.tier];
							int points = relation.points;
							relation.points = tile.getPressure() * 100 / 15 + points;
							int gained = relation.points / 3000;
							if (gained > 0) {
								int before = relation.getLevel();
								relation.addPoints(gained);
								session.showRelationPopup((int) posX, (int) posY - 30, gained, 0);
								int after = relation.getLevel();
								if (before != after)
									session.setFlag(103, relation.name + "\t"
											+ Relationship.levelNames[after]);
								relation.points %= 3000;
							}
						}
						// At tick 20 the unit tries a heal detour, then a debuff detour, else ends
						// the order.
						if (workTimer >= 20) {
							boolean moved = tryNearbyHeal();
							if (!moved)
								moved = tryNearbyDebuff();
							if (!moved)
								clearOrder();
						}
					}
				} else if (mode == 7) {
					workTimer++;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					Tile tile = session.map.cells[cell[1]][cell[0]];
					int product = tile.getTargetIndex();
					int stock = 0;
					if (product != -1)
						stock = tile.getStock(product);
					// Mode 7 sells one unit of the tile's product at tick 20 for its price; with
					// no product or stock the order ends at once.
					if (product != -1 && stock != 0) {
						if (workTimer >= 20) {
							if (stock > 0) {
								StageInfo info = session.stageInfos[product];
								tile.getStocks()[product]--;
								session.addFunds(info.price);
								session.logFinance(0, 0, info.price);
								session.showIncomePopup((int) posX, (int) posY - 20, info.price);
							}
							clearOrder();
						}
					} else {
						clearOrder();
					}
				} else if (mode == 14) {
					workTimer++;
					int[] cell = session.worldToTile((int) posX, (int) posY);
					Tile tile = session.map.cells[cell[1]][cell[0]];
					if (!tile.unitHasFlag(2048))
						clearOrder();
					else {
						Tech tech = tile.getUnit();
						if (workTimer <= 15) {
							// Tech params[0] adds to tile points during the first 15 ticks, 300
							// adding 2000 per tick; each 10000 points becomes one fame.
							tile.points += tech.params[0] * 100 / 15;
							int gained = tile.points / 10000;
							if (gained > 0) {
								tile.points %= 10000;
								session.addFame(gained);
								session.showFamePopup((int) posX, (int) posY - 30, gained, 0);
							}
						}
						if (workTimer >= 20) {
							// params[1], when positive, is paid as income at tick 20.
							if (tech.params[1] > 0) {
								session.addFunds(tech.params[1]);
								session.logFinance(0, 2, tech.params[1]);
								session.showIncomePopup((int) posX, (int) posY - 20, tech.params[1]);
							}
							clearOrder();
						}
					}
				} else if (mode == 9) {
					// Mode 9 searches for an empty house every 20 ticks and moves in when one is
					// found, clearing the no-house emote.
					searchCooldown = GameSession.maxInt(searchCooldown - 1, 0);
					if (--searchTimer <= 0) {
						Tile found = findFreeTile();
						if (found != null) {
							if (emote == 19)
								twinkleTimer = 0;
							houseTile = found;
							found.occupants.addElement(this);
							queueTargetMove(0, found.col, found.row);
						} else {
							if (searchCooldown <= 0) {
								emote = 19;
								twinkleTimer = 30;
								searchCooldown = 90;
							}
							searchTimer = 20;
						}
					}
				} else if (role == 2 && commands.size() == 0 && GameSession.sumInts(cargo) == 0
						&& energy <= 0) {
					// A worker with nothing queued, no cargo and no energy shows emote 7 and heads
					// home.
					queueIdleAnim(7, 20);
					stop(false);
				} else {
					// An idle role 3 unit goes home when out of energy outside mode 8, otherwise
					// looks for a target.
					if (role == 3 && commands.size() == 0) {
						int orderIndex = findAttackCommand(12);
						if (commands.size() == 0 || orderIndex != -1 && orderKind != 0) {
							if (mode != 8 && energy <= 0) {
								queueIdleAnim(7, 20);
								stop(false);
								return;
							}
							acquireTarget(false);
						}
					}
					if (role == 2 && commands.size() == 0) {
						Tile target = this.targetTile;
						if (target != null) {
							Tech tech = target.getUnit();
							// Mode 4 produces straight into the target's stock; modes 1 and 3
							// travel or craft below.
							if (mode != 1 && mode != 3) {
								if (mode == 4) {
									int product = target.getTargetIndex();
									if (product == -1) {
										stop(false);
									} else {
										int[] stocks = target.getStocks();
										// Progress grows by attackDelay per tick and a product of
										// level L needs L × 100, so level 5 at 120 per tick takes
										// 5 ticks.
										if (stocks[product] < tech.attack) {
											int workTime = session.stageInfos[product].level;
											target.progress += attackDelay();
											if (target.progress >= workTime * 100) {
												stocks[product]++;
												target.progress = 0;
											}
										}
										// A full target ends the job with emote 12.
										if (stocks[product] >= tech.attack) {
											queueIdleAnim(12, 20);
											stop(false);
										}
									}
								}
							} else if (BitUtil.hasFlag(tech.flags, 16777344)) {
								// Flag 16777344 targets: walk there and enter mode 3, or enter
								// mode 4 once already in mode 3.
								if (mode != 3) {
									queuePathTo(target.getCenter(), getRange(), 0);
									queueDelay(3);
								} else {
									queueDelay(4);
								}
							} else if (BitUtil.hasFlag(tech.flags, 33816576)) {
								// Flag 33816576 targets craft from ingredients held in the tile's
								// own stocks.
								int product = this.targetTile.getTargetIndex();
								StageInfo info;
								if (product != -1)
									info = session.stageInfos[product];
								else
									info = null;
								int stock = product != -1 ? this.targetTile.getStock(product) : 0;
								int capacity = this.targetTile.getUnit().attack;
								if (product != -1 && stock < capacity) {
									// Crafting in mode 3 advances progress; completion adds one
									// product and removes each slot's amount.
									boolean canMake = GameSession.canFill(this.targetTile, info);
									if (canMake && mode == 3) {
										this.targetTile.progress += attackDelay();
										if (this.targetTile.progress >= info.level * 100) {
											this.targetTile.progress = 0;
											this.targetTile.getStocks()[info.recordId]++;
											// consume the ingredients
											for (int k = 0; k < info.slots.length; k++) {
												if (info.slots[k][1] > 0)
													this.targetTile.getStocks()[info.slots[k][0]] -= info.slots[k][1];
											}
										}
									} else {
										// Without crafting, progress restarts; an empty-handed
										// unit then looks within 21 for a reachable source whose
										// product is a missing ingredient and queues a trip there
										// with a kind 15 pickup.
										this.targetTile.progress = 0;
										if (info != null && !canMake
												&& GameSession.sumInts(cargo) == 0) {
											// look for a nearby tile holding a missing ingredient
											int[] cell = session.worldToTile((int) posX, (int) posY);
											int[][][] reach = session.map.computeReach(cell[0], cell[1], 21);
											Tile[] sources = session.map.getCellsByType(50331776);
											Tile[] reachable = session.filterReachable(sources, reach, false);
											boolean found = false;
											for (int s = 0; s < reachable.length; s++) {
												Tile source = reachable[s];
												int useful = 0;
												for (int k = 0; k < info.slots.length; k++) {
													int need = info.slots[k][1];
													int sourceProduct = source.getTargetIndex();
													if (sourceProduct != -1 && sourceProduct == info.slots[k][0]
															&& source.getStock(sourceProduct) != 0) {
														int missing = need - this.targetTile.getStock(info.slots[k][0]);
														if (missing > 0) {
															useful += missing;
														}
													}
												}
												if (useful <= 0) {
													continue;
												}
												queueDelay(1);
												queuePathTo(source.getCenter(), getRange(), 0);
												commands.addElement(new int[] { 15 });
												found = true;
												break;
											}
											// After 60 fruitless ticks in mode 3 it shows emote 11
											// and raises flag 161 once.
											if (!found && mode == 3) {
												idleCount++;
												if (idleCount >= 60) {
													emote = 11;
													twinkleTimer = 20;
													if (!session.isFlagSet(161))
														session.setFlag(161, null);
													idleCount = 0;
												}
											} else {
												idleCount = 0;
											}
										}
										// A unit in mode 1 carries its load to the target, unloads
										// with kind 11 and enters mode 3.
										if (mode == 1) {
											queuePathTo(this.targetTile.getCenter(), getRange(), 0);
											commands.addElement(new int[] { 11 });
											queueDelay(3);
										}
									}
								} else {
									// With no product or a full stock the unit gives up the target
									// and heads home on a fresh queue.
									role = 3;
									stop(true);
								}
							}
						}
					}
				}
			}
		} else {
			int facing = 1;
			int enemySide = 1;
			if (role == 1) {
				facing = -1;
				enemySide = 0;
			}
			// Lane branch: facing is +1 for role 0 and -1 for role 1.
			if (this.retreating) {
				velX = -5.0F;
			} else {
				RowLayout enemyLane = session.getLane(enemySide, 0, this.lane.row);
				// The front unit accelerates by 1 per tick, limited to 5 either way.
				if (index == 0) {
					velX += (float) facing;
					velX = GameSession.clampFloat(velX, -5.0F, 5.0F);
					if (enemyLane != null) {
						int limit = facing * 30;
						if (role == 0) {
							if (limit < posX + velX)
								velX = limit - posX;
						} else if (posX + velX < limit) {
							// With an enemy lane present, the front unit stops 30 units past the
							// centre, on the enemy's side, where the two fronts meet.
							velX = limit - posX;
						}
					}
				}
				// Each lane sits at y = -row × 10; units drift there by at most 1 per tick.
				int laneY = -this.lane.row * 10;
				if (posY != laneY)
					velY = GameSession.clampFloat(laneY - posY, -1.0F, 1.0F);
				// Only the first five units in a lane use skills or attack.
				if (index < 5) {
					Building unitType = getUnitType();
					trySkill: {
						if (unitType.getSkillId() != -1 && this.lane != null && !casting) {
							ItemData skill = session.itemData[unitType.getSkillId()];
							// Uses must stay under a positive cost, flag 4 excludes attack type 1,
							// flag 2 requires it, and a non-empty costs array lists the lane
							// positions allowed to cast.
							if ((skill.cost <= 0 || skillUses < skill.cost)
									&& (!skill.hasFlag(4) || unitType.getAttackType() != 1)
									&& (!skill.hasFlag(2) || unitType.getAttackType() == 1)) {
								int position = this.lane.units.indexOf(this);
								if (skill.costs.length > 0) {
									boolean allowed = false;
									for (int i = 0; i < skill.costs.length; i++) {
										if (skill.costs[i] == position)
											allowed = true;
									}
									if (!allowed)
										break trySkill;
								}
								// Trigger 1 fires at or below requirements[1] percent of own hp,
								// trigger 2 when the unit ahead is, and trigger 0 after
								// requirements[1] ticks of charge.
								int trigger = skill.requirements[0];
								if (trigger == 1) {
									if (hp * 100 / unitType.getMaxHp() > skill.requirements[1])
										break trySkill;
								} else if (trigger == 2) {
									if (position == 0)
										break trySkill;
									Unit front = (Unit) this.lane.units.elementAt(position - 1);
									if (front.hp * 100 / front.getUnitType().getMaxHp() > skill.requirements[1])
										break trySkill;
								} else if (trigger == 0 && ++skillCharge < skill.requirements[1]) {
									break trySkill;
								}
								int skillId = skill.recordId;
								boolean active = false;
								for (int i = 0; i < buffs.size(); i++) {
									if (((int[]) buffs.elementAt(i))[0] == skillId) {
										active = true;
										break;
									}
								}
								// A skill already among this unit's own buffs is not cast again.
								if (!active) {
									Vector targets = new Vector ();
									// Power 0 targets self, 1 the unit ahead, 2 both lane
									// neighbours plus, in each adjacent lane, the rearmost unit at
									// or beyond this x toward the enemy, or that lane's front unit
									// if none.
									if (skill.power == 0)
										targets.addElement(this);
									else if (skill.power == 1) {
										if (position > 0)
											targets.addElement((Unit) this.lane.units
													.elementAt(position - 1));
									} else if (skill.power == 2) {
										if (position - 1 >= 0)
											targets.addElement((Unit) this.lane.units
													.elementAt(position - 1));
										if (position + 1 < this.lane.units.size())
											targets.addElement((Unit) this.lane.units
													.elementAt(position + 1));
										Vector lanes = session.allySquads;
										if (role == 1)
											lanes = session.enemySquads;
										if (this.lane.row - 1 >= 0
												&& this.lane.row - 1 < lanes.size()) {
											RowLayout other = (RowLayout) lanes
													.elementAt(this.lane.row - 1);
											Unit near = null;
											for (int h = other.units.size() - 1; h >= 0; h--) {
												near = (Unit) other.units.elementAt(h);
												if (role == 0 && posX <= near.posX || role == 1 && near.posX <= posX)
													break;
											}
											if (near != null)
												targets.addElement(near);
										}
										if (this.lane.row + 1 >= 0
												&& this.lane.row + 1 < lanes.size()) {
											RowLayout other = (RowLayout) lanes
													.elementAt(this.lane.row + 1);
											Unit near = null;
											for (int h = other.units.size() - 1; h >= 0; h--) {
												near = (Unit) other.units.elementAt(h);
												if (role == 0 && posX <= near.posX || role == 1 && near.posX <= posX)
													break;
											}
											if (near != null)
												targets.addElement(near);
										}
									}
									// Effects 3 to 6 start casting, resolved by the next attack; 0
									// and 1 buff the targets; 2 heals each by effect[1] percent of
									// max hp without exceeding it, so 30 percent of 200 with 50
									// missing heals 50.
									int effect = skill.effect[0];
									if (effect == 3) {
										casting = true;
									} else if (effect == 4)
										casting = true;
									else if (effect == 5)
										casting = true;
									else if (effect == 6)
										casting = true;
									else if (effect == 0) {
										if (role == 0) {
											String spellMsg = StringUtil.replace(
													StringUtil.replace(LocaleStrings.localize("<0> 发动了 <1>　技能!"), "<0>", getUnitType().name), "<1>", skill.name);
											session.messageLog.addElement(spellMsg);
										}
										skillEffect = unitType.getSkillId();
										skillEffectTime = 0;
										for (int h = 0; h < targets.size(); h++) {
											((Unit) targets.elementAt(h)).addBuff(skill.recordId);
										}
									} else if (effect == 1) {
										if (role == 0) {
											String spellMsg = StringUtil.replace(
													StringUtil.replace(
															LocaleStrings.localize("<0> 发动了 <1>" + "　技能!"),
															"<0>", getUnitType().name), "<1>", skill.name);
											session.messageLog.addElement(spellMsg);
										}
										skillEffect = unitType.getSkillId();
										skillEffectTime = 0;
										for (int h = 0; h < targets.size(); h++) {
											((Unit) targets.elementAt(h)).addBuff(skill.recordId);
										}
									} else if (effect == 2) {
										if (role == 0) {
											String spellMsg = StringUtil.replace(
													StringUtil.replace(
															LocaleStrings.localize("<0> 发动了 <1>" + "　技能!"),
															"<0>", getUnitType().name), "<1>", skill.name);
											session.messageLog.addElement(spellMsg);
										}
										skillEffect = unitType.getSkillId();
										skillEffectTime = 0;
										for (int h = 0; h < targets.size(); h++) {
											Unit ally = (Unit) targets.elementAt(h);
											int maxHp = ally.getUnitType().getMaxHp();
											ally.hp = GameSession.minInt(skill.effect[1] * maxHp / 100, maxHp - ally.hp) + ally.hp;
											session.playEffectOn(ally.id, 0, 0, 9, (int) ally.posY);
										}
									}
									// Each cast counts toward the cost and clears the charge.
									skillUses++;
									skillCharge = 0;
								}
							}
						}
					}
					// Buff flag 1 prevents attacking.
					if (enemyLane != null && !BitUtil.hasFlag(buffFlags(), 1)) {
						Unit enemy;
						if (enemyLane != null && enemyLane.units.size() > 0)
							enemy = (Unit) enemyLane.units.firstElement();
						else
							enemy = null;
						Unit front = (Unit) this.lane.units.firstElement();
						if (enemy != null && mode == 1) {
							int frontHalf = session.getUnitWidth(front.getUnitType()) / 2;
							int enemyHalf = session.getUnitWidth(enemy.getUnitType()) / 2;
							Building self = getUnitType();
							int attackType = self.getAttackType();
							// The attack type doubles as how many units from the front may attack;
							// a casting effect-5 skill allows 3.
							int attackRows = casting && session.itemData[self.getSkillId()].effect[0] == 5 ? 3 : attackType;
							int reach = getUnitType().getReach();
							int enemyReach = enemy.getUnitType().getReach();
							int maxReach = reach >= enemyReach ? reach : enemyReach;
							// Reach is measured from the lane's front unit to the enemy front;
							// each eligible unit then queues mode 2 and a kind 9 attack every 8 to
							// 13 ticks.
							if (Math.abs(enemy.posX - front.posX) - frontHalf - enemyHalf < maxReach + 1 && index < attackRows) {
								attackCountdown--;
								if (attackCountdown <= 0) {
									queueDelay(2);
									commands.addElement(new int[] { 9 });
									randomizeCounter();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Order with no click point; see issueMove.
	 */
	public final void queueTargetMove(int moveKind, int targetX, int targetY) {
		issueMove(moveKind, targetX, targetY, 0, -1);
	}

	/**
	 * Sends the unit home, or searching when it has none, releases its target and returns to role
	 * 3; without clearQueue the trip is appended after what is already queued.
	 */
	public final void stop(boolean clearQueue) {
		if (clearQueue) {
			commands.removeAllElements();
		}
		if (houseTile == null) {
			seekNearestTarget();
		} else {
			queueTargetMove(0, houseTile.col, houseTile.row);
		}
		if (targetTile != null) {
			targetTile.occupants.removeElement(this);
			targetTile = null;
		}
		resetTactics();
	}

	/**
	 * Queues a kind 19 height change to height at 3 per tick.
	 */
	public final void queueSpeedChange(int height, int unused) {
		commands.addElement(new int[] { 19, height, 3 });
	}

	/**
	 * Queues a kind 6 hold of frame 0 for the given ticks.
	 */
	public final void queueCooldown(int turns) {
		commands.addElement(new int[] { 6, turns });
	}

	/**
	 * Queues kind 5, which removes the unit from session.units.
	 */
	public final void queueRetreat() {
		commands.addElement(new int[] { 5 });
	}

	/**
	 * Queues kind 4, which sets the mode to the argument and ends that tick's command processing.
	 */
	public final void queueDelay(int i) {
		commands.addElement(new int[] { 4, i });
	}

	/**
	 * Queues kind 8, showing emote i1 for 20 ticks.
	 */
	public final void queueIdleAnim(int i1, int i2) {
		commands.addElement(new int[] { 8, i1, 20 });
	}

	/**
	 * Queues kind 18, setting the type's state to 3.
	 */
	public final void queueRest(int i) {
		commands.addElement(new int[] { 18, 3 });
	}

	/**
	 * Returns the pose to draw: the forced pose first; roles 2 to 4 use pose 2 in mode 9, 8 in
	 * mode 4, direction plus 4 while carrying and the direction otherwise; roles 0 and 1 use the
	 * attack pose in mode 2, else idle; role 5 reads a named array, taking entry 4 when bit 1 is
	 * set.
	 */
	public final int getFrame() {
		int result;
		if (forcedFrame != -1) {
			result = forcedFrame;
		} else {
			Building unitType = getUnitType();
			int dir = this.direction;
			if (role != 2 && role != 3 && role != 4) {
				if (role != 0 && role != 1) {
					if (role == 5) {
						NamedIntArray poses = session.namedArrays[unitType.kind % 100];
						result = BitUtil.hasFlag(stateFlags, 1) && poses.values[4] != -1 ? poses.values[4] : poses.values[this.direction];
					} else {
						dir += 0;
						result = unitType.getPoseFrame(dir);
					}
				} else {
					result = mode == 2 ? unitType.getAttackPose() : unitType.getIdlePose();
				}
			} else if (mode == 9) {
				result = unitType.getPoseFrame(2);
			} else if (mode == 4) {
				result = unitType.getPoseFrame(8);
			} else if (GameSession.sumInts(cargo) > 0) {
				dir += 4;
				result = unitType.getPoseFrame(dir);
			} else {
				dir += 0;
				result = unitType.getPoseFrame(dir);
			}
		}
		return result;
	}

	/**
	 * Queues a kind 0 straight step to world point (tx, ty); duration is the speed kind 0 passes
	 * to steerToward.
	 */
	public final void queueStep(int tx, int ty, int duration) {
		commands.addElement(new int[] { 0, tx, ty, duration });
	}
}
