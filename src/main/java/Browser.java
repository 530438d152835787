/*
 * Runs the MIDlet lifecycle. The first startApp gets the Display and builds the canvas, and later
 * starts show the stored canvas again. Pausing and resuming flip BrowserCanvas.suspended, and
 * destroy or exit save the settings first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the BrowserCanvas on the first start and leaves the program on exit. */
public final class Browser extends MIDlet
{

    public Browser()
    {
        midlet = this;
    }

    protected final void startApp()
    {
        // A null display marks the first start, because it stays null until the first startApp
        // runs.
        if(display == null)
        {
            display = Display.getDisplay(this);
            new BrowserCanvas();
        } else
        {
            display.setCurrent(canvas);
        }
        BrowserCanvas.suspended = false;
    }

    protected final void pauseApp()
    {
        BrowserCanvas.suspended = true;
    }

    protected final void destroyApp(boolean flag)
    {
        Page.saveSettings(false);
    }

    public static void exit()
    {
        Page.saveSettings(false);
        ((MIDlet)midlet).notifyDestroyed();
    }

    public static BrowserCanvas canvas;
    public static Display display;
    public static Object midlet;
}
