/*
 * Stand-in for the template of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that
 * is not available here), got through TemplateList.getTemplate(i). This stand-in extracts no minutiae:
 * its data is a coarse map of the finger image, the mean gray of each 16x16 block, row by row
 * (16 x 25 bytes for the 256x400 image), preceded by the map's width and height as one byte each.
 */
package com.morpho.morphosmart.sdk;

public class Template {

    private static final int BLOCK = 16;

    private final byte[] data;

    Template(byte[] gray, int width, int height) {
        int cols = width / BLOCK;
        int rows = height / BLOCK;
        data = new byte[2 + cols * rows];
        data[0] = (byte) cols;
        data[1] = (byte) rows;
        for (int by = 0; by < rows; by++) {
            for (int bx = 0; bx < cols; bx++) {
                int sum = 0;
                for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                    for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                        sum += gray[y * width + x] & 0xFF;
                    }
                }
                data[2 + by * cols + bx] = (byte) (sum / (BLOCK * BLOCK));
            }
        }
    }

    public byte[] getData() {
        return data.clone();
    }
}
