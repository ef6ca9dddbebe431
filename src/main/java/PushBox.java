/*
 * MIDlet entry point: the first startApp gets the Display, builds a Board from it and this MIDlet,
 * and calls begin.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PushBox extends MIDlet {
    Display display;
    Board board;

    public void startApp() throws MIDletStateChangeException {
        // A resume after pauseApp finds display already set and returns, so the existing board is
        // kept rather than rebuilt.
        if (display != null)
            return;
        display = Display.getDisplay(this);
        board = new Board(display, this);
        board.begin();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
