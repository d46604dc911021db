package app.battle;

import app.data.Building;
import app.data.Tech;
import app.data2.GameSession;
import app.layout.Marker;
import app.layout.Tile;
import app.layout.Unit;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;

public final class BattleScreen extends BaseForm {
  private static int viewWidth = 240;
  private static int viewHeight = 216;

  private GameSession gameState;
  public long lastTick2;
  private int[][][] commands;
  private int[] commandCount = new int[1];

  public int mode;

  private void drawCommands (Canvas2 g) {
    // draw commands
    int layer = 0;
    // Only entries below commandCount are drawn, so slots past it in the list are ignored. Each
    // entry holds an opcode in c[0], an index in c[1], a sprite in c[3], a frame in c[4], x and y
    // in c[5] and c[6]. Opcodes with no case draw nothing.
    int cc = commandCount[layer];
    int[][] list = commands[layer];
    GameSession v = gameState;
    for (int i = 0; i < cc; i++) {
      int[] c = list[i];
      switch (c[0]) {
        case 0: // draw sprite from the object sheet
          v.objectSheet.sprites[c[3]].draw(g, c[5], c[6], v.objectSheet.images, c[4]);
          break;

        case 1: { // draw unit
          Unit u = (Unit) v.units.elementAt(c[1]);
          Building bt = u.getUnitType();

          if(u.team == 2 || u.team == 3){
            // flag is on when the type has flag 4, a unit type, and the unit faces 2 or 3
            boolean alsoFlag = false;
            if(bt.hasFlag(4) && bt.unitType != -1){
              if(u.facing == 2 || u.facing == 3){
                alsoFlag = true;
              }
            }
            v.drawUnit(g, c[5], c[6], c[3], c[4], u.team, u.getUnitType(), 0, -1, false, 0, alsoFlag);

            // draw carried stack, one marker per 5
            if(GameSession.stackCount(u.carried) > 0){
              int halfOffset = 0;
              // one pixel lower for frames 3-5 and 9-11
              int frame = c[4] % u.getSpriteSet().sprites[u.currentFrame()].frameCount();
              if( (3 <= frame && frame <= 5) || (9 <= frame && frame <= 11) ){
                halfOffset = 1;
              }

              int num = GameSession.stackCount(u.carried);
              int row = 0;
              while(num > 0){
                // Markers stack 6 pixels apart, one per 5 carried, and the frame offset is capped
                // at 4*4. For example, 12 carried draws three markers with offsets 4, 4 and 1
                // (times 4).
                v.objectSheet.sprites[9].draw(g, c[5], c[6] + halfOffset - row*6, v.objectSheet.images, u.facing + GameSession.atMost(num-1, 4)*4);
                num -= 5;
                row++;
              }
            }

          } else {
            boolean reverse = false;
            // Team 1 is mirrored, and being halted flips whichever way the unit would face.
            if(u.team == 1) reverse = true;
            if(u.halted) reverse = !reverse;
            v.drawUnit(g, c[5], c[6], c[3], c[4], u.team, u.getUnitType(), 0, -1, false, 0, reverse);
          }
        }
        break;

        case 2: { // draw building sprite
          SpriteSheet lb = v.buildingSheet;
          // c[1] encodes a tile as ty*100 + tx, so 1203 gives tx 3 and ty 12. This only holds for
          // x below 100.
          int tx = c[1] % 100;
          int ty = c[1] / 100;
          // shaded when options 31 and 40 are both on
          boolean block_outerspace = false;
          if(v.map.cellType(tx, ty) == 1 || !v.map.marked[ty][tx]){
            block_outerspace = true;
          }
          if(v.options.values[31] == 0
            || v.options.values[40] == 0) block_outerspace = false;
          if(block_outerspace) g.setBlend(0, 128, 0);
          // A sprite number of 100 or more selects the alternate sheet with the remainder as the
          // index, so 105 is sprite 5 there.
          if(c[3] >= 100){
            lb = v.altBuildingSheet;
          }
          if(c[7] == -1){
            lb.sprites[c[3]%100].draw(g, c[5], c[6], lb.images, c[4]);
          } else {
            lb.sprites[c[3]%100].drawVariant(g, c[5], c[6], lb.images, c[4], c[7]);
          }

          // This restores the default blend after shaded drawing; every setBlend here is paired
          // with this reset.
          if(block_outerspace) g.setBlend(0, 255, 0);
          Tile t = v.map.tiles[c[1]/100][c[1]%100];
          // marker on flagged tiles without occupants
          if(t.unitHasFlag(32768) && t.occupants.size() == 0){
            v.objectSheet.drawPart(g, c[5]+20, c[6], 12);
          }

          // draw stock bar
          if(t.unitHasFlag(50593792) && t.getTargetIndex() != -1){
            Tech tech = t.getUnit();
            int[] ti = v.buildingSheet.sprites[t.getUnit().duration].frameInfo(t.getLevelValue(), 0);
            int count = t.getStock(t.getTargetIndex());
            // The count is multiplied before dividing, so integer division keeps the fraction. For
            // example, count 3, height 20 and attack 6 gives a 10-pixel bar.
            int barHeight = count * ti[5]/tech.attack;
            if(barHeight > 0) {
              g.setColor(Canvas2.rgb(255, 120, 120));
              g.fillRect(c[5] + ti[6], c[6] + ti[7] + ti[5] - barHeight, ti[4], barHeight);
            }
          }
        }
        break;

        case 3: // draw sprite from the object sheet
          v.objectSheet.sprites[c[3]].draw(g, c[5], c[6], v.objectSheet.images, c[4]);
          break;

        case 4: // draw sprite from the tile sheet
          v.tileSheet.sprites[c[3]].draw(g, c[5], c[6], v.tileSheet.images, c[4]);
          break;

        case 5: { // draw charge effect
          Tile t = v.map.tiles[c[1]/100][c[1]%100];
          if(t.chargeTicks < 50){
            int height = 20 * t.chargeTicks;
            // Width ramps from 1 at 10 ticks to 22 at 21 ticks. The green channel climbs by 8/20
            // per tick, so 25 ticks gives 42. From 40 ticks the color is white, and nothing is
            // drawn from 50 on.
            int width = GameSession.clamp((t.chargeTicks-10)*2, 1, 22);
            if(height > 0){
              int r = GameSession.atMost((32), 255);
              int gr = GameSession.atMost((32) + (t.chargeTicks*8)/20, 255);
              int b = GameSession.atMost((32), 255);
              if(t.chargeTicks > 39){
                r = gr = b = 255;
              }
              g.setColor(Canvas2.rgb(r, gr, b));
              g.clipRect(c[5]+8, c[6]+16-height - 20, width, height);
              v.objectSheet.sprites[26].draw(g, c[5]+8, c[6]+8, v.objectSheet.images, 0);
              g.restoreClip();
              g.clipRect(c[5]+32-width, c[6]+16-height - 20, width, height);
              v.objectSheet.sprites[26].draw(g, c[5]+8, c[6]+8, v.objectSheet.images, 0);
              g.restoreClip();
            }
          }
        }
        break;

        case 6: { // draw unit tinted red
          Unit u = (Unit) v.units.elementAt(c[1]);
          v.drawUnitColored(g, c[5], c[6], c[3], c[4], u.team, u.getUnitType(), true, Canvas2.rgb(255, 0, 0));
        }
        break;

        case 7: {// draw sprite clipped to the view; sprite 11 is blended by level c[1]
          if(c[3] == 11){
            int r = 255;
            int gr = 0;
            if(c[1] == 0){
              gr = 255;
            } else if (c[1]== 1){
              gr = 128;
            } else if (c[1] >= 10){
              // Levels 2 to 9 stay pure red. From 10, red drops 42 per level: level 13 gives red
              // 129 and green 126, and level 17 onward is fully green.
              r = GameSession.clamp(255-(c[1]-10)*42, 0, 255);
              gr = 255 - r;
            }
            g.setBlend(1, r, gr);
          }
          Sprite.setClip(0, 24, viewWidth, viewHeight);
          v.viewSheet.sprites[c[3]].draw(g, c[5], c[6], v.viewSheet.images, c[4]);
          Sprite.clearClip();
          if(c[3] == 11) g.setBlend(0, 255, 0);
        }
        break;

        case 8: { // draw unit icon on a framed background
          Unit u = (Unit) v.units.elementAt(c[1]);
          // draw background
          g.setColor(Canvas2.rgb(255, 255, 255));
          GameSession.drawBox(g, c[5]-6-1, c[6]-1, 13, 13, 1);
          g.setBlend(1, 128, 128);
          g.setColor(Canvas2.rgb(0, 0, 0));
          g.fillRect(c[5]-6-0, c[6]-0, 12, 12);
          g.setBlend(0, 255, 0);

          v.drawUnitIcon(g, c[5]-6-0, c[6]-0, c[3], c[4], 2, u.getUnitType());
        }
        break;

        case 9: { // draw health bars, one column per 50 points
          Unit u = (Unit) v.units.elementAt(c[1]);
          int wbase = c[5];
          // Team 0 columns grow leftward from x-10, and all other teams grow rightward from x+9.
          if(u.team == 0){
            wbase -= 10;
          } else {
            wbase += 9;
          }
          int hbase = c[6] - 12;
          int health = u.getUnitType().health;
          int damage = u.health;
          while(health > 0){
            // Each column covers 50 points, drawn 12 pixels tall. For example, a type health of
            // 120 draws columns of 12, 12 and 4 pixels. The red column for u.health is drawn over
            // the black one.
            int h = GameSession.clamp(health * 12/50, 0, 12);
            if(h > 0){
              g.setColor(Canvas2.rgb(0,0,0));
              g.fillRect(wbase, hbase+12-h, 1, h);
            }
            h = GameSession.clamp(damage * 12/50, 0, 12);
            if(h > 0){
              g.setColor(Canvas2.rgb(255,0,0));
              g.fillRect(wbase, hbase+12-h, 1, h);
            }
            if(u.team == 0){
              wbase--;
            } else {
              wbase++;
            }
            damage -= 50;
            health -= 50;
          }
        }
        break;

        case 10: {// draw icon, dimmed when the marker's state is 1
          Marker p = (Marker) v.markers.elementAt(c[1]);
          boolean darken = p.state == 1;
          if(darken){
            g.setFilter(1);
            GameSession.drawSpriteDimmed(g, c[5], c[6], v.iconLayoutSheet.sprites[c[3]], c[4], v.iconSheet.images);
            g.setFilter(0);
          } else {
            v.iconLayoutSheet.sprites[c[3]].draw(g, c[5], c[6], v.iconSheet.images, c[4]);
          }
        }
        break;

        case 11: // draw unit with frame, facing and extra info packed into c[3]
        {
          Unit u = (Unit) v.units.elementAt(c[1]);
          // c[3] packs facing in bits 24-31, extra info in bits 16-23 and the frame in bits 0-15.
          // For example, 0x02030005 gives facing 2, info 3 and frame 5. The shift is arithmetic,
          // so a facing of 128 or more comes out negative.
          int chipFrame = c[3] & 0x00ffff;
          int facing = (c[3] & 0xff000000) >> 24;
          int chippedInfo = (c[3] & 0x00ff0000) >> 16;
          boolean reverse = false;
          if(u.team == 1) reverse = true;
          if(u.halted) reverse = !reverse;
          v.drawUnit(g, c[5], c[6], chipFrame, c[4], u.team, u.getUnitType(), facing, chippedInfo, false, 0, reverse);
        }
        break;

        case 12: // draw airborne unit, blended by altitude
        {
          Unit air = (Unit) v.units.elementAt(c[1]);
          // Higher altitude lightens the blend. A value that clamps to 255 is drawn unblended. The
          // unit is drawn only when options 31 and 40 are both 1.
          int sh = GameSession.clamp((int) air.altitude*2 + 32, 0, 255);
          if(v.options.values[31] == 1 && v.options.values[40] == 1){
            if(sh != 255) g.setBlend(1, 0, sh);
            v.drawAirUnit(g, c[5], c[6], c[3], c[4], air);
            if(sh != 255) g.setBlend(0, 255, 0);
          }
        }
        break;

        case 13: {// draw tile sheet part with a number label
          v.tileSheet.drawPart(g, c[5], c[6], c[3]);
          String str = c[4] + ":";
          v.drawText(g, 90, str, c[5]+13, c[6]-17, 0, 4);
        }
        break;

        case 14: {// draw building icon
          Building dev = v.buildings[c[1]];
          int ecuId = 4;
          if(dev.type == 2){
            ecuId = 5;
          }
          v.drawUnitIcon(g, c[5], c[6], c[3], c[4], ecuId, dev);
        }
      }
    }
  }

  public static int bestTurn;
}
