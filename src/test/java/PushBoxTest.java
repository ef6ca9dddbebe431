/*
 * Plays PushBox inside headless MicroEmulator and checks the shared static state of Board after
 * each key sequence. startEmulator launches the emulator once and finds the running MIDlet.
 * restartLevelOne reloads level 0 before every test. play turns letters into taps through hold,
 * which waits for the player to stand still before the next tap. Because Board's fields are static
 * and its thread keeps ticking, reads that must agree with each other are taken under the board's
 * lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Plays the game through the running MIDlet in headless MicroEmulator, with the keys and
// commands a player uses. Level 1 (Board.LEVELS[0]) is the board these moves are made on.
public class PushBoxTest {
    static PushBox midlet;
    static Board board;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "PushBox" });
        // Headless starts the MIDlet on its own thread, so this polls up to 100 times at 50 ms,
        // about 5 seconds, before giving up.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof PushBox); i++)
            Thread.sleep(50);
        midlet = (PushBox) MIDletBridge.getCurrentMIDlet();
        board = midlet.board;
    }

    @Before
    public void restartLevelOne() throws Exception {
        // loadLevel is synchronized, so the reset cannot interleave with a tick on the game
        // thread.
        board.loadLevel(0);
    }

    static void hold(int action, int ms) throws Exception {
        // getKeyCode turns the game action into a device key, which keyPressed maps back to the
        // same direction through getGameAction.
        int key = board.getKeyCode(action);
        board.keyPressed(key);
        // With ms 0 the key is released at once, and tappedDirection still keeps the tap until a
        // tick hands it to the standing player.
        Thread.sleep(ms);
        board.keyReleased(key);
        // Waits at most 100 × 20 ms, then returns without failing. A timeout therefore shows up
        // only in the assertions that follow.
        for (int i = 0; i < 100; i++) { // until the player stands again
            Thread.sleep(20);
            synchronized (board) {
                if (board.tappedDirection == -1 && board.player.state == 0)
                    return;
            }
        }
    }

    static void play(String moves) throws Exception {
        for (int i = 0; i < moves.length(); i++)
            hold(Board.ACTIONS["URDL".indexOf(moves.charAt(i))], 0);
    }

    static void assertPlayerAt(int col, int row) {
        assertEquals(col + "," + row, board.player.col + "," + board.player.row);
    }

    @Test
    public void startShowsLevelOneAndKeepsItsBoardAfterAPause() throws Exception {
        assertSame(board, midlet.display.getCurrent());
        assertEquals(0, board.level);
        assertPlayerAt(1, 1);
        // Pausing and resuming must keep the same Board, not build a new one.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(board, midlet.board);
    }

    @Test
    public void walkCountsStepsAndTurnsAgainstWalls() throws Exception {
        play("U"); // wall above: turns, stays, counts nothing
        assertPlayerAt(1, 1);
        assertEquals(0, board.player.direction);
        assertEquals(0, Board.moveCount);
        int key = board.getKeyCode(Canvas.DOWN); // past halfway the cell left is still taken
        board.keyPressed(key);
        // The loop is bounded at 1000 sleeps of 1 ms and reads stepProgress without the lock.
        for (int i = 0; i < 1000 && board.player.stepProgress < 6; i++)
            Thread.sleep(1);
        synchronized (board) {
            assertSame(board.player, Board.crateAt(1, 1));
            assertNull(Board.crateAt(1, 3));
        }
        board.keyReleased(key);
        hold(Canvas.DOWN, 1200); // walks on to the wall, then stands against it
        assertPlayerAt(1, 3);
        // Counted as 2 because the first play "U" only turned the player and was not counted.
        assertEquals(2, Board.moveCount);
        play("R");
        assertPlayerAt(2, 3);
        assertEquals(3, Board.moveCount);
    }

    @Test
    public void pushesOneCrateButNotTwoNorIntoAWall() throws Exception {
        play("DR"); // two crates in a row
        assertPlayerAt(1, 2);
        assertTrue(Board.crateAt(2, 2) != null && Board.crateAt(3, 2) != null);
        // Traced from (1,2) with 1 move: U to (1,1), R to (2,1), then R pushes the crate onto the
        // target at (4,1) and R on to (5,1), and the last R meets the wall, giving 5 moves.
        play("URRRR"); // one crate over the target to the wall, then against it
        assertPlayerAt(4, 1);
        assertTrue(Board.crateAt(5, 1) != null);
        assertNull(Board.crateAt(3, 1));
        assertEquals(5, Board.moveCount);
    }

    @Test
    public void crateOnTargetChangesLookAndIsCounted() throws Exception {
        play("RR");
        Crate crate = Board.crateAt(4, 1);
        // Per IMAGE_NAMES, index 4 is crate_on_target and index 2 is crate.
        assertSame(Board.images[4], crate.image);
        assertEquals(1, Board.cratesOnTargets);
        play("R");
        assertSame(Board.images[2], crate.image);
        assertEquals(0, Board.cratesOnTargets);
    }

    @Test
    public void solvedLevelLeadsToTheNextAndTheLastToTheFirst() throws Exception {
        play("RRDLDRLUULD");
        // Level 1 holds three crates plus the player, so 3 on targets equals crates.length - 1,
        // which solves it.
        assertEquals(3, Board.cratesOnTargets);
        assertEquals(11, Board.moveCount);
        assertTrue(!Board.countingMoves);
        play("R"); // any key: the next level, where the player is not moved
        assertEquals(1, board.level);
        assertEquals(0, Board.moveCount);
        // The last index is 2, and solving it makes the next key load (2 + 1) % 3, which is 0.
        board.loadLevel(Board.LEVELS.length - 1);
        play("RRLDR");
        play("D");
        assertEquals(0, board.level);
    }

    @Test
    public void restartPutsTheLevelBack() throws Exception {
        play("RR");
        // Any command other than exitCommand reloads the current level.
        board.commandAction(board.restartCommand, board);
        assertPlayerAt(1, 1);
        assertEquals(0, Board.moveCount);
        assertEquals(0, Board.cratesOnTargets);
        assertTrue(Board.crateAt(3, 1) != null);
    }

    @AfterClass
    public static void exitEndsTheMIDlet() throws Exception {
        board.commandAction(board.exitCommand, board);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
