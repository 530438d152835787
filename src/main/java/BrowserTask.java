/*
 * Runs the canvas's timed work, chosen by the mode given at construction; each run dispatches on
 * that mode and acts on Browser.canvas. schedulePaint merges paint requests so that at most one
 * mode-3 task waits at a time. documentPainted wakes the threads that wait on a document's
 * monitor.
 */
import java.util.TimerTask;
import javax.microedition.midlet.MIDlet;

/**
 * The browser's timer tasks. Modes: 0 key repeat, 1 loading animation, 2 clock, 3 paint,
 * 4 '#'/'*' shortcut timeout, 6 open a URL.
 */
public final class BrowserTask extends TimerTask
{

    public BrowserTask(int i)
    {
        mode = i;
    }

    public final void run()
    {
        BrowserCanvas canvas = Browser.canvas;
        switch(mode)
        {
        case 0:
            // Only the task still registered as repeatTask acts, so a replaced repeat task that
            // fires late does nothing.
            if(canvas.repeatTask == this)
                canvas.checkKeyRepeat();
            break;

        case 1:
            canvas.repaintRegion();
            break;

        case 2:
            BrowserCanvas.showClock();
            canvas.repaint(); // the clock is on the title bar, which repaintRegion leaves
            break;

        case 3:
            // The flag is cleared before repainting, so a request that arrives during this paint
            // schedules a fresh task.
            pending = false;
            canvas.repaint();
            break;

        case 4:
            // The dialog opens only if a key is still pending when the timeout fires.
            if(canvas.pendingKeyCode != 0)
                canvas.openUrl("dialog:" + Page.internalUrl(76));
            break;

        case 6:
            if(url.startsWith("openp:"))
                try
                {
                    ((MIDlet)Browser.midlet).platformRequest(url.substring(6));
                }
                catch(Exception _ex) { }
            else
                BrowserCanvas.currentPage().load(url, null, null);
            canvas.repaint();
            break;
        }
    }

    public static synchronized void schedulePaint()
    {
        if(!pending)
        {
            pending = true;
            Browser.canvas.timer.schedule(new BrowserTask(3), 0L);
        }
    }

    public static void documentPainted(Document document)
    {
        if(document != null)
            synchronized(document)
            {
                document.notifyAll();
            }
    }

    public final int mode;
    public String url;
    public static boolean pending;
}
