/*
 * Runs a phone browser's main canvas. The constructor probes the device (platform strings,
 * vendor-only classes, screen size, colour depth) and records its quirks in static flags on Page,
 * then starts a thread whose run method benchmarks drawing, builds the LCDUI commands and soft-key
 * metrics, loads the stored lists and opens the first page. At run time, pages live on a static
 * screen stack, and the top page receives keys and pointer events. Key codes are normalised by
 * translateKey and rotateKeyForLandscape before handleKeyAction or commandAction dispatches them,
 * usually as internal URLs passed to loadPage. paint draws the stack bottom-up, adds the soft-key
 * bar with progress and the title bar, and can go through an offscreen buffer that is rotated for
 * landscape. Timer tasks drive key repeat, long presses, the clock and animation, and several
 * memory helpers drop cached document images when allocation fails.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the single instance in Browser.canvas, and most state is static so that
 * helpers and other classes can reach it without a reference. Most key, pointer, command and paint
 * callbacks are synchronized on the instance, so they do not interleave with each other.
 */
public final class BrowserCanvas
        extends Canvas
        implements CommandListener, Runnable, RequestListener
{

    /**
     * Must run once at startup, because it fills the Page device flags that everything afterwards
     * reads. Order matters: the user-agent hint comes first, then the platform string and class
     * probes, then per-platform refinements, and later checks overwrite earlier ones. It ends by
     * showing the canvas and starting the thread that executes run(), which completes
     * initialisation.
     */
    public BrowserCanvas()
    {
        // One slot for each element of the key sequence compared in checkSecretSequence; the
        // history works as a sliding window of that length.
        keyHistory = new int[secretSequence.length];
        pendingKeyCode = 0;
        historyIndex = 0;
        inputBox = null;
        timer = new Timer();
        bookmarkFile = null;
        // Set before anything else, so that static helpers such as requestRepaint and
        // showTextInput can reach this canvas through Browser.canvas.
        Browser.canvas = this;
        try
        {
            // Content-handler registration happens only when the ID is not already known; this
            // canvas then becomes the request listener, so invocationRequestNotify receives URLs
            // handed over by other applications. Any exception, for example on devices without the
            // content handler API, is swallowed and the browser runs without the feature.
            String s = Browser.class.getName();
            Registry registry = Registry.getRegistry(s);
            if(registry.forID("com.opera.browser", true) == null)
                registry.register(s, null, null, null, null, "com.opera.browser", null);
            Registry.getServer(s).setListener(this);
        }
        catch(Exception e) { }
        Page.openStore("eurls");
        Page.openStore("");
        Page.openStore("");
        Page.openStore("");
        Page.loadSettings();
        // An application descriptor property can override the user agent; it is also used below as
        // a device hint.
        Page.userAgentOverride = ((MIDlet)Browser.midlet).getAppProperty("Operette-UA");
        String s1 = Page.systemProperty("microedition.platform");
        if(s1 == null)
            s1 = "";
        // Both platform strings are lower-cased and replaced by a non-null value, so the substring
        // checks below need no null guards.
        s1 = s1.toLowerCase();
        String s2 = Page.systemProperty("device.model");
        if(s2 == null)
            s2 = "";
        s2 = s2.toLowerCase();
        int alphaLevels = Browser.display.numAlphaLevels();
        // More than two alpha levels means real translucency. With only two levels the shadow
        // images that paint draws under the title and above the bar are skipped.
        Page.alphaSupported = alphaLevels > 2;
        Page.useAltIcons = false;
        Page.pointerSupported = hasPointerEvents();
        Page.pointerMotionSupported = hasPointerMotionEvents();
        Page.customResourcePresent = Page.resourceExists(new char[] {});
        if(!Page.customResourcePresent)
            Page.customResourcePresent = Page.resourceExists(new char[] {});
        // File API presence is detected through its version property. checkPermission returns the
        // MIDP tri-state value, and platform 1 later requires both read and write results to be
        // non-zero.
        Page.fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        Page.fileReadPermission = ((MIDlet)Browser.midlet).checkPermission("javax.microedition.io.Connector.file.read");
        Page.fileWritePermission = ((MIDlet)Browser.midlet).checkPermission("javax.microedition.io.Connector.file.write");
        // A user-agent override with this vendor string presets platform 5 with swapped soft keys.
        // The chain below may still replace the platform code, but the swap stays unless the last
        // branch of that chain clears it.
        if(Page.userAgentOverride != null && Page.userAgentOverride.toLowerCase().indexOf("sagem") >= 0)
        {
            Page.platform = 5;
            Page.swapSoftKeys = true;
        }
        if(s1.startsWith(""))
            Page.platform = 8;
        // Platform codes come from an if-else chain in which the first match wins: platform-string
        // tests first, then vendor-only classes and system properties. Codes used later are 0 to
        // 8, plus -1 for the generic case.
        if(s1.startsWith("rim wireless"))
            Page.platform = 7;
        else
        if(s1.indexOf("nokia") >= 0 || s1.equals("siemens_sx1") || s1.equals("sendo x") ||
           s1.equals("panasonic x700"))
            Page.platform = 0;
        else
        if(s1.indexOf("palm") >= 0 && !s1.startsWith("windows ce"))
            Page.platform = 6;
        else
        if(Page.classExists(""))
            Page.platform = 2;
        else
        if(Page.classExists("com.motorola.phonebook.PhoneBookRecord") ||
           Page.classExists("com.motorola.Dialer") ||
           Page.classExists("com.motorola.phone.Dialer") ||
           Page.classExists("com.motorola.graphics.j3d.Light") ||
           Page.classExists("com.motorola.lwt.ComponentScreen") ||
           Page.classExists("com.motorola.game.GameScreen") ||
           Page.classExists("com.motorola.funlight.FunLight") ||
           Page.classExists("com.motorola.multimedia.Lighting") ||
           Page.classExists("com.motorola.io.ConnectorEvent") ||
           Page.classExists("com.motorola.extensions.ScalableJPGImage") ||
           Page.systemProperty("batterylevel") != null || Page.systemProperty("BatteryLevel") != null)
            Page.platform = 1;
        else
        if(s1.indexOf("sonyericsson") >= 0 || s1.equals("symbian os") ||
           Page.systemProperty("com.sonyericsson.IMEI") != null || Page.systemProperty("com.sonyericsson.imei") != null)
            Page.platform = 3;
        else
        if(Page.classExists("com.samsung.util.AudioClip") || Page.classExists("com.samsung.util.LCDLight") ||
           Page.classExists("com.samsung.util.SM") || Page.classExists("com.samsung.util.SMS") ||
           Page.classExists("com.samsung.util.Vibration") || s2.startsWith(""))
            Page.platform = 4;
        else
        if(s1.startsWith("sagem"))
        {
            // This branch is the only one that clears swapSoftKeys, undoing the user-agent preset
            // when the platform string itself identifies the device.
            Page.swapSoftKeys = false;
            Page.platform = 5;
        }
        // flag records whether this runtime-specific utility class exists. It later enables
        // pointer mode in the default case, key remapping and reduced graphics on platform 1, and
        // key-release actions and the bold-font check for platform -1.
        boolean flag = Page.classExists("com.jblend.util.Case");
        String s3 = Page.systemProperty("microedition.profiles");
        int i = getWidth();
        int j = getHeight();
        int k = Browser.display.numColors();
        String s4 = Page.systemProperty("microedition.configuration");
        boolean flag1 = s4 != null && s4.indexOf("") >= 0;
        // Screens 128 pixels wide or narrower count as small, except on platform 3.
        if(i <= 128 && Page.platform != 3)
            Page.smallScreen = true;
        boolean flag2 = false;
        // Each case picks a deviceProfile and, where pointer events are reported, sets pointerMode
        // 1. Any platform without its own case, including 5, takes the default branch.
        switch(Page.platform)
        {
        case 1:
            if(Page.classExists("com.mot.iden.multimedia.Lighting"))
                Page.deviceProfile = 6;
            else
                Page.deviceProfile = 5;
            if(Page.pointerSupported)
                Page.pointerMode = 1;
            break;

        case 2:
            Page.deviceProfile = 7;
            if(s1.startsWith(""))
                Page.deviceProfile = 0;
            break;

        case 3:
            if(s1.indexOf("") == -1 && s1.indexOf("") == -1)
                Page.extendedKeys = true;
            Page.deviceProfile = 3;
            if(s1.indexOf("symbian") >= 0)
                Page.deviceProfile = 0;
            else
            if(s1.indexOf("") >= 0)
                Page.deviceProfile = 0;
            else
            if(s1.indexOf("") >= 0 || s1.indexOf("") >= 0 || s1.indexOf("") >= 0)
                Page.deviceProfile = 10;
            break;

        case 5:
        default:
            Page.deviceProfile = 2;
            if(Page.pointerSupported && s1.indexOf("emulator") == -1)
                Page.pointerMode = 1;
            if(Page.platform != 8 || !s1.startsWith(""))
            {
                if(s1.indexOf("motoq") >= 0)
                {
                    Page.extendedKeys = false;
                    Page.deviceProfile = 10;
                    Page.pointerMode = 1;
                    Page.nativeKeyRepeat = true;
                } else
                if(s1.indexOf("palm treo 700w") >= 0)
                {
                    Page.extendedKeys = true;
                    Page.deviceProfile = 10;
                    Page.nativeKeyRepeat = true;
                } else
                if(flag || s1.equals("jbed-fastdac") || s1.indexOf("windows") >= 0 || s1.indexOf("intent") >= 0 || s1.equals("jbed") && j > 128 && i > 128)
                    Page.pointerMode = 1;
            }
            break;

        case 4:
            Page.deviceProfile = 8;
            break;

        case 0:
            Page.deviceProfile = 4;
            if(s1.indexOf("") != -1 || s1.indexOf("") != -1 || s1.startsWith("nokia9300/") || s1.startsWith("") || s1.startsWith("nokia9500/"))
            {
                Page.deviceProfile = 10;
                Page.extendedKeys = true;
            }
            if(s1.startsWith("nokian") || s1.startsWith("") || System.getProperty("com.nokia.mid.countrycode") != null || s1.startsWith("nokia6124") || s1.startsWith("nokia6120") || s1.startsWith("nokia6121") || s1.startsWith("nokia5700") || s1.startsWith("nokia6110") || s1.startsWith("nokia5500"))
                Page.extendedKeys = true;
            if(s1.startsWith(""))
                Page.extendedKeys = false;
            if(Page.pointerSupported)
                Page.pointerMode = 1;
            break;

        case 7:
            Page.deviceProfile = 0;
            Page.extendedKeys = true;
            break;

        case 6:
            Page.deviceProfile = 13;
            Page.extendedKeys = true;
            break;
        }
        // The same class that marks the carrier style further down, found on a device that ended
        // with the default profile 2, upgrades it to profile 9 with extended keys.
        if(Page.classExists("com.sprintpcs.util.System") && Page.deviceProfile == 2)
        {
            Page.deviceProfile = 9;
            Page.extendedKeys = true;
        }
        // Per-model adjustments for platform 0, keyed mostly on platform-string prefixes and
        // screen size. Several models share the same set of limitedIcons, skipBenchmark and
        // leaveFullScreenForInput flags.
        if(Page.platform == 0)
        {
            // Widths below 176 get the compact layout. A width of exactly 176 gets extra memory,
            // extended keys and a scroll step of 150.
            if(i < 176)
                Page.compactLayout = true;
            if(i == 176)
            {
                Page.extraMemory = true;
                Page.extendedKeys = true;
                Page.scrollStep = 150;
            }
            if(i == 240 && j == 248 && flag1)
                Page.skipImageProbe = true;
            if(s1.indexOf("3220") >= 0)
                Page.slowDevice = true;
            if(s1.startsWith("") && Page.compareVersion(s1, "") <= 0 || s1.startsWith("") && Page.compareVersion(s1, "/04.60") <= 0 || s1.startsWith("") && Page.compareVersion(s1, "") <= 0 || s1.startsWith("") && Page.compareVersion(s1, "") <= 0)
                Page.softKeyDebounce = true;
            if(s1.startsWith("nokia3230/"))
                Page.leaveFullScreenForInput = true;
            if(s1.startsWith("nokia6260/"))
            {
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia6280/"))
                Page.mediaQuirk = true;
            if(s1.startsWith("nokia6600/"))
            {
                Page.leaveFullScreenForInput = true;
                Page.recreateInputBox = true;
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia6620/"))
            {
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia6630/"))
            {
                Page.alertAfterInput = true;
                Page.mediaQuirk = true;
                // Models for which compareVersion reports an older firmware than this suffix lose
                // file API access.
                if(Page.compareVersion(s1, "/6.03.40") < 0)
                    Page.fileApiAvailable = false;
            }
            if(s1.startsWith("nokia6670/"))
            {
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia6680/"))
                Page.nokia6680Quirk = true;
            if(s1.startsWith("nokia7610/"))
            {
                Page.leaveFullScreenForInput = true;
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia7710/"))
            {
                Page.leaveFullScreenForInput = true;
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
            }
            if(s1.startsWith("nokia9300/") || s1.startsWith(""))
            {
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
                Page.communicatorLayout = true;
            }
            if(s1.startsWith("nokia9500/"))
            {
                Page.limitedIcons = true;
                Page.skipBenchmark = true;
                Page.communicatorLayout = true;
            }
            if(s1.startsWith(""))
                Page.communicatorLayout = true;
            Page.keyRemapFrom = "";
            Page.keyRemapTo = "";
        }
        // Platform 3 refinements: compact layout at 176 pixels wide or less, full-screen and
        // exit-command behaviour for some models, and a text-size cap of 2475 when one messaging
        // class exists without the multimedia class.
        if(Page.platform == 3)
        {
            if(i <= 176)
                Page.compactLayout = true;
            if(s1.indexOf("") >= 0 || s1.indexOf("") >= 0 || s1.indexOf("") >= 0)
            {
                Page.sonyBackKeyQuirk = true;
                if(s1.indexOf("") < 0)
                    Page.backAsItemCommand = true;
            }
            if(s1.indexOf("") >= 0)
            {
                Page.avoidFullScreen = true;
                Page.exitCommandOnScreens = true;
                Page.skipBenchmark = true;
            }
            if(s1.indexOf("symbian") >= 0)
            {
                Page.exitCommandOnScreens = true;
                Page.skipBenchmark = true;
            }
            if(Page.classExists("javax.wireless.messaging.MultipartMessage") && !Page.classExists("javax.microedition.amms.GlobalManager"))
                Page.maxTextSize = 2475;
            if(s1.startsWith("sonyericssonp1") || s1.startsWith("sonyericssonm600"))
            {
                Page.keyRemapFrom = "";
                Page.keyRemapTo = "";
            }
            if(i <= 176)
                Page.rgbImageWarmup = true;
        }
        if(Page.platform == 1)
        {
            // Platform 1 keeps the file API only when neither read nor write permission is denied
            // (checkPermission returned non-zero). It also acts on key release, caps text input at
            // 1024 characters and sets requestLimit to 290.
            Page.fileApiAvailable = Page.fileApiAvailable && Page.fileReadPermission != 0 && Page.fileWritePermission != 0;
            Page.actOnKeyRelease = true;
            Page.maxTextSize = 1024;
            Page.requestLimit = 290;
            if(i <= 176)
                Page.narrowScreen = true;
            // Screens 240 or more pixels wide use a square rotation buffer. In landscape, paint
            // then rotates the canvas in strips instead of as one image.
            if(i >= 240)
                Page.squareRotationBuffer = true;
            if(s1.indexOf("symbian") >= 0)
            {
                Page.exitCommandOnScreens = true;
                Page.skipBenchmark = true;
            }
            if(flag)
            {
                Page.alphaSupported = false;
                Page.useAltIcons = false;
                Page.keyRemapFrom = "";
                Page.keyRemapTo = "";
            }
            // An extra class probe identifies a sub-family of platform 1 that gets a reduced
            // feature set: fixed screen size, limited graphics, no benchmark, slow images, no bold
            // fonts and its own image and network handling.
            if(Page.classExists("com.mot.iden.multimedia.Lighting"))
            {
                Page.fixedSizeScreen = true;
                Page.limitedGraphics = true;
                Page.skipBenchmark = true;
                Page.slowImages = true;
                Page.paintQuirk = true;
                Page.noBoldFonts = true;
                Page.idenImages = true;
                Page.idenNetwork = true;
            }
        }
        // Platform 4 flags are chosen by exact screen size, colour count and alpha levels. For
        // example, a 240x279 screen with 65536 colours, 256 alpha levels and the configuration
        // match sets the tall-screen quirk.
        if(Page.platform == 4)
        {
            if(s2.startsWith(""))
            {
                Page.qwertyKeypad = true;
                Page.touchMode = 2;
            }
            if(s1.equals("") && alphaLevels == 2 && flag1 && i == 240 && j == 286 && k == 65536)
            {
                Page.samsungWideQuirk = true;
                Page.maxTextSize = 256;
            }
            if(i == 240 && j == 279 && k == 65536 && alphaLevels == 256 && flag1)
                Page.samsungTallQuirk = true;
            if(i <= 176 && alphaLevels == 2)
                Page.samsungSmallQuirk = true;
            Page.samsungDevice = true;
            if(i == 320 && j == 186 && k == 65536 && alphaLevels == 65536)
                Page.wideScreenQuirk = true;
            Page.limitedGraphics = true;
            if(i == 128 && j == 144 || i == 176 && j == 204 || i == 220 && j == 160)
                Page.fixedSizeScreen = true;
            Page.squareRotationBuffer = true;
            if(s1.startsWith("") || Page.userAgentOverride != null && (Page.userAgentOverride.indexOf("") != -1 || Page.userAgentOverride.indexOf("") != -1))
                Page.fileApiAvailable = false;
        }
        if(s1.indexOf("") >= 0 || s1.indexOf("") >= 0)
        {
            Page.skipImageProbe = true;
            Page.platform = 2;
        } else
        if(Page.platform == 2)
        {
            // Platform 2 repaints slowly and needs manual double buffering, so paint draws into
            // offscreenImage and copies it to the screen afterwards.
            Page.slowRepaint = true;
            Page.paintQuirk = true;
            Page.skipBenchmark = true;
            Page.nativeKeyRepeat = true;
            Page.manualDoubleBuffer = true;
            if(i < 176)
                Page.compactLayout = true;
            if(s1.indexOf("") >= 0)
                Page.fullRepaint = true;
            if(s1.indexOf("") >= 0 || s1.indexOf("") >= 0)
                Page.keyQuirk = true;
            if(s1.indexOf("") >= 0 || s1.indexOf("") >= 0 || s1.indexOf("") >= 0 || s1.indexOf("") >= 0)
                Page.limitedRendering = true;
        }
        if(Page.platform == 8 && s1.startsWith(""))
        {
            Page.actOnKeyRelease = true;
            Page.nativeCommands = true;
        }
        // Platform 6 repaints through a scheduled task with a 2000 ms paint interval and a
        // 79-pixel scroll step. It falls back to manual double buffering only when the device does
        // not double-buffer the canvas.
        if(Page.platform == 6)
        {
            Page.nativeKeyRepeat = true;
            Page.penDevice = true;
            Page.repaintViaTask = true;
            Page.paintInterval = 2000;
            Page.wideScreenQuirk = true;
            Page.limitedRendering = true;
            Page.narrowScreen = true;
            Page.palmDevice = true;
            Page.slowDevice = true;
            Page.scrollStep = 79;
            if(!isDoubleBuffered())
                Page.manualDoubleBuffer = true;
        }
        // Platform 7 uses native LCDUI commands instead of the drawn soft-key bar. It also sets
        // flag2, which later suppresses the SMS capability probe.
        if(Page.platform == 7)
        {
            Page.keyRemapFrom = "";
            Page.keyRemapTo = "";
            Page.blackBerry = true;
            Page.nativeCommands = true;
            Page.repaintViaTask = true;
            Page.limitedRendering = true;
            flag2 = true;
        }
        // Generic devices (platform -1) get runtime-specific tweaks keyed on exact platform
        // strings and screen sizes.
        if(Page.platform == -1)
        {
            if(s1.startsWith(""))
                Page.nativeCommands = true;
            if(s1.startsWith("windows ce"))
            {
                Page.skipImageProbe = true;
                if(!hasPointerEvents() || s1.indexOf("palm treo 700w") >= 0)
                    Page.nativeCommands = true;
                Page.penDevice = true;
            }
            if(flag)
            {
                Page.actOnKeyRelease = true;
                if(s1.equals("") && i == 320 && j == 186 || i == 240 && j == 268)
                {
                    // If small bold text is no wider than plain text, the device is taken to
                    // ignore the bold style, so bold fonts are disabled and the plain face fills
                    // both font slots.
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    if(font1.stringWidth(Page.text(7)) <= font.stringWidth(Page.text(7)))
                        Page.noBoldFonts = true;
                }
            } else
            if(s1.equals(""))
            {
                Page.skipImageProbe = true;
                if(i == 128 && j == 129)
                    Page.skipFirstCommand = true;
            }
            if(s1.equals("jbed"))
            {
                Page.jbedDevice = true;
                Page.sprintStyle = true;
                // skipFirstCommand makes showTextInput set ignoreNextCommand, so commandAction
                // drops the first command delivered after a text box opens.
                if(i == 128 && (j == 110 || j == 142))
                    Page.skipFirstCommand = true;
            }
            if(s1.equals("jbed-fastdac"))
            {
                Page.nativeCommands = true;
                Page.skipImageProbe = true;
                Page.maxTextSize = 260;
            }
            if(s1.equals("intent jte"))
            {
                if(!hasPointerEvents())
                    Page.nativeCommands = true;
                Page.intentDevice = true;
            }
            // This exact configuration is treated as a touch device, even when the canvas did not
            // report pointer events.
            if(s1.equals("jbed-fastbcc") && i == 240 && j == 325 && k == 65536 && alphaLevels == 256 && flag1)
            {
                Page.touchMode = 2;
                Page.pointerSupported = true;
                Page.pointerMotionSupported = true;
            }
            if(Page.userAgentOverride != null && Page.userAgentOverride.toLowerCase().indexOf("") >= 0)
                Page.squareRotationBuffer = false;
            else
                Page.squareRotationBuffer = true;
            if(s1.startsWith("maui") || s1.startsWith(""))
                Page.limitedRendering = true;
        }
        // Either the carrier class or the profile string marks the carrier style. flag2 then
        // suppresses the SMS probe below.
        if(Page.classExists("com.sprintpcs.util.System") || s3 != null && s3.indexOf("SPRINTPCS-1.0") >= 0)
        {
            Page.sprintStyle = true;
            flag2 = true;
            if(Page.platform == -1)
            {
                if(i == 176 && (j == 177 || j == 182) || i == 128 && j == 136)
                    Page.actOnKeyRelease = true;
                if(i == 176 && j == 185 && k == 65536 && alphaLevels == 256)
                    Page.useAltIcons = false;
                if(hasRepeatEvents() && alphaLevels == 256)
                    Page.nativeKeyRepeat = true;
            }
        }
        // SMS support requires both messaging classes. It is probed only when neither platform 7
        // nor the carrier check above set flag2.
        if(!flag2)
            Page.smsSupported = Page.classExists("javax.wireless.messaging.MessageConnection") && Page.classExists("javax.wireless.messaging.TextMessage");
        // These two user-agent prefixes are marked as having the sprite bug directly and skip the
        // pixel test.
        if(Page.userAgentOverride != null && (Page.userAgentOverride.startsWith("Samsung-SPHA900") || Page.userAgentOverride.startsWith("Samsung-SPHA920")))
        {
            Page.knownSpriteBug = true;
        } else
        {
            // Paints a transformed sprite and checks the result to detect faulty Sprite transforms
            Image image = Image.createImage(10, 20);
            Graphics g = image.getGraphics();
            final Image image1 = Image.createImage(10, 10);
            Sprite sprite = new Sprite(image1);
            Graphics graphics = image1.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(g);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(g);
            int ai[] = new int[1];
            // Only pixel (9,19) is sampled, the bottom-right corner of the second 10x10 area,
            // drawn at y 10.
            image.getRGB(ai, 0, 1, 9, 19, 1, 1);
            if((ai[0] & 0xffffff) != 0)
                Page.limitedRendering = true;
        }
        // Device flags are final at this point; applyDeviceSettings and prepareResources run only
        // after every probe above has set them.
        Page.applyDeviceSettings();
        Page.prepareResources();
        if(Page.fileApiAvailable)
            try
            {
                // Any Throwable from constructing the file engine turns the file API off. Code
                // that reads engine, such as drawSoftKeyBar, checks fileApiAvailable first.
                engine = new FileTransfer();
            }
            catch(Throwable throwable)
            {
                Page.fileApiAvailable = false;
            }
        // Parts are joined with a space only when they are non-empty, so an empty productBuild
        // adds neither a space nor a build.
        versionString = Page.productName + " hifi" + 
            (Page.productVersion.length() <= 0 ? "" : " ") + 
            Page.productVersion + 
            (Page.productBuild.length() <= 0 ? "" : " ") + 
            Page.productBuild + 
            "";
        userAgent = Page.productName + "/4.1.13907/hifi/" + Page.productVersion + "/" + Page.productBuild;
        pointerActive = Page.pointerSupported;
        // Style used for the odd "bold" font slots. When bold was found useless it is plain, so
        // slots 1, 3 and 5 equal slots 0, 2 and 4.
        int l = !Page.noBoldFonts ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        // Six fonts in pairs: 0/1 small, 2/3 medium, 4/5 large, with the even slot plain and the
        // odd slot bold.
        Page.fonts = new Font[6];
        Page.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Page.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, l, Font.SIZE_SMALL);
        Page.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Page.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, l, Font.SIZE_MEDIUM);
        Page.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Page.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, l, Font.SIZE_LARGE);
        // Full-screen mode leaves room for the drawn soft-key bar. Devices that avoid full screen
        // or use native commands keep the system chrome.
        if(!Page.avoidFullScreen && !Page.nativeCommands)
            setFullScreenMode(true);
        // The thread starts last because run() reads the fields and device flags set above.
        Browser.display.setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * True only before the home page has been visited and only when a non-empty launch URL is
     * configured. paint and run use it to decide whether startup also loads that URL.
     */
    private static boolean hasStartUrl()
    {
        return !Page.homeVisited && Page.launchUrl != null && Page.launchUrl.length() > 0;
    }

    /**
     * Reloads the page that shows the internal URL with id i. When flag is false, a page with a
     * request still pending is left alone. Returns whether a reload was started.
     */
    public static boolean refreshPage(int i, boolean flag)
    {
        Page page = findPageByUrl(Page.internalUrl(i));
        if(page != null && (flag || page.pendingRequest == null))
        {
            page.reloadRequested = true;
            page.reload();
            return true;
        }
        return false;
    }

    /**
     * Formats the current time into clockText, which paint draws in the title bar. In 24-hour mode
     * 9:05 becomes 09:05. Otherwise hours 12 to 23 lose 12 and hour 0 shows as 12, so 13:05 gives
     * 1:05 and 0:07 gives 12:07.
     */
    public static void showClock()
    {
        Calendar calendar = Page.calendar(true);
        int i = calendar.get(Calendar.HOUR_OF_DAY);
        int j = calendar.get(Calendar.MINUTE);
        if(Page.clock24h)
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append(i >= 10 ? "" : "0").append(i).append(":").append(j >= 10 ? "" : "0").append(j);
            clockText = stringbuffer.toString();
            return;
        }
        boolean flag = true;
        if(i >= 12)
        {
            flag = false;
            i -= 12;
        }
        StringBuffer stringbuffer1 = new StringBuffer();
        clockText = stringbuffer1.append(i != 0 ? "" + i : "" + 12).append(":").append(j >= 10 ? "" : "0").append(j).append(flag ? "" : "").toString();
    }

    /**
     * Centres a label vertically in the soft-key bar: the bar middle minus half of the font height
     * plus the per-font correction that buildSoftKeyLabels stores in fontMetrics. With
     * canvasHeight 320, barHeight 18, font height 14 and correction 2, y = 320 - 9 - 1 - 8 = 302.
     */
    private static void drawSoftKeyLabel(Graphics g, int i, String s, int j, int k)
    {
        Page.drawString(g, i, s, j, canvasHeight - (barHeight >> 1) - 1 - (Page.fontHeight(i) + Page.fontMetrics[i + 6] >> 1), k);
    }

    /**
     * True when the base page has a document whose source URL lacks this internal prefix.
     * drawSoftKeyBar and paint then replace the label of left command 21.
     */
    private static boolean isRegularPage()
    {
        Page page = findPage(1);
        if(page != null && page.document != null)
        {
            String s = page.document.sourceUrl();
            if(s == null || !s.startsWith("myopera:///b/g/"))
                return true;
        }
        return false;
    }

    /**
     * Frees memory in two steps. For mode i of 2 or more, or a negative mode, it collects every
     * cached document not currently displayed, from cachedEntries and every page history. Mode 2
     * or more evicts all of them; a negative mode evicts only the five least recently used and
     * trims the rest to level j+1. Modes 0 and 1 skip that step. Every page is then trimmed to
     * level j, and a level of 1 or more invalidates layout.
     */
    private static void releaseMemory(int i, int j)
    {
        try
        {
            if(i >= 2 || i < 0)
            {
                Vector vector = new Vector();
                Vector vector1 = new Vector();
                for(int k = cachedEntries.size() - 1; k >= 0; k--)
                    collectCached(i, vector, vector1, (Object[])cachedEntries.elementAt(k));
    
                for(int l = 0; l < screenStack.size(); l++)
                {
                    Page page = (Page)screenStack.elementAt(l);
                    for(int i2 = page.history.size() - 1; i2 >= 0; i2--)
                        collectCached(i, vector, vector1, (Object[])page.history.elementAt(i2));
    
                }
    
                // Entries whose document was chosen for eviction have their images dropped at
                // level 2 and lose slot 8; the others keep the document, with images dropped at
                // level j+1. For example, releaseMemoryLevel(0) gives mode -1 and j 0, so the five
                // oldest are evicted and the rest dropped at level 1.
                for(int j2 = vector1.size() - 1; j2 >= 0; j2--)
                {
                    Object aobj[] = (Object[])vector1.elementAt(j2);
                    Document document = (Document)aobj[8];
                    if(vector.contains(document))
                    {
                        document.dropImages(2);
                        aobj[8] = null;
                    } else
                    {
                        document.dropImages(j + 1);
                    }
                }
    
            }
            for(int i4 = screenStack.size(); i4-- > 0;)
                ((Page)screenStack.elementAt(i4)).trimMemory(j);

            if(j >= 1)
                Page.invalidateLayout(null);
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            // On OutOfMemoryError the selective pass is abandoned. Every cache or history slot
            // whose document is not its page's live document is cleared outright, so the collector
            // can reclaim it.
            for(int k1 = 0; k1 < cachedEntries.size(); k1++)
            {
                Object aobj1[] = (Object[])cachedEntries.elementAt(k1);
                Document document1 = (Document)aobj1[8];
                if(document1 != null && document1.page.document != document1)
                    aobj1[8] = null;
            }

            for(int l1 = 0; l1 < screenStack.size(); l1++)
            {
                Page page1 = (Page)screenStack.elementAt(l1);
                for(int j3 = 0; j3 < page1.history.size(); j3++)
                {
                    Object aobj3[] = (Object[])page1.history.elementAt(j3);
                    Document document2 = (Document)aobj3[8];
                    if(document2 != null && document2.page.document != document2)
                        aobj3[8] = null;
                }

            }

        }
        // Runs after either path, so freed documents and images are reclaimed at once.
        System.gc();
    }

    /**
     * Clears the cached document of every cache entry and of every history entry of the bottom
     * page. screenStack must be non-empty, because firstElement throws on an empty Vector.
     */
    public static void clearCachedFlags()
    {
        for(int i = 0; i < cachedEntries.size(); i++)
        {
            Object aobj[] = (Object[])cachedEntries.elementAt(i);
            aobj[8] = null;
        }

        Page page = (Page)screenStack.firstElement();
        for(int j = 0; j < page.history.size(); j++)
        {
            Object aobj1[] = (Object[])page.history.elementAt(j);
            aobj1[8] = null;
        }

    }

    // Collects documents held by cache entries; for a negative mode only the five least recently used are kept
    private static void collectCached(int i, Vector vector, Vector vector1, Object aobj[])
    {
        Document document = (Document)aobj[8];
        // Entries with no document, entries already seen and documents still shown by their page
        // are skipped, so the live page never loses its content.
        if(document == null || vector1.contains(aobj) || document.page.document == document)
            return;
        vector1.addElement(aobj);
        // Several entries can share a document. The entry is still recorded in vector1 so it gets
        // updated later, but the document is listed only once.
        if(vector.contains(document))
            return;
        // In negative mode, vector stays sorted by ascending lastAccess. The document is inserted
        // before the first newer one, and if that makes six, the newest is dropped. For example,
        // with accesses 1, 3, 5, 7 and 9 held, inserting 4 gives 1, 3, 4, 5, 7, 9, and 9 is
        // removed.
        if(i < 0)
        {
            int j;
            for(j = 0; j < vector.size(); j++)
            {
                Document document1 = (Document)vector.elementAt(j);
                if(document1.lastAccess > document.lastAccess)
                    break;
            }

            vector.insertElementAt(document, j);
            if(vector.size() > 5)
                vector.removeElementAt(vector.size() - 1);
        } else
        {
            vector.addElement(document);
        }
    }

    /**
     * Pushes a new page of type i, owned by page, onto the stack, so it becomes the target of
     * input. It is loaded and laid out before the repaint, which goes through the paint task when
     * repaintViaTask is set.
     */
    public final void openPage(String s, String s1, int i, Page page)
    {
        Page page1 = new Page(i, page);
        screenStack.addElement(page1);
        page1.load(s, null, s1);
        page1.layout();
        if(Page.repaintViaTask)
            BrowserTask.schedulePaint();
        else
            repaint();
    }

    /**
     * Moves the trimmed URL to the end of the recent list and opens it. Blank input is ignored and
     * duplicates are removed first. When the list already holds more than 30 entries the oldest is
     * dropped, so it never exceeds 31.
     */
    public final void addRecentUrl(String s)
    {
        String s2 = s.trim();
        if(s2.equals("") || s2.length() <= 0)
            return;
        if(recentUrls.contains(s2))
            recentUrls.removeElement(s2);
        if(recentUrls.size() > 30)
            recentUrls.removeElement(recentUrls.firstElement());
        recentUrls.addElement(s2);
        openUrl("" + s2);
    }

    /**
     * Shows the address box with its commands. Unless the device needs a fresh TextBox each time,
     * the commands are removed before being added again, so repeated calls do not stack
     * duplicates. The recent-list command appears only when recentUrls is non-empty, and the
     * copy-URL command only when the base page shows a non-internal URL.
     */
    public final void showInputBox(String s)
    {
        // Some devices cannot show a text box over a full-screen canvas. commandAction turns full
        // screen back on when the display returns to the canvas.
        if(Page.leaveFullScreenForInput)
            setFullScreenMode(false);
        if(Page.recreateInputBox)
            inputBox = createInputBox();
        else
        {
            inputBox.removeCommand(commands[9]);
            inputBox.removeCommand(commands[10]);
            inputBox.removeCommand(commands[15]);
            inputBox.removeCommand(commands[18]);
            inputBox.removeCommand(commands[14]);
            inputBox.removeCommand(commands[11]);
        }
        inputBox.addCommand(commands[9]);
        inputBox.addCommand(commands[10]);
        inputBox.addCommand(commands[11]);
        if(recentUrls.size() > 0)
            inputBox.addCommand(commands[15]);
        if(Page.internalPageId(findPage(1).document.url) == -1)
            inputBox.addCommand(commands[18]);
        addExitCommand(inputBox);
        inputBox.setCommandListener(this);
        // A null argument clears the box instead of keeping the previous text.
        if(s == null)
            inputBox.setString("");
        else
            inputBox.setString(s);
        Browser.display.setCurrent(inputBox);
    }

    private static void addExitCommand(Screen screen)
    {
        if(screen != null && Page.exitCommandOnScreens)
            screen.addCommand(commands[14]);
    }

    /**
     * Prefers a 400-character URL box without predictive input. Devices that reject those
     * constraints or that size throw IllegalArgumentException and get a 200-character unrestricted
     * box instead.
     */
    private static TextBox createInputBox()
    {
        try
        {
            return new TextBox(Page.text(39), "", 400, TextField.URL | TextField.NON_PREDICTIVE);
        }
        catch(IllegalArgumentException _ex)
        {
            return new TextBox(Page.text(39), "", 200, TextField.ANY);
        }
    }

    /**
     * Maps canvas commands to the URL that performs them. A "menu:" or "dialog:" prefix tells how
     * the internal page opens, and pointerPressed fires "menu:" commands as soon as they are
     * pressed. Several commands share a target, such as 9 and 36. Unmapped commands return null,
     * which loadPage ignores unless a start URL is queued.
     */
    private static String commandToUrl(Command command)
    {
        if(command == commands[0])
            return "menu:" + Page.internalUrl(66);
        if(command == commands[11])
            return "dialog:" + Page.internalUrl(32);
        if(command == commands[2])
            return "menu:" + Page.internalUrl(68);
        if(command == commands[42])
            return "menu:" + Page.internalUrl(146);
        if(command == commands[30])
            return "menu:" + Page.internalUrl(55);
        if(command == commands[4])
            return Page.internalUrl(81);
        if(command == commands[3])
            return Page.internalUrl(110);
        if(command == commands[9] || command == commands[36])
            return Page.internalUrl(113);
        if(command == commands[10] || command == commands[41])
            return Page.internalUrl(114);
        if(command == commands[1] || command == commands[29])
            return Page.internalUrl(115);
        if(command == commands[7])
            return Page.internalUrl(116);
        if(command == commands[5])
            return Page.internalUrl(121);
        if(command == commands[6])
            return Page.internalUrl(122);
        if(command == commands[12] || command == commands[38])
            return Page.internalUrl(117);
        if(command == commands[13])
            return Page.homeUrl;
        if(command == commands[20])
            return Page.internalUrl(92);
        if(command == commands[22])
            return Page.internalUrl(96);
        if(command == commands[8])
            return Page.internalUrl(93);
        if(command == commands[21])
            return Page.internalUrl(94);
        if(command == commands[17])
            return Page.internalUrl(83);
        if(command == commands[37])
            return "openp:http://www.operamini.com/help/faq/#signed";
        if(command == commands[27])
            return Page.internalUrl(59);
        if(command == commands[24])
            return Page.internalUrl(51);
        if(command == commands[25])
            return "menu:" + Page.internalUrl(128);
        if(command == commands[26])
            return Page.internalUrl(132);
        if(command == commands[40])
            return Page.internalUrl(145);
        else
            return null;
    }

    /**
     * For http templates the data is URL-encoded before it is substituted into the template; other
     * schemes get it verbatim.
     */
    public final void openUrlWithData(String s, String s1)
    {
        if(s.startsWith("http://"))
            s1 = Page.urlEncode(s1, true);
        openUrl("" + Page.substitute(s, "", s1));
    }

    /**
     * Builds the right soft-key icon, the status icons, the scrollbar pieces and the type icons
     * from packed resources. Status and type icons are static and load only once. The soft-key
     * icon is rebuilt on every call because its size depends on barHeight and its tint on
     * gradientColors, so buildSoftKeyLabels must run first.
     */
    public final void loadIcons()
    {
        byte abyte0[] = Page.resourceBytes(8);
        Object aobj[] = new Object[3];
        Page.decodeImage(abyte0, 0, abyte0.length, 256, aobj);
        // Short bars cannot fit the icon, so its RGB data is scaled to 12 rows and the width is
        // recomputed from the pixel count: 120 values give 120 / 12 = 10 pixels.
        if(barHeight < 18)
        {
            aobj[0] = Page.scaleRgb((int[])aobj[0], ((Integer)aobj[1]).intValue(), ((Integer)aobj[2]).intValue(), 12, 1, true);
            aobj[1] = new Integer(((int[])aobj[0]).length / 12);
            aobj[2] = new Integer(12);
        }
        rightSoftIcon = Image.createRGBImage((int[])aobj[0], ((Integer)aobj[1]).intValue(), ((Integer)aobj[2]).intValue(), true);
        // Centres the icon in the bar, less one pixel: bar 18 and icon 12 give (18 - 12) / 2 - 1 =
        // 2.
        rightSoftIconOffsetY = (barHeight - rightSoftIcon.getHeight() >> 1) - 1;
        // drawSoftKeyBar draws the tinted copy when the right key is not highlighted, and the
        // plain icon when it is.
        rightSoftIconTinted = Page.tintImage(aobj, gradientColors, -rightSoftIconOffsetY);
        if(Document.statusIcons == null)
        {
            Document.statusIcons = new Image[4];
            Image image = Page.loadImage(2);
            if(image != null)
            {
                // Image 2 is a vertical strip holding four 11x10 status icons at y 0, 10, 20 and
                // 30, then 4-pixel scrollbar pieces at y 40 and 44. The scrollbar pieces are cut
                // only when alpha is supported.
                Document.statusIcons[0] = Page.cropImage(image, 0, 0, 11, 10, Sprite.TRANS_NONE);
                Document.statusIcons[1] = Page.cropImage(image, 0, 10, 11, 10, Sprite.TRANS_NONE);
                Document.statusIcons[2] = Page.cropImage(image, 0, 20, 11, 10, Sprite.TRANS_NONE);
                Document.statusIcons[3] = Page.cropImage(image, 0, 30, 11, 10, Sprite.TRANS_NONE);
                if(Page.alphaSupported)
                {
                    scrollUpImage = Page.cropImage(image, 0, 40, 4, 4, Sprite.TRANS_NONE);
                    scrollTrackMiddle = Page.cropImage(image, 4, 40, 4, 4, Sprite.TRANS_NONE);
                    scrollTrackStart = Page.cropImage(image, 0, 44, 4, 4, Sprite.TRANS_NONE);
                    scrollTrackEnd = Page.cropImage(image, 4, 44, 1, 4, Sprite.TRANS_NONE);
                    // The thumb reuses the 1x4 track-end slice rotated by 270 degrees, which gives
                    // a 4x1 piece.
                    scrollThumbImage = Page.cropImage(image, 4, 44, 1, 4, Sprite.TRANS_ROT270);
                }
            }
        }
        if(Document.typeIcons == null)
        {
            Document.typeIcons = new Image[6];
            if(Page.useAltIcons)
            {
                // The alternate set has six icons. Only five load when icons are limited or exit
                // commands appear on screens, so the last slot stays null.
                int count = !Page.limitedIcons && !Page.exitCommandOnScreens ? 6 : 5;
                for(int i = 0; i < count; i++)
                    Document.typeIcons[i] = Page.loadImage(70 + i);

            } else
            {
                for(int j = 0; j < 5; j++)
                    Document.typeIcons[j] = Page.loadImage(76 + j);

            }
        }
        // The raw bytes of resource 3 are loaded once and then kept in the static field.
        if(iconBytes == null)
            iconBytes = Page.resourceBytes(3);
    }

    /**
     * Measures soft-key labels to derive the bar geometry, loads the skin image for palette and
     * gradients, then lays out every page again. It reads labels of commands 0 to 14, so run()
     * must create the commands before calling it.
     */
    public final void buildSoftKeyLabels()
    {
        Page.fontBaselines[Page.fontIndex(0)] = -128;
        Page.fontMetrics[Page.fontIndex(0)] = -128;
        Page.fontBaselines[Page.fontIndex(1)] = -128;
        Page.fontMetrics[Page.fontIndex(1)] = -128;
        for(int i = 0; i <= 14; i++)
        {
            Page.measureLabel(Page.fontIndex(0), commands[i].getLabel());
            Page.measureLabel(Page.fontIndex(1), commands[i].getLabel());
        }

        for(int j = 20; j <= 23; j++)
        {
            Page.measureLabel(Page.fontIndex(0), Page.text(j));
            Page.measureLabel(Page.fontIndex(1), Page.text(j));
        }

        // The label-specific results are saved in slots 6 and 7. Slots 0 to 5 are then measured
        // again on their own and subtracted, leaving only the extra room that soft-key labels need
        // beyond each font's base value; drawSoftKeyLabel adds that correction.
        Page.fontMetrics[6] = Page.fontMetrics[Page.fontIndex(0)];
        Page.fontMetrics[7] = Page.fontMetrics[Page.fontIndex(1)];
        Page.fontBaselines[6] = Page.fontBaselines[Page.fontIndex(0)];
        Page.fontBaselines[7] = Page.fontBaselines[Page.fontIndex(1)];
        for(int k = 0; k < 6; k++)
        {
            Page.fontBaselines[k] = -128;
            Page.fontMetrics[k] = -128;
            Page.measureLabel(k, "");
        }

        Page.fontMetrics[6] -= Page.fontMetrics[Page.fontIndex(0)];
        Page.fontMetrics[7] -= Page.fontMetrics[Page.fontIndex(1)];
        Page.fontBaselines[6] -= Page.fontBaselines[Page.fontIndex(0)];
        Page.fontBaselines[7] -= Page.fontBaselines[Page.fontIndex(1)];
        // Bar height is the taller of the two soft-key line heights plus 3. Pointer devices other
        // than platform 6 add 4, or 10 with a QWERTY keypad. The floor is 18 once the height
        // reaches 16, else 14: line height 13 gives 16, or 20 with a pointer, while line height 10
        // gives 13, raised to 14.
        barHeight = Math.max(Page.lineHeight(0), Page.lineHeight(1)) + 3;
        titleBarHeight = Math.max(10, Page.fontHeight(1)) + 3;
        if(Page.pointerSupported && Page.platform != 6)
            barHeight += 4 + (Page.qwertyKeypad ? 6 : 0);
        barHeight = Math.max(barHeight, barHeight >= 16 ? 18 : 14);
        paletteColors = new int[42];
        gradientColors = new int[titleBarHeight];
        // The skin comes from a named resource or, failing that, from built-in image 67. If
        // neither loads, menuIcon stays null and the palette keeps its zero entries.
        Image image = Page.loadImageResource("/s.png");
        if(image == null)
            image = Page.loadImage(67);
        if(image != null)
        {
            // Row 21 of the skin supplies 42 palette colours. The rest of the code indexes
            // paletteColors by position, for example 1 and 2 for soft-key text and 26 for the bar
            // border.
            image.getRGB(paletteColors, 0, 42, 0, 21, 42, 1);
            for(int l = 0; l < 42; l++)
                paletteColors[l] = paletteColors[l] & ~0;

            // The security and battery icons are cut only when the skin extends past x 62 or x 82
            // respectively. Otherwise they stay null.
            if(image.getWidth() > 62)
                securityIcon = Page.scaleImage(Image.createImage(image, 62, 0, 20, 22, Sprite.TRANS_NONE), 1, titleBarHeight, 1, false);
            if(image.getWidth() > 82)
                batteryIcon = Page.scaleImage(Image.createImage(image, 82, 0, 20, 22, Sprite.TRANS_NONE), 1, titleBarHeight, 1, false);
            homeIcon = Page.scaleImage(Image.createImage(image, 42, 0, 20, 20, Sprite.TRANS_NONE), 0, barHeight - 1, 1, false);
            // The 42x22 gradient block is scaled to titleBarHeight rows. Its first column becomes
            // gradientColors, one colour per row of the title bar and the soft-key bar background.
            image = Page.scaleImage(Image.createImage(image, 0, 0, 42, 22, Sprite.TRANS_NONE), 1, titleBarHeight, 1, false);
            Image image1 = Image.createImage(image, 0, 0, 1, titleBarHeight, Sprite.TRANS_NONE);
            image1.getRGB(gradientColors, 0, 1, 0, 0, 1, titleBarHeight);
        }
        menuIcon = image;
        Page.palette = paletteColors;
        // Title-bar icons are at most 16 pixels and 4 less than the bar, so a 15-pixel bar gives
        // 11.
        titleIconSize = Math.min(16, titleBarHeight - 4);
        Page.invalidateLayout(null);
        // Page layouts depend on barHeight and titleBarHeight, so every page is laid out again.
        notifyScreens();
    }

    public final void openUrl(String s)
    {
        loadPage(s, null, null);
    }

    /**
     * Level i maps to releaseMemory mode i-1. Level 0 evicts the five oldest cached documents,
     * levels 1 and 2 only trim pages, and level 3 or more evicts every cached document.
     */
    public final void releaseMemoryLevel(int i)
    {
        releaseMemory(i - 1, i);
    }

    /**
     * Receives URLs from other applications through the content handler API. Null or internal URLs
     * are cancelled. Others open at once, or, before startup finishes, are stored in startUrl,
     * which loadPage uses on its next call. Each received request is finished, so the caller is
     * not left waiting.
     */
    public final void invocationRequestNotify(ContentHandlerServer contenthandlerserver)
    {
        Invocation invocation = contenthandlerserver.getRequest(false);
        if(invocation != null)
        {
            String s = invocation.getURL();
            if(s == null || Page.internalPageId(s) != -1)
            {
                contenthandlerserver.finish(invocation, Invocation.CANCELLED);
            } else
            {
                if(started)
                    openUrl(s);
                else
                    startUrl = s;
                contenthandlerserver.finish(invocation, Invocation.INITIATED);
            }
        }
    }

    /**
     * Repaints only the soft-key bar strip, unless the device needs full repaints, paints through
     * the task, or startup has not finished (the splash then covers everything). In landscape the
     * canvas is rotated, so the strip lies along the left edge with width barHeight and height
     * canvasWidth; in portrait it is the bottom barHeight rows.
     */
    public final void repaintRegion()
    {
        if(Page.fullRepaint)
        {
            repaint();
            return;
        }
        int i = canvasHeight - barHeight;
        int j = canvasWidth;
        int k = barHeight;
        if(Page.repaintViaTask)
        {
            BrowserTask.schedulePaint();
            return;
        }
        if(!started || suspended)
        {
            repaint();
            return;
        }
        int l = Math.max(0, 0);
        int i1 = Math.max(i, 0);
        if(Page.landscape)
            repaint(l, 0, i + k - i1, j - l);
        else
            repaint(l, i1, j - l, i + k - i1);
    }

    /**
     * In landscape the physical y becomes the logical x; mirrorForOrientation supplies the other
     * axis.
     */
    private static int landscapeAxis(int i, int j)
    {
        if(Page.landscape)
            return j;
        else
            return i;
    }

    /**
     * In landscape the logical y is the distance from the right physical edge, so a touch at (x,
     * y) maps to (y, fullWidth - x). With fullWidth 240, (200, 50) becomes (50, 40).
     */
    private static int mirrorForOrientation(int i, int j)
    {
        if(Page.landscape)
            return fullWidth - i;
        else
            return j;
    }

    /**
     * Eases from k towards j over 160 ms after start tick l, measured against animationTick from
     * paint. The fraction t*(160*(160+t) - t*t)/160^3 reaches 1 at t = 160 and is 0.625 at t = 80,
     * so motion slows towards the end. While it is still moving, it asks paint for another frame.
     * It returns j at once when animations are off, when i already equals j, or when time is up.
     */
    public static int interpolate(int i, int j, int k, int l)
    {
        if(!Page.animations)
            return j;
        int i1 = Math.max(0, animationTick - l);
        if(i == j || i1 >= 160)
        {
            return j;
        } else
        {
            repaintPending = true;
            redrawRequested = true;
            return k + (int)((long)(j - k) * i1 * (160 * (160 + i1) - i1 * i1) / 0x3e8000L);
        }
    }

    /**
     * Native repeat events are honoured only when the device flag allows them and the translated
     * key may repeat. The action itself runs later in paint, through repeatPending.
     */
    public final synchronized void keyRepeated(int i)
    {
        if(Page.busy)
            return;
        if(pointerTarget != null)
            return;
        if(Page.nativeKeyRepeat && isAllowedKey(rotateKeyForLandscape(translateKey(i))))
        {
            repeatPending = true;
            requestRepaint();
        }
    }

    /**
     * Advances software key repeat. While a key is held (repeatState 0 or more) and its time has
     * come, it sets the next repeat 40 ms later and asks paint to act. Once 20 s have passed since
     * the last repeat time, the repeat task is cancelled, and keyPressed creates a new one when
     * needed.
     */
    public final synchronized void checkKeyRepeat()
    {
        long l = System.currentTimeMillis();
        if(repeatState >= 0 && l >= nextRepeatTime)
        {
            nextRepeatTime = l + 40L;
            repeatPending = true;
            requestRepaint();
        } else
        if(l >= nextRepeatTime + 20000L)
        {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Decides which translated keys may repeat or get through while Page.busy is set. With an
     * overlay page on top, any key except fire and the left soft key qualifies, and the right soft
     * key only when its command index is 26. Otherwise only codes listed in hardKeyCodes qualify.
     */
    private static boolean isAllowedKey(int i)
    {
        if(hasActiveOverlay())
        {
            if(i == -5)
                return false;
            if(i == -6)
                return false;
            return i != -7 || rightSoftIndex == 26;
        }
        for(int j = 0; j < hardKeyCodes.length; j++)
            if(hardKeyCodes[j] == i)
                return true;

        return false;
    }

    /**
     * Filters a raw key press, then either defers its action to keyReleased (keyActsOnRelease) or
     * acts at once and arms software repeat. Any Throwable releases cached documents and drops the
     * press.
     */
    public final synchronized void keyPressed(int i)
    {
        try
        {
            Page.userActivity();
            Page.recordInput(i);
            if(Page.busy && !isAllowedKey(translateKey(i)))
                return;
            if(pointerTarget != null)
                return;
            // Debounce: a left soft press within 100 ms of the last left soft release is ignored,
            // and leftSoftBounced makes keyReleased swallow its release as well.
            if(Page.softKeyDebounce && i == -6 && lastLeftSoftRelease + 100L > System.currentTimeMillis())
            {
                leftSoftBounced = true;
                return;
            }
            if(Page.platform == -1 && i == lastKeyCode + 100)
                getKeyName(i);
        }
        catch(Throwable _ex)
        {
            releaseMemoryFor(2);
            return;
        }
        try
        {
            if(Page.intentDevice && i == 59440)
                return;
        }
        catch(Throwable throwable1)
        {
            releaseMemoryFor(2);
            return;
        }
        // Recorded so that keyReleased handles only the release of this same key.
        lastKeyCode = i;
        // On platform 3 this key switches to act-on-release for one press; keyReleased turns the
        // flag back off after handling it.
        if(i == -11 && Page.platform == 3)
            Page.actOnKeyRelease = true;
        try
        {
            int j = translateKey(i);
            j = rotateKeyForLandscape(j);
            resetRepeat();
            cancelSoftKeyTask();
            // Keys that may not repeat act on release when the device prefers that, so the press
            // only records state.
            keyActsOnRelease = Page.actOnKeyRelease && !isAllowedKey(j);
            if(keyActsOnRelease)
                return;
            checkSecretSequence(j);
            handleKeyAction(j, 0);
            if(isAllowedKey(j))
            {
                // Repeat starts after keyRepeatDelay ms. Without native repeat, a 40 ms timer task
                // is created only when none exists, so holding keys does not pile up tasks.
                repeatKey = j;
                repeatState = 0;
                nextRepeatTime = System.currentTimeMillis() + Page.keyRepeatDelay;
                if(!Page.nativeKeyRepeat && repeatTask == null)
                {
                    repeatTask = new BrowserTask(0);
                    timer.schedule(repeatTask, 40L, 40L);
                }
            }
        }
        catch(Throwable _ex)
        {
            releaseMemoryFor(2);
        }
    }

    /**
     * Finishes a pointer gesture. It first replays the final position as a drag, so the target
     * matches where the pointer lifted. It then forwards the release to a layer-2 page, or fires
     * the soft-key command if the pointer is still on it. pointerTarget is cleared last, which
     * makes a pending long press do nothing.
     */
    public final synchronized void pointerReleased(int i, int j)
    {
        Page.userActivity();
        Page.recordInput(i);
        Page.recordInput(j);
        Page.recordEvent(1);
        if(Page.busy)
            return;
        int k = landscapeAxis(i, j);
        int l = mirrorForOrientation(i, j);
        pointerDragged(i, j);
        if((pointerTarget instanceof Page) && ((Page)pointerTarget).layer == 2)
            ((Page)pointerTarget).pointerReleased(k, l);
        else
        if(findPointerTarget(k, l) == pointerTarget && (pointerTarget instanceof Command))
        {
            commandAction((Command)pointerTarget, this);
            repaintRegion();
        }
        pointerTarget = null;
    }

    /**
     * Acts on a translated key; j is the repeat count, 0 for the first press and growing with each
     * repeat run from paint. Soft keys run the command in their slot, fire runs the middle
     * command, # and * start shortcut entry on base and type-8 pages, and anything else goes to
     * the current page's keyAction.
     */
    private void handleKeyAction(int i, int j)
    {
        if(!started || suspended)
            return;
        refreshSoftKeys();
        pointerActive = false;
        if(cancelTimer != null)
        {
            cancelTimer.cancel();
            cancelTimer = null;
        }
        // On platform 3 this key always acts as the back command.
        if(Page.platform == 3 && i == -11)
        {
            commandAction(commands[4], this);
            return;
        }
        Page page = currentPage();
        page.inputMode = -1;
        if(page.hasType(1) || page.hasType(8) && i != Canvas.UP && i != Canvas.DOWN && i != Canvas.LEFT && i != Canvas.RIGHT)
        {
            // A # or * pressed earlier waits in pendingKeyCode. The next key completes the pair
            // and opens the shortcut URL built from both keys, for example # then 5.
            int k = pendingKeyCode;
            if(Page.qwertyKeypad && "".indexOf(i) != -1)
                switch(i)
                {
                case 'y':
                case 'z':
                    i = Canvas.KEY_POUND;
                    break;

                case 's':
                    i = Canvas.KEY_STAR;
                    break;

                default:
                    break;
                }
            if(k != 0)
            {
                if(Page.homeVisited && !suspended)
                {
                    String s = Page.shortcutUrl(k, i, false);
                    cancelShortcut();
                    openUrl(s);
                }
                return;
            }
            // Starts the shortcut window only on a base page, after the home page was visited,
            // while no progress shows in the bar and outside page 73 and server pages. hashKeyTask
            // is scheduled 1.5 s later.
            if(i == Canvas.KEY_POUND || i == Canvas.KEY_STAR)
            {
                if(Page.homeVisited && !suspended && !drawSoftKeyBar(null) && page.hasType(1) && Page.internalPageId(currentDocumentUrl()) != 73 && !currentDocumentUrl().startsWith("server:"))
                {
                    pendingKeyCode = i;
                    repaintRegion();
                    hashKeyTask = new BrowserTask(4);
                    timer.schedule(hashKeyTask, 1500L);
                }
                return;
            }
        }
        if(i == -6)
        {
            if(Page.nativeCommands)
                return;
            // Index 39 marks a soft key that acts as the middle command. With no middle command,
            // the key reaches the page as a fire key.
            if(leftSoftIndex == 39)
            {
                if(middleSoftIndex > -1)
                    commandAction(commands[middleSoftIndex], this);
                else
                    i = -5;
            } else
            {
                commandAction(commands[leftSoftIndex], this);
            }
        } else
        if(i == -7)
        {
            // A second right soft press within 500 ms is ignored while that key means exit (index
            // 14), so a quick double press does not quit.
            if(System.currentTimeMillis() - lastSoftKeyTime < 500L && rightSoftIndex == 14)
                return;
            lastSoftKeyTime = System.currentTimeMillis();
            if(Page.nativeCommands)
                return;
            if(rightSoftIndex == 39)
            {
                if(middleSoftIndex > -1)
                    commandAction(commands[middleSoftIndex], this);
                else
                    i = -5;
            } else
            {
                commandAction(commands[rightSoftIndex], this);
            }
        } else
        if(i == -8 && page != null && page.document != null && page.focusIndex() != -1)
        {
            // The clear key on four internal pages opens a related dialog for the focused item; on
            // page 109 only when focus is past the first item.
            String s1;
            switch(Page.internalPageId(page.document.url))
            {
            case 90:
                s1 = "dialog:" + Page.internalUrl(99);
                break;

            case 91:
                s1 = "dialog:" + Page.internalUrl(50);
                break;

            case 136: 
                s1 = "dialog:" + Page.internalUrl(139);
                break;

            case 109:
                if(page.focusIndex() > 0)
                    s1 = "dialog:" + Page.internalUrl(43);
                else
                    s1 = null;
                break;

            default:
                s1 = null;
                break;
            }
            if(s1 != null)
                openUrl(s1);
        } else
        if(i == -5)
        {
            // Fire runs the middle command unless its index is 0 or less, or 23, 29 or 31. With
            // index 28 and a left command set, the left command runs instead.
            if(middleSoftIndex > 0 && middleSoftIndex != 23 && middleSoftIndex != 29 && middleSoftIndex != 31)
            {
                if(middleSoftIndex == 28 && leftSoftIndex > -1)
                {
                    commandAction(commands[leftSoftIndex], this);
                    return;
                }
                commandAction(commands[middleSoftIndex], this);
                return;
            }
        }
        // Keys not consumed above, including soft keys turned into fire, reach the page.
        page.keyAction(i, j);
        if(Page.repaintViaTask)
        {
            BrowserTask.schedulePaint();
            return;
        } else
        {
            repaint();
            return;
        }
    }

    /**
     * Starts a pointer gesture. pressSequence increments on every press, so a long-press timer
     * left from an earlier press sees a stale number and does nothing. A press on a soft-key
     * command only highlights it until release, except menu commands, which fire immediately.
     */
    public final synchronized void pointerPressed(int i, int j)
    {
        cancelSoftKeyTask();
        resetRepeat();
        pointerActive = true;
        pressSequence++;
        Page.userActivity();
        Page.recordInput(i);
        Page.recordInput(j);
        Page.recordEvent(1);
        if(Page.busy)
            return;
        int k = landscapeAxis(i, j);
        int l = mirrorForOrientation(i, j);
        pointerTarget = findPointerTarget(k, l);
        if(pointerTarget instanceof Command)
        {
            // Menu commands act on press. The target is then set to the current page, which is not
            // a Command, so the following release cannot fire the command again.
            if(Page.hasPrefix(commandToUrl((Command)pointerTarget), "menu:"))
            {
                pointerReleased(i, j);
                pointerTarget = currentPage();
            }
            repaintRegion();
            return;
        }
        if(!(pointerTarget instanceof Page) || ((Page)pointerTarget).layer != 2)
            return;
        // Touching a page below the top closes the pages above it. Unless the touched page has
        // type 2, that ends the gesture.
        if(closePagesAbove((Page)pointerTarget) && !((Page)pointerTarget).hasType(2))
        {
            pointerTarget = null;
            return;
        }
        // Arms a one-second long-press check that captures this press's sequence number.
        timer.schedule(new TimerTask() {

            private final int sequence = pressSequence;

            public void run()
            {
                handleLongPress(sequence);
            }

        }, 1000L);
        ((Page)pointerTarget).pointerPressed(k, l);
    }

    /**
     * Runs on the timer thread. It acts only if no newer press has happened and the gesture is
     * still active.
     */
    private synchronized void handleLongPress(int i)
    {
        if(i == pressSequence && pointerTarget != null)
            ((Page)pointerTarget).longPress();
    }

    /**
     * While a layer-2 page owns the gesture, dragging onto another layer-2 page of type 2 hands
     * the gesture over to it. Otherwise, moving off the pressed soft key cancels the press and
     * removes its highlight.
     */
    public final synchronized void pointerDragged(int i, int j)
    {
        Page.userActivity();
        Page.recordInput(i);
        Page.recordInput(j);
        Page.recordEvent(1);
        if(Page.busy)
            return;
        int k = landscapeAxis(i, j);
        int l = mirrorForOrientation(i, j);
        if((pointerTarget instanceof Page) && ((Page)pointerTarget).layer == 2)
        {
            Object obj = findPointerTarget(k, l);
            if((obj instanceof Page) && ((Page)obj).layer == 2 && ((Page)obj).hasType(2))
                pointerTarget = obj;
            ((Page)pointerTarget).pointerDragged(k, l);
        } else
        if(findPointerTarget(k, l) != pointerTarget)
        {
            pointerTarget = null;
            repaintRegion();
        }
    }

    /**
     * Lays out every page again, bottom first, after geometry changes.
     */
    private static void notifyScreens()
    {
        for(int i = 0; i < screenStack.size(); i++)
            ((Page)screenStack.elementAt(i)).layout();

    }

    /**
     * Recomputes logical and physical sizes. It returns early before run has recorded a size, or
     * when nothing changed; setLandscapeMode passes -1, -1, which never matches, to force a
     * recompute. In landscape the logical width is the physical height.
     */
    public final synchronized void sizeChanged(int i, int j)
    {
        if(fullWidth == 0 || fullHeight == 0 || i == fullWidth && j == fullHeight)
            return;
        int k = getWidth();
        int l = getHeight();
        if(Page.landscape)
        {
            canvasWidth = l;
            canvasHeight = k;
        } else
        {
            canvasHeight = l;
            canvasWidth = k;
        }
        fullWidth = k;
        fullHeight = l;
        bottomShadow = null;
        topShadow = null;
        setLandscapeMode(Page.landscape);
        for(int i1 = 0; i1 < screenStack.size(); i1++)
        {
            Page page = (Page)screenStack.elementAt(i1);
            if(page.document != null)
                page.document.relayout();
        }

        notifyScreens();
        // A buffer of the wrong size is dropped and its memory charge undone at 2 bytes per pixel,
        // or 4 above 65536 colours: 240x320 gives 153600 or 307200 bytes. paint then creates a new
        // buffer at the new size.
        if(offscreenImage != null && (offscreenImage.getWidth() != canvasWidth || offscreenImage.getHeight() != canvasHeight))
        {
            int j1 = (offscreenImage.getWidth() * offscreenImage.getHeight()) << 1;
            if(Browser.display.numColors() > 65536)
                j1 <<= 1;
            Page.imageMemory -= j1;
            offscreenSprite = null;
            offscreenImage = null;
        }
        repaint();
    }

    /**
     * Handles the release of the key recorded by keyPressed and ignores releases of other keys.
     * lastKeyCode is then set to Integer.MAX_VALUE, so a second release event for the same key
     * does nothing.
     */
    public final synchronized void keyReleased(int i)
    {
        Page.userActivity();
        Page.recordInput(i);
        Page.recordEvent(8);
        if(Page.busy && !isAllowedKey(translateKey(i)))
            return;
        if(pointerTarget != null)
            return;
        // Stamps the time of each left soft release for the press debounce. A release that belongs
        // to a bounced press is swallowed and leaves the stamp at -1.
        if(Page.softKeyDebounce)
        {
            lastLeftSoftRelease = -1L;
            if(i == -6)
            {
                if(leftSoftBounced)
                {
                    leftSoftBounced = false;
                    return;
                }
                lastLeftSoftRelease = System.currentTimeMillis();
            }
            leftSoftBounced = false;
        }
        if(i != lastKeyCode)
            return;
        lastKeyCode = 0x7fffffff;
        resetRepeat();
        int j = translateKey(i);
        j = rotateKeyForLandscape(j);
        if(keyActsOnRelease)
        {
            checkSecretSequence(j);
            handleKeyAction(j, 0);
            if(j == -11 && Page.platform == 3)
                Page.actOnKeyRelease = false;
        }
    }

    /**
     * Hit-tests pages from the top down, then the soft-key bar. The left zone reaches at least a
     * third of the width and the right zone starts at most two thirds across: on a 240-pixel
     * canvas a short left label still covers up to x 80 and the right zone begins by x 160, with
     * the middle command between. Right command 12 also reserves its icon width plus 6.
     */
    private Object findPointerTarget(int i, int j)
    {
        int k = screenStack.size();
        while(k-- > 0) 
        {
            Page page = (Page)screenStack.elementAt(k);
            if(page.contains(i, j))
                return page;
        }
        refreshSoftKeys();
        if(isSoftKeyBarShown() && j > canvasHeight - barHeight)
        {
            int i1 = Page.stringWidth(1, commands[leftSoftIndex].getLabel()) + 4;
            int j1 = rightSoftIndex != 12 ? (canvasWidth - Page.stringWidth(1, commands[rightSoftIndex].getLabel())) - 4 : (canvasWidth - Page.stringWidth(1, commands[rightSoftIndex].getLabel()) - rightSoftIcon.getWidth()) - 6;
            if(i1 < canvasWidth / 3)
                i1 = canvasWidth / 3;
            if(j1 > (canvasWidth / 3) << 1)
                j1 = (canvasWidth / 3) << 1;
            if(i < i1)
                return commands[leftSoftIndex];
            if(i >= i1 && i <= j1)
                return commands[middleSoftIndex];
            if(i > j1)
                return commands[rightSoftIndex];
        }
        return null;
    }

    /**
     * Overlay pages of type 16 stop their owner's loading first. The last page is never removed,
     * so the base page survives. Closing also ends any pending shortcut entry.
     */
    public final void closePage(Page page)
    {
        if(page.hasType(16))
            page.owner.stopLoading();
        if(screenStack.size() > 1)
        {
            page.closed = true;
            screenStack.removeElement(page);
            cancelShortcut();
        }
        repaint();
    }

    /**
     * Returns the topmost page of type i, or null.
     */
    public static Page findPage(int i)
    {
        int j = screenStack.size();
        while(j-- > 0) 
        {
            Page page = (Page)screenStack.elementAt(j);
            if(page.hasType(i))
                return page;
        }
        return null;
    }

    /**
     * Closes pages from the top until page is on top, and returns whether any page was closed.
     * Nothing closes while a transfer shows progress.
     */
    public final boolean closePagesAbove(Page page)
    {
        if(Page.transferProgress >= 0)
            return false;
        boolean flag = false;
        do
        {
            Page page1 = (Page)screenStack.elementAt(screenStack.size() - 1);
            if(page1 != page)
            {
                closePage(page1);
                flag = true;
            } else
            {
                return flag;
            }
        } while(true);
    }

    /**
     * releaseMemoryFor(2), used after failures in event handlers, evicts every cached document and
     * trims pages at level 1, which also invalidates layout.
     */
    public static void releaseMemoryFor(int i)
    {
        releaseMemory(i, i - 1);
    }

    /**
     * Searches top-down for an exact document URL match.
     */
    public static Page findPageByUrl(String s)
    {
        int i = screenStack.size();
        while(i-- > 0) 
        {
            Page page = (Page)screenStack.elementAt(i);
            if(page.document != null && s.equals(page.document.url))
                return page;
        }
        return null;
    }

    /**
     * The top of the stack is the page that receives input.
     */
    public static Page currentPage()
    {
        if(screenStack.isEmpty())
            return null;
        else
            return (Page)screenStack.lastElement();
    }

    /**
     * Requires a non-empty stack, because currentPage returns null otherwise.
     */
    public static Document currentDocument()
    {
        return currentPage().document;
    }

    private static String currentDocumentUrl()
    {
        Document document = currentDocument();
        if(document != null)
            return document.url;
        else
            return null;
    }

    public static String getBookmarkFile(BrowserCanvas browsercanvas)
    {
        return browsercanvas.bookmarkFile;
    }

    /**
     * The focus highlight is hidden while the pointer is in use and when the current page has no
     * document; paint then skips paintFocus.
     */
    public final boolean hidesFocus()
    {
        return pointerActive || currentPage().document == null;
    }

    /**
     * In full-screen view the title bar is drawn only when the soft-key labels have moved into it
     * and the bar is shown.
     */
    public final boolean shouldDrawTitleBar()
    {
        return !Page.fullScreenView || Page.softKeysInTitle && isSoftKeyBarShown();
    }

    public final void toggleFullScreenView()
    {
        Page.fullScreenView = !Page.fullScreenView;
        notifyScreens();
        repaint();
    }

    public final synchronized void showNotify()
    {
        resetRepeat();
        repaint();
    }

    public final synchronized void hideNotify()
    {
        resetRepeat();
    }

    /**
     * Coalesces repaint requests. Only the first call before paint clears repaintPending actually
     * asks the display for a repaint, but every call sets redrawRequested, so paint schedules one
     * more frame. Platform 6 also services the repaint at once.
     */
    public static void requestRepaint()
    {
        if(!repaintPending)
        {
            repaintPending = true;
            Browser.canvas.repaint();
            if(Page.platform == 6)
                Browser.canvas.serviceRepaints();
        }
        redrawRequested = true;
    }

    /**
     * Works out which commands the soft keys show and whether a progress bar takes the middle, and
     * draws the bar when g is not null; called with null, it only refreshes that state. Returns
     * true while progress is shown, and false when nothing is loading or no base page exists.
     */
    private boolean drawSoftKeyBar(Graphics g)
    {
        boolean flag = true;
        int i = 0;
        int j = 0;
        StringBuffer stringbuffer = new StringBuffer();
        // 0: plain text, 1: animated dots, 2: percentage
        int progressStyle = 0;
        leftSoftIndex = 23;
        rightSoftIndex = 23;
        // Progress sources in priority order: busy (160 steps), a transfer (percentage), a file
        // send or receive (whichever byte count is larger, in kB), then the loading document of
        // the base page or a type-4 page.
        if(Page.busy)
        {
            i = 160;
            j = Page.busyProgress;
        } else
        if(Page.transferProgress >= 0)
        {
            i = Page.transferTotal;
            j = Page.transferProgress;
            progressStyle = 2;
        } else
        if(Page.fileApiAvailable && (Browser.canvas.engine.receivedBytes >= 0 || Page.sentBytes >= 0))
        {
            boolean flag2 = Page.sentBytes > Browser.canvas.engine.receivedBytes;
            i = flag2 ? Page.sendTotal : Browser.canvas.engine.totalBytes;
            j = flag2 ? Page.sentBytes : Browser.canvas.engine.receivedBytes;
            rightSoftIndex = 3;
            // Shows for example 12/40 for 12345 of 40000 bytes, since both numbers are divided by
            // 1000.
            stringbuffer.append(flag2 ? Page.text(168) : Page.text(169)).append(" ").append(j / 1000).append('/').append(i / 1000).append("");
        } else
        {
            if(findPage(1) == null)
                return false;
            Document document = findPage(1).activeDocument();
            if(document == null && findPage(4) != null)
                document = findPage(4).activeDocument();
            // A document counts as loading when it exists, is not yet loaded and no download is
            // active.
            boolean flag3 = document != null && Document.activeDownload == null && !document.loaded;
            if(flag3)
            {
                middleSoftIndex = 23;
                Page page = findPage(8);
                // During loading the soft keys follow a type-8 page's document if one is open.
                // Otherwise the right key is stop (38) for stoppable documents, or command 3 with
                // a details command in the middle.
                if(page != null && page.document != null)
                {
                    leftSoftIndex = page.document.leftCommand;
                    rightSoftIndex = page.document.rightCommand;
                } else
                if(document != null && document.isStoppable())
                {
                    rightSoftIndex = 38;
                } else
                {
                    rightSoftIndex = 3;
                    if(document.hasDetails())
                        middleSoftIndex = 27;
                }
                i = document.totalSize();
                j = document.loadedSize();
                // Load states 1 and 2 show animated dots; states 3 and 4 show received over total
                // kB.
                switch(document.loadState)
                {
                case 1:
                    stringbuffer.append(Page.text(20));
                    progressStyle = 1;
                    break;

                case 2:
                    stringbuffer.append(Page.text(22));
                    progressStyle = 1;
                    break;

                case 3:
                case 4:
                    stringbuffer.append(Page.text(23));
                    stringbuffer.append(' ').append(document.receivedBytes() / 1000).append('/').append(i / 1000).append("");
                    break;
                }
            } else
            {
                // No progress: the current page is told that loading finished, and the bar shows
                // plain soft keys.
                flag = false;
                currentPage().finishLoading();
            }
        }
        if(Page.nativeCommands)
        {
            // With native commands, the LCDUI commands are synced again only when an index changed
            // since the last sync. Each command is removed and added back only if it fills a soft
            // key, skipping command 23 and command 28. The middle command is not added, and on
            // platform 7 command 1 is handled through setSelectCommandShown.
            if(leftSoftIndex != previousLeftIndex || rightSoftIndex != previousRightIndex || middleSoftIndex != previousMiddleIndex)
                if(!suspended)
                {
                    if(Page.nativeCommands)
                    {
                        for(int k = 0; k < commands.length; k++)
                        {
                            if(commands[k] == null || k == 23 || k == 28)
                                continue;
                            removeCommand(commands[k]);
                            if(leftSoftIndex != k && rightSoftIndex != k && middleSoftIndex != k)
                                continue;
                            if(Page.blackBerry)
                            {
                                if(k == 1)
                                    selectCommandShown = true;
                                else
                                    addCommand(commands[k]);
                            } else
                            if(k != middleSoftIndex)
                                addCommand(commands[k]);
                        }

                        previousLeftIndex = leftSoftIndex;
                        previousRightIndex = rightSoftIndex;
                        previousMiddleIndex = middleSoftIndex;
                    }
                    if(Page.blackBerry)
                    {
                        addCommand(commands[14]);
                        setSelectCommandShown(selectCommandShown);
                    }
                }
            if(!flag)
                return false;
        }
        if(g == null)
            return flag;
        int l1 = 0;
        int i2 = 0;
        int j2 = canvasHeight - barHeight;
        int k2 = canvasWidth;
        int l2 = barHeight;
        // The drawn bar is a border line, then a background fill when the bar is taller than
        // titleBarHeight, then gradient rows below it.
        if(!Page.nativeCommands)
        {
            g.setColor(paletteColors[26]);
            g.drawLine(0, j2, k2 - 1, j2);
            int i1;
            if((i1 = Math.max(0, l2 - titleBarHeight)) > 0)
                Page.fillRect(g, 0, j2 + 1, canvasWidth, i1, gradientColors[0]);
            i1++;
            for(int j3 = 0; j3 < titleBarHeight; j3++)
            {
                g.setColor(gradientColors[j3]);
                g.drawLine(0, j2 + j3 + i1, k2 - 1, j2 + j3 + i1);
            }

            String s = commands[leftSoftIndex].getLabel();
            if(leftSoftIndex == 21 && isRegularPage())
                s = "";
            String s1 = commands[rightSoftIndex].getLabel();
            String s2 = commands[middleSoftIndex].getLabel();
            if(Page.softKeysInTitle)
                s = "";
            l1 = Page.stringWidth(0, s) + (leftSoftIndex != 23 && !Page.softKeysInTitle ? 4 : 0);
            i2 = Page.stringWidth(0, s1) + (rightSoftIndex != 23 ? 4 : 0);
            int k3 = Page.stringWidth(1, s2) + (middleSoftIndex != 23 ? 4 : 0);
            // If either side label reaches half of the space left beside the middle label, both
            // are truncated to that half. A 240-pixel canvas and a 40-pixel middle label allow 99
            // pixels each.
            if(l1 >= k2 - k3 >> 1 || i2 >= k2 - k3 >> 1)
            {
                s = Page.truncate(0, s, (k2 - k3 >> 1) - 1, ".");
                l1 = Page.stringWidth(0, s);
                s1 = Page.truncate(0, s1, (k2 - k3 >> 1) - 1, ".");
                i2 = Page.stringWidth(0, s1);
            }
            // The right icon shows for commands 12 and 38, and for 3 when the document can be
            // stopped. It is dropped when icon and label together would not fit half of the side
            // space.
            boolean flag4 = rightSoftIndex == 12 || rightSoftIndex == 38 || rightSoftIndex == 3 && currentPage().activeDocument() != null && currentPage().activeDocument().isStoppable();
            if(rightSoftIcon != null && rightSoftIcon.getWidth() + 1 + i2 >= (k2 - k3 >> 1) - 1)
                flag4 = false;
            if(flag4)
                i2 += rightSoftIcon.getWidth();
            g.setColor(paletteColors[1]);
            // A soft key currently pressed with the pointer is drawn highlighted, with its text in
            // palette colour 2.
            if(pointerTarget == commands[leftSoftIndex] && commands[leftSoftIndex] != commands[23])
            {
                Page.drawHighlight(g, 0, j2, l1, barHeight - 1);
                g.setColor(paletteColors[2]);
            }
            drawSoftKeyLabel(g, 0, s, 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(paletteColors[1]);
            if(pointerTarget == commands[rightSoftIndex] && commands[rightSoftIndex] != commands[23])
            {
                Page.drawHighlight(g, k2 - i2, j2, i2, barHeight - 1);
                g.setColor(paletteColors[2]);
                if(flag4)
                    g.drawImage(rightSoftIcon, (k2 - i2) + 1, (canvasHeight - rightSoftIcon.getHeight()) - rightSoftIconOffsetY, Graphics.TOP | Graphics.LEFT);
            } else
            if(flag4)
                g.drawImage(rightSoftIconTinted, (k2 - i2) + 1, (canvasHeight - rightSoftIcon.getHeight()) - rightSoftIconOffsetY, Graphics.TOP | Graphics.LEFT);
            drawSoftKeyLabel(g, 0, s1, k2 - 2, Graphics.TOP | Graphics.RIGHT);
            if(pointerTarget == commands[middleSoftIndex] && commands[middleSoftIndex] != commands[23])
            {
                Page.drawHighlight(g, (k2 >> 1) - (k3 >> 1), j2, k3, barHeight - 1);
                g.setColor(paletteColors[2]);
            }
            if(!Page.softKeysInTitle)
                drawSoftKeyLabel(g, 1, s2, k2 >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        // The progress bar fills the space between the side labels. Filled width is width * value
        // / total, so 100 pixels inside with 40 of 160 steps gives 25. The boundary gets up to
        // three bevel lines in palette colours 21 to 23, each drawn only if the unfilled part is
        // wide enough.
        if(flag)
        {
            int x = l1;
            int y = canvasHeight - barHeight;
            int width = canvasWidth - i2 - l1;
            int height = barHeight;
            int value = Page.clamp(j, 0, i);
            g.setColor(paletteColors[26]);
            g.drawRect(x, y, width - 1, height);
            x++;
            y++;
            width -= 2;
            int filled = i != 0 ? (width * value) / i : 0;
            Page.fillGradient(g, x, y, filled, height, paletteColors[38], paletteColors[39]);
            int rest = width - filled;
            Page.fillGradient(g, x + filled, y, rest, height, paletteColors[29], paletteColors[30]);
            if(rest >= 1)
            {
                g.setColor(paletteColors[21]);
                g.drawLine(x + filled, y, x + filled, (y + height) - 2);
            }
            if(rest >= 2)
            {
                g.setColor(paletteColors[22]);
                g.drawLine(x + 1 + filled, y, x + 1 + filled, (y + height) - 2);
                g.drawLine(x + 1 + filled, y, (x + width) - 1, y);
            }
            if(rest >= 3)
            {
                g.setColor(paletteColors[23]);
                g.drawLine(x + 2 + filled, y + 1, x + 2 + filled, (y + height) - 2);
                g.drawLine(x + 2 + filled, y + 1, (x + width) - 1, y + 1);
            }
            g.setColor(paletteColors[28]);
            // Percentage style appends value*100/total, with total kept at least 1 against
            // division by zero; 40 of 160 gives 25%.
            if(progressStyle == 2)
                stringbuffer.append(' ').append((value * 100) / Math.max(i, 1)).append('%');
            int i5 = stringbuffer.length();
            int k5 = Page.stringWidth(0, stringbuffer.toString());
            // Animated style adds zero to three dots, changing every 512 ms after the
            // startTimeMillis recorded by startAnimation.
            if(progressStyle == 1)
                stringbuffer.append("...".substring(0, (int)(System.currentTimeMillis() - startTimeMillis >> 9) & 3));
            String s3 = stringbuffer.toString();
            // When the centred text would overflow, the prefix measured before the dots is removed
            // from the buffer, and what remains becomes the truncation suffix. Animated text keeps
            // its dots as the suffix, and other text gets "..." instead.
            if((width - k5 >> 1) + Page.stringWidth(0, s3) > width)
            {
                stringbuffer.delete(0, i5);
                if(progressStyle != 1)
                    stringbuffer.insert(0, "...");
                s3 = Page.truncate(0, s3, width, stringbuffer.toString());
                k5 = Page.stringWidth(0, s3);
            }
            drawSoftKeyLabel(g, 0, s3, x + (width >> 1) - (k5 >> 1), Graphics.TOP | Graphics.LEFT);
        }
        return flag;
    }

    /**
     * Before startup finishes it draws the splash and a startup progress bar. After that it draws
     * the page stack bottom-up, adds the soft-key and title bars after the topmost type-21 page,
     * then the focus. Drawing goes into offscreenImage when double buffering manually or in
     * landscape. Any Throwable releases cached documents.
     */
    public final synchronized void paint(Graphics g)
    {
        try
        {
            if(!started || suspended)
            {
                Page.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0xffffff);
                if(splashImage == null)
                    splashImage = Page.loadImage(68);
                if(splashImage != null)
                    g.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                // Progress is counted in units of 256: i is done, k is the total. k holds five
                // stage units plus two per startup step when a start URL loads, and while a step
                // is running the bar creeps up to one more step over 30 s. At stage 1 without a
                // start URL that is 512 of 1280, 40% of the bar.
                int i = 256 * (1 + startupStage);
                int k = 5 * 256;
                StringBuffer stringbuffer;
                if(hasStartUrl())
                {
                    stringbuffer = new StringBuffer(Page.builtinText(113));
                    k += 2 * 256 * Page.startupSteps.length;
                    if(Page.startupComplete)
                    {
                        i += 2 * 256 * Page.startupSteps.length;
                    } else
                    {
                        i += 2 * 256 * Math.max(0, Page.startupStep);
                        if(Page.startupStep == lastProgressValue && Page.startupStep != -1)
                            i += (2 * 256 * Page.clamp((int)(System.currentTimeMillis() - progressStartTime), 0, 30000)) / 30000;
                        else
                        {
                            progressStartTime = System.currentTimeMillis();
                            lastProgressValue = Page.startupStep;
                        }
                    }
                } else
                {
                    stringbuffer = new StringBuffer(Page.builtinText(134));
                }
                int j = (getHeight() - Page.fonts[0].getHeight()) - 15;
                g.setColor(0xac1614);
                // The bar spans 80% of the width, starting at width/10. Width 240 with 512 of 1280
                // gives a fill of 1920 * 512 / 12800 = 76 pixels.
                g.fillRect(getWidth() / 10, j, ((getWidth() << 3) * i) / (10 * k), 10);
                g.setColor(0);
                g.drawRect(getWidth() / 10, j, (getWidth() << 3) / 10, 10);
                g.setColor(0);
                g.setFont(Page.fonts[0]);
                g.drawString(stringbuffer.toString(), getWidth() >> 1, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            splashImage = null;
            if(Page.manualDoubleBuffer || Page.landscape)
            {
                if(offscreenImage == null)
                {
                    // Buffer memory is charged at 2 bytes per pixel, or 4 on deeper displays, the
                    // same amount sizeChanged refunds.
                    int i1 = (fullWidth * fullHeight) << 1;
                    if(Browser.display.numColors() > 65536)
                        i1 <<= 1;
                    if(Page.landscape)
                    {
                        // In landscape the buffer has the rotated size and is painted through a
                        // Sprite turned 90 degrees. With squareRotationBuffer it is only
                        // min(width, height) wide, so the loop below paints in strips.
                        offscreenImage = Image.createImage(Page.squareRotationBuffer ? Math.min(fullHeight, fullWidth) : fullHeight, fullWidth);
                        offscreenSprite = new Sprite(offscreenImage);
                        offscreenSprite.setTransform(Sprite.TRANS_ROT90);
                        offscreenSprite.setPosition(0, 0);
                    } else
                    {
                        offscreenImage = Image.createImage(fullWidth, fullHeight);
                    }
                    offscreenGraphics = offscreenImage.getGraphics();
                    Page.imageMemory += i1;
                }
                screenGraphics = g;
                g = offscreenGraphics;
                g.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            redrawRequested = false;
            // Pending key repeats run here, on the paint thread, each with a higher repeat count.
            if(repeatPending && repeatState >= 0)
                handleKeyAction(repeatKey, ++repeatState);
            repeatPending = false;
            // One timestamp serves every interpolate call in this frame.
            animationTick = (int)System.currentTimeMillis();
            for(int j1 = 0; j1 < canvasWidth;)
            {
                int k1;
                // Each landscape strip is one buffer width wide, and the first strip takes the
                // remainder: a logical width of 320 with a 240-wide buffer paints 80, then 240.
                // The translation shifts the strip's logical x range into the buffer.
                if(Page.landscape)
                {
                    if(j1 == 0 && canvasWidth != offscreenImage.getWidth())
                        k1 = canvasWidth % offscreenImage.getWidth();
                    else
                        k1 = offscreenImage.getWidth();
                    g.translate(-j1 - g.getTranslateX(), -g.getTranslateY());
                    g.setClip(-g.getTranslateX(), 0, k1, offscreenImage.getHeight());
                } else
                {
                    k1 = canvasWidth;
                }
                // Bar visibility changed since the last frame, so pages are laid out again to gain
                // or lose the bar's space.
                if(softKeyBarShown != isSoftKeyBarShown())
                {
                    softKeyBarShown = !softKeyBarShown;
                    notifyScreens();
                }
                int l1 = -1;
                int i2 = 0;
                Page page = null;
                // Walks down from the top. l1 records the topmost type-21 page, after which bar
                // and title are drawn. i2 ends at the lowest page that must be painted, chosen
                // through covers and isTransparent, so hidden pages below it are skipped. Each
                // page is prepared with a flag that tells whether a key is held.
                for(int j3 = screenStack.size() - 1; j3 >= 0; j3--)
                {
                    Page page1 = (Page)screenStack.elementAt(j3);
                    if(l1 < 0 && page1.hasType(21))
                        l1 = j3;
                    page1.prepare(repeatState >= 0);
                    if(page == null || !page1.covers(page) || page.isTransparent())
                    {
                        i2 = j3;
                        page = page1;
                    }
                }

                for(int k3 = i2; k3 < screenStack.size(); k3++)
                {
                    Page page2 = (Page)screenStack.elementAt(k3);
                    page2.paint(g);
                    if(l1 == k3)
                    {
                        if(softKeyBarShown)
                        {
                            // The bar is drawn only when the clip reaches it. The one-line shadow
                            // above it needs alpha and is skipped when the page covers the bottom.
                            if(g.getClipY() + g.getClipHeight() > canvasHeight - barHeight)
                                drawSoftKeyBar(g);
                            if(!page2.coversBottom() && g.getClipY() + g.getClipHeight() > (canvasHeight - barHeight) - 1 && Page.alphaSupported)
                            {
                                if(bottomShadow == null)
                                    createGradients();
                                g.drawImage(bottomShadow, 0, (canvasHeight - barHeight) - 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if(shouldDrawTitleBar())
                        {
                            if(g.getClipY() < titleBarHeight)
                            {
                                Graphics g1 = g;
                                Image image1 = null;
                                String s4 = null;
                                int offset = 0;
                                int textX = 2;
                                int security = 0;
                                // Title content comes from the topmost type-5 page.
                                Document document = findPage(5).document;
                                int j5 = canvasWidth;
                                // Title items are placed right to left: j5 starts at the right
                                // edge and shrinks after each item (soft label, menu icon,
                                // security icon, battery, clock), and the title text is truncated
                                // to what remains.
                                for(int k5 = 0; k5 < titleBarHeight; k5++)
                                {
                                    g1.setColor(gradientColors[k5]);
                                    g1.drawLine(0, k5, j5, k5);
                                }

                                if(Page.softKeysInTitle && !Page.nativeCommands)
                                {
                                    String s5 = commands[leftSoftIndex].getLabel();
                                    if(leftSoftIndex == 21 && isRegularPage())
                                        s5 = "";
                                    if(middleSoftIndex == 5)
                                        s5 = commands[middleSoftIndex].getLabel();
                                    g1.setColor(paletteColors[1]);
                                    Page.drawString(g1, 1, s5, j5 - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    j5 -= Page.stringWidth(1, s5) + 4;
                                }
                                if(document != null)
                                {
                                    s4 = document.title;
                                    image1 = document.icon();
                                    security = document.securityLevel;
                                    if(image1 != null)
                                        textX = 2 + (4 + titleIconSize);
                                }
                                // On platform 0 in portrait, four specific screen heights shift
                                // the title text and icon right by a fixed offset.
                                if(!Page.landscape && Page.platform == 0)
                                    switch(getHeight())
                                    {
                                    case 160: 
                                        offset = 13;
                                        break;

                                    case 208: 
                                        offset = 17;
                                        break;

                                    case 320: 
                                        offset = 22;
                                        break;

                                    case 416: 
                                        offset = 28;
                                        break;
                                    }
                                int k6 = textX + offset;
                                if(menuIcon != null)
                                {
                                    Page.pushClip(g1, g1.getClipX(), g1.getClipY(), g1.getClipWidth(), titleBarHeight);
                                    g1.drawImage(menuIcon, j5, 0, Graphics.TOP | Graphics.RIGHT);
                                    j5 -= menuIcon.getWidth();
                                    // A security level above 1 shows the icon. Below 3 the icon is
                                    // also crossed by a yellow line edged in black.
                                    if(security > 1)
                                    {
                                        g1.drawImage(securityIcon, j5, titleBarHeight - securityIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                        if(security < 3)
                                        {
                                            g1.setColor(0);
                                            g1.drawLine(j5 - 1, 0, j5 - securityIcon.getWidth(), securityIcon.getHeight() - 2);
                                            g1.drawLine(j5 + 1, 0, (j5 - securityIcon.getWidth()) + 2, securityIcon.getHeight() - 2);
                                            g1.setColor(0xffff00);
                                            g1.drawLine(j5, 0, (j5 - securityIcon.getWidth()) + 1, securityIcon.getHeight() - 2);
                                        }
                                        j5 -= securityIcon.getWidth();
                                    }
                                    Page.popClip(g1);
                                }
                                if(showSignal || showBattery)
                                {
                                    g1.drawImage(batteryIcon, j5, titleBarHeight - batteryIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                    j5 -= batteryIcon.getWidth();
                                }
                                if(clockText != null)
                                {
                                    g1.setColor(paletteColors[0]);
                                    Page.drawString(g1, 1, clockText, j5 - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    j5 -= Page.stringWidth(1, clockText) + 4;
                                }
                                if(s4 != null)
                                {
                                    String s6 = Page.truncate(1, s4, j5 - k6, null);
                                    g1.setColor(paletteColors[0]);
                                    Page.drawString(g1, 1, s6, k6, 1, Graphics.TOP | Graphics.LEFT);
                                    int j6;
                                    // For internal pages titled exactly with the product name, the
                                    // text before the first space is drawn again in palette colour
                                    // 37.
                                    if(Page.internalPageId(document.url) != -1 && s6.equals(Page.productName) && (j6 = s6.indexOf(' ')) != -1)
                                    {
                                        g1.setColor(paletteColors[37]);
                                        Page.drawString(g1, 1, s6.substring(0, j6), k6, 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                if(image1 != null)
                                    g1.drawImage(image1, offset + 2, titleBarHeight - titleIconSize - 1 >> 1, Graphics.TOP | Graphics.LEFT);
                            }
                            // The 4-row shadow under the title needs alpha and is drawn when the
                            // clip reaches it.
                            if(g.getClipY() < titleBarHeight + 4 && Page.alphaSupported)
                            {
                                if(topShadow == null)
                                    createGradients();
                                g.drawImage(topShadow, 0, titleBarHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                if(!hidesFocus())
                    currentPage().paintFocus(g);
                // The finished strip or frame is copied to the screen: rotated through the sprite
                // at y j1 in landscape, or as a plain image otherwise.
                if(Page.manualDoubleBuffer || Page.landscape)
                    if(Page.landscape)
                    {
                        screenGraphics.setClip(0, 0, fullWidth, fullHeight);
                        offscreenSprite.setPosition(0, j1);
                        offscreenSprite.paint(screenGraphics);
                    } else
                    {
                        screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                j1 += k1;
            }

            // An animation asked for another frame during this paint, so one more is scheduled.
            // Otherwise any pending request is cleared and the painted document is reported.
            if(redrawRequested)
            {
                if(Page.repaintViaTask)
                    BrowserTask.schedulePaint();
                else
                    repaint();
                return;
            }
            if(repaintPending)
            {
                repaintPending = false;
                BrowserTask.pending = false;
                BrowserTask.documentPainted(currentDocument());
                return;
            }
        }
        catch(Throwable _ex)
        {
            releaseMemoryFor(2);
        }
    }

    /**
     * Opens a text box to edit s1, with title s and constraints i. The maximum size is 5524 or the
     * text length, whichever is larger, and maxTextSize replaces it when set. With no explicit
     * limit j, a size the device rejects is retried 10% smaller (5524, 4972, 4475, 4028, ...)
     * while it stays above 255, and the text is cut to fit. If every size fails, no box appears.
     */
    public static void showTextInput(String s, String s1, int i, boolean flag, int j)
    {
        Document document = currentDocument();
        if(document != null)
            document.stopLoading();
        int k = Math.max(5524, s1.length());
        if(Page.maxTextSize > 0)
            k = Page.maxTextSize;
        TextBox textbox = null;
        if(j <= 0)
            for(; k > 255; k -= k / 10)
            {
                if(s1.length() > k)
                    s1 = s1.substring(0, k);
                try
                {
                    textbox = new TextBox("", s1, k, i);
                    break;
                }
                catch(Throwable _ex)
                {
                }
            }

        else
            textbox = new TextBox("", s1, Math.min(j, k), i);
        if(textbox != null)
        {
            if(s == null)
                s = Page.text(40);
            // The title shows the maximum size the device accepted, such as "title (4972)".
            textbox.setTitle(s + " (" + textbox.getMaxSize() + ")");
            textbox.addCommand(commands[9]);
            textbox.addCommand(commands[10]);
            if(flag)
                textbox.addCommand(commands[19]);
            addExitCommand(textbox);
            // On devices with skipFirstCommand, commandAction drops the first command that comes
            // from the box.
            Browser.canvas.ignoreNextCommand = Page.skipFirstCommand;
            textbox.setCommandListener(Browser.canvas);
            Browser.display.setCurrent(textbox);
        }
        // First use of text input is saved to settings once.
        if(!Page.textInputUsed)
        {
            Page.textInputUsed = true;
            Page.saveSettings(false);
        }
    }

    public static void showNamedDialog(String s)
    {
        showDialogWithText(Page.text(37), s);
    }

    /**
     * Passes the title and the optional text as parameters to internal dialog page 70, loaded as
     * an overlay on the current page.
     */
    public static void showDialogWithText(String s, String s1)
    {
        StringBuffer stringbuffer = new StringBuffer();
        Page.appendParam(stringbuffer.append(""), s);
        if(s1 != null)
            Page.appendParam(stringbuffer.append(""), s1);
        currentPage().load("overlay:" + Page.internalUrl(70), null, stringbuffer.toString());
    }

    /**
     * Ends shortcut entry: clears the pending # or * key, cancels its 1.5 s task, and closes the
     * shortcut page if it is on top. Returns true when a page was closed; commandAction then
     * stops, so that command only dismisses the shortcut page.
     */
    private boolean cancelShortcut()
    {
        boolean flag = false;
        pendingKeyCode = 0;
        if(hashKeyTask != null)
        {
            hashKeyTask.cancel();
            hashKeyTask = null;
        }
        Page page = currentPage();
        Document document = currentDocument();
        if(page != null && document != null && page.hasType(8) && document.url.equals(Page.internalUrl(76)))
        {
            closePage(page);
            flag = true;
        }
        repaintRegion();
        return flag;
    }

    /**
     * Dispatches commands for the canvas and for the text boxes and lists it opens. Canvas
     * commands become URLs. On other screens, back and cancel return to the canvas (or from the
     * recent list to the address box), OK and select submit text or pick a list entry, and the
     * rest adjust the address box. obj is the screen to show afterwards; null leaves the display
     * unchanged.
     */
    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        if(ignoreNextCommand)
        {
            ignoreNextCommand = false;
            return;
        }
        // The stop command while a submission is in flight stops the document instead of
        // navigating.
        if(command == commands[3] && currentPage().submitting)
        {
            currentDocument().stopLoading();
            return;
        }
        // When back arrives right after this key on a device with the back-key quirk,
        // ignoreNextCommand drops the next command that arrives.
        if(Page.sonyBackKeyQuirk && command == commands[4] && lastKeyCode == -11)
            ignoreNextCommand = true;
        if(command == commands[14])
        {
            Browser.exit();
            return;
        }
        if(cancelShortcut())
            return;
        if(displayable == this)
        {
            openUrl(commandToUrl(command));
            return;
        }
        Object obj = this;
        if(command != commands[4] && command != commands[10])
        {
            if(command == commands[9] || command == List.SELECT_COMMAND || command == commands[19])
            {
                if(displayable instanceof List)
                {
                    List list = (List)displayable;
                    int i = list.getSelectedIndex();
                    if(i >= 0)
                        inputBox.setString(list.getString(i));
                    obj = inputBox;
                } else
                if(displayable instanceof TextBox)
                {
                    String s = ((TextBox)displayable).getString();
                    // Line and paragraph separators (U+2028 and U+2029) become newlines. Unless
                    // the document's input format is 97, newlines are then replaced by spaces in
                    // other text boxes, or by code 0 in the address box.
                    if(currentDocument() != null && currentDocument().inputFormat != 97 && s.indexOf('\n') != -1 || s.indexOf(8232) != -1 || s.indexOf(8233) != -1)
                    {
                        StringBuffer stringbuffer = new StringBuffer(s);
                        Page.replaceChar(stringbuffer, 8233, 10);
                        Page.replaceChar(stringbuffer, 8232, 10);
                        if(currentDocument().inputFormat != 97)
                            Page.replaceChar(stringbuffer, 10, displayable != inputBox ? 32 : 0);
                        s = stringbuffer.toString();
                    }
                    // Submitted text is routed by context. Command 19 opens internal page 47, an
                    // overlay page takes the text, and page 109 sends it to the selected search
                    // engine. Input mode 127 verifies it and page 60 hands it to a background job.
                    // Otherwise the document handles it, or it opens as a URL and is added to the
                    // recent list.
                    if(command == commands[19])
                        openUrl(Page.internalUrl(47));
                    else
                    if(currentPage().hasType(16))
                        currentPage().submitText(s);
                    else
                    if(Page.internalPageId(currentDocument().url) == 109)
                        openUrlWithData((String)Page.entryAt(Page.searchEngines, Page.selectedSearchEngine)[0], s);
                    else
                    if(currentPage().inputMode == 127)
                    {
                        Document document = null;
                        Page page = null;
                        boolean flag = false;
                        try
                        {
                            document = currentDocument();
                            page = currentPage();
                            // A verify result of 0 shows overlay page 46. Otherwise the document
                            // switches to state 1, and after the try block the soft keys become
                            // commands 24 and 3, with the old ones saved for restoring.
                            if(document.verify(s) == 0)
                            {
                                page.load("overlay:" + Page.internalUrl(46), null, null);
                            } else
                            {
                                document.setState(1);
                                flag = true;
                            }
                        }
                        catch(Throwable _ex) { }
                        if(flag)
                        {
                            page.submitting = true;
                            document.savedLeftCommand = document.leftCommand;
                            document.savedRightCommand = document.rightCommand;
                            document.leftCommand = 24;
                            document.rightCommand = 3;
                        }
                    } else
                    if(Page.internalPageId(currentDocument().url) == 60)
                        Page.startJob(new OverlayThread(this, s));
                    else
                    if(!currentDocument().handleInput(s, false))
                        addRecentUrl(s);
                    // Some devices need a short info alert after input. It returns to the canvas
                    // by itself after 50 ms, so obj is cleared.
                    if(Page.alertAfterInput)
                    {
                        Alert alert = new Alert(Page.productName, Page.text(22), null, AlertType.INFO);
                        alert.setTimeout(50);
                        Browser.display.setCurrent(alert, this);
                        obj = null;
                    }
                }
            } else
            {
                obj = null;
                if(command == commands[15])
                {
                    if(Page.leaveFullScreenForInput)
                        setFullScreenMode(false);
                    // The recent list shows the newest entry first, reversing recentUrls.
                    // Selecting an entry uses command 9, which copies it into the address box.
                    List list1 = new List(Page.text(6), List.IMPLICIT);
                    for(int j = recentUrls.size() - 1; j >= 0; j--)
                        list1.append((String)recentUrls.elementAt(j), null);

                    list1.setSelectCommand(commands[9]);
                    list1.addCommand(commands[4]);
                    addExitCommand(list1);
                    list1.setCommandListener(this);
                    Browser.display.setCurrent(list1);
                } else
                if(command == commands[18])
                {
                    try
                    {
                        Page page1 = findPage(1);
                        if(Page.internalPageId(page1.document.url) == -1)
                            inputBox.setString(page1.document.url);
                    }
                    catch(Throwable _ex)
                    {
                        inputBox.setString("");
                    }
                } else
                if(command == commands[11] && inputBox != null && Browser.display.getCurrent() == inputBox)
                    inputBox.setString("");
            }
        } else
        if(displayable instanceof List)
            obj = inputBox;
        // Full screen was left for text input on some devices, so it is turned back on when the
        // display returns to the canvas.
        if(Page.leaveFullScreenForInput && obj == this)
            setFullScreenMode(true);
        if(obj != null)
            Browser.display.setCurrent((Displayable)obj);
    }

    /**
     * Second half of startup, on its own thread: sizes, clock, speed benchmarks, commands, stored
     * lists, memory checks and icons, then the first page. startupStage increments between phases.
     * started is set only at the end, so until then paint shows the splash and handleKeyAction
     * ignores keys.
     */
    public final void run()
    {
        setCommandListener(this);
        Page.userActivity();
        fullWidth = getWidth();
        fullHeight = getHeight();
        canvasWidth = fullWidth;
        canvasHeight = fullHeight;
        if(Page.landscape)
        {
            canvasWidth = fullHeight;
            canvasHeight = fullWidth;
        }
        // Called only after the sizes are known, because it also derives softKeysInTitle from
        // fullWidth.
        setLandscapeMode(Page.landscape);
        if(Page.clockEnabled)
        {
            if(clockTask == null)
            {
                clockTask = new BrowserTask(2);
                // The first clock tick is aligned to the next minute. At 45 seconds the delay is
                // (61 - 45) * 1000 = 16 s, one second past the minute, and after that the clock
                // updates every 60 s.
                Calendar calendar = Calendar.getInstance();
                int i = calendar.get(Calendar.SECOND);
                timer.scheduleAtFixedRate(clockTask, (61 - i) * 1000, 60000L);
                showClock();
            }
        } else
        if(clockTask != null)
        {
            clockTask.cancel();
            clockTask = null;
            clockText = null;
            repaintRegion();
        }
        startupStage++;
        // Image benchmark: an 80x80 image is scaled repeatedly for up to 1 s, counting up to 10
        // rounds. A count below minImageSpeed disables animations and marks images as slow.
        // Devices flagged skipBenchmark assume a speed of 3. Each benchmark runs only while its
        // speed is negative.
        if(Page.imageSpeed < 0)
        {
            frameImage = Image.createImage(80, 80);
            if(!Page.skipBenchmark)
            {
                long l = System.currentTimeMillis() + 1000L;
                do
                {
                    frameImage = Page.scaleImage(frameImage, 0, 80 - (Page.imageSpeed << 1), 1, true);
                    Page.imageSpeed++;
                } while(System.currentTimeMillis() < l && Page.imageSpeed < 10);
            } else
            {
                Page.imageSpeed = 3;
            }
            if(Page.imageSpeed < Page.minImageSpeed)
            {
                Page.slowImages = true;
                Page.animations = false;
            }
        }
        // Draw benchmark: counts full-screen image draws in 500 ms. Fewer than 10, or 87 on
        // platform 0, turns animations off.
        if(Page.drawSpeed < 0)
        {
            frameImage = Image.createImage(fullWidth, fullHeight);
            Image image = Image.createImage(fullWidth, fullHeight);
            Graphics g = image.getGraphics();
            long l1 = System.currentTimeMillis() + 500L;
            do
            {
                Page.drawSpeed++;
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } while(System.currentTimeMillis() < l1);
            int i1 = 10;
            if(Page.platform == 0)
                i1 = 87;
            if(Page.drawSpeed < i1)
                Page.animations = false;
        }
        // Each repaint plus serviceRepaints shows the splash with the new stage before the next
        // slow phase starts.
        repaint();
        serviceRepaints();
        if(Page.blackBerry)
        {
            if(commands[10] != null)
                removeCommand(commands[10]);
            if(commands[7] != null)
                removeCommand(commands[7]);
        }
        // Command types vary by device so that the system puts commands on the expected keys. With
        // native commands, most become SCREEN commands and OK becomes ITEM.
        int okType = Command.OK;
        int cancelType = Command.CANCEL;
        int backType = Command.BACK;
        int stopType = Command.STOP;
        int itemType = Command.ITEM;
        switch(Page.platform)
        {
        case 2:
            cancelType = Command.ITEM;
            break;

        case 3:
            cancelType = Command.BACK;
            break;
        }
        if(Page.nativeCommands)
        {
            itemType = backType = stopType = cancelType = Command.SCREEN;
            okType = Command.ITEM;
        }
        if(Page.blackBerry)
            stopType = backType = cancelType = Command.CANCEL;
        if(Page.backAsItemCommand)
            cancelType = Command.ITEM;
        if(Page.qwertyKeypad)
        {
            okType = Command.CANCEL;
            cancelType = Command.ITEM;
        }
        // Commands are created here, before buildSoftKeyLabels measures labels 0 to 14 and before
        // any soft-key index is used. Some slots share a label and type, such as 4 and 12, so the
        // code tells them apart by identity.
        commands[0] = new Command(Page.text(28), Command.SCREEN, 1);
        commands[1] = new Command(Page.text(43), Command.SCREEN, 1);
        commands[2] = new Command(Page.text(70), Command.SCREEN, 1);
        commands[10] = new Command(Page.text(1), cancelType, 10);
        commands[3] = new Command(Page.text(3), stopType, 20);
        commands[15] = new Command(Page.text(6), Command.ITEM, 20);
        commands[18] = new Command(Page.text(106), Command.ITEM, 20);
        commands[11] = new Command(Page.text(19), itemType, 20);
        commands[17] = new Command(Page.text(5), Command.SCREEN, 20);
        commands[12] = new Command(Page.text(4), backType, 10);
        commands[14] = new Command(Page.text(10), Command.EXIT, 10);
        commands[4] = new Command(Page.text(4), backType, 10);
        commands[5] = new Command(Page.text(11), okType, 1);
        commands[6] = new Command(Page.text(12), cancelType, 10);
        commands[8] = new Command(Page.text(62), Command.SCREEN, 1);
        commands[9] = new Command(Page.text(0), okType, 1);
        commands[7] = new Command(Page.text(17), Command.SCREEN, 1);
        commands[16] = new Command(Page.text(66), Command.SCREEN, 10);
        commands[13] = new Command(Page.text(104), Command.SCREEN, 1);
        commands[19] = new Command(Page.text(108), Command.ITEM, 20);
        commands[20] = new Command(Page.text(21), Command.SCREEN, 1);
        commands[21] = new Command(Page.text(109), Command.SCREEN, 1);
        commands[22] = new Command(Page.text(135), Command.SCREEN, 1);
        commands[37] = new Command(Page.text(35), Command.SCREEN, 1);
        commands[38] = new Command(Page.text(3), backType, 1);
        commands[31] = new Command(Page.text(43), okType, 1);
        commands[30] = new Command(Page.text(28), Command.SCREEN, 1);
        commands[27] = new Command(Page.text(170), Command.SCREEN, 1);
        commands[28] = new Command("", Command.SCREEN, 1);
        commands[39] = new Command("", Command.SCREEN, 1);
        commands[29] = new Command(Page.text(43), okType, 1);
        commands[41] = new Command(Page.text(4), cancelType, 10);
        commands[42] = new Command(Page.text(28), Command.SCREEN, 1);
        commands[24] = new Command(Page.text(138), Command.SCREEN, 1);
        commands[25] = new Command(Page.text(28), Command.SCREEN, 1);
        commands[26] = new Command(Page.text(19), cancelType, 10);
        commands[36] = new Command(Page.text(156), okType, 1);
        commands[40] = new Command(Page.text(202), okType, 1);
        // Command 23 is created only once and marks a soft key that has no action.
        if(commands[23] == null)
            commands[23] = new Command("", Command.BACK, 1);
        leftSoftIndex = 23;
        rightSoftIndex = 23;
        // The address box is built after the commands exist, because showInputBox adds them to it.
        inputBox = createInputBox();
        buildSoftKeyLabels();
        Page.initKeys();
        if(Page.pointerSupported)
            Page.touchMargin = Math.max(6, Math.min(fullWidth, fullHeight) / 26);
        // The base page of type 1 sits at the bottom of the stack; closePage never removes the
        // last remaining page.
        screenStack.addElement(new Page(1, null));
        cachedEntries = Page.loadList(true, "", 0);
        if(cachedEntries == null)
            cachedEntries = new Vector(30);
        Page.bookmarks = Page.loadList(true, "", 0);
        Page.speedDials = Page.loadList(true, "", 0);
        Page.searchEngines = Page.loadList(true, "", 0);
        if(Page.bookmarks == null)
            Page.bookmarks = new Vector();
        boolean flag = false;
        if(Page.speedDials == null)
        {
            Page.speedDials = new Vector();
            flag = true;
        }
        // Speed dials are padded to nine entries with new bookmarks of type 83.
        while(Page.speedDials.size() < 9) 
        {
            Object aobj2[] = Page.newBookmark();
            aobj2[5] = new Integer(83);
            aobj2[6] = new Integer(0);
            Page.speedDials.addElement(aobj2);
        }
        // Search engines come from built-in list 66 when none are stored. With refreshDefaults,
        // only the first stored engine is replaced by the built-in first one.
        if(Page.searchEngines == null)
            Page.searchEngines = Page.loadList(false, null, 66);
        else
        if(Page.refreshDefaults)
        {
            Vector vector = Page.loadList(false, null, 66);
            if(vector.size() > 0)
                Page.searchEngines.setElementAt(vector.elementAt(0), 0);
            Page.saveList(Page.searchEngines, false);
        }
        // One-time import of built-in list 65. Internal URLs and URLs already bookmarked, compared
        // after normalizeUrl, are skipped. Entries with flag 1 fill speed-dial slots from the
        // start, but only when the speed dials were just created; the rest are appended to
        // bookmarks.
        if(!Page.bookmarksImported)
        {
            Vector vector1 = Page.loadList(false, null, 65);
            int l1 = 0;
            for(int i2 = 0; i2 < vector1.size(); i2++)
            {
                Object aobj[] = (Object[])vector1.elementAt(i2);
                if(Page.internalPageId((String)aobj[0]) != -1)
                    continue;
                String s = Page.normalizeUrl((String)aobj[0]);
                boolean flag1 = false;
                for(int k2 = 0; k2 < Page.bookmarks.size(); k2++)
                {
                    Object aobj3[] = (Object[])Page.bookmarks.elementAt(k2);
                    String s1 = Page.normalizeUrl((String)aobj3[0]);
                    if(!s1.equals(s))
                        continue;
                    flag1 = true;
                    break;
                }

                if(flag1)
                    continue;
                if(Page.hasFlag(aobj, 1))
                {
                    if(flag)
                        Page.speedDials.setElementAt(aobj, l1++);
                } else
                {
                    Page.bookmarks.addElement(aobj);
                }
            }

            Page.saveList(Page.bookmarks, true);
            Page.saveList(Page.speedDials, true);
        }
        Page.bookmarksImported = true;
        // One-time key repair: any two bookmarks with equal keys get new keys, and their type
        // becomes 65 unless it is 97 or 82. The outer entry is rekeyed only once (aobj1 is then
        // cleared), but later entries matching its old key are still rekeyed. The flag is saved
        // only when a duplicate was found, so the check runs again on later starts until one is.
        if(!Page.bookmarksDeduplicated)
        {
            boolean flag2 = false;
            for(int i1 = 0; i1 < Page.bookmarks.size() - 1; i1++)
            {
                Object aobj1[] = (Object[])Page.bookmarks.elementAt(i1);
                byte abyte0[] = (byte[])aobj1[7];
                for(int i3 = i1 + 1; i3 < Page.bookmarks.size(); i3++)
                {
                    Object aobj4[] = (Object[])Page.bookmarks.elementAt(i3);
                    byte abyte1[] = (byte[])aobj4[7];
                    if(Page.sameKey(abyte0, abyte1))
                    {
                        flag2 = true;
                        if(aobj1 != null)
                        {
                            if(Page.intAt(aobj1, 5) != 97 && Page.intAt(aobj1, 5) != 82)
                                aobj1[5] = new Integer(65);
                            aobj1[7] = Page.newKey();
                            aobj1 = null;
                        }
                        if(Page.intAt(aobj4, 5) != 97 && Page.intAt(aobj4, 5) != 82)
                            aobj4[5] = new Integer(65);
                        aobj4[7] = Page.newKey();
                    }
                }

            }

            if(flag2)
            {
                Page.bookmarksDeduplicated = true;
                Page.saveList(Page.bookmarks, false);
                Page.saveSettings(false);
            }
        }
        // The received-bookmark file lives in the private directory reported by the file API. When
        // the path is set, a background job is started for it.
        if(bookmarkFile == null)
        {
            String s2 = System.getProperty("fileconn.dir.private");
            if(s2 != null)
            {
                if(!s2.endsWith("/"))
                    s2 += "/";
                bookmarkFile = s2 + "recv_bmk.tmp";
            }
        }
        if(bookmarkFile != null)
            Page.startJob(new OverlayThread(this));
        Page.measureMemory();
        // More than 200000 bytes free enables extra memory. Less than 4 bytes per screen pixel
        // plus 50000 forces limited rendering, which is 357200 bytes on 240x320.
        if(Page.freeMemory > 200000L)
            Page.extraMemory = true;
        if(Page.freeMemory < ((getWidth() * getHeight()) << 2) + 50000L)
            Page.limitedRendering = true;
        startupStage++;
        repaint();
        serviceRepaints();
        // An image 6 that is one pixel wide marks the single-pixel skin.
        if(!Page.skipImageProbe)
        {
            Image image1 = Page.loadImage(6);
            Page.singlePixelSkin = image1 != null && image1.getWidth() == 1;
        }
        loadIcons();
        startupStage++;
        repaint();
        serviceRepaints();
        // Without auto-connect the session counts as started, and startupStep becomes -1, which
        // stops the splash from creeping towards a running step.
        if(!Page.autoConnect && !Page.sessionStarted)
        {
            Page.sessionStarted = true;
            Page.startupStep = -1;
        }
        // A configured launch URL opens directly. Otherwise internal start page 65 opens, and
        // loadPage first swaps in any startUrl from the content handler or the launch property;
        // the literal DefaultStartPage counts as no URL.
        if(hasStartUrl())
            openUrl(Page.launchUrl);
        else
        {
            if(startUrl == null)
                startUrl = System.getProperty("com.nokia.mid.impl.isa.launch_URI");
            if(startUrl != null && startUrl.equals("DefaultStartPage"))
                startUrl = null;
            openUrl(Page.internalUrl(65));
        }
        // From here on, paint draws pages and key presses are handled.
        started = true;
        repaint();
        serviceRepaints();
        Page.saveSettings(false);
    }

    /**
     * Loads a URL into the current page. A queued startUrl takes priority over s: the start page
     * opens first with its history cleared, and the queued URL then loads on top of it. The first
     * visit to the start or home URL sets homeVisited, which is saved at once.
     */
    public final synchronized void loadPage(String s, String s1, String s2)
    {
        if(startUrl != null)
        {
            s = startUrl;
            startUrl = null;
            openUrl(Page.internalUrl(65));
            currentPage().clearHistory();
            currentPage().setBackground(0x66ffffff);
        }
        if(s == null)
            return;
        String s3;
        // The canonical menu URL resets wasShowingMenu.
        if((s3 = Page.canonicalUrl(s)).equals(Page.internalUrl(66)))
            wasShowingMenu = false;
        else
        if(s3.startsWith("") || s.startsWith(""))
        {
            currentPage().stopLoading();
            BrowserTask browsertask = new BrowserTask(6);
            browsertask.url = s.startsWith("") ? s : s3;
            Page.startTask(browsertask);
            return;
        }
        if(!Page.homeVisited && (s.equals(Page.internalUrl(65)) || s.equals(Page.homeUrl)))
        {
            Page.homeVisited = true;
            Page.saveSettings(false);
        }
        currentPage().load(s, s1, s2);
    }

    /**
     * True when the top page is an overlay (type 16). Keys that the overlay maps itself then skip
     * translation and rotation.
     */
    private static boolean hasActiveOverlay()
    {
        Page page;
        return (page = currentPage()) != null && page.hasType(16);
    }

    /**
     * In landscape the screen is turned a quarter, so keys are rotated to match: UP becomes LEFT,
     * LEFT becomes DOWN, RIGHT becomes UP and DOWN becomes RIGHT, and digits 2, 4, 6 and 8 rotate
     * the same way unless a shortcut key is pending. The soft keys are swapped too, except with a
     * communicator layout wider than 300 pixels.
     */
    private int rotateKeyForLandscape(int i)
    {
        if(hasActiveOverlay() && Page.mapKey(i, -1, false) != -1)
            return i;
        if(Page.landscape)
            switch(i)
            {
            default:
                if(hashKeyTask == null)
                {
                    int j = -1;
                    switch(i)
                    {
                    case Canvas.KEY_NUM6:
                        j = Canvas.KEY_NUM2;
                        break;

                    case Canvas.KEY_NUM8:
                        j = Canvas.KEY_NUM6;
                        break;

                    case Canvas.KEY_NUM2:
                        j = Canvas.KEY_NUM4;
                        break;

                    case Canvas.KEY_NUM4:
                        j = Canvas.KEY_NUM8;
                        break;
                    }
                    if(j != -1)
                        return j;
                }
                if(Page.communicatorLayout && fullWidth > 300)
                    break;
                if(i == -6)
                    return -7;
                if(i == -7)
                    return -6;
                break;

            case Canvas.UP:
                return Canvas.LEFT;

            case Canvas.LEFT:
                return Canvas.DOWN;

            case Canvas.RIGHT:
                return Canvas.UP;

            case Canvas.DOWN:
                return Canvas.RIGHT;
            }
        return i;
    }

    /**
     * Normalises device key codes to -6 for the left soft key, -7 for the right soft key, -5 for
     * fire, game actions for arrows, and unchanged digits. Checks run in order: overlay-mapped
     * keys, the remap strings, platform 3 codes, key names, platform exceptions, a fixed code
     * table, then getGameAction. Codes it cannot classify are returned unchanged.
     */
    private int translateKey(int i)
    {
        boolean flag = hasActiveOverlay();
        if(flag && Page.mapKey(i, -1, false) != -1)
            return i;
        // j is the code for clear and back keys: right soft (-7) normally, left soft (-6) in
        // landscape so that rotateKeyForLandscape swaps it back to right soft, or -8 when the left
        // slot holds command 2 or an overlay is up. k keeps the value before that last override.
        int j = -7;
        if(Page.landscape)
            j = -6;
        int k = j;
        if(leftSoftIndex == 2 || flag)
            j = -8;
        String s = null;
        try
        {
            s = getKeyName(i);
        }
        catch(Throwable _ex) { }
        int i1;
        // keyRemapFrom and keyRemapTo are parallel strings: a key whose code, read as a char, sits
        // at position n in the first maps to the char at n in the second.
        if(Page.keyRemapFrom != null && (i1 = Page.keyRemapFrom.indexOf((char)i)) >= 0)
            return Page.keyRemapTo.charAt(i1);
        if(Page.platform == 3)
        {
            if(i == -14)
                return -6;
            if(i == -13)
                return -7;
            if(i == -20 || i == -22)
                return 0;
            if(i == -11)
            {
                if(currentDocument() != null && currentDocument().url.equals(Page.internalUrl(60)))
                    return i;
                return k;
            }
        }
        // Key names are compared in lower case, and a recognised name outranks the numeric table
        // below: a key named "sk2(left)" is the left soft key whatever its code.
        if(s != null)
        {
            s = s.toLowerCase();
            if(s.equals("sk2(left)"))
                return -6;
            if(s.equals("sk1(right)"))
                return -7;
            if(Page.swapSoftKeys && i == -7)
                return -6;
            if(Page.swapSoftKeys && i == -6)
                return -7;
            if(i == 105)
                return -6;
            if(i == -20 && s.equals("symbol"))
                return -11;
            // Names containing "soft" are classified by their last character or a left or right
            // prefix: ending in 1 means left, ending in 2 or 4 means right.
            if(s.indexOf("soft") >= 0)
            {
                if(s.charAt(s.length() - 1) == '1' || s.startsWith("left"))
                    return -6;
                if(s.charAt(s.length() - 1) == '2' || s.charAt(s.length() - 1) == '4' || s.startsWith("right"))
                    return -7;
            }
            if(s.equals("clear") || s.equals("backspace") || s.equals("back"))
                return j;
            if(s.equals("select") || s.equals("") || s.equals("send") || s.equals("fire") || s.equals("navi-center") || s.equals("start") || s.equals("enter"))
                return -5;
            if(s.equals("") || s.equals("navi-up") || s.equals("up arrow"))
                return Canvas.UP;
            if(s.equals("down") || s.equals("navi-down") || s.equals("down arrow"))
                return Canvas.DOWN;
            if(s.equals("left") || s.equals("navi-left") || s.equals("left arrow"))
                return Canvas.LEFT;
            if(s.equals("right") || s.equals("navi-right") || s.equals("right arrow"))
                return Canvas.RIGHT;
            if(s.equals("sidedown") || s.equals(""))
                return -10;
            if(s.equals("sideup") || s.equals(""))
                return -9;
            if(Page.blackBerry)
            {
                if(pendingKeyCode == 0 && (s.equals("0") || s.equals("space")))
                    return Canvas.KEY_NUM8;
                if(s.equals("trackball"))
                    return -5;
                if(s.equals("escape"))
                    return i;
                if(s.equals("backspace"))
                    return j;
            }
            if(s.equals("") || s.equals(""))
                return -6;
            if(s.equals("") || s.equals(""))
                return -7;
        }
        // Platform exceptions: these codes become 0 on platforms 0 and 2 instead of reaching the
        // table.
        if(i == -11 && Page.platform == 0)
            return 0;
        if(i == -22 && Page.platform == 2)
            return 0;
        // Fixed table of codes for soft keys, fire and clear. Digits, # and * pass through
        // unchanged.
        switch(i)
        {
        case -6: 
        case -21: 
        case 21:
        case 65:
        case 66:
        case -202: 
        case 113: 
        case 57345: 
            return -6;

        case -7: 
        case -22: 
        case 22:
        case 67:
        case 68:
        case 106:
        case -203: 
        case 112: 
        case 57346: 
            return -7;

        case -5: 
        case -10: 
        case -20: 
        case 20:
        case 23:
        case -14: 
        case -26: 
        case -200: 
        case 13:
            return -5;

        case -8: 
        case -11: 
        case -16: 
        case -19: 
        case -204: 
            return j;

        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            return i;
        }
        // Remaining keys use their game action, and FIRE becomes -5. No game action, or an
        // exception, returns the raw code.
        int gameAction;
        try
        {
            gameAction = getGameAction(i);
        }
        catch(Throwable _ex)
        {
            return i;
        }
        if(gameAction == 0)
            return i;
        if(gameAction == Canvas.FIRE)
            return -5;
        else
            return gameAction;
    }

    /**
     * The bar is hidden only when no progress must be shown and either native commands are in use,
     * or full-screen view is on with no overlay and the document offers no soft commands (or the
     * stack is empty).
     */
    public final boolean isSoftKeyBarShown()
    {
        if((Page.fullScreenView && !hasActiveOverlay() && (screenStack.size() <= 0 || currentDocument().leftCommand <= 0 && currentDocument().rightCommand <= 0) || Page.nativeCommands) && !drawSoftKeyBar(null))
            return false;
        return true;
    }

    /**
     * Adds command 1 to the canvas when asked, or when it already fills the left soft key. It does
     * so only if the left key is not 36, no middle command is set, and a type-8 page does not show
     * command 7 on the left; otherwise command 1 is removed. The flag is stored either way.
     */
    public final void setSelectCommandShown(boolean flag)
    {
        if(flag || leftSoftIndex == 1)
        {
            if(leftSoftIndex != 36 && middleSoftIndex == 23 && (!currentPage().hasType(8) || leftSoftIndex != 7))
                addCommand(commands[1]);
        } else
        {
            removeCommand(commands[1]);
        }
        selectCommandShown = flag;
    }

    /**
     * Recomputes the soft-key indices without drawing.
     */
    private void refreshSoftKeys()
    {
        drawSoftKeyBar(null);
    }

    // Toggles debug mode when the recent keys match the stored sequence
    private void checkSecretSequence(int i)
    {
        if(keyHistory.length == 0)
            return;
        // Shifts the history left one place and appends the newest key, so it always holds the
        // latest keys in press order.
        for(int j = 1; j < keyHistory.length; j++)
            keyHistory[j - 1] = keyHistory[j];

        keyHistory[keyHistory.length - 1] = i;
        // The loop stops at the first mismatch; reaching the last index means every position
        // matched. After the toggle, a record store is deleted and the device vibrates for 500 ms.
        for(int k = 0; keyHistory[k] == secretSequence[k]; k++)
            if(k == keyHistory.length - 1)
            {
                if(!Page.debugMode)
                    Page.debugMode = true;
                else
                    Page.debugMode = false;
                try
                {
                    RecordStore.deleteRecordStore("");
                }
                catch(Throwable _ex) { }
                Browser.display.vibrate(500);
                return;
            }

    }

    /**
     * Switching orientation forces sizeChanged with impossible sizes so the logical dimensions
     * swap. It then reloads a fit-to-width page whose content width no longer matches, or opens an
     * overlay hint when content is now wider than the canvas. softKeysInTitle is true for
     * landscape without a pointer, or for a communicator layout wider than 300, but not for both.
     * It is set in finally and again afterwards, so it updates after an exception and on calls
     * that keep the orientation.
     */
    public final void setLandscapeMode(boolean flag)
    {
        if(flag != Page.landscape)
        {
            Page.landscape = flag;
            try
            {
                Browser.canvas.sizeChanged(-1, -1);
                Page page;
                if((page = findPage(1)) != null && page.document != null)
                    if(page.document.fitToWidth)
                    {
                        if(page.document.contentWidth != canvasWidth)
                        {
                            page.reloadRequested = true;
                            page.reload();
                        }
                    } else
                    if(page.document.contentWidth > canvasWidth && Page.wideContentHint)
                        openUrl("overlay:" + Page.internalUrl(126));
            }
            finally
            {
                Page.softKeysInTitle = (flag && !Page.pointerSupported) ^ (Page.communicatorLayout && fullWidth > 300);
            }
        }
        Page.softKeysInTitle = (flag && !Page.pointerSupported) ^ (Page.communicatorLayout && fullWidth > 300);
    }

    /**
     * repeatState -1 means no key is held, so paint and checkKeyRepeat stop repeating.
     */
    private void resetRepeat()
    {
        repeatState = -1;
    }

    public final void stopAnimation()
    {
        if(animationTask != null)
        {
            animationTask.cancel();
            animationTask = null;
        }
    }

    /**
     * Cancels the soft-key timer task if there is one; timerActive is cleared either way.
     */
    private void cancelSoftKeyTask()
    {
        if(softKeyTask != null)
            softKeyTask.cancel();
        timerActive = false;
        softKeyTask = null;
    }

    /**
     * Builds the shadow images: four rows under the title fading from alpha 0xb3 (about 70%) to
     * 0x1a (about 10%), and one 0x73 row (about 45%) above the soft-key bar. They span
     * canvasWidth, which is why sizeChanged clears them so they are rebuilt. With rgbImageWarmup,
     * a 10-row opaque image is created and discarded first.
     */
    private void createGradients()
    {
        int i = canvasWidth;
        if(Page.rgbImageWarmup)
        {
            int ai[] = new int[i * 10];
            for(int k = 0; k < ai.length; k++)
                ai[k] = 0xffffffff;

            Image.createRGBImage(ai, i, 10, false);
        }
        int ai2[] = new int[i << 2];
        for(int j = 0; j < i; j++)
        {
            ai2[j] = 0xb3000000;
            ai2[j + i] = 0x73000000;
            ai2[j + 2 * i] = 0x33000000;
            ai2[j + 3 * i] = 0x1a000000;
        }

        topShadow = Image.createRGBImage(ai2, i, 4, true);
        int ai3[] = new int[i];
        for(int l = 0; l < i; l++)
            ai3[l] = 0x73000000;

        bottomShadow = Image.createRGBImage(ai3, i, 1, true);
    }

    /**
     * Starts the 500 ms animation task only if none is running, and resets startTimeMillis, which
     * paces the loading dots.
     */
    public final void startAnimation()
    {
        if(animationTask == null)
        {
            startTimeMillis = System.currentTimeMillis();
            animationTask = new BrowserTask(1);
            timer.schedule(animationTask, 0L, 500L);
        }
    }

    /**
     * Time in ms of the next software repeat; also the base for the 20 s idle cutoff in
     * checkKeyRepeat.
     */
    public long nextRepeatTime;
    public static int auxCounter;
    public static int auxStep = 1;
    /**
     * Incremented on every pointer press; long-press tasks compare their captured copy against it.
     */
    private int pressSequence;
    public static BrowserTask auxTask;
    private int historyIndex;
    /**
     * Phase counter for the splash progress bar, raised three times by run.
     */
    public int startupStage = 0;
    /**
     * Cached page entries, each an Object[] whose slot 8 holds a Document or null; the memory
     * helpers clear that slot.
     */
    public static Vector cachedEntries;
    private boolean started;
    /**
     * Typed URLs, oldest first, at most 31 entries.
     */
    public static Vector recentUrls = new Vector();
    private BrowserTask softKeyTask;
    private static Graphics screenGraphics;
    private int keyHistory[];
    private Image frameImage;
    /**
     * -1 when no left soft release counts for the debounce.
     */
    private static long lastLeftSoftRelease = -1L;
    public static long startTimeMillis;
    public static byte iconBytes[];
    public static String versionString;
    private static boolean leftSoftBounced;
    public static String userAgent;
    public static boolean auxFlag;
    public static String auxText = "";
    public static String auxLabel = "";
    /**
     * When set, commandAction discards the next command and clears the flag.
     */
    public boolean ignoreNextCommand = false;
    public static String auxDigits = "0";
    public static boolean auxSwitch;
    public static int auxValue;
    private long lastSoftKeyTime;
    public static boolean auxToggle;
    public static boolean showBattery;
    public static boolean showSignal;
    public static int auxLimit = 3;
    public static int barHeight;
    public static Vector auxList = new Vector();
    /**
     * Command slots addressed by the soft-key indices used throughout; null slots are skipped when
     * native commands are synced.
     */
    public static final Command commands[] = new Command[43];
    /**
     * Indices into commands for the three soft keys. drawSoftKeyBar resets left and right on every
     * call, and 23 means no action.
     */
    public static int leftSoftIndex;
    public static int lastProgressValue = -1;
    public static int rightSoftIndex;
    public static int middleSoftIndex;
    /**
     * Indices at the last native command sync, so the commands are synced again only when an index
     * changes.
     */
    public static int previousLeftIndex;
    public static boolean wasShowingMenu;
    public static int previousRightIndex;
    public static int previousMiddleIndex;
    public static boolean selectCommandShown;
    /**
     * Translated codes that may repeat and that get through while busy; see isAllowedKey.
     */
    private static final int hardKeyCodes[] = {};
    public int gradientColors[];
    public BrowserTask repeatTask;
    /**
     * Target of the current pointer gesture: a Page, a soft-key Command, or null when no gesture
     * is active. While it is non-null, key events are ignored.
     */
    private Object pointerTarget;
    /**
     * Raw code of the last pressed key, or Integer.MAX_VALUE once its release has been handled.
     */
    private int lastKeyCode;
    /**
     * Set by keyPressed when the current key should act on release instead of on press.
     */
    private boolean keyActsOnRelease;
    public int repeatKey;
    /**
     * -1 when idle, 0 right after a press, then increased by paint with each repeat.
     */
    public int repeatState = -1;
    /**
     * Set by the repeat sources and consumed by the next paint, which runs the repeated action.
     */
    private boolean repeatPending;
    public static BrowserTask cancelTimer;
    private static final int secretSequence[] = {};
    private TimerTask animationTask;
    /**
     * A # or * waiting for its second shortcut key, or 0 when none is pending.
     */
    public int pendingKeyCode;
    public BrowserTask hashKeyTask;
    /**
     * Pages from bottom to top. The top page receives input, and the bottom one is the base page
     * created by run.
     */
    private static Vector screenStack = new Vector();
    /**
     * Bar visibility at the last paint; a change triggers a relayout.
     */
    private boolean softKeyBarShown;
    public static int titleBarHeight;
    public static int titleIconSize;
    public boolean pointerActive;
    /**
     * Logical canvas size after rotation; fullWidth and fullHeight hold the physical size.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    public static int fullWidth;
    public static int fullHeight;
    public Image splashImage;
    private static Graphics offscreenGraphics;
    public String startUrl;
    public Image rightSoftIcon;
    public FileTransfer engine;
    /**
     * Starts as true; while it is set, paint shows the splash and keys are ignored.
     */
    public static boolean suspended = true;
    public static long progressStartTime;
    /**
     * 42 skin colours read by buildSoftKeyLabels, also published as Page.palette.
     */
    public static int paletteColors[];
    public Image menuIcon;
    public Image homeIcon;
    public String bookmarkFile;
    public Image securityIcon;
    public Image rightSoftIconTinted;
    public Image batteryIcon;
    public int rightSoftIconOffsetY;
    public Image topShadow;
    public Image bottomShadow;
    public static Image scrollUpImage;
    public static Image scrollThumbImage;
    public static Image scrollTrackStart;
    public static Image scrollTrackEnd;
    public static Image scrollTrackMiddle;
    public boolean timerActive;
    /**
     * Set by requestRepaint and cleared by paint once a frame completes without asking for another
     * one.
     */
    private static boolean repaintPending;
    /**
     * Asks paint to schedule one more frame when it finishes; paint clears it at the start of each
     * frame.
     */
    private static boolean redrawRequested;
    /**
     * Truncated millisecond time of the current frame; interpolate measures elapsed time from it.
     */
    private static int animationTick;
    /**
     * Back buffer for manual double buffering and landscape; null until paint needs it, and again
     * after a size change.
     */
    public static Image offscreenImage;
    private static Sprite offscreenSprite;
    public TextBox inputBox;
    public TimerTask clockTask;
    /**
     * Null when the clock is off, and paint then skips it.
     */
    public static String clockText;
    /**
     * One Timer runs the repeat, long-press, shortcut, clock and animation tasks, so those tasks
     * never run at the same time as each other.
     */
    public Timer timer;
}
