import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Crate {
    //cell offsets for each direction
    static final int[] DX = new int[] { 0, 1, 0, -1 };
    static final int[] DY = new int[] { -1, 0, 1, 0 };
    //pixel offsets per movement unit for each direction
    static final int[] PIXEL_DX = new int[] { 2, 2, -2, -2 };
    static final int[] PIXEL_DY = new int[] { -1, 1, 1, -1 };
 
    static final byte FRAME_WIDTHS[] = {27, 45, 45}, //width of each item in sprite sheet
                      FRAME_HEIGHTS[] = {45, 44, 44}, //height of each item in sprite sheet
                      FRAME_SHIFTS[] = {1, 1, 1}, //no of lower bits of the frame index that select the row
                      OFFSETS_X[] = {-14, -21, -21}, //x offsets for where image is drawn 
                      OFFSETS_Y[] = {-41, -32, -32}; //y offsets for where image is drawn 
 
    static final byte[] SEQUENCE = new byte[] { 1, 0, 2, 0 };

    static Board board; //static ref to board

    int frame;
    int seqIndex;
    int frameDuration; // duration of one frame, in ms
    int frameTimer; // animation timer
    int loopCount; // number of completed loops of the sequence
    byte[] sequence; // the animation sequence
    int type; // 0=Player, 1 and 2=pushable crates
    int state; // 0=Idle, 1=Moving, 2=Pushed
    int delay; // delay to change state on
    int screenX, screenY; // on-screen position
    int bounce; // height of bounce
    int direction;     // Index of direction facing in DX/DY arrays
    int depth; //drawing order key, col + row
    int col, row; // current position on board
    int stepProgress; //movement units into the current step, a full step is 12
    int idleTicks; //number of ticks since last step
    int frameBase; //first frame of the current state's animation
    int nextDirection; //requested direction, or -1 when none
    int moveBudget; //movement units still to be animated
    boolean isPlayer;
    boolean dirty;
    boolean frameDue;
    boolean pendingMove; // Only applies player
    Image image;
    Crate pushTarget;
    Crate linked;
    Crate linkedPrev;
    int frameWidth; //currently used width of image
    int frameHeight; //currently used height of image
    int frameShift; //currently used no of bits
    int frameMask; //mask for the lower bits of the frame index
    int offsetX; //currently used x offset
    int offsetY; //currently used y offset

    Crate(int i) {
    }

    final void setType(int type) {
        this.type = type;
        isPlayer = type == 0;
        nextDirection = -1;
        moveBudget = 0;
        pushTarget = null;
        pendingMove = false;
        setState(0);
        // The array order maps type 0, 1, 2 to images 5, 2, 4.
        setImage((new Image[] {
            Board.images[5], Board.images[2], Board.images[4]
        })[type], type);
    }

    private void setState(int state) {
        int firstFrame = 0;
        byte[] sequence = null;
        switch (state) {
        case 0: // STATE_IDLE
            if (isPlayer)
                firstFrame += direction * 3; //player frames depend on facing direction
            break;

        case 1: // STATE_MOVING
            if (isPlayer) {
                firstFrame += direction * 3;
                sequence = SEQUENCE;
            }
            break;

        default: // Anything else has no animation
            break;
        }
        frameBase = firstFrame;
        setSequence(sequence, 150);

        this.state = state;
    }

    /** Place the crate's image at a specified position on the field. */
    final void place(int col, int row, int direction) {
        depth = col + row;
        screenX = Board.toScreenX(col, row) + 24;
        screenY = Board.toScreenY(col, row) + 12;
        bounce = 0;
        this.direction = direction;
        this.col = col;
        this.row = row;
        moveBudget = 0;
        stepProgress = 0;
        idleTicks = 0;
        dirty = true;
        setState(0);
    }

    /** Returns true if this crate is at a specified position. */
    final boolean isAt(int col, int row) {
        if (this.col != col || this.row != row) {
            if (stepProgress == 0) {
                return false;
            }
            int i, j;
            //while a step is in progress, a neighbouring cell along the direction also counts
            if (stepProgress >= 6) { //already moved on to the next cell, so the one behind counts
                i = this.col - DX[direction];
                j = this.row - DY[direction];
            } else {
                i = this.col + DX[direction];
                j = this.row + DY[direction];
            }
            if (i != col || j != row) {
                return false;
            }
        }
        return true;
    }

    final void update(int elapsed) {
        if (delay > 0) {
            delay--;
            if (delay == 0)
                setState(state);
        }
        switch (state) {
        case 0: // Idle
            if (isPlayer) {
                if (pendingMove) {
                    pendingMove = false;
                    if (tryMove(direction)) {
                        // Recursing runs the Moving branch in the same tick, so the step starts
                        // without a one-tick delay.
                        update(elapsed); //avoids idleTick update as well
                        return;
                    }
                }
                if (nextDirection != -1) {
                    if (tryMove(nextDirection)) {
                        update(elapsed);
                        return;
                    }
                    // A blocked request still turns the player to face that way.
                    direction = nextDirection;
                    setState(0);
                }
            }
            // A sequence left over from moving is cleared by returning to the idle frames.
            if (sequence == SEQUENCE) {
                setState(0);
            }
            break;

        case 1: // Moving
            int moveSteps = 4;
            boolean paused = false;
            //less than a full tick left: finish the step unless the player keeps walking
            if (moveBudget < 4) {
                paused = true;

                if (isPlayer && (nextDirection == direction) && tryMove(direction)) {
                    paused = false;
                }

                if (paused) {
                    moveSteps = moveBudget;
                }
            }
            moveBudget -= moveSteps;
            addStep(direction, moveSteps);
            if (paused) {
                release();
                // Assigned directly, not via setState, so the walking sequence survives until the
                // idle branch resets it on the next tick.
                state = 0;
            }
            break;
        }

        idleTicks++;

        tickFrame(elapsed);

        nextDirection = -1;
    }

    /* Returns true if the move in the given direction was started. */
    private boolean tryMove(int direction) {
        boolean restartAnimation = true; //whether to restart the moving animation
        boolean moved = canPush(direction, 0);
        // Checked against the old direction before it is overwritten below.
        if (this.direction == direction && state == 1) {
            //same direction and already moving -> continue with previous animation
            restartAnimation = false;
        }

        if (moved || isPlayer) {//Update the direction
            this.direction = direction;
        }
        if (moved) {
            pendingMove = false;
            pushNeighbor(direction);//push the crate in front, if there is one
            // One push queues a full step of 12 units; a repeat while moving adds another 12.
            moveBudget += 12;
            if (restartAnimation) {
                setState(1);
            } else {
                state = 1;
            }
        }
        // Counted only when the move started.
        if (moved && Board.countingMoves) {
            Board.moveCount++;
        }
        return moved;
    }

    private void pushNeighbor(int direction) {
        this.direction = direction;
        if (pushTarget == null) {
            // Keeps an existing target so a continued push reuses the same crate.
            pushTarget = Board.crateAt(col + DX[direction], row + DY[direction]);
        }
        if (pushTarget != null) {
            // Recurses into the crate's own target, which is normally null since crates never push
            // further.
            pushTarget.pushNeighbor(direction);
            if (Board.tileAt(pushTarget.col + DX[direction], pushTarget.row
                    + DY[direction]) == 1) { //crate moves onto a target tile
                pushTarget.image = Board.images[4];
                // Its current tile is tested so that moving from one target to another does not
                // count twice.
                if (Board.tileAt(pushTarget.col,
                        pushTarget.row) != 1) //count it unless it was already on a target
                    Board.cratesOnTargets++;
                board.notifyEvent(2);
            } else if (Board.tileAt(pushTarget.col + DX[direction], pushTarget.row
                    + DY[direction]) == 0) { //crate moves onto a plain tile
                // The target image doubles as the flag that the crate was counted on a target.
                if (pushTarget.image == Board.images[4]) {
                    Board.cratesOnTargets--;
                }
                pushTarget.image = Board.images[2]; //normal crate img
            }
            // The pushed crate leaves idle so canPush will not accept it from others until
            // released.
            pushTarget.setState(2);
        }
    }

    private void release() {
        if (pushTarget != null) {
            // Released first so the pushed crate's state returns to idle along with the pusher's.
            pushTarget.release();
            pushTarget = null;
        }
        if (state == 2) {
            state = 0;
        }
        moveBudget = 0;
        stepProgress = 0;
    }

    private boolean canPush(int direction, int level) {
        if (!Board.isWalkable(col + DX[direction], row + DY[direction])) {
            return false;
        }
        Crate neighbor = Board.crateAt(col + DX[direction], row + DY[direction]);
        boolean canMove = true;
        if (neighbor != null) {
            canMove = false; //occupied; only the player may push a single idle or already pushed crate
            // The level check stops chains, so two crates in a row can never be pushed together.
            if ((neighbor == pushTarget || moveBudget == 0 && neighbor.state == 0) && level < 1
                    && (neighbor.type == 1 || neighbor.type == 2) && isPlayer)
                canMove = neighbor.canPush(direction, level);
        }
        return canMove;
    }

    private void stepForward() {
        col += DX[direction];
        row += DY[direction];
        idleTicks = 0;
    }

    private void addStep(int direction, int steps) {
        int progress = stepProgress + steps;
        if (progress >= 12) { //a full step is done
            depth = col + row;
            stepProgress -= 12;
        }
        //moving right or down draws with the depth of the target cell
        if ((stepProgress == 0 || progress > 12) && (direction == 2 || direction == 1))
            depth = col + DX[direction] + row + DY[direction]; 
        stepProgress += steps;
        //the cell changes halfway through the step
        if ((col != col + DX[direction] || row != row + DY[direction]) && stepProgress >= 6)
            stepForward();
        // Four units along direction 1 move the image 8 pixels right and 4 down.
        screenX += PIXEL_DX[direction] * steps;
        screenY += PIXEL_DY[direction] * steps;
        if (pushTarget != null) {
            pushTarget.addStep(direction, steps);//pushed crate moves along
        }
        dirty = true;
    }

    private void setImage(Image image, int type) {
        this.image = image;
        frameWidth = FRAME_WIDTHS[type];
        frameHeight = FRAME_HEIGHTS[type];
        frameShift = FRAME_SHIFTS[type];
        int i = frameShift;
        // frameMask is only ever ORed into, so a later type with a smaller shift keeps the older,
        // wider mask bits.
        while (--i >= 0) {
            frameMask |= 1 << i;
        }
        offsetX = OFFSETS_X[type];
        offsetY = OFFSETS_Y[type];
    }

    private void setSequence(byte[] seq, int duration) {
        sequence = seq;
        frameDuration = duration;
        seqIndex = 0;
        frameTimer = frameDuration;
        frame = sequence == null ? 0 : sequence[seqIndex];
        loopCount = 0;
        frameDue = false;
    }

    private void tickFrame(int elapsed) {
        // Clamped so a long pause advances the timer by at most one frame duration.
        if (elapsed > frameDuration)
            elapsed = frameDuration;
        frameTimer -= elapsed;

        // Frames only advance after a paint, so no frame is skipped unseen.
        if (!frameDue)
            return;

        if (sequence != null && frameTimer <= 0) {
            seqIndex++;
            if (seqIndex == sequence.length) {
                seqIndex = 0;
                loopCount++;
            }
            // Added, not reset, so time beyond the deadline carries into the next frame.
            frameTimer += frameDuration;
            frame = sequence[seqIndex];
            frameDue = false;
        }
    }

    final void paint(Graphics graphics) {
        drawFrame(graphics, screenX, screenY - bounce, frameBase + frame);
        frameDue = true;
    }

    private void drawFrame(Graphics graphics, int x, int y, int frameIndex) {
        x += offsetX;
        y += offsetY;
        //upper bits of the frame index pick the column, lower bits the row
        int sheetX = (frameIndex >> frameShift) * frameWidth;
        int sheetY = (frameIndex & frameMask) * frameHeight;
        graphics.setClip(x, y, frameWidth, frameHeight);
        // The clip set above limits drawing to one frame of the sheet.
        graphics.drawImage(image, x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
    }
}
