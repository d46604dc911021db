/*
 * Builds and drives a board of buttons, arrows, sliders and scroll bars drawn over the game. It
 * also renders the whole task stack into an offscreen buffer that is scaled onto the screen.
 * Static newSprite helpers route through the singleton's buildSprite, which draws a widget on the
 * given canvas and then registers a hit-area sprite; that area is widened by per-type margins,
 * clamped, scaled and split against overlapping linked sprites. handleEvent maps actions on those
 * sprites to values stored in the top task through getLevel and applyItemEffects, keyed by the
 * high 16 bits of an item id. drawOverlay adds link and full-screen helper sprites and pulses a
 * highlight around rectangles that buildSprite recorded in elems during the same frame.
 */
package app.game;

import android.graphics.Bitmap;
import android.os.Environment;

import app.battle.BaseForm;
import app.battle.BattleScreen;
import app.battle.Dialog;
import app.battle.FrameLimiter;
import app.battle.LineupForm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.data.DataArchive;
import ralrarex.android.data.ItemTable;
import ralrarex.android.flip.Battler;
import ralrarex.android.flip.Callback;
import ralrarex.android.flip.GameEvent;
import ralrarex.android.flip.Job;
import ralrarex.android.flip.Sprite;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Viewport;

/**
 * Singleton held in the static field id; every static helper dereferences it, so getInstance must
 * have run before any of them is called.
 */
public final class ItemBoardScreen extends Callback {
	private static ItemBoardScreen id;

	private OffscreenBuffer renderBuf;
	private Canvas2 renderCanvas;

	/**
	 * Decoded button atlases, one per name in imagesFN, filled by loadButtonImages; drawSprite and
	 * addEffect index it by the first column of an spdata row, so it must be loaded before any
	 * frame is drawn.
	 */
	private static OffscreenBuffer[] items;
	private Viewport viewport;
	 /**
	  * Nominal width of each atlas in source units. Dividing the decoded bitmap's width by it
	  * gives the ratio that scales spdata source rectangles to the real image; a 256-pixel-wide
	  * atlas gives ratio 2.
	  */
	 private static int[] sp = {128};
	  /**
	   * One row per drawable frame: atlas index, x and y draw offsets (applied at 0.75 scale),
	   * then source x, y, width and height in nominal units. Rows 8, 9 and 10 are the left, middle
	   * and right pieces of the highlight that drawOverlay stretches.
	   */
	  private static int[][] spdata = { { 0, -5, -8, 0, 57, 15, 20 }, { 0, -4, -8, 15, 57, 15, 20 }, { 0, -9, -12, 31, 57, 20, 26 }, { 0, -6, -12, 52, 57, 20, 26 }, { 0, -11, -11, 1, 85, 22, 21 }, { 0, -11, -11, 24, 85, 22, 21 },
		    { 0, -14, -14, 47, 85, 28, 28 }, { 0, -14, -14, 76, 85, 28, 28 }, { 0, 0, 0, 70, 1, 7, 26 }, { 0, 0, 0, 78, 1, 8, 26 }, { 0, 0, 0, 87, 1, 7, 26 }, { 0, -2, -13, 73, 57, 9, 23 } };
	 /**
	  * Indexed by sprite type. The first four columns widen a hit area to the left, right, top and
	  * bottom. Column 4 set to 1 makes sprites of that type link to their own type when overlaps
	  * are split, and column 5 set to 1 clamps the area to the screen. For type 1 the area grows
	  * 120 units left, right and up, and 20 down.
	  */
	 private static int[][] params ={ { 10, 10, 10, 10, 1, 1 }, {
			    120, 120, 120, 20, 1, 1 }, {
			    15, 15, 10, 10, 1, 1 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    0, 0, 0, 0, 0, 1 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    40, 40, 10, 10, 1, 1 }, {
			    40, 40, 10, 10, 1, 1 }, {
			    240, 240, 10, 10, 1, 1 }, {
			    0, -10, 3, 3, 1, 1 }, {
			    20, 20, 0, 0, 0, 1 }, {
			    0, 0, 0, 0, 0, 0 }, {
			    2, 25, 0, 0, 0, 1 }, {
			    20, 20, 0, 0, 0, 1 }, {
			    0, 0, 0, 0, 0, 1 }, {
			    0, 0, 0, 0, 0, 1 }, {
			    0, 0, 0, 0, 1, 1 },
			    {0, 0, 0, 0, 0, 0 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    0, 0, 0, 0, 1, 1 }, {
			    0, 0, 0, 0, 0, 1 }, {
			    0, 0, 20, 20, 0, 1 } };
	  private EffectManager effectManager;
	  /**
	   * Key of the sprite whose rectangle is highlighted, compared with ItemTable.makeKey(type,
	   * itemId); -1 means none.
	   */
	  private long uid;
	  /**
	   * Rectangles {0, x, y, width, height} recorded by buildSprite and consumed, then cleared, by
	   * drawOverlay, so they only show when both run in the same frame.
	   */
	  private Vector elems = new Vector<>();
	  // vertical scroll bar position and length
	  private int[] margin;
	  // horizontal scroll bar position and length
	  private int[] hMargin;
	  protected IApplication app;
	  private GameCanvas spriteRenderer;
	  /**
	   * Drives the highlight pulse phase; advanced once per highlighted rectangle drawn.
	   */
	  private int frame;
	  private static String[] imagesFN = { "buttoneffect.png" };
	  /**
	   * Task stack; peekTask is the task whose values getLevel reads and applyItemEffects writes.
	   */
	  private FrameLimiter stateManager;

	 /**
	  * Set at the end of renderFrame from shotAsked, so the save at the top of the following
	  * renderFrame reads a buffer that already holds a finished frame.
	  */
	 private boolean go;
	 /** A screenshot was asked for: go is set once the next frame is drawn, which it saves */
	 private boolean shotAsked;
	  /**
	   * Text handed to the UI handler runnables after a screenshot attempt.
	   */
	  String statusMessage;
	  /**
	   * Zero saves a full-screen composite; any other value saves the raw buffer resized to that
	   * percentage.
	   */
	  private int scalePercent;
	  /**
	   * Optional fixed file name for screenshots; when null, a timestamp name is built.
	   */
	  private String path;
	  /**
	   * Pulls the shared singletons. uid starts at -1 so nothing is highlighted, and margin and
	   * hMargin are two-slot buffers reused by every scroll-bar draw to return the thumb offset
	   * and length.
	   */
	  private ItemBoardScreen() {

		this.app = IApplication.getInstance();
		setBaseSize(this.app.getBaseWidth());
		this.spriteRenderer = GameCanvas.getInstance();
		this.effectManager = EffectManager.getInstance();
		this.stateManager = FrameLimiter.getInstance();
		this.viewport = new Viewport();

		this.margin = new int[2];
		this.hMargin = new int[2];
		this.uid = -1L;
		this.frame = 0;
	  }

	/**
	 * Builds a full-screen, canvas-less hit area of type 4 with id 22, attached to s and sized by
	 * getScaledWidth and getScaledHeight.
	 */
	public static Sprite newSprite(int type, int itemId, Battler s) {
		return id.buildSprite(null, 4, 0, 0, id.getScaledWidth(), id.getScaledHeight(), 22, s);
	  }

	public static Sprite newSprite(int itemId, Battler s) {
		return id.buildSprite(null, 2, 0, 0, id.getScaledWidth(), id.getScaledHeight(), 0, s);
	  }

	  /**
	   * Thin wrappers over buildSprite; with a non-null canvas the widget is drawn and its
	   * rectangle is taken relative to the canvas origin.
	   */
	  public static Sprite newSprite(Canvas2 c, int itemId, int x, int y, int p, int q) {
		return id.buildSprite(c, 2, x, y, p, q, 0, null);
	  }

	  public static Sprite newSprite(Canvas2 c, int type, int x, int y, int p, int q, int itemId)
	  {
	    return id.buildSprite(c, type, x, y, p, q, itemId, null);
	  }

	  public static Sprite newSprite(Canvas2 c, int type, int x, int y, int p, int q, int itemId, Battler s)
	  {
	    return id.buildSprite(c, type, x, y, p, q, itemId, s);
	  }

	/**
	 * Same as the overload below, with itemId fixed to 1 and no battler data.
	 */
	public static Sprite newSprite(Canvas2 c, int itemId, int p, int q, ralrarex.android.ui.Sprite grid, int k, int s) {
		return newSprite(c, 1, p, q, grid, k, s, null);
	  }

	/**
	 * Places a sprite inside a cell of grid: getBounds(k) returns an offset and size added to p
	 * and q. For types 1 and 18 a background frame is drawn first, chosen by unlock state and
	 * whether k is 3. itemId is passed on as the sprite type and s as its item id, and the
	 * returned sprite's position includes the canvas origin when a canvas is given.
	 */
	public static Sprite newSprite(Canvas2 c, int itemId, int p, int q, ralrarex.android.ui.Sprite grid, int k, int s, Battler sb) {
		int[] d = grid.getBounds(k);

		if (c != null) {
			switch (itemId) {
			case 1:
			case 18:
				if (id.isUnlocked(itemId, s))
					id.drawSpriteFrame(c, p, q, k == 3 ? 2 : 3);
				else {
					id.drawSpriteFrame(c, p, q, k == 3 ? 0 : 1);
				}
			}
		}

		Sprite u = id.buildSprite(c, itemId, p + d[0], q + d[1], d[2], d[3], s, sb);

		if (u == null) {
			u = null;
		} else {
			if (c == null)
				u.setPosition(p, q, k);
			else {
				u.setPosition(c.getX() + p, c.getY() + q, k);
			}
		}

		return u;
	  }

	/**
	 * Draws the widget for type on c when c is not null, then builds and registers its hit-area
	 * sprite through addBoardSprite. Drawing may move x, y, width and height onto the part that
	 * should react, such as a scroll thumb or slider knob. Returns null when another task is
	 * stacked over the current one (unless both are open dialogs with id 4), when s carries flag
	 * 0x40, or when hitAreasEnabled is false.
	 */
	private Sprite buildSprite(Canvas2 c, int type, int x, int y, int width, int height, int itemId, Battler s) {
		if (c != null) {
			// Types 21 and 20 draw arrow frames 15 units inside the right or left edge, centred
			// vertically; unlocked items use frames 6 and 7, locked ones 4 and 5.
			if (type == 21)
			{
				if (isUnlocked(type, itemId)) {
					drawSpriteFrame(c, x + width - 15, height / 2 + y, 6);
				}
				else {
					drawSpriteFrame(c, x + width - 15, height / 2 + y, 4);
				}
			} else if (type == 20)
			{
				if (isUnlocked(type, itemId)) {
					drawSpriteFrame(c, x + 15, height / 2 + y, 7);
				}
				else
					drawSpriteFrame(c, x + 15, height / 2 + y, 5);
			} else if (type == 19) {
				// slider track and knob
				int val = (height - 4) / 2 + y;
				c.setColor(30, 30, 30);
				c.fillRect(x + 1, val, width - 2, 4.0F);
				c.fillRect(x, val + 1, width, 2.0F);
				// Knob spacing: s.rectOverride[4] holds the number of positions, so a 102-wide
				// track with 11 positions gives step 10, and level 3 puts the knob 30 units in.
				int step = (width - 2) / (s.rectOverride[4] - 1);
				drawSpriteFrame(c, getLevel(itemId) * step + x, val + 2, 11);
				// The hit area shrinks to a 32-wide band around the knob, starting 15 units left
				// of it.
				x = getLevel(itemId) * step + x - 15;
				width = 32;
			} else if (type != 12 && type != 14 && type != 15) {
				if (type == 23)
				{
					// horizontal scroll bar
					int total = s.counts[0];
					int visible = s.counts[1];
					boolean focused = isSelected(type, itemId);
					int m2 = getLevel(itemId);
					// k3 is the last index, raised to visible - 1 so short lists still get a
					// full-length thumb; the thumb's start and length are the level and the
					// visible count as fractions of k3 + 1 slots.
					int k3 = total - 1;
					if (k3 < visible - 1) {
						k3 = visible - 1;
					}
					c.setColor(Canvas2.rgb(78, 85, 205));
					c.fillRect(x, y + 1, width - 2, 1.0F);
					c.setColor(Canvas2.rgb(53, 23, 216));
					c.fillRect(x, y, 1.0F, height);
					c.setColor(Canvas2.rgb(53, 23, 216));
					c.fillRect(x - 1 + width - 2, y, 1.0F, height);

					if (k3 < 0) {
						k3 = 0;
					}
					// With width 100, 10 items, 4 visible and level 3, the thumb starts 30 in and
					// is 40 long.
					int x0 = x + m2 * width / (k3 + 1);
					int w0 = visible * width / (k3 + 1);
					if (x0 + w0 > x + width) {
						w0 = width - x0;
					}

					int[] margin1;
					if (w0 <= 0) {
						margin1 = null;
					} else {
						int color;
						// Only a focused bar whose list is longer than the window turns orange.
						if ((focused) && (k3 > visible))
							color = Canvas2.rgb(240, 130, 0);
						else
							color = Canvas2.rgb(53, 23, 216);
						c.setColor(color);
						c.fillRect(x0, y, w0, height);
						c.setColor(color);
						c.fillRect(x0, y, 1.0F, 1.0F);
						c.fillRect(x0, y + height - 1, 1.0F, 1.0F);
						c.fillRect(x0 + w0 - 1, y, 1.0F, 1.0F);
						c.fillRect(x0 + w0 - 1, y + height - 1, 1.0F, 1.0F);

						// The thumb offset and length go back through the shared hMargin buffer.
						this.hMargin[0] = x0;
						this.hMargin[1] = w0;
						margin1 = this.hMargin;
					}

					if (margin1 != null) {
						// While the bar is focused and scrollable, flag 0x24 is set on s; it
						// includes the 0x20 bit that later skips screen clamping, so the 2000-unit
						// band set here survives. stepX is thumb travel per item: (100 - 40) / (10
						// - 4) = 10 in the example above. A single-item window stores the bar
						// rectangle in rectOverride instead.
						if ((focused) && (total - visible > 0)) {
							s.flags |= 0x24;

							if (visible == 1)
								s.rectOverride = new int[] { x, y, width, height, total, 0 };
							else
								s.stepX = (width - margin1[1]) / (total - visible);
							x = -1000;
							width = 2000;
						} else {
							// Unfocused, only the thumb itself is hit-testable.
							x = margin1[0];
							height = 5;
							width = margin1[1];
						}
					}
				}
			} else {
				// vertical scroll bar
				int total = s.counts[0];
				int visible = s.counts[1];
				boolean focused = isSelected(type, itemId);
				int[] margin1;

				// Type 15 delegates drawing to LineupForm.drawScrollBar. Types 12 and 14 are drawn
				// here: 12 as a track one unit wider on each side, 14 over a light backing
				// rectangle.
				if (type != 12 && type != 14) {
					margin1 = LineupForm.drawScrollBar(c, x, y, height, getLevel(itemId), total - 1, visible, focused);
				} else {
					int m2 = getLevel(itemId);
					int k3 = total - 1;
					int oy = type == 12 ? 0 : 1;

					if (k3 < visible - 1) {
						k3 = visible - 1;
					}

					int width1;
					int x0;
					if (oy == 0) {
						width1 = width + 2;
						x0 = x - 1;
					} else {
						width1 = width;
						x0 = x;
					}

					if (oy == 0) {
						c.setColor(Canvas2.rgb(78, 85, 205));
						c.fillRect(width1 / 2 + x0, y, 1.0F, height - 2);
						c.setColor(Canvas2.rgb(53, 23, 216));
						c.fillRect(x0, y, width1, 1.0F);
						c.setColor(Canvas2.rgb(53, 23, 216));
						c.fillRect(x0, y - 1 + height - 2, width1, 1.0F);
					} else {
						c.setColor(Canvas2.rgb(97, 169, 255));
						c.fillRect(x0, y - 1, width1 + 2, height + 2);
						c.setColor(Canvas2.rgb(78, 85, 205));
						c.fillRect(width1 / 2 + x0, y, 1.0F, height - 2);
						c.setColor(Canvas2.rgb(53, 23, 216));
						c.fillRect(x0, y, width1, 1.0F);
						c.setColor(Canvas2.rgb(53, 23, 216));
						c.fillRect(x0, y - 1 + height - 2, width1, 1.0F);
					}

					if (k3 < 0) {
						k3 = 0;
					}

					// Thumb math as for the horizontal bar: height 100, 10 items, 4 visible and
					// level 3 give y0 = y + 30 and h0 = 40.
					int y0 = y + m2 * height / (k3 + 1);
					int h0 = visible * height / (k3 + 1);

					if (y0 + h0 > y + height) {
						h0 = height - y0;
					}

					if (h0 <= 0) {
						margin1 = null;
					} else {
						int color;
						int favc;
						// Type 12 highlights only when focused with more items than visible; type
						// 14 highlights whenever focused and otherwise uses a lighter colour for
						// its corner pixels.
						if (oy == 0)
						{
							if ((focused) && (k3 > visible))
								color = Canvas2.rgb(240, 130, 0);
							else {
								color = Canvas2.rgb(53, 23, 216);
							}

							favc = color;
						} else if (oy == 1) {
							if (focused) {
								color = Canvas2.rgb(240, 130, 0);
								favc = Canvas2.rgb(240, 130, 0);
							} else {
								color = Canvas2.rgb(53, 23, 216);
								favc = Canvas2.rgb(78, 85, 205);
							}
						} else {
							color = 0;
							favc = 0;
						}

						c.setColor(color);
						c.fillRect(x0, y0, width1, h0);
						c.setColor(favc);
						c.fillRect(x0, y0, 1.0F, 1.0F);
						c.fillRect(x0 + width1 - 1, y0, 1.0F, 1.0F);
						c.fillRect(x0, y0 + h0 - 1, 1.0F, 1.0F);
						c.fillRect(x0 + width1 - 1, y0 + h0 - 1, 1.0F, 1.0F);

						this.margin[0] = y0;
						this.margin[1] = h0;
						margin1 = this.margin;
					}
				}

				if (margin1 != null) {
					// Same focus rule as the horizontal bar. A 125-wide, 2000-tall band starting
					// 30 units left of the bar follows the drag, and stepY is thumb travel per
					// item; an unfocused bar keeps only a 5-wide strip over the thumb.
					if ((focused) && (total - visible > 0)) {
						s.flags |= 0x24;

						if (visible == 1)
							s.rectOverride = new int[] { x, y, width, height, 0, total };
						else
							s.stepY = (height - margin1[1]) / (total - visible);
						x -= 30;
						y = -1000;
						width = 125;
						height = 2000;
					} else {
						y = margin1[0];
						width = 5;
						height = margin1[1];
					}
				}
			}
		}

		// When another task sits above the current one, only stacked open dialogs with id 4 keep
		// hit areas; the Dialog casts run only after both ids are checked to be 4.
		if (this.stateManager.currentTask() != this.stateManager.peekTask())
		{
			Task t0 = this.stateManager.peekTask();
			Task t1 = this.stateManager.currentTask();
			if ((t0.getId() != t1.getId()) || (t0.getId() != 4) || (!((Dialog) t0).isOpen()) || (!((Dialog) t1).isOpen()))
				return null;
		}
		if ((s != null) && ((s.flags & 0x40) != 0)) return null;
		int offx = 0;
		int offy = 0;
		// Folds the canvas origin into x and y and zeroes it; the finally block puts the original
		// origin back on every exit from the try.
		if (c != null)
		{
			offx = c.getX();
			offy = c.getY();

			x += offx;
			y += offy;
			c.setOrigin(0, 0);
		}
		Sprite u1;
		try {
			// Records the highlight rectangle for drawOverlay when this widget is the tracked one
			// (flag 0x10 and a key equal to uid) and no touch is down.
			if ((c != null) && (s != null) && ((s.flags & 0x10) != 0) &&
					(id != null && id.uid == ItemTable.makeKey(type, itemId)) && (!isTouchDown())) {
				elems.add(new int[] { 0, c.getX() + x, c.getY() + y, width, height });
			}

			if (!hitAreasEnabled) {
				return null;
			}
			// Per-type margins, replaced wholesale by s.margins when the data supplies them;
			// column 5 of params still decides clamping.
			int[] margin2 = params[type];

			if ((s != null) && (s.margins != null)) {
				margin2 = s.margins;
			}
			// The hit rectangle is kept as left, top, right and bottom edges in x1, y1, m1 and n1.
			int x1 = x - margin2[0];
			int m1 = x + width + margin2[1];
			int y1 = y - margin2[2];
			int n1 = y + height + margin2[3];
			Battler s2;
			switch (type) {
			// Type 8 loses its right margin while another task is on top, and type 9 loses its
			// left margin when findItem(8) finds a sprite.
			case 8:
				if (this.stateManager.currentTask() != this.stateManager.peekTask())
				{
					s2 = s; m1 = x + width; break;
				}
				s2 = s;
				break;
			case 9:
				if (findItem(8) != null) {
					x1 = x; s2 = s; break;
				}
				s2 = s;
				break;
			// Selected scroll bars get flag 8, with the data created if absent; unselected ones
			// gain 20 extra units above and below.
			case 12: case 14: case 15:
				if (isSelected(type, itemId)) {
					if (s == null) {
						s = new Battler();
					}
					s.flags |= 8;
					s2 = s; break;
				}
				y1 -= 20; n1 += 20;
				s2 = s; break;
			// The low 16 bits of itemId pick the link side: 0 moves the top edge below any
			// overlapping type 2 or 3 button, and 1 pulls the bottom edge up to that button's top.
			// A sprite's right and bottom go into the width and height slots of overlaps.
			case 13:
				// keep the link area clear of buttons of type 2 and 3
				int m0 = getSpriteCount();
				for (int k = 0; k < m0; k++) {
					Sprite u = getSprite(k);
					if ((u.type != 2) && (u.type != 3)) {
						continue;
					}
					int w2 = itemId & 0xFFFF;
					if ((w2 == 0) && (overlaps(x1, y1, m1 - x1, n1 - y1, u.left, u.top, u.right, u.bottom)))
					{
						y1 = u.top + u.bottom;
					}
					if ((w2 == 1) && (overlaps(x1, y1, m1 - x1, n1 - y1, u.left, u.top, u.right, u.bottom)))
					{
						n1 = u.top;
					}
				}
				s2 = s; break;
			// A selected slider claims the whole scaled screen.
			case 19:
				if (isSelected(type, itemId)) {
					s.flags |= 8;
					x1 = 0; y1 = 0; m1 = getScaledWidth(); n1 = getScaledHeight();
				}
				s2 = s; break;
			// Horizontal counterpart of the scroll-bar case; it widens left and right by 20 when
			// unselected.
			case 23:
				if (isSelected(type, itemId)) {
					if (s == null) {
						s = new Battler();
					}
					s.flags |= 8;
					s2 = s; break;
				}
				x1 -= 20; m1 += 20;
				s2 = s; break;
			default:
				s2 = s;
			}

			// Shifts by the canvas bounds converted to base units: bounds x 30, base width 100 and
			// scale 150 give 30 * 100 / 100 * (100 / 150) = 20.
			if (c != null) {
				int[] t0 = c.getBounds();
				double ratio = (double) getBaseWidth() / c.getScale();
				int j4 = (int) (t0[0] * 100 / getBaseWidth() * ratio);
				int k4b = (int) (t0[1] * 100 / getBaseWidth() * ratio);

				x1 += j4;
				m1 += j4;
				y1 += k4b;
				n1 += k4b;
			}

			// Clamps to the visible area in base units unless the data has flag 0x20, which
			// focused scroll bars and sliders-in-drag set.
			if ((params[type][5] == 1) && ((s2 == null) || ((s2.flags & 0x20) == 0)))
			{
				int sw;
				if (c != null)
					sw = c.getScale();
				else {
					sw = getBaseWidth();
				}

				int m2 = getWidth() * 100 / sw;
				int n2 = getHeight() * 100 / sw;

				if (x1 < 0) {
					x1 = 0;
				}

				if (y1 < 0) {
					y1 = 0;
				}

				if (m1 > m2) {
					m1 = m2;
				}

				if (n1 > n2) {
					n1 = n2;
				}

			}

			int w2 = m1 - x1;
			int k2 = n1 - y1;

			// When the canvas is drawn at another scale, the rectangle is scaled about the canvas
			// origin offx, offy.
			if ((c != null) && (c.getScale() != getBaseWidth())) {
				double sc = (double) c.getScale() / getBaseWidth();
				x1 = (int)((x1 - offx) * sc) + offx;
				y1 = (int)((y1 - offy) * sc) + offy;
				w2 = (int)(w2 * sc);
				k2 = (int)(sc * k2);
			}

			// Type 15 sprites get 20 extra units of width.
			u1 = addBoardSprite(type, x1, y1, type == 15 ? w2 + 20 : w2, k2, itemId, s2);

			u1.moveBy(x, y);

			// n0 is the set of types this sprite links with: its own type when params column 4 is
			// 1, plus any linkedFlags from the data.
			int n0 = 0;
			if (params[type][4] == 1) {
				n0 |= 1 << type;
			}
			if (s2 != null) {
				n0 |= s2.linkedFlags;
			}
			int h0 = getSpriteCount();
			// split overlapping hit areas of linked sprites between them
			for (int j2 = 0; j2 < h0; j2++) {
				Sprite u2b = getSprite(j2);
				if (u2b == u1)
					continue;
				int l2 = 0;
				if (params[u2b.type][4] == 1) {
					l2 |= 1 << u2b.type;
				}
				if (u2b.data != null) {
					l2 |= u2b.data.linkedFlags;
				}
				if ((((l2 & 1 << u1.type) == 0) && ((n0 & 1 << u2b.type) == 0)) || (u1.getDepth() != u2b.getDepth()) || (!overlaps(u1.left, u1.top, u1.right, u1.bottom, u2b.left, u2b.top, u2b.right, u2b.bottom)))
					continue;
				int wa = u1.right - (u2b.left - u1.left); if (u2b.left < u1.left)
					wa = u2b.right - (u1.left - u2b.left);
				int ha = u1.bottom - (u2b.top - u1.top); if (u2b.top < u1.top)
					ha = u2b.bottom - (u1.top - u2b.top);
				// Equal horizontal spans force a vertical split and equal vertical spans a
				// horizontal one; the second test runs last, so it wins when both hold.
				boolean dw = wa < ha;
				if ((u1.left == u2b.left) && (u1.right == u2b.right)) {
					dw = false;
				}
				if ((u1.top == u2b.top) && (u1.bottom == u2b.bottom)) {
					dw = true;
				}
				if (dw)
				{
					Sprite ul, ur;
					if (u2b.left < u1.left) {
						ul = u2b; ur = u1;
					} else {
						ul = u1; ur = u2b;
					}
					// The left or upper sprite gives up the floor of half the overlap and the
					// other gives up the rest, so an overlap of 21 still meets at one edge.
					ul.right -= wa / 2;
					wa -= wa / 2;
					ur.left += wa;
					ur.right -= wa;
				} else {
					Sprite uu;
					Sprite ud;
					if (u2b.top < u1.top) {
						uu = u2b; ud = u1;
					} else {
						uu = u1; ud = u2b;
					}
					uu.bottom -= ha / 2;
					ha -= ha / 2;
					ud.top += ha;
					ud.bottom -= ha;
				}
			}
		} finally {
		    if (c != null) {
		    	c.setOrigin(offx, offy);
		    }

		}
		return u1;
	}

	  /**
	   * Full-screen, canvas-less type 2 hit area with no data.
	   */
	  public static Sprite newScreenSprite(int itemId)
	  {
	    return id.buildSprite(null, 2, 0, 0, id.getScaledWidth(), id.getScaledHeight(), 0, null);
	  }

	  /**
	   * Creates the singleton on first call.
	   */
	  public static ItemBoardScreen getInstance()
	  {
	    if (id == null) {
	      id = new ItemBoardScreen();
	    }

	    return id;
	  }

	  /**
	   * Clears the highlight target and restarts the pulse.
	   */
	  private static void resetState() {
	    if (id != null) {
	      id.uid = -1L;
	      id.frame = 0;
	    }
	  }

	  /**
	   * Reads the top task's value keyed by the high 16 bits of itemId, defaulting to 0; the low
	   * 16 bits are not part of the key.
	   */
	  private int getLevel(int itemId) {
	    return this.stateManager.peekTask().getValue(0xFFFF0000 & itemId, 0);
	  }

	/**
	 * Frame -1 gives an imageless effect. Otherwise the spdata row supplies the atlas, a
	 * 0.75-scaled draw offset and size, and the source rectangle converted to real pixels by the
	 * atlas ratio.
	 */
	public final EffectSprite addEffect(int type, int x, int y, int frame, Sprite parent) {
		EffectSprite particle = null;
		if (frame == -1) {
			particle = new EffectSprite(this, type, x, y, parent, null);

			effectManager.add(particle);
		}
		else {
			int[] img = spdata[frame];

			float ratio = (float)items[img[0]].getWidth() / sp[img[0]];

			Object[] aa = new Object[] { items[img[0]], new float[] { img[5] * 0.75F, img[6] * 0.75F, img[3] * ratio, img[4] * ratio, img[5] * ratio, ratio * img[6] } };

			particle = new EffectSprite(this, type, img[1] * 0.75F + x, y + img[2] * 0.75F, parent, aa);

			effectManager.add(particle);
		}
		return particle;
	  }

	  @Override
	  protected final void handleEvent(GameEvent event) {
		// Drops the event when the top task is a BaseForm that rejects it; otherwise dispatches on
		// sprite type, then on event.action.
		Sprite sprite = event.sprite;

		if ((stateManager.peekTask() instanceof BaseForm) && (!((BaseForm)stateManager.peekTask()).acceptsEvent(event)))
		{
			return;
		}

		int itemId = sprite.itemId;
		switch (sprite.type) {
		case 0:
			switch (event.action) {
			case 1:
				spriteRenderer.setFlag(1048576);
				break;
			case 2:
				applyItemEffects(196608, itemId, event.sprite);
				break;
			}
			break;
		case 1:
		// Action 5 sets the item's bit on the renderer and launches effect frame 2 or 3 from the
		// sprite at speed 10, reversed for item 16.
		case 18:
			switch (event.action) {
			case 5:
				spriteRenderer.setFlag(1 << itemId);

				EffectSprite p8 = addEffect(0, sprite.posX, sprite.posY, sprite.variant != 3 ? 3 : 2, sprite);

				p8.speedX = 10.0F;

				if (itemId == 16)
					p8.speedX *= -1.0F;
				break;
			}
			break;
		// Actions 1 and 2 store the item's level; action 1 also sets bit 1048576 on the renderer.
		case 2:
		case 3:
		case 9:
			switch (event.action) {
			case 1:
			case 2:
				applyItemState(itemId, event.sprite);
				if (event.action == 1) {
					spriteRenderer.setFlag(1048576);
				}
				break;
			}
			break;
		case 4:
		case 20:
		case 21:
			applyAction(event.action, itemId, event);
			break;
		// Id 0 stands for item 20. Items whose level info starts with 0 clear or toggle renderer
		// bits; others store their level on action 0.
		case 5: {
			if (itemId == 0) {
				itemId = 20;
			}
			boolean passive = ItemTable.getLevelInfo(itemId)[0] == 0;
			switch (event.action) {
			case 0:
				if (passive)
					spriteRenderer.clearFlag(1 << itemId);
				else {
					applyItemState(itemId, event.sprite);
				}
				break;
			case 6:
			case 10:
				if (passive)
					spriteRenderer.toggleFlag(1 << itemId);
				break;
			}
			break;
		}
		case 6: {
			if (itemId == 0) {
				itemId = 20;
			}
			boolean passive = ItemTable.getLevelInfo(itemId)[0] == 0;
			if (event.action == 0) {
				if (passive)
					spriteRenderer.clearFlag(1 << itemId);
				else {
					applyItemState(itemId, event.sprite);
				}
			}
			break;
		}
		case 7: {
			if (itemId == 0) {
				itemId = 20;
			}
			boolean passive = ItemTable.getLevelInfo(itemId)[0] == 0;
			if (event.action == 1) {
				if (passive)
					spriteRenderer.clearFlag(1 << itemId);
				else {
					applyItemState(itemId, event.sprite);
				}
			}
			break;
		}
		// With no type 9 sprite, this behaves like a plain button. Otherwise it acts only when the
		// stored level differs from the low 16 bits of itemId, setting bit 65536 first.
		case 8:
			switch (event.action) {
			case 1:
			case 2:
				if (findItem(9) == null) {
					applyItemState(itemId, event.sprite);
					if (event.action == 1) {
						spriteRenderer.setFlag(1048576);
					}
					break;
				}
				if (getLevel(itemId) != (0xFFFF & itemId)) {
					spriteRenderer.setFlag(65536);
					applyItemState(itemId, event.sprite);
				}
				break;
			}
			break;
		case 10:
		case 11:
		    switch (event.action) {
		    case 2:
		    case 1:
		      applyItemState(itemId, event.sprite);

		      if (event.action == 1) {
		        // A press on a flagged sprite that is not yet tracked makes it the highlight
		        // target; any other press sets bit 1048576 instead.
		        if ((sprite.hasFlag(16)) && (uid != sprite.getId()))
		          uid = event.sprite.getId();
		        else
		          spriteRenderer.setFlag(1048576);
		      }
		      break;
		    }

		    break;
		case 12:
		case 14:
		case 15: {
			// counts holds the total items, the visible items and, optionally, the key of a linked
			// value.
			int[] counts = event.sprite.data.counts;
			int n = counts[0];
			int m2 = counts[1];

			int linkId = -1;
			if (2 < counts.length) {
				linkId = counts[2];
			}

			int h = Integer.MAX_VALUE;
			switch (event.action) {
			// Action 8 scrolls by amountY and action 9 jumps to it; any other action leaves h at
			// MAX_VALUE and changes nothing.
			case 8:
				h = getLevel(itemId) + event.amountY;
				break;
			case 9:
				h = event.amountY;
				break;
			}

			if (h != Integer.MAX_VALUE)
			{
				// Clamped to 0..n - m2: with 10 items, 4 visible, level 5 and amountY 3, h becomes
				// 6 rather than 8.
				if (h > n - m2) {
					h = n - m2;
				}
				if (h < 0) {
					h = 0;
				}

				if (getLevel(itemId) != h) {
					int m = h - getLevel(itemId);

					applyItemEffects(itemId, h, event.sprite);

					// The linked value follows by the same delta, doubled for type 14. For type 14
					// a negative result becomes 0 with no upper bound; for the others it stays
					// within 0..n - 1.
					if (linkId != -1) {
						int na = getLevel(linkId);
						int linked = 0;

						if (sprite.type == 14) {
							int next = na + m * 2;
							if (next >= 0) {
								linked = next;
							}
						}
						else
						{
							int next = na + m;
							if (next >= 0) {
								linked = next;
							}
							if (linked >= n) {
								linked = n - 1;
							}
						}
						applyItemEffects(linkId, linked, event.sprite);
					}
				}
			}
			break;
		}
		case 13: {
		    Battler sb = event.sprite.data;
		    int max = sb.counts[0];
		    int visible = sb.counts[1];

		    int valueId = -1;

		    if (2 < sb.counts.length) {
		      valueId = sb.counts[2];
		    }
		    // Arrow links step the selected value down (order 0) or up (order 1) within 0..max -
		    // 1, then scroll itemId so the value is in view. With max 10, visible 4, scroll 2 and
		    // value 5, an up press gives 6, and 6 >= 2 + 4 moves the scroll to 3.
		    if (valueId != -1) {
		      int order = 0xFFFF & itemId;

		      switch (event.action) {
		      case 13:
		        if ((order == 0) && (getLevel(valueId) > 0))
		        {
		          applyItemEffects(valueId, getLevel(valueId) - 1, event.sprite);
		        }
		        if ((order == 1) && (getLevel(valueId) < max - 1))
		        {
		          applyItemEffects(valueId, getLevel(valueId) + 1, event.sprite);
		        }
		        if (getLevel(valueId) >= getLevel(itemId) + visible) {
		          applyItemEffects(itemId, getLevel(valueId) - (visible - 1), event.sprite);
		        }
		        if (getLevel(valueId) < getLevel(itemId)) {
		          applyItemEffects(itemId, getLevel(valueId), event.sprite);
		        }
		        // Pulls the scroll back while it would leave empty rows past the end.
		        while ((getLevel(itemId) > 0) && (max < getLevel(itemId) + visible)) {
		          applyItemEffects(itemId, getLevel(itemId) - 1, event.sprite);
		        }
		        break;
		      }
		    }
		    break;
		}
		// Type 16 is the full-screen sprite drawOverlay adds while a tracked sprite exists; it
		// clears the highlight once neither a selected scroll bar nor the tracked sprite is found
		// for the action.
		case 16:
			switch (event.action) {
			case 0:
				frame = 0;

				if ((getTileChoice(12, 0) == null) && (getTileChoice(14, 0) == null) && (getTileChoice(15, 0) == null)
						&& ((uid == -1L) || (findItemById(uid, 0) == null)))
				{
					resetState();
				}
				break;
			case 1:
				if ((uid != -1L) && (getTileChoice(12, 1) == null) && (getTileChoice(14, 1) == null) && (getTileChoice(15, 1) == null) && (findItemById(uid, 1) == null))
				{
					resetState();
				}
				break;
			case 7:
				if ((uid != -1L) && (findItemById(uid, 7) == null))
				{
					resetState();
				}
				break;
			}
			break;
		case 19:
			// Slider drags store amountX directly as the level.
			if (event.action == 9) {
				applyItemEffects(itemId, event.amountX, event.sprite);
			}
			break;
		// Horizontal version of the scroll-bar case using amountX; the linked value follows by the
		// same delta, clamped to 0..n - 1.
		case 23: {
			int[] counts = event.sprite.data.counts;
			int n = counts[0];
			int m2 = counts[1];

			int linkId = -1;
			if (2 < counts.length) {
				linkId = counts[2];
			}

			int h = Integer.MAX_VALUE;
			switch (event.action) {
			case 8:
				h = getLevel(itemId) + event.amountX;
				break;
			case 9:
				h = event.amountX;
				break;
			}

			if (h != Integer.MAX_VALUE)
			{
				if (h > n - m2) {
					h = n - m2;
				}
				if (h < 0) {
					h = 0;
				}

				if (getLevel(itemId) != h) {
					int m = h - getLevel(itemId);

					applyItemEffects(itemId, h, event.sprite);

					if (linkId != -1) {
						int next = getLevel(linkId) + m;
						if (next < 0) {
							next = 0;
						}
						applyItemEffects(linkId, next >= n ? n - 1 : next, event.sprite);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stores the second level-info entry of itemId under its high-16-bit key.
	 */
	private void applyItemState(int itemId, Sprite sprite)
	{
		applyItemEffects(0xFFFF0000 & itemId, 
				ItemTable.getLevelInfo(itemId)[1], sprite);
	}

	/**
	 * Writes stepX under the key in the high 16 bits of itemId, skipped when that key is 0. It
	 * then writes each slot's own level-info value under that slot's key, so one press can set
	 * several values.
	 */
	private void applyItemEffects(int itemId, int stepX, Sprite sprite)
	{
		Job job = stateManager.peekTask();

		int value = 0xFFFF0000 & itemId;

		if (value != 0) {
			job.setValue(value, stepX);
		}

		if ((sprite != null) && (sprite.data != null) && (sprite.data.slots != null))
		{
			int[] arr = sprite.data.slots;

			for (int i = 0; i < arr.length; i++)
				job.setValue(0xFFFF0000 & arr[i], 
					ItemTable.getLevelInfo(arr[i])[1]);
		}
	}

	/**
	 * Only action 5 does anything: items whose level info starts with 0 set their renderer bit,
	 * and others store their level; id 0 is treated as 20.
	 */
	private void applyAction(int valueId, int itemId, GameEvent event)
	{
		if (itemId == 0) {
			itemId = 20;
		}
		boolean passive = ItemTable.getLevelInfo(itemId)[0] == 0;
		switch (valueId) {
		case 5:
			if (passive)
				spriteRenderer.setFlag(1 << itemId);
			else {
				applyItemState(itemId, event.sprite);
			}
			break;
		}
	}

	@Override
	public final void render(Canvas2 c)
	{
		super.render(c);
	}

	/**
	 * Decodes each named image from the archive into items; an exception leaves the remaining
	 * entries unset.
	 */
	public static void loadButtonImages(DataArchive d) {
		try {
			items = new OffscreenBuffer[imagesFN.length];

			for (int i = 0; i < items.length; i++)
			{
				byte[] content = d.getBytes(imagesFN[i]);

				OffscreenBuffer p = OffscreenBuffer.decode(content);
				items[i] = p;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws frame i at x, y shifted by the 0.75-scaled offsets and stretched to w by h, with the
	 * source rectangle converted to atlas pixels and rounded.
	 */
	private static void drawSprite(Canvas2 c, float x, float y, float w, float h, int i) {
		int[] id = spdata[i];
		OffscreenBuffer sc = items[id[0]];

		float ratio = (float)sc.getWidth() / sp[id[0]];

		c.drawImage(sc, x + id[1] * 0.75F, y + id[2] * 0.75F, w, h, (int)(id[3] * ratio + 0.5F), (int)(id[4] * ratio + 0.5F), (int)(id[5] * ratio + 0.5F), (int)(id[6] * ratio + 0.5F));
	  }

	/**
	 * Draws a frame at 0.75 of its nominal size.
	 */
	private void drawSpriteFrame(Canvas2 c, float x, float y, int i) {
		int[] id = spdata[i];
		drawSprite(c, x, y, id[5] * 0.75F, id[6] * 0.75F, i);
	  }

	/**
	 * Inclusive test on x, y, width, height boxes, so rectangles that only touch at an edge count
	 * as overlapping.
	 */
	private static boolean overlaps(int ax, int ay, int aw, int ah, int cx, int cy, int cw, int ch)
	{
		return (ax <= cx + cw) && (ay <= cy + ch) && (ax + aw >= cx) && (ay + ah >= cy);
	}

	  @Override
	  public final void drawOverlay(Canvas2 c)
	  {
	    // Scans the sprites for the last scroll bar of type 12 or 15, the type 11 buttons with the
	    // lowest and highest level-info value, and the last tracked sprite. The first type 11
	    // sprite seen sets both ends, so bottomButton is never null when topButton is not.
	    int count = getSpriteCount();
	    Sprite topButton = null;
	    Sprite bottomButton = null;
	    Sprite grid = null;
	    Sprite effect = null;

	    for (int i = 0; i < count; i++) {
	      Sprite s = getSprite(i);

	      if ((s.type == 12) || (s.type == 15))
		grid = s;
	      else if (s.type == 11) {
	        short ld = ItemTable.getLevelInfo(s.itemId)[1];

	        if ((topButton == null) || (ItemTable.getLevelInfo(topButton.itemId)[1] > ld)) {
	          topButton = s;
	        }
	        if ((bottomButton == null) || (ItemTable.getLevelInfo(bottomButton.itemId)[1] < ld)) {
	          bottomButton = s;
	        }
	      }
	      if (s.hasFlag(16)) {
	        effect = s;
	      }
	    }

	    // The top button's area grows 10 units upward and the bottom button's 10 units downward.
	    if (topButton != null) {
	      topButton.top -= 10;
	      topButton.bottom += 10;
	    }

	    if (bottomButton != null)
	    {
	      bottomButton.bottom += 10;
	    }

	    // Adds type 13 link areas above the top button and below the bottom button, both sharing
	    // one copy of the bar's counts. Low bit 0 or 1 is OR-ed into the bar's id, and handleEvent
	    // reads it as the step direction.
	    if ((topButton != null) && (grid != null)) {
	      Battler data = null;
	      int[] slots = new int[grid.data.counts.length];

	      System.arraycopy(grid.data.counts, 0, slots, 0, slots.length);
	      data = Battler.create(slots);

	      if ((isUnlocked(11, topButton.itemId)) || (isUnlocked(13, 0x0 | grid.itemId)))
	      {
	        addBoardSprite(13, topButton.left, 0, topButton.right, topButton.top, 0x0 | grid.itemId, data);
	      }

	      if ((isUnlocked(11, bottomButton.itemId)) || (isUnlocked(13, 0x1 | grid.itemId)))
	      {
	        addBoardSprite(13, bottomButton.left, bottomButton.bottom + bottomButton.top, bottomButton.right, 240, 0x1 | grid.itemId, data);
	      }
	    }

	    // While a tracked sprite exists, a full-screen type 16 sprite gives handleEvent's type 16
	    // case a chance to clear the highlight.
	    if (effect != null)
	    {
	      addBoardSprite(16, 0, 0, getScaledWidth(), getScaledHeight(), 0, Battler.create(1));
	    }

	    int k = c.getX();
	    int lx = c.getY();

	    // Draws in base units at the screen position, then restores the caller's scale and origin.
	    int kl = c.getScale();
	    c.setOrigin(getX(), getY());
	    c.setScale(getBaseWidth());
	    // pulsing highlight around the tracked sprites
	    for (int i = 0; i < elems.size(); i++) {
	      int[] id = (int[])elems.elementAt(i);
	      if (id[0] != 0)
		continue;
	      int dif = 0;
	      int x = id[1];
	      int y = id[2];
	      int w = id[3];
	      int h = id[4];
	      // Rectangles larger than 30 on both sides are inset and pulse more slowly, every 3
	      // counts instead of 2.
	      if ((id[3] > 30) && (id[4] > 30)) {
	        x += 4;
	        y += 3;
	        w -= 8;
	        h -= 6;
	        dif = 3;
	      } else {
	        dif = 2;
	      }

	      // Phase runs 0..5, and the two blend weights always sum to 255: frame 10 with dif 3
	      // gives phase 3, weights 160 and 95. Each phase above 0 also draws a copy grown by the
	      // phase in every direction.
	      int alpha = this.frame / dif % 6;
	      int al1;
	      int al;
	        if (alpha == 0) { al = 255; al1 = 0; }
	        else if (alpha == 1) { al = 224; al1 = 31; }
	        else if (alpha == 2) { al = 192; al1 = 63; }
	        else if (alpha == 3) { al = 160; al1 = 95; }
	        else if (alpha == 4) { al = 128; al1 = 127; } else { al = 96; al1 = 159; }

	      x += 2;
	      y -= 3;
	      w -= 4;
	      h += 6;

	      c.setBlendMode(1, al, al1);

	      drawSprite(c, x - 5, y, 5.0F, h, 8);
	      drawSprite(c, x, y, w, h, 9);
	      drawSprite(c, x + w, y, 5.0F, h, 10);
	      int m2 = alpha;
	      if (m2 > 0) {
	        drawSprite(c, x - 5 - m2, y - m2, 5.0F, h + m2 * 2, 8);
	        drawSprite(c, x - m2, y - m2, w + m2 * 2, h + m2 * 2, 9);
	        drawSprite(c, x + w + m2, y - m2, 5.0F, h + m2 * 2, 10);
	      }

	      c.setBlendMode(0, 255, 0);
	      // Advances once per highlighted rectangle and wraps before int overflow.
	      this.frame = ((this.frame + 1) % 2147483647);
	    }

	    // Cleared, so the next frame's buildSprite calls must record the rectangles again.
	    this.elems.removeAllElements();
	    c.setScale(kl);
	    c.setOrigin(k, lx);

	    super.drawOverlay(c);
	  }

	  @Override
	  protected final void update()
	  {
	    super.update();
	  }

	  @Override
	  public final void renderFrame(Canvas2 c) {
	      // save a screenshot when one was requested
	      if ((this.go) && (this.renderBuf != null)) {
	        // A save first checks the storage state; without mounted storage it posts the no-card
	        // runnable and drops the request.
	        if (!Environment.getExternalStorageState().equals("mounted")) {
			this.statusMessage = "没有SD卡";
	          this.app.getHandler().post(new NoSdCardRunnable(this));
	          this.go = false;
	        } else {
	          // Storage root is the EXTERNAL_STORAGE2 variable, then EXTERNAL_STORAGE, then the
	          // platform's external storage directory.
	          String savePath = System.getenv("EXTERNAL_STORAGE2");

	          if (savePath == null) {
	            savePath = System.getenv("EXTERNAL_STORAGE");
	          }

	          if (savePath == null) {
	            savePath = Environment.getExternalStorageDirectory().getPath();
	          }

	          File dir = new File(savePath + "/examplestudio/");
	          dir.mkdirs();

	          Date now = new Date();
	          String name = this.path;

	          if (name == null) {
	            // Date gives years since 1900 and zero-based months, hence the corrections; the
	            // name reads year, month, day, a dash, then hours, minutes and seconds.
	            name = String.format("%4d%02d%02d-%02d%02d%02d.png", new Object[] { Integer.valueOf(now.getYear() + 1900), Integer.valueOf(now.getMonth() + 1), Integer.valueOf(now.getDate()), Integer.valueOf(now.getHours()), Integer.valueOf(now.getMinutes()), Integer.valueOf(now.getSeconds()) });
	          }

	          String file = dir.getAbsolutePath() + "/" + name;
	          FileOutputStream out = null;
	          Bitmap bmp = null;
	          try {
	            Bitmap oldBmp = (Bitmap)this.renderBuf.getBitmap();
	            // With scalePercent 0 the saved image is a black full-screen canvas with the
	            // buffer drawn where it appears and Config's overlay on top. Otherwise it is the
	            // buffer alone resized by scalePercent; 50 halves each side.
	            if (this.scalePercent == 0) {
	              OffscreenBuffer p = OffscreenBuffer.create(this.spriteRenderer.getWidth(), this.spriteRenderer.getHeight(), false, Bitmap.Config.ARGB_8888);

	              Canvas2 c2 = p.getCanvas();
	              c2.setColor(0, 0, 0);
	              c2.fillRect(0.0F, 0.0F, p.getWidth(), p.getHeight());
				c2.drawImage(this.renderBuf, getX(), getY(), getWidth(), getHeight(), 0, 0, this.renderBuf.getWidth(), this.renderBuf.getHeight());
	              Config.getInstance().render(c2);

	              bmp = (Bitmap)p.getBitmap();
	            } else {
		bmp = Bitmap.createScaledBitmap(oldBmp, oldBmp.getWidth() * this.scalePercent / 100, oldBmp.getHeight() * this.scalePercent / 100, true);
	            }

	            out = new FileOutputStream(file);

	            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;

	            String l = name.toLowerCase();

			// JPEG for .jpg or .jpeg names, PNG otherwise, at quality 100; a false return from
			// compress is turned into an exception so the failure path runs.
			boolean result = bmp.compress(l.endsWith(".jpg") || l.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG : fmt, 100, out);

	            if (!result) {
	              throw new Exception("compress result=" + result);
	            }

	            out.flush();

		this.statusMessage = (dir.getAbsolutePath() + "/\n" + name);
	            this.app.getHandler().post(new SaveSuccessRunnable(this));
	          }
	          catch (Exception e) {
	            e.printStackTrace();

	            this.statusMessage = ("截图失败\n" + e);
	            this.app.getHandler().post(new SaveFailedRunnable(this));
	          } finally {
	            // The stream is closed, the bitmap recycled and go cleared whatever the outcome.
	            if (out != null) {
	              try {
	                out.close();
	              }
	              catch (Exception e) {
	              }
	            }
	            if (bmp != null) {
	              bmp.recycle();
	            }
	            this.go = false;
	          }
	        }
	      }
	      // Offscreen size in base units: a 720-wide view with base width 200 gives 360, and the
	      // buffer is rebuilt whenever that size changes.
	      int w = getWidth() * 100 / this.app.getBaseWidth();
	      int h = getHeight() * 100 / this.app.getBaseWidth();

		if ((this.renderBuf == null) || (this.renderBuf.getWidth() != w) || (this.renderBuf.getHeight() != h))
	      {
		if (this.renderBuf != null) {
			this.renderCanvas.dispose();
			this.renderBuf.dispose();
	        }

		this.renderBuf = OffscreenBuffer.create(w, h);

		this.renderCanvas = this.renderBuf.getCanvas();

	        // A new buffer starts blank, so a refresh is requested, and a battle screen at the
	        // bottom of the stack (id 2) rebuilds its background.
	        Task task = this.stateManager.getTask(0);

	        stateManager.requestRefresh();

	        if (task.getId() == 2)
	          ((BattleScreen)task).buildBackground();
	      }
	      // All tasks render into the buffer through the renderer's offscreen hooks, and the
	      // result is stretched onto the real canvas.
	      this.renderCanvas = this.spriteRenderer.beginOffscreen(this.renderCanvas);
	      this.renderCanvas.setViewport(this.viewport);
	      stateManager.renderAll(this.renderCanvas);

	      this.spriteRenderer.endOffscreen(this.renderCanvas);
	      c.drawImage(this.renderBuf, getX(), getY(), getWidth(), getHeight(), 0, 0, this.renderBuf.getWidth(), this.renderBuf.getHeight());

	      // Debug guides at offsetX and offsetY, converted from base units to screen pixels.
	      if (Config.getInstance().debugOverlay) {
	        c.setColor(255, 0, 0);
		c.drawLine(getX(), getY() + offsetY * getBaseWidth() / 100.0F, getX() + getWidth(), getY() + offsetY * getBaseWidth() / 100.0F);
		c.drawLine(getX() + offsetX * getBaseWidth() / 100.0F, getY(), getX() + offsetX * getBaseWidth() / 100.0F, getY() + getHeight());
	      }
	      // Arms the save for the next call, after this frame is in the buffer.
	      this.go |= this.shotAsked;
	      this.shotAsked = false;
	  }

	  @Override
	  public final boolean isReady() {
	    return true;
	  }

	  /** Saves the frame drawn next as the screen shows it (renderFrame), named by the time. */
	  public final void saveScreenshot() {
	    this.shotAsked = true;
	  }

	  /**
	   * Walks backward so removeAt does not shift entries not yet visited; removes each effect
	   * whose kind is 4.
	   */
	  public final void removeEffectsOfType(int type)
	  {
	    EffectManager eff = this.effectManager;

	    for (int i = eff.effects.size() - 1; i >= 0; i--) {
	      if (((EffectSprite)eff.effects.elementAt(i)).kind != 4) {
	        continue;
	      }
	      eff.removeAt(i);
	    }
	  }

	  @Override
	  public final void reset()
	  {
	    resetState();
	  }

	  /**
	   * Screen width in base units, width * 100 / base width; 720 with base 200 gives 360.
	   */
	  public final int getScaledWidth() {
	    return getWidth() * 100 / getBaseWidth();
	  }

	  public final int getScaledHeight() {
	    return getHeight() * 100 / getBaseWidth();
	  }

	  /**
	   * Height reserved below the board: in mode 2, screen height * 82 / base width (800 with base
	   * 100 gives 656), otherwise 0.
	   */
	  public final int getFooterHeight() {
	    Config c = Config.getInstance();

	    int y = 0;

	    if (c.getMode() == 2) {
	      y = c.getScreenHeight() * 82 / getBaseWidth();
	    }

	    return y;
	  }
}
