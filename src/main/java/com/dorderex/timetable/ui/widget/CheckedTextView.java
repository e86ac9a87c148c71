package com.dorderex.timetable.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A checkable TextView for the week and day choices of the lesson editor. The editor sets the
 * checked state; a click does not toggle it.
 */
public class CheckedTextView extends android.widget.CheckedTextView {
    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
