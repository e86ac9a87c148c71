/*
 * A keypad for entering a non-negative integer one digit at a time: each digit key appends a
 * digit, delete removes the last digit, and a long press on delete clears the entry. A null value
 * means nothing has been entered; it is shown as a disabled "0", and getNumber reads it as 0.
 * After every change, update refreshes the display and, when the number falls outside minValue to
 * maxValue, sets an error message and moves focus to the error view. setNumber then tells the
 * listener the new value and whether it is out of range. The value is kept across state saves
 * through SavedState, with -1 standing for null.
 */
package com.dorderex.timetable.ui.widget.numberpicker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorderex.timetable.R;

public final class NumberPicker extends FrameLayout {

    public interface OnNumberChangedListener {
        /**
         * newNumber is null for an empty entry; invalidNumber is checked against the range with
         * null read as 0.
         */
        void onNumberChanged(Integer newNumber, boolean invalidNumber);
    }

    private TextView number;
    private ImageButton delete;
    private TextView error;

    /**
     * Null means empty; it never holds a negative, because setNumber ignores negative input.
     */
    private Integer value;
    private OnNumberChangedListener listener;
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this frame attaches the children, so the lookups in onFinishInflate find
        // them.
        inflater.inflate(R.layout.numberpicker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        number = (TextView) findViewById(R.id.numberpicker_number);
        delete = (ImageButton) findViewById(R.id.numberpicker_delete);
        error = (TextView) findViewById(R.id.numberpicker_error);

        // The array index matches each key's digit only for wiring; the digit entered comes from
        // the key's label.
        TextView[] keys = new TextView[10];
        keys[1] = (TextView) findViewById(R.id.numberpicker_key_1);
        keys[2] = (TextView) findViewById(R.id.numberpicker_key_2);
        keys[3] = (TextView) findViewById(R.id.numberpicker_key_3);
        keys[4] = (TextView) findViewById(R.id.numberpicker_key_4);
        keys[5] = (TextView) findViewById(R.id.numberpicker_key_5);
        keys[6] = (TextView) findViewById(R.id.numberpicker_key_6);
        keys[7] = (TextView) findViewById(R.id.numberpicker_key_7);
        keys[8] = (TextView) findViewById(R.id.numberpicker_key_8);
        keys[9] = (TextView) findViewById(R.id.numberpicker_key_9);
        keys[0] = (TextView) findViewById(R.id.numberpicker_key_0);

        delete.setOnClickListener(deleteClickListener);
        delete.setOnLongClickListener(deleteLongClickListener);
        for (int i = 0; i < 10; i++) {
            keys[i].setOnClickListener(keyListener);
        }

        update();
    }

    private void update() {
        if (value == null) {
            number.setText("0");
            number.setEnabled(false);
            delete.setEnabled(false);
        } else {
            number.setText(String.valueOf(value));
            number.setEnabled(true);
            delete.setEnabled(true);
        }

        // Since invalid reads empty as 0, a minValue of 1 shows the minimum error on an empty
        // field.
        if (invalid()) {
            if (getNumber() < minValue) {
                error.setError(getContext().getString(R.string.min_error, minValue));
            } else {
                error.setError(getContext().getString(R.string.max_error, maxValue));
            }
            // The focus request is posted so it runs after the current event; a TextView shows its
            // error text while it has focus.
            error.post(() -> {
                error.setFocusable(true);
                error.setFocusableInTouchMode(true);
                error.requestFocus();
            });
        } else {
            error.setFocusable(false);
            error.setFocusableInTouchMode(false);
            error.setError(null);
        }
    }

    private final View.OnClickListener keyListener = v -> {
        // Each key's label text must parse as an int, because that text is the digit that gets
        // appended.
        String text = ((TextView)v).getText().toString();
        int number = Integer.parseInt(text);
        addNumber(number);
    };

    private final View.OnClickListener deleteClickListener = v -> deleteNumber(false);

    private final View.OnLongClickListener deleteLongClickListener = v -> {
        deleteNumber(true);
        return true;
    };

    private boolean invalid() {
        int value = getNumber();
        return value < minValue || value > maxValue;
    }

    public int getNumber() {
        return value != null ? value : 0;
    }

    public void setNumber(Integer number) {
        // Negative input is silently dropped, with no update and no callback.
        if (number == null || number >= 0) {
            value = number;
            update();

            if (listener != null) {
                listener.onNumberChanged(value, invalid());
            }
        }
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        update();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        update();
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        this.listener = listener;

        // A new listener is called at once with the current state.
        if (listener != null) {
            listener.onNumberChanged(value, invalid());
        }
    }

    private void addNumber(int number) {
        // Once the value reaches 214748364, no more digits are added. The largest value that can
        // still grow is 214748363, and 214748363 * 10 + 9 = 2147483639, which is still below
        // Integer.MAX_VALUE (2147483647).
        if (getNumber() < 214748364) {
            int newValue = getNumber() * 10 + number;
            setNumber(newValue);
        }
    }

    private void deleteNumber(boolean all) {
        // A long press, or a single-digit value, clears the entry; otherwise the last digit is
        // dropped, so 123 becomes 12 and 7 becomes empty.
        if (all || value <= 9) {
            setNumber(null);
        } else {
            int newValue = value / 10;
            setNumber(newValue);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcel = super.onSaveInstanceState();
        // -1 can stand for null because value is never negative.
        return new SavedState(parcel, value != null ? value : -1);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            // Restores the value and refreshes the display without calling the listener.
            value = savedState.value >= 0 ? savedState.value : null;
            update();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class SavedState extends BaseSavedState {
        SavedState(Parcelable superState, int value) {
            super(superState);
            this.value = value;
        }

        final int value;

        /**
         * Reads in the same order writeToParcel writes: the super state first, then the int.
         */
        SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
