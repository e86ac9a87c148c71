package com.dorderex.timetable.ui;

/**
 * Implemented by fragments that show a single item's details.
 */
interface TimetableDetailFragment {

    /**
     * Returns the shown item id
     */
    String getShownItemId();

}
