/*
 * Contract for content fragments: report their navigation item and reload data.
 */
package com.dorderex.timetable.ui;

interface TimetableContentFragment {

    int getNavigationItem();

    void restartLoader();

}
