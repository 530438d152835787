import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** The file engine over JSR 75 FileConnection: reads, copies and downloads files. */
public final class FileTransfer
{

    public FileTransfer()
    {
        receivedBytes = -1;
    }

    /** Copies the file at path (file:/// URL or plain path) to dest; false if it can't be read or written. */
    public static boolean copy(String s, String s1)
    {
        FileConnection fileconnection = null;
        FileConnection fileconnection1 = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        try
        {
            fileconnection = (FileConnection)Connector.open(fileUrl(s), 1);
            inputstream = fileconnection.openInputStream();
            fileconnection1 = (FileConnection)Connector.open(fileUrl(s1), 3);
            if(fileconnection1.exists())
                fileconnection1.truncate(0L);
            else
                fileconnection1.create();
            outputstream = fileconnection1.openOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            while((i = inputstream.read(abyte0)) > 0)
                outputstream.write(abyte0, 0, i);
            return true;
        }
        catch(Throwable _ex)
        {
            return false;
        }
        finally
        {
            Page.closeQuietly(inputstream);
            Page.closeQuietly(outputstream);
            Page.closeQuietly(fileconnection);
            Page.closeQuietly(fileconnection1);
        }
    }

    private static String fileUrl(String s)
    {
        return s.startsWith("file:") ? s : "file:///" + (s.startsWith("/") ? s.substring(1) : s);
    }

    public int receivedBytes;
    public int totalBytes;
}
