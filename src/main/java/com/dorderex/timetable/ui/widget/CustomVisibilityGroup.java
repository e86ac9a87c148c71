/*
 * A ConstraintLayout Group that lets chosen member views keep their own visibility instead of the
 * group's. Overrides are kept in a sparse map keyed by view id. On each pre-layout pass,
 * updatePreLayout gives every referenced view its override, or else the group's visibility, and
 * copies the group's elevation when it is positive. The setters do not request layout, so a change
 * shows on the next pre-layout pass.
 */
package com.dorderex.timetable.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

@SuppressWarnings({"unused"})
public class CustomVisibilityGroup extends Group {
    // Maps a view id to its visibility, starting with room for 32 entries.
    private SparseIntArray customVisibilities = new SparseIntArray(0x20);

    public CustomVisibilityGroup(Context context) {
        super(context);
    }

    public CustomVisibilityGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVisibilityGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomVisibility(View v, int visibility) {
        setCustomVisibility(v.getId(), visibility);
    }

    // Setting an id again replaces its earlier override.
    public void setCustomVisibility(int id, int visibility) {
        customVisibilities.put(id, visibility);
    }

    public void removeCustomVisibility(View v) {
        removeCustomVisibility(v.getId());
    }

    // Removing an id that has no override does nothing.
    public void removeCustomVisibility(int id) {
        int index = customVisibilities.indexOfKey(id);

        if (index >= 0) customVisibilities.removeAt(index);
    }

    @Override
    public void updatePreLayout(ConstraintLayout container) {
        int visibility = getVisibility();

        float elevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getElevation() : 0;

        // mIds and mCount list the referenced ids; ids with no view in the container are skipped.
        for (int i = 0; i < mCount; i++) {
            final int id = mIds[i];
            View v = container.getViewById(id);
            if (v != null) {
                // Example: with the group GONE and an override of VISIBLE for one id, that view is
                // shown and the rest are hidden.
                v.setVisibility(customVisibilities.get(id, visibility));
                if (elevation > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.setElevation(elevation);
                }
            }
        }
    }

}
