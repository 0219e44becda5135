/*
 * Stand-in for TemplateList of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK
 * that is not available here): what MorphoDevice.capture hands back, one template per acquired
 * finger and, when full-image retrieving is on, that finger's image.
 */
package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

public class TemplateList {

    private final List<Template> templates = new ArrayList<Template>();
    private final List<MorphoImage> images = new ArrayList<MorphoImage>();
    private boolean activateFullImageRetrieving = false;

    public void setActivateFullImageRetrieving(boolean activate) {
        this.activateFullImageRetrieving = activate;
    }

    public boolean isActivateFullImageRetrieving() {
        return activateFullImageRetrieving;
    }

    public int getNbTemplate() {
        return templates.size();
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }

    /** The image of the finger of template {@code index}; null when full images were not asked for. */
    public MorphoImage getImage(int index) {
        return index < images.size() ? images.get(index) : null;
    }

    /** Called by MorphoDevice.capture: one acquired finger. */
    void add(Template template, MorphoImage image) {
        templates.add(template);
        if (activateFullImageRetrieving) {
            images.add(image);
        }
    }

    void clear() {
        templates.clear();
        images.clear();
    }
}
