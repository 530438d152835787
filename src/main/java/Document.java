/*
 * Holds one page. start either parses a built-in page at once or starts a thread whose run fetches
 * the page through the page server, parses the reply into items, hands itself to its Page through
 * finish and then fetches the images. Each item is an Object[6]: kind, first field, second field,
 * third field (or else the second), image, and the enclosing form's F item. layout wraps the items
 * into lines and records their offsets in itemY, which paint, focusBounds and itemAt read. Setting
 * layoutWidth to 0 makes the next paint lay out again. stopLoading sets stopped, which the loader
 * checks between steps.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loaded page. Web pages come from the page server and built-in pages from resource "p", both in the
 * page format: one item a line, its first character the kind, its fields separated by '|':
 * U final url, T title, Y security level, K left,middle,right soft-key commands, B heading, X text,
 * L url|text link, D url|text download, G url|alt image, F url|method form start, E form end,
 * I name|value|label text field, P name|value|label password, N name|value hidden, S name|value submit.
 */
public final class Document
    implements Runnable
{

    /**
     * lastAccess starts at creation, and Page.documentLoaded refreshes it when the document is
     * installed.
     */
    public Document(Page page1, String s, String s1, String s2)
    {
        page = page1;
        url = s;
        postData = s1;
        params = s2;
        lastAccess = System.currentTimeMillis();
    }

    /** Loads a built-in page at once, a web page from the page server on its own thread. */
    public final void start()
    {
        // A page: URL with digits is built in. Its query moves into params and is cut from url, so
        // "page:93?s=2" becomes url "page:93" with params "s=2". replaces is passed as the reload
        // flag, so a reloaded page skips its s choice.
        int i = Page.internalPageId(url);
        if(i != -1)
        {
            int j = url.indexOf('?');
            if(j > 0)
            {
                params = url.substring(j + 1);
                url = url.substring(0, j);
            }
            parse(Page.builtinPage(i, params, replaces));
            finish();
        } else
        {
            // State 1 is set before the thread starts, so the progress estimate in loadedSize
            // shows a first step at once.
            loadState = 1;
            Browser.canvas.startAnimation();
            new Thread(this).start();
        }
    }

    public final void run()
    {
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        try
        {
            // Web pages are fetched through the page server, with the target URL in the u
            // parameter, percent-encoded and with spaces as %20.
            String s = Page.serverUrl + "page?u=" + Page.urlEncode(url, false);
            connection = httpconnection = (HttpConnection)Connector.open(s);
            // A stop that arrived while the connection was opening jumps to the catch, where
            // stopped suppresses the error page.
            if(stopped)
                throw new Exception();
            if(postData != null)
            {
                httpconnection.setRequestMethod("POST");
                httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream outputstream = httpconnection.openOutputStream();
                // The body goes out in 512-byte slices, and Page.sentBytes and sendTotal are
                // updated so the canvas can draw upload progress between writes. For example, 1300
                // bytes are sent as 512, 512 and 276.
                byte abyte1[] = postData.getBytes("UTF-8");
                Page.sendTotal = abyte1.length;
                for(Page.sentBytes = 0; Page.sentBytes < abyte1.length; Page.sentBytes += 512)
                {
                    outputstream.write(abyte1, Page.sentBytes, Math.min(512, abyte1.length - Page.sentBytes));
                    Browser.canvas.repaintRegion();
                }

                // -1 means no upload is running. It is set again after the try, so an exception in
                // the middle of an upload also clears it.
                Page.sentBytes = -1;
                Page.closeQuietly(outputstream);
            }
            // States 1 to 3 step the estimated progress while the server answers. From state 3 on,
            // loadedSize reports the bytes actually received.
            loadState = 2;
            Browser.canvas.repaintRegion();
            if(httpconnection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception("HTTP " + httpconnection.getResponseCode());
            // getLength gives -1 when the server sends no length, and totalSize then falls back to
            // 4096.
            total = (int)httpconnection.getLength();
            loadState = 3;
            inputstream = httpconnection.openInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            // The loop ends early on a stop. Nothing is then parsed, and documentLoaded keeps the
            // page's current document if it has one.
            while(!stopped && (i = inputstream.read(abyte0)) > 0)
            {
                bytearrayoutputstream.write(abyte0, 0, i);
                received += i;
                Browser.canvas.repaintRegion();
            }
            if(!stopped)
                parse(new String(bytearrayoutputstream.toByteArray(), "UTF-8"));
        }
        catch(Throwable throwable)
        {
            // Any failure, including a non-200 status, becomes a small page: text 37 as its title
            // and the exception message as a text line.
            if(!stopped)
                parse("T" + Page.text(37) + "\nX" + throwable.getMessage());
        }
        // Cleanup and finish run on every path, so the animation stops and the Page is told even
        // after an error or a stop. Images are fetched only after finish.
        Page.sentBytes = -1;
        Page.closeQuietly(inputstream);
        Page.closeQuietly(httpconnection);
        connection = null;
        finish();
        loadImages();
    }

    private void finish()
    {
        // finish runs on the loader thread for web pages and on the caller's thread for built-in
        // pages. documentLoaded decides whether this document is installed.
        loadState = 0;
        loaded = true;
        page.documentLoaded(this);
        Browser.canvas.stopAnimation();
        BrowserCanvas.requestRepaint();
    }

    private void loadImages()
    {
        // Images are fetched one at a time in item order into slot 4, and fetching stops when the
        // document is stopped. Setting layoutWidth to 0 afterwards lays the page out again with
        // the real image heights.
        for(int i = 0; i < items.size() && !stopped; i++)
        {
            Object aobj[] = (Object[])items.elementAt(i);
            if(((String)aobj[0]).equals("G"))
                aobj[4] = fetchImage((String)aobj[1]);
        }
        layoutWidth = 0;
        BrowserCanvas.requestRepaint();
    }

    private static Image fetchImage(String s)
    {
        // Images also come through the page server. Any failure, including JPEG data that can't be
        // decoded, gives null, and the item then shows its alt text.
        HttpConnection httpconnection = null;
        try
        {
            httpconnection = (HttpConnection)Connector.open(Page.serverUrl + "img?u=" + Page.urlEncode(s, false));
            return Page.jpegImage(Page.readAll(httpconnection.openInputStream()));
        }
        catch(Throwable _ex)
        {
            return null;
        }
        finally
        {
            Page.closeQuietly(httpconnection);
        }
    }

    /** Reads the page format into title, soft keys and items. */
    public final void parse(String s)
    {
        // aobj holds the open form's F item while parsing. Every item up to the next E points to
        // it in slot 5, which is how formData groups a form's fields.
        Object aobj[] = null;
        int i = 0;
        while(i < s.length())
        {
            int j = s.indexOf('\n', i);
            if(j < 0)
                j = s.length();
            String s1 = s.substring(i, j);
            // Blank lines are skipped, and the last line need not end with a newline.
            i = j + 1;
            if(s1.length() == 0)
                continue;
            char c = s1.charAt(0);
            // T, X and B keep the whole rest of the line, so their text may contain '|'. Every
            // other kind is split into fields.
            String as[] = "TXB".indexOf(c) >= 0 ? new String[] {
                s1.substring(1)
            } : Page.split(s1.substring(1), '|');
            switch(c)
            {
            case 'U':
                url = as[0];
                break;

            case 'T':
                title = as[0];
                break;

            case 'Y':
                securityLevel = Integer.parseInt(as[0]);
                break;

            case 'K':
                String as1[] = Page.split(as[0], ',');
                leftCommand = Integer.parseInt(as1[0]);
                middleCommand = Integer.parseInt(as1[1]);
                rightCommand = Integer.parseInt(as1[2]);
                break;

            case 'E':
                aobj = null;
                break;

            default:
                // "Iq|hello|Search" gives {"I", "q", "hello", "Search", null, current form}.
                // "Lurl" alone gives "" in both slots 2 and 3.
                Object aobj1[] = new Object[6];
                aobj1[0] = String.valueOf(c);
                aobj1[1] = as[0];
                aobj1[2] = as.length > 1 ? as[1] : "";
                aobj1[3] = as.length > 2 ? as[2] : aobj1[2];
                aobj1[5] = aobj;
                // The F item is never added to items. It only serves as the form reference for the
                // fields that follow, until an E line or the end of the text.
                if(c == 'F')
                    aobj = aobj1;
                else
                    items.addElement(aobj1);
                break;
            }
        }
        // A fresh parse always lays out again on the next paint.
        layoutWidth = 0;
    }

    /** Kinds of item that take the focus. */
    public static boolean isFocusable(Object aobj[])
    {
        // The focusable kinds are links, downloads, text fields, password fields and submit
        // buttons.
        return "LDIPS".indexOf((String)aobj[0]) >= 0;
    }

    /**
     * layout and paint both hold the document lock, so the loader thread and the painter never see
     * half-built arrays. itemY has one more entry than there are items, and itemY[n] is the total
     * height, so itemY[i+1]-itemY[i] is the height of any item i. An image takes its height plus
     * 2, or one line when it is missing. A field takes one line plus 4. A hidden N item takes no
     * space. Any other item takes one line per wrapped line, plus 1.
     */
    public final synchronized void layout(int i)
    {
        layoutWidth = i;
        // The stamp lets paint tell when Page.invalidateLayout has made every document's layout
        // stale.
        layoutStamp = Page.layoutVersion;
        int j = 0;
        int k = items.size();
        itemY = new int[k + 1];
        lines = new String[k][];
        for(int l = 0; l < k; l++)
        {
            Object aobj[] = (Object[])items.elementAt(l);
            char c = ((String)aobj[0]).charAt(0);
            itemY[l] = j;
            int i1 = Page.lineHeight(0);
            if(c == 'G')
            {
                Image image = (Image)aobj[4];
                lines[l] = new String[0];
                j += image != null ? image.getHeight() + 2 : i1;
            } else
            if(c == 'I' || c == 'P' || c == 'S')
            {
                // Field text wraps 12 pixels narrower to make room for the box inset. Submit
                // buttons use font 1, and a field's height is fixed at one line plus 4.
                lines[l] = Page.wrap(c == 'S' ? 1 : 0, fieldText(aobj), i - 12);
                j += i1 + 4;
            } else
            if(c != 'N')
            {
                // Links and downloads show their text from slot 2. Headings and text show slot 1,
                // and headings use font 1.
                lines[l] = Page.wrap(c == 'B' ? 1 : 0, c == 'L' || c == 'D' ? (String)aobj[2] : (String)aobj[1], i - 4);
                j += lines[l].length * i1 + 1;
            } else
            {
                lines[l] = new String[0];
            }
        }
        itemY[k] = j;
        contentWidth = i;
        contentHeight = j;
    }

    private static String fieldText(Object aobj[])
    {
        // A password shows one '*' per character, up to eight, so an 11-character value shows
        // eight. An empty field that is not a submit button shows its label in brackets, such as
        // "[Search]".
        String s = (String)aobj[2];
        if(((String)aobj[0]).equals("P"))
            s = "********".substring(0, Math.min(8, s.length()));
        return s.length() == 0 && !((String)aobj[0]).equals("S") ? "[" + aobj[3] + "]" : s;
    }

    public final synchronized void paint(Graphics g, int i, int j, int k, int l)
    {
        // The document is laid out again when the width changed, when a relayout was asked for
        // (layoutWidth 0) or when the global layoutVersion has moved on.
        if(layoutWidth != k || layoutStamp != Page.layoutVersion)
            layout(k);
        int i1 = Page.lineHeight(0);
        for(int j1 = 0; j1 < items.size(); j1++)
        {
            // k1 is the item's screen y: area top plus item offset minus scroll. For example, top
            // 20, itemY 300 and scrollY 250 draw the item at 70. Items wholly above or below the
            // area are skipped.
            int k1 = (j + itemY[j1]) - scrollY;
            if(k1 + (itemY[j1 + 1] - itemY[j1]) < j || k1 > j + l)
                continue;
            Object aobj[] = (Object[])items.elementAt(j1);
            char c = ((String)aobj[0]).charAt(0);
            // The focused item gets a light-blue background across the full width, under its
            // content.
            if(j1 == focus)
                Page.fillRect(g, i, k1, k, itemY[j1 + 1] - itemY[j1], 0xdde8ff);
            if(c == 'G')
            {
                if(aobj[4] != null)
                    g.drawImage((Image)aobj[4], i + 2, k1 + 1, Graphics.TOP | Graphics.LEFT);
                else
                    Page.drawString(g, 0, "[" + aobj[2] + "]", i + 2, k1, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int l1 = i + 2;
            // Fields and buttons get a framed box one line tall, with their text 4 pixels further
            // right and 2 pixels down.
            if(c == 'I' || c == 'P' || c == 'S')
            {
                g.setColor(c == 'S' ? 0xe0e0e0 : 0xffffff);
                g.fillRect(l1, k1 + 1, k - 5, i1 + 1);
                g.setColor(0x808080);
                g.drawRect(l1, k1 + 1, k - 5, i1 + 1);
                l1 += 4;
                k1 += 2;
            }
            g.setColor(c == 'L' || c == 'D' ? 0x0000cc : 0);
            for(int i2 = 0; i2 < lines[j1].length; i2++)
            {
                Page.drawString(g, c == 'B' || c == 'S' ? 1 : 0, lines[j1][i2], l1, k1 + i2 * i1, Graphics.TOP | Graphics.LEFT);
                // Links and downloads are drawn blue and underlined 2 pixels above the bottom of
                // each line, as wide as that line's text.
                if(c == 'L' || c == 'D')
                    g.drawLine(l1, (k1 + (i2 + 1) * i1) - 2, (l1 + Page.stringWidth(0, lines[j1][i2])) - 1, (k1 + (i2 + 1) * i1) - 2);
            }
        }
    }

    /** Bounds of the focused item, relative to the top of the content: {y, height}. */
    public final int[] focusBounds()
    {
        // The result is null when nothing is focused or no layout has run yet. paintFocus adds the
        // layer offsets and subtracts scrollY.
        return focus < 0 || itemY == null || focus >= items.size() ? null : new int[] {
            itemY[focus], itemY[focus + 1] - itemY[focus]
        };
    }

    public final int itemAt(int i)
    {
        if(itemY != null)
        {
            // The y value is in content coordinates. Only focusable items are hit, so a tap on
            // plain text gives -1.
            for(int j = 0; j < items.size(); j++)
                if(i >= itemY[j] && i < itemY[j + 1] && isFocusable((Object[])items.elementAt(j)))
                    return j;
        }
        return -1;
    }

    /** The form values of the form that item i belongs to, as name=value&... */
    public final String formData(Object aobj[])
    {
        // Collects the items whose slot 5 is the same form as the given item's. I, P and N items
        // always count, any other kind only when it is the given item (the pressed button), and
        // items with an empty name are left out. Names and values are form-encoded, so q="a b",
        // lang="en" and button go="Go" give "q=a+b&lang=en&go=Go".
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < items.size(); i++)
        {
            Object aobj1[] = (Object[])items.elementAt(i);
            String s = (String)aobj1[0];
            if(aobj1[5] != aobj[5] || "IPN".indexOf(s) < 0 && aobj1 != aobj || ((String)aobj1[1]).length() == 0)
                continue;
            if(stringbuffer.length() > 0)
                stringbuffer.append('&');
            stringbuffer.append(Page.urlEncode((String)aobj1[1], true)).append('=').append(Page.urlEncode((String)aobj1[2], true));
        }
        return stringbuffer.toString();
    }

    public final void dropImages(int i)
    {
        // Only memory levels 2 and above act: every item's image slot is cleared, and the next
        // paint lays out again with placeholder heights.
        if(i < 2)
            return;
        for(int j = 0; j < items.size(); j++)
            ((Object[])items.elementAt(j))[4] = null;
        layoutWidth = 0;
    }

    public final String sourceUrl()
    {
        return url;
    }

    public final void relayout()
    {
        layoutWidth = 0;
    }

    public final boolean isStoppable()
    {
        return connection != null;
    }

    public final boolean hasDetails()
    {
        // True only while a web page is still loading.
        return !loaded && Page.internalPageId(url) == -1;
    }

    public final int totalSize()
    {
        // Falls back to 4 KiB when the length is unknown (-1) or zero, so progress can still be
        // estimated.
        return total > 0 ? total : 4 * 1024;
    }

    public final int loadedSize()
    {
        // Before bytes arrive, states 1 and 2 report a tenth and two tenths of totalSize. With no
        // known length, state 2 gives 4096*2/10 = 819.
        return loadState < 3 ? (totalSize() * loadState) / 10 : received;
    }

    public final int receivedBytes()
    {
        return received;
    }

    public final Image icon()
    {
        return null;
    }

    public final void stopLoading()
    {
        // A finished document ignores a stop. Otherwise stopped is set before the connection is
        // closed, so the loader sees it at its next check.
        if(loaded)
            return;
        stopped = true;
        Page.closeQuietly(connection);
    }

    public final int verify(String s)
    {
        return 0;
    }

    public final void setState(int i)
    {
        loadState = i;
    }

    /** Takes the text typed for the field being edited; false when no field was. */
    public final boolean handleInput(String s, boolean flag)
    {
        // The typed text goes into the edited item's value slot and editItem is cleared, so a
        // second call returns false until another field is edited. The new value shows after the
        // next layout.
        if(editItem == null)
            return false;
        editItem[2] = s;
        editItem = null;
        layoutWidth = 0;
        return true;
    }

    public static Image statusIcons[];
    public static Image typeIcons[];
    public static Object activeDownload;
    public Page page;
    public long lastAccess;
    public String url;
    public String title;
    /**
     * These soft-key command indices are replaced by a K line and put on the bar by
     * Page.finishLoading.
     */
    public int leftCommand = 0;
    public int middleCommand = 29;
    public int rightCommand = 4;
    public int savedLeftCommand;
    public int savedRightCommand;
    public boolean loaded;
    public int loadState;
    public int securityLevel;
    public int inputFormat;
    public boolean fitToWidth = true;
    public int contentWidth;
    public int contentHeight;
    public Vector items = new Vector();
    public int focus = -1;
    public int scrollY;
    /**
     * The field whose text input is open. Page.activate sets it, and handleInput or the input-box
     * action clears it.
     */
    public Object editItem[];
    public String postData;
    public String params;
    private int layoutWidth;
    private int layoutStamp;
    public int itemY[];
    private String lines[][];
    /**
     * Written by stopLoading on the UI thread and read by the loader thread, hence volatile.
     */
    public volatile boolean stopped;
    public boolean replaces;
    /**
     * Non-null only while run has a page connection open. isStoppable tests it, and stopLoading
     * closes it.
     */
    private volatile HttpConnection connection;
    private int total;
    private int received;
}
