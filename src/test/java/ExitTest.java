import org.junit.Test;

public class ExitTest {
    @Test
    public void exitCommandEndsTheProgram() throws Exception {
        Emu.start();
        Browser.canvas.commandAction(BrowserCanvas.commands[14], Browser.canvas);
        Emu.waitFor("the program to end", () -> org.microemu.MIDletBridge.getMIDletContext((Browser) Browser.midlet) == null);
    }
}
