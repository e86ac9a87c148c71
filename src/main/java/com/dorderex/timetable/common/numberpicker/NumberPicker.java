/*
 * Keypad view that builds a non-negative integer digit by digit from its on-screen keys or
 * hardware keys, shows it, and reports each change together with whether it lies outside a
 * configured range. Digit input goes through addNumber or deleteNumber into setNumberInternal,
 * which stores the value, redraws through update and notifies the listener. A null value means
 * nothing was typed, so getNumber falls back to the initial value, which is shown as the hint. The
 * ceiling 999999999 caps typed values and also marks "no maximum", as 0 marks "no minimum".
 */
package com.dorderex.timetable.common.numberpicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dorderex.timetable.modules.common.numberpicker.R;

/**
 * A simple number picker where numbers can be entered
 */
public final class NumberPicker extends FrameLayout {
    private ImageButton delete;
    private TextView number;
    private TextView error;

    /**
     * Null until a digit is typed, and again after everything is deleted; when set it is within
     * 0..999999999, because setNumberInternal drops other numbers and a restored state only brings
     * back non-negative values.
     */
    @Nullable
    private Integer value = null;

    /**
     * Shown as the hint and returned by getNumber while value is null; the defaults 0 and
     * 999999999 of the bounds below mean no limit and keep the range text hidden.
     */
    private int initialValue = 0;
    private int minValue = 0;
    private int maxValue = 999999999;

    /**
     * Applied to the range text while the number is out of range; defaultTextColors, taken from
     * the layout, is put back otherwise.
     */
    private int errorTextColor;
    private ColorStateList defaultTextColors;

    @Nullable
    private OnNumberChangedListener listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view itself; the child views are looked up later, in
        // onFinishInflate.
        LayoutInflater.from(context).inflate(R.layout.number_picker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Being focusable lets the view receive the hardware key events handled in onKeyDown.
        setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setDefaultFocusHighlightEnabled(false);

        number = findViewById(R.id.number_picker_number);
        delete = findViewById(R.id.number_picker_delete);
        error = findViewById(R.id.number_picker_error);
        defaultTextColors = error.getTextColors();
        errorTextColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_light);

        // Indexed by digit, so keys[i] types i; each click listener captures its own copy of the
        // loop index.
        TextView[] keys = new TextView[10];
        keys[1] = findViewById(R.id.number_picker_key_1);
        keys[2] = findViewById(R.id.number_picker_key_2);
        keys[3] = findViewById(R.id.number_picker_key_3);
        keys[4] = findViewById(R.id.number_picker_key_4);
        keys[5] = findViewById(R.id.number_picker_key_5);
        keys[6] = findViewById(R.id.number_picker_key_6);
        keys[7] = findViewById(R.id.number_picker_key_7);
        keys[8] = findViewById(R.id.number_picker_key_8);
        keys[9] = findViewById(R.id.number_picker_key_9);
        keys[0] = findViewById(R.id.number_picker_key_0);

        delete.setOnClickListener(v -> deleteNumber(false));
        // A long press clears the whole number; deleteNumber returns true, so the long click
        // counts as consumed.
        delete.setOnLongClickListener(v -> deleteNumber(true));

        for (int i = 0; i < 10; i++) {
            final int key = i;
            keys[key].setOnClickListener(v -> addNumber(key));
        }
        // Draws the empty state and the range text before any input.
        update();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete and digit keys are consumed by returning true; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteNumber(false);
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            addNumber(0);
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            addNumber(1);
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            addNumber(2);
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            addNumber(3);
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            addNumber(4);
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            addNumber(5);
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            addNumber(6);
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            addNumber(7);
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            addNumber(8);
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            addNumber(9);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Adds a number to the current number
     *
     * @param num The number to add
     */
    private void addNumber(int num) {
        // With no value yet the digit becomes the value, so pressing 0 first gives 0 and a
        // following 5 gives 0*10+5 = 5.
        if (value == null) {
            setNumberInternal(num);
        } else {
            // computed as long so that an overflow cannot wrap back into the allowed range
            long next = (value * 10L) + num;
            // A digit that would exceed the ceiling is dropped: 123456789 followed by 1 gives
            // 1234567891, so the value stays unchanged.
            if (next <= 999999999) {
                setNumberInternal((int) next);
            }
        }
    }

    /**
     * Removes the last digit from the current number
     *
     * @param deleteAll If true this removes all digits instead of only the last one
     * @return true
     */
    private boolean deleteNumber(boolean deleteAll) {
        // Does nothing when empty. Integer division removes the last digit, so 123 becomes 12; a
        // single digit such as 7 becomes null rather than 0.
        if (value != null) {
            if (deleteAll || value <= 9) {
                setNumberInternal(null);
            } else {
                setNumberInternal(value / 10);
            }
        }
        return true;
    }

    /**
     * Sets the value to the ui
     */
    private void update() {
        number.setHint(String.valueOf(initialValue));
        if (value == null) {
            number.setText(" ");
            // A space is shown first, then after 100 ms the text is cleared to null if the value
            // is still empty, which lets the hint show.
            number.postDelayed(() -> {
                if (value == null) number.setText(null);
            }, 100);
            delete.setEnabled(false);
        } else {
            number.setText(String.valueOf(value));
            delete.setEnabled(true);
        }
        // Only bounds that differ from their defaults are shown: min 5 with max 20 gives the
        // min-max message, min 5 alone gives the min message.
        if (minValue != 0 && maxValue != 999999999) {
            error.setText(getContext().getString(R.string.number_picker_min_max, minValue, maxValue));
            error.setVisibility(VISIBLE);
        } else if (minValue != 0) {
            error.setText(getContext().getString(R.string.number_picker_min, minValue));
            error.setVisibility(VISIBLE);
        } else if (maxValue != 999999999) {
            error.setText(getContext().getString(R.string.number_picker_max, maxValue));
            error.setVisibility(VISIBLE);
        } else {
            error.setVisibility(GONE);
        }
        // Turns red when getNumber is out of range; with nothing typed, the initial value is what
        // gets checked.
        if (invalid()) {
            error.setTextColor(errorTextColor);
        } else {
            error.setTextColor(defaultTextColors);
        }
    }

    private boolean invalid() {
        int number = getNumber();
        return number < minValue || number > maxValue;
    }

    /**
     * @return The value set or the initial value if no new number was selected
     */
    public int getNumber() {
        return value != null ? value : initialValue;
    }

    /**
     * Each argument is ignored unless it is in range: an initial value outside 0..999999999, a
     * negative minimum or a maximum above the ceiling leaves that field unchanged. A valid initial
     * value also discards typed input. The listener is notified even when nothing changed.
     */
    public void setValues(int initialValue, int minValue, int maxValue) {
        if (initialValue >= 0 && initialValue <= 999999999) {
            this.initialValue = initialValue;
            value = null;
        }
        if (minValue >= 0) {
            this.minValue = minValue;
        }
        if (maxValue <= 999999999) {
            this.maxValue = maxValue;
        }
        update();
        if (listener != null) listener.onNumberChanged(value, invalid());
    }

    /**
     * Only null or 0..999999999 is stored; any other number is dropped without a redraw or
     * notification.
     */
    private void setNumberInternal(Integer number) {
        if (number == null || number >= 0 && number <= 999999999) {
            value = number;
            update();
            if (listener != null) listener.onNumberChanged(value, invalid());
        }
    }

    /**
     * Sets the listener and notifies it of the current number if one is set
     *
     * @param listener The new listener
     */
    public void setOnNumberChangedListener(@Nullable OnNumberChangedListener listener) {
        // Notified at once, so the listener learns the current value and its validity without
        // waiting for input.
        this.listener = listener;
        if (listener != null) listener.onNumberChanged(value, invalid());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // -1 stands for an empty value, since stored values are never negative.
        int selected = value != null ? value : -1;
        return new SavedState(parcelable, selected);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Only the typed value comes back; bounds and initial value are not part of the saved
            // state, and the listener is not notified.
            value = ss.value >= 0 ? ss.value : null;
            update();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public interface OnNumberChangedListener {

        /**
         * Called when a new number is entered by the user
         *
         * @param number  The new number
         * @param invalid If the number is outside the allowed range
         */
        void onNumberChanged(@Nullable Integer number, boolean invalid);
    }

    /**
     * Parcels the typed value after the superclass state; the Parcel constructor must read fields
     * in the same order that writeToParcel writes them.
     */
    private static class SavedState extends View.BaseSavedState {
        final int value;

        SavedState(Parcelable superState, int value) {
            super(superState);
            this.value = value;
        }

        SavedState(Parcel src) {
            super(src);
            value = src.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        /**
         * Lets the framework recreate the saved state from a parcel, as Parcelable requires.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
