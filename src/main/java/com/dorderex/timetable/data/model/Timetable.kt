/*
 * Holds a timetable's row id, optional string id and name. equals and hashCode cover all three,
 * and the parcel form writes them as a long and two strings. writeToParcel and createFromParcel
 * must keep that same order.
 */
package com.dorderex.timetable.data.model

import android.os.Parcel
import android.os.Parcelable

class Timetable(
        override val rowId: Long,
        override val id: String?,
        val name: String
) : Item() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Timetable) return false

        if (rowId != other.rowId) return false
        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = rowId.hashCode()
        // A null id contributes 0 to the hash.
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "Timetable(rowId=$rowId, id=$id, name=$name)"
    }

    override fun describeContents() = 0
    /**
     * The order here is long, id, then name, which is the order createFromParcel reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(rowId)
        dest.writeString(id)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Timetable> = object : Parcelable.Creator<Timetable> {
            // Reads rowId, id and name back in the order writeToParcel wrote them.
            override fun createFromParcel(source: Parcel) = Timetable(
                    source.readLong(),
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<Timetable?> = arrayOfNulls(size)
        }
    }
}
