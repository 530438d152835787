/*
 * Moves bytes into files on the device. copy and read work on local paths, while download streams
 * a page-server file into the first file-system root on its own thread. All writing goes through
 * write, which replaces the target file and reports progress either into Page.busyProgress (for
 * copy) or into the transfer's receivedBytes (for download). receivedBytes is -1 when idle;
 * download checks this so only one download runs per instance, and Document.activeDownload points
 * at the running transfer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** The file engine over JSR 75 FileConnection: copies files and saves downloads from the page server. */
public final class FileTransfer
    implements Runnable
{

    public FileTransfer()
    {
        receivedBytes = -1;
        Enumeration enumeration = FileSystemRegistry.listRoots();
        // Only the first listed root is used. With no roots, root is null and download refuses to
        // start.
        root = enumeration.hasMoreElements() ? "file:///" + enumeration.nextElement() : null;
    }

    /** Copies the file at path (file:/// URL or plain path) to dest; false if it can't be read or written. */
    public static boolean copy(String s, String s1)
    {
        FileConnection fileconnection = null;
        InputStream inputstream = null;
        try
        {
            // busyProgress is reset first so the copy's progress starts from 0 of 160.
            Page.busyProgress = 0;
            fileconnection = (FileConnection)Connector.open(fileUrl(s), Connector.READ);
            inputstream = fileconnection.openInputStream();
            write(inputstream, s1, null, fileconnection.fileSize());
            return true;
        }
        catch(Throwable _ex)
        {
            return false;
        }
        finally
        {
            Page.closeQuietly(inputstream);
            Page.closeQuietly(fileconnection);
        }
    }

    /** The bytes of the file at path, null if it can't be read. */
    public static byte[] read(String s)
    {
        FileConnection fileconnection = null;
        try
        {
            fileconnection = (FileConnection)Connector.open(fileUrl(s), Connector.READ);
            return Page.readAll(fileconnection.openInputStream());
        }
        catch(Throwable _ex)
        {
            return null;
        }
        finally
        {
            Page.closeQuietly(fileconnection);
        }
    }

    /** Writes what the stream holds to the file s, counting into the transfer if given, else into Page.busyProgress (of 160) of l bytes. */
    private static void write(InputStream inputstream, String s, FileTransfer filetransfer, long l)
        throws IOException
    {
        // An existing file is truncated rather than deleted, and a missing one is created. With no
        // transfer, progress is scaled to 160 of l bytes, so 512 of 2048 gives 40; download passes
        // 0 because it counts into receivedBytes instead. A stop throws IOException after the
        // current chunk is written, which run treats like any failure.
        FileConnection fileconnection = (FileConnection)Connector.open(fileUrl(s), Connector.READ_WRITE);
        OutputStream outputstream = null;
        long l1 = 0L;
        try
        {
            if(fileconnection.exists())
                fileconnection.truncate(0L);
            else
                fileconnection.create();
            outputstream = fileconnection.openOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            while((i = inputstream.read(abyte0)) > 0)
            {
                outputstream.write(abyte0, 0, i);
                l1 += i;
                if(filetransfer == null)
                    Page.busyProgress = (int)((l1 * 160L) / l);
                else
                {
                    if(filetransfer.stopped)
                        throw new IOException();
                    filetransfer.receivedBytes += i;
                }
                Browser.canvas.repaintRegion();
            }
        }
        finally
        {
            Page.closeQuietly(outputstream);
            Page.closeQuietly(fileconnection);
        }
    }

    private static String fileUrl(String s)
    {
        return s.startsWith("file:") ? s : "file:///" + (s.startsWith("/") ? s.substring(1) : s);
    }

    /** Saves the file at url to the first file-system root, showing the progress on the soft-key bar. */
    public final synchronized void download(String s)
    {
        // The call is ignored while a transfer runs (receivedBytes >= 0) or when there is no root.
        if(receivedBytes >= 0 || root == null)
            return;
        url = s;
        stopped = false;
        receivedBytes = 0;
        totalBytes = 0;
        Document.activeDownload = this;
        new Thread(this).start();
    }

    public final void run()
    {
        // The file name is the URL's last path segment without its query, so ".../d/f.jpg?v=2"
        // gives "f.jpg". An empty name, as for a URL ending in '/', becomes "download".
        String s = url.substring(url.lastIndexOf('/') + 1);
        if(s.indexOf('?') >= 0)
            s = s.substring(0, s.indexOf('?'));
        String s1 = root + (s.length() <= 0 ? "download" : s);
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        String s2;
        try
        {
            httpconnection = (HttpConnection)Connector.open(Page.serverUrl + "file?u=" + Page.urlEncode(url, false));
            if(httpconnection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + httpconnection.getResponseCode());
            totalBytes = (int)httpconnection.getLength();
            inputstream = httpconnection.openInputStream();
            write(inputstream, s1, this, 0L);
            // When the length is known, a short read counts as a failure, so a cut connection does
            // not leave a truncated file behind.
            if(totalBytes > 0 && receivedBytes < totalBytes)
                throw new IOException();
            s2 = "Saved: " + s1;
        }
        catch(Throwable _ex)
        {
            try
            {
                // Any failure deletes the partial file, and errors while deleting are ignored.
                FileConnection fileconnection = (FileConnection)Connector.open(s1, Connector.READ_WRITE);
                if(fileconnection.exists())
                    fileconnection.delete();
                fileconnection.close();
            }
            catch(Throwable _ex1) { }
            s2 = "Not saved: " + url;
        }
        Page.closeQuietly(inputstream);
        Page.closeQuietly(httpconnection);
        // The state is reset before the dialog, so a new download can start and the bar stops
        // showing this one's progress.
        receivedBytes = -1;
        Document.activeDownload = null;
        BrowserCanvas.showNamedDialog(s2);
        BrowserCanvas.requestRepaint();
    }

    public final void stop()
    {
        stopped = true;
    }

    public int receivedBytes;
    public int totalBytes;
    public String url;
    public final String root;
    /**
     * stop sets this on the UI thread, and write reads it on the download thread, hence volatile.
     */
    private volatile boolean stopped;
}
