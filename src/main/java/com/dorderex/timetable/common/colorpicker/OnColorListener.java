/*
 * ColorPicker callbacks: onColorChanged while touching, onColorSelected on release.
 */
package com.dorderex.timetable.common.colorpicker;

public interface OnColorListener {
    void onColorChanged(int color);
    void onColorSelected(int color);
}
