/*
 * Base for parcelable models that carry a row id and an optional string id.
 */
package com.dorderex.timetable.data.model

import android.os.Parcelable

abstract class Item : Parcelable {
    abstract val rowId: Long
    abstract val id: String?
}
