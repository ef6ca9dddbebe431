import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Sokoban canvas drawn in an isometric view; a thread of its own drives the animation, and paint,
 * tick and loadLevel share the board's lock.
 */
final class Board extends Canvas implements Runnable, CommandListener {
    //levels in the usual Sokoban characters: # wall, . target, $ crate, * crate on target,
    //@ player, + player on target, space floor
    static final String[][] LEVELS = {
        { "#######",
          "#@ $. #",
          "# $$  #",
          "#.  . #",
          "#######" },
        { "#######",
          "#.    #",
          "# $## #",
          "#  @$.#",
          "#.$   #",
          "#######" },
        { "######",
          "#@$ .#",
          "#  $.#",
          "######" },
    };
    //image files in the order of images: floor, target, crate, wall, crate on target, player sheet
    static final String[] IMAGE_NAMES = { "floor", "target", "crate", "wall", "crate_on_target", "player" };
    //game actions for the directions 0 to 3 of Crate.DX/DY
    static final int[] ACTIONS = { UP, RIGHT, DOWN, LEFT };
    static final int TICK = 50; //ms between updates

    static Image[] images;
    static int[][] tiles; //tiles[row][col]: 0 floor, 1 target, 3 wall; the number of its image
    static Crate[] crates; //the player and the crates of the current level
    static int cratesOnTargets;
    static int moveCount;
    static boolean countingMoves;

    Display display;
    MIDlet midlet;
    Command exitCommand = new Command("Exit", Command.EXIT, 1);
    Command restartCommand = new Command("Restart", Command.SCREEN, 1);
    Crate player;
    int level;
    boolean solved; //every crate stands on a target
    boolean running;
    int heldDirection = -1; //direction of the key held down, or -1
    int tappedDirection = -1; //direction of a key press not yet handed to the player, or -1

    Board(Display display, MIDlet midlet) {
        this.display = display;
        this.midlet = midlet;
    }

    void begin() {
        images = new Image[IMAGE_NAMES.length];
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage("/" + IMAGE_NAMES[i] + ".png");
            } catch (IOException e) {
                // A missing image stops begin before any level is loaded or the game thread is
                // started.
                throw new RuntimeException(e.toString());
            }
        }
        // Crate gets its board before loadLevel makes the first crate.
        Crate.board = this;
        loadLevel(0);
        addCommand(exitCommand);
        addCommand(restartCommand);
        setCommandListener(this);
        display.setCurrent(this);
        // Set before the thread starts, or run would see false and end at once.
        running = true;
        new Thread(this).start();
    }

    /** Starts level n, counted from 0; past the last level comes the first again. */
    synchronized void loadLevel(int n) {
        // Wraps past the last level, e.g. with three levels 3 gives 0.
        level = n % LEVELS.length;
        String[] map = LEVELS[level];
        Vector found = new Vector();
        tiles = new int[map.length][];
        cratesOnTargets = 0;
        for (int row = 0; row < map.length; row++) {
            tiles[row] = new int[map[row].length()];
            for (int col = 0; col < tiles[row].length; col++) {
                char c = map[row].charAt(col);
                // Tile values are the indexes of their images, so 2 and 4 are only ever crate
                // images, never tiles.
                tiles[row][col] = c == '#' ? 3 : "+.*".indexOf(c) >= 0 ? 1 : 0;
                // 0 '@', 1 '+', 2 '$', 3 '*'. The player becomes type 0, '$' type 1 and '*' type
                // 2.
                int kind = "@+$*".indexOf(c);
                if (kind >= 0) {
                    // The id equals the crate's index in crates, because found is copied in the
                    // same order.
                    Crate crate = new Crate(found.size());
                    crate.setType(kind < 2 ? 0 : kind - 1);
                    crate.place(col, row, 2);
                    if (kind < 2)
                        player = crate;
                    // A '*' crate starts on its target and is counted at once.
                    if (kind == 3)
                        cratesOnTargets++;
                    found.addElement(crate);
                }
            }
        }
        crates = new Crate[found.size()];
        found.copyInto(crates);
        moveCount = 0;
        countingMoves = true;
        solved = false;
        // Drops keys from the old level so the new one starts with the player standing still.
        heldDirection = tappedDirection = -1;
    }

    /**
     * One column right moves 24 right and 12 down, and one row down moves 24 left and 12 down.
     * Cell (1,0) is at (24,12) and (0,1) at (-24,12).
     */
    static int toScreenX(int col, int row) {
        return (col - row) * 24;
    }

    static int toScreenY(int col, int row) {
        return (col + row) * 12;
    }

    /** 0 floor, 1 target, 3 wall, -1 outside the map. */
    static int tileAt(int col, int row) {
        // Rows are checked one by one, since map rows may differ in length.
        if (row < 0 || row >= tiles.length || col < 0 || col >= tiles[row].length)
            return -1;
        return tiles[row][col];
    }

    static boolean isWalkable(int col, int row) {
        int tile = tileAt(col, row);
        return tile == 0 || tile == 1;
    }

    static Crate crateAt(int col, int row) {
        for (int i = 0; i < crates.length; i++) {
            if (crates[i].isAt(col, row))
                return crates[i];
        }
        return null;
    }

    void notifyEvent(int event) {
        //event 2: a crate was pushed onto a target; every crate but the player on one solves it
        if (event == 2 && cratesOnTargets == crates.length - 1)
            solved = true;
    }

    /**
     * Updates use the real time elapsed, so a late tick still moves things the right distance.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            tick((int) (now - last));
            last = now;
            repaint();
            // Waits for paint to finish so frames do not pile up behind the loop.
            serviceRepaints();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void tick(int elapsed) {
        if (!solved) {
            //a tap waits until the player stands, so it is not lost when released before a tick
            if (tappedDirection != -1 && player.state == 0) {
                player.direction = tappedDirection;
                player.pendingMove = true;
                tappedDirection = -1;
            }
            // Set on every tick, so the player keeps walking while the key is held and stops once
            // it is released.
            player.nextDirection = heldDirection;
        }
        for (int i = 0; i < crates.length; i++)
            crates[i].update(elapsed);
        if (solved && player.state == 0)
            countingMoves = false; //the last push is over
    }

    /**
     * Index into ACTIONS, or -1 for a key that is no direction.
     */
    private int direction(int keyCode) {
        int action = getGameAction(keyCode);
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i] == action)
                return i;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        // countingMoves turns false only after the last push ends, so a key pressed during that
        // push does not skip the level.
        if (!countingMoves) { //solved: any key opens the next level
            loadLevel(level + 1);
            return;
        }
        // A key that is no direction sets both to -1 and stops walking.
        heldDirection = tappedDirection = direction(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Releasing some other key leaves the held direction alone.
        if (direction(keyCode) == heldDirection)
            heldDirection = -1;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            running = false;
            midlet.notifyDestroyed();
        } else {
            // Restart reloads the current level.
            loadLevel(level);
        }
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        //the player stays in the middle of the screen
        int dx = width / 2 - player.screenX, dy = height / 2 - player.screenY;
        g.translate(dx, dy);
        // One past the largest col + row, e.g. 11 for a 7 by 5 map. Depths 0 to far cover every
        // cell.
        int far = 0;
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                g.drawImage(images[tiles[row][col]], toScreenX(col, row), toScreenY(col, row),
                        Graphics.TOP | Graphics.LEFT);
                far = Math.max(far, col + row + 1);
            }
        }
        //farther crates first, so nearer ones, of a larger depth, are drawn over them
        for (int depth = 0; depth <= far; depth++) {
            for (int i = 0; i < crates.length; i++) {
                if (crates[i].depth == depth)
                    crates[i].paint(g);
            }
        }
        // The text below is drawn in screen coordinates, not map coordinates.
        g.translate(-dx, -dy);
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("Level " + (level + 1) + "  Moves " + moveCount, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (!countingMoves)
            g.drawString("Solved! Press a key", width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
