/*
 * Stand-in for ftrWsqAndroidHelper of the Futronic SDK (Futronic FS80/FS88 USB fingerprint scanners;
 * a device SDK that is not available here): turns a raw scanner image into a compressed one.
 * This stand-in does not write WSQ (wavelet) data. It writes the bytes "RAWZ", then width, height
 * and mDPI (4-byte big-endian ints) and the bit rate (4-byte float), then the gray pixels packed
 * with java.util.zip.Deflater. ConvertRawToWsq needs an open scanner's handle (Scanner.GetDeviceHandle)
 * and answers false when the raw image is short or the result does not fit in the output array.
 */
package com.futronictech;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class ftrWsqAndroidHelper {

    public int mDPI = 500;
    public int mWSQ_size = 0;

    public boolean ConvertRawToWsq(long deviceHandle, int width, int height, float bitRate, byte[] raw, byte[] out) {
        mWSQ_size = 0;
        if (deviceHandle == 0 || raw == null || out == null || width <= 0 || height <= 0 || raw.length < width * height) {
            return false;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw, 0, width * height);
        deflater.finish();
        byte[] packed = new byte[width * height + 64];
        int packedSize = 0;
        while (!deflater.finished() && packedSize < packed.length) {
            packedSize += deflater.deflate(packed, packedSize, packed.length - packedSize);
        }
        boolean complete = deflater.finished();
        deflater.end();
        int size = 20 + packedSize;
        if (!complete || size > out.length) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(out, 0, 20);
        header.put(new byte[] {'R', 'A', 'W', 'Z'}).putInt(width).putInt(height).putInt(mDPI).putFloat(bitRate);
        System.arraycopy(packed, 0, out, 20, packedSize);
        mWSQ_size = size;
        return true;
    }
}
