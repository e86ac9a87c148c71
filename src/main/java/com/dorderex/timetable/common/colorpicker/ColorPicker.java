/*
 * Colour picker that shows the colours of an integer-array resource as a row of equal segments,
 * with a pointer circle the user drags along it. Touch moves the pointer freely and sets the
 * current shade from its position, firing onColorChanged. On release the pointer snaps to its
 * segment centre, shrinks back and fires onColorSelected. setColor picks the closest shade without
 * notifying listeners. Touch handling, animators and drawing share pointerPosition.x,
 * pointerRadius and the selected index, and the scheme and index survive instance-state saving.
 */
package com.dorderex.timetable.common.colorpicker;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorderex.timetable.modules.common.colorpicker.R;

import java.util.ArrayList;
import java.util.List;

public final class ColorPicker extends BaseColorPicker {

    /**
     * shadePosition must always index into shades; with no scheme attribute, shades holds black
     * alone.
     */
    private int[] shades;
    private int shadePosition;
    /**
     * Listeners are called in insertion order, and each listener is held at most once.
     */
    private final List<OnColorListener> listeners = new ArrayList<>();

    /**
     * True between an ACTION_DOWN received by this view and the next ACTION_UP, so move and up
     * events act only on gestures that started here.
     */
    private boolean pointerPressed;

    private ValueAnimator currentAnimation;
    /**
     * Target x of the latest move, or the x set directly. updateColor compares against it so it
     * does not restart a move already heading to the same place.
     */
    private int currentAnimationEnd;

    public ColorPicker(Context context) {
        super(context);
        init(context, null);
    }

    public ColorPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.ColorPicker);
        int arrayId = a.getResourceId(R.styleable.ColorPicker_color_picker_scheme, 0);
        a.recycle();

        // Without a scheme attribute the picker falls back to a single black shade, so getColor
        // and drawing still have a shade to use.
        if (arrayId != 0) {
            shades = context.getResources().getIntArray(arrayId);
            shadePosition = 0;
        } else {
            shades = new int[]{Color.BLACK};
            shadePosition = 0;
        }

        // segmentLength is still 0 before the first measure, so this only sets the pointer
        // colours; onMeasure places the pointer later.
        updateColor(false);
        invalidate();
    }

    @Override
    protected int segments() {
        return shades.length;
    }

    /**
     * Chooses the shade nearest to color by Euclidean distance over alpha, red, green and blue,
     * stopping at an exact match; ties keep the earlier index. With black and white shades,
     * 0xFF202020 lies about 55 from black and 386 from white, so black is chosen. The pointer
     * moves without animation and listeners are not called.
     */
    public void setColor(int color) {
        int closestColorIndex = 0;
        double closestColorDist = Double.MAX_VALUE;

        for (int i = 0; i < shades.length; i++) {
            int c = shades[i];

            if (c == color) {
                closestColorIndex = i;
                break;
            }

            double dist = Math.sqrt(
                    Math.pow(Color.alpha(c) - Color.alpha(color), 2)
                    + Math.pow(Color.red(c) - Color.red(color), 2)
                    + Math.pow(Color.green(c) - Color.green(color), 2)
                    + Math.pow(Color.blue(c) - Color.blue(color), 2)
            );

            if (dist < closestColorDist) {
                closestColorIndex = i;
                closestColorDist = dist;
            }
        }

        shadePosition = closestColorIndex;
        updateColor(false);
    }

    public int getColor() {
        return shades[shadePosition];
    }

    public void addOnColorListener(OnColorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void updatePointer() {
        int color = shades[shadePosition];
        pointerPaint.setColor(color);

        // The shadow uses the same colour at alpha 89 out of 255.
        color = Color.argb(89, Color.red(color), Color.green(color), Color.blue(color));
        pointerShadowPaint.setColor(color);
    }

    private void updateColor(boolean animate) {
        updatePointer();

        // Centre of the selected segment: with 30-pixel segments, index 2 gives 60 + 15 = 75.
        int x = segmentLength * shadePosition + segmentLength / 2;

        // If the pointer is already at or heading to this x, nothing restarts. Otherwise a running
        // move is cancelled so two animations do not both write pointerPosition.x.
        if (x != currentAnimationEnd) {
            if (currentAnimation != null && currentAnimation.isStarted()) {
                currentAnimation.cancel();
            }

            // When animating, getMoveAnimation records the new target in currentAnimationEnd
            // itself.
            if (animate) {
                currentAnimation = getMoveAnimation();
                currentAnimation.start();
            } else {
                currentAnimationEnd = x;
                pointerPosition.x = x;
            }
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Segment length is only known after measuring, so the pointer is re-centred on the
        // selected segment here, which also covers a size change.
        pointerPosition.x = segmentLength * shadePosition + segmentLength / 2;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the vertical middle. The segments are stroked along y = 0 and the
        // pointer's y stays 0, so everything is centred in the view's height.
        canvas.translate(0, getHeight() / 2);

        for (int i = 0; i < shades.length; i++) {
            paint.setColor(shades[i]);
            // Each segment is one stroked line, thickness pixels wide, spanning segmentLength
            // pixels, drawn in shade order from left to right.
            canvas.drawLine(segmentLength * i, 0, segmentLength * (i + 1), 0, paint);
        }

        // The shadow circle is drawn first so the smaller pointer circle covers its middle.
        canvas.drawCircle(pointerPosition.x, pointerPosition.y, pointerShadowRadius, pointerShadowPaint);
        canvas.drawCircle(pointerPosition.x, pointerPosition.y, pointerRadius, pointerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops a scrolling parent from taking over the gesture while the pointer is dragged.
        getParent().requestDisallowInterceptTouchEvent(true);

        float x = event.getX();
        int width = getMeasuredWidth();

        int position;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch x is clamped to [pointerShadowRadius, width - pointerShadowRadius] so
                // the whole pointer circle stays inside the view.
                if (x < pointerShadowRadius) {
                    pointerPosition.x = pointerShadowRadius;
                } else if (x > width - pointerShadowRadius) {
                    pointerPosition.x = width - pointerShadowRadius;
                } else {
                    pointerPosition.x = (int) x;
                }

                pointerPressed = true;

                // The shade follows the pointer position; only the paints change here, and the
                // pointer is not snapped.
                if ((position = findShadePosition()) != shadePosition) {
                    shadePosition = position;
                    updatePointer();
                }

                // Grows the pointer to the full shadow radius while pressed; the shrink animation
                // on release brings it back.
                getGrowAnimation().start();
                colorChanged();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerPressed) {
                    if (x < pointerShadowRadius) {
                        pointerPosition.x = pointerShadowRadius;
                    } else if (x > width - pointerShadowRadius) {
                        pointerPosition.x = width - pointerShadowRadius;
                    } else {
                        pointerPosition.x = (int) x;
                    }

                    if ((position = findShadePosition()) != shadePosition) {
                        shadePosition = position;
                        updatePointer();
                    }

                    invalidate();
                    // Listeners hear about every move, even when the shade has not changed.
                    colorChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pointerPressed) {
                    if (x < pointerShadowRadius) {
                        pointerPosition.x = pointerShadowRadius;
                    } else if (x > width - pointerShadowRadius) {
                        pointerPosition.x = width - pointerShadowRadius;
                    } else {
                        pointerPosition.x = (int) x;
                    }

                    if ((position = findShadePosition()) != shadePosition) {
                        shadePosition = position;
                        // Animates toward the new segment centre and records it as
                        // currentAnimationEnd.
                        updateColor(true);
                    }

                    // Snaps the pointer to its segment centre while shrinking it back to
                    // originalPointerRadius, then reports the final shade.
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.playTogether(getMoveAnimation(), getShrinkAnimation());
                    animSet.start();
                    colorSelected();
                }

                pointerPressed = false;
                break;
            default:
                break;
        }

        // Consuming every event keeps the later move and up events of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Maps pointer x to a segment index by scaling with shades.length / width and truncating:
     * width 300, 10 shades and x 285 give 9.5, so 9. An x equal to the width would give
     * shades.length, so it is pulled back to the last index.
     */
    private int findShadePosition() {
        int position = (int) ((float) shades.length /
                (float) getMeasuredWidth() * pointerPosition.x);

        if (position == shades.length) {
            position--;
        }

        return position;
    }

    private void colorChanged() {
        for (OnColorListener listener : listeners) {
            listener.onColorChanged(shades[shadePosition]);
        }
    }

    private void colorSelected() {
        for (OnColorListener listener : listeners) {
            listener.onColorSelected(shades[shadePosition]);
        }
    }

    private ValueAnimator getGrowAnimation() {
        // Starts from the current radius, so a grow begun mid-shrink continues from where the
        // pointer is.
        ValueAnimator animation = ValueAnimator.ofInt(pointerRadius, pointerShadowRadius);
        animation.addUpdateListener(animator -> {
            pointerRadius = (int) animator.getAnimatedValue();
            invalidate();
        });
        return animation;
    }

    private ValueAnimator getShrinkAnimation() {
        ValueAnimator animation = ValueAnimator.ofInt(pointerRadius, originalPointerRadius);
        animation.addUpdateListener(animator -> {
            pointerRadius = (int) animator.getAnimatedValue();
            invalidate();
        });
        return animation;
    }

    private ValueAnimator getMoveAnimation() {
        // The target is the selected segment's centre, stored so updateColor can tell that a move
        // there is already under way.
        currentAnimationEnd = segmentLength * shadePosition + segmentLength / 2;
        ValueAnimator animation = ValueAnimator.ofInt(pointerPosition.x, currentAnimationEnd);
        animation.addUpdateListener(animator -> {
            pointerPosition.x = (int) animator.getAnimatedValue();
            invalidate();
        });
        return animation;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Both the scheme and the index are saved so a restored picker shows the same colours and
        // selection.
        return new SavedState(superState, shades, shadePosition);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            // The restored scheme replaces the one from attributes; updateColor then moves the
            // pointer without animation and repaints.
            shades = savedState.shades;
            shadePosition = savedState.shadePosition;
            updateColor(false);
        }
    }

    private static class SavedState extends BaseSavedState {

        final int[] shades;
        final int shadePosition;

        SavedState(Parcelable state, int[] shades, int shadePosition) {
            super(state);
            this.shades = shades;
            this.shadePosition = shadePosition;
        }

        SavedState(Parcel source) {
            super(source);
            // Reads in the same order writeToParcel writes: the shades array first, then the
            // index.
            shades = source.createIntArray();
            shadePosition = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeIntArray(shades);
            dest.writeInt(shadePosition);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
