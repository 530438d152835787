/*
 * Decodes a JPEG byte stream into packed 0xRRGGBB ints in pixels, using a resumable state machine
 * in decode. The state values work as follows: 0 skips the first two bytes, 1 and 2 search for
 * markers, 3 reads the frame's component specifications, 4 decodes entropy-coded blocks, 5 hunts
 * for a restart marker, and 6 means finished. Each block passes through decodeHuff/readBits, which
 * share the bitBuf/bitCnt reservoir filled by fillBits, then through idctBlock into a
 * per-component sample plane. convert turns the planes into pixels, either a whole MCU row at a
 * time or, when scaleShift is nonzero, one MCU at a time through mcuBuffer. All fields persist
 * between calls, so running out of input only returns the count of unconsumed bytes. The static
 * tables from loadTables are shared by every instance and are needed before any DQT segment or
 * IDCT work.
 */
import java.io.DataInputStream;

public final class JpegDecoder {
    /**
     * Width of the fast Huffman lookup index: codes of up to 8 bits resolve with one read of
     * huffLookup, and longer codes fall back to decodeHuffSlow.
     */
    private static final int DECODE_BITS = 8;
    /**
     * Left-aligned bit reservoir: the next unread bit of the entropy-coded data is bit 31, and
     * fillBits appends bytes below the bits already held.
     */
    public int bitBuf;
    /**
     * Number of valid bits at the top of bitBuf; fillBits keeps it at most 32, and readBits and
     * decodeHuff subtract what they consume.
     */
    public int bitCnt;
    /**
     * Indexed by the raw Cb sample 0..255 in convert; the entry is added to Y before the clampLut
     * lookup that yields blue.
     */
    private static short[] cbToBlue;
    public int compCount;
    /**
     * Indexed by the raw Cr sample 0..255 in convert; the entry is added to Y before the clampLut
     * lookup that yields red.
     */
    private static short[] crToRed;
    /**
     * Last DC value per frame component, because each block's DC is coded as a difference from the
     * previous block of the same component; resetComponents zeroes it.
     */
    public short[] dcPred;
    public byte[] data;
    /**
     * Image-space pixel index (row times width plus column) of the top-left pixel of the MCU
     * waiting to be copied in scaled mode, or -1 when convert has not yet recorded one.
     */
    public int flushPos;
    public int height;
    /**
     * Horizontal sampling factor per frame component, from 1 up, read in state 3.
     */
    public int[] hFactor;
    /**
     * Two slots per frame component: the even slot holds the DC table index 0..3, and the odd slot
     * holds the AC index 4..7, both set from the scan header.
     */
    public int[] huffSel;
    /**
     * Huffman tables are indexed by slot 0..7 (DC 0..3, AC 4..7); for each code length minus one,
     * this holds the position in huffValues of the first symbol of that length.
     */
    public short[][] huffOffsets;
    public byte[][] huffValues;
    /**
     * 512 bytes per slot: entries 0..255 hold the code length for each 8-bit prefix (9 when the
     * prefix is not a complete short code), and entries 256..511 hold the symbol.
     */
    public byte[][] huffLookup;
    /**
     * Largest code of each length, or -1 when no code has that length, so decodeHuffSlow keeps
     * reading bits past empty lengths.
     */
    public int[][] huffMaxCode;
    public int[][] huffMinCode;
    public int numComps;
    public int outHeight;
    public int outWidth;
    /**
     * Image height rounded up to a whole number of MCU rows, each maxV*8 pixels tall.
     */
    public int paddedHeight;
    private int paddedWidth;
    /**
     * One 8-bit sample plane per component. At full scale a plane holds one MCU row, compBlocksW*8
     * wide and vFactor*8 tall; when scaled it holds one MCU, hFactor*8 by vFactor*8.
     */
    public byte[][] planes;
    public int[] pixels;
    /**
     * Pixels of one MCU (maxH*8 by maxV*8) in scaled mode, written by convert(true) and then
     * subsampled into pixels.
     */
    public int[] mcuBuffer;
    /**
     * Bytes still unread from readPos in the caller's array; every consumer decrements it in step
     * with advancing readPos.
     */
    public int readLeft;
    public int readPos;
    /**
     * Pixels per row that convert writes on its current call: the image width at full scale, or
     * the visible width of the current MCU when scaled.
     */
    public int rowPixels;
    /**
     * Output is the image shifted right by this in both dimensions; for example, 1 gives a 100x60
     * image an output of 50x30.
     */
    public int scaleShift;
    /**
     * Segment bytes still to pass over; it can exceed the current buffer, in which case decode
     * consumes everything and keeps the remainder for the next call.
     */
    private int skip;
    /**
     * Unread bytes of the frame or scan header being parsed; the leftover is skipped once the
     * fields decode uses are read.
     */
    private int segRemain;
    /**
     * Current decoder state, from 0 to 6 as described above; decode dispatches on it on every pass
     * of its loop.
     */
    public int state;
    public int[] vFactor = new int[3];
    private int[] compIds = new int[3];
    public int width;
    public int maxV;
    public int maxH;
    public int[] compBlocksW;
    /**
     * Maps each position in the current scan to the frame component it codes, found by matching
     * component ids.
     */
    public int[] scanOrder;
    public int scanIdx;
    public int mcuBlockIdx;
    public int restartCount;
    public int restartInterval;
    /**
     * Blocks already decoded for each component in the current MCU row, from which state 4 derives
     * each block's position in its plane.
     */
    public int[] compDone;
    /**
     * Blocks still to decode in the current MCU row; setupBlocks sets it, and reaching zero ends
     * the row.
     */
    public int blocksLeft;
    /**
     * Blocks in one MCU of an interleaved scan, or 1 for a single-component scan; blocksLeft being
     * a multiple of it marks a finished MCU.
     */
    public int blocksPerGroup;
    /**
     * Index of the MCU row being decoded in the current scan; convert uses it to find the image
     * row, and state 4 compares it with the scan height.
     */
    public int mcuRow;
    /**
     * Quantisation table number 0..3 for each frame component, from the frame header.
     */
    private int[] quantIdx;
    /**
     * Up to four 64-entry tables in row-major coefficient order, each entry already multiplied by
     * aanScale.
     */
    public int[][] quantTables;
    /**
     * 768 entries, indexed as value + 256, so sums from -256 to 511 map to an output sample
     * without branching.
     */
    private static short[] clampLut = null;
    /**
     * Used as the coded-order position of each row-major coefficient index, both when DQT entries
     * are read and when idctBlock reads a block.
     */
    public static int[] zigzag = null;
    /**
     * Multiplied into each quantisation entry as the entry is stored, so idctBlock's
     * coefficient-times-table products already carry this per-position factor.
     */
    public static int[] aanScale = null;

    /**
     * Turns s received bits into a signed value: when the top bit is clear the value is negative.
     * For s=3, v=2 gives 2-8+1=-5 and v=5 stays 5. For s=0, Java reduces the shift 1<<-1 to 1<<31,
     * so v=0 is returned unchanged.
     */
    private static int extend(int s, int v) {
        return v < (1 << (s - 1)) ? v + (-1 << s) + 1 : v;
    }

    /**
     * Allocates room for up to three components, four quantisation tables and sixteen Huffman
     * slots, of which decode only fills 0..7.
     */
    public JpegDecoder() {
        this.hFactor = new int[3];
        this.compBlocksW = new int[3];
        this.scanOrder = new int[3];
        this.compDone = new int[3];
        this.planes = new byte[3][];
        this.huffSel = new int[6];
        this.huffMaxCode = new int[16][];
        this.huffMinCode = new int[16][];
        this.huffOffsets = new short[16][];
        this.huffValues = new byte[16][];
        this.huffLookup = new byte[16][];
        this.dcPred = new short[3];
        this.quantIdx = new int[3];
        this.quantTables = new int[4][];
        this.flushPos = -1;
        // Has to run before any DQT segment is parsed, since that code indexes zigzag and
        // aanScale.
        loadTables();
        // A null huffLookup marks a Huffman slot as undefined, and the scan header rejects any
        // component that selects such a slot.
        for (int i = 0; i < 3; i++) {
            this.planes[i] = null;
            this.huffMaxCode[i] = null;
            this.huffMinCode[i] = null;
            this.huffOffsets[i] = null;
            this.huffValues[i] = null;
            this.huffLookup[i] = null;
        }
    }

    /**
     * Parses length bytes of data from offset. Returns 0 when the input is used up or decoding is
     * finished, (width<<16)|height as soon as sizeOnly meets a frame header, -1 on malformed data,
     * and otherwise the count of bytes left unconsumed when a needed piece is not yet complete.
     */
    public final int decode(byte[] data, int offset, int length, int scale, boolean sizeOnly) {
        this.data = data;
        this.readPos = offset;
        this.readLeft = length;
        this.scaleShift = scale;
        // Stays 0 while decoding progresses; -1 or -2 leaves the loop, and -2 becomes the
        // unconsumed byte count on return.
        int result = 0;
        mainLoop:
        while (result == 0) {
            // skip the part of a segment that is not parsed
            while (this.skip > 0) {
                // When the skip runs past the end of the buffer, the remainder is carried to the
                // next call and this call reports nothing left.
                if (this.skip >= this.readLeft) {
                    this.skip -= this.readLeft;
                    return 0;
                }
                this.readPos += this.skip;
                this.readLeft -= this.skip;
                this.skip = 0;
            }
            switch (this.state) {
                // The first two bytes of the stream are consumed without being checked.
                case 0:
                    if (this.readLeft < 2) {
                        return this.readLeft;
                    }
                    this.readPos += 2;
                    this.readLeft -= 2;
                    this.state = 1;
                    continue;
                case 1:
                case 2:
                    if (this.readLeft < 2) {
                        return this.readLeft;
                    }
                    // Walks byte by byte to the next 0xFF that is followed by a marker code; the
                    // loop stops as soon as a case changes state, sets skip or sets result.
                    while (this.readLeft >= 2 && result == 0 && this.skip == 0 && (this.state == 1 || this.state == 2)) {
                        if ((this.data[this.readPos] & 255) != 255) {
                            this.readPos++;
                            this.readLeft--;
                            continue;
                        }
                        switch (this.data[this.readPos + 1] & 255) {
                            // A 0 after 0xFF is stuffed data, and a second 0xFF is fill, so only
                            // one byte is stepped over and the search goes on.
                            case 0:
                            case 255:
                                this.readPos++;
                                this.readLeft--;
                                continue;
                            case 192:
                            case 193: {
                                // SOF: frame size and component count
                                if (this.readLeft < 4) {
                                    return this.readLeft;
                                }
                                // The length field counts its own two bytes, which is why 2 is
                                // subtracted once they are consumed.
                                this.segRemain = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                if (this.readLeft < 10) {
                                    return this.readLeft;
                                }
                                this.readPos += 4;
                                this.readLeft -= 4;
                                this.segRemain -= 2;
                                // After the marker and length, the byte at offset 0 is skipped,
                                // the height is at 1..2 and the width at 3..4, all big-endian.
                                this.width = ((this.data[this.readPos + 3] & 255) << 8) | (this.data[this.readPos + 4] & 255);
                                this.height = ((this.data[this.readPos + 1] & 255) << 8) | (this.data[this.readPos + 2] & 255);
                                // For example, 640x480 returns 0x028001E0. The state is reset to
                                // 0, so a later call starts again by skipping two bytes.
                                if (sizeOnly) {
                                    this.state = 0;
                                    return (this.width << 16) | this.height;
                                }
                                // Only one to three components are supported, which matches the
                                // three-entry per-component arrays.
                                int frameComps = this.data[this.readPos + 5] & 255;
                                if (frameComps < 1 || frameComps > 3) {
                                    result = -1;
                                    continue;
                                }
                                // For example, width 101 with scaleShift 1 gives 50; columns lost
                                // to the shift are never written.
                                this.outWidth = this.width >> this.scaleShift;
                                this.outHeight = this.height >> this.scaleShift;
                                this.pixels = new int[this.outWidth * this.outHeight];
                                this.numComps = this.data[this.readPos + 5] & 255;
                                // Defaults each component to DC slot 0 and AC slot 4 until a scan
                                // header selects others.
                                for (int i = 0; i < 3; i++) {
                                    this.huffSel[i << 1] = 0;
                                    this.huffSel[(i << 1) + 1] = 4;
                                }
                                resetComponents();
                                this.readPos += 6;
                                this.readLeft -= 6;
                                this.segRemain -= 6;
                                // The component specifications are read in state 3, which waits
                                // until all numComps*3 bytes are buffered.
                                this.state = 3;
                                continue;
                            }
                            case 196: {
                                // DHT: Huffman tables
                                if (this.readLeft < 4) {
                                    // -2 makes decode return readLeft without consuming the
                                    // marker, so the DHT segment is parsed again once it is wholly
                                    // in the buffer.
                                    result = -2;
                                    continue;
                                }
                                int dhtRemain = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                if (this.readLeft < dhtRemain + 2) {
                                    result = -2;
                                    continue;
                                }
                                dhtRemain -= 2;
                                this.readPos += 4;
                                this.readLeft -= 4;
                                while (dhtRemain > 0 && result == 0) {
                                    // table id in the low nibble, AC tables are stored from index 4
                                    int idx = (this.data[this.readPos] & 15) | ((this.data[this.readPos] & 16) >> 2);
                                    int tableId = this.data[this.readPos] & 15;
                                    this.readPos++;
                                    this.readLeft--;
                                    dhtRemain--;
                                    // Table numbers above 3 are rejected, and the 16 per-length
                                    // counts must fit in what is left of the segment.
                                    if (tableId > 3 || dhtRemain < 16) {
                                        result = -1;
                                        continue;
                                    }
                                    int numCodes = 0;
                                    short[] bits = new short[16];
                                    int numHuffValues = 0;
                                    for (int i3 = 0; i3 < 16; i3++) {
                                        bits[i3] = (short) (this.data[this.readPos + i3] & 255);
                                        numHuffValues += bits[i3];
                                    }
                                    // The symbols counted by the 16 lengths must not exceed 256 or
                                    // the bytes remaining after the counts.
                                    if (numHuffValues > 256 || numHuffValues > dhtRemain - 16) {
                                        result = -1;
                                        continue;
                                    }
                                    // The extra trailing 0 in huffSize is the sentinel that ends
                                    // the code generation loop below.
                                    int[] huffSize = new int[numHuffValues + 1];
                                    int[] huffCode = new int[numHuffValues];
                                    for (int i2 = 0; i2 < 16; i2++) {
                                        for (int j = 1; j <= bits[i2]; j++) {
                                            huffSize[numCodes] = i2 + 1;
                                            numCodes++;
                                        }
                                    }
                                    huffSize[numCodes] = 0;
                                    // Assigns canonical codes: codes of one length are
                                    // consecutive, and moving to a longer length shifts the next
                                    // code left. For lengths 1, 2 and 2, the codes are 0, 10 and
                                    // 11.
                                    int k = 0;
                                    int code = 0;
                                    int si = huffSize[0];
                                    while (huffSize[k] != 0) {
                                        while (huffSize[k] == si) {
                                            huffCode[k] = code;
                                            code++;
                                            k++;
                                        }
                                        if (huffSize[k] != 0) {
                                            while (huffSize[k] != si) {
                                                code <<= 1;
                                                si++;
                                            }
                                        }
                                    }
                                    // A code that no longer fits in its length means the counts
                                    // overfill the code space; for example, three 1-bit codes give
                                    // 0, 1, 2, and 2 needs two bits.
                                    boolean overfull = false;
                                    for (int c = 0; c < numCodes; c++) {
                                        if (huffCode[c] >= (1 << huffSize[c])) {
                                            overfull = true;
                                        }
                                    }
                                    if (overfull) {
                                        result = -1;
                                        continue;
                                    }
                                    // Per length: minimum code, maximum code and offset of its
                                    // first symbol, letting decodeHuffSlow map a code to
                                    // huffValues without searching.
                                    this.huffMinCode[idx] = new int[16];
                                    this.huffMaxCode[idx] = new int[16];
                                    this.huffOffsets[idx] = new short[16];
                                    int valIdx = 0;
                                    for (int i4 = 0; i4 < 16; i4++) {
                                        if (bits[i4] == 0) {
                                            this.huffMaxCode[idx][i4] = -1;
                                        } else {
                                            this.huffOffsets[idx][i4] = (short) valIdx;
                                            this.huffMinCode[idx][i4] = huffCode[valIdx];
                                            // Moves valIdx to the last code of this length to read
                                            // its maximum, then steps past it.
                                            valIdx += bits[i4] - 1;
                                            this.huffMaxCode[idx][i4] = huffCode[valIdx];
                                            valIdx++;
                                        }
                                    }
                                    this.readPos += 16;
                                    this.readLeft -= 16;
                                    dhtRemain -= 16;
                                    // The symbols follow the 16 counts in the same order in which
                                    // the codes were assigned.
                                    this.huffValues[idx] = new byte[numCodes];
                                    for (int i5 = 0; i5 < numCodes; i5++) {
                                        this.huffValues[idx][i5] = this.data[this.readPos + i5];
                                    }
                                    this.readPos += numCodes;
                                    this.readLeft -= numCodes;
                                    dhtRemain -= numCodes;
                                    // fast lookup: code length in the low half, symbol in the high half
                                    this.huffLookup[idx] = new byte[512];
                                    for (int i6 = 0; i6 < 256; i6++) {
                                        // Prefixes not covered by a short code keep length 9,
                                        // which tells decodeHuff to use the slow path.
                                        this.huffLookup[idx][i6] = DECODE_BITS + 1;
                                    }
                                    int hi2 = 0;
                                    for (int i7 = 1; i7 <= DECODE_BITS; i7++) {
                                        for (int j2 = 0; j2 < bits[i7 - 1]; j2++) {
                                            // A code of length i7 occupies every 8-bit prefix that
                                            // starts with it, 2^(8-i7) entries; for example, the
                                            // 3-bit code 101 fills 10100000 through 10111111.
                                            int entry = huffCode[hi2] << (DECODE_BITS - i7);
                                            for (int f = 0; f < (1 << (DECODE_BITS - i7)); f++) {
                                                this.huffLookup[idx][entry | f] = (byte) i7;
                                                this.huffLookup[idx][(entry | f) + 256] = this.huffValues[idx][hi2];
                                            }
                                            hi2++;
                                        }
                                    }
                                }
                                continue;
                            }
                            // This marker moves to state 6, after which every call returns 0 at
                            // once.
                            case 217:
                                this.readPos += 2;
                                this.readLeft -= 2;
                                this.state = 6;
                                continue;
                            case 218: {
                                // SOS: start of scan
                                if (this.readLeft < 4) {
                                    return this.readLeft;
                                }
                                // The whole scan header has to be buffered before any of it is
                                // used.
                                this.segRemain = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                if (this.readLeft < this.segRemain + 2) {
                                    return this.readLeft;
                                }
                                // A scan may name at most as many components as the frame
                                // declared.
                                this.compCount = this.data[this.readPos + 4] & 255;
                                if (this.compCount < 1 || this.compCount > this.numComps) {
                                    result = -1;
                                    continue;
                                }
                                this.readPos += 5;
                                this.readLeft -= 5;
                                this.segRemain -= 3;
                                for (int i8 = 0; i8 < this.compCount; i8++) {
                                    int compId = this.data[this.readPos] & 255;
                                    // A component id with no match in the frame falls back to its
                                    // scan position.
                                    this.scanOrder[i8] = i8;
                                    for (int i9 = 0; i9 < this.numComps; i9++) {
                                        if (compId == this.compIds[i9]) {
                                            this.scanOrder[i8] = i9;
                                            // Setting the loop index to its limit ends the search
                                            // at the first matching id.
                                            i9 = this.numComps;
                                        }
                                    }
                                    int tables = this.data[this.readPos + 1] & 255;
                                    // Both selected tables have to be numbered 0..3 and already
                                    // defined by a DHT segment.
                                    if ((tables >> 4) > 3 || (tables & 15) > 3
                                            || this.huffLookup[tables >> 4] == null || this.huffLookup[4 + (tables & 15)] == null) {
                                        result = -1;
                                        continue mainLoop;
                                    }
                                    this.huffSel[this.scanOrder[i8] << 1] = tables >> 4;
                                    this.huffSel[(this.scanOrder[i8] << 1) + 1] = 4 + (tables & 15);
                                    this.readPos += 2;
                                    this.readLeft -= 2;
                                    this.segRemain -= 2;
                                }
                                // Each scan starts with zeroed DC predictions and an empty bit
                                // reservoir.
                                resetComponents();
                                this.mcuBlockIdx = 0;
                                this.scanIdx = 0;
                                this.restartCount = 0;
                                this.mcuRow = 0;
                                setupBlocks();
                                // Whatever header bytes remain after the component selectors are
                                // skipped unread.
                                this.readPos += this.segRemain;
                                this.readLeft -= this.segRemain;
                                this.state = 4;
                                continue;
                            }
                            case 219: {
                                // DQT: quantization tables
                                if (this.readLeft < 4) {
                                    result = -2;
                                    continue;
                                }
                                // The whole DQT segment has to be buffered; otherwise -2 leaves
                                // the marker to be parsed again on a later call.
                                int remain2 = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                if (this.readLeft < remain2 + 2) {
                                    result = -2;
                                    continue;
                                }
                                this.readPos += 4;
                                this.readLeft -= 4;
                                remain2 -= 2;
                                while (remain2 > 0 && result == 0) {
                                    // A nonzero high nibble means 16-bit big-endian entries (128
                                    // bytes); zero means 8-bit entries (64 bytes).
                                    int pq = (this.data[this.readPos] & 240) >>> 4;
                                    int tblId = this.data[this.readPos] & 15;
                                    this.readPos++;
                                    this.readLeft--;
                                    remain2--;
                                    if (tblId > 3 || remain2 < (pq != 0 ? 128 : 64)) {
                                        result = -1;
                                        continue;
                                    }
                                    // Entries are stored in row-major order by reading the coded
                                    // position zigzag[i] for each index i.
                                    this.quantTables[tblId] = new int[64];
                                    if (pq != 0) {
                                        for (int i10 = 0; i10 < 64; i10++) {
                                            int i11 = zigzag[i10];
                                            // Each entry is two bytes, so its coded position is
                                            // doubled to get the byte offset.
                                            this.quantTables[tblId][i10] = ((this.data[this.readPos + (i11 << 1)] & 255) << 8) | (this.data[this.readPos + (i11 << 1) + 1] & 255);
                                            this.quantTables[tblId][i10] *= aanScale[i10];
                                        }
                                        this.readPos += 128;
                                        this.readLeft -= 128;
                                        remain2 -= 128;
                                    } else {
                                        for (int i12 = 0; i12 < 64; i12++) {
                                            this.quantTables[tblId][i12] = this.data[this.readPos + zigzag[i12]] & 255;
                                            this.quantTables[tblId][i12] *= aanScale[i12];
                                        }
                                        this.readPos += 64;
                                        this.readLeft -= 64;
                                        remain2 -= 64;
                                    }
                                }
                                continue;
                            }
                            case 221:
                                // DRI: restart interval
                                if (this.readLeft < 4) {
                                    return this.readLeft;
                                }
                                if (this.readLeft < 6) {
                                    return this.readLeft;
                                }
                                // The length covers the length field and the two interval bytes,
                                // so after 6 bytes the leftover to skip is the length minus 4.
                                this.skip = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                // Counted in completed cycles through the scan's components, as
                                // state 4 increments restartCount.
                                this.restartInterval = ((this.data[this.readPos + 4] & 255) << 8) | (this.data[this.readPos + 5] & 255);
                                this.restartCount = 0;
                                this.readPos += 6;
                                this.readLeft -= 6;
                                this.skip -= 4;
                                continue;
                            default:
                                // Any other marker is skipped by its length; the length field is
                                // consumed here, so for example a length of 16 leaves 14 to skip.
                                if (this.readLeft < 4) {
                                    return this.readLeft;
                                }
                                this.skip = ((this.data[this.readPos + 2] & 255) << 8) | (this.data[this.readPos + 3] & 255);
                                this.readPos += 4;
                                this.readLeft -= 4;
                                this.skip -= 2;
                                continue;
                        }
                    }
                    // The marker loop ended because the state changed, a skip or result was set,
                    // or fewer than 2 bytes remain.
                    continue;
                case 3: {
                    // component specifications of the frame header
                    if (this.readLeft < this.numComps * 3) {
                        return this.readLeft;
                    }
                    for (int i13 = 0; i13 < this.numComps; i13++) {
                        this.compIds[i13] = this.data[this.readPos] & 255;
                        int factors = this.data[this.readPos + 1] & 255;
                        int v = factors & 15;
                        int h = factors >>> 4;
                        // Sampling factors must be at least 1 and the quantisation table number at
                        // most 3.
                        if (h < 1 || v < 1 || (this.data[this.readPos + 2] & 255) > 3) {
                            result = -1;
                            continue mainLoop;
                        }
                        // The largest factors set the MCU size: maxH*8 by maxV*8 pixels.
                        if (h > this.maxH) {
                            this.maxH = h;
                        }
                        if (v > this.maxV) {
                            this.maxV = v;
                        }
                        this.hFactor[i13] = h;
                        this.vFactor[i13] = v;
                        this.quantIdx[i13] = this.data[this.readPos + 2] & 255;
                        this.readPos += 3;
                        this.readLeft -= 3;
                        this.segRemain -= 3;
                    }
                    // Any bytes of the frame header past the component specifications are handed
                    // to skip.
                    if (this.segRemain > 0) {
                        this.skip = this.segRemain;
                    }
                    for (int i14 = 0; i14 < this.numComps; i14++) {
                        // Component width in samples, rounded up, then in 8-sample blocks; width
                        // 100 with h=1 and maxH=2 gives 50 samples and 7 blocks.
                        this.compBlocksW[i14] = (((((this.width * this.hFactor[i14]) + this.maxH) - 1) / this.maxH) + 7) / 8;
                        if (this.scaleShift == 0) {
                            // At full scale a plane holds the component's part of a whole MCU row;
                            // when scaled it holds only one MCU.
                            this.planes[i14] = new byte[this.compBlocksW[i14] * 64 * this.vFactor[i14]];
                        } else {
                            this.planes[i14] = new byte[this.hFactor[i14] * 64 * this.vFactor[i14]];
                        }
                    }
                    this.mcuRow = 0;
                    // Width rounded up to whole MCUs; width 100 with maxH 2 gives 16*7=112.
                    this.paddedWidth = (this.maxH << 3) * (((this.width + (this.maxH * 8)) - 1) / (this.maxH << 3));
                    this.paddedHeight = (this.maxV << 3) * (((this.height + (this.maxV * 8)) - 1) / (this.maxV << 3));
                    // Back to the marker search, which will find the tables and the scan header.
                    this.state = 2;
                    continue;
                }
                case 4: {
                    // entropy-coded scan data
                    short[] block = new short[64];
                    // The buffer is allocated once and reused for every MCU.
                    if (this.scaleShift != 0 && this.mcuBuffer == null) {
                        this.mcuBuffer = new int[(this.maxV * this.maxH) << 6];
                    }
                    do {
                        // Frame component coded at the current scan position; in interleaved scans
                        // it stays the same for hFactor*vFactor blocks.
                        int mcuIdx = this.scanOrder[this.scanIdx];
                        for (int z = 0; z < 64; z++) {
                            block[z] = 0;
                        }
                        // decoder position is restored when a block does not fit in the buffer
                        int savedLeft = this.readLeft;
                        int savedBits = this.bitBuf;
                        int savedCnt = this.bitCnt;
                        int pa;
                        blockDecode:
                        {
                            // The DC symbol is a bit count; that many bits follow, are
                            // sign-extended by extend and are added to the component's prediction.
                            int s = decodeHuff(this.huffSel[mcuIdx << 1]);
                            if (s < 0) {
                                // Rewinds readPos by the bytes consumed since the block began and
                                // restores the bit reservoir, so the whole block is decoded again
                                // with more data.
                                this.readPos -= savedLeft - this.readLeft;
                                this.readLeft = savedLeft;
                                this.bitBuf = savedBits;
                                this.bitCnt = savedCnt;
                                pa = s;
                            } else {
                                int s2 = readBits(s);
                                if (s2 >= 0) {
                                    // Coefficients are stored in coded order; idctBlock maps them
                                    // back through zigzag.
                                    block[0] = (short) (extend(s, s2) + this.dcPred[mcuIdx]);
                                    int acTable = this.huffSel[(mcuIdx << 1) + 1];
                                    int z2 = 1;
                                    // Each AC symbol packs a zero run in the high nibble and a bit
                                    // count in the low nibble.
                                    while (z2 < 64) {
                                        int rs = decodeHuff(acTable);
                                        if (rs < 0) {
                                            this.readPos -= savedLeft - this.readLeft;
                                            this.readLeft = savedLeft;
                                            this.bitBuf = savedBits;
                                            this.bitCnt = savedCnt;
                                            pa = rs;
                                            break blockDecode;
                                        }
                                        int size = rs & 15;
                                        int run = rs >> 4;
                                        if (size != 0) {
                                            int a = readBits(size);
                                            if (a < 0) {
                                                this.readPos -= savedLeft - this.readLeft;
                                                this.readLeft = savedLeft;
                                                this.bitBuf = savedBits;
                                                this.bitCnt = savedCnt;
                                                pa = a;
                                                break blockDecode;
                                            }
                                            // Capping at 63 keeps a run that would pass the end of
                                            // the block inside the array.
                                            z2 += run;
                                            if (z2 >= 64) {
                                                z2 = 63;
                                            }
                                            block[z2] = (short) extend(size, a);
                                            z2++;
                                            continue;
                                        }
                                        // A zero size with a run other than 15 ends the block,
                                        // with the remaining coefficients left 0; run 15 with size
                                        // 0 skips 16 zeros through the two increments below.
                                        if (run != 15) {
                                            break;
                                        }
                                        z2 += run;
                                        z2++;
                                    }
                                    // The prediction is updated only after the block is complete,
                                    // so a rewound block reuses the old prediction when it is
                                    // decoded again.
                                    this.dcPred[mcuIdx] = block[0];
                                    pa = 0;
                                } else {
                                    this.readPos -= savedLeft - this.readLeft;
                                    this.readLeft = savedLeft;
                                    this.bitBuf = savedBits;
                                    this.bitCnt = savedCnt;
                                    pa = s2;
                                }
                            }
                        }
                        // -2 from running out of bits makes decode return readLeft; -1 from an
                        // unknown code is returned as is.
                        if (pa != 0) {
                            result = pa;
                            continue mainLoop;
                        }
                        // Within the MCU row, the MCU column is compDone/(h*v), and the block's
                        // raster index inside that MCU is compDone%(h*v). With h=v=2 and compDone
                        // 5, the block is in MCU 1 at index 1, block column 3, block row 0.
                        int mcuX = this.compDone[mcuIdx] / (this.vFactor[mcuIdx] * this.hFactor[mcuIdx]);
                        int blkInMcu = this.compDone[mcuIdx] % (this.vFactor[mcuIdx] * this.hFactor[mcuIdx]);
                        int bw = (this.hFactor[mcuIdx] * mcuX) + (blkInMcu % this.hFactor[mcuIdx]);
                        // Blocks past the component's width are padding: they are decoded to keep
                        // the bit stream in step but are not stored.
                        if (bw < this.compBlocksW[mcuIdx]) {
                            if (this.scaleShift == 0) {
                                // Byte offset of the block in the MCU-row plane: 8*bw columns plus
                                // 8 rows for each block row, with each row compBlocksW*8 wide.
                                int off = (bw + (((blkInMcu / this.hFactor[mcuIdx]) * this.compBlocksW[mcuIdx]) << 3)) << 3;
                                idctBlock(mcuIdx, block, this.planes[mcuIdx], off, this.compBlocksW[mcuIdx] << 3);
                            } else {
                                // In the single-MCU plane, each block row is hFactor*64 bytes down
                                // and each block column is 8 bytes across.
                                int off = ((blkInMcu / this.hFactor[mcuIdx]) * (this.hFactor[mcuIdx] << 6)) + ((blkInMcu % this.hFactor[mcuIdx]) << 3);
                                idctBlock(mcuIdx, block, this.planes[mcuIdx], off, this.hFactor[mcuIdx] << 3);
                            }
                        }
                        this.compDone[mcuIdx]++;
                        this.blocksLeft--;
                        // When blocksLeft reaches a multiple of blocksPerGroup, a whole MCU has
                        // been decoded (every block, in a single-component scan), so scaled mode
                        // converts it and keeps one pixel in each 2^scaleShift along x and y.
                        if (this.blocksLeft % this.blocksPerGroup == 0 && this.scaleShift != 0) {
                            // copy the finished MCU into the scaled output
                            convert(true);
                            // flushPos was set by convert to the MCU's top-left image pixel, from
                            // which its output position follows by shifting.
                            int px = this.flushPos % this.width;
                            int py = this.flushPos / this.width;
                            int dx = px >> this.scaleShift;
                            int dy = py >> this.scaleShift;
                            int dst = (dy * this.outWidth) + dx;
                            int src = 0;
                            // Rows falling below outHeight are cut off; the source row steps by
                            // whole MCU rows scaled by the shift, skipping the rows in between.
                            for (int sy = 0; sy < ((this.maxV << 3) >> this.scaleShift) && sy + dy < this.outHeight; sy++) {
                                for (int sx2 = 0; sx2 < (this.rowPixels >> this.scaleShift); sx2++) {
                                    this.pixels[dst + sx2] = this.mcuBuffer[src + (sx2 << this.scaleShift)];
                                }
                                dst += this.outWidth;
                                src += (this.maxH << 3) << this.scaleShift;
                            }
                            this.flushPos = -1;
                        }
                        // A finished MCU row at full scale is converted in one pass straight into
                        // pixels.
                        if (this.blocksLeft == 0) {
                            if (this.scaleShift == 0) {
                                convert(false);
                            }
                            this.mcuRow++;
                            // Interleaved scans end after paddedHeight/(8*maxV) MCU rows. A
                            // single-component scan ends after the component's own height in
                            // blocks, so vFactor 1 with maxV 2 on height 100 gives (50+7)>>3 = 7
                            // rows.
                            if ((this.compCount > 1 && this.mcuRow >= this.paddedHeight / (8 * this.maxV))
                                    || (this.compCount == 1 && this.mcuRow >= (((this.vFactor[mcuIdx] * this.height) + this.maxV - 1) / this.maxV + 7) >> 3)) {
                                this.state = 2;
                                result = 0;
                                continue mainLoop;
                            }
                            // Resets the block counts for the next MCU row.
                            setupBlocks();
                        }
                        this.mcuBlockIdx++;
                        // An interleaved scan moves to the next component after its
                        // hFactor*vFactor blocks; a single-component scan advances on every block.
                        // A full cycle through the components counts toward the restart interval.
                        if (this.mcuBlockIdx >= this.vFactor[mcuIdx] * this.hFactor[mcuIdx] || this.compCount == 1) {
                            this.mcuBlockIdx = 0;
                            this.scanIdx++;
                            if (this.scanIdx >= this.compCount) {
                                this.scanIdx = 0;
                                this.restartCount++;
                            }
                        }
                    } while (this.restartCount != this.restartInterval || this.restartInterval <= 0);
                    // After an interval, the DC predictions and bit reservoir are cleared, and any
                    // padding bits left before the restart marker are dropped with them.
                    this.restartCount = 0;
                    resetComponents();
                    this.state = 5;
                    result = 0;
                    continue;
                }
                case 5:
                    // look for the next restart marker
                    while (this.state == 5) {
                        if (this.readLeft < 2) {
                            return this.readLeft;
                        }
                        // 0xFF followed by 0 is stuffed data; any other code after 0xFF is a
                        // marker.
                        if ((this.data[this.readPos] & 255) == 255 && this.data[this.readPos + 1] != 0) {
                            // Codes 208..215 are the restart markers; decoding resumes in state 4
                            // just after the marker.
                            if ((this.data[this.readPos + 1] & 255) >= 208 && (this.data[this.readPos + 1] & 255) <= 215) {
                                this.state = 4;
                                this.readPos += 2;
                                this.readLeft -= 2;
                                continue;
                            }
                            // Any other marker is left unconsumed, so the marker search in state 2
                            // handles it.
                            this.state = 2;
                            continue;
                        }
                        this.readPos++;
                        this.readLeft--;
                    }
                    continue;
                case 6:
                    return 0;
                default:
                    continue;
            }
        }
        // -2 means a segment was incomplete, so the caller is told how many bytes remain instead.
        return result == -2 ? this.readLeft : result;
    }

    /**
     * Prepares the counts for one MCU row. A single-component scan counts the component's own
     * block columns one at a time. An interleaved scan counts blocks per MCU times MCUs per row:
     * 4:2:0 sampling (Y 2x2, Cb and Cr 1x1) at width 100 gives 6*7=42.
     */
    private void setupBlocks() {
        if (this.compCount == 1) {
            int mcuIdx = this.scanOrder[this.scanIdx];
            this.blocksLeft = (((((this.width * this.hFactor[mcuIdx]) + this.maxH) - 1) / this.maxH) + 7) / 8;
            this.compDone[this.scanOrder[this.scanIdx]] = 0;
            this.blocksPerGroup = 1;
            return;
        }
        this.blocksLeft = 0;
        for (int i = 0; i < this.compCount; i++) {
            this.blocksLeft += this.vFactor[this.scanOrder[i]] * this.hFactor[this.scanOrder[i]];
            this.compDone[this.scanOrder[i]] = 0;
        }
        this.blocksPerGroup = this.blocksLeft;
        this.blocksLeft *= this.paddedWidth / (8 * this.maxH);
    }

    /**
     * Converts planes to RGB, with bufferMode true writing one MCU into mcuBuffer and false
     * writing a full MCU row into pixels. Sample positions are tracked with 11-bit fixed-point
     * accumulators.
     */
    private void convert(boolean bufferMode) {
        int blockH = this.maxV << 3;
        int mcuStartY = blockH * this.mcuRow;
        int[] accY = new int[3];
        int[] stepY = new int[3];
        int[] accX = new int[3];
        int[] stepX = new int[3];
        if (this.numComps == 3 || this.numComps == 1) {
            accY[0] = 0;
            // The step is factor*2048/max, so a component with half the largest factor advances
            // one sample every second pixel (step 1024).
            stepY[0] = (this.vFactor[0] << 11) / this.maxV;
            stepX[0] = (this.hFactor[0] << 11) / this.maxH;
            accY[1] = 0;
            stepY[1] = (this.vFactor[1] << 11) / this.maxV;
            stepX[1] = (this.hFactor[1] << 11) / this.maxH;
            accY[2] = 0;
            stepY[2] = (this.vFactor[2] << 11) / this.maxV;
            stepX[2] = (this.hFactor[2] << 11) / this.maxH;
        }
        if (!bufferMode) {
            this.rowPixels = this.width;
        } else {
            // The last MCU of a row (blocksLeft already 0) is only width % (maxH*8) pixels wide,
            // where 0 means a full MCU; width 100 with maxH 2 leaves 4.
            this.rowPixels = this.blocksLeft == 0 ? this.width % (this.maxH << 3) : this.maxH << 3;
            if (this.rowPixels == 0) {
                this.rowPixels = this.maxH << 3;
            }
        }
        // Destination and row start differ by mode: rows of width in pixels, or rows of maxH*8 in
        // mcuBuffer.
        int[] dst = bufferMode ? this.mcuBuffer : this.pixels;
        for (int by = 0; by < blockH; by++) {
            // Rows below the image height are padding and are not written.
            if (mcuStartY + by < this.height && (this.numComps == 3 || this.numComps == 1)) {
                int pos = (mcuStartY + by) * this.width;
                if (bufferMode) {
                    // The MCU's column is paddedWidth minus the MCUs still to go, plus this one,
                    // times the MCU width; with 112 padded pixels and 6 MCUs left after this one,
                    // the column is 112-7*16=0.
                    int imagePos = pos + (this.paddedWidth - (((this.blocksLeft / this.blocksPerGroup) + 1) * this.maxH << 3));
                    if (this.flushPos == -1) {
                        this.flushPos = imagePos;
                    }
                    // Inside mcuBuffer a row starts every maxH*8 pixels.
                    pos = (by * this.maxH) << 3;
                }
                // The plane row for this pixel row is the whole part of the accumulator, times the
                // plane's width in samples.
                int yOff = (accY[0] >> 11) * (bufferMode ? this.hFactor[0] << 3 : this.compBlocksW[0] << 3);
                accY[0] += stepY[0];
                accX[0] = 0;
                int cbOff = (accY[1] >> 11) * (bufferMode ? this.hFactor[1] << 3 : this.compBlocksW[1] << 3);
                accY[1] += stepY[1];
                accX[1] = 0;
                int crOff = (accY[2] >> 11) * (bufferMode ? this.hFactor[2] << 3 : this.compBlocksW[2] << 3);
                accY[2] += stepY[2];
                accX[2] = 0;
                if (this.numComps == 1) {
                    // grey: the one sample is red, green and blue
                    for (int px = 0; px < this.rowPixels; px++) {
                        int yv = this.planes[0][yOff + px] & 255;
                        dst[pos++] = (yv << 16) | (yv << 8) | yv;
                    }
                } else if (this.hFactor[0] == 2 && this.hFactor[1] == 1 && this.hFactor[2] == 1) {
                    // 2x1 horizontal chroma subsampling
                    for (int px = 0; px < this.rowPixels >> 1; px++) {
                        // This path is taken whenever the horizontal factors are 2, 1 and 1;
                        // vertical subsampling is still handled by the row accumulators. Each
                        // chroma pair colours two adjacent Y samples.
                        int yv = this.planes[0][yOff + (px << 1)] & 255;
                        int cb = this.planes[1][cbOff + px] & 255;
                        int cr = this.planes[2][crOff + px] & 255;
                        short rCr = crToRed[cr];
                        short bCb = cbToBlue[cb];
                        cb -= 128;
                        cr -= 128;
                        // The green correction is computed in 11-bit fixed point, with 1024 added
                        // for rounding before the shift.
                        int gDiff = ((cb * 705) + (cr * 1463) + 1024) >> 11;
                        // Adding 256 moves the sum into clampLut's index range.
                        short red = clampLut[yv + rCr + 256];
                        short green = clampLut[yv - gDiff + 256];
                        short blue = clampLut[yv + bCb + 256];
                        dst[pos++] = (red << 16) | (green << 8) | blue;
                        int yv2 = this.planes[0][yOff + (px << 1) + 1] & 255;
                        short red2 = clampLut[yv2 + rCr + 256];
                        short green2 = clampLut[yv2 - gDiff + 256];
                        short blue2 = clampLut[yv2 + bCb + 256];
                        dst[pos++] = (red2 << 16) | (green2 << 8) | blue2;
                    }
                    // Pairs cover rowPixels>>1 twice, so an odd width leaves one pixel at the
                    // row's end; width 101 converts 100 in pairs, and this fills pixel 100 from Y
                    // 100 and chroma 50.
                    if ((this.width & 1) != 0 && this.blocksLeft == 0) {
                        int rpx = this.rowPixels;
                        int yv3 = this.planes[0][yOff + rpx - 1] & 255;
                        int cb3 = this.planes[1][cbOff + ((rpx - 1) >> 1)] & 255;
                        int cr3 = this.planes[2][crOff + ((rpx - 1) >> 1)] & 255;
                        short blue3 = clampLut[yv3 + cbToBlue[cb3] + 256];
                        cb3 -= 128;
                        cr3 -= 128;
                        short green3 = clampLut[yv3 - (((cb3 * 705) + (cr3 * 1463) + 1024) >> 11) + 256];
                        // Adding 128 restores the raw Cr index after the centring done above.
                        dst[pos] = (clampLut[yv3 + crToRed[cr3 + 128] + 256] << 16) | (green3 << 8) | blue3;
                    }
                } else {
                    // any other sampling: each component steps by its own factor
                    for (int px = 0; px < this.rowPixels; px++) {
                        // The whole part of each accumulator selects the sample, so each component
                        // advances at its own fraction of a pixel.
                        int yv = this.planes[0][yOff + (accX[0] >> 11)] & 255;
                        int cb = this.planes[1][cbOff + (accX[1] >> 11)] & 255;
                        int cr = this.planes[2][crOff + (accX[2] >> 11)] & 255;
                        accX[0] += stepX[0];
                        accX[1] += stepX[1];
                        accX[2] += stepX[2];
                        int gDiff = (((cb - 128) * 705) + ((cr - 128) * 1463) + 1024) >> 11;
                        dst[pos++] = (clampLut[yv + crToRed[cr] + 256] << 16) | (clampLut[yv - gDiff + 256] << 8) | clampLut[yv + cbToBlue[cb] + 256];
                    }
                }
            }
        }
    }

    /**
     * Refills bitBuf a byte at a time until more than 24 bits are held. A stuffed 0xFF 0x00 pair
     * yields one 0xFF byte, while a marker or a lone trailing 0xFF stops the refill, so marker
     * bytes never enter the bit stream.
     */
    private void fillBits() {
        while (this.bitCnt <= 24 && this.readLeft > 0) {
            int b = this.data[this.readPos] & 255;
            if (b == 255) {
                // With fewer than two bytes the 0xFF cannot be classified yet, so it is left for a
                // later call.
                if (this.readLeft < 2 || this.data[this.readPos + 1] != 0) {
                    return;
                } else {
                    this.readPos++;
                    this.readLeft--;
                }
            }
            this.readPos++;
            this.readLeft--;
            // The byte goes just below the bits already held; with bitCnt 5 it occupies bits
            // 19..26.
            this.bitBuf |= b << (24 - this.bitCnt);
            this.bitCnt += 8;
        }
    }

    /**
     * Returns the next n bits as an unsigned value, or -2 when the refill cannot supply n bits. On
     * -2, bytes may still have been moved into bitBuf, which the block rewind in decode undoes.
     */
    private int readBits(int n) {
        // Zero is handled apart because Java reduces a shift of 32 to 0, which would return the
        // whole buffer.
        if (n == 0) {
            return 0;
        }
        if (this.bitCnt < n) {
            fillBits();
            if (this.bitCnt < n) {
                return -2;
            }
        }
        // The top n bits of the reservoir are the next n bits of the stream.
        int result = this.bitBuf >>> (32 - n);
        this.bitBuf <<= n;
        this.bitCnt -= n;
        return result;
    }

    /**
     * Decodes one Huffman symbol from slot table. When at least 8 bits are available, one lookup
     * resolves codes of up to 8 bits; with fewer buffered bits, as near a marker or the end of the
     * input, decoding goes bit by bit from length 1.
     */
    private int decodeHuff(int table) {
        if (this.bitCnt < DECODE_BITS) {
            fillBits();
            if (this.bitCnt < DECODE_BITS) {
                return decodeHuffSlow(table, 1);
            }
        }
        // The next 8 bits index the lookup table without being consumed.
        int peek = this.bitBuf >>> 24;
        byte len = this.huffLookup[table][peek];
        if (len <= DECODE_BITS) {
            this.bitBuf <<= len;
            this.bitCnt -= len;
            return this.huffLookup[table][256 + peek] & 255;
        }
        // The prefix starts a longer code; the slow path begins by reading 9 bits.
        return decodeHuffSlow(table, DECODE_BITS + 1);
    }

    /**
     * Reads bits leading bits, then lengthens the code one bit at a time until it is no greater
     * than the maximum code of its length. With codes 0, 10 and 11 for symbols A, B and C, code 11
     * at length 2 gives offset 1 plus (3-2), which is index 2, symbol C.
     */
    private int decodeHuffSlow(int table, int bits) {
        int bits2 = bits - 1;
        int code = readBits(bits);
        if (code >= 0) {
            // bits2 is the current length minus one, the index into the per-length tables.
            while (bits2 < 16 && code > this.huffMaxCode[table][bits2]) {
                bits2++;
                int bit2 = readBits(1);
                if (bit2 < 0) {
                    return bit2;
                }
                code = (code << 1) | bit2;
            }
            // No code of 16 bits or fewer matched, so the data is corrupt.
            if (bits2 >= 16) {
                return -1;
            }
            // The symbol's index is the offset of its length plus the distance from that length's
            // first code.
            return this.huffValues[table][this.huffOffsets[table][bits2] + (code - this.huffMinCode[table][bits2])] & 255;
        }
        return code;
    }

    /**
     * Two-pass integer IDCT: columns are dequantised and transformed into buf, then rows are
     * transformed and written as 8 bytes each to out, stepping stride bytes per row. The results
     * carry 11 fractional bits, removed when each row is written.
     */
    private void idctBlock(int compIdx, short[] block, byte[] out, int off, int stride) {
        int[] buf = new int[64];
        // columns
        for (int i = 0; i < 8; i++) {
            // When every AC coefficient in a column is zero, each output of that column equals its
            // dequantised DC value, so the butterfly is skipped.
            if (block[zigzag[i + 8]] == 0 && block[zigzag[i + 16]] == 0 && block[zigzag[i + 24]] == 0 && block[zigzag[i + 32]] == 0 && block[zigzag[i + 40]] == 0 && block[zigzag[i + 48]] == 0 && block[zigzag[i + 56]] == 0) {
                // block is read through zigzag because coefficients were stored in coded order,
                // while the tables are row-major.
                int val = block[zigzag[i]] * this.quantTables[this.quantIdx[compIdx]][i];
                buf[i] = val;
                buf[i + 8] = val;
                buf[i + 16] = val;
                buf[i + 24] = val;
                buf[i + 32] = val;
                buf[i + 40] = val;
                buf[i + 48] = val;
                buf[i + 56] = val;
            } else {
                buf[i] = block[zigzag[i]] * this.quantTables[this.quantIdx[compIdx]][i];
                buf[i + 8] = block[zigzag[i + 8]] * this.quantTables[this.quantIdx[compIdx]][i + 8];
                buf[i + 16] = block[zigzag[i + 16]] * this.quantTables[this.quantIdx[compIdx]][i + 16];
                buf[i + 24] = block[zigzag[i + 24]] * this.quantTables[this.quantIdx[compIdx]][i + 24];
                buf[i + 32] = block[zigzag[i + 32]] * this.quantTables[this.quantIdx[compIdx]][i + 32];
                buf[i + 40] = block[zigzag[i + 40]] * this.quantTables[this.quantIdx[compIdx]][i + 40];
                buf[i + 48] = block[zigzag[i + 48]] * this.quantTables[this.quantIdx[compIdx]][i + 48];
                buf[i + 56] = block[zigzag[i + 56]] * this.quantTables[this.quantIdx[compIdx]][i + 56];
                int p0 = buf[i];
                int p1 = buf[i + 32];
                int p2 = buf[i + 16] - buf[i + 48];
                int p4 = buf[i + 16] + buf[i + 48];
                int t0 = p0 - p1;
                int t1 = fixMul(p2, 362) - p4;
                int e1 = t0 - t1;
                int e2 = t0 + t1;
                int t2 = p0 + p1;
                int e3 = t2 - p4;
                int e0 = t2 + p4;
                int t0b = buf[i + 40] - buf[i + 24];
                int t1b = buf[i + 8] + buf[i + 56];
                int t2b = buf[i + 24] + buf[i + 40];
                int t3 = t1b + t2b;
                int t4 = fixMul(t1b - t2b, 362);
                int d17 = buf[i + 8] - buf[i + 56];
                int t5 = fixMul(t0b + d17, 196);
                int t0b2 = fixMul(-t0b, 277) - t5;
                int t2c = fixMul(d17, 669) - t5 - t3;
                int t2d = t2c - t4;
                int u0 = t0b2 - t2d;
                buf[i] = e0 + t3;
                buf[i + 8] = e2 + t2c;
                buf[i + 16] = e1 - t2d;
                buf[i + 24] = e3 - u0;
                buf[i + 32] = e3 + u0;
                buf[i + 40] = e1 + t2d;
                buf[i + 48] = e2 - t2c;
                buf[i + 56] = e0 - t3;
            }
        }
        // rows, written out as clamped samples
        for (int i2 = 0; i2 < 64; i2 += 8) {
            if (buf[i2 + 1] == 0 && buf[i2 + 2] == 0 && buf[i2 + 3] == 0 && buf[i2 + 4] == 0 && buf[i2 + 5] == 0 && buf[i2 + 6] == 0 && buf[i2 + 7] == 0) {
                // A row with only its first value nonzero is flat: the value is rounded, its 11
                // fractional bits are dropped, and it is shifted by 128 and by clampLut's 256
                // offset.
                byte val2 = (byte) clampLut[((buf[i2] + 1024) >> 11) + 128 + 256];
                out[off] = val2;
                out[off + 1] = val2;
                out[off + 2] = val2;
                out[off + 3] = val2;
                out[off + 4] = val2;
                out[off + 5] = val2;
                out[off + 6] = val2;
                out[off + 7] = val2;
            } else {
                int p02 = buf[i2];
                int p12 = buf[i2 + 4];
                int p22 = buf[i2 + 2] - buf[i2 + 6];
                int p42 = buf[i2 + 2] + buf[i2 + 6];
                int t02 = p02 - p12;
                int t12 = fixMul(p22, 362) - p42;
                int p11 = t02 - t12;
                int p13 = t02 + t12;
                int t22 = p02 + p12;
                int p14 = t22 - p42;
                int p0c = t22 + p42;
                int t0b3 = buf[i2 + 5] - buf[i2 + 3];
                int t1b2 = buf[i2 + 1] + buf[i2 + 7];
                int t2b2 = buf[i2 + 3] + buf[i2 + 5];
                int t32 = t1b2 + t2b2;
                int t42 = fixMul(t1b2 - t2b2, 362);
                int d17b = buf[i2 + 1] - buf[i2 + 7];
                int t52 = fixMul(t0b3 + d17b, 196);
                int t0b4 = fixMul(-t0b3, 277) - t52;
                int u02 = fixMul(d17b, 669) - t52 - t32;
                int u2 = u02 - t42;
                int u1 = t0b4 - u2;
                // Each output is rounded by adding 1024 before the shift by 11, centred by adding
                // 128, and then passed through clampLut.
                out[off] = (byte) clampLut[((p0c + t32 + 1024) >> 11) + 128 + 256];
                out[off + 1] = (byte) clampLut[((p13 + u02 + 1024) >> 11) + 128 + 256];
                out[off + 2] = (byte) clampLut[((p11 - u2 + 1024) >> 11) + 128 + 256];
                out[off + 3] = (byte) clampLut[((p14 - u1 + 1024) >> 11) + 128 + 256];
                out[off + 4] = (byte) clampLut[((p14 + u1 + 1024) >> 11) + 128 + 256];
                out[off + 5] = (byte) clampLut[((p11 + u2 + 1024) >> 11) + 128 + 256];
                out[off + 6] = (byte) clampLut[((p13 - u02 + 1024) >> 11) + 128 + 256];
                out[off + 7] = (byte) clampLut[((p0c - t32 + 1024) >> 11) + 128 + 256];
            }
            // stride is the destination plane's width, so the next row lands directly below.
            off += stride;
        }
    }

    /**
     * Multiplies a by b/256, dropping a's low 8 bits first so the product stays smaller.
     */
    private static int fixMul(int a, int b) {
        return (a >> 8) * b;
    }

    /**
     * Clears the DC predictions and discards buffered bits; it runs at each frame, each scan and
     * after each restart interval.
     */
    private void resetComponents() {
        for (int i = 0; i < 3; i++) {
            this.dcPred[i] = 0;
        }
        this.bitBuf = 0;
        this.bitCnt = 0;
    }

    /**
     * Loads the shared tables once per process; the method is synchronized, and the null check on
     * clampLut lets later constructors return at once.
     */
    private static synchronized void loadTables() {
        if (clampLut == null) {
            DataInputStream dis = null;
            try {
                // Five tables are read in a fixed order from resource 1: 768 values for clampLut,
                // 256 for crToRed, 256 for cbToBlue, then 64 for zigzag and 64 for aanScale.
                dis = Page.openResource(1);
                clampLut = new short[768];
                crToRed = new short[256];
                cbToBlue = new short[256];
                zigzag = new int[64];
                aanScale = new int[64];
                // tables are stored delta-encoded
                short v = 0;
                // Each stored short is the difference from the previous value, summed from 0:
                // deltas 3, 2 and -1 give 3, 5 and 4.
                for (int i = 0; i < 768; i++) {
                    // The sum is cast to short, so it wraps within the 16-bit range.
                    short s = (short) (v + dis.readShort());
                    v = s;
                    clampLut[i] = s;
                }
                short v2 = 0;
                for (int i2 = 0; i2 < 256; i2++) {
                    short s2 = (short) (v2 + dis.readShort());
                    v2 = s2;
                    crToRed[i2] = s2;
                }
                short v3 = 0;
                for (int i3 = 0; i3 < 256; i3++) {
                    short s3 = (short) (v3 + dis.readShort());
                    v3 = s3;
                    cbToBlue[i3] = s3;
                }
                short v4 = 0;
                for (int i4 = 0; i4 < 64; i4++) {
                    short s4 = (short) (v4 + dis.readShort());
                    v4 = s4;
                    zigzag[i4] = s4;
                }
                short v5 = 0;
                for (int i5 = 0; i5 < 64; i5++) {
                    short s5 = (short) (v5 + dis.readShort());
                    v5 = s5;
                    aanScale[i5] = s5;
                }
            } catch (Throwable th) {
                Page.closeQuietly(dis);
                return;
            }
            Page.closeQuietly(dis);
        }
    }
}
