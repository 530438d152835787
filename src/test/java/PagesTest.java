import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Built-in pages and commands: menus, dialogs, lists, bookmarks, speed dials, search, settings, messages, exit. */
public class PagesTest {
    static String site;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> BrowseTest.html(x, "<title>Herbs</title><p>Basil.</p>"));
        s.start();
        site = "http://127.0.0.1:" + s.getAddress().getPort() + "/herbs.html";
    }

    @Before
    public void home() throws Exception {
        while (BrowserCanvas.currentPage().owner != null)
            Browser.canvas.closePage(BrowserCanvas.currentPage());
        open("page:65");
    }

    private static void open(final String url) throws Exception {
        final Document before = BrowserCanvas.currentDocument();
        Browser.canvas.openUrl(url);
        Emu.waitFor(url, () -> BrowserCanvas.currentDocument() != before && url.equals(Emu.url()));
        Emu.paintNow();
    }

    private static void command(int n) throws Exception {
        final Page top = BrowserCanvas.currentPage();
        final Document shown = top.document;
        Browser.canvas.commandAction(BrowserCanvas.commands[n], Browser.canvas);
        Emu.waitFor("command " + n, () -> (BrowserCanvas.currentPage() != top || top.document != shown || top.closed)
                && BrowserCanvas.currentDocument() != null && BrowserCanvas.currentDocument().loaded);
    }

    /** A key pressed on the screen as last painted. */
    private static void key(int code) {
        Emu.paintNow();
        Emu.press(code);
    }

    private static void focus(String text) {
        Document d = BrowserCanvas.currentDocument();
        for (d.focus = 0; !text.equals(Emu.focused()); d.focus++)
            assertTrue("no item " + text, d.focus < d.items.size());
    }

    @Test
    public void softKeysOpenMenusAndBackClosesThem() throws Exception {
        key(-6);
        Emu.waitFor("the start menu", () -> "page:146".equals(Emu.url()));
        assertTrue(BrowserCanvas.currentPage().hasType(2));
        assertEquals("Select||Back", Emu.softKeys());
        focus("Settings");
        key(-5);
        Emu.waitFor("settings in the main layer", () -> "page:93".equals(Emu.url()) && BrowserCanvas.currentPage().hasType(1));
        command(30);
        assertEquals("page:55", Emu.url());
        command(12);
        assertEquals("page:93", Emu.url());
    }

    @Test
    public void bookmarkOfTheShownPageIsAddedAndDeletedAfterConfirmation() throws Exception {
        Object[] empty = Page.newBookmark(); // an entry with no address, which the list doesn't show
        Page.bookmarks.insertElementAt(empty, 0);
        open(site);
        key(-6);
        Emu.waitFor("the menu", () -> "page:66".equals(Emu.url()));
        focus("Add bookmark");
        key(-5);
        Emu.waitFor("add bookmark", () -> "page:94".equals(Emu.url()));
        int before = Page.bookmarks.size();
        command(36);
        Emu.waitFor("the bookmark list", () -> "page:90".equals(Emu.url()));
        Object[] added = (Object[]) Page.bookmarks.lastElement();
        assertEquals(site + " Herbs", added[0] + " " + added[1]);
        focus(before + 1 + " Herbs");
        key(-8);
        Emu.waitFor("the confirmation", () -> "page:99".equals(Emu.url()) && BrowserCanvas.currentPage().hasType(8));
        assertEquals("Yes||No", Emu.softKeys());
        key(-6);
        Emu.waitFor("the list again", () -> "page:90".equals(Emu.url()));
        assertEquals(before, Page.bookmarks.size());
        assertFalse(Page.bookmarks.contains(added));
        assertTrue(Page.bookmarks.contains(empty));
    }

    @Test
    public void speedDialOpensWithHashAndItsDigit() throws Exception {
        Page.homeVisited = true; // the start page has been shown once, as a saved setting gives it
        Page.entryAt(Page.speedDials, 0)[0] = site;
        key(35);
        Emu.waitFor("the speed dial chooser", () -> "page:76".equals(Emu.url()) && BrowserCanvas.currentPage().hasType(8));
        key(49);
        Emu.waitFor("speed dial 1", () -> site.equals(Emu.url()));
        assertFalse(BrowserCanvas.currentPage().hasType(8));
    }

    @Test
    public void searchSendsTheTypedTextWithTheSelectedEngine() throws Exception {
        open("page:109");
        Browser.canvas.commandAction(BrowserCanvas.commands[40], Browser.canvas);
        Emu.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        box.setString("cats");
        Browser.canvas.commandAction(BrowserCanvas.commands[9], box);
        // the template's placeholder is a hidden value (""): the query lands in front of the template
        String expected = "cats" + Page.entryAt(Page.searchEngines, Page.selectedSearchEngine)[0];
        Emu.waitFor("the search", () -> expected.equals(Emu.url()));
    }

    @Test
    public void symbolsPageAddsASymbolToTheEditedField() throws Exception {
        open("page:109");
        BrowserCanvas.currentDocument().focus = 0;
        key(-5);
        Emu.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        Browser.canvas.commandAction(BrowserCanvas.commands[19], box);
        Emu.waitFor("the symbols", () -> "page:47".equals(Emu.url()));
        focus("?");
        key(-5);
        Emu.waitFor("the text box again", () -> Browser.display.getCurrent() instanceof TextBox
                && ((TextBox) Browser.display.getCurrent()).getString().equals("?"));
        assertEquals("page:109", Emu.url());
        Browser.canvas.commandAction(BrowserCanvas.commands[10], Browser.display.getCurrent());
    }

    @Test
    public void keysThatTypeACharacterReachAModalOverlayUntranslatedAndTheRightSoftKeyClosesIt() throws Exception {
        Browser.canvas.openUrl("overlay:" + Page.internalUrl(126));
        Emu.waitFor("the overlay", () -> "page:126".equals(Emu.url()) && BrowserCanvas.currentPage().hasType(16));
        key('C'); // elsewhere a right soft key on some keypads
        Emu.settle();
        assertEquals("page:126", Emu.url());
        key(-7);
        Emu.waitFor("the overlay to close", () -> "page:65".equals(Emu.url()));
    }

    @Test
    public void settingsRotateTheScreenAndToggleFullScreenOnceEach() throws Exception {
        open("page:93");
        int width = BrowserCanvas.canvasWidth, height = BrowserCanvas.canvasHeight;
        focus("Full screen: off");
        key(-5);
        Emu.waitFor("full screen", () -> Page.fullScreenView);
        assertEquals(0, BrowserCanvas.currentPage().rect()[1]);
        focus("Landscape: off");
        key(-5);
        Emu.waitFor("landscape", () -> Page.landscape);
        assertEquals(height, BrowserCanvas.canvasWidth);
        assertEquals(width, BrowserCanvas.canvasHeight);
        assertTrue("turning the screen reloads the page, which must not choose full screen again", Page.fullScreenView);
        focus("Landscape: on");
        key(-5);
        Emu.waitFor("portrait", () -> !Page.landscape && BrowserCanvas.canvasWidth == width);
        focus("Full screen: on");
        key(-5);
        Emu.waitFor("bars back", () -> !Page.fullScreenView);
    }

    private static int[] titleBar() {
        Image shown = Emu.paintNow();
        int[] rgb = new int[BrowserCanvas.canvasWidth * BrowserCanvas.titleBarHeight];
        shown.getRGB(rgb, 0, BrowserCanvas.canvasWidth, 0, 0, BrowserCanvas.canvasWidth, BrowserCanvas.titleBarHeight);
        return rgb;
    }

    @Test
    public void clockShowsTheTimeInTheTitleBar() throws Exception {
        int[] without = titleBar();
        BrowserCanvas.showClock(); // as at start-up with the Clock setting on, and each minute after
        assertFalse(Arrays.equals(without, titleBar()));
    }

    @Test
    public void clearKeyAsksBeforeDeletingAndDoesNoHarmOnEmptyLists() throws Exception {
        open("page:91");
        key(-8);
        Emu.settle();
        assertEquals("page:91", Emu.url());
        BrowserCanvas.recentUrls.addElement("a.example");
        open("page:109");
        BrowserCanvas.currentDocument().focus = 0;
        key(-8);
        Emu.settle();
        assertEquals("page:109", Emu.url());
        Browser.canvas.openUrl("page:91");
        Emu.waitFor("history", () -> "page:91".equals(Emu.url()) && BrowserCanvas.currentDocument().items.size() == 1);
        BrowserCanvas.currentDocument().focus = 0;
        key(-8);
        Emu.waitFor("the confirmation", () -> "page:50".equals(Emu.url()));
        key(-7);
        Emu.waitFor("no", () -> "page:91".equals(Emu.url()));
        Emu.settle();
        assertEquals(1, BrowserCanvas.recentUrls.size());
    }

    @Test
    public void builtinAndTypedUrls() {
        assertEquals(93, Page.internalPageId("page:93?s=1"));
        assertEquals(-1, Page.internalPageId("http://page:1/"));
        assertEquals(-1, Page.internalPageId("page:"));
        assertEquals("http://a.example/x", Page.canonicalUrl(" a.example/x "));
        assertEquals("page:66", Page.canonicalUrl("page:66"));
    }

    @Test
    public void listsAreSavedAndLoadedAndDefaultsImported() {
        // the flagged default bookmark of resource 65 became speed dial 1 at start-up
        assertEquals(((Object[]) Page.loadList(false, null, 65).elementAt(0))[1], Page.entryAt(Page.speedDials, 0)[1]);
        Vector list = new Vector();
        Object[] record = Page.newBookmark();
        record[0] = "http://x.example/";
        record[8] = BrowserCanvas.currentDocument();
        list.addElement(record);
        Page.saveList(list, false);
        Object[] back = (Object[]) Page.loadList(true, "", 0).elementAt(0);
        assertEquals("http://x.example/", back[0]);
        assertEquals(65, Page.intAt(back, 5));
        assertTrue(Page.sameKey((byte[]) record[7], (byte[]) back[7]));
        assertNull(back[8]);
    }
}
