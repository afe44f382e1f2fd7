/*
 * Reads a font name from the TextViewWithFont styleable attributes when the view is built and sets
 * the typeface that TypeFaceSingleton returns for it. A constant flag picks the static setter
 * once; with the flag false, the API 1 setter that does the lookup is used and the API 16 one does
 * nothing. The one- and two-argument constructors pass null attrs and defStyle 0 to the
 * three-argument constructor, which runs the lookup outside preview mode and logs any failure
 * rather than throwing.
 */
package com.weather.Weather.ui.fonts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.solveren.Weather.R;

import javax.annotation.Nullable;

public class TextViewWithFont extends TextView {

    private static final String TAG = "TextViewWithFont";
    private static final boolean SUPPORTS_API_16 = false;
    private static final FontSetterContract fontSetter = SUPPORTS_API_16 ? new fontSetterApi16() : new fontSetterApi1();

    private interface FontSetterContract {
        void setFont(TextViewWithFont textView, Context ctx, AttributeSet attrs);
    }

    @TargetApi(16)
    private static class fontSetterApi16 implements FontSetterContract {

        @Override
        public void setFont(TextViewWithFont textView, Context ctx, AttributeSet attrs) {
            // no-op
        }
    }

    @TargetApi(1)
    private static class fontSetterApi1 implements FontSetterContract {

        @Override
        public void setFont(TextViewWithFont textView, Context ctx, AttributeSet attrs) {
            TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
            // Null when the font attribute is missing, which leaves the default typeface in place.
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                textView.setTypeface(TypeFaceSingleton.getInstance().getFont(ctx, customFont));
            }
            typedArray.recycle();
        }
    }

    public TextViewWithFont(Context context) {
        this(context, null);
    }

    public TextViewWithFont(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewWithFont(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs);
        if (!isInEditMode()) {
            // Any Throwable from the lookup is printed and logged, so a bad font name still yields
            // a usable view.
            try {
                fontSetter.setFont(this, context, attrs);
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(TAG, t.toString());
            }
        }
    }

}
