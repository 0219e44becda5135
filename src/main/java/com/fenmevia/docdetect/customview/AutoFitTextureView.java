/*
 * A TextureView that keeps the width:height ratio set by setAspectRatio. onMeasure takes the space
 * the parent offers and shrinks one side so the ratio holds; with no ratio set it measures as a
 * plain TextureView.
 */
package com.fenmevia.docdetect.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

  private int ratioWidth = 0;
  private int ratioHeight = 0;

  public AutoFitTextureView(final Context context) {
    this(context, null);
  }

  public AutoFitTextureView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /** Only the ratio of the two counts, e.g. (720, 1280) and (9, 16) are the same. */
  public void setAspectRatio(final int width, final int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    ratioWidth = width;
    ratioHeight = height;
    requestLayout();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);
    if (0 == ratioWidth || 0 == ratioHeight) {
      setMeasuredDimension(width, height);
    } else if (width < (long) height * ratioWidth / ratioHeight) {
      setMeasuredDimension(width, (int) ((long) width * ratioHeight / ratioWidth));
    } else {
      setMeasuredDimension((int) ((long) height * ratioWidth / ratioHeight), height);
    }
  }
}
