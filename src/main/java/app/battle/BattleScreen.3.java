package app.battle;

import app.game.ItemBoardScreen;
import app.data.Building;
import app.data.Hero;
import data.Tile;
import entity.Cell;
import entity.Effect;
import app.layout.Unit;
import app.data2.GameSession;
import ralrarex.android.anim.Easing;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.flip.FlipUtil;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;

/** 战斗画面：背景、单位与效果、配置网格以及指令面板的绘制。 */
public final class BattleScreen extends BaseForm {

	public static int bestScore = 0;
	public static int bestTurn = 0;
	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private int focusIndex2;
	private Dialog pendingDialog;
	private int frameCounter;
	private int fieldCount;
	private int cursorCol;
	private int cursorRow;
	private Unit[][] slotGrid;
	private int[] dragFrom;
	private int layoutMode;
	private Hero currentStage;
	private int activeIndex;
	private int animTick;
	private Unit hoverUnit2;
	private Cell focusCell;
	private int arrivalStep;
	private int anchorX;
	private OffscreenBuffer canvasView;
	private int leftSlot;
	private int arrangeSeed;
	private boolean animating;
	private int actionState;
	private int gridCursorCol;
	private int flagsHigh;
	private Unit[][] enemySlotGrid;
	private Unit heldUnit;
	public int mode;
	public int cursorY2;
	public int actionFlag;
	public int cursorX3;
	public int cursorY3;
	public long lastTick2;
	public int effectFrame;
	private int fieldIndex;
	private GameSession gameState;
	private GameCanvas input2;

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
				viewWidth = Display.width();
				viewHeight = Display.height();
				step = 1;
				g.setColor(Canvas2.rgb(7, 23, 34));
				g.fillRect(0.0F, 0.0F, viewWidth, viewHeight);
				g.setColor(Canvas2.rgb(34, 94, 141));
				g.fillRect(0.0F, 0.0F, viewWidth, viewHeight / 2);
				// Offsets that centre the 240-pixel-wide layout, for example a 320 by 240 display
				// gives xBase 40 and yBase 0.
				int xBase = (Display.width() - 240) / 2;
				int yBase = (Display.height() - 240) / 2;
				// Origin x stays 0 here so the top strip covers the full display width before the
				// shift to xBase.
				g.setOrigin(0, yBase);
				GameSession.tileImage(g, 0, 0, viewWidth, -1, this.gameState.uiSprites.sprites[2], 0, -1, -1, -1, -1);
				this.gameState.uiSprites.drawFrame(g, 0.0F, 146.0F, 2, 1);
				// On wide displays a second frame is placed at the right edge and the middle strip
				// is tiled between them; at width 320 the frame sits at x 80 and the strip spans
				// 12 to 308.
				if (viewWidth > 240) {
					this.gameState.uiSprites.drawFrame(g, viewWidth - 240, 146.0F, 2, 1);
					GameSession.tileImageClipped(g, 12, 146, viewWidth - 24, -1, this.gameState.uiSprites.sprites[2], 1, 0, 12, -1, 108, -1);
				}
				/* 绘制标题(阶段名与层数) */
				g.setOrigin(xBase, yBase);
				step = 2;
				String subLv = this.currentStage.name;
				if (subLv.length() == 0 && this.gameState.stages[this.activeIndex].info != null) {
					subLv = this.gameState.stages[this.activeIndex].info.getName();
				}
				if (this.currentStage.hasFlag(1)) {
					subLv = subLv
							+ " "
							+ StringUtil.replace(LocaleStrings.get("<0>\u5c42"), "<0>", String
									.valueOf(this.gameState.progress.values[0x22] + 1));
				}
				g.setColor(Canvas2.rgb(255, 255, 255));
				g.drawText("- " + subLv + " -", 240 / 2, 12, 2);
				step = 3;
				if (this.mode == 3) {
					/* 绘制画面按键的说明 */
					step = 4;
					this.gameState.uiSprites.drawFrame(g, 7, 163, 6, 0);
					this.gameState.uiSprites.drawFrame(g, 233, 163, 6, 1);
					step = 5;
					if (LocaleStrings.isLocalized()) {
						this.gameState.uiSprites.drawFrame(g, 37, 155, 7, 0);
						this.gameState.uiSprites.drawFrame(g, 217, 155, 7, 0);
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
					int n_lc = this.gameState.logLines.size() - n_TEXT_LINE_MAX;
					if (n_lc < 0) {
						n_lc = 0;
					}

					step = 8;
					for (int i = 0; i < n_TEXT_LINE_MAX; i++) {
						int idx = i + n_lc;
						if (idx < this.gameState.logLines.size()) {
							g.setColor(Canvas2.rgb(255, 255, 255));
							g.drawTextLine(FontSpec.parse("10,,+1"), (String) this.gameState.logLines.elementAt(idx), 240 / 2, 172 + 4 + i * 14, 2);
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
						x = 600;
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
				Sprite.resetCache();
				g.resetState();
				step = 13;
				// Entries added by addPathStep from here on are only drawn when renderCommands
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
						unit.update();
						step = 17;
						int x = unit.getX();
						int y = unit.getY();
						SpriteSet gf = unit.getSpriteSet();
						int ds = unit.currentFrame();
						step = 18;
						boolean isEnemy = unit.side == 1 ? true : false;
						boolean weaponDirAdjust = false;
						if (unit.upperMarkTurns() > 0) {
							weaponDirAdjust = true;
						}
						boolean equipHelmetAdj = false;
						if (unit.lowerMarkTurns() > 0) {
							equipHelmetAdj = true;
						}
						step = 19;
						Sprite sprite = gf.sprites[ds];
						// The modulo keeps the frame inside the sprite's frame count, however far
						// animFrame has run.
						int frame = unit.animFrame % gf.sprites[ds].frameCount();
						int[][] parts = sprite.parts(frame);
						/* 计算朝向 */
						step = 20;
						// Enemies face -1 and the player side +1; flipped units invert this, and
						// it moves the upper mark 5 pixels in the facing direction.
						int facing = isEnemy ? -1 : 1;
						if (unit.flipped) {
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
						if (unit.emoteIndex != -1) {
							int convertHeightY = (int) (unit.height);
							addPathStep(0, i, y + 143 + 60, 8, unit.emoteIndex, x + 120,
									y + 143 - 16 - convertHeightY);
						}
						/* 阴影 */
						step = 28;
						// Flipped units get no shadow.
						if (!unit.flipped) {
							addPathStep(9, i, y + 143 - 1, 0, 0, x + 120, y + 143);
						}

						/* 技能图标的弹出显示 */
						step = 29;
						if (unit.skillPopup != -1) {
							int convertHeightY = (int) (unit.height);
							// This entry passes popupTimer where other entries pass the unit
							// index. The timer grows once per drawn frame and the popup is cleared
							// once it passes 16.
							addPathStep(7, unit.popupTimer, y + 143 + 5, 11,
									this.gameState.skills[unit.skillPopup].iconIndex, x + 120,
									y + 143 - 25 - convertHeightY);
							unit.popupTimer += 1;
							if (unit.popupTimer > 16) {
								unit.skillPopup = -1;
							}
						}
					}

					step = 30;
					for (int k = 0; k < this.gameState.effects.size(); k++) {
						Effect effect = (Effect) this.gameState.effects
								.elementAt(k);
						step = 31;
						Tile ef = this.gameState.effectTypes[effect.typeIndex];
						step = 32;
						int x = (int) effect.x;
						int y = (int) effect.y;
						x += 120;
						y += 143;
						int[] pt = this.gameState.effectSprites.sprites[ef.spriteIndex].frameRect(effect.frame, 0);

						int iRndTick = effect.frame;
						addPathStep(10, k, y, ef.spriteIndex, iRndTick, x, y - (int) effect.height);

						if (ef.hasShadow) {
							g.setColor(Canvas2.rgb(0x1e, 0x3c, 0x1e));
							// Drawn straight to g rather than registered, so this one-pixel ground
							// line lies under everything renderCommands draws later.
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
											+ (int) s.offsetX;
									py = py
											+ (int) s.offsetY;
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
					this.gameState.drawOverlay(g, 0 - 120, 0 - 143);

					/* 一方全灭时显示结果 */
					step = 35;
					int n_max = 100;
					int n_anim_time = 20;
					int n_anim_start = n_max;
					int n_anim_end = 100;
					if (this.gameState.leftUnits.size() == 0 || this.gameState.rightUnits.size() == 0) {

						boolean leftEmpty = false;
						if (this.gameState.leftUnits.size() == 0) {
							leftEmpty = true;
						}
						// If both sides are empty, leftEmpty ends up false and frame 0 is shown.
						if (this.gameState.rightUnits.size() == 0) {
							leftEmpty = false;
						}
						// Starts 24 pixels above the top of the display, whatever the current
						// origin is.
						int from = -24 - g.originY();
						int to = n_anim_end;
						int y = Easing.ease(from, to, n_anim_time, animTick, n_anim_start);
						g.setColor(Canvas2.rgb(255, 255, 255));
						// Shown steadily before tick 20 and from tick 40 on; in between it blinks,
						// five ticks on and five off.
						if (animTick < 20 || animTick >= 40 || (animTick % 10 < 5)) {
							this.gameState.resultSprites
									.drawFrame(g, 120.0F, y, 15, leftEmpty ? 1 : 0);
						}

					}
					step = 36;
					if (viewWidth > 240) {
						/* 左右两侧的装饰 */
						this.gameState.uiSprites.drawFrame(g, -160.0F, -46.0F, 12, 0);
						this.gameState.uiSprites.drawFrame(g, 240.0F, -46.0F, 12, 1);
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
										unit.currentFrame(), 0, x, y);

							}
						}
					}

					step = 38;
					ItemBoardScreen.placeItemWithData(
							g,
							22,
							0,
							0,
							viewWidth,
							viewHeight,
							0,
							FlipUtil.packPair(1, 1));
					this.processPending(0);
					this.renderCommands(g);
					if (viewWidth > 240) {
						/* 左右两侧的装饰 */
						this.gameState.uiSprites.drawFrame(g, -160.0F, -46.0F, 12, 0);
						this.gameState.uiSprites.drawFrame(g, 240.0F, -46.0F, 12, 1);
					}

					/* 移动来源的标记 */
					step = 39;
					if (this.dragFrom != null) {
						int x = p
								- (this.dragFrom[1] * 15 + this.dragFrom[0] * 50);
						// The source marker uses dragFrom[1] as the row and dragFrom[0] as the
						// column, with a fixed offset where the cursor bobs.
						int y = 143 - this.dragFrom[1] * 24 - 20 + 10;
						this.gameState.cursorSprite.drawAt(g, x, y, 0x4b);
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
						this.gameState.cursorSprite.drawAt(g, x, y, 0x4b);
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
						ItemBoardScreen.placeItemOfType(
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
						ItemBoardScreen.placeItemOfType(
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
						ItemBoardScreen.placeItemOfType(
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

						Building b = unit.getData();
						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-16,+1"), "\u540d\u5b57", 30, 183);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontText(FontSpec.parse("10,-10,+1"), b.name, 60, 183);
						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-8,+1"), "\u4f53\u529b", 160, 183);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
								.valueOf(b.hp),
								208, 183, 4);

						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6280\u80fd", 33, 183 + 16);
						int sk = b.skillIndex();
						String name = sk != -1 ? this.gameState.skills[sk].name
								: "-------";
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontText(FontSpec.parse("10,-10,+1"), name, 60,
								183 + 16);
						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-8,+1"), "\u653b\u51fb", 160,
								183 + 16);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
								.valueOf(b.attack()),
								208, 183 + 16, 4);

						if (b.itemIndex != -1
								&& this.gameState.items[b.itemIndex].sortOrder[3] > 0) {
							g.setColor(Canvas2.rgb(60, 100, 200));
							g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6355\u83b7", 33,
									183 + 16 * 2);
							g.setColor(Canvas2.rgb(60, 200, 100));
							String free = b.used ? "\u4f7f\u7528\u5b8c\u6210"
									: "\u672a\u4f7f\u7528";
							g.drawFontText(FontSpec.parse("10,,+1"), free, 60,
									183 + 16 * 2);
						}
						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-8,+1"), "\u9632\u5fa1", 160,
								183 + 16 * 2);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
								.valueOf(b.defense()),
								208, 183 + 16 * 2, 4);
					}

					g.setColor(Canvas2.rgb(255, 255, 255));

					/* 移动中显示提示 */
					if (this.heldUnit != null && this.dragFrom != null) {
						String name = LocaleStrings
								.get("\u5c06<0>\u79fb\u52a8\u5230\u54ea\u91cc");
						name = StringUtil
								.replace(name, "<0>",
										this.gameState.unitTypes[this.heldUnit.typeId]
												.name);

						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawText(name, 240 / 2, 24, 2);
					}

				}
				else if (this.mode == 8) {
					/* 敌方配置画面 */
					step = 43;
					// Each step of actionState scrolls the enemy grid by one 50-pixel column.
					int p = 100 - this.actionState * 50;
					for (int i = 0; i < this.enemySlotGrid.length; i++) {

						for (int j = 0; j < this.enemySlotGrid[i].length; j++) {

							// Enemy slots run rightward from p, mirroring the player grid.
							int x = p + (i * 15 + j * 50);
							int y = 143 - i * (50 / 2 - 1) - 5;

							/* 登记触摸区域 */
							ItemBoardScreen.placeItemOfType(g,
									6, x - 25,
									y - 22, 50, 24, i << 8 | j
											| 0x20000);

							/* 绘制圆环 */
							int[] colors = (this.gridCursorCol == j && this.flagsHigh == i)
									? new int[] { Canvas2.rgb(0, 93, 231), Canvas2.rgb(68, 177, 255) }
									: new int[] { Canvas2.rgb(231, 93, 0), Canvas2.rgb(255, 177, 68) };
							g.setColor(colors[0]);
							g.fillOval(x - 15, y - 4, 29, 4);
							g.setColor(colors[1]);
							g.fillOval(x - 15 + 1, y - 4 + 1, 27, 2);

							/* 渲染单位本身 */
							if (this.enemySlotGrid[i][j] != null) {

								Unit unit = this.enemySlotGrid[i][j];
								addPathStep(1, this.gameState.units.indexOf(unit), y,
										unit.currentFrame(), 0, x, y);
							}
						}
					}

					step = 44;
					this.processPending(0);
					this.renderCommands(g);
					step = 45;
					if (viewWidth > 240) {
						/* 左右两侧的装饰 */
						this.gameState.uiSprites.drawFrame(g, -160.0F, -46.0F, 12, 0);
						this.gameState.uiSprites.drawFrame(g, 240.0F, -46.0F, 12, 1);
					}
					/* 光标 */
					int x = this.flagsHigh
							* 15 + this.gridCursorCol * 50 + p;
					int y = 143 - this.flagsHigh * 24 - 20 + frameCounter / 2 % 8 - 5;
					this.gameState.cursorSprite.drawAt(g, x, y, 0x4b);

					/* 信息栏 */
					step = 46;
					// flagsHigh and gridCursorCol must be valid grid indices, since nothing here
					// bounds-checks them.
					if (this.enemySlotGrid[this.flagsHigh][this.gridCursorCol] != null) {
						Unit unit = this.enemySlotGrid[this.flagsHigh][this.gridCursorCol];

						Building b = unit.getData();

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
								.valueOf(b.hp),
								208, 183, 4);

						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-16,+1"), "\u6280\u80fd", 33,
								183 + 16);
						int sk = b.skillIndex();
						String name = sk != -1 ? this.gameState.skills[sk].name
								: "-------";
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontText(FontSpec.parse("10,-10,+1"), name, 60,
								183 + 16);

						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-8,+1"), "\u653b\u51fb", 160,
								183 + 16);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
								.valueOf(b.attack()),
								208, 183 + 16, 4);
						if (b.unitTypeIndex != -1
								&& this.gameState.unitTypes[b.unitTypeIndex]
										.randomizeCounter()) {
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
							String free = s[b.sizeClass];
							g.setColor(Canvas2.rgb(255, 255, 255));
							g.drawFontText(FontSpec.parse("10,-10,+1"), free, 60,
									183 + 16 * 2);
						}
						g.setColor(Canvas2.rgb(60, 100, 200));
						g.drawFontText(FontSpec.parse("10,-8,+1"), "\u9632\u5fa1", 160,
								183 + 16 * 2);
						g.setColor(Canvas2.rgb(255, 255, 255));
						g.drawFontTextAligned(FontSpec.parse("10,+16,+1"), String
								.valueOf(b.defense()),
								208, 183 + 16 * 2, 4);
					}

					step = 47;

					/* 在原点(0,0)下登记滚动条区域，然后还原原点 */
					{
						int SCB_C, SCB_S;
						// The saved origin is added to the area's position so it lands in the same
						// place once the origin is zeroed; the original origin is restored
						// afterwards.
						SCB_C = g.originX();
						SCB_S = g.originY();

						g.setOrigin(0, 0);

						ItemBoardScreen.placeItemWithData(
								g,
								23,
								SCB_C + 5,
								SCB_S + 174,
								230,
								3,
								768 * 1024,
								FlipUtil.pack(new int[] {
										enemySlotGrid[0].length,
										1, 768 * 1024 }));

						g.setOrigin(SCB_C, SCB_S);
					}

				} else if (this.mode == 9) {
					if (viewWidth > 240) {
						/* 左右两侧的装饰 */
						this.gameState.uiSprites.drawFrame(g, -160.0F, -46.0F, 12, 0);
						this.gameState.uiSprites.drawFrame(g, 240.0F, -46.0F, 12, 1);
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
}
