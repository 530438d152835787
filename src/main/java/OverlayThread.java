/**
 * Runs one of three browser actions on its own thread; the canvas constructor sets mode 1, the
 * canvas-and-path constructor sets -1, and the page-and-path constructor leaves mode at its
 * default 0, which run handles in its else branch.
 */
public final class OverlayThread extends Thread {
    public BrowserCanvas owner;
    public String path;
    public Page item;
    /** 1: ask for a bookmark file on page 60, -1: copy the file at path and show what page 60 received, 0: open path over the layer item. */
    public int mode;

    public OverlayThread(BrowserCanvas canvas) {
        mode = 1;
        owner = canvas;
    }

    public OverlayThread(BrowserCanvas canvas, String s) {
        mode = -1;
        owner = canvas;
        path = s;
    }

    public OverlayThread(Page page, String s) {
        item = page;
        path = s;
    }

    public final void run() {
        if (mode == 1) {
            BrowserCanvas.currentPage().load("overlay:" + Page.internalUrl(60), null, "s=0");
            return;
        }
        if (mode == -1) {
            // Page.busy is cleared after the copy whether or not it succeeded.
            Page.busy = true;
            if (FileTransfer.copy(path, BrowserCanvas.getBookmarkFile(owner))) {
                // A path with no '/' gives index -1 + 1 = 0, so the whole path is kept.
                String s = path.substring(path.lastIndexOf('/') + 1);
                BrowserCanvas.currentPage().load("overlay:" + Page.internalUrl(60), null, "s=1&u=" + s);
            }
            Page.busy = false;
            return;
        } else {
            Browser.canvas.closePagesAbove(item);
            Browser.canvas.openUrl(path);
            return;
        }
    }
}
