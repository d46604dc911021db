package app.battle;

import app.data.Hero;
import app.data.Tech;
import app.layout.RowLayout;
import app.layout.Tile;
import app.layout.TileMap;
import app.layout.Unit;
import app.data2.GameSession;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.math.Vector3;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.Graphic;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;

public final class BattleScreen extends BaseForm {

   public static int stepCount = 0;
   public static int frameCount = 0;
   public int mode;
   private Vector3 camera;
   private Vector3 cameraTarget;
   private int flags;
   private int[] clampBounds;
   private int blinkTick;
   private GameSession gameState;
   private GameCanvas input2;
   private Task gameMenu;
   public int cursorX2;
   public int cursorY2;
   public int drawnYear;
   public int drawnMonth;
   public int drawnWeek;
   public long drawnMoney;
   public int drawnTime;
   private boolean dragStarted;
   private Unit hoverUnit;
   private boolean dialogOpen;
   private Unit hoverUnit2;
   private OffscreenBuffer bgImage;
   private Canvas2 bgCanvas;
   private OffscreenBuffer backBuffer;
   private Canvas2 backCanvas;
   private int[] commandCount = new int[1];
   private int actionState;
   private Tile[] cellArray;
   private int[] cellCosts;
   private boolean[][] blockedGrid;
   private boolean cutsceneDone;
   private int[] cellCounts;
   private int availableCount;
   private Hero currentStage;
   private int lastTileY;
   private int cursorY;
   private Tile focusCell;
   private int arrivalStep;
   private int anchorX;
   private int anchorY;
   private int pauseTicks;
   private Vector animQueue;
   private boolean animating;
   private Unit[][] slotGrid;
   private int lastTargetY;
   private int lastTargetX;
   private int dragStartX;
   private int dragStartY;
   private int cachedRouteY;
   private int cachedRouteX;
   public int frame2;
   private int fieldCount;
   private static final int[][] dirOffsets = new int[][]{{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3}, {0, 0}};
   private static int viewWidth = 240;
   private static int viewHeight = 216;

   /**
    * The unit's bonus is added once for every selected tile that canAttackFrom accepts for that
    * unit's id.
    */
   private int countMatchingCells(int unitIndex) {
      Vector cells = this.cellsUnderSelection();
      int total = 0;

      for(int k = 0; k < cells.size(); ++k) {
         int[] pos = (int[])cells.elementAt(k);
         Tile tile = this.gameState.map.tiles[pos[1]][pos[0]];
         if(this.canAttackFrom(this.gameState.units[unitIndex].id, tile.x, tile.y)) {
            total += this.gameState.units[unitIndex].bonus;
         }
      }

      return total;
   }

   private void centerCursorOn(int x, int y) {
      TileMap map = this.gameState.map;
      int maxX = map.x + map.width;
      int maxY = map.y + map.height;
      // cursorX2/cursorY2 is the view's top-left corner, clamped so the whole view stays on the
      // map. values[14]/[15] becomes the view centre. For example, with map.x 0, width 1000 and a
      // view 240 wide, x is limited to 0..760 and the centre to x + 120.
      this.cursorX2 = GameSession.clamp(x, map.x, maxX - this.toScreenX());
      this.cursorY2 = GameSession.atLeast(y, map.y);
      this.cursorY2 = GameSession.atMost(this.cursorY2, maxY - this.toScreenY());
      this.gameState.status.values[14] = this.cursorX2 + this.toScreenX() / 2;
      this.gameState.status.values[15] = this.cursorY2 + this.toScreenY() / 2;
   }

   private int sumCellValues(int type) {
      Vector cells = this.cellsUnderSelection();
      int total = 0;

      for(int k = 0; k < cells.size(); ++k) {
         int[] pos = (int[])cells.elementAt(k);
         Tile tile = this.gameState.map.tiles[pos[1]][pos[0]];
         if(tile.getCategory() == type) {
            total += tile.getAmount();
         }
      }

      return total;
   }

   private void updateViewMode(int target) {
      this.clampBounds[0] = this.getIconSize();
      this.clampBounds[1] = 200;
      int[] bounds = this.clampBounds;
      // This clamps to at most 200, while render allows up to 240.
      int newMode = GameSession.clamp(target, bounds[0], bounds[1]);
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
      this.gameState.frontRows.removeAllElements();
      for(r = 0; r < this.slotGrid.length; ++r) {
         RowLayout layout = new RowLayout();
         layout.members = new Vector();

         for(int c = 0; c < this.slotGrid[r].length; ++c) {
            if(this.slotGrid[r][c] != null) {
               Unit unit = this.slotGrid[r][c];
               unit.row = layout;
               layout.members.addElement(unit);
            }
         }

         // Rows with no units are skipped. The later loop renumbers index so that frontRows
         // indexes run 0, 1, 2 with no gaps.
         if(layout.members.size() != 0) {
            layout.start = 0;
            layout.index = r;
            layout.offset = 0;
            layout.arrange();
            this.gameState.frontRows.addElement(layout);
         }
      }

      this.gameState.backRows = this.buildRowsFromSlots(this.gameState.reserveUnits, this.slotGrid);

      RowLayout layout;
      for(r = 0; r < this.gameState.frontRows.size(); ++r) {
         layout = (RowLayout)this.gameState.frontRows.elementAt(r);
         layout.index = r;
         layout.arrange();
      }

      for(r = 0; r < this.gameState.backRows.size(); ++r) {
         layout = (RowLayout)this.gameState.backRows.elementAt(r);
         layout.index = r;
         layout.arrange();
      }

      this.savePieceLayout();

      for(r = 0; r < this.gameState.fieldUnits.size(); ++r) {
         Unit unit = (Unit)this.gameState.fieldUnits.elementAt(r);
         // Each field unit's attack is reset from its info after the layout is saved.
         unit.attack = unit.getInfo().attack;
      }

      this.enterMode(3);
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

               layoutText = layoutText + c + "," + r + "," + this.slotGrid[r][c].getInfo().id;
            }
         }
      }

      this.gameState.saveData.entries[GameSession.dataOffset + 6] = this.currentStage.id + "\t" + layoutText;
      this.gameState.save();
   }

   /**
    * Returns true only when the saved text names the current stage, has exactly one entry per
    * deploy unit, and every unit id is found among them. Any failure returns before slotGrid is
    * touched, so a partial layout is never applied. A malformed number makes Integer.parseInt
    * throw NumberFormatException, which is not caught here.
    */
   private boolean restorePieceLayout() {
      boolean restored = false;
      String saved = this.gameState.saveData.entries[GameSession.dataOffset + 6];
      if(saved.length() != 0) {
         String[] parts = StringUtil.split(saved, "\t");
         if(parts.length >= 2 && Integer.parseInt(parts[0]) == this.currentStage.id) {
            String[] entries = StringUtil.split(parts[1], "&");
            if(entries.length == this.gameState.deployUnits.size()) {
               int[] dims = new int[]{entries.length, 2};
               int[][] positions = (int[][])Array.newInstance(Integer.TYPE, dims);
               Unit[] units = new Unit[entries.length];

               for(int i = 0; i < entries.length; ++i) {
                  String[] fields = StringUtil.split(entries[i], ",");
                  positions[i] = new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                  int unitId = Integer.parseInt(fields[2]);
                  boolean found = false;

                  for(int j = 0; j < this.gameState.deployUnits.size(); ++j) {
                     Unit candidate = (Unit)this.gameState.deployUnits.elementAt(j);
                     if(candidate.getInfo().id == unitId) {
                        units[i] = candidate;
                        found = true;
                        break;
                     }
                  }

                  if(!found) {
                     return false;
                  }
               }

               // The grid is availableCount rows by 4 columns. Saved column and row values must
               // fit inside it, or the store below throws ArrayIndexOutOfBoundsException.
               int[] gridDims = new int[]{this.availableCount, 4};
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
            this.showDialog(Dialog.create(step[1]));
            this.animQueue.removeElementAt(0);
            break;
         }

         if(kind == 0) {
            this.gameState.minInt(step[1], this.gameState.status.params[0]);
            this.animQueue.removeElementAt(0);
            break;
         }

         if(kind == 2) {
            this.animating = step[1] == 1;
            this.animQueue.removeElementAt(0);
         } else {
            if(kind == 3) {
               this.acceptsEvent(this.gameState.map.tiles[step[2]][step[1]]);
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
      if(!dirUp && !dirDown && !dirLeft && !dirRight && (this.mode == 1 || this.mode == 4 || this.mode == 2) && Screen.isPressed(17) && !this.dragStarted && this.cutsceneDone) {
         int px = Screen.touchX;
         int py = Screen.touchY;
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

      int oldX = this.gameState.status.values[14];
      int oldY = this.gameState.status.values[15];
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
               this.placeCursor(moveX + this.gameState.status.values[14], moveZ + this.gameState.status.values[15]);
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
            int maxX = map.x + map.width;
            int maxY = map.y + map.height;
            // Edge scrolling clamps the centre point to 6 inside the map's far edge and shifts the
            // view corner by the same delta.
            this.gameState.status.values[14] = GameSession.clamp(this.gameState.status.values[14] + dx, map.x, maxX - 6);
            this.gameState.status.values[15] = GameSession.clamp(this.gameState.status.values[15] + dy, map.y, maxY - 6);
            this.cursorX2 = GameSession.clamp(dx + this.cursorX2, map.x, maxX - this.toScreenX());
            this.cursorY2 = GameSession.atLeast(this.cursorY2 + dy, map.y);
            this.cursorY2 = GameSession.atMost(this.cursorY2, maxY - this.toScreenY());
         } else {
            this.placeCursor(dx + this.gameState.status.values[14], dy + this.gameState.status.values[15]);
         }

         this.camera.set(0.0F, 0.0F, 0.0F);
      }

      boolean moved = oldX != this.gameState.status.values[14] || oldY != this.gameState.status.values[15];
      if(moved) {
         this.pauseTicks = 40;
      } else {
         this.pauseTicks = GameSession.atLeast(this.pauseTicks - 1, 0);
      }

      return moved;
   }

   private void drawCalendarOverlay() {
      Canvas2 canvas = this.input2.lock(this.gameState.headerCanvas);
      Font font = canvas.getFont();
      OffscreenBuffer tileImage = this.gameState.sprites.images[this.gameState.sprites.frames[5].getRect(0, 0)[1]];
      // The header is repainted in full only when localized strings are off and the displayed year
      // reaches three digits. Setting the drawn values to -1 forces every field to be drawn again.
      if(!LocaleStrings.isEnabled() && this.drawnYear != this.gameState.status.values[0] && this.drawnYear + 1 < 100 && 100 <= this.gameState.status.values[0] + 1) {
         this.drawnYear = -1;
         this.drawnMonth = -1;
         this.drawnWeek = -1;
         this.drawnMoney = -1L;
         this.drawnTime = -1;
         canvas.setColor(Canvas2.rgb(0, 0, 0));
         canvas.fillRect(0.0F, 0.0F, this.gameState.headerImage.getWidth(), this.gameState.headerImage.getHeight());
         int[] tileInfo = this.gameState.sprites.frames[5].getRect(0, 0);
         canvas.drawRegion(tileImage, 0.0F, 0.0F, 0, 0, 26, tileInfo[5]);

         int segment;
         for(int x = 26; x < Screen.width(); x += segment) {
            // The first 26 px and the last 2 px of the source frame are drawn once. The middle
            // part, tileInfo[4] - 28 wide, is repeated to fill the screen width, and each piece is
            // at least 1 px and never past the edge.
            segment = GameSession.clamp(tileInfo[4] - 2 - 26, 1, Screen.width() - x);
            canvas.drawRegion(tileImage, x, 0.0F, 26, 0, segment, tileInfo[5]);
         }

         canvas.drawRegion(tileImage, Screen.width() - 2, 0.0F, tileInfo[4] - 2, 0, 2, tileInfo[5]);
      }

      int shift;
      // A three-digit year takes 10 px, so the money backdrop narrows by the same amount.
      if(!LocaleStrings.isEnabled() && 100 <= this.gameState.status.values[0] + 1) {
         shift = 10;
      } else {
         shift = 0;
      }

      canvas.drawRegion(tileImage, 4.0F, 4.0F, 4, 4, 122, 16);
      this.gameState.sprites.frames[76].draw(canvas, 3.0F, 3.0F, this.gameState.sprites.images, GameSession.monthIcon(this.gameState.status.values[1]));
      canvas.setColor(Canvas2.rgb(30, 8, 146));
      canvas.drawString(this.format("<0>\u5e74<1>\u6708<2>\u5468", StringUtil.pad(String.valueOf(this.gameState.status.values[0] + 1), 2, ' ') + '\t' + StringUtil.pad(String.valueOf(this.gameState.status.values[1] + 1), 2, ' ', false) + '\t' + String.valueOf(this.gameState.status.values[2] + 1)), 104.0F, 6.0F, 4);
      // Multiplying before dividing keeps precision. For example, values[3] = 43200 gives 302400 /
      // 86400 = 3, so y = 3 * 2 + 4 = 10.
      this.gameState.sprites.drawFrame(canvas, 109.0F, this.gameState.status.values[3] * 7 / 86400 * 2 + 5 - 1, 83);
      canvas.drawRegion(tileImage, Screen.width() - 7 - 100 + shift, 4.0F, 122, 4, 100 - shift, 16);
      // A negative amount is drawn in red.
      if(this.gameState.status.amounts[0] >= 0L) {
         canvas.setColor(Canvas2.rgb(30, 8, 146));
      } else {
         canvas.setColor(Canvas2.rgb(200, 0, 0));
      }

      String moneyText = this.formatMoney("\u4e07\u5143", this.gameState.status.amounts[0]);
      canvas.drawString(moneyText, Screen.width() - 8 - font.stringWidth(moneyText), 6.0F);
      this.input2.unlock(canvas);
   }

   private void redrawHighlight() {
      // Only a change of the view corner triggers a redraw. lastTargetX == Integer.MAX_VALUE
      // forces a full repaint below the 24-px header.
      if(this.lastTargetX != this.cursorX2 || this.lastTargetY != this.cursorY2) {
         Canvas2 canvas = this.input2.lock(this.bgCanvas);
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
               if(this.gameState.status.values[40] == 1) {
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
               if(this.gameState.status.values[40] == 1) {
                  oldBuf.clear(0, 0, 0, 0);
               }

               oldCanvas.drawRegion(newBuf, offX + dx, offY + dy, offX, offY, regionW, regionH);
               this.bgImage = oldBuf;
               this.bgCanvas = oldCanvas;
               this.backBuffer = newBuf;
               this.backCanvas = newCanvas;
               canvas = this.bgCanvas;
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
               Graphic.setArea(region[0], region[1], region[2], region[3]);
               this.drawMap(canvas, region[0], region[1], region[2], region[3]);
               Graphic.resetArea();
               canvas.clearClip();
            }
         } finally {
            this.input2.unlock(canvas);
            viewWidth = savedViewWidth;
            viewHeight = savedViewHeight;
         }

      }
   }

   private int[] currentCursorCell() {
      int[] cell = this.gameState.cellAt(this.gameState.status.values[14], this.gameState.status.values[15]);
      // This fills and returns the shared cellCounts array, so the next call overwrites what an
      // earlier caller holds.
      System.arraycopy(cell, 0, this.cellCounts, 0, cell.length);
      return this.cellCounts;
   }

   private Vector cellsUnderSelection() {
      int[] current = this.currentCursorCell();
      Vector result = new Vector();
      // cursorY == -1 means no anchor, and the result is empty.
      if(this.cursorY != -1) {
         int minX = GameSession.min(this.cursorY, current[0]);
         int minY = GameSession.min(this.lastTileY, current[1]);
         int maxX = GameSession.max(this.cursorY, current[0]);
         int maxY = GameSession.max(this.lastTileY, current[1]);
         int dir;
         // The selection is a single straight line. If it is wider than tall, it runs along row
         // lastTileY with dir 4. Otherwise, including equal spans, it runs down column cursorY
         // with dir 0.
         if(maxX - minX > maxY - minY) {
            minY = this.lastTileY;
            dir = 4;
            maxY = minY;
         } else {
            minX = this.cursorY;
            maxX = this.cursorY;
            dir = 0;
         }

         for(; minY <= maxY; ++minY) {
            for(int x = minX; x <= maxX; ++x) {
               // Only in-bounds tiles of kind 2 that have an occupant are listed, each as {x, y,
               // dir}.
               if(x >= 0 && x < this.gameState.map.columns() && minY >= 0 && minY < this.gameState.map.rows() && this.gameState.map.kindAt(x, minY) == 2) {
                  Tile tile = this.gameState.map.tiles[minY][x];
                  if(tile.getOccupant() != null) {
                     result.addElement(new int[]{tile.x, tile.y, dir});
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

   private void buildCellCosts() {
      this.cellArray = this.gameState.map.findTiles(4194304);
      // cellCosts runs parallel to cellArray and holds the costs as they were when this ran.
      this.cellCosts = new int[this.cellArray.length];

      for(int i = 0; i < this.cellArray.length; ++i) {
         this.cellCosts[i] = this.cellArray[i].getCost();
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
      this.anchorX = this.gameState.status.values[14];
      this.anchorY = this.gameState.status.values[15];
      this.enterMode(5);
      this.dialogOpen = false;
   }

   @Override
   public final void render(Canvas2 canvas) {
      // The view size is recomputed every frame, excluding the 24-px header.
      viewWidth = Screen.width() + 0;
      viewHeight = Screen.height() - 24;
      // dragStartX is 2 only while drawTown runs and is left at -1 afterwards.
      this.dragStartX = 2;
      this.dragStartY = 0;
      int clamped = GameSession.clamp(this.frame2, this.getIconSize(), 240);
      if(clamped != this.frame2) {
         this.updateViewMode(clamped);
      }

      this.drawTown(canvas);
      this.dragStartX = -1;
   }

   public final void drawTile(Canvas2 canvas, Tech tech, int x, int y, int index) {
      SpriteSheet renderer = this.gameState.iconSheet;
      // An iconIndex of 100 or more selects the extra sheet, and the frame is the remainder. For
      // example, 137 draws frame 37 of extraIconSheet.
      if(tech.iconIndex >= 100) {
         renderer = this.gameState.extraIconSheet;
      }

      renderer.frames[tech.iconIndex % 100].draw(canvas, x, y, renderer.images, 0);
   }

}
