/*
 * Decodes a GIF (87a or 89a) into full frames for GifDecoderView.
 * read takes the whole stream: the logical screen and its global colour table, then each image
 * with its local colour table, LZW data (interlaced rows put back in order) and graphic control
 * extension (delay, transparent colour, disposal). Every frame is composed on the logical screen
 * the way the disposal of the frame before it asks (keep, clear its area, or go back to what was
 * there before it) and kept as an ARGB bitmap. The NETSCAPE2.0 application extension gives the loop
 * count (0: repeat forever).
 * read returns STATUS_OK, STATUS_FORMAT_ERROR when the data is not a GIF or is cut short (the frames
 * decoded before the fault are kept), or STATUS_OPEN_ERROR when there is no stream or it cannot be read.
 */
package com.fenmevia.facedetection;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_CODES = 4096;

    private static final int DISPOSE_NONE = 1;
    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int loopCount = 1;
    private int status = STATUS_OK;

    private byte[] data;
    private int pos;

    private int width;
    private int height;
    private int[] globalColorTable;
    private int backgroundIndex;

    // graphic control of the next image
    private int delay;
    private int disposal;
    private boolean transparency;
    private int transparentIndex;

    // the logical screen and the disposal of the last frame drawn on it
    private int[] screen;
    private int[] beforeLast;
    private int lastDisposal;
    private int lastX, lastY, lastW, lastH;

    public int read(InputStream is) {
        frames.clear();
        delays.clear();
        loopCount = 1;
        if (is == null) {
            status = STATUS_OPEN_ERROR;
            return status;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            data = buffer.toByteArray();
        } catch (IOException e) {
            status = STATUS_OPEN_ERROR;
            return status;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        pos = 0;
        try {
            status = decode() ? STATUS_OK : STATUS_FORMAT_ERROR;
        } catch (IndexOutOfBoundsException e) {
            // the data ends inside a block
            status = STATUS_FORMAT_ERROR;
        }
        data = null;
        screen = null;
        beforeLast = null;
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** How many times the animation plays; 0 means it repeats forever. */
    public int getLoopCount() {
        return loopCount;
    }

    /** Frame i, or null when there is no such frame. */
    public Bitmap getFrame(int i) {
        return i >= 0 && i < frames.size() ? frames.get(i) : null;
    }

    /** Display time of frame i in milliseconds, or -1 when there is no such frame. */
    public int getDelay(int i) {
        return i >= 0 && i < delays.size() ? delays.get(i) : -1;
    }

    private boolean decode() {
        if (data.length < 13 || !new String(data, 0, 6).startsWith("GIF")) {
            return false;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        backgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            globalColorTable = readColorTable(2 << (packed & 0x07));
        }
        if (width <= 0 || height <= 0) {
            return false;
        }
        screen = new int[width * height];
        lastDisposal = 0;
        resetControl();

        while (pos < data.length) {
            int code = readByte();
            if (code == 0x2C) {
                if (!readImage()) {
                    return false;
                }
                resetControl();
            } else if (code == 0x21) {
                readExtension();
            } else if (code == 0x3B) {
                return true;
            } else if (code != 0x00) {
                return false;
            }
        }
        // no trailer: the frames read so far stand
        return !frames.isEmpty();
    }

    private void resetControl() {
        delay = 0;
        disposal = 0;
        transparency = false;
        transparentIndex = 0;
    }

    private void readExtension() {
        int label = readByte();
        if (label == 0xF9) {
            readByte(); // block size (4)
            int packed = readByte();
            disposal = (packed & 0x1C) >> 2;
            transparency = (packed & 0x01) != 0;
            delay = readShort() * 10;
            transparentIndex = readByte();
            skipSubBlocks();
        } else if (label == 0xFF) {
            byte[] block = readSubBlock();
            String id = new String(block, 0, Math.min(block.length, 11));
            if ("NETSCAPE2.0".equals(id) || "ANIMEXTS1.0".equals(id)) {
                byte[] sub;
                while ((sub = readSubBlock()).length > 0) {
                    if (sub[0] == 1 && sub.length >= 3) {
                        loopCount = (sub[1] & 0xFF) | ((sub[2] & 0xFF) << 8);
                    }
                }
            } else {
                skipSubBlocks();
            }
        } else {
            skipSubBlocks();
        }
    }

    private boolean readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        int[] colorTable = globalColorTable;
        if ((packed & 0x80) != 0) {
            colorTable = readColorTable(2 << (packed & 0x07));
        }
        if (colorTable == null) {
            return false;
        }
        int minCodeSize = readByte();
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        byte[] sub;
        while ((sub = readSubBlock()).length > 0) {
            lzw.write(sub, 0, sub.length);
        }
        byte[] indexes = decodeLzw(lzw.toByteArray(), minCodeSize, iw * ih);

        disposeLast();
        if (disposal == DISPOSE_PREVIOUS) {
            beforeLast = screen.clone();
        }
        for (int row = 0; row < ih; row++) {
            int y = iy + (interlaced ? interlacedRow(row, ih) : row);
            if (y < 0 || y >= height) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                if (x < 0 || x >= width) {
                    continue;
                }
                int index = indexes[row * iw + col] & 0xFF;
                if (transparency && index == transparentIndex) {
                    continue;
                }
                screen[y * width + x] = index < colorTable.length ? colorTable[index] : 0;
            }
        }
        frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        lastDisposal = disposal;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        return true;
    }

    /** Applies the disposal of the frame drawn last before the next one is drawn. */
    private void disposeLast() {
        if (lastDisposal == DISPOSE_BACKGROUND) {
            int fill = 0;
            if (!transparency && globalColorTable != null && backgroundIndex < globalColorTable.length) {
                fill = globalColorTable[backgroundIndex];
            }
            for (int y = Math.max(0, lastY); y < Math.min(height, lastY + lastH); y++) {
                Arrays.fill(screen, y * width + Math.max(0, lastX), y * width + Math.min(width, lastX + lastW), fill);
            }
        } else if (lastDisposal == DISPOSE_PREVIOUS && beforeLast != null) {
            System.arraycopy(beforeLast, 0, screen, 0, screen.length);
        }
    }

    /** The image row that the row-th row of interlaced data belongs to (passes 8, 8+4, 4+2, 2+1). */
    private static int interlacedRow(int row, int h) {
        int pass1 = (h + 7) / 8;
        if (row < pass1) {
            return row * 8;
        }
        row -= pass1;
        int pass2 = (h + 3) / 8;
        if (row < pass2) {
            return 4 + row * 8;
        }
        row -= pass2;
        int pass3 = (h + 1) / 4;
        if (row < pass3) {
            return 2 + row * 4;
        }
        row -= pass3;
        return 1 + row * 2;
    }

    /**
     * Variable-width LZW as GIF uses it: codes are read least significant bit first, start at
     * minCodeSize + 1 bits and grow to 12; the clear code resets the table, the end code stops.
     * Pixels the data does not reach stay 0.
     */
    private static byte[] decodeLzw(byte[] in, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        if (minCodeSize < 1 || minCodeSize > 11) {
            return out;
        }
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] firstByte = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clearCode; i++) {
            prefix[i] = -1;
            suffix[i] = (byte) i;
            firstByte[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int nextCode = endCode + 1;
        int previous = -1;
        int bits = 0;
        int bitCount = 0;
        int inPos = 0;
        int outPos = 0;

        while (outPos < pixelCount) {
            while (bitCount < codeSize && inPos < in.length) {
                bits |= (in[inPos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) {
                break;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                nextCode = endCode + 1;
                previous = -1;
                continue;
            }
            if (code == endCode) {
                break;
            }
            int top = 0;
            int current = code;
            if (previous == -1) {
                if (code >= clearCode) {
                    break; // the first code after a clear must be a colour
                }
                out[outPos++] = (byte) code;
                previous = code;
                continue;
            }
            if (code >= nextCode) {
                if (code > nextCode) {
                    break; // not a code the table can have
                }
                // the code being defined now: the previous string plus its own first byte
                stack[top++] = firstByte[previous];
                current = previous;
            }
            while (current >= clearCode) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            stack[top++] = suffix[current];
            byte first = (byte) current;
            if (nextCode < MAX_CODES) {
                prefix[nextCode] = (short) previous;
                suffix[nextCode] = first;
                firstByte[nextCode] = firstByte[previous];
                nextCode++;
                if (nextCode == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            while (top > 0 && outPos < pixelCount) {
                out[outPos++] = stack[--top];
            }
            previous = code;
        }
        return out;
    }

    private int[] readColorTable(int entries) {
        int[] table = new int[256];
        for (int i = 0; i < entries; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    /** One data sub-block; an empty array at the block terminator. */
    private byte[] readSubBlock() {
        int size = readByte();
        byte[] block = Arrays.copyOfRange(data, pos, pos + size);
        if (pos + size > data.length) {
            throw new IndexOutOfBoundsException("sub-block past the end");
        }
        pos += size;
        return block;
    }

    private void skipSubBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }
}
