/*
 * Own helper of the text-recognition stand-ins in stubs/ (ML Kit com.google.mlkit.vision.text and
 * Mobile Vision com.google.android.gms.vision.text); it stands in for no library class. It hands an
 * image on to Debian's tesseract command (apt package tesseract-ocr): the image is written to a temp
 * PNG, `tesseract <png> stdout tsv` is run, and the word rows of its TSV (level 5: block, paragraph and
 * line numbers, box, text) are grouped into blocks of lines of words. A block's corner points follow
 * the slant of its lines: the mean slope of the word centres along each line gives the angle, and the
 * corners are those of the smallest rectangle at that angle holding all of the block's word boxes.
 */
package standin.vision;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OcrEngine {

    public static final class Word {
        public final int left, top, right, bottom;
        public final String text;

        Word(int left, int top, int right, int bottom, String text) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.text = text;
        }
    }

    public static final class Line {
        public final List<Word> words = new ArrayList<>();
        public int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;

        void add(Word w) {
            words.add(w);
            left = Math.min(left, w.left);
            top = Math.min(top, w.top);
            right = Math.max(right, w.right);
            bottom = Math.max(bottom, w.bottom);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Word w : words) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(w.text);
            }
            return sb.toString();
        }
    }

    public static final class Block {
        public final List<Line> lines = new ArrayList<>();
        public int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        /** x0, y0, ... x3, y3: top-left, top-right, bottom-right, bottom-left. */
        public int[] corners;

        void add(Line l) {
            lines.add(l);
            left = Math.min(left, l.left);
            top = Math.min(top, l.top);
            right = Math.max(right, l.right);
            bottom = Math.max(bottom, l.bottom);
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Line l : lines) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(l.text());
            }
            return sb.toString();
        }
    }

    private OcrEngine() {
    }

    /** Reads the text of an 8-bit gray (or BGR) image. */
    public static List<Block> read(Mat image) throws IOException, InterruptedException {
        GrayImages.loadOpenCv();
        File png = File.createTempFile("ocr", ".png");
        try {
            if (!Imgcodecs.imwrite(png.getAbsolutePath(), image)) {
                throw new IOException("cannot write " + png);
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // tesseract's OpenMP threads spin against each other on a shared machine (a second
            // becomes a minute); one thread a run is fast
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String tsv;
            try (InputStream in = process.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                tsv = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    static List<Block> parse(String tsv) {
        Map<String, Block> blocks = new LinkedHashMap<>();
        Map<String, Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            // level page block par line word left top width height conf text
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) {
                continue;
            }
            String blockKey = c[1] + "/" + c[2];
            String lineKey = blockKey + "/" + c[3] + "/" + c[4];
            int left = Integer.parseInt(c[6]);
            int top = Integer.parseInt(c[7]);
            Word word = new Word(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]), c[11].trim());
            Line line = lines.get(lineKey);
            if (line == null) {
                line = new Line();
                lines.put(lineKey, line);
                Block block = blocks.get(blockKey);
                if (block == null) {
                    block = new Block();
                    blocks.put(blockKey, block);
                }
                block.lines.add(line);
            }
            line.add(word);
        }
        List<Block> result = new ArrayList<>();
        for (Block b : blocks.values()) {
            List<Line> filled = new ArrayList<>(b.lines);
            b.lines.clear();
            for (Line l : filled) {
                b.add(l);
            }
            b.corners = corners(b);
            result.add(b);
        }
        return result;
    }

    private static int[] corners(Block b) {
        // weighted mean slope of the word centres along each line of two or more words
        double slopeSum = 0, weight = 0;
        for (Line l : b.lines) {
            int n = l.words.size();
            if (n < 2) {
                continue;
            }
            double mx = 0, my = 0;
            for (Word w : l.words) {
                mx += (w.left + w.right) / 2.0;
                my += (w.top + w.bottom) / 2.0;
            }
            mx /= n;
            my /= n;
            double sxy = 0, sxx = 0;
            for (Word w : l.words) {
                double dx = (w.left + w.right) / 2.0 - mx;
                sxy += dx * ((w.top + w.bottom) / 2.0 - my);
                sxx += dx * dx;
            }
            if (sxx > 0) {
                slopeSum += (sxy / sxx) * (n - 1);
                weight += n - 1;
            }
        }
        double angle = weight > 0 ? Math.atan(slopeSum / weight) : 0;
        double ux = Math.cos(angle), uy = Math.sin(angle);
        double vx = -uy, vy = ux;
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        for (Line l : b.lines) {
            for (Word w : l.words) {
                int[] xs = {w.left, w.right, w.right, w.left};
                int[] ys = {w.top, w.top, w.bottom, w.bottom};
                for (int i = 0; i < 4; i++) {
                    double u = xs[i] * ux + ys[i] * uy;
                    double v = xs[i] * vx + ys[i] * vy;
                    minU = Math.min(minU, u);
                    maxU = Math.max(maxU, u);
                    minV = Math.min(minV, v);
                    maxV = Math.max(maxV, v);
                }
            }
        }
        double[][] uv = {{minU, minV}, {maxU, minV}, {maxU, maxV}, {minU, maxV}};
        int[] corners = new int[8];
        for (int i = 0; i < 4; i++) {
            corners[2 * i] = (int) Math.round(uv[i][0] * ux + uv[i][1] * vx);
            corners[2 * i + 1] = (int) Math.round(uv[i][0] * uy + uv[i][1] * vy);
        }
        return corners;
    }
}
