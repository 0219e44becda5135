package com.fenmevia.acquisitionapp.templates;

import android.graphics.RectF;

/**
 * One field of a document template, an element of {@link SessionState#frames}. Its box is in
 * template coordinates; the overlays scale it onto the detected document.
 */
public class TemplateItem {
    public RectF box = new RectF();
}
