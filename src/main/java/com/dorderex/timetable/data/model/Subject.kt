/*
 * Holds one subject of a timetable with its full name, abbreviation and a colour packed into an
 * Int. It gives the subject value equality over all six fields and can be written to and rebuilt
 * from a Parcel.
 */
package com.dorderex.timetable.data.model

import android.os.Parcel
import android.os.Parcelable

class Subject(
        override val rowId: Long,
        override val id: String?,
        val timetableId: String,
        val subject: String,
        val abbreviation: String,
        val color: Int
) : Item() {

    /**
     * Two subjects are equal only if every field matches, including rowId and the nullable id, so
     * the same name and colour under different row ids compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Subject) return false

        if (rowId != other.rowId) return false
        if (id != other.id) return false
        if (timetableId != other.timetableId) return false
        if (subject != other.subject) return false
        if (abbreviation != other.abbreviation) return false
        if (color != other.color) return false

        return true
    }

    /**
     * Each field is folded in as result times 31 plus its hash, with a null id adding 0 and color
     * added as its own Int value. Objects that equals treats as the same therefore hash alike.
     */
    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + timetableId.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + abbreviation.hashCode()
        result = 31 * result + color
        return result
    }

    override fun toString(): String {
        return "Subject(rowId=$rowId, id=$id, timetableId=$timetableId, subject=$subject, " +
                "abbreviation=$abbreviation, color=$color)"
    }

    override fun describeContents() = 0
    /**
     * The write order here is the read order in createFromParcel: a long, then four strings, then
     * the Int colour.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(rowId)
        dest.writeString(id)
        dest.writeString(timetableId)
        dest.writeString(subject)
        dest.writeString(abbreviation)
        dest.writeInt(color)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Subject> = object : Parcelable.Creator<Subject> {
            override fun createFromParcel(source: Parcel) = Subject(
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt()
            )
            override fun newArray(size: Int): Array<Subject?> = arrayOfNulls(size)
        }
    }
}
