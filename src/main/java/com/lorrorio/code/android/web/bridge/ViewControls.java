/*
 * Extends the layout hints with per-view requests: a translation, a snapshot, hiding, propagation
 * areas and padding. Each has a presence check, and isValid accepts the object when any of them or
 * a layout is present. Setting hide, whether true or false, counts as a layout change.
 */
package com.lorrorio.code.android.web.bridge;

public class ViewControls extends LayoutControls {

    private static final long serialVersionUID = -7539446151874715806L;

    public TranslationControls translate;
    public String snapshot;
    public Boolean hide;

    public LayoutControls[] propagationAreas;
    public LayoutControls propagationArea;

    public Integer[] padding;

    public ViewControls() {
        super();
    }

    @Override
    public boolean hasLayout() {
        return super.hasLayout() || hide != null;
    }

    public boolean hasPropagationArea() {
        return propagationArea != null || propagationAreas != null;
    }

    public boolean hasPadding() {
        return this.padding != null && this.padding.length > 0;
    }

    @Override
    public boolean isValid() {
        return hasPropagationArea() || hasLayout() || hasPadding() || hasTranslation() || hide != null || askSnapshot();
    }

    public boolean hasTranslation() {
        return translate != null && translate.isValid();
    }

    /**
     * A null hide means no change and reads as not hidden.
     */
    public boolean hide() {
        return hide != null && hide;
    }

    public boolean askSnapshot() {
        return snapshot != null && snapshot.length() > 0;
    }
}
