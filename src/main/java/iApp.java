/*
 * MIDlet entry point: the constructor creates the shared static MainCanvas, startApp shows it,
 * pauseApp calls its hideNotify, and destroyApp calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
    public static MainCanvas canvas;

    public iApp() {
        Display.getDisplay(this);
        canvas = new MainCanvas(this);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
        iApp.super.notifyDestroyed();
    }
}
