package com.fenmevia.testsupport;

import java.util.Random;

/** Gray finger images to lay on the fingerprint reader stand-ins (setFingerImage(gray, w, h)). */
public final class FingerImages {

    private FingerImages() {
    }

    /**
     * Slanted ridges of period 8 alternating between gray levels low and high (plus uniform noise
     * of +-noise) over the middle 80% of a w x h sensor, white around it.
     */
    public static byte[] ridges(int w, int h, int low, int high, int noise) {
        byte[] g = new byte[w * h];
        Random r = new Random(7);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            boolean in = x > w / 10 && x < w * 9 / 10 && y > h / 10 && y < h * 9 / 10;
            int v = (x + y / 3) % 8 < 4 ? low : high;
            g[y * w + x] = (byte) (in ? Math.max(0, Math.min(255, v + (noise > 0 ? r.nextInt(2 * noise) - noise : 0))) : 255);
        }
        return g;
    }

    /** A well-printed finger: dark and light ridges with grain. */
    public static byte[] finger(int w, int h) {
        return ridges(w, h, 40, 200, 25);
    }
}
