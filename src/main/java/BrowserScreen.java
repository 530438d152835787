/*
 * The main MIDP canvas of a web browser. The constructor probes the device through its platform
 * string, class presence, system properties and screen metrics, and turns the results into many
 * Session flags. It then makes the canvas current and starts a thread whose run() finishes
 * startup: it benchmarks drawing, builds the shared commands table, loads stored records and opens
 * the first page. After that, key and pointer events are translated, remapped for rotation, and
 * routed either to a command, which commandTarget turns into a URL for openPage and navigate, or
 * to the top Session on the sessions stack. paint shows a splash progress bar until startup ends,
 * then draws the visible sessions, the title bar and the command/progress bar, optionally through
 * a rotated offscreen buffer. drawCommandBar also recomputes the shared left, right and center
 * command indices, so it is called with null graphics just to refresh them.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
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

public final class BrowserScreen extends Canvas implements CommandListener, Runnable {
    public static PageTask sharedTask;
    private boolean started;
    /**
     * Incremented on every pointerPressed. The long-press timer stores the value it saw, so any
     * later press makes that pending long press a no-op in fireTimeout.
     */
    private int pressCount;
    private int resetCounter;
    /**
     * Advanced three times in run(). The splash in paint counts 256 units per stage out of a base
     * total of 1280.
     */
    public int startupStage = 0;
    /**
     * Vertical gap used to place the badge inside the command bar, computed in loadIcons from the
     * bar and badge heights.
     */
    public int labelOffset;
    public static boolean pendingStart;
    public static int mode;
    public static boolean restarting;
    /**
     * Scratch image reused by the two startup benchmarks in run().
     */
    private Image frameBuffer;
    public static String versionString;
    /**
     * Time the splash last saw connectStep change. Used to interpolate progress within a
     * connection step over 30 seconds.
     */
    public static long startupProgressTime;
    /**
     * Addresses typed into the input box, oldest first. addRecentUrl moves a repeated address to
     * the end and drops the oldest one once the list is over 30.
     */
    public static Vector recentUrls = new Vector();
    public static String statusText = "";
    /**
     * Stored cache rows loaded in run(). Each row is an Object[] whose slot 8 may hold a live Page
     * that releaseCaches and clearCacheMarks can drop.
     */
    public static Vector cacheRows;
    /**
     * Sliding window of the most recent translated keys, the same length as resetSequence,
     * compared against it in checkResetSequence.
     */
    private int[] keyHistory;
    /**
     * Set to the star or pound key while dispatchKey waits for the second key of a shortcut. Zero
     * means no shortcut is pending.
     */
    public int shortcutKey;
    public static String userAgent;
    public static String statusDetail = "";
    public boolean timerRunning;
    public static boolean securePage;
    /**
     * Starts true. While it is set, paint keeps showing the splash screen and dispatchKey ignores
     * keys.
     */
    public static boolean suppressed = true;
    public static String versionCode = "0";
    /**
     * Last connectStep seen by the splash. When the step is unchanged, paint interpolates within
     * it instead of restarting the timer.
     */
    public static int lastProgress = -1;
    /**
     * Earliest time tickHold may queue the next software key repeat. keyPressed first sets it to
     * now plus Session.repeatDelay, then each repeat adds 40 ms.
     */
    public long nextRepeatTime;
    public static int scale = 1;
    public static int pendingCount;
    public static boolean dirty;
    public static boolean secureConnection;
    public static int defaultLevel = 3;
    public static Vector pendingItems = new Vector();
    /**
     * Time of the last right soft key press, used to drop a second press within 500 ms while the
     * right command is slot 14.
     */
    private long lastSoftKeyTime;
    /**
     * Every command used by the canvas and its text boxes, stored at fixed slots that
     * commandTarget, dispatchKey and drawCommandBar compare against. Slot 23 serves as the empty
     * placeholder the bar indices fall back to.
     */
    public static final Command[] commands = new Command[43];
    /**
     * Slot in commands shown on the left soft key. drawCommandBar resets it to 23 and may then
     * assign another slot.
     */
    public static int leftCommandIndex;
    private int lastKeyCode;
    public PageTask repeatTask;
    /**
     * Time of the last left soft key release when soft-key debounce is on. -1 means no recent
     * release to compare with.
     */
    private static long lastLeftSoftRelease = -1;
    /**
     * Slot of the command fired by the select key and drawn in the middle of the bar. Only the
     * page-loading branch of drawCommandBar changes it.
     */
    public static int centerCommandIndex;
    public static int rightCommandIndex;
    /**
     * Height of the bottom command bar, set in computeLayout from font line heights and pointer
     * support.
     */
    public static int barHeight;
    public int repeatKey;
    /**
     * Height of the title bar and of the skin strips scaled to it, set in computeLayout.
     */
    public static int statusHeight;
    /**
     * One color per title-bar row, sampled from the first column of the skin strip. These rows
     * draw the gradient of both the title bar and the command bar.
     */
    public int[] statusColors;
    /**
     * When true, the next commandAction call is swallowed. It is set for devices that deliver a
     * command twice.
     */
    public boolean suppressNextCommand = false;
    /**
     * Bar indices last pushed to the native command set. drawCommandBar rebuilds native commands
     * only when one of these differs.
     */
    public static int lastLeftIndex;
    public static int lastRightIndex;
    public static int lastCenterIndex;
    /**
     * Whether the select command should appear. On trackball devices, drawCommandBar sets this
     * instead of adding slot 1 directly.
     */
    public static boolean selectCommandVisible;
    private static final int[] repeatableKeys = {};
    /**
     * -1 while no repeatable key is held. Otherwise it counts the repeats paint has dispatched,
     * and that count is passed to handleKey as the hold duration.
     */
    public int holdTicks = -1;
    /**
     * Raised by the repeat timer or by native keyRepeated, and consumed by paint, which dispatches
     * the held key once per frame.
     */
    private boolean keyRepeatPending;
    /**
     * Key sequence that, when typed in full, makes checkResetSequence flip Session.resetToggle and
     * delete a record store.
     */
    private static final int[] resetSequence = {};
    public PageTask shortcutTask;
    private static boolean leftSoftBounced;
    /**
     * Object under the current press: a Session or a Command, or null when no press is active.
     * While it is non-null, key events are ignored.
     */
    private Object pointerTarget;
    /**
     * Stack of open sessions. The last element is the current one and paint draws upward from a
     * lower start. closeSession never removes the last remaining entry.
     */
    private static Vector sessions = new Vector();
    /**
     * Bar visibility used in the previous paint. A change triggers a relayout of every session so
     * content can use or give up the bar's space.
     */
    private boolean barShown;
    public static int iconSize;
    /**
     * True after a pointer press and false after a key press. When false and a page is shown,
     * paint draws the current session's overlay.
     */
    public boolean pointerMode;
    /**
     * Drawing-space width. It equals the physical height when Session.rotated is set, and the
     * physical width otherwise.
     */
    public static int logicalWidth;
    public static int logicalHeight;
    public static long progressStartTime;
    public Image shadowImage;
    /**
     * Physical canvas size at the last layout, compared in sizeChanged to detect a real size
     * change.
     */
    public static int lastScreenWidth;
    public static int lastScreenHeight;
    public PageLoader pageLoader;
    public Image splashImage;
    public static int[] palette;
    public Image iconImage;
    public String pendingUrl;
    public Image menuIcon;
    public Image securityIcon;
    public Image secondaryIcon;
    public Image badgeImage;
    public Image labelImage;
    /**
     * Raw data loaded once from data resource 3 in loadIcons.
     */
    public static byte[] iconData;
    public Image barShadowImage;
    public static Image tickImage;
    public static Image dotOffImage;
    /**
     * The real screen graphics held while a frame is drawn into the offscreen buffer, so the
     * buffer can be copied onto it afterwards.
     */
    private static Graphics outerGraphics;
    public static Image dotImage;
    public static Image dotAltImage;
    public static Image tickAltImage;
    private TimerTask refreshTask;
    private PageTask scheduledTask;
    /**
     * Coalesces repaint requests. scheduleRepaint calls repaint only when this is clear, and paint
     * clears it once no animation is running.
     */
    private static boolean repaintPending;
    /**
     * Set by easeTowards and scheduleRepaint during a frame. If still set after painting, paint
     * requests another frame.
     */
    private static boolean animating;
    public static PageTask longTapTask;
    /**
     * Start time of the current frame, which easeTowards uses as the current time.
     */
    private static int animStart;
    /**
     * Lazily created buffer used with manual double buffering or rotation. In rotated mode it is
     * painted onto the screen as a sprite rotated 90 degrees.
     */
    public static Image offscreenImage;
    /**
     * Cleared by navigate when the resolved URL equals internal URL 66.
     */
    public static boolean waitingForReply;
    private static Graphics offscreenGraphics;
    private static Sprite offscreenSprite;
    public TextBox inputBox;
    public TimerTask minuteTask;
    public Timer timer;
    /**
     * Path of a temporary file in the device's private directory, built in run() when that
     * directory property exists.
     */
    public String bookmarkFile;

    /**
     * Cancels any scheduled task and marks the timer idle. Called at the start of every pointer
     * press and key press.
     */
    private void stopTimer() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        timerRunning = false;
        scheduledTask = null;
    }

    /**
     * Setting -1 stops software repeat, because both tickHold and paint only act while holdTicks
     * is zero or more.
     */
    private void resetHoldState() {
        holdTicks = -1;
    }

    /**
     * Static bridge used by the anonymous long-press TimerTask in pointerPressed to reach the
     * synchronized fireTimeout.
     */
    public static void fireTimeoutOn(BrowserScreen screen, int savedCount) {
        screen.fireTimeout(savedCount);
    }

    public final void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Only one refresh task runs at a time. The start time recorded here drives the animated dots
     * in drawCommandBar, which change every 512 ms.
     */
    public final void startRefresh() {
        if (refreshTask == null) {
            progressStartTime = System.currentTimeMillis();
            refreshTask = new PageTask(1);
            timer.schedule(refreshTask, 0L, 500);
        }
    }

    /**
     * Fires the long press only if no newer press happened since the timer was armed and a press
     * target is still held. For example, a release followed by a second tap raises pressCount, so
     * the first timer does nothing.
     */
    private synchronized void fireTimeout(int savedCount) {
        if (savedCount == pressCount && pointerTarget != null) {
            ((Session) pointerTarget).longPress();
        }
    }

    public BrowserScreen() {
        keyHistory = new int[resetSequence.length];
        shortcutKey = 0;
        resetCounter = 0;
        inputBox = null;
        timer = new Timer();
        bookmarkFile = null;
        // Browser.screen is set before the probes below, because several of them query the screen
        // through that static.
        Browser.screen = this;
        Session.loadResource("eurls");
        Session.loadResource("");
        Session.loadResource("");
        Session.loadResource("");
        Session.initResources();
        Session.userAgentHeader = ((MIDlet) Browser.midlet).getAppProperty("Operette-UA");
        String platformProperty = Session.property("microedition.platform");
        // A missing property becomes an empty string, so the startsWith, indexOf and equals tests
        // below never see null.
        String platform = platformProperty == null ? "" : platformProperty.toLowerCase();
        String modelProperty = Session.property("device.model");
        String model = modelProperty == null ? "" : modelProperty.toLowerCase();
        int numAlphaLevels = Browser.display.numAlphaLevels();
        // Alpha blending is treated as usable only with more than two alpha levels; a two-level
        // display only has on/off transparency.
        Session.alphaSupported = numAlphaLevels > 2;
        Session.colorIcons = false;
        Session.hasPointer = Browser.screen.hasPointerEvents();
        Session.hasPointerMotion = Browser.screen.hasPointerMotionEvents();
        Session.vendorMatch = Session.matchVendor(new char[]{});
        if (!Session.vendorMatch) {
            Session.vendorMatch = Session.matchVendor(new char[]{});
        }
        Session.fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // MIDlet.checkPermission returns 1 when allowed, 0 when denied and -1 when the answer is
        // unknown. These ints are kept for the platform 1 check later.
        Session.fileReadPermission = ((MIDlet) Browser.midlet).checkPermission("javax.microedition.io.Connector.file.read");
        Session.fileWritePermission = ((MIDlet) Browser.midlet).checkPermission("javax.microedition.io.Connector.file.write");
        // A vendor substring in the user-agent header selects platform 5 with swapped soft keys.
        // The platform-string branch below may clear the swap again.
        if (Session.userAgentHeader != null && Session.userAgentHeader.toLowerCase().indexOf("sagem") >= 0) {
            Session.platform = 5;
            Session.swapSoftKeys = true;
        }
        if (platform.startsWith("")) {
            Session.platform = 8;
        }

        // Detect the device manufacturer.
        if (platform.startsWith("rim wireless")) {
            Session.platform = 7;
        } else if (platform.indexOf("nokia") < 0 && !platform.equals("siemens_sx1") && !platform.equals("sendo x")
                && !platform.equals("panasonic x700")) {
            if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
                Session.platform = 6;
            } else if (Session.hasClass("")) {
                Session.platform = 2;
            } else if (!Session.hasClass("com.motorola.phonebook.PhoneBookRecord") && !Session.hasClass("com.motorola.Dialer")
                    && !Session.hasClass("com.motorola.phone.Dialer") && !Session.hasClass("com.motorola.graphics.j3d.Light")
                    && !Session.hasClass("com.motorola.lwt.ComponentScreen") && !Session.hasClass("com.motorola.game.GameScreen")
                    && !Session.hasClass("com.motorola.funlight.FunLight") && !Session.hasClass("com.motorola.multimedia.Lighting")
                    && !Session.hasClass("com.motorola.io.ConnectorEvent")
                    && !Session.hasClass("com.motorola.extensions.ScalableJPGImage") && Session.property("batterylevel") == null
                    && Session.property("BatteryLevel") == null) {
                if (platform.indexOf("sonyericsson") < 0 && !platform.equals("symbian os")
                        && Session.property("com.sonyericsson.IMEI") == null && Session.property("com.sonyericsson.imei") == null) {
                    if (!Session.hasClass("com.samsung.util.AudioClip") && !Session.hasClass("com.samsung.util.LCDLight")
                            && !Session.hasClass("com.samsung.util.SM") && !Session.hasClass("com.samsung.util.SMS")
                            && !Session.hasClass("com.samsung.util.Vibration") && !model.startsWith("")) {
                        if (platform.startsWith("sagem")) {
                            Session.swapSoftKeys = false;
                            Session.platform = 5;
                        }
                    } else {
                        Session.platform = 4;
                    }
                } else {
                    Session.platform = 3;
                }
            } else {
                Session.platform = 1;
            }
        } else {
            Session.platform = 0;
        }
        // Presence of this class marks a particular runtime. It later disables alpha on platform
        // 1, turns on touch mode in the default profile, and moves generic devices to
        // key-on-release.
        boolean jblend = Session.hasClass("com.jblend.util.Case");
        String profiles = Session.property("microedition.profiles");
        int width = Browser.screen.getWidth();
        int height = Browser.screen.getHeight();
        int numColors = Browser.display.numColors();
        String configuration = Session.property("microedition.configuration");
        boolean configMatch = configuration != null && configuration.indexOf("") >= 0;
        // Screens 128 pixels wide or less are small, except on platform 3.
        if (width <= 128 && Session.platform != 3) {
            Session.smallScreen = true;
        }
        // Set by platform 7 and by the carrier check further down. When set, SMS support is never
        // probed and smsSupported keeps its prior value.
        boolean smsDisabled = false;

        // Per-manufacturer device profile.
        switch (Session.platform) {
            case 0:
                Session.deviceProfile = 4;
                if (platform.indexOf("") != -1 || platform.indexOf("") != -1 || platform.startsWith("nokia9300/")
                        || platform.startsWith("") || platform.startsWith("nokia9500/")) {
                    Session.deviceProfile = 10;
                    Session.highEndDevice = true;
                }
                if (platform.startsWith("nokian") || platform.startsWith("")
                        || System.getProperty("com.nokia.mid.countrycode") != null || platform.startsWith("nokia6124")
                        || platform.startsWith("nokia6120") || platform.startsWith("nokia6121") || platform.startsWith("nokia5700")
                        || platform.startsWith("nokia6110") || platform.startsWith("nokia5500")) {
                    Session.highEndDevice = true;
                }
                if (platform.startsWith("")) {
                    Session.highEndDevice = false;
                }
                // Pointer devices of this family get touch mode 1.
                if (Session.hasPointer) {
                    Session.touchMode = 1;
                }
                break;
            case 1:
                // The class probe separates two sub-families of platform 1: profile 6 when the
                // class is present, 5 otherwise.
                if (Session.hasClass("com.mot.iden.multimedia.Lighting")) {
                    Session.deviceProfile = 6;
                } else {
                    Session.deviceProfile = 5;
                }
                if (Session.hasPointer) {
                    Session.touchMode = 1;
                }
                break;
            case 2:
                Session.deviceProfile = 7;
                if (platform.startsWith("")) {
                    Session.deviceProfile = 0;
                }
                break;
            case 3:
                if (platform.indexOf("") == -1 && platform.indexOf("") == -1) {
                    Session.highEndDevice = true;
                }
                Session.deviceProfile = 3;
                // Names containing "symbian" switch to profile 0 and skip the remaining checks of
                // this case.
                if (platform.indexOf("symbian") >= 0) {
                    Session.deviceProfile = 0;
                    break;
                }
                if (platform.indexOf("") >= 0) {
                    Session.deviceProfile = 0;
                    break;
                }
                if (platform.indexOf("") < 0 && platform.indexOf("") < 0 && platform.indexOf("") < 0) {
                    break;
                }
                Session.deviceProfile = 10;
                break;
            case 4:
                Session.deviceProfile = 8;
                break;
            case 6:
                Session.deviceProfile = 13;
                Session.highEndDevice = true;
                break;
            case 7:
                Session.deviceProfile = 0;
                Session.highEndDevice = true;
                break;
            // Default profile 2. Touch mode needs a pointer and a platform string without
            // "emulator"; the string checks below can also set it or add other flags.
            default:
                Session.deviceProfile = 2;
                if (Session.hasPointer && platform.indexOf("emulator") == -1) {
                    Session.touchMode = 1;
                }
                if (Session.platform == 8 && platform.startsWith("")) {
                    break;
                }
                if (platform.indexOf("motoq") >= 0) {
                    Session.highEndDevice = false;
                    Session.deviceProfile = 10;
                    Session.touchMode = 1;
                    Session.nativeKeyRepeat = true;
                    break;
                }
                if (platform.indexOf("palm treo 700w") >= 0) {
                    Session.highEndDevice = true;
                    Session.deviceProfile = 10;
                    Session.nativeKeyRepeat = true;
                    break;
                }
                // Touch mode is turned on when the runtime class was found, when the string equals
                // "jbed-fastdac", contains "windows" or "intent", or equals "jbed" with both sides
                // over 128 pixels. For example, "jbed" at 176x208 gets touch mode, but "jbed" at
                // 128x160 does not.
                if (!jblend && !platform.equals("jbed-fastdac") && platform.indexOf("windows") < 0 && platform.indexOf("intent") < 0
                        && (!platform.equals("jbed") || height <= 128 || width <= 128)) {
                    break;
                }
                Session.touchMode = 1;
                break;
        }
        // A carrier class lifts devices left on the default profile 2 to profile 9 and marks them
        // high end.
        if (Session.hasClass("com.sprintpcs.util.System") && Session.deviceProfile == 2) {
            Session.deviceProfile = 9;
            Session.highEndDevice = true;
        }
        // keyMapFrom and keyMapTo are parallel strings: translateKey finds the key code as a
        // character in keyMapFrom and returns the character at the same index in keyMapTo.
        String defaultKeyMap = "";
        String sonyKeyMap = "";
        // Width tuning for platform 0: below 176 pixels gives the compact layout; exactly 176
        // gives extended features, high end and scroll step 150.
        if (Session.platform == 0) {
            if (width < 176) {
                Session.compactLayout = true;
            }
            if (width == 176) {
                Session.extendedFeatures = true;
                Session.highEndDevice = true;
                Session.scrollStep = 150;
            }
            if (width == 240 && height == 248 && configMatch) {
                Session.skipLogoCheck = true;
            }
            if (platform.indexOf("3220") >= 0) {
                Session.slowPlatform = true;
            }
            if (platform.startsWith("") && Session.compareVersion(platform, "") <= 0
                    || platform.startsWith("") && Session.compareVersion(platform, "/04.60") <= 0
                    || platform.startsWith("") && Session.compareVersion(platform, "") <= 0
                    || platform.startsWith("") && Session.compareVersion(platform, "") <= 0) {
                // Enables the left soft key debounce that keyPressed and keyReleased carry out
                // through lastLeftSoftRelease and leftSoftBounced.
                Session.softKeyDebounce = true;
            }
            if (platform.startsWith("nokia3230/")) {
                // fullScreenToggle makes showInputBox and the recent-URL list leave full-screen
                // mode. commandAction restores it when control returns to the canvas.
                Session.fullScreenToggle = true;
            }
            if (platform.startsWith("nokia6260/")) {
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia6280/")) {
                Session.altRendering = true;
            }
            if (platform.startsWith("nokia6600/")) {
                Session.fullScreenToggle = true;
                // recreateInputBox makes showInputBox build a fresh TextBox each time instead of
                // removing and re-adding commands on the shared one.
                Session.recreateInputBox = true;
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia6620/")) {
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia6630/")) {
                // confirmAfterInput makes commandAction show a 50 ms alert after text entry before
                // returning to the canvas.
                Session.confirmAfterInput = true;
                Session.altRendering = true;
                if (Session.compareVersion(platform, "/6.03.40") < 0) {
                    Session.fileApiAvailable = false;
                }
            }
            if (platform.startsWith("nokia6670/")) {
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia6680/")) {
                // legacyCanvas is one of the device flags read outside this class; nothing in this
                // class reads it.
                Session.legacyCanvas = true;
            }
            if (platform.startsWith("nokia7610/")) {
                Session.fullScreenToggle = true;
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia7710/")) {
                Session.fullScreenToggle = true;
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.startsWith("nokia9300/") || platform.startsWith("")) {
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
                Session.wideScreenDevice = true;
            }
            if (platform.startsWith("nokia9500/")) {
                Session.reducedIcons = true;
                Session.skipImageBenchmark = true;
                Session.wideScreenDevice = true;
            }
            if (platform.startsWith("")) {
                Session.wideScreenDevice = true;
            }
            Session.keyMapFrom = "";
            Session.keyMapTo = defaultKeyMap;
        }
        // Platform 3 tuning: screens up to 176 pixels wide get the compact layout and a warm-up
        // RGB image before the shadows are built.
        if (Session.platform == 3) {
            if (width <= 176) {
                Session.compactLayout = true;
            }
            if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                Session.dropCommandAfterClear = true;
                if (platform.indexOf("") < 0) {
                    Session.altCommandTypes = true;
                }
            }
            if (platform.indexOf("") >= 0) {
                Session.noFullScreen = true;
                Session.addSoftKeysCommand = true;
                Session.skipImageBenchmark = true;
            }
            if (platform.indexOf("symbian") >= 0) {
                // addSoftKeysCommand makes addFallbackCommand put the exit command (slot 14) on
                // each text box and list. It also lowers the field icon count in loadIcons.
                Session.addSoftKeysCommand = true;
                Session.skipImageBenchmark = true;
            }
            if (Session.hasClass("javax.wireless.messaging.MultipartMessage")
                    && !Session.hasClass("javax.microedition.amms.GlobalManager")) {
                // The messaging class without the multimedia class limits text boxes to 2475
                // characters. editText then uses this fixed maximum in place of its default.
                Session.maxTextLength = 2475;
            }
            if (platform.startsWith("sonyericssonp1") || platform.startsWith("sonyericssonm600")) {
                Session.keyMapFrom = "";
                Session.keyMapTo = sonyKeyMap;
            }
            if (width <= 176) {
                Session.warmUpRgb = true;
            }
        }
        // Platform 1 keeps the file API only if neither file permission came back as 0 (denied);
        // -1 (unknown) still passes.
        if (Session.platform == 1) {
            Session.fileApiAvailable = Session.fileApiAvailable && Session.fileReadPermission != 0
                    && Session.fileWritePermission != 0;
            // keyOnRelease defers non-repeatable keys from keyPressed to keyReleased.
            Session.keyOnRelease = true;
            Session.maxTextLength = 1024;
            Session.maxFieldLength = 290;
            if (width <= 176) {
                Session.narrowScreen = true;
            }
            if (width >= 240) {
                // clampBuffer caps the width of the rotated offscreen buffer in paint at the
                // smaller screen side.
                Session.clampBuffer = true;
            }
            if (platform.indexOf("symbian") >= 0) {
                Session.addSoftKeysCommand = true;
                Session.skipImageBenchmark = true;
            }
            // With this runtime, alpha and color icons are switched off and the default key map is
            // installed.
            if (jblend) {
                Session.alphaSupported = false;
                Session.colorIcons = false;
                Session.keyMapFrom = "";
                Session.keyMapTo = defaultKeyMap;
            }
            // Devices with this lighting class get a group of flags that cut effects, image
            // scaling and memory use.
            if (Session.hasClass("com.mot.iden.multimedia.Lighting")) {
                Session.compactMenus = true;
                Session.reducedEffects = true;
                Session.skipImageBenchmark = true;
                Session.slowImageScaling = true;
                Session.simpleBackground = true;
                Session.plainFonts = true;
                Session.restrictedMemory = true;
                Session.idenDevice = true;
            }
        }
        // Platform 4 tuning is keyed largely on exact screen signatures. For example, 240x279 with
        // 65536 colors, 256 alpha levels and a matching configuration sets samsungTallScreen.
        if (Session.platform == 4) {
            if (model.startsWith("")) {
                Session.qwertyKeyboard = true;
                Session.pixelScale = 2;
            }
            if (platform.equals("") && numAlphaLevels == 2 && configMatch && width == 240 && height == 286
                    && numColors == 65536) {
                Session.samsungWideScreen = true;
                Session.maxTextLength = 256;
            }
            if (width == 240 && height == 279 && numColors == 65536 && numAlphaLevels == 256 && configMatch) {
                Session.samsungTallScreen = true;
            }
            if (width <= 176 && numAlphaLevels == 2) {
                Session.noAlphaSmallScreen = true;
            }
            Session.samsungDevice = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
                Session.landscapeDevice = true;
            }
            Session.reducedEffects = true;
            // These three screen sizes (128x144, 176x204, 220x160) get compact menus.
            if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160) {
                Session.compactMenus = true;
            }
            Session.clampBuffer = true;
            if (platform.startsWith("") || Session.userAgentHeader != null && Session.userAgentHeader.indexOf("") != -1
                    || Session.userAgentHeader.indexOf("") != -1) {
                Session.fileApiAvailable = false;
            }
        }
        if (platform.indexOf("") < 0 && platform.indexOf("") < 0) {
            if (Session.platform == 2) {
                Session.siemensDevice = true;
                Session.simpleBackground = true;
                Session.skipImageBenchmark = true;
                Session.nativeKeyRepeat = true;
                // manualDoubleBuffer makes paint draw every frame into offscreenImage and then
                // copy it to the screen.
                Session.manualDoubleBuffer = true;
                if (width < 176) {
                    Session.compactLayout = true;
                }
                if (platform.indexOf("") >= 0) {
                    Session.fullRepaint = true;
                }
                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                    Session.siemensKeyFix = true;
                }
                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0) {
                    Session.avoidTransforms = true;
                }
            }
        } else {
            Session.skipLogoCheck = true;
            Session.platform = 2;
        }
        if (Session.platform == 8 && platform.startsWith("")) {
            Session.keyOnRelease = true;
            Session.nativeCommands = true;
        }
        // Platform 6 tuning: native key repeat, pen input, asynchronous repaints through PageTask,
        // a 2000 ms key timeout and scroll step 79. Manual double buffering is added when the
        // canvas reports no double buffering of its own.
        if (Session.platform == 6) {
            Session.nativeKeyRepeat = true;
            Session.penInput = true;
            Session.asyncRepaint = true;
            Session.keyTimeout = 2000;
            Session.landscapeDevice = true;
            Session.avoidTransforms = true;
            Session.narrowScreen = true;
            Session.palmDevice = true;
            Session.slowPlatform = true;
            Session.scrollStep = 79;
            if (!Browser.screen.isDoubleBuffered()) {
                Session.manualDoubleBuffer = true;
            }
        }
        // Platform 7 uses native commands instead of the drawn bar, treats its input as a
        // trackball, and skips the SMS probe.
        if (Session.platform == 7) {
            Session.keyMapFrom = "";
            Session.keyMapTo = defaultKeyMap;
            Session.trackballDevice = true;
            Session.nativeCommands = true;
            Session.asyncRepaint = true;
            Session.avoidTransforms = true;
            smsDisabled = true;
        }
        // Generic devices that matched no vendor test are tuned by exact platform names and screen
        // sizes.
        if (Session.platform == -1) {
            if (platform.startsWith("")) {
                Session.nativeCommands = true;
            }
            if (platform.startsWith("windows ce")) {
                Session.skipLogoCheck = true;
                if (!Browser.screen.hasPointerEvents() || platform.indexOf("palm treo 700w") >= 0) {
                    Session.nativeCommands = true;
                }
                Session.penInput = true;
            }
            if (jblend) {
                Session.keyOnRelease = true;
                // Because && binds tighter than ||, a 240x268 screen passes this test on its own.
                // The other size needs both the name match and 320x186.
                if (platform.equals("") && width == 320 && height == 186 || width == 240 && height == 268) {
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // If the bold small font is no wider than the plain one for the same label,
                    // plainFonts makes the "bold" font slots use plain style.
                    if (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(Session.getLabel(7)) <= font.stringWidth(Session.getLabel(7))) {
                        Session.plainFonts = true;
                    }
                }
            } else if (platform.equals("")) {
                Session.skipLogoCheck = true;
                if (width == 128 && height == 129) {
                    Session.duplicateCommandEvents = true;
                }
            }
            if (platform.equals("jbed")) {
                Session.jbedQuirk = true;
                Session.limitedConnections = true;
                // On this runtime at 128x110 or 128x142, commands arrive twice, so editText arms
                // suppressNextCommand.
                if (width == 128 && (height == 110 || height == 142)) {
                    Session.duplicateCommandEvents = true;
                }
            }
            if (platform.equals("jbed-fastdac")) {
                Session.nativeCommands = true;
                Session.skipLogoCheck = true;
                Session.maxTextLength = 260;
            }
            if (platform.equals("intent jte")) {
                if (!Browser.screen.hasPointerEvents()) {
                    Session.nativeCommands = true;
                }
                Session.intentDevice = true;
            }
            // This exact screen signature gets pixel scale 2 and is treated as touch-capable
            // regardless of what the canvas reported.
            if (platform.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536
                    && numAlphaLevels == 256 && configMatch) {
                Session.pixelScale = 2;
                Session.hasPointer = true;
                Session.hasPointerMotion = true;
            }
            if (Session.userAgentHeader != null && Session.userAgentHeader.toLowerCase().indexOf("") >= 0) {
                Session.clampBuffer = false;
            } else {
                Session.clampBuffer = true;
            }
            if (platform.startsWith("maui") || platform.startsWith("")) {
                Session.avoidTransforms = true;
            }
        }
        // A carrier class or profile name limits connections and skips the SMS probe. Generic
        // devices also get screen-size tweaks: 176x177, 176x182 and 128x136 switch to
        // key-on-release.
        if (Session.hasClass("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {
            Session.limitedConnections = true;
            smsDisabled = true;
            if (Session.platform == -1) {
                if (width == 176 && (height == 177 || height == 182) || width == 128 && height == 136) {
                    Session.keyOnRelease = true;
                }
                if (width == 176 && height == 185 && numColors == 65536 && numAlphaLevels == 256) {
                    Session.colorIcons = false;
                }
                // Native repeat is used only when the canvas reports repeat events and the display
                // has 256 alpha levels.
                if (Browser.screen.hasRepeatEvents() && numAlphaLevels == 256) {
                    Session.nativeKeyRepeat = true;
                }
            }
        }
        // SMS counts as supported only when both messaging classes can be loaded.
        if (!smsDisabled) {
            Session.smsSupported = Session.hasClass("javax.wireless.messaging.MessageConnection")
                    && Session.hasClass("javax.wireless.messaging.TextMessage");
        }
        if (Session.userAgentHeader != null && (Session.userAgentHeader.startsWith("Samsung-SPHA900") || Session.userAgentHeader.startsWith("Samsung-SPHA920"))) {
            Session.skipTransformTest = true;
        } else {
            // Check that rotated sprites are painted at the expected position.
            Image target = Image.createImage(10, 20);
            Graphics graphics = target.getGraphics();
            Image source = Image.createImage(10, 10);
            Sprite sprite = new Sprite(source);
            Graphics sourceGraphics = source.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(graphics);
            sourceGraphics.setColor(16777215);
            sourceGraphics.fillRect(0, 0, 10, 10);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(graphics);
            int[] pixel = new int[1];
            target.getRGB(pixel, 0, 1, 9, 19, 1, 1);
            if ((pixel[0] & 0xffffff) != 0) {
                Session.avoidTransforms = true;
            }
        }
        Session.loadSettings();
        Session.applySettings();
        if (Session.fileApiAvailable) {
            // Building the loader can fail with a linkage error on devices without the file API.
            // Catching Throwable covers that case, and the API is then marked unavailable.
            try {
                pageLoader = new PageLoader();
            } catch (Throwable e) {
                Session.fileApiAvailable = false;
            }
        }
        versionString = new StringBuffer().append(Session.appName).append(" hifi").append(Session.edition.length() > 0 ? " " : "").append(Session.edition)
                .append(Session.variant.length() > 0 ? " " : "").append(Session.variant).append("").toString();
        userAgent = new StringBuffer().append(Session.appName).append("/4.1.15082/hifi/").append(Session.edition).append("/").append(Session.variant)
                .toString();
        pointerMode = Session.hasPointer;
        // Font slots come in plain/bold pairs for small, medium and large sizes. Even indices are
        // plain and odd indices are bold, or also plain when plainFonts is set.
        int boldStyle = !Session.plainFonts ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        Session.fonts = new Font[6];
        Session.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Session.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        Session.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Session.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        Session.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Session.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
        // Full-screen mode is skipped when the system must show native commands, because those
        // need the platform's soft-key area.
        if (!Session.noFullScreen && !Session.nativeCommands) {
            setFullScreenMode(true);
        }
        Browser.display.setCurrent(this);
        // Showing the canvas first lets paint draw the splash while the new thread runs the slower
        // startup steps in run().
        new Thread(this).start();
    }

    /**
     * Creates the two translucent shadow strips used by paint: four rows under the title bar and
     * one row above the command bar, as wide as the logical screen. sizeChanged nulls them, so
     * they are rebuilt at the new width on the next paint.
     */
    private void buildShadows() {
        int width = logicalWidth;
        if (Session.warmUpRgb) {
            // On devices flagged for warm-up, an opaque white 10-row RGB image is created and
            // discarded before the alpha images.
            int size = width * 10;
            int[] pixels = new int[size];
            for (int i = 0; i < size; i++) {
                pixels[i] = -1;
            }
            Image.createRGBImage(pixels, width, 10, false);
        }

        // Four-row shadow fading out below the title bar.
        int[] gradient = new int[width << 2];
        for (int i = 0; i < width; i++) {
            gradient[i] = 0xB3000000;
            gradient[i + width] = 0x73000000;
            gradient[i + 2 * width] = 0x33000000;
            gradient[i + 3 * width] = 0x1A000000;
        }
        shadowImage = Image.createRGBImage(gradient, width, 4, true);

        // Single shadow line above the command bar.
        int[] line = new int[width];
        for (int i = 0; i < width; i++) {
            line[i] = 0x73000000;
        }
        barShadowImage = Image.createRGBImage(line, width, 1, true);
    }

    /**
     * Called as releaseCaches(level, level - 1) from handleError and releaseCaches(level - 1,
     * level) from freeMemory. A forceLevel of 2 or more evicts every cached page not on screen; a
     * negative forceLevel evicts only the five least recently used. Surviving pages get
     * releaseCache(level + 1), and each session then releases memory at level. For example,
     * handleError(2) evicts all off-screen pages, while freeMemory(0) evicts five and asks the
     * others to release at 1.
     */
    private static void releaseCaches(int forceLevel, int level) {
        try {
            if (forceLevel >= 2 || forceLevel < 0) {
                Vector candidates = new Vector();
                Vector taken = new Vector();
                for (int i = cacheRows.size() - 1; i >= 0; i--) {
                    collectCandidate(forceLevel, candidates, taken, (Object[]) cacheRows.elementAt(i));
                }
                for (int i = 0; i < sessions.size(); i++) {
                    Session s = (Session) sessions.elementAt(i);
                    for (int j = s.history.size() - 1; j >= 0; j--) {
                        collectCandidate(forceLevel, candidates, taken, (Object[]) s.history.elementAt(j));
                    }
                }
                // Pages picked as candidates are released at level 2 and unlinked from every entry
                // that holds them. Other taken pages only shed data at level + 1.
                for (int i = taken.size() - 1; i >= 0; i--) {
                    Object[] entry = (Object[]) taken.elementAt(i);
                    Page page = (Page) entry[8];
                    if (candidates.contains(page)) {
                        page.releaseCache(2);
                        entry[8] = null;
                    } else {
                        page.releaseCache(level + 1);
                    }
                }
            }
            int i = sessions.size();
            while (i-- > 0) {
                ((Session) sessions.elementAt(i)).releaseMemory(level);
            }
            // At level 1 or more, Session's shared cache is reset as well.
            if (level >= 1) {
                Session.resetCache((String) null);
            }
        } catch (OutOfMemoryError e) {
            // Out of memory: drop every cached page that is not currently shown.
            for (int i = 0; i < cacheRows.size(); i++) {
                Object[] entry = (Object[]) cacheRows.elementAt(i);
                Page page = (Page) entry[8];
                if (page != null && page.session.page != page) {
                    entry[8] = null;
                }
            }
            for (int i = 0; i < sessions.size(); i++) {
                Session s = (Session) sessions.elementAt(i);
                for (int j = 0; j < s.history.size(); j++) {
                    Object[] entry = (Object[]) s.history.elementAt(j);
                    Page page = (Page) entry[8];
                    if (page != null && page.session.page != page) {
                        entry[8] = null;
                    }
                }
            }
        }
        // Runs in both paths so freed pages are reclaimed before the caller continues.
        System.gc();
    }

    /**
     * Adds an entry whose page is cached but not currently shown by its own session. Entries
     * already taken are skipped, so a page reached through several entries is counted once per
     * entry but added as a candidate only once.
     */
    private static void collectCandidate(int forceLevel, Vector candidates, Vector taken, Object[] entry) {
        Page page = (Page) entry[8];
        if (page != null && !taken.contains(entry) && page.session.page != page) {
            taken.addElement(entry);
            if (!candidates.contains(page)) {
                if (forceLevel < 0) {
                    // Keep only the five least recently used pages.
                    int i;
                    // Insertion sort by lastUsed, oldest first; ties go after existing equal
                    // values. For example, with candidates [10,20,30,40,50] a page at 25 is
                    // inserted at index 2, and the newest (50) is then dropped to keep five.
                    for (i = 0; i < candidates.size() && ((Page) candidates.elementAt(i)).lastUsed <= page.lastUsed; i++) {}
                    candidates.insertElementAt(page, i);
                    if (candidates.size() > 5) {
                        candidates.removeElementAt(candidates.size() - 1);
                    }
                } else {
                    candidates.addElement(page);
                }
            }
        }
    }

    /**
     * Drops the cached Page from every cache row and from the history of the bottom session only.
     * Histories of other sessions keep their references.
     */
    public static void clearCacheMarks() {
        for (int i = 0; i < cacheRows.size(); i++) {
            ((Object[]) cacheRows.elementAt(i))[8] = null;
        }
        Session s = (Session) sessions.firstElement();
        for (int i = 0; i < s.history.size(); i++) {
            ((Object[]) s.history.elementAt(i))[8] = null;
        }
    }

    /**
     * The new session becomes the top of the stack and is loaded and laid out before the repaint
     * request, so the first frame already shows it.
     */
    public final void pushSession(String url, String data, int type, Session parent) {
        Session session = new Session(type, parent);
        sessions.addElement(session);
        session.load(url, null, data);
        session.layout();
        if (Session.asyncRepaint) {
            PageTask.requestRepaint();
            return;
        }
        repaint();
    }

    /**
     * Vertically centers text in the command bar. The font height plus its extra extent is halved
     * (+ binds tighter than >>) and subtracted from the bar's midline. For example, with
     * logicalHeight 320, barHeight 20, font height 14 and extent 0, y = 320 - 10 - 1 - 7 = 302.
     */
    private static void drawBarText(Graphics graphics, int font, String text, int x, int anchor) {
        Session.drawString(graphics, font, text, x,
                logicalHeight - (barHeight >> 1) - 1 - (Session.fontHeight(font) + Session.glyphExtents[font + 6] >> 1), anchor);
    }

    /**
     * Requests a repaint of just the command bar strip, or of the whole screen when the device
     * needs full repaints or startup has not finished.
     */
    public final void repaintRegion() {
        if (Session.fullRepaint) {
            repaint();
            return;
        }
        int top = logicalHeight - barHeight;
        int width = logicalWidth;
        int height = barHeight;
        if (Session.asyncRepaint) {
            PageTask.requestRepaint();
            return;
        }
        if (started && !suppressed) {
            int x = Math.max(0, 0);
            int y = Math.max(top, 0);
            // When rotated, the logical bottom edge lies along the physical left edge, because
            // pickAxis maps logical y to width minus physical x. So the strip becomes a
            // barHeight-wide column at physical x 0.
            if (Session.rotated) {
                repaint(x, 0, top + height - y, width - x);
                return;
            }
            repaint(x, y, width - x, top + height - y);
            return;
        }
        repaint();
    }

    /**
     * Re-lays out every session. Called whenever bar visibility, screen size, full-screen mode or
     * fonts change.
     */
    private static void refreshSessions() {
        for (int i = 0; i < sessions.size(); i++) {
            ((Session) sessions.elementAt(i)).layout();
        }
    }

    /**
     * Opens url in the current session. A pending launch URL takes precedence: the home page
     * (internal URL 65) is opened first and faded, then the pending URL loads over it. pendingUrl
     * is cleared before the nested openPage, so that recursive call skips this branch. The first
     * visit to the home or start URL sets homeVisited and saves state.
     */
    public final synchronized void navigate(String url, String form, String vars) {
        if (pendingUrl != null) {
            url = pendingUrl;
            pendingUrl = null;
            openPage(Session.getUrl(65));
            currentSession().clearSelection();
            currentSession().fadeBackground(0x66FFFFFF);
        }
        if (url != null) {
            String resolved = Session.resolveUrl(url);
            // Navigating to internal URL 66 clears the wait-for-reply flag and still loads the
            // page below.
            if (resolved.equals(Session.getUrl(66))) {
                waitingForReply = false;
            } else if (resolved.startsWith("") || url.startsWith("")) {
                currentSession().cancel();
                PageTask task = new PageTask(6);
                task.url = url.startsWith("") ? url : resolved;
                Session.execute(task);
                return;
            }
            // homeVisited also ends the splash's connection progress, because hasStartPage turns
            // false once it is set.
            if (!Session.homeVisited && (url.equals(Session.getUrl(65)) || url.equals(Session.homeUrl))) {
                Session.homeVisited = true;
                Session.saveState(false);
            }
            currentSession().load(url, form, vars);
        }
    }

    /**
     * True only before the home page was first visited and when a non-empty start URL is
     * configured. run() and the splash use it to choose between the start page and home.
     */
    private static boolean hasStartPage() {
        return !Session.homeVisited && Session.startUrl != null && Session.startUrl.length() > 0;
    }

    /**
     * Recomputes the bar command indices, and syncs native commands where used, without drawing
     * anything.
     */
    private void redrawCommands() {
        drawCommandBar(null);
    }

    /**
     * False when no session has flag 1 or it holds no page. Otherwise true unless the page's
     * source URL starts with one fixed internal prefix. It lets slot 21's label be hidden on
     * ordinary pages.
     */
    private static boolean isRegularPage() {
        Session s = findSessionByFlag(1);
        if (s == null || s.page == null) {
            return false;
        }
        String url = s.page.sourceUrl();
        return url == null || !url.startsWith("myopera:///b/g/");
    }

    /**
     * Acts only after run() recorded a size and only when the size really changed.
     * applyOrientation passes (-1, -1) to force this path. The applyOrientation call made here
     * passes the current rotation, so it does not call back into this method.
     */
    public final synchronized void sizeChanged(int w, int h) {
        if (lastScreenWidth != 0 && lastScreenHeight != 0 && (w != lastScreenWidth || h != lastScreenHeight)) {
            int newWidth = getWidth();
            int newHeight = getHeight();
            if (Session.rotated) {
                logicalWidth = newHeight;
                logicalHeight = newWidth;
            } else {
                logicalHeight = newHeight;
                logicalWidth = newWidth;
            }
            lastScreenWidth = newWidth;
            lastScreenHeight = newHeight;
            barShadowImage = null;
            shadowImage = null;
            applyOrientation(Session.rotated);
            for (int i = 0; i < sessions.size(); i++) {
                Session s = (Session) sessions.elementAt(i);
                if (s.page != null) {
                    s.page.relayout();
                }
            }
            refreshSessions();

            // Drop the offscreen buffer when it no longer fits the screen.
            if (offscreenImage != null && (offscreenImage.getWidth() != logicalWidth || offscreenImage.getHeight() != logicalHeight)) {
                int size = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
                if (Browser.display.numColors() > 65536) {
                    size <<= 1;
                }
                Session.imageMemory -= (long) size;
                offscreenSprite = null;
                offscreenImage = null;
            }
            repaint();
        }
    }

    /**
     * Startup thread body. Each startupStage++ followed by repaint and serviceRepaints moves the
     * splash bar forward before the next slow step. started is set only at the end, and that
     * switches paint from the splash to sessions.
     */
    public final void run() {
        setCommandListener(this);
        Session.markActivity();
        logicalWidth = lastScreenWidth = getWidth();
        logicalHeight = lastScreenHeight = getHeight();
        if (Session.rotated) {
            logicalWidth = lastScreenHeight;
            logicalHeight = lastScreenWidth;
        }
        applyOrientation(Session.rotated);

        // Start or stop the minute timer according to the clock setting.
        if (Session.clockEnabled) {
            if (minuteTask == null) {
                minuteTask = new PageTask(2);
                int seconds = Calendar.getInstance().get(Calendar.SECOND);
                timer.scheduleAtFixedRate(minuteTask, (61 - seconds) * 1000, 60000L);
                showClock();
            }
        } else if (minuteTask != null) {
            minuteTask.cancel();
            minuteTask = null;
            repaintRegion();
        }
        startupStage++;

        // Measure image scaling speed.
        if (Session.scaleBenchmark < 0) {
            frameBuffer = Image.createImage(80, 80);
            if (!Session.skipImageBenchmark) {
                long end = System.currentTimeMillis() + 1000;
                do {
                    frameBuffer = Session.scaleImage(frameBuffer, 0, 80 - (Session.scaleBenchmark << 1), 1, true);
                    Session.scaleBenchmark++;
                } while (System.currentTimeMillis() < end && Session.scaleBenchmark < 10);
            } else {
                Session.scaleBenchmark = 3;
            }
            if (Session.scaleBenchmark < Session.scaleThreshold) {
                Session.slowImageScaling = true;
                Session.animationsEnabled = false;
            }
        }

        // Measure full screen drawing speed.
        if (Session.drawBenchmark < 0) {
            frameBuffer = Image.createImage(lastScreenWidth, lastScreenHeight);
            Graphics graphics = Image.createImage(lastScreenWidth, lastScreenHeight).getGraphics();
            long end = System.currentTimeMillis() + 500;
            do {
                Session.drawBenchmark++;
                graphics.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            } while (System.currentTimeMillis() < end);
            int threshold = 10;
            if (Session.platform == 0) {
                threshold = 87;
            }
            if (Session.drawBenchmark < threshold) {
                Session.animationsEnabled = false;
            }
        }
        repaint();
        serviceRepaints();
        // commands is static, so slots from an earlier run may still be attached; trackball
        // devices must not keep these two.
        if (Session.trackballDevice) {
            if (commands[10] != null) {
                removeCommand(commands[10]);
            }
            if (commands[7] != null) {
                removeCommand(commands[7]);
            }
        }
        // Command types differ per device because each platform places types on different soft
        // keys. Overrides apply in order, so a later flag wins: a QWERTY keyboard turns cancel
        // into ITEM even on a trackball device.
        int okType = Command.OK;
        int cancelType = Command.CANCEL;
        int backType = Command.BACK;
        int stopType = Command.STOP;
        int itemType = Command.ITEM;
        switch (Session.platform) {
            case 2:
                cancelType = Command.ITEM;
                break;
            case 3:
                cancelType = Command.BACK;
                break;
            default:
                break;
        }
        if (Session.nativeCommands) {
            itemType = Command.SCREEN;
            backType = Command.SCREEN;
            stopType = Command.SCREEN;
            cancelType = Command.SCREEN;
            okType = Command.ITEM;
        }
        if (Session.trackballDevice) {
            stopType = Command.CANCEL;
            backType = Command.CANCEL;
            cancelType = Command.CANCEL;
        }
        if (Session.altCommandTypes) {
            cancelType = Command.ITEM;
        }
        if (Session.qwertyKeyboard) {
            okType = Command.CANCEL;
            cancelType = Command.ITEM;
        }
        // Several slots share a label but differ in type or priority; for example, label 4 appears
        // in slots 4, 12 and 41. The slot number, not the label, decides what commandTarget and
        // dispatchKey do.
        commands[0] = new Command(Session.getLabel(28), Command.SCREEN, 1);
        commands[1] = new Command(Session.getLabel(43), Command.SCREEN, 1);
        commands[2] = new Command(Session.getLabel(70), Command.SCREEN, 1);
        commands[10] = new Command(Session.getLabel(1), cancelType, 10);
        commands[3] = new Command(Session.getLabel(3), stopType, 20);
        commands[15] = new Command(Session.getLabel(6), Command.ITEM, 20);
        commands[18] = new Command(Session.getLabel(106), Command.ITEM, 20);
        commands[11] = new Command(Session.getLabel(19), itemType, 20);
        commands[17] = new Command(Session.getLabel(5), Command.SCREEN, 20);
        commands[12] = new Command(Session.getLabel(4), backType, 10);
        commands[14] = new Command(Session.getLabel(10), Command.EXIT, 10);
        commands[4] = new Command(Session.getLabel(4), backType, 10);
        commands[5] = new Command(Session.getLabel(11), okType, 1);
        commands[6] = new Command(Session.getLabel(12), cancelType, 10);
        commands[8] = new Command(Session.getLabel(62), Command.SCREEN, 1);
        commands[9] = new Command(Session.getLabel(0), okType, 1);
        commands[7] = new Command(Session.getLabel(17), Command.SCREEN, 1);
        commands[16] = new Command(Session.getLabel(66), Command.SCREEN, 10);
        commands[13] = new Command(Session.getLabel(104), Command.SCREEN, 1);
        commands[19] = new Command(Session.getLabel(108), Command.ITEM, 20);
        commands[20] = new Command(Session.getLabel(21), Command.SCREEN, 1);
        commands[21] = new Command(Session.getLabel(109), Command.SCREEN, 1);
        commands[22] = new Command(Session.getLabel(135), Command.SCREEN, 1);
        commands[37] = new Command(Session.getLabel(35), Command.SCREEN, 1);
        commands[38] = new Command(Session.getLabel(3), backType, 1);
        commands[31] = new Command(Session.getLabel(43), okType, 1);
        commands[30] = new Command(Session.getLabel(28), Command.SCREEN, 1);
        commands[27] = new Command(Session.getLabel(170), Command.SCREEN, 1);
        commands[28] = new Command("", Command.SCREEN, 1);
        commands[39] = new Command("", Command.SCREEN, 1);
        commands[29] = new Command(Session.getLabel(43), okType, 1);
        commands[41] = new Command(Session.getLabel(4), cancelType, 10);
        commands[42] = new Command(Session.getLabel(28), Command.SCREEN, 1);
        commands[24] = new Command(Session.getLabel(138), Command.SCREEN, 1);
        commands[25] = new Command(Session.getLabel(28), Command.SCREEN, 1);
        commands[26] = new Command(Session.getLabel(19), cancelType, 10);
        commands[36] = new Command(Session.getLabel(156), okType, 1);
        commands[40] = new Command(Session.getLabel(202), okType, 1);
        // The placeholder slot is created once and kept, so references to it stay valid across
        // restarts.
        if (commands[23] == null) {
            commands[23] = new Command("", Command.BACK, 1);
        }
        leftCommandIndex = 23;
        rightCommandIndex = 23;
        inputBox = createInputBox();
        // computeLayout reads the labels of slots 0 to 14, all created above, so it must run after
        // the table is built.
        computeLayout();
        Session.initInput();
        if (Session.hasPointer) {
            // The drag threshold scales with the short screen side, never below 6: a 240x320
            // screen gives 240 / 26 = 9 pixels.
            Session.dragThreshold = Math.max(6, Math.min(lastScreenWidth, lastScreenHeight) / 26);
        }
        // The first session becomes the bottom of the stack. closeSession refuses to remove the
        // last one, so the stack is never left empty by it.
        sessions.addElement(new Session(1, null));

        // Load the stored records.
        cacheRows = Session.loadRecords(true, "", 0);
        // A missing store yields null and is replaced with an empty vector with room for 30 rows.
        if (cacheRows == null) {
            cacheRows = new Vector(30);
        }
        Session.bookmarks = Session.loadRecords(true, "", 0);
        Session.speedDial = Session.loadRecords(true, "", 0);
        Session.searchEngines = Session.loadRecords(true, "", 0);
        if (Session.bookmarks == null) {
            Session.bookmarks = new Vector();
        }
        boolean speedDialCreated = false;
        if (Session.speedDial == null) {
            Session.speedDial = new Vector();
            speedDialCreated = true;
        }
        // Speed dial is padded to nine entries, each new one marked with 83 in slot 5 and 0 in
        // slot 6.
        while (Session.speedDial.size() < 9) {
            Object[] entry = Session.newEntry();
            entry[5] = new Integer(83);
            entry[6] = new Integer(0);
            Session.speedDial.addElement(entry);
        }
        // With no stored engines, the built-in list (record source 66) is used. When an update
        // flag is set, only the first stored engine is replaced by the built-in first one, and the
        // list is saved.
        if (Session.searchEngines == null) {
            Session.searchEngines = Session.loadRecords(false, null, 66);
        } else if (Session.searchEnginesUpdated) {
            // Replace the first search engine with the built-in default.
            Vector defaults = Session.loadRecords(false, null, 66);
            if (defaults.size() > 0) {
                Session.searchEngines.setElementAt(defaults.elementAt(0), 0);
            }
            Session.saveRecords(Session.searchEngines, false);
        }

        // Merge the built-in bookmarks into the stored ones.
        if (!Session.bookmarksImported) {
            Vector defaults = Session.loadRecords(false, null, 65);
            int speedDialIndex = 0;
            for (int i = 0; i < defaults.size(); i++) {
                Object[] entry = (Object[]) defaults.elementAt(i);
                if (Session.internalPageId((String) entry[0]) == -1) {
                    String url = Session.normalizeUrl((String) entry[0]);
                    boolean found = false;
                    for (int j = 0; j < Session.bookmarks.size(); j++) {
                        if (Session.normalizeUrl((String) ((Object[]) Session.bookmarks.elementAt(j))[0]).equals(url)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (Session.isSpeedDial(entry, 1)) {
                            if (speedDialCreated) {
                                Session.speedDial.setElementAt(entry, speedDialIndex++);
                            }
                        } else {
                            Session.bookmarks.addElement(entry);
                        }
                    }
                }
            }
            Session.saveRecords(Session.bookmarks, true);
            Session.saveRecords(Session.speedDial, true);
        }
        Session.bookmarksImported = true;

        // Give bookmarks with duplicate ids new ids.
        if (!Session.duplicatesFixed) {
            boolean duplicates = false;
            for (int i = 0; i < Session.bookmarks.size() - 1; i++) {
                Object[] first = (Object[]) Session.bookmarks.elementAt(i);
                byte[] id = (byte[]) first[7];
                for (int j = i + 1; j < Session.bookmarks.size(); j++) {
                    Object[] second = (Object[]) Session.bookmarks.elementAt(j);
                    if (Session.bytesEqual(id, (byte[]) second[7])) {
                        duplicates = true;
                        if (first != null) {
                            if (Session.intAt(first, 5) != 97 && Session.intAt(first, 5) != 82) {
                                first[5] = new Integer(65);
                            }
                            first[7] = Session.newId();
                            first = null;
                        }
                        if (Session.intAt(second, 5) != 97 && Session.intAt(second, 5) != 82) {
                            second[5] = new Integer(65);
                        }
                        second[7] = Session.newId();
                    }
                }
            }
            if (duplicates) {
                Session.duplicatesFixed = true;
                Session.saveRecords(Session.bookmarks, false);
                Session.saveState(false);
            }
        }
        String root;
        // The private directory path gets a trailing slash if it lacks one before the file name is
        // appended.
        if (bookmarkFile == null && (root = System.getProperty("fileconn.dir.private")) != null) {
            if (!root.endsWith("/")) {
                root = new StringBuffer().append(root).append("/").toString();
            }
            bookmarkFile = new StringBuffer().append(root).append("recv_bmk.tmp").toString();
        }
        if (bookmarkFile != null) {
            // A task built from this screen is queued with Session.execute; bookmarkFileOf gives
            // that code the path.
            Session.execute(new Session(this));
        }
        Session.updateMemoryStats();
        // Thresholds are in bytes of total memory. For example, a 240x320 screen turns off
        // transforms below 240 * 320 * 4 + 50000 = 357200.
        if (Session.totalMemory > 200000L) {
            Session.extendedFeatures = true;
        }
        if (Session.totalMemory < ((getWidth() * getHeight()) << 2) + 50000) {
            Session.avoidTransforms = true;
        }
        startupStage++;
        repaint();
        serviceRepaints();
        if (!Session.skipLogoCheck) {
            Image logo = Session.loadImage(6);
            // A logo image one pixel wide marks the logo as blank.
            Session.blankLogo = logo != null && logo.getWidth() == 1;
        }
        loadIcons();
        startupStage++;
        repaint();
        serviceRepaints();
        // With auto-connect off, connectStep -1 stops the splash from interpolating connection
        // progress.
        if (!Session.autoConnect && !Session.startupPrepared) {
            Session.startupPrepared = true;
            Session.connectStep = -1;
        }
        // A configured, unvisited start page wins. Otherwise a launch URL from a system property
        // is kept as pendingUrl, unless it equals the fixed default-page value, and navigate opens
        // it over the home page.
        if (hasStartPage()) {
            openPage(Session.startUrl);
        } else {
            if (pendingUrl == null) {
                pendingUrl = System.getProperty("com.nokia.mid.impl.isa.launch_URI");
            }
            if (pendingUrl != null && pendingUrl.equals("DefaultStartPage")) {
                pendingUrl = null;
            }
            openPage(Session.getUrl(65));
        }
        // From here on, paint shows sessions instead of the splash, provided suppressed is also
        // false.
        started = true;
        repaint();
        serviceRepaints();
        Session.saveState(false);
    }

    public final void openLink(String dest, String query) {
        if (dest.startsWith("http://")) {
            query = Session.urlEncode(query, true);
        }
        openPage(new StringBuffer().append("").append(Session.substitute(dest, "", query)).toString());
    }

    /**
     * Ignores blank input. Otherwise it moves the address to the end of recentUrls and opens it.
     * The list grows to at most 31 entries: the oldest is dropped only when more than 30 are
     * present before the add.
     */
    public final void addRecentUrl(String url) {
        String trimmed = url.trim();
        if (!trimmed.equals("") && trimmed.length() > 0) {
            if (recentUrls.contains(trimmed)) {
                recentUrls.removeElement(trimmed);
            }
            if (recentUrls.size() > 30) {
                recentUrls.removeElement(recentUrls.firstElement());
            }
            recentUrls.addElement(trimmed);
            openPage(new StringBuffer().append("").append(trimmed).toString());
        }
    }

    /**
     * Shows the shared URL box with the right commands. Slots are removed before being added so
     * reuse never doubles them. Recent-URL (15) appears only with a history, and the
     * current-address command (18) only when the top page is not internal.
     */
    public final void showInputBox(String text) {
        if (Session.fullScreenToggle) {
            setFullScreenMode(false);
        }
        if (Session.recreateInputBox) {
            inputBox = createInputBox();
        } else {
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
        if (recentUrls.size() > 0) {
            inputBox.addCommand(commands[15]);
        }
        if (Session.internalPageId(findSessionByFlag(1).page.url) == -1) {
            inputBox.addCommand(commands[18]);
        }
        addFallbackCommand(inputBox);
        inputBox.setCommandListener(this);
        if (text == null) {
            inputBox.setString("");
        } else {
            inputBox.setString(text);
        }
        Browser.display.setCurrent(inputBox);
    }

    /**
     * Adds the exit command, which commandAction treats as minimize, on devices that need an
     * explicit way out of a system screen.
     */
    private static void addFallbackCommand(Screen screen) {
        if (screen != null && Session.addSoftKeysCommand) {
            screen.addCommand(commands[14]);
        }
    }

    /**
     * On a real rotation change, it updates Session.rotated and forces a size pass. A fit-to-width
     * page is reloaded, keeping its content, when its width no longer matches; a page wider than
     * the screen can raise a warning overlay. topSoftKeys is true when rotated without a pointer,
     * inverted on wide devices over 300 pixels.
     */
    public final void applyOrientation(boolean rotated) {
        if (rotated != Session.rotated) {
            Session.rotated = rotated;
            BrowserScreen screen = Browser.screen;
            try {
                screen.sizeChanged(-1, -1);
                Session s = findSessionByFlag(1);
                if (s != null && s.page != null) {
                    if (s.page.fitToWidth) {
                        if (s.page.contentWidth != logicalWidth) {
                            s.keepContent = true;
                            s.reload();
                        }
                    } else if (s.page.contentWidth > logicalWidth && Session.warnWidePages) {
                        openPage(new StringBuffer().append("overlay:").append(Session.getUrl(126)).toString());
                    }
                }
            } finally {
                Session.topSoftKeys = (rotated && !Session.hasPointer) ^ (Session.wideScreenDevice && lastScreenWidth > 300);
            }
        }
        boolean topKeys = rotated && !Session.hasPointer;
        if (Session.wideScreenDevice && lastScreenWidth > 300) {
            Session.topSoftKeys = !topKeys;
            return;
        }
        Session.topSoftKeys = topKeys;
    }

    /**
     * Measures how far the bar labels reach beyond the plain measurement of each font and lays out
     * the bars and the skin. Slots 6 and 7 of the glyph tables end up holding that difference for
     * the two bar fonts, which drawBarText uses for vertical centering.
     */
    public final void computeLayout() {
        // -128 resets the stored extents before measureGlyphs runs over the command labels 0 to 14
        // and labels 20 to 23.
        Session.glyphExtents[Session.fontIndex(0)] = Session.glyphOffsets[Session.fontIndex(0)] = -128;
        Session.glyphExtents[Session.fontIndex(1)] = Session.glyphOffsets[Session.fontIndex(1)] = -128;
        for (int i = 0; i <= 14; i++) {
            Session.measureGlyphs(Session.fontIndex(0), commands[i].getLabel());
            Session.measureGlyphs(Session.fontIndex(1), commands[i].getLabel());
        }
        for (int i = 20; i <= 23; i++) {
            Session.measureGlyphs(Session.fontIndex(0), Session.getLabel(i));
            Session.measureGlyphs(Session.fontIndex(1), Session.getLabel(i));
        }
        Session.glyphExtents[6] = Session.glyphExtents[Session.fontIndex(0)];
        Session.glyphExtents[7] = Session.glyphExtents[Session.fontIndex(1)];
        Session.glyphOffsets[6] = Session.glyphOffsets[Session.fontIndex(0)];
        Session.glyphOffsets[7] = Session.glyphOffsets[Session.fontIndex(1)];
        for (int i = 0; i < 6; i++) {
            Session.glyphExtents[i] = Session.glyphOffsets[i] = -128;
            Session.measureGlyphs(i, "");
        }
        Session.glyphExtents[6] -= Session.glyphExtents[Session.fontIndex(0)];
        Session.glyphExtents[7] -= Session.glyphExtents[Session.fontIndex(1)];
        Session.glyphOffsets[6] -= Session.glyphOffsets[Session.fontIndex(0)];
        Session.glyphOffsets[7] -= Session.glyphOffsets[Session.fontIndex(1)];

        // Command bar and title bar heights.
        barHeight = Math.max(Session.lineHeight(0), Session.lineHeight(1)) + 3;
        statusHeight = Math.max(10, Session.fontHeight(1)) + 3;
        if (Session.hasPointer && Session.platform != 6) {
            barHeight += (Session.qwertyKeyboard ? 1 : 0) * 6 + 4;
        }
        barHeight = Math.max(barHeight, barHeight < 16 ? 14 : 18);
        palette = new int[42];
        statusColors = new int[statusHeight];
        Image image = Session.loadResourceImage("/s.png");
        if (image == null) {
            image = Session.loadImage(67);
        }
        if (image != null) {
            // The skin image carries the palette in its 22nd row.
            image.getRGB(palette, 0, 42, 0, 21, 42, 1);
            for (int i = 0; i < 42; i++) {
                palette[i] = palette[i] & ~0;
            }
            // The skin is cut into fixed regions. Columns 62 and 82 give the two 20x22 status
            // icons, column 42 a 20x20 bar icon, and the leftmost 42x22 block becomes menuIcon.
            // The first column of that block, scaled to statusHeight, gives one color per
            // title-bar row.
            if (image.getWidth() > 62) {
                securityIcon = Session.scaleImage(Image.createImage(image, 62, 0, 20, 22, Sprite.TRANS_NONE), 1, statusHeight, 1, false);
            }
            if (image.getWidth() > 82) {
                secondaryIcon = Session.scaleImage(Image.createImage(image, 82, 0, 20, 22, Sprite.TRANS_NONE), 1, statusHeight, 1, false);
            }
            iconImage = Session.scaleImage(Image.createImage(image, 42, 0, 20, 20, Sprite.TRANS_NONE), 0, barHeight - 1, 1, false);
            image = Session.scaleImage(Image.createImage(image, 0, 0, 42, 22, Sprite.TRANS_NONE), 1, statusHeight, 1, false);
            Image.createImage(image, 0, 0, 1, statusHeight, Sprite.TRANS_NONE).getRGB(statusColors, 0, 1, 0, 0, 1, statusHeight);
        }
        // With no skin image, menuIcon stays null and the palette stays all zero.
        menuIcon = image;
        Session.palette = palette;
        iconSize = Math.min(16, statusHeight - 4);
        Session.resetCache((String) null);
        refreshSessions();
    }

    /**
     * Maps a canvas command to the URL openPage should open. A "menu:" prefix marks commands that
     * pointerPressed fires on press; a "dialog:" prefix opens a dialog. Unlisted commands such as
     * slot 14 return null, and navigate then does nothing unless a URL is pending.
     */
    private static String commandTarget(Command command) {
        if (command == commands[0]) {
            return new StringBuffer().append("menu:").append(Session.getUrl(66)).toString();
        }
        if (command == commands[11]) {
            return new StringBuffer().append("dialog:").append(Session.getUrl(32)).toString();
        }
        if (command == commands[2]) {
            return new StringBuffer().append("menu:").append(Session.getUrl(68)).toString();
        }
        if (command == commands[42]) {
            return new StringBuffer().append("menu:").append(Session.getUrl(146)).toString();
        }
        if (command == commands[30]) {
            return new StringBuffer().append("menu:").append(Session.getUrl(55)).toString();
        }
        if (command == commands[4]) {
            return Session.getUrl(81);
        }
        if (command == commands[3]) {
            return Session.getUrl(110);
        }
        if (command == commands[9] || command == commands[36]) {
            return Session.getUrl(113);
        }
        if (command == commands[10] || command == commands[41]) {
            return Session.getUrl(114);
        }
        if (command == commands[1] || command == commands[29]) {
            return Session.getUrl(115);
        }
        if (command == commands[7]) {
            return Session.getUrl(116);
        }
        if (command == commands[5]) {
            return Session.getUrl(121);
        }
        if (command == commands[6]) {
            return Session.getUrl(122);
        }
        if (command == commands[12] || command == commands[38]) {
            return Session.getUrl(117);
        }
        if (command == commands[13]) {
            return Session.homeUrl;
        }
        if (command == commands[20]) {
            return Session.getUrl(92);
        }
        if (command == commands[22]) {
            return Session.getUrl(96);
        }
        if (command == commands[8]) {
            return Session.getUrl(93);
        }
        if (command == commands[21]) {
            return Session.getUrl(94);
        }
        if (command == commands[17]) {
            return Session.getUrl(83);
        }
        if (command == commands[37]) {
            return "openp:http://www.browser.example/help/faq/#signed";
        }
        if (command == commands[27]) {
            return Session.getUrl(59);
        }
        if (command == commands[24]) {
            return Session.getUrl(51);
        }
        if (command == commands[25]) {
            return new StringBuffer().append("menu:").append(Session.getUrl(128)).toString();
        }
        if (command == commands[26]) {
            return Session.getUrl(132);
        }
        if (command == commands[40]) {
            return Session.getUrl(145);
        }
        return null;
    }

    /**
     * Loads the bar badge and the shared icon sets. The progress and field icon arrays are static,
     * so they are filled once and kept across runs.
     */
    public final void loadIcons() {
        byte[] data = Session.loadData(8);
        Object[] args = new Object[3];
        Session.decodeImage(data, 0, data.length, 256, args);
        // args holds [pixels, width, height]. On bars under 18 pixels, the badge is scaled to 12
        // rows and its width is recomputed as pixel count / 12.
        if (barHeight < 18) {
            // Shrink the badge for small bars.
            args[0] = Session.scalePixels((int[]) args[0], ((Integer) args[1]).intValue(),
                    ((Integer) args[2]).intValue(), 12, 1, true);
            args[1] = new Integer(((int[]) args[0]).length / 12);
            args[2] = new Integer(12);
        }
        badgeImage = Image.createRGBImage((int[]) args[0], ((Integer) args[1]).intValue(),
                ((Integer) args[2]).intValue(), true);
        // Centers the badge vertically. For example, a bar of 18 and a badge of 12 give (18 - 12)
        // / 2 - 1 = 2.
        labelOffset = (barHeight - badgeImage.getHeight() >> 1) - 1;
        labelImage = Session.createTintedImage(args, statusColors, -labelOffset);
        if (Page.progressIcons == null) {
            Page.progressIcons = new Image[4];
            Image icons = Session.loadImage(2);
            if (icons != null) {
                // The strip stacks four 11x10 progress frames. Below them, at y 40 and 44, are
                // small tick and dot images, cut only when alpha is supported.
                Page.progressIcons[0] = Session.cropImage(icons, 0, 0, 11, 10, Sprite.TRANS_NONE);
                Page.progressIcons[1] = Session.cropImage(icons, 0, 10, 11, 10, Sprite.TRANS_NONE);
                Page.progressIcons[2] = Session.cropImage(icons, 0, 20, 11, 10, Sprite.TRANS_NONE);
                Page.progressIcons[3] = Session.cropImage(icons, 0, 30, 11, 10, Sprite.TRANS_NONE);
                if (Session.alphaSupported) {
                    tickImage = Session.cropImage(icons, 0, 40, 4, 4, Sprite.TRANS_NONE);
                    tickAltImage = Session.cropImage(icons, 4, 40, 4, 4, Sprite.TRANS_NONE);
                    dotImage = Session.cropImage(icons, 0, 44, 4, 4, Sprite.TRANS_NONE);
                    dotAltImage = Session.cropImage(icons, 4, 44, 1, 4, Sprite.TRANS_NONE);
                    dotOffImage = Session.cropImage(icons, 4, 44, 1, 4, Sprite.TRANS_ROT270);
                }
            }
        }
        if (Page.fieldIcons == null) {
            Page.fieldIcons = new Image[6];
            if (Session.colorIcons) {
                // The color set has six icons, or five on devices with reduced icons or the
                // soft-keys command. The monochrome fallback has five.
                int count = !Session.reducedIcons && !Session.addSoftKeysCommand ? 6 : 5;
                for (int i = 0; i < count; i++) {
                    Page.fieldIcons[i] = Session.loadImage(70 + i);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    Page.fieldIcons[i] = Session.loadImage(76 + i);
                }
            }
        }
        if (iconData == null) {
            iconData = Session.loadData(3);
        }
    }

    /**
     * Closing an input session (flag 16) cancels its parent. The bottom session is never removed.
     * After a removal, any pending shortcut is cleared.
     */
    public final void closeSession(Session s) {
        if (s.hasFlag(16)) {
            s.parent.cancel();
        }
        if (sessions.size() > 1) {
            s.closed = true;
            sessions.removeElement(s);
            clearShortcut();
        }
        repaint();
    }

    /**
     * Reloads, keeping content, the topmost session showing internal page resource when forced or
     * when it has no cached data. Returns whether it did.
     */
    public static boolean reloadIfOpen(int resource, boolean force) {
        Session s = findSession(Session.getUrl(resource));
        if (s != null && (force || s.cachedData == null)) {
            s.keepContent = true;
            s.reload();
            return true;
        }
        return false;
    }

    /**
     * In a text input session every key repeats except select, the left soft key and the right
     * soft key; the right soft key repeats only while the right command is slot 26. Elsewhere only
     * keys listed in repeatableKeys repeat.
     */
    private static boolean isRepeatableKey(int key) {
        if (isInputSession()) {
            if (key != -5 && key != -6 && (key != -7 || rightCommandIndex == 26)) {
                return true;
            }
            return false;
        }
        int[] keys = repeatableKeys;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logical y for a pointer position. When rotated, it is the screen width minus physical x: on
     * a 240-wide screen, a tap at x 40 gives y 200.
     */
    private static int pickAxis(int x, int y) {
        if (Session.rotated) {
            return lastScreenWidth - x;
        }
        return y;
    }

    /**
     * Routes every command. Canvas commands become URLs via commandTarget. Commands from the URL
     * box, text boxes and the recent list switch screens or hand the text to the right consumer.
     * One pending duplicate event is swallowed first, and a closed shortcut session also consumes
     * the command.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (suppressNextCommand) {
            suppressNextCommand = false;
            return;
        }
        // Stop while a password change is pending finishes the edit instead of stopping a load.
        if (command == commands[3] && currentSession().pendingApply) {
            currentPage().finishEditing();
            return;
        }
        // On some devices a back command follows a clear key that was already handled as back, so
        // the next command is dropped.
        if (Session.dropCommandAfterClear && command == commands[4] && lastKeyCode == -11) {
            suppressNextCommand = true;
        }
        if (command == commands[14]) {
            Browser.minimize();
            return;
        }
        if (clearShortcut()) {
            return;
        }
        if (displayable == this) {
            openPage(commandTarget(command));
            return;
        }
        Displayable next = this;
        if (command == commands[4] || command == commands[10]) {
            if (displayable instanceof List) {
                next = inputBox;
            }
        } else if (command == commands[9] || command == List.SELECT_COMMAND || command == commands[19]) {
            if (displayable instanceof List) {
                List list = (List) displayable;
                int selectedIndex = list.getSelectedIndex();
                if (selectedIndex >= 0) {
                    inputBox.setString(list.getString(selectedIndex));
                }
                next = inputBox;
            } else if (displayable instanceof TextBox) {
                String text = ((TextBox) displayable).getString();
                // Because of precedence, any text containing U+2028 or U+2029 is normalized. A
                // plain newline is normalized only when the page's field type is not 97.
                if (currentPage() != null && currentPage().fieldType != 97 && text.indexOf(10) != -1 || text.indexOf(8232) != -1
                        || text.indexOf(8233) != -1) {
                    // Turn line and paragraph separators into newlines.
                    StringBuffer buffer = new StringBuffer(text);
                    Session.replaceChar(buffer, 8233, 10);
                    Session.replaceChar(buffer, 8232, 10);
                    if (currentPage().fieldType != 97) {
                        // Outside multi-line fields, newlines become character 0 in the URL box
                        // and spaces in other boxes.
                        Session.replaceChar(buffer, 10, displayable == inputBox ? 0 : 32);
                    }
                    text = buffer.toString();
                }
                // The text is routed in order: symbols command, input session, search page 109
                // (through the selected engine), password dialog 127, page 60. Otherwise the text
                // is offered to the page and, if the page rejects it, treated as an address.
                if (command == commands[19]) {
                    openPage(Session.getUrl(47));
                } else if (currentSession().hasFlag(16)) {
                    currentSession().setInputText(text);
                } else if (Session.internalPageId(currentPage().url) == 109) {
                    openLink((String) Session.entryAt(Session.searchEngines, Session.selectedSearchEngine)[0], text);
                } else if (currentSession().dialogType == 127) {
                    try {
                        Page page = currentPage();
                        Session session = currentSession();
                        // A matchPassword result of 0 opens an overlay page. Any other result
                        // switches the page to mode 1 with left command 24 and right command 3,
                        // saving the previous commands for later restore.
                        if (page.matchPassword(text) == 0) {
                            session.load(new StringBuffer().append("overlay:").append(Session.getUrl(46)).toString(), null, null);
                        } else {
                            page.setMode(1);
                            session.pendingApply = true;
                            page.savedLeftCommand = page.leftCommand;
                            page.savedRightCommand = page.rightCommand;
                            page.leftCommand = 24;
                            page.rightCommand = 3;
                        }
                    } catch (Throwable e) {
                    }
                } else if (Session.internalPageId(currentPage().url) == 60) {
                    Session.execute(new Session(this, text));
                } else if (!currentPage().submitInput(text, false)) {
                    addRecentUrl(text);
                }
                if (Session.confirmAfterInput) {
                    Alert alert = new Alert(Session.appName, Session.getLabel(22), null, AlertType.INFO);
                    alert.setTimeout(50);
                    Browser.display.setCurrent(alert, this);
                    next = null;
                }
            }
        } else {
            next = null;
            if (command == commands[15]) {
                // Show the recently typed addresses.
                if (Session.fullScreenToggle) {
                    setFullScreenMode(false);
                }
                List list = new List(Session.getLabel(6), List.IMPLICIT);
                // Newest address first, since recentUrls is kept oldest first.
                for (int i = recentUrls.size() - 1; i >= 0; i--) {
                    list.append((String) recentUrls.elementAt(i), null);
                }
                list.setSelectCommand(commands[9]);
                list.addCommand(commands[4]);
                addFallbackCommand(list);
                list.setCommandListener(this);
                Browser.display.setCurrent(list);
            } else if (command == commands[18]) {
                try {
                    Session s = findSessionByFlag(1);
                    if (Session.internalPageId(s.page.url) == -1) {
                        inputBox.setString(s.page.url);
                    }
                } catch (Throwable e) {
                    inputBox.setString("");
                }
            } else if (command == commands[11] && inputBox != null && Browser.display.getCurrent() == inputBox) {
                inputBox.setString("");
            }
        }
        // Returning to the canvas on full-screen-toggle devices restores the full-screen mode left
        // in showInputBox.
        if (Session.fullScreenToggle && next == this) {
            setFullScreenMode(true);
        }
        if (next != null) {
            Browser.display.setCurrent(next);
        }
    }

    /**
     * Removes the select command (slot 1) unless it is the left command. Adds it only when the
     * left command is not 36, no center command is set, and the left command is not 7 in a
     * shortcut session (flag 8).
     */
    public final void setSelectCommandVisible(boolean visible) {
        if (!visible && leftCommandIndex != 1) {
            removeCommand(commands[1]);
        } else if (leftCommandIndex != 36 && centerCommandIndex == 23 && (!currentSession().hasFlag(8) || leftCommandIndex != 7)) {
            addCommand(commands[1]);
        }
        selectCommandVisible = visible;
    }

    /**
     * Logical x for a pointer position: the physical y when rotated, so the long physical side
     * becomes the logical width.
     */
    private static int pickForRotation(int x, int y) {
        if (Session.rotated) {
            return y;
        }
        return x;
    }

    /**
     * Normalizes device key codes to a small set: -6 and -7 for the left and right soft keys, -5
     * for select, a back value, Canvas arrow constants, and digit codes. Checks run in order: text
     * input passthrough, key maps, platform 3 codes, key names, known raw codes, digits, then game
     * actions.
     */
    private int translateKey(int keyCode) {
        boolean inputMode = isInputSession();
        if (inputMode && Session.keyChar(keyCode, -1, false) != -1) {
            return keyCode;
        }
        // Back defaults to -7 (-6 when rotated). It becomes -8 when the left command is slot 2 or
        // text is being entered, so a clear key erases instead of acting as the soft key.
        int backKey = -7;
        if (Session.rotated) {
            backKey = -6;
        }
        int softBackKey = backKey;
        if (leftCommandIndex == 2 || inputMode) {
            backKey = -8;
        }
        String keyName = null;
        try {
            keyName = getKeyName(keyCode);
        } catch (Throwable e) {}
        int layoutIndex;
        // keyMapFrom is searched for the key code as a character, so only codes in the char range
        // can match.
        if (Session.keyMapFrom != null && (layoutIndex = Session.keyMapFrom.indexOf((char) keyCode)) >= 0) {
            return Session.keyMapTo.charAt(layoutIndex);
        }
        if (Session.platform == 3) {
            if (keyCode == -14) {
                return -6;
            }
            if (keyCode == -13) {
                return -7;
            }
            if (keyCode == -20 || keyCode == -22) {
                return 0;
            }
            // A clear key on platform 3 passes through unchanged on internal page 60 and acts as
            // the soft back key elsewhere.
            if (keyCode == -11) {
                if (currentPage() != null && currentPage().url.equals(Session.getUrl(60))) {
                    return keyCode;
                }
                return softBackKey;
            }
        }
        if (keyName != null) {
            String name = keyName.toLowerCase();
            if (name.equals("sk2(left)")) {
                return -6;
            }
            if (name.equals("sk1(right)")) {
                return -7;
            }
            if (Session.swapSoftKeys && keyCode == -7) {
                return -6;
            }
            if (Session.swapSoftKeys && keyCode == -6) {
                return -7;
            }
            if (keyCode == 105) {
                return -6;
            }
            if (keyCode == -20 && name.equals("symbol")) {
                return -11;
            }
            // Generic soft key names: a trailing 1 or a left prefix means the left key; a trailing
            // 2 or 4, or a right prefix, means the right key.
            if (name.indexOf("soft") >= 0) {
                if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                    return -6;
                }
                if (name.charAt(name.length() - 1) == '2' || name.charAt(name.length() - 1) == '4' || name.startsWith("right")) {
                    return -7;
                }
            }
            if (name.equals("clear") || name.equals("backspace") || name.equals("back")) {
                return backKey;
            }
            if (name.equals("select") || name.equals("") || name.equals("send") || name.equals("fire")
                    || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                return -5;
            }
            if (name.equals("") || name.equals("navi-up") || name.equals("up arrow")) {
                return Canvas.UP;
            }
            if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) {
                return Canvas.DOWN;
            }
            if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow")) {
                return Canvas.LEFT;
            }
            if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow")) {
                return Canvas.RIGHT;
            }
            if (name.equals("sidedown") || name.equals("")) {
                return -10;
            }
            if (name.equals("sideup") || name.equals("")) {
                return -9;
            }
            if (Session.trackballDevice) {
                // With no shortcut pending, space and 0 on a trackball device act as the 8 key.
                if (shortcutKey == 0 && (name.equals("0") || name.equals("space"))) {
                    return Canvas.KEY_NUM8;
                }
                if (name.equals("trackball")) {
                    return -5;
                }
                if (name.equals("escape")) {
                    return keyCode;
                }
                if (name.equals("backspace")) {
                    return backKey;
                }
            }
            if (name.equals("") || name.equals("")) {
                return -6;
            }
            if (name.equals("") || name.equals("")) {
                return -7;
            }
        }
        if (keyCode == -11 && Session.platform == 0) {
            return 0;
        }
        if (keyCode == -22 && Session.platform == 2) {
            return 0;
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 65 || keyCode == 66 || keyCode == -202
                || keyCode == 113 || keyCode == 57345) {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68 || keyCode == 106
                || keyCode == -203 || keyCode == 112 || keyCode == 57346) {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14
                || keyCode == -26 || keyCode == -200 || keyCode == 13) {
            return -5;
        }
        if (keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) {
            return backKey;
        }
        switch (keyCode) {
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
                return keyCode;
            default:
                break;
        }
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Throwable e) {
            return keyCode;
        }
        // Game action FIRE becomes select (-5); other actions are returned as the Canvas constants
        // UP, DOWN, LEFT and RIGHT.
        if (gameAction != 0) {
            if (gameAction == Canvas.FIRE) {
                return -5;
            }
            return gameAction;
        }
        return keyCode;
    }

    /**
     * Shifts the key into the history window and compares it with resetSequence from the start. A
     * complete match flips resetToggle, deletes a record store and vibrates for 500 ms.
     */
    private void checkResetSequence(int key) {
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = key;
        for (int i = 0; keyHistory[i] == resetSequence[i]; i++) {
            if (i == keyHistory.length - 1) {
                if (!Session.resetToggle) {
                    Session.resetToggle = true;
                } else {
                    Session.resetToggle = false;
                }
                try {
                    RecordStore.deleteRecordStore("");
                } catch (Throwable e) {}
                Browser.display.vibrate(500);
                return;
            }
        }
    }

    /**
     * While rotated, each arrow turns a quarter: UP becomes LEFT, LEFT becomes DOWN, and so on.
     * Digits 2, 4, 6 and 8 follow the same turn unless a shortcut is pending, so shortcut digits
     * keep their meaning. The soft keys are swapped except on wide devices over 300 pixels.
     */
    private int mapKeyForRotation(int key) {
        if (isInputSession() && Session.keyChar(key, -1, false) != -1) {
            return key;
        }
        if (Session.rotated) {
            switch (key) {
                case Canvas.UP:
                    return Canvas.LEFT;
                case Canvas.LEFT:
                    return Canvas.DOWN;
                case Canvas.RIGHT:
                    return Canvas.UP;
                case Canvas.DOWN:
                    return Canvas.RIGHT;
                default:
                    if (shortcutTask == null) {
                        switch (key) {
                            case Canvas.KEY_NUM2:
                                return Canvas.KEY_NUM4;
                            case Canvas.KEY_NUM4:
                                return Canvas.KEY_NUM8;
                            case Canvas.KEY_NUM6:
                                return Canvas.KEY_NUM2;
                            case Canvas.KEY_NUM8:
                                return Canvas.KEY_NUM6;
                            default:
                                break;
                        }
                    }
                    if (Session.wideScreenDevice && lastScreenWidth > 300) {
                        break;
                    }
                    if (key == -6) {
                        return -7;
                    }
                    if (key == -7) {
                        return -6;
                    }
                    break;
            }
        }
        return key;
    }

    /**
     * Ends any pending shortcut: cancels its 1500 ms timer and closes the shortcut session when it
     * shows internal page 76. Returns true only when a session was closed, and commandAction then
     * treats the command as consumed.
     */
    private boolean clearShortcut() {
        boolean closed = false;
        shortcutKey = 0;
        if (shortcutTask != null) {
            shortcutTask.cancel();
            shortcutTask = null;
        }
        Session session = currentSession();
        Page page = currentPage();
        if (session != null && page != null && session.hasFlag(8) && page.url.equals(Session.getUrl(76))) {
            closeSession(session);
            closed = true;
        }
        repaintRegion();
        return closed;
    }

    private static boolean isInputSession() {
        Session s = currentSession();
        return s != null && s.hasFlag(16);
    }

    private static String currentPageName() {
        Page page = currentPage();
        if (page != null) {
            return page.url;
        }
        return null;
    }

    public static int pressCountOf(BrowserScreen screen) {
        return screen.pressCount;
    }

    /**
     * Routes one translated key, either on press or as a repeat from paint with duration set to
     * the hold count. The bar indices are recomputed first so the soft keys fire the commands
     * currently shown. A key not used for shortcuts, soft keys, back dialogs or the center command
     * goes to the current session.
     */
    private void dispatchKey(int key, int duration) {
        if (started && !suppressed) {
            redrawCommands();
            pointerMode = false;
            if (longTapTask != null) {
                longTapTask.cancel();
                longTapTask = null;
            }
            if (Session.platform == 3 && key == -11) {
                commandAction(commands[4], this);
                return;
            }
            Session session = currentSession();
            session.dialogType = -1;
            boolean direction = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT;
            // In the main session, or for non-arrow keys in a shortcut session, star or pound
            // followed by another key forms a shortcut. For example, star then 3 opens
            // Session.shortcutUrl(star, 3). The second key is consumed even when no URL is opened.
            if (session.hasFlag(1) || session.hasFlag(8) && !direction) {
                int pending = shortcutKey;
                if (Session.qwertyKeyboard && "".indexOf(key) != -1) {
                    switch (key) {
                        case 's':
                            key = Canvas.KEY_STAR;
                            break;
                        case 'y':
                        case 'z':
                            key = Canvas.KEY_POUND;
                            break;
                        default:
                            break;
                    }
                }
                // A second key after '*' or '#' opens the shortcut.
                if (pending != 0) {
                    if (Session.homeVisited && !suppressed) {
                        String url = Session.shortcutUrl(pending, key, false);
                        clearShortcut();
                        openPage(url);
                    }
                    return;
                }
                if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
                    // The shortcut window opens only after the home visit, when no progress bar is
                    // showing, in the main session, and not on internal page 73 or a page whose
                    // name starts with "server:".
                    if (Session.homeVisited && !suppressed && !drawCommandBar(null) && session.hasFlag(1)
                            && Session.internalPageId(currentPageName()) != 73
                            && !currentPageName().startsWith("server:")) {
                        shortcutKey = key;
                        repaintRegion();
                        shortcutTask = new PageTask(4);
                        timer.schedule(shortcutTask, 1500);
                    }
                    return;
                }
            }
            if (key == -6) {
                if (Session.nativeCommands) {
                    return;
                }
                // Slot 39 on a soft key forwards to the center command, or turns the press into
                // select when no center command is set.
                if (leftCommandIndex == 39) {
                    if (centerCommandIndex > -1) {
                        commandAction(commands[centerCommandIndex], this);
                    } else {
                        key = -5;
                    }
                } else {
                    commandAction(commands[leftCommandIndex], this);
                }
            } else if (key == -7) {
                // Ignore quick repeated presses of the soft keys command.
                if (System.currentTimeMillis() - lastSoftKeyTime < 500 && rightCommandIndex == 14) {
                    return;
                }
                lastSoftKeyTime = System.currentTimeMillis();
                if (Session.nativeCommands) {
                    return;
                }
                if (rightCommandIndex == 39) {
                    if (centerCommandIndex > -1) {
                        commandAction(commands[centerCommandIndex], this);
                    } else {
                        key = -5;
                    }
                } else {
                    commandAction(commands[rightCommandIndex], this);
                }
            } else if (key == -8 && session != null && session.page != null && session.selectedIndex() != -1) {
                int pageId = Session.internalPageId(session.page.url);
                int dialog = -1;
                switch (pageId) {
                    case 90:
                        dialog = 99;
                        break;
                    case 91:
                        dialog = 50;
                        break;
                    case 109:
                        if (session.selectedIndex() > 0) {
                            dialog = 43;
                            break;
                        }
                        dialog = -1;
                        break;
                    case 136:
                        dialog = 139;
                        break;
                    default:
                        break;
                }
                if (dialog != -1) {
                    openPage(new StringBuffer().append("dialog:").append(Session.getUrl(dialog)).toString());
                }
            } else if (key == -5 && centerCommandIndex > 0 && centerCommandIndex != 23 && centerCommandIndex != 29
                    && centerCommandIndex != 31) {
                if (centerCommandIndex == 28 && leftCommandIndex > -1) {
                    commandAction(commands[leftCommandIndex], this);
                    return;
                }
                commandAction(commands[centerCommandIndex], this);
                return;
            }
            session.handleKey(key, duration);
            if (Session.asyncRepaint) {
                PageTask.requestRepaint();
                return;
            }
            repaint();
        }
    }

    /**
     * Native repeat only raises a flag. paint then dispatches the held key once per frame, so
     * repeats never outpace drawing.
     */
    public final synchronized void keyRepeated(int keyCode) {
        if (Session.busy) {
            return;
        }
        if (pointerTarget != null) {
            return;
        }
        if (Session.nativeKeyRepeat && isRepeatableKey(mapKeyForRotation(translateKey(keyCode)))) {
            keyRepeatPending = true;
            scheduleRepaint();
        }
    }

    /**
     * Runs every 40 ms from repeat task 0. While a key is held and the next time is due, it queues
     * one repeat and moves the next time 40 ms ahead. If nothing is held for 20 s past the due
     * time, the task cancels itself.
     */
    public final synchronized void tickHold() {
        long now = System.currentTimeMillis();
        if (holdTicks >= 0 && now >= nextRepeatTime) {
            nextRepeatTime = now + 40;
            keyRepeatPending = true;
            scheduleRepaint();
            return;
        }
        if (now >= nextRepeatTime + 20000) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Debounces, translates and dispatches a press. On key-on-release devices non-repeatable keys
     * wait for keyReleased. A repeatable key also arms repeating after Session.repeatDelay,
     * through the 40 ms timer unless native repeat is used. Any failure is handled as a level 2
     * memory error.
     */
    public final synchronized void keyPressed(int keyCode) {
        try {
            Session.markActivity();
            Session.recordEvent(keyCode);
            // While busy, only repeatable keys get through.
            if (Session.busy && !isRepeatableKey(translateKey(keyCode))) {
                return;
            }
            if (pointerTarget != null) {
                return;
            }
            if (Session.softKeyDebounce && keyCode == -6) {
                // Ignore a left soft key pressed right after it was released.
                long limit = lastLeftSoftRelease + 100;
                if (limit > System.currentTimeMillis()) {
                    leftSoftBounced = true;
                    return;
                }
            }
            if (Session.platform == -1 && keyCode == lastKeyCode + 100) {
                getKeyName(keyCode);
            }
            if (Session.intentDevice && keyCode == 59440) {
                return;
            }
            lastKeyCode = keyCode;
            // On platform 3 the clear key switches to key-on-release for this press only;
            // keyReleased switches it back after dispatching.
            if (keyCode == -11 && Session.platform == 3) {
                Session.keyOnRelease = true;
            }
            int key = mapKeyForRotation(translateKey(keyCode));
            resetHoldState();
            stopTimer();
            if (Session.keyOnRelease && !isRepeatableKey(key)) {
                return;
            }
            checkResetSequence(key);
            dispatchKey(key, 0);
            if (isRepeatableKey(key)) {
                repeatKey = key;
                holdTicks = 0;
                nextRepeatTime = System.currentTimeMillis() + Session.repeatDelay;
                if (!Session.nativeKeyRepeat && repeatTask == null) {
                    repeatTask = new PageTask(0);
                    timer.schedule(repeatTask, 40, 40);
                }
            }
        } catch (Throwable e) {
            handleError(2);
        }
    }

    /**
     * Completes a press. Only the release of the last pressed key counts, and lastKeyCode is then
     * set to Integer.MAX_VALUE so a second release is ignored. On key-on-release devices the key
     * is dispatched here.
     */
    public final synchronized void keyReleased(int keyCode) {
        Session.markActivity();
        Session.recordEvent(keyCode);
        Session.registerInput(8);
        if (Session.busy && !isRepeatableKey(translateKey(keyCode))) {
            return;
        }
        if (pointerTarget != null) {
            return;
        }
        // Any release clears the stored left-release time, and only a real left soft release sets
        // it again, so the 100 ms bounce window always follows the latest left release.
        if (Session.softKeyDebounce) {
            lastLeftSoftRelease = -1;
            if (keyCode == -6) {
                if (leftSoftBounced) {
                    leftSoftBounced = false;
                    return;
                }
                lastLeftSoftRelease = System.currentTimeMillis();
            }
            leftSoftBounced = false;
        }
        if (keyCode != lastKeyCode) {
            return;
        }
        lastKeyCode = Integer.MAX_VALUE;
        resetHoldState();
        int key = mapKeyForRotation(translateKey(keyCode));
        if (Session.keyOnRelease && !isRepeatableKey(key)) {
            checkResetSequence(key);
            dispatchKey(key, 0);
            if (key == -11 && Session.platform == 3) {
                Session.keyOnRelease = false;
            }
        }
    }

    /**
     * Closes sessions from the top until s is on top and reports whether any were closed. Does
     * nothing while a sync is in progress.
     */
    public final boolean closeSessionsAbove(Session s) {
        if (Session.syncProgress >= 0) {
            return false;
        }
        boolean closed = false;
        Session top;
        while ((top = (Session) sessions.elementAt(sessions.size() - 1)) != s) {
            closeSession(top);
            closed = true;
        }
        return closed;
    }

    /**
     * Returns the topmost session containing the point. Otherwise, for points in the command bar,
     * it returns the left, center or right command. The left zone is at least a third of the width
     * and the right zone starts no later than two thirds. For example, at width 240 with a
     * 30-pixel left label, the left zone runs to 80 and the center zone to 160.
     */
    private Object hitTest(int x, int y) {
        int i = sessions.size();
        while (i-- > 0) {
            Session s = (Session) sessions.elementAt(i);
            if (s.contains(x, y)) {
                return s;
            }
        }
        redrawCommands();

        // Check for a hit on the command bar.
        if (shouldDrawBar() && y > logicalHeight - barHeight) {
            int leftEnd = Session.stringWidth(1, commands[leftCommandIndex].getLabel()) + 4;
            int rightStart = rightCommandIndex == 12
                    ? logicalWidth - Session.stringWidth(1, commands[rightCommandIndex].getLabel()) - badgeImage.getWidth() - 6
                    : logicalWidth - Session.stringWidth(1, commands[rightCommandIndex].getLabel()) - 4;
            if (leftEnd < logicalWidth / 3) {
                leftEnd = logicalWidth / 3;
            }
            if (rightStart > logicalWidth / 3 << 1) {
                rightStart = logicalWidth / 3 << 1;
            }
            if (x < leftEnd) {
                return commands[leftCommandIndex];
            }
            if (x >= leftEnd && x <= rightStart) {
                return commands[centerCommandIndex];
            }
            if (x > rightStart) {
                return commands[rightCommandIndex];
            }
        }
        return null;
    }

    /**
     * Drag handling runs first at the release point, so the final position is applied. A command
     * fires only when the release lands on the same command that was pressed.
     */
    public final synchronized void pointerReleased(int x, int y) {
        Session.markActivity();
        Session.recordEvent(x);
        Session.recordEvent(y);
        Session.registerInput(1);
        if (Session.busy) {
            return;
        }
        int pointX = pickForRotation(x, y);
        int pointY = pickAxis(x, y);
        pointerDragged(x, y);
        if (pointerTarget instanceof Session && ((Session) pointerTarget).layer == 2) {
            ((Session) pointerTarget).pointerUp(pointX, pointY);
        } else if (hitTest(pointX, pointY) == pointerTarget && pointerTarget instanceof Command) {
            commandAction((Command) pointerTarget, this);
            repaintRegion();
        }
        pointerTarget = null;
    }

    /**
     * Starts a press: commands are highlighted, and menu commands open at once. Then the current
     * session becomes the target so the release does not fire again. A press on an interactive
     * layer-2 session arms a one-second long-press check.
     */
    public final synchronized void pointerPressed(int x, int y) {
        stopTimer();
        resetHoldState();
        pointerMode = true;
        pressCount++;
        Session.markActivity();
        Session.recordEvent(x);
        Session.recordEvent(y);
        Session.registerInput(1);
        if (Session.busy) {
            return;
        }
        int pointX = pickForRotation(x, y);
        int pointY = pickAxis(x, y);
        pointerTarget = hitTest(pointX, pointY);
        if (pointerTarget instanceof Command) {
            // Menu commands open on press.
            if (Session.hasPrefix(commandTarget((Command) pointerTarget), "menu:")) {
                pointerReleased(x, y);
                pointerTarget = currentSession();
            }
            repaintRegion();
            return;
        }
        if (pointerTarget instanceof Session && ((Session) pointerTarget).layer == 2) {
            // If sessions above the target were closed and the target lacks flag 2, the press only
            // dismissed them and is not delivered.
            if (!closeSessionsAbove((Session) pointerTarget) || ((Session) pointerTarget).hasFlag(2)) {
                // Report a long press if the pointer is still down after a second.
                timer.schedule(new TimerTask() {
                    public int savedCount = pressCountOf(BrowserScreen.this);

                    public final void run() {
                        fireTimeoutOn(BrowserScreen.this, savedCount);
                    }
                }, 1000);
                ((Session) pointerTarget).pointerDown(pointX, pointY);
                return;
            }
            pointerTarget = null;
        }
    }

    /**
     * A drag can move to another layer-2 session with flag 2. Leaving a pressed command drops the
     * target and repaints the bar so the highlight disappears.
     */
    public final synchronized void pointerDragged(int x, int y) {
        Session.markActivity();
        Session.recordEvent(x);
        Session.recordEvent(y);
        Session.registerInput(1);
        if (Session.busy) {
            return;
        }
        int pointX = pickForRotation(x, y);
        int pointY = pickAxis(x, y);
        if (pointerTarget instanceof Session && ((Session) pointerTarget).layer == 2) {
            Object target = hitTest(pointX, pointY);
            if (target instanceof Session && ((Session) target).layer == 2 && ((Session) target).hasFlag(2)) {
                pointerTarget = target;
            }
            ((Session) pointerTarget).pointerMove(pointX, pointY);
            return;
        }
        if (hitTest(pointX, pointY) != pointerTarget) {
            pointerTarget = null;
            repaintRegion();
        }
    }

    /**
     * Searches from the top of the stack, so the most recent session showing url is returned.
     */
    public static Session findSession(String url) {
        int i = sessions.size();
        while (i-- > 0) {
            Session s = (Session) sessions.elementAt(i);
            if (s.page != null && url.equals(s.page.url)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Top-down search, so the most recent session with the flag is returned.
     */
    public static Session findSessionByFlag(int flag) {
        int i = sessions.size();
        while (i-- > 0) {
            Session s = (Session) sessions.elementAt(i);
            if (s.hasFlag(flag)) {
                return s;
            }
        }
        return null;
    }

    public static String bookmarkFileOf(BrowserScreen screen) {
        return screen.bookmarkFile;
    }

    public static Session currentSession() {
        if (sessions.isEmpty()) {
            return null;
        }
        return (Session) sessions.lastElement();
    }

    public static void showOverlayText(String text) {
        showOverlayWithText(Session.getLabel(37), text);
    }

    public static Page currentPage() {
        return currentSession().page;
    }

    /**
     * Builds the overlay data from the encoded title and optional text, and loads overlay page 70
     * in the current session.
     */
    public static void showOverlayWithText(String title, String text) {
        StringBuffer buffer = new StringBuffer();
        Session.appendEncoded(buffer.append(""), title);
        if (text != null) {
            Session.appendEncoded(buffer.append(""), text);
        }
        currentSession().load(new StringBuffer().append("overlay:").append(Session.getUrl(70)).toString(), null, buffer.toString());
    }

    /**
     * False only in key mode while a page is shown. paint then draws the current session's
     * overlay.
     */
    public final boolean isInteractive() {
        if (!pointerMode && currentSession().page != null) {
            return false;
        }
        return true;
    }

    /**
     * In full-screen mode the title bar is hidden unless the soft keys sit on top and the bottom
     * bar is drawn.
     */
    public final boolean shouldShowBar() {
        if (Session.fullScreen && (!Session.topSoftKeys || !shouldDrawBar())) {
            return false;
        }
        return true;
    }

    /**
     * The bar is hidden when native commands are used, or in full screen outside text input when
     * the current page sets neither soft command. A running progress display overrides this. The
     * drawCommandBar(null) call also refreshes the command indices.
     */
    public final boolean shouldDrawBar() {
        if ((Session.fullScreen && !isInputSession()
                && (sessions.size() <= 0 || currentPage().leftCommand <= 0 && currentPage().rightCommand <= 0)
                || Session.nativeCommands) && !drawCommandBar(null)) {
            return false;
        }
        return true;
    }

    public final void toggleOverlayVisible() {
        Session.fullScreen = !Session.fullScreen;
        refreshSessions();
        repaint();
    }

    /**
     * Hold state is reset on show and hide so a key held across a screen change does not keep
     * repeating.
     */
    public final synchronized void showNotify() {
        resetHoldState();
        repaint();
    }

    public final synchronized void hideNotify() {
        resetHoldState();
    }

    /**
     * Coalesces repaint requests and marks the frame as animating. Platform 6 paints immediately
     * with serviceRepaints.
     */
    public static void scheduleRepaint() {
        if (!repaintPending) {
            repaintPending = true;
            Browser.screen.repaint();
            if (Session.platform == 6) {
                Browser.screen.serviceRepaints();
            }
        }
        animating = true;
    }

    public final void openPage(String url) {
        navigate(url, null, null);
    }

    /**
     * Animates a value from origin toward target over 160 ms from startTime, using the frame time
     * stored in animStart. The fraction is t + t² - t³ with t = elapsed / 160, since 4096000 is
     * 160 cubed. For example, origin 0, target 100 and 80 ms elapsed give 62. While running it
     * keeps frames coming.
     */
    public static int easeTowards(int current, int target, int origin, int startTime) {
        if (!Session.animationsEnabled) {
            return target;
        }
        int elapsed = Math.max(0, animStart - startTime);
        if (current != target && elapsed < 160) {
            repaintPending = true;
            animating = true;
            // Cubic ease over 160 ms.
            return origin + (int) ((long) (target - origin) * elapsed * (160 * (160 + elapsed) - elapsed * elapsed) / 4096000L);
        }
        return target;
    }

    /**
     * Picks the progress source (busy, sync, file transfer, then page loading) and sets the bar
     * command indices. It draws the bar when graphics is non-null and returns whether a progress
     * bar is shown. The left and right indices reset to 23 on each call; the center index changes
     * only while a page loads.
     */
    private boolean drawCommandBar(Graphics graphics) {
        boolean progress = true;
        int total = 0;
        int done = 0;
        StringBuffer buffer = new StringBuffer();
        int textMode = 0;
        leftCommandIndex = 23;
        rightCommandIndex = 23;
        if (Session.busy) {
            // Busy progress runs on a fixed scale of 160.
            total = 160;
            done = Session.busyProgress;
        } else if (Session.syncProgress >= 0) {
            total = Session.syncTotal;
            done = Session.syncProgress;
            textMode = 2;
        } else if (Session.fileApiAvailable && (Browser.screen.pageLoader.bytesDone >= 0 || Session.uploadedBytes >= 0)) {
            // Uploading is assumed when more bytes were sent than downloaded. The label shows done
            // and total in units of 1000 bytes, with stop (slot 3) on the right.
            boolean uploading = Session.uploadedBytes > Browser.screen.pageLoader.bytesDone;
            total = uploading ? Session.uploadSize : Browser.screen.pageLoader.bytesTotal;
            done = uploading ? Session.uploadedBytes : Browser.screen.pageLoader.bytesDone;
            rightCommandIndex = 3;
            buffer.append(uploading ? Session.getLabel(168) : Session.getLabel(169)).append(" ").append(done / 1000).append('/')
                    .append(total / 1000).append("");
        } else {
            if (findSessionByFlag(1) == null) {
                return false;
            }
            Page page = findSessionByFlag(1).loadingPage();
            if (page == null && findSessionByFlag(4) != null) {
                page = findSessionByFlag(4).loadingPage();
            }
            // While a page loads, a shortcut session (flag 8) supplies the commands. Otherwise a
            // cancellable page shows slot 38, and any other page shows stop plus slot 27 in the
            // center when it has an extra action.
            if (page != null && Page.pendingDialog == null && !page.finished) {
                centerCommandIndex = 23;
                Session input = findSessionByFlag(8);
                if (input != null && input.page != null) {
                    leftCommandIndex = input.page.leftCommand;
                    rightCommandIndex = input.page.rightCommand;
                } else if (page != null && page.canCancel()) {
                    rightCommandIndex = 38;
                } else {
                    rightCommandIndex = 3;
                    if (page.hasExtraAction()) {
                        centerCommandIndex = 27;
                    }
                }
                total = page.totalSize();
                done = page.loadedSize();
                switch (page.state) {
                    case 1:
                        buffer.append(Session.getLabel(20));
                        textMode = 1;
                        break;
                    case 2:
                        buffer.append(Session.getLabel(22));
                        textMode = 1;
                        break;
                    case 3:
                    case 4:
                        buffer.append(Session.getLabel(23));
                        buffer.append(' ').append(page.bytesReceived() / 1000).append('/').append(total / 1000).append("");
                        break;
                    default:
                        break;
                }
            } else {
                progress = false;
                currentSession().stopProgress();
            }
        }

        // Keep the native commands in step with the bar commands.
        if (Session.nativeCommands) {
            if (leftCommandIndex != lastLeftIndex || rightCommandIndex != lastRightIndex || centerCommandIndex != lastCenterIndex) {
                if (!suppressed) {
                    if (Session.nativeCommands) {
                        for (int i = 0; i < commands.length; i++) {
                            if (commands[i] != null && i != 23 && i != 28) {
                                removeCommand(commands[i]);
                                if (leftCommandIndex == i || rightCommandIndex == i || centerCommandIndex == i) {
                                    if (Session.trackballDevice) {
                                        if (i == 1) {
                                            selectCommandVisible = true;
                                        } else {
                                            addCommand(commands[i]);
                                        }
                                    } else if (i != centerCommandIndex) {
                                        addCommand(commands[i]);
                                    }
                                }
                            }
                        }
                        lastLeftIndex = leftCommandIndex;
                        lastRightIndex = rightCommandIndex;
                        lastCenterIndex = centerCommandIndex;
                    }
                    if (Session.trackballDevice) {
                        addCommand(commands[14]);
                        setSelectCommandVisible(selectCommandVisible);
                    }
                }
            }
            if (!progress) {
                return false;
            }
        }
        if (graphics == null) {
            return progress;
        }
        int leftWidth = 0;
        int rightWidth = 0;
        int top = logicalHeight - barHeight;
        int width = logicalWidth;
        int height = barHeight;
        if (!Session.nativeCommands) {
            graphics.setColor(palette[26]);
            graphics.drawLine(0, top, width - 1, top);
            int gap = Math.max(0, height - statusHeight);
            if (gap > 0) {
                Session.fillRect(graphics, 0, top + 1, logicalWidth, gap, statusColors[0]);
            }
            gap++;
            for (int i = 0; i < statusHeight; i++) {
                graphics.setColor(statusColors[i]);
                graphics.drawLine(0, top + i + gap, width - 1, top + i + gap);
            }
            String leftLabel = commands[leftCommandIndex].getLabel();
            if (leftCommandIndex == 21 && isRegularPage()) {
                leftLabel = "";
            }
            String rightLabel = commands[rightCommandIndex].getLabel();
            String centerLabel = commands[centerCommandIndex].getLabel();
            if (Session.topSoftKeys) {
                leftLabel = "";
            }
            leftWidth = Session.stringWidth(0, leftLabel) + (leftCommandIndex != 23 && !Session.topSoftKeys ? 4 : 0);
            rightWidth = Session.stringWidth(0, rightLabel) + (rightCommandIndex != 23 ? 4 : 0);
            int centerWidth = Session.stringWidth(1, centerLabel) + (centerCommandIndex != 23 ? 4 : 0);
            // When either label exceeds half of the width left by the center label, both are
            // truncated to that half minus one. For example, width 240 with a 40-pixel center
            // label allows 99 pixels per side.
            if (leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1) {
                leftLabel = Session.truncate(0, leftLabel, (width - centerWidth >> 1) - 1, ".");
                leftWidth = Session.stringWidth(0, leftLabel);
                rightLabel = Session.truncate(0, rightLabel, (width - centerWidth >> 1) - 1, ".");
                rightWidth = Session.stringWidth(0, rightLabel);
            }
            // The badge is drawn for slots 12 and 38, and for stop on a cancellable load, but only
            // if it fits beside the right label.
            boolean showBadge = rightCommandIndex == 12 || rightCommandIndex == 38
                    || rightCommandIndex == 3 && currentSession().loadingPage() != null && currentSession().loadingPage().canCancel();
            if (badgeImage != null) {
                showBadge = showBadge && badgeImage.getWidth() + 1 + rightWidth < (width - centerWidth >> 1) - 1;
            }
            if (showBadge) {
                rightWidth += badgeImage.getWidth();
            }
            graphics.setColor(palette[1]);
            if (pointerTarget == commands[leftCommandIndex] && commands[leftCommandIndex] != commands[23]) {
                Session.drawHighlight(graphics, 0, top, leftWidth, barHeight - 1);
                graphics.setColor(palette[2]);
            }
            drawBarText(graphics, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(palette[1]);
            if (pointerTarget == commands[rightCommandIndex] && commands[rightCommandIndex] != commands[23]) {
                Session.drawHighlight(graphics, width - rightWidth, top, rightWidth, barHeight - 1);
                graphics.setColor(palette[2]);
                if (showBadge) {
                    graphics.drawImage(badgeImage, width - rightWidth + 1, logicalHeight - badgeImage.getHeight() - labelOffset, Graphics.TOP | Graphics.LEFT);
                }
            } else if (showBadge) {
                graphics.drawImage(labelImage, width - rightWidth + 1, logicalHeight - badgeImage.getHeight() - labelOffset, Graphics.TOP | Graphics.LEFT);
            }
            drawBarText(graphics, 0, rightLabel, width - 2, Graphics.TOP | Graphics.RIGHT);
            if (pointerTarget == commands[centerCommandIndex] && commands[centerCommandIndex] != commands[23]) {
                Session.drawHighlight(graphics, (width >> 1) - (centerWidth >> 1), top, centerWidth, barHeight - 1);
                graphics.setColor(palette[2]);
            }
            if (!Session.topSoftKeys) {
                drawBarText(graphics, 1, centerLabel, width >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Progress bar between the soft key labels.
        if (progress) {
            int barTop = logicalHeight - barHeight;
            int barWidth = logicalWidth - rightWidth - leftWidth;
            int barH = barHeight;
            int x = leftWidth;
            int clamped = Session.clamp(done, 0, total);
            graphics.setColor(palette[26]);
            graphics.drawRect(x, barTop, barWidth - 1, barH);
            x++;
            barTop++;
            barWidth -= 2;
            int filled = total != 0 ? barWidth * clamped / total : 0;
            Session.fillGradient(graphics, x, barTop, filled, barH, palette[38], palette[39]);
            int remaining = barWidth - filled;
            Session.fillGradient(graphics, x + filled, barTop, remaining, barH, palette[29], palette[30]);
            if (remaining >= 1) {
                graphics.setColor(palette[21]);
                graphics.drawLine(x + filled, barTop, x + filled, barTop + barH - 2);
            }
            if (remaining >= 2) {
                graphics.setColor(palette[22]);
                graphics.drawLine(x + 1 + filled, barTop, x + 1 + filled, barTop + barH - 2);
                graphics.drawLine(x + 1 + filled, barTop, x + barWidth - 1, barTop);
            }
            if (remaining >= 3) {
                graphics.setColor(palette[23]);
                graphics.drawLine(x + 2 + filled, barTop + 1, x + 2 + filled, barTop + barH - 2);
                graphics.drawLine(x + 2 + filled, barTop + 1, x + barWidth - 1, barTop + 1);
            }
            graphics.setColor(palette[28]);
            if (textMode == 2) {
                // Sync shows a percentage: 30 of 120 gives 25%.
                buffer.append(' ').append(clamped * 100 / Math.max(total, 1)).append('%');
            }
            int length = buffer.length();
            int textWidth = Session.stringWidth(0, buffer.toString());
            if (textMode == 1) {
                // Shows 0 to 3 dots, advancing every 512 ms since startRefresh.
                buffer.append("...".substring(0, (int) (System.currentTimeMillis() - progressStartTime >> 9) & 3));
            }
            String text = buffer.toString();
            // Text that would overflow the centered bar is truncated, with a "..." prefix except
            // in dotted mode.
            if ((barWidth - textWidth >> 1) + Session.stringWidth(0, text) > barWidth) {
                buffer.delete(0, length);
                if (textMode != 1) {
                    buffer.insert(0, "...");
                }
                text = Session.truncate(0, text, barWidth, buffer.toString());
                textWidth = Session.stringWidth(0, text);
            }
            drawBarText(graphics, 0, text, x + (barWidth >> 1) - (textWidth >> 1), Graphics.TOP | Graphics.LEFT);
        }
        return progress;
    }

    /**
     * Until startup ends, draws the splash progress. Afterwards it draws the sessions, bars and
     * overlay, through the offscreen buffer when needed, and keeps repainting while animations
     * run. Any failure in a frame is handled as a level 2 memory error.
     */
    public final synchronized void paint(Graphics graphics) {
        try {
            if (!started || suppressed) {
                // Startup screen with a progress bar.
                Session.fillRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 16777215);
                if (splashImage == null) {
                    splashImage = Session.loadImage(68);
                }
                if (splashImage != null) {
                    graphics.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                // With a start page, each connection step adds 512 units and the current step is
                // interpolated over 30 s. For example, stage 1 with 3 steps, step 1 and 15 s
                // elapsed gives 1280 of 2816, or 45%.
                int total = 1280;
                int done = 256 * (1 + startupStage);
                StringBuffer buffer;
                if (hasStartPage()) {
                    buffer = new StringBuffer(Session.getMessage(113));
                    total = 1280 + 512 * Session.connectSteps.length;
                    if (Session.connected) {
                        done += 512 * Session.connectSteps.length;
                    } else {
                        done += 512 * Math.max(0, Session.connectStep);
                        if (Session.connectStep == lastProgress && Session.connectStep != -1) {
                            done += 512 * Session.clamp((int) (System.currentTimeMillis() - startupProgressTime), 0, 30000) / 30000;
                        } else {
                            startupProgressTime = System.currentTimeMillis();
                            lastProgress = Session.connectStep;
                        }
                    }
                } else {
                    buffer = new StringBuffer(Session.getMessage(134));
                }
                int barTop = getHeight() - Session.fonts[0].getHeight() - 15;
                graphics.setColor(11277844);
                // The bar spans 8/10 of the screen width starting at 1/10, filled in proportion to
                // done / total.
                graphics.fillRect(getWidth() / 10, barTop, (getWidth() << 3) * done / (10 * total), 10);
                graphics.setColor(0);
                graphics.drawRect(getWidth() / 10, barTop, (getWidth() << 3) / 10, 10);
                graphics.setColor(0);
                graphics.setFont(Session.fonts[0]);
                graphics.drawString(buffer.toString(), getWidth() >> 1, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            splashImage = null;
            if (Session.manualDoubleBuffer || Session.rotated) {
                if (offscreenImage == null) {
                    int size = lastScreenWidth * lastScreenHeight << 1;
                    Display display = Browser.display;
                    if (display.numColors() > 65536) {
                        size <<= 1;
                    }
                    if (Session.rotated) {
                        // The rotated buffer has the logical size, logicalWidth by logicalHeight,
                        // optionally capped in width. A 90-degree sprite copies it onto the
                        // physical screen.
                        offscreenImage = Image.createImage(Session.clampBuffer ? Math.min(lastScreenHeight, lastScreenWidth) : lastScreenHeight,
                                lastScreenWidth);
                        offscreenSprite = new Sprite(offscreenImage);
                        offscreenSprite.setTransform(Sprite.TRANS_ROT90);
                        offscreenSprite.setPosition(0, 0);
                    } else {
                        offscreenImage = Image.createImage(lastScreenWidth, lastScreenHeight);
                    }
                    offscreenGraphics = offscreenImage.getGraphics();
                    Session.imageMemory += (long) size;
                }
                outerGraphics = graphics;
                graphics = offscreenGraphics;
                graphics.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            animating = false;
            // Software and native repeats are dispatched here, once per frame, counting holdTicks
            // up as the hold duration.
            if (keyRepeatPending && holdTicks >= 0) {
                dispatchKey(repeatKey, ++holdTicks);
            }
            keyRepeatPending = false;
            animStart = (int) System.currentTimeMillis();
            int sliceWidth;
            // When rotated, the screen is drawn in slices of the offscreen buffer width.
            for (int offset = 0; offset < logicalWidth; offset += sliceWidth) {
                if (Session.rotated) {
                    sliceWidth = offset == 0 && logicalWidth != offscreenImage.getWidth() ? logicalWidth % offscreenImage.getWidth()
                            : offscreenImage.getWidth();
                    graphics.translate(-offset - graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(-graphics.getTranslateX(), 0, sliceWidth, offscreenImage.getHeight());
                } else {
                    sliceWidth = logicalWidth;
                }
                if (barShown != shouldDrawBar()) {
                    barShown = !barShown;
                    refreshSessions();
                }
                int barSession = -1;
                int first = 0;
                Session covering = null;
                // Walking down from the top, barSession becomes the topmost session with flag 21.
                // first moves to the lowest session that the covers and transparency tests still
                // require to be painted, and every session is prepared.
                for (int i = sessions.size() - 1; i >= 0; i--) {
                    Session s = (Session) sessions.elementAt(i);
                    if (barSession < 0 && s.hasFlag(21)) {
                        barSession = i;
                    }
                    s.prepare(holdTicks >= 0);
                    if (covering == null || !s.covers(covering) || covering.isTransparent()) {
                        first = i;
                        covering = s;
                    }
                }
                for (; first < sessions.size(); first++) {
                    Session s = (Session) sessions.elementAt(first);
                    s.paint(graphics);
                    // The bar, its shadow and the title bar are drawn right after the session that
                    // owns them, so sessions above can cover them. Each part is drawn only if the
                    // clip reaches it.
                    if (barSession == first) {
                        if (barShown) {
                            if (graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight) {
                                drawCommandBar(graphics);
                            }
                            if (!s.hasOwnBar() && graphics.getClipY() + graphics.getClipHeight() > logicalHeight - barHeight - 1
                                    && Session.alphaSupported) {
                                if (barShadowImage == null) {
                                    buildShadows();
                                }
                                graphics.drawImage(barShadowImage, 0, logicalHeight - barHeight - 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (shouldShowBar()) {
                            if (graphics.getClipY() < statusHeight) {
                                // Title bar.
                                Image favicon = null;
                                String title = null;
                                int indent = 0;
                                int textX = 2;
                                int security = 0;
                                Page page = findSessionByFlag(5).page;
                                int right = logicalWidth;
                                for (int i = 0; i < statusHeight; i++) {
                                    graphics.setColor(statusColors[i]);
                                    graphics.drawLine(0, i, right, i);
                                }
                                if (Session.topSoftKeys && !Session.nativeCommands) {
                                    String label = commands[leftCommandIndex].getLabel();
                                    if (leftCommandIndex == 21 && isRegularPage()) {
                                        label = "";
                                    }
                                    if (centerCommandIndex == 5) {
                                        label = commands[centerCommandIndex].getLabel();
                                    }
                                    graphics.setColor(palette[1]);
                                    Session.drawString(graphics, 1, label, right - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    right -= Session.stringWidth(1, label) + 4;
                                }
                                if (page != null) {
                                    title = page.title;
                                    favicon = page.favicon();
                                    security = page.securityLevel;
                                    if (favicon != null) {
                                        textX = 2 + (4 + iconSize);
                                    }
                                }
                                // On platform 0 in portrait, the title text is indented by a fixed
                                // amount per screen height: 13 at 160, 17 at 208, 22 at 320 and 28
                                // at 416.
                                if (!Session.rotated && Session.platform == 0) {
                                    switch (getHeight()) {
                                        case 160:
                                            indent = 13;
                                            break;
                                        case 208:
                                            indent = 17;
                                            break;
                                        case 320:
                                            indent = 22;
                                            break;
                                        case 416:
                                            indent = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                int textStart = textX + indent;
                                if (menuIcon != null) {
                                    Session.pushClip(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), statusHeight);
                                    graphics.drawImage(menuIcon, right, 0, Graphics.TOP | Graphics.RIGHT);
                                    right -= menuIcon.getWidth();
                                    // The security icon appears for levels above 1. At level 2 a
                                    // slash is drawn across it.
                                    if (security > 1) {
                                        graphics.drawImage(securityIcon, right, statusHeight - securityIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                        if (security < 3) {
                                            graphics.setColor(0);
                                            graphics.drawLine(right - 1, 0, right - securityIcon.getWidth(), securityIcon.getHeight() - 2);
                                            graphics.drawLine(right + 1, 0, right - securityIcon.getWidth() + 2, securityIcon.getHeight() - 2);
                                            graphics.setColor(16776960);
                                            graphics.drawLine(right, 0, right - securityIcon.getWidth() + 1, securityIcon.getHeight() - 2);
                                        }
                                        right -= securityIcon.getWidth();
                                    }
                                    Session.popClip(graphics);
                                }
                                if (secureConnection || securePage) {
                                    graphics.drawImage(secondaryIcon, right, statusHeight - secondaryIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                    right -= secondaryIcon.getWidth();
                                }
                                if (title != null) {
                                    String shown = Session.truncate(1, title, right - textStart, null);
                                    graphics.setColor(palette[0]);
                                    Session.drawString(graphics, 1, shown, textStart, 1, Graphics.TOP | Graphics.LEFT);
                                    int space;
                                    // On internal pages titled with the app name, the first word
                                    // is redrawn in palette color 37.
                                    if (Session.internalPageId(page.url) != -1 && shown.equals(Session.appName)
                                            && (space = shown.indexOf(32)) != -1) {
                                        graphics.setColor(palette[37]);
                                        Session.drawString(graphics, 1, shown.substring(0, space), textStart, 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                if (favicon != null) {
                                    graphics.drawImage(favicon, indent + 2, statusHeight - iconSize - 1 >> 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (graphics.getClipY() < statusHeight + 4 && Session.alphaSupported) {
                                if (shadowImage == null) {
                                    buildShadows();
                                }
                                graphics.drawImage(shadowImage, 0, statusHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (!isInteractive()) {
                    currentSession().paintOverlay(graphics);
                }
                if (Session.manualDoubleBuffer || Session.rotated) {
                    if (Session.rotated) {
                        outerGraphics.setClip(0, 0, lastScreenWidth, lastScreenHeight);
                        offscreenSprite.setPosition(0, offset);
                        offscreenSprite.paint(outerGraphics);
                    } else {
                        outerGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // While an animation runs, another frame is requested. Once one settles, the pending
            // flags clear and PageTask is told the current page was shown.
            if (animating) {
                if (Session.asyncRepaint) {
                    PageTask.requestRepaint();
                    return;
                }
                repaint();
                return;
            }
            if (repaintPending) {
                repaintPending = false;
                PageTask.repaintQueued = false;
                PageTask.pageShown(currentPage());
            }
        } catch (Throwable e) {
            handleError(2);
        }
    }

    /**
     * Releases caches after a failure; level 2 evicts every cached page not on screen.
     */
    public static void handleError(int level) {
        releaseCaches(level, level - 1);
    }

    /**
     * Opens a system text box for editing. Its size starts at 5524 or the text length, or at the
     * device cap. When no explicit size is given, the size shrinks by a tenth after each rejected
     * attempt while above 255. For example, 5524 becomes 4972, then 4475. If every attempt fails,
     * no box is shown.
     */
    public static void editText(String title, String text, int constraints, boolean withSymbols, int maxSize) {
        Page page = currentPage();
        if (page != null) {
            page.finishEditing();
        }
        int max = Math.max(5524, text.length());
        if (Session.maxTextLength > 0) {
            max = Session.maxTextLength;
        }
        TextBox box = null;
        if (maxSize <= 0) {
            // Shrink the box until the device accepts its size.
            while (max > 255) {
                if (text.length() > max) {
                    text = text.substring(0, max);
                }
                try {
                    box = new TextBox("", text, max, constraints);
                    break;
                } catch (Throwable e) {
                    max -= max / 10;
                }
            }
        } else {
            int min = Math.min(maxSize, max);
            box = new TextBox("", text, min, constraints);
        }
        if (box != null) {
            if (title == null) {
                title = Session.getLabel(40);
            }
            // The title shows the size the device actually granted, for example "Text (4972)".
            box.setTitle(new StringBuffer().append(title).append(" (").append(box.getMaxSize()).append(")").toString());
            box.addCommand(commands[9]);
            box.addCommand(commands[10]);
            if (withSymbols) {
                box.addCommand(commands[19]);
            }
            addFallbackCommand(box);
            // Devices that send commands twice get the first one swallowed.
            Browser.screen.suppressNextCommand = Session.duplicateCommandEvents;
            box.setCommandListener(Browser.screen);
            Browser.display.setCurrent(box);
        }
        if (!Session.textInputUsed) {
            Session.textInputUsed = true;
            Session.saveState(false);
        }
    }

    /**
     * Prefers a 400-character URL box without predictive input and falls back to a 200-character
     * plain box if the device rejects those constraints.
     */
    private static TextBox createInputBox() {
        try {
            return new TextBox(Session.getLabel(39), "", 400, TextField.URL | TextField.NON_PREDICTIVE);
        } catch (IllegalArgumentException e) {
            return new TextBox(Session.getLabel(39), "", 200, TextField.ANY);
        }
    }

    /**
     * Frees memory at level, evicting all off-screen pages when level is 3 or more, and the five
     * oldest when level is 0 or less.
     */
    public final void freeMemory(int level) {
        releaseCaches(level - 1, level);
    }

    /**
     * Formats the local time in 24-hour or 12-hour form. In the 12-hour form hours 0 and 12 show
     * as 12: 13:05 gives 1:05 and 00:07 gives 12:07.
     */
    public static void showClock() {
        Calendar calendar = Session.calendar(true);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (Session.clock24h) {
            new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "")
                    .append(minute).toString();
            return;
        }
        boolean morning = true;
        if (hour >= 12) {
            morning = false;
            hour -= 12;
        }
        new StringBuffer().append(hour == 0 ? 12 : hour).append(":").append(minute < 10 ? "0" : "").append(minute)
                .append(morning ? "" : "").toString();
    }
}
