package com.eldavel.digital.digitaldripped.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTitleText(boolean isTitleText) {
        setTypeface(isTitleText ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
