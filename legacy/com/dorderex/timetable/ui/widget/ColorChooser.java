/*
 * An image view that works as a color picker: a click opens a popup grid of color swatches from a
 * ColorAdapter, and a pick closes the popup, stores its position and tints this view's background
 * with that color. The grid exists only while the popup is showing. showPopup builds it and
 * dismissPopup drops it, so setAdapter and setSelection update it only when it is non-null, and
 * otherwise just keep the state for the next show. Click and selection events from the grid pass
 * through this view, which forwards them to the registered listeners with itself as the view
 * argument.
 */
package com.dorderex.timetable.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.dorderex.timetable.R;

public class ColorChooser extends AppCompatImageView implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Receives selection events forwarded from the grid, with this view passed in place of the
     * grid cell.
     */
    private AdapterView.OnItemSelectedListener mItemSelectedListener;
    private AdapterView.OnItemClickListener mItemClickListener;
    private ColorAdapter mColorAdapter;
    private final PopupWindow mPopup;
    private final Context mContext;
    /**
     * A position in the adapter, not a color value; it stays 0 until setSelection or a grid pick
     * changes it.
     */
    private int mSelected = 0;
    /**
     * Non-null only between showPopup and dismissPopup.
     */
    private GridView mDropDownGrid;

    public ColorChooser(Context context) {
        this(context, null);
    }

    public ColorChooser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Goes through super because this class's own setOnClickListener override throws.
        super.setOnClickListener(this);

        mPopup = new PopupWindow(context);
        mPopup.setFocusable(true);
        mPopup.setClippingEnabled(true);
        mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.background_card));
        mPopup.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation_card));

        // Builds the default palette; the inner adapter reads this view's context, which the super
        // constructor has already set.
        mColorAdapter = new ColorAdapter();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class's name to accessibility services instead of the image view's.
        event.setClassName(ColorChooser.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ColorChooser.class.getName());
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Outside click listeners are refused because this view's own click handler is what opens
        // the popup.
        throw new UnsupportedOperationException("Doesn't support OnClick Listeners");
    }

    @Override
    public void onClick(View v) {
        // Skips a second inflate while the popup is already open.
        if (!mPopup.isShowing()) {
            showPopup();
        }
    }

    /**
     * A new adapter reaches the grid at once if the popup is open; otherwise showPopup installs
     * it.
     */
    public void setAdapter(ColorAdapter adapter) {
        mColorAdapter = adapter;
        if (mDropDownGrid != null) {
            mDropDownGrid.setAdapter(mColorAdapter);
        }
    }

    public ColorAdapter getAdapter() {
        return mColorAdapter;
    }

    /**
     * Returns -1 when the color is not in the palette, since indexOfValue does.
     */
    public int getColorPosition(int color) {
        return mColorAdapter.getColorPosition(color);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    /**
     * Stores the position and retints without notifying any listener, and does no range check.
     */
    public void setSelection(int position) {
        mSelected = position;
        if (mDropDownGrid != null) {
            mDropDownGrid.setSelection(mSelected);
            mDropDownGrid.setItemChecked(mSelected, true);
        }
        updateBgColor();
    }

    /**
     * Tints with the color at the stored position; for example, position 4 in the default adapter
     * gives green1.
     */
    void updateBgColor() {
        ColorStateList color = ColorStateList.valueOf(getSelectedItem());
        setBackgroundTintList(color);
    }

    public int getSelectedItem() {
        return mColorAdapter.getItem(mSelected);
    }

    /**
     * Uses the adapter's key at that index; in the default palette, keys 0 to 23 equal their
     * positions.
     */
    public long getSelectedItemId() {
        return mColorAdapter.getItemId(mSelected);
    }

    public int getSelectedItemPosition() {
        return mSelected;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Closes the popup first; the adapterView argument still refers to the grid when it is
        // forwarded.
        dismissPopup();
        mSelected = position;
        updateBgColor();
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(adapterView, this, position, id);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // A selection change in the grid commits the same way as a click: dismiss, store, retint,
        // then forward.
        dismissPopup();
        mSelected = position;
        updateBgColor();
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onItemSelected(adapterView, this, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Only forwards the event; the stored position and tint stay as they were.
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onNothingSelected(adapterView);
        }
    }

    private void showPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each show inflates a fresh layout, because dismissPopup clears the popup's content.
        View popupView = inflater.inflate(R.layout.dropdown_gridview, null, false);

        mDropDownGrid = (GridView) popupView.findViewById(android.R.id.list);
        mDropDownGrid.setAdapter(mColorAdapter);
        mDropDownGrid.setOnItemClickListener(this);
        mDropDownGrid.setOnItemSelectedListener(this);
        // Marks the current selection in the new grid.
        mDropDownGrid.setSelection(mSelected);
        mDropDownGrid.setItemChecked(mSelected, true);

        int popUpWidth = getResources().getDimensionPixelSize(R.dimen.dropdown_gridview_width);

        mPopup.setContentView(popupView);
        // An x offset of getWidth() - popUpWidth lines up the popup's right edge with this view's
        // right edge. For example, a 48px view and a 300px popup give -252, so the popup extends
        // to the left.
        mPopup.showAsDropDown(this, getWidth() - popUpWidth, 0);
    }

    private void dismissPopup() {
        mPopup.dismiss();
        // Clearing the content and the grid reference keeps setSelection and setAdapter from
        // touching a grid that is no longer shown.
        mPopup.setContentView(null);
        mDropDownGrid = null;
    }

    public class ColorAdapter extends BaseAdapter {

        /**
         * Keys 0 to 23 are put in order, so each key matches its index, and keyAt and get agree on
         * positions.
         */
        private final SparseIntArray mColorArray;

        ColorAdapter() {
            Context context = getContext();
            mColorArray = new SparseIntArray(24);
            mColorArray.put(0, ContextCompat.getColor(context, R.color.blue1));
            mColorArray.put(1, ContextCompat.getColor(context, R.color.blue2));
            mColorArray.put(2, ContextCompat.getColor(context, R.color.blue3));
            mColorArray.put(3, ContextCompat.getColor(context, R.color.blue4));
            mColorArray.put(4, ContextCompat.getColor(context, R.color.green1));
            mColorArray.put(5, ContextCompat.getColor(context, R.color.green2));
            mColorArray.put(6, ContextCompat.getColor(context, R.color.green3));
            mColorArray.put(7, ContextCompat.getColor(context, R.color.green4));
            mColorArray.put(8, ContextCompat.getColor(context, R.color.red1));
            mColorArray.put(9, ContextCompat.getColor(context, R.color.red2));
            mColorArray.put(10, ContextCompat.getColor(context, R.color.red3));
            mColorArray.put(11, ContextCompat.getColor(context, R.color.red4));
            mColorArray.put(12, ContextCompat.getColor(context, R.color.orange1));
            mColorArray.put(13, ContextCompat.getColor(context, R.color.orange2));
            mColorArray.put(14, ContextCompat.getColor(context, R.color.orange3));
            mColorArray.put(15, ContextCompat.getColor(context, R.color.orange4));
            mColorArray.put(16, ContextCompat.getColor(context, R.color.purple1));
            mColorArray.put(17, ContextCompat.getColor(context, R.color.purple2));
            mColorArray.put(18, ContextCompat.getColor(context, R.color.purple3));
            mColorArray.put(19, ContextCompat.getColor(context, R.color.purple4));
            mColorArray.put(20, ContextCompat.getColor(context, R.color.brown1));
            mColorArray.put(21, ContextCompat.getColor(context, R.color.brown2));
            mColorArray.put(22, ContextCompat.getColor(context, R.color.brown3));
            mColorArray.put(23, ContextCompat.getColor(context, R.color.brown4));
        }

        @Override
        public int getCount() {
            return mColorArray.size();
        }

        @Override
        public Integer getItem(int position) {
            // SparseIntArray.get returns 0 for a key it lacks, so a position outside the palette
            // yields 0, not an exception.
            return mColorArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mColorArray.keyAt(position);
        }

        int getColorPosition(int color) {
            // indexOfValue does a linear search and returns the first matching index, or -1 if
            // there is none.
            return mColorArray.indexOfValue(color);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when the grid has no recycled view to pass in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dropdown_gridview_item, parent, false);
            }
            View swatch = convertView.findViewById(android.R.id.icon);
            // The color is set on every call, because a recycled cell may still show another
            // position's color.
            swatch.setBackgroundColor(getItem(position));
            return convertView;
        }
    }
}
