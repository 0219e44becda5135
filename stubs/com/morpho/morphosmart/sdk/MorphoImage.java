/*
 * Stand-in for the finger image of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK
 * that is not available here), got through TemplateList.getImage(i): the raw sensor image, 8-bit
 * gray, row by row, MorphoDevice.IMAGE_WIDTH x MorphoDevice.IMAGE_HEIGHT (256 x 400 = 102400 bytes).
 */
package com.morpho.morphosmart.sdk;

public class MorphoImage {

    private final byte[] image;

    MorphoImage(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
