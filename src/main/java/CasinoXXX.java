/*
 * Boots the game as a MIDlet: the constructor builds the canvas, startApp shows it and starts one
 * thread running it (later startApp calls skip this), and destroyApp only raises the canvas's
 * stopped flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CasinoXXX extends MIDlet {
    public Display display;
    private GameCanvas canvas;
    private Thread thread = null;

    public CasinoXXX() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        display.setCurrent(canvas);
        if (thread == null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stopped = true;
    }

}
