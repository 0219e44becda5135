package com.fenmevia.testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.fenmevia.stubserver.ServerSettings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Test images of an ID card (880x560, upright): a light (not glaring) card with a title and printed
 * fields (SURNAME ERIKSSON on the line at y 90..145, x 328..520), in their place optionally a PDF417
 * barcode (written by zxing) in its upper part and a machine-readable zone in a large monospace
 * font along its bottom, and the camera frames that film it (run with GraphicsMode NATIVE).
 */
public final class IdCards {

    /** AAMVA element lines of a California driving licence, as its back's PDF417 holds them. */
    public static final String AAMVA = "@\nANSI 636014080102DL00410288ZC03290024DL\nDAQD1234567\nDCSSMITH\nDACJOHN\n"
            + "DBB01151990\nDBA01152030\nDBC1\nDAGMAIN STREET 1\nDAISACRAMENTO\nDAJCA\nDAK95814\n";
    /** A valid three-line ID-card MRZ (TD1, check digits by ICAO 9303). */
    public static final String TD1 = "I<UTOAB12345671<<<<<<<<<<<<<<<\n"
            + "7408122F3004157UTO<<<<<<<<<<<4\n"
            + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<";

    private IdCards() {
    }

    /** Server data for a USA residence permit whose back holds a PDF417 barcode and a TD1 MRZ (login "routing_user"). */
    public static void addResidencePermitBack(ServerSettings settings) {
        settings.loginId = "routing_user";
        settings.ocrLayouts.add(ServerSettings.layout("USA_RP_Back", "USA", "USA", "RP", "ID_BACK", "", "5101", 880, 560,
                "MRZData", "", 20, 350, 860, 550));
        settings.companyTemplates.add(new String[]{"6101", "BARCODE", "USA", "", "RP", "ID_BACK", "PDF_417"});
        settings.xsltRows.add(new String[]{"AAMVA_RP", "ANSI", settings.xsltRows.get(0)[2], "N", "RP", "USA", "", "ID_BACK"});
    }

    /** The card; barcode and mrz may be null. The MRZ fills the bottom third of the card. */
    public static Bitmap card(String barcode, String mrz) {
        Bitmap card = Bitmap.createBitmap(880, 560, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(card);
        int paper = Color.rgb(232, 228, 216);
        c.drawColor(paper);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        p.setTextSize(34);
        c.drawText("IDENTITY CARD", 40, 52, p);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(40);
        if (barcode == null) {
            String[] fields = {"SURNAME     ERIKSSON", "GIVEN NAMES ANNA MARIA", "BORN 12.08.1974  SEX F", "NATIONALITY UTOPIAN"};
            for (int i = 0; i < (mrz == null ? 4 : 2); i++) c.drawText(fields[i], 40, 130 + 60 * i, p);
        }
        if (mrz == null) {
            c.drawText("DOCUMENT    AB1234567", 40, 430, p);
            c.drawText("EXPIRES     15.04.2030", 40, 500, p);
        }
        if (barcode != null) {
            try {
                BitMatrix m = new MultiFormatWriter().encode(barcode, BarcodeFormat.PDF_417, 800, mrz == null ? 300 : 250);
                int[] px = new int[m.getWidth() * m.getHeight()];
                for (int y = 0; y < m.getHeight(); y++)
                    for (int x = 0; x < m.getWidth(); x++)
                        px[y * m.getWidth() + x] = m.get(x, y) ? Color.rgb(125, 125, 125) : paper;
                Bitmap code = Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
                c.drawBitmap(code, 440 - code.getWidth() / 2f, 75, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (mrz != null) {
            p.setTextSize(44);
            String[] lines = mrz.split("\n");
            float step = 195f / lines.length;
            for (int i = 0; i < lines.length; i++) {
                c.drawText(lines[i], 40, 355 + step * i + step * 0.72f, p);
            }
        }
        return card;
    }

    /** A 1280x960 sensor frame, the camera turned 90 degrees from the screen, the card in the guide on a dark table. */
    public static Bitmap turnedFrame(Bitmap card) {
        return turnedFrame(card, 1f);
    }

    /** As turnedFrame(card), the card scaled (about its centre, the frame's centre) to fit a smaller guide. */
    public static Bitmap turnedFrame(Bitmap card, float scale) {
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        turn.postScale(scale, scale);
        Bitmap turned = Bitmap.createBitmap(card, 0, 0, card.getWidth(), card.getHeight(), turn, true);
        Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.drawColor(Color.rgb(10, 10, 10));
        c.drawBitmap(turned, (1280 - turned.getWidth()) / 2f, (960 - turned.getHeight()) / 2f, null);
        return frame;
    }

    /** A 1280x960 sensor frame filming the card upright (the screen held landscape), scaled, centred on a dark table. */
    public static Bitmap uprightFrame(Bitmap card, float scale) {
        Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        c.drawColor(Color.rgb(10, 10, 10));
        Bitmap scaled = Bitmap.createScaledBitmap(card, Math.round(card.getWidth() * scale), Math.round(card.getHeight() * scale), true);
        c.drawBitmap(scaled, (1280 - scaled.getWidth()) / 2f, (960 - scaled.getHeight()) / 2f, null);
        return frame;
    }

    /**
     * A width x height image of the card seen at a slant: drawn into the quadrilateral quad (x, y of
     * its top left, top right, bottom right and bottom left corners) on a gray table.
     */
    public static Bitmap slantedView(Bitmap card, int width, int height, float[] quad) {
        Matrix warp = new Matrix();
        warp.setPolyToPoly(new float[]{0, 0, card.getWidth(), 0, card.getWidth(), card.getHeight(), 0, card.getHeight()}, 0, quad, 0, 4);
        Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(view);
        c.drawColor(Color.rgb(70, 70, 70));
        c.drawBitmap(card, warp, new Paint(Paint.FILTER_BITMAP_FLAG));
        return view;
    }

    /** The bitmap turned by degrees (clockwise). */
    public static Bitmap turned(Bitmap b, float degrees) {
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), turn, true);
    }

    /** The bitmap as NV21 bytes (camera preview format). */
    public static byte[] nv21(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight(), uv = w * h;
        int[] argb = new int[w * h];
        b.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int px = argb[j * w + i], r = px >> 16 & 255, g = px >> 8 & 255, bl = px & 255;
                out[j * w + i] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    out[uv++] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[uv++] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
