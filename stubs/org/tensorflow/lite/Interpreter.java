/*
 * Stand-in for org.tensorflow.lite.Interpreter (TensorFlow Lite; its natives exist only for Android).
 *
 * Model: the bytes of the buffer from 0 to its limit (callers pass a buffer they have just filled).
 * Empty bytes are refused (IllegalArgumentException), as a model that cannot be read. Bytes that parse
 * as a TensorFlow Lite flatbuffer ("TFL3" at offset 4) give the number of inputs of their first
 * subgraph and the type of its first input (8-bit or float); any other bytes (placeholder models, a
 * bare "TFL3" header) count as a model of one input.
 *
 * Input: each input is a ByteBuffer of RGB pixels, three values a pixel. The values are float32 when the
 * model says so or, for other model bytes, when the buffer holds whole floats that all lie in [-1, 1]
 * (the callers' normalised packing), mapped back to 0..255 by (v + 1) * 127.5; otherwise they are
 * unsigned bytes.
 *
 * Output, by the one rule for each shape the callers read:
 * - a classifier (one output float[1][n]): the score of class 0 is the share of input pixels (over all
 *   inputs) that are coloured, i.e. whose largest and smallest channel differ by 32 or more; the other
 *   classes share the rest equally. A gray (printed, re-shot) image scores 0, a colour one up to 1.
 * - a detector (outputs 0: float[1][N][4] boxes, 1: float[1][N] classes, 2: float[1][N] scores,
 *   3: float[1] count, the square input image): the objects are the 4-connected regions of pixels whose
 *   gray ((r + g + b) / 3) is at least 32 above the image's mean gray, regions under 0.5% of the image
 *   dropped, largest first, at most N. Each gives its box as ymin, xmin, ymax, xmax in 0..1 of the
 *   image side, class 0, and as score the share of its box the region fills (a solid upright card
 *   scores near 1). The count is the number of objects; unused rows are 0.
 *
 * The work runs on the caller's thread; thread counts are taken and change nothing.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    private static final int TYPE_UNKNOWN = -1, TYPE_FLOAT32 = 0, TYPE_UINT8 = 3, TYPE_INT8 = 9;

    private final int inputCount;
    private final int inputType;
    private boolean closed;

    public static class Options {

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model) {
        this(model, new Options());
    }

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer m = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        m.position(0);
        if (m.limit() == 0) {
            throw new IllegalArgumentException("The model is empty");
        }
        int count = 1;
        int type = TYPE_UNKNOWN;
        if (m.limit() >= 8 && m.get(4) == 'T' && m.get(5) == 'F' && m.get(6) == 'L' && m.get(7) == '3') {
            try {
                int root = m.getInt(0);
                int subgraph = element(m, ref(m, root, 2), 0);
                int inputs = ref(m, subgraph, 1);
                int n = m.getInt(inputs);
                int tensor = element(m, ref(m, subgraph, 0), m.getInt(inputs + 4));
                int typeAt = fieldOffset(m, tensor, 1);
                int t = typeAt == 0 ? TYPE_FLOAT32 : m.get(tensor + typeAt);
                if (n >= 1 && (t == TYPE_FLOAT32 || t == TYPE_UINT8 || t == TYPE_INT8)) {
                    count = n;
                    type = t;
                }
            } catch (RuntimeException e) {
                // not a complete flatbuffer: a model of one input
            }
        }
        inputCount = count;
        inputType = type;
    }

    private static int fieldOffset(ByteBuffer m, int table, int field) {
        int vtable = table - m.getInt(table);
        int slot = 4 + 2 * field;
        return slot < (m.getShort(vtable) & 0xFFFF) ? m.getShort(vtable + slot) & 0xFFFF : 0;
    }

    private static int ref(ByteBuffer m, int table, int field) {
        int at = table + fieldOffset(m, table, field);
        if (at == table) {
            throw new IllegalArgumentException("missing field " + field);
        }
        return at + m.getInt(at);
    }

    private static int element(ByteBuffer m, int vector, int index) {
        if (index < 0 || index >= m.getInt(vector)) {
            throw new IndexOutOfBoundsException("element " + index);
        }
        int at = vector + 4 + 4 * index;
        return at + m.getInt(at);
    }

    public void setNumThreads(int numThreads) {
    }

    public int getInputTensorCount() {
        return inputCount;
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("The interpreter is closed");
        }
        List<int[]> images = new ArrayList<>();
        for (Object input : inputs) {
            if (!(input instanceof ByteBuffer)) {
                throw new IllegalArgumentException("Inputs must be ByteBuffers of RGB pixels");
            }
            images.add(rgb((ByteBuffer) input));
        }
        if (outputs.size() == 1 && outputs.get(0) instanceof float[][]) {
            classify(images, (float[][]) outputs.get(0));
        } else if (outputs.get(0) instanceof float[][][] && outputs.get(1) instanceof float[][]
                && outputs.get(2) instanceof float[][] && outputs.get(3) instanceof float[]) {
            detect(images.get(0), (float[][][]) outputs.get(0), (float[][]) outputs.get(1),
                    (float[][]) outputs.get(2), (float[]) outputs.get(3));
        } else {
            throw new IllegalArgumentException("Output shapes not handled by this stand-in");
        }
    }

    /** The input's values as 0..255 ints, three a pixel. */
    private int[] rgb(ByteBuffer input) {
        ByteBuffer b = input.duplicate().order(input.order());
        b.position(0);
        boolean floats;
        if (inputType == TYPE_UINT8 || inputType == TYPE_INT8) {
            floats = false;
        } else if (inputType == TYPE_UNKNOWN) {
            floats = b.limit() % 12 == 0;
            FloatBuffer f = b.asFloatBuffer();
            for (int i = 0; floats && i < f.limit(); i++) {
                float v = f.get(i);
                floats = v >= -1f && v <= 1f;
            }
        } else {
            floats = true;
        }
        int[] values;
        if (floats) {
            FloatBuffer f = b.asFloatBuffer();
            values = new int[f.limit()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Math.max(0, Math.min(255, Math.round((f.get(i) + 1f) * 127.5f)));
            }
        } else {
            values = new int[b.limit()];
            for (int i = 0; i < values.length; i++) {
                values[i] = inputType == TYPE_INT8 ? b.get(i) + 128 : b.get(i) & 0xFF;
            }
        }
        return values;
    }

    private static void classify(List<int[]> images, float[][] output) {
        int coloured = 0, pixels = 0;
        for (int[] v : images) {
            for (int i = 0; i + 2 < v.length; i += 3) {
                int max = Math.max(v[i], Math.max(v[i + 1], v[i + 2]));
                int min = Math.min(v[i], Math.min(v[i + 1], v[i + 2]));
                if (max - min >= 32) {
                    coloured++;
                }
                pixels++;
            }
        }
        float score = pixels == 0 ? 0f : (float) coloured / pixels;
        int n = output[0].length;
        output[0][0] = score;
        for (int c = 1; c < n; c++) {
            output[0][c] = (1f - score) / (n - 1);
        }
    }

    private static void detect(int[] v, float[][][] boxes, float[][] classes, float[][] scores, float[] count) {
        int pixels = v.length / 3;
        int side = (int) Math.round(Math.sqrt(pixels));
        if (side * side != pixels) {
            throw new IllegalArgumentException("The detector input is not a square RGB image");
        }
        int[] gray = new int[pixels];
        long sum = 0;
        for (int p = 0; p < pixels; p++) {
            gray[p] = (v[3 * p] + v[3 * p + 1] + v[3 * p + 2]) / 3;
            sum += gray[p];
        }
        int threshold = (int) (sum / pixels) + 32;
        int[] label = new int[pixels];
        int[] stack = new int[pixels];
        List<int[]> regions = new ArrayList<>(); // area, left, top, right, bottom
        for (int start = 0; start < pixels; start++) {
            if (label[start] != 0 || gray[start] < threshold) {
                continue;
            }
            int id = regions.size() + 1;
            int[] r = {0, side, side, -1, -1};
            int top = 0;
            stack[top++] = start;
            label[start] = id;
            while (top > 0) {
                int p = stack[--top];
                int x = p % side, y = p / side;
                r[0]++;
                r[1] = Math.min(r[1], x);
                r[2] = Math.min(r[2], y);
                r[3] = Math.max(r[3], x);
                r[4] = Math.max(r[4], y);
                int[] next = {x > 0 ? p - 1 : -1, x < side - 1 ? p + 1 : -1, y > 0 ? p - side : -1, y < side - 1 ? p + side : -1};
                for (int q : next) {
                    if (q >= 0 && label[q] == 0 && gray[q] >= threshold) {
                        label[q] = id;
                        stack[top++] = q;
                    }
                }
            }
            regions.add(r);
        }
        List<int[]> kept = new ArrayList<>();
        for (int[] r : regions) {
            if (r[0] >= pixels * 0.005) {
                kept.add(r);
            }
        }
        kept.sort((a, b) -> b[0] - a[0]);
        int rows = boxes[0].length;
        for (int i = 0; i < rows; i++) {
            Arrays.fill(boxes[0][i], 0f);
            classes[0][i] = 0f;
            scores[0][i] = 0f;
        }
        int n = Math.min(rows, kept.size());
        for (int i = 0; i < n; i++) {
            int[] r = kept.get(i);
            boxes[0][i][0] = (float) r[2] / side;
            boxes[0][i][1] = (float) r[1] / side;
            boxes[0][i][2] = (float) (r[4] + 1) / side;
            boxes[0][i][3] = (float) (r[3] + 1) / side;
            scores[0][i] = (float) r[0] / ((r[3] - r[1] + 1) * (r[4] - r[2] + 1));
        }
        count[0] = n;
    }

    public void close() {
        closed = true;
    }
}
