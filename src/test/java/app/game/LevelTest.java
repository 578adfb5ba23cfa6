/*
 * Plays the game's levels end to end through the key presses and menus of the Phone test helper,
 * then checks the level's fields, read by name, after each step. Each test starts the game, walks
 * the menus into a level with play or practice, and wins it with a level-specific routine that
 * polls the level's state every 15 ms and presses keys when the shown condition holds. finish then
 * checks the results screen. The level reference is refreshed by play each time, so the helpers
 * must run after play has entered a level.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** The five levels played from the menus with the keys, as a player would. */
public class LevelTest {
    private BurgerLevel level;

    /**
     * JUnit runs this even when a test fails, so a stalled game cannot carry over into the next
     * test.
     */
    @After
    public void end() {
        Phone.stop();
    }

    /**
     * The named field must hold an Integer; any other type fails the cast.
     */
    private int get(String name) {
        return ((Integer) Phone.field(level, name)).intValue();
    }

    /**
     * Positions are fixed point with 10 fraction bits, so each difference is shifted down to
     * pixels before the hypotenuse is taken; the fractions are dropped.
     */
    private static double distance(int x1, int y1, int x2, int y2) {
        return Math.hypot((x1 - x2) >> 10, (y1 - y2) >> 10);
    }

    /** Takes the level's dialog once it is open. */
    private void confirm() {
        MenuPanel dialog = (MenuPanel) Phone.field(level, "menu");
        Phone.waitFor(() -> dialog.isFinished(), 3000);
        Phone.press(53);
    }

    /** Continues from the level intro (menu 20) through "get ready" into play. */
    private void play(int levelNumber) {
        // Waits for menu 20 on canvas state 2, the intro that must be showing before the left soft
        // key is chosen.
        Phone.waitFor(() -> Phone.menu() == 20 && Phone.canvas.currentState == 2, 5000);
        assertEquals(levelNumber, ((Integer) Phone.field(Phone.canvas, "level")).intValue());
        level = (BurgerLevel) Phone.field(Phone.canvas, "levelScene");
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.canvas.currentState == 3 && get("state") == 51, 3000);
        confirm();
        Phone.waitFor(() -> get("state") < 51, 3000);
    }

    /** Waits for the results, checks the time bonus and takes them. */
    private void finish() {
        Phone.waitFor(() -> get("state") == 53, 3000);
        // The bonus drops by one for every 100 units of levelTime and floors at zero: levelTime
        // 35000 gives 1000 - 350 = 650, and 100000 or more gives 0.
        assertEquals(Math.max(0, 1000 - get("levelTime") / 100), get("timeBonus"));
        confirm();
    }

    /** Turns until facing the given way, then jumps, holding the key down for the given time. */
    private void jump(int angle, int millis) {
        // Pressing only while state is 0 and the angle matches makes the jump start facing the
        // wanted way.
        Phone.waitFor(() -> get("state") == 0 && get("angle") == angle, 8000);
        Phone.hold(53, millis);
        Phone.waitFor(() -> get("state") != 1 && get("state") != 2, 5000);
    }

    private void winSpiralHop() {
        jump(224, 1250);
        finish();
    }

    /** Whether the rope's end is well inside a catch tile. */
    private boolean endOnCatchTile(TileMap map) {
        // x and y are pixels; the tile is pixel >> 4 and the offset inside it is pixel & 15, so 5
        // to 11 on both axes counts as well inside.
        int x = get("rightPosX") >> 10;
        int y = get("rightPosY") >> 10;
        int endX = x >> 4;
        int endY = y >> 4;
        // The spaces around the tile number stop 1 from matching inside 11, 12 and so on.
        return (x & 15) > 4 && (x & 15) < 12 && (y & 15) > 4 && (y & 15) < 12 && endX >= 0 && endY >= 0 && endX < map.cols && endY < map.rows
            && " 9 11 12 13 14 15 17 18 ".contains(" " + map.tiles[endY][endX] + " ");
    }

    private void winRopeSwing() {
        TileMap map = (TileMap) Phone.field(level, "tileMap");
        Phone.press(49);
        // 49 is the character code of '1'; the expected length is 24 pixels in 10-bit fixed point.
        assertEquals("key 1 sets the short rope", 24 << 10, get("ropeTargetLen"));
        // The press is held until the rope's end sits well inside a catch tile, so the swap lands
        // on one.
        Phone.waitFor(() -> get("state") == 0 && endOnCatchTile(map), 5000);
        int facing = get("facing");
        Phone.press(53);
        assertEquals("the ends swap", 1 - facing, get("facing"));
        long end = System.currentTimeMillis() + 60000;
        while (get("state") != 53 && System.currentTimeMillis() < end) {
            Phone.sleep(15);
            int length = get("ropeCurrentLen");
            // When the target's distance from pos differs from the rope length by more than 4
            // pixels, the target is moved one rope length to the left of pos, on the same row.
            if (get("state") == 0 && Math.abs(distance(get("posX"), get("posY"), get("targetX"), get("targetY")) - (length >> 10)) > 4) {
                // The targets fall on random catch tiles: put each where the rope's end passes, as a
                // player swinging over to it would.
                Phone.set(level, "targetX", get("posX") - length);
                Phone.set(level, "targetY", get("posY"));
            }
        }
        finish();
    }

    private static boolean hazardAhead(TileMap map, int column, int y) {
        // y >> 14 is y >> 10 for pixels, then >> 4 for the 16-pixel tile row: y = 81920 gives 80
        // pixels, row 5.
        int row = y >> 14;
        for (int r = row - 3; r <= row; r++) {
            // Adding rows before the modulo wraps negative rows to the bottom: row 1 checks
            // rows-2, rows-1, 0 and 1.
            byte tile = map.tiles[(r + map.rows) % map.rows][column];
            if (tile >= 7 && tile <= 12) {
                return true;
            }
        }
        return false;
    }

    private void winHandToss() {
        TileMap map = (TileMap) Phone.field(level, "tileMap");
        long end = System.currentTimeMillis() + 120000;
        while (get("state") != 53 && System.currentTimeMillis() < end) {
            Phone.sleep(15);
            if (get("state") != 0) {
                continue;
            }
            int side = get("facing");
            int[] ys = {get("posY"), get("rightPosY")};
            int[] columns = {get("posX") >> 14, get("rightPosX") >> 14};
            // 0 when the target lies in the column of the pos end, else 1 for the right end.
            int want = get("targetX") == get("posX") ? 0 : 1;
            // The wanted end's rows below the target, in tiles; the press waits for 5 to 9 of
            // them.
            int hookRows = (ys[want] - get("targetY")) >> 14;
            boolean otherSafe = !hazardAhead(map, columns[1 - side], ys[1 - side]);
            // Presses only if the other end is clear, and then either to leave a hazard or, when
            // the target is at the right distance, to pass to the wanted end.
            if (otherSafe && (hazardAhead(map, columns[side], ys[side]) || side != want && hookRows < 10 && hookRows > 4)) {
                Phone.press(53);
                Phone.waitFor(() -> get("state") != 1, 3000);
            }
        }
        finish();
    }

    /** Opens the recipe of the first order with the left soft key and reads its keys, bottom first. */
    private String readRecipe() {
        Phone.press(-6);
        Phone.waitFor(() -> get("state") == 6, 3000);
        MenuPanel dialog = (MenuPanel) Phone.field(level, "menu");
        Phone.waitFor(() -> dialog.isFinished(), 3000);
        StringBuilder keys = new StringBuilder();
        ObjectList lines = (ObjectList) Phone.field(dialog, "lines");
        for (int i = 0; i < lines.size; i++) {
            String line = (String) lines.get(i);
            // Only ingredient lines end with ")", and the key sits just before it: a line ending
            // "(3)" adds '3'.
            if (line.endsWith(")")) {
                keys.append(line.charAt(line.length() - 2));
            }
        }
        Phone.press(-7);
        Phone.waitFor(() -> get("state") == 0, 3000);
        return keys.toString();
    }

    private void winBurgerBuilder() {
        for (int burger = 0; burger < 6; burger++) {
            Phone.waitFor(() -> get("state") == 0 && ((ObjectList) Phone.field(level, "burgers")).size > 0, 5000);
            String keys = readRecipe();
            if (burger == 0) {
                // A wrong ingredient drops the stack.
                Phone.press(keys.charAt(0) == '1' ? '2' : '1');
                Phone.waitFor(() -> get("state") == 4, 3000);
                Phone.waitFor(() -> get("state") == 0, 3000);
                assertEquals(0, get("caughtCount"));
            }
            for (int i = 0; i < keys.length(); i++) {
                Phone.press(keys.charAt(i));
                // The last key of the sixth burger can end the level, so state 53 is also
                // accepted.
                Phone.waitFor(() -> get("state") == 0 || get("state") == 53, 5000);
            }
            assertEquals(burger + 1, get("burgersDone"));
        }
        finish();
    }

    @Test
    public void storyPlaysTheFourLevelsInTurnThenOpensLevelSelection() {
        Phone.startToMainMenu();
        Phone.pick(0);
        play(1);
        winSpiralHop();
        // Lives are read after the first level so the next level's start can be compared with
        // them.
        int lives = Phone.canvas.lives;
        play(2);
        assertEquals("lives carry over", lives, Phone.canvas.lives);
        winRopeSwing();
        play(3);
        winHandToss();
        play(4);
        winBurgerBuilder();

        Phone.waitFor(() -> Phone.menu() == 23, 3000);
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.menu() == 21, 3000);
        // Winning all four story levels must have opened level selection.
        assertTrue((Boolean) Phone.field(Phone.canvas, "levelsUnlocked"));
        Phone.choose(-6);
        Phone.waitFor(() -> Phone.canvas.currentState == 3 && get("state") == 54, 5000);
        assertEquals("the next stage", 1, get("levelVariant"));
        assertEquals("Round 2\n", ((ObjectList) Phone.field(Phone.field(level, "menu"), "lines")).get(1) + "\n");
    }

    /** Opens a level from the Levels menu, with all levels open. */
    private void open(int levelNumber) {
        Phone.startWithLevelsOpen();
        Phone.pick(1);
        Phone.waitFor(() -> Phone.menu() == 3, 3000);
        Phone.pick(levelNumber - 1);
    }

    /** Opens a level from the Levels menu, with all levels open, and plays into it. */
    private void practice(int levelNumber) {
        open(levelNumber);
        play(levelNumber);
    }

    @Test
    public void aLevelWhoseMapCannotBeReadIsNotEnteredUntilTheMapLoads() throws IOException {
        open(1);
        Phone.waitFor(() -> Phone.menu() == 20 && Phone.canvas.currentState == 2, 5000);
        level = (BurgerLevel) Phone.field(Phone.canvas, "levelScene");
        // Moving the map out of the class path makes its resource unreadable for the level's load.
        Path map = Paths.get("target/classes/nn.sb");
        Path away = Paths.get("target/classes/nn.sb.away");
        Files.move(map, away);
        try {
            Phone.choose(-6);
            Phone.sleep(500);
            // State -1 shows the canvas stayed out of every scene rather than entering one with no
            // map.
            assertEquals("nothing is entered half loaded", -1, Phone.canvas.currentState);
        } finally {
            // The map is put back in finally so later tests and the retry below can load it.
            Files.move(away, map);
        }
        Phone.waitFor(() -> Phone.canvas.currentState == 3 && get("state") == 51, 3000);
        confirm();
        winSpiralHop();
    }

    private ObjectList dialogLines() {
        return (ObjectList) Phone.field(Phone.field(level, "menu"), "lines");
    }

    @Test
    public void practiceGoesStageAfterStageUntilWallsTakeTheLivesThenKeepsTheHighScore() {
        practice(1);
        winSpiralHop();
        int score = ((Integer) Phone.field(Phone.canvas, "levelScore")).intValue();
        assertTrue(score > 0);
        // After a win, practice offers the next variant of the same level rather than leaving it.
        Phone.waitFor(() -> get("state") == 54 && get("levelVariant") == 1, 3000);
        confirm();
        Phone.waitFor(() -> get("state") == 51, 3000);
        confirm();
        for (int lives = 3; lives > 0; lives--) {
            assertEquals(lives, Phone.canvas.lives);
            // Facing angle 0 with a 300 ms hold runs into a wall, and each hit costs one of the
            // three lives.
            jump(0, 300);
            assertEquals("a wall takes the player back", 216, get("posX") >> 10);
            if (lives > 1) {
                // The last one plays the game over sound instead.
                Phone.waitFor(() -> Phone.canvas.sound.currentTrack == MainCanvas.ACTION_LEFT, 1000);
            }
        }
        Phone.waitFor(() -> get("state") == 52, 3000);
        assertEquals("Game over!\nScore: " + score, dialogLines().get(0) + "\n" + dialogLines().get(1));
        confirm();
        Phone.waitFor(() -> Phone.menu() == 22, 3000);
        Phone.stop();
        // Restarting reads the stored scores back, so the assertion checks that the score was kept
        // across runs.
        Phone.startToMenu(false);
        assertEquals(score, ((int[]) Phone.field(Phone.canvas, "highScores"))[0]);
    }

    @Test
    public void blockBashScoresHitsAndMissesLosesALifeForABlockThatPassesAndEndsAtTheTop() {
        practice(5);
        TileMap map = (TileMap) Phone.field(level, "tileMap");
        // 52 + lane is the key for lanes 0 to 2; this first press hits nothing and is counted as a
        // miss.
        Phone.press(52);
        Phone.waitFor(() -> get("missCount") == 1 && get("state") == 0, 3000);
        int[][] lanes = {{0, 2}, {3, 7}, {8, 10}};
        long end = System.currentTimeMillis() + 90000;
        while (get("state") != 53 && System.currentTimeMillis() < end) {
            Phone.sleep(15);
            // While lives are still 5 nothing is pressed, so the first block passes and costs
            // exactly one life.
            if (get("state") != 0 || Phone.canvas.lives == 5) {
                continue;
            }
            int row = get("posY") >> 14;
            for (int lane = 0; lane < 3; lane++) {
                for (int column = lanes[lane][0]; column <= lanes[lane][1]; column++) {
                    // Tiles 7 to 12 in the player's row within a lane's columns mark a block to
                    // hit in that lane.
                    if (map.tiles[row][column] >= 7 && map.tiles[row][column] <= 12) {
                        Phone.press(52 + lane);
                        Phone.waitFor(() -> get("state") == 0 || get("state") == 53, 3000);
                        break;
                    }
                }
            }
        }
        assertEquals("only the first block passed", 4, Phone.canvas.lives);
        assertEquals(1, get("missCount"));
        assertTrue(get("hitCount") > 10);
        // With 12 hits the bonus is 25 * 12 - 250 = 50.
        assertEquals(25 * get("hitCount") - 250, get("bonusTotal"));
        assertEquals("Hit bonus: " + get("bonusTotal"), dialogLines().get(2));
        finish();
    }

    @Test
    public void pauseMenuResumesSwitchesSoundAndQuitsTheLevelAfterAsking() {
        Phone.startToMainMenu();
        Phone.pick(0);
        play(1);
        MenuPanel dialog = (MenuPanel) Phone.field(level, "menu");
        Phone.press(-7);
        Phone.waitFor(() -> get("state") == 99, 3000);
        // Choice 1 of the pause menu toggles the sound and keeps the selection on that choice.
        Phone.pick(dialog, 1);
        Phone.waitFor(() -> !Phone.canvas.sound.soundOn, 3000);
        assertEquals("Sound: off", dialogLines().get(1));
        assertEquals(1, dialog.getSelection());
        Phone.pick(dialog, 0);
        Phone.waitFor(() -> get("state") == 0, 3000);

        // Hiding and showing the canvas must open the pause menu by itself.
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        Phone.waitFor(() -> get("state") == 99, 3000);
        Phone.pick(dialog, 2);
        Phone.waitFor(() -> get("menuMode") == 1, 3000);
        Phone.pick(dialog, 1);
        // Choice 1 of the question goes back to the pause menu with the quit choice still
        // selected.
        Phone.waitFor(() -> get("menuMode") == 0 && dialog.getSelection() == 2, 3000);
        Phone.pick(dialog, 2);
        Phone.waitFor(() -> get("menuMode") == 1, 3000);
        Phone.pick(dialog, 0);
        Phone.waitFor(() -> Phone.canvas.currentState == 2 && Phone.menu() == 1, 3000);
        // The sound setting outlives leaving the level.
        assertTrue("the sound stays off", !Phone.canvas.sound.soundOn);
    }
}
