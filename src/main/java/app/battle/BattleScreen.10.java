package app.battle;

import java.io.IOException;
import java.util.Vector;

import app.data.Tech;
import app.data.UnitProfile;
import app.data2.GameSession;
import app.layout.Tile;
import app.layout.Unit;
import ralrarex.android.data.BitFlags;
import ralrarex.android.data.ObjectList;
import ralrarex.android.flip.TouchEvent;
import ralrarex.android.geom.RectUtil;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;

/**
 * Form for the map view (source 17) and the formation panel (source 22). Both return false from
 * handleEvent; events from other sources return true.
 */
public final class BattleScreen extends BaseForm {
   /**
    * Last panel touch point while holding a slot or entering a hold.
    */
   public static int tapX;
   public static int tapY;
   private static final int[][] dirOffsets = new int[][]{{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3}, {0, 0}};
   private static int baseWidth = 240;
   private static int baseHeight = 216;
   private int selectedItem;
   private boolean[][] markGrid;
   private int blinkTick;
   private FormDialog activeDialog;
   private FormDialog menuDialog;
   private int lastTargetX;
   private int lastTargetY;
   private int scrollHold;
   private int selectedCol;
   private int selectedRow;
   private int slotCol;
   private int slotRow;
   private Unit[][] slotGrid;
   private int[] dragFrom;
   private int[][][] pathBuffer;
   private int cachedRouteX;
   private int cachedRouteY;
   private int updatePhase;
   private int updateStep;
   private int zoomLevel;
   private OffscreenBuffer panelImage;
   private Canvas2 panelCanvas;
   private OffscreenBuffer infoImage;
   private Canvas2 infoCanvas;
   private OffscreenBuffer overlayImage;
   private Canvas2 overlayCanvas;
   private boolean tileTapped;
   private int pressX;
   private int pressY;
   private boolean pressStill;
   private int targetIndex;
   private Unit trackedUnit;
   private boolean tracking;
   private int trackGrace;
   private Unit followUnit;
   private Tile focusTile;
   private int focusStep;
   private int focusStartX;
   private int focusStartY;
   private OffscreenBuffer mapBitmap;
   private Canvas2 mapCanvas;
   private int mapCols;
   private int mapRows;
   private Vector commandQueue;
   private boolean stateFlag;
   private int valueHigh;
   private int holdTicks;
   private boolean fastDrag;
   private boolean pendingCommit;
   private Unit heldUnit;
   private boolean holding;
   private boolean panning;
   private boolean cursorGrabbed;
   public int mode;
   public int scrollX;
   public int scrollY;
   public int infoValue;
   public int infoCount;
   public int infoIndex;
   public long lastTick;
   public int scale;
   private int[][][] layerData;
   private int selectedValue;
   private Vector3 flingVelocity;
   private Vector3 flingAccel;
   private ObjectList dragHistory;
   private GameSession session;
   private GameCanvas canvas;
   private FormHost host;

   public final boolean beginPlacement(int itemIndex) {
      Tech item = this.session.techs[itemIndex];
      this.selectedItem = itemIndex;
      this.selectedCol = -1;
      this.selectedRow = -1;
      // Flag 16384 selects mode 4, except for item id 46, which uses mode 1 like the others.
      if(BitFlags.has(item.flags, 16384) && item.id != 46) {
         this.setMode(4);
      } else {
         this.setMode(1);
      }

      this.markGrid = new boolean[this.session.map.rows()][this.session.map.cols()];

      for(int row = 0; row < this.markGrid.length; ++row) {
         for(int col = 0; col < this.markGrid[row].length; ++col) {
            if(BitFlags.has(item.flags, 16384)) {
               int itemId = item.id;
            }

            // markGrid is indexed [row][col], while canPlace takes column first.
            this.markGrid[row][col] = this.canPlace(this.selectedItem, col, row);
         }
      }

      this.blinkTick = 0;
      return true;
   }

   @Override
   public final boolean handleEvent(TouchEvent event) {
      boolean passOn;
      if(event.source.id == 17) {
         // touches on the map view
         int action = event.action;
         // scale is a percentage and 24 is the height of the header strip. For example, scrollX
         // 50, event.x 100 and scale 200 give worldX 100.
         int worldX = this.scrollX + event.x * 100 / this.scale;
         int worldY = this.scrollY + (event.y - 24) * 100 / this.scale;
         float moveX = event.dx * 100 / this.scale;
         float moveY = event.dy * 100 / this.scale;
         switch(action) {
            case 0: {
               this.dragHistory.clear();
               this.flingVelocity.set(0.0F, 0.0F, 0.0F);
               this.panning = true;
               this.cursorGrabbed = false;
               this.scrollHold = 40;
               this.pressX = event.x;
               this.pressY = event.y;
               this.tileTapped = false;
               this.pressStill = true;
               this.holdTicks = 0;
               if(this.mode == 0) {
                  this.session.save.values[14] = worldX;
                  this.session.save.values[15] = worldY;
                  int cursorX = this.session.save.values[14];
                  int cursorY = this.session.save.values[15];
                  int index = 0;
                  Unit hit;
                  while(true) {
                     if(index >= this.session.units.size()) {
                        hit = null;
                        break;
                     }

                     hit = (Unit)this.session.units.elementAt(index);
                     UnitProfile profile = hit.profile();
                     // Only visible units of category 3 are hit. The box is 24 wide, centred on x,
                     // and 30 tall from y - 22 - z, so a higher z lifts it.
                     if(hit.isVisible() && profile.category == 3 && RectUtil.contains(cursorX, cursorY, (int)hit.x - 12,
                           (int)(hit.y - 22.0F - hit.z), 24, 30)) {
                        break;
                     }

                     ++index;
                  }

                  if(hit == null) {
                     if(this.trackedUnit != null) {
                        int[] cell = this.cursorCell();
                        // A tracked unit is dropped when the touched cell has flag 4 or when its
                        // grace count has run out.
                        if(this.session.map.contains(cell[0], cell[1]) && this.session.map.tiles[cell[1]][cell[0]].hasFlag(4)) {
                           this.trackedUnit = null;
                        }

                        if(this.trackGrace <= 0) {
                           this.trackedUnit = null;
                        }
                     }
                     break;
                  }

                  // A newly hit unit resets the grace to 6 and clears tracking, so the next tap on
                  // it starts following it rather than opening details.
                  if(this.trackedUnit != hit) {
                     this.trackedUnit = hit;
                     this.trackGrace = 6;
                     this.tracking = false;
                     Stage.post(2, 0, 0, -1, null).payload = this.trackedUnit;
                  }
                  break;
               }

               if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                  break;
               }

               this.cursorGrabbed = false;
               int[] touched = this.session.toCell(worldX, worldY);
               int touchedCol = touched[0];
               int touchedRow = touched[1];
               Vector cells = this.placementCells();
               int[] anchor;
               // The anchor is the cursor cell when there are no placement cells. Otherwise it is
               // the last cell, or the first when the last is the current selection.
               if(cells.size() == 0) {
                  anchor = this.cursorCell();
               } else {
                  anchor = (int[])cells.lastElement();
                  if(anchor[0] == this.selectedCol && anchor[1] == this.selectedRow) {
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
                  // margin is in world units and shrinks as scale grows: 20 at scale 100 and 10 at
                  // scale 200. scale must never be 0, because every world conversion divides by
                  // it.
                  int margin = 2000 / this.scale;
                  int[] origin = this.session.cellOrigin(anchorCol, anchorRow);
                  // The grab box runs from margin above the anchor cell's origin to 20 plus margin
                  // below it, with both corners at the origin's x plus 20.
                  origin[0] += 20;
                  int[] top = this.session.toScreen(origin[0], origin[1] - margin);
                  int topX = top[0];
                  int topY = top[1];
                  int[] bottom = this.session.toScreen(origin[0], origin[1] + 20 + margin);
                  if(!RectUtil.contains(touchScreenX, touchScreenY, topX, topY, bottom[0] - topX, bottom[1] - topY)) {
                     break;
                  }
               }

               this.cursorGrabbed = true;
               this.panning = false;
               // The zero sample keeps dragHistory non-empty, so the release skips the tap branch,
               // which runs only when no moves were recorded.
               if(this.mode == 4 && this.selectedCol == -1) {
                  this.dragHistory.add(new int[]{0, 0});
                  this.canvas.pressKey(1048576);
               }
               break;
            }
            case 1:
               // dragHistory is newest first, so items[0] is the latest move. The fling is this
               // move minus that sample, with the y part going into the vector's z component.
               if(this.dragHistory.size > 0 && this.panning) {
                  int[] first = (int[])this.dragHistory.items[0];
                  this.flingVelocity.set((int)moveX - first[0], 0.0F, (int)moveY - first[1]);
                  this.flingAccel.set(0.0F, 0.0F, 0.0F);
               }
               break;
            case 5:
               if(this.dragHistory.size == 0) {
                  if(this.mode == 0) {
                     if(this.trackedUnit != null) {
                        if(this.tracking) {
                           int tapWorldX = this.scrollX + event.x * 100 / this.scale;
                           int tapWorldY = this.scrollY + (event.y - 24) * 100 / this.scale;
                           // This box (26 by 38 from y - 38 - z) is larger than the press hit box,
                           // so a second tap slightly off the unit still counts.
                           if(this.trackedUnit.isVisible() && RectUtil.contains(tapWorldX, tapWorldY, (int)this.trackedUnit.x - 13,
                                 (int)(this.trackedUnit.y - 38.0F - this.trackedUnit.z), 26, 38)) {
                              this.canvas.pressKey(1048576);
                           }
                        } else {
                           this.session.save.values[14] = this.scrollX + this.viewWidth() / 2;
                           this.session.save.values[15] = this.scrollY + this.viewHeight() / 2;
                           this.followUnit = this.trackedUnit;
                           this.focusTile = null;
                           this.focusStep = 0;
                           this.focusStartX = this.session.save.values[14];
                           this.focusStartY = this.session.save.values[15];
                           this.setMode(5);
                           this.tracking = true;
                           // Bit 1024 of save value 18 records that the hint has been shown, so
                           // the hint appears only once.
                           if(!BitFlags.has(this.session.save.values[18], 1024)) {
                              this.openDialog(FormDialog.create(0,
                                    "\u5f00\u59cb\u4eba\u7269\u8ffd\u8e2a\u3002<br>\u518d\u6b21\u70b9\u51fb\u4eba\u7269\u5373\u53ef\u67e5\u770b\u8be6\u7ec6\u4fe1\u606f\u3002",
                                    ""));
                              this.session.save.values[18] |= 0x400;
                           }
                        }
                     } else {
                        this.canvas.pressKey(1048576);
                     }
                  }

                  // In mode 1, a tap on the grabbed cursor posts event 3 with the cursor cell and
                  // the selected item.
                  if(this.cursorGrabbed) {
                     this.canvas.pressKey(1048576);
                     if(this.mode == 1) {
                        int[] cursor = this.cursorCell();
                        Stage.post(3, 0, 0, -1, null).payload = new int[]{cursor[0], cursor[1], this.selectedItem};
                     }
                     break;
                  }

                  if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                     break;
                  }

                  int tapWorldX = this.scrollX + event.x * 100 / this.scale;
                  int tapWorldY = this.scrollY + (event.y - 24) * 100 / this.scale;
                  int[] cell = this.session.toCell(tapWorldX, tapWorldY);
                  this.session.save.values[14] = this.scrollX + this.viewWidth() / 2;
                  this.session.save.values[15] = this.scrollY + this.viewHeight() / 2;
                  // Save values 14 and 15 are recentred before this check, so a tap outside the
                  // map still moves the cursor to the view centre.
                  if(cell[1] >= 0 && cell[1] < this.session.map.tiles.length && cell[0] >= 0 && cell[0] < this.session.map.tiles[cell[1]].length) {
                     Tile tile = this.session.map.tiles[cell[1]][cell[0]];
                     this.trackedUnit = null;
                     this.followUnit = null;
                     this.focusTile = tile;
                     this.focusStep = 0;
                     this.focusStartX = this.session.save.values[14];
                     this.focusStartY = this.session.save.values[15];
                     this.tracking = false;
                     this.tileTapped = true;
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

                  this.scrollHold = 0;
                  if(this.mode != 1 && this.mode != 4 && this.mode != 2) {
                     this.scrollViewTo(this.scrollX - (int)moveX, this.scrollY - (int)moveY);
                  } else {
                     this.moveCursorTo(this.session.save.values[14] - (int)moveX, this.session.save.values[15] - (int)moveY);
                  }
               }

               if(this.cursorGrabbed) {
                  this.session.save.values[14] = worldX;
                  this.session.save.values[15] = worldY;
               }

               if(this.mode == 1 || this.mode == 4 || this.mode == 2) {
                  this.scrollHold = 40;
               }

               // keeps the last five moves, newest first, reusing the oldest entry
               int[] sample;
               if(this.dragHistory.size < 5) {
                  sample = new int[]{(int)moveX, (int)moveY};
               } else {
                  sample = (int[])this.dragHistory.last();
                  sample[0] = (int)moveX;
                  sample[1] = (int)moveY;
                  // Dropping the tail entry before inserting it at the head keeps the history at
                  // five entries.
                  this.dragHistory.setSize(this.dragHistory.size - 1);
               }

               this.dragHistory.insert(sample, 0);
               break;
            }
            case 12: {
               this.cursorGrabbed = false;
               // zoomLevel stays within minZoom() and 240. Levels over 100 lose 40 before the
               // limit, so the starting level 120 becomes 80.
               this.zoomLevel = GameSession.clamp(this.zoomLevel + event.zoomDelta, this.minZoom(), 240);
               int zoom = this.zoomLevel;
               if(zoom > 100) {
                  zoom -= 40;
                  zoom = GameSession.limit(zoom, 100);
               }

               this.applyZoom(zoom);
               this.panning = false;
               break;
            }
            default:
               break;
         }

         passOn = false;
      } else {
         if(event.source.id == 22) {
            // touches on the formation panel
            int action = event.action;
            int touchX = event.x;
            int touchY = event.y;
            // The panel is a 240 by 240 area centred on the stage. Each row shifts slots 15 left
            // and 24 up, and each column shifts 50 left. For example, with 3 rows, row 1 col 2
            // sits at left + 90, top + 119.
            int left = (Stage.width() - 240) / 2;
            int top = (Stage.height() - 240) / 2;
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
                     if(RectUtil.intersects(shiftX + (slotX - 25), slotY - 23 + shiftY, hitWidth, hitHeight, touchX, touchY, 1, 1)) {
                        touched = this.slotGrid[row][col];
                        break findTouched;
                     }
                  }
               }

               ++row;
            }

            int[] touchedSlot = this.findSlot(touched);
            int[] slotUnder = this.slotAt(touchX, touchY);
            switch(action) {
               case 0:
                  this.heldUnit = null;
                  this.holding = false;
                  if(touchedSlot != null) {
                     // Touching the already selected slot starts a hold. It enters mode 7, posts
                     // event 4 with the unit, and records that slot as the drag source.
                     if(this.slotCol == touchedSlot[0] && this.slotRow == touchedSlot[1]) {
                        tapX = touchX;
                        tapY = touchY;
                        this.setMode(7);
                        if(touched != null) {
                           Stage.post(4, 0, 0, -1, null).payload = touched;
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
                           this.pickUp(touchX, touchY, touched, touchedSlot);
                        }
                        break;
                     }

                     this.pickUp(touchX, touchY, touched, touchedSlot);
                     break;
                  }

                  // A touch on a different slot while holding swaps the two slots, possibly with
                  // an empty one, and returns to mode 6.
                  if(this.mode == 7 && this.dragFrom != null && slotUnder != null) {
                     this.slotCol = slotUnder[0];
                     this.slotRow = slotUnder[1];
                     if(this.slotCol == this.dragFrom[0] && this.slotRow == this.dragFrom[1]) {
                        break;
                     }

                     Unit swapped = this.slotGrid[this.slotRow][this.slotCol];
                     this.slotGrid[this.slotRow][this.slotCol] = this.slotGrid[this.dragFrom[1]][this.dragFrom[0]];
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
                        int[] dropSlot = this.slotAt(touchX, touchY);
                        if(dropSlot != null) {
                           this.slotCol = dropSlot[0];
                           this.slotRow = dropSlot[1];
                           // The swap happens only when a source exists and differs from the drop
                           // slot. Mode 6 follows either way.
                           if(this.dragFrom != null && (this.slotCol != this.dragFrom[0] || this.slotRow != this.dragFrom[1])) {
                              Unit other = this.slotGrid[this.slotRow][this.slotCol];
                              this.slotGrid[this.slotRow][this.slotCol] = this.slotGrid[this.dragFrom[1]][this.dragFrom[0]];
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
                  Stage.cancel(4);
                  if(this.dragFrom != null && (this.slotCol != this.dragFrom[0] || this.slotRow != this.dragFrom[1])) {
                     this.slotCol = this.dragFrom[0];
                     this.slotRow = this.dragFrom[1];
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
                        this.dragFrom = this.findSlot(this.heldUnit);
                        this.setMode(7);
                        this.holding = true;
                     }
                     break;
                  }

                  if(this.mode == 7 && this.heldUnit != null && this.holding) {
                     int[] overSlot = this.slotAt(touchX, touchY);
                     if(overSlot != null) {
                        this.slotCol = overSlot[0];
                        this.slotRow = overSlot[1];
                     }

                     tapX = touchX;
                     tapY = touchY;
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
            this.selectedValue = value;
            break;
         case 786432:
            this.selectedValue = this.valueHigh << 8 | value;
            break;
         default:
            super.setValue(kind, value);
            break;
      }
   }

   @Override
   public final boolean onStart() {
      super.onStart();
      this.canvas.clearKeys();
      this.scale = 100;
      this.zoomLevel = 120;
      this.buildBackground();
      this.menuDialog = new FormDialog(2, 5, 25);
      this.moveCursorTo(this.session.save.values[14], this.session.save.values[15]);
      this.setMode(0);
      // With the base 240 by 216 this gives 13 by 11 cells, so the bitmap is 260 by 220: one
      // 20-pixel cell beyond the base size.
      this.mapCols = (baseWidth + 20) / 20;
      this.mapRows = (baseHeight + 20) / 20;
      this.mapBitmap = OffscreenBuffer.create(this.mapCols * 20, this.mapRows * 20);
      this.mapCanvas = this.mapBitmap.graphics();
      this.mapCanvas.setColor(Canvas2.rgb(0, 0, 0));
      this.mapCanvas.fillRect(0.0F, 0.0F, (float)this.mapBitmap.width(), (float)this.mapBitmap.height());
      this.commandQueue = new Vector();
      this.pathBuffer = new int[this.session.map.rows()][this.session.map.cols()][8];
      // Both start at -1, which is outside any cell index.
      this.cachedRouteX = -1;
      this.cachedRouteY = -1;
      Hints.restore(this.session.config.values[18]);
      return true;
   }

   @Override
   public final boolean update() throws IOException, InterruptedException {
      boolean running = true;
      super.update();
      if(this.activeDialog != null && this.activeDialog.id == 105) {
         this.host.leave();
         String packageName = IApplication.getContext().getPackageName();
         GameCanvas.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
      } else {
         if(this.canvas.isKeyDown(4) && this.session.config.values[14] == 1) {
            // Save value 32 flips between 0 and 1 only while config value 14 is 1.
            this.session.save.values[32] = (this.session.save.values[32] + 1) % 2;
         }

         // frames run per update: double speed only on the plain map view
         int steps = this.session.save.values[32] == 1 ? 2 : 1;
         if(this.mode != 0) {
            steps = 1;
         }

         // The saved step count overrides the normal speed only in mode 3. A fast drag later still
         // forces a single step, so this order matters.
         if(this.mode == 3 && this.session.placed[this.targetIndex].tech.hasFlag(8) && this.session.save.values[38] == 1) {
            steps = this.session.save.values[36];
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

         if(this.session.isState(8)) {
            running = this.openDialog(this.menuDialog);
         } else if(this.session.isState(7)) {
            running = this.openDialog(new FormDialog(10));
         } else {
            for(int step = 0; step < steps; ++step) {
               this.stepFrame(step);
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
      this.commandQueue.addElement(new int[]{4, x, y});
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

      this.session.headerBitmap = OffscreenBuffer.create(Stage.width(), 24);
      this.session.headerCanvas = this.session.headerBitmap.graphics();
      this.session.headerValue = -1;
      this.session.headerStamp = -1L;
      Canvas2 header = this.session.headerCanvas;
      header.setColor(Canvas2.rgb(0, 0, 0));
      header.fillRect(0.0F, 0.0F, (float)this.session.headerBitmap.width(), (float)this.session.headerBitmap.height());
      int[] frame = this.session.sprites.sheets[5].frame(0, 0);
      OffscreenBuffer image = this.session.sprites.images[frame[1]];
      header.drawRegion(image, 0.0F, 0.0F, 0, 0, 122, frame[5]);
      // repeats the middle of the frame across the screen width, then draws its right edge
      int width;
      for(int x = 122; x < Stage.width(); x += width) {
         // frame[4] is used as the frame width. The middle strip is frame[4] - 129 wide, at least
         // 1 and never past the screen. For example, a 200-wide frame tiles 71 pixels at a time.
         width = GameSession.clamp(frame[4] - 7 - 122, 1, Stage.width() - x);
         header.drawRegion(image, (float)x, 0.0F, 122, 0, width, frame[5]);
      }

      // The right edge is 7 pixels drawn at the screen edge, over the last tiled columns.
      header.drawRegion(image, (float)(Stage.width() - 7), 0.0F, frame[4] - 7, 0, 7, frame[5]);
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
      this.selectedCol = -1;
      this.selectedRow = -1;
      this.markGrid = new boolean[this.session.map.rows()][this.session.map.cols()];

      for(int row = 0; row < this.markGrid.length; ++row) {
         for(int col = 0; col < this.markGrid[row].length; ++col) {
            Tile tile = this.session.map.tiles[row][col];
            Tech tech = tile.tech();
            this.markGrid[row][col] = false;
            // Each later test runs only when the earlier ones passed, so tech is non-null wherever
            // it is read below. Flag 1048576 also needs the record's progress at exactly 100.
            if(this.session.map.kindAt(col, row) == 2 && tech != null && this.session.map.active[row][col]) {
               this.markGrid[row][col] = BitFlags.has(tile.tech().flags, 32);
            }

            if(this.markGrid[row][col] && tech.requirements.length > 0) {
               this.markGrid[row][col] = this.session.meetsRequirements(tech.requirements);
            }

            if(this.markGrid[row][col] && tech.hasFlag(1048576)) {
               this.markGrid[row][col] = this.session.record(2, tech.id).progress() == 100;
            }
         }
      }

      return true;
   }

   public final int getOffsetX() {
      return 0 - this.scrollX;
   }

   public final int getOffsetY() {
      // 24 is the header strip height, matching the offset used for touch input.
      return 24 - this.scrollY;
   }

   @Override
   public final String toString() {
      return "GameForm:" + this.mode + "," + this.updatePhase + "," + this.updateStep;
   }
}
