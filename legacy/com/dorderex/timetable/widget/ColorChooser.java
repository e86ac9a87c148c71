/*
 * A color swatch view that fills itself with the selected color, draws a theme-supplied overlay on
 * top, and opens a drop-down grid of the adapter's colors when clicked. The view is its own click
 * listener and also the grid's item click and selection listener. Picking a color dismisses the
 * popup, stores the position in mSelected, redraws, and forwards the event to the external
 * listener with this view as the view argument. mDropDownGrid is non-null only while the popup
 * content exists, so setAdapter and setSelection update it only then and otherwise just change the
 * state used by the next showPopup. The colors come from ColorAdapter, an inner adapter built from
 * 24 color resources.
 */
package com.dorderex.timetable.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dorderex.timetable.R;

public class ColorChooser extends ImageView implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	private Context mContext;
	private Drawable mOverlay;
	private PopupWindow mPopup;
	private ColorAdapter mColorAdapter;

    private GridView mDropDownGrid;

	private AdapterView.OnItemClickListener mItemClickListener;
	private AdapterView.OnItemSelectedListener mItemSelectedListener;

	/**
	 * Position of the selected color in the adapter; it starts at the first color and is not
	 * range-checked.
	 */
	private int mSelected = 0;

	public ColorChooser(Context context) {
		this(context, null);
	}

	public ColorChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorChooser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		TypedValue out = new TypedValue();
		// The current theme must define roundCornerOverlay, since its resource id is loaded
		// directly.
		context.getTheme().resolveAttribute(R.attr.roundCornerOverlay, out, true);
		mOverlay = getResources().getDrawable(out.resourceId);

        // super is used because this class's own setOnClickListener throws; the view must be its
        // own click listener to open the popup.
        super.setOnClickListener(this);

		mPopup = new PopupWindow(context);
		mPopup.setFocusable(true);
		mPopup.setClippingEnabled(true);
		mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mColorAdapter = new ColorAdapter();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Passes pressed, focused and similar states to the overlay so a stateful overlay can show
		// them.
		if ((mOverlay != null) && mOverlay.isStateful()) {
			mOverlay.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// SparseIntArray.get returns 0 for a missing key, so a position outside 0 to 23 fills the
		// view with color 0 instead of failing.
		final int selColor = (Integer) getItemAtPosition(mSelected);

		canvas.drawColor(selColor);

		if (isEnabled() && (mOverlay != null) && (mOverlay.getIntrinsicWidth() != 0) && (mOverlay.getIntrinsicHeight() != 0)) {
			mOverlay.setBounds(0, 0, getWidth(), getHeight());

			// With padding, the overlay is shifted by the left and top padding, but its bounds
			// stay the full view size.
			if (super.getPaddingTop() == 0 && super.getPaddingLeft() == 0) {
				mOverlay.draw(canvas);
			} else {
				int saveCount = canvas.getSaveCount();
				canvas.save();
				canvas.translate(super.getPaddingLeft(), super.getPaddingTop());
				mOverlay.draw(canvas);
				canvas.restoreToCount(saveCount);
			}
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(ColorChooser.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(ColorChooser.class.getName());
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Clicks are reserved for opening the popup; use setOnItemClickListener or
		// setOnItemSelectedListener to react to a choice.
		throw new UnsupportedOperationException("Doesn't support OnClick Listeners");
	}

	@Override
	public void onClick(View v) {
		// A click while the popup is open does not inflate a second grid.
		if (!mPopup.isShowing()) {
			showPopup();
		}
	}

	public void setAdapter(ColorAdapter adapter) {
		mColorAdapter = adapter;
        if(mDropDownGrid != null)
            mDropDownGrid.setAdapter(mColorAdapter);
	}

	public ColorAdapter getAdapter() {
		return mColorAdapter;
	}

	public Object getItemAtPosition(int position) {
		return mColorAdapter.getItem(position);
	}

    /**
     * Returns the adapter position of an exact color value, or -1 when the adapter holds no such
     * color; the result can be passed to setSelection.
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
	 * Can be called before the popup exists; the position is then applied when showPopup builds
	 * the grid.
	 */
	public void setSelection(int position) {
		mSelected = position;

        if(mDropDownGrid != null) {
            mDropDownGrid.setSelection(mSelected);
            mDropDownGrid.setItemChecked(mSelected, true);
        }

		invalidate();
	}

	public Object getSelectedItem() {
		return mColorAdapter.getItem(mSelected);
	}

	public long getSelectedItemId() {
		return mColorAdapter.getItemId(mSelected);
	}

	public int getSelectedItemPosition() {
		return mSelected;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dismissPopup();
		mSelected = position;
		invalidate();
		if (mItemClickListener != null) {
			mItemClickListener.onItemClick(parent, this, position, id);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		dismissPopup();
		mSelected = position;
		invalidate();
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onItemSelected(parent, this, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onNothingSelected(parent);
		}
	}

	/**
	 * The grid is inflated anew on every opening from color_picker_grid, which must contain a
	 * GridView with id android.R.id.list.
	 */
	private void showPopup() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.color_picker_grid, null, false);

		mDropDownGrid = (GridView) popupView.findViewById(android.R.id.list);
		mDropDownGrid.setAdapter(mColorAdapter);
		mDropDownGrid.setOnItemClickListener(this);
		mDropDownGrid.setOnItemSelectedListener(this);

		mDropDownGrid.setSelection(mSelected);
		mDropDownGrid.setItemChecked(mSelected, true);

        int popUpWidth = getResources().getDimensionPixelSize(R.dimen.color_picker_width);

		mPopup.setContentView(popupView);
        // Assuming the popup is color_picker_width wide, the x offset aligns its right edge with
        // this view's right edge: for a 48 px view and a 200 px width it is -152.
        mPopup.showAsDropDown(this, getWidth() - popUpWidth, 0);
	}

	private void dismissPopup() {
		// Clearing the content view and mDropDownGrid stops later setAdapter or setSelection calls
		// from touching a detached grid.
		mPopup.dismiss();
		mPopup.setContentView(null);
		mDropDownGrid = null;
	}

	/**
	 * An inner class so it can use the enclosing view's resources and context. Keys 0 to 23 equal
	 * their indices, so getItem, getItemId and getColorPosition all work with the same positions.
	 */
	public class ColorAdapter extends BaseAdapter{

		private SparseIntArray mColorArray;

		public ColorAdapter() {
			final Resources res = getResources();

			mColorArray = new SparseIntArray(24);
			mColorArray.put(0,  res.getColor(R.color.red_100));
			mColorArray.put(1,  res.getColor(R.color.red_300));
			mColorArray.put(2,  res.getColor(R.color.red_500));
			mColorArray.put(3,  res.getColor(R.color.red_700));
			mColorArray.put(4,  res.getColor(R.color.pink_100));
			mColorArray.put(5,  res.getColor(R.color.pink_300));
			mColorArray.put(6,  res.getColor(R.color.pink_500));
			mColorArray.put(7,  res.getColor(R.color.pink_700));
			mColorArray.put(8,  res.getColor(R.color.purple_100));
			mColorArray.put(9,  res.getColor(R.color.purple_300));
			mColorArray.put(10, res.getColor(R.color.purple_500));
			mColorArray.put(11, res.getColor(R.color.purple_700));
			mColorArray.put(12, res.getColor(R.color.deep_purple_100));
			mColorArray.put(13, res.getColor(R.color.deep_purple_300));
			mColorArray.put(14, res.getColor(R.color.deep_purple_500));
			mColorArray.put(15, res.getColor(R.color.deep_purple_700));
			mColorArray.put(16, res.getColor(R.color.indigo_100));
			mColorArray.put(17, res.getColor(R.color.indigo_300));
			mColorArray.put(18, res.getColor(R.color.indigo_500));
			mColorArray.put(19, res.getColor(R.color.indigo_700));
			mColorArray.put(20, res.getColor(R.color.blue_100));
			mColorArray.put(21, res.getColor(R.color.blue_300));
			mColorArray.put(22, res.getColor(R.color.blue_500));
			mColorArray.put(23, res.getColor(R.color.blue_700));
		}

		@Override
		public int getCount() {
			return mColorArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mColorArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mColorArray.keyAt(position);
		}

        public int getColorPosition(int color) {
            return mColorArray.indexOfValue(color);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View view;
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.color_picker_item, parent, false);
			} else {
                view = convertView;
            }

            View swatch = view.findViewById(android.R.id.icon);
            // color_picker_item must contain a view with id android.R.id.icon, which shows the
            // color as its background; recycled views are reused and only recolored.
            swatch.setBackgroundColor((Integer) getItem(position));

			return view;
		}

	}

}
