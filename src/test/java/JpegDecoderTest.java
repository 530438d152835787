import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;

/** JpegDecoder through Page.decodeImage against the JDK's own JPEG reader (plain JVM, no emulator). */
public class JpegDecoderTest {

    private static byte[] jpeg(int w, int h, int type) throws Exception {
        BufferedImage img = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (int) (128 + 90 * Math.sin(x / 20.0)), g = (int) (128 + 90 * Math.cos(y / 14.0));
                int b = (int) (128 + 60 * Math.sin((x + y) / 23.0));
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, "jpg", out));
        return out.toByteArray();
    }

    private static Object[] decode(byte[] data) {
        Object[] out = new Object[3];
        Page.decodeImage(data, 0, data.length, 256, out);
        return out;
    }

    /** Every channel of every pixel against ImageIO.read, within maxDiff and on average within maxAvg. */
    private static void check(byte[] data, int maxDiff, double maxAvg) throws Exception {
        BufferedImage ref = ImageIO.read(new ByteArrayInputStream(data));
        Object[] out = decode(data);
        assertNotNull("decoded", out[0]);
        int w = ((Integer) out[1]).intValue(), h = ((Integer) out[2]).intValue();
        assertEquals(ref.getWidth(), w);
        assertEquals(ref.getHeight(), h);
        int[] px = (int[]) out[0];
        long sum = 0;
        for (int i = 0; i < w * h; i++) {
            int p = px[i], q = ref.getRGB(i % w, i / w);
            assertEquals("alpha", 0xff, p >>> 24);
            for (int s = 0; s <= 16; s += 8) {
                int d = Math.abs(((p >> s) & 255) - ((q >> s) & 255));
                assertTrue("pixel " + (i % w) + "," + (i / w) + " off by " + d, d <= maxDiff);
                sum += d;
            }
        }
        assertTrue("average error " + sum / (3.0 * w * h), sum / (3.0 * w * h) <= maxAvg);
    }

    @Test
    public void colourOddSize() throws Exception {
        // chroma is replicated here but interpolated by the JDK: small colour differences are expected
        check(jpeg(45, 29, BufferedImage.TYPE_INT_RGB), 8, 2.0);
    }

    @Test
    public void truncatedGarbageOrOneComponentGivesNull() throws Exception {
        byte[] data = jpeg(37, 23, BufferedImage.TYPE_INT_RGB);
        // a one-component (TYPE_BYTE_GRAY) JPEG is not handled by the decoder: no pixels, no exception
        assertNull(decode(jpeg(37, 23, BufferedImage.TYPE_BYTE_GRAY))[0]);
        assertNull(decode(new byte[0])[0]);
        assertNull(decode("not a jpeg at all".getBytes())[0]);
        assertNull(decode(Arrays.copyOf(data, data.length / 2))[0]);
    }
}
