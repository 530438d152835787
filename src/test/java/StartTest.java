import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void startsOnTheStartPageWithItsSoftKeys() {
        assertEquals("page:65", Emu.url());
        assertEquals("Pocket Browser", BrowserCanvas.currentDocument().title);
        assertEquals("Menu|Select|Exit", Emu.softKeys());
    }
}
