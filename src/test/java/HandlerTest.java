import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import org.junit.BeforeClass;
import org.junit.Test;

/** URLs handed in by other applications through the JSR 211 handler the browser registers. */
public class HandlerTest {
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> BrowseTest.html(x, "<title>" + x.getRequestURI().getPath() + "</title><p>Handed in.</p>"));
        s.start();
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        System.setProperty("content.url", base + "early"); // handed in while the browser starts
        Emu.start();
        Emu.waitFor("the handed-in page", () -> (base + "early").equals(Emu.url()) && BrowserCanvas.currentDocument().loaded);
        early = BrowserCanvas.currentDocument().title + " over " + ((Object[]) BrowserCanvas.currentPage().history.elementAt(0))[0];
    }

    static String early;

    @Test
    public void urlHandedInBeforeStartUpOpensOverTheStartPage() {
        assertEquals("/early over page:65", early);
    }

    @Test
    public void urlHandedInAfterStartUpIsOpened() throws Exception {
        Invocation invocation = Registry.invoke(base + "later");
        Emu.waitFor("the handed-in page", () -> (base + "later").equals(Emu.url()) && BrowserCanvas.currentDocument().loaded);
        assertEquals(Invocation.INITIATED, invocation.getStatus());
    }

    @Test
    public void builtinPageHandedInIsRefused() throws Exception {
        Emu.waitFor("start-up", () -> Emu.url() != null && Emu.url().startsWith("http"));
        String shown = Emu.url();
        Invocation invocation = Registry.invoke(Page.internalUrl(93));
        assertEquals(Invocation.CANCELLED, invocation.getStatus());
        Thread.sleep(300);
        assertEquals(shown, Emu.url());
    }
}
