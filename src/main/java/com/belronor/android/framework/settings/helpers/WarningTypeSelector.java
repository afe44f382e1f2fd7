package com.belronor.android.framework.settings.helpers;

/** The kind of an alert area, its type and subtype, by which its style is chosen. */
public class WarningTypeSelector {

    public final String type;
    public final String subType;

    /**
     * MapSettingsAccessor picks the colour from type alone; subType is not read there.
     */
    public WarningTypeSelector(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }
}
