/*
 * Stand-in for com.google.android.gms.vision.text.Text (Mobile Vision, Google-only): a piece of
 * recognised text (block, line or word) with its box, its value and its parts.
 */
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public interface Text {

    Rect getBoundingBox();

    String getValue();

    List<? extends Text> getComponents();
}
