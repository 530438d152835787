import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/** Starts the browser in MicroEmulator headless inside the test JVM, with the page server stand-in, and drives it. */
public final class Emu {
    public static int serverPort;

    /** Starts the program once per test JVM; options go to the emulator (e.g. "--impl", a JSR 75 file system). */
    public static synchronized void start(String... options) throws Exception {
        if (Browser.canvas != null)
            return;
        serverPort = freePort();
        PageServer.start(serverPort);
        File home = File.createTempFile("emu", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "browser.jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Browser\nMIDlet-Vendor: Browser\nMIDlet-Version: 1.0\nMIDlet-1: Browser, , Browser\n"
                    + "Page-Server: http://127.0.0.1:" + serverPort + "/\n");
        }
        final String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Browser"}, 0,
                args, options.length, 5);
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
        waitFor("the first page", () -> Browser.canvas != null && BrowserCanvas.findPage(1) != null
                && BrowserCanvas.findPage(1).document != null && BrowserCanvas.findPage(1).document.loaded);
        synchronized (BrowserCanvas.currentPage()) { } // Page.documentLoaded may still be placing the focus
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Lets the program settle: its timer runs what it has due within 100 ms, and the screen is painted. */
    public static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Browser.canvas.timer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 100);
        done.await(20, TimeUnit.SECONDS);
        paintNow();
    }

    /** A key press and its release, as the phone's keypad gives them. */
    public static void press(int key) {
        Browser.canvas.keyPressed(key);
        Browser.canvas.keyReleased(key);
        Browser.canvas.serviceRepaints();
    }

    public static String url() {
        Page page = BrowserCanvas.currentPage();
        return page == null || page.document == null ? null : page.document.url;
    }

    /** The labels of the left, middle and right soft keys as the bar shows them. */
    public static String softKeys() {
        paintNow();
        return BrowserCanvas.commands[BrowserCanvas.leftSoftIndex].getLabel() + "|"
                + BrowserCanvas.commands[BrowserCanvas.middleSoftIndex].getLabel() + "|"
                + BrowserCanvas.commands[BrowserCanvas.rightSoftIndex].getLabel();
    }

    /**
     * Paints the canvas now, on this thread, into an image of its size and returns it. Unlike
     * repaint() and serviceRepaints(), which may return after a paint that began before the call,
     * this shows the state as it is when called (the soft keys are worked out while painting).
     */
    public static Image paintNow() {
        Image image = Image.createImage(BrowserCanvas.canvasWidth, BrowserCanvas.canvasHeight);
        Browser.canvas.paint(image.getGraphics());
        return image;
    }

    /** The text of the focused item of the top layer. */
    public static String focused() {
        Document d = BrowserCanvas.currentDocument();
        if (d.focus < 0)
            return null;
        Object[] item = (Object[]) d.items.elementAt(d.focus);
        return "LD".indexOf((String) item[0]) >= 0 ? (String) item[2] : (String) item[1];
    }
}
