import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Files on a device whose file API is on: page 60 through OverlayThread, and downloads saved by FileTransfer. */
public class FilesTest {
    static String base;
    static File root;
    static final byte[] data = new byte[60000];

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServerSocket broken = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> { // promises more than it sends, then hangs up
            while (true)
                try (Socket c = broken.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 60000\r\n\r\n".getBytes());
                    c.getOutputStream().write(data, 0, 5000);
                } catch (Exception e) {
                    return;
                }
        }).start();
        s.createContext("/", x -> BrowseTest.html(x, "<title>Files</title><a href=\"/data.bin\">Data</a>"
                + "<a href=\"http://127.0.0.1:" + broken.getLocalPort() + "/broken.bin\">Broken</a>"));
        s.createContext("/data.bin", x -> { // in small pieces, so that the progress shows
            x.sendResponseHeaders(200, data.length);
            OutputStream o = x.getResponseBody();
            for (int i = 0; i < data.length; i += 6000) {
                o.write(data, i, 6000);
                o.flush();
                try { Thread.sleep(60); } catch (InterruptedException e) { }
            }
            o.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        // a device that reports a battery level is detected as one whose file API stays on (README)
        System.setProperty("batterylevel", "100");
        System.setProperty("fileconn.dir.private", "file:///c/priv/");
        Emu.start("--impl", "org.microemu.cldc.file.FileSystem");
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        new File(root, "priv").mkdirs();
    }

    /** Types a path into page 60's field, as a user would. */
    private static void typePath(String path) throws Exception {
        Emu.waitFor("page 60", () -> "page:60".equals(Emu.url()) && BrowserCanvas.currentPage().hasType(16)
                && BrowserCanvas.currentDocument().items.size() == 2);
        BrowserCanvas.currentDocument().focus = 1;
        Emu.press(-5);
        Emu.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        box.setString(path);
        Browser.canvas.commandAction(BrowserCanvas.commands[9], box);
        Emu.waitFor("the job", () -> Browser.display.getCurrent() == Browser.canvas
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof OverlayThread));
    }

    private static String text() {
        return (String) ((Object[]) BrowserCanvas.currentDocument().items.elementAt(0))[1];
    }

    @Test
    public void page60ReadsTheTypedFileAndKeepsItsFirstStateOnBadPaths() throws Exception {
        Files.write(new File(root, "bm.txt").toPath(), "http://x.example/|Received one|0\n".getBytes());
        typePath("c/none.txt");
        assertTrue(text().startsWith("Type the path"));
        int bookmarks = Page.bookmarks.size();
        typePath("c/bm.txt");
        Emu.waitFor("the second state", () -> text().endsWith("from bm.txt"));
        assertTrue(new File(root, "priv/recv_bmk.tmp").exists());
        assertEquals(bookmarks + 1, Page.bookmarks.size());
        assertEquals(160, Page.busyProgress); // the soft-key bar's measure of the copy, done
        BrowserCanvas.currentPage().reload();
        assertEquals("loading page 60 again adds nothing", bookmarks + 1, Page.bookmarks.size());
    }

    @Test
    public void downloadIsSavedWithItsProgressShown() throws Exception {
        download("Data");
        Emu.waitFor("the progress", () -> Browser.canvas.engine.receivedBytes > 0);
        assertTrue(Emu.softKeys().endsWith("|Stop"));
        Emu.waitFor("the message", () -> "page:70".equals(Emu.url()));
        assertTrue(text().endsWith("Saved: file:///c/data.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "data.bin").toPath()));
        assertEquals(-1, Browser.canvas.engine.receivedBytes);
        assertTrue(Page.actOnKeyRelease); // as on this device: keys that don't act on their press act on their release
        Browser.canvas.keyPressed(-7); // Clear
        Emu.waitFor("the message to close", () -> base.equals(Emu.url()));
        Browser.canvas.keyReleased(-7);
        Emu.settle();
        assertEquals("the page beneath stays", base, Emu.url());
    }

    @Test
    public void downloadThatBreaksOffLeavesNoFile() throws Exception {
        download("Broken");
        Emu.waitFor("the message", () -> "page:70".equals(Emu.url()));
        assertTrue(text().contains("Not saved"));
        assertFalse(new File(root, "broken.bin").exists());
    }

    private static void download(String link) throws Exception {
        while (BrowserCanvas.currentPage().owner != null)
            Browser.canvas.closePage(BrowserCanvas.currentPage());
        Document before = BrowserCanvas.currentDocument();
        Browser.canvas.openUrl(base);
        Emu.waitFor("the site", () -> BrowserCanvas.currentDocument() != before && BrowseTest.idle());
        Document d = BrowserCanvas.currentDocument();
        for (d.focus = 0; !link.equals(Emu.focused()); d.focus++) { }
        Emu.press(-5);
    }
}
