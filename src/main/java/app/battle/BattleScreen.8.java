package app.battle;

import app.data.Building;
import app.data.City;
import app.data.Hero;
import app.data2.GameSession;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.TileMap;
import app.layout.Unit;
import java.util.Vector;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.AnimationSet;
import ralrarex.android.geom.RectUtil;

/**
 * 游戏主屏：时钟推进、探险队状态与槽位命中判定。
 */
public final class BattleScreen extends BaseForm {

    public static int sharedState;

    private int frameCounter;

    /**
     * 各模式对应的两个 screenOffsets 索引 (x, y)，用于定位光标。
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
            {0, 0},
    };

    /**
     * 槽位网格（行 × 列）
     */
    private Unit[][] slotGrid;
    /**
     * 周切换时置位
     */
    private boolean bannerDone;

    private int activeIndex;

    /**
     * 游戏主状态句柄
     */
    private GameSession gameState;
    /**
     * 当前弹出的对话框
     */
    private Battler pendingDialog;

    private long lastTick2;
    private int[] commandCount = new int[1];

    private int[][][] commands;

    public int mode;
    public int cursorX2;
    public int cursorY2;

    /**
     * 切换到新模式：先定位光标，再清空计数与待处理对话框。
     */
    private void enterMode(int newMode) {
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
            placeCursor(GameSession.screenOffsets[pick], GameSession.screenOffsets[second]);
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
        if (prevWeek != gameState.stats.values[2]) bannerDone = true;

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
            int cost = gameState.totalIncome();
            if (cost > 0) {
                gameState.spendCash(cost);
                gameState.recordCharge(1, 3, cost);
                String message = StringUtil.replace(LocaleStrings.localize(
                        "\u652f\u4ed8\u4e86 <0> \u7684\u7ef4\u6301\u8d39"),
                        "<0>", formatMoney("\u4e07", cost));
                gameState.showMessage(0, message);
            }
        }
        // Only the first active squad is advanced on each tick.
        Squad squad = gameState.activeSquads.size() > 0 ? (Squad) gameState.activeSquads.firstElement() : null;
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
                int[][][] reach = gameState.map.computeReachFrom(hub.x, hub.y);
                Tile[] tiles = gameState.map.getCellsByType(32768);
                Tile[] reachable = gameState.pickTiles(tiles, reach, false);
                int offset = 0;
                for (int idx = 0; idx < squad.members.size(); idx++) {
                    int unitId = ((Integer) squad.members.elementAt(idx)).intValue();
                    Unit unit = gameState.findActivityById(unitId);
                    if (unit != null) {
                        int[] pos = gameState.spawnPoint(hub.x, hub.y);
                        unit.posX = pos[0];
                        unit.posY = pos[1];
                        unit.actionQueue.removeAllElements();
                        if (unit.counter > 0) unit.counter = 0;
                        unit.setDelay(offset);
                        unit.setPhase(1);
                        unit.setAction(3);
                        unit.setActive(false);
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
                            int[] pos2 = gameState.spawnPoint(hub.x, hub.y);
                            unit.posX = pos2[0];
                            unit.posY = pos2[1];
                            unit.homeTile = target;
                            if (target != null) target.occupants.addElement(unit);
                            gameState.spawnedUnits.addElement(unit);
                            unit.setStatus(10);
                            unit.setDelay(offset);
                            unit.setAnimation(9, 20);
                            unit.setPhase(1);
                            unit.setOrigin((int) unit.posX - 8, (int) unit.posY + 4, unit.depth());
                            unit.setDelay(20);
                            unit.actionQueue.addElement(new int[]{17});
                            unit.setAction(3);
                            if (target != null) unit.moveTo(0, target.x, target.y, 0, -1);
                            else unit.standBy();
                        }
                    }
                }
                // The squad is dropped and the phase reset to 0 only after all members and spawns
                // are placed.
                gameState.activeSquads.removeElement(squad);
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
                        AnimationSet normal = gameState.normalTable;
                        AnimationSet table = bld.hasFlag(4) ? gameState.altTable : normal;
                        squad.fuel = (squad.fuel + 1) % table.animations[gameState.buildings[squad.health].getFrame(1)].frameCount();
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
                        if (sub.triggerPct != -1 && sub.progress <= 0 && lowPct <= sub.triggerPct && sub.triggerPct < highPct) {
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
                                if (sub.triggerPct != -1) continue;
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
                    if (squad.timestamp > city.maxTimestamp) city.maxTimestamp = squad.timestamp; // 只记录最大值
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
                            gameState.sendEvent(125, gameState.map.cellNames[squad.attack][squad.range]);
                            if (squad.range == 0 && squad.attack == 0)
                                gameState.sendEvent(124, null);
                            if (!gameState.isEventDone(141) && gameState.map.unitsByType[12].size() > 0)
                                gameState.sendEvent(141, null);
                            if (done.level == 6 && !gameState.isEventDone(150))
                                gameState.sendEvent(150, null);
                            for (int k = 0; k < gameState.squads.length; k++)
                                if (gameState.squads[k].ammo == 0) {
                                    // Squad coordinates are stored at three times tile scale. For
                                    // example, food 7 gives column 2.
                                    int tileCol = gameState.squads[k].food / 3;
                                    int tileRow = gameState.squads[k].rations / 3;
                                    if (squad.range == tileCol && squad.attack == tileRow)
                                        gameState.dispatch(gameState.squads[k].health, false, null, 0);
                                }
                            resetPending();
                        } else if (squad.mode == 2) {
                            TileMap.refreshCell(gameState.map.cells[squad.attack][squad.range]);
                            if (!gameState.isEventDone(139))
                                gameState.sendEvent(139, squad.toCommand().label());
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
                                total += gameState.buildings[((Integer) squad.members.elementAt(j)).intValue()].getRange();
                            gameState.stats.values[27] = squad.health;
                            gameState.sendEvent(112, squad.toCommand().label() + "\t" + gameState.buildings[squad.health].name);
                            if (total <= gameState.stats.caps[0]) {
                                gameState.sendEvent(163, GameSession.formatThousands((long) total));
                                pendingDialog = Battler.confirm(
                                        StringUtil.replace(LocaleStrings.localize("\u652f\u4ed8<0>\n\u7ee7\u7eed\u8fdb\u884c\u63a2\u9669"), "<0>", formatMoney("\u4e07\u5143", total)),
                                        "\u662f\t\u5426");
                                // Tag 102 marks this confirm dialog.
                                pendingDialog.tag = 102;
                                findSlotOf(pendingDialog);
                            } else {
                                gameState.sendEvent(164, GameSession.formatThousands((long) total));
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
                            }
                        }
                    } else {
                        findSlotOf(Battler.create(5));
                        refreshView();
                        handled = true;
                        gameState.activeSquads.removeAllElements();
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
                    String logLine = label + "\t" + gameState.buildings[squad.health].name + "\t" + gameState.stats.labels[0];
                    city.unlocked = true;
                    gameState.selectedCity = city.recordId;
                    // busyFlag is held at 1 for the dispatches below and cleared before the
                    // values[26] update.
                    gameState.busyFlag = 1;
                    boolean handled;
                    if (!city.hasFlag(4)) gameState.sendEvent(112, logLine);
                    if (city.upkeepTable.length > 0)
                        gameState.dispatch(city.upkeepTable, false, logLine, 0);
                    // This branch runs only when rewardTable is non-empty and affordable. An empty
                    // or unaffordable table takes the else branch.
                    if (!(city.rewardTable.length > 0 ? !gameState.canAfford(city.rewardTable) : true)) {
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
                            gameState.sendEvent(107, label2);
                            pendingDialog = new Battler(35);
                            pendingDialog.tag = 100;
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
                    for (n = 0; n < GameSession.neighborOffsets.length; n++) {
                        int nx = spawnTiles[k].x + GameSession.neighborOffsets[n][0];
                        int ny = spawnTiles[k].y + GameSession.neighborOffsets[n][1];
                        if (gameState.map.inBounds(nx, ny) && gameState.map.cells[ny][nx].unitHasFlag(16384)) break;
                    }
                    if (n == GameSession.neighborOffsets.length) {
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
        int originX = (Screen.width() - 240) / 2;
        int originY = (Screen.height() - 240) / 2;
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
}
