/*
 * Abstract AppCompatActivity base that adds no members of its own.
 */
package com.dorderex.timetable.ui;

import androidx.appcompat.app.AppCompatActivity;

public abstract class TimetableActivity extends AppCompatActivity {}
