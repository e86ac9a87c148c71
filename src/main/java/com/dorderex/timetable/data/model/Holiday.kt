/*
 * Holds one named holiday period of a timetable, with start and end as millisecond timestamps. A
 * start of 0 or an end of Long.MAX_VALUE marks a holiday that is open to the start or end of the
 * term. The displayable properties shift these open-ended ranges by one day for showing, while the
 * stored start and end stay unchanged. equals, hashCode and the parcel methods cover all six
 * stored fields.
 */
package com.dorderex.timetable.data.model

import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit

class Holiday(
        override val rowId: Long,
        override val id: String?,
        val timetableId: String,
        val name: String,
        val start: Long,
        val end: Long
) : Item() {

    // A holiday running to the end of the term is shown starting one day earlier
    val isTermStart get() = start == 0L
    /**
     * For example, with end at Long.MAX_VALUE and start at 172800000 (two days), displayableStart
     * is 86400000; any other end leaves start as it is.
     */
    val displayableStart get() = if (isTermEnd) start - TimeUnit.DAYS.toMillis(1) else start

    // A holiday running from the start of the term is shown ending one day later
    val isTermEnd get() = end == Long.MAX_VALUE
    /**
     * For example, with start 0 and end 86400000, displayableEnd is 172800000; a non-zero start
     * leaves end as it is.
     */
    val displayableEnd get() = if (isTermStart) end + TimeUnit.DAYS.toMillis(1) else end

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Holiday) return false

        if (rowId != other.rowId) return false
        if (id != other.id) return false
        if (timetableId != other.timetableId) return false
        if (name != other.name) return false
        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + timetableId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun toString(): String {
        return "Holiday(rowId=$rowId, id=$id, timetableId=$timetableId, name=$name, start=$start, end=$end)"
    }

    override fun describeContents() = 0
    /**
     * Fields are written in constructor order, and CREATOR must read them back in exactly this
     * order and with matching types, or every later field is misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(rowId)
        dest.writeString(id)
        dest.writeString(timetableId)
        dest.writeString(name)
        dest.writeLong(start)
        dest.writeLong(end)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Holiday> = object : Parcelable.Creator<Holiday> {
            override fun createFromParcel(source: Parcel) = Holiday(
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readLong())
            override fun newArray(size: Int): Array<Holiday?> = arrayOfNulls(size)
        }
    }
}
