/*
 * Reads a font name from the TextViewWithFont styleable attributes when the view is built and
 * applies the matching typeface fetched from TypeFaceSingleton. The static fontSetter is picked
 * once from a constant flag: because the flag is false, the API 1 setter that does the lookup is
 * used, and the API 16 setter is a no-op. Every constructor funnels into the three-argument one,
 * which skips the lookup in layout preview mode.
 */
package com.weather.Weather.ui.fonts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solveren.Weather.R;

import edu.umd.cs.findbugs.annotations.SuppressWarnings;

/**
 * EditText that applies the custom font named by its TextViewWithFont styleable attribute.
 */
public class EditTextWithFont extends EditText {

    private static final boolean SUPPORTS_API_16 = false;
    /**
     * Picked at class load; with SUPPORTS_API_16 false this is always a fontSetterApi1.
     */
    private static final FontSetterContract fontSetter = SUPPORTS_API_16 ? new fontSetterApi16() : new fontSetterApi1();

    private interface FontSetterContract {
        void setFont(EditTextWithFont textView, Context ctx, AttributeSet attrs);
    }

    @TargetApi(16)
    private static class fontSetterApi16 implements FontSetterContract {

        @Override
        public void setFont(EditTextWithFont textView, Context ctx, AttributeSet attrs) {
            // no-op
        }
    }

    @TargetApi(1)
    private static class fontSetterApi1 implements FontSetterContract {

        @Override
        public void setFont(EditTextWithFont textView, Context ctx, AttributeSet attrs) {
            TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
            // Index 0 is the first entry of the TextViewWithFont styleable; when the attribute is
            // absent this is null and the default typeface stays.
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                textView.setTypeface(TypeFaceSingleton.getInstance().getFont(ctx, customFont));
            }
            // Releases the TypedArray after reading, whether or not a font name was found.
            typedArray.recycle();
        }
    }

    @SuppressWarnings(justification = "JS - annotations not set on overridden methods", value = "NP_NONNULL_PARAM_VIOLATION")
    public EditTextWithFont(final Context context) {
        this(context, null);
    }

    public EditTextWithFont(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextWithFont(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        // isInEditMode is true inside layout preview tools, where the font lookup is not run.
        if (!isInEditMode()) {
            fontSetter.setFont(this, context, attrs);
        }
    }
}
