package com.belronor.android.weather.utils.settings;

import com.belronor.android.framework.settings.helpers.WarningStyle;
import com.belronor.android.framework.settings.helpers.WarningTypeSelector;

/**
 * The map's drawing settings. Alert areas are filled half see-through and outlined in the colour
 * of their type: warnings (W) red, watches (A) yellow, anything else orange.
 */
public class MapSettingsAccessor {

    public WarningStyle getWarningStyle(WarningTypeSelector selector) {
        // A null type falls through to orange.
        final int colour = "W".equals(selector.type) ? 0xFFFF0000 : "A".equals(selector.type) ? 0xFFFFCC00 : 0xFFFF8800;
        // The mask halves only the alpha byte: 0xFFFF0000 fills as 0x80FF0000, about half opaque.
        return new WarningStyle(true, true, colour & 0x80FFFFFF, colour);
    }
}
