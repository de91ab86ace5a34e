/*
 * Runs the trains that move between stations. Each Train sits in a static singly linked list
 * starting at head. Its position is a short history of map cells (pathX/pathY, newest first) plus
 * a progress counter toward the newest cell. updateAll clears the layout's occupancy grid, lets
 * every train claim the cells under it in list order, and then calls advance on each train.
 * advance either moves the train along a route from Railroad.layout.findRoute or, at its current
 * stop, exchanges cargo and books payment. tickAll charges running costs and rolls for breakdowns,
 * which can remove a train. drawAll renders engines, smoke and cars through computeView, whose
 * static results direction, drawX and drawY each caller reads straight after the call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class Train {
   /**
    * Source rectangles (x, y, width, height) in Railroad.carImage. Row 0 serves sprite id 200,
    * which drawTrain picks for vertical headings, and row 1 serves id 201, which it picks for
    * horizontal ones.
    */
   private static final int[][] carSprites = {
      {
         8, 10, 8, 20
      }, {
         0, 0, 16, 10
      }
   };
   /**
    * Car anchor data. drawSprite centres a car at column 0 plus half of column 2 across, and
    * column 1 plus half of column 3 down, so row 0 anchors at (4, 11). drawTrain takes the
    * absolute value of row 0's column 3, 16, as the length of every car.
    */
   private static final int[][] carOffsets = {
      {
         4, 3, 0, 16
      }, {
         0, 9, 15, 0
      }
   };
   /**
    * Source rectangles (x, y, width, height) in Railroad.engineImage, one per engine sprite row.
    * Sprite ids 80 to 159 reuse the same rows, mirrored.
    */
   public static final int[][] engineSpriteRects = {
      {
         52, 33, 8, 15
      }, {
         10, 31, 8, 19
      }, {
         32, 50, 8, 23
      }, {
         24, 49, 8, 22
      }, {
         54, 48, 6, 26
      }, {
         46, 32, 6, 16
      }, {
         18, 31, 8, 18
      }, {
         4, 31, 6, 20
      }, {
         48, 48, 6, 24
      }, {
         8, 51, 8, 22
      }, {
         52, 0, 10, 10
      }, {
         17, 20, 18, 11
      }, {
         18, 9, 21, 10
      }, {
         0, 0, 24, 9
      }, {
         24, 0, 28, 9
      }, {
         54, 10, 14, 10
      }, {
         3, 9, 15, 11
      }, {
         39, 10, 15, 10
      }, {
         0, 20, 17, 11
      }, {
         35, 20, 19, 12
      }, {
         60, 33, 8, 14
      }, {
         26, 31, 8, 18
      }, {
         0, 51, 8, 20
      }, {
         40, 49, 8, 23
      }, {
         60, 47, 6, 27
      }, {
         54, 20, 6, 13
      }, {
         60, 20, 6, 13
      }, {
         40, 32, 6, 17
      }, {
         34, 32, 6, 18
      }, {
         16, 50, 8, 22
      }
   };
   /**
    * Per engine sprite row. The anchor is column 0 plus half of column 2 across, and column 1 plus
    * half of column 3 down. drawTrain uses the absolute value of column 3 as a vertical engine's
    * length and of column 2 as a horizontal one's. Smoke is placed from columns 2 and 4 across and
    * columns 3 and 5 down.
    */
   public static final int[][] engineSpriteMetrics = {
      {
         4, 4, 0, 10, 0, -4
      }, {
         4, 8, 0, 10, 0, -7
      }, {
         4, 7, 0, 15, 0, -7
      }, {
         4, 6, 0, 15, 0, -6
      }, {
         3, 5, 0, 20, 0, -3
      }, {
         3, 7, 0, 8, 0, -7
      }, {
         4, 8, 0, 9, 0, -8
      }, {
         3, 7, 0, 12, 0, -7
      }, {
         3, 7, 0, 16, 0, -7
      }, {
         4, 5, 0, 16, 0, -5
      }, {
         0, 9, 9, 0, 4, -9
      }, {
         2, 10, 15, 0, 2, -10
      }, {
         3, 9, 17, 0, 2, -9
      }, {
         2, 8, 21, 0, 1, -8
      }, {
         2, 8, 25, 0, 5, -8
      }, {
         1, 9, 12, 0, 1, -9
      }, {
         2, 10, 12, 0, 1, -10
      }, {
         1, 9, 13, 0, 1, -9
      }, {
         1, 10, 15, 0, 2, -10
      }, {
         2, 11, 16, 0, 3, -11
      }, {
         4, 13, 0, -10, 0, -13
      }, {
         4, 17, 0, -13, 0, -11
      }, {
         4, 19, 0, -16, 0, -11
      }, {
         4, 22, 0, -19, 0, -12
      }, {
         3, 26, 0, -23, 0, -12
      }, {
         3, 12, 0, -9, 0, -5
      }, {
         3, 12, 0, -9, 0, -7
      }, {
         3, 16, 0, -12, 0, -10
      }, {
         3, 17, 0, -13, 0, -11
      }, {
         4, 21, 0, -17, 0, -13
      }
   };
   /**
    * Column 0 is the engineSpriteRects row for a type and heading. drawTrain adds 14 to the type
    * for headings 1 and 3 and 28 for heading 2, so rows 0 to 13 serve heading 0, rows 14 to 27 the
    * horizontal headings, and rows 28 to 41 heading 2.
    */
   public static final int[][] typeSprite = {
      {
         0, -1
      }, {
         1, -1
      }, {
         2, -1
      }, {
         2, -1
      }, {
         2, -1
      }, {
         3, -1
      }, {
         4, -1
      }, {
         5, -1
      }, {
         6, -1
      }, {
         7, -1
      }, {
         8, -1
      }, {
         3, -1
      }, {
         3, -1
      }, {
         9, -1
      }, {
         10, -1
      }, {
         11, -1
      }, {
         12, -1
      }, {
         12, -1
      }, {
         12, -1
      }, {
         13, -1
      }, {
         14, -1
      }, {
         15, -1
      }, {
         16, -1
      }, {
         17, -1
      }, {
         18, -1
      }, {
         13, -1
      }, {
         13, -1
      }, {
         19, -1
      }, {
         20, -1
      }, {
         21, -1
      }, {
         22, -1
      }, {
         22, -1
      }, {
         22, -1
      }, {
         23, -1
      }, {
         24, -1
      }, {
         25, -1
      }, {
         26, -1
      }, {
         27, -1
      }, {
         28, -1
      }, {
         23, -1
      }, {
         23, -1
      }, {
         29, -1
      }
   };
   /**
    * Source rectangles in Railroad.smokeImage for sprite ids 160 to 171. Ids from 180 up reuse
    * these rows, mirrored.
    */
   private static final int[][] smokeSprites = {
      {
         20, 7, 4, 8
      }, {
         16, 7, 4, 10
      }, {
         9, 17, 6, 12
      }, {
         0, 0, 9, 5
      }, {
         15, 0, 10, 7
      }, {
         9, 0, 6, 6
      }, {
         24, 7, 4, 8
      }, {
         10, 7, 6, 10
      }, {
         23, 15, 5, 13
      }, {
         0, 17, 9, 11
      }, {
         15, 17, 8, 12
      }, {
         2, 6, 8, 11
      }
   };
   /**
    * Anchor of each smoke sprite, subtracted from the queued position. When the sprite is
    * mirrored, the x anchor is measured from the right edge instead.
    */
   private static final int[][] smokeOffsets = {
      {
         2, 0
      }, {
         2, 0
      }, {
         2, 0
      }, {
         0, 4
      }, {
         0, 6
      }, {
         0, 5
      }, {
         2, 7
      }, {
         3, 9
      }, {
         2, 12
      }, {
         4, 8
      }, {
         4, 8
      }, {
         4, 7
      }
   };
   /**
    * Smoke animation rows. Rows 0 to 2 follow the engine heading (heading 3 uses row 1
    * unmirrored), and row 3 is shown while the train is broken down. Entries index smokeSprites
    * and become sprite ids once 160 is added.
    */
   private static final int[][] smokeFrames = {
      {
         0, 0, 1, 1, 2, 2, -1
      }, {
         3, 3, 4, 4, 5, 5, -1
      }, {
         6, 6, 7, 7, 8, 8, -1
      }, {
         9, 9, 10, 10, 11, 11, -1
      }
   };
   /**
    * Income and expenses built up by this train. Both this pair and the period pair are zeroed
    * when a pending type takes effect in advance.
    */
   int revenue = 0;
   int costs = 0;
   int periodRevenue = 0;
   int periodCosts = 0;
   /**
    * Fixed-point distance still to cover before reaching pathX[0], at 32768 per cell. progress >>
    * 8 therefore runs from 128 (drawn at pathX[1]) down to 0 (at pathX[0]).
    */
   int progress;
   /**
    * Above 10000 the train counts as broken down. advance lowers this by 250 per update, and tick
    * only rolls for a new breakdown once it is back at 0.
    */
   int breakdownTimer;
   /**
    * Standing time, counted down by 250 per update. A stop adds 2000 per loaded car, and a wait at
    * the stop served last sets it to 250.
    */
   int delay;
   /**
    * Grows by rank on every moving update, so drawTrain can tie the smoke frames to distance run.
    */
   int wear;
   short age;
   /**
    * Capped at 12 by tick and reset to 0 each time the train ends a stop.
    */
   short ticksSinceStop;
   /**
    * Owner 0 is the only owner whose payments and costs reach Railroad.layout's money, income and
    * expense.
    */
   byte owner;
   byte type;
   /**
    * -1 unless chooseType has queued a replacement type; advance applies it at the next stop.
    */
   byte pendingType;
   byte warnings;
   /**
    * Per-update speed factor, and also right-of-way priority in yieldsTo. It is read from
    * trainTypes[type][7 + number of loaded cars].
    */
   byte rank;
   /**
    * legLength is the longest route distance seen on the current leg. It is -1 right after a stop,
    * and legCovered counts the cells passed; legProgress reads both.
    */
   byte legLength;
   byte legCovered;
   /**
    * Station served last, -1 before the first stop. advance uses it so that arriving at the same
    * station again only waits.
    */
   byte lastStop;
   /**
    * Cell history, newest first. Index 0 is the cell being entered, index 1 the cell behind it,
    * and a -1 in pathX ends the history.
    */
   byte[] pathX = new byte[7];
   byte[] pathY = new byte[7];
   /**
    * Number of cells under the engine and its cars, counted from index 0. drawTrain sets it from
    * where the last car falls, and claimTrack and hasPathCell scan only these cells.
    */
   byte pathLen;
   /**
    * route holds up to 16 headings copied from findRoute, and routeIndex is the next one to take.
    * A spent or empty route makes advance ask for a new one.
    */
   byte routeLen;
   byte routeIndex;
   byte[] route = new byte[16];
   /**
    * Goods id carried by each of the four cars, or -1 for an empty car.
    */
   byte[] cargo = new byte[4];
   byte stopCount;
   /**
    * Index into stops of the station the train is heading for or standing at.
    */
   byte stopIndex;
   byte[] stops = new byte[8];
   /**
    * For each stop, the goods ids to load there, with -1 in unused slots.
    */
   byte[][] stopCargo = new byte[8][4];
   /**
    * Route length from each stop to the following one, wrapping to the first; computeStopDistances
    * fills it.
    */
   byte[] stopDistance = new byte[8];
   /**
    * Estimates filled by computeStopDistances and computeRouteValue, and read by estimateProfit.
    */
   int totalDistance;
   int totalTime;
   int totalProfit;
   /**
    * Set when this train must give way in the current update. advance keeps a deferred train still
    * and clears the flag.
    */
   boolean deferred;
   /**
    * List position at the last claimTrack, used as the tie-break in yieldsTo.
    */
   int order;
   static Train head = null;
   Train next = null;
   /**
    * Outputs of the last computeView call. Read them straight after the call, because the next
    * call overwrites them.
    */
   public static int direction;
   public static int drawX;
   public static int drawY;
   /**
    * Scratch storage. newCargo builds the cargo after a stop, stopFlags holds the expected loads
    * in computeRouteValue, and drawBuffer holds up to six packed sprites (engine, smoke, four
    * cars) drawn at the end of drawTrain.
    */
   static byte[] newCargo = new byte[4];
   static short[][] stopFlags = new short[8][4];
   static int[] drawBuffer = new int[6];

   /**
    * Appends at the tail, so list order, and with it claim indices and tie-breaks, follows
    * creation and load order.
    */
   private void linkIntoList() {
      this.next = null;
      if (null == head) {
         head = this;
      } else {
         Train last = head;

         while (null != last.next) {
            last = last.next;
         }

         last.next = this;
      }
   }

   /**
    * Relinks the predecessor past this train, and does nothing if the train is not in the list.
    * this.next is left unchanged.
    */
   private void unlinkFromList() {
      if (null != head) {
         if (this == head) {
            head = head.next;
         } else {
            Train previous = head;

            while (true) {
               if (null == previous.next || previous.next == this) {
                  if (null != previous.next) {
                     previous.next = this.next;
                  }
                  break;
               }

               previous = previous.next;
            }
         }
      }
   }

   final byte getStop(int index) {
      return this.stops[index];
   }

   final byte getStopCargo(int stop, int slot) {
      return this.stopCargo[stop][slot];
   }

   final byte getCargo(int slot) {
      return this.cargo[slot];
   }

   final boolean isPending() {
      return -1 != this.pendingType;
   }

   /**
    * Sets direction, drawX and drawY to the engine's current drawn position, in the same way
    * drawTrain places it.
    */
   final void updateView() {
      computeView(this.pathX[0], this.pathY[0], this.pathX[1], this.pathY[1], this.progress >> 8);
   }

   final int getPathX(int index) {
      return this.pathX[index];
   }

   final int getPathY(int index) {
      return this.pathY[index];
   }

   final boolean isBrokenDown() {
      return this.breakdownTimer > 10000;
   }

   final boolean hasStoppedRecently() {
      return this.ticksSinceStop < 12;
   }

   /**
    * Places a new train on the station cell. pathX[1] is set one step along
    * GameScreen.dirX[1]/dirY[1] so that computeView has a second cell to take a heading from. The
    * station becomes the first stop.
    */
   Train(int owner, int type, int station) {
      this.owner = (byte)owner;
      this.type = (byte)type;
      this.age = 0;
      // Column 7 is the rank for zero loaded cars, which matches the empty cargo set below.
      this.rank = (byte)GameScreen.trainTypes[this.type][7];
      this.deferred = false;
      this.wear = 0;
      this.progress = 0;
      this.legLength = 0;
      this.legCovered = 0;
      this.lastStop = -1;
      this.delay = 0;
      this.warnings = 0;
      this.pendingType = -1;
      this.breakdownTimer = 0;
      this.ticksSinceStop = 0;
      this.totalProfit = 0;
      this.totalTime = 0;
      this.totalDistance = 0;

      for (int slot = 0; slot < 4; slot++) {
         this.cargo[slot] = -1;
      }

      this.routeLen = 0;
      this.routeIndex = 0;
      this.stopCount = 0;
      this.stopIndex = 0;
      this.pathX[0] = (byte)Railroad.layout.tileColumn(station);
      this.pathY[0] = (byte)Railroad.layout.tileRow(station);
      this.pathX[1] = (byte)(this.pathX[0] + GameScreen.dirX[1]);
      this.pathY[1] = (byte)(this.pathY[0] + GameScreen.dirY[1]);
      this.pathLen = 1;

      for (int index = 2; index < 7; index++) {
         this.pathX[index] = -1;
         this.pathY[index] = -1;
      }

      // Linking and the trainListLength count must change together, because drawAll sizes the
      // sprite buffer from that count.
      this.linkIntoList();
      Railroad.trainListLength++;
      this.addStop(station);
      if (0 == this.owner && 0 != Railroad.soundSetting) {
         Railroad.playSound(2, false);
      }
   }

   final void remove() {
      // A train removed within 120 ticks books its remaining value, pro rata, as this year's
      // expense. For example, at age 30 with price 400, that is 90·400/120 = 300.
      if (0 == this.owner && this.age < 120) {
         int remaining = 120 - this.age;
         int remainingValue = remaining * GameScreen.trainTypes[this.type][1] / 120;
         Railroad.layout.addExpense(remainingValue);
      }

      // Unlinking stops every list walk from seeing the train. tickAll takes next before calling
      // tick, because tick can end here.
      Railroad.layout.releaseTrain(this);
      this.unlinkFromList();
      Railroad.trainListLength--;
   }

   /**
    * Queues a type change for the next stop and returns trainTypes[newType][1], the column remove
    * treats as the price.
    */
   final int chooseType(int newType) {
      this.pendingType = (byte)newType;
      return GameScreen.trainTypes[newType][1];
   }

   /**
    * The field order must match Train(DataInputStream) exactly. Arrays are written at their full
    * fixed sizes, 7 + 7 + 16 + 4 + 8 + 8 + 32 bytes.
    */
   final void save(DataOutputStream out) throws IOException {
      out.writeInt(this.revenue);
      out.writeInt(this.costs);
      out.writeInt(this.periodRevenue);
      out.writeInt(this.periodCosts);
      out.writeInt(this.progress);
      out.writeInt(this.breakdownTimer);
      out.writeInt(this.delay);
      out.writeInt(this.wear);
      out.writeInt(this.totalDistance);
      out.writeInt(this.totalTime);
      out.writeInt(this.totalProfit);
      out.writeShort(this.age);
      out.writeShort(this.ticksSinceStop);
      out.writeByte(this.owner);
      out.writeByte(this.type);
      out.writeByte(this.pendingType);
      out.writeByte(this.warnings);
      out.writeByte(this.rank);
      out.writeByte(this.legLength);
      out.writeByte(this.legCovered);
      out.writeByte(this.lastStop);
      out.writeByte(this.routeLen);
      out.writeByte(this.routeIndex);
      out.writeByte(this.stopCount);
      out.writeByte(this.stopIndex);
      out.writeByte(this.pathLen);
      out.write(this.pathX, 0, 7);
      out.write(this.pathY, 0, 7);
      out.write(this.route, 0, 16);
      out.write(this.cargo, 0, 4);
      out.write(this.stops, 0, 8);
      out.write(this.stopDistance, 0, 8);

      for (int stop = 0; stop < 8; stop++) {
         out.write(this.stopCargo[stop], 0, 4);
      }
   }

   /**
    * Empties the current list through remove, which can book an expense for young owner 0 trains.
    * It then reads a count and builds that many trains; a count of 1024 or more loads none.
    */
   public static void loadAll(DataInputStream in) throws IOException {
      while (null != head) {
         head.remove();
      }

      Railroad.trainListLength = 0;
      int count = in.readInt();
      if (count < 1024) {
         while (0 != count--) {
            new Train(in);
         }
      }
   }

   /**
    * Reads the fields in save's order and appends the train to the list. Unlike the public
    * constructor, it adds no stop and plays no sound.
    */
   private Train(DataInputStream in) throws IOException {
      this.revenue = in.readInt();
      this.costs = in.readInt();
      this.periodRevenue = in.readInt();
      this.periodCosts = in.readInt();
      this.progress = in.readInt();
      this.breakdownTimer = in.readInt();
      this.delay = in.readInt();
      this.wear = in.readInt();
      this.totalDistance = in.readInt();
      this.totalTime = in.readInt();
      this.totalProfit = in.readInt();
      this.age = in.readShort();
      this.ticksSinceStop = in.readShort();
      this.owner = in.readByte();
      this.type = in.readByte();
      this.pendingType = in.readByte();
      this.warnings = in.readByte();
      this.rank = in.readByte();
      this.legLength = in.readByte();
      this.legCovered = in.readByte();
      this.lastStop = in.readByte();
      this.routeLen = in.readByte();
      this.routeIndex = in.readByte();
      this.stopCount = in.readByte();
      this.stopIndex = in.readByte();
      this.pathLen = in.readByte();
      in.read(this.pathX, 0, 7);
      in.read(this.pathY, 0, 7);
      in.read(this.route, 0, 16);
      in.read(this.cargo, 0, 4);
      in.read(this.stops, 0, 8);
      in.read(this.stopDistance, 0, 8);

      for (int stop = 0; stop < 8; stop++) {
         in.read(this.stopCargo[stop], 0, 4);
      }

      this.linkIntoList();
      Railroad.trainListLength++;
   }

   /**
    * Follows index links from head. It returns null when index is at or past the list length, and
    * a negative index also runs off the end to null.
    */
   public static Train getTrain(int index) {
      Train train;
      for (train = head; null != train && 0 != index; index--) {
         train = train.next;
      }

      return train;
   }

   /**
    * Counts only owner 0 trains. If fewer than index + 1 exist, the loop runs to the end and
    * returns null.
    */
   public static Train getPlayerTrain(int index) {
      Train train;
      for (train = head; null != train; train = train.next) {
         if (0 == train.owner) {
            if (0 == index) {
               return train;
            }

            index--;
         }
      }

      return train;
   }

   /**
    * Returns 0 to 256. Cells covered plus the fraction of the current cell are scaled by the leg
    * length. For legLength 10, legCovered 4 and progress 16384: (512 | 64) = 576, and 256 · 576 /
    * 1280 = 115. A legLength of -1 right after a stop gives 256.
    */
   final int legProgress() {
      return this.legLength <= this.legCovered
         ? 256
         : 256 * (this.legCovered << 7 | 128 - (this.progress >> 8)) / (this.legLength << 7);
   }

   /**
    * Scans cells 1 to pathLen - 1, the cells under the cars behind the head, so a head cell alone
    * never matches.
    */
   private boolean hasPathCell(int column, int row) {
      for (int index = 1; index < this.pathLen; index++) {
         if (column == this.pathX[index] && row == this.pathY[index]) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when this train must give way to other. Higher rank always wins. At equal rank, a train
    * that comes earlier in the list wins unless its own body covers the later train's head while
    * the later train's body does not cover its head. The later train wins only when its body
    * covers the earlier train's head and the reverse does not hold.
    */
   private boolean yieldsTo(Train other) {
      if (other.rank > this.rank) {
         return true;
      } else if (other.rank < this.rank) {
         return false;
      } else if (other.order < this.order) {
         if (other.hasPathCell(this.pathX[0], this.pathY[0])) {
            return true;
         } else {
            return this.hasPathCell(other.pathX[0], other.pathY[0]) ? false : true;
         }
      } else {
         return this.hasPathCell(other.pathX[0], other.pathY[0])
            ? false
            : (other.hasPathCell(this.pathX[0], this.pathY[0]) ? true : false);
      }
   }

   // Each occupancy cell holds one byte per direction with the index + 1 of the train claiming it.
   private void claimTrack(int trainIndex, int[][] occupancy) {
      // Stores the list index for yieldsTo, then claims each body cell in the occupancy byte for
      // the direction toward the next older cell. A delayed, broken-down or stopless train claims
      // no cells.
      this.order = trainIndex;
      if (this.breakdownTimer <= 0 && this.delay <= 0 && this.stopCount > 0) {
         for (int step = 0; step < this.pathLen; step++) {
            byte cellX = this.pathX[step];
            byte cellY = this.pathY[step];
            // A direction needs two cells, so the walk stops at the first cell with no older
            // neighbour.
            if (-1 == this.pathX[step + 1]) {
               return;
            }

            computeView(cellX, cellY, this.pathX[step + 1], this.pathY[step + 1], 0);
            int shift = direction * 8;
            int claimant = occupancy[cellX][cellY] >> shift & 255;
            // An index that no longer maps to a train counts as free. Otherwise the loser is
            // marked deferred, and the byte goes to the winner.
            if (0 != claimant) {
               Train other;
               if ((other = getTrain(claimant - 1)) == null) {
                  claimant = 0;
               } else if (this.yieldsTo(other)) {
                  this.deferred = true;
               } else {
                  other.deferred = true;
                  claimant = 0;
               }
            }

            if (0 == claimant) {
               // The cell takes (index + 1) shifted into this direction's byte, so that 0 can mean
               // unclaimed.
               occupancy[cellX][cellY] = (trainIndex + 1 & 255) << shift;
            }
         }
      }
   }

   private void advance() {
      // Both timers count down by 250 per update and stop at 0 rather than going negative.
      if (this.breakdownTimer > 250) {
         this.breakdownTimer -= 250;
      } else {
         this.breakdownTimer = 0;
      }

      if (this.delay > 250) {
         this.delay -= 250;
      } else {
         this.delay = 0;
      }

      // A deferred train stands still for this update and has its flag cleared, so it can compete
      // again on the next update. A breakdownTimer above 10000 means the train is broken down and
      // waiting.
      if (this.breakdownTimer > 10000 || this.delay > 0 || this.deferred || this.stopCount <= 0) {
         this.deferred = false;
      } else {
         int[][] occupancy = Railroad.layout.occupancy;
         byte station = this.stops[this.stopIndex];
         int stationX = Railroad.layout.tileColumn(station);
         int stationY = Railroad.layout.tileRow(station);
         // The moving branch runs unless the train stands with progress 0 on the cell of the stop
         // it is heading for.
         if (0 != this.progress || stationX != this.pathX[0] || stationY != this.pathY[0]) {
            byte cellX = this.pathX[0];
            byte cellY = this.pathY[0];
            // The same contest as claimTrack, but for the head cell only. A claim held by this
            // train itself counts as free.
            computeView(cellX, cellY, this.pathX[1], this.pathY[1], 0);
            int shift = direction * 8;
            int claimant = occupancy[cellX][cellY] >> shift & 255;
            if (0 != claimant) {
               Train other;
               if ((other = getTrain(claimant - 1)) == null || this == other) {
                  claimant = 0;
               } else if (this.yieldsTo(other)) {
                  this.deferred = true;
               } else {
                  other.deferred = true;
                  claimant = 0;
               }
            }

            if (0 == claimant) {
               // Tiles 3 and 4 cut the step to two thirds. With rank 3 the step is 320 instead of
               // 480, so a 32768 cell takes 103 updates instead of 69.
               int tile = Railroad.layout.tileBase(cellX, cellY);
               if (3 == tile || 4 == tile) {
                  this.progress -= 320 * this.rank / 3;
               } else {
                  this.progress -= 160 * this.rank;
               }

               this.wear += this.rank;
               // Negative progress means the head cell has been reached. The overshoot is carried
               // into the next cell by the += 32768 below.
               if (this.progress < 0) {
                  if (this.legCovered < this.legLength) {
                     this.legCovered++;
                  }

                  if (stationX != this.pathX[0] || stationY != this.pathY[0]) {
                     // A new route is requested only when none is held or the held one is used up.
                     // Up to 16 headings are followed before asking again.
                     if (0 == this.routeLen || this.routeIndex >= this.routeLen) {
                        int distance;
                        if ((distance = Railroad.layout.findRoute(this.pathX[0], this.pathY[0], stationX, stationY, 0)) > 0) {
                           this.routeIndex = 0;
                           // findRoute leaves the step count in pathLen and the headings in
                           // pathDirs. They are copied at once because the next route
                           // computation overwrites them.
                           this.routeLen = (byte)Railroad.layout.pathLen;
                           if (this.routeLen > 16) {
                              this.routeLen = 16;
                           }

                           System.arraycopy(Railroad.layout.pathDirs, 0, this.route, 0, this.routeLen);
                        } else {
                           this.routeLen = 0;
                        }

                        if (distance > this.legLength) {
                           this.legLength = (byte)distance;
                        }

                        // legLength keeps the longest distance seen on this leg, and legCovered
                        // counts the cells already covered, so legProgress can report how far along
                        // the leg the train is.
                        this.legCovered = (byte)(this.legLength - distance);
                     }

                     // With no route, progress is pinned at 0. routeLen stays 0, so the next
                     // update asks findRoute again.
                     if (0 == this.routeLen) {
                        this.progress = 0;
                     } else {
                        // Shifts the history back one place, dropping index 6, then moves the head
                        // one cell along the next heading. For example, progress -100 becomes
                        // 32668.
                        for (int index = 5; index >= 0; index--) {
                           this.pathX[index + 1] = this.pathX[index];
                           this.pathY[index + 1] = this.pathY[index];
                        }

                        byte heading = this.route[this.routeIndex++];
                        this.pathY[0] += (byte)GameScreen.dirY[heading];
                        this.pathX[0] += (byte)GameScreen.dirX[heading];
                        this.progress += 32768;
                        // A new head equal to the cell two back means the train has turned round
                        // onto its own tail, so the older cells are dropped and the body shrinks
                        // to the head.
                        if (this.pathX[0] == this.pathX[2] && this.pathY[0] == this.pathY[2]) {
                           for (int index = 2; index < 7; index++) {
                              this.pathX[index] = -1;
                           }

                           this.pathLen = 1;
                        }
                     }
                  } else {
                     // Standing on the target station cell with progress 0 sends the next update
                     // into the stop branch.
                     this.progress = 0;
                  }
               }
            }
         } else {
            // When this station is the one served last, the train only waits 250. This covers a
            // single-stop train, which keeps its stopIndex.
            if (this.lastStop == station) {
               this.delay = 250;
            } else {
               // For each goods id listed for this stop, an id other than 0 or 1 already on a car
               // stays on board. Any other listed id is taken from station stock, or else adds
               // demand. newCargo fills from index 0 without gaps; because loaded never exceeds
               // slot, each newCargo entry is reset before it can be written.
               int loaded = 0;
               int carried = 0;

               for (int slot = 0; slot < 4; slot++) {
                  byte goods = this.stopCargo[this.stopIndex][slot];
                  newCargo[slot] = -1;
                  if (-1 != goods) {
                     int held = 4;
                     if (0 != goods && 1 != goods) {
                        for (held = 0; held < 4 && this.cargo[held] != goods; held++) {
                        }

                        if (held < 4) {
                           this.cargo[held] = -1;
                           newCargo[loaded] = goods;
                           loaded++;
                        }
                     }

                     // Goods that were not kept on board are loaded from the station's stock.
                     if (4 == held) {
                        if (0 != Railroad.layout.stockAt(station, goods)) {
                           Railroad.layout.takeStock(station, goods);
                           newCargo[loaded] = goods;
                           loaded++;
                        } else {
                           Railroad.layout.addDemand(station, goods);
                        }
                     }
                  }
               }

               // Whatever is still in cargo was not kept, so it is delivered. The payment is
               // distanceOf(station, goods) when spareSupply is nonzero, and 4 otherwise; the
               // goods are added to the station's stock. Each car then takes its newCargo entry
               // and adds 2000 standing time.
               for (int slot = 0; slot < 4; slot++) {
                  byte goods = this.cargo[slot];
                  if (-1 != goods) {
                     int payment;
                     if (0 != Railroad.layout.spareSupply(station, goods)) {
                        payment = Railroad.layout.distanceOf(station, goods);
                     } else {
                        payment = 4;
                     }

                     if (0 == this.owner) {
                        Railroad.layout.addMoney(payment);
                        Railroad.layout.addIncome(payment);
                     }

                     this.revenue += payment;
                     this.periodRevenue += payment;
                     Railroad.layout.addStock(station, goods);
                  }

                  this.cargo[slot] = newCargo[slot];
                  if (-1 != this.cargo[slot]) {
                     carried++;
                     this.delay += 2000;
                  }
               }

               // Rank, and with it speed and priority, follows the new number of loaded cars.
               this.rank = (byte)GameScreen.trainTypes[this.type][7 + carried];

               // Cuts the history to the head and the cell behind it. The next drawTrain
               // recomputes pathLen from the cars.
               for (int index = 2; index < 7; index++) {
                  this.pathX[index] = -1;
               }

               // Moves to the next stop, wrapping to 0, and clears the leg so the first route on
               // the next leg sets legLength afresh. A single-stop train keeps its stopIndex.
               if (this.stopCount > 1) {
                  this.stopIndex++;
                  if (this.stopIndex >= this.stopCount) {
                     this.stopIndex = 0;
                  }

                  // Setting legLength to -1 makes the first route on the next leg set both
                  // legLength and legCovered fresh.
                  this.legLength = -1;
                  this.legCovered = 0;
                  if (0 == this.owner && 1 == this.stopIndex && 0 != Railroad.soundSetting) {
                     Railroad.playSound(1, false);
                  }
               }

               this.lastStop = station;
            }

            // Runs after both the serve and the wait cases. A queued type takes over here with
            // zeroed accounts and age, keeps its cargo, and takes its rank from the current car
            // count.
            if (this.isPending()) {
               int cars = 0;

               for (int slot = 0; slot < 4; slot++) {
                  if (-1 != this.cargo[slot]) {
                     cars++;
                  }
               }

               this.revenue = 0;
               this.costs = 0;
               this.periodRevenue = 0;
               this.periodCosts = 0;
               this.type = this.pendingType;
               this.age = 0;
               this.rank = (byte)GameScreen.trainTypes[this.type][7 + cars];
               this.warnings = 0;
               this.pendingType = -1;
               this.breakdownTimer = 0;
               this.ticksSinceStop = 0;
            } else {
               this.ticksSinceStop = 0;
            }
         }
      }
   }

   public static void updateAll() {
      // All claims are made before any train moves, so every advance sees the whole update's
      // claims. The index passed to claimTrack is the list position that getTrain maps back.
      int[][] occupancy = Railroad.layout.occupancy;

      for (int column = 0; column < Railroad.layout.mapWidth; column++) {
         for (int row = 0; row < Railroad.layout.mapHeight; row++) {
            occupancy[column][row] = 0;
         }
      }

      Train train = head;
      int index = 0;

      while (null != train) {
         train.claimTrack(index++, Railroad.layout.occupancy);
         train = train.next;
      }

      for (Train current = head; null != current; current = current.next) {
         current.advance();
      }

      Railroad.frameCount++;
   }

   /**
    * After the stop list is edited, continues from the stop following lastStop, or from stop 0 if
    * lastStop is no longer listed. For stops {5, 7, 9} with lastStop 9, stopIndex becomes 0.
    * Clearing routeLen forces a fresh route.
    */
   final void syncStop() {
      int index;
      for (index = 0; index < this.stopCount && this.stops[index] != this.lastStop; index++) {
      }

      if (index < this.stopCount) {
         this.stopIndex = (byte)(index + 1);
         if (this.stopIndex == this.stopCount) {
            this.stopIndex = 0;
         }
      } else {
         this.stopIndex = 0;
      }

      this.routeLen = 0;
   }

   private int breakdownChance() {
      // Worked case: column 6 = 640 gives factor 7. At age 48, with ticksSinceStop under 12 and
      // bonus 0, the chance is 7 · (60 · 48) / 19200 = 1. A column 5 value of 2 then scales that
      // by 25/30, which is 0 in integer maths.
      int months = this.age;
      int bonus;
      if (0 == this.owner) {
         bonus = Railroad.volumeSetting;
      } else {
         bonus = 0;
      }

      if (this.ticksSinceStop >= 12) {
         months += 12;
      }

      // Column 6 = 640 gives 7, and each unit above 640 lowers the factor by one.
      int factor = 7 - (GameScreen.trainTypes[this.type][6] - 640);
      // The chance grows with the square of age. A train with ticksSinceStop 12 or more counts as
      // 12 months older. A bonus of 4 would divide by zero.
      int chance = factor * ((months + 12) * months) / ((4 - bonus) * 4800);
      int grade;
      // Values 0, 1 and 2 scale the chance by 5/30, 15/30 and 25/30. Values of 3 or more leave it
      // unchanged.
      if ((grade = GameScreen.trainTypes[this.type][5]) < 3) {
         chance = chance * (10 * grade + 5) / 30;
      }

      return chance;
   }

   private int runningCost() {
      // Column 5 is the base cost, and the breakdown chance, capped at 10, is added on top.
      int base = GameScreen.trainTypes[this.type][5];
      int chance;
      if ((chance = this.breakdownChance()) > 10) {
         chance = 10;
      }

      return base + chance;
   }

   private void tick() {
      // Runs once per tickAll. It ages the train, charges one running cost, and may start a
      // breakdown or remove the train.
      this.age++;
      if (this.ticksSinceStop < 12) {
         this.ticksSinceStop++;
      }

      int cost = this.runningCost();
      if (0 == this.owner) {
         Railroad.layout.addMoney(-cost);
         Railroad.layout.addExpense(cost);
      }

      this.costs += cost;
      this.periodCosts += cost;
      // A breakdown is rolled only once the timer has run back to 0, and only for a train with
      // stops.
      if (0 == this.breakdownTimer && this.stopCount > 0) {
         int chance = this.breakdownChance();
         // A breakdown happens with probability about chance/1200 per tick. Once warnings has
         // grown, a further breakdown can remove the train.
         if (Railroad.randomInt(0, 1200) < chance) {
            if (0 == this.owner && 0 != Railroad.soundSetting) {
               Railroad.playSound(2, false);
            }

            if (Railroad.randomInt(1, 4) < this.warnings) {
               if (0 == this.owner) {
                  String message = new StringBuffer()
                     .append(Railroad.resources.getString(2410))
                     .append(Railroad.layout.itemName(this.stops[this.stopIndex]))
                     .append(" ")
                     .append(Railroad.resources.getString(2412))
                     .toString();
                  Railroad.layout.addNotice(message, 3500);
               }

               this.remove();
            } else {
               // A breakdown waits 20000 to 30000, above the 10000 threshold that isBrokenDown
               // and advance treat as stopped.
               this.breakdownTimer = 10000 + 1000 * Railroad.randomInt(10, 20);
               this.warnings++;
               if (0 == this.owner) {
                  String message = new StringBuffer()
                     .append(Railroad.resources.getString(2410))
                     .append(Railroad.layout.itemName(this.stops[this.stopIndex]))
                     .append(" ")
                     .append(Railroad.resources.getString(2411))
                     .toString();
                  Railroad.layout.addNotice(message, 3500);
               }
            }
         }
      }
   }

   public static void tickAll() {
      // next is read before tick because tick can remove the train from the list.
      Train train = head;

      while (null != train) {
         Train following = train.next;
         train.tick();
         train = following;
      }
   }

   final void removeStop(int index) {
      // Shifts later stops and their cargo lists down by one. An index at or past stopCount is
      // ignored. stopDistance and stopIndex are left as they were.
      if (index < this.stopCount && this.stopCount > 0) {
         for (int stop = index; stop < this.stopCount - 1; stop++) {
            this.stops[stop] = this.stops[stop + 1];

            for (int slot = 0; slot < 4; slot++) {
               this.stopCargo[stop][slot] = this.stopCargo[stop + 1][slot];
            }
         }

         this.stopCount--;
      }
   }

   final void addStop(int station) {
      // A ninth stop is ignored. A new stop starts with all four cargo slots empty.
      if (this.stopCount < 8) {
         this.stops[this.stopCount] = (byte)station;

         for (int slot = 0; slot < 4; slot++) {
            this.stopCargo[this.stopCount][slot] = -1;
         }

         this.stopCount++;
      }
   }

   final void removeCargo(int stop, int slot) {
      // Shifts the slots after slot left by one and empties the last, keeping filled slots at the
      // front.
      for (int index = slot; index < 3; index++) {
         this.stopCargo[stop][index] = this.stopCargo[stop][index + 1];
      }

      this.stopCargo[stop][3] = -1;
   }

   /**
    * Counts slots holding a goods id, that is, values of 0 or more.
    */
   final int countCargo(int stop) {
      int count = 0;

      for (int slot = 0; slot < 4; slot++) {
         if (this.stopCargo[stop][slot] > -1) {
            count++;
         }
      }

      return count;
   }

   final void addCargo(int stop, int goods) {
      int slot;
      // Writes to the first negative slot. A full list of four is left unchanged.
      for (slot = 0; slot < 4 && this.stopCargo[stop][slot] >= 0; slot++) {
      }

      if (slot < 4) {
         this.stopCargo[stop][slot] = (byte)goods;
      }
   }

   final void computeStopDistances() {
      // Each findRoute call also overwrites Railroad.layout.pathLen and pathDirs. An unreachable
      // leg stores 0 and adds nothing to totalDistance.
      this.totalDistance = 0;
      if (this.stopCount >= 2) {
         for (int index = 0; index < this.stopCount; index++) {
            byte from = this.stops[index];
            byte to = this.stops[index + 1 != this.stopCount ? index + 1 : 0];
            int fromX = Railroad.layout.tileColumn(from);
            int fromY = Railroad.layout.tileRow(from);
            int toX = Railroad.layout.tileColumn(to);
            int toY = Railroad.layout.tileRow(to);
            int distance;
            if ((distance = Railroad.layout.findRoute(fromX, fromY, toX, toY, 0)) > 0) {
               this.stopDistance[index] = (byte)distance;
               this.totalDistance += distance;
            } else {
               this.stopDistance[index] = 0;
            }
         }
      }
   }

   final void computeRouteValue() {
      // Simulates one round of the stops in stopFlags. A slot holds a goods id when a car is
      // expected to carry it away from that stop, and bit 128 marks goods that stay on board at
      // the next stop rather than being delivered there.
      this.totalProfit = 0;
      this.totalTime = 0;
      if (this.stopCount >= 2) {
         for (int stop = 0; stop < 8; stop++) {
            for (int slot = 0; slot < 4; slot++) {
               stopFlags[stop][slot] = -1;
            }
         }

         // The loop runs one step past the last stop and revisits stop 0, so goods carried from
         // the last stop on into stop 0 are matched too.
         for (int stop = 0; stop <= this.stopCount; stop++) {
            byte station;
            if (stop < this.stopCount) {
               station = this.stops[stop];
            } else {
               station = this.stops[0];
            }

            if (stop > 0) {
               int current = stop != this.stopCount ? stop : 0;

               for (int slot = 0; slot < 4; slot++) {
                  // A listed id other than 0 or 1 that is not yet flagged here is carried on when
                  // the previous stop flagged the same id without bit 128. That previous slot then
                  // gets bit 128, so it is matched only once.
                  if (-1 == stopFlags[current][slot] && -1 != this.stopCargo[current][slot] && 0 != this.stopCargo[current][slot] && 1 != this.stopCargo[current][slot]) {
                     for (int previousSlot = 0; previousSlot < 4; previousSlot++) {
                        if (stopFlags[stop - 1][previousSlot] == this.stopCargo[current][slot]) {
                           stopFlags[current][slot] = this.stopCargo[current][slot];
                           // Marks goods carried on from the previous stop
                           stopFlags[stop - 1][previousSlot] = (short)(stopFlags[stop - 1][previousSlot] | 128);
                           break;
                        }
                     }
                  }
               }
            }

            if (stop < this.stopCount) {
               if (0 == this.owner) {
                  for (int goods = 0; goods < 15; goods++) {
                     // stockAt returns a count. For goods id 4, at most one slot is marked,
                     // however large the count is.
                     for (int count = Railroad.layout.stockAt(station, goods); 0 != count; count--) {
                        for (int slot = 0; slot < 4; slot++) {
                           if (goods == this.stopCargo[stop][slot]) {
                              stopFlags[stop][slot] = (short)goods;
                              break;
                           }
                        }

                        if (4 == goods) {
                           break;
                        }
                     }
                  }
               } else {
                  // For owners other than 0, only the first unflagged slot takes the stop's listed
                  // entry, and station stock is not consulted.
                  for (int slot = 0; slot < 4; slot++) {
                     if (-1 == stopFlags[stop][slot]) {
                        stopFlags[stop][slot] = this.stopCargo[stop][slot];
                        break;
                     }
                  }
               }
            }
         }

         // Sums delivery income and travel plus loading time for each leg, with the car count
         // taken from that stop's flags.
         for (int stop = 0; stop < this.stopCount; stop++) {
            byte nextStation;
            if (stop + 1 < this.stopCount) {
               nextStation = this.stops[stop + 1];
            } else {
               nextStation = this.stops[0];
            }

            int cars = 0;

            for (int slot = 0; slot < 4; slot++) {
               if (-1 != stopFlags[stop][slot]) {
                  cars++;
                  // Goods marked with bit 128 stay aboard past the next station, so they earn
                  // nothing there.
                  if (0 == (stopFlags[stop][slot] & 128)) {
                     this.totalProfit += Railroad.layout.distanceOf(nextStation, stopFlags[stop][slot]);
                  }
               }
            }

            int speed;
            // 160 · rank is advance's per-update step on plain track, and 8192000 / (2 · speed)
            // equals 125 · 32768 / speed. With rank 4, speed is 640 and each cell adds 6400.
            if ((speed = 160 * GameScreen.trainTypes[this.type][7 + cars]) > 0) {
               this.totalTime += this.stopDistance[stop] * (8192000 / (2 * speed));
            }

            this.totalTime += cars * 2000;
         }

         // Worked case: one 10-cell leg at rank 4 with 2 cars gives 64000 + 4000 = 68000, which
         // becomes 6.
         this.totalTime = this.totalTime / 10000;
      }
   }

   final int estimateProfit() {
      // Per-time route income and running cost, both scaled by 12. For totalProfit 60, totalTime 6
      // and runningCost 5, the result is 120 - 60 = 60. With no time estimate, only the cost is
      // counted.
      return this.totalTime <= 0 ? -12 * this.runningCost() : 12 * this.totalProfit / this.totalTime - 12 * this.runningCost();
   }

   /**
    * Converts two cells to pixel centres (16 px per cell plus 8, with 2 more on y). It then moves
    * from the first cell toward the second by fraction/128 and leaves the point in drawX/drawY.
    * direction is 0 when the second cell is lower, 2 when it is higher, 3 when it is to the right,
    * and 1 otherwise, equal cells included. From (2,3) to (3,3) at fraction 64: drawX = 40 + (16 ·
    * 64 >> 7) = 48, drawY = 58, direction 3.
    */
   private static void computeView(int fromX, int fromY, int toX, int toY, int fraction) {
      int startY = 8 + 16 * fromY + 2;
      int startX = 8 + 16 * fromX;
      int endY = 8 + 16 * toY + 2;
      int endX = 8 + 16 * toX;
      if (startY != endY) {
         if (startY < endY) {
            direction = 0;
         } else {
            direction = 2;
         }
      } else if (startX < endX) {
         direction = 3;
      } else {
         direction = 1;
      }

      drawX = startX + ((endX - startX) * fraction >> 7);
      drawY = startY + ((endY - startY) * fraction >> 7);
   }

   // Packed sprite: bits 0-11 hold y, bits 12-23 hold x, bits 24 and up hold the sprite id.
   public static void drawSprite(Graphics g, int packed) {
      // Ids 0 to 79 are engines and 80 to 159 mirrored engines. Ids 160 to 179 are smoke, 180 to
      // 199 mirrored smoke, and 200 and up are cars. Engine id 0 at (100, 200) with the view at 0
      // anchors at (4, 9), so it lands at (96, 191).
      int y = packed & 4095;
      int x = packed >>> 12 & 4095;
      int spriteId = packed >>> 24 & 1023;
      int mirrored = 0;
      if (spriteId < 160) {
         if (spriteId >= 80) {
            spriteId -= 80;
            mirrored = 1;
         }

         int srcX = engineSpriteRects[spriteId][0];
         int srcY = engineSpriteRects[spriteId][1];
         int width = engineSpriteRects[spriteId][2];
         int height = engineSpriteRects[spriteId][3];
         int anchorX = engineSpriteMetrics[spriteId][0] + engineSpriteMetrics[spriteId][2] / 2;
         int anchorY = engineSpriteMetrics[spriteId][1] + engineSpriteMetrics[spriteId][3] / 2;
         // The mirror images are whole sheets flipped left to right. A rectangle starting at srcX
         // therefore starts at sheetWidth - (srcX + width) there, and the anchor is measured from
         // the other edge.
         if (mirrored != 0) {
            anchorX = width - anchorX;
            srcX = Railroad.engineImage.getWidth() - (srcX + width);
         }

         int screenX = x - Railroad.layout.viewX - anchorX;
         int screenY = y - Railroad.layout.viewY - anchorY;
         // clipRect intersects with the current clip, so the clip is reset to the screen first.
         // Otherwise each sprite would be clipped to the one drawn before it.
         setClipToScreen(g);
         g.clipRect(screenX, screenY, width, height);
         if (mirrored != 0) {
            // Draws the whole sheet shifted so that the wanted rectangle lands at (screenX,
            // screenY). The clip hides the rest of the sheet.
            g.drawImage(Railroad.engineImageMirror, screenX - srcX, screenY - srcY, 0);
         } else {
            g.drawImage(Railroad.engineImage, screenX - srcX, screenY - srcY, 0);
         }
      } else if (spriteId < 200) {
         // Smoke sprites are queued with y raised by 8 to sort behind the engine. That 8 is
         // taken off again here before drawing.
         y -= 8;
         if (spriteId >= 180) {
            spriteId -= 20;
            mirrored = 1;
         }

         int index = spriteId - 160;
         int srcX = smokeSprites[index][0];
         int srcY = smokeSprites[index][1];
         int width = smokeSprites[index][2];
         int height = smokeSprites[index][3];
         int anchorX = smokeOffsets[index][0];
         int anchorY = smokeOffsets[index][1];
         if (mirrored != 0) {
            anchorX = width - anchorX;
            srcX = Railroad.smokeImage.getWidth() - (srcX + width);
         }

         int screenX = x - Railroad.layout.viewX - anchorX;
         int screenY = y - Railroad.layout.viewY - anchorY;
         setClipToScreen(g);
         g.clipRect(screenX, screenY, width, height);
         if (mirrored != 0) {
            g.drawImage(Railroad.smokeImageMirror, screenX - srcX, screenY - srcY, 0);
         } else {
            g.drawImage(Railroad.smokeImage, screenX - srcX, screenY - srcY, 0);
         }
      } else {
         // Car sprites are never mirrored.
         int index = spriteId - 200;
         int srcX = carSprites[index][0];
         int srcY = carSprites[index][1];
         int width = carSprites[index][2];
         int height = carSprites[index][3];
         int anchorX = carOffsets[index][0] + carOffsets[index][2] / 2;
         int anchorY = carOffsets[index][1] + carOffsets[index][3] / 2;
         int screenX = x - Railroad.layout.viewX - anchorX;
         int screenY = y - Railroad.layout.viewY - anchorY;
         setClipToScreen(g);
         g.clipRect(screenX, screenY, width, height);
         g.drawImage(Railroad.carImage, screenX - srcX, screenY - srcY, 0);
      }
   }

   /**
    * Packs the engine, its smoke and up to four cars as position-and-id ints. Heading 0 parts are
    * drawn at once, heading 2 parts at the end in reverse order, and horizontal parts are appended
    * to Railroad.spriteList for sorting. It also sets pathLen from where the last car falls.
    */
   private void drawTrain(Graphics g) {
      byte mirrored = 0;
      int flipped = 0;
      int sprite = typeSprite[this.type][0];
      int length = Math.abs(engineSpriteMetrics[sprite][3]);
      computeView(this.pathX[0], this.pathY[0], this.pathX[1], this.pathY[1], this.progress >> 8);
      int heading = direction;
      int x = drawX;
      int y = drawY;
      int variant = this.type;
      // The heading picks the typeSprite row: 14 is added for horizontal headings and 28 for
      // heading 2. Heading 1 reuses the heading 3 sprite, mirrored.
      if (1 == heading) {
         variant += 14;
         flipped = 1;
      } else if (3 == heading) {
         variant += 14;
      } else if (2 == heading) {
         variant += 28;
      }

      // The length along the direction of travel is the sprite's height for vertical headings and
      // its width for horizontal ones.
      if (1 != heading && 3 != heading) {
         sprite = typeSprite[variant][0];
         length = Math.abs(engineSpriteMetrics[sprite][3]);
      } else {
         sprite = typeSprite[variant][0];
         length = Math.abs(engineSpriteMetrics[sprite][2]);
      }

      if (flipped != 0) {
         sprite += 80;
      }

      int engine = y & 4095 | (x & 4095) << 12 | (sprite & 255) << 24;
      int smoke = 0;
      // A train with standing time left shows no smoke and no cars.
      if (this.delay <= 0) {
         int smokeY;
         int smokeX;
         int smokeSprite;
         if (this.breakdownTimer <= 10000) {
            // Drops the mirror offset again, because engineSpriteMetrics has only 30 rows.
            if (flipped != 0) {
               sprite -= 80;
            }

            smokeY = y - engineSpriteMetrics[sprite][3] / 2 + engineSpriteMetrics[sprite][5];
            int row = heading;
            if (3 == heading) {
               row = 1;
               smokeX = x - engineSpriteMetrics[sprite][2] / 2 + engineSpriteMetrics[sprite][4];
               mirrored = 0;
            } else {
               smokeX = x + engineSpriteMetrics[sprite][2] / 2 - engineSpriteMetrics[sprite][4];
               mirrored = 1;
            }

            // Each 256 units of wear moves to the next of three frames, so the smoke animates with
            // distance run.
            int frame = (this.wear >> 8) % 3;
            smokeSprite = 160 + smokeFrames[row][frame];
            if (0 != mirrored) {
               smokeSprite += 20;
            }
         } else {
            // A broken-down train shows row 3 smoke at the engine's position, animated by the
            // global frame count.
            int frame = (Railroad.frameCount >> 3) % 3;
            smokeSprite = 160 + smokeFrames[3][frame];
            smokeX = x;
            smokeY = y;
         }

         // Adds 8 to y so the smoke sorts behind the engine; drawSprite subtracts the 8 again.
         smokeY += 8;
         smoke = smokeY & 4095 | (smokeX & 4095) << 12 | (smokeSprite & 255) << 24;
      }

      int queued = 0;
      // Heading 2 queues smoke before the engine, and the reverse drawing at the end paints the
      // smoke last. Heading 0 draws the engine, then the smoke, straight away.
      if (1 != heading && 3 != heading) {
         if (2 == heading) {
            if (0 != smoke) {
               drawBuffer[queued++] = smoke;
            }

            drawBuffer[queued++] = engine;
         } else {
            drawSprite(g, engine);
            if (0 != smoke) {
               drawSprite(g, smoke);
            }
         }
      } else {
         Railroad.spriteList[Railroad.spriteCount++] = engine;
         if (0 != smoke) {
            Railroad.spriteList[Railroad.spriteCount++] = smoke;
         }
      }

      if (this.delay <= 0) {
         // A cell is 128 units over 16 px, which is 8 units per pixel, so (length + 4) · 64 / 16
         // is half of length + 4 pixels. The offset measures back from the head cell along the
         // history. For length 10 at progress 0, offset = 56.
         int offset = (length + 4) * 64 / 16 + (this.progress >> 8);
         int segment = 0;

         for (int slot = 0; slot < 4 && this.cargo[slot] >= 0; slot++) {
            boolean horizontal = false;
            int carLength = Math.abs(carOffsets[0][3]);
            int position;

            // Whole cells are folded into segment, which keeps growing across cars. With offset
            // 56, a car of length 16 gives 56 + 80 = 136, so segment 1 and position 8.
            for (position = offset + (carLength + 4) * 64 / 16; position >= 128; position -= 128) {
               segment++;
            }

            // Cars that would fall beyond the known history, or past index 6, are not drawn, and
            // the cars after them are skipped too.
            if (segment >= 6 || -1 == this.pathX[segment + 1]) {
               break;
            }

            computeView(this.pathX[segment], this.pathY[segment], this.pathX[segment + 1], this.pathY[segment + 1], position);
            int carHeading = direction;
            int carX = drawX;
            int carY = drawY;
            // The body reaches segment + 1 cells. claimTrack and hasPathCell rely on this count.
            this.pathLen = (byte)(segment + 1);
            if (1 == carHeading || 3 == carHeading) {
               horizontal = true;
            }

            int carSprite;
            if (true == horizontal) {
               carSprite = 201;
            } else {
               carSprite = 200;
            }

            int car = carY & 4095 | (carX & 4095) << 12 | (carSprite & 255) << 24;
            if (1 != carHeading && 3 != carHeading) {
               if (2 == carHeading) {
                  drawBuffer[queued++] = car;
               } else {
                  drawSprite(g, car);
               }
            } else {
               Railroad.spriteList[Railroad.spriteCount++] = car;
            }

            // The next car starts half a car plus 2 px behind this one's centre.
            offset = position + (carLength + 4) * 64 / 16;
         }
      }

      // Buffered parts are drawn last-queued first, so the first queued part ends on top.
      while (queued > 0) {
         drawSprite(g, drawBuffer[--queued]);
      }
   }

   /**
    * Resets the sprite list, grows it if needed, and builds the parts of every train. Deferred
    * trains are handled first, so trains drawn later cover them. Finally it sorts the sprite list
    * by y.
    */
   public static void drawAll(Graphics g) {
      Railroad.spriteCount = 0;
      // The sort buffer needs up to 6 entries per train: engine, smoke and 4 cars. It grows in
      // steps of 80 when the train count outgrows it.
      if (6 * Railroad.trainListLength > Railroad.spriteCapacity) {
         int size = Railroad.spriteCapacity;
         do {
            size += 80;
         } while (size < 6 * Railroad.trainListLength);

         Railroad.spriteCapacity = 0;
         Railroad.spriteList = new int[size];
         if (null == Railroad.spriteList) {
            return;
         }

         Railroad.spriteCapacity = size;
      }

      // Deferred trains are drawn or queued before the others. Immediate parts of later trains
      // paint over them, and equal-y queued parts keep this order through the sort.
      Train train = head;

      while (null != train) {
         if (true == train.deferred) {
            train.drawTrain(g);
         }

         train = train.next;
      }

      Train other = head;

      while (null != other) {
         if (false == other.deferred) {
            other.drawTrain(g);
         }

         other = other.next;
      }

      // Sort the queued sprites by their y coordinate
      boolean swapped;
      // A bubble sort on the low 12 bits (y), ascending. Passes repeat until one makes no swap,
      // and equal y values keep their queued order.
      do {
         swapped = false;
         int previous = 0;

         for (int index = 1; index < Railroad.spriteCount; index++) {
            if ((Railroad.spriteList[index] & 4095) - (Railroad.spriteList[previous] & 4095) < 0) {
               int swap = Railroad.spriteList[index];
               Railroad.spriteList[index] = Railroad.spriteList[previous];
               Railroad.spriteList[previous] = swap;
               swapped = true;
            }

            previous = index;
         }
      } while (true == swapped);
   }

   /**
    * Resets the clip to the canvas, because drawSprite narrows it with clipRect for each sprite.
    */
   private static void setClipToScreen(Graphics g) {
      g.setClip(0, 0, Railroad.canvas.getWidth(), Railroad.canvas.getHeight());
   }
}
