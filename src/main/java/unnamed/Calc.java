package unnamed;

/**
 * Per-player slot: controller, character, match score, frames won, pot
 * streak and challenge total. Keeps the HUD track of its slot up to date.
 * Also holds the character stat table.
 */
public class Calc {
    /**
     * Character stats in percent: 0 AI extra, 1 accuracy, 2 power,
     * 3 position hint, 4 spin reach.
     */
    private static final int[][] STATS = {
        { 50, 70, 60, 60, 50 },
        { 40, 62, 75, 50, 45 },
        { 60, 80, 50, 70, 55 },
        { 45, 66, 66, 55, 72 },
        { 55, 75, 72, 65, 40 },
        { 65, 84, 56, 76, 62 },
        { 70, 78, 82, 68, 66 },
        { 75, 88, 68, 82, 76 },
        { 80, 92, 86, 86, 80 },
        { 90, 96, 92, 93, 90 }
    };

    public static int dotResult;
    public static int strength;

    public int shotCount;
    public long durationMs;
    public int priority;
    public int repeat;
    public int param;

    private int index;
    private int controller;
    private int character;
    private int score;
    private int total;
    private int frames;
    private int streak;
    private int debugValue;
    private boolean active;

    public Calc(int character, int index) {
        this.character = character;
        this.index = index;
    }

    /** Stat of a character in percent. */
    public static int getStat(int character, int stat) {
        // Only characters 0..9 and stats 0..4 exist; any other index throws.
        return STATS[character][stat];
    }

    public static char[] getDescChars(int i) {
        return BitmapFont.getString(48 + 2 * i);
    }

    /** Controller: 0 human, 1 CPU. */
    public int getController() {
        return controller;
    }

    public void setController(int controller) {
        this.controller = controller;
    }

    /** Character id. */
    public int getCharacter() {
        return character;
    }

    public void setCharacter(int character) {
        this.character = character;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Relative adds the change and shows it on the HUD track; otherwise the score and the marker
     * are set outright.
     */
    public void addScore(int points, boolean relative) {
        if (relative) {
            score += points;
            OptionsScreen.setTrackMarkerVisible(index, points);
        } else {
            score = points;
            OptionsScreen.setTrackMarker(index, points);
        }
    }

    /** Back to the total saved before the shot (a replay adds the shot again). */
    public void restoreTotal(int saved) {
        total = saved;
    }

    public int getTotal() {
        return total;
    }

    public void addPoints(int points) {
        total += points;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void recordFrame() {
        frames++;
        OptionsScreen.setTrackOffset(index, frames);
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public void resetFrames() {
        // frames is not cleared here; resetRace clears it.
        score = 0;
        streak = 0;
        shotCount = 0;
    }

    public void incrementStreak() {
        streak++;
        // The HUD shows streak + 1, matching endTurn, which shows 1 for streak 0.
        OptionsScreen.setTrackText(index, streak + 1);
    }

    public int getStreak() {
        return streak;
    }

    public void endTurn() {
        streak = 0;
        OptionsScreen.setTrackText(index, 1);
    }

    /** Shots played this race (also the opponent's count for award 10 and the stats record). */
    public int getBreaks() {
        return shotCount;
    }

    /** Cue speed for a power slider value (16..1500, 1500 for the CPU's break), scaled by the power stat. */
    public int getPower(int slider) {
        // Power stats 50..92 give factors 90..98%. For example, stat 60 turns slider 1000 into
        // 920.
        return slider * (80 + getStat(character, 2) / 5) / 100;
    }

    public void update(long dt) {
        if (active) {
            // Time counts only while active; param holds whole seconds, so 2500 ms gives 2.
            durationMs += dt;
            param = (int) (durationMs / 1000);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Per-race reset. */
    public void resetRace() {
        resetFrames();
        frames = 0;
    }

    public void render() {
    }

    /** Reset for a new challenge. */
    public void resetChallenge() {
        // resetRace first, then the challenge totals and the timer.
        resetRace();
        total = 0;
        durationMs = 0;
        param = 0;
    }

    public void runGc() {
        System.gc();
    }

    public void setDebugValue(int delta, boolean relative) {
        if (relative) {
            debugValue += delta;
        } else {
            debugValue = delta;
        }
    }

    public int getDebugValue() {
        return debugValue;
    }
}
