/*
 * Starts the browser once under the emulator and runs a local HTTP server on a free loopback port.
 * The server serves fixed pages, a JPEG, a form echo, a failing path and a slow page that waits on
 * a latch. The tests drive the browser through its address box, commands, keys and pointer, then
 * check the parsed documents, the soft-key labels and the painted pixels. Helpers type an address,
 * wait until a new document is shown and nothing is loading, and find parsed items by kind and
 * text. Tests share the base URL, the last echoed value and method, and slowGate, which the
 * teardown opens and then replaces.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Browsing a small site on 127.0.0.1 as a user would: address box, keys, pointer, forms, images, Stop, Back. */
public class BrowseTest {
    static String base;
    /**
     * Written by the server's handler threads and read by the test thread, so they are volatile to
     * make the latest request visible to the test.
     */
    static volatile String received, method;
    /**
     * Read by the /slow handler each time it runs; the teardown swaps in a fresh latch, so
     * volatile makes the next handler see the new one.
     */
    static volatile CountDownLatch slowGate = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws Exception {
        // Returns at once if the browser is already running; otherwise it returns only after the
        // first page has loaded.
        Emu.start();
        BufferedImage img = new BufferedImage(60, 45, BufferedImage.TYPE_INT_RGB);
        // Index i maps to column i % 60 and row i / 60, so i = 61 paints pixel (1, 1); every pixel
        // gets the same colour.
        for (int i = 0; i < 60 * 45; i++)
            img.setRGB(i % 60, i / 60, 0xC03020);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        // Port 0 lets the system choose a free port, which is read back when base is built.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> html(x, "<title>Home Page</title><p>Hello paragraph.</p>"
                + "<form action=\"/echo\"><input name=q placeholder=Query><input type=submit value=Send></form>"
                + "<a href=\"/b\">To B</a><img src=\"/pic.jpg\" alt=pic>"));
        s.createContext("/b", x -> html(x, "<title>Page B</title><p>Second page.</p><a href=\"/\">Back home</a>"));
        s.createContext("/post", x -> html(x, "<title>Post</title><form method=post action=\"/echo\">"
                + "<input type=hidden name=q value=\"posted here\"><input type=submit value=Send></form>"));
        // Used as Page.serverUrl in one test; status 500 with length -1 sends no body.
        s.createContext("/down/", x -> { // a page server that fails
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        s.createContext("/echo", x -> {
            method = x.getRequestMethod();
            // A POST carries the form in its body and a GET in its query; the value after the
            // first "q=" is decoded, so "q=posted+here" becomes "posted here".
            String q = method.equals("POST") ? new String(Page.readAll(x.getRequestBody()), "UTF-8") : x.getRequestURI().getRawQuery();
            received = URLDecoder.decode(q.substring(q.indexOf("q=") + 2), "UTF-8");
            // Escaping & and < lets the echoed text come back as plain text, which a test compares
            // with what it typed.
            html(x, "<title>Echo</title><p>You sent: " + received.replace("&", "&amp;").replace("<", "&lt;") + "</p>");
        });
        s.createContext("/pic.jpg", x -> send(x, "image/jpeg", jpg.toByteArray()));
        s.createContext("/slow", x -> { // the head of the page, then the rest when the test lets it (10 s at most)
            // Length 0 means a chunked body, so the head can be sent before the end is known.
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            o.write("<html><head><title>Slow</title></head><body><p>Slow start".getBytes());
            // Flushing lets the browser start parsing and show progress while the handler blocks
            // below.
            o.flush();
            // The 10 s timeout ends the response even if no test opens the gate.
            try { slowGate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            o.write(" and end.</p></body></html>".getBytes());
            o.close();
        });
        // The default executor runs handlers on a single thread, so a blocked /slow handler would
        // stall every other request; the cached pool avoids that.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static void html(HttpExchange x, String body) throws IOException {
        send(x, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    }

    static void send(HttpExchange x, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // The fixed length is the byte count of the encoded body, not its character count.
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @After
    public void releaseSlowPage() {
        // Counting down first releases a handler still held by the old latch; replacing the latch
        // first would leave that handler waiting until its 10 s timeout.
        slowGate.countDown();
        slowGate = new CountDownLatch(1);
    }

    /** Types an address into the address box and confirms it, as the "Go to address" link does. */
    static void type(String address) {
        // The tests use command 9 to confirm a box or list and command 10 to leave it.
        Browser.canvas.showInputBox(null);
        Browser.canvas.inputBox.setString(address);
        command(9, Browser.canvas.inputBox);
    }

    static void command(int n, Displayable on) {
        // Calls commandAction directly, so no key or soft-key handling is involved.
        Browser.canvas.commandAction(BrowserCanvas.commands[n], on);
    }

    static void waitCurrent(Object shown) throws Exception {
        // "" + shown turns the screen object into the description used in the timeout message.
        Emu.waitFor("" + shown, () -> Browser.display.getCurrent() == shown);
    }

    static Document go(String address) throws Exception {
        // The wait compares Document objects, so even reloading the same URL waits for the new
        // document; if no new document appears, it times out after 20 s.
        Document before = BrowserCanvas.currentDocument();
        type(address);
        Emu.waitFor(address, () -> BrowserCanvas.currentDocument() != before && idle());
        return BrowserCanvas.currentDocument();
    }

    /** Nothing loading; synchronized as Page.documentLoaded is, which places the focus after showing the page. */
    static boolean idle() {
        Page p = BrowserCanvas.currentPage();
        // Reading both fields under the page's lock gives a consistent pair.
        synchronized (p) {
            return p.document.loaded && p.pendingRequest == null;
        }
    }

    static void waitShown(String url) throws Exception {
        Emu.waitFor(url, () -> url.equals(Emu.url()) && idle());
    }

    static Object[] item(Document d, String kind, String field) {
        // Each item is an Object[] with its kind letter in slot 0, its URL or name in slot 1 and
        // its text in slot 2; a null field matches the first item of that kind.
        for (Object o : d.items) {
            Object[] it = (Object[]) o;
            if (it[0].equals(kind) && (field == null || field.equals(it[1]) || field.equals(it[2])))
                return it;
        }
        throw new AssertionError("no " + kind + " item " + field + " in " + d.url);
    }

    @Test
    public void typingAnAddressShowsTitleTextAndLinks() throws Exception {
        Document d = go(base);
        assertEquals(base, d.url);
        assertEquals("Home Page", d.title);
        item(d, "X", "Hello paragraph.");
        assertEquals(base + "b", item(d, "L", "To B")[1]);
        waitCurrent(Browser.canvas);
    }

    @Test
    public void followsALinkByKeysAndGoesBack() throws Exception {
        go(base);
        // Presses key -2 up to five times, stopping as soon as the link is focused.
        for (int i = 0; i < 5 && !"To B".equals(Emu.focused()); i++)
            Emu.press(-2);
        assertEquals("To B", Emu.focused());
        Emu.press(-5);
        waitShown(base + "b");
        assertEquals("Page B", BrowserCanvas.currentDocument().title);
        assertEquals("Menu|Select|Back", Emu.softKeys());
        // The right soft key, pressed as -7 below, holds command 4, which goes back.
        assertSame(BrowserCanvas.commands[4], BrowserCanvas.commands[BrowserCanvas.rightSoftIndex]);
        Emu.press(-7);
        waitShown(base);
        assertEquals("Home Page", BrowserCanvas.currentDocument().title);
    }

    @Test
    public void followsALinkByPointerTap() throws Exception {
        Document d = go(base);
        int i = d.items.indexOf(item(d, "L", "To B"));
        // The tap point is the page area's top, plus the item's y in the document, minus the
        // scroll, plus 2 px; with a top of 20, y 60 and scroll 0 this is 82.
        int y = BrowserCanvas.currentPage().rect()[1] + d.itemY[i] - d.scrollY + 2;
        Browser.canvas.pointerPressed(10, y);
        Browser.canvas.pointerReleased(10, y);
        waitShown(base + "b");
    }

    @Test
    public void stopEndsASlowLoadAndKeepsThePreviousPage() throws Exception {
        go(base);
        type(base + "slow");
        // While a page is loading, only the right soft key is shown, labelled Stop.
        Emu.waitFor("the Stop key", () -> Emu.softKeys().equals("||Stop"));
        long t = System.currentTimeMillis();
        Emu.press(-7);
        Emu.waitFor("the load to stop", BrowseTest::idle);
        // The server holds /slow for up to 10 s, so ending within 5 s shows that Stop does not
        // wait for the site.
        assertTrue("stopping took " + (System.currentTimeMillis() - t) + " ms", System.currentTimeMillis() - t < 5000);
        assertEquals(base, Emu.url());
        assertEquals("Home Page", BrowserCanvas.currentDocument().title);
        assertEquals("Menu|Select|Back", Emu.softKeys());
    }

    @Test
    public void formFieldEditedInTheTextBoxIsSubmitted() throws Exception {
        go(base);
        for (int i = 0; i < 5 && !"q".equals(Emu.focused()); i++)
            Emu.press(-1);
        Emu.press(-5);
        Emu.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        // The & and = characters check that the value is encoded as one field and decoded back
        // unchanged.
        box.setString("hello world&x=1");
        command(9, box);
        waitCurrent(Browser.canvas);
        // One press moves the focus from the field to the Send button, which the next line checks.
        Emu.press(-2);
        Document d = BrowserCanvas.currentDocument();
        assertSame(item(d, "S", "Send"), d.items.elementAt(d.focus));
        Emu.press(-5);
        Emu.waitFor("the echo page", () -> Emu.url() != null && Emu.url().startsWith(base + "echo") && idle());
        assertEquals("hello world&x=1", received);
        item(BrowserCanvas.currentDocument(), "X", "You sent: hello world&x=1");
    }

    @Test
    public void postFormIsSentAsItsBody() throws Exception {
        Document d = go(base + "post");
        // Sets the focus directly instead of moving it with keys.
        d.focus = d.items.indexOf(item(d, "S", "Send"));
        Emu.press(-5);
        Emu.waitFor("the echo page", () -> Emu.url() != null && Emu.url().startsWith(base + "echo") && idle());
        // Both values go in one string so a single failure message shows the method and the value.
        assertEquals("POST posted here", method + " " + received);
    }

    @Test
    public void cancelledFieldEditLeavesTheNextTypedAddressToOpen() throws Exception {
        Document d = go(base);
        d.focus = d.items.indexOf(item(d, "I", "q"));
        Emu.press(-5);
        Emu.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        // Cancels the field edit; the test then checks that confirming the address box still opens
        // the typed address.
        command(10, Browser.display.getCurrent());
        waitCurrent(Browser.canvas);
        // Opens the internal address that, as the next wait shows, brings up the address box.
        Browser.canvas.openUrl(Page.internalUrl(92));
        waitCurrent(Browser.canvas.inputBox);
        Browser.canvas.inputBox.setString(base + "b");
        command(9, Browser.canvas.inputBox);
        waitShown(base + "b");
    }

    @Test
    public void jpegImageShows() throws Exception {
        // Slot 1 of an image item is its source URL, and slot 4 stays null until the image has
        // been decoded.
        Object[] g = item(go(base), "G", base + "pic.jpg");
        Emu.waitFor("the image", () -> g[4] != null);
        assertEquals(60, ((Image) g[4]).getWidth());
        assertEquals(45, ((Image) g[4]).getHeight());
        int[] px = new int[1];
        ((Image) g[4]).getRGB(px, 0, 1, 30, 22, 1, 1);
        // Compares the centre pixel one 8-bit channel at a time with a tolerance of 24, because
        // JPEG is lossy; at shift 16 the expected value is 0xC0 = 192.
        for (int shift = 0, want = 0xC03020; shift < 24; shift += 8)
            assertEquals(want >> shift & 255, px[0] >> shift & 255, 24);
    }

    @Test
    public void addressBoxCommands() throws Exception {
        go(base + "b");
        // Visiting b before the home page puts base first and base + "b" second in the recent list
        // checked below.
        go(base);
        TextBox box = Browser.canvas.inputBox;
        Browser.canvas.showInputBox(null);
        // Command 18 fills the box with the current address, 11 clears it and 15 opens the recent
        // list.
        command(18, box);
        assertEquals(base, box.getString());
        waitCurrent(box);
        command(11, box);
        assertEquals("", box.getString());
        command(15, box);
        Emu.waitFor("the recent list", () -> Browser.display.getCurrent() instanceof List);
        List list = (List) Browser.display.getCurrent();
        assertEquals(base, list.getString(0));
        assertEquals(base + "b", list.getString(1));
        list.setSelectedIndex(1, true);
        command(9, list);
        assertEquals(base + "b", box.getString());
        waitCurrent(box);
        // Leaving the box must not navigate; the pause gives any unwanted load time to start
        // before the check.
        command(10, box);
        waitCurrent(Browser.canvas);
        Thread.sleep(300);
        assertEquals(base, Emu.url());
        assertTrue(idle());
    }

    @Test
    public void emptyAddressStaysAndAFailingOrUnreachablePageServerGivesAMessage() throws Exception {
        Document home = go(base);
        // An empty address returns to the canvas and keeps the same Document object.
        type("");
        waitCurrent(Browser.canvas);
        Thread.sleep(300);
        assertSame(home, BrowserCanvas.currentDocument());
        String server = Page.serverUrl;
        try {
            // Loads go through Page.serverUrl, so pointing it at the failing path makes the page
            // show the error title with "HTTP 500" as its first text.
            Page.serverUrl = base + "down/";
            Document d = go(base + "b");
            assertEquals(Page.text(37) + " HTTP 500", d.title + " " + item(d, "X", null)[1]);
            // A port that was free a moment ago has no listener, so the connection fails and only
            // the error title is expected.
            Page.serverUrl = "http://127.0.0.1:" + Emu.freePort() + "/";
            assertEquals(Page.text(37), go(base).title);
            assertEquals("Menu|Select|Back", Emu.softKeys());
        } finally {
            // Restored so later tests use the real page server.
            Page.serverUrl = server;
        }
    }

    @Test
    public void parsesThePageFormat() {
        Document d = new Document(null, "x", null, null);
        // Each line begins with a tag letter: U, T, Y and K set the URL, title, security level and
        // the three command numbers; F opens a form with an action and method and E closes it; the
        // other lines become items.
        d.parse("Uhttp://h/u\nTA | title\nY2\nK7,1,4\nBHead|ing\nLhttp://h/a|Link\nFhttp://h/s|get\nIq|a b|Query\n"
                + "Ppw|s\nNh|x&y\nSgo|Go\nSother|Other\nE\nFhttp://h/t|post\nIz|1\nE\nGhttp://h/i|alt\n");
        assertEquals("http://h/u A | title 2 7,1,4", d.url + " " + d.title + " " + d.securityLevel + " "
                + d.leftCommand + "," + d.middleCommand + "," + d.rightCommand);
        StringBuilder all = new StringBuilder();
        for (Object o : d.items) {
            // Slot 5 of an item holds its form, with the action in slot 1 and the method in slot
            // 2, or null outside any form.
            Object[] it = (Object[]) o, form = (Object[]) it[5];
            all.append(it[0]).append(it[1]).append('/').append(it[2]).append('/').append(it[3])
                    .append(form == null ? "" : " in " + form[1] + " " + form[2]).append('\n');
        }
        assertEquals("BHead|ing//\nLhttp://h/a/Link/Link\nIq/a b/Query in http://h/s get\nPpw/s/s in http://h/s get\n"
                + "Nh/x&y/x&y in http://h/s get\nSgo/Go/Go in http://h/s get\nSother/Other/Other in http://h/s get\n"
                + "Iz/1/1 in http://h/t post\nGhttp://h/i/alt/alt\n", all.toString());
        // Item 5 is the "go" submit; only that pressed submit is sent, fields of the other form
        // are left out, a space becomes + and & becomes %26.
        assertEquals("q=a+b&pw=s&h=x%26y&go=Go", d.formData((Object[]) d.items.elementAt(5)));
    }

    @Test
    public void loadingShowsStopAndProgressThenThePagesSoftKeys() throws Exception {
        type(base + "slow");
        Emu.waitFor("the load to wait for the site", () -> {
            Document a = BrowserCanvas.currentPage().activeDocument();
            // loadState 2 with loaded false is the state in which the browser is waiting for the
            // site.
            return !a.loaded && a.loadState == 2;
        });
        assertEquals("||Stop", Emu.softKeys());
        int bar = progressPixels();
        // With only the head received, the bar should be partly filled, between zero and half the
        // width.
        assertTrue("progress bar " + bar + " px", bar > 0 && bar < BrowserCanvas.canvasWidth / 2);
        slowGate.countDown();
        waitShown(base + "slow");
        assertEquals("Slow", BrowserCanvas.currentDocument().title);
        assertEquals("Menu|Select|Back", Emu.softKeys());
        assertEquals(0, progressPixels());
    }

    @Test
    public void stopBeforeTheConnectionOpensEndsTheLoad() throws Exception {
        // as when Stop is pressed while "Connecting", before Connector.open has returned
        Document d = new Document(new Page(1, null), base + "slow", null, null);
        d.stopLoading();
        d.start();
        for (long end = System.currentTimeMillis() + 5000; !d.loaded && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertTrue("a stopped load still waits for the site's answer", d.loaded);
    }

    /** Pixels of the soft-key bar's top row in the filled colour of the progress bar. */
    static int progressPixels() {
        int w = BrowserCanvas.canvasWidth, n = 0;
        int[] row = new int[w];
        // Reads the row one pixel below the top of the soft-key bar.
        Emu.paintNow().getRGB(row, 0, w, 0, BrowserCanvas.canvasHeight - BrowserCanvas.barHeight + 1, w, 1);
        for (int p : row)
            n += (p & 0xffffff) == (Page.palette[38] & 0xffffff) ? 1 : 0;
        return n;
    }
}
