package com.dorderex.timetable.appwidget.core

interface WidgetStateCreator {
    /**
     * Builds only the frame; list rows reach the widget separately through the adapter.
     */
    fun createViewModel(lastVariantIsHome: Boolean, variantCount: Int): WidgetState
}
