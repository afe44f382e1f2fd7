package com.belronor.android.framework.settings.helpers;

/** How one kind of alert area is drawn: filled and outlined or not, with ARGB colours. */
public class WarningStyle {

    public final boolean drawFilled;
    public final boolean drawOutlined;
    public final int fillColor;
    public final int outlineColor;

    /**
     * Colours are packed ARGB ints, as android.graphics.Color uses; the fields are final, so a
     * style never changes.
     */
    public WarningStyle(boolean drawFilled, boolean drawOutlined, int fillColor, int outlineColor) {
        this.drawFilled = drawFilled;
        this.drawOutlined = drawOutlined;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
    }
}
