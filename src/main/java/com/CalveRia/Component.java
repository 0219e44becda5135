/*
 * Holds one named component's format, its space-preservation setting and its OpenCV rectangle, as
 * a plain mutable bean with no validation or defaults.
 */
package com.CalveRia;

import org.opencv.core.Rect;

public class Component {

    private String Name;
    private String Format;
    private String PreserveSpace;
    private Rect componentRect;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getFormat() {
        return Format;
    }

    public void setFormat(String value) {
        this.Format = value;
    }

    public String getPreserveSpace() {
        return PreserveSpace;
    }

    public void setPreserveSpace(String value) {
        this.PreserveSpace = value;
    }

    public Rect getComponentRect() {
        return componentRect;
    }

    /**
     * Stores the caller's Rect by reference, so later changes the caller makes to that Rect show
     * through getComponentRect.
     */
    public void setComponentRect(Rect componentRect) {
        this.componentRect = componentRect;
    }
}
