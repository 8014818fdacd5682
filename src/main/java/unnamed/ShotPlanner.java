/*
 * Plans a shot for the cue ball, which sits in slot 0 of the shared balls array, and then strikes
 * it. initialize must run first, because it stores the table and ball arrays and builds a 3 by 3
 * grid of cue-ball sample positions. aimAtBest looks first for a direct pot whose cue path and
 * object-ball path checkPath finds clear. Failing that, it uses the free angular windows from
 * computeAngles, aimed either straight or off a mirrored cushion. searchShot repeats aimAtBest at
 * each free sample position, and applyShot strikes with the direction left in tempVectors[9] and
 * the power in aimPower.
 */
package unnamed;

import java.util.Random;

public class ShotPlanner {

    /**
     * Number of sample positions; initialize writes three points per step of three, so with 9 it
     * fills all 18 coordinates.
     */
    public static int ballCount = 9;

    /**
     * aimAtBest indexes this per pocket as the point the direction to a ball is measured from;
     * computeAngles uses entries 0 and 5 as mirror lines.
     */
    private static Vector2[] cushions;
    /**
     * Per-pocket vectors that the pocket-to-ball direction is dotted with to decide whether that
     * pocket is approachable.
     */
    private static Vector2[] pockets;


    private static Ball[] balls;
    private static int objectCount;
    private static int pocketCount;
    /**
     * Stored as twice the radius passed to initialize, which is the centre distance at which two
     * balls touch.
     */
    private static int ballRadius;
    /**
     * Scratch vectors shared by all methods: 8 holds the saved cue-ball position, 9 the chosen aim
     * direction, and checkPath overwrites 5 to 7.
     */
    private static Vector2[] tempVectors;
    private static int aimPower = 0;
    /**
     * Half the table dimensions, used as the spacing of the sample grid; read when the class is
     * initialised.
     */
    private static final int stepX = BilliardsControl.tableDims[0] >> 1;
    private static final int stepY = BilliardsControl.tableDims[1] >> 1;
    private static int[] samplePoints;
    /**
     * angleLow, angleHigh and angleWeight are indexed by mirror mode 0 to 4 and by ball index, and
     * computeAngles fills them.
     */
    private static int[][] angleLow;
    private static int[][] angleHigh;
    private static int[][] angleWeight;
    private static int hitCount = 0;
    private static int missCount = 0;
    /**
     * After aimAtBest's main path this holds the final score, which is zero or negative; lower is
     * better.
     */
    private static int lastDistance;
    /**
     * aimAtBest sets this when no direct pot was found and the angular fallback chose the aim.
     */
    public static boolean fallback = false;


    public static final void initialize(int objectCount, int pocketCount, Vector2[] cushions, Vector2[] pockets, Ball[] balls, int radius) {
        ShotPlanner.cushions = cushions;
        ShotPlanner.pockets = pockets;

        ShotPlanner.balls = balls;
        ShotPlanner.objectCount = objectCount;
        ShotPlanner.pocketCount = pocketCount;
        ShotPlanner.ballRadius = radius * 2;
        ShotPlanner.angleLow = new int[5][objectCount];
        ShotPlanner.angleHigh = new int[5][objectCount];
        ShotPlanner.angleWeight = new int[5][objectCount];
        samplePoints = new int[ballCount * 2];

        // Precompute sample positions on the table surface for cue-ball placement.
        int offset = 0;
        // Rows run y = -stepY, 0, +stepY, each with x = -stepX, 0, +stepX; group 0 fills indexes 0
        // to 5, group 3 fills 6 to 11 and group 6 fills 12 to 17.
        int x = -stepX;
        int y = -stepY;
        for (int group = 0; group < ballCount; group += 3) {
            samplePoints[group * 2 + offset++] = x;
            samplePoints[group * 2 + offset++] = y;
            int x2 = x + stepX;
            samplePoints[group * 2 + offset++] = x2;
            samplePoints[group * 2 + offset++] = y;
            int x3 = x2 + stepX;
            samplePoints[group * 2 + offset++] = x3;
            samplePoints[group * 2 + offset++] = y;
            x = -stepX;
            y += stepY;
            offset = 0;
        }

        lastDistance = 0;
        tempVectors = new Vector2[10];
        for (int index = 0; index < 10; index++) {
            tempVectors[index] = new Vector2();
        }
    }


    // Returns 0 if both paths are clear, 1 if the first path is blocked, 2 if the second one is.
    private static final int checkPath(Vector2 start, Vector2 target, Vector2 basis, Vector2 start2, Vector2 target2, Vector2 basis2, int skipIndex) {

        tempVectors[5].x = target.y;  // perpendicular to target, so a dot product gives the offset from the line
        tempVectors[5].y = -target.x;
        // The first path ends at basis, so its length is the projection of basis - start on the
        // direction.
        basis.subtract(start, tempVectors[7]);
        int pathLength = tempVectors[7].dot(target);  // rules out balls beyond the end of the path
        int pathLength2 = 0;
        if (start2 != null) {
            tempVectors[6].x = target2.y;
            tempVectors[6].y = -target2.x;
            basis2.subtract(start2, tempVectors[7]);
            // target2 points from basis2 back toward start2, so both projections on it are negated
            // to measure along the direction of travel.
            pathLength2 = -tempVectors[7].dot(target2);
        }
        for (int index = 1; index < objectCount; ++index) {
            // Slot 0, skipIndex and any ball with a bit of 0xE set are excluded. A ball whose
            // offset from either line is under ballRadius and whose projection lies strictly
            // between that path's ends blocks it, and the first blocker found decides the result.
            if (index != skipIndex && (balls[index].flags & 0xE) == 0) {
                balls[index].position.subtract(start, tempVectors[7]);
                int offset = tempVectors[7].dot(tempVectors[5]);  // offset from the line
                if (offset > -ballRadius && offset < ballRadius) {
                    int alongTrajectory = tempVectors[7].dot(target);
                    if (alongTrajectory > 0 && alongTrajectory < pathLength) {
                        return 1;
                    }
                }

                if (start2 != null) {
                    balls[index].position.subtract(start2, tempVectors[7]);
                    offset = tempVectors[7].dot(tempVectors[6]);
                    if (offset > -ballRadius && offset < ballRadius) {
                        int alongTrajectory2 = -tempVectors[7].dot(target2);
                        if (alongTrajectory2 > 0 && alongTrajectory2 < pathLength2) {
                            return 2;
                        }
                    }
                }
            }
        }
        return 0;
    }


    // Mode 0 uses the ball itself, modes 1-4 the ball mirrored in one of the cushions.
    private static final void computeAngles(int ballIndex, int mode) {
        int posX = balls[ballIndex].position.x;
        int posY = balls[ballIndex].position.y;
        // Reflecting the ball across a cushion line means aiming at the image aims off that
        // cushion; for example, x = 100 mirrored about cushions[0].x = -500 gives -1100.
        switch (mode) {
            case 1: {
                posX = cushions[0].x - (posX - cushions[0].x);
                break;
            }
            case 2: {
                posX = cushions[5].x + (cushions[5].x - posX);
                break;
            }
            case 3: {
                posY = cushions[0].y - (posY - cushions[0].y);
                break;
            }
            case 4: {
                posY = cushions[5].y + (cushions[5].y - posY);
                break;
            }
        }
        int scale = 1;
        int radius = ballRadius;
        int dx = posX - balls[0].position.x;
        int dy = posY - balls[0].position.y;
        // Far targets are scaled down by 16 so that dx * dx + dy * dy stays well inside int range;
        // scale restores the true size of the weight.
        if (dx > 4096 || dx < -4096 || dy > 4096 || dy < -4096) {
            dx /= 16;
            dy /= 16;
            radius /= 16;
            scale = 16;
        }
        // Angles use 4096 units per turn, and the subtraction binds before & 0xFFF, so base is
        // 1024 - angle wrapped into 0 to 4095.
        int base = 1024 - FixedMath.angle(dx, dy) & 0xFFF;
        // Shifting the squared length right by 8 before the square root yields the length divided
        // by 16.
        int dist = FixedMath.isqrt(dx * dx + dy * dy >> 8);
        // Half the angular width of the target seen from the cue ball, folded below half a turn;
        // low and high can then fall outside 0 to 4095, which aimAtBest handles by testing shifts
        // of 4096.
        int spread = FixedMath.angle(radius, dist);
        if (spread >= 2048) {
            spread = 4096 - spread;
        }
        angleLow[mode][ballIndex] = base - spread;
        angleHigh[mode][ballIndex] = base + spread;
        // Distance to the target in the unscaled units; aimAtBest uses it both to order occlusion
        // and to set power.
        angleWeight[mode][ballIndex] = dist * scale;
    }


    /**
     * Tries the cue ball at each sample point (3 when the mode bits equal 2, otherwise ballCount),
     * calls aimAtBest at every free one and keeps the best; always returns 0.
     */
    public static final int searchShot(int tablePocketMask, int option, int ignored, int accuracy, int extra) {
        // Scores from aimAtBest are zero or negative, so any result below 1 can win the first
        // time.
        int bestDist = 1;
        // Sample indexes are even (attempt * 2), so 1 marks that no sample has been chosen.
        int bestSample = 1;
        int bestAimIndex = 1;
        boolean allFallback = true;
        int iterations = FormationLayout.getModeBits(-1) == 2 ? 3 : ballCount;
        Vector2 bestAim = new Vector2();
        Vector2 start = new Vector2();
        start.set(balls[0].position);
        // Try each free sample position for the cue ball and keep the best aim.
        for (int attempt = 0; attempt < iterations; ++attempt) {
            boolean clear = true;
            int sampleIndex = attempt * 2;
            balls[0].position.x = ShotPlanner.samplePoints[sampleIndex];
            balls[0].position.y = ShotPlanner.samplePoints[sampleIndex + 1];
            int objectIndex = 1;
            while (objectIndex < ShotPlanner.objectCount) {
                // A sample that overlaps any live object ball is skipped.
                if ((ShotPlanner.balls[objectIndex].flags & 0xE) == 0 && balls[0].findCollision(ShotPlanner.balls[objectIndex], false) != -1) {
                    clear = false;
                    break;
                }
                ++objectIndex;
            }
            if (clear) {
                ShotPlanner.aimAtBest(tablePocketMask, option, accuracy, extra);
                int dist = ShotPlanner.lastDistance;
                // allFallback stays true only while every free sample so far needed the fallback;
                // until then each such sample replaces the choice, and once a direct pot appears,
                // fallback samples stop replacing it.
                if (allFallback) {
                    allFallback = ShotPlanner.fallback;
                }
                if (dist < bestDist && !ShotPlanner.fallback) {
                    bestDist = dist;
                    bestSample = sampleIndex;
                    bestAim.set(ShotPlanner.tempVectors[9]);
                } else if (allFallback) {
                    bestSample = sampleIndex;
                    bestAim.set(ShotPlanner.tempVectors[9]);
                }
            }
        }
        // With a winner, the cue ball is left at that sample and its aim is restored into
        // tempVectors[9]; otherwise the original position is put back.
        if (bestSample != 1) {
            ShotPlanner.fallback = allFallback;
            balls[0].position.x = ShotPlanner.samplePoints[bestSample];
            balls[0].position.y = ShotPlanner.samplePoints[bestSample + 1];
            ShotPlanner.tempVectors[9].set(bestAim);
        } else {
            balls[0].position.set(start);
        }
        return 0;
    }


    public static final void chooseRandomPower(int minimum, int maximum) {
        Random random = new Random();
        // nextInt() % 256 lies in -255 to 255, so its absolute value is 0 to 255 and the reduction
        // 0 to 50, giving power 206 to 256 and aimPower 804 to 1000. For 128: 51 * 128 >> 8 = 25,
        // power 231, and 231000 >> 8 = 902.
        int power = 256 - (51 * Math.abs(random.nextInt() % 256) >> 8);
        tempVectors[9].x = 0;
        tempVectors[9].y = 256;
        aimPower = 1000 * power >> 8;
    }


    public static final int aimShot(int tablePocketMask, int option, int accuracy, int extra, int ignored) {
        aimAtBest(tablePocketMask, option, accuracy, extra);
        return 0;
    }


    /**
     * Leaves the aim in tempVectors[9] and the power in aimPower. On the main path it also puts
     * the cue ball back where it started and stores the final score in lastDistance; returns 0.
     */
    public static final int aimAtBest(int tablePocketMask, int option, int accuracy, int extra) {
        int objects = objectCount;
        fallback = false;
        int full = 256;
        Random random = new Random();

        if (CommandBuffer.hasPositionalFlag()) {
        }
        // The error factor is 256 minus a random amount below 120 - accuracy, so with accuracy 100
        // it falls between 237 and 256. accuracy must not be 120, or the modulus is zero and
        // throws.
        int errorAdjust = full - Math.abs(random.nextInt() % (120 - accuracy));
        TableGraphics.logEvent(new StringBuffer().append("error_adjust: ").append(errorAdjust).toString());
        int bestScore = 0;
        // Saved because searchShot moves the cue ball before calling in; the position is put back
        // at the end.
        tempVectors[8].set(balls[0].position);
        if (CommandBuffer.hasPositionalFlag()) {
            // Aim straight at ball 1, offset by the random error.
            int ballIdx = 1;
            balls[ballIdx].position.subtract(balls[0].position, tempVectors[0]);
            tempVectors[0].normalize();
            tempVectors[0].scale(ballRadius * errorAdjust >> 8);
            tempVectors[0].add(balls[ballIdx].position, tempVectors[2]);
            tempVectors[2].subtract(tempVectors[8], tempVectors[3]);
            tempVectors[3].normalize();
            tempVectors[9].set(tempVectors[3]);
            // Power on this branch comes from slot 1's getPower with 1500 as its argument, not
            // from the geometry.
            aimPower = FormationLayout.getSlot(1).getPower(1500);
            return 0;
        } else {
            for (int pass = 0; pass < 2; ++pass) {
                for (int ball = 1; ball < objects; ++ball) {
                    if ((balls[ball].flags & 0xE) == 0 && (tablePocketMask & 1 << ball) != 0) {
                        for (int pocket = 0; pocket < pocketCount; ++pocket) {
                            // tempVectors[0] becomes the normalized direction from the pocket
                            // point to the ball.
                            balls[ball].position.subtract(cushions[pocket], tempVectors[0]);
                            tempVectors[0].normalize();
                            int dist = tempVectors[0].dot(pockets[pocket]);
                            lastDistance = dist;
                            // Pockets 1 and 4 need a dot above 205 and every other pocket above
                            // 120, or the pocket is skipped; a dot of 150 passes for pocket 2 but
                            // is skipped for pocket 4.
                            if ((dist <= 120 || pocket == 1 || pocket == 4) && (pocket != 1 && pocket != 4 || dist <= 205)) {
                                continue;
                            }
                            // The contact target lies ballRadius * errorAdjust / 256 beyond the
                            // ball on the side away from the pocket; at 256 that is exactly
                            // touching distance, and a smaller factor shifts it toward the ball.
                            tempVectors[0].scaleTo(ballRadius * errorAdjust >> 8, tempVectors[1]);
                            tempVectors[1].add(balls[ball].position, tempVectors[2]);
                            tempVectors[2].subtract(tempVectors[8], tempVectors[3]);
                            tempVectors[3].normalize();
                            // A well-aligned aim points toward the pocket, against tempVectors[0],
                            // so the dot is negative; adding 48 rejects aims that are not negative
                            // enough, and only a score below the current best is considered.
                            int score = tempVectors[3].dot(tempVectors[0]) + 48;
                            // checkPath then requires both the cue-to-contact path and the
                            // ball-to-pocket path to be free.
                            if (score >= 0 || score >= bestScore || ShotPlanner.checkPath(tempVectors[8], tempVectors[3], tempVectors[2], balls[ball].position, tempVectors[0], cushions[pocket], ball) != 0) continue;
                            bestScore = score;
                            tempVectors[9].set(tempVectors[3]);
                            tempVectors[2].subtract(tempVectors[8], tempVectors[4]);
                            // Power is 300 plus the average of the cue travel to the contact point
                            // and the ball travel to the pocket, scaled by (512 + score) / 256;
                            // with score -100 the factor is about 1.6. The result is capped at
                            // 1500.
                            int lateral = tempVectors[3].dot(tempVectors[4]);
                            balls[ball].position.subtract(cushions[pocket], tempVectors[4]);
                            aimPower = 300 + ((lateral + tempVectors[0].dot(tempVectors[4])) / 2 * (512 + score) >> 8);
                            if (aimPower <= 1500) continue;
                            aimPower = 1500;
                        }
                        continue;
                    }
                }
                // A pot found in this pass skips the fallback.
                if (bestScore != 0) continue;
                fallback = true;
                // Angles are computed for every live ball, not only those in the mask, because any
                // of them can hide a target.
                for (int angle = 0; angle < 5; ++angle) {
                    for (int ball = 1; ball < objects; ++ball) {
                        if ((balls[ball].flags & 0xE) != 0) continue;
                        ShotPlanner.computeAngles(ball, angle);
                    }
                }
                int bestWeight = 0;
                int bestBall = 0;
                int bestAngle = 0;
                for (int angle = 0; angle < 5; ++angle) {
                    for (int ball = 1; ball < objects; ++ball) {
                        if ((balls[ball].flags & 0xE) != 0 || (tablePocketMask & 1 << ball) == 0) continue;
                        int low = angleLow[angle][ball];
                        int high = angleHigh[angle][ball];
                        int weight = angleWeight[angle][ball];
                        // The farthest candidate is remembered as the last resort for when every
                        // window closes.
                        if (weight > bestWeight) {
                            bestWeight = weight;
                            bestBall = ball;
                            bestAngle = angle;
                        }
                        // Narrow the free angle range by the ranges of nearer balls, angles wrapping at 4096.
                        for (int other = 1; other < objects && low != high; ++other) {
                            if (ball == other || (balls[other].flags & 0xE) != 0) continue;
                            // step runs angle and then 0 (only 0 for the direct mode), so each
                            // window is cut by the other ball's range in the same mode and in the
                            // direct mode, and only by balls with a smaller weight.
                            int step = angle + angle;
                            do {
                                step -= angle;
                                if (weight > angleWeight[step][other]) {
                                    // Each case is tried with three wrap offsets: a range covering
                                    // the whole window closes it, a low edge inside it pulls high
                                    // down, and a high edge inside it pushes low up.
                                    if (angleLow[step][other] <= low && angleHigh[step][other] >= high) {
                                        low = high;
                                    } else if (angleLow[step][other] + 4096 <= low && angleHigh[step][other] + 4096 >= high) {
                                        low = high;
                                    } else if (angleLow[step][other] <= low + 4096 && angleHigh[step][other] >= high + 4096) {
                                        low = high;
                                    } else if (angleLow[step][other] >= low && angleLow[step][other] <= high) {
                                        high = angleLow[step][other];
                                    } else if (angleLow[step][other] + 4096 >= low && angleLow[step][other] + 4096 <= high) {
                                        high = angleLow[step][other] + 4096;
                                    } else if (angleLow[step][other] >= low + 4096 && angleLow[step][other] <= high + 4096) {
                                        high = angleLow[step][other] - 4096;
                                    } else if (angleHigh[step][other] >= low && angleHigh[step][other] <= high) {
                                        low = angleHigh[step][other];
                                    } else if (angleHigh[step][other] + 4096 >= low && angleHigh[step][other] + 4096 <= high) {
                                        low = angleHigh[step][other] + 4096;
                                    } else if (angleHigh[step][other] >= low + 4096 && angleHigh[step][other] <= high + 4096) {
                                        low = angleHigh[step][other] - 4096;
                                    }
                                }
                            } while (step != 0 && low != high);
                        }
                        if (low == high) continue;
                        // Cushion windows count a third, and cost is -span / 8, so wider windows
                        // give lower, better costs; a span of 800 in a cushion mode gives 266 and
                        // a cost of -33. The first open window gets at most -1, so it beats none.
                        int span = high - low;
                        if (angle != 0) {
                            span /= 3;
                        }
                        int cost = -span / 8;
                        if (bestScore == 0 && cost >= 0) {
                            cost = -1;
                        }
                        if (cost >= bestScore) continue;
                        bestScore = cost;
                        int mid = (low + high) / 2;
                        // Reverses the base mapping in computeAngles, turning the window centre
                        // back into a direction.
                        tempVectors[9].x = FixedMath.sin(1024 - mid);
                        tempVectors[9].y = FixedMath.cosLookup(1024 - mid);
                        // Power rises with distance: 750 + weight / 512 for a direct aim and 375 +
                        // weight / 32 off a cushion, capped at 1500.
                        if (angle == 0) {
                            aimPower = 750 + weight / 512;
                        } else {
                            aimPower = 375 + weight / 32;
                        }
                        if (aimPower <= 1500) continue;
                        aimPower = 1500;
                    }
                }
                // When every window is closed, aims at the centre of the farthest ball's range
                // with power 128 + weight / 32, capped at 1500, and sets the score to -1.
                if (bestScore != 0) continue;
                bestScore = -1;
                int mid = (angleLow[bestAngle][bestBall] + angleHigh[bestAngle][bestBall]) / 2;
                int bestW = angleWeight[bestAngle][bestBall];
                tempVectors[9].x = FixedMath.sin(1024 - mid);
                tempVectors[9].y = FixedMath.cosLookup(1024 - mid);
                aimPower = 128 + bestW / 32;
                if (aimPower <= 1500) continue;
                aimPower = 1500;
            }
        }
        // The score, not a distance, is what searchShot reads and compares.
        lastDistance = bestScore;
        balls[0].position.set(tempVectors[8]);
        return 0;
    }


    /**
     * Direction of the last chosen aim, in the 4096-per-turn units of FixedMath.angle.
     */
    public static final int getAimAngle() {
        return FixedMath.angle(tempVectors[9].x, tempVectors[9].y);
    }


    /**
     * Must follow aimAtBest, searchShot or chooseRandomPower, each of which leaves the aim in
     * tempVectors[9] and sets aimPower.
     */
    public static final void applyShot(Ball ball) {
        ball.strike(aimPower, tempVectors[9].x, tempVectors[9].y, 0, 0, 0);
    }
}
