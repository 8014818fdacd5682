/*
 * Runs a top-down pool table on a fixed-point grid where 256 stands for one unit, and 4096 angle
 * units make one full turn. setViewSize fits a projection to the view and rebuilds the table
 * geometry: pocket centres and directions, and a closed cushion outline that goes to
 * Ball.buildGeometry. Ball motion advances in slices of 256 ticks per frame, cut short at each
 * event Solver reports. simulateShot plays the current aim on the simBalls copies to pick the
 * target ball and record path points. The paint methods then draw table, balls, aim line and cue
 * from the shared static state. Loading runs one step per isReady call, in the order that
 * measureSize queues.
 */
package unnamed;

import java.util.Random;

/**
 * Almost all state is static and shared with other screens; only the load-step bit sets and
 * cushionWidth belong to an instance.
 */
public class BilliardsControl extends Sprite {
   /**
    * Live balls; index 0 is the cue ball, and slots from FormationLayout.activeSlots upward are
    * never stepped or drawn.
    */
   public static Ball[] balls;
   /**
    * Copies of the balls used only by the aim preview, so a trial shot leaves the live table
    * untouched.
    */
   public static Ball[] simBalls;
   public static Solver[] engines;
   private static Ball lastBall = null;
   public static Vector2 scratchVec = new Vector2();
   public static int hitCount = 0;
   public static int pocketSize = 0;
   public static int pocketThird = 0;
   public static int pocketThirdSq = 0;
   public static int pocketSizeSq = 0;
   public static int ballSize = 0;
   public static int ballSizeSq = 0;
   public static int frameTicks = 0;
   /**
    * Screen x,y pairs, two entries per ball, so the array holds 16 balls.
    */
   public static int[] shotHistory = new int[60];
   public static int frameCount = 0;
   public static Vector2 tmpPoint = new Vector2();
   public static int[] ballScreenPos = new int[32];
   public static Vector2[] aimPoints = new Vector2[10];
   public static int aimCount = 0;
   /**
    * One bit per ball index; a set bit on a ball that has all of flags 14 makes drawBalls repaint
    * the table once under its last drawn spot, and then clears the bit.
    */
   public static int dirtyMask;
   private static int pendingFlag = 0;
   public static Vector2[] cushionEnds;
   public static Vector2[] pocketDirs;
   public static Vector2[] pocketCenters;
   /**
    * Closed cushion outline of 43 points; entry 42 repeats the point at entry 0.
    */
   public static Vector2[] trajectory;
   /**
    * Eight points on a circle around the origin plus a copy of the first, moved onto a pocket only
    * while buildCushions copies from them.
    */
   public static Vector2[] rayPoints;
   /**
    * Entries 1 to 8 are fixed by initTable; entry 0 is derived from entry 1 and the focal length
    * in setViewSize.
    */
   public static int[] tableDims;
   public static int tableDimIndex = 0;
   public static int cueSpin = 0;
   public static CachedImage spareImage = null;
   private static CachedImage ballsImage;
   private static CachedImage stripesImage;
   private static int ballImageSize = 0;
   private static int stripesWidth = 0;
   public static int ballFrames = 0;
   public static int ballFrameHalf = 0;
   public static int[] tableBounds = new int[4];
   public static int ppScale = 60;
   public static Vector2 ppPos = new Vector2();
   public static Vector2 spareVec = new Vector2();
   public static boolean tableDrawn = false;
   public static boolean ballsDrawn = false;
   private static int[] ballScreenCache;
   /**
    * Simulation clock in ticks; 256 ticks make one frame, so simTime >> 8 is the frame number.
    */
   public static int simTime = 0;
   /**
    * Angle units with 4096 per turn, kept in (-2048, 2048] by setAimAngle.
    */
   public static int aimAngle;
   public int cushionWidth = 10;
   public static int aimStep = 0;
   public static int shadowScale;
   public static final int[] ballColors = new int[] { 4210943, 16760832, 8413184 };
   private static final int[] cueSegmentWeights = new int[] { 1, 26, 13 };
   /**
    * Lengths of the three drawn cue segments, from shadowScale weighted 1, 26 and 13 out of 40.
    */
   public static int[] tipOffsets = new int[3];
   private static Vector2 headPos = new Vector2();
   private static Vector2 tailPos = new Vector2();
   /**
    * Power meter direction: 1 while the level rises and -1 while it falls.
    */
   private static int shotPhase;
   private static int maxPower = 5;
   private static int powerStep = 1;
   private static int powerLevel = 0;
   public static int zoom = 256;
   public static boolean hasAim = false;
   public static boolean gameActive = false;
   public static boolean fastMode = false;
   public static int frameTime;
   public static int startTime = 0;
   public static boolean shotPending = false;
   public static boolean visible = true;
   public static boolean autoPlay = true;
   public static boolean endGame = false;
   private static int retries = 0;
   private static boolean allowInput = true;
   /**
    * Load steps queued by measureSize and not yet run by isReady, as bits 1, 2, 4, 16, 64, 128 and
    * 256.
    */
   private int pendingFlags = 0;
   private int doneFlags = 0;
   public static int simSteps = 256;
   public static int ballSpin = 0;
   public static int lastHitBall = -1;
   public static int ballsTotal = 0;
   public static int cueForce = 0;
   public static int powerCap = 0;
   public static boolean isMoving = false;
   public static boolean showAim = false;
   public static int maxStep = 256;
   public static int cueDeviation = 0;
   public static int timeScale;
   /**
    * World units per screen pixel, kept negative so that worldToScreen mirrors both axes.
    */
   public static int projScale;
   public static int viewHeight = 0;
   public static int viewWidth = 0;
   public static int tableHalfWidth = 0;
   public static int focalLength = 410;
   public static int viewOffsetX = 0;
   public static boolean flipAxes;
   public static Vector2 screenCursor = new Vector2();
   public static Vector2 hitDirection = new Vector2();
   public static Vector2 cameraTarget = new Vector2();
   public static boolean shotReady = true;
   public static int aimDx;
   public static int aimDy;

   /**
    * Example with newHeight 320 and newWidth 240: tableHalfWidth = 160*200>>8 = 125, viewWidth =
    * 120 - (160 - 125) = 85, focalLength = 32000/85 = 376. A width of -1 keeps the focal length
    * and derives the width from it instead. tableDims is only allocated by initTable, so the first
    * call must pass a height other than -1.
    */
   public final void setViewSize(int newWidth, int newHeight) {
      if (newHeight != -1) {
         viewHeight = newHeight;
         tableHalfWidth = (viewHeight >> 1) * 200 >> 8;
         if (newWidth == -1) {
            viewWidth = (tableHalfWidth << 8) / focalLength;
         } else {
            viewWidth = (newWidth >> 1) - ((viewHeight >> 1) - tableHalfWidth);
            focalLength = (tableHalfWidth << 8) / viewWidth;
         }

         // Centres the requested width inside this control's own width.
         viewOffsetX = (width >> 1) - (newWidth >> 1);
         initTable();
      }

      // With the numbers above, 21680*256/376 gives a half length of 14760.
      tableDims[0] = (tableDims[1] << 8) / focalLength;
      int scaleX;
      int scaleY;
      // flipAxes swaps which table extent is matched to the view width and which to the half
      // height.
      if (flipAxes) {
         scaleX = (tableDims[1] << 8) / viewWidth;
         scaleY = (tableDims[0] << 8) / tableHalfWidth;
      } else {
         scaleX = (tableDims[0] << 8) / viewWidth;
         scaleY = (tableDims[1] << 8) / tableHalfWidth;
      }

      // The larger of the two ratios wins, so both table extents fit on screen. Above, scaleX =
      // 3778560/85 = 44453 and scaleY = 5550080/125 = 44400, so projScale = -44453 >> 8 = -174.
      if (scaleX < scaleY) {
         projScale = -scaleY;
      } else {
         projScale = -scaleX;
      }

      projScale >>= 8;
      // 14760 >> 7 = 115, so the cue segments come out as 2, 74 and 37.
      shadowScale = tableDims[0] >> 7;
      tipOffsets[0] = shadowScale * cueSegmentWeights[0] / 40;
      tipOffsets[1] = shadowScale * cueSegmentWeights[1] / 40;
      tipOffsets[2] = shadowScale * cueSegmentWeights[2] / 40;
      FormationLayout.initPositions();
      // Pockets come before cushions because buildCushions moves its circle by pocketCenters, and
      // computeBounds needs the projScale set above.
      initPockets();
      initCushions();
      computeBounds();
      initAimPoints();
      // With viewWidth 85: ballSize 17 (squared 289), pocketSize 85, pocketThird 28 (squared 784).
      ballSize = viewWidth / 5;
      ballSizeSq = ballSize * ballSize;
      pocketSize = viewWidth;
      pocketThird = pocketSize / 3;
      pocketThirdSq = pocketThird * pocketThird;
      pocketSizeSq = pocketSize * pocketSize;
   }

   public static final void initTable() {
      // The array is reused on later calls; only entries 1 to 8 are written here.
      if (tableDims == null) {
         tableDims = new int[9];
      }

      tableDims[1] = 21680;
      tableDims[2] = 1232;
      tableDims[3] = 999;
      tableDims[4] = 1788;
      tableDims[5] = 1272;
      tableDims[6] = 1471;
      tableDims[7] = 2307;
      tableDims[8] = 1973;
   }

   public static final void initCushions() {
      // Allocated once; buildCushions overwrites every entry on each call.
      if (trajectory == null) {
         trajectory = new Vector2[43];
      }

      buildCushions();
   }

   /**
    * Pockets 0 to 2 lie on the negative x side (corner, side, corner) and 3 to 5 mirror them on
    * the positive side. Corners sit beyond the table corners by tableDims[5] and [6], and side
    * pockets sit on y = 0 beyond the rail by tableDims[7].
    */
   public static final void initPockets() {
      cushionEnds = new Vector2[6];
      pocketDirs = new Vector2[6];
      pocketCenters = new Vector2[6];
      cushionEnds[0] = new Vector2(-tableDims[0], -tableDims[1], 0);
      cushionEnds[1] = new Vector2(-(tableDims[0] + tableDims[7]), 0, 0);
      cushionEnds[2] = new Vector2(-tableDims[0], tableDims[1], 0);
      cushionEnds[3] = new Vector2(tableDims[0], -tableDims[1], 0);
      cushionEnds[4] = new Vector2(tableDims[0] + tableDims[7], 0, 0);
      cushionEnds[5] = new Vector2(tableDims[0], tableDims[1], 0);
      pocketCenters[0] = new Vector2(-(tableDims[0] + tableDims[5]), -(tableDims[1] + tableDims[6]), 0);
      pocketCenters[1] = new Vector2(-(tableDims[0] + tableDims[7]), 0, 0);
      pocketCenters[2] = new Vector2(-(tableDims[0] + tableDims[5]), tableDims[1] + tableDims[6], 0);
      pocketCenters[3] = new Vector2(tableDims[0] + tableDims[5], -(tableDims[1] + tableDims[6]), 0);
      pocketCenters[5] = new Vector2(tableDims[0] + tableDims[5], tableDims[1] + tableDims[6], 0);
      pocketCenters[4] = new Vector2(tableDims[0] + tableDims[7], 0, 0);
      // Each direction points from its pocket toward the table centre; 181 is about 256 divided by
      // the square root of 2, so normalize yields diagonal unit vectors.
      pocketDirs[0] = new Vector2(181, 181, 0);
      pocketDirs[0].normalize();
      pocketDirs[1] = new Vector2(256, 0, 0);
      pocketDirs[1].normalize();
      pocketDirs[2] = new Vector2(181, -181, 0);
      pocketDirs[2].normalize();
      pocketDirs[3] = new Vector2(-181, 181, 0);
      pocketDirs[3].normalize();
      pocketDirs[4] = new Vector2(-256, 0, 0);
      pocketDirs[4].normalize();
      pocketDirs[5] = new Vector2(-181, -181, 0);
      pocketDirs[5].normalize();
   }

   public static final void buildCushions() {
      System.gc();
      int segments = 8;
      // Eight segments plus one slot for the repeated first point, which closes the circle.
      rayPoints = new Vector2[9];

      int index;
      int angle;
      int sin;
      int cos;
      // points on a circle around the pocket, shifted to each pocket in turn
      for (index = 0; index < segments; ++index) {
         // Steps of 512 angle units, one eighth of a turn; the radius is tableDims[8] - 1000, so
         // 973 with the values from initTable.
         angle = index * 4096 / segments;
         sin = FixedMath.sin(angle);
         cos = FixedMath.cosLookup(angle);
         rayPoints[index] = new Vector2(sin * (tableDims[8] - 1000) >> 8, cos * (tableDims[8] - 1000) >> 8, 0);
      }

      rayPoints[index] = new Vector2(rayPoints[0].x, rayPoints[0].y, 0);
      // Each offsetPoints must be matched by offsetPointsBack before the next pocket. Otherwise
      // the circle would be moved from the wrong origin, because both methods change rayPoints in
      // place.
      offsetPoints(rayPoints, 2);
      trajectory[0] = new Vector2(rayPoints[1].x, rayPoints[1].y, 0);
      offsetPointsBack(rayPoints, 2);
      // Straight rail ends sit tableDims[2] in from each corner on the y = tableDims[1] rail.
      trajectory[1] = new Vector2(-tableDims[0] + tableDims[2], tableDims[1], 0);
      trajectory[2] = new Vector2(tableDims[0] - tableDims[2], tableDims[1], 0);
      offsetPoints(rayPoints, 5);
      trajectory[3] = new Vector2(rayPoints[7].x, rayPoints[7].y, 0);
      trajectory[4] = new Vector2(rayPoints[0].x, rayPoints[0].y, 0);
      trajectory[5] = new Vector2(rayPoints[1].x, rayPoints[1].y, 0);
      trajectory[6] = new Vector2(rayPoints[2].x, rayPoints[2].y, 0);
      trajectory[7] = new Vector2(rayPoints[3].x, rayPoints[3].y, 0);
      // The outline visits pockets 2, 5, 4, 3, 0, 1 and then 2 again, taking a few arc points at
      // each. Rail ends between pockets are built by flipping the sign of earlier entries, for
      // example 16 from 8 and 22 from 2.
      trajectory[8] = new Vector2(tableDims[0], trajectory[1].y - tableDims[3], 0);
      offsetPointsBack(rayPoints, 5);
      offsetPoints(rayPoints, 4);
      trajectory[9] = new Vector2(tableDims[0], tableDims[4], 0);
      trajectory[10] = new Vector2(rayPoints[0].x, rayPoints[0].y, 0);
      trajectory[11] = new Vector2(rayPoints[1].x, rayPoints[1].y, 0);
      trajectory[12] = new Vector2(rayPoints[2].x, rayPoints[2].y, 0);
      trajectory[13] = new Vector2(rayPoints[3].x, rayPoints[3].y, 0);
      trajectory[14] = new Vector2(rayPoints[4].x, rayPoints[4].y, 0);
      trajectory[15] = new Vector2(tableDims[0], -tableDims[4], 0);
      offsetPointsBack(rayPoints, 4);
      offsetPoints(rayPoints, 3);
      trajectory[16] = new Vector2(trajectory[8].x, -trajectory[8].y, 0);
      trajectory[17] = new Vector2(rayPoints[1].x, rayPoints[1].y, 0);
      trajectory[18] = new Vector2(rayPoints[2].x, rayPoints[2].y, 0);
      trajectory[19] = new Vector2(rayPoints[3].x, rayPoints[3].y, 0);
      trajectory[20] = new Vector2(rayPoints[4].x, rayPoints[4].y, 0);
      trajectory[21] = new Vector2(rayPoints[5].x, rayPoints[5].y, 0);
      trajectory[22] = new Vector2(trajectory[2].x, -trajectory[2].y, 0);
      offsetPointsBack(rayPoints, 3);
      offsetPoints(rayPoints, 0);
      trajectory[23] = new Vector2(-trajectory[22].x, trajectory[22].y, 0);
      trajectory[24] = new Vector2(rayPoints[3].x, rayPoints[3].y, 0);
      trajectory[25] = new Vector2(rayPoints[4].x, rayPoints[4].y, 0);
      trajectory[26] = new Vector2(rayPoints[5].x, rayPoints[5].y, 0);
      trajectory[27] = new Vector2(rayPoints[6].x, rayPoints[6].y, 0);
      trajectory[28] = new Vector2(rayPoints[7].x, rayPoints[7].y, 0);
      trajectory[29] = new Vector2(-trajectory[16].x, trajectory[16].y, 0);
      offsetPointsBack(rayPoints, 0);
      offsetPoints(rayPoints, 1);
      trajectory[30] = new Vector2(-trajectory[15].x, trajectory[15].y, 0);
      trajectory[31] = new Vector2(rayPoints[4].x, rayPoints[4].y, 0);
      trajectory[32] = new Vector2(rayPoints[5].x, rayPoints[5].y, 0);
      trajectory[33] = new Vector2(rayPoints[6].x, rayPoints[6].y, 0);
      trajectory[34] = new Vector2(rayPoints[7].x, rayPoints[7].y, 0);
      trajectory[35] = new Vector2(rayPoints[8].x, rayPoints[8].y, 0);
      trajectory[36] = new Vector2(-trajectory[9].x, trajectory[9].y, 0);
      offsetPointsBack(rayPoints, 1);
      offsetPoints(rayPoints, 2);
      trajectory[37] = new Vector2(-trajectory[8].x, trajectory[8].y, 0);
      trajectory[38] = new Vector2(rayPoints[5].x, rayPoints[5].y, 0);
      trajectory[39] = new Vector2(rayPoints[6].x, rayPoints[6].y, 0);
      trajectory[40] = new Vector2(rayPoints[7].x, rayPoints[7].y, 0);
      // Entries 41 and 42 take rayPoints 0 and 1 of pocket 2 again, so the last point equals entry
      // 0 and the outline is closed.
      trajectory[41] = new Vector2(rayPoints[0].x, rayPoints[0].y, 0);
      trajectory[42] = new Vector2(rayPoints[1].x, rayPoints[1].y, 0);
      offsetPointsBack(rayPoints, 2);
      Ball.buildGeometry(trajectory, rayPoints, pocketCenters, pocketDirs);
      System.gc();
   }

   /**
    * Advances every active ball by one full frame of 256 ticks. Each pass shortens its step to the
    * next event Solver reports, then lets Solver advance its level before the rest of the frame.
    * Example: with 256 ticks left and a collision 90 ticks ahead, the balls move 90 and 166 remain
    * for the next pass.
    */
   public static final void simulate(Ball[] list, boolean quick) {
      int remaining = 256;

      for (int index = FormationLayout.activeSlots - 1; index >= 0; --index) {
         list[index].prepare(index);
      }

      while (remaining > 0) {
         int step = remaining;
         // The second argument is 1 in quick mode and 5 otherwise.
         Solver.init(remaining, quick ? 1 : 5);

         for (int index = FormationLayout.activeSlots - 1; index >= 0; --index) {
            list[index].solver.start(index, list[index], remaining);
         }

         for (int index = FormationLayout.activeSlots - 1; index >= 0; --index) {
            list[index].checkCollisions(list, index, remaining);
         }

         // Returns whether an event falls inside the remaining ticks; Solver.currentTime then
         // gives its time on the simTime clock.
         boolean hit = Solver.commitTo(list, simTime, remaining);
         if (hit) {
            // stop the step at the next collision
            step = Solver.currentTime() - simTime;
         }

         for (int index = FormationLayout.activeSlots - 1; index >= 0; --index) {
            list[index].advance(step);
         }

         remaining -= step;
         simTime += step;
         if (hit) {
            Solver.advanceLevel(list);
         }
      }
   }

   /**
    * percent is a share of one frame, and turbo multiplies it by eight. Example: 50 percent gives
    * 1*12800/100 = 128 ticks, or 1024 ticks (four frames) in turbo. Any throwable is swallowed and
    * leaves result at 0, so the method then reports true.
    */
   public static final boolean advanceTime(int percent) {
      if (BattleScreen.turbo) {
         simSteps = 8;
      } else {
         simSteps = 1;
      }

      int result = 0;

      try {
         result = stepBalls(simSteps * (percent << 8) / 100);
         CommandBuffer.drain(simTime);
      } catch (Throwable ignored) {
      }

      return result == 0;
   }

   /**
    * Returns the bitwise OR of every advance result along the way, so it is zero only if no
    * advance call reported anything. Slices end at frame boundaries so per-frame work runs between
    * frames.
    */
   private static final int stepBalls(int duration) {
      int result = 0;
      // Position inside the current frame, from 0 to 255.
      int offset = simTime & 0xff;
      int count = FormationLayout.activeSlots;
      int remaining = duration;

      while (remaining > 0) {
         // The per-frame preparation runs at the start of the first slice after a boundary is
         // crossed.
         if (BattleScreen.newFrame) {
            balls[0].prepare();

            for (int index = count - 1; index >= 0; --index) {
               balls[index].prepare(index);
            }

            BattleScreen.newFrame = false;
         }

         Solver.runLevel(balls, simTime, 0);
         // slices end at frame boundaries and at the solver's next event
         int step;
         // Example: offset 200 and 100 ticks left gives a 56-tick slice up to the boundary. A
         // slice that would end within five ticks of the boundary is stretched to reach it, so
         // remaining can end slightly below zero.
         if (offset + remaining >= 251) {
            step = 256 - offset;
         } else {
            step = remaining;
         }

         // Solver.committedTime is the time of the next event it knows of; the slice never passes
         // it, and can be zero ticks long.
         if (Solver.committedTime() - simTime <= step) {
            step = Solver.committedTime() - simTime;
         }

         for (int index = count - 1; index >= 0; --index) {
            result |= balls[index].advance(step);
         }

         offset += step;
         simTime += step;
         remaining -= step;
         // The frame index moves on by one per slice, and slices never span more than one
         // boundary.
         if (simTime >> 8 != BattleScreen.frameIndex) {
            BattleScreen.newFrame = true;
            ++BattleScreen.frameIndex;
         }

         if (BattleScreen.newFrame) {
            for (int index = count - 1; index >= 0; --index) {
               // Moving balls without flag 4 get their move stage reset once per frame.
               if ((balls[index].flags & 4) == 0 && balls[index].isMoving()) {
                  balls[index].setMoveStage(0);
               }
            }

            // Keeps offset relative to the new frame.
            offset -= 256;
         }
      }

      return result;
   }

   /**
    * Moves every point in place by the centre of the pocket; any pocket index outside 0 to 5
    * leaves the points unchanged. Requires initPockets to have run.
    */
   public static synchronized void offsetPoints(Vector2[] points, int pocket) {
      if (pocket < 6 && pocket >= 0) {
         for (int index = 0; index < points.length; ++index) {
            points[index].x += pocketCenters[pocket].x;
            points[index].y += pocketCenters[pocket].y;
         }
      }

   }

   /**
    * Undoes offsetPoints for the same pocket index, with the same range check.
    */
   public static synchronized void offsetPointsBack(Vector2[] points, int pocket) {
      if (pocket < 6 && pocket >= 0) {
         for (int index = 0; index < points.length; ++index) {
            points[index].x -= pocketCenters[pocket].x;
            points[index].y -= pocketCenters[pocket].y;
         }
      }

   }

   /**
    * Debug view, painted only on screen 11: a circle around each pocket, the cushion outline as
    * short segments, and a border round the clip. Segments with either end off screen are skipped
    * whole.
    */
   public final void drawOverlay(Graphics2 g) {
      BitmapFont.resetClip(g, this.width, this.height);
      Vector2 screenA = new Vector2();
      Vector2 screenB = new Vector2();
      Vector2 worldA = new Vector2();
      Vector2 worldB = new Vector2();
      g.setColor(16711680);
      g.setColor(16777215);

      int index;
      for (index = 0; index < 6; ++index) {
         worldA.set(pocketCenters[index]);
         worldToScreen(worldA, screenA, -1);
         if (screenA.x >= 0 && screenA.x <= this.width && screenA.y >= 0 && screenA.y <= this.height) {
            // Pocket radius in pixels. Example: tableDims[8] 1973 and projScale -174 give
            // 505088/174 = 2902, and shifting right by 8 gives 11.
            int radius = (tableDims[8] << 8) / -projScale >> 8;
            g.drawArc(screenA.x - radius, screenA.y - radius, radius << 1, radius << 1, 0, 360);
         }
      }

      g.setColor(16719904);

      for (index = 0; index < trajectory.length - 1; ++index) {
         worldA.set(trajectory[index]);
         worldB.set(trajectory[index + 1]);
         worldToScreen(worldA, screenA, -1);
         worldToScreen(worldB, screenB, -1);
         if (screenA.x >= 0 && screenA.x <= this.width && screenB.x >= 0 && screenB.x <= this.width && screenA.y >= 0 && screenA.y <= this.height && screenB.y >= 0 && screenB.y <= this.height) {
            g.drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
            g.drawArc(screenA.x - 1, screenA.y - 1, 2, 2, 0, 360);
         }
      }

      g.setColor(65280);
      g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
   }

   /**
    * Wraps the angle into (-2048, 2048]. Example: 3000 becomes -1096, and -2048 becomes 2048. Only
    * one turn is removed, so inputs must lie within one turn of that range. Once a preview has
    * been checked, the change is flagged for a reset.
    */
   public static final void setAimAngle(int angle) {
      aimAngle = angle;
      if (aimAngle > 2048) {
         aimAngle -= 4096;
      } else if (aimAngle <= -2048) {
         aimAngle += 4096;
      }

      if (BattleScreen.checked) {
         BattleScreen.resetPending = true;
      }

   }

   /**
    * Starts the meter rising from zero, one step per tick, and marks the shot as not ready.
    */
   private static final void resetPowerMeter() {
      shotPhase = 1;
      powerStep = 1;
      powerLevel = 0;
      shotReady = false;
   }

   public static final void resetShot() {
      startTime = frameTime;
      visible = true;
      if (!shotPending) {
         // The wait for input is only ended when no shot is pending.
         BattleScreen.waitingInput = false;
      }

      zoom = 256;
   }

   public static final void resetView() {
      simSteps = 1;
      BattleScreen.turbo = false;
   }

   /**
    * Places the hint circle at a random point near the cue ball in the preview copy. The spread
    * shrinks as the focused character's stat 3 grows and widens with the time left.
    */
   public static final void randomizePph() {
      ppPos.set(simBalls[0].position);
      TableGraphics.logEvent("pphPos.x : " + ppPos.x + " pphPos.y : " + ppPos.y);
      // The shift applies to the whole sum. Example: stat 50 and timeLeft 750 give (256 - 128 +
      // 64) >> 1 = 96.
      ppScale = 256 - (Calc.getStat(FormationLayout.getFocusedSlot().getCharacter(), 3) << 8) / 100 + (BattleScreen.timeLeft << 7) / 1500 >> 1;
      if (ppScale < 60) {
         ppScale = 60;
      }

      TableGraphics.logEvent("pphScale: " + ppScale);
      Random random = new Random();
      // The remainder lies between -4095 and 4095; taking its absolute value gives an angle from 0
      // to 4095.
      int angle = random.nextInt() % 4096;
      if (angle < 0) {
         angle = -angle;
      }

      int direction = angle;
      int distance = random.nextInt() % 256;
      if (distance < 0) {
         distance = -distance;
      }

      // The largest offset is about 1000*ppScale*255 >> 16; with ppScale 96 that is 373 units. The
      // point is then clamped to the table's half extents.
      ppPos.x += (FixedMath.sineLookup(direction) * 1000 >> 8) * ppScale * distance >> 16;
      ppPos.y += (FixedMath.cos(direction) * 1000 >> 8) * ppScale * distance >> 16;
      if (ppPos.x < -tableDims[0]) {
         ppPos.x = -tableDims[0];
      } else if (ppPos.x > tableDims[0]) {
         ppPos.x = tableDims[0];
      }

      if (ppPos.y < -tableDims[1]) {
         ppPos.y = -tableDims[1];
      } else if (ppPos.y > tableDims[1]) {
         ppPos.y = tableDims[1];
      }

   }

   public static final boolean isSettled() {
      return false;
   }

   /**
    * A ballIndex of zero or less asks for a search for the nearest candidate ball. The method then
    * aims the cue at the chosen ball and returns its index, or 0 with the aim unchanged if no ball
    * qualifies.
    */
   public static final int findNearestBall(int ballIndex) {
      int index = 0;
      Vector2 diff = new Vector2();
      int best = Integer.MAX_VALUE;
      int first = 1;
      int last = 15;
      Vector2 from = new Vector2();
      Vector2 to = new Vector2();
      if (ballIndex <= 0) {
         int mode = BattleScreen.targetSlot;
         // In mode 1 the target slot is shifted down by 4 before comparison. Slot 16 limits the
         // search to balls 1 to 7, slot 17 to balls 9 to 15, and any other slot to balls 1 to 15.
         if (FormationLayout.getModeBits(-1) == 1) {
            mode -= 4;
         }

         ballIndex = 0;
         if (mode == 16) {
            last = 7;
         } else if (mode == 17) {
            first = 9;
         }

         for (index = first; index <= last; ++index) {
            // Candidates must have none of flags 14 set and their bit set in
            // FormationLayout.getStateBits().
            if ((balls[index].flags & 14) == 0 && (FormationLayout.getStateBits() & 1 << index) != 0) {
               from.set(balls[0].position);
               // Halving the coordinates keeps the squared distance within int. Full-size gaps of
               // up to 29520 by 43360 units would sum to about 2.75e9 before the root.
               from.x /= 2;
               from.y /= 2;
               to.set(balls[index].position);
               to.x /= 2;
               to.y /= 2;
               from.subtract(to, diff);
               int distance = FixedMath.isqrt(diff.x * diff.x + diff.y * diff.y);
               // The comparison is strict, so on a tie the lower index is kept.
               if (distance < best) {
                  best = distance;
                  ballIndex = index;
               }
            }
         }

         if (ballIndex == 0) {
            return 0;
         }
      }

      from.set(balls[0].position);
      from.x /= 2;
      from.y /= 2;
      to.set(balls[ballIndex].position);
      to.x /= 2;
      to.y /= 2;
      from.subtract(to, diff);
      // This overwrites diff with target minus cue, so the angle points from the cue ball toward
      // the target.
      to.subtract(from, diff);
      aimAngle = FixedMath.angle(diff.x, diff.y);
      if (BattleScreen.checked) {
         BattleScreen.resetPending = true;
         BattleScreen.aimChanged = true;
         BattleScreen.hintVisible = false;
      }

      return ballIndex;
   }

   /**
    * Runs once per time tick. Example: the level rises 1, 2, 3, 4, 5, 6, and the step doubles to 2
    * once it passes 5. It then falls 4, 2, 0, -2, and at -2 the shot is marked on the command
    * buffer and becomes ready: ten ticks in all.
    */
   private static final void updatePowerMeter() {
      if (!shotReady) {
         if (shotPhase > 0) {
            powerLevel += powerStep;
            if (powerLevel > maxPower) {
               shotPhase = -1;
               powerStep <<= 1;
            }
         } else if (shotPhase < 0) {
            powerLevel -= powerStep;
            if (powerLevel < 0) {
               CommandBuffer.getHead().addMark(8192);
               shotReady = true;
               BattleScreen.waitingInput = false;
               tableDrawn = false;
               powerLevel = 0;
            }
         }
      }

   }

   /**
    * Plays the current aim on simBalls with the focused character's power and the pad's spin. The
    * ball struck first becomes BattleScreen.focusBall, or -1 if nothing is struck. Up to five
    * points of the cue ball's path after that contact are stored in aimPoints.
    */
   public static final void simulateShot() {
      if (FormationLayout.activeSlots <= 1) {
         BattleScreen.copyToSim();
         BattleScreen.resetPending = false;
         BattleScreen.checked = false;
      } else {
         int previousTarget = BattleScreen.focusBall;
         int dirX = FixedMath.sin(aimAngle);
         int dirY = FixedMath.cosLookup(aimAngle);
         // 25600 ticks is 100 frames of simulation.
         Solver.init(25600, 1);
         BattleScreen.copyToSim();
         BattleScreen.prepareSimulation();
         int power = FormationLayout.getFocusedSlot().getPower(BattleScreen.timeLeft);
         simBalls[0].shoot(power, aimAngle, JoystickPad.spinX, JoystickPad.spinY, JoystickPad.elevation);
         boolean tracking = false;
         boolean done = false;
         // A new path point is taken once the cue ball is at least 2000 units from the contact
         // point, since 2000 squared is 4000000.
         int minDistanceSq = 4000000;
         aimCount = 0;
         Vector2 delta = Vector2.obtain();
         Vector2 anchor = Vector2.obtain();
         int target = -1;
         int flaggedCount = 0;

         try {
            while (!done && BattleScreen.simulateStep(simBalls, FormationLayout.activeSlots, true) != 0) {
               if (Solver.getLevelCount() != 0 && !tracking) {
                  anchor.set(simBalls[0].position);
                  aimPoints[aimCount++].set(simBalls[0].lastPos);
                  target = CommandBuffer.firstIndexOf();
                  // Baseline count; the loop stops as soon as any further flagged command appears
                  // after the first contact.
                  flaggedCount = CommandBuffer.countFlagged(0);

                  // after the first contact only the cue ball and the struck ball keep moving
                  for (int index = FormationLayout.activeSlots - 1; index >= 0; --index) {
                     if (index != 0 && index != target) {
                        simBalls[index].setVelocity(0, 0, 0);
                        simBalls[index].flags |= 14;
                     }
                  }

                  tracking = true;
               }

               if (CommandBuffer.countFlagged(0) > flaggedCount) {
                  break;
               }

               if (tracking && aimCount <= 5) {
                  simBalls[0].position.subtract(anchor, delta);
                  if (delta.x * delta.x + delta.y * delta.y >= minDistanceSq) {
                     if (aimCount < 5) {
                        // aimCount stays below the five entries that initAimPoints allocates. The
                        // fifth qualifying step ends the loop instead of writing a sixth point.
                        aimPoints[aimCount - 1].lerp(delta, aimPoints[aimCount]);
                     } else {
                        done = true;
                     }

                     aimPoints[aimCount - 1].set(delta);
                     if (!done) {
                        ++aimCount;
                     }
                  }
               }
            }
         } catch (Exception e) {
            TableGraphics.debugLog(e.getMessage());
         }

         // The pooled vectors are released after the catch, so they go back to the pool even when
         // the simulation throws.
         Vector2.release(anchor);
         Vector2.release(delta);
         boolean targetChanged = GameScreen.screenId == 14 && previousTarget != target;
         BattleScreen.focusBall = target;
         if (BattleScreen.focusBall != -1) {
            screenCursor.x = dirX;
            screenCursor.y = dirY;
            screenCursor.normalize();
            hitDirection.set(simBalls[BattleScreen.focusBall].getPosition());
            hitDirection.normalize();
            // Dot product of the unit aim direction with the unit vector toward the target's
            // position, left in Calc for other code.
            Calc.dotResult = screenCursor.dot(hitDirection);
         }

         // While checked stays true, advanceShot skips this simulation.
         BattleScreen.checked = true;
      }
   }

   public static final void initCamera() {
      zoom = 256;
      cameraTarget.setCoords(0, 0, 0);
      resetView();
   }

   public static final void initCue() {
      aimAngle = 0;
      aimStep = 0;
      powerLevel = 0;
   }

   // every frame while a human aims: take the spin pad's setting, and redo the aim preview once the aim changed
   public static final void advanceShot() {
      Config.update();
      if (!BattleScreen.checked) {
         simulateShot();
      }
   }

   // after the aim-assist simulation: the ball the cue ball meets first becomes the target
   public static final void storePreview() {
      int target = CommandBuffer.firstIndexOf();
      if (target != -1) {
         BattleScreen.focusBall = target;
      }
   }

   // camera and cut-scene hooks of the match stages; the table is always seen from above
   public static void playAim(GameEvent event) {
   }

   public static void playShotIntro(GameEvent event) {
   }

   public static void playShotStart(GameEvent event) {
   }

   public static void playShotEnd(GameEvent event) {
   }

   public static void playTurnIntro(GameEvent event) {
   }

   public static void playTurnOutro(GameEvent event) {
   }

   public static void playRackIntro(GameEvent event) {
   }

   public static void playTrainingIntro(GameEvent event) {
   }

   public static void playChallengeIntro(GameEvent event) {
   }

   public static void playGameOver(GameEvent event) {
   }

   public static void onStart() {
      if (BattleScreen.enabled) {
      }

   }

   public static void onKeyPlace(GameEvent event) {
   }

   public static void onKeyHold(GameEvent event) {
   }

   public static void onKeyLeft(GameEvent event) {
   }

   public static void onKeyRight(GameEvent event) {
   }

   public static void onKeyPrev(GameEvent event) {
   }

   public static void onKeyNext(GameEvent event) {
   }

   public static void onKeyCancel(GameEvent event) {
   }

   /**
    * Mark bit 1 makes a repeated delivery of the same event start the power meter only once.
    */
   public static void onKeyFire(GameEvent event) {
      if (!event.hasMarkBits(1)) {
         event.addMarkBits(1);
         resetPowerMeter();
         BattleScreen.waitingInput = true;
      }

   }

   /**
    * Unlike onKeyFire, this always restarts the meter and adds mark 24576 to the event.
    */
   public static void onKeyReset(GameEvent event) {
      event.addMark(24576);
      resetPowerMeter();
   }

   public static void onKeyAim(GameEvent event) {
   }

   // projects a table point to screen coordinates and returns the projected size
   public static final int worldToScreen(Vector2 world, Vector2 screen, int size) {
      // Example: world x 1740 with projScale -174 gives -2560 in 8.8 fixed point. With a screen
      // width of 240, adding 120 << 8 and shifting back gives 110, ten pixels left of centre.
      // Callers pass size -1 when they do not need the size.
      screen.x = (world.x << 8) / projScale + (GameScreen.screenWidth >> 1 << 8) >> 8;
      screen.x += viewOffsetX;
      screen.y = (world.y << 8) / projScale + (viewHeight >> 1 << 8) >> 8;
      screen.y += 0;
      return (size << 8) / -projScale >> 8;
   }

   public void resetTiming() {
      timeScale = 128;
      flipAxes = false;
   }

   /**
    * Runs only while ballsImage is null, so a failed load is retried on a later call. The ball
    * cell size is half the sheet height, and the stripe sheet width divided by that size gives the
    * frame count.
    */
   private final void loadImages() {
      if (ballsImage == null) {
         ballScreenCache = new int[32];
         System.gc();

         try {
            System.gc();
            ballsImage = CachedImage.load("/balls.png");
            System.gc();
            ballImageSize = ballsImage.getHalfHeight();
            stripesImage = CachedImage.load("/stripes.png");
            System.gc();
            stripesWidth = stripesImage.getHalfWidth();
            ballFrames = stripesWidth / ballImageSize;
            ballFrameHalf = stripesWidth / ballImageSize >> 1;
         } catch (Throwable ignored) {
         }
      }

      // The bit is set even if loading failed.
      this.doneFlags |= 16;
   }

   private final void fitViewToTable() {
      try {
         // Sizes the view to the resource 1073741842. Bit 4 is set here only on success, but
         // isReady sets it after this call either way.
         viewOffsetX = this.width - (widthOf(1073741842) >> 1) - (this.width >> 1) + 1;
         this.setViewSize(widthOf(1073741842), heightOf(1073741842));
         this.doneFlags |= 4;
      } catch (Throwable ignored) {
      }
   }

   private final void markLoaded() {
      try {
         this.doneFlags |= 2;
      } catch (Throwable ignored) {
      }
   }

   /**
    * Projects points 1000 units beyond each rail into a screen rectangle stored as left, top,
    * right, bottom. The swaps are needed because the negative projScale mirrors both axes.
    */
   public static final void computeBounds() {
      Vector2 edge = new Vector2(0, tableDims[1] + 1000, 0);
      Vector2 screen = new Vector2();
      worldToScreen(edge, screen, -1);
      tableBounds[1] = screen.y;
      worldToScreen(new Vector2(0, -tableDims[1] - 1000, 0), screen, -1);
      tableBounds[3] = screen.y;
      worldToScreen(new Vector2(tableDims[0] + 1000, 0, 0), screen, -1);
      tableBounds[0] = screen.x;
      worldToScreen(new Vector2(-tableDims[0] - 1000, 0, 0), screen, -1);
      tableBounds[2] = screen.x;
      if (tableBounds[2] < tableBounds[0]) {
         int swap = tableBounds[2];
         tableBounds[2] = tableBounds[0];
         tableBounds[0] = swap;
      }

      if (tableBounds[3] < tableBounds[1]) {
         int swap = tableBounds[3];
         tableBounds[3] = tableBounds[1];
         tableBounds[1] = swap;
      }

   }

   private static final void initAimPoints() {
      // Replaces the ten-entry array the field starts with; simulateShot writes at most five
      // entries.
      aimPoints = new Vector2[5];

      for (int index = 0; index < 5; ++index) {
         aimPoints[index] = new Vector2();
      }

   }

   public void paintSelf(Graphics2 g, int x, int y, boolean force) {
      if (this.isActiveG() && !hasAllJ(9216)) {
         FixedMath.sineLookup(aimAngle);
         FixedMath.cos(aimAngle);
         this.paintLayer(g, 0, 0, true);
      }

   }

   public void releasePool() {
      Vector2.releasePool();
   }

   public BilliardsControl(int x, int y, int width, int height) {
      super(0, 10, x, y, width, height, 0);
   }

   public boolean isLockedF() {
      return false;
   }

   /**
    * Queues each load step that has not finished and returns how many were queued, from 0 to 6.
    * Step 256 is queued but not counted.
    */
   public int measureSize() {
      int steps = 0;
      if ((this.doneFlags & 1) == 0) {
         this.pendingFlags |= 1;
         ++steps;
      }

      if ((this.doneFlags & 2) == 0) {
         this.pendingFlags |= 2;
         ++steps;
      }

      if ((this.doneFlags & 4) == 0) {
         this.pendingFlags |= 4;
         ++steps;
      }

      if ((this.doneFlags & 16) == 0) {
         this.pendingFlags |= 16;
         ++steps;
      }

      if ((this.doneFlags & 64) == 0) {
         this.pendingFlags |= 64;
         ++steps;
      }

      if ((this.doneFlags & 128) == 0) {
         this.pendingFlags |= 128;
         ++steps;
      }

      if ((this.doneFlags & 256) == 0) {
         this.pendingFlags |= 256;
         steps += 0;
      }

      return steps;
   }

   public void onDisable() {
      TableGraphics.logEvent("PBilliardsControl.gotFocus()");
   }

   public void onEnable() {
   }

   public void onLayoutPass(int value) {
   }

   public void onTick() {
   }

   public int hitTestChild(int key, int action, boolean repeated) {
      return 0;
   }

   public int applyModifier(int value) {
      return 0;
   }

   /**
    * Runs at most one of steps 1, 16, 4, 2 and 64 per call, in that order, returning false after
    * each. The sprite cache step then keeps returning false until loading ends. The method returns
    * true and clears the queue only when everything pending has run.
    */
   public boolean isReady() {
      if ((this.pendingFlags & 1) != 0) {
         this.resetTiming();
         this.pendingFlags &= -2;
         this.doneFlags |= 1;
         return false;
      } else if ((this.pendingFlags & 16) != 0) {
         this.loadImages();
         this.pendingFlags &= -17;
         this.doneFlags |= 16;
         return false;
      } else if ((this.pendingFlags & 4) != 0) {
         this.fitViewToTable();
         this.pendingFlags &= -5;
         this.doneFlags |= 4;
         return false;
      } else if ((this.pendingFlags & 2) != 0) {
         this.markLoaded();
         this.pendingFlags &= -3;
         this.doneFlags |= 2;
         return false;
      } else if ((this.pendingFlags & 64) != 0) {
         this.pendingFlags &= -65;
         this.doneFlags |= 64;
         return false;
      } else {
         if ((this.pendingFlags & 256) != 0) {
            Sprite.updateCache(false);
            if (Sprite.needsLoading()) {
               return false;
            }

            this.pendingFlags &= -257;
            this.doneFlags |= 256;
         }

         if ((this.pendingFlags & 128) != 0) {
            this.pendingFlags &= -129;
            this.doneFlags |= 128;
         }

         this.pendingFlags = 0;
         return true;
      }
   }

   public void onLayoutDone() {
      this.setJFlag(8192, true);
      this.propagateDirty();
   }

   public void onUpdate(boolean value) {
   }

   public void onTimeAdvance(int elapsed) {
      updatePowerMeter();
   }

   public void paintLayer(Graphics2 g, int x, int y, boolean force) {
      // The aim line is drawn only once a preview has been checked.
      this.paintScene(g, BattleScreen.checked);
   }

   private final void drawCueHint(Graphics2 g) {
      // Example: ppScale 96 gives a hint radius of 5625 world units before projection.
      int size = ppScale * 15000 >> 8;
      Vector2 screen = new Vector2();
      int radius = worldToScreen(ppPos, screen, size);
      int diameter = radius << 1;
      int left = screen.x - radius;
      int top = screen.y - radius;
      BitmapFont.pushClip(g, tableBounds[0], tableBounds[1], tableBounds[2] - tableBounds[0], tableBounds[3] - tableBounds[1]);
      g.setColor(282127);
      g.drawArc(left, top, diameter, diameter, 0, 360);
      BitmapFont.popClip(g);
   }

   /**
    * Draws a line from the cue ball to its first contact point and a ghost ball there in the cue's
    * colour. Inside the table clip it then draws the cue ball's deflection and the target ball's
    * path, both the same length.
    */
   private final void drawAimLine(Graphics2 g, boolean highlight) {
      Vector2 worldA = Vector2.obtain();
      Vector2 worldB = Vector2.obtain();
      Vector2 screenA = Vector2.obtain();
      Vector2 screenB = Vector2.obtain();
      Vector2 velocity = Vector2.obtain();
      Vector2 cueDir = Vector2.obtain();
      Vector2 targetDir = Vector2.obtain();
      // Multiplying by 100 and dividing by 100 leaves the focused character's stat 1 as the line
      // length.
      int length = 100 * Calc.getStat(FormationLayout.getFocusedSlot().getCharacter(), 1) / 100;
      int target = BattleScreen.focusBall;
      Vector2 contact;
      if (simBalls[0].solver.getPairCount() > 0) {
         contact = simBalls[0].solver.getTarget(0);
      } else {
         contact = simBalls[0].position;
      }

      cueDir.set(simBalls[0].lastPos);
      cueDir.normalize();
      if (target != -1) {
         targetDir.set(simBalls[target].solver.getSource(0));
         targetDir.normalize();
         // For a struck target, the length is scaled by the cosine between the cue travel and the
         // target's departure, in 8.8 form. A thin cut therefore shortens both lines, down to the
         // floor of 20 below.
         length = length * cueDir.dot(targetDir) >> 8;
      }

      if (length < 20) {
         length = 20;
      }

      velocity.set(simBalls[0].solver.getSource(0));
      boolean showDeflection = true;
      // The deflection is hidden when the cue ball's departure is under 16 on both axes, or when
      // the solver recorded no contact.
      if (Math.abs(velocity.x) < 16 && Math.abs(velocity.y) < 16 || simBalls[0].solver.getPairCount() == 0) {
         showDeflection = false;
      }

      velocity.normalize();
      velocity.scale(length << 8);
      worldA.set(balls[0].position);
      worldB.set(contact);
      worldToScreen(worldA, screenA, -1);
      worldToScreen(worldB, screenB, -1);
      g.setColor(16777215);
      g.drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
      int half = ballImageSize >> 1;
      g.setColor(balls[0].color);
      g.fillArc(screenB.x - half, screenB.y - half, ballImageSize, ballImageSize, 0, 360);
      g.drawArc(screenB.x - half, screenB.y - half, ballImageSize, ballImageSize, 0, 360);
      BitmapFont.pushClip(g, tableBounds[0], tableBounds[1], tableBounds[2] - tableBounds[0], tableBounds[3] - tableBounds[1]);
      if (showDeflection) {
         worldA.set(contact);
         worldB.set(worldA);
         worldB.add(velocity);
         worldToScreen(worldA, screenA, -1);
         worldToScreen(worldB, screenB, -1);
         g.drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
      }

      if (target != -1) {
         g.setColor(16777215);
         // blink between white and the target ball's colour
         if ((System.currentTimeMillis() & 512L) != 0L) {
            g.setColor(balls[target].color);
         }

         worldA.set(balls[target].position);
         targetDir.scale(length << 8);
         worldB.set(worldA);
         worldB.add(targetDir);
         worldToScreen(worldA, screenA, -1);
         worldToScreen(worldB, screenB, -1);
         g.drawLine(screenA.x, screenA.y, screenB.x, screenB.y);
      }

      BitmapFont.popClip(g);
      g.setColor(4210752);
      Vector2.release(worldA);
      Vector2.release(worldB);
      Vector2.release(screenA);
      Vector2.release(screenB);
      Vector2.release(velocity);
      Vector2.release(cueDir);
      Vector2.release(targetDir);
   }

   /**
    * The cue starts behind the cue ball and extends away from the aim in three coloured segments,
    * each beginning where the last one ended. While gameState is 4 it is pulled back by powerLevel
    * + 1 aim steps; otherwise by two.
    */
   private final void drawCueTip(Graphics2 g) {
      Vector2 screenHead = Vector2.obtain();
      Vector2 screenTail = Vector2.obtain();
      boolean vertical = true;
      headPos.set(balls[0].position);
      int pullBack = powerLevel + 1;
      int dx = BilliardsControl.aimDx;
      int dy = BilliardsControl.aimDy;
      if (BattleScreen.gameState == 4) {
         headPos.x -= dx * pullBack;
         headPos.y -= dy * pullBack;
      } else {
         headPos.x -= dx << 1;
         headPos.y -= dy << 1;
      }

      // For a mostly vertical cue the three lines are offset sideways; otherwise they are offset
      // up and down, so the stroke keeps its width.
      if (Math.abs(dy) <= Math.abs(dx)) {
         vertical = false;
      }

      int segments = tipOffsets.length;
      worldToScreen(headPos, screenHead, -1);

      for (int segment = 0; segment < segments; ++segment) {
         tailPos.x = -dx;
         tailPos.y = -dy;
         tailPos.scale(tipOffsets[segment] << 5);
         tailPos.add(headPos);
         worldToScreen(tailPos, screenTail, -1);
         g.setColor(ballColors[segment]);

         // three parallel lines give the cue its thickness
         for (int shift = -1; shift <= 1; ++shift) {
            if (vertical) {
               g.drawLine(screenHead.x + shift, screenHead.y, screenTail.x + shift, screenTail.y);
            } else {
               g.drawLine(screenHead.x, screenHead.y + shift, screenTail.x, screenTail.y + shift);
            }
         }

         headPos.set(tailPos);
         screenHead.set(screenTail);
      }

      Vector2.release(screenHead);
      Vector2.release(screenTail);
   }

   /**
    * The sprite shows whether the current cue ball spot is a valid placement.
    */
   private final void drawCueIcon(Graphics2 g) {
      Vector2 screen = new Vector2();
      Ball cueBall = balls[0];
      worldToScreen(balls[0].position, screen, cueBall.scale);
      acquireResource(1073741848);
      if (BattleScreen.cuePlacementValid) {
         Sprite.drawSprite(g, 1073741827, screen.x, screen.y, 3);
      } else {
         Sprite.drawSprite(g, 1073741828, screen.x, screen.y, 3);
      }

   }

   /**
    * In the first pass every active ball is projected. In state 5 the second pass repaints the
    * table under spots that balls have left. The third pass draws each ball still in play and
    * records where it was drawn. Balls that have all of flags 14 are not drawn.
    */
   private final void drawBalls(Graphics2 g) {
      Vector2 screen = Vector2.obtain();
      Vector2 extraA = Vector2.obtain();
      Vector2 extraB = Vector2.obtain();
      int size = ballImageSize;
      int half = ballImageSize >> 1;

      int index;
      for (index = FormationLayout.activeSlots - 1; index >= 0; --index) {
         Ball ball = balls[index];
         ball.update();
         worldToScreen(ball.position, screen, ball.scale);
         ballScreenPos[(index << 1) + 0] = screen.x;
         ballScreenPos[(index << 1) + 1] = screen.y;
      }

      // repaint the table where a ball has moved away from its last drawn spot
      for (index = FormationLayout.activeSlots - 1; index >= 0; --index) {
         if ((balls[index].flags & 14) != 14) {
            int x = ballScreenPos[(index << 1) + 0] - half;
            int y = ballScreenPos[(index << 1) + 1] - half;
            if (BattleScreen.gameState == 5) {
               if (ballScreenCache[index << 1] == x && ballScreenCache[(index << 1) + 1] == y) {
               } else {
                  drawTable(g, ballScreenCache[index << 1], ballScreenCache[(index << 1) + 1], size, size);
               }
            }
         }
      }

      for (index = FormationLayout.activeSlots - 1; index >= 0; --index) {
         Ball ball = balls[index];
         if ((ball.flags & 14) != 14) {
            int frame = ball.frame;
            int x = ballScreenPos[(index << 1) + 0] - half;
            int y = ballScreenPos[(index << 1) + 1] - half;
            // The clip shows one cell, and the sheet is shifted left by frame cells so that the
            // chosen frame lands in it.
            g.setClip(x, y, ballImageSize, ballImageSize);
            g.drawImage(ballsImage, x - frame * ballImageSize, y, 20);
            ballScreenCache[index << 1] = x;
            ballScreenCache[(index << 1) + 1] = y;
            if (balls[index].cellType == 1) {
               int cellX = balls[index].cellX;
               int cellY = balls[index].cellY;
               int offsetX = cellX * ballImageSize;
               int offsetY = cellY * ballImageSize;
               // Stripe overlay cells are chosen by cellX and cellY, in units of the ball cell
               // size.
               g.drawImage(stripesImage, x - offsetX, y - offsetY, 20);
            }

            BitmapFont.reapplyClip(g);
         } else if ((dirtyMask & 1 << index) != 0) {
            drawTable(g, ballScreenCache[index << 1], ballScreenCache[(index << 1) + 1], ballImageSize, ballImageSize);
            dirtyMask ^= 1 << index;
            continue;
         }

         ballsDrawn = true;
      }

      Vector2.release(screen);
      Vector2.release(extraA);
      Vector2.release(extraB);
      BitmapFont.reapplyClip(g);
   }

   /**
    * If the table has not been drawn since it was last marked stale, the whole control is
    * repainted instead of the given rectangle. Otherwise the clip limits the fill and background
    * sprites to the given rectangle.
    */
   public final void drawTable(Graphics2 g, int x, int y, int w, int h) {
      if (!tableDrawn) {
         x = 0;
         y = 0;
         w = super.width;
         h = height;
         tableDrawn = true;
         ballsDrawn = false;
      }

      BitmapFont.setClip(g, x, y, w, h);
      g.setColor(0);
      g.fillRect(0, 0, super.width, height);
      Sprite.drawSprite(g, 1073741848, 0, 0, 20);
      Sprite.drawSprite(g, 1073741842, super.width, 0, 24);
      BitmapFont.reapplyClip(g);
   }

   /**
    * aimDx and aimDy are refreshed on every paint before drawCueTip reads them. The order is
    * table, hint, balls, aim line, cue icon, cue tip, then the debug overlay on screen 11.
    */
   public void paintScene(Graphics2 g, boolean withAim) {
      aimDx = FixedMath.sin(aimAngle) << 3;
      aimDy = FixedMath.cosLookup(aimAngle) << 3;
      BitmapFont.pushClip(g, 0, 0, super.width, height);
      // Cleared first, so the drawTable call below always repaints the whole control.
      tableDrawn = false;
      if (BattleScreen.gameState != 5 || !tableDrawn) {
         drawTable(g, 0, 0, super.width, height);
      }

      if (BattleScreen.hintVisible && GameSettings.hintsOn) {
         drawCueHint(g);
      }

      drawBalls(g);
      if (withAim) {
         drawAimLine(g, true);
      }

      if (BattleScreen.gameState == 6 && GameScreen2.currentIndex == 0) {
         drawCueIcon(g);
      }

      if (BattleScreen.waitingInput && BattleScreen.gameState != 6) {
         drawCueTip(g);
      }

      if (GameScreen.screenId == 11) {
         drawOverlay(g);
         if (GameScreen.screenId == 11) {
            BitmapFont.drawString(g, GameResources.tableNames[tableDimIndex], -1, GameScreen.centerX, GameScreen.centerY, 33, 0);
            // Shows the table name at tableDimIndex and the tableDims value at that same index.
            BitmapFont.drawString(g, Integer.toString(tableDims[tableDimIndex]).toCharArray(), -1, GameScreen.centerX, GameScreen.centerY, 17, 0);
         }
      }

   }

   public void onReset() {
   }

   public void onChildAttached(Sprite child) {
   }

   public void onChildAdded(Sprite child) {
   }

   public void paintOverlay(Graphics2 g, int x, int y, boolean force) {
   }
}
