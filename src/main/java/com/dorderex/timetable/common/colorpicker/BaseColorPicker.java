/*
 * Shared base for a horizontal picker drawn as equal segments, with a round pointer inside a
 * shadow ring. Construction reads thickness, pointer radius and shadow width from styled
 * attributes, falls back to dimension resources, and prepares the three paints. onMeasure then
 * derives the segment length from the width and the subclass's segments() count, and shrinks the
 * pointer so it fits in one segment. Subclasses draw with these protected fields and may animate
 * pointerRadius, using originalPointerRadius to return to the measured size.
 */
package com.dorderex.timetable.common.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.dorderex.timetable.modules.common.colorpicker.R;

abstract class BaseColorPicker extends View {

    protected Paint paint;
    protected Paint pointerPaint;
    protected Paint pointerShadowPaint;
    protected Point pointerPosition;
    protected int pointerShadowRadius;
    protected int pointerRadius;
    protected int thickness;
    /**
     * Pointer radius plus shadow width as requested in attributes; onMeasure may clamp it.
     */
    private int requestedPointerShadowRadius;
    private int pointerShadow;
    protected int segmentLength;
    /**
     * Radius computed in the last measure pass, kept so subclasses can restore pointerRadius after
     * changing it.
     */
    protected int originalPointerRadius;

    public BaseColorPicker(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BaseColorPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, 0);
    }

    public BaseColorPicker(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet, defStyle);
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attributeSet, R.styleable.BaseColorPicker, defStyle, 0);
        Resources res = context.getResources();

        thickness = a.getDimensionPixelSize(R.styleable.BaseColorPicker_color_picker_thickness,
                res.getDimensionPixelSize(R.dimen.color_picker_thickness));
        int requestedPointerRadius = a.getDimensionPixelSize(R.styleable.BaseColorPicker_color_picker_pointer_radius,
                res.getDimensionPixelSize(R.dimen.color_picker_pointer_radius));
        pointerShadow = a.getDimensionPixelSize(R.styleable.BaseColorPicker_color_picker_pointer_shadow,
                res.getDimensionPixelSize(R.dimen.color_picker_pointer_shadow));

        // Recycled once the three values are read; the TypedArray must not be used after this.
        a.recycle();

        requestedPointerShadowRadius = requestedPointerRadius + pointerShadow;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(Paint.Style.FILL);

        pointerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerShadowPaint.setStyle(Paint.Style.FILL);

        pointerPosition = new Point(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Integer division leaves spare pixels at the right end: a width of 305 with 10 segments
        // gives 30 each. segments() has to return at least one here.
        segmentLength = width / segments();
        // The shadow circle is limited to half a segment so its diameter never exceeds one
        // segment. With 30-pixel segments and a requested 16, the radius becomes 15, and the
        // pointer radius becomes 15 minus the shadow width.
        pointerShadowRadius = Math.min(requestedPointerShadowRadius, segmentLength / 2);
        pointerRadius = pointerShadowRadius - pointerShadow;
        originalPointerRadius = pointerRadius;

        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Without an exact height the view asks for the shadow circle's diameter, capped by
            // any AT_MOST limit.
            height = pointerShadowRadius * 2;

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        setMeasuredDimension(width, height);
    }

    protected abstract int segments();
}
