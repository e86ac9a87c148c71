/*
 * A TextView that, when inflated from XML through the two-argument constructor, picks a Roboto
 * typeface from assets by its typefaceStyle attribute; the other constructors keep the default
 * typeface.
 */
package com.dorderex.timetable.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorderex.timetable.R;

public class RobotoTextView extends TextView {

  public RobotoTextView(Context context) {
    super(context);
  }

  public RobotoTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
    int style = a.getInteger(R.styleable.RobotoTextView_typefaceStyle, 0);
    Typeface typeFace;
    // 0x20 loads the Light font and 0x40 the Thin font from assets; any other value, including the
    // default 0, uses Typeface.DEFAULT.
    switch (style) {
      case 0x20:
        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        break;
      case 0x40:
        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
        break;
      default:
        typeFace = Typeface.DEFAULT;
        break;
    }
    setTypeface(typeFace);
    a.recycle();
  }

  public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
