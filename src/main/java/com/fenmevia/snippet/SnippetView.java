/*
 * Lets the user draw, move, resize and delete rectangular snippets over the displayed image by
 * touch, and keeps them in a static list that every instance shares. onTouchEvent picks a mode on
 * ACTION_DOWN by hit-testing existing snippets and reshapes the working selection on ACTION_MOVE.
 * On ACTION_UP it turns the selection into a new CropEntry through addSnippet and reports it to
 * the listener. A moved or resized snippet is taken out of the list at touch-down and added back
 * as a fresh entry. onDraw paints the selection and every snippet with its icons, and it loads the
 * icon sizes that addSnippet needs for its hit areas.
 */
package com.fenmevia.snippet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.fenmevia.imageprocessing.R;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("AppCompatCustomView")
public class SnippetView extends ImageView {
    private Paint paint;
    /**
     * Static, so every SnippetView shares one list; entries are identified elsewhere by their
     * timestamp.
     */
    public static ArrayList<CropEntry> snippets = new ArrayList<>();
    /**
     * Working rectangle for the gesture in progress; -1 in any coordinate means no selection (see
     * hasSelection), and its corners may be in either order until normalizeRect is applied.
     */
    private Rect selection = new Rect(-1, -1, -1, -1);
    private Bitmap cancelBitmap;
    /**
     * Icon sizes stay zero until onDraw first decodes the bitmaps; addSnippet and
     * createHandleRects size every hit area from them, so a snippet added before the first draw
     * gets zero-sized areas.
     */
    private int cancelWidth;
    private int cancelHeight;
    private Bitmap expandBottomRightBitmap;
    private Bitmap expandTopLeftBitmap;
    private int expandWidth;
    private int expandHeight;
    /**
     * Set on ACTION_DOWN and read again on ACTION_UP to choose which listener callback fires.
     */
    private int dragMode = 0; // 0 = drawing new rectangle, 1 = dragging rectangle, 2 = expand top left, 3 = expand bottom right
    /**
     * Touch position at the start of a move; ACTION_MOVE offsets the original rectangle by the
     * total distance from here rather than adding up per-event deltas.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Entry removed from the list at touch-down; its original rect anchors the move or resize and
     * it is passed to the listener as the previous entry.
     */
    private CropEntry dragSnippet;
    private CropEntry resizeSnippet;
    private SnippetViewListener listener;

    /**
     * Callbacks for touch edits; moved and resized snippets arrive as new CropEntry objects, with
     * the removed entry as the second argument.
     */
    interface SnippetViewListener {
        public void onSizeChanged(int width, int height);
        public void onSnippetAdded(CropEntry snippetAdded);
        public void onSnippetResized(CropEntry snippetAdded, CropEntry previousI);
        public void onSnippetMoved(CropEntry snippetAdded, CropEntry previousI);
        public void onSnippetRemoved(CropEntry snippetRemoved);
    }

    public SnippetView(Context context) {
        super(context);
        initView();
    }

    public SnippetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SnippetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        initPaint();
        setFocusable(true);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The second setColor below replaces this one, so fills use the later semi-transparent
        // colour.
        paint.setColor(Color.parseColor("#55000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setColor(Color.parseColor("#55FFFFFF"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            initPaint();
        }

        // Bitmaps are decoded once, on the first draw, which is also when cancelWidth/Height and
        // expandWidth/Height get their values.
        if (cancelBitmap == null) {
            cancelBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cancelsnippet);
            cancelWidth = cancelBitmap.getWidth();
            cancelHeight = cancelBitmap.getHeight();
        }

        if (expandBottomRightBitmap == null) {
            expandBottomRightBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.expand_bottom_right);
            expandWidth = expandBottomRightBitmap.getWidth();
            expandHeight = expandBottomRightBitmap.getHeight();
        }

        // Its size is never read; the handle boxes for both corners use the bottom-right icon's
        // dimensions.
        if (expandTopLeftBitmap == null) {
            expandTopLeftBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.expand_top_left);
        }

        // Called on every redraw, not only when the size actually changes.
        if(null != listener) {
            listener.onSizeChanged(this.getWidth(), this.getHeight());
        }


        // draw the selection
        if (hasSelection()) {
            // Normalized so that a rectangle dragged up or left still draws with left < right and
            // top < bottom.
            Rect normalizedSelection = normalizeRect(selection);

            // draw selection
            canvas.drawRect(normalizedSelection.left, normalizedSelection.top, normalizedSelection.right, normalizedSelection.bottom, paint);

            // while resizing, draw the resize points too
            if (dragMode == 2 || dragMode == 3) {
                // Index 0 is top-left and index 2 is bottom-right, the order in which
                // createHandleRects adds them.
                ArrayList<Rect> handleRects = createHandleRects(normalizedSelection);
                canvas.drawBitmap(expandTopLeftBitmap, handleRects.get(0).left, handleRects.get(0).top, null);
                canvas.drawBitmap(expandBottomRightBitmap, handleRects.get(2).left, handleRects.get(2).top, null);
            }
        }

        // draw the existing snippets
        Paint textPaint = new Paint();
        textPaint.setARGB(200,254,0,0);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        for (CropEntry snippet : snippets) {
            canvas.drawRect(snippet.rect, paint);
            canvas.drawBitmap(cancelBitmap, snippet.cancelRect.left, snippet.cancelRect.top, null);
            canvas.drawBitmap(expandTopLeftBitmap, snippet.topLeftRect.left, snippet.topLeftRect.top, null);
            canvas.drawBitmap(expandBottomRightBitmap, snippet.bottomRightRect.left, snippet.bottomRightRect.top, null);
            // The label is centred 100 px right of and 25 px below the top-left handle's corner;
            // the empty label set by addSnippet draws nothing.
            canvas.drawText(snippet.label, (snippet.topLeftRect.left + 100), (snippet.topLeftRect.top + 25), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Coordinates are truncated to whole pixels to fit Rect.
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        switch (action) {
            // down - start drag OR clear selection and draw new
            case MotionEvent.ACTION_DOWN: {
                // Starts a new rectangle at the touch point; right and bottom are normally still
                // -1 from clearSelection, so a tap with no ACTION_MOVE leaves hasSelection false
                // and ACTION_UP adds nothing.
                selection.left = touchX;
                selection.top = touchY;
                dragMode = 0;

                // check to see if user selected an existing snippet
                // checks the cancel button first, then the body of the snippet, then the corner handles
                Iterator<SnippetView.CropEntry> iterator = snippets.iterator();
                // Snippets are tested with strict inequalities, so a touch exactly on an edge
                // misses; the first snippet that starts a move or resize ends the scan.
                while (iterator.hasNext() && dragMode == 0) {
                    CropEntry snippet = iterator.next();

                    // The cancel box is tested first, so a tap on the X removes the snippet even
                    // where it overlaps the body; selection right and bottom stay unset, so
                    // ACTION_UP adds nothing.
                    if (touchX > snippet.cancelRect.left && touchY > snippet.cancelRect.top && touchX < snippet.cancelRect.right && touchY < snippet.cancelRect.bottom) {
                        // delete the selected snippet

                        // remove this element from the list
                        iterator.remove();

                        // notify listener
                        if(null != listener) {
                            listener.onSnippetRemoved(snippet);
                        }

                    }
                    // is it dragging/moving the full rectangle?
                    else if (touchX > snippet.rect.left && touchY > snippet.rect.top && touchX < snippet.rect.right && touchY < snippet.rect.bottom) {
                        // make the selection equal to this selected element's rectangle
                        selection = snippet.rect;
                        // The body is checked before the handles, and each handle is centred on a
                        // corner, so a touch on a handle's inner quarter moves the snippet; only
                        // the outer part of a handle starts a resize.
                        dragStartX = touchX;
                        dragStartY = touchY;
                        dragSnippet = snippet;
                        // The entry leaves the list here and ACTION_UP adds it back as a new
                        // CropEntry with a new timestamp; a tap without movement re-adds the same
                        // rectangle and reports it as moved.
                        dragMode = 1;

                        // remove this element from the list
                        iterator.remove();
                    }
                    // is it resizing the top left corner?
                    else if (touchX > snippet.topLeftRect.left && touchY > snippet.topLeftRect.top && touchX < snippet.topLeftRect.right && touchY < snippet.topLeftRect.bottom) {
                        // resize the top left corner
                        selection = snippet.rect; // make the selection equal to this selected element's rectangle
                        // resizeSnippet.rect supplies the fixed opposite corner while ACTION_MOVE
                        // replaces selection with new Rects.
                        resizeSnippet = snippet;
                        dragMode = 2;

                        // remove this element from the list
                        iterator.remove();
                    }
                    // is it resizing the bottom right corner?
                    else if (touchX > snippet.bottomRightRect.left && touchY > snippet.bottomRightRect.top && touchX < snippet.bottomRightRect.right && touchY < snippet.bottomRightRect.bottom) {
                        // resize the bottom right corner
                        selection = snippet.rect; // make the selection equal to this selected element's rectangle
                        resizeSnippet = snippet;
                        // Mode 3 keeps the top-left corner fixed instead; see ACTION_MOVE.
                        dragMode = 3;

                        // remove this element from the list
                        iterator.remove();
                    }
                }
                break;
            }

            // cancel - put back the snippet taken out at touch-down and drop the selection
            case MotionEvent.ACTION_CANCEL: {
                if (dragMode == 1) {
                    snippets.add(dragSnippet);
                } else if (dragMode == 2 || dragMode == 3) {
                    snippets.add(resizeSnippet);
                }
                clearSelection();
                break;
            }

            // up - commit draw
            case MotionEvent.ACTION_UP: {
                // False after a tap that never moved and after a cancel tap, because selection
                // right and bottom are still -1.
                if (hasSelection()) {
                    // we have a selection. add this to the array of snippets
                    CropEntry newO = addSnippet(selection);
                    // Back to the -1 sentinel so onDraw stops painting the working selection and
                    // the next gesture starts fresh.
                    clearSelection();

                    // notify listener of the moved, resized or newly added snippet
                    if (null != listener) {
                        // dragMode still holds the mode chosen at ACTION_DOWN, so it tells which
                        // kind of edit just finished.
                        if (dragMode == 1) {
                            // we were moving. fire listener
                            listener.onSnippetMoved(newO, dragSnippet);
                        }
                        else if (dragMode == 2 || dragMode == 3) {
                            // we were resizing. fire listener
                            listener.onSnippetResized(newO, resizeSnippet);
                        }
                        else {
                            // we added a new snippet. fire listener
                            listener.onSnippetAdded(newO);
                        }
                    }
                }

                break;
            }

            // move - moving selection
            case MotionEvent.ACTION_MOVE: {

                // move, resize or draw the selection depending on the current mode
                if (dragMode == 1) {       // dragging
                    // Example: rect (100,100,300,200), touch-down at (150,150), finger now at
                    // (170,140) gives a delta of (20,-10) and a new rect of (120,90,320,190).
                    int deltaX = touchX - dragStartX;
                    int deltaY = touchY - dragStartY;
                    Rect rect = dragSnippet.rect;
                    int width = rect.right - rect.left;
                    int height = rect.bottom - rect.top;
                    int newLeft = rect.left + deltaX;
                    int newTop = rect.top + deltaY;
                    int newRight = newLeft + width;
                    int newBottom = newTop + height;
                    // The move is taken only if the whole rectangle stays strictly inside the
                    // view; otherwise selection keeps the last accepted position, so the rectangle
                    // stops at the edge.
                    if (newLeft > 0 && newTop > 0 && newRight < this.getWidth() && newBottom < this.getHeight()) {
                        selection = new Rect(newLeft, newTop, newRight, newBottom);
                    }
                } else if (dragMode == 2) { // resizing top left corner (keep bottom right corner)
                    // The finger may cross the fixed corner and give an inverted rect;
                    // normalizeRect in onDraw and addSnippet puts the corners back in order.
                    selection = new Rect(touchX, touchY, resizeSnippet.rect.right, resizeSnippet.rect.bottom);
                } else if (dragMode == 3) { // resizing bottom right corner (keep top left corner)
                    selection = new Rect(resizeSnippet.rect.left, resizeSnippet.rect.top, touchX, touchY);
                } else {                    // drawing new rect
                    // Left and top were set on ACTION_DOWN; dragging up or left makes right <
                    // left, which normalizeRect handles.
                    selection.right = touchX;
                    selection.bottom = touchY;
                }
                break;
            }
        }
        // Redraws after every event, including actions that the switch ignores.
        invalidate(); // force a redraw
        // Consumes every event so that this view keeps receiving the MOVE and UP of each gesture.
        return true;
    }

    /**
     * Stores a normalized copy of rect as a new CropEntry with hit boxes for its cancel and corner
     * icons; the timestamp is the current time in ms and is how removeSnippet, setSnippetLabel and
     * retainSnippets find the entry.
     */
    public CropEntry addSnippet(Rect rect) {
        // store a normalized copy of the rectangle with an "X" in the top right corner
        Rect normalizedRect = normalizeRect(rect);
        Rect snippetRect = new Rect(normalizedRect.left, normalizedRect.top, normalizedRect.right, normalizedRect.bottom);

        // create a rectangle for the cancel button centred on the top right corner
        int l = snippetRect.right - (cancelWidth / 2);
        int t = snippetRect.top - (cancelHeight / 2);
        int r = l + cancelWidth;
        int b = t + cancelHeight;
        Rect cancelRect = new Rect(l, t, r, b);

        // create 4 rectangles for expand nodes
        ArrayList<Rect> handleRects = createHandleRects(snippetRect);

        // add crop entry to our collection of snippets
        CropEntry snippet = new CropEntry(snippetRect, cancelRect, handleRects.get(0), handleRects.get(2), System.currentTimeMillis(), "");
        snippets.add(snippet);
        return snippet;
    }

    public void setSnippetViewInterface(SnippetViewListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new list holding the stored snippets' own Rect objects, in insertion order.
     */
    public ArrayList<Rect> getCroppedRectList() {
        ArrayList<Rect> cropRectList = new ArrayList<>();
        for (CropEntry snippet : snippets) {
            cropRectList.add(snippet.rect);
        }
        return cropRectList;
    }

    // normalize rectangle calculates a rectangle from a start and end point. Some drawing
    // actions cause touch end point to be less or greater than touch start point
    // accordingly the code in this method tries to calculate a correct rectangle, manually switching
    // values as necessary
    private Rect normalizeRect(Rect rect) {
        // Example: (300,200,100,50), left by a drag up and to the left, becomes (100,50,300,200).
        int l = rect.left;
        int t = rect.top;
        int r = rect.right;
        int b = rect.bottom;

        if (l > r) {
            r = rect.left;
            l = rect.right;
        }

        if (t > b) {
            b = rect.top;
            t = rect.bottom;
        }

        // The unset sentinel is returned as the same object; any other input always gets a new
        // Rect.
        if (l == -1 && t == -1 && r == -1 && b == -1) {
            return rect;
        } else {
            return new Rect(l, t, r, b);
        }
    }

    private boolean hasSelection() {
        // All four coordinates must be set; while a new rectangle is being drawn, right and bottom
        // stay -1 until the first ACTION_MOVE.
        return !(selection.right == -1 || selection.top == -1 || selection.left == -1 || selection.bottom == -1);
    }

    private void clearSelection() {
        selection = new Rect(-1, -1, -1, -1);
    }

    /**
     * Removes every entry whose timestamp equals the given one, without calling the listener.
     */
    public void removeSnippet(CropEntry snippet) {
        Iterator<CropEntry> iterator = snippets.iterator();
        while (iterator.hasNext()) {
            CropEntry snippetToMatchMaybe = iterator.next();
            if (snippet.timestamp == snippetToMatchMaybe.timestamp) {
                iterator.remove();
            }

        }
        invalidate(); // force a redraw
    }

    /**
     * Matches by timestamp like removeSnippet, and the label is written onto the entry passed in.
     */
    public void setSnippetLabel(CropEntry snippet, String label) {
        Iterator<CropEntry> iterator = snippets.iterator();
        while (iterator.hasNext()) {
            CropEntry snippetToMatchMaybe = iterator.next();
            if (snippet.timestamp == snippetToMatchMaybe.timestamp) {
                snippet.label = label;
            }
        }
        invalidate(); // force a redraw
    }

    /**
     * Keeps only the entries whose timestamp appears in snippetsList; an empty list removes them
     * all, and the listener is not called.
     */
    public void retainSnippets(ArrayList<CropEntry> snippetsList) {
        ArrayList<Long> timestamps = new ArrayList<>();
        for (CropEntry snippet : snippetsList) {
            timestamps.add(snippet.timestamp);
        }
        Iterator<CropEntry> iterator = snippets.iterator();
        while (iterator.hasNext()) {
            CropEntry snippetToMatchMaybe = iterator.next();
            if(!timestamps.contains(snippetToMatchMaybe.timestamp)) {
                iterator.remove();
            }
        }
        invalidate(); // force a redraw
    }

    /**
     * One committed snippet: its rectangle, the hit boxes of its cancel and two resize icons, its
     * creation time in ms used as its identity, and a label drawn beside it.
     */
    class CropEntry {
        Rect rect;
        Rect cancelRect;
        Rect topLeftRect;
        Rect bottomRightRect;
        long timestamp;
        String label;

        public CropEntry(Rect rect, Rect cancelRect, Rect topLeftRect, Rect bottomRightRect, long timestamp, String label) {
            this.rect = rect;
            this.cancelRect = cancelRect;
            this.topLeftRect = topLeftRect;
            this.bottomRightRect = bottomRightRect;
            this.timestamp = timestamp;
            this.label = label;
        }
    }

    /*
     * creates rectangles for the 4 corners of a snippet
     */
    private ArrayList<Rect> createHandleRects(Rect containRect) {
        // Returns four icon-sized boxes centred on the corners, in the order top-left, top-right,
        // bottom-right, bottom-left; for example, left 100 and expandWidth 40 give l=80 and r=120.
        ArrayList<Rect> handleRectList = new ArrayList<>();

        // top left
        int l = containRect.left - (expandWidth / 2);
        int t = containRect.top - (expandHeight / 2);
        int r = l + expandWidth;
        int b = t + expandHeight;
        Rect topLeft = new Rect(l, t, r, b);

        // top right
        l = containRect.right - (expandWidth / 2);
        t = containRect.top - (expandHeight / 2);
        r = l + expandWidth;
        b = t + expandHeight;
        Rect topRight = new Rect(l, t, r, b);

        // bottom right
        l = containRect.right - (expandWidth / 2);
        t = containRect.bottom - (expandHeight / 2);
        r = l + expandWidth;
        b = t + expandHeight;
        Rect bottomRight = new Rect(l, t, r, b);

        // bottom left
        l = containRect.left - (expandWidth / 2);
        t = containRect.bottom - (expandHeight / 2);
        r = l + expandWidth;
        b = t + expandHeight;
        Rect bottomLeft = new Rect(l, t, r, b);

        handleRectList.add(topLeft);
        handleRectList.add(topRight);
        handleRectList.add(bottomRight);
        handleRectList.add(bottomLeft);
        return handleRectList;
    }
}
