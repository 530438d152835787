/*
 * Each instance is one screen layer holding its shown Document, a pending Document while one
 * loads, and a history of documents left behind. The static side holds the program's shared state.
 * load sends prefixed URLs to the layer type they name and runs built-in action pages through
 * action. Otherwise it starts a Document, whose documentLoaded callback installs it and pushes the
 * previous one onto history. Key and pointer handlers move focus and scroll inside the layer's
 * rect, and activate turns an item into a load, an edit or a download. Settings and lists are kept
 * as single records in record stores, while texts, built-in pages and images come from resources
 * under /r/.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A screen layer of the browser (type 1 main, 2 menu, 4 secondary, 8 dialog, 16 modal overlay) showing a
 * Document, and the program's shared state: device flags, settings, texts, resources and drawing helpers.
 */
public final class Page
{

    /**
     * owner is the layer beneath: a modal overlay hands loads to it, and confirm acts on its
     * focused entry.
     */
    public Page(int i, Page page)
    {
        type = i;
        owner = page;
        layer = 2;
    }

    // ---------------------------------------------------------------- the layer

    public final boolean hasType(int i)
    {
        // type is a bit mask, and the test is true if any given bit is set. hasType(5) holds for
        // main (1) and secondary (4) layers, and hasType(10) for menus (2) and dialogs (8).
        return (type & i) != 0;
    }

    /** The layer's area on the canvas: x, y, width, height. */
    public final int[] rect()
    {
        // Main and secondary layers fill the space between the title bar and the soft-key bar, or
        // the whole screen in full-screen view. Other layers are as tall as their content plus
        // header plus 4, limited to that space. Menus sit at the bottom left at three quarters of
        // the width, while dialogs and overlays are centred with 8 pixels on each side. On a
        // 240x320 screen with a 20-pixel title bar and a 30-pixel bar, a menu totalling 100 gets
        // {0, 190, 180, 100}.
        int i = BrowserCanvas.canvasWidth;
        int j = fullScreenView ? 0 : BrowserCanvas.titleBarHeight;
        int k = BrowserCanvas.canvasHeight - (fullScreenView ? 0 : BrowserCanvas.barHeight) - j;
        if(hasType(5))
            return new int[] {
                0, j, i, k
            };
        int l = Math.min(k, (document == null ? 0 : document.contentHeight) + header() + 4);
        if(hasType(2))
            return new int[] {
                0, (j + k) - l, (i * 3) / 4, l
            };
        return new int[] {
            8, j + (k - l) / 2, i - 16, l
        };
    }

    private int header()
    {
        // Only layers other than main or secondary whose document has a title get a title row,
        // which is one font-1 line plus 2.
        return hasType(5) || document == null || document.title == null ? 0 : lineHeight(1) + 2;
    }

    public final void load(String s, String s1, String s2)
    {
        // A null URL is ignored. A leading "menu:", "dialog:" or "overlay:" is stripped. If this
        // layer lacks that type, the rest opens as a new layer of that type owned by this one;
        // otherwise loading goes on here and flag records the match. For example, "dialog:page:76"
        // on the main layer opens page:76 in a new dialog.
        if(s == null)
            return;
        boolean flag = false;
        for(int i = 0; i < prefixes.length; i++)
            if(s.startsWith(prefixes[i]))
            {
                s = s.substring(prefixes[i].length());
                if(!hasType(prefixTypes[i]))
                {
                    Browser.canvas.openPage(s, s2, prefixTypes[i], this);
                    return;
                }
                flag = true;
            }

        s = canonicalUrl(s);
        // Action pages act on this layer and are never loaded as documents.
        if(action(internalPageId(s), s))
            return;
        // a modal overlay keeps its own pages, and loads them again itself; any other page opens beneath it
        if(hasType(16) && !flag && document != null && keepHistory)
        {
            owner.load(s, s1, s2);
            return;
        }
        // Any load on this layer is stopped first. pendingRequest then marks the new document as
        // the one documentLoaded accepts.
        stopLoading();
        Document document1 = new Document(this, s, s1, s2);
        // replaces is read from keepHistory here, at creation. So reload and going back can
        // restore keepHistory right after load returns, even though a web page finishes later on
        // its own thread.
        document1.replaces = !keepHistory;
        pendingRequest = document1;
        document1.start();
    }

    /** The built-in action pages, acting on this layer; false for any other page. */
    private boolean action(int i, String s)
    {
        Document document1 = document;
        switch(i)
        {
        case 81:
            // Pops the last history entry. If its Document is still kept in slot 8, it is shown
            // again directly, with replaces set so it is not pushed back onto history. If
            // trimMemory dropped it, the URL is loaded again with history keeping off. With empty
            // history, a layer other than the main one closes.
            if(!history.isEmpty())
            {
                Object aobj[] = (Object[])history.lastElement();
                history.removeElement(aobj);
                if(aobj[8] != null)
                {
                    stopLoading();
                    ((Document)aobj[8]).replaces = true;
                    // pendingRequest is cleared so that documentLoaded accepts the old document.
                    pendingRequest = null;
                    documentLoaded((Document)aobj[8]);
                } else
                {
                    keepHistory = false;
                    load((String)aobj[0], null, null);
                    keepHistory = true;
                }
            } else
            if(!hasType(1))
                Browser.canvas.closePage(this);
            return true;

        case 110:
            // Stops this layer's loading and any running file download.
            stopLoading();
            if(Browser.canvas.engine != null)
                Browser.canvas.engine.stop();
            return true;

        case 117:
            // Stops a load in progress, or otherwise goes back as case 81 does.
            if(pendingRequest != null)
                stopLoading();
            else
                action(81, s);
            return true;

        case 114:
            // On the main layer this acts like case 81; on any other layer it falls into the
            // closing case.
            if(hasType(1))
                return action(81, s);
            // fall through

        case 122:
        case 132: 
            // Layers other than the main one close. On the main layer these ids do nothing but
            // still count as handled.
            if(!hasType(1))
                Browser.canvas.closePage(this);
            return true;

        case 121:
            // The dialog's own page id tells confirm what to remove from the owner layer's focused
            // entry, and then the dialog closes as case 122 does.
            confirm(internalPageId(document1.url), owner);
            return action(122, s);

        case 145: 
            // Activates the first item of the document, whatever its kind; activate does nothing
            // for kinds it doesn't handle.
            if(document1 != null && !document1.items.isEmpty())
                activate((Object[])document1.items.elementAt(0));
            return true;

        case 59:
            // Opens as a dialog unless this layer already is one, in which case returning false
            // lets the page load here as a normal page.
            if(hasType(8))
                return false;
            Browser.canvas.openPage(s, null, 8, this);
            return true;

        case 47:
            // Needs a "?c=" parameter. It goes back, then reopens text input for the field being
            // edited with the text after "c=" appended to the field's value, so value "ab" with
            // "page:47?c=x" gives "abx".
            int j = s.indexOf("?c=");
            if(j < 0)
                return false;
            action(81, s);
            Object aobj1[] = document.editItem;
            if(aobj1 != null)
                BrowserCanvas.showTextInput((String)aobj1[3], aobj1[2] + s.substring(j + 3), 0, true, 0);
            return true;

        case 113:
            // On page 94, item 1's value becomes the new bookmark's address and item 0's its
            // title. The bookmark is stored and page 90 is loaded. On any other page this acts
            // like case 115.
            if(internalPageId(document1.url) == 94)
            {
                Object aobj2[] = newBookmark();
                aobj2[0] = ((Object[])document1.items.elementAt(1))[2];
                aobj2[1] = ((Object[])document1.items.elementAt(0))[2];
                bookmarks.addElement(aobj2);
                saveList(bookmarks, false);
                load(internalUrl(90), null, null);
                return true;
            }
            // fall through

        case 115:
            // Activates the focused item, if there is one.
            if(document1 != null && document1.focus >= 0)
                activate((Object[])document1.items.elementAt(document1.focus));
            return true;

        case 116:
            // reloadRequested stays true until documentLoaded installs the reloaded document.
            reloadRequested = true;
            reload();
            return true;

        case 92:
            // Clearing editItem means that text from the input box is not taken as a field value,
            // because handleInput then returns false.
            if(document1 != null)
                document1.editItem = null;
            Browser.canvas.showInputBox(null);
            return true;
        }
        return false;
    }

    /** Carries out what the confirmation dialog i asked about on the focused item of the layer below. */
    private static void confirm(int i, Page page)
    {
        // j starts as the focused item on the owner's page.
        int j = page.focusIndex();
        // The dialog id picks the list: 99 bookmarks, 139 saved entries, 43 search engines, and
        // any other id the recent URLs. For 43 the focus is one past the entry. For 99 and 139 the
        // page skipped entries with no address, so j is moved past them: focus 2 over addresses
        // "a", "", "b", "c" maps to index 3.
        Vector vector = i != 99 ? i != 139 ? i != 43 ? BrowserCanvas.recentUrls : searchEngines : BrowserCanvas.cachedEntries : bookmarks;
        if(i == 43)
            j--;
        // the list pages show only the entries with an address
        if(i == 99 || i == 139)
            for(int k = 0; k <= j && k < vector.size(); k++)
                if(((String)((Object[])vector.elementAt(k))[0]).length() == 0)
                    j++;
        // Id 32 empties the recent-URL list. Other ids remove just the mapped entry and ignore an
        // index out of range.
        if(i == 32)
            vector.removeAllElements();
        else
        if(j >= 0 && j < vector.size())
            vector.removeElementAt(j);
        // The chosen engine is kept within the shortened list, so 5 with 3 engines left becomes 2.
        if(i == 43)
            selectedSearchEngine = clamp(selectedSearchEngine, 0, Math.max(0, vector.size() - 1));
        // Recent URLs and the engine choice live in the settings record, and the other lists in
        // the list store.
        if(vector == BrowserCanvas.recentUrls || i == 43)
            saveSettings(false);
        if(vector != BrowserCanvas.recentUrls)
            saveList(vector, false);
        // The owner layer reloads so its list page shows the change.
        page.reloadRequested = true;
        page.reload();
    }

    public final void reload()
    {
        // Reloads the current URL with its post data and params, with history keeping off so the
        // current page isn't pushed onto history.
        if(document == null)
            return;
        keepHistory = false;
        load(document.url, document.postData, document.params);
        keepHistory = true;
    }

    /** Called by a Document when it has loaded: it becomes the layer's document. */
    public final synchronized void documentLoaded(Document document1)
    {
        // This is synchronized so a loader thread and the UI thread can't install documents at the
        // same time. A document that is no longer the pending one is dropped. A stopped document
        // is dropped too, unless the layer has nothing else to show.
        if(document1 != pendingRequest && pendingRequest != null)
            return;
        pendingRequest = null;
        if(document1.stopped && document != null)
            return;
        // The outgoing document is pushed as a record with the Document itself in slot 8, so going
        // back can show it without loading again. This is skipped when the new document replaces
        // it.
        if(document != null && document != document1 && !document1.replaces)
        {
            Object aobj[] = newBookmark();
            aobj[0] = document.url;
            aobj[1] = document.title != null ? document.title : "";
            aobj[8] = document;
            history.addElement(aobj);
        }
        reloadRequested = false;
        document = document1;
        document1.lastAccess = System.currentTimeMillis();
        // The layout width is the layer width, minus 2 for the frame on layers other than main or
        // secondary.
        document1.layout(rect()[2] - (hasType(5) ? 0 : 2));
        // A document with no focus yet focuses its first focusable item that starts within the
        // first screen, so a page whose first screen is plain text gets no focus.
        if(document1.focus < 0)
            for(int i = 0; i < document1.items.size() && document1.itemY[i] < rect()[3]; i++)
                if(Document.isFocusable((Object[])document1.items.elementAt(i)))
                {
                    document1.focus = i;
                    break;
                }

    }

    public final void layout()
    {
        if(document != null)
            document.relayout();
    }

    public final void trimMemory(int i)
    {
        // Drops the kept Documents of older history entries, which then load again from their URL
        // when revisited. Below level 2 the newest three keep theirs: 10 entries clear 0 to 6 and
        // keep 7 to 9. At level 2 and above all are cleared.
        for(int j = history.size() - (i >= 2 ? 1 : 4); j >= 0; j--)
            ((Object[])history.elementAt(j))[8] = null;

    }

    public final int focusIndex()
    {
        return document == null ? -1 : document.focus;
    }

    public final void keyAction(int i, int j)
    {
        Document document1 = document;
        if(document1 == null)
            return;
        // k is the visible content height. Up and down move the focus, left and right scroll by
        // one screen, and key -5 activates the focused item only when j is 0.
        int k = rect()[3] - header();
        switch(i)
        {
        case Canvas.UP:
        case Canvas.DOWN:
            moveFocus(document1, i != Canvas.UP ? 1 : -1, k);
            break;

        case Canvas.LEFT:
        case Canvas.RIGHT:
            scrollTo(document1, document1.scrollY + (i != Canvas.LEFT ? k : -k), k);
            break;

        case -5: 
            if(document1.focus >= 0 && j == 0)
                activate((Object[])document1.items.elementAt(document1.focus));
            break;
        }
    }

    private static void moveFocus(Document document1, int i, int j)
    {
        int k;
        // Finds the next focusable item in direction i. Going down it is taken only if it starts
        // above the view's bottom; going up, only if it ends below the view's top. The view then
        // scrolls just enough to show the item, keeping its top in view when it is taller than the
        // view.
        for(k = document1.focus + i; k >= 0 && k < document1.items.size() && !Document.isFocusable((Object[])document1.items.elementAt(k)); k += i);
        int ai[] = document1.itemY;
        if(k >= 0 && k < document1.items.size() && (i <= 0 ? ai[k + 1] > document1.scrollY : ai[k] < document1.scrollY + j))
        {
            document1.focus = k;
            if(ai[k + 1] > document1.scrollY + j)
                scrollTo(document1, Math.min(ai[k + 1] - j, ai[k]), j);
            if(ai[k] < document1.scrollY)
                scrollTo(document1, ai[k], j);
        } else
        {
            // With no reachable item, the view scrolls one screen minus one line, and a focus that
            // left the view is dropped. For a 200-pixel view with 16-pixel lines at scrollY 0,
            // scrollY becomes 184.
            scrollTo(document1, document1.scrollY + i * (j - lineHeight(0)), j);
            if(document1.focus >= 0 && (ai[document1.focus + 1] <= document1.scrollY || ai[document1.focus] >= document1.scrollY + j))
                document1.focus = -1;
        }
    }

    private static void scrollTo(Document document1, int i, int j)
    {
        // scrollY is kept between 0 and content height minus view height, which is 0 when the
        // content fits. With content 500 and view 200, 350 becomes 300.
        document1.scrollY = clamp(i, 0, Math.max(0, document1.contentHeight - j));
    }

    /** Follows a link, edits a field or submits a form. */
    public final void activate(Object aobj[])
    {
        char c = ((String)aobj[0]).charAt(0);
        Document document1 = document;
        // Text and password fields open text input with the label as its title and remember the
        // item in editItem, so the typed text comes back through handleInput.
        if(c == 'I' || c == 'P')
        {
            document1.editItem = aobj;
            BrowserCanvas.showTextInput((String)aobj[3], (String)aobj[2], c != 'P' ? TextField.ANY : TextField.PASSWORD, c == 'I', 0);
            return;
        }
        String s = (String)aobj[1];
        String s1 = null;
        // For a button inside a form, the form's URL is loaded. "post" sends the field data as the
        // body. Any other method appends it to the query, so "/s" becomes "/s?q=a" and "/s?x=1"
        // becomes "/s?x=1&q=a".
        if(c == 'S' && aobj[5] != null)
        {
            Object aobj1[] = (Object[])aobj[5];
            s = (String)aobj1[1];
            s1 = document1.formData(aobj);
            if(!"post".equals(aobj1[2]))
            {
                s = s + (s.indexOf('?') >= 0 ? "&" : "?") + s1;
                s1 = null;
            }
        }
        // Downloads go to the file engine when one exists. Nothing is loaded for them, because
        // only links and buttons get past the next check.
        if(c == 'D' && Browser.canvas.engine != null)
            Browser.canvas.engine.download(s);
        if(c != 'L' && c != 'S')
            return;
        Page page = this;
        // A link chosen in a menu or dialog closes that layer and loads into whatever layer is
        // then on top, unless the link opens another menu.
        if(hasType(10) && !hasPrefix(s, "menu:"))
        {
            Browser.canvas.closePage(this);
            page = BrowserCanvas.currentPage();
        }
        page.load(s, s1, null);
    }

    public final void pointerPressed(int i, int j)
    {
        // A press focuses the item under it at once. pressY is kept to tell a tap from a drag, and
        // lastY to scroll by each move's change.
        pressY = lastY = j;
        dragged = false;
        pressItem = itemAt(j);
        if(pressItem >= 0)
            document.focus = pressItem;
    }

    private int itemAt(int i)
    {
        // Turns a screen y into a content y by subtracting the layer top and the header, then
        // adding the scroll. With layer top 20, no header and scroll 100, a tap at 70 gives 150.
        return document == null ? -1 : document.itemAt((i - rect()[1] - header()) + document.scrollY);
    }

    public final void pointerDragged(int i, int j)
    {
        if(document == null)
            return;
        // A move more than touchMargin from the press turns the gesture into a drag for the rest
        // of the gesture. The content follows the finger, so moving up scrolls down.
        if(Math.abs(j - pressY) > touchMargin)
            dragged = true;
        if(dragged)
            scrollTo(document, document.scrollY - (j - lastY), rect()[3] - header());
        lastY = j;
    }

    public final void pointerReleased(int i, int j)
    {
        // Only a tap that ends on the same item it started on activates that item.
        if(!dragged && pressItem >= 0 && itemAt(j) == pressItem)
            activate((Object[])document.items.elementAt(pressItem));
        pressItem = -1;
    }

    public final void longPress()
    {
        // Opens the input box with the held item's first field, which is the URL for links,
        // instead of activating the item.
        if(!dragged && pressItem >= 0 && document != null)
        {
            document.editItem = null;
            Browser.canvas.showInputBox((String)((Object[])document.items.elementAt(pressItem))[1]);
        }
        pressItem = -1;
    }

    public final boolean contains(int i, int j)
    {
        int ai[] = rect();
        return i >= ai[0] && j >= ai[1] && i < ai[0] + ai[2] && j < ai[1] + ai[3];
    }

    public final Document activeDocument()
    {
        Document document1 = pendingRequest; // read once: the loading thread may clear it meanwhile
        return document1 != null ? document1 : document;
    }

    /** Puts the soft keys of the shown document on the bar. */
    public final void finishLoading()
    {
        if(document != null)
        {
            BrowserCanvas.leftSoftIndex = document.leftCommand;
            BrowserCanvas.rightSoftIndex = document.rightCommand;
            BrowserCanvas.middleSoftIndex = document.middleCommand;
        }
    }

    /** Text typed in a modal overlay: the path of a bookmark file on page 60, else the edited field's value. */
    public final void submitText(String s)
    {
        // On page 60 the typed path starts a background job. On any other page the text goes to
        // the field being edited.
        if(internalPageId(document.url) == 60)
            startJob(new OverlayThread(Browser.canvas, s));
        else
            document.handleInput(s, true);
    }

    public final void clearHistory()
    {
        history.removeAllElements();
    }

    public final void setBackground(int i)
    {
        background = i;
    }

    public final void stopLoading()
    {
        // Stops both the pending document and the shown one; the shown one ignores the stop once
        // it is fully loaded.
        Document document1 = pendingRequest;
        if(document1 != null)
            document1.stopLoading();
        if(document != null)
            document.stopLoading();
    }

    public final void prepare(boolean flag)
    {
        // Clamps the scroll again because the view height may have changed.
        if(document != null)
            scrollTo(document, document.scrollY, rect()[3] - header());
    }

    public final boolean covers(Page page)
    {
        // True when the other layer's rect fully contains this layer's rect.
        int ai[] = rect();
        int ai1[] = page.rect();
        return ai1[0] <= ai[0] && ai1[1] <= ai[1] && ai1[0] + ai1[2] >= ai[0] + ai[2] && ai1[1] + ai1[3] >= ai[1] + ai[3];
    }

    public final boolean isTransparent()
    {
        // Any alpha below 255 counts as transparent, and the default 0xffffffff is opaque.
        return background >>> 24 != 255;
    }

    public final void paint(Graphics g)
    {
        // One clip is pushed for the whole layer and another for the content, so the document
        // draws inside the frame and below the header. Each push has a matching pop. Layers other
        // than main or secondary get a grey frame and a title row whose text is cut to fit, ending
        // in ".".
        int ai[] = rect();
        int i = header();
        pushClip(g, ai[0], ai[1], ai[2], ai[3]);
        fillRect(g, ai[0], ai[1], ai[2], ai[3], hasType(5) ? background : 0xf0f0f0);
        if(!hasType(5))
        {
            g.setColor(0x404040);
            g.drawRect(ai[0], ai[1], ai[2] - 1, ai[3] - 1);
            if(i > 0)
            {
                fillRect(g, ai[0] + 1, ai[1] + 1, ai[2] - 2, i - 1, 0xc8d0e0);
                g.setColor(0);
                drawString(g, 1, truncate(1, document.title, ai[2] - 6, "."), ai[0] + 3, ai[1] + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        if(document != null)
        {
            int j = hasType(5) ? 0 : 1;
            pushClip(g, ai[0] + j, ai[1] + i, ai[2] - 2 * j, ai[3] - i - j);
            document.paint(g, ai[0] + j, ai[1] + i, ai[2] - 2 * j, ai[3] - i);
            popClip(g);
        }
        popClip(g);
    }

    public final boolean coversBottom()
    {
        return false;
    }

    public final void paintFocus(Graphics g)
    {
        // The frame is drawn at the item's screen y, which is layer top plus header plus item
        // offset minus scroll.
        int ai[] = document.focusBounds();
        if(ai != null)
        {
            int ai1[] = rect();
            g.setColor(0x0000cc);
            g.drawRect(ai1[0] + 1, (ai1[1] + header() + ai[0]) - document.scrollY, ai1[2] - 3, ai[1] - 1);
        }
    }

    // ---------------------------------------------------------------- settings, stores and lists

    public static void openStore(String s)
    {
        try
        {
            store(s);
        }
        catch(Throwable _ex) { }
    }

    private static RecordStore store(String s)
        throws Exception
    {
        // Each store is opened once, created if missing, and cached by name for the life of the
        // program.
        RecordStore recordstore = (RecordStore)stores.get(s);
        if(recordstore == null)
            stores.put(s, recordstore = RecordStore.openRecordStore(s, true));
        return recordstore;
    }

    private static byte[] readRecord(String s)
    {
        try
        {
            RecordStore recordstore = store(s);
            // Each store uses one record, taken as the one with ID getNextRecordID()-1. The result
            // is null when the store is empty or on any error.
            return recordstore.getNumRecords() <= 0 ? null : recordstore.getRecord(recordstore.getNextRecordID() - 1);
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    private static void writeRecord(String s, byte abyte0[])
    {
        try
        {
            RecordStore recordstore = store(s);
            // Overwrites that record, or adds the first one; errors are ignored.
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(recordstore.getNextRecordID() - 1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
        }
        catch(Throwable _ex) { }
    }

    public static void loadSettings()
    {
        byte abyte0[] = readRecord(settingsStore);
        if(abyte0 == null)
            return;
        try
        {
            // The field order must match saveSettings exactly. A short or damaged record stops at
            // the failing field and leaves the later settings at their current values. Recent URLs
            // are appended to whatever the list already holds.
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            homeVisited = datainputstream.readBoolean();
            textInputUsed = datainputstream.readBoolean();
            bookmarksImported = datainputstream.readBoolean();
            bookmarksDeduplicated = datainputstream.readBoolean();
            landscape = datainputstream.readBoolean();
            fullScreenView = datainputstream.readBoolean();
            clockEnabled = datainputstream.readBoolean();
            clock24h = datainputstream.readBoolean();
            animations = datainputstream.readBoolean();
            imageSpeed = datainputstream.readInt();
            drawSpeed = datainputstream.readInt();
            selectedSearchEngine = datainputstream.readInt();
            homeUrl = datainputstream.readUTF();
            for(int i = datainputstream.readInt(); i > 0; i--)
                BrowserCanvas.recentUrls.addElement(datainputstream.readUTF());

        }
        catch(Throwable _ex) { }
    }

    public static void saveSettings(boolean flag)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Writes the whole settings record in the order loadSettings reads it, recent URLs
            // last with their count first.
            dataoutputstream.writeBoolean(homeVisited);
            dataoutputstream.writeBoolean(textInputUsed);
            dataoutputstream.writeBoolean(bookmarksImported);
            dataoutputstream.writeBoolean(bookmarksDeduplicated);
            dataoutputstream.writeBoolean(landscape);
            dataoutputstream.writeBoolean(fullScreenView);
            dataoutputstream.writeBoolean(clockEnabled);
            dataoutputstream.writeBoolean(clock24h);
            dataoutputstream.writeBoolean(animations);
            dataoutputstream.writeInt(imageSpeed);
            dataoutputstream.writeInt(drawSpeed);
            dataoutputstream.writeInt(selectedSearchEngine);
            dataoutputstream.writeUTF(homeUrl);
            Vector vector = BrowserCanvas.recentUrls;
            dataoutputstream.writeInt(vector.size());
            for(int i = 0; i < vector.size(); i++)
                dataoutputstream.writeUTF((String)vector.elementAt(i));

            writeRecord(settingsStore, bytearrayoutputstream.toByteArray());
        }
        catch(Throwable _ex) { }
    }

    /** A list of records from a record store, or the built-in defaults from a resource ("url|title|flags" lines). */
    public static Vector loadList(boolean flag, String s, int i)
    {
        Vector vector = new Vector();
        try
        {
            // When flag is false, resource i is parsed as "url|title|flags" lines. When it is
            // true, the record of store s is read: a count, then for each record eight tagged
            // slots (1 string, 2 int, 3 byte array, any other tag empty), with slot 8 left null.
            // On error the stored form gives null so the caller can fall back, and the resource
            // form gives what it has.
            if(!flag)
                return parseList(resourceBytes(i));
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(readRecord(s)));
            for(int k = datainputstream.readInt(); k > 0; k--)
            {
                Object aobj1[] = new Object[9];
                for(int l = 0; l < 8; l++)
                    switch(datainputstream.readByte())
                    {
                    case 1:
                        aobj1[l] = datainputstream.readUTF();
                        break;

                    case 2:
                        aobj1[l] = new Integer(datainputstream.readInt());
                        break;

                    case 3:
                        aobj1[l] = new byte[datainputstream.readInt()];
                        datainputstream.readFully((byte[])aobj1[l]);
                        break;
                    }

                vector.addElement(aobj1);
            }

            return vector;
        }
        catch(Throwable _ex)
        {
            return flag ? null : vector;
        }
    }

    /** Records from "url|title|flags" lines. */
    public static Vector parseList(byte abyte0[])
    {
        Vector vector = new Vector();
        try
        {
            // Lines with fewer than three fields are skipped. The third field becomes the flags in
            // slot 6, so "a|A|3" gives URL "a", title "A" and flags 3. A flags value that isn't a
            // number ends parsing, keeping the records read so far.
            String as[] = split(new String(abyte0, "UTF-8"), '\n');
            for(int i = 0; i < as.length; i++)
            {
                String as1[] = split(as[i], '|');
                if(as1.length < 3)
                    continue;
                Object aobj[] = newBookmark();
                aobj[0] = as1[0];
                aobj[1] = as1[1];
                aobj[6] = new Integer(Integer.parseInt(as1[2].trim()));
                vector.addElement(aobj);
            }

        }
        catch(Throwable _ex) { }
        return vector;
    }

    /** Stores a list of records in the store that loadList reads lists from. */
    public static void saveList(Vector vector, boolean flag)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Mirrors the tagged format that loadList reads. Slot 8, which holds a kept Document
            // in history records, is never written.
            dataoutputstream.writeInt(vector.size());
            for(int i = 0; i < vector.size(); i++)
            {
                Object aobj[] = (Object[])vector.elementAt(i);
                for(int j = 0; j < 8; j++)
                {
                    Object obj = aobj[j];
                    if(obj instanceof String)
                    {
                        dataoutputstream.writeByte(1);
                        dataoutputstream.writeUTF((String)obj);
                    } else
                    if(obj instanceof Integer)
                    {
                        dataoutputstream.writeByte(2);
                        dataoutputstream.writeInt(((Integer)obj).intValue());
                    } else
                    if(obj instanceof byte[])
                    {
                        dataoutputstream.writeByte(3);
                        dataoutputstream.writeInt(((byte[])obj).length);
                        dataoutputstream.write((byte[])obj);
                    } else
                    {
                        dataoutputstream.writeByte(0);
                    }
                }

            }

            writeRecord("", bytearrayoutputstream.toByteArray());
        }
        catch(Throwable _ex) { }
    }

    public static Object[] newBookmark()
    {
        // Record layout: 0 URL, 1 title, 5 and 6 integers (6 holds the flags that hasFlag tests),
        // 7 an 8-byte key from newKey, and 8 a kept Document for history entries.
        Object aobj[] = new Object[9];
        aobj[0] = "";
        aobj[1] = "";
        aobj[5] = new Integer(65);
        aobj[6] = new Integer(0);
        aobj[7] = newKey();
        return aobj;
    }

    public static Object[] entryAt(Vector vector, int i)
    {
        // The index is clamped into range, so any i returns an entry, and an empty list gives a
        // fresh blank record.
        if(vector.isEmpty())
            return newBookmark();
        return (Object[])vector.elementAt(clamp(i, 0, vector.size() - 1));
    }

    public static String normalizeUrl(String s)
    {
        s = s.toLowerCase();
        if(s.startsWith("http://"))
            s = s.substring(7);
        if(s.startsWith("www."))
            s = s.substring(4);
        if(s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    public static boolean hasFlag(Object aobj[], int i)
    {
        return (intAt(aobj, 6) & i) != 0;
    }

    public static boolean sameKey(byte abyte0[], byte abyte1[])
    {
        // Two nulls are equal. Null against non-null, or arrays of different lengths, fall back to
        // reference equality, which is false.
        if(abyte0 == null || abyte1 == null || abyte0.length != abyte1.length)
            return abyte0 == abyte1;
        for(int i = 0; i < abyte0.length; i++)
            if(abyte0[i] != abyte1[i])
                return false;

        return true;
    }

    public static int intAt(Object aobj[], int i)
    {
        return ((Integer)aobj[i]).intValue();
    }

    public static byte[] newKey()
    {
        // The seed mixes input entropy, the time and a per-call counter shifted into the high
        // bits, so keys made in the same millisecond still differ. Each byte is the top 8 bits of
        // one nextInt.
        Random random = new Random(entropy ^ System.currentTimeMillis() ^ (long)(keyCount++) << 32);
        byte abyte0[] = new byte[8];
        for(int i = 0; i < 8; i++)
            abyte0[i] = (byte)(random.nextInt() >> 24);

        return abyte0;
    }

    public static void userActivity()
    {
        lastActivity = System.currentTimeMillis();
    }

    /** Input events feed the seed of newKey. */
    public static void recordInput(int i)
    {
        // Folds each input value into entropy as a running hash.
        entropy = entropy * 31L + i;
    }

    public static void recordEvent(int i)
    {
        // Mixes the event code into the high bits together with the current time.
        entropy ^= (long)i << 40 ^ System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- device

    public static String systemProperty(String s)
    {
        try
        {
            // Any Throwable from the lookup gives null.
            return System.getProperty(s);
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    public static boolean resourceExists(char ac[])
    {
        // Opens the stream and closes it at once; getResourceAsStream returns null for a missing
        // resource.
        InputStream inputstream = openStream(new String(ac));
        closeQuietly(inputstream);
        return inputstream != null;
    }

    public static boolean classExists(String s)
    {
        try
        {
            Class.forName(s);
            return true;
        }
        catch(Throwable _ex)
        {
            return false;
        }
    }

    /** Compares the firmware version after the first '/' of the platform name with the given one. */
    public static int compareVersion(String s, String s1)
    {
        // Compares lexically from the '/' on, so the given version must start with '/' too:
        // "X/2.1" against "/1.9" is positive. A name without '/' compares as equal (0).
        int i = s.indexOf('/');
        return i < 0 ? 0 : s.substring(i).compareTo(s1);
    }

    public static void applyDeviceSettings()
    {
        // A scroll step of 0 becomes 100. Animations are turned off on limited or slow devices.
        // The minimum image speed is 10 with slow images, otherwise 2.
        if(scrollStep == 0)
            scrollStep = 100;
        if(limitedRendering || slowDevice)
            animations = false;
        minImageSpeed = slowImages ? 10 : 2;
        // The page server comes from the Page-Server application property and is null without it.
        // A trailing '/' is added so paths such as "page?u=" can be appended.
        serverUrl = ((MIDlet)Browser.midlet).getAppProperty("Page-Server");
        if(serverUrl != null && !serverUrl.endsWith("/"))
            serverUrl += "/";
    }

    public static void prepareResources()
    {
        // Calling text loads the text table now, and the metric arrays hold a slot for each font
        // index from 0 to 7.
        text(0);
        fontMetrics = new int[8];
        fontBaselines = new int[8];
    }

    public static void initKeys()
    {
        // The delay is 0 when the platform repeats keys itself, otherwise 500.
        keyRepeatDelay = nativeKeyRepeat ? 0 : 500;
    }

    public static void measureMemory()
    {
        Runtime runtime = Runtime.getRuntime();
        // Garbage is collected first so freeMemory reflects live data.
        runtime.gc();
        freeMemory = runtime.freeMemory();
    }

    public static Calendar calendar(boolean flag)
    {
        return Calendar.getInstance();
    }

    // ---------------------------------------------------------------- texts, urls and built-in pages

    public static String text(int i)
    {
        // The table loads on first use from resource /r/t, where each line is a number, a space
        // and the text. A line without a space after its first character is skipped, and a number
        // that doesn't parse ends loading, keeping the lines before it. Unknown ids give "".
        if(texts == null)
        {
            texts = new Hashtable();
            try
            {
                String as[] = split(new String(readAll(openStream("/r/t")), "UTF-8"), '\n');
                for(int j = 0; j < as.length; j++)
                {
                    int k = as[j].indexOf(' ');
                    if(k > 0)
                        texts.put(Integer.valueOf(as[j].substring(0, k)), as[j].substring(k + 1).trim());
                }

            }
            catch(Throwable _ex) { }
        }
        String s = (String)texts.get(new Integer(i));
        return s != null ? s : "";
    }

    public static String builtinText(int i)
    {
        return text(i);
    }

    public static String internalUrl(int i)
    {
        return "page:" + i;
    }

    public static int internalPageId(String s)
    {
        // The id is the run of digits after "page:", so "page:93?s=2" gives 93. No digits, or a
        // URL not starting with "page:", gives -1.
        if(s == null || !s.startsWith("page:"))
            return -1;
        int i = 5;
        int j = 0;
        for(; i < s.length() && Character.isDigit(s.charAt(i)); i++)
            j = j * 10 + (s.charAt(i) - 48);

        return i != 5 ? j : -1;
    }

    public static String canonicalUrl(String s)
    {
        s = s.trim();
        if(s.indexOf(':') < 0 || s.indexOf('.') >= 0 && s.indexOf("://") < 0 && s.indexOf(':') > s.indexOf('.'))
            return "http://" + s;
        return s;
    }

    /**
     * Built-in page i from resource "p" with its parameters put in and the program's data added ('@' lines);
     * a page loaded again (flag) shows its data without doing the choice of its "s" parameter once more.
     */
    public static String builtinPage(int i, String s, boolean flag)
    {
        // The resource holds sections, each opened by a line "=id". The added leading newline lets
        // the first section match the "\n=id\n" search. A section runs to the next "\n=" or to the
        // end. A missing id gives a page whose only line is the URL as title.
        String s1 = "\n";
        try
        {
            s1 += new String(readAll(openStream("/r/p")), "UTF-8");
        }
        catch(Throwable _ex) { }
        int j = s1.indexOf("\n=" + i + "\n");
        if(j < 0)
            return "T" + internalUrl(i);
        int k = s1.indexOf("\n=", j + 1);
        s1 = s1.substring(s1.indexOf('\n', j + 1) + 1, k >= 0 ? k + 1 : s1.length());
        Hashtable hashtable = new Hashtable();
        // Each name=value parameter is URL-decoded and replaces the first "%name%" in the section,
        // so "u=a%20b" fills "%u%" with "a b". All parameters also go into the table that
        // appendData reads.
        String as[] = split(s != null ? s : "", '&');
        for(int l = 0; l < as.length; l++)
        {
            int i1 = as[l].indexOf('=');
            String s2 = i1 >= 0 ? as[l].substring(0, i1) : "";
            String s3 = urlDecode(as[l].substring(i1 + 1));
            hashtable.put(s2, s3);
            s1 = substitute(s1, "%" + s2 + "%", s3);
        }

        // On reload the s choice is dropped, so appendData doesn't repeat the action it selects,
        // such as toggling a setting.
        if(flag)
            hashtable.remove("s");

        StringBuffer stringbuffer = new StringBuffer();
        String as1[] = split(s1, '\n');
        // Lines starting with '@' are replaced by generated page-format lines, and all other lines
        // pass through unchanged.
        for(int j1 = 0; j1 < as1.length; j1++)
            if(as1[j1].startsWith("@"))
                appendData(stringbuffer, as1[j1], hashtable);
            else
                stringbuffer.append(as1[j1]).append('\n');

        return stringbuffer.toString();
    }

    /** Lines of a built-in page made from the program's data. */
    private static void appendData(StringBuffer stringbuffer, String s, Hashtable hashtable)
    {
        // document1 is the main layer's loading document, or else its shown one, and "@details"
        // reports its URL and byte counts. s is the choice that builtinPage dropped on reload.
        Document document1 = BrowserCanvas.findPage(1).activeDocument();
        String s1 = (String)hashtable.get("s");
        if(s.equals("@bookmarks") || s.equals("@speeddials") || s.equals("@saved") || s.equals("@back"))
            appendLinks(stringbuffer, s.equals("@bookmarks") ? bookmarks : s.equals("@saved") ? BrowserCanvas.cachedEntries : s.equals("@back") ? BrowserCanvas.findPage(1).history : speedDials);
        else
        if(s.equals("@history"))
        {
            for(int i = 0; i < BrowserCanvas.recentUrls.size(); i++)
                stringbuffer.append('L').append(canonicalUrl((String)BrowserCanvas.recentUrls.elementAt(i))).append('|').append(BrowserCanvas.recentUrls.elementAt(i)).append('\n');

        } else
        if(s.equals("@engines"))
        {
            // A given e selects that engine and saves the choice. Each engine then links to page
            // 109 with its index, and the selected one is marked "* ".
            if(hashtable.get("e") != null)
            {
                selectedSearchEngine = Integer.parseInt((String)hashtable.get("e"));
                saveSettings(false);
            }
            for(int j = 0; j < searchEngines.size(); j++)
                stringbuffer.append("Lpage:109?e=").append(j).append('|').append(j != selectedSearchEngine ? "" : "* ").append(((Object[])searchEngines.elementAt(j))[1]).append('\n');

        } else
        if(s.equals("@current"))
        {
            // The shown page is read rather than the loading one, so page 94's fields start from
            // the current title and address.
            document1 = BrowserCanvas.findPage(1).document; // the page shown while page 94 loads over it
            stringbuffer.append("It|").append(document1.title != null ? document1.title : "").append("|Title\nIu|").append(document1.url).append("|Address\n");
        } else
        if(s.equals("@details"))
            stringbuffer.append('X').append(document1.url).append("\nX").append(document1.receivedBytes()).append(" / ").append(document1.totalSize()).append('\n');
        else
        if(s.equals("@about"))
            stringbuffer.append('X').append(BrowserCanvas.versionString).append("\nX").append(BrowserCanvas.userAgent).append('\n');
        else
        if(s.equals("@received"))
        {
            if("1".equals(s1))
            {
                // With s=1 the bookmark file is read and parsed as list lines, and every record is
                // appended to the bookmarks and saved. Otherwise a path field is shown.
                Vector vector = parseList(FileTransfer.read(BrowserCanvas.getBookmarkFile(Browser.canvas)));
                for(int l = 0; l < vector.size(); l++)
                    bookmarks.addElement(vector.elementAt(l));

                saveList(bookmarks, false);
                stringbuffer.append("XReceived ").append(vector.size()).append(" bookmarks from ").append(hashtable.get("u")).append('\n');
            } else
            {
                stringbuffer.append("XType the path of a bookmark file.\nIpath||File path\n");
            }
        } else
        if(s.equals("@settings"))
        {
            // Each setting line links to page 93 with its index as s, so following a link toggles
            // that setting, saves it and lists the settings again.
            if(s1 != null)
            {
                switch(Integer.parseInt(s1))
                {
                case 0:
                    Browser.canvas.setLandscapeMode(!landscape);
                    break;

                case 1:
                    Browser.canvas.toggleFullScreenView();
                    break;

                case 2:
                    clockEnabled = !clockEnabled;
                    break;

                case 3:
                    clock24h = !clock24h;
                    break;

                case 4:
                    animations = !animations;
                    break;
                }
                saveSettings(false);
            }
            boolean aflag[] = {
                landscape, fullScreenView, clockEnabled, clock24h, animations
            };
            for(int k = 0; k < aflag.length; k++)
                stringbuffer.append("Lpage:93?s=").append(k).append('|').append(settingNames[k]).append(aflag[k] ? ": on\n" : ": off\n");

        }
    }

    /** Links to the records of a list, numbered from 1, skipping empty ones. */
    private static void appendLinks(StringBuffer stringbuffer, Vector vector)
    {
        // Numbers count every record, empty ones included, so each number stays the list index
        // plus 1: entries "a", "", "b" give links numbered 1 and 3. A record with no title shows
        // its URL.
        for(int i = 0; i < vector.size(); i++)
        {
            Object aobj[] = (Object[])vector.elementAt(i);
            if(((String)aobj[0]).length() > 0)
                stringbuffer.append('L').append(aobj[0]).append('|').append(i + 1).append(' ').append(((String)aobj[1]).length() <= 0 ? aobj[0] : aobj[1]).append('\n');
        }

    }

    public static String shortcutUrl(int i, int j, boolean flag)
    {
        // Keys 1 to 9 pick speed dials 0 to 8. entryAt clamps the index before the range check
        // rejects other keys, and an empty entry gives null.
        Object aobj[] = entryAt(speedDials, j - Canvas.KEY_NUM1);
        String s = (String)aobj[0];
        return j < Canvas.KEY_NUM1 || j > Canvas.KEY_NUM9 || s.length() == 0 ? null : s;
    }

    /** The character a key types (a positive MIDP key code is one), else j. */
    public static int mapKey(int i, int j, boolean flag)
    {
        return i > 0 ? i : j;
    }

    public static boolean hasPrefix(String s, String s1)
    {
        return s != null && s.startsWith(s1);
    }

    public static String[] split(String s, char c)
    {
        // Every separator ends a field, so empty fields are kept and a trailing separator gives a
        // trailing empty field. "a||b" gives three fields.
        Vector vector = new Vector();
        int i = 0;
        for(int j; (j = s.indexOf(c, i)) >= 0; i = j + 1)
            vector.addElement(s.substring(i, j));

        vector.addElement(s.substring(i));
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    public static String urlEncode(String s, boolean flag)
    {
        StringBuffer stringbuffer = new StringBuffer();
        try
        {
            // Works on UTF-8 bytes. Letters, digits and -_.~ stay as they are. A space becomes '+'
            // when flag is set and %20 otherwise. Every other byte becomes %XX in capitals, so "a
            // b/é" with flag gives "a+b%2F%C3%A9".
            byte abyte0[] = s.getBytes("UTF-8");
            for(int i = 0; i < abyte0.length; i++)
            {
                int j = abyte0[i] & 0xff;
                if(j >= 97 && j <= 122 || j >= 65 && j <= 90 || j >= 48 && j <= 57 || "-_.~".indexOf(j) >= 0)
                    stringbuffer.append((char)j);
                else
                if(j == 32 && flag)
                    stringbuffer.append('+');
                else
                    stringbuffer.append('%').append("0123456789ABCDEF".charAt(j >> 4)).append("0123456789ABCDEF".charAt(j & 0xf));
            }

        }
        catch(Exception _ex) { }
        return stringbuffer.toString();
    }

    public static String urlDecode(String s)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // '+' becomes a space and %XX becomes one byte, and the bytes are then read as UTF-8.
            // A '%' followed by fewer than two characters is kept as it is.
            if(c == '%' && i + 2 < s.length())
            {
                bytearrayoutputstream.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else
            {
                bytearrayoutputstream.write(c != '+' ? c : 32);
            }
        }

        try
        {
            return new String(bytearrayoutputstream.toByteArray(), "UTF-8");
        }
        catch(Exception _ex)
        {
            return s;
        }
    }

    public static String substitute(String s, String s1, String s2)
    {
        // Only the first occurrence is replaced.
        int i = s.indexOf(s1);
        return i < 0 ? s : s.substring(0, i) + s2 + s.substring(i + s1.length());
    }

    public static void appendParam(StringBuffer stringbuffer, String s)
    {
        stringbuffer.append(urlEncode(s, false));
    }

    public static void replaceChar(StringBuffer stringbuffer, int i, int j)
    {
        // Walks backwards so a deletion doesn't shift the characters still to be checked. A j of 0
        // deletes every i, and any other j replaces it.
        for(int k = stringbuffer.length() - 1; k >= 0; k--)
            if(stringbuffer.charAt(k) == i)
                if(j == 0)
                    stringbuffer.deleteCharAt(k);
                else
                    stringbuffer.setCharAt(k, (char)j);

    }

    public static void startJob(OverlayThread overlaythread)
    {
        overlaythread.start();
    }

    public static void startTask(BrowserTask browsertask)
    {
        Browser.canvas.timer.schedule(browsertask, 0L);
    }

    // ---------------------------------------------------------------- resources and images

    private static InputStream openStream(String s)
    {
        // Resource paths are absolute within the application's jar, and a missing resource gives
        // null.
        return Browser.class.getResourceAsStream(s);
    }

    public static DataInputStream openResource(int i)
    {
        return new DataInputStream(openStream("/r/" + i));
    }

    public static byte[] resourceBytes(int i)
    {
        try
        {
            return readAll(openStream("/r/" + i));
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    public static byte[] readAll(InputStream inputstream)
        throws IOException
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            // Reads to the end of the stream and closes it even on error. A null stream, as for a
            // missing resource, throws, and the callers catch that.
            while((i = inputstream.read(abyte0)) > 0)
                bytearrayoutputstream.write(abyte0, 0, i);
            return bytearrayoutputstream.toByteArray();
        }
        finally
        {
            closeQuietly(inputstream);
        }
    }

    public static void closeQuietly(Object obj)
    {
        try
        {
            // Streams and connections are closed. Anything else, null included, is ignored, and so
            // are errors from close.
            if(obj instanceof InputStream)
                ((InputStream)obj).close();
            else
            if(obj instanceof OutputStream)
                ((OutputStream)obj).close();
            else
            if(obj instanceof Connection)
                ((Connection)obj).close();
        }
        catch(Throwable _ex) { }
    }

    /** Decodes JPEG data into {int[] ARGB, Integer width, Integer height}, scaled down to k pixels at most; aobj[0] stays null on failure. */
    public static void decodeImage(byte abyte0[], int i, int j, int k, Object aobj[])
    {
        aobj[0] = null;
        try
        {
            JpegDecoder jpegdecoder = new JpegDecoder();
            jpegdecoder.decode(abyte0, i, j, 0, true);
            int l;
            // The first decode, with its last flag true, reads the size. l is the smallest
            // power-of-two reduction, up to 8 (l = 3), that fits both sides within k: 1000x600
            // with k 256 gives l 2, since 250 by 150 passes.
            for(l = 0; l < 3 && (jpegdecoder.width >> l > k || jpegdecoder.height >> l > k); l++);
            jpegdecoder = new JpegDecoder();
            // only a complete image (state 6) whose last scan holds all its components (three interleaved, or grey) gives pixels
            if(jpegdecoder.decode(abyte0, i, j, l, false) < 0 || jpegdecoder.state != 6 || jpegdecoder.compCount != jpegdecoder.numComps || jpegdecoder.numComps == 2 || jpegdecoder.outWidth <= 0 || jpegdecoder.outHeight <= 0)
                return;
            int ai[] = jpegdecoder.pixels;
            // Every pixel gets full alpha, so the RGB image is opaque.
            for(int i1 = ai.length - 1; i1 >= 0; i1--)
                ai[i1] |= 0xff000000;

            aobj[1] = new Integer(jpegdecoder.outWidth);
            aobj[2] = new Integer(jpegdecoder.outHeight);
            aobj[0] = ai;
        }
        catch(Throwable _ex) { }
    }

    /** An image of JPEG data, null if it can't be decoded. */
    public static Image jpegImage(byte abyte0[])
    {
        Object aobj[] = new Object[3];
        decodeImage(abyte0, 0, abyte0.length, 256, aobj);
        // Each side is held to 256 pixels through decodeImage's limit.
        return aobj[0] == null ? null : Image.createRGBImage((int[])aobj[0], ((Integer)aobj[1]).intValue(), ((Integer)aobj[2]).intValue(), false);
    }

    /** Numbered image: PNG data, or JPEG data through the JPEG decoder; null if missing. */
    public static Image loadImage(int i)
    {
        byte abyte0[] = resourceBytes(i);
        if(abyte0 == null)
            return null;
        try
        {
            // Data starting with byte 0xFF, as JPEG data does, goes to the JPEG decoder, and
            // anything else goes to the platform decoder.
            return (abyte0[0] & 0xff) != 255 ? Image.createImage(abyte0, 0, abyte0.length) : jpegImage(abyte0);
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    public static Image loadImageResource(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }

    public static Image cropImage(Image image, int i, int j, int k, int l, int i1)
    {
        return Image.createImage(image, i, j, k, l, i1);
    }

    /** Nearest-neighbour scaling so that the width (axis 0) or height (axis 1) becomes size. */
    public static int[] scaleRgb(int ai[], int i, int j, int k, int l, boolean flag)
    {
        // l picks the axis set to k (0 width, 1 height), and the other side keeps the aspect
        // ratio, with a minimum of 1. Each output pixel takes the source pixel at the proportional
        // position, so 200x100 scaled on width to 50 gives 50x25.
        int i1 = l != 0 ? Math.max(1, (i * k) / j) : k;
        int j1 = l != 0 ? k : Math.max(1, (j * k) / i);
        int ai1[] = new int[i1 * j1];
        for(int k1 = 0; k1 < j1; k1++)
            for(int l1 = 0; l1 < i1; l1++)
                ai1[k1 * i1 + l1] = ai[((k1 * j) / j1) * i + (l1 * i) / i1];

        return ai1;
    }

    public static Image scaleImage(Image image, int i, int j, int k, boolean flag)
    {
        int l = image.getWidth();
        int i1 = image.getHeight();
        // The image is returned unchanged when the chosen side already has the size. The result's
        // width is worked out from the scaled array, which for axis 1 is its length divided by the
        // height.
        if((i != 0 ? i1 : l) == j)
            return image;
        int ai[] = new int[l * i1];
        image.getRGB(ai, 0, l, 0, 0, l, i1);
        ai = scaleRgb(ai, l, i1, j, i, flag);
        int j1 = i != 0 ? ai.length / j : j;
        return Image.createRGBImage(ai, j1, ai.length / j1, true);
    }

    /** The decoded icon over the soft-key bar's gradient. */
    public static Image tintImage(Object aobj[], int ai[], int i)
    {
        int ai1[] = (int[])aobj[0];
        int j = ((Integer)aobj[1]).intValue();
        int ai2[] = new int[ai1.length];
        for(int k = 0; k < ai1.length; k++)
        {
            // Each pixel is blended over the gradient colour of its row, shifted by i rows and
            // clamped to the gradient's ends, with the icon's alpha as the weight. Alpha 255 keeps
            // the icon's colour and alpha 0 shows the gradient. The result is opaque.
            int l = ai[clamp(k / j - i, 0, ai.length - 1)];
            int i1 = ai1[k] >>> 24;
            ai2[k] = 0xff000000 | blend(ai1[k] >> 16 & 0xff, l >> 16 & 0xff, i1) << 16 | blend(ai1[k] >> 8 & 0xff, l >> 8 & 0xff, i1) << 8 | blend(ai1[k] & 0xff, l & 0xff, i1);
        }

        return Image.createRGBImage(ai2, j, ai1.length / j, false);
    }

    private static int blend(int i, int j, int k)
    {
        return (i * k + j * (255 - k)) / 255;
    }

    // ---------------------------------------------------------------- fonts and drawing

    public static int fontIndex(int i)
    {
        return i;
    }

    public static int fontHeight(int i)
    {
        return fonts[fontIndex(i)].getHeight();
    }

    public static int lineHeight(int i)
    {
        // Adds one pixel of spacing to the font height.
        return fontHeight(i) + 1;
    }

    public static int stringWidth(int i, String s)
    {
        return fonts[fontIndex(i)].stringWidth(s);
    }

    public static void drawString(Graphics g, int i, String s, int j, int k, int l)
    {
        g.setFont(fonts[fontIndex(i)]);
        g.drawString(s, j, k, l);
    }

    /** Keeps the largest ascent (fontBaselines) and descent (fontMetrics) of font i over the strings measured. */
    public static void measureLabel(int i, String s)
    {
        Font font = fonts[i];
        fontBaselines[i] = Math.max(fontBaselines[i], font.getBaselinePosition());
        fontMetrics[i] = Math.max(fontMetrics[i], font.getHeight() - font.getBaselinePosition());
    }

    public static String truncate(int i, String s, int j, String s1)
    {
        // Characters are dropped from the end until the text plus the suffix fits, and when
        // nothing fits only the suffix is left.
        if(stringWidth(i, s) <= j)
            return s;
        String s2 = s1 != null ? s1 : "";
        int k = s.length();
        while(k > 0 && stringWidth(i, s.substring(0, k) + s2) > j)
            k--;
        return s.substring(0, k) + s2;
    }

    /** Splits s into lines no wider than i pixels, at spaces where it can. */
    public static String[] wrap(int i, String s, int j)
    {
        Vector vector = new Vector();
        // Each pass takes the longest head that fits. It backs off to the last space before the
        // limit, or one character at a time when there is no space after index 0. At least one
        // character is always taken, so a single over-wide character still ends the loop. The rest
        // is trimmed, so spaces at line starts vanish.
        while(s.length() > 0)
        {
            int k = s.length();
            while(k > 1 && stringWidth(i, s.substring(0, k)) > j)
            {
                int l = s.lastIndexOf(' ', k - 1);
                k = l > 0 ? l : k - 1;
            }
            vector.addElement(s.substring(0, k));
            s = s.substring(k).trim();
        }
        // Empty text gives one empty line, so every laid-out text item is at least one line tall.
        if(vector.isEmpty())
            vector.addElement("");
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    public static void invalidateLayout(Object obj)
    {
        // Bumping the version makes every Document lay out again on its next paint.
        layoutVersion++;
    }

    public static void fillRect(Graphics g, int i, int j, int k, int l, int i1)
    {
        g.setColor(i1);
        g.fillRect(i, j, k, l);
    }

    public static void fillGradient(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        // Draws one line per row, with each RGB channel moving from i1 at the top row to j1 at the
        // bottom row. Height 3 from 0x000000 to 0x0000ff gives blues 0, 127 and 255.
        for(int k1 = 0; k1 < l; k1++)
        {
            int l1 = 0;
            for(int i2 = 0; i2 < 24; i2 += 8)
                l1 |= ((i1 >> i2 & 0xff) + (((j1 >> i2 & 0xff) - (i1 >> i2 & 0xff)) * k1) / Math.max(1, l - 1)) << i2;

            g.setColor(l1);
            g.drawLine(i, j + k1, (i + k) - 1, j + k1);
        }

    }

    public static void drawHighlight(Graphics g, int i, int j, int k, int l)
    {
        // The colours come from palette entries 38 and 39, and the gradient starts one pixel down.
        fillGradient(g, i, j + 1, k, l, palette[38], palette[39]);
    }

    public static int clamp(int i, int j, int k)
    {
        // Expects j <= k: a value below j gives j, and a value above k gives k.
        return i >= j ? i <= k ? i : k : j;
    }

    public static void pushClip(Graphics g, int i, int j, int k, int l)
    {
        // Saves the current clip on a stack and intersects it with the rectangle, so nested areas
        // can only shrink. Each push needs one popClip, in reverse order.
        clips.addElement(new int[] {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        });
        g.clipRect(i, j, k, l);
    }

    public static void popClip(Graphics g)
    {
        int ai[] = (int[])clips.lastElement();
        // removeElement removes the first equal element. Arrays compare by identity, so that
        // element is this last one.
        clips.removeElement(ai);
        g.setClip(ai[0], ai[1], ai[2], ai[3]);
    }

    /**
     * Parallel to prefixTypes: the prefix at each index opens a layer of the type at the same
     * index.
     */
    private static final String prefixes[] = {
        "menu:", "dialog:", "overlay:"
    };
    private static final int prefixTypes[] = {
        2, 8, 16
    };
    private static final String settingsStore = "settings";
    private static final String settingNames[] = {
        "Landscape", "Full screen", "Clock", "24-hour clock", "Animations"
    };

    // the layer
    public final int type;
    public Document document;
    /**
     * Records from newBookmark holding URL and title, plus the Document itself in slot 8 until
     * trimMemory drops it.
     */
    public Vector history = new Vector();
    /**
     * The document loading in this layer, and the only one that documentLoaded accepts.
     */
    public Document pendingRequest;
    public boolean reloadRequested;
    public boolean closed;
    public boolean submitting;
    public int inputMode = -1;
    public int layer;
    public Page owner;
    private int background = 0xffffffff;
    /**
     * Cleared around reloads and going back, so load marks the new document as replacing the
     * current one.
     */
    private boolean keepHistory = true;
    private int pressItem = -1;
    private int pressY;
    private int lastY;
    private boolean dragged;

    // program state
    private static Hashtable stores = new Hashtable();
    private static Hashtable texts;
    /**
     * The stack that pushClip and popClip share for all painting, so every push must be paired
     * with a pop.
     */
    private static Vector clips = new Vector();
    /**
     * Fed by recordInput and recordEvent and read by newKey.
     */
    private static long entropy;
    private static int keyCount;
    public static long lastActivity;
    /**
     * Compared with each Document's stamp in paint.
     */
    public static int layoutVersion;
    /**
     * Ends in '/' after applyDeviceSettings, and stays null when the application property is
     * missing.
     */
    public static String serverUrl;

    // device flags
    public static String userAgentOverride;
    public static boolean alphaSupported;
    public static boolean useAltIcons;
    public static boolean pointerSupported;
    public static boolean pointerMotionSupported;
    public static boolean customResourcePresent;
    public static boolean fileApiAvailable;
    public static int fileReadPermission;
    public static int fileWritePermission;
    public static int platform = -1;
    public static boolean swapSoftKeys;
    public static boolean smallScreen;
    public static int deviceProfile;
    public static int pointerMode;
    public static boolean extendedKeys;
    public static boolean nativeKeyRepeat;
    public static boolean compactLayout;
    public static boolean extraMemory;
    public static int scrollStep;
    public static boolean skipImageProbe;
    public static boolean slowDevice;
    public static boolean softKeyDebounce;
    public static boolean leaveFullScreenForInput;
    public static boolean limitedIcons;
    public static boolean skipBenchmark;
    public static boolean mediaQuirk;
    public static boolean recreateInputBox;
    public static boolean alertAfterInput;
    public static boolean nokia6680Quirk;
    public static boolean communicatorLayout;
    public static String keyRemapFrom;
    public static String keyRemapTo;
    public static boolean sonyBackKeyQuirk;
    public static boolean backAsItemCommand;
    public static boolean avoidFullScreen;
    public static boolean exitCommandOnScreens;
    public static int maxTextSize;
    public static boolean rgbImageWarmup;
    public static boolean actOnKeyRelease;
    public static int requestLimit;
    public static boolean narrowScreen;
    public static boolean squareRotationBuffer;
    public static boolean fixedSizeScreen;
    public static boolean limitedGraphics;
    public static boolean slowImages;
    public static boolean paintQuirk;
    public static boolean noBoldFonts;
    public static boolean idenImages;
    public static boolean idenNetwork;
    public static boolean qwertyKeypad;
    public static int touchMode;
    public static boolean samsungWideQuirk;
    public static boolean samsungTallQuirk;
    public static boolean samsungSmallQuirk;
    public static boolean samsungDevice;
    public static boolean wideScreenQuirk;
    public static boolean slowRepaint;
    public static boolean fullRepaint;
    public static boolean keyQuirk;
    public static boolean limitedRendering;
    public static boolean manualDoubleBuffer;
    public static boolean nativeCommands;
    public static boolean penDevice;
    public static boolean repaintViaTask;
    public static int paintInterval;
    public static boolean palmDevice;
    public static boolean blackBerry;
    public static boolean skipFirstCommand;
    public static boolean jbedDevice;
    public static boolean sprintStyle;
    public static boolean intentDevice;
    public static boolean smsSupported;
    public static boolean knownSpriteBug;
    /**
     * Pixels a pointer may move from the press before the gesture counts as a drag.
     */
    public static int touchMargin = 6;

    // product, fonts and skin
    public static String productName = "Pocket Browser";
    public static String productVersion = "1.0";
    public static String productBuild = "1";
    public static Font fonts[];
    public static int fontMetrics[];
    public static int fontBaselines[];
    public static int palette[];
    public static int imageMemory;

    // settings and state
    public static boolean homeVisited;
    public static String launchUrl;
    public static String homeUrl = "page:65";
    public static boolean clock24h = true;
    public static boolean clockEnabled;
    public static boolean busy;
    /**
     * A copy's progress, from 0 to 160.
     */
    public static int busyProgress;
    public static int transferProgress = -1;
    public static int transferTotal;
    /**
     * -1 when no upload is running; otherwise the bytes already sent of sendTotal.
     */
    public static int sentBytes = -1;
    public static int sendTotal;
    public static int keyRepeatDelay;
    public static boolean landscape;
    public static boolean animations = true;
    public static boolean softKeysInTitle;
    public static boolean fullScreenView;
    public static Object startupSteps[] = new Object[3];
    public static boolean startupComplete;
    public static int startupStep = -1;
    public static boolean textInputUsed;
    public static Vector bookmarks;
    public static Vector speedDials;
    public static Vector searchEngines;
    public static int selectedSearchEngine;
    public static int imageSpeed = -1;
    public static int minImageSpeed;
    public static int drawSpeed = -1;
    public static boolean refreshDefaults;
    public static boolean bookmarksImported;
    public static boolean bookmarksDeduplicated;
    public static long freeMemory;
    public static boolean singlePixelSkin;
    public static boolean autoConnect;
    public static boolean sessionStarted;
    public static boolean debugMode;
    public static boolean wideContentHint;
}
