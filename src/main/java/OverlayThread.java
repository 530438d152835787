/**
 * Runs one overlay action per thread; the constructor chosen sets mode, so each instance only ever
 * does one of the three actions.
 */
public final class OverlayThread extends Thread {
    public Z owner;
    public String path;
    public I item;
    /** 1: clear overlay, -1: load path into overlay, 0: show item in browser. */
    public int mode;

    public OverlayThread(Z param) {
        mode = 1;
        owner = param;
    }

    public OverlayThread(Z param, String s) {
        mode = -1;
        owner = param;
        path = s;
    }

    /**
     * Leaves mode at its default 0, so run takes the browser branch and owner stays null.
     */
    public OverlayThread(I param, String s) {
        item = param;
        path = s;
    }

    public final void run() {
        if (mode == 1) {
            owner.Code_10.Code("overlay:" + I.Z(60), owner.Code_9, "s=0");
            return;
        }
        if (mode == -1) {
            owner.j = true;
            if (d.Code(path, owner.b_3)) {
                // Sends only the part after the last slash; a path without a slash is sent whole.
                String s = path.substring(path.lastIndexOf('/') + 1);
                owner.Code_10.Code("overlay:" + I.Z(60), owner.Code_9, "s=1&u=" + s);
            }
            // Cleared whether or not the load succeeded.
            owner.j = false;
            return;
        } else {
            Browser.Code_4.Code(item);
            Browser.Code_4.Code_9.Code(path);
            return;
        }
    }
}
