import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;

/** JpegDecoder through Page.decodeImage against the JDK's own JPEG reader (plain JVM, no emulator). */
public class JpegDecoderTest {

    private static byte[] jpeg(int w, int h, int type) throws Exception {
        return jpeg(w, h, type, false, 0);
    }

    /** fullChroma: colour sampled 1x1 like luma; restartInterval > 0 adds a DRI segment. */
    private static byte[] jpeg(int w, int h, int type, boolean fullChroma, int restartInterval) throws Exception {
        BufferedImage img = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (int) (128 + 90 * Math.sin(x / 20.0)), g = (int) (128 + 90 * Math.cos(y / 14.0));
                int b = (int) (128 + 60 * Math.sin((x + y) / 23.0));
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter wr = ImageIO.getImageWritersByFormatName("jpg").next();
        IIOMetadata md = wr.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
        IIOMetadataNode root = (IIOMetadataNode) md.getAsTree("javax_imageio_jpeg_image_1.0");
        if (fullChroma) {
            IIOMetadataNode luma = (IIOMetadataNode) root.getElementsByTagName("componentSpec").item(0);
            luma.setAttribute("HsamplingFactor", "1");
            luma.setAttribute("VsamplingFactor", "1");
        }
        if (restartInterval > 0) {
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", "" + restartInterval);
            root.getElementsByTagName("markerSequence").item(0).insertBefore(dri, null);
        }
        md.setFromTree("javax_imageio_jpeg_image_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream io = ImageIO.createImageOutputStream(out);
        wr.setOutput(io);
        wr.write(new IIOImage(img, null, md));
        io.close();
        return out.toByteArray();
    }

    private static Object[] decode(byte[] data) {
        return decode(data, 256);
    }

    private static Object[] decode(byte[] data, int maxSize) {
        Object[] out = new Object[3];
        Page.decodeImage(data, 0, data.length, maxSize, out);
        return out;
    }

    /** Every channel of every pixel against ImageIO.read (grey: its raw samples), within maxDiff and on average within maxAvg. */
    private static void check(byte[] data, int maxSize, int scale, int maxDiff, double maxAvg) throws Exception {
        BufferedImage ref = ImageIO.read(new ByteArrayInputStream(data));
        Object[] out = decode(data, maxSize);
        assertNotNull("decoded", out[0]);
        int w = ((Integer) out[1]).intValue(), h = ((Integer) out[2]).intValue();
        assertEquals(ref.getWidth() >> scale, w);
        assertEquals(ref.getHeight() >> scale, h);
        int[] px = (int[]) out[0];
        long sum = 0;
        for (int i = 0; i < w * h; i++) {
            int x = (i % w) << scale, y = (i / w) << scale;
            int p = px[i], q = ref.getType() == BufferedImage.TYPE_BYTE_GRAY ? ref.getRaster().getSample(x, y, 0) * 0x10101 : ref.getRGB(x, y);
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
        check(jpeg(45, 29, BufferedImage.TYPE_INT_RGB), 256, 0, 8, 2.0);
    }

    @Test
    public void greyAndFullChromaWholeAndScaled() throws Exception {
        byte[] grey = jpeg(37, 23, BufferedImage.TYPE_BYTE_GRAY), full = jpeg(37, 23, BufferedImage.TYPE_INT_RGB, true, 0);
        check(grey, 256, 0, 2, 0.5);
        check(grey, 20, 1, 2, 0.5);
        check(full, 256, 0, 8, 2.0);
        check(full, 20, 1, 8, 2.0);
    }

    @Test
    public void restartIntervalSplitAcrossTwoBuffers() throws Exception {
        byte[] data = jpeg(45, 29, BufferedImage.TYPE_INT_RGB, false, 2);
        JpegDecoder whole = new JpegDecoder();
        assertEquals(0, whole.decode(data, 0, data.length, 0, false));
        int dri = 0;
        while ((data[dri] & 255) != 255 || (data[dri + 1] & 255) != 0xdd)
            dri++;
        // the first buffer ends inside the DRI segment: the decoder hands back what it did not read
        JpegDecoder split = new JpegDecoder();
        int cut = dri + 4, from = cut - split.decode(data, 0, cut, 0, false);
        assertEquals(0, split.decode(data, from, data.length - from, 0, false));
        assertEquals(6, split.state);
        assertEquals(2, split.restartInterval);
        assertArrayEquals(whole.pixels, split.pixels);
    }

    @Test
    public void truncatedOrGarbageGivesNull() throws Exception {
        byte[] data = jpeg(37, 23, BufferedImage.TYPE_INT_RGB);
        assertNull(decode(new byte[0])[0]);
        assertNull(decode("not a jpeg at all".getBytes())[0]);
        assertNull(decode(Arrays.copyOf(data, data.length / 2))[0]);
    }
}
