import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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

    @Test
    public void keyPressReachesTheTopLayer() {
        String before = Emu.focused();
        Emu.press(-2);
        assertNotEquals(before, Emu.focused());
        Emu.press(-1);
        assertEquals(before, Emu.focused());
    }
}
